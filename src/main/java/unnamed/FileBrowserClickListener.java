/*
 * Handles taps in the file browser list according to the item's type code: pick a file, enter a
 * directory, go to the parent, or refresh. It works only on FileBrowserView's static state, so the
 * constructor argument is not kept.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class FileBrowserClickListener implements AdapterView.OnItemClickListener {

    FileBrowserClickListener(FileBrowserView fileBrowserView) {
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        ListItem item = (ListItem) FileBrowserView.adapter.getItem(position);
        // Type values other than 1 to 4 fall through and do nothing.
        switch (item.type) {
            case 1:
                // This only records the chosen path; the listing is not rebuilt.
                FileBrowserView.selectedPath = new File(FileBrowserView.currentDir, item.label).getAbsolutePath();
                return;
            case 2:
                FileBrowserView.currentDir = new File(FileBrowserView.currentDir, item.label);
                FileBrowserView.refresh();
                return;
            case 3:
                FileBrowserView.currentDir = FileBrowserView.currentDir.getParentFile();
                FileBrowserView.refresh();
                return;
            case 4:
                FileBrowserView.refresh();
                return;
        }
    }
}
