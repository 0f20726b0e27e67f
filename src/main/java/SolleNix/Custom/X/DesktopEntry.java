package SolleNix.Custom.X;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A freedesktop.org .desktop file, read into its groups. A file that does not exist gives an
 * empty entry, which save() creates.
 */
public class DesktopEntry {

	private File file;
	private List<DesktopEntryGroup> groups = new ArrayList<DesktopEntryGroup>();

	public DesktopEntry(File file) throws IOException{
		this.file = file;
		// A missing file or a directory gives no groups, and save() then creates the file.
		if (!file.isFile()) return;
		BufferedReader r = new BufferedReader(new FileReader(file));
		try{
			DesktopEntryGroup group = null;
			// A "[Header]" line starts a group and "Key=Value" lines fill it. Other lines are skipped.
			for(String l = r.readLine(); l != null; l = r.readLine()){
				l = l.trim();
				int eq = l.indexOf("=");
				// The header test comes before the "=" test, so "[a=b]" starts a group.
				if (l.startsWith("[") && l.endsWith("]")){
					group = new DesktopEntryGroup(l);
					groups.add(group);
				}else if (group != null && eq > 0 && !l.startsWith("#")){
					// A repeated key keeps the last value, in the place of its first occurrence.
					group.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
				}
			}
		}finally{
			r.close();
		}
	}

	public DesktopEntryGroup getGroup(String header){
		for(DesktopEntryGroup g: groups){
			if (g.header.equals(header)) return g;
		}
		return null;
	}

	/**
	 * Replaces the group that has the same header, or else appends the group.
	 */
	public void addGroup(DesktopEntryGroup group){
		DesktopEntryGroup old = getGroup(group.header);
		if (old != null) groups.set(groups.indexOf(old), group);
		else groups.add(group);
	}

	/**
	 * Gives one command line per file, from the group's Exec with the file in place of its field
	 * code, or appended when it has none.
	 */
	public String[] processExec(String[] files, DesktopEntryGroup group){
		String[] commands = new String[files.length];
		for(int i = 0; i < files.length; i++){
			commands[i] = XUtils.buildCommand(group.get("Exec"), files[i], null);
		}
		return commands;
	}

	public void save() throws IOException{
		// Overwrites the file. Comments and skipped lines are not written back, and groups have no
		// blank line between them.
		Writer w = new FileWriter(file);
		try{
			for(DesktopEntryGroup g: groups){
				w.write(g.header + "\n");
				for(Map.Entry<String,String> e: g.entries.entrySet()){
					w.write(e.getKey() + "=" + e.getValue() + "\n");
				}
			}
		}finally{
			w.close();
		}
	}
}
