/*
 * An activity that builds one settings screen in onPostCreate by passing the "settings" extra to
 * populateScreen, then refreshes values that other activities may have changed in onResume.
 * Listeners keep summaries in step with stored values, couple dependent preferences, and open
 * sub-screens with startActivityForResult. Result code 2 makes each screen finish with code 2 in
 * turn, and code 3 opens the FonTel sync screen. Static helpers store passwords with a marker
 * prefix and keep a security hash over the password keys and wrong-password counters. The hash
 * must be recomputed after every write to those five keys.
 */
package pl.beltavia.fontel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;

import ui.BasePreferenceActivity;
import ui.RateHelper;

/**
 * Shows one screen of application settings, selected by the "settings" intent extra.
 */
public class SettingsActivity extends BasePreferenceActivity
{
    /**
     * Static, so one set is shared by all instances. onPostCreate empties it before populateScreen
     * refills it through bindPasswordPreference, and summaryUpdater masks the summary of every
     * member.
     */
    protected static HashSet passwordPreferences = new HashSet<> ();
    /**
     * Marks stored values written by changePassword as prefix + encrypt(clear); revealPassword
     * decrypts only values that start with it.
     */
    protected static String encryptedPasswordPrefix = "This password in encrypted:";
    /**
     * Passed as the first argument to BufferCipher in both encrypt and decrypt, so both must keep
     * using the same value for stored passwords to read back.
     */
    protected static String unhaltedPrompt = "Unhalted exception. Continue?";
    /**
     * Tap state for the system id preference: the number of quick taps so far and the time of the
     * last one, 0 meaning no run in progress.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;

    public static String decrypt (String pass) {
        // A null result from BufferCipher falls back to the input text, so a value that cannot be
        // decrypted is returned unchanged.
        String decrypted = BufferCipher.decryptString (unhaltedPrompt, pass);
        return decrypted == null ? pass : decrypted;
    }

    public static  String encrypt (String pass) {
        // As in decrypt, a null cipher result makes the input text come back unchanged.
        String enc = BufferCipher.encryptString (unhaltedPrompt, pass);
        return enc == null ? pass : enc;
    }

    public static boolean activate (Context context, String code) {
        // decodeTestLicenceDate gives an expiry time in milliseconds when positive, -1 for a
        // permanent code, and anything else such as 0 for an invalid one. Each branch logs and
        // shows a message, and only the two accepted branches save a licence and return true.
        long licenceExpireDate = FonTelApp.decodeTestLicenceDate (code);
        if (licenceExpireDate > 0) {
            RecorderService.logDebug (Log.WARN, "SettingsActivity", "Activation code valid: " + RecorderService.formatDate(new Date (licenceExpireDate)));
            MainActivity.showMessage (context, context.getString (R.string.activation), context.getString (R.string.trial_period_is_active_until) + " " + RecorderService.formatDate(new Date (licenceExpireDate)), 0);
            FonTelApp.saveTestLicence (context, licenceExpireDate);
            return true;
        }
        else if (licenceExpireDate == -1) {
            RecorderService.logDebug (Log.WARN, "SettingsActivity", "Activation code valid: permanent");
            MainActivity.showMessage (context, context.getString (R.string.activation), context.getString (R.string.activation_code_acctepted), 0);
            FonTelApp.saveLicenceKey (context);
            return true;
        }
        else {
            RecorderService.logDebug (Log.WARN, "SettingsActivity", "Activation code is invalid");
            MainActivity.showMessage (context, context.getString (R.string.error_title), context.getString (R.string.invalid_activation_code), 0);
            return false;
        }
    }

    // Audio source list id to title
    public static String audioSourceTitle (int id) {
        // Finds the position of id in the values array and returns the title at the same position.
        // Both arrays must list sources in the same order. Example: id 4 stored at values[2]
        // yields titles[2]. An id not listed yields "", and a non-numeric value makes parseInt
        // throw.
        Context app = FonTelApp.getInstance ().getApplicationContext ();
        String[] ids = app.getResources ().getStringArray (R.array.audio_source_list_values);
        for (int i=0; i<ids.length; i++) {
            if (Integer.parseInt (ids[i]) == id) {
                String[] titles = app.getResources ().getStringArray (R.array.audio_source_list_titles);
                return titles[i];
            }
        }
        return "";
    }

    public static String encryptionKey () {
        // The stored value is the prefixed encrypted form written by changePassword. It is
        // revealed first, then replaced by the fixed fallback when empty, so the method never
        // returns an empty key.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (FonTelApp.getInstance ().getApplicationContext ());
        String encrypted = pref.getString ("encryption_key", "");
        String key = revealPassword (encrypted);
        return keyOrDefault (key);
    }

    /**
     * Shared listener that sets a summary from a new value; returning true lets the value be
     * stored. Lists show the matching entry title. Password fields, or members of
     * passwordPreferences, show one '*' per character of the revealed text, so "abc" shows "***".
     * Number fields reject any value parseInt refuses.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                int index = list.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
            }
            else if (preference instanceof EditTextPreference && (((EditTextPreference) preference).getEditText ().getInputType () & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    passwordPreferences.contains(preference))
            {
                String password = revealPassword(stringValue);
                preference.setSummary (password.replaceAll(".", "*"));
            }
            else if (preference instanceof EditTextPreference && (((EditTextPreference) preference).getEditText ().getInputType () & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER) {
                try {
                    // The value is normalised through parseInt: "007" is stored and shown as "7".
                    // An empty or non-numeric text throws and takes the catch path.
                    int n = Integer.parseInt (stringValue);
                    ((EditTextPreference) preference).setText (Integer.toString (n));
                    preference.setSummary(Integer.toString (n));
                    // setText has stored the normalised text; the raw text is not stored over it.
                    return false;
                }
                catch (Exception e) {
                    // A refused number keeps the old stored value because the listener returns
                    // false. When bindSummary runs this for a number field with nothing stored,
                    // the message appears as the screen opens.
                    MainActivity.showMessage (preference.getContext (), "Error", "Value cannot be empty", android.R.drawable.ic_dialog_alert);
                    return false;
                }
            }
            else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    private void populateWifiSsids (ListPreference pref) {
        // Builds the SSID list as "any" (value "") at index 0, then the scanned SSIDs, then the
        // stored SSID as a final extra entry. The extra entry is added only when the stored SSID
        // is non-empty and not among the scanned ones.
        List<String> ssids = NetworkUtils.getWifiSsids (this);
        String ssid = pref.getValue ();
        // Requires getValue to be non-null. The loop ends with custom false as soon as an SSID
        // matches or the stored value is empty; with no scanned SSIDs it keeps the starting value.
        boolean custom = !ssid.isEmpty ();
        for (String s : ssids) {
            if (custom && !ssid.equals (s)) {
                custom = true;
            }
            else {
                custom = false;
                break;
            }
        }
        // Example: stored "Home", scanned ["Office", "Cafe"] gives custom true and entries [any,
        // Office, Cafe, Home]. Stored "Office" gives custom false and three entries.
        CharSequence[] entries = new CharSequence[1 + (custom ? 1 : 0) + ssids.size ()];
        CharSequence[] entryValues = new CharSequence[1 + (custom ? 1 : 0) + ssids.size ()];
        entries[0] = getResources ().getString(R.string.wifi_any);
        entryValues[0] = "";
        if (custom) {
            entries[entries.length - 1] = ssid;
            entryValues[entries.length - 1] = ssid;
        }
        for (int i=0; i<ssids.size (); i++) {
            entries[i + 1] = ssids.get (i);
            entryValues[i + 1] = ssids.get (i);
        }
        pref.setEntries (entries);
        pref.setEntryValues (entryValues);
        // bindSummary also installs summaryUpdater, so later choices update the summary from the
        // new entries.
        bindSummary (pref);
    }

    public static String[] parseStringArray (String json) {
        // Returns null for an empty string, for "[]" and for malformed JSON, whose stack trace is
        // printed. Callers therefore treat null as "no numbers". Example: ["123","456"] gives a
        // two-element array.
        if (json.isEmpty ()) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray (json);
            if (jsonArray.length () == 0) {
                return null;
            }
            String[] array = new String[jsonArray.length ()];
            for (int i=0; i<jsonArray.length (); i++) {
                array[i] = jsonArray.getString (i);
            }
            return array;
        }
        catch (JSONException e) {
            e.printStackTrace ();
            return null;
        }
    }

    public static String toJsonArray (String[] list) {
        // A null list gives "[]"; parseStringArray reads "[]" back as null, not as an empty array.
        JSONArray jsonArray = new JSONArray ();
        if (list != null) {
            for (String s : list) {
                jsonArray.put (s);
            }
        }
        return jsonArray.toString ();
    }

    private void bindPasswordPreference (Preference pref) {
        // Registering the preference first lets summaryUpdater mask it on the following
        // bindSummary call. Clicks go to changePassword, which writes the prefixed encrypted value
        // itself.
        passwordPreferences.add (pref);
        pref.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
            @Override
            public boolean onPreferenceClick (Preference preference) {
                return changePassword (preference);
            }
        });
    }

    /**
     * Stores the enum ordinal, so reordering FileNameFormatter.ServiceKind changes what a stored
     * value means.
     */
    private void saveSyncOnRestart (final FileNameFormatter.ServiceKind serviceKind) {
        RecorderService.logDebug (Log.WARN, "SettingsActivity", "setSyncOnRestart: " + FileNameFormatter.ServiceKind.getDisplayName (SettingsActivity.this, serviceKind));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (this);
        SharedPreferences.Editor editor = pref.edit ();
        // apply writes to disk asynchronously, but the new value is at once visible to readers of
        // the same SharedPreferences in this process, so finishing right after is fine.
        editor.putInt ("sync_on_restart", serviceKind.ordinal ());
        editor.apply ();
    }

    private void bindSyncNowPreference (Preference pref, final FileNameFormatter.ServiceKind serviceKind) {
        // A click records which service to sync and finishes with result 2. Each parent screen's
        // onActivityResult then also finishes with 2, unwinding to whatever opened the first
        // settings screen.
        pref.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
            @Override
            public boolean onPreferenceClick (Preference preference) {
                saveSyncOnRestart (serviceKind);
                SettingsActivity.this.setResult (2);
                finish ();
                return true;
            }
        });
    }

    public static void updateSecurityHash () {
        // The token is built from the stored, still encrypted forms of the three secrets and both
        // wrong-password counters. commit writes synchronously, so isSecurityHashValid sees the
        // new hash at once. Every write to any of those five keys must be followed by this call.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (FonTelApp.getInstance ().getApplicationContext ());
        String hash = FonTelApp.buildDebugToken (pref.getString ("app_password", ""),
                pref.getString ("user_password", ""),
                pref.getString ("encryption_key", ""),
                pref.getInt ("wrong_password_counter", 0),
                pref.getInt ("wrong_user_password_counter",0));
        SharedPreferences.Editor editor = pref.edit ();
        editor.putString ("security_hash", hash);
        editor.commit ();
    }

    public static boolean isSecurityHashValid () {
        // True only while the five inputs are unchanged since the last updateSecurityHash. A write
        // to any of them that skips the update makes this false.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance ().getApplicationContext());
        String hash1 = FonTelApp.buildDebugToken (pref.getString ("app_password", ""),
                pref.getString ("user_password", ""),
                pref.getString ("encryption_key", ""),
                pref.getInt ("wrong_password_counter", 0),
                pref.getInt ("wrong_user_password_counter", 0));
        String hash2 = pref.getString ("security_hash", "");
        return hash1.equals (hash2);
    }

    public static boolean checkPasswordAttempts (boolean ok) {
        // incrementCounter already resets this counter and rehashes when ok. A correct app
        // password also clears the user counter, so the hash is built a second time to include
        // that change.
        boolean result = incrementCounter ("wrong_password_counter", ok);
        if (ok) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (FonTelApp.getInstance ().getApplicationContext ());
            SharedPreferences.Editor editor = pref.edit ();
            editor.putInt ("wrong_user_password_counter", 0);
            editor.commit ();
            updateSecurityHash ();
        }
        return result;
    }

    public static boolean userPasswordAttempts (boolean ok) {
        // Only the user counter changes here; the app password counter is left as it is.
        boolean result = incrementCounter ("wrong_user_password_counter", ok);
        return result;
    }

    public static boolean incrementCounter (String key, boolean ok) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
        // The counter is incremented, then zeroed on success, stored, and hashed again. It returns
        // false once ten failures in a row are stored: after nine failures the tenth makes counter
        // 10 and 10 < 10 fails. Further failures keep counting past 10.
        int counter = pref.getInt (key, 0);
        counter++;
        if (ok) {
            counter = 0;
        }
        SharedPreferences.Editor editor = pref.edit ();
        editor.putInt (key, counter);
        editor.commit ();
        updateSecurityHash ();
        return ok || counter < 10;
    }

    public static int parseIntOr (String value, int defaultValue) {
        // Any exception, including null or "1.5", yields defaultValue; "12" yields 12.
        try {
            return Integer.parseInt (value);
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    public static String revealPassword (String encryptedPassword) {
        // Values without the prefix, including plain text and "", are returned unchanged; the
        // input must not be null.
        String password = encryptedPassword;
        if (encryptedPassword.startsWith (encryptedPasswordPrefix)) {
            encryptedPassword = encryptedPassword.substring (encryptedPasswordPrefix.length ());
            password = decrypt (encryptedPassword);
        }
        return password;
    }

    public static String keyOrDefault (String key) {
        // Maps an empty key to a fixed non-empty fallback and returns any other key unchanged.
        return key.isEmpty () ? "Do not use empty encryption key991231" : key;
    }

    // Checks whether the target drive can take the archive from the source directory
    public static boolean hasFreeSpace (String sourceDir, String targetDir, boolean countTargetData) {
        // The target folder is created first, and false is returned if that fails. Free megabytes
        // are turned into bytes and compared strictly with the source size. Example: 100 MB free,
        // a 20 MB target folder counted, and a 120 MB source give 125829120 > 125829120, which is
        // false.
        File target = new File (targetDir);
        if (!target.exists () && !target.mkdirs ()) {
            return false;
        }
        long sourceSize = CallDatabase.getFolderSize (new File (sourceDir));
        long targetSize = CallDatabase.getFolderSize (new File (targetDir));
        return CallDatabase.getFreeMbAt (targetDir) * 1024 * 1024 + (countTargetData ? targetSize : 0) > sourceSize;
    }

    public static void clearEncryptionKey () {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (FonTelApp.getInstance ().getApplicationContext ());
        SharedPreferences.Editor editor = pref.edit ();
        // After this write encryptionKey() returns the fixed fallback. The hash is rebuilt because
        // encryption_key is one of its inputs.
        editor.putString ("encryption_key", "");
        editor.commit ();
        updateSecurityHash ();
    }

    private boolean changePassword (final Preference preference) {
        // Shows a two-field password dialog. The orientation is unlocked while it is open and
        // locked again on OK with matching fields, on Cancel, or on OK in the mismatch alert.
        // Matching text is stored as prefix + encrypt(clear) straight through the editor, so
        // change listeners do not run and the summary is masked here instead.
        LayoutInflater inflater = LayoutInflater.from (preference.getContext ());
        final View passwordView = inflater.inflate (R.layout.change_password, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder (preference.getContext ());
        // Prepared in advance and shown only when the two fields differ; its OK button also
        // relocks the orientation.
        alertDialog.setTitle (R.string.password_not_match);
        alertDialog.setNegativeButton (R.string.ok, new DialogInterface.OnClickListener () {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                MainActivity.lockOrientation (preference.getContext ());
            }
        });
        MainActivity.unlockOrientation (preference.getContext ());

        AlertDialog.Builder builder = new AlertDialog.Builder (preference.getContext ());
        builder.setTitle (R.string.change_password);
        builder.setView (passwordView);
        builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener () {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                EditText password1 = passwordView.findViewById (R.id.passwordEditText);
                EditText password2 = passwordView.findViewById (R.id.password2EditText);
                // Two empty fields also match, so an empty password is stored in encrypted form.
                if (password1.getText ().toString ().equals (password2.getText ().toString ())) {
                    String clear = password1.getText ().toString ();
                    String encryptedPassword = encryptedPasswordPrefix + encrypt (clear);
                    SharedPreferences.Editor editor = preference.getEditor ();
                    editor.putString (preference.getKey (), encryptedPassword);
                    editor.commit ();
                    preference.setSummary (clear.replaceAll (".", "*"));
                    // Only these three keys feed the security hash, so only they need it rebuilt.
                    if (preference.getKey ().equals ("encryption_key") || preference.getKey ().equals ("app_password") || preference.getKey ().equals ("user_password"))
                        updateSecurityHash ();
                    MainActivity.lockOrientation (preference.getContext ());
                }
                else {
                    alertDialog.create ();
                    alertDialog.show ();
                }
            }
        });
        builder.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                MainActivity.lockOrientation (preference.getContext ());
            }
        });
        builder.create ();
        builder.show ();
        return true;
    }

    /**
     * Shared by ConfigFetchTask, requestActivationKey and ExportLogTask; onDestroy dismisses its
     * dialog.
     */
    private DialogHelper fontelHelper = new DialogHelper (this);

    private boolean askPhoneNumber (final DialogHelper dialogHelper, final PreferenceActivity activity, final Context context) {
        // Asks for the device's phone number and starts ConfigFetchTask with it when OK is
        // pressed. The field is prefilled with the stored fontel_phone_number. When nothing is
        // stored, it uses getLine1Number, read only if one of three phone permissions is granted.
        // A SecurityException there is logged and leaves the field empty.
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder (context);
        final EditText input = new EditText (context);
        input.setInputType (InputType.TYPE_CLASS_PHONE);
        String phoneNumber = null;

        if (ContextCompat.checkSelfPermission (this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission (this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission (this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
            try {
                phoneNumber = mTelephonyMgr.getLine1Number ();
            }
            catch (SecurityException e) {
                RecorderService.logDebug (Log.WARN, "SettingsActivity", "getLine1Number exception: " + e.toString ());
            }
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (FonTelApp.getInstance ().getApplicationContext ());
        String rawPhoneNumber = pref.getString ("fontel_phone_number", phoneNumber == null ? "" : phoneNumber);
        input.setText (rawPhoneNumber);
        alert.setTitle (R.string.enter_phone_number);
        alert.setMessage (R.string.phone_number_message);
        alert.setView (input);
        alert.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener () {
            public void onClick (DialogInterface dialog, int whichButton) {
                String number = input.getText ().toString ();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (FonTelApp.getInstance ().getApplicationContext ());
                SharedPreferences.Editor editor = pref.edit ();
                editor.putString ("fontel_phone_number", number);
                editor.apply ();
                // The number is saved with apply before the task starts, so the next prompt offers
                // it again.
                new ConfigFetchTask (dialogHelper, activity, context, number).execute ();
            }
        });
        alert.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener () {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled
            }
        });
        alert.show ();
        return true;
    }

    /**
     * Created lazily and kept for the life of the activity, so callbacks and activity results from
     * the Google sign-in reach the same object.
     */
    private GoogleDriveSync googleDriveSync;

    private GoogleDriveSync.SyncCallback googleDriveCallback = new GoogleDriveSync.SyncCallback () {
        @Override
        public void onSyncFinished (boolean success, boolean retry) {
            // A failure without retry unchecks the preference; a failure with retry connects
            // again; success changes nothing.
            if (!success && !retry) {
                CheckBoxPreference pref = (CheckBoxPreference) findPreference ("enable_googledrive");
                pref.setChecked (false);
            }
            if (!success && retry && googleDriveSync != null) {
                googleDriveSync.connect (SettingsActivity.this);
            }
        }
    };

    /**
     * Attaches the summary updater to a preference and shows its current value
     * in the summary.
     */
    protected static void bindSummary (Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener (summaryUpdater);

        // getString throws ClassCastException for a preference stored as a boolean or number, so
        // this suits string-valued preferences only. Calling the updater directly fills the
        // summary and ignores its return value. For a number field that call also stores the
        // normalised text through setText.
        String value = PreferenceManager
                .getDefaultSharedPreferences (preference.getContext ())
                .getString (preference.getKey (), "");
        summaryUpdater.onPreferenceChange (preference, value);
    }

    /**
     * Set when linking or sign-in starts and cleared in onResume after the result is checked.
     */
    private DropboxSync dropboxSync;
    private OneDriveSync oneDriveSync;

    protected void populateScreen (MainSettingsActivity.SettingsSection screen) {
        // Each case loads one XML screen and then looks preferences up by key. findPreference
        // returns null for a key missing from that XML, and the following call then throws.
        switch (screen) {
            case Recording:
                setTitle (R.string.pref_header_recording);
                addPreferencesFromResource (R.xml.pref_recording);

                final ListPreference audioSource = (ListPreference) findPreference ("audio_source");
                if (RecorderService.isAndroidQ ()) {
                    // When RecorderService.isAndroidQ() is true, the sixth entry gets the
                    // recommended label, so the list must have at least six entries.
                    CharSequence[] entries = audioSource.getEntries ();
                    entries[5] += " " + getString (R.string.recommended_backets);
                    audioSource.setEntries (entries);
                }

                // bindSummary runs first to show the current value; the next line replaces its
                // listener, so the custom listener must set the summary itself.
                bindSummary (audioSource);
                final ListPreference incomingPrebuffer = (ListPreference) findPreference ("incoming_prebuffer");
                audioSource.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String stringValue = value.toString();
                        ListPreference list = (ListPreference) preference;
                        int index = list.findIndexOfValue(stringValue);
                        // The voice call source forces the prebuffer to "0" and disables it. The
                        // prebuffer is also disabled whenever the audio source preference is
                        // disabled.
                        boolean isCall = stringValue.equals (Integer.toString (MediaRecorder.AudioSource.VOICE_CALL));
                        incomingPrebuffer.setEnabled (!isCall && preference.isEnabled ());
                        preference.setSummary (index >= 0 ? list.getEntries()[index] : null);
                        if (isCall && !incomingPrebuffer.getValue ().equals ("0")) {
                            incomingPrebuffer.setValue ("0");
                            incomingPrebuffer.setSummary (incomingPrebuffer.getEntry ());
                            MainActivity.showMessage (preference.getContext (), "", getString (R.string.incoming_prebuffer_disabled_on_voice_call), 0);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext ());
                        builder.setTitle(R.string.restart_service);
                        builder.setMessage(preference.getContext ().getResources ().getString (R.string.apply_changes_and_restart));
                        // Finishing with result 2 travels up the screen chain in the same way as a
                        // sync-now request.
                        builder.setPositiveButton(R.string.restart_service, new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                SettingsActivity.this.setResult (2);
                                finish ();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                            }
                        });
                        builder.create ().show ();
                        return true;
                    }
                });
                // The same rule applies when the screen opens, without the message.
                boolean isCall = Integer.toString (MediaRecorder.AudioSource.VOICE_CALL).equals (audioSource.getValue ());
                incomingPrebuffer.setEnabled (!isCall && findPreference ("audio_source").isEnabled ());
                if (isCall && !incomingPrebuffer.getValue ().equals ("0")) {
                    incomingPrebuffer.setValue ("0");
                    incomingPrebuffer.setSummary (incomingPrebuffer.getEntry ());
                }
                final SettingsActivity activity = this;
                ((CheckBoxPreference) findPreference ("show_recording_buttons")).setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    // Enabling on Android M or later without overlay permission only requests it;
                    // the checked value is still stored, and onResume unchecks it if permission is
                    // still missing.
                    public boolean onPreferenceChange (final Preference changedPreference, Object o) {
                        if ((Boolean) o) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays (changedPreference.getContext ())) {
                                FonTelApp.requestOverlayPermission (activity, 0);
                            }
                        }
                        return true;
                    }
                });

                ListPreference pref = (ListPreference) findPreference ("record_calls");
                bindSummary (pref);
                // Only installed when permission is missing as the screen is built; choosing "3"
                // then requests the overlay permission. This listener replaces summaryUpdater, and
                // on M or later onResume resets the summary from getEntry().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays (this)) {
                    pref.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                        @Override
                        public boolean onPreferenceChange (Preference preference, Object value) {
                            String stringValue = value.toString ();
                            if (stringValue.equals ("3")) {
                                FonTelApp.requestOverlayPermission (activity, 0);
                            }
                            return true;
                        }
                    });
                }

                bindSummary (findPreference ("outgoing_delay"));
                bindSummary (findPreference ("incoming_delay"));
                bindSummary (findPreference ("incoming_prebuffer"));
                bindSummary (findPreference ("ask_after_call_timeout"));
                bindSummary (findPreference ("ask_after_call_timeout_action"));

                final ListPreference audioFreq = (ListPreference) findPreference ("audio_freq");
                // Frequency and format are coupled: AMR is kept only with 8000. Values hold
                // MuLawCodec.MuLawFormat ordinals as strings.
                audioFreq.setSummary (audioFreq.getEntry ());
                audioFreq.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String stringValue = value.toString ();
                        // Leaving 8000 while the format is AMR switches the format to WAVE_ALAW,
                        // compared by ordinal strings, so AMR is never kept with another
                        // frequency.
                        if (!stringValue.equals ("8000")) {
                            ListPreference formatPref = (ListPreference) findPreference ("output_format");
                            if (formatPref.getValue ().equals (Integer.toString (MuLawCodec.MuLawFormat.AMR.ordinal ()))) {
                                formatPref.setValue (Integer.toString (MuLawCodec.MuLawFormat.WAVE_ALAW.ordinal ()));
                                formatPref.setSummary (formatPref.getEntry ());
                                MainActivity.showMessage (preference.getContext (), "", getString (R.string.format_changed_to_wav), 0);
                            }
                        }
                        ListPreference list = (ListPreference) preference;
                        int index = list.findIndexOfValue(stringValue);
                        preference.setSummary (list.getEntries()[index]);
                        return true;
                    }
                });

                final ListPreference outputFormat = (ListPreference) findPreference ("output_format");
                outputFormat.setSummary (outputFormat.getEntry ());
                outputFormat.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String stringValue = value.toString ();
                        // The reverse rule: choosing AMR moves the frequency to the entry at index
                        // 0, which the message reports as 8 kHz.
                        if (Integer.valueOf (stringValue) == MuLawCodec.MuLawFormat.AMR.ordinal ()) {
                            ListPreference freqPref = (ListPreference) findPreference ("audio_freq");
                            if (!freqPref.getValue ().equals ("8000")) {
                                freqPref.setValueIndex (0);
                                freqPref.setSummary (freqPref.getEntry ());
                                MainActivity.showMessage (preference.getContext (), "", getString (R.string.frequency_changed_to_8khz), 0);
                            }
                        }
                        ListPreference list = (ListPreference) preference;
                        int index = list.findIndexOfValue(stringValue);
                        preference.setSummary (list.getEntries()[index]);
                        return true;
                    }
                });
                outputFormat.setEnabled (true);

                SliderPreference gainPref = (SliderPreference) findPreference ("gain");
                // Gain sliders show their value as "%d dB" and stop at 30 dB for gain and 40 dB
                // for the AGC limit.
                gainPref.setSummaryFormat ("%d dB");
                gainPref.setMaxValue (30);

                SliderPreference gainMaxGainPref = (SliderPreference) findPreference ("agc_max_gain");
                gainMaxGainPref.setSummaryFormat ("%d dB");
                gainMaxGainPref.setMaxValue (40);

                bindSummary (findPreference ("audio_source_bt"));
                findPreference ("excluded_numbers_filter").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        // NumberFilterActivity edits the list stored under KEY as a JSON string
                        // array; onResume counts it for the summary.
                        Intent i = new Intent (SettingsActivity.this, NumberFilterActivity.class);
                        i.putExtra ("TITLE", getResources ().getString (R.string.pref_title_excluded_numbers_filter));
                        i.putExtra ("KEY", "ignored_numbers");
                        startActivity (i);
                        return true;
                    }
                });
                findPreference ("included_numbers_filter").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        Intent i = new Intent (SettingsActivity.this, NumberFilterActivity.class);
                        i.putExtra ("TITLE", getResources ().getString (R.string.pref_title_included_numbers_filter));
                        i.putExtra ("KEY", "accepted_numbers");
                        startActivity (i);
                        return true;
                    }
                });
                // With call permission checks skipped, the number filters and the known-numbers
                // exclusion are turned off and the header title changes.
                if (FonTelApp.skipCallPermissionChecks) {
                    findPreference ("filterTitle").setTitle (R.string.pref_header_filters_disabled);
                    findPreference ("excluded_numbers_filter").setEnabled (false);
                    findPreference ("included_numbers_filter").setEnabled (false);
                    findPreference ("exclude_known_numbers").setEnabled (false);
                }

                final ListPreference askAfterCallTimeout = (ListPreference) findPreference ("ask_after_call_timeout");
                askAfterCallTimeout.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String stringValue = value.toString();
                        ListPreference list = (ListPreference) preference;
                        int index = list.findIndexOfValue(stringValue);
                        // The first timeout entry disables the follow-up action. This listener
                        // replaces the summaryUpdater set by bindSummary at the start of the case.
                        findPreference ("ask_after_call_timeout_action").setEnabled (index != 0 && preference.isEnabled ());
                        preference.setSummary (index >= 0 ? list.getEntries()[index] : null);
                        return true;
                    }
                });
                // The same rule applied to the stored value when the screen opens.
                int index = askAfterCallTimeout.findIndexOfValue (askAfterCallTimeout.getValue ());
                findPreference ("ask_after_call_timeout_action").setEnabled (index != 0 && findPreference ("ask_after_call_timeout").isEnabled ());
                break;

            case General:
                setTitle (R.string.pref_header_general);
                addPreferencesFromResource (R.xml.pref_general);
                bindSummary (findPreference ("language"));
                findPreference ("language").setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String code = value.toString();
                        ListPreference list = (ListPreference) preference;
                        int index = list.findIndexOfValue(code);
                        preference.setSummary (index >= 0 ? list.getEntries()[index] : null);
                        // Both language and theme changes offer a restart after their value is
                        // stored.
                        showRestartDialog (preference.getContext ());
                        return true;
                    }
                });
                bindSummary (findPreference ("theme"));
                findPreference ("theme").setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String code = value.toString();
                        ListPreference list = (ListPreference) preference;
                        int index = list.findIndexOfValue(code);
                        preference.setSummary (index >= 0 ? list.getEntries()[index] : null);
                        showRestartDialog (preference.getContext ());
                        return true;
                    }
                });
                ((CheckBoxPreference) findPreference ("show_status")).setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    public boolean onPreferenceChange (final Preference changedPreference, Object o) {
                        // Unchecking asks for confirmation. The unchecked value is already stored,
                        // so No checks the box again, which stores true.
                        if (!(Boolean) o) {
                            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder (changedPreference.getContext());
                            alert
                                    .setTitle (R.string.disable_notifications_title)
                                    .setMessage (changedPreference.getContext ().getResources ().getString (R.string.disable_notifications_warning))
                                    .setPositiveButton (R.string.yes, new DialogInterface.OnClickListener () {
                                        public void onClick(DialogInterface dialog,int which) {
                                        }
                                    })
                                    .setNegativeButton (R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick (DialogInterface dialog, int which) {
                                            ((CheckBoxPreference) changedPreference).setChecked (true);
                                        }
                                    })
                                    .create ().show ();
                        }
                        return true;
                    }
                });
                bindSummary (findPreference ("show_icon"));

                bindSummary (findPreference ("player_device"));
                break;

            case Synchronization:
                setTitle (R.string.pref_header_synchronization);
                addPreferencesFromResource (R.xml.pref_synchronization);

                // Each service opens a new instance of this activity for its section with request
                // code 1. Dropbox, OneDrive and Google Drive open only when checkLicence passes.
                findPreference ("synchronization_fontel").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        Intent i = new Intent (SettingsActivity.this, SettingsActivity.class);
                        i.putExtra ("settings", MainSettingsActivity.SettingsSection.Synchronization_FonTel);
                        startActivityForResult (i, 1);
                        return true;
                    }
                });
                findPreference ("synchronization_dropbox").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        if (FonTelApp.checkLicence (SettingsActivity.this, true)) {
                            Intent i = new Intent (SettingsActivity.this, SettingsActivity.class);
                            i.putExtra ("settings", MainSettingsActivity.SettingsSection.Synchronization_Dropbox);
                            startActivityForResult (i, 1);
                        }
                        return true;
                    }
                });
                findPreference ("synchronization_onedrive").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        if (FonTelApp.checkLicence (SettingsActivity.this, true)) {
                            Intent i = new Intent (SettingsActivity.this, SettingsActivity.class);
                            i.putExtra ("settings", MainSettingsActivity.SettingsSection.Synchronization_OneDrive);
                            startActivityForResult (i, 1);
                        }
                        return true;
                    }
                });
                findPreference ("synchronization_googledrive").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        if (FonTelApp.checkLicence (SettingsActivity.this, true)) {
                            Intent i = new Intent (SettingsActivity.this, SettingsActivity.class);
                            i.putExtra ("settings", MainSettingsActivity.SettingsSection.Synchronization_GoogleDrive);
                            startActivityForResult (i, 1);
                        }
                        return true;
                    }
                });
                break;

            case Synchronization_FonTel:
                setTitle (R.string.pref_header_synchronization_fontel);
                addPreferencesFromResource (R.xml.pref_synchronization_fontel);

                ((CheckBoxPreference) findPreference ("enable_remote_access")).setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    public boolean onPreferenceChange (final Preference changedPreference, Object o) {
                        if ((Boolean) o) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(changedPreference.getContext());
                            builder.setTitle(R.string.automatic_configuration);
                            builder.setMessage(R.string.automatic_configuration_question);
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener () {
                                @Override
                                public void onClick (DialogInterface dialog, int which) {
                                    askPhoneNumber (fontelHelper, SettingsActivity.this, changedPreference.getContext ());
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener () {
                                @Override
                                public void onClick (DialogInterface dialog, int which) {
                                }
                            });
                            builder.create ().show ();
                        }
                        return true;
                    }
                });

                bindSummary (findPreference ("fontel_synchronization_time"));
                final ListPreference fontelSynchronize = (ListPreference) findPreference ("fontel_synchronize");
                fontelSynchronize.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String stringValue = value.toString();
                        int index = fontelSynchronize.findIndexOfValue (stringValue);
                        // Only the second synchronize option enables the time preference. The same
                        // rule is used for Dropbox, OneDrive and Google Drive.
                        findPreference("fontel_synchronization_time").setEnabled (index == 1);
                        preference.setSummary (index >= 0 ? fontelSynchronize.getEntries()[index] : null);
                        return true;
                    }
                });
                // index is the int declared in the Recording case. All cases share the switch
                // block's scope, so later cases assign it without declaring it again.
                index = fontelSynchronize.findIndexOfValue (fontelSynchronize.getValue ());
                findPreference ("fontel_synchronization_time").setEnabled (index == 1);
                fontelSynchronize.setSummary (index >= 0 ? fontelSynchronize.getEntries()[index] : null);

                populateWifiSsids ((ListPreference) findPreference ("fontel_wifi_ssid"));
                bindSummary (findPreference ("remote_address"));
                bindSummary (findPreference ("remote_port"));
                bindSummary (findPreference ("user_name"));
                // Binding as a password preference before bindSummary puts it in
                // passwordPreferences, so the first summary is already masked.
                bindPasswordPreference (findPreference ("password"));
                bindSummary (findPreference ("password"));
                bindSyncNowPreference (findPreference ("fontel_sync_now"), FileNameFormatter.ServiceKind.FonTel);
                break;

            case Synchronization_Dropbox:
                setTitle (R.string.pref_header_synchronization_dropbox);
                addPreferencesFromResource (R.xml.pref_synchronization_dropbox);

                CheckBoxPreference enableDropbox = (CheckBoxPreference) findPreference ("enable_dropbox");
                enableDropbox.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        // isChecked still holds the old state, so linking starts only when the box
                        // goes from off to on; turning it off does nothing here.
                        if (!enableDropbox.isChecked ()) {
                            dropboxSync = new DropboxSync (SettingsActivity.this);
                            dropboxSync.startLinking ();
                        }
                        return true;
                    }
                });

                findPreference ("recording_file_name").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        Intent i = new Intent (SettingsActivity.this, RecordingFileNameActivity.class);
                        i.putExtra ("PREFIX", "dropbox");
                        startActivity (i);
                        return true;
                    }
                });

                bindSummary (findPreference ("dropbox_synchronization_time"));
                final ListPreference dropboxSynchronize = (ListPreference) findPreference ("dropbox_synchronize");
                dropboxSynchronize.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String stringValue = value.toString();
                        int index = dropboxSynchronize.findIndexOfValue (stringValue);
                        findPreference ("dropbox_synchronization_time").setEnabled (index == 1);
                        preference.setSummary (index >= 0 ? dropboxSynchronize.getEntries()[index] : null);
                        return true;
                    }
                });
                index = dropboxSynchronize.findIndexOfValue (dropboxSynchronize.getValue ());
                findPreference ("dropbox_synchronization_time").setEnabled (index == 1);
                dropboxSynchronize.setSummary (index >= 0 ? dropboxSynchronize.getEntries()[index] : null);

                populateWifiSsids ((ListPreference) findPreference ("dropbox_wifi_ssid"));
                bindSyncNowPreference (findPreference ("dropbox_sync_now"), FileNameFormatter.ServiceKind.Dropbox);
                break;

            case Synchronization_OneDrive:
                setTitle (R.string.pref_header_synchronization_onedrive);
                addPreferencesFromResource (R.xml.pref_synchronization_onedrive);

                CheckBoxPreference enableOneDrive = (CheckBoxPreference) findPreference ("enable_onedrive");
                enableOneDrive.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        // The old state is unchecked, so sign-in starts. Turning the box off signs
                        // out the account a new sync object finds signed in. onResume checks the
                        // sign-in result.
                        if (!enableOneDrive.isChecked ()) {
                            oneDriveSync = new OneDriveSync (SettingsActivity.this);
                            oneDriveSync.signIn (SettingsActivity.this);
                        }
                        else {
                            new OneDriveSync (SettingsActivity.this).signOut ();
                        }
                        return true;
                    }
                });

                findPreference ("recording_file_name").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        Intent i = new Intent (SettingsActivity.this, RecordingFileNameActivity.class);
                        i.putExtra ("PREFIX", "onedrive");
                        startActivity (i);
                        return true;
                    }
                });

                bindSummary (findPreference ("onedrive_root_folder_name"));
                bindSummary (findPreference ("onedrive_synchronization_time"));
                final ListPreference oneDriveSynchronize = (ListPreference) findPreference ("onedrive_synchronize");
                oneDriveSynchronize.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String stringValue = value.toString();
                        int index = oneDriveSynchronize.findIndexOfValue (stringValue);
                        findPreference ("onedrive_synchronization_time").setEnabled (index == 1);
                        preference.setSummary (index >= 0 ? oneDriveSynchronize.getEntries()[index] : null);
                        return true;
                    }
                });
                index = oneDriveSynchronize.findIndexOfValue (oneDriveSynchronize.getValue ());
                findPreference ("onedrive_synchronization_time").setEnabled (index == 1);
                oneDriveSynchronize.setSummary (index >= 0 ? oneDriveSynchronize.getEntries()[index] : null);

                populateWifiSsids ((ListPreference) findPreference ("onedrive_wifi_ssid"));
                bindSyncNowPreference (findPreference ("onedrive_sync_now"), FileNameFormatter.ServiceKind.OneDrive);
                break;

            case Synchronization_GoogleDrive:
                setTitle (R.string.pref_header_synchronization_googledrive);
                addPreferencesFromResource (R.xml.pref_synchronization_googledrive);

                final CheckBoxPreference enableGoogleDrive = (CheckBoxPreference) findPreference ("enable_googledrive");
                enableGoogleDrive.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    public boolean onPreferenceChange (final Preference changedPreference, Object o) {
                        SyncLog.debug ("SettingsActivity", "googleDrive: " + googleDriveSync);
                        // Off to on reuses the existing sync object or creates one and connects;
                        // on to off signs out only if an object exists.
                        if (!enableGoogleDrive.isChecked ()) {
                            if (googleDriveSync == null) {
                                googleDriveSync = new GoogleDriveSync(SettingsActivity.this, googleDriveCallback);
                            }
                            googleDriveSync.connect (SettingsActivity.this);
                        }
                        else if (googleDriveSync != null) {
                            googleDriveSync.signOut ();
                        }
                        return true;
                    }
                });
                // Creating the object when the box is already checked lets onActivityResult pass
                // Google results to it.
                if (enableGoogleDrive.isChecked () && googleDriveSync == null) {
                    googleDriveSync = new GoogleDriveSync (SettingsActivity.this, googleDriveCallback);
                }

                findPreference ("recording_file_name").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        Intent i = new Intent (SettingsActivity.this, RecordingFileNameActivity.class);
                        i.putExtra ("PREFIX", "googledrive");
                        startActivity (i);
                        return true;
                    }
                });

                bindSummary (findPreference ("googledrive_root_folder_name"));
                bindSummary (findPreference ("googledrive_synchronization_time"));
                final ListPreference googleDriveSynchronize = (ListPreference) findPreference ("googledrive_synchronize");
                googleDriveSynchronize.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String stringValue = value.toString();
                        int index = googleDriveSynchronize.findIndexOfValue (stringValue);
                        findPreference ("googledrive_synchronization_time").setEnabled (index == 1);
                        preference.setSummary (index >= 0 ? googleDriveSynchronize.getEntries()[index] : null);
                        return true;
                    }
                });
                index = googleDriveSynchronize.findIndexOfValue (googleDriveSynchronize.getValue ());
                findPreference ("googledrive_synchronization_time").setEnabled (index == 1);
                googleDriveSynchronize.setSummary (index >= 0 ? googleDriveSynchronize.getEntries()[index] : null);

                populateWifiSsids ((ListPreference) findPreference ("googledrive_wifi_ssid"));
                bindSyncNowPreference (findPreference ("googledrive_sync_now"), FileNameFormatter.ServiceKind.GoogleDrive);
                break;

            case Archive:
                setTitle (R.string.pref_header_archive);
                addPreferencesFromResource (R.xml.pref_archive);

                ListPreference archiveDrive = (ListPreference) findPreference ("archive_drive");

                List<StorageUtils.StorageVolume> vols = StorageUtils.getStorageVolumes (this);
                // With no storage volumes the drive choice is disabled and shows a no-storage
                // summary.
                if (vols.size () == 0) {
                    archiveDrive.setEnabled (false);
                    archiveDrive.setSummary (R.string.no_storage);
                }
                else {
                    CharSequence[] entries = new CharSequence[vols.size ()];
                    CharSequence[] entryValues = new CharSequence[vols.size ()];

                    for (int i=0; i<vols.size (); i++) {
                        RecorderService.logDebug (Log.WARN, "SettingsActivity", vols.get (i).getDescription (this) + ": " + vols.get (i).path);
                        // Free space is measured at the volume's mount point when it has one,
                        // otherwise at its path. The stored value is always the path.
                        entries[i] = vols.get (i).getDescription (this) + " (" + CallDatabase.getFreeMbAt (vols.get (i).mountPoint != null ? vols.get (i).mountPoint : vols.get (i).path) + " MB " + getResources ().getString (R.string.free_space) + ")";
                        entryValues[i] = vols.get (i).path;
                    }
                    archiveDrive.setEntries (entries);
                    archiveDrive.setEntryValues (entryValues);

                    archiveDrive.setOnPreferenceChangeListener (new ArchiveDriveChangeListener (this, archiveDrive));

                    // The summary is set by hand here because ArchiveDriveChangeListener replaces
                    // the usual summary listener.
                    index = archiveDrive.findIndexOfValue (archiveDrive.getValue ());
                    archiveDrive.setSummary (index >= 0 ? archiveDrive.getEntries ()[index] : null);
                }

                bindSummary (findPreference ("min_free_space"));
                final ListPreference removeOldest = (ListPreference) findPreference ("remove_oldest");
                removeOldest.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference preference, Object value) {
                        String stringValue = value.toString();
                        int index = removeOldest.findIndexOfValue (stringValue);
                        preference.setSummary (index >= 0 ? removeOldest.getEntries()[index] : null);
                        return true;
                    }
                });
                index = removeOldest.findIndexOfValue (removeOldest.getValue ());
                removeOldest.setSummary (index >= 0 ? removeOldest.getEntries()[index] : null);
                break;

            case Information:
                setTitle (R.string.pref_header_information);
                addPreferencesFromResource (R.xml.pref_information);

                final String infoText = FonTelApp.getVersionInfo ();
                boolean showUpdateNotice = FonTelApp.showUpdateNotice;
                // The update notice text depends on RecorderService.isAndroidQ(), and the version
                // entry opens SolutionActivity only when the notice is shown.
                final String versionText = showUpdateNotice ? infoText + "\n\n" + getString (RecorderService.isAndroidQ () ? R.string.no_call_log_no_recording_version_info : R.string.no_call_log_version_info) : infoText;
                final Preference versionPref = findPreference ("version");
                versionPref.setSummary (versionText);
                if (showUpdateNotice) {
                    versionPref.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                        @Override
                        public boolean onPreferenceClick (Preference preference) {
                            Intent i = new Intent (SettingsActivity.this, SolutionActivity.class);
                            i.putExtra ("problem", 0);
                            startActivity (i);
                            return true;
                        }
                    });
                }
                Preference tryPref = findPreference ("try_full_version");
                long testLicence = FonTelApp.getTestLicenceDate ();
                // && binds tighter than ||: the trial entry stays when there is no licence and
                // getTestLicenceDate() is -1, or whenever test mode is on. Otherwise it is removed
                // from the screen.
                if (!FonTelApp.checkLicence (null, false) && testLicence == -1 || FonTelApp.isLicenceTestMode ()) {
                    tryPref.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                        @Override
                        public boolean onPreferenceClick (Preference preference) {
                            FonTelApp.requestActivationKey (fontelHelper, preference.getContext (), null);
                            return true;
                        }
                    });
                }
                else {
                    getPreferenceScreen ().removePreference (tryPref);
                }

                Preference buyPref = findPreference ("buy_full_version");
                // The buy entry stays only when no paid licence, store-installed licence or valid
                // licence key exists, or in test mode.
                if (!FonTelApp.hasPaidLicence () && !FonTelApp.isLicenseInstalledFromStore () && !FonTelApp.isLicenceKeyValid () || FonTelApp.isLicenceTestMode ()) {
                    buyPref.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                        @Override
                        public boolean onPreferenceClick (Preference preference) {
                            FonTelApp.showPurchaseScreen (preference.getContext (), "settings");
                            return true;
                        }
                    });
                }
                else {
                    getPreferenceScreen ().removePreference (buyPref);
                }

                findPreference ("common_problems").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        Intent i = new Intent (SettingsActivity.this, ProblemsActivity.class);
                        startActivity (i);
                        return true;
                    }
                });

                if (RateHelper.isRateHidden(this)) {
                    getPreferenceScreen ().removePreference (findPreference ("rate_app"));
                }
                else {
                    findPreference ("rate_app").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                        @Override
                        public boolean onPreferenceClick (Preference preference) {
                            RateHelper.openRate(SettingsActivity.this);
                            return true;
                        }
                    });
                }

                findPreference ("export_log").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        // Device, version and licence details are written to the debug log first,
                        // so the exported log includes them.
                        RecorderService.logDebug (1, "SettingsActivity", "EXPORTING LOG: " + versionText);
                        RecorderService.logDebug (1, "SettingsActivity", "MANUFACTURER: " + Build.MANUFACTURER);
                        RecorderService.logDebug (1, "SettingsActivity", "MODEL: " + Build.MODEL);
                        RecorderService.logDebug (1, "SettingsActivity", "RELEASE: " + Build.VERSION.RELEASE);
                        RecorderService.logDebug (1, "SettingsActivity", "SDK_INT: " + Build.VERSION.SDK_INT);
                        RecorderService.logDebug (1, "SettingsActivity", "DeviceID: " + FonTelApp.getAppDeviceId () + " (" + FonTelApp.getSystemId() + ")");
                        RecorderService.logDebug (1, "SettingsActivity", "Premium purchased: " + (FonTelApp.isPremium () ? "yes" : "no"));
                        RecorderService.logDebug (1, "SettingsActivity", "Licence purchased: " + (FonTelApp.isFullLicence () ? "yes" : "no"));
                        RecorderService.logDebug (1, "SettingsActivity", "Key app installed: " + (FonTelApp.isLicenseInstalledFromStore () ? "yes" : "no"));
                        RecorderService.logDebug (1, "SettingsActivity", "Licence key file valid: " + (!FonTelApp.isLicenceKeyValid() ? "no" : "yes"));
                        RecorderService.logDebug (1, "SettingsActivity", "Trial licence key file valid till: " + RecorderService.formatDate (new Date (FonTelApp.getTestLicenceDate ())));

                        new ExportLogTask (fontelHelper, preference.getContext ()).execute ();
                        return true;
                    }
                });

                findPreference ("system_id").setSummary (Integer.toString (FonTelApp.getSystemId ()));

                // Five quick taps on the system id open the activation code dialog
                findPreference ("system_id").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
                    @Override
                    public boolean onPreferenceClick (Preference preference) {
                        // Counting starts from a fresh state: the first tap only records its time
                        // and leaves tapCount at 0. With each tap within 1000 ms of the previous
                        // one, the dialog opens on the sixth tap. A tap after a longer gap counts
                        // as 1, and four more quick taps then open it. Opening resets both fields.
                        if (lastTapTime == 0) {
                            lastTapTime = System.currentTimeMillis ();
                            return true;
                        }
                        long tapTime = System.currentTimeMillis ();
                        if (tapTime - lastTapTime > 1000) {
                            tapCount = 1;
                            lastTapTime = tapTime;
                            return true;
                        }
                        tapCount++;
                        if (tapCount < 5) {
                            lastTapTime = tapTime;
                            return true;
                        }
                        tapCount = 0;
                        lastTapTime = 0;

                        final EditText input = new EditText (preference.getContext ());
                        new AlertDialog.Builder (preference.getContext ())
                                .setTitle (R.string.activation)
                                .setMessage (R.string.enter_activation_code)
                                .setView (input)
                                .setPositiveButton (R.string.ok, new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which) {
                                        String key = input.getText ().toString ();
                                        RecorderService.logDebug (Log.WARN, "SettingsActivity", "Activation code entered");
                                        // activate shows its own success or error message and
                                        // saves any accepted licence.
                                        activate (preference.getContext (), key);
                                    }
                                })
                                .setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which) {
                                    }
                                })
                                .create ().show ();
                        return true;
                    }
                });
                break;

            case Security:
                setTitle (R.string.pref_header_security);
                addPreferencesFromResource (R.xml.pref_security);

                findPreference ("protect_app").setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    public boolean onPreferenceChange (final Preference changedPreference, Object o) {
                        boolean enabled = (Boolean) o;
                        // Turning protection on with no stored password opens the password dialog
                        // at once. Cancelling it leaves the box checked, because this listener has
                        // already returned true.
                        if (enabled) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (changedPreference.getContext ());
                            Preference passwordPreference = findPreference ("app_password");
                            String prevPassword = pref.getString ("app_password", "");
                            String clearPreviousPassword = revealPassword (prevPassword);
                            if (clearPreviousPassword.isEmpty ()) {
                                changePassword (passwordPreference);
                            }
                        }
                        return true;
                    }
                });
                findPreference ("limited_user").setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    public boolean onPreferenceChange (final Preference changedPreference, Object o) {
                        boolean enabled = (Boolean) o;
                        if (enabled) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (changedPreference.getContext ());
                            Preference passwordPreference = findPreference ("user_password");
                            String prevPassword = pref.getString ("user_password", "");
                            String clearPreviousPassword = revealPassword (prevPassword);
                            if (clearPreviousPassword.isEmpty ()) {
                                changePassword (passwordPreference);
                            }
                        }
                        return true;
                    }
                });
                findPreference ("encrypt_recordings").setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener () {
                    public boolean onPreferenceChange (final Preference changedPreference, Object o) {
                        boolean enabled = (Boolean) o;
                        if (enabled) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (changedPreference.getContext ());
                            Preference passwordPreference = findPreference ("encryption_key");
                            String prevPassword = pref.getString ("encryption_key", "");
                            String clearPreviousPassword = revealPassword (prevPassword);
                            if (clearPreviousPassword.isEmpty ()) {
                                changePassword (passwordPreference);
                            }
                        }
                        return true;
                    }
                });
                bindPasswordPreference (findPreference ("app_password"));
                bindSummary (findPreference ("app_password"));
                bindSummary (findPreference ("app_password_timeout"));
                bindPasswordPreference (findPreference ("user_password"));
                bindSummary (findPreference ("user_password"));
                bindPasswordPreference (findPreference ("encryption_key"));
                bindSummary (findPreference ("encryption_key"));
                // The fingerprint option is enabled only where FingerprintAuthHelper.isSupported()
                // is true.
                findPreference ("use_fingerprint").setEnabled (FingerprintAuthHelper.isSupported ());
                break;
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        RecorderService.logDebug (Log.WARN, "SettingsActivity", "onActivityResul - request: " + requestCode + ", result: " + resultCode);
        // googleDriveSync gets the first chance at every result, and the base class only sees
        // results it does not consume.
        if (googleDriveSync == null || !googleDriveSync.onActivityResult (requestCode, resultCode, data)) {
            super.onActivityResult (requestCode, resultCode, data);
        }
        // Result 2 from a child screen is passed on and this screen finishes too; result 3 opens
        // the FonTel sync screen.
        if (resultCode == 2) {
            setResult (resultCode);
            finish ();
        }
        else if (resultCode == 3) {
            Intent i = new Intent (SettingsActivity.this, SettingsActivity.class);
            i.putExtra ("settings", MainSettingsActivity.SettingsSection.Synchronization_FonTel);
            startActivityForResult (i, 1);
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // The action bar theme is applied before super.onCreate, and the language is applied right
        // after it.
        FonTelApp.applyActionBarTheme (this);
        super.onCreate (savedInstanceState);
        FonTelApp.applyLanguage (this);

        ActionBar actionBar = getSupportActionBar ();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled (true);
        }
        RecorderService.logDebug (Log.DEBUG, "SettingsActivity", "OnCreate");
    }

    @Override
    protected void onDestroy () {
        // Both helpers' dialogs are dismissed before the activity is destroyed, so no dialog
        // window outlives it.
        FonTelApp.getAppFrom (this).dismissDialog ();
        fontelHelper.dismissDialog ();

        super.onDestroy ();
        RecorderService.logDebug (Log.DEBUG, "SettingsActivity", "OnDestroy");
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId () == android.R.id.home) {
            finish ();
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
    protected void onPause () {
        super.onPause ();
        RecorderService.logDebug (Log.DEBUG, "SettingsActivity", "OnPause");
        ((FonTelApp) getApplication ()).updateLockOnScreen (this);
    }

    @Override
    protected void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate (savedInstanceState);
        // The static set is emptied before populateScreen refills it for this screen. The intent
        // must carry the "settings" extra, or getExtras() is null and this line throws.
        passwordPreferences.clear();
        populateScreen ((MainSettingsActivity.SettingsSection) getIntent ().getExtras ().getSerializable ("settings"));
    }

    @Override
    protected void onResume () {
        super.onResume ();
        RecorderService.logDebug (Log.DEBUG, "SettingsActivity", "OnResume");

        if (FonTelApp.getAppFrom (this).isLockRequired (this)) {
            ((FonTelApp) getApplication ()).startLoginActivity (this, true, 0);
        }

        // Summaries that depend on values changed in other activities are refreshed on every
        // resume.
        switch ((MainSettingsActivity.SettingsSection) getIntent ().getExtras ().getSerializable ("settings")) {
            case Synchronization:
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (this);
                findPreference ("synchronization_fontel").setSummary (pref.getBoolean ("enable_remote_access", false) ? R.string.sync_enabled : R.string.sync_disabled);
                findPreference ("synchronization_dropbox").setSummary (pref.getBoolean ("enable_dropbox", false) ? R.string.sync_enabled : R.string.sync_disabled);
                findPreference ("synchronization_googledrive").setSummary (pref.getBoolean ("enable_googledrive", false) ? R.string.sync_enabled : R.string.sync_disabled);
                findPreference ("synchronization_onedrive").setSummary (!pref.getBoolean ("enable_onedrive", false) ? R.string.sync_disabled : R.string.sync_enabled);
                break;

            case Recording:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CheckBoxPreference overlayPref = (CheckBoxPreference) findPreference ("show_recording_buttons");
                    ListPreference recordCallsPref = (ListPreference) findPreference ("record_calls");
                    // Overlay permission can be withdrawn outside the app, so the overlay checkbox
                    // is unchecked and option "3" falls back to "0".
                    if (!Settings.canDrawOverlays (getApplicationContext ())) {
                        overlayPref.setChecked (false);
                        if (recordCallsPref.getValue ().equals ("3")) {
                            recordCallsPref.setValue ("0");
                        }
                    }
                    recordCallsPref.setSummary (recordCallsPref.getEntry ());
                }
                SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences (this);

                // Filter summaries show how many numbers each JSON list holds; a null or empty
                // list shows the no-numbers text.
                String[] list = parseStringArray (pref1.getString ("ignored_numbers", ""));
                if (list != null && list.length > 0) {
                    findPreference ("excluded_numbers_filter").setSummary (getResources ().getQuantityString (R.plurals.number_of_filtered_numbers, list.length, list.length));
                }
                else {
                    findPreference ("excluded_numbers_filter").setSummary (R.string.no_numbers);
                }
                list = parseStringArray (pref1.getString ("accepted_numbers", ""));
                if (list != null && list.length > 0) {
                    findPreference ("included_numbers_filter").setSummary (getResources ().getQuantityString (R.plurals.number_of_filtered_numbers, list.length, list.length) + "\n(" + getResources ().getString (R.string.record_calls_with_nubers) + ")");
                }
                else {
                    findPreference ("included_numbers_filter").setSummary (getResources ().getString (R.string.no_numbers) + "\n(" + getResources ().getString (R.string.record_all_calls) + ")");
                }
                break;

            case Synchronization_Dropbox:
                final Preference dbPref = findPreference ("recording_file_name");
                FileNameBuilder fileNameBuilder = new FileNameBuilder ("dropbox");
                fileNameBuilder.loadSettings (SettingsActivity.this);
                // The example file name is rebuilt from the prefix settings that
                // RecordingFileNameActivity may have changed.
                dbPref.setSummary (getString(R.string.example_colon) + " " + FileNameFormatter.sanitizeFileName (fileNameBuilder.buildPreviewName (SettingsActivity.this)));
                break;

            case Synchronization_GoogleDrive:
                final Preference gdPref = findPreference ("recording_file_name");
                FileNameBuilder fileNameBuilderG = new FileNameBuilder ("googledrive");
                fileNameBuilderG.loadSettings (SettingsActivity.this);
                gdPref.setSummary (getString(R.string.example_colon) + " " + FileNameFormatter.sanitizeFileName (fileNameBuilderG.buildPreviewName (SettingsActivity.this)));
                break;

            case Synchronization_OneDrive:
                final Preference odPref = findPreference ("recording_file_name");
                FileNameBuilder fileNameBuilderO = new FileNameBuilder ("onedrive");
                fileNameBuilderO.loadSettings (SettingsActivity.this);
                odPref.setSummary (getString(R.string.example_colon) + " " + FileNameFormatter.sanitizeFileName (fileNameBuilderO.buildPreviewName (SettingsActivity.this)));
                break;
        }

        if (dropboxSync != null) {
            // Dropbox linking is checked on return; if it did not finish, the box is unchecked.
            // The object is dropped either way.
            if (!dropboxSync.finishLinking ()) {
                CheckBoxPreference enableDropboxPref = (CheckBoxPreference) findPreference ("enable_dropbox");
                enableDropboxPref.setChecked (false);
            }
            dropboxSync = null;
        }
        if (oneDriveSync != null) {
            // OneDrive sign-in is checked the same way on the first resume after it starts.
            if (!oneDriveSync.isSignedIn ()) {
                CheckBoxPreference enableOneDrivePref = (CheckBoxPreference) findPreference ("enable_onedrive");
                enableOneDrivePref.setChecked (false);
            }
            oneDriveSync = null;
        }
    }

    @Override
    protected void onStart () {
        super.onStart ();
        RecorderService.logDebug (Log.DEBUG, "SettingsActivity", "OnStart");
        FonTelApp.getAppFrom (this).isLockRequired (this);
    }

    @Override
    protected void onStop () {
        super.onStop ();
        RecorderService.logDebug (Log.DEBUG, "SettingsActivity", "OnStop");
    }

    public void showRestartDialog (final Context context) {
        // Asks whether to restart the app; Restart calls FonTelApp.restartApp, and Cancel leaves
        // the new value stored until the next start.
        AlertDialog.Builder alert = new AlertDialog.Builder (context);
        alert.setTitle (R.string.restart_app_title).setMessage (context.getResources ().getString (R.string.change_requres_restart)).setPositiveButton (R.string.restart_app,
                new DialogInterface.OnClickListener () {
                    public void onClick(DialogInterface dialog, int which) {
                        FonTelApp.restartApp (context, true);
                    }
                }
        ).setNegativeButton (R.string.cancel,
                new DialogInterface.OnClickListener () {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        ).create ().show ();
    }
}
