package pl.beltavia.fontel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Network state helpers, and the receiver RecorderService registers for connectivity and Wi-Fi
 * changes: each change is passed to the sync scheduler as None, Other (with the network type name)
 * or Wifi (with the SSID).
 */
public class NetworkUtils extends BroadcastReceiver {
    public enum NetworkType {
        None,
        Other,
        Wifi
    }

    public interface NetworkChangeListener {
        void onNetworkConnectionChanged(NetworkType networkType, String networkName);
    }

    private NetworkChangeListener listener;

    void setCallSynchronizer(FileNameFormatter callSynchronizer) {
        listener = callSynchronizer;
    }

    /**
     * A Wi-Fi network whose SSID cannot be read is not reported, as in
     * FileNameFormatter.addSyncService.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setCallSynchronizer are dropped.
        if (listener == null)
            return;

        // A disconnect is reported with an empty name.
        if (!isConnected(context)) {
            listener.onNetworkConnectionChanged(NetworkType.None, "");
            return;
        }
        NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            String wifiSsid = getWifiSsid(context);
            if (wifiSsid != null)
                listener.onNetworkConnectionChanged(NetworkType.Wifi, wifiSsid);
        } else {
            listener.onNetworkConnectionChanged(NetworkType.Other, networkInfo.getTypeName());
        }
    }

    static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or there is no active network. isConnected covers both.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns the SSID of the current Wi-Fi network without quotes, or null when it cannot be read
     * (no Wi-Fi, or no permission to see it).
     */
    static String getWifiSsid(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null)
            return null;
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null)
            return null;
        String ssid = stripQuotes(info.getSSID());
        // Without location permission, or off Wi-Fi, the platform reports UNKNOWN_SSID rather than
        // null.
        if (ssid == null || ssid.isEmpty() || ssid.equals(WifiManager.UNKNOWN_SSID))
            return null;
        return ssid;
    }

    /**
     * The SSIDs of the saved Wi-Fi networks, without quotes, plus the current one when it is not
     * among them.
     */
    static List<String> getWifiSsids(Context context) {
        List<String> ssids = new ArrayList<>();
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            List<WifiConfiguration> networks = null;
            try {
                // This can throw without the needed permission, or return null. The current
                // network is still added either way.
                networks = wifi.getConfiguredNetworks();
            } catch (SecurityException e) {
                RecorderService.logDebug(5, "NetworkUtils", "getConfiguredNetworks: " + e.getMessage());
            }
            if (networks != null) {
                for (WifiConfiguration network : networks) {
                    String ssid = stripQuotes(network.SSID);
                    // Empty names and duplicates are dropped. Saved networks come first, in
                    // platform order.
                    if (ssid != null && !ssid.isEmpty() && !ssids.contains(ssid))
                        ssids.add(ssid);
                }
            }
        }
        String current = getWifiSsid(context);
        if (current != null && !ssids.contains(current))
            ssids.add(current);
        return ssids;
    }

    private static String stripQuotes(String ssid) {
        // The length test keeps a lone quote character, which both starts and ends with a quote,
        // from reaching substring(1, 0).
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }
}
