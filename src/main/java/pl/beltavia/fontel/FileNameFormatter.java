/*
 * Holds the enabled cloud sync services and decides when each one runs, alongside a file-name
 * sanitizer and a sync notification helper. addServices or addSyncService registers one
 * SyncService per kind from that kind's prefixed preferences. Network changes, finished calls,
 * alarms and manual requests are then passed to the matching services. Each SyncService starts its
 * SyncCallback only on an allowed network, otherwise remembers a pending sync until one appears,
 * and stops it when the network turns disallowed. The kind's ordinal doubles as notification id
 * and alarm request code.
 */
package pl.beltavia.fontel;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class FileNameFormatter implements NetworkUtils.NetworkChangeListener
{
    /**
     * Implemented by each cloud backend: start is called to run a sync, stop to halt it.
     */
    public interface SyncCallback {
        void stop();
        void start();
    }

    /**
     * Replaces each slash, backslash, angle bracket, colon, asterisk, double quote, question mark
     * and space with '-', so "Call 12:30?" becomes "Call-12-30-".
     */
    public static String sanitizeFileName(String fileName)
    {
        fileName = fileName.replaceAll("[/\\\\<>:*\"? ]", "-");
        return fileName;
    }

    /**
     * Ordinals travel as the SYNC_SERVICE alarm extra and serve as notification ids and alarm
     * request codes, so the order of the constants matters.
     */
    public  enum ServiceKind {
        None,
        FonTel,
        Dropbox,
        Email,
        OneDrive,
        GoogleDrive;

        /**
         * Inverse of ordinal(): any value that matches no named service, None's own ordinal
         * included, yields None.
         */
        static ServiceKind fromOrdinal(int ordinal) {
            if (ordinal == FonTel.ordinal())
                return FonTel;
            if (ordinal == Dropbox.ordinal())
                return Dropbox;
            if (ordinal == Email.ordinal())
                return Email;
            if (ordinal == OneDrive.ordinal())
                return OneDrive;
            if (ordinal == GoogleDrive.ordinal())
                return GoogleDrive;
            return None;
        }
        /**
         * Name shown in sync notifications. Only Google Drive is localized, and None gives an
         * empty string.
         */
        static String getDisplayName(Context context, ServiceKind serviceKind) {
            switch (serviceKind) {
                case Dropbox: return "Dropbox";
                case FonTel: return "FonTel Backup";
                case OneDrive: return "OneDrive";
                case GoogleDrive: return context.getString(R.string.google_drive);
                case Email: return "E-Mail";
                default: return "";
            }
        }
        /**
         * Prefix for the service's preference keys, e.g. "onedrive" + "_wifi_only". None yields
         * "", which would give keys like "_wifi_only".
         */
        static String getPrefKey(ServiceKind serviceKind) {
            switch (serviceKind) {
                case Dropbox: return "dropbox";
                case FonTel: return "fontel";
                case OneDrive: return "onedrive";
                case GoogleDrive: return "googledrive";
                case Email: return "email";
                default: return "";
            }
        }
    }

    /**
     * Raw list of SyncService objects, at most one per kind because addSyncService checks
     * hasSyncService first.
     */
    List syncServices = new ArrayList();

    /**
     * Drives one status-bar notification per service kind. When the kind's "_show_progress"
     * preference is off, no manager is created and every method returns at once.
     */
    public static class SyncNotifier {
        private int notificationId;
        private NotificationManager notificationManager = null;
        private NotificationCompat.Builder builder = null;
        private Context context;
        private boolean showProgress;

        enum SyncResult {
            Success,
            Interrupted,
            Failed
        }

        SyncNotifier(Context context, ServiceKind serviceKind) {
            this.context = context;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Leaving notificationManager null here is what turns all later calls into no-ops.
            if (!prefs.getBoolean(ServiceKind.getPrefKey(serviceKind) + "_show_progress", false))
                return;

            showProgress = prefs.getBoolean(ServiceKind.getPrefKey(serviceKind) + "_show_progress", false);

            final Intent mainIntent = new Intent(context, MainActivity.class);
            // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is demanded for
            // PendingIntents on newer platform versions.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationId = serviceKind.ordinal();

            notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(context, "fontel_sync_1");
            builder.setContentIntent(mainPendingIntent);
            builder.setContentTitle(context.getString(R.string.recordings_synchronization) + ": " + ServiceKind.getDisplayName(context, serviceKind))
                   .setSmallIcon(R.drawable.ic_stat_file_cloud_upload);
        }

        /**
         * Replaces the progress bar with a final status and file count, e.g. Failed with 2 files
         * shows the failure text plus the cnt_file plural for 2. The notification cancels itself
         * when tapped.
         */
        void showResult(SyncResult result, int numFiles) {
            if (notificationManager == null)
                return;
            if (showProgress) {
                String textNumFiles = context.getResources().getQuantityString(R.plurals.cnt_file, numFiles, numFiles);

                String status = "";
                // Only Success keeps the cloud-done icon; Interrupted and Failed fall back to the
                // plain cloud icon.
                int iconResource = R.drawable.ic_stat_file_cloud_done;
                switch (result) {
                    case Success:
                        status = context.getString(R.string.sync_completed);
                        break;
                    case Interrupted:
                        status = context.getString(R.string.sync_interrupted);
                        iconResource = R.drawable.ic_stat_file_cloud;
                        break;
                    case Failed:
                        status = context.getString(R.string.sync_failed);
                        iconResource = R.drawable.ic_stat_file_cloud;
                        break;
                }
                builder.setContentText(status + " (" + textNumFiles + ")");
                builder.setSmallIcon(iconResource);
                builder.setAutoCancel(true);
                builder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, builder.build());
            } else {
                notificationManager.cancel(notificationId);
            }
        }

        /**
         * Determinate progress at itemIndex of numberItems, e.g. 2 of 5; a null message keeps the
         * previous text.
         */
        void updateProgress(int numberItems, int itemIndex, String message) {
            if (notificationManager == null)
                return;

            if (message != null)
                builder.setContentText(message);
            builder.setProgress(numberItems, itemIndex, false);
            notificationManager.notify(notificationId, builder.build());
        }

        /**
         * Shows an indeterminate bar, as while the item count is not yet known; a null message
         * keeps the previous text.
         */
        void showIndeterminate(String message) {
            if (notificationManager == null)
                return;

            if (message != null)
                builder.setContentText(message);
            builder.setProgress(0, 0, true);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Passes the new network to every registered service, and each one re-evaluates whether it may
     * sync.
     */
    @Override
    public void onNetworkConnectionChanged(NetworkUtils.NetworkType networkType,
            String networkName) {
        RecorderService.logDebug(5, "CallSynchronizer", "NetworkConnectionChanged: " + networkType + " (" + networkName + ")");
        for (Object serviceObj : syncServices) {
            SyncService service = (SyncService)serviceObj;
            service.updateNetwork(networkType, networkName);
        }
    }

    /**
     * Registers the Dropbox, OneDrive and Google Drive services whose "enable_*" preference is
     * set. Kinds already registered are skipped by addSyncService, but their backend object is
     * still constructed first.
     */
    public void addServices() {
        RecorderService.logDebug(5, "CallSynchronizer", "addServices");
        Context context = FonTelApp.getInstance().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean enableDropbox = prefs.getBoolean("enable_dropbox", false);
        boolean enableOneDrive = prefs.getBoolean("enable_onedrive", false);
        boolean enableGoogleDrive = prefs.getBoolean("enable_googledrive", false);

        if (enableDropbox)
            addSyncService(ServiceKind.Dropbox, new DropboxSync(context), context);
        if (enableOneDrive)
            addSyncService(ServiceKind.OneDrive, new OneDriveSync(context), context);
        if (enableGoogleDrive)
            addSyncService(ServiceKind.GoogleDrive, new GoogleDriveSync(context, null), context);
    }

    /**
     * Per-service scheduling state: syncMode 1 syncs after each finished call and 2 only on the
     * daily alarm. networkAllowed and pendingSync hold back a requested run until an allowed
     * network appears.
     */
    class SyncService {
        ServiceKind serviceKind;
        private boolean pendingSync = false;
        NetworkUtils.NetworkType networkType = NetworkUtils.NetworkType.None;
        private String wifiSsid;
        private boolean networkAllowed = false;
        private boolean wifiSsidSet = false;
        /**
         * Becomes 2 only through scheduleDailySync; any stored mode other than 2 leaves it at 1.
         */
        private int syncMode = 1;

        private AlarmManager alarmManager;
        private PendingIntent alarmIntent;

        SyncCallback callback;

        SyncService(ServiceKind serviceKind, SyncCallback callback) {
            this.serviceKind = serviceKind;
            this.callback = callback;
        }

        /**
         * Starts the callback at once on an allowed network. Otherwise it sets pendingSync so
         * updateNetwork starts the sync when an allowed network arrives; several requests made
         * while blocked collapse into one pending run.
         */
        private void trySync() {
            if (networkAllowed) {
                pendingSync = false;
                callback.start();
            } else {
                // Deferred until an allowed network becomes available
                pendingSync = true;
            }
        }


        void runScheduledSync() {
            trySync();
        }

        /**
         * Ignored in daily mode, so finished calls then wait for the alarm.
         */
        void syncAfterCall() {
            if (syncMode == 1)
                trySync();
        }


        /**
         * Recomputes networkAllowed. No network never allows; a non-Wi-Fi network allows only when
         * no SSID restriction is set; Wi-Fi allows when unrestricted, when the stored SSID is
         * empty, or when it equals the given SSID.
         */
        void updateNetwork(NetworkUtils.NetworkType networkType, String wifiSsid) {
            switch (networkType) {
                case None:
                    networkAllowed = false;
                    break;
                case Other:
                    networkAllowed = !wifiSsidSet;
                    break;
                case Wifi:
                    networkAllowed = !wifiSsidSet || this.wifiSsid.isEmpty() || this.wifiSsid.equals(wifiSsid);
                    break;
            }
            // A pending sync starts as soon as the network becomes allowed. A network that is
            // present but disallowed stops a running sync, while losing all connectivity does not
            // call stop.
            if (networkAllowed) {
                if (pendingSync) {
                    pendingSync = false;
                    callback.start();
                }
            } else if (networkType != NetworkUtils.NetworkType.None) {
                callback.stop();
            }
        }

        /**
         * Switches to daily mode and arms an inexact repeating wake-up alarm at the given hour and
         * minute. RecorderService receives it as command 12, together with this kind's ordinal.
         */
        void scheduleDailySync(String time, Context context) {
            syncMode = 2;

            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, TimePreference.parseHour(time));
            calendar.set(Calendar.MINUTE, TimePreference.parseMinute(time));

            long syncTime = calendar.getTimeInMillis();
            // A time already past today moves to tomorrow: at 10:00, a setting of 08:30 first
            // fires tomorrow at 08:30 and then every day.
            if (syncTime < System.currentTimeMillis())
                syncTime += AlarmManager.INTERVAL_DAY;

            Intent alarmIntent = new Intent(context, RecorderService.class);
            alarmIntent.putExtra("commandType", 12);
            alarmIntent.putExtra("SYNC_SERVICE", serviceKind.ordinal());
            // The kind's ordinal is the request code: extras alone do not tell PendingIntents apart.
            this.alarmIntent = PendingIntent.getService(context, serviceKind.ordinal(), alarmIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, syncTime, AlarmManager.INTERVAL_DAY, this.alarmIntent);
        }

        /**
         * Any call, even with "", restricts the service to Wi-Fi; an empty SSID then admits any
         * Wi-Fi network.
         */
        void setWifiSsid(String wifiSsid) {
            wifiSsidSet = true;
            this.wifiSsid = wifiSsid;
        }

        /**
         * Stops a running sync and cancels the daily alarm if one was armed.
         */
        public void stopSync() {
            callback.stop();
            if (alarmManager != null)
                alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Alarm entry point; since kinds are unique, at most one service runs.
     */
    public void onAlarm(ServiceKind serviceKind) {
        RecorderService.logDebug(5, "CallSynchronizer", "Alarm: " + serviceKind);
        for (Object serviceObj : syncServices) {
            SyncService service = (SyncService)serviceObj;
            if (service.serviceKind == serviceKind) {
                service.runScheduledSync();
                break;
            }
        }
    }

    /**
     * Offers a sync to every service; only those in after-call mode act on it.
     */
    public void onCallFinished() {
        RecorderService.logDebug(5, "CallSynchronizer", "Call finished");
        for (Object serviceObj : syncServices) {
            SyncService service = (SyncService)serviceObj;
            service.syncAfterCall();
        }
    }

    /**
     * Builds a service from the kind's preferences and seeds its network state from the current
     * connection. If the kind is already present, the existing service is kept and the new
     * callback is dropped.
     */
    public void addSyncService(ServiceKind serviceKind, SyncCallback callback, Context context) {
        RecorderService.logDebug(5, "CallSynchronizer", "Add sync service: " + serviceKind);
        if(hasSyncService(serviceKind)) {
            RecorderService.logDebug(5, "CallSynchronizer", "Service exists already: " + serviceKind);
            return;
        }
        SyncService service = new SyncService(serviceKind, callback);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefPrefix = ServiceKind.getPrefKey(serviceKind);
        // The mode is stored as a string preference; "1" is used when it is unset, and the value
        // must parse as an integer.
        String syncModeStr = prefs.getString(prefPrefix + "_synchronize", Integer.toString(1));

        int syncMode = Integer.parseInt(syncModeStr);

        // Wi-Fi-only is the default when the preference is unset.
        boolean wifiOnly = prefs.getBoolean(prefPrefix + "_wifi_only", true);
        if (wifiOnly)
            service.setWifiSsid(prefs.getString(prefPrefix + "_wifi_ssid", ""));

        if (syncMode == 2)
            service.scheduleDailySync(prefs.getString(prefPrefix + "_synchronization_time", ""), context);

        syncServices.add(service);

        // A fresh service has no pending sync, so this only sets networkAllowed, or calls stop
        // when a network is present but disallowed.
        if(NetworkUtils.isConnected(context)) {
            NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                String wifiSsid = NetworkUtils.getWifiSsid(context);
                // On Wi-Fi with an unknown SSID no update is made, so networkAllowed stays false
                // until a network change arrives.
                if (wifiSsid != null)
                    service.updateNetwork(NetworkUtils.NetworkType.Wifi, wifiSsid);
            } else {
                service.updateNetwork(NetworkUtils.NetworkType.Other, networkInfo.getTypeName());
            }
        } else {
            service.updateNetwork(NetworkUtils.NetworkType.None, "");
        }
    }

    /**
     * Stops every service, which also cancels their alarms, and then empties the list.
     */
    public void removeAllServices() {
        for (Object serviceObj : syncServices) {
            SyncService s = (SyncService)serviceObj;
            s.stopSync();
        }
        syncServices.clear();
    }

    public void removeSyncService(ServiceKind serviceKind) {
        for (Object serviceObj : syncServices) {
            SyncService s = (SyncService)serviceObj;
            if (s.serviceKind == serviceKind) {
                RecorderService.logDebug(5, "CallSynchronizer", "removeSyncService: " + serviceKind);
                s.stopSync();
                // The break right after the removal keeps the for-each iterator from advancing
                // over the changed list.
                syncServices.remove(s);
                break;
            }
        }
    }

    /**
     * Manual trigger that ignores syncMode but still waits for an allowed network.
     */
    public void requestSync(ServiceKind serviceKind) {
        for (Object serviceObj : syncServices) {
            SyncService s = (SyncService)serviceObj;
            if (s.serviceKind == serviceKind) {
                s.trySync();
                break;
            }
        }
    }

    public boolean hasSyncService(ServiceKind serviceKind) {
        for (Object serviceObj : syncServices) {
            SyncService s = (SyncService)serviceObj;
            if (s.serviceKind == serviceKind) {
                return true;
            }
        }
        return false;
    }
}
