package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;

/**
 * Accepts directories and the files whose names end with a key of the file browser's
 * extension/type map.
 */

final class FileNameFilter implements FilenameFilter {

	public final boolean accept(File dir, String name) {
		if (new File(dir, name).isDirectory()) {
			return true;
		}
		for (Iterator i = FileBrowserView.extensionTypes.keySet().iterator(); i.hasNext();) {
			if (name.endsWith((String) i.next())) {
				return true;
			}
		}
		return false;
	}
}
