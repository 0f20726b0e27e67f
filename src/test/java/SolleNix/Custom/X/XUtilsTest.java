/*
 * Tests XUtils against the XDG environment that the surefire configuration sets: the folder lists
 * it derives, the .desktop files createDesktopLink writes and rewrites, and the external tools it
 * starts. Written files are read back through DesktopEntry and DesktopEntryGroup, so their parsing
 * also shapes what the assertions see. Each test works in a subfolder of the data home and deletes
 * the file it expects to create, so a file left by an earlier run cannot decide the outcome. The
 * last tests start processes and check their exit codes and the files they leave.
 */
package SolleNix.Custom.X;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class XUtilsTest {

	static final String HOME = System.getenv("XDG_DATA_HOME");

	static String read(File f) throws IOException{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static File dir(String name){
		File d = new File(HOME, name);
		d.mkdirs();
		return d;
	}

	@Test
	public void pathsFollowTheXdgVariables(){
		String[] data = System.getenv("XDG_DATA_DIRS").split(":");
		String[] conf = System.getenv("XDG_CONFIG_DIRS").split(":");
		String chome = System.getenv("XDG_CONFIG_HOME");
		assertEquals(HOME, XUtils.getXDGDataHome());
		assertEquals(System.getenv("XDG_DATA_DIRS"), XUtils.getXDGDataDirs());
		assertEquals(chome, XUtils.getXDGConfigHome());
		assertEquals(System.getenv("XDG_CONFIG_DIRS"), XUtils.getXDGConfigDirs());
		assertEquals(System.getenv("XDG_CACHE_HOME"), XUtils.getXDGCacheHome());
		// Each list is the data home, then each data folder, with the subfolder appended; the
		// expected arrays assume exactly two data folders.
		assertArrayEquals(new String[]{HOME + "/mime", data[0] + "/mime", data[1] + "/mime"}, XUtils.getXDGMimePath());
		assertArrayEquals(new String[]{HOME + "/applications", data[0] + "/applications", data[1] + "/applications"}, XUtils.getXDGApplicationsPath());
		assertArrayEquals(new String[]{HOME + "/desktop-directories", data[0] + "/desktop-directories", data[1] + "/desktop-directories"}, XUtils.getXDGDirectoriesPath());
		// Icons add the .icons folder in the user's home after the data home and end with a fixed
		// pixmaps folder that keeps its trailing slash.
		assertArrayEquals(new String[]{HOME + "/icons", System.getProperty("user.home") + "/.icons", data[0] + "/icons", data[1] + "/icons", "/usr/share/pixmaps/"}, XUtils.getXDGIconPath());
		// Menus and autostart follow the config variables instead of the data ones.
		assertArrayEquals(new String[]{chome + "/menus", conf[0] + "/menus", conf[1] + "/menus"}, XUtils.getXDGMenuPath());
		assertArrayEquals(new String[]{chome + "/autostart", conf[0] + "/autostart", conf[1] + "/autostart"}, XUtils.getXDGAutostartPath());
	}

	@Test
	public void createDesktopLinkNewEntryThenMimeTypes() throws IOException{
		File desk = new File(dir("links"), "app.desktop");
		// Deleting first makes this call write a new entry rather than merge into an old one.
		desk.delete();
		File exec = new File(HOME, "my app/run.sh");
		// The exec path contains a space, so Exec is expected to quote it and then add the
		// arguments.
		String comm = "\"" + exec.getPath() + "\" -v";
		// On success the link file itself is returned.
		assertEquals(desk, XUtils.createDesktopLink(desk, "App", exec, "-v", "/tmp", "Utility;", null, "Runs it", null, null, false, false));
		DesktopEntryGroup g = new DesktopEntry(desk).getGroup("[Desktop Entry]");
		assertEquals(comm, g.get("Exec"));
		assertEquals("App", g.get("Name"));
		assertEquals("/tmp", g.get("Path"));
		assertEquals("Utility;", g.get("Categories"));
		assertEquals("Runs it", g.get("Comment"));
		// The written file is also made executable.
		assertTrue(desk.canExecute());

		// The same command gets the MIME types, with the field code that multifile and useuri select.
		XUtils.createDesktopLink(desk, "App", exec, "-v", null, null, null, null, null, "text/plain;", true, true);
		g = new DesktopEntry(desk).getGroup("[Desktop Entry]");
		// Multifile and useuri both true give the %U field code, appended to the same command.
		assertEquals(comm + " %U", g.get("Exec"));
		assertEquals("text/plain;", g.get("MimeType"));
		assertEquals("App", g.get("Name"));

		// Another command leaves the file as it was.
		String before = read(desk);
		// With MIME types and a different command, null comes back and the file is left as it was.
		assertNull(XUtils.createDesktopLink(desk, "App", new File("/other"), null, null, null, null, null, null, "text/plain;", false, false));
		assertEquals(before, read(desk));

		// No MIME types: a fresh entry replaces the old one.
		XUtils.createDesktopLink(desk, "New", exec, null, null, null, null, null, null, null, false, false);
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// the headers; exactly one means the group was replaced, not added.
		assertEquals(1, read(desk).split("\\[Desktop Entry\\]", -1).length - 1);
		assertEquals("New", new DesktopEntry(desk).getGroup("[Desktop Entry]").get("Name"));
	}

	@Test
	public void createDesktopLinkFromAnotherDesktopFile() throws IOException{
		File viewer = new File(dir("links"), "viewer.desktop");
		Files.write(viewer.toPath(), "[Desktop Entry]\nType=Application\nExec=viewer --new %f\n".getBytes(StandardCharsets.UTF_8));
		File desk = new File(dir("links"), "doc.desktop");
		desk.delete();
		// The target is a document and the ninth argument names viewer.desktop, whose Exec
		// supplies the command.
		XUtils.createDesktopLink(desk, "Doc", new File("/docs/report.pdf"), null, null, null, null, null, viewer.getPath(), null, false, false);
		// The viewer's %f is replaced by the document path.
		assertEquals("viewer --new /docs/report.pdf", new DesktopEntry(desk).getGroup("[Desktop Entry]").get("Exec"));
	}

	@Test
	public void updateDesktopDatabaseListsTheEntry() throws Exception{
		File apps = dir("apps");
		File desk = new File(apps, "tool.desktop");
		desk.delete();
		XUtils.createDesktopLink(desk, "Tool", new File("/usr/bin/tool"), null, null, null, null, null, null, "text/x-tooltest;", false, false);
		assertEquals(0, XUtils.updateDesktopDatabase(apps).waitFor());
		// The cache is expected to map the MIME type to the entry's file name.
		assertTrue(read(new File(apps, "mimeinfo.cache")).contains("text/x-tooltest=tool.desktop;"));
	}

	@Test
	public void bundledXdgUtilsRun() throws Exception{
		// Looks up a bundled xdg-utils script by name; an unknown name gives null.
		String open = XUtils.getXDGUtils("xdg-open");
		assertNotNull(open);
		// Running it with --version and getting exit code 0 shows the path points at a runnable
		// script.
		assertEquals(0, Runtime.getRuntime().exec(new String[]{open, "--version"}).waitFor());
		assertNull(XUtils.getXDGUtils("xdg-no-such-command"));
	}

	@Test
	public void openRunsTheDefaultApplication() throws Exception{
		// BROWSER, set by the surefire configuration, copies the file to "opened" beside the data home.
		File f = new File(dir("docs"), "note.txt");
		Files.write(f.toPath(), "opened by xdg-open".getBytes(StandardCharsets.UTF_8));
		File mark = new File(new File(HOME).getParentFile(), "opened");
		// A mark left by an earlier run is removed so only this open call can create it.
		mark.delete();
		assertEquals(0, XUtils.open(f).waitFor());
		// The mark holds the note's text, which shows the configured handler was run on this very
		// file.
		assertEquals("opened by xdg-open", read(mark));
	}
}
