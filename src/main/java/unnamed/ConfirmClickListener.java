/*
 * Saves the file browser's current selection, which may be null, as the audio file path, then
 * closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * Event listener for button clicks.
 */

final class ConfirmClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		HiscoreStore.setAudioFilePath(FileBrowserView.getSelectedPath());
		HiscoreStore.save();
		dialog.dismiss();
	}

	
}
