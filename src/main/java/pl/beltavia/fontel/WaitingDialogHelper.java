/*
 * Shows modal dialogs over an Activity: a plain alert and a waiting dialog built from
 * dialog_waiting. Only the waiting dialog is tracked in the static currentDialog, so opening a new
 * one closes the previous one and dismissDialog can close it; alerts are never tracked. Nothing is
 * shown once the activity is finishing.
 */
package pl.beltavia.fontel;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

abstract class WaitingDialogHelper
{
    public static interface DialogCallback {
        public void onButtonClick(int which);
    }
    
    private static AlertDialog currentDialog;


    /**
     * Does nothing when no waiting dialog is tracked.
     */
    static void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    static void showAlertDialog(Activity activity, String message, DialogCallback callback,
            int buttonText) {
        if (activity.isFinishing())
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // Only an alert with a callback is non-cancelable, so it must be closed through its
        // button.
        if (callback != null)
            builder.setCancelable(false);
        final DialogCallback finalCallback = callback;
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finalCallback != null)
                    finalCallback.onButtonClick(which);
            }
        });
        builder.create().show();
    }

    /**
     * Passes button text 0, so the dialog has neither a button nor cancel, and only dismissDialog
     * closes it.
     */
    public static void showWaiting(final Activity activity, final String message) {
        showWaitingDialog(activity, message, null, 0);
    }

    static void showWaitingDialog(Activity activity, String message, DialogCallback callback,
            int buttonText) {
        // Forgets the tracked dialog without dismissing it.
        if (activity.isFinishing()) {
            currentDialog = null;
            return;
        }
        dismissDialog();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_waiting, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        if (buttonText != 0) {
            final DialogCallback finalCallback = callback;
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finalCallback != null)
                        finalCallback.onButtonClick(which);
                }
            });
        }
        currentDialog = builder.create();

        // With no message the dialog's background is made transparent, leaving only the layout
        // content visible.
        if (message == null)
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The message goes into the layout's R.id.message view once the dialog is shown, when
        // findViewById can reach that view.
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                TextView textView = (TextView)((AlertDialog)dialog).findViewById(R.id.message);
                textView.setText(message);
            }
        });

        currentDialog.show();
    }
}
