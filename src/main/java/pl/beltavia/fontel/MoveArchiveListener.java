/*
 * Handles Yes on the move-archive question. It looks for an archive already under
 * newRoot/FonTelArchive, and if its fontel.db holds calls it asks whether to replace them,
 * deferring to ReplaceArchiveListener or KeepExistingArchiveListener. Otherwise it checks free
 * space on the new root and either records oldRoot/FonTelArchive through
 * RecorderService.setOldArchivePath or shows an error dialog.
 */
package pl.beltavia.fontel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

class MoveArchiveListener implements DialogInterface.OnClickListener {
    final ArchiveDriveChangeListener changeListener;
    final String newRoot;
    final Context context;
    final String oldRoot;

    MoveArchiveListener (ArchiveDriveChangeListener changeListener, String newRoot, Context context, String oldRoot) {
        this.changeListener = changeListener;
        this.newRoot = newRoot;
        this.context = context;
        this.oldRoot = oldRoot;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        // Stays true unless a non-empty archive is found at the target; false means the replace
        // question now decides, and this click records nothing.
        boolean alreadyOverwritten = true;
        File newArchiveDir = new File (newRoot, "FonTelArchive");
        if (newArchiveDir.exists ()) {
            File newDatabaseFile = new File (newArchiveDir, "fontel.db");
            if (newDatabaseFile.exists ()) {
                // The target database is opened here only to count its calls for the replace
                // question.
                CallDatabase newDatabase = new CallDatabase (context, newArchiveDir.getAbsolutePath ());
                int count = newDatabase.countAllCalls ();
                if (count != 0) {
                    alreadyOverwritten = false;
                    AlertDialog.Builder alert = new AlertDialog.Builder (context);
                    alert
                            .setTitle (R.string.remove_old_and_move_archive_title)
                            .setMessage (String.format (changeListener.settingsActivity.getString (R.string.remove_old_move_existing_archive), changeListener.settingsActivity.getResources ().getQuantityString (R.plurals.number_of_calls, count, count)))
                            .setPositiveButton (R.string.yes, new ReplaceArchiveListener (this))
                            .setNegativeButton (R.string.no, new KeepExistingArchiveListener (this))
                            .create ().show ();
                }
            }
        }
        if (alreadyOverwritten) {
            // The check uses the roots, not the FonTelArchive folders, and counts data already on
            // the target as usable space; with too little space nothing is recorded.
            if (!SettingsActivity.hasFreeSpace (oldRoot, newRoot, true)) {
                MainActivity.showMessage (context, changeListener.settingsActivity.getString (R.string.error_title), changeListener.settingsActivity.getString (R.string.not_enough_free_space), android.R.drawable.ic_dialog_alert);
            }
            else {
                RecorderService.setOldArchivePath (new File (oldRoot, "FonTelArchive").getAbsolutePath ());
            }
        }
    }
}
