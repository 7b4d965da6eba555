/*
 * Records phone calls from an accessibility service whose lifecycle loads every setting and
 * resource in initializeSettings and releases them in releaseResources. When the service is
 * created, initializeSettings reads preferences, prepares the archive and temp folders and opens
 * the call database. It then registers the telephony, screen-off, network and Bluetooth listeners
 * and schedules a daily alarm. Work arrives as intents sent through startRecorderService with an
 * integer commandType extra. onStartCommand first handles maintenance commands, then drives a
 * per-call state machine over ringing, off-hook, delayed start, overlay buttons and idle. That
 * state machine keeps the active call in currentCall until idle. Static paths, databases and the
 * synchronizer are shared with other classes and stay valid only between initializeSettings and
 * releaseResources.
 */
package pl.beltavia.fontel;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RecorderService extends AccessibilityService
{
    /**
     * Labels indexed by call type: 0 unknown, 1 outgoing, 2 incoming, 3 manual, 4 not answered
     * (ringing). The entries stay null until initializeSettings fills them from resources.
     */
    private static final String[] CallTypeLabel = new String[5];
    /**
     * Open call database, or null when it could not be opened or after releaseResources;
     * onStartCommand ignores every call command while it is null.
     */
    public static CallDatabase callDatabase;
    public static LogDatabase logDatabase;
    /**
     * Absolute path of the archive folder under archiveDrive, set in initializeSettings;
     * recordings sit in one subfolder per day below it.
     */
    public static String RecordingPathBase = "";
    /**
     * Temp folder under archiveDrive; SecondTempPathBase equals it unless the temp folder is on
     * internal storage and a second volume exists.
     */
    public static String TempPathBase = "";
    public static String SecondTempPathBase = "";
    /**
     * Pending delayed warning about an unusable archive folder; at most one is scheduled, and it
     * is cancelled once the folder is ready or on restart.
     */
    public static Timer archiveWarningTimer;
    /**
     * Set by restartService and reset to false at the end of releaseResources; initializeSettings
     * reads it to choose between an immediate and a delayed archive warning.
     */
    public static boolean restartRequested;
    /**
     * Synchronizer built in initializeSettings and shared with the network receiver and the sync
     * commands; it is null between releaseResources and the next initialization.
     */
    public static FileNameFormatter callSynchronizer;
    /**
     * Storage root for archive and temp folders, taken from the archive_drive preference or else
     * from the first storage volume.
     */
    public static String archiveDrive = "";
    /**
     * Single background thread, used here only for the delayed one-shot sync after a restart.
     */
    private static final ScheduledExecutorService dailyExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * When false, showNotification posts nothing on releases below Android Q.
     */
    boolean showStatus;
    boolean showRecordingButtons = false;
    /**
     * Non-null only while a delayed recording start is pending, so the idle and button commands
     * also use it as a "delay pending" flag.
     */
    private Handler callDelayHandler;
    /**
     * Number received by the outgoing-number command before off-hook; the next off-hook copies it
     * into the new call once and clears it.
     */
    private String outgoingNumber;
    String encryptionKey;
    /**
     * ".amr", ".wav" or empty, chosen from the output format; its last character becomes '_' when
     * recordings are encrypted.
     */
    String recordingFileExt;
    /**
     * Comes from the record_calls preference: 0 records all calls, 1 incoming, 2 outgoing, and any
     * other value records none automatically; 3 also makes the overlay buttons show.
     */
    int recordMode = 0;
    /**
     * Call in progress, created at ringing or at off-hook and cleared at idle; a non-null value
     * makes a second ringing be ignored.
     */
    private TreeNode currentCall = null;
    boolean isRecording = false;
    boolean recordOnBt = true;
    ProtocolLimits.BluetoothMonitor btDeviceStateReceiver;
    String[] excludedNumbers;
    String[] acceptedNumbers;
    boolean excludeContacts;
    boolean isEnabled = true;
    /**
     * Delays before recording starts, in seconds; they are multiplied by 1000 for postDelayed.
     */
    int outgoingDelay = 0;
    int incomingDelay = 0;
    /**
     * When greater than zero, recording already starts at ringing and the value is passed to the
     * codec as its pre-buffer setting.
     */
    int incomingPreBuffer;
    boolean isKeepFreeSpace = false;
    int minFreeSpace = 0;
    boolean isAskAfterCall = false;
    /**
     * 0 always shows the icon, 1 hides it outside calls, 2 always hides it; any warning makes the
     * icon show whatever the mode.
     */
    int showIconMode = 0;
    boolean forceDefaultNotification = false;
    int audioSourceCall;
    /**
     * A non-zero value replaces audioSourceCall while a Bluetooth device is connected and
     * recordOnBt is set.
     */
    int recordingOnBtAudioSource = 0;
    int audioSampleRate;
    /**
     * Ordinal of MuLawCodec.MuLawFormat passed to the codec.
     */
    int outputFormat;
    NetworkUtils mNetworkStateReceiver = null;
    /**
     * Set after the user taps record/cancel or hide; it makes shouldShowRecordingButtons false for
     * the rest of the call and is reset at idle.
     */
    boolean isNewCall = false;
    /**
     * Overlay window holding the record/move/hide buttons, or null when none is shown.
     */
    View inCallView = null;
    /**
     * What the overlay offered or what the user chose; RECORDING and CANCEL override the filters
     * in isCallAccepted.
     */
    RecordingState recordingState = RecordingState.NONE;
    private CallStateListener phoneCallListener;
    private AlarmManager dailyAlarmManager;
    private PendingIntent dailyPendingIntent;
    ScreenOffReceiver screenOffReceiver = null;
    /**
     * Encoder that writes the recording file; it keeps the encryption key and trial mode set by
     * initializeSettings and stopRecording.
     */
    private MuLawCodec codec = new MuLawCodec();

    /**
     * Passing true returns the temp folder that may sit on a second volume; both paths are empty
     * strings before initializeSettings runs.
     */
    public static String getTempDir(boolean secondary)
    {
        return secondary ? SecondTempPathBase : TempPathBase;
    }

    /**
     * Registers an inexact repeating RTC_WAKEUP alarm, one day apart, that sends command 10 back
     * to this service. Only the hour is set to 3, so the current minutes and seconds stay: at
     * 14:25 the first run is due at 03:25 the next day. The system may shift inexact alarms.
     */
    private void scheduleDailyTask()
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        long startTimeMillis = calendar.getTimeInMillis();
        // At 01:10 the 03:10 start still lies ahead today, so it is kept; after 3 o'clock the
        // start moves one day on.
        if (startTimeMillis < System.currentTimeMillis()) {
            startTimeMillis += 1000 * 60 * 60 * 24;
        }
        int day = 1000 * 60 * 60 * 24;
        Intent i = new Intent(this, RecorderService.class);
        // Command 10 makes onStartCommand run runDailyTasks. PendingIntents differing only in
        // extras are one and the same, so request code 10 keeps this apart from the sync alarms.
        i.putExtra("commandType", 10);
        dailyPendingIntent = PendingIntent.getService(this, 10, i, PendingIntent.FLAG_IMMUTABLE);
        dailyAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        dailyAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTimeMillis, day, dailyPendingIntent);
    }

    /**
     * Creates the log database only once; later calls reuse it, and log entries written before
     * this are dropped by log.
     */
    public static void initLog(Context context)
    {
        if (logDatabase == null)
            logDatabase = new LogDatabase(context);
        logVerbose(1, "RecorderService", "*** initLog ***");
    }

    public static boolean isAndroidQ()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Accepts two spellings of this service's component in the enabled-services setting. For a
     * context package p they are p/pl.beltavia.fontel.RecorderService and p/.RecorderService, the
     * short form built from the text after the last dot of the canonical class name. A missing
     * ACCESSIBILITY_ENABLED setting returns false at once.
     */
    public static boolean isAccessibilityServiceOn(Context context)
    {
        String service = context.getPackageName() + "/" + RecorderService.class.getCanonicalName();
        int pointIndex = service.lastIndexOf(".");
        String serviceShort = context.getPackageName() + "/" + service.substring(pointIndex);
        SyncLog.debug("RecorderService", "isAccessibilitySettingsOn: looking for " + service + " or " + serviceShort);
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            SyncLog.error("RecorderService", "isAccessibilitySettingsOn: Error finding ACCESSIBILITY_ENABLED setting: " + e.getMessage());
            return false;
        }

        // The secure setting holds enabled services separated by ':'; each entry is compared
        // case-insensitively against both spellings.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // Any value other than 1 counts as disabled.
        if (accessibilityEnabled == 1) {
            SyncLog.debug("RecorderService", "isAccessibilitySettingsOn: ACCESSIBILITY_ENABLED = 1");
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    SyncLog.debug("RecorderService", "isAccessibilitySettingsOn: accessibilityService: " + accessibilityService);
                    if (accessibilityService.equalsIgnoreCase(service) || accessibilityService.equalsIgnoreCase(serviceShort)) {
                        SyncLog.debug("RecorderService", "isAccessibilitySettingsOn: service found - is on");
                        return true;
                    }
                }
                SyncLog.debug("RecorderService", "isAccessibilitySettingsOn: service not found");
            } else {
                SyncLog.error("RecorderService", "isAccessibilitySettingsOn: 'services' is null");
            }
        } else {
            SyncLog.error("RecorderService", "isAccessibilitySettingsOn: ACCESSIBILITY_ENABLED = 0");
        }
        return false;
    }

    /**
     * Deletes, without recursion, the files directly in folderPath whose names start with prefix;
     * a missing folder gives a null listing and nothing happens, and delete results are ignored.
     */
    static void deleteFilesWithPrefix(final String folderPath, final String prefix)
    {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.startsWith(prefix);
            }
        };
        File[] files = new File(folderPath).listFiles(filter);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Scans only files whose names start with '_'. In full mode (removeInUseOnly false) every
     * "_recording" file goes, and so does every other non-timestamped file. Timestamped files of
     * the form _date_time_number go in both modes, but only when last modified over 24 hours ago.
     * For example, one modified 30 hours ago is deleted either way, while one modified 2 hours ago
     * is kept.
     */
    private static void removeTempFiles(String tempPath, boolean removeInUseOnly)
    {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.startsWith("_");
            }
        };
        long now = new Date().getTime();
        File[] files = new File(tempPath).listFiles(filter);
        if (files != null) {
            for (File file : files) {
                boolean remove = false;
                if (!removeInUseOnly && file.getName().startsWith("_recording")) {
                    remove = true;
                }
                if (!remove) {
                    // Matches a buildFileName result with a leading underscore.
                    if (file.getName().matches("_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}_.*")) {
                        remove = now - file.lastModified() > 24 * 60 * 60 * 1000;
                    } else {
                        remove = !removeInUseOnly;
                    }
                }
                if (remove) {
                    logDebug(5, "RecorderService", "Removing temp file: " + file.getName());
                    file.delete();
                }
            }
        }
    }

    /**
     * When both temp paths are the same folder, it is simply scanned twice.
     */
    public static void cleanTempFiles(boolean removeInUseOnly)
    {
        removeTempFiles(getTempDir(false), removeInUseOnly);
        removeTempFiles(getTempDir(true), removeInUseOnly);
    }

    /**
     * Cancels any pending archive warning, then sends command 14, which makes onStartCommand run
     * releaseResources and initializeSettings on the running service.
     */
    static void restartService(Context context)
    {
        SyncLog.debug("RecorderService", "restartService");
        restartRequested = true;
        if (archiveWarningTimer != null) {
            archiveWarningTimer.cancel();
            archiveWarningTimer = null;
        }
        Intent i = new Intent(context, RecorderService.class);
        i.putExtra("commandType", 14);
        RecorderService.startRecorderService(context, i);
    }

    /**
     * Runs on the daily alarm (command 10) in a fixed order. It refreshes cached purchases and
     * turns off cloud sync when the licence check fails. It then prunes old calls, stale temp
     * files and old log entries, vacuums both databases, warns once about a trial ending tomorrow,
     * and rechecks premium purchases.
     */
    private void runDailyTasks()
    {
        logDebug(1, "RecorderService", "Running daily tasks:");

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The preference is stored as a string and parsed with Integer.parseInt, so a non-numeric
        // value throws; 0 turns pruning off.
        int removeOldCalls = Integer.parseInt(defaultPreferences.getString("remove_oldest", Integer.toString(0)));

        logDebug(1, "RecorderService", " - Validate last cached purchases");
        if (FonTelApp.isPremium())
            FonTelApp.LicenceCache.refresh();

        // Without a valid licence, the three cloud services are removed from the live synchronizer
        // and their preferences are switched off, so they stay off after a restart.
        if (!FonTelApp.checkLicence(null, false)) {
            logDebug(1, "RecorderService", "Restore free (restricted) app settings");
            if (callSynchronizer != null) {
                callSynchronizer.removeSyncService(FileNameFormatter.ServiceKind.Dropbox);
                callSynchronizer.removeSyncService(FileNameFormatter.ServiceKind.OneDrive);
                callSynchronizer.removeSyncService(FileNameFormatter.ServiceKind.GoogleDrive);
            }

            SharedPreferences.Editor ed = defaultPreferences.edit();
            ed.putBoolean("enable_dropbox", false);
            ed.putBoolean("enable_onedrive", false);
            ed.putBoolean("enable_googledrive", false);
            ed.apply();
        }

        logDebug(1, "RecorderService", " - Remove oldest calls if necessary");
        if (removeOldCalls > 0 && callDatabase != null) {
            callDatabase.removeOlderThan(removeOldCalls);
        }

        // Remove temp files
        logDebug(1, "RecorderService", " - Remove temporary files");
        // In-use mode removes only timestamped temp files older than a day, so "_recording" files
        // and other temp files stay.
        cleanTempFiles(true);

        // Remove old entries from log file
        logDebug(1, "RecorderService", " - Remove oldest log entries");
        if (logDatabase != null) {
            logDatabase.deleteOldLogs();
        }

        // Vacuum database
        logDebug(1, "RecorderService", " - Vacuum databases");
        if (logDatabase != null) {
            logDatabase.vacuum();
        }
        if (callDatabase != null) {
            callDatabase.vacuum();
        }

        // Check if trial period or 3 days archive is ending
        logDebug(1, "RecorderService", " - Check if trial period or 3 day archive is ending");
        if (!FonTelApp.hasLicence() && !FonTelApp.isPremium()) {
            long expTestDate = FonTelApp.getTestLicenceDate();
            // Compares whole days since the epoch, counted in UTC: with the expiry on day 19000
            // and today on day 18999, the warning fires. A value of 0 or less means no trial date.
            if (expTestDate > 0 && (expTestDate / (1000L * 60 * 60 * 24) == (System.currentTimeMillis() / (1000L * 60 * 60 * 24)) + 1)) {
                // The flag is never cleared here, so the trial warning appears at most once.
                boolean shown = defaultPreferences.getBoolean("trial_period_ending_warned", false);
                if (!shown) {
                    SharedPreferences.Editor ed = defaultPreferences.edit();
                    ed.putBoolean("trial_period_ending_warned", true);
                    ed.apply();
                    warnUserWithResId("RecorderService", LogDatabase.WarningEntry.WarningCategory.General, R.string.trial_period_is_ending);
                }
            }
        }

        // Check premium subscription validity
        logDebug(1, "RecorderService", " - Check premium subscription if still valid");
        if (FonTelApp.isPremium()) {
            FonTelApp.getInstance().checkPurchases();
        }

        logDebug(1, "RecorderService", "Daily tasks finished");
    }

    /**
     * Remember old archive folder which will be moved to the new archive location.
     *
     * @param path old archive path to move
     */
    public static void setOldArchivePath(String path)
    {
        // commit writes synchronously, so the path is stored before a restart reaches
        // initializeSettings, which reads this key and moves the archive.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(
                FonTelApp.getInstance().getApplicationContext());
        SharedPreferences.Editor ed = defaultPreferences.edit();
        ed.putString("old_archive_path_to_move", path);
        ed.commit();
    }

    /**
     * Start the service as a foreground service with the given intent, posted to the main thread.
     *
     * @param context of the caller
     * @param intent  to send
     */
    public static void startRecorderService(final Context context, Intent intent)
    {
        // Posting to the main looper lets any thread call this. On Android S and later a refused
        // foreground start is logged and the intent is lost; on older releases exceptions
        // propagate on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        ContextCompat.startForegroundService(context, intent);
                    } catch (ForegroundServiceStartNotAllowedException e) {
                        SyncLog.error("RecorderService", "startRecorderService: startForegroundService exception: " +
                                ProtocolLimits.ErrorDescriber.describe(e));
                    }
                } else {
                    ContextCompat.startForegroundService(context, intent);
                }
            }
        });
    }

    /**
     * Notify UI on the main thread
     */
    public static void notifyUiUpdate()
    {
        // A new handler with a MessageHandler callback is made on each call; the message code
        // tells MessageHandler which UI update to run.
        Handler msgHandler = new Handler(Looper.getMainLooper(), new MessageHandler());
        Message completeMessage = msgHandler.obtainMessage();
        completeMessage.what = 3;
        msgHandler.sendMessage(completeMessage);
    }

    public static String formatDate(Date date) {
        // Gives the per-day folder name used by buildCallFilePath and startRecording.
        return (String) DateFormat.format("yyyy-MM-dd", date);
    }

    public static String getArchiveDir()
    {
        return archiveDrive;
    }

    public static String getArchivePath()
    {
        return RecordingPathBase;
    }

    /**
     * Builds "<date>_<time>_<number><extension>" from now. Every '*' in the number becomes 'a',
     * and the extension is appended as given, so it must carry its own dot. This is the name form
     * that groupRecordingsByDate and the temp-file regex expect.
     */
    public static String buildFileName(Date now, String number, String extension) {
        final String dateFormat = "yyyy-MM-dd_kk-mm-ss";
        String timeStr = (String) DateFormat.format(dateFormat, now);
        String fileName = timeStr + "_";
        fileName += number.replace("*", "a");
        fileName += extension;
        return fileName;
    }

    public static String buildCallFilePath(TreeNode callNode) {
        // The folder comes from callNode.date, so the same call must keep the same date between
        // recording and any later deletion for the path to match.
        return RecorderService.getArchivePath() + "/" + formatDate(callNode.date) + "/" + callNode.fileName;
    }

    public static String getCallTypeLabel(int callType)
    {
        // Out-of-range types fall back to index 0, the unknown-call label.
        if (callType < 0 || callType >= CallTypeLabel.length)
            callType = 0;
        return CallTypeLabel[callType];
    }

    /**
     * shortTimeFile selects the secondary temp folder from getTempDir.
     */
    public static String buildFilePath(String fileName, boolean shortTimeFile) {
        return getTempDir(shortTimeFile) + "/" + fileName;
    }

    /**
     * Moves recordings lying directly in the archive root into per-day subfolders named after the
     * first 10 characters of their names, which is the date part from buildFileName. Missing
     * subfolders are created, and failed renames are ignored. initializeSettings runs it once,
     * after an update from a stored version below 12.
     */
    public void groupRecordingsByDate()
    {
        logDebug(1, "RecorderService", "Grouping recordings");

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}_.*");
            }
        };

        File path = new File(RecorderService.getArchivePath());
        File[] recordings = path.listFiles(filter);
        if (recordings != null) {
            logDebug(5, "RecorderService", "Files to group: " + recordings.length);
            for (int i = 0; i < recordings.length; ++i) {
                File f = recordings[i];
                String dateStr = f.getName().substring(0, 10);
                String datePath = path + "/" + dateStr;
                File datePathFile = new File(datePath);
                if (!datePathFile.exists()) {
                    datePathFile.mkdir();
                }
                File newLoc = new File(datePath + "/" + f.getName());
                f.renameTo(newLoc);
            }
        }
        logDebug(1, "RecorderService", "Grouping recordings finished");
    }

    /**
     * Checks whether the current call should be recorded according to the call type,
     * the number lists and the contacts.
     *
     * @return true if the call will be recorded
     */
    boolean isCallAccepted()
    {
        // The Bluetooth check comes first, so it also overrides a manual record choice;
        // btDeviceStateReceiver must already exist when recordOnBt is false.
        if (!recordOnBt && btDeviceStateReceiver.isConnected()) {
            logDebug(5, "RecorderService", "isCallAccepted: BT is connected - skip this call");
            return false;
        }
        if (recordingState == RecordingState.RECORDING) // Manual start recording cancels reject lists
            return true;
        if (recordingState == RecordingState.CANCEL)
            return false;
        boolean result = false;
        // Example: recordMode 1 with an outgoing call (type 1) gives false. Ringing calls (type 4)
        // count as incoming. recordMode 3 matches no case, so only a manual choice can record.
        switch (recordMode) {
            case 0: //0 = all, 1 = incoming, 2 = outgoing, otherwise none
                result = true;
                break;
            case 1:
                result = currentCall.callType == 2 || currentCall.callType == 4;
                break;
            case 2:
                result = currentCall.callType == 1;
                break;
        }
        if (!result)
            return false;
        // The excluded list is checked before the accepted list, so a number on both is rejected.
        // A non-empty accepted list then acts as a whitelist, and known contacts are rejected only
        // when neither list decided. PhoneNumberUtils.compare matches numbers loosely rather than
        // by exact text.
        if (!FonTelApp.skipCallPermissionChecks) {
            if (excludedNumbers != null) {
                if (excludedNumbers.length > 0) {
                    for (int i = 0; i < excludedNumbers.length; ++i)
                        if (PhoneNumberUtils.compare(currentCall.number, excludedNumbers[i])) {
                            return false;
                        }
                }
            }
            if (acceptedNumbers != null) {
                if (acceptedNumbers.length > 0) {
                    for (int i = 0; i < acceptedNumbers.length; ++i)
                        if (PhoneNumberUtils.compare(currentCall.number, acceptedNumbers[i])) {
                            return true;
                        }
                    return false;
                }
            }
            if (excludeContacts) {
                ContactInfo contact = ContactInfo.findContact(this, currentCall.number);
                if (contact != null) {
                    return false;
                }
            }
        }
        return result;
    }

    boolean shouldShowRecordingButtons() {
        // Buttons show when recordMode is 3 or the preference asks for them, but never after the
        // user has already acted on them in this call.
        return (recordMode == 3 || showRecordingButtons) && !isNewCall;
    }

    /**
     * Runs on the looper of the handler that posted it after the configured delay. It sends
     * command 5 instead of recording directly, so the delayed start goes through onStartCommand
     * like every other state change.
     */
    private Runnable callDelayRunnable = new Runnable() {
        public void run() {
            logDebug(5, "RecorderService", "callDelayRunnable -> STATE_DELAYED_OFFHOOK");
            Context context = getApplicationContext();
            Intent i = new Intent(context, RecorderService.class);
            i.putExtra("commandType", 5);
            RecorderService.startRecorderService(context, i);
        }
    };

    /**
     * Posts the foreground notification under a fixed id, so each call replaces the previous one.
     * It returns early when status is off below Android Q. The icon is red during a call, yellow
     * when warnings exist, plain otherwise, grey when recording is disabled and neutral when
     * forced. The warning count replaces the call text. A hidden icon switches to a separate
     * channel with minimum priority.
     */
    void showNotification(boolean isOngoingCall, TreeNode node) {

        int iconId = 0;
        String contentText = "";
        String message = "FonTel";
        Bitmap largeIcon = null;
        LogDatabase logDB = RecorderService.logDatabase;

        if (!showStatus && !RecorderService.isAndroidQ())
            return;

        // fillWarningSummary is called with null only to count the warnings.
        int warningsCount = logDB != null ? logDB.fillWarningSummary(null) : 0;

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("RecordStatus", true);
        PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        if (isEnabled) {
            if (isOngoingCall) {
                iconId = R.drawable.ic_stat_telephone51_round_red;
            } else {
                if (0 == warningsCount)
                    iconId = R.drawable.ic_stat_telephone51_round;
                else
                    iconId = R.drawable.ic_stat_telephone51_round_yellow;
            }
        } else {
            iconId = R.drawable.ic_stat_telephone51_round_disabled;
        }
        if (forceDefaultNotification) {
            iconId = R.drawable.ic_stat_action_android;
        }

        ContactInfo contact = node != null ? ContactInfo.findContact(this, node.number) : null;

        if (warningsCount > 0) {
            contentText = getResources().getQuantityString(R.plurals.number_of_warnings, warningsCount, warningsCount);
        } else if (!forceDefaultNotification) {
            if (node != null) {
                contentText = RecorderService.getCallTypeLabel(node.callType) + ": ";
                if (contact != null && contact.name != null)
                    contentText += contact.name + " (" + node.number + ")";
                else
                    contentText += node.number;
            } else {
                contentText = getResources().getString(R.string.app_subtitle);
            }
        }
        if (!isEnabled) {
            contentText += " (" + getResources().getString(R.string.disabled) + ")";
        }

        int priority = NotificationCompat.PRIORITY_DEFAULT;
        // Example: showIconMode 1, no call and no warnings gives a hidden icon. A single warning
        // keeps it visible in any mode.
        boolean hiddenIcon = (warningsCount == 0) && (showIconMode == 2 || (showIconMode == 1 && !isOngoingCall));
        if (hiddenIcon)
            priority = NotificationCompat.PRIORITY_MIN;

        if (forceDefaultNotification) {
            message = getString(R.string.app_name_neutral);
        }

        if (contact != null && contact.photoUri != null) {
            // A contact photo that fails to load is ignored and the notification goes out without
            // a large icon.
            try {
                largeIcon = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(contact.photoUri));
            } catch (IOException e) {
            }
        }

        String channelId = "fontel_main_normal_1";
        if (hiddenIcon)
            channelId = "fontel_main_hidden_1";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);
        // Uses the same id as the empty foreground notification in initializeSettings, so this one
        // replaces it.
        startForeground(1337, builder.setContentIntent(pIntent)
                .setSmallIcon(iconId)
                .setPriority(priority)
                .setTicker(message)
                .setContentTitle(message)
                .setContentText(contentText)
                .build());
    }

    void notifyCallEvent(int event, TreeNode node, int actionFilter) {
        int callEventFilter = ProtocolLimits.ProtocolLimitValues.callEventFilter;
    }

    /**
     * Removes the overlay from the window manager; the null check lets the button handlers and the
     * idle command both call this safely.
     */
    private void dismissInCallView() {
        if (inCallView != null) {
            logDebug(5, "RecorderService", "FinishInCallActivity");
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(inCallView);
            inCallView = null;
        }
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Entries are silently dropped until initLog has created the log database; the level is stored
     * with each entry.
     */
    private static void log(int level, int type, String module, String message) {
        LogEntry logEntry = new LogEntry(level, type, module, message);
        if (logDatabase != null) {
            logDatabase.insertLog(logEntry);
        }
    }

    public static void logDebug(int level, String module, String message) {
        log(level, Log.DEBUG, module, message);
    }

    public static void logError(int level, String module, String message) {
        log(level, Log.ERROR, module, message);
    }

    public static void logInfo(int level, String module, String message) {
        log(level, Log.INFO, module, message);
    }

    public static void logVerbose(int level, String module, String message) {
        log(level, Log.VERBOSE, module, message);
    }

    public static void logWarning(int level, String module, String message) {
        log(level, Log.WARN, module, message);
    }

    /**
     * Does nothing without overlay permission, leaving recordingState unchanged. Otherwise it sets
     * CAN_CANCEL when the call is already accepted or CAN_RECORD when it is not, and adds a
     * full-width overlay at the top or bottom edge. Record/cancel sends command 6 and hide sends
     * command 7, both after removing the overlay. Move flips the edge and saves it.
     */
    private void showInCallView(final boolean allowCancel) {
        logDebug(5, "RecorderService", "StartInCallActivity: " + allowCancel);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                return;
            }
        }
        isNewCall = false;
        recordingState = allowCancel ? RecordingState.CAN_CANCEL : RecordingState.CAN_RECORD;

        WindowManager.LayoutParams params;
        // TYPE_SYSTEM_ALERT is used below Android O, where TYPE_APPLICATION_OVERLAY does not
        // exist.
        int layoutType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // FLAG_NOT_FOCUSABLE keeps key input with the dialer, and FLAG_SHOW_WHEN_LOCKED lets the
        // buttons appear over the lock screen.
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                flags,
                PixelFormat.TRANSLUCENT);
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final boolean bottomGravity = defaultPreferences.getBoolean("recording_buttons_bottom", false);
        params.gravity = bottomGravity ? Gravity.BOTTOM : Gravity.TOP;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Offset in pixels from whichever edge gravity selects.
        params.y = 150;

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inCallView = inflater.inflate(R.layout.activity_in_call, null);

        if (inCallView != null) {
            final Button recordCallBtn = inCallView.findViewById(R.id.record_call_button);

            recordCallBtn.setText(getResources().getText(allowCancel ? R.string.cancel_this_recording : R.string.record_this_call));

            recordCallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logDebug(1, "RecorderService", "RECORD_CALL Clicked!!!");
                    dismissInCallView();
                    Context context = getApplicationContext();
                    Intent i = new Intent(context, RecorderService.class);
                    i.putExtra("commandType", 6);
                    RecorderService.startRecorderService(context, i);
                }
            });
            final Button moveBtn = inCallView.findViewById(R.id.move_button);
            moveBtn.setText(bottomGravity ? R.string.move_up : R.string.move_down);
            moveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logDebug(1, "RecorderService", "MOVE Clicked!!!");
                    if (inCallView != null) {
                        // Only the two edges are toggled; the new edge is saved, so the next
                        // call's overlay opens there too.
                        int gravity = params.gravity;
                        if (gravity == Gravity.TOP) {
                            params.gravity = Gravity.BOTTOM;
                            moveBtn.setText(R.string.move_up);
                        } else if (gravity == Gravity.BOTTOM) {
                            params.gravity = Gravity.TOP;
                            moveBtn.setText(R.string.move_down);
                        }
                        SharedPreferences.Editor ed = defaultPreferences.edit();
                        ed.putBoolean("recording_buttons_bottom", params.gravity == Gravity.BOTTOM);
                        ed.apply();

                        windowManager.updateViewLayout(inCallView, params);
                    }
                }
            });

            final Button hideBtn = inCallView.findViewById(R.id.hide_button);
            hideBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logDebug(1, "RecorderService", "HIDE Clicked!!!");
                    dismissInCallView();
                    Context context = getApplicationContext();
                    Intent i = new Intent(context, RecorderService.class);
                    i.putExtra("commandType", 7);
                    RecorderService.startRecorderService(context, i);
                }
            });

            inCallView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false leaves touches to the buttons' own click handling.
                    return false;
                }
            });
            logDebug(1, "RecorderService", "inCallView: addView");
            windowManager.addView(inCallView, params);
        } else {
            logDebug(1, "RecorderService", "inCallView is NULL!");
        }
    }

    /**
     * Resolves the string through the application instance, so this works without a service
     * instance.
     */
    public static void warnUserWithResId(String module, LogDatabase.WarningEntry.WarningCategory category, int resourceId) {
        warnUser(module, category, FonTelApp.getInstance().getString(resourceId));
    }

    /**
     * Stores the warning and updates the warning banner: directly when already on the main thread,
     * otherwise through a MessageHandler message. Command 9 is sent even when the log database is
     * missing, which makes the notification show the new warning count and the yellow icon.
     */
    public static void warnUser(String module, LogDatabase.WarningEntry.WarningCategory category, String message) {
        logWarning(1, "RecorderService", "WARNING[" + category.ordinal() + "]: " + message);
        if (logDatabase != null) {
            logDatabase.insertWarning(new LogDatabase.WarningEntry(module, category, message));
            if (isMainThread()) {
                if (MainActivity.instance != null)
                    MainActivity.instance.updateWarningBanner();
            } else {
                Handler msgHandler = new Handler(Looper.getMainLooper(), new MessageHandler());
                Message completeMessage = msgHandler.obtainMessage();
                completeMessage.what = 2;
                msgHandler.sendMessage(completeMessage);
            }
        }

        Context context = FonTelApp.getInstance().getApplicationContext();
        Intent i = new Intent(context, RecorderService.class);
        i.putExtra("commandType", 9);
        RecorderService.startRecorderService(context, i);
    }

    /**
     * Clears both fields so a repeated release does not cancel twice.
     */
    private void cancelDailyTask() {
        if (dailyAlarmManager != null) {
            dailyAlarmManager.cancel(dailyPendingIntent);
            dailyPendingIntent = null;
            dailyAlarmManager = null;
        }
    }

    /**
     * Clear the stored old archive path
     */
    public static void clearOldArchivePath()
    {
        // commit writes synchronously, so the key is gone before the moved archive is used.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(
                FonTelApp.getInstance().getApplicationContext());
        SharedPreferences.Editor ed = defaultPreferences.edit();
        ed.remove("old_archive_path_to_move");
        ed.commit();
    }

    /**
     * Undoes initializeSettings: it stops the Bluetooth monitor, cancels the daily alarm, stops
     * call-state callbacks, unregisters both receivers, drops the sync services and closes the
     * call database. Nulling callDatabase makes onStartCommand ignore call commands until the next
     * initializeSettings.
     */
    private void releaseResources() {
        if (btDeviceStateReceiver != null) {
            btDeviceStateReceiver.stop();
            btDeviceStateReceiver = null;
        }
        cancelDailyTask();
        if (phoneCallListener != null) {
            TelephonyManager telephony = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        }

        if (mNetworkStateReceiver != null) {
            unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }
        if (callSynchronizer != null) {
            callSynchronizer.removeAllServices();
            callSynchronizer = null;
        }

        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }

        if (callDatabase != null) {
            callDatabase.close();
            callDatabase = null;
        }
        restartRequested = false;
    }

    /**
     * Loads every preference into fields, then prepares folders, the database and the listeners.
     * It returns early, after stopSelf, when the archive folder cannot be created or the database
     * cannot be opened; in that case callDatabase stays null and no listeners are registered. On a
     * restart it runs right after releaseResources.
     */
    private void initializeSettings() {
        btDeviceStateReceiver = null;
        FonTelApp.applyLanguage(this);

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        FonTelApp.getInstance().applyNeutralAppSetting();

        // A broken security hash is accepted and re-created only on first run, or after an update
        // from a stored version code below FonTelApp.defaultLockTimeout. Otherwise the encryption
        // key is cleared and a security warning is raised.
        if (!SettingsActivity.isSecurityHashValid()) {
            boolean storedVersionOK = false;
            FonTelApp.VersionState s = FonTelApp.consumeVersionState("security_hash");
            if (s == FonTelApp.VersionState.FirstRun ||
                    (s == FonTelApp.VersionState.Updated && FonTelApp.getStoredVersionCode() < FonTelApp.defaultLockTimeout))
                storedVersionOK = true;
            if (storedVersionOK) {
                logDebug(1, "RecorderService", "Init security hash");
                SettingsActivity.updateSecurityHash();
            } else {
                logDebug(1, "RecorderService", "Security hash broken. Reset encryption key");
                SettingsActivity.clearEncryptionKey();
                warnUserWithResId("RecorderService", LogDatabase.WarningEntry.WarningCategory.Security, R.string.passwords_were_tampered);
            }
        }

        switch (FonTelApp.consumeVersionState("log_version")) {
            case FirstRun:
                logDebug(1, "RecorderService", String.format("INITIAL START: %s (%d)", FonTelApp.getVersionName(), FonTelApp.getVersionCode()));
                break;
            case Updated:
                logDebug(1, "RecorderService", String.format("UPDATED: (%d) -> %s (%d)", FonTelApp.getStoredVersionCode(), FonTelApp.getVersionName(), FonTelApp.getVersionCode()));
                break;
            case NormalRun:
                logDebug(1, "RecorderService", String.format("VERSION: %s (%d)", FonTelApp.getVersionName(), FonTelApp.getVersionCode()));
                break;
        }
        logDebug(1, "RecorderService", "Full licence purchased (cached): " + (FonTelApp.isFullLicence() ? "yes" : "no"));
        logDebug(1, "RecorderService", "Premium purchased (cached): " + (FonTelApp.isPremium() ? "yes" : "no"));
        logDebug(1, "RecorderService", "Key app installed: " + (FonTelApp.isLicenseInstalledFromStore() ? "yes" : "no"));
        logDebug(1, "RecorderService", "Licence key file valid: " + (FonTelApp.isLicenceKeyValid() ? "yes" : "no"));
        logDebug(1, "RecorderService", "Trial licence key file valid till: " + formatDate(new Date(FonTelApp.getTestLicenceDate())));

        // Migration for updates from a stored version code below 14: it saves the licence key
        // once.
        if (FonTelApp.consumeVersionState("store_licence_key") == FonTelApp.VersionState.Updated &&
                FonTelApp.getStoredVersionCode() < 14) {
            FonTelApp.saveLicenceKey(this);
        }

        recordMode = Integer.parseInt(defaultPreferences.getString("record_calls", Integer.toString(0)));

        excludedNumbers = SettingsActivity.parseStringArray(defaultPreferences.getString("ignored_numbers", ""));
        acceptedNumbers = SettingsActivity.parseStringArray(defaultPreferences.getString("accepted_numbers", ""));
        excludeContacts = defaultPreferences.getBoolean("exclude_known_numbers", false);

        isEnabled = defaultPreferences.getBoolean("enable_recording", true);
        // The default source depends on the release: VOICE_RECOGNITION from Android Q, VOICE_CALL
        // from M to P, DEFAULT below M.
        audioSourceCall = Integer.parseInt(defaultPreferences.getString("audio_source", Integer.toString(isAndroidQ() ? MediaRecorder.AudioSource.VOICE_RECOGNITION : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? MediaRecorder.AudioSource.VOICE_CALL : MediaRecorder.AudioSource.DEFAULT)));

        audioSampleRate = Integer.parseInt(defaultPreferences.getString("audio_freq", Integer.toString(8000)));  // Hz
        recordOnBt = defaultPreferences.getBoolean("record_from_bt", true);
        recordingOnBtAudioSource = Integer.parseInt(defaultPreferences.getString("audio_source_bt", Integer.toString(MediaRecorder.AudioSource.DEFAULT)));

        // A non-numeric format falls back to WAVE_ALAW instead of failing.
        try {
            outputFormat = Integer.parseInt(defaultPreferences.getString("output_format", Integer.toString(MuLawCodec.MuLawFormat.WAVE_ALAW.ordinal())));
        } catch (NumberFormatException e) {
            outputFormat = MuLawCodec.MuLawFormat.WAVE_ALAW.ordinal();
        }
        outgoingDelay = Integer.parseInt(defaultPreferences.getString("outgoing_delay", Integer.toString(0)));
        incomingDelay = Integer.parseInt(defaultPreferences.getString("incoming_delay", Integer.toString(0)));
        incomingPreBuffer = Integer.parseInt(defaultPreferences.getString("incoming_prebuffer", Integer.toString(0)));
        isKeepFreeSpace = defaultPreferences.getBoolean("keep_free_space", false);
        minFreeSpace = SettingsActivity.parseIntOr(defaultPreferences.getString("min_free_space", Integer.toString(0)), 0);
        isAskAfterCall = defaultPreferences.getBoolean("ask_after_call", false);

        showStatus = defaultPreferences.getBoolean("show_status", true);
        // A service started with startForegroundService must call startForeground. On O through P,
        // with status hidden, showNotification returns before doing so, so an empty notification
        // under the same id covers that case. From Q on, showNotification always posts it.
        if (!showStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !RecorderService.isAndroidQ()) {
            logDebug(5, "RecorderService", "startForeground");
            startForeground(1337, new Notification());
        }
        showIconMode = Integer.parseInt(defaultPreferences.getString("show_icon", "0"));
        showRecordingButtons = defaultPreferences.getBoolean("show_recording_buttons", false);
        forceDefaultNotification = defaultPreferences.getBoolean("set_neutral", false);

        // The lock timeout is in seconds, 30 by default.
        int passwordTimeout = Integer.parseInt(defaultPreferences.getString("app_password_timeout", Integer.toString(30)));
        ((FonTelApp) getApplication()).setLockTimeoutSeconds(passwordTimeout);

        logDebug(1, "RecorderService", "DeviceID: " + FonTelApp.getAppDeviceId() + " (" + FonTelApp.getSystemId() + ")");

        archiveDrive = defaultPreferences.getString("archive_drive", "");
        // With no stored drive, the first storage volume is taken and saved, so later starts keep
        // the same root even if the volume order changes.
        if (archiveDrive.isEmpty()) {
            List<StorageUtils.StorageVolume> list = StorageUtils.getStorageVolumes(this);
            if (list.size() != 0) {
                archiveDrive = list.get(0).path;
                SharedPreferences.Editor ed = defaultPreferences.edit();
                ed.putString("archive_drive", archiveDrive);
                ed.commit();
            }
        }
        final File recordingsDir = new File(archiveDrive, "FonTelArchive");
        RecordingPathBase = recordingsDir.getAbsolutePath();
        // isDirectory comes first, so mkdirs runs only when the folder is missing.
        boolean isDirReady = recordingsDir.isDirectory() || recordingsDir.mkdirs();
        if (!isDirReady) {

            // On a restart the warning is raised at once. Otherwise it is delayed 15 seconds by a
            // single timer, which a later successful start cancels.
            if (restartRequested) {
                warnUserWithResId("RecorderService", LogDatabase.WarningEntry.WarningCategory.General, R.string.error_invalid_archive_path);
            } else {
                if (archiveWarningTimer == null) {
                    archiveWarningTimer = new Timer();
                    archiveWarningTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            warnUserWithResId("RecorderService", LogDatabase.WarningEntry.WarningCategory.General, R.string.error_invalid_archive_path);
                        }
                    }, 15000);
                }
            }
            logError(1, "RecorderService", "Cannot prepare archive folder: " + RecordingPathBase);
            // Stopping here leaves the database closed and no listeners registered; the main
            // screen is asked to reload so it shows the empty state.
            stopSelf();
            if (MainActivity.instance != null)
                MainActivity.instance.loadCalls(true);
            return;
        }

        final File recordingsTempDir = new File(archiveDrive, "Temp");
        TempPathBase = recordingsTempDir.getAbsolutePath();
        // Failure to create the temp folder is not checked here.
        if (!recordingsTempDir.isDirectory()) {
            recordingsTempDir.mkdirs();
        }
        SecondTempPathBase = TempPathBase;
        // When temp sits on internal storage and a second volume exists, the secondary temp folder
        // moves to that volume's Temp.
        if (StorageUtils.isInternalPath(this, SecondTempPathBase)) {
            List<StorageUtils.StorageVolume> list = StorageUtils.getStorageVolumes(FonTelApp.getInstance().getApplicationContext());
            if (list.size() > 1) {
                File recTempDir2 = new File(list.get(1).path, "Temp");
                SecondTempPathBase = recTempDir2.getAbsolutePath();
                if (!recTempDir2.isDirectory()) {
                    recTempDir2.mkdirs();
                }
            }
        }

        // Cancel pending warning about an unavailable archive folder
        if (archiveWarningTimer != null) {
            archiveWarningTimer.cancel();
            archiveWarningTimer = null;
        }

        // Group recordings by date
        FonTelApp.VersionState groupRecordings = FonTelApp.consumeVersionState("group_by_date");
        if (groupRecordings == FonTelApp.VersionState.Updated && FonTelApp.getStoredVersionCode() < 12)
            groupRecordingsByDate();

        MuLawCodec.MuLawFormat defaultFormat = MuLawCodec.MuLawFormat.WAVE_ALAW;
        int mappingCode = Integer.parseInt(
                defaultPreferences.getString("output_format",
                        Integer.toString(defaultFormat.ordinal())));
        // AMR maps to ".amr", WAVE_ALAW and WAVE_PCM map to ".wav", and any other format gets no
        // extension.
        if (mappingCode == MuLawCodec.MuLawFormat.AMR.ordinal())
            recordingFileExt = ".amr";
        else if (mappingCode == defaultFormat.ordinal() || mappingCode == MuLawCodec.MuLawFormat.WAVE_PCM.ordinal())
            recordingFileExt = ".wav";
        else
            recordingFileExt = "";

        if (defaultPreferences.getBoolean("encrypt_recordings", false)) {
            encryptionKey = SettingsActivity.encryptionKey();

            // Example: ".wav" becomes ".wa_" and ".amr" becomes ".am_", marking encrypted files;
            // an empty extension stays empty.
            char[] a = recordingFileExt.toCharArray();
            if (a.length > 0) {
                a[a.length - 1] = '_';
                recordingFileExt = new String(a);
            }
        } else {
            encryptionKey = null;
        }

        codec.setEncryptionKey(encryptionKey);
        // Trial mode is set from the licence state each time settings are reloaded.
        codec.setTrialMode(!FonTelApp.isLicensed());

        Resources r = getApplicationContext().getResources();
        CallTypeLabel[0] = r.getString(R.string.unknown_call);
        CallTypeLabel[1] = r.getString(R.string.outgoing_call);
        CallTypeLabel[2] = r.getString(R.string.incoming_call);
        CallTypeLabel[3] = r.getString(R.string.manual_call);
        CallTypeLabel[4] = r.getString(R.string.not_answered_call);

        String oldPath = defaultPreferences.getString("old_archive_path_to_move", "");
        // Runs before the database opens, so the database is created at the new location. The
        // target path is cleared first, then the old tree is moved into it and the key removed,
        // which keeps the move from repeating.
        if (!oldPath.isEmpty() && !oldPath.equals(RecordingPathBase)) {
            Toast.makeText(this, R.string.moving_archive_toast, Toast.LENGTH_SHORT).show();
            CallDatabase.deletePath(RecordingPathBase);
            CallDatabase.moveRecursive(new File(oldPath), new File(RecordingPathBase));
            clearOldArchivePath();
            Toast.makeText(this, R.string.archive_moved, Toast.LENGTH_LONG).show();
        }

        callDatabase = new CallDatabase(getApplicationContext(), RecordingPathBase);
        // An unopened database is dropped to null so that onStartCommand ignores call commands;
        // the user gets a warning and the service stops.
        if (!callDatabase.isOpen()) {
            callDatabase = null;

            logError(1, "RecorderService", "Cannot open database file: " + RecordingPathBase);
            warnUserWithResId("RecorderService", LogDatabase.WarningEntry.WarningCategory.General, R.string.error_open_database);

            stopSelf();
            if (MainActivity.instance != null)
                MainActivity.instance.loadCalls(true);
            return;
        }
        // Pruning also runs at each start, not only from the daily alarm.
        int callsToRemove = Integer.parseInt(defaultPreferences.getString("remove_oldest", Integer.toString(0)));
        if (callsToRemove > 0) {
            callDatabase.removeOlderThan(callsToRemove);
        }

        if (MainActivity.instance != null) {
            MainActivity.instance.loadCalls(true);
            MainActivity.instance.updateWarningBanner();
        }

        phoneCallListener = new CallStateListener(getApplicationContext());
        TelephonyManager telephony = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // From Android S on, the listener is registered only when READ_PHONE_STATE is granted;
        // without it this listener gets no call-state changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            telephony.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // This is the first foreground notification, and from Android Q on it also satisfies the
        // foreground start.
        showNotification(false, null);

        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver(this);
        registerReceiver(screenOffReceiver, screenOffFilter);

        callSynchronizer = new FileNameFormatter();
        boolean enabled = defaultPreferences.getBoolean("enable_remote_access", false);
        // Remote access defaults to user "admin", and the stored password is passed through
        // SettingsActivity.revealPassword before use.
        String remoteAccessUser = defaultPreferences.getString("user_name", "admin");
        String remoteAccessPassword = SettingsActivity.revealPassword(defaultPreferences.getString("password", "admin"));
        if (enabled)
            callSynchronizer.addSyncService(FileNameFormatter.ServiceKind.FonTel, new SyncController(getApplicationContext(), FonTelApp.getSystemId(), remoteAccessUser, remoteAccessPassword), getApplicationContext());
        // The other sync services are added only for licensed installs; runDailyTasks later
        // removes the cloud ones if the licence lapses.
        if (FonTelApp.isLicensed()) {
            callSynchronizer.addServices();
        }

        // Initialize network event handler
        IntentFilter networkChangeFilter = new IntentFilter();
        // Connectivity and Wi-Fi changes reach the synchronizer through this receiver.
        networkChangeFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkChangeFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        mNetworkStateReceiver = new NetworkUtils();
        mNetworkStateReceiver.setCallSynchronizer(callSynchronizer);
        registerReceiver(mNetworkStateReceiver, networkChangeFilter);

        // At start no recording is running, so the full mode also removes "_recording" and other
        // non-timestamped temp files.
        cleanTempFiles(false);

        FonTelApp.VersionState removeTmpFromArchive = FonTelApp.consumeVersionState("remove_temp_from_archive");
        // Migration for updates from a stored version code below 31: it deletes '_' files left in
        // the archive root.
        if (removeTmpFromArchive == FonTelApp.VersionState.Updated && FonTelApp.getStoredVersionCode() < 31) {
            deleteFilesWithPrefix(getArchivePath(), "_");
        }

        scheduleDailyTask();
        final FileNameFormatter.ServiceKind defaultKind = FileNameFormatter.ServiceKind.None;
        // The preference holds a ServiceKind ordinal. It is reset to None before the sync is
        // scheduled, so a pending restart sync runs once. The task runs 2 seconds later on
        // dailyExecutor and reads the static callSynchronizer at that time.
        final FileNameFormatter.ServiceKind syncOnRestart = FileNameFormatter.ServiceKind.fromOrdinal(defaultPreferences.getInt("sync_on_restart", defaultKind.ordinal()));
        if (syncOnRestart != defaultKind) {
            logDebug(5, "RecorderService", "SyncOnRestart: " + FileNameFormatter.ServiceKind.getDisplayName(this, syncOnRestart));
            SharedPreferences.Editor ed = defaultPreferences.edit();
            ed.putInt("sync_on_restart", defaultKind.ordinal());
            ed.apply();
            dailyExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    callSynchronizer.requestSync(syncOnRestart);
                }
            }, 2, TimeUnit.SECONDS);
        }

        // The monitor is created last; isCallAccepted and startRecording call it, so call commands
        // need it to exist.
        btDeviceStateReceiver = ProtocolLimits.BluetoothMonitor.create(this);
        btDeviceStateReceiver.start();
    }

    /**
     * Names the file once per call, ensures the day folder exists and reads gain settings, then
     * starts the codec. dcmode is true for the pre-buffer started at ringing. isRecording is set
     * even when the start fails, so the idle command still calls stopRecording; a toast reports
     * the failure.
     */
    public boolean startRecording(boolean dcmode) {
        logDebug(4, "RecorderService", "StartRecording" + (dcmode ? " (ringing)" : ""));
        if (currentCall.fileName == null || currentCall.fileName.isEmpty())
            currentCall.fileName = buildFileName(currentCall.date, currentCall.number, recordingFileExt);

        String file = buildCallFilePath(currentCall);
        logDebug(5, "RecorderService", "File: " + file);

        String directoryName = formatDate(currentCall.date);
        File dir = new File(getArchivePath(), directoryName);
        boolean initialized = dir.exists() || dir.mkdirs();

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int gain = defaultPreferences.getInt("gain", 0);
        // Converts decibels to a linear factor scaled by 16: gain 0 gives 16, gain 6 gives 10^0.3
        // × 16 ≈ 31.9, truncated to 31, and gain 20 gives 160.
        int manualGain = (int) (Math.pow(10, gain / 20.0) * 16);
        boolean useAGC = defaultPreferences.getBoolean("agc", false);
        int maxGain = defaultPreferences.getInt("agc_max_gain", 20);

        int audioSource = audioSourceCall;
        // The Bluetooth source is used only when recording on Bluetooth is allowed, a source is
        // configured and a device is connected.
        if (recordOnBt && recordingOnBtAudioSource != 0 && btDeviceStateReceiver.isConnected()) {
            audioSource = recordingOnBtAudioSource;
        }
        // The codec is not started when the day folder could not be created.
        if (initialized)
            initialized = codec.start(file, audioSource, audioSampleRate, dcmode, incomingPreBuffer, outputFormat, manualGain, useAGC, maxGain);
        if (!initialized) {
            FonTelApp.toastIfNotNeutral(this, R.string.toast_error_call_recording);
        }
        isRecording = true;
        return initialized;
    }

    public boolean stopRecording() {
        logDebug(4, "RecorderService", "StopRecording");
        // After a successful stop the key is handed to the codec again, which prepares it for the
        // next recording.
        boolean result = codec.stop();
        if (result)
            codec.setEncryptionKey(encryptionKey);
        isRecording = false;
        return result;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events are only logged; call detection goes through the telephony listener and the
        // command intents.
        SyncLog.debug("RecorderService", "onAccessibilityEvent: " + event.toString());
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logDebug(5, "RecorderService", "onCreate " + Integer.toHexString(System.identityHashCode(this)));
        // Each service instance loads its settings once here; later reloads come from commands 8
        // and 14.
        initializeSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug(5, "RecorderService", "onDestroy " + Integer.toHexString(System.identityHashCode(this)));
        // super.onDestroy runs first, then every receiver and the database are released.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String phoneNumber = "";

        // A null intent, as in a system restart of the service, gives command 0, which matches no
        // case in either switch.
        int commandType = 0;
        if (intent != null) {
            commandType = intent.getIntExtra("commandType", 0);
        }

        logDebug(5, "RecorderService", "onStartCommand: " + commandType);
        switch (commandType) {
            case 9: // refresh notification
                showNotification(isRecording, null);
                break;
            case 10: // daily alarm
                runDailyTasks();
                break;
            case 11: // synchronize now
                // SYNC_SERVICE carries a ServiceKind ordinal; 0 is the default when it is missing.
                int syncNow = intent.getIntExtra("SYNC_SERVICE", 0);
                if (callSynchronizer != null)
                    callSynchronizer.requestSync(FileNameFormatter.ServiceKind.fromOrdinal(syncNow));
                break;
            case 12: // delayed synchronization alarm
                int syncDelayed = intent.getIntExtra("SYNC_SERVICE", 0);
                if (callSynchronizer != null)
                    callSynchronizer.onAlarm(FileNameFormatter.ServiceKind.fromOrdinal(syncDelayed));
                break;
            case 8: // storage mounted while no call database is open
            case 14: // restart
                // Release must come before initialization, or receivers would be registered twice
                // and the old database left open.
                releaseResources();
                initializeSettings();
                break;
        }

        // Call commands are ignored while recording is disabled or the database is not open
        int callState = (!isEnabled || callDatabase == null) ? 0 : commandType;
        switch (callState) {
            case 1: { // STATE_OFFHOOK
                logDebug(5, "RecorderService", "STATE_OFFHOOK");
                notifyUiUpdate();
                // A second off-hook is ignored while a call that is not ringing is active; an
                // answered ringing call (type 4) carries on as incoming.
                if (currentCall != null && currentCall.callType != 4)
                    break;
                boolean alwaysShowRecordingDialog = shouldShowRecordingButtons();
                boolean showControls = false;
                // A null call here means an outgoing call. Buttons for an incoming call were
                // already offered at ringing, so showControls stays false then.
                if (currentCall == null) {
                    currentCall = new TreeNode();
                    showControls = alwaysShowRecordingDialog;
                }
                Date callStartDate = new Date();

                if (currentCall.callType == 4) {
                    // Example: ringing at 10:00:00 and answered at 10:00:12 gives ringDuration 12.
                    // The call date then moves to the answer time, so the duration counts talk
                    // time only.
                    currentCall.callType = 2;
                    currentCall.ringDuration = (int) ((callStartDate.getTime() - currentCall.date.getTime()) / 1000);
                } else {
                    if (outgoingNumber != null) {
                        currentCall.number = outgoingNumber;
                        outgoingNumber = null;
                    }
                    currentCall.callType = 1;
                }
                currentCall.date = callStartDate;

                boolean isCallAccepted = isCallAccepted();
                if (showControls) {
                    showInCallView(isCallAccepted);
                }

                // With buttons shown, an unaccepted call still records, with no database row, so a
                // later tap on record can keep it. Example: recordMode 3 starts recording here;
                // without a tap, idle finds the call unaccepted and deletes the file.
                if (!isCallAccepted && !alwaysShowRecordingDialog) {
                    logDebug(5, "RecorderService", "Call is filtered: call type or list");
                    break;
                }

                if (currentCall.callType == 1 && outgoingDelay > 0) {
                    logDebug(5, "RecorderService", "postDelayed: callDelayRunnable");
                    // The handler binds to the main looper, on which onStartCommand runs. After
                    // outgoingDelay 5, command 5 arrives 5000 ms later.
                    callDelayHandler = new Handler();
                    callDelayHandler.postDelayed(callDelayRunnable, outgoingDelay * 1000);
                } else if (currentCall.callType == 2 && incomingDelay > 0) {
                    logDebug(5, "RecorderService", "postDelayed: callDelayRunnable");
                    callDelayHandler = new Handler();
                    callDelayHandler.postDelayed(callDelayRunnable, incomingDelay * 1000);
                } else {
                    startRecording(false);
                    if (isCallAccepted) {
                        // A call that rang before and was accepted already has a row from ringing,
                        // which is updated; otherwise a new row is inserted.
                        if (currentCall.id == 0L) {
                            callDatabase.insertCall(currentCall);
                        } else {
                            callDatabase.updateCall(currentCall);
                        }
                        notifyCallEvent(2, currentCall, 45);

                        showNotification(true, currentCall);
                    }
                }
                break;
            }
            case 2: { // STATE_IDLE
                logDebug(5, "RecorderService", "STATE_IDLE");
                if (currentCall == null)
                    break;
                if (shouldShowRecordingButtons()) {
                    dismissInCallView();
                }
                // A pending delay means recording never started, so the call is dropped: a
                // pre-buffer begun at ringing is stopped and deleted with its ringing row.
                if (callDelayHandler != null) {
                    logDebug(5, "RecorderService", "Cancel callDelayRunnable");
                    callDelayHandler.removeCallbacks(callDelayRunnable);
                    callDelayHandler = null;
                    if (isRecording) {
                        stopRecording();
                        new File(buildCallFilePath(currentCall)).delete();
                    }
                    callDatabase.discardCall(currentCall.id);
                    currentCall = null;
                    recordingState = RecordingState.NONE;
                    isNewCall = false;
                    break;
                }
                // For a call that only rang, now is reset to the ring start, so the duration
                // becomes 0. Its pre-buffer file is deleted and the file name cleared, leaving
                // only the ring time in the row.
                Date now = new Date();
                if (isRecording) {
                    // The stop result is passed to the recording wizard, which sees whether the
                    // codec finished cleanly.
                    MainActivity.RecordingWizard.onCallEnded(this, stopRecording());
                    showNotification(false, null);
                }
                if (currentCall.callType == 4) {
                    currentCall.ringDuration = (int) ((now.getTime() - currentCall.date.getTime()) / 1000);
                    now = currentCall.date;
                    if (!currentCall.fileName.isEmpty()) {                        // delete empty recording file
                        String fileToDelete = buildCallFilePath(currentCall);
                        new File(fileToDelete).delete();
                    }
                    currentCall.fileName = "";
                }
                // Accepted calls get their duration in seconds and an empty note. They then open
                // the after-call screen, or else refresh the call cache and trigger sync. Rejected
                // calls have their recording deleted, which covers cancel taps and button-only
                // calls never chosen.
                if (isCallAccepted()) {
                    currentCall.duration = (int) ((now.getTime() - currentCall.date.getTime()) / 1000); // in seconds
                    currentCall.note = "";
                    callDatabase.updateCall(currentCall);

                    if (isAskAfterCall && currentCall.callType != 4) {
                        // The activity is started from the service, so FLAG_ACTIVITY_NEW_TASK is
                        // required; the call details go as extras, and the intent is also handed
                        // to the application.
                        Intent afterCallIntent = new Intent(this, AfterCallActivity.class);
                        afterCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        afterCallIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        afterCallIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        afterCallIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                        afterCallIntent.putExtra("CALL_FINISHED", true);
                        afterCallIntent.putExtra("CALL_ID", currentCall.id);
                        afterCallIntent.putExtra("CALL_TYPE", currentCall.callType);
                        afterCallIntent.putExtra("NOTE", currentCall.note);
                        afterCallIntent.putExtra("NUMBER", currentCall.number);
                        afterCallIntent.putExtra("DATE_TIME", currentCall.date.getTime());
                        afterCallIntent.putExtra("DURATION", currentCall.duration);
                        ((FonTelApp) getApplication()).addCallIntent(afterCallIntent);

                        startActivity(afterCallIntent);
                    } else {
                        MainActivity.invalidateCallCache();
                        if (currentCall.callType != 4) {
                            if (callSynchronizer != null) {
                                callSynchronizer.onCallFinished();
                            }
                        }
                    }

                    notifyCallEvent(currentCall.callType != 4 ? 3 : 1,
                            currentCall,
                            (currentCall.callType != 4 ? 512 : 0) | 0x2d | 0x80 | 0x10 | 0x100);

                    // Space is freed only when the option is on and a positive minimum is set.
                    if (isKeepFreeSpace) {
                        if (minFreeSpace > 0)
                            callDatabase.ensureFreeSpace(minFreeSpace);
                    }
                } else {
                    if (!currentCall.fileName.isEmpty()) { // delete unwanted recording file
                        String fileToDelete = buildCallFilePath(currentCall);
                        new File(fileToDelete).delete();
                    }
                }
                // Resetting these three fields readies the machine for the next ringing or
                // off-hook.
                currentCall = null;
                recordingState = RecordingState.NONE;
                isNewCall = false;
                break;
            }
            case 3: { // STATE_RINGING
                // With skipCallPermissionChecks set, the number stays an empty string.
                if (!FonTelApp.skipCallPermissionChecks)
                    phoneNumber = intent.getStringExtra("phoneNumber");
                logDebug(5, "RecorderService", "STATE_RINGING: " + phoneNumber);
                notifyUiUpdate();
                // A ringing call that arrives during another call gets no call of its own.
                if (currentCall != null) {
                    logDebug(5, "RecorderService", "Other call is active - ignore ringing");
                    break;
                }
                currentCall = new TreeNode();
                currentCall.date = new Date();
                currentCall.callType = 4;
                currentCall.number = phoneNumber;

                // Ringing calls count as incoming in isCallAccepted, so recordMode 2 rejects them
                // here.
                boolean isCallAccepted = isCallAccepted();
                boolean showButtons = shouldShowRecordingButtons();
                if (showButtons) {
                    showInCallView(isCallAccepted);
                }

                if (!isCallAccepted && !showButtons) {
                    break;
                }

                // The pre-buffer starts even when the call is only offered through buttons; idle
                // or cancel later deletes it if the call is not kept.
                if (incomingPreBuffer > 0) {
                    startRecording(true);
                }
                // Only accepted calls get a row at ringing; off-hook or a record tap inserts the
                // others later.
                if (isCallAccepted) {
                    callDatabase.insertCall(currentCall);
                    notifyCallEvent(0, currentCall, 41);
                }
                break;
            }
            case 4: // STATE_OUTGOING_NUMBER
                if (!FonTelApp.skipCallPermissionChecks)
                    phoneNumber = intent.getStringExtra("phoneNumber");
                // If off-hook came first, the number is also written into the active call, since
                // off-hook has already passed its chance to copy it.
                outgoingNumber = phoneNumber;       // save phone number for current call
                if (currentCall != null) {
                    currentCall.number = phoneNumber;
                }
                logDebug(5, "RecorderService", "STATE_OUTGOING_NUMBER: " + outgoingNumber);
                break;
            case 5: // STATE_DELAYED_OFFHOOK
                logDebug(5, "RecorderService", "STATE_DELAYED_OFFHOOK");
                // Clearing the flag tells the idle and button commands that the delay is over.
                callDelayHandler = null;
                if (currentCall != null) {
                    // The date moves to the real recording start, so the duration excludes the
                    // delay.
                    currentCall.date = new Date();
                    startRecording(false);

                    // Acceptance is checked again here because a button tap during the delay may
                    // have changed recordingState.
                    if (isCallAccepted()) {
                        if (currentCall.id == 0L) {
                            callDatabase.insertCall(currentCall);
                        } else {
                            callDatabase.updateCall(currentCall);
                        }
                        notifyCallEvent(2, currentCall, 45);

                        showNotification(true, currentCall);
                    }
                }
                break;
            case 6: // record / cancel button
                if (currentCall == null)
                    break;
                // isNewCall makes shouldShowRecordingButtons false, so the buttons are not shown
                // again for this call.
                isNewCall = true;
                // CAN_RECORD becomes RECORDING, which makes isCallAccepted true. If a delay is
                // pending, recording starts now with a fresh date; otherwise it is already running
                // from off-hook, or will start at off-hook for a ringing call. CAN_CANCEL becomes
                // CANCEL, which makes isCallAccepted false, stops any recording and discards the
                // row.
                switch (recordingState) {
                    case CAN_RECORD:
                        recordingState = RecordingState.RECORDING;
                        if (callDelayHandler != null) {
                            startRecording(false);
                            currentCall.date = new Date();
                        }
                        if (currentCall.id == 0L) {
                            callDatabase.insertCall(currentCall);
                        } else {
                            callDatabase.updateCall(currentCall);
                        }
                        // For a call still ringing, the in-call notification waits for off-hook.
                        if (currentCall.callType != 4) {
                            showNotification(true, currentCall);
                            notifyCallEvent(2, currentCall, 45);
                        }
                        break;
                    case CAN_CANCEL:
                        recordingState = RecordingState.CANCEL;
                        if (isRecording) {
                            stopRecording();
                            showNotification(false, null);
                        }
                        callDatabase.discardCall(currentCall.id);
                        break;
                    default:
                        break;
                }
                // After either choice a pending delayed start is dropped: a recording that should
                // start has just started, and a cancelled call must not start.
                if (callDelayHandler != null) {
                    logDebug(5, "RecorderService", "Manual cancel callDelayRunnable");
                    callDelayHandler.removeCallbacks(callDelayRunnable);
                    callDelayHandler = null;
                }
                break;
            case 7: // hide button
                if (currentCall == null)
                    break;
                // Hiding returns the decision to the normal filters and keeps the buttons from
                // showing again for this call.
                isNewCall = true;
                recordingState = RecordingState.NONE;
                break;
            default:
                break;
        }

        // Returns the platform's default start mode for the service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * NONE means no overlay choice is pending. CAN_RECORD and CAN_CANCEL record which button the
     * overlay offered, and RECORDING and CANCEL record the user's tap that overrides the filters.
     */
    public enum RecordingState {
        NONE,
        HIDE,
        CAN_RECORD,
        CAN_CANCEL,
        RECORDING,
        CANCEL
    }
}
