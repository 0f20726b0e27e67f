package SolleNix.Custom.X;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A shared-mime-info XML file, parsed with the JDK's DOM parser.
 */
public class MimeTypeSourceXML {

	private Element root;

	/**
	 * Throws when the file cannot be read or is not XML.
	 */
	public MimeTypeSourceXML(File file) throws Exception{
		// A default factory is not namespace-aware, so parsed nodes have no local name; match on
		// tag names.
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
	}

	public Element getRoot(){
		return root;
	}
}
