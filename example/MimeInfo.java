import java.io.File;
import java.util.Arrays;

import SolleNix.Custom.X.SharedMimeData;

/**
 * Prints, for each file given, its MIME types by extension and by content, and the aliases and
 * parent types of the first type found.
 */
public class MimeInfo {

	public static void main(String[] args){
		for(String name: args){
			File file = new File(name);
			int dot = file.getName().lastIndexOf(".");
			// A name without a dot gets no extension lookup. For "a.tar.gz" only "gz" is looked
			// up.
			String[] byglob = dot == -1 ? null : SharedMimeData.getMimeType(file.getName().substring(dot + 1));
			String[] bymagic = SharedMimeData.getMimeTypeFromMagic(file);
			System.out.println(name);
			System.out.println("  by extension: " + Arrays.toString(byglob));
			System.out.println("  by content:   " + Arrays.toString(bymagic));
			// The extension result wins over the content result, and an empty array counts as no
			// result.
			String first = byglob != null && byglob.length > 0 ? byglob[0] : bymagic != null && bymagic.length > 0 ? bymagic[0] : null;
			if (first != null){
				System.out.println("  aliases of " + first + ": " + Arrays.toString(SharedMimeData.getAliases(first)));
				System.out.println("  parents of " + first + ": " + Arrays.toString(SharedMimeData.getParentTypes(first)));
			}
		}
	}
}
