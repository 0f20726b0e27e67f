/*
 * Tests the shared-mime-info loader end to end: each test writes globs, aliases, subclasses, magic
 * or XML package files into the XDG data folders named by the environment, calls
 * SharedMimeData.loadMimeData, and checks the static lookups. Nothing deletes what a test writes,
 * so files from one test stay on disk for the tests that run after it. The magic tests also write
 * sample files into the parent of the data home and match them by content. The last test runs
 * updateMimeDatabase on the second data folder and reads back what it produced.
 */
package SolleNix.Custom.X;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Each test writes its own mime data into the XDG folders that the surefire configuration names,
 * then reloads.
 */
public class SharedMimeDataTest {

	static final String HOME = System.getenv("XDG_DATA_HOME");
	/**
	 * The value is split on colons, and the tests index DIRS[0] and DIRS[1], so the variable needs
	 * at least two entries.
	 */
	static final String[] DIRS = System.getenv("XDG_DATA_DIRS").split(":");

	static File write(String dir, String name, String text) throws IOException{
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		// ISO-8859-1 maps each char below 256 to exactly one byte, so the escapes in the magic
		// tests reach the file as single raw bytes.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	static Set<String> set(String... s){
		// Null stays null, so assertEquals can still tell a null result from an empty one while
		// the order of the arrays is ignored.
		return s == null ? null : new HashSet<String>(Arrays.asList(s));
	}

	@Test
	public void lookupsFromGlobsAndAliases() throws IOException{
		write(HOME, "mime/globs", "# comment\napplication/pdf:*.pdf\napplication/x-book:*.pdf\n");
		write(HOME, "mime/aliases", "application/pdf application/x-pdf\n");
		SharedMimeData.loadMimeData();
		assertArrayEquals(new String[]{"application/pdf", "application/x-book"}, SharedMimeData.getMimeType("pdf"));
		// An upper-case glob is expected to give the same types, in the same order, as the
		// lower-case extension.
		assertArrayEquals(SharedMimeData.getMimeType("pdf"), SharedMimeData.getMimeTypeForGlob("*.PDF"));
		// An extension with no glob gives null rather than an empty array.
		assertNull(SharedMimeData.getMimeType("nosuchext"));
		assertArrayEquals(new String[]{"*.pdf"}, SharedMimeData.getGlobsForMimeType("application/x-book"));
		// Asking with the alias gives both names: the type it stands for and the alias itself.
		assertEquals(set("application/pdf", "application/x-pdf"), set(SharedMimeData.getAliases("application/x-pdf")));
	}

	@Test
	public void parentsFromSubclasses() throws IOException{
		write(HOME, "mime/subclasses", "application/x-script text/plain\napplication/x-script application/x-executable\n");
		SharedMimeData.loadMimeData();
		assertEquals(set("text/plain", "application/x-executable"), set(SharedMimeData.getParentTypes("application/x-script")));
		// A type with no subclass line gives null.
		assertNull(SharedMimeData.getParentTypes("text/x-unlisted"));
	}

	@Test
	public void aliasesAndParentsFromXmlPackages() throws IOException{
		write(DIRS[0], "mime/packages/test.xml", "<?xml version=\"1.0\"?>\n"
				+ "<mime-info xmlns=\"http://www.freedesktop.org/standards/shared-mime-info\">\n"
				+ " <mime-type type=\"text/x-xmltest\"><alias type=\"text/x-xmlalias\"/><sub-class-of type=\"text/plain\"/></mime-type>\n"
				+ "</mime-info>\n");
		SharedMimeData.loadMimeData();
		assertEquals(set("text/x-xmltest", "text/x-xmlalias"), set(SharedMimeData.getAliases("text/x-xmlalias")));
		assertArrayEquals(new String[]{"text/plain"}, SharedMimeData.getParentTypes("text/x-xmltest"));
	}

	@Test
	public void magicAlternativeSubRules() throws IOException{
		// One type: "SMK" at 0, then "2" or "4" at 3, in the shared-mime-info magic format.
		write(HOME, "mime/magic", "MIME-Magic\0\n[50:video/x-alttest]\n>0=\0\3SMK\n1>3=\0\0012\n1>3=\0\0014\n");
		SharedMimeData.loadMimeData();
		// Sample files go beside the data home, outside its mime folder.
		String dir = new File(HOME).getParent();
		String[] type = {"video/x-alttest"};
		assertArrayEquals(type, SharedMimeData.getMimeTypeFromMagic(write(dir, "smk2", "SMK2xxxx")));
		assertArrayEquals(type, SharedMimeData.getMimeTypeFromMagic(write(dir, "smk4", "SMK4xxxx")));
		// A file that matches no rule gives an empty array, while a file that cannot be read gives
		// null below.
		assertArrayEquals(new String[0], SharedMimeData.getMimeTypeFromMagic(write(dir, "smk3", "SMK3xxxx")));
		assertNull(SharedMimeData.getMimeTypeFromMagic(new File(dir, "missing")));
	}

	@Test
	public void magicLongValueMaskRangeAndUnknownFlag() throws IOException{
		// A 200-byte value first, then a masked rule, a rule with a range, and a rule with an unknown flag.
		char[] longvalue = new char[200];
		Arrays.fill(longvalue, 'L');
		// The first rule's length field spans two bytes, so this checks a value longer than one
		// byte can count.
		write(HOME, "mime/magic", "MIME-Magic\0\n[50:text/x-longtest]\n>0=\0\u00c8" + new String(longvalue) + "\n"
				+ "[50:text/x-masktest]\n>0=\0\2AB&\u00df\u00df\n[50:text/x-rangetest]\n>0=\0\3XYZ+10\n"
				+ "[50:text/x-unknowntest]\n>0=\0\1Q!\n");
		SharedMimeData.loadMimeData();
		String dir = new File(HOME).getParent();
		assertArrayEquals(new String[]{"text/x-longtest"}, SharedMimeData.getMimeTypeFromMagic(write(dir, "long", new String(longvalue))));
		// The lower-case content is expected to match the upper-case value once the mask is
		// applied.
		assertArrayEquals(new String[]{"text/x-masktest"}, SharedMimeData.getMimeTypeFromMagic(write(dir, "masked", "abcd")));
		// XYZ starts at offset 6 in the sample, which lies inside the rule's range of 10 offsets
		// from 0.
		assertArrayEquals(new String[]{"text/x-rangetest"}, SharedMimeData.getMimeTypeFromMagic(write(dir, "ranged", "......XYZ")));
	}

	@Test
	public void updateMimeDatabaseWritesWhatLoadReads() throws Exception{
		// Using the second data folder keeps this package apart from the XML written into the
		// first.
		File mime = new File(DIRS[1], "mime");
		write(mime.getPath(), "packages/x.xml", "<?xml version=\"1.0\"?>\n"
				+ "<mime-info xmlns=\"http://www.freedesktop.org/standards/shared-mime-info\">\n"
				+ " <mime-type type=\"application/x-updtest\"><comment>test</comment><alias type=\"application/x-updalias\"/><glob pattern=\"*.updtest\"/></mime-type>\n"
				+ "</mime-info>\n");
		// The returned process is awaited and must exit with 0 before reloading, so the lookups
		// see what the tool wrote.
		assertEquals(0, SharedMimeData.updateMimeDatabase(mime).waitFor());
		SharedMimeData.loadMimeData();
		assertArrayEquals(new String[]{"application/x-updtest"}, SharedMimeData.getMimeType("updtest"));
		assertEquals(set("application/x-updtest", "application/x-updalias"), set(SharedMimeData.getAliases("application/x-updtest")));
	}
}
