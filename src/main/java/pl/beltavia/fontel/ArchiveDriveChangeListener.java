/*
 * Handles a change of the archive drive list preference. When the chosen root differs from
 * RecorderService.getArchiveDir(), any recorded old archive path is cleared. If the current call
 * database holds at least one call, a dialog asks whether to move the archive and passes the
 * answer to MoveArchiveListener or DeclineMoveListener. The change itself is accepted at once, and
 * the summary shows the chosen entry.
 */
package pl.beltavia.fontel;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;

class ArchiveDriveChangeListener implements Preference.OnPreferenceChangeListener {
    final ListPreference preference;
    final SettingsActivity settingsActivity;

    ArchiveDriveChangeListener (SettingsActivity settingsActivity, ListPreference preference) {
        this.settingsActivity = settingsActivity;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange (final Preference changedPreference, Object newValue) {
        final Context context = changedPreference.getContext ();
        final String newRoot = newValue.toString ();
        String oldRoot = RecorderService.getArchiveDir ();
        // Clearing comes first; only the Yes paths in MoveArchiveListener and
        // ReplaceArchiveListener record a new old-archive path afterwards.
        if (!newRoot.equals (oldRoot)) {
            RecorderService.clearOldArchivePath ();
        }
        if (!newRoot.equals (oldRoot)) {
            if (RecorderService.callDatabase != null && RecorderService.callDatabase.countAllCalls () > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder (context);
                alert
                        .setTitle (R.string.move_archive_title)
                        .setMessage (R.string.move_existing_archive)
                        .setPositiveButton (R.string.yes, new MoveArchiveListener (this, newRoot, context, oldRoot))
                        .setNegativeButton (R.string.no, new DeclineMoveListener (this))
                        .create ().show ();
            }
        }
        // findIndexOfValue returns -1 when newRoot is not one of the entry values, and the summary
        // is then cleared to null.
        int index = preference.findIndexOfValue (newRoot);
        changedPreference.setSummary (index >= 0 ? preference.getEntries ()[index] : null);
        // Returning true stores the new root immediately, before the user answers the move dialog.
        return true;
    }
}
