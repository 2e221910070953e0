package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.jompe.gaming.android.R;

/**
 * Specialized list view for the file browser.
 */

public final class FileBrowserView extends ListView {

	/** File name filter extension/type -map. */
	static Map extensionTypes = new HashMap();
	/** Reference to the list adapter. */
	static ItemAdapter adapter;
	/** Path to the currently selected audio file. */
	static String selectedPath = null;

	/** Reference to the applications context. */
	private static Context context;
	/** Current directory of the browser. */
	static File currentDir;
	/** Filename filter. */
	private static FilenameFilter fileFilter;
	
	/** Default icon images for different types of files. */
	private static Bitmap[] icons;
	
	/**
	 * Every instance overwrites the shared static state, so refresh() always works on the most
	 * recently constructed view.
	 */
	public FileBrowserView(final Context c) {
		super(c);
				
		context = c;

		// Associate default file types
		extensionTypes.put(".mid", Integer.valueOf(1));
		extensionTypes.put(".mp3", Integer.valueOf(2));
		extensionTypes.put(".wav", Integer.valueOf(3));
		extensionTypes.put(".ogg", Integer.valueOf(4));

		// Initialize default icons for each file type
		icons = new Bitmap[5];
		// Index 0 is the directory icon; indices 1 to 4 must match the extensionTypes values
		// above.
		icons[0] = loadIcon(R.drawable.audio_icon_dir);		
		icons[1] = loadIcon(R.drawable.audio_icon_mid);
		icons[2] = loadIcon(R.drawable.audio_icon_mp3);
		icons[3] = loadIcon(R.drawable.audio_icon_wav);
		icons[4] = loadIcon(R.drawable.audio_icon_ogg);

		fileFilter = new FileNameFilter();
		adapter = new ItemAdapter(context);
		setAdapter(adapter);

		// refresh() below needs the filter, adapter and starting directory already set, so these
		// steps must stay in this order.
		currentDir = new File("/");
		selectedPath = null;
		refresh();
		setOnItemClickListener(new FileBrowserClickListener(this));
	}

	/**
	 * Load a file type icon from resources.
	 */
	private static Bitmap loadIcon(final int resource) {
		
		return BitmapFactory.decodeResource(context.getResources(), resource);
		
	}
	
	/**
	 * Update the directory listing.
	 */
	public static void refresh() {
		// Fetch all files from directory
		File[] list = currentDir.listFiles(fileFilter);
		adapter.items.clear();

		adapter.addItem(ListItem.create(".", icons[0], 4));
		// The parent entry is added only when a parent exists, so the root directory lists just
		// ".".
		if ((currentDir.getParentFile() != null) && (currentDir.getParentFile().exists())) {
			adapter.addItem(ListItem.create("..", icons[0], 3));
		}

		// Add audio files and directories (unreadable directories give no listing)
		if (list != null) {
			for (File file : list) {
				if (file.isFile()) {	            	
					// A file would be added once per matching extension; with these keys a name
					// can end with at most one of them.
					for (Iterator i = extensionTypes.entrySet().iterator(); i.hasNext();) {
						Map.Entry entry = (Map.Entry)i.next();
						if (file.getName().endsWith((String)entry.getKey())) {
							adapter.addItem(ListItem.create(file.getName(), icons[((Integer)entry.getValue()).intValue()], 1));  // only audio files
						}	
					}
				} else if (file.isDirectory()) {
					adapter.addItem(ListItem.create(file.getName(), icons[0], 2));  // directories  
				}
			}
		}

		// Sort the list entries
		Collections.sort(adapter.items);

		// Notify and update all views subscribed to this list
		adapter.notifyDataSetChanged();
		
	}

	public static void setSelectedPath(String path) {
		selectedPath = path;
	}

	/**
	 * Returns null until a path is set, because the constructor clears it.
	 */
	public static String getSelectedPath() {
		return selectedPath;
	}

}
