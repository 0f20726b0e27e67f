package SolleNix.Custom.X;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One group of a .desktop file: its header, brackets included, and its keys in the order they
 * were put.
 */
public class DesktopEntryGroup {

	String header;
	/**
	 * Putting a key again replaces its value but keeps its first position, so save() keeps the
	 * file's order.
	 */
	Map<String,String> entries = new LinkedHashMap<String,String>();

	public DesktopEntryGroup(String header){
		this.header = header;
	}

	public void put(String key, String value){
		entries.put(key, value);
	}

	public String get(String key){
		return entries.get(key);
	}
}
