/*
 * Builds a diagnostic log bundle off the main thread, then offers it for sending. onPreExecute
 * unlocks orientation and shows a progress dialog registered with the host; doInBackground,
 * through exportLog, writes the app's log entries and a logcat dump to a private text file, zips
 * it, encrypts the zip and deletes the intermediates. onPostExecute, through sendLogEmail,
 * dismisses the dialog and either shows a failure toast or opens a send chooser with the encrypted
 * file and device and recording details attached. The failed flag is the only state passed from
 * the background step to the UI step.
 */
package pl.beltavia.fontel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

class ExportLogTask extends AsyncTask<Void, Void, Void> {
    private DialogHelper host;
    private Context context;
    /**
     * Set only in exportLog's IOException handler and read on the UI thread in sendLogEmail.
     */
    private boolean failed = false;

    ExportLogTask(DialogHelper host, Context context) {
        this.host = host;
        this.context = context;
    }

    protected Void exportLog(Void... params) {
        List<LogEntry> logs = RecorderService.logDatabase.getLogs(0, false);
        try {
            OutputStreamWriter out = new OutputStreamWriter(
                    this.context.openFileOutput("_log.txt", Context.MODE_PRIVATE));
            // Each stored log entry becomes one CRLF-terminated line, ahead of the logcat section.
            for (LogEntry log : logs) {
                out.write(log.toString() + "\r\n");
            }

            out.write("\r\n==============\r\nlogcat\r\n");
            // The -d option dumps the current buffer and exits, so the readLine loop below reaches
            // end of stream; -v time prefixes each line with a timestamp.
            Process logProcess = Runtime.getRuntime().exec("logcat -d -v time");
            String line;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    logProcess.getInputStream()));
            while ((line = bufferedReader.readLine()) != null) {
                out.write(line + "\r\n");
            }

            // Closing flushes the writer before the file is read back for zipping.
            out.close();

            File logFile = this.context.getFileStreamPath("_log.txt");
            logFile.setReadable(true);
            String[] logFileList = {logFile.getAbsolutePath()};
            // Zip the plain log, then encrypt the archive that gets attached
            String logFilePathUnencrypted = RecorderService.buildFilePath("_log.zip", false);
            FonTelApp.zipFiles(logFileList, logFilePathUnencrypted);
            (new File(logFileList[0])).delete();

            String logFilePathEncrypted = RecorderService.buildFilePath("_log.bin", true);
            // After this, the plain zip is deleted, so only the encrypted file remains to be
            // attached.
            BufferCipher.encryptFile("Exporting to file %sunknown error 0", logFilePathUnencrypted, logFilePathEncrypted);
            (new File(logFilePathUnencrypted)).delete();

        } catch (IOException e) {
            RecorderService.logDebug(1, "ExportLogTask", "Export log: File write failed: " + e.toString());
            // Any write, logcat, zip or encrypt IOException ends the export here; later steps in
            // the try block are skipped.
            this.failed = true;
        }

        return null;
    }

    protected void sendLogEmail(Void v) {
        super.onPostExecute(v);
        // Returns early when dismissIfAlive reports false, so neither a toast nor a chooser is
        // shown.
        if (!this.host.dismissIfAlive()) {
            return;
        }

        if (this.failed) {
            Toast.makeText(this.context, R.string.exporting_log_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Same arguments as in exportLog, so this resolves to the file that was just encrypted.
        String logFilePathEncrypted = RecorderService.buildFilePath("_log.bin", true);

        String info = "\r\n\r\n";

        info += this.context.getString(R.string.version)
                + ": " + FonTelApp.getVersionInfo() + "\r\n";
        info += this.context.getString(R.string.phone)
                + ": " + Build.MANUFACTURER + " " + Build.MODEL + "\r\n";

        info += this.context.getString(R.string.system)
                + ": Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" + "\r\n";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
        // Settings are stored as strings and parsed; when unset, the defaults give source 0, 8000
        // Hz and format 0.
        int audioSourceId = Integer.parseInt(prefs.getString("audio_source", Integer.toString(0)));
        int audioFreq = Integer.parseInt(prefs.getString("audio_freq", "8000"));
        int outputFormatId = Integer.parseInt(prefs.getString("output_format", "0"));

        // Only id 0 maps to WAV; any other id, for example 1, is reported as AMR.
        String outputFormat = outputFormatId == 0 ? "WAV" : "AMR";
        String accessibility = "";
        // With the check true and the service on, the format line reads like "WAV (8000, <source>,
        // on)"; otherwise nothing is appended after the source.
        if (RecorderService.isAndroidQ()) {
            accessibility = RecorderService.isAccessibilityServiceOn(this.context)
                    ? ", on" : ", off";
        }
        String audioSourceName = SettingsActivity.audioSourceTitle(audioSourceId);

        info += this.context.getString(R.string.format) + ": "
                + outputFormat + " (" + audioFreq + ", " + audioSourceName + accessibility + ")\r\n";

        info += "\r\n";

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                "FonTel log");
        emailIntent.putExtra(Intent.EXTRA_TEXT, info);
        // Lets the receiving app read the content URI without storage access of its own.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority string must match the FileProvider declared in the manifest, or
        // getUriForFile throws.
        emailIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(this.context,
                        "pl.beltavia.fontel.provider",
                        new File(logFilePathEncrypted)));
        emailIntent.setType("*/*");

        this.context.startActivity(Intent.createChooser(emailIntent,
                this.context.getString(R.string.send_log)));
        // Re-locks orientation, which onPreExecute unlocked for the duration of the export.
        MainActivity.lockOrientation(this.context);
    }

    /**
     * Runs on the worker thread; all file and process work happens here.
     */
    protected Void doInBackground(Void... params) {
        return exportLog(params);
    }

    /**
     * Runs on the UI thread after doInBackground returns.
     */
    protected void onPostExecute(Void v) {
        sendLogEmail(v);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MainActivity.unlockOrientation(this.context);

        ProgressDialog progressDialog = new ProgressDialog(this.context);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setMessage(context.getString(R.string.exporting_log));
        progressDialog.show();
        // Handing the dialog to the host lets sendLogEmail dismiss it later.
        this.host.setDialog(progressDialog);
    }
}
