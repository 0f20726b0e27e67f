/*
 * Provides helpers for freedesktop (XDG) desktops: it finds an xdg-utils command, resolves the XDG
 * data, config and cache base directories into search paths, and writes .desktop launcher files.
 * getXDGUtils first tries the command as installed; if that fails, it unpacks a bundled archive of
 * scripts into a temporary directory, caches that directory in xdgutilstemp, and tries again from
 * there. The static field xdgopen runs this lookup once when the class loads, and open relies on
 * its result. createDesktopLink combines buildCommand and quoteSpaces to form an Exec line, then
 * fills and saves a DesktopEntry group.
 */
package SolleNix.Custom.X;

import SolleNix.Custom.SolleNixUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

public class XUtils {

	/**
	 * Names of the environment variables that the getXDG* getters read; each getter falls back to
	 * a fixed default when its variable is unset or empty.
	 */
	private static final String XDG_DATA_HOME = "XDG_DATA_HOME";
	private static final String XDG_DATA_DIRS = "XDG_DATA_DIRS";
	
	private static final String XDG_CONFIG_HOME = "XDG_CONFIG_HOME";
	private static final String XDG_CONFIG_DIRS = "XDG_CONFIG_DIRS";
	
	private static final String XDG_CACHE_HOME = "XDG_CACHE_HOME";

	/**
	 * Accepts only directories, for use with File.listFiles(FileFilter).
	 */
	static FileFilter dirfilter = new FileFilter() {
		
		@Override
		public boolean accept(File f) {
			return f.isDirectory();
		}
	};

	/**
	 * This field has no initializer. That matters because xdgopen below calls getXDGUtils during
	 * static initialization and may set it; an initializer written after xdgopen would overwrite
	 * that value.
	 */
	static File xdgutilstemp;

	private XUtils(){}
	
	/**
	 * Joins root and path through java.io.File, so a null root yields path on its own and the
	 * separator comes from the platform.
	 */
	private static String getPath(String root, String path){
		return new File(root, path).getPath();
	}
	
	/**
	 * Resolved once during class initialization, which can start processes and unpack an archive.
	 * It is null when neither an installed nor a bundled xdg-open answers "--version" with exit
	 * status 0.
	 */
	static String xdgopen = getXDGUtils("xdg-open");

	/**
	 * Registers fh and then its contents for deletion at JVM exit. File.deleteOnExit deletes in
	 * reverse order of registration, so registering the directory before its children lets the
	 * children go first and leaves the directory empty when its own turn comes.
	 */
	private static void markForDelete(File fh){
		fh.deleteOnExit();
		File[] fhlist = fh.listFiles();
		if (fhlist.length > 0){
			for(int i = 0; i < fhlist.length; i++){
				if(fhlist[i].isFile()){
					fhlist[i].deleteOnExit();
				}
				if(fhlist[i].isDirectory()){
					markForDelete(fhlist[i]);
				}
			}
		}else{
			// A directory with no entries, such as one left behind by a failed tar run, is removed
			// at once instead of waiting for exit.
			fh.delete();
		}
	}
	
	/**
	 * Returns a runnable form of command: the bare name if it runs with "--version" and exits 0,
	 * otherwise the full path of the bundled script if that passes the same check, otherwise null.
	 */
	public static String getXDGUtils(String command){
		
		try{
			Process p = Runtime.getRuntime().exec(new String[]{command, "--version"});
			SolleNixUtils.readOutput(p, null);
			// Runtime.exec throws IOException when the program cannot be found; that exception, or
			// an interruption, falls through to the bundled copy.
			if (p.waitFor() == 0) return command;
		} catch (InterruptedException e) {
		} catch (IOException e) {
		}

		// Command not installed: unpack the bundled xdg-utils scripts into a temporary directory
		if(xdgutilstemp == null || !xdgutilstemp.exists()){

		// The archive is unpacked at most once per run: later calls reuse xdgutilstemp while its
		// directory still exists.
		InputStream in = null;
		OutputStream out = null;
		File tgztemp = null;
		try {
			in = new BufferedInputStream(XUtils.class.getClassLoader().getResourceAsStream("SolleNix/Custom/X/xdg-utils-scripts.tgz"));
			tgztemp = File.createTempFile("xdg-utils-scripts", ".tgz");
			
			out = new BufferedOutputStream(new FileOutputStream(tgztemp));
			// Copies the bundled archive one byte at a time until read returns -1; the buffered
			// streams keep this from costing one system call per byte.
			for(int ic = in.read(); ic > -1; ic = in.read()){
				out.write(ic);
			}

			in.close();
			out.close();
			
			File tgztempparent = tgztemp.getParentFile();
			File directory = null;
			Random rand = new Random();
			
			// Pick random names "xdg-utils_0" to "xdg-utils_9999" until one can be created here, so
			// two runs sharing the temp directory do not unpack into the same place. This loops
			// forever if all 10000 names exist.
			for(int i = rand.nextInt(10000);;i = rand.nextInt(10000)){
				directory = new File(tgztempparent, "xdg-utils_" + i);
				if (directory.mkdir())
					break;
			}
			
			try{
				// tar runs with the new directory as its working directory, so the archive
				// contents land inside it. xdgutilstemp is set whether or not tar succeeded; the
				// "--version" probe below is what detects a failed unpack.
				Process p = Runtime.getRuntime().exec(new String[]{"tar", "-xf", tgztemp.getPath()}, null, directory);
				SolleNixUtils.readOutput(p, null);
				xdgutilstemp = new File(directory, "xdg-utils-1.0.2/scripts");
			}finally{
				// Runs even when tar throws, so the extracted tree, or the empty directory, is
				// always scheduled for removal.
				markForDelete(directory);
			}

			
		}catch(Exception e){
		}finally {
			// Each close sits in its own try, so a null stream (createTempFile failed before a
			// stream was opened) or a second close is ignored.
			try { in.close(); } catch (Exception e) {}
			try { out.close(); } catch (Exception e) {}
			// The archive copy is no longer needed once unpacked; deleteOnExit is the fallback
			// when immediate deletion fails.
			if (tgztemp != null && !tgztemp.delete()){
				tgztemp.deleteOnExit();
			}
		}
		}
		
		try{
			// If unpacking failed and xdgutilstemp is null, new File(null, command) is just
			// command, so the probe repeats the first attempt and returns null.
			File script = new File(xdgutilstemp, command);
			String commandpath = script.getPath();
			Process p = Runtime.getRuntime().exec(new String[]{commandpath, "--version"});
			SolleNixUtils.readOutput(p, null);
			if (p.waitFor() == 0){
				return commandpath;
			}else{
				return null;
			}
		}catch(InterruptedException ie){
			return null;
		}catch(IOException ie){
			return null;
		}
	}
	
	public static Process open(File fh) throws IOException{
		
		// The file's parent becomes the working directory; for a bare file name getParentFile is
		// null and the child inherits this process's directory.
		if (xdgopen != null)
		return Runtime.getRuntime().exec(new String[]{xdgopen, fh.getPath()}, null, fh.getParentFile());
		
		throw new IOException("Cannot get command for opening " + fh);
		
	}
	
	/**
	 * Returns the colon-separated list from XDG_DATA_DIRS, or "/usr/local/share/:/usr/share/" when
	 * it is unset or empty.
	 */
	public static String getXDGDataDirs(){
		String XDG_DATA_DIRS_V = System.getenv(XDG_DATA_DIRS);
		if (XDG_DATA_DIRS_V == null || XDG_DATA_DIRS_V.length() == 0)
			XDG_DATA_DIRS_V = "/usr/local/share/:" + "/usr/share/";
		return XDG_DATA_DIRS_V;
	}
	
	public static String getXDGDataHome(){
		String XDG_DATA_HOME_V = System.getenv(XDG_DATA_HOME);
		if (XDG_DATA_HOME_V == null || XDG_DATA_HOME_V.length() == 0)
			XDG_DATA_HOME_V = getPath(System.getProperty("user.home"), ".local/share/");
		return XDG_DATA_HOME_V;
	}

	public static String getXDGConfigDirs(){
		String XDG_CONFIG_DIRS_V = System.getenv(XDG_CONFIG_DIRS);
		if (XDG_CONFIG_DIRS_V == null || XDG_CONFIG_DIRS_V.length() == 0)
			XDG_CONFIG_DIRS_V = "/etc/xdg/";
		return XDG_CONFIG_DIRS_V;
	}

	public static String getXDGConfigHome(){
		String XDG_CONFIG_HOME_V = System.getenv(XDG_CONFIG_HOME);
		if (XDG_CONFIG_HOME_V == null || XDG_CONFIG_HOME_V.length() == 0)
			XDG_CONFIG_HOME_V = getPath(System.getProperty("user.home"), ".config/");
		return XDG_CONFIG_HOME_V;
	}

	public static String getXDGCacheHome(){
		String XDG_CACHE_HOME_V = System.getenv(XDG_CACHE_HOME);
		if (XDG_CACHE_HOME_V == null || XDG_CACHE_HOME_V.length() == 0)
			XDG_CACHE_HOME_V = getPath(System.getProperty("user.home"), ".cache/");
		return XDG_CACHE_HOME_V;
	}

	
	/**
	 * Lists directories in lookup order, with the user's data home first. Example: with
	 * XDG_DATA_DIRS unset and home /home/u, the result is /home/u/.local/share/applications,
	 * /usr/local/share/applications, /usr/share/applications.
	 */
	public static String[] getXDGApplicationsPath(){
		String XDG_DATA_DIRS_V = getXDGDataDirs();
		String XDG_DATA_HOME_V = getXDGDataHome();
		
		ArrayList<String> xdgapplist = new ArrayList<String>();
		
		xdgapplist.add(getPath(XDG_DATA_HOME_V, "applications/"));
		String[] XDG_DATA_DIRS_V_SEC = XDG_DATA_DIRS_V.split(":");
		for(int i = 0; i < XDG_DATA_DIRS_V_SEC.length; i++){
			xdgapplist.add(getPath(XDG_DATA_DIRS_V_SEC[i], "applications/"));
		}
		return xdgapplist.toArray(new String[xdgapplist.size()]);
	}

	public static String[] getXDGDirectoriesPath(){
		String XDG_DATA_DIRS_V = getXDGDataDirs();
		String XDG_DATA_HOME_V = getXDGDataHome();
		
		ArrayList<String> xdgapplist = new ArrayList<String>();
		
		xdgapplist.add(getPath(XDG_DATA_HOME_V, "desktop-directories/"));
		String[] XDG_DATA_DIRS_V_SEC = XDG_DATA_DIRS_V.split(":");
		for(int i = 0; i < XDG_DATA_DIRS_V_SEC.length; i++){
			xdgapplist.add(getPath(XDG_DATA_DIRS_V_SEC[i], "desktop-directories/"));
		}
		return xdgapplist.toArray(new String[xdgapplist.size()]);
	}

	/**
	 * Besides the data directories, it places ~/.icons right after the user's data home and puts
	 * /usr/share/pixmaps last, so the list runs from user locations to system ones.
	 */
	public static String[] getXDGIconPath(){
		String XDG_DATA_DIRS_V = getXDGDataDirs();
		String XDG_DATA_HOME_V = getXDGDataHome();
		
		ArrayList<String> xdgapplist = new ArrayList<String>();
		
		xdgapplist.add(getPath(XDG_DATA_HOME_V, "icons/"));
		xdgapplist.add(getPath(System.getProperty("user.home"), ".icons/"));
		String[] XDG_DATA_DIRS_V_SEC = XDG_DATA_DIRS_V.split(":");
		for(int i = 0; i < XDG_DATA_DIRS_V_SEC.length; i++){
			xdgapplist.add(getPath(XDG_DATA_DIRS_V_SEC[i], "icons/"));
		}
		xdgapplist.add("/usr/share/pixmaps/");
		return xdgapplist.toArray(new String[xdgapplist.size()]);
	}

	
	public static String[] getXDGMimePath(){
		String XDG_DATA_DIRS_V = getXDGDataDirs();
		String XDG_DATA_HOME_V = getXDGDataHome();
		
		ArrayList<String> xdgapplist = new ArrayList<String>();
		
		xdgapplist.add(getPath(XDG_DATA_HOME_V, "mime/"));
		String[] XDG_DATA_DIRS_V_SEC = XDG_DATA_DIRS_V.split(":");
		for(int i = 0; i < XDG_DATA_DIRS_V_SEC.length; i++){
			xdgapplist.add(getPath(XDG_DATA_DIRS_V_SEC[i], "mime/"));
		}
		return xdgapplist.toArray(new String[xdgapplist.size()]);
	}

	
	/**
	 * Uses the config base directories rather than the data ones: the user's config home first,
	 * then each entry of XDG_CONFIG_DIRS (default /etc/xdg/).
	 */
	public static String[] getXDGMenuPath(){
		String XDG_CONFIG_DIRS_V = getXDGConfigDirs();
		String XDG_CONFIG_HOME_V = getXDGConfigHome();
		
		ArrayList<String> xdgmenulist = new ArrayList<String>();
		
		xdgmenulist.add(getPath(XDG_CONFIG_HOME_V, "menus/"));
		String[] XDG_CONFIG_DIRS_V_SEC = XDG_CONFIG_DIRS_V.split(":");
		for(int i = 0; i < XDG_CONFIG_DIRS_V_SEC.length; i++){
			xdgmenulist.add(getPath(XDG_CONFIG_DIRS_V_SEC[i], "menus/"));
		}
		return xdgmenulist.toArray(new String[xdgmenulist.size()]);
	}

	public static String[] getXDGAutostartPath(){
		String XDG_CONFIG_DIRS_V = getXDGConfigDirs();
		String XDG_CONFIG_HOME_V = getXDGConfigHome();
		
		ArrayList<String> xdgalist = new ArrayList<String>();
		
		xdgalist.add(getPath(XDG_CONFIG_HOME_V, "autostart/"));
		String[] XDG_CONFIG_DIRS_V_SEC = XDG_CONFIG_DIRS_V.split(":");
		for(int i = 0; i < XDG_CONFIG_DIRS_V_SEC.length; i++){
			xdgalist.add(getPath(XDG_CONFIG_DIRS_V_SEC[i], "autostart/"));
		}
		return xdgalist.toArray(new String[xdgalist.size()]);
	}

	/**
	 * Wraps s in double quotes only when it contains a space and neither starts nor ends with a
	 * quote. Example: /tmp/my file becomes "/tmp/my file", while /tmp/a stays unchanged and null
	 * is returned as null.
	 */
	static String quoteSpaces(String s){
		if (s == null || s.indexOf(" ") == -1 || s.startsWith("\"") || s.endsWith("\""))
			return s;
		return "\"" + s + "\"";
	}
	
	private static String buildCommand(String base, String fpaths){
		return buildCommand(base, fpaths, null);
	}
	
	/**
	 * Builds a command line from base, the file path and extra params. An empty or null base
	 * returns just the quoted path. Params go at the first position reported by
	 * SolleNixUtils.getArgBreaks, or at the end when it reports none. The path replaces the %U,
	 * %u, %F and %f placeholders if any is present and is otherwise appended. Example: base
	 * "viewer", path /tmp/x, no params gives "viewer /tmp/x".
	 */
	static String buildCommand(String base, String fpaths, String params){
		String command = null;
		String futf8path = quoteSpaces(fpaths);
		StringBuilder stringb = null;
		if(base != null && base.length() > 0){
			stringb = new StringBuilder(base);
			if (params != null && params.length() > 0) {
				int[] argbreaks = SolleNixUtils.getArgBreaks(stringb.toString());
				if(argbreaks != null && argbreaks.length > 0){
					stringb.insert(argbreaks[0], " " + params);
				}else {
					stringb.append(" " + params);
				}
			}
			if (futf8path != null && futf8path.length() > 0){

				// the AND of the indices is -1 only when none of the placeholders is present
				if (
						(stringb.indexOf("%U") & stringb.indexOf("%u") & stringb.indexOf("%F") & stringb.indexOf("%f")) != -1
				){
					
					stringb = SolleNixUtils.replaceInString(stringb, "%U", futf8path);
					stringb = SolleNixUtils.replaceInString(stringb, "%u", futf8path);
					stringb = SolleNixUtils.replaceInString(stringb, "%F", futf8path);
					stringb = SolleNixUtils.replaceInString(stringb, "%f", futf8path);
					
				} else {
					stringb.append(" " + futf8path);
				}
			}
			// Placeholders still preceded by a space are stripped here, which matters when the
			// path was empty and nothing replaced them.
			stringb = SolleNixUtils.replaceInString(stringb, " %U", "");
			stringb = SolleNixUtils.replaceInString(stringb, " %u", "");
			stringb = SolleNixUtils.replaceInString(stringb, " %F", "");
			stringb = SolleNixUtils.replaceInString(stringb, " %f", "");
			command = stringb.toString();
		}else{
			command = futf8path;
		}
		return command;
	}
	
	public static File createDesktopLink(File deskfh, String name, File execfh, String params, String execpath, String cats, String iconpath, String comment, String command, String mimetypes, boolean multifile, boolean useuri) throws IOException{
		return createDesktopLink(deskfh, name, execfh, params, execpath, cats, iconpath, comment, command, mimetypes, multifile, useuri, false);
	}
	
	public static File createDesktopLink(File deskfh, String name, File execfh, String params, String execpath, String cats, String iconpath, String comment, String command, String mimetypes, boolean multifile, boolean useuri, boolean nodisplay) throws IOException{
		return createDesktopLink(deskfh, name, execfh, params, execpath, cats, iconpath, comment, command, null, mimetypes, multifile, useuri, nodisplay);
	}

	public static File createDesktopLink(File deskfh, String name, File execfh, String params, String execpath, String cats, String iconpath, String comment, String command, String kdecommand, String mimetypes, boolean multifile, boolean useuri) throws IOException{
		return createDesktopLink(deskfh, name, execfh, params, execpath, cats, iconpath, comment, command, kdecommand, mimetypes, multifile, useuri, false);
	}
	
	/**
	 * Writes or updates the "[Desktop Entry]" group of deskfh. It returns null without saving when
	 * an existing group runs a different command, and deskfh otherwise. kdecommand is passed to
	 * buildCommand as its params, while params is appended after the built command.
	 */
	public static File createDesktopLink(File deskfh, String name, File execfh, String params, String execpath, String cats, String iconpath, String comment, String command, String kdecommand, String mimetypes, boolean multifile, boolean useuri, boolean nodisplay) throws IOException{
		DesktopEntry dese = new DesktopEntry(deskfh);
		String execcomm;
		DesktopEntryGroup deseegroup = dese.getGroup("[Desktop Entry]");
		if (command != null && command.toLowerCase().endsWith(".desktop")){
			DesktopEntry commandentry = new DesktopEntry(new File(command));
			// A command naming a .desktop file takes its Exec from that entry, through processExec
			// applied to execfh's path; only the first returned command is used.
			execcomm = commandentry.processExec(new String[]{execfh.getPath()}, commandentry.getGroup("[Desktop Entry]"))[0];
		}else	execcomm = buildCommand(command, execfh.getPath(), kdecommand);
		
		if (params != null && params.length() > 0){
			execcomm += " " + params;
		}

		DesktopEntryGroup linkgroup;
		// A new group is created when the file has none or when no MIME types are given; only a
		// MIME registration over an existing group reuses it.
		if (deseegroup == null || mimetypes == null){
			linkgroup = new DesktopEntryGroup("[Desktop Entry]");
			dese.addGroup(linkgroup);
			linkgroup.put("Encoding", "UTF-8");
			linkgroup.put("Version", "1.0");
		
			if (command != null && command.equals("<link>")){
				linkgroup.put("Type", "Link");
			}else{
				linkgroup.put("Type", "Application");
			}
			if (nodisplay)
				linkgroup.put("NoDisplay", String.valueOf(true));
		}else {
			// an existing entry is only updated when it runs the same command
			linkgroup = deseegroup;
			String oldexec = linkgroup.get("Exec");
			// The old Exec may carry one trailing placeholder that earlier runs appended, so all
			// five forms count as the same command.
			if (
					!execcomm.equals(oldexec) &&
					!(execcomm + " " + "%f").equals(oldexec) &&
					!(execcomm + " " + "%F").equals(oldexec) &&
					!(execcomm + " " + "%u").equals(oldexec) &&
					!(execcomm + " " + "%U").equals(oldexec)
			){
				return null;
			}
		}
		if (command != null && command.equals("<link>")){
			linkgroup.put("URL", execfh.getPath());
		}else{
			// The placeholder reflects how files are passed: multifile with URIs gives %U, one URI
			// gives %u, several paths give %F, and one path gives %f.
			if (mimetypes != null && mimetypes.length() > 0){
				if (multifile && useuri) execcomm += " %U";
				if (!multifile && useuri) execcomm += " %u";
				if (multifile && !useuri) execcomm += " %F";
				if (!multifile && !useuri) execcomm += " %f";
				linkgroup.put("Exec", execcomm);
				linkgroup.put("MimeType", mimetypes);
			}else {
				linkgroup.put("Exec", execcomm);
			}
		}
		if(execpath != null && execpath.length() > 0){
			linkgroup.put("Path", execpath);
		}
		if(cats != null && cats.length() > 0){
			linkgroup.put("Categories", cats);
		}

		// The fallback name is execfh's file name up to its first dot, so app.tar.gz gives app.
		String etname = execfh.getName();
		String tmp = etname;
		if (tmp.indexOf(".") != -1){
			tmp = etname.substring(0, etname.indexOf("."));
		}
		if (mimetypes == null){
			if (name != null && name.length() > 0){
				linkgroup.put("Name", name);
			}else{
				linkgroup.put("Name", tmp);
			}
		}else if(linkgroup != deseegroup) {
			linkgroup.put("Name", tmp + " - " + name);
		}
		if (linkgroup != deseegroup){
			if(iconpath != null && iconpath.length() > 0){
				File iconfh = new File(iconpath);
				// The icon path is written only if the file exists when the entry is created.
				if (iconfh.exists()){
					linkgroup.put("Icon", iconfh.getPath());
				}
			}
			if(comment != null && comment.length() > 0){
				linkgroup.put("Comment", comment);
			}
		}
		dese.save();
		
		try {
			// Marks the launcher executable; any failure of chmod is ignored and the saved file is
			// still returned.
			Process p = Runtime.getRuntime().exec(new String[]{"chmod", "+x", deskfh.getPath()});
			SolleNixUtils.readOutput(p, null);
		}catch(Exception e){
		}
		return deskfh;
	}

	/**
	 * Starts update-desktop-database on one directory and returns the process without waiting for
	 * it.
	 */
	public static Process updateDesktopDatabase(File fh) throws IOException{
		return Runtime.getRuntime().exec(new String[]{"update-desktop-database", fh.getPath()}, null, null);
	}
	
	/**
	 * Starts one update per applications directory from getXDGApplicationsPath, in the same order.
	 * A slot stays null when its process could not be started.
	 */
	public static Process[] updateDesktopDatabase(){
		String[] execpaths = getXDGApplicationsPath();
		Process[] pp = new Process[execpaths.length];
		for(int i = 0; i < execpaths.length; i++){
			try {
				pp[i] = Runtime.getRuntime().exec(new String[]{"update-desktop-database", execpaths[i]}, null, null);
			}catch(Exception e){
			}
		}
		return pp;
	}
	
}
