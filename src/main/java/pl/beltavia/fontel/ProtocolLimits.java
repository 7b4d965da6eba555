package pl.beltavia.fontel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Small types that several screens and the recorder share.
 */
public abstract class ProtocolLimits {

    /**
     * One entry of a list dialog: what choosing it does, its text and its icon. ArrayAdapter
     * shows toString(), so that is the label.
     */
    public static class OptionItem {
        /**
         * Callers cast action back to whatever they stored; nothing here checks its type.
         */
        public final Object action;
        public final String label;
        public final int icon;

        public OptionItem(Object action, String label, int icon) {
            this.action = action;
            this.label = label;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Values the recorder checks before it reports anything to a remote peer.
     */
    public static class ProtocolLimitValues {
        /**
         * Which bits of a call event's mask (RecorderService.notifyCallEvent's actionFilter) are
         * passed on to a remote peer. No peer subscribes to call events, so none are.
         */
        public static int callEventFilter = 0;
    }

    /**
     * One line for the log from an exception: its class, message and cause.
     */
    public static class ErrorDescriber {
        public static String describe(Exception e) {
            // For example, IllegalStateException "x" caused by IOException "y" gives
            // "IllegalStateException: x (IOException: y)". A null cause message prints as "null".
            String text = e.getClass().getSimpleName();
            if (e.getMessage() != null)
                text += ": " + e.getMessage();
            Throwable cause = e.getCause();
            if (cause != null && cause != e)
                text += " (" + cause.getClass().getSimpleName() + ": " + cause.getMessage() + ")";
            return text;
        }
    }

    /**
     * Follows whether a Bluetooth headset or hands-free device is connected: the adapter is asked
     * at start, and the headset profile's connection broadcasts keep the answer current until
     * stop. Without the Bluetooth permission the answer is "not connected".
     */
    public static class BluetoothMonitor extends BroadcastReceiver {
        private final Context context;
        private boolean registered = false;
        /**
         * Volatile because onReceive writes it on the receiving thread while isConnected() may be
         * read from another.
         */
        private volatile boolean connected = false;

        private BluetoothMonitor(Context context) {
            this.context = context;
        }

        public static BluetoothMonitor create(Context context) {
            return new BluetoothMonitor(context);
        }

        public void start() {
            // Calling start() twice registers once, and the state is queried only on the first
            // call.
            if (registered)
                return;
            // Queried before registering, since the broadcasts report only later changes.
            connected = queryConnected();
            IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            // Turning the adapter off is watched too, so the answer clears along with it.
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // the headset profile's broadcasts come from the Bluetooth app, another process
            if (Build.VERSION.SDK_INT >= 33)
                context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
            else
                context.registerReceiver(this, filter);
            registered = true;
        }

        public void stop() {
            if (!registered)
                return;
            // The flag prevents unregistering twice, which throws IllegalArgumentException.
            context.unregisterReceiver(this);
            registered = false;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state extra counts as disconnected, which re-queries the adapter.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // CONNECTING and DISCONNECTING leave the answer unchanged.
                if (state == BluetoothProfile.STATE_CONNECTED)
                    connected = true;
                else if (state == BluetoothProfile.STATE_DISCONNECTED)
                    connected = queryConnected(); // another headset may still be connected
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Any state but ON clears the answer. Turning on does not set it; a later
                // connection broadcast does.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) != BluetoothAdapter.STATE_ON)
                    connected = false;
            }
            RecorderService.logDebug(5, "BluetoothMonitor", "connected: " + connected);
        }

        private boolean queryConnected() {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null)
                return false;
            try {
                return adapter.isEnabled()
                        && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
            } catch (SecurityException e) {
                RecorderService.logDebug(5, "BluetoothMonitor", "no Bluetooth permission: " + e.getMessage());
                return false;
            }
        }
    }
}
