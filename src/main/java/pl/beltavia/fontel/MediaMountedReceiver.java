/*
 * On any broadcast it receives, starts RecorderService with command type 8 when the service's call
 * database is null. When the database is already set, it does nothing.
 */
package pl.beltavia.fontel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaMountedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (RecorderService.callDatabase == null) {
			final Intent serviceIntent = new Intent(context, RecorderService.class);
			serviceIntent.putExtra("commandType", 8);
			RecorderService.startRecorderService(context, serviceIntent);
		}
	}
}
