/*
 * Click handler for the No answer to the move-archive question; it does nothing, so the new drive
 * stays selected with no old archive path recorded.
 */
package pl.beltavia.fontel;

import android.content.DialogInterface;

class DeclineMoveListener implements DialogInterface.OnClickListener {
    final ArchiveDriveChangeListener changeListener;

    DeclineMoveListener (ArchiveDriveChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
    }
}
