/*
 * Turns call-state reports from two sources into RecorderService commands: off-hook sends command
 * 1, idle sends 2, and ringing sends 3 with the number stripped of whitespace. lastState and
 * lastSource are static and shared by both sources, so that a state one source already reported
 * can be dropped.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

abstract class PhoneStateHandler {
    public enum CallSource {
        Unknown,
        Receiver,
        Listener
    }

    /**
     * -1 matches no TelephonyManager state, so the first report is never ignored.
     */
    static int lastState = -1;
    static CallSource lastSource = CallSource.Unknown;

    public static void handleCallState(Context context, int state, 
            String phoneNumber, CallSource callSource) {

        // The same state reported again by a different source is a duplicate
        boolean ignore = lastState == state && lastSource != callSource;

        // The pair is updated even for ignored reports. Receiver OFFHOOK is followed by Listener
        // OFFHOOK, which is ignored and leaves the source as Listener; another Receiver OFFHOOK is
        // then ignored too. A source that repeats its own state is handled again.
        lastState = state;
        lastSource = callSource;

        if (ignore)
            return;

        if (phoneNumber == null)
            phoneNumber = "";

        // Removes all whitespace, so "+1 555 0100" becomes "+15550100".
        phoneNumber = phoneNumber.replaceAll("\\s","");

        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                RecorderService.logDebug(5, "PhoneStateChange", "CALL_STATE_OFFHOOK");

                Intent intentRecord = new Intent(context, RecorderService.class);
                intentRecord.putExtra("commandType", 1);
                RecorderService.startRecorderService(context, intentRecord);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                RecorderService.logDebug(5, "PhoneStateChange", "CALL_STATE_IDLE");
                Intent intentIdle = new Intent(context, RecorderService.class);
                intentIdle.putExtra("commandType", 2);
                RecorderService.startRecorderService(context, intentIdle);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                RecorderService.logDebug(5, "PhoneStateChange","CALL_STATE_RINGING: " + phoneNumber);
                Intent intentRinging = new Intent(context, RecorderService.class);
                intentRinging.putExtra("commandType", 3);
                intentRinging.putExtra("phoneNumber", phoneNumber);
                RecorderService.startRecorderService(context, intentRinging);
                break;
            default:
                RecorderService.logDebug(5, "PhoneStateChange", "onCallStateChanged: UNKNOWN, " + phoneNumber);
                break;
        }
    }
}
