/*
 * Click handler for the No answer to the replace-archive question; it does nothing, so no old
 * archive path is recorded while the new drive stays selected.
 */
package pl.beltavia.fontel;

import android.content.DialogInterface;

class KeepExistingArchiveListener implements DialogInterface.OnClickListener {
    final MoveArchiveListener moveListener;

    KeepExistingArchiveListener (MoveArchiveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
    }
}
