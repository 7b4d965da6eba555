package pl.beltavia.fontel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The application: the shared instance, version bookkeeping, device ids, language and theme, the
 * app lock, the after-call screens still pending, and the licence state.
 */
public class FonTelApp extends Application {
    /**
     * Null until onCreate; the static helpers that use it must not run before then.
     */
    private static FonTelApp instance = null;

    /**
     * Build switches of the store variant without call-log access: no call permissions are asked
     * for and numbers are not read (skipCallPermissionChecks), and the notice about it is shown
     * (showUpdateNotice). Both are off in this build.
     */
    static boolean skipCallPermissionChecks = false;
    static boolean showUpdateNotice = false;

    /**
     * Seconds of absence after which the app lock asks for the password again, until the
     * service sets the user's choice. Version codes below it predate the security hash.
     */
    static int defaultLockTimeout = 30;

    enum VersionState {
        FirstRun,
        Updated,
        NormalRun
    }

    private static final String APP_VERSION_KEY = "app_version";
    private static final String SKU_FULL_LICENCE = "full_licence";
    private static final String SKU_PREMIUM_1M = "premium_1m";
    private static final String SKU_PREMIUM_1Y = "premium_1y";

    // The stored version of the key consumed last (see consumeVersionState).
    private static int storedVersionCode = 0;
    private static String storedVersionName = "";

    private static String deviceId = "";
    private static int systemId = 0;

    /**
     * Null until consumeVersionState returns in onCreate.
     */
    private VersionState versionState = null;
    private int installedVersionCode = 0;
    private String installedVersionName = "";

    private boolean neutralApp = false;
    private boolean quietStart = false;
    private Dialog dialog = null;

    // App lock: locked until a password (or fingerprint) opens it, and again after lockTimeout
    // seconds away from the app's screens.
    private int lockTimeoutSeconds = defaultLockTimeout;
    /**
     * Starts as paused, so the first lock check measures from pauseTime 0.
     */
    private boolean paused = true;
    private long pauseTime = 0;
    private boolean limitedUser = false;

    // After-call screens by call id; a call whose screen is open is hidden.
    private final Map<Long, Intent> callIntents = new LinkedHashMap<>();
    private final List<Long> hiddenCalls = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first; the code below reaches the application through instance.
        instance = this;

        RecorderService.initLog(this);

        // versionState is assigned only after this call returns, so inside it
        // instance.versionState is still null and a missing app key means FirstRun.
        versionState = consumeVersionState(APP_VERSION_KEY);
        // Kept so that a key first consumed later in an existing install counts as an update from
        // this stored version.
        installedVersionCode = storedVersionCode;
        installedVersionName = storedVersionName;

        SharedPreferences devicePrefs = getSharedPreferences("device", MODE_PRIVATE);
        deviceId = devicePrefs.getString("device_id", "");
        systemId = devicePrefs.getInt("system_id", 0);

        SentryConfig.initSentry(this);
        AnalyticsHelper.initialize(this);
        // The device id is empty until initDeviceIds has run once; until then reports are not
        // tagged.
        if (!deviceId.isEmpty()) {
            SentryConfig.setDeviceId(deviceId);
            AnalyticsHelper.setDeviceId(deviceId);
        }

        createNotificationChannels();

        // Loads the saved state first, so the licence holds before the store answers.
        LicenceCache.refresh();
        // The purchases held in the store are read again at every start, so a reinstall finds them.
        checkPurchases();
    }

    public static FonTelApp getInstance() {
        return instance;
    }

    public static FonTelApp getAppFrom(Context context) {
        return (FonTelApp) context.getApplicationContext();
    }

    /**
     * The status notification (normal, or with its icon hidden) and the synchronisation progress
     * are posted to these channels.
     */
    private void createNotificationChannels() {
        // Notification channels exist only from API 26. Creating one again with the same id leaves
        // its importance as it was, so a new importance needs a new id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel("fontel_main_normal_1",
                getString(R.string.notification_channel_status), NotificationManager.IMPORTANCE_LOW));
        notificationManager.createNotificationChannel(new NotificationChannel("fontel_main_hidden_1",
                getString(R.string.notification_channel_status_hidden), NotificationManager.IMPORTANCE_MIN));
        notificationManager.createNotificationChannel(new NotificationChannel("fontel_sync_1",
                getString(R.string.notification_channel_sync), NotificationManager.IMPORTANCE_LOW));
    }

    // ---------------------------------------------------------------------------------------
    // Version

    private static PackageInfo getPackageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // versionName can be null in PackageInfo; it is returned as empty.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    static String getVersionInfo() {
        return getVersionName() + " (" + getVersionCode() + ")";
    }

    static boolean isDebugBuild() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The install state of this start: FirstRun on a fresh install, Updated after an update.
     */
    static VersionState getVersionState() {
        return instance.versionState;
    }

    /**
     * Reports once per key whether this version is the first one seen under it (FirstRun), a
     * different one from the version that consumed it last (Updated), or the same (NormalRun),
     * and then records this version for the key. The previous version stays readable through
     * getStoredVersionCode and isVersionNameChanged until the next key is consumed. A key that
     * is newer than an existing install counts as an update from the version installed before.
     */
    static VersionState consumeVersionState(String key) {
        SharedPreferences prefs = instance.getSharedPreferences("version_state", MODE_PRIVATE);
        VersionState state;
        if (prefs.contains(key + "_code")) {
            storedVersionCode = prefs.getInt(key + "_code", 0);
            storedVersionName = prefs.getString(key + "_name", "");
            // Both code and name must match, so a build with the same code but a new name reports
            // Updated.
            state = storedVersionCode == getVersionCode() && storedVersionName.equals(getVersionName())
                    ? VersionState.NormalRun : VersionState.Updated;
        } else if (instance.versionState == null || instance.versionState == VersionState.FirstRun) {
            storedVersionCode = 0;
            storedVersionName = "";
            state = VersionState.FirstRun;
        } else {
            storedVersionCode = instance.installedVersionCode;
            storedVersionName = instance.installedVersionName;
            state = VersionState.Updated;
        }
        // Written on every call, so consuming the same key twice in a row gives NormalRun the
        // second time.
        prefs.edit().putInt(key + "_code", getVersionCode()).putString(key + "_name", getVersionName()).apply();
        return state;
    }

    static int getStoredVersionCode() {
        return storedVersionCode;
    }

    static boolean isVersionNameChanged() {
        return !storedVersionName.equals(getVersionName());
    }

    /**
     * Users from before the free window shrank keep three days of it. Nothing this version stores
     * tells when a user came, so every user gets the free window of a new one.
     */
    boolean isOldUser() {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Device

    static String getAppDeviceId() {
        return deviceId;
    }

    /**
     * A positive number made from the device id; 0 until initDeviceIds has run.
     */
    static int getSystemId() {
        return systemId;
    }

    /**
     * Makes the device id (the system's Android id, or a random one where there is none) and the
     * system id from it, keeps both, and tags crash reports and analytics with the device id.
     */
    void initDeviceIds() {
        SharedPreferences prefs = getSharedPreferences("device", MODE_PRIVATE);
        String id = prefs.getString("device_id", "");
        // A stored id is reused, so the system id made from it stays the same across calls.
        if (id.isEmpty()) {
            id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty())
                id = UUID.randomUUID().toString().replace("-", "");
        }
        CRC32 crc = new CRC32();
        crc.update(id.getBytes(StandardCharsets.UTF_8));
        // Masked to 31 bits so the id is never negative. 0 is taken to mean "not made yet", so it
        // becomes 1. For example, CRC 0x80000000 masks to 0 and is stored as 1.
        int sysId = (int) (crc.getValue() & 0x7fffffff);
        if (sysId == 0)
            sysId = 1;
        prefs.edit().putString("device_id", id).putInt("system_id", sysId).apply();
        deviceId = id;
        systemId = sysId;
        RecorderService.logDebug(1, "FonTelApp", "DeviceID: " + deviceId + " (" + systemId + ")");

        SentryConfig.setDeviceId(deviceId);
        AnalyticsHelper.setDeviceId(deviceId);
    }

    // ---------------------------------------------------------------------------------------
    // Language, theme, resources

    /**
     * The "language" setting holds a language tag ("pl", "en", ...); empty means the system's.
     */
    Locale getCurrentLocale() {
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");
        if (language.isEmpty())
            return Resources.getSystem().getConfiguration().locale;
        return Locale.forLanguageTag(language);
    }

    static void applyLanguage(Context context) {
        Locale locale = instance.getCurrentLocale();
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // Skips updateConfiguration when the locale is already set.
        if (locale.equals(configuration.locale))
            return;
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The "theme" setting: "1" is dark, anything else light. Called before super.onCreate.
     */
    private static boolean isDarkTheme() {
        // A missing setting defaults to "0", which is light.
        return PreferenceManager.getDefaultSharedPreferences(instance).getString("theme", "0").equals("1");
    }

    static void applyNoActionBarTheme(Activity activity) {
        activity.setTheme(isDarkTheme() ? R.style.AppTheme_Dark_NoActionBar : R.style.AppTheme_NoActionBar);
    }

    static void applyActionBarTheme(Activity activity) {
        activity.setTheme(isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    /**
     * The icon in the theme's colour for controls, so it suits light and dark themes.
     */
    static Drawable getTintedDrawable(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null)
            return null;
        // mutate keeps the tint off the drawable state shared with other users of the resource.
        drawable = DrawableCompat.wrap(drawable.mutate());
        TypedArray attributes = context.obtainStyledAttributes(new int[]{R.attr.colorControlNormal});
        ColorStateList tint = attributes.getColorStateList(0);
        // Recycled once the colour is read; the TypedArray must not be used after this.
        attributes.recycle();
        if (tint != null)
            DrawableCompat.setTintList(drawable, tint);
        return drawable;
    }

    /**
     * The "set_neutral" setting: the app shows no name of its own in notifications and toasts.
     */
    void applyNeutralAppSetting() {
        neutralApp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("set_neutral", false);
    }

    static void toastIfNotNeutral(Context context, int resId) {
        if (!instance.neutralApp)
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the main screen again in a new task. A restart the app makes on its own (fromUser
     * false: the wizard after its test call) is quiet: the list then loads without its progress
     * dialog, which would cover the wizard's next step.
     */
    static void restartApp(Context context, boolean fromUser) {
        // Set before the start and read once by isQuiet on the new main screen.
        instance.quietStart = !fromUser;
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TASK drops the screens
        // already open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * True once after a quiet restart.
     */
    boolean isQuiet() {
        boolean quiet = quietStart;
        quietStart = false;
        return quiet;
    }

    /**
     * Dismisses the dialog the app shows over a screen (licence prompt, purchase choice).
     */
    void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    private void showDialog(Dialog newDialog) {
        // The old dialog is dismissed first, so the field never loses track of a dialog that is
        // still showing.
        dismissDialog();
        dialog = newDialog;
        dialog.show();
    }

    static void zipFiles(String[] files, String zipPath) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            byte[] buffer = new byte[8192];
            for (String path : files) {
                File file = new File(path);
                // Entries are named by file name only, so two paths with the same name make
                // ZipOutputStream throw a duplicate-entry ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Permissions

    static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(instance, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permissions the main screen asks for before recording (MainActivity's permission steps).
     */
    static boolean hasRequiredPermissions() {
        // Before API 23 permissions are granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE))
            return false;
        if (!skipCallPermissionChecks && !hasPermission(Manifest.permission.PROCESS_OUTGOING_CALLS))
            return false;
        // The call log is checked only from API 28.
        if (!skipCallPermissionChecks && Build.VERSION.SDK_INT >= 28 && !hasPermission(Manifest.permission.READ_CALL_LOG))
            return false;
        // WRITE_CONTACTS is asked for with the others, but a denial of it is let pass.
        return hasPermission(Manifest.permission.RECORD_AUDIO)
                && hasPermission(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Explains why the permission is needed, then asks for it; the answer comes to the activity's
     * onRequestPermissionsResult with requestCode.
     */
    static void requestPermissionWithRationale(final Activity activity, final String permission, String rationale, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Opens the system screen that allows drawing over other apps (API 23+).
     */
    static void requestOverlayPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The package: URI opens this app's entry rather than the list of all apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    // ---------------------------------------------------------------------------------------
    // App lock

    /**
     * The lock is on when "protect_app" is set and the app password is not empty.
     */
    private boolean isLockEnabled() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getBoolean("protect_app", false)
                && !SettingsActivity.revealPassword(pref.getString("app_password", "")).isEmpty();
    }

    void setLockTimeoutSeconds(int seconds) {
        lockTimeoutSeconds = seconds;
    }

    /**
     * Called when a screen is left: the lock timer starts.
     */
    void updateLockOnScreen(Activity activity) {
        paused = true;
        pauseTime = System.currentTimeMillis();
    }

    void markPaused(boolean paused) {
        this.paused = paused;
        if (paused)
            pauseTime = System.currentTimeMillis();
    }

    /**
     * The password is due when the app was away longer than the timeout (or never opened). A
     * return within the timeout opens it again.
     */
    boolean isLockRequired(Activity activity) {
        if (!isLockEnabled())
            return false;
        if (!paused)
            return false;
        // The multiplication is done in long, so a large timeout cannot overflow int. 30 s gives
        // 30000 ms. Since pauseTime starts at 0, the first check always asks for the password.
        if (System.currentTimeMillis() - pauseTime > lockTimeoutSeconds * 1000L)
            return true;
        // A return within the timeout counts as opened, so later checks pass until the next pause.
        paused = false;
        return false;
    }

    /**
     * The app was opened with the limited user's password: deleting, ignoring and the settings
     * are out of reach.
     */
    boolean isLocked() {
        // With the lock off, limited mode has no effect even if it was entered earlier.
        return isLockEnabled() && limitedUser;
    }

    void startLoginActivity(Activity activity, boolean adminOnly, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("ADMIN_ONLY", adminOnly);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The app password opens everything. Unless adminOnly, the limited user's password
     * ("limited_user" set) opens the app in limited mode. Wrong passwords are counted.
     */
    boolean checkPassword(Activity activity, String password, boolean adminOnly) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String appPassword = SettingsActivity.revealPassword(pref.getString("app_password", ""));
        // An empty stored password never matches, not even an empty entry.
        if (!appPassword.isEmpty() && appPassword.equals(password)) {
            SettingsActivity.checkPasswordAttempts(true);
            // Logging in with the app password ends limited mode.
            limitedUser = false;
            markPaused(false);
            return true;
        }
        // A wrong password counts against the user counter while limited login is allowed.
        // Otherwise it counts against the app password counter.
        if (!adminOnly && pref.getBoolean("limited_user", false)) {
            String userPassword = SettingsActivity.revealPassword(pref.getString("user_password", ""));
            if (!userPassword.isEmpty() && userPassword.equals(password)) {
                SettingsActivity.userPasswordAttempts(true);
                limitedUser = true;
                markPaused(false);
                return true;
            }
            SettingsActivity.userPasswordAttempts(false);
        } else {
            SettingsActivity.checkPasswordAttempts(false);
        }
        RecorderService.logWarning(1, "FonTelApp", "Wrong password");
        Toast.makeText(activity, R.string.wrong_password, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * The tamper hash of the secrets and the wrong-password counters (SHA-256, hex).
     */
    static String buildDebugToken(String appPassword, String userPassword, String encryptionKey, int wrongPasswordCounter, int wrongUserPasswordCounter) {
        // The values are joined in this order, one per line; a change of order or separator
        // changes every hash.
        String text = appPassword + "\n" + userPassword + "\n" + encryptionKey + "\n" + wrongPasswordCounter + "\n" + wrongUserPasswordCounter;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // After-call screens

    void addCallIntent(Intent intent) {
        // An intent without CALL_ID is kept under -1, so such intents replace one another. Putting
        // an id again keeps its first position in the map's order.
        callIntents.put(intent.getLongExtra("CALL_ID", -1L), intent);
    }

    void hideCall(long callId) {
        // An id is kept once, however often it is hidden.
        if (!hiddenCalls.contains(callId))
            hiddenCalls.add(callId);
    }

    void showCall(long callId) {
        // The long argument is boxed to a Long, so this removes the call id by value and not by
        // list index.
        hiddenCalls.remove(callId);
    }

    void removeCall(long callId) {
        callIntents.remove(callId);
        // Boxed like in showCall: removes by value, not by index.
        hiddenCalls.remove(callId);
    }

    /**
     * The after-call screens still pending whose screen is not open now.
     */
    Intent[] getVisibleCallIntents() {
        List<Intent> visible = new ArrayList<>();
        for (Map.Entry<Long, Intent> entry : callIntents.entrySet()) {
            if (!hiddenCalls.contains(entry.getKey()))
                visible.add(entry.getValue());
        }
        // A new array on every call, empty when no screen is pending.
        return visible.toArray(new Intent[0]);
    }

    // ---------------------------------------------------------------------------------------
    // Licence
    //
    // The licence comes from the Play Store purchases (the full licence, or a premium
    // subscription) kept by LicenceCache, or from a trial whose expiry date was saved. The code
    // names no activation-code or licence-key format, no key app and no key file contents, so
    // no code or key is ever accepted.

    private static SharedPreferences licencePrefs() {
        return instance.getSharedPreferences("licence", MODE_PRIVATE);
    }

    /**
     * Purchases as the store last reported them: saved, and held here between the store's answers.
     * A valid purchase is what ProductStore accepts from a purchase flow: state PURCHASED and a
     * store order id ("GPA.").
     */
    static class LicenceCache {
        private static boolean premium = false;
        private static boolean fullLicence = false;

        static boolean isValidPurchase(Purchase purchase, String sku) {
            return purchase.c() == Purchase.PurchaseState.PURCHASED
                    && purchase.a() != null && purchase.a().startsWith("GPA.")
                    && purchase.f().contains(sku);
        }

        /**
         * Records what the store holds for one product type (1 in-app, 2 subscriptions).
         */
        static void update(int skuType, List<Purchase> purchases) {
            // An empty store answer leaves found false, which stores false for that product type.
            // Any type but 1 is stored under "premium".
            boolean found = false;
            for (Purchase purchase : purchases) {
                if (skuType == 1 && isValidPurchase(purchase, SKU_FULL_LICENCE))
                    found = true;
                if (skuType == 2 && (isValidPurchase(purchase, SKU_PREMIUM_1M) || isValidPurchase(purchase, SKU_PREMIUM_1Y)))
                    found = true;
            }
            licencePrefs().edit().putBoolean(skuType == 1 ? "full_licence" : "premium", found).apply();
            // Loads the new values into the static flags at once; apply updates the preferences in
            // memory before it writes them.
            refresh();
        }

        /**
         * Reads the saved purchases again.
         */
        static void refresh() {
            premium = licencePrefs().getBoolean("premium", false);
            fullLicence = licencePrefs().getBoolean("full_licence", false);
        }

        static boolean isPremium() {
            return premium;
        }

        static boolean isFullLicence() {
            return fullLicence;
        }
    }

    /**
     * Asks the store which purchases it holds (in-app and subscriptions) and keeps the answer.
     * A failed request leaves the kept state as it is.
     */
    void checkPurchases() {
        // Two separate requests; each answer updates only its own product type, so their order
        // does not matter.
        for (final int skuType : new int[]{1, 2}) {
            ProductStore.checkPurchases(this, skuType, new ProductStore.PurchasesListener() {
                @Override
                public void onPurchases(List<Purchase> purchases) {
                    LicenceCache.update(skuType, purchases);
                }

                @Override
                public void onError(BillingResult billingResult) {
                    RecorderService.logError(1, "FonTelApp", "checkPurchases " + skuType + ": " + billingResult.b());
                }
            });
        }
    }

    static boolean isPremium() {
        return LicenceCache.isPremium();
    }

    static boolean isFullLicence() {
        return LicenceCache.isFullLicence();
    }

    static boolean hasPaidLicence() {
        return isFullLicence() || isPremium();
    }

    /**
     * A separate licence-key app from the store. The code names none, so none is found.
     */
    static boolean isLicenseInstalledFromStore() {
        return false;
    }

    /**
     * A licence key file. The code names no key format, so no key is valid.
     */
    static boolean isLicenceKeyValid() {
        return false;
    }

    /**
     * Would store the permanent licence key. The code names no key and no key-file contents, so
     * there is nothing to store and the app stays as licensed as it was.
     */
    static void saveLicenceKey(Context context) {
        RecorderService.logWarning(1, "FonTelApp", "saveLicenceKey: no licence key to store");
    }

    /**
     * A permanent licence: the bought full licence, a key app or a key.
     */
    static boolean hasLicence() {
        return isFullLicence() || isLicenseInstalledFromStore() || isLicenceKeyValid();
    }

    /**
     * The trial's expiry (ms): -1 when no trial was ever asked for, 0 when the server said the
     * trial was used.
     */
    static long getTestLicenceDate() {
        return licencePrefs().getLong("test_licence_date", -1);
    }

    static void saveTestLicence(Context context, long expiry) {
        licencePrefs().edit().putLong("test_licence_date", expiry).apply();
    }

    static void clearTestLicence() {
        // Stores 0, not -1, so the try button stays hidden afterwards.
        licencePrefs().edit().putLong("test_licence_date", 0).apply();
    }

    /**
     * Turns an activation code into a trial expiry (>0) or a permanent licence (-1). The code
     * names no activation-code format, so no code can be read: every one is refused (0).
     */
    static long decodeTestLicenceDate(String code) {
        return 0;
    }

    /**
     * Shows the try and buy buttons whatever the licence (debug builds only).
     */
    static boolean isLicenceTestMode() {
        return isDebugBuild();
    }

    static boolean isLicensed() {
        // Premium counts here, though not as a permanent licence in hasLicence. A trial counts
        // only while its expiry is ahead; the values -1 and 0 are never ahead.
        return hasLicence() || isPremium() || getTestLicenceDate() > System.currentTimeMillis();
    }

    /**
     * Whether the app is licensed. If it is not and showPrompt is set, the activity gets a dialog
     * offering to buy premium or, while no trial was asked for, to try the full version.
     */
    static boolean checkLicence(final Activity activity, boolean showPrompt) {
        if (isLicensed())
            return true;
        if (!showPrompt || activity == null)
            return false;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.licence_required_title)
                .setMessage(R.string.licence_required_message)
                .setPositiveButton(R.string.title_buy_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPurchaseScreen(activity, "licence");
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        // The try button is offered only while no trial was ever asked for; a used trial (0) or a
        // saved expiry hides it.
        if (getTestLicenceDate() == -1) {
            builder.setNeutralButton(R.string.licence_try_full, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestActivationKey(new DialogHelper(activity), activity, null);
                }
            });
        }
        // showDialog dismisses the dialog shown before, so only one app dialog is open and
        // tracked.
        instance.showDialog(builder.create());
        return false;
    }

    /**
     * Asks the licence server for a trial activation code for this device.
     */
    static void requestActivationKey(DialogHelper dialogHelper, Context context, RequestTrialLicenceKeyTask.OnTaskFinishedListener listener) {
        // A system id of 0 means initDeviceIds has not run, so the ids are made before they are
        // sent.
        if (getSystemId() == 0)
            instance.initDeviceIds();
        JSONObject request = new JSONObject();
        try {
            request.put("device_id", getAppDeviceId());
            request.put("system_id", getSystemId());
            request.put("version_code", getVersionCode());
            request.put("language", instance.getCurrentLocale().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data;
        try {
            data = URLEncoder.encode(request.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        AnalyticsHelper.trackEvent("request_trial");
        new RequestTrialLicenceKeyTask(dialogHelper, context, data, listener).execute();
    }

    /**
     * Offers the full licence and the premium subscriptions and runs the store's purchase flow for
     * the one chosen.
     * source tells analytics where the offer was opened.
     */
    static void showPurchaseScreen(Context context, String source) {
        JSONObject props = new JSONObject();
        try {
            props.put("source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsHelper.trackEventWithProperties("purchase_screen", props);

        // The analytics event is sent even when no offer can be shown.
        if (!(context instanceof Activity))
            return;
        final Activity activity = (Activity) context;
        // These three arrays and labels run in parallel. The list index "which" picks from all of
        // them, so keep the same order.
        final String[] skus = {SKU_FULL_LICENCE, SKU_PREMIUM_1M, SKU_PREMIUM_1Y};
        final int[] skuTypes = {1, 2, 2};
        String[] labels = {activity.getString(R.string.purchase_full_licence), activity.getString(R.string.purchase_premium_1m), activity.getString(R.string.purchase_premium_1y)};
        instance.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.title_buy_premium)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buy(activity, skus[which], skuTypes[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create());
    }

    private static void buy(final Activity activity, final String sku, final int skuType) {
        // A new store connection for each purchase; it is disconnected on purchase, on purchase
        // error and on connection error.
        final ProductStore store = new ProductStore();
        final ProductStore.PurchaseListener purchaseListener = new ProductStore.PurchaseListener() {
            @Override
            public void onPurchased(Purchase purchase) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                // The bought purchase is checked like any store answer, so only a valid one sets
                // the flag.
                LicenceCache.update(skuType, purchases);
                AnalyticsHelper.trackEvent("purchase_" + sku);
                store.disconnect();
                MainActivity.showMessage(activity, activity.getString(R.string.title_buy_premium), activity.getString(R.string.purchase_completed), 0);
            }

            @Override
            public void onError(BillingResult billingResult) {
                store.disconnect();
                showPurchaseError(activity, billingResult);
            }
        };
        store.connect(activity, new ProductStore.ConnectionListener() {
            @Override
            public void onConnected() {
                store.buy(activity, purchaseListener, sku, skuType);
            }

            @Override
            public void onError(BillingResult billingResult) {
                store.disconnect();
                showPurchaseError(activity, billingResult);
            }

            @Override
            public void onDisconnected() {
            }
        });
    }

    /**
     * A purchase the user ended shows nothing; any other failure its code.
     */
    private static void showPurchaseError(Activity activity, BillingResult billingResult) {
        RecorderService.logDebug(1, "FonTelApp", "Purchase not made: " + billingResult.b());
        // A user cancel shows nothing, and neither does a screen that is already finishing.
        if (billingResult.b() == BillingClient.BillingResponseCode.USER_CANCELED || activity.isFinishing())
            return;
        MainActivity.showMessage(activity, activity.getString(R.string.error_title),
                activity.getString(R.string.purchase_failed) + ": " + billingResult.b(), android.R.drawable.ic_dialog_alert);
    }
}
