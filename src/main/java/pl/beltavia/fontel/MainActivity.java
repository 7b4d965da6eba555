/*
 * Shows the stored call list with search, filtering, multi-select actions, in-app playback and a
 * warnings banner, and runs the flows for permissions, first-run intro and the recording setup
 * wizard. Call rows come from RecorderService.callDatabase through an AsyncTask loader and go to
 * showCalls, which rebuilds the adapter and then lets the wizard, the protected-apps helper and
 * the intro dialog show themselves. PermissionManager and RecordingWizard each keep their step as
 * an integer code in the default SharedPreferences, so a step survives restarts and is redrawn
 * from that stored code. onResume reloads calls, shows update notes and the warnings banner, then
 * checks permissions. The static instance field points at the activity created most recently, and
 * player listeners and the wizard reach the live screen through it.
 */
package pl.beltavia.fontel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ui.LogAdapter;
import pl.beltavia.fontel.ProtocolLimits.OptionItem;
import ui.Setup;

/**
 * Listens to taps on navigation drawer items, which mostly switch the call filter, and to search
 * text changes, each of which reloads the list with the new query.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener
{
    /**
     * Assigned at the end of onCreate and cleared in onDestroy, so it is null between one
     * activity's destroy and the next one's create; static helpers and long-lived listeners read
     * it instead of holding their own reference.
     */
    public static MainActivity instance = null;
    /**
     * Static so that invalidateCallCache can mark the list outdated even when no activity exists;
     * loadCalls clears it and drops cachedCalls, onCreate ignores retained calls while it is set,
     * and onResume reloads when it is set.
     */
    private static boolean callCacheStale = false;
    private LogAdapter logAdapter = null;
    private MenuItem searchMenuItem = null;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * refreshLog returns at once while this is false, so the log list gets an adapter only when it
     * is true.
     */
    private boolean logVisible = false;
    private String[] callTypeNames;
    /**
     * Raised only while onCreateOptionsMenu expands the search view, so text events fired by that
     * expansion do not overwrite searchQuery or start a reload.
     */
    private boolean searchSilently = false;
    /**
     * Starts as an empty string and is written back to the Bundle on every save;
     * onCreateOptionsMenu calls isEmpty on it, so it has to stay non-null.
     */
    private String searchQuery = "";
    /**
     * Filter index 0 to 5; it indexes callTypeNames, feeds callTypeOfFilter and labelOfFilter, and
     * values 4 and 5 also change which selection actions show.
     */
    private int callTypeFilter = 0;
    /**
     * First visible row and its top offset, written from the Bundle in onCreate and applied by
     * showCalls.
     */
    private int listIndex;
    private int listTop;
    /**
     * Set only when restoring from a Bundle; showCalls applies the saved scroll once and clears
     * it, so later reloads do not jump back.
     */
    private boolean restoreScroll = false;
    private boolean protectedAppsShown = false; // list loads and an update's resume show it once
    /**
     * Count of checked rows; updateSelectionMode starts the action mode when it goes from 0 to
     * above 0 and ends it when it returns to 0.
     */
    private int selectedCount = 0;
    private ActionMode actionMode;
    /**
     * List carried over a configuration change; loadCalls shows it once in place of a database
     * query and then sets it to null.
     */
    private List cachedCalls = null;
    /**
     * The loader currently running, or null; loadCalls cancels it before starting another one, and
     * showCalls clears it when results arrive.
     */
    private CallListLoader loadTask = null;
    private DialogHelper progressManager;
    CallListAdapter callListAdapter = null;
    /**
     * Proximity wake lock held while playback goes through the voice-call stream; created lazily
     * by acquireWakeLock and nulled by releaseWakeLock.
     */
    private PowerManager.WakeLock wakeLock = null;
    private PermissionManager permissionManager;
    private RecordingWizard recordingWizard;
    /**
     * Callback of the latest requestCallPermission call; a newer request replaces it, and
     * onPermissionResult delivers the launcher's answer to whichever one is stored.
     */
    private PermissionCallback permissionCallback;

    /**
     * Created in a field initializer, so registration happens before the activity starts, as the
     * Activity Result API requires; every answer goes to onPermissionResult with the boxed grant
     * flag.
     */
    private ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> onPermissionResult((Boolean)result));

    /**
     * Keeps onResume from stacking a second notice dialog on each resume; the notice's button
     * handlers set it back to false.
     */
    boolean dialogShowing = false;

    AudioProcessTask processTask;

    /**
     * Offers three processing modes in a list dialog and starts an AudioProcessTask for the chosen
     * one; the player's menu callback calls it with the path being played and its title.
     */
    private void showProcessingOptions(final String sourcePath, final String targetFileName)
    {
        final List<OptionItem> options = new ArrayList<>();

        options.add(new OptionItem(AudioProcessTask.ProcessMode.AGC, getString(R.string.process_option_agc), 0));
        options.add(new OptionItem(AudioProcessTask.ProcessMode.NORMALIZE, getString(R.string.process_option_normalize), 0));
        options.add(new OptionItem(AudioProcessTask.ProcessMode.AMPLIFY, getString(R.string.process_option_amplify), 0));

        // getView only delegates, so each row uses the standard one-line layout with the
        // OptionItem's toString as its text.
        ArrayAdapter<OptionItem> adapter = new ArrayAdapter<OptionItem>(this, android.R.layout.simple_list_item_1, android.R.id.text1, options)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                return super.getView(position, convertView, parent);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The target path is built only when a row is tapped, so dismissing the dialog
                // creates no file name.
                String targetPath = RecorderService.buildFilePath("_processed.wav", true);

                // which is the tapped row, so options.get(which).action is that row's mode;
                // passing instance gives the task the activity shown at tap time.
                processTask = new AudioProcessTask(progressManager, instance, (AudioProcessTask.ProcessMode)options.get(which).action, sourcePath, targetPath, targetFileName);
                processTask.execute();
            }
        }).show();
    }

    /**
     * Deletes leftover files with the "_recording" prefix from both temp directories that
     * getTempDir returns for false and for true; playOrOpenFile writes its copies under that
     * prefix, and onCreate calls this only on a fresh start.
     */
    static void cleanRecordingFiles()
    {
        RecorderService.deleteFilesWithPrefix(RecorderService.getTempDir(false), "_recording");
        RecorderService.deleteFilesWithPrefix(RecorderService.getTempDir(true), "_recording");
    }

    /**
     * showAlertDialog calls onClosed with the tapped button's code, or with 0 when the dialog is
     * cancelled.
     */
    public interface DialogCloseListener
    {
        public void onClosed(int button);
    }

    /**
     * Runs the runtime permission flow as a small stored state machine: processPermissions reads
     * the step, shows the information or final-denied dialog, the OK button stores
     * REQUEST_PERMISSIONS and asks the system, and onRequestResult stores the next step from the
     * answer.
     */
    static class PermissionManager
    {
        private Activity activity;

        private AlertDialog.Builder builder;
        private AlertDialog dialog;

        /**
         * Both lists are rebuilt by every collectMissing call, and each permission added comes
         * with one message, so the two lists always have the same length.
         */
        List missingPermissions;
        List rationaleMessages;

        PermissionManager(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Returns true only when it appended the name, so callers add a rationale line just for
         * permissions not yet granted.
         */
        private boolean addIfMissing(List list, String name)
        {
            if (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED)
                return false;

            list.add(name);

            return true;
        }

        /**
         * Clears the field even when the dialog is not showing, so a later call never dismisses a
         * stale dialog.
         */
        private void dismissDialog()
        {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            dialog = null;
        }

        /**
         * Returns NONE below API 23, where permissions are granted at install, and also whenever
         * FonTelApp.hasRequiredPermissions() is true; otherwise it returns the stored step,
         * defaulting to SHOW_INFORMATIONS.
         */
        private static PermissionState getRequestState()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return PermissionState.NONE;

            // When everything is granted but getSystemId() is still 0, initDeviceIds runs here,
            // the same as after a successful request in onRequestResult.
            if (FonTelApp.hasRequiredPermissions())
            {
                if (FonTelApp.getSystemId() == 0)
                {
                    FonTelApp.getInstance().initDeviceIds();
                }

                return PermissionState.NONE;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());

            // fromCode maps an unknown stored code to NONE, so an unrecognised value also restarts
            // the flow with the information dialog through the next check.
            int code = prefs.getInt("permission_request_state", PermissionState.SHOW_INFORMATIONS.getCode());

            // A stored NONE still means the permissions are missing, so start again with the information
            if (PermissionState.fromCode(code) == PermissionState.NONE)
                return PermissionState.SHOW_INFORMATIONS;

            return PermissionState.fromCode(code);
        }

        /**
         * The order of these checks sets the order of the system request and of the bullet lines;
         * the call-related checks are skipped while FonTelApp.skipCallPermissionChecks is set.
         */
        private void collectMissing()
        {
            missingPermissions = new ArrayList();
            rationaleMessages = new ArrayList();

            if (addIfMissing(missingPermissions, Manifest.permission.READ_PHONE_STATE))
                rationaleMessages.add(activity.getString(R.string.read_phone_state_permission));

            if (!FonTelApp.skipCallPermissionChecks && addIfMissing(missingPermissions, Manifest.permission.PROCESS_OUTGOING_CALLS))
                rationaleMessages.add(activity.getString(R.string.process_outgoing_calls_permission));

            // READ_CALL_LOG is requested only from API 28, in addition to the skip flag.
            if (!FonTelApp.skipCallPermissionChecks && Build.VERSION.SDK_INT >= 28 && addIfMissing(missingPermissions, Manifest.permission.READ_CALL_LOG))
                rationaleMessages.add(activity.getString(R.string.read_call_log_permission));

            if (addIfMissing(missingPermissions, Manifest.permission.RECORD_AUDIO))
                rationaleMessages.add(activity.getString(R.string.record_audio_permission));

            if (addIfMissing(missingPermissions, Manifest.permission.READ_CONTACTS))
                rationaleMessages.add(activity.getString(R.string.read_contacts_permission));

            if (addIfMissing(missingPermissions, Manifest.permission.WRITE_CONTACTS))
                rationaleMessages.add(activity.getString(R.string.write_contacts_permission));
        }

        /**
         * Returns false only for NONE, meaning nothing is pending; onResume shows its notices only
         * in that case.
         */
        private boolean processPermissions()
        {
            PermissionState reqState = getRequestState();

            RecorderService.logWarning(1, "MainActivity", "processPermissions: " + reqState.getCode());

            switch (reqState)
            {
                case NONE:
                    return false;

                case SHOW_INFORMATIONS:
                    showInformation();
                    break;

                case SHOW_INFORMATIONS_2:
                    showFinalDenied();
                    break;
            }

            // A stored REQUEST_PERMISSIONS matches no case, so while the system request is pending
            // nothing new is shown and true is still returned.
            return true;
        }

        /**
         * Drops the dialog when the activity pauses; the next onResume calls processPermissions
         * again and redraws the step from the stored state.
         */
        private void onPause()
        {
            dismissDialog();
        }

        /**
         * Collects again right before asking, so permissions granted in the meantime are left out;
         * if nothing is missing no request is made and the stored state stays REQUEST_PERMISSIONS.
         */
        private void requestMissing()
        {
            dismissDialog();

            collectMissing();

            if (missingPermissions.size() > 0)
            {
                // Request code 1 is what onRequestPermissionsResult uses to route the answer back
                // to onRequestResult.
                ActivityCompat.requestPermissions(activity, (String[])missingPermissions.toArray(new String[missingPermissions.size()]), 1);
            }
        }

        /**
         * apply writes to disk asynchronously, but the shared in-memory preferences see the new
         * code at once, so getRequestState right afterwards reads it.
         */
        private static void saveRequestState(PermissionState reqState)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("permission_request_state", reqState.getCode());
            editor.apply();
        }

        /**
         * With two permissions missing, the message is the info text, a colon, a blank line, then
         * " - first,", a line break and " - second". If nothing is missing no dialog appears and
         * the stored step is left as it is.
         */
        private void showInformation()
        {
            dismissDialog();

            collectMissing();

            if (missingPermissions.size() > 0)
            {
                String messages = activity.getString(R.string.request_permissions_info) + ": \n\n - " + rationaleMessages.get(0);

                for (int i = 1; i < rationaleMessages.size(); i++)
                    messages += ",\n - " + rationaleMessages.get(i);

                builder = new AlertDialog.Builder(activity);

                dialog = builder.setMessage(messages).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        saveRequestState(PermissionState.REQUEST_PERMISSIONS);
                        requestMissing();
                    }
                }).setCancelable(false).create();

                // The dialog cannot be cancelled, so OK is the only way on, and it stores
                // REQUEST_PERMISSIONS before the system request starts.
                dialog.show();
            }
        }

        /**
         * Shown after a refusal with no rationale; its only button opens the app's system details
         * screen and finishes this activity, and on return getRequestState reports NONE if the
         * permissions were granted there.
         */
        private void showFinalDenied()
        {
            dismissDialog();

            builder = new AlertDialog.Builder(activity);

            dialog = builder.setMessage(R.string.request_permissions_final).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // ACTION_APPLICATION_DETAILS_SETTINGS expects a "package:" URI naming the app.
                    Uri uri = Uri.parse("package:" + activity.getPackageName());

                    intent.setData(uri);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }).setCancelable(false).create();

            dialog.show();
        }

        /**
         * Stops at the first refused permission other than WRITE_CONTACTS, which may be refused
         * without effect. If the system would still show a rationale the information dialog comes
         * back, otherwise the final dialog; both paths return false. With an empty result array
         * the loop does not run and the method reports success.
         */
        boolean onRequestResult(int requestCode, String[] permissions, int[]
                grantResults)
        {
            for (int i = 0; i < grantResults.length; i++)
            {
                if (!permissions[i].equals(Manifest.permission.WRITE_CONTACTS) && grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]))
                    {
                        saveRequestState(PermissionState.SHOW_INFORMATIONS);
                        showInformation();
                    }
                    else
                    {
                        saveRequestState(PermissionState.SHOW_INFORMATIONS_2);
                        showFinalDenied();
                    }

                    // Returning false makes onRequestPermissionsResult skip the wizard step until
                    // permissions are complete.
                    return false;
                }
            }

            if (FonTelApp.getSystemId() == 0)
            {
                FonTelApp.getInstance().initDeviceIds();
            }

            // Storing NONE resets the flow; getRequestState still turns a stored NONE into
            // SHOW_INFORMATIONS if permissions are later revoked.
            saveRequestState(PermissionState.NONE);

            return true;
        }

        /**
         * The codes are what gets written under "permission_request_state", so changing a number
         * changes how values already stored are read.
         */
        enum PermissionState
        {
            NONE(1), SHOW_INFORMATIONS(2), SHOW_INFORMATIONS_2(3), REQUEST_PERMISSIONS(4);

            private final int code;

            PermissionState(int code)
            {
                this.code = code;
            }

            /**
             * Linear lookup over the four constants; any code not listed gives NONE.
             */
            public static PermissionState fromCode(int code)
            {
                for (PermissionState ws : PermissionState.values())
                {
                    if (ws.getCode() == code)
                        return ws;
                }
                return NONE;
            }

            public int getCode()
            {
                return code;
            }
        }
    }

    /**
     * Drives a one-time intro through the "intro_message_show" flag: onResume sets it on first
     * run, showIntro shows the dialog while it is true, and the OK button clears it.
     */
    static abstract class IntroMessage
    {
        public static void setIntroShown(boolean intro)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("intro_message_show", intro);
            editor.apply();
        }

        /**
         * The checkboxes form a chain: checking one enables the next and makes itself unclickable,
         * so they must be ticked in order and cannot be unticked, and the last box in the chain
         * enables OK. Cancel finishes the activity but leaves the flag set, so the intro comes
         * back next time.
         */
        public static void showIntro(final Activity activity)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
            boolean show = prefs.getBoolean("intro_message_show", false);

            if (!show)
                return;

            final View introLayout = View.inflate(activity, R.layout.intro_message, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.intro_message_title);
            builder.setView(introLayout).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    setIntroShown(false);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    activity.finish();
                }
            });

            final AlertDialog dialog = builder.create();

            final CheckBox checkBox1 = introLayout.findViewById(R.id.checkBox1);
            final CheckBox checkBox2 = introLayout.findViewById(R.id.checkBox2);
            final CheckBox checkBox3 = introLayout.findViewById(R.id.checkBox3);
            final CheckBox checkBox4 = introLayout.findViewById(R.id.checkBox4);

            // When the call permission checks are not skipped, checkBox4 is hidden and checkBox3
            // becomes the last box in the chain.
            if (!FonTelApp.skipCallPermissionChecks)
                checkBox4.setVisibility(View.GONE);

            checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    checkBox2.setEnabled(isChecked);
                    checkBox1.setClickable(!isChecked);
                }
            });

            checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    checkBox3.setEnabled(isChecked);
                    checkBox2.setClickable(!isChecked);
                }
            });

            checkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Picks the next link from the same flag that hid checkBox4, so the chain
                    // always ends on a visible box.
                    if (FonTelApp.skipCallPermissionChecks)
                    {
                        checkBox4.setEnabled(isChecked);
                    }
                    else
                    {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                    }

                    checkBox3.setClickable(!isChecked);
                }
            });

            checkBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                    checkBox4.setClickable(!isChecked);
                }
            });

            dialog.show();
            // AlertDialog creates its buttons during show, so getButton works only after it; OK
            // then stays disabled until the chain is completed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Carries the call list and the player state across a configuration change, from
     * onRetainCustomNonConfigurationInstance to getLastCustomNonConfigurationInstance in onCreate.
     */
    class SavedState
    {
        public List calls = null;
        public EncoderState playerState = null;
    }

    /**
     * Leads the user through test calls to find an audio source that records. The step lives under
     * "wizard_state" and every transition is stored before the UI changes, so showCurrentStep can
     * redraw the right dialog or snackbar after a restart. Several buttons only store the next
     * step; that step appears the next time showCurrentStep runs.
     */
    static class RecordingWizard
    {
        /**
         * The codes are stored under "wizard_state" and "wizard_state_back", so the numbers must
         * stay stable.
         */
        public static enum WizardState
        {
            NONE(1),
            SHOW_INVITATION(2),
            SHOW_INSTRUCTIONS(3),
            WAIT_FOR_CALL(4),
            RECORD_FAILED(5),
            ASK_IF_LISTEN(6),
            WAIT_FOR_LISTEN(7),
            ASK_IF_RECORDING_OK(8),
            ASK_IF_TRY_AGAIN(9),
            FINISH(10),
            ASK_IF_CANCEL(11);

            private final int code;

            WizardState(int code)
            {
                this.code = code;
            }

            public static WizardState fromCode(int code)
            {
                for (WizardState ws : WizardState.values())
                {
                    if (ws.getCode() == code)
                        return ws;
                }
                return NONE;
            }

            public int getCode()
            {
                return code;
            }
        }

        /**
         * Called by completeWizard; the activity's callback uses it to refresh the menu and
         * possibly request a trial key.
         */
        interface WizardCallback
        {
            void onCompleted();
        }

        private MainActivity activity;
        private AlertDialog.Builder dialogBuilder;
        private AlertDialog dialog;
        private WizardCallback callback;
        private DialogHelper progressManager;

        /**
         * The activity reference is used for every dialog, the snackbar views and callListAdapter.
         */
        RecordingWizard(MainActivity activity, DialogHelper progressManager, WizardCallback callback)
        {
            this.activity = activity;
            this.progressManager = progressManager;
            this.callback = callback;
        }

        /**
         * Reads "audio_source" with "0" as the fallback and turns it into a title through
         * SettingsActivity.audioSourceTitle; a non-numeric stored string makes parseInt throw.
         */
        private String getAudioSourceName()
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());

            int source = Integer.parseInt(prefs.getString("audio_source", Integer.toString(0)));

            return SettingsActivity.audioSourceTitle(source);
        }

        /**
         * With nothing stored, the wizard starts at SHOW_INVITATION only when FonTelApp reports
         * FirstRun, otherwise it stays at NONE.
         */
        private static WizardState getState()
        {
            WizardState defaultValue = FonTelApp.getVersionState() == FonTelApp.VersionState.FirstRun ? WizardState.SHOW_INVITATION : WizardState.NONE;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());

            return WizardState.fromCode(prefs.getInt("wizard_state", defaultValue.getCode()));
        }

        /**
         * onCreate locks the drawer while this is true, and completeWizard unlocks it.
         */
        public static boolean isActive()
        {
            return getState() != RecordingWizard.WizardState.NONE;
        }

        /**
         * OK moves the audio source one step on and returns to the instructions, or to
         * ASK_IF_TRY_AGAIN once the cycle wraps; Cancel asks for confirmation and remembers
         * RECORD_FAILED as the step to return to; Repeat waits for another call with the same
         * source.
         */
        private void showRecordFailedDialog()
        {
            hideSnackbar();
            dismissDialog();

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.wizard_record_failed_title).setMessage(R.string.wizard_record_failed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Neither branch shows a dialog here; the stored step appears the next time
                    // showCurrentStep runs.
                    if (toggleAudioSource(false))
                        saveState(WizardState.ASK_IF_TRY_AGAIN);
                    else
                        saveState(WizardState.SHOW_INSTRUCTIONS);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    abortWizard(WizardState.RECORD_FAILED);
                }
            }).setNeutralButton(R.string.wizard_repeat_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The step is stored before the snackbar appears, so a restart during the wait
                    // brings back the waiting state.
                    saveState(WizardState.WAIT_FOR_CALL);
                    showWaitForCall();
                }
            }).setCancelable(false);

            dialog = dialogBuilder.create();
            dialog.show();
        }

        /**
         * Starts over at the invitation; it does not lock the drawer, which onCreate does once
         * isActive reports true.
         */
        public static void resetWizard()
        {
            saveState(WizardState.SHOW_INVITATION);
        }

        /**
         * Every write goes through apply, and getState reads the same preferences, so a following
         * getState sees the new step.
         */
        private static void saveState(WizardState newState)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("wizard_state", newState.getCode());
            editor.apply();
        }

        /**
         * Opens the dialer without a number once CALL_PHONE is granted; on refusal the callback
         * passes itself to UiActions.register.
         */
        private void startDialing()
        {
            MainActivity.instance.requestCallPermission(new MainActivity.PermissionCallback()
            {
                @Override
                public void onGranted()
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL);

                    activity.startActivity(intent);
                }

                @Override
                public void onDenied()
                {
                    UiActions.register(this);
                }
            });
        }

        /**
         * Shows the instructions with the current audio source name filled in. If the list has
         * rows and the first one has a number, a neutral button with that number calls it
         * directly. OK and the number button both store WAIT_FOR_CALL and show the waiting
         * snackbar before the call starts, so the step is saved before the user leaves the app.
         */
        private void showInstructions()
        {
            String phoneNumber = null;
            List callList;
            String audioSourceName;

            // callListAdapter is null until the first load finishes, in which case no number
            // button is offered.
            if (activity.callListAdapter != null)
            {
                callList = activity.callListAdapter.getCalls();

                if (callList.size() > 0)
                {
                    String ani = ((TreeNode)callList.get(0)).number;

                    if (!ani.isEmpty())
                        phoneNumber = ani;
                }
            }

            audioSourceName = getAudioSourceName();

            dismissDialog();

            dialogBuilder = new AlertDialog.Builder(activity);
            // The format string takes the source name as its only argument.
            dialogBuilder.setTitle(R.string.wizard_show_instruction_title).setMessage(String.format(activity.getString(R.string.wizard_show_instruction), audioSourceName)).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // showWaitForCall keeps the cancel snackbar visible while the dialer
                            // is open.
                            saveState(WizardState.WAIT_FOR_CALL);
                            showWaitForCall();
                            startDialing();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    abortWizard(WizardState.SHOW_INSTRUCTIONS);
                }
            }).setCancelable(false);

            // The listener needs an effectively final copy of the number.
            final String neutralNumber = phoneNumber;

            if (phoneNumber != null)
            {
                dialogBuilder.setNeutralButton(neutralNumber, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        saveState(WizardState.WAIT_FOR_CALL);
                        showWaitForCall();
                        startCall(neutralNumber);
                    }
                });
            }

            dialog = dialogBuilder.create();

            if (phoneNumber != null)
            {
                final AlertDialog tmpDialog = dialog;

                // The neutral button exists only after show, so the call icon is added in the show
                // listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        Button neutralButton = tmpDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                        neutralButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_communication_call_green, 0, 0, 0);
                    }
                });
            }

            dialog.show();
        }

        /**
         * Next stores SHOW_INSTRUCTIONS and resets the audio source to the platform default before
         * the first attempt; Cancel asks for confirmation with SHOW_INVITATION as the step to
         * return to.
         */
        private void showInvitationDialog()
        {
            dismissDialog();

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.configuration_wizard).setMessage(R.string.wizard_invitation).setPositiveButton(R.string.wizard_next_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    saveState(WizardState.SHOW_INSTRUCTIONS);

                    // Set default audio source for this wizard
                    toggleAudioSource(true);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    abortWizard(WizardState.SHOW_INVITATION);
                }
            }).setCancelable(false);

            dialog = dialogBuilder.create();
            dialog.show();
        }

        /**
         * Uses a layout inside the activity, not a timed snackbar, so it stays visible until
         * hideSnackbar hides it; the action text is upper-cased.
         */
        private void showSnackbar(String message, String buttonText, android.view.View.OnClickListener listener)
        {
            RelativeLayout layout = activity.findViewById(R.id.snackbarLayout);
            TextView msgText = layout.findViewById(R.id.snackbarText);
            TextView actText = layout.findViewById(R.id.snackbarAction);

            msgText.setText(message);
            actText.setText(buttonText.toUpperCase());
            actText.setOnClickListener(listener);

            layout.setVisibility(View.VISIBLE);
        }

        /**
         * NONE matches no case and shows nothing. WAIT_FOR_CALL draws both the waiting snackbar
         * and the instructions again, so after returning from a call the user can start another
         * one.
         */
        private void showCurrentStep()
        {
            WizardState state = getState();

            RecorderService.logWarning(1, "RecordingParamWizard", "showWizard: " + state.getCode());

            switch (state)
            {
                case SHOW_INVITATION:
                    showInvitationDialog();
                    break;
                case SHOW_INSTRUCTIONS:
                    showInstructions();
                    break;
                case WAIT_FOR_CALL:
                    showWaitForCall();
                    showInstructions();
                    break;
                case RECORD_FAILED:
                    showRecordFailedDialog();
                    break;
                case ASK_IF_LISTEN:
                    showAskIfListen();
                    break;
                case WAIT_FOR_LISTEN:
                    showWaitForListen();
                    break;
                case ASK_IF_RECORDING_OK:
                    showAskIfRecordingOk();
                    break;
                case ASK_IF_TRY_AGAIN:
                    showAskIfTryAgain();
                    break;
                case FINISH:
                    finishWizard();
                    break;
                case ASK_IF_CANCEL:
                    showCancelDialog();
                    break;
            }
        }

        /**
         * Guards against a null activity before unlocking.
         */
        private void unlockDrawer()
        {
            if (activity != null)
                activity.setDrawerLocked(false);
        }

        /**
         * Cancel goes through abortWizard and remembers WAIT_FOR_CALL as the step to return to.
         */
        private void showWaitForCall()
        {
            showSnackbar(activity.getString(R.string.wizard_wait_for_call), activity.getResources().getString(R.string.cancel), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    abortWizard(WizardState.WAIT_FOR_CALL);
                }
            });
        }

        /**
         * The snackbar button works like finishing playback: onRecordingPlayed moves to
         * ASK_IF_RECORDING_OK.
         */
        private void showWaitForListen()
        {
            showSnackbar(activity.getString(R.string.wizard_wait_for_listen), activity.getString(R.string.wizard_call_played_button), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onRecordingPlayed();
                }
            });
        }

        /**
         * Reads the step saved by abortWizard, defaulting to the invitation. Finish ends the
         * wizard; Return stores that step again and redraws it.
         */
        private void showCancelDialog()
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
            // Read once when the dialog is built, so Return restores the step that was stored at
            // that moment.
            final int backState = prefs.getInt("wizard_state_back", RecordingWizard.WizardState.SHOW_INVITATION.getCode());

            dialogBuilder = new AlertDialog.Builder(activity).setTitle(R.string.wizard_ask_if_cancel_title).setMessage(R.string.wizard_ask_if_cancel).setPositiveButton(R.string.finish, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            hideSnackbar();
                            completeWizard();
                        }
                    }).setCancelable(false);

            dialogBuilder.setNegativeButton(R.string.wizard_return_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // fromCode turns an unknown stored code into NONE, in which case
                    // showCurrentStep shows nothing.
                    saveState(RecordingWizard.WizardState.fromCode(backState));
                    showCurrentStep();
                }
            });

            dialog = dialogBuilder.create();
            dialog.show();
        }

        /**
         * Checks the newest call in the list, taken from index 0, before offering playback. A row
         * in state 4 gets its own message and sends the user back to the instructions. An empty
         * file name or a fileSize under 50 counts as a failed recording. With an empty list
         * these checks are skipped and the listen prompt opens directly.
         */
        private void showAskIfListen()
        {
            hideSnackbar();

            TreeNode selected = null;
            List callList = activity.callListAdapter.getCalls();

            if (callList.size() > 0)
            {
                selected = (TreeNode)callList.get(0);

                if (selected.callType == 4)
                {
                    dismissDialog();

                    dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setTitle(R.string.wizard_ask_if_listen_no_recording_title).setMessage(R.string.wizard_ask_if_listen_no_recording).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            saveState(WizardState.SHOW_INSTRUCTIONS);
                            showInstructions();
                        }
                    }).setCancelable(false);

                    dialog = dialogBuilder.create();
                    dialog.show();
                    return;
                }

                // The threshold of 50 bytes decides
                // between the failure dialog and playback.
                if (selected.fileName.isEmpty() || selected.fileSize < 50)
                {
                    // The failure step is stored before its dialog appears, so a restart reopens
                    // the same dialog.
                    saveState(WizardState.RECORD_FAILED);
                    showRecordFailedDialog();
                    return;
                }
            }

            // Reached for a usable recording or for an empty list; finalSelected is then the first
            // row or null.
            dismissDialog();

            final TreeNode finalSelected = selected;

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.wizard_ask_if_listen_title).setMessage(R.string.wizard_ask_if_listen).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // WAIT_FOR_LISTEN is stored before playback starts, so closing, pausing or
                    // finishing the player moves the wizard on through onRecordingPlayed.
                    saveState(WizardState.WAIT_FOR_LISTEN);
                    showWaitForListen();
                    activity.callListAdapter.playRecord(finalSelected);
                }
            }).setCancelable(false);

            dialog = dialogBuilder.create();
            dialog.show();
        }

        /**
         * Yes clears all warnings and ends the wizard; No moves the audio source on like the
         * failure dialog; Repeat goes back to the instructions with the same source.
         */
        private void showAskIfRecordingOk()
        {
            dismissDialog();

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.wizard_ask_if_recording_ok_title).setMessage(R.string.wizard_ask_if_recording_ok).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Warnings are cleared before the banner is refreshed, so the banner hides at
                    // once.
                    RecorderService.logDatabase.clearWarnings();
                    activity.updateWarningBanner();

                    saveState(WizardState.FINISH);
                    finishWizard();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The wrapped-round case goes to ASK_IF_TRY_AGAIN; any other source is tried
                    // next through the instructions.
                    if (toggleAudioSource(false))
                        saveState(WizardState.ASK_IF_TRY_AGAIN);
                    else
                        saveState(WizardState.SHOW_INSTRUCTIONS); // skip 'AskIfTryAgain' state
                }
            }).setNeutralButton(R.string.wizard_repeat_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    saveState(WizardState.SHOW_INSTRUCTIONS);
                    showInstructions();
                }
            }).setCancelable(false);

            dialog = dialogBuilder.create();
            dialog.show();
        }

        /**
         * When reached through toggleAudioSource returning true, the default source has already
         * been written. Try again writes the default once more and starts a new round at the
         * instructions; Finish ends the wizard with the source left as it is.
         */
        private void showAskIfTryAgain()
        {
            dismissDialog();

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.wizard_ask_if_try_again_title).setMessage(R.string.wizard_ask_if_try_again).setPositiveButton(R.string.wizard_try_again_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The source is reset before the step is stored, and the restart of
                    // RecorderService happens inside the toggle.
                    toggleAudioSource(true);
                    saveState(WizardState.SHOW_INSTRUCTIONS);
                }
            }).setNegativeButton(R.string.finish, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    completeWizard();
                }
            }).setCancelable(false);

            dialog = dialogBuilder.create();
            dialog.show();
        }

        /**
         * Static so code outside the activity can report the end of a call; it acts only while the
         * wizard waits for one, choosing ASK_IF_LISTEN when ok is true and RECORD_FAILED
         * otherwise.
         */
        public static void onCallEnded(final Context context, final boolean ok)
        {
            if (getState() == RecordingWizard.WizardState.WAIT_FOR_CALL)
            {
                saveState(ok ? WizardState.ASK_IF_LISTEN : WizardState.RECORD_FAILED);
                // The app is restarted so the new step is drawn by a fresh activity through
                // showCurrentStep.
                FonTelApp.restartApp(context, false);
            }
        }

        /**
         * ACTION_CALL places the call without the dialer's confirmation, which is why CALL_PHONE
         * is requested first through requestCallPermission.
         */
        private void startCall(final String phoneNumber)
        {
            MainActivity.instance.requestCallPermission(new MainActivity.PermissionCallback()
            {
                @Override
                public void onGranted()
                {
                    Intent intent = new Intent(Intent.ACTION_CALL);

                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    activity.startActivity(intent);
                }

                @Override
                public void onDenied()
                {
                    UiActions.register(this);
                }
            });
        }

        /**
         * Stores ASK_IF_CANCEL and the step to return to in two separate writes, then asks; since
         * both are stored, the cancel question comes back after a restart.
         */
        private void abortWizard(WizardState backState)
        {
            saveState(WizardState.ASK_IF_CANCEL);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            // Saved under "wizard_state_back", which showCancelDialog reads for its Return button.
            editor.putInt("wizard_state_back", backState.getCode());
            editor.apply();

            showCancelDialog();
        }

        /**
         * Moves the "audio_source" setting one step along a fixed cycle, or back to the platform
         * default when defaultSource is true. The default is 6 when RecorderService.isAndroidQ()
         * is true, 4 from API 23, and 0 below that. With default 4 the cycle is 4 -> 0 -> 1 -> 6
         * -> 7 -> 4. With default 0 it is 0 -> 4 -> 1 -> 6 -> 7 -> 0. With default 6 it is 6 -> 4
         * -> 0 -> 1 -> 6, so 7 is never reached from inside that cycle. Returns true when the round
         * ends (leaving 7, or 1 with default 6), meaning every source has been tried. A stored value outside 0, 1,
         * 4, 6 and 7 is written back unchanged. A non-numeric stored string makes parseInt throw.
         */
        private boolean toggleAudioSource(boolean defaultSource)
        {
            int def = RecorderService.isAndroidQ() ? 6 : (Build.VERSION.SDK_INT >= 23 ? 4 : 0);
            boolean roundEnded = false;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
            int source = Integer.parseInt(prefs.getString("audio_source", Integer.toString(def)));
            int newSource = source;

            if (defaultSource)
            {
                newSource = def;
            }
            else
            {
                switch (source)
                {
                    case 0: // == MediaRecorder.AudioSource.DEFAULT
                        newSource = (def != 0) ? 1 : 4;
                        break;
                    case 1: // == MediaRecorder.AudioSource.MIC
                        roundEnded = (def == 6);
                        newSource = 6;
                        break;
                    case 4: // == MediaRecorder.AudioSource.VOICE_CALL
                        newSource = (def != 0) ? 0 : 1;
                        break;
                    case 6: // == MediaRecorder.AudioSource.VOICE_RECOGNITION
                        newSource = (def != 6) ? 7 : 4;
                        break;
                    case 7: // == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        roundEnded = true;
                        newSource = def;
                        break;
                }
            }

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("audio_source", Integer.toString(newSource));
            editor.apply();
            // The recording service is restarted after every write, including when the value did
            // not change.
            RecorderService.restartService(activity);

            return roundEnded;
        }

        /**
         * Hides the whole snackbar layout; showSnackbar makes it visible again.
         */
        private void hideSnackbar()
        {
            activity.findViewById(R.id.snackbarLayout).setVisibility(View.GONE);
        }

        /**
         * Used where the wizard ends outside a dialog button, so it also hides the snackbar and
         * closes any open dialog before completing.
         */
        private void finishWizard()
        {
            hideSnackbar();
            dismissDialog();
            completeWizard();
        }

        /**
         * Stores NONE, so isActive turns false and showCurrentStep shows nothing from then on; the
         * drawer is unlocked and the callback runs.
         */
        private void completeWizard()
        {
            saveState(RecordingWizard.WizardState.NONE);

            unlockDrawer();

            if (callback != null)
                callback.onCompleted();  // Update menu
        }

        /**
         * The guard makes it a no-op outside WAIT_FOR_LISTEN, which lets the player call it on
         * every stop, close, pause or menu tap.
         */
        public void onRecordingPlayed()
        {
            if (getState() != RecordingWizard.WizardState.WAIT_FOR_LISTEN)
                return;

            hideSnackbar();
            saveState(RecordingWizard.WizardState.ASK_IF_RECORDING_OK);
            showAskIfRecordingOk();
        }

        /**
         * Called from onDestroy so no wizard dialog stays attached to a destroyed activity.
         */
        public void dismissDialog()
        {
            if (dialog != null)
                dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Result of requestCallPermission: onGranted can run right away when already granted, or later
     * through onPermissionResult.
     */
    interface PermissionCallback
    {
        void onGranted();

        void onDenied();
    }

    /**
     * filterType has to be a valid index into callTypeNames; the reload shows a progress dialog
     * unless the app is quiet.
     */
    private void setCallTypeFilter(int filterType)
    {
        callTypeFilter = filterType;
        setTitle(callTypeNames[filterType]);

        loadCalls(true);
    }

    /**
     * Maps filters 1, 2 and 3 to call types 2, 1 and 4, and every other filter to -1, which goes
     * to searchCalls as the call type. For example, filter 3 searches call type 4.
     */
    private static int callTypeOfFilter(int filterType)
    {
        int result = -1;

        switch (filterType)
        {
            case 1:
                result = 2;
                break;
            case 2:
                result = 1;
                break;
            case 3:
                result = 4;
                break;
        }

        return result;
    }

    /**
     * Maps filter 4 to label 1 and filter 5 to label 2, every other filter to -1; the same labels
     * 1 and 2 are what the mark and hide actions pass to applyToSelected.
     */
    private static int labelOfFilter(int filterType)
    {
        int result = -1;

        switch (filterType)
        {
            case 4:
                result = 1;
                break;
            case 5:
                result = 2;
                break;
        }

        return result;
    }

    /**
     * Hands rotation back to the sensor after lockOrientation; a null context casts to null and
     * returns.
     */
    public static void unlockOrientation(Context context)
    {
        Activity activity = (Activity)context;

        if (activity == null)
            return;

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Only raises the flag; the list is rebuilt on the next loadCalls or onResume.
     */
    public static void invalidateCallCache()
    {
        MainActivity.callCacheStale = true;
    }

    /**
     * With no pending callback the answer is dropped; the callback is not cleared, so it also gets
     * later results.
     */
    private void onPermissionResult(Boolean isGranted)
    {
        if (permissionCallback != null)
        {
            if (isGranted)
                permissionCallback.onGranted();
            else
                permissionCallback.onDenied();
        }
    }

    /**
     * Runs the database search in doInBackground and hands the rows to showCalls in onPostExecute
     * on the UI thread; a progress dialog is shown only when the constructor got showProgress.
     */
    private class CallListLoader extends AsyncTask
    {
        MainActivity activity;
        DialogHelper progressCallback;
        int callType;
        String searchQuery;
        List result;

        /**
         * progressCallback stays null without showProgress, so no dialog is shown and showResult
         * never drops the result.
         */
        CallListLoader(DialogHelper callback, MainActivity activity, boolean showProgress, int callType, String searchQuery)
        {
            this.activity = activity;
            this.callType = callType;
            this.searchQuery = searchQuery;
            if (showProgress)
                this.progressCallback = callback;
        }

        /**
         * A cancelled AsyncTask does not get onPostExecute, so a cancelled load never replaces the
         * list; the progress dialog is closed here.
         */
        public void cancelLoad()
        {
            cancel(true);
            if (progressCallback != null)
                progressCallback.dismissDialog();
        }

        /**
         * Runs on the worker thread. With a non-empty query, contact numbers matching it are
         * looked up first and passed to searchCalls together with the query and the task itself.
         */
        protected Void loadInBackground(Void... arg)
        {
            List matchedContacts = null;

            if (searchQuery != null && !searchQuery.isEmpty())
                matchedContacts = ContactInfo.getContactNumbers(activity, searchQuery, false);

            // The filter index is turned into a call type and a label; -1 for either one is passed
            // through unchanged.
            result = RecorderService.callDatabase.searchCalls(callTypeOfFilter(callType), labelOfFilter(callType), searchQuery, matchedContacts, this);

            return null;
        }

        protected void showResult(Void arg)
        {
            super.onPostExecute(arg);

            // With a progress dialog in use, a false result from dismissIfAlive drops the rows and
            // leaves the current list in place.
            if (progressCallback != null && !progressCallback.dismissIfAlive())
                return;

            activity.showCalls(result);
        }

        /**
         * Runs on the UI thread before the background work, so the dialog is up before the query
         * starts.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (progressCallback != null)
            {
                // The dialog cannot be cancelled by the user; it is closed by showResult or
                // cancelLoad through progressCallback.
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.please_wait);
                dialog.setMessage(activity.getString(R.string.retrieving_call_list));
                dialog.show();
                progressCallback.setDialog(dialog);
            }
        }

        /**
         * Raw AsyncTask types: the background method returns Void, and the rows travel in the
         * result field.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadInBackground();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showResult((Void)result);
        }
    }

    /**
     * Builds a new adapter for every load and binds the click listeners again. Afterwards the
     * wizard step, the protected-apps dialog (once per activity instance) and the intro follow, so
     * all three wait for a list load.
     */
    private void showCalls(List calls)
    {
        loadTask = null;

        // The label filter goes to the adapter as well as to the database query.
        callListAdapter = new CallListAdapter(progressManager, this, calls, labelOfFilter(callTypeFilter));

        ListView listView = findViewById(R.id.CallListView);

        listView.setAdapter(callListAdapter);

        // The saved scroll is applied only to the first list after a restore.
        if (restoreScroll)
        {
            listView.setSelectionFromTop(listIndex, listTop);
            restoreScroll = false;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                callListAdapter.onRowClick(position);
            }
        });

        // Returning true consumes the long press so it does not also count as a click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                callListAdapter.toggleSelection(position);
                return true;
            }
        });

        // Counts and free space are refreshed on every load, including from the cached list.
        updateCounts(calls);

        if (FonTelApp.hasRequiredPermissions())
            recordingWizard.showCurrentStep();

        // The flag is set whether or not the dialog was shown now, and onResume checks it too, so
        // the dialog appears at most once per activity instance.
        if (!protectedAppsShown)
            ProtectedAppsHelper.showProtectedAppsDialog(this);
        protectedAppsShown = true;

        IntroMessage.showIntro(this);
    }

    /**
     * Message comes from a resource id; the single button carries positiveLabel.
     */
    public static void showAlert(final Context context, final String title, final int messageId, final int iconId, final int positiveLabel, final DialogCloseListener listener)
    {
        showAlertDialog(context, title, null, messageId, iconId, positiveLabel, listener);
    }

    public static void showMessage(Context context, String title, String text, int iconId)
    {
        showMessageDialog(context, title, text, iconId, R.string.ok, null);
    }

    /**
     * text wins over messageId when both are given. The only button is set as the negative button,
     * so its tap reports DialogInterface.BUTTON_NEGATIVE (-2), while cancelling reports 0; callers
     * tell the two apart by checking for 0.
     */
    public static void showAlertDialog(Context context, String title, String text, int messageId, int iconId, int positiveButtonText, final DialogCloseListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null)
            builder.setTitle(title);

        // showMessageDialog passes messageId 0 and a text, so it always takes the text branch.
        if (text != null)
            builder.setMessage(text);
        else
            builder.setMessage(messageId);

        if (iconId != 0)
            builder.setIcon(iconId);

        // The button is dismissed after the listener runs, so the listener can open another screen
        // first.
        builder.setNegativeButton(positiveButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                    listener.onClosed(which);

                dialog.dismiss();
            }
        });

        // Back or an outside tap cancels the dialog, which reaches the listener as button 0.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {

                if (listener != null)
                    listener.onClosed(0);
            }
        });

        builder.create();
        builder.show();
    }

    static public void showMessageDialog(Context context, String title, String text, int iconId, int positiveButtonText, final DialogCloseListener listener)
    {
        showAlertDialog(context, title, text, 0, iconId, positiveButtonText, listener);
    }

    /**
     * Rows whose isRoot() is true are not counted, so the number shown covers only the other rows.
     */
    public void updateCounts(List calls)
    {
        int callsCount = 0;

        for (Object obj : calls)
        {
            TreeNode node = (TreeNode)obj;

            if (!node.isRoot())
                callsCount++;
        }

        ((TextView)findViewById(R.id.callsCountText)).setText(Integer.toString(callsCount));
        ((TextView)findViewById(R.id.archiveStatusText)).setText(Integer.toString(CallDatabase.getFreeMb()) + " MB " + getResources().getString(R.string.free_space));
    }

    /**
     * In order: nothing happens without a database or while finishing; quiet mode suppresses the
     * progress dialog; the stale flag drops the cache; any running load is cancelled; then either
     * the cached list is shown at once or a new loader starts.
     */
    public void loadCalls(boolean showProgress)
    {
        if (RecorderService.callDatabase == null || isFinishing())
            return;

        // isQuiet() overrides the caller's request for a progress dialog.
        if (FonTelApp.getAppFrom(this).isQuiet())
            showProgress = false;

        if (MainActivity.callCacheStale)
        {
            cachedCalls = null;
            MainActivity.callCacheStale = false;
        }

        if (loadTask != null)
        {
            loadTask.cancelLoad();
            loadTask = null;
        }

        // The cache is used once and then cleared, so the next call queries the database.
        if (cachedCalls != null)
        {
            showCalls(cachedCalls);
            cachedCalls = null;
        }
        else
        {
            // The thread pool executor lets the load run in parallel, since plain execute() puts
            // AsyncTasks on one serial queue.
            loadTask = new CallListLoader(progressManager, this, showProgress, callTypeFilter, searchQuery);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Rebuilds the log adapter from getLogs(400, true) each time; appendLogEntry adds to that
     * adapter later.
     */
    void refreshLog()
    {
        if (!logVisible)
            return;

        if (RecorderService.logDatabase == null)
            return;

        List list = RecorderService.logDatabase.getLogs(400, true);

        logAdapter = new LogAdapter(this, list);
        ListView listView = findViewById(R.id.LogListView);

        listView.setAdapter(logAdapter);
    }

    /**
     * beforeSelectedCount is the count before the latest change; the action mode starts only on a
     * change from 0 to a positive count, and its title shows the count.
     */
    public void updateSelectionMode(int beforeSelectedCount)
    {
        if (beforeSelectedCount == 0 && selectedCount > 0)
            actionMode = startSupportActionMode(new SelectionActionCallback());

        // At zero the mode is finished and dropped, and its destroy callback then clears the row
        // flags.
        if (selectedCount > 0)
            actionMode.setTitle(Integer.toString(selectedCount));
        else
        {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Acts on the checked rows; each action clears the selection afterwards, which ends the action
     * mode.
     */
    class SelectionActionCallback implements ActionMode.Callback
    {
        /**
         * Returning false means the menu from onCreateActionMode is not updated again.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }

        /**
         * Runs however the mode ends, including the back key, and unchecks every row.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            instance.resetCallSelection();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.action_send:
                    callListAdapter.shareSelected();
                    clearSelection();
                    return true;

                case R.id.action_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    // A single selected row gets the singular title, more than one the plural
                    // title.
                    builder.setTitle(selectedCount == 1 ? R.string.confirm_delete_title : R.string.confirm_delete_selected_title);
                    builder.setMessage(R.string.confirm_delete_text);
                    builder.setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The screen cannot rotate while deleteSelected runs, and rotation
                            // control goes back to the sensor right after it.
                            lockOrientation(MainActivity.this);
                            callListAdapter.deleteSelected();
                            unlockOrientation(MainActivity.this);
                            clearSelection();
                        }
                    });
                    builder.setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // User cancelled the dialog
                        }
                    });

                    builder.show();
                    return true;

                // Sets label 1 on the selected rows; the third argument is true only while filter
                // 5 is active.
                case R.id.action_mark:
                    callListAdapter.applyToSelected(1, true, callTypeFilter == 5);
                    clearSelection();
                    return true;

                // Clears label 1; the third argument is true only while filter 4, which lists
                // label 1, is active.
                case R.id.action_remove_mark:
                    callListAdapter.applyToSelected(1, false, callTypeFilter == 4);
                    clearSelection();
                    return true;

                // Hide and restore both work on label 2 and always pass true as the third
                // argument.
                case R.id.action_hide:
                    callListAdapter.applyToSelected(2, true, true);
                    clearSelection();
                    return true;

                case R.id.action_restore:
                    callListAdapter.applyToSelected(2, false, true);
                    clearSelection();
                    return true;

                // selectAllRows returns the new count; passing the old count starts the action
                // mode if nothing had been selected before.
                case R.id.action_select_all:
                    int beforeSelectedCount = selectedCount;
                    selectedCount = callListAdapter.selectAllRows();
                    updateSelectionMode(beforeSelectedCount);
                    return true;
            }

            return false;
        }

        /**
         * Hides delete while the app is locked and send without a licence, then hides the actions
         * that make no sense for the current filter: restore and mark under filter 4, hide and
         * remove-mark under filter 5, restore elsewhere.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.call_list_action, menu);

            if (FonTelApp.getInstance().isLocked())
                menu.findItem(R.id.action_delete).setVisible(false);

            if (!FonTelApp.checkLicence(null, false))
                menu.findItem(R.id.action_send).setVisible(false);

            switch (callTypeFilter)
            {
                case 4:
                    menu.findItem(R.id.action_restore).setVisible(false);
                    menu.findItem(R.id.action_mark).setVisible(false);
                    break;
                case 5:
                    menu.findItem(R.id.action_hide).setVisible(false);
                    menu.findItem(R.id.action_remove_mark).setVisible(false);
                    break;
                default:
                    menu.findItem(R.id.action_restore).setVisible(false);
                    break;
            }

            return true;
        }
    }

    /**
     * The count moves by one whatever the node held before, so callers must pass the opposite of
     * the node's current checked state.
     */
    public void setCallSelected(TreeNode node, boolean isSelected)
    {
        node.checked = isSelected;

        int beforeSelectedCount = selectedCount;

        if (isSelected)
            selectedCount++;
        else
            selectedCount--;

        updateSelectionMode(beforeSelectedCount);
    }

    /**
     * Locking also hides the drawer icon in the toolbar, so the drawer cannot be opened by swipe
     * or tap.
     */
    public void setDrawerLocked(boolean locked)
    {
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(!locked);
    }

    /**
     * Only resets the counter and closes the action mode; row flags are cleared by
     * resetCallSelection.
     */
    public void clearSelection()
    {
        if (selectedCount == 0)
            return;

        selectedCount = 0;
        updateSelectionMode(0);
    }

    /**
     * Stops only while playing; the player stays visible.
     */
    public void stopAudioPlayer()
    {
        AudioPlayerView player = findViewById(R.id.audioPlayer);

        if (player != null)
        {
            if (player.isPlaying())
                player.stop();
        }
    }

    /**
     * In play mode, the embedded player shows the file and its listener handles wake lock,
     * rotation and wizard progress. Otherwise the file is handed to another app through
     * ACTION_VIEW, after an optional copy to a temp path and unprotecting. AMR files always take
     * the external path.
     */
    public void playOrOpenFile(String path, String title, boolean forcePlayMode)
    {
        AudioFileWriter.AudioFileInfo info = AudioFileWriter.getFileInfo(path);
        boolean playMode = forcePlayMode;
        Uri uri;

        // AMR is forced to the external viewer even when play mode is requested.
        if (playMode && (info.format == AudioFileWriter.AudioFormat.AMR))
            playMode = false;

        if (playMode)
        {
            final String sourcePath = path;
            AudioPlayerView player = findViewById(R.id.audioPlayer);

            // The player is made visible before loading, and
            // onRetainCustomNonConfigurationInstance saves its state only while it is visible.
            player.setVisibility(View.VISIBLE);
            player.load(this, path, true);

            if (title == null)
                title = "";

            player.setTitle(title);
            // The player keeps this listener across a rotation, so it acts on instance, the
            // activity now showing, not on the one that set it.
            player.setListener(new AudioPlayerListener()
            {
                @Override
                public void onStreamTypeChanged(AudioPlayerView player)
                {
                    if (player.isPlaying())
                    {
                        if (player.getStreamType() == AudioManager.STREAM_VOICE_CALL)
                        {
                            lockOrientation(instance);
                            instance.acquireWakeLock();
                        }
                        else
                        {
                            unlockOrientation(instance);
                            instance.releaseWakeLock();
                        }
                    }
                }

                @Override
                public void onPlayAfterLoad(AudioPlayerView player)
                {
                    if (player.getStreamType() == AudioManager.STREAM_VOICE_CALL)
                    {
                        lockOrientation(instance);
                        instance.acquireWakeLock();
                    }
                }

                @Override
                public void onMenu(final AudioPlayerView player)
                {
                    if (player.getStreamType() == AudioManager.STREAM_VOICE_CALL)
                    {
                        unlockOrientation(instance);
                        instance.releaseWakeLock();
                    }
                    instance.showProcessingOptions(sourcePath, player.getState().title);
                    instance.recordingWizard.onRecordingPlayed();
                }

                @Override
                public void onPlaybackStarted(AudioPlayerView player)
                {
                    RecorderService.logWarning(1, "MainActivity", "#### StreamType: " + player.getStreamType() + "  " + player.hashCode());

                    if (player.getStreamType() == AudioManager.STREAM_VOICE_CALL)
                    {
                        lockOrientation(instance);
                        instance.acquireWakeLock();
                    }
                }

                @Override
                public void onClose(AudioPlayerView player)
                {
                    if (player.getStreamType() == AudioManager.STREAM_VOICE_CALL)
                    {
                        unlockOrientation(instance);
                        instance.releaseWakeLock();
                    }
                    // Menu, close, complete and pause all count as "recording played" for the
                    // wizard. onRecordingPlayed ignores them outside that step.
                    instance.recordingWizard.onRecordingPlayed();
                }

                @Override
                public void onComplete(AudioPlayerView player)
                {
                    if (player.getStreamType() == AudioManager.STREAM_VOICE_CALL)
                    {
                        unlockOrientation(instance);
                        instance.releaseWakeLock();
                    }
                    instance.recordingWizard.onRecordingPlayed();
                }

                @Override
                public void onPlaybackPaused(AudioPlayerView player)
                {
                    if (player.getStreamType() == AudioManager.STREAM_VOICE_CALL)
                    {
                        unlockOrientation(instance);
                        instance.releaseWakeLock();
                    }
                    instance.recordingWizard.onRecordingPlayed();
                }
            });
        }
        else
        {
            // Encrypted files without a licence and files in internal storage are copied to a temporary path first
            if ((!FonTelApp.isLicensed() && info.isEncrypted) || StorageUtils.isInternalPath(this, path))
            {
                // The copy goes to a temp "_recording" path with the format's extension, the
                // prefix that cleanRecordingFiles removes on a fresh start.
                String destPath = RecorderService.buildFilePath("_recording", true) + info.format.fileExtension();

                // A failed copy is only logged; path still switches to destPath.
                if (!StorageUtils.copyFile(new File(path), new File(destPath)))
                    RecorderService.logError(1, "MainActivity", "fileCopy failed!: " + path + " -> " + destPath);
                path = destPath;
            }

            // When no copy was made, unprotectFile runs on the original path.
            if (info.isEncrypted)
                AudioFileWriter.unprotectFile(info.format, path);

            File playFile = new File(path);

            // The authority has to match the FileProvider declared for the app, or getUriForFile
            // throws.
            uri = FileProvider.getUriForFile(this, "pl.beltavia.fontel.provider", playFile);

            Intent i = new Intent();

            i.setAction(android.content.Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is read again from the final path, which may be the copy.
            i.setDataAndType(uri, AudioFileWriter.getFileInfo(path).format.mimeType());
            startActivity(i);
        }
    }

    /**
     * Called before a configuration change; the player state is kept only while the player is
     * visible.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        SavedState state = new SavedState();

        if (callListAdapter != null)
            state.calls = callListAdapter.getCalls();

        AudioPlayerView player = findViewById(R.id.audioPlayer);

        // isInEditMode is true only in the layout editor preview.
        if (!player.isInEditMode() && player.getVisibility() == View.VISIBLE)
            state.playerState = player.getState();

        return state;
    }

    /**
     * Does nothing where the proximity level is unsupported. Because the lock is not reference
     * counted, a single release frees it. A second acquire takes the lock already made again.
     */
    public void acquireWakeLock()
    {
        PowerManager pm = (PowerManager)FonTelApp.getInstance().getSystemService(POWER_SERVICE);

        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
        {
            if (wakeLock == null)
                wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "FonTel:MainActivity");
            if (wakeLock != null)
            {
                // The lock is made non-counted before acquiring, so any number of acquires is
                // undone by one release.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    /**
     * Nulls the field, so acquireWakeLock builds a new lock next time; onDestroy calls it so the
     * lock is released when the activity goes away.
     */
    public void releaseWakeLock()
    {
        if (wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * fillWarningSummary returns the warning count and sets the last warning date. The banner
     * shows the count and a day label: "today" or "yesterday" with a comma, otherwise the
     * formatted date and two spaces, followed by the time. Tapping it opens the newest warning.
     */
    public void updateWarningBanner()
    {
        // Starts with the current date; the summary call may overwrite or null it.
        final ValueHolder<Date> lastDate = new ValueHolder<>(new Date());
        int warnings = RecorderService.logDatabase != null ? RecorderService.logDatabase.fillWarningSummary(lastDate) : 0;
        RelativeLayout layout = findViewById(R.id.notificationLayout);

        if (warnings > 0)
        {
            layout.setVisibility(View.VISIBLE);

            ((TextView)findViewById(R.id.warningText)).setText(getResources().getQuantityString(R.plurals.number_of_warnings, warnings, warnings).toUpperCase());

            String date = "";

            if (lastDate.value != null)
            {
                String lastDateStr = CallListAdapter.formatDate(lastDate.value);
                String dateStr = CallListAdapter.formatDate(new Date());

                // Compares formatted date strings, and yesterday is now minus 24 * 60 * 60 * 1000
                // = 86,400,000 ms.
                if (lastDateStr.equals(dateStr))
                    lastDateStr = getString(R.string.today) + ", ";
                else if (lastDateStr.equals(CallListAdapter.formatDate(new Date(new Date().getTime() - 24 * 60 * 60 * 1000))))
                    lastDateStr = getString(R.string.yesterday) + ", ";
                else
                    lastDateStr += "  ";

                date = lastDateStr + CallListAdapter.formatTime(lastDate.value);
            }

            ((TextView)findViewById(R.id.lastDate)).setText(date);

            // The database is checked again at tap time, since it may be gone by then.
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (RecorderService.logDatabase != null)
                        showWarning(-1);
                }
            });
        }
        else
            layout.setVisibility(View.GONE);
    }

    /**
     * Loads all warnings; id -1 opens the last one in the list, any other id opens the matching
     * entry, and an unknown id returns without a dialog. Previous, Next and Delete each open a
     * fresh dialog for the neighbouring id, which loads the list again.
     */
    private void showWarning(long id)
    {
        if (RecorderService.logDatabase == null)
            return;

        final List warnings = RecorderService.logDatabase.getWarnings(0, false);

        if (warnings.size() == 0)
            return;

        int index = 0;

        // Searches by id; reaching the end of the list without a match returns.
        if (id != -1)
        {
            while (((LogDatabase.WarningEntry)warnings.get(index)).id != id)
            {
                index++;
                if (index == warnings.size())
                    return;
            }
        }

        // Example: three warnings and id -1 give index 2, so Next is disabled after show and
        // Previous stays enabled.
        if (id == -1)
            index = warnings.size() - 1;

        final int currentIndex = index;
        final LogDatabase.WarningEntry warning = (LogDatabase.WarningEntry)warnings.get(currentIndex);
        final View layout = LayoutInflater.from(this).inflate(R.layout.warning_dialog, null);

        TextView warningText = layout.findViewById(R.id.warningText);
        warningText.setText(warning.warning);
        ((TextView)layout.findViewById(R.id.dateText)).setText(CallListAdapter.formatDate(warning.date) + "  " + CallListAdapter.formatTime(warning.date));

        TextView typeText = layout.findViewById(R.id.typeText);

        typeText.setText("");

        // The type line stays empty for a category not listed here.
        switch (warning.category)
        {
            case Recording:
                typeText.setText(R.string.recording_warning);
                warningText.setText(getString(R.string.error_recording_call) + "\n\n(" + warning.warning + ")");
                break;
            case Security:
                typeText.setText(R.string.security_warning);
                break;
            case Synchronization:
                typeText.setText(R.string.synchronization_warning);
                break;
            case General:
                typeText.setText(R.string.general_warning);
                break;
        }

        // The buttons call showWarning with neighbour ids from the list loaded when this dialog
        // was built.
        AlertDialog alert = new AlertDialog.Builder(this).setView(layout).setNegativeButton(R.string.previous, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (currentIndex > 0)
                    showWarning(((LogDatabase.WarningEntry)warnings.get(currentIndex - 1)).id);
            }
        }).setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (currentIndex + 1 < warnings.size())
                    showWarning(((LogDatabase.WarningEntry)warnings.get(currentIndex + 1)).id);
            }
        }).setNeutralButton(R.string.delete, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Deletes by id, then moves to the next entry, or to the previous one when the
                // last was deleted.
                RecorderService.logDatabase.deleteWarning(((LogDatabase.WarningEntry)warnings.get(currentIndex)).id);

                if (currentIndex + 1 < warnings.size())
                    showWarning(((LogDatabase.WarningEntry)warnings.get(currentIndex + 1)).id);
                else if (currentIndex > 0)
                    showWarning(((LogDatabase.WarningEntry)warnings.get(currentIndex - 1)).id);

                updateWarningBanner();

                // warnings was loaded before the delete, so a size of 1 means the only warning is
                // gone; the service then gets commandType 9, the same as after clearing all.
                if (warnings.size() == 1)
                {
                    Intent intent = new Intent(getApplicationContext(), RecorderService.class);

                    intent.putExtra("commandType", 9);
                    RecorderService.startRecorderService(getApplicationContext(), intent);
                }
            }
        }).create();

        alert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The neutral button exists only after show, so the long-press listener is
                // attached here.
                Button deleteButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);

                // Long press on "delete" removes all warnings
                deleteButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        RecorderService.logDatabase.clearWarnings();
                        updateWarningBanner();

                        Intent intent = new Intent(getApplicationContext(), RecorderService.class);

                        intent.putExtra("commandType", 9);
                        RecorderService.startRecorderService(getApplicationContext(), intent);

                        alert.dismiss();
                        return true;
                    }
                });
            }
        });

        alert.show();

        // Buttons at the ends of the list are disabled after show, when getButton can return them.
        if (currentIndex == 0)
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

        if (currentIndex + 1 == warnings.size())
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Three outcomes: already granted runs onGranted at once and returns true; a rationale case
     * shows a message and runs onDenied without a system prompt; otherwise the system prompt
     * launches and the answer arrives through onPermissionResult.
     */
    public boolean requestCallPermission(PermissionCallback callback)
    {
        permissionCallback = callback;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
        {
            if (callback != null)
                callback.onGranted();

            return true;
        }

        // shouldShowRequestPermissionRationale exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))
        {
            showMessage(this, "", getString(R.string.call_phone_permission_requred), 0);

            if (callback != null)
                callback.onDenied();
        }
        else
        {
            // The callback stored above receives the result, even if another request replaces it
            // before the answer.
            permissionLauncher.launch(Manifest.permission.CALL_PHONE);
        }

        return false;
    }

    /**
     * Resets the counter, then unchecks every row in the adapter and redraws them.
     */
    public void resetCallSelection()
    {
        clearSelection();

        Iterator it = callListAdapter.getCalls().iterator();

        while (it.hasNext())
        {
            TreeNode node = (TreeNode)it.next();

            node.checked = false;
        }

        callListAdapter.notifyDataSetChanged();
    }

    /**
     * Request codes 10, 11 and 12 come from settings, the login screen and a contact pick; result
     * code 1 finishes from settings and refreshes the menu after login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent oData)
    {
        super.onActivityResult(requestCode, resultCode, oData);

        switch (requestCode)
        {
            case 10: // Settings
                if (resultCode == 1)
                    finish();
                break;

            case 11: // Unlock
                if (resultCode == 1)
                {
                    invalidateOptionsMenu();
                }
                break;

            // A picked contact replaces a call's number, but only when both extras are present and
            // the row at that position still has the same id.
            case 12: // Select contact
                if (resultCode == Activity.RESULT_OK)
                {
                    // Both extras are read from this activity's own Intent, not from oData; 0 and
                    // -1 are the missing values that skip the update.
                    long callId = getIntent().getLongExtra("callId", 0);
                    int listIndex = getIntent().getIntExtra("position", -1);

                    if (callId == 0 || listIndex == -1)
                        break;

                    Uri contactData = oData.getData();

                    if (contactData != null)
                    {
                        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

                        Cursor c = getContentResolver().query(contactData, projection, null, null, null);

                        if (c != null)
                        {
                            if (c.moveToFirst())
                            {
                                int column = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                                if (column >= 0)
                                {
                                    // stripSeparators keeps digits and dial symbols, so "555-0100"
                                    // becomes "5550100".
                                    String number = PhoneNumberUtils.stripSeparators(c.getString(column));

                                    List calls = callListAdapter.getCalls();

                                    // The id check guards against the list having changed since
                                    // the pick started.
                                    if (((TreeNode)calls.get(listIndex)).id == callId)
                                    {
                                        RecorderService.callDatabase.updateCallNumber(callId, number);
                                        ((TreeNode)calls.get(listIndex)).number = number;

                                        callListAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            c.close();
                        }
                    }
                }

                break;
        }
    }

    /**
     * searchMenuItem is set in onCreateOptionsMenu, so this works only after the menu exists;
     * setQuery with submit true runs the change and then the submit handler.
     */
    public void submitSearchQuery(String query)
    {
        final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);

        MenuItemCompat.expandActionView(searchMenuItem);
        searchView.setQuery(query, true);
    }

    /**
     * Ignored until refreshLog has created an adapter.
     */
    public void appendLogEntry(LogEntry entry)
    {
        if (logAdapter != null)
            logAdapter.addEntry(entry);
    }

    /**
     * The drawer toggle handles the toolbar's drawer icon first and consumes that tap.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        RecorderService.logDebug(1, "MainActivity", "onOptionsItemSelected");

        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every item is checked and the drawer closed first. Settings, share and email uncheck
     * themselves again, and the filter items switch the list. Every path returns true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        item.setChecked(true);
        drawerLayout.closeDrawers();

        switch (id)
        {
            // Opened with request code 10, so onActivityResult can finish this activity when
            // settings return 1.
            case R.id.drawer_item_settings:
                item.setChecked(false);
                startActivityForResult(new Intent(this, MainSettingsActivity.class), 10);
                return true;

            case R.id.drawer_item_share:
                item.setChecked(false);
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.tell_a_friend));
                shareIntent.setType("text/plain");

                startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_title_share)));
                return true;

            case R.id.drawer_item_email:
                item.setChecked(false);

                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

                mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@callapp.example"});
                mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                // The body starts with blank lines, followed by app version, device, Android
                // release and API level, then the recording format, sample rate and audio source.
                String text = "\r\n\r\n" + getString(R.string.version) + ": " + FonTelApp.getVersionInfo() + "\r\n";

                text += getString(R.string.phone) + ": " + Build.MANUFACTURER + " " + Build.MODEL + "\r\n";
                text += getString(R.string.system) + ": Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\r\n";

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());

                int audioSource = Integer.parseInt(prefs.getString("audio_source", Integer.toString(0)));
                int sampleRate = Integer.parseInt(prefs.getString("audio_freq", "8000"));
                int format = Integer.parseInt(prefs.getString("output_format", "0"));

                // output_format 0 is shown as WAV, any other value as AMR; audio_freq defaults to
                // "8000".
                text += getString(R.string.format) + ": " + (format == 0 ? "WAV" : "AMR");
                text += " (" + sampleRate + ", " + SettingsActivity.audioSourceTitle(audioSource);

                // When RecorderService.isAndroidQ() is true, the state of the accessibility
                // service is appended as ", on" or ", off".
                if (RecorderService.isAndroidQ())
                    text += RecorderService.isAccessibilityServiceOn(this) ? ", on" : ", off";

                text += ")\r\n";

                text += "\r\n";

                mailIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(Intent.createChooser(mailIntent, getString(R.string.menu_title_email)));
                return true;

            // Licence items go to FonTelApp; the trial request rebuilds the menu when its task
            // finishes.
            case R.id.drawer_item_buy_licence:
                FonTelApp.showPurchaseScreen(this, "menu");
                return true;

            case R.id.drawer_item_try_full:
                FonTelApp.requestActivationKey(progressManager, this, new RequestTrialLicenceKeyTask.OnTaskFinishedListener()
                {
                    @Override
                    public void onFinished()
                    {
                        invalidateOptionsMenu();
                    }
                });
                return true;

            case R.id.drawer_item_problems:
                startActivity(new Intent(this, ProblemsActivity.class));
                return true;

            // Filter items pass index 0 to 5, which picks the title and, through callTypeOfFilter
            // and labelOfFilter, the query.
            case R.id.drawer_call_type_filter_all:
                setCallTypeFilter(0);
                break;
            case R.id.drawer_call_type_filter_incoming:
                setCallTypeFilter(1);
                return true;
            case R.id.drawer_call_type_filter_missed:
                setCallTypeFilter(3);
                return true;
            case R.id.drawer_call_type_filter_outgoing:
                setCallTypeFilter(2);
                return true;
            case R.id.drawer_call_type_filter_marked:
                setCallTypeFilter(4);
                return true;
            case R.id.drawer_call_type_filter_hidden:
                setCallTypeFilter(5);
                return true;
        }

        return true;
    }

    /**
     * Order matters: the theme is applied before super.onCreate, views exist only after
     * setContentView, state is restored before the title is set, and instance is assigned only
     * after the views are ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        RecorderService.logDebug(1, "MainActivity", "OnCreate: " + System.identityHashCode(this));

        // The theme has to be set before super.onCreate and before views are inflated to take
        // effect.
        FonTelApp.applyNoActionBarTheme(this);

        super.onCreate(savedInstanceState);

        progressManager = new DialogHelper(this);

        FonTelApp.applyLanguage(this);

        // Starts RecorderService when no call database exists; until it does, loadCalls returns at
        // once.
        if (RecorderService.callDatabase == null)
            RecorderService.startRecorderService(this, new Intent(this, RecorderService.class));

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Both description strings are R.string.ok.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.ok, R.string.ok);

        drawerLayout.setDrawerListener(drawerToggle);

        drawerToggle.syncState();

        // The drawer stays locked as long as the wizard has an active step.
        if (RecordingWizard.isActive())
            setDrawerLocked(true);

        NavigationView navigationView = findViewById(R.id.navigation_view);

        navigationView.setNavigationItemSelectedListener(this);

        callTypeNames = getResources().getStringArray(R.array.call_type_filter);

        // Non-null only when this activity replaces one destroyed by a configuration change.
        Object retained = getLastCustomNonConfigurationInstance();

        if (retained != null)
        {
            SavedState state = (MainActivity.SavedState)retained;

            // Retained rows are not used when the cache has been marked stale, so loadCalls
            // queries again.
            if (!callCacheStale && state.calls != null)
                cachedCalls = state.calls;

            if (state.playerState != null)
            {
                AudioPlayerView player = findViewById(R.id.audioPlayer);

                if (!player.isInEditMode())
                {
                    player.setState(state.playerState);
                    player.setVisibility(View.VISIBLE);
                }
            }
        }

        // A Bundle means a restore: search, filter, scroll and selection come back, and the action
        // mode restarts when rows were checked.
        if (savedInstanceState != null)
        {
            searchQuery = savedInstanceState.getString("searchCallStr");
            callTypeFilter = savedInstanceState.getInt("callTypeFilter");
            restoreScroll = true;
            listIndex = savedInstanceState.getInt("callListIndex");
            listTop = savedInstanceState.getInt("callListTop");
            selectedCount = savedInstanceState.getInt("selectedCalls");

            // The rows' checked flags come with the retained list, so only the action mode has to
            // be rebuilt.
            if (selectedCount > 0)
                updateSelectionMode(0);
        }
        else
        {
            // A fresh start cleans leftover temp copies and sets the player's stream from
            // "player_device", defaulting to STREAM_MUSIC.
            cleanRecordingFiles();

            AudioPlayerView player = findViewById(R.id.audioPlayer);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            if (!player.isInEditMode())
            {
                // The stream type is stored as a string and parsed, so a non-numeric value throws
                // here.
                String deviceStr = prefs.getString("player_device", Integer.toString(AudioManager.STREAM_MUSIC));

                player.setStreamType(Integer.parseInt(deviceStr));
            }
        }

        ((AudioPlayerView)findViewById(R.id.audioPlayer)).setProgressDialogManager(progressManager);

        // callTypeFilter may come from the Bundle, so the title is set only after restoring it.
        setTitle(callTypeNames[callTypeFilter]);
        instance = this;

        Setup.apply(this);

        permissionManager = new PermissionManager(this);

        // When the wizard ends with getTestLicenceDate() returning -1 and no valid licence, the
        // callback runs the same request as the drawer's try item.
        recordingWizard = new RecordingWizard(this, progressManager, new RecordingWizard.WizardCallback()
        {
            @Override
            public void onCompleted()
            {
                if (FonTelApp.getTestLicenceDate() == -1 && !FonTelApp.checkLicence(null, false))
                {
                    // Simulate click on "Try Full"
                    FonTelApp.requestActivationKey(progressManager, MainActivity.this, new RequestTrialLicenceKeyTask.OnTaskFinishedListener()
                    {
                        @Override
                        public void onFinished()
                        {
                            invalidateOptionsMenu();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the search action and sets drawer item visibility from lock and licence state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        RecorderService.logDebug(1, "MainActivity", "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.main, menu);

        searchMenuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);

        // The search view collapses into the toolbar icon and is shown when there is room.
        MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView.setOnQueryTextListener(this);

        // With a restored query, the view is expanded while searchSilently is set so expansion
        // events are ignored.
        if (!searchQuery.isEmpty())
        {
            searchSilently = true;
            MenuItemCompat.expandActionView(searchMenuItem);
            searchSilently = false;

            // searchSilently is already false here, so this setQuery reaches onQueryTextChange,
            // which stores the same query and reloads without a progress dialog; false means it is
            // not submitted.
            searchView.setQuery(searchQuery, false);
        }

        // Collapsing clears the query and reloads the full list with a progress dialog.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                RecorderService.logDebug(1, "MainActivity", "Expanded");

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                RecorderService.logDebug(1, "MainActivity", "Collapsed");

                searchQuery = "";
                loadCalls(true);

                return true;
            }
        });

        NavigationView navigationView = findViewById(R.id.navigation_view);

        Menu navMenu = navigationView.getMenu();

        // Settings is hidden while FonTelApp reports the app locked.
        navMenu.findItem(R.id.drawer_item_settings).setVisible(!FonTelApp.getInstance().isLocked());

        boolean hasValidTestLicense = FonTelApp.getTestLicenceDate() == -1;

        // The try item shows only without a valid licence and with getTestLicenceDate() returning
        // -1; buy shows only when no paid, store or key licence applies.
        navMenu.findItem(R.id.drawer_item_try_full).setVisible(!FonTelApp.checkLicence(null, false) && hasValidTestLicense);
        navMenu.findItem(R.id.drawer_item_buy_licence).setVisible(!FonTelApp.hasPaidLicence() && !FonTelApp.isLicenseInstalledFromStore() && !FonTelApp.isLicenceKeyValid());

        return true;
    }

    /**
     * Code 1 comes from PermissionManager, and a full grant continues with the wizard step; other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (permissionManager.onRequestResult(requestCode, permissions, grantResults))
                {
                    recordingWizard.showCurrentStep();
                }
                return;

            // Results with code 2 are consumed without action.
            case 2:
                return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Cancels a running load, stops the player and releases the wake lock, then clears the static
     * instance and closes dialogs so nothing holds this activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        RecorderService.logDebug(1, "MainActivity", "OnDestroy: " + System.identityHashCode(this));

        if (loadTask != null)
            loadTask.cancelLoad();

        AudioPlayerView player = findViewById(R.id.audioPlayer);

        if (!player.isInEditMode())
            player.stop();
        releaseWakeLock();

        ((FonTelApp)getApplication()).dismissDialog();

        instance = null;
        logAdapter = null;

        // The player's progress manager is detached before the field is nulled.
        recordingWizard.dismissDialog();
        player.setProgressDialogManager(null);
        progressManager = null;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        RecorderService.logDebug(1, "MainActivity", "OnStart: " + System.identityHashCode(this));

        FonTelApp.getAppFrom(this).isLockRequired(this);
    }

    /**
     * Syncing after restore makes the drawer icon match whether the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        drawerToggle.syncState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        RecorderService.logDebug(1, "MainActivity", "OnStop: " + System.identityHashCode(this));
    }

    /**
     * In order: language, queued call screens, lock screen, list and log, the protected-apps and
     * update notes, the warnings banner, and last the permission checks with their notices.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        RecorderService.logDebug(1, "MainActivity", "OnResume: " + System.identityHashCode(this));

        FonTelApp.applyLanguage(this);

        // Each Intent from getVisibleCallIntents is started at once, before the lock check.
        Intent[] intents = FonTelApp.getAppFrom(this).getVisibleCallIntents();

        for (int i = 0; i < intents.length; i++)
            startActivity(intents[i]);

        // When a lock is required, the login screen opens with request code 11, and a result of 1
        // refreshes the menu.
        if (FonTelApp.getAppFrom(this).isLockRequired(this))
        {
            FonTelApp.getAppFrom(this).startLoginActivity(this, false, 11);
        }

        // Reloads only when there is no list yet or the cache is stale, so returning to the screen
        // keeps the shown list.
        if (RecorderService.callDatabase != null)
        {
            if (callListAdapter == null || callCacheStale)
                loadCalls(true);

            refreshLog();
        }

        final TextView statusText = findViewById(R.id.statusText);

        statusText.setText("");

        // Each notice asks consumeVersionState with its own key, so each gets its own Updated
        // answer.
        FonTelApp.VersionState versionState = FonTelApp.consumeVersionState("huawei_protected_apps");

        if (versionState == FonTelApp.VersionState.Updated && !protectedAppsShown)
        {
            ProtectedAppsHelper.showProtectedAppsDialog(this);
            protectedAppsShown = true;
        }

        versionState = FonTelApp.consumeVersionState("whats_new_dialog");

        // Joins the notes of every release newer than the stored version code, newest first and
        // separated by blank lines; nothing shows when no block applies.
        if (versionState == FonTelApp.VersionState.Updated)
        {
            String message = "";

            // Example: stored code 73 gives the blocks for codes 78 and 74, in that order.
            if (FonTelApp.getStoredVersionCode() < 78)
            {
                message = getString(R.string.version) + " 2.21.0:\n"
                        + getString(R.string.whats_new_78_content);
            }

            if (FonTelApp.getStoredVersionCode() < 74)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.20.4:\n"
                        + getString(R.string.whats_new_74_content);
            }

            if (FonTelApp.getStoredVersionCode() < 73)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.20.3:\n"
                        + getString(R.string.whats_new_73_content);
            }

            if (FonTelApp.getStoredVersionCode() < 69)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.20:\n"
                        + getString(R.string.whats_new_69_content);
            }

            if (FonTelApp.getStoredVersionCode() < 68)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.13:\n"
                        + getString(R.string.whats_new_68_content);
            }

            // Code 65 is also shown when the stored code is exactly 65 and isVersionNameChanged()
            // is true, with the text picked by skipCallPermissionChecks.
            if (FonTelApp.getStoredVersionCode() < 65 ||
                    (FonTelApp.getStoredVersionCode() == 65 && FonTelApp.isVersionNameChanged()))
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.12:\n"
                        + getString(FonTelApp.skipCallPermissionChecks ?
                        R.string.whats_new_65_content : R.string.whats_new_65_content_cid);
            }

            if (FonTelApp.getStoredVersionCode() < 64)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.11.3:\n"
                        + getString(R.string.whats_new_64_content);
            }

            if (FonTelApp.getStoredVersionCode() < 63)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.11.2:\n"
                        + getString(R.string.whats_new_63_content);
            }

            if (FonTelApp.getStoredVersionCode() < 62)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.11.1:\n"
                        + getString(R.string.whats_new_62_content);
            }

            if (FonTelApp.getStoredVersionCode() < 61)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.11:\n"
                        + getString(R.string.whats_new_61_content);
            }

            if (FonTelApp.getStoredVersionCode() < 60)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.10.1:\n"
                        + getString(R.string.whats_new_60_content);
            }

            if (FonTelApp.getStoredVersionCode() < 58)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.10:\n"
                        + getString(R.string.whats_new_58_content);
            }

            if (FonTelApp.getStoredVersionCode() < 55)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.9:\n"
                        + getString(R.string.whats_new_55_content);
            }

            if (FonTelApp.getStoredVersionCode() < 54)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.8.3:\n"
                        + getString(R.string.whats_new_54_content);
            }

            if (FonTelApp.getStoredVersionCode() < 50)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.8.2:\n"
                        + getString(R.string.whats_new_50_content);
            }

            if (FonTelApp.getStoredVersionCode() < 49)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.8.1:\n"
                        + getString(R.string.whats_new_49_content);
            }

            if (FonTelApp.getStoredVersionCode() < 48)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.8:\n"
                        + getString(R.string.whats_new_48_content);
            }

            if (FonTelApp.getStoredVersionCode() < 47)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.7:\n"
                        + getString(R.string.whats_new_47_content);
            }

            if (FonTelApp.getStoredVersionCode() < 46)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.6.2:\n"
                        + getString(R.string.whats_new_46_content);
            }

            if (FonTelApp.getStoredVersionCode() < 45)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.6.1:\n"
                        + getString(R.string.whats_new_45_content);
            }

            if (FonTelApp.getStoredVersionCode() < 44)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.6:\n"
                        + getString(R.string.whats_new_44_content);
            }

            if (FonTelApp.getStoredVersionCode() < 43)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.5.1:\n"
                        + getString(R.string.whats_new_43_content);
            }

            if (FonTelApp.getStoredVersionCode() < 42)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.5:\n"
                        + getString(R.string.whats_new_42_content);
            }

            if (FonTelApp.getStoredVersionCode() < 39)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.4:\n"
                        + getString(R.string.whats_new_39_content);
            }

            if (FonTelApp.getStoredVersionCode() < 38)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.3:\n"
                        + getString(R.string.whats_new_38_content);
            }

            if (FonTelApp.getStoredVersionCode() < 36)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.2:\n"
                        + getString(R.string.whats_new_36_content);
            }

            if (FonTelApp.getStoredVersionCode() < 35)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.1:\n"
                        + getString(R.string.whats_new_35_content);
            }

            if (FonTelApp.getStoredVersionCode() < 34)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.0.2:\n"
                        + getString(R.string.whats_new_34_content);
            }

            if (FonTelApp.getStoredVersionCode() < 33)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.0.1:\n"
                        + getString(R.string.whats_new_33_content);
            }

            if (FonTelApp.getStoredVersionCode() < 32)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 2.0:\n"
                        + getString(R.string.whats_new_32_content);
            }

            if (FonTelApp.getStoredVersionCode() < 31)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.9:\n"
                        + getString(R.string.whats_new_31_content);
            }

            if (FonTelApp.getStoredVersionCode() < 30)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.8.1:\n"
                        + getString(R.string.whats_new_30_content);
            }

            if (FonTelApp.getStoredVersionCode() < 29)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.8:\n"
                        + getString(R.string.whats_new_29_content);
            }

            if (FonTelApp.getStoredVersionCode() < 27)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.7:\n"
                        + getString(R.string.whats_new_27_content);
            }

            if (FonTelApp.getStoredVersionCode() < 26)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.6.1:\n"
                        + getString(R.string.whats_new_26_content);
            }

            if (FonTelApp.getStoredVersionCode() < 25)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.6:\n"
                        + getString(R.string.whats_new_25_content);
            }

            if (FonTelApp.getStoredVersionCode() < 24)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.5.1:\n"
                        + getString(R.string.whats_new_24_content);
            }

            if (FonTelApp.getStoredVersionCode() < 23)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.5:\n"
                        + getString(R.string.whats_new_23_content);
            }

            if (FonTelApp.getStoredVersionCode() < 21)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.4.2:\n"
                        + getString(R.string.whats_new_21_content);
            }

            if (FonTelApp.getStoredVersionCode() < 20)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.4.1:\n"
                        + getString(R.string.whats_new_20_content);
            }

            if (FonTelApp.getStoredVersionCode() < 19)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.4:\n"
                        + getString(R.string.whats_new_19_content);
            }

            if (FonTelApp.getStoredVersionCode() < 18)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.3:\n"
                        + getString(R.string.whats_new_18_content);
            }

            if (FonTelApp.getStoredVersionCode() < 16)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.2:\n"
                        + getString(R.string.whats_new_16_content);
            }

            if (FonTelApp.getStoredVersionCode() < 15)
            {
                message += (message.isEmpty() ? "" : "\n\n") + getString(R.string.version) + " 1.1:\n"
                        + getString(R.string.whats_new_15_content);
            }

            // No dialog is built when every block was skipped.
            if (!message.isEmpty())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.whats_new_title);
                builder.setMessage(message);
                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                builder.create();

                // show returns the dialog, and its message view exists only after that.
                AlertDialog dialog = builder.show();
                TextView tw = dialog.findViewById(android.R.id.message);

                // setTextSize(float) uses sp units, so the notes appear at 14 sp.
                tw.setTextSize(14);
            }
        }

        updateWarningBanner();

        // The notices below run only when processPermissions reports nothing pending.
        if (!permissionManager.processPermissions())
        {
            // Two notices exist: with showUpdateNotice set the information notice, otherwise on
            // newer systems the accessibility prompt. When neither appears and the wizard waits
            // for a call, its step is drawn instead.
            if (FonTelApp.showUpdateNotice)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());

                boolean dontAsk = prefs.getBoolean("skip_gp_warning", false);
                int audioSource = Integer.parseInt(prefs.getString("audio_source", Integer.toString(0)));
                // On newer systems with audio source 6, the notice is forced even after "do not
                // show again" and loses that button.
                boolean forcedNotice = RecorderService.isAndroidQ() && audioSource == 6;

                // dialogShowing keeps a repeat resume from opening a second copy while one is up.
                if ((!dontAsk || forcedNotice) && !dialogShowing)
                {
                    dialogShowing = true;

                    int infoMessage = RecorderService.isAndroidQ() ? R.string.gp_accessibility_info : R.string.gp_number_info;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(infoMessage)
                            .setPositiveButton(R.string.more_info, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    Uri webpage = Uri.parse("https://callapp.example");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                                    if (intent.resolveActivity(getPackageManager()) != null)
                                        startActivity(intent);

                                    dialogShowing = false;
                                }
                            }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialogShowing = false;
                        }
                    }).setCancelable(false);

                    // Only an optional notice offers to store "skip_gp_warning".
                    if (!forcedNotice)
                    {
                        builder.setNeutralButton(R.string.do_not_show_again, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialogShowing = false;
                                prefs.edit().putBoolean("skip_gp_warning", true).apply();
                            }
                        });
                    }

                    builder.create().show();
                }
                else if (RecordingWizard.getState() == RecordingWizard.WizardState.WAIT_FOR_CALL)
                    recordingWizard.showCurrentStep();
            }
            else if (RecorderService.isAndroidQ())
            {
                // Checks the accessibility service through the application context.
                if (!RecorderService.isAccessibilityServiceOn(FonTelApp.getInstance().getApplicationContext()))
                {
                    SyncLog.debug("MainActivity", "Accessibility service is not enabled");

                    if (!dialogShowing)
                    {
                        dialogShowing = true;

                        // Closing with the button reports -2 and opens the accessibility settings;
                        // cancelling reports 0 and shows the wizard step when it waits for a call.
                        showAlert(this, "", R.string.accessibility_info, 0, R.string.accessibility_settings, new DialogCloseListener()
                        {
                            @Override
                            public void onClosed(int button)
                            {
                                if (button != 0)
                                {
                                    SyncLog.debug("MainActivity", "onClose: " + button);
                                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

                                    startActivity(intent);
                                }
                                else if (RecordingWizard.getState() == RecordingWizard.WizardState.WAIT_FOR_CALL)
                                    recordingWizard.showCurrentStep();

                                dialogShowing = false;
                            }
                        });
                    }
                    else if (RecordingWizard.getState() == RecordingWizard.WizardState.WAIT_FOR_CALL)
                        recordingWizard.showCurrentStep();
                }
            }
        }

        // The intro flag is set on first run; showIntro reads it when showCalls next runs.
        if (FonTelApp.consumeVersionState("intro_message") == FonTelApp.VersionState.FirstRun)
            IntroMessage.setIntroShown(true);
    }

    /**
     * Closes the permission dialog and updates the lock on screen.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        RecorderService.logDebug(1, "MainActivity", "OnPause: " + System.identityHashCode(this));

        // The dialog is shown again from the stored step by processPermissions on the next resume.
        permissionManager.onPause();
        ((FonTelApp)getApplication()).updateLockOnScreen(this);
    }

    /**
     * The drawer toggle also needs configuration changes to update its icon.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Saves what the Bundle restores in onCreate; the call rows themselves travel through the
     * retained state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("searchCallStr", searchQuery);
        outState.putInt("callTypeFilter", callTypeFilter);

        ListView listView = findViewById(R.id.CallListView);
        // Example: row 12 first visible and scrolled 30 px up gives index 12 and top -30, which
        // setSelectionFromTop restores.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // With an empty list there is no child, so the offset is 0.
        int top = (v == null) ? 0 : (v.getTop());

        outState.putInt("callListIndex", index);
        outState.putInt("callListTop", top);
        outState.putInt("selectedCalls", selectedCount);
    }

    /**
     * Back closes the drawer first, then a visible player, and only leaves when neither is open.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
        {
            AudioPlayerView player = findViewById(R.id.audioPlayer);

            // A visible player is stopped and hidden, undoing the rotation lock and wake lock of
            // voice-call playback.
            if (player.getVisibility() == View.VISIBLE)
            {
                if (!player.isInEditMode())
                {
                    player.stop();
                    if (player.getStreamType() == AudioManager.STREAM_VOICE_CALL)
                    {
                        unlockOrientation(MainActivity.this);
                        releaseWakeLock();
                    }
                    // Closing the player this way also counts as having listened in the wizard.
                    recordingWizard.onRecordingPlayed();
                    player.setVisibility(View.GONE);
                }
            }
            else
                super.onBackPressed();
        }
    }

    /**
     * The search already ran on each change, so submit only drops focus to hide the keyboard.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        RecorderService.logDebug(1, "MainActivity", "onQueryTextSubmit: " + query);
        MenuItemCompat.getActionView(searchMenuItem).clearFocus();
        return true;
    }

    /**
     * Every change of the text reloads without a progress dialog, and loadCalls cancels the
     * previous load first.
     */
    @Override
    public boolean onQueryTextChange(String query)
    {
        RecorderService.logDebug(1, "MainActivity", "onQueryTextChange: " + query);

        if (!searchSilently)
        {
            searchQuery = query;
            loadCalls(false);
        }

        // Returning false leaves the search view's default handling in place.
        return false;
    }

    // Fixes the requested orientation to the one currently shown on the display
    public static void lockOrientation(Context context)
    {
        Activity activity = (Activity)context;
        int displayRotation, orientation;
        boolean currentIsPortrait;

        Configuration config = activity.getResources().getConfiguration();

        // The configuration decides portrait or landscape, and the display rotation then picks
        // normal or reverse.
        currentIsPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;

        Display display = activity.getWindowManager().getDefaultDisplay();

        // getOrientation returns the rotation as one of the Surface.ROTATION_ constants.
        displayRotation = display.getOrientation();

        if (currentIsPortrait)
        {
            // Example: portrait with rotation 180 gives reverse portrait; rotation 0 gives normal
            // portrait.
            if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_180)
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            else
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else
        {
            // Example: landscape with rotation 270 gives reverse landscape; rotations 0 and 90
            // give normal landscape.
            if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90)
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }

        activity.setRequestedOrientation(orientation);
    }
}
