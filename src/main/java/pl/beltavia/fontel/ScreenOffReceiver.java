package pl.beltavia.fontel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by RecorderService for ACTION_SCREEN_OFF. When the screen goes off and no call is
 * being recorded, the temp folders are tidied: copies made for sharing that are older than a day
 * are removed (RecorderService.cleanTempFiles(true)), as the daily maintenance does.
 */
class ScreenOffReceiver extends BroadcastReceiver {
    private final RecorderService service;

    ScreenOffReceiver(RecorderService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            return;
        // Temp files are left alone during a recording, and a screen-off while recording schedules
        // no later cleanup.
        if (service.isRecording)
            return;
        RecorderService.logDebug(5, "ScreenOffReceiver", "screen off: removing old temp files");
        RecorderService.cleanTempFiles(true);
    }
}
