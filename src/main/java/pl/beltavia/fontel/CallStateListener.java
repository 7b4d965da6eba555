/*
 * Forwards every telephony call-state change to PhoneStateHandler, tagged as coming from the
 * listener, after logging the state and number.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.telephony.PhoneStateListener;

class CallStateListener extends PhoneStateListener
{
    /**
     * Held so the handler can start RecorderService with it.
     */
    Context context;

    CallStateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        RecorderService.logDebug(5, "PhoneStateChangeListener",
                "onCallStateChanged: " + state + " (" +
                        (incomingNumber != null ? incomingNumber : "") + ")");
        PhoneStateHandler.handleCallState(context, state, incomingNumber,
                PhoneStateHandler.CallSource.Listener);
    }
}
