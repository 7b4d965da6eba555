package pl.beltavia.fontel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * The broadcast source of call events: the dialled number of an outgoing call (command 4), and
 * call states tagged as the Receiver source, so the listener's report of the same state is dropped.
 */
public class CallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			final Intent serviceIntent = new Intent(context, RecorderService.class);
			serviceIntent.putExtra("commandType", 4);
			serviceIntent.putExtra("phoneNumber", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
			RecorderService.startRecorderService(context, serviceIntent);
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			final int callState = TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
					: TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK
					: TelephonyManager.EXTRA_STATE_IDLE.equals(state) ? TelephonyManager.CALL_STATE_IDLE : -1;
			PhoneStateHandler.handleCallState(context, callState,
					intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), PhoneStateHandler.CallSource.Receiver);
		}
	}
}
