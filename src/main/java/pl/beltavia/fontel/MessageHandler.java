/*
 * Passes handler messages to the main activity: what 1 appends a log entry built from the bundle,
 * with Level and Type defaulting to 1, 2 refreshes the warning banner and 3 stops the audio
 * player.
 */
package pl.beltavia.fontel;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;

class MessageHandler implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
        // With no activity the message is dropped but still reported as handled.
        if (MainActivity.instance == null)
            return true;

        switch (msg.what) {
            case 1:
                BaseBundle data = msg.getData();
                LogEntry entry = new LogEntry(data.getInt("Level", 1), data.getInt("Type", 1), data.getString("Tag"), data.getString("Note"));
                MainActivity.instance.appendLogEntry(entry);
                break;
            case 3:
                MainActivity.instance.stopAudioPlayer();
                break;
            case 2:
                MainActivity.instance.updateWarningBanner();
                break;
        }
        return true;
    }
}
