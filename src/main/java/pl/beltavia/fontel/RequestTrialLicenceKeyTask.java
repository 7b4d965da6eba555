/*
 * Requests a trial licence key from the licence server on a background thread and acts on the
 * reply. onPreExecute locks the screen orientation and shows a non-cancelable progress dialog that
 * dialogHelper keeps. doInBackground posts the request data. onPostExecute hands the reply to
 * showResult, which dismisses the dialog, shows an error or a purchase offer or activates the key,
 * then unlocks orientation and notifies the listener.
 */
package pl.beltavia.fontel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

class RequestTrialLicenceKeyTask extends AsyncTask {
    private String requestData;
    private Context context;
    private DialogHelper dialogHelper;
    private OnTaskFinishedListener listener;

    interface OnTaskFinishedListener {
        void onFinished();
    }

    RequestTrialLicenceKeyTask(DialogHelper dialog, Context context, String data, OnTaskFinishedListener listener) {
        this.dialogHelper = dialog;
        this.context = context;
        this.requestData = data;
        this.listener = listener;
    }

    protected String doRequest(Void... voids) {
        RecorderService.logDebug(5, "RequestTrialLicenceKeyTask", "Requesting activation code");
        // The body is a single form field, data, carrying requestData.
        String data = "data=" + requestData;
        String url = "https://www.licence-server.example/android_trial_licence.php";
        url = System.getProperty("fontel.licence_server_url", url); // a test's stand-in server on this machine
        // showResult treats a null reply as a connection error.
        return NetworkUtils2.postRequest(url, data);
    }

    protected void showResult(String result) {
        super.onPostExecute(result);

        // When dismissIfAlive reports false, the method returns before showing anything, unlocking
        // orientation or notifying the listener.
        if (!dialogHelper.dismissIfAlive())
            return;

        if (result != null) {
            // a single character is a status code, anything longer is the licence key itself
            RecorderService.logDebug(1, "RequestTrialLicenceKeyTask", "Result: " + (result.length() == 1 ? result : "<licence key>"));

            if (result.length() == 1) {
                // This code clears the test licence and offers the purchase screen with source
                // "trial"; any other one-character code is shown as an invalid request.
                if (result.equals("5")) { //trial period used
                    FonTelApp.clearTestLicence();
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.title_buy_premium)
                            .setMessage(R.string.trial_period_used)
                            .setPositiveButton(R.string.title_buy_premium, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FonTelApp.showPurchaseScreen(context, "trial");
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();
                } else
                    MainActivity.showMessage(context, context.getString(R.string.error_title), context.getString(R.string.invalid_request) + ": " + result, android.R.drawable.ic_dialog_alert);
            } else {
                SettingsActivity.activate(context, result);
            }
        } else {
            RecorderService.logDebug(1, "RequestTrialLicenceKeyTask", "Failed");
            MainActivity.showMessage(context, context.getString(R.string.error_title), context.getString(R.string.connection_error),
                    android.R.drawable.ic_dialog_alert);
        }
        // This undoes the orientation lock made in onPreExecute, for both success and error
        // results.
        MainActivity.unlockOrientation(context);

        if (listener != null)
            listener.onFinished();
    }

    @Override
    protected Object doInBackground(Object[] voids) {
        // The reply string returned here reaches onPostExecute on the main thread.
        return doRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MainActivity.lockOrientation(context);
        ProgressDialog progress = new ProgressDialog(context);
        progress.setCancelable(false);
        progress.setTitle(R.string.please_wait);

        progress.setMessage(context.getString(R.string.requesting_activation_code));
        progress.show();

        // dialogHelper keeps the dialog so showResult can dismiss it once the reply arrives.
        dialogHelper.setDialog(progress);
    }
}
