/*
 * Handles Yes on the replace-archive question. It repeats the free-space check of
 * MoveArchiveListener, counting the target's existing data as usable, then either records
 * oldRoot/FonTelArchive as the old archive path or shows a not-enough-space error.
 */
package pl.beltavia.fontel;

import android.content.DialogInterface;

import java.io.File;

class ReplaceArchiveListener implements DialogInterface.OnClickListener {
    final MoveArchiveListener moveListener;

    ReplaceArchiveListener (MoveArchiveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        // The message dialog is built with the context captured when the move question was shown.
        if (!SettingsActivity.hasFreeSpace (moveListener.oldRoot, moveListener.newRoot, true)) {
            MainActivity.showMessage (moveListener.context, moveListener.changeListener.settingsActivity.getString (R.string.error_title), moveListener.changeListener.settingsActivity.getString (R.string.not_enough_free_space), android.R.drawable.ic_dialog_alert);
        }
        else {
            RecorderService.setOldArchivePath (new File (moveListener.oldRoot, "FonTelArchive").getAbsolutePath ());
        }
    }
}
