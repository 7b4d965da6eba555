/*
 * Offers a one-time prompt to open a vendor protected-apps screen, where the device has one.
 * showProtectedAppsDialog looks for that screen through the package manager. It records a skip
 * flag in the "ProtectedApps" preferences once the screen is found missing, the user opens it, or
 * the checkbox is ticked. The screen is opened by running an activity-manager shell command for
 * the current user's serial, and markSkipped sets the same flag from elsewhere.
 */
package pl.beltavia.fontel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract class ProtectedAppsHelper {
    /**
     * Reaches Process.myUserHandle and UserManager.getSerialNumberForUser through reflection, and
     * returns an empty string when the service is missing, a reflective call fails, or the serial
     * comes back null.
     */
    private static String getUserSerial(Context context) {
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (null == userManager) {
            return "";
        }
        String userSerial = "";
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle");
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getUserSerialMethod = userManager.getClass().getMethod("getSerialNumberForUser",
                    myUserHandle.getClass());
            Long userSerialObj = (Long) getUserSerialMethod.invoke(userManager, myUserHandle);
            if (userSerialObj != null) {
                userSerial = String.valueOf(userSerialObj);
            }
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (IllegalAccessException ignored) {
        }
        return userSerial;
    }

    public static void openProtectedAppsSettings(Context context) {
        try {
            String cmd;
            cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity" +
                    " --user " + getUserSerial(context);
            // The started process is not waited on, and an IOException is ignored, so a failed
            // launch gives no feedback.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }
    public static void showProtectedAppsDialog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ProtectedApps",
                Context.MODE_PRIVATE);
        if (prefs.getBoolean("skipProtectedAppsMessage", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();
        // When the screen is missing, the flag is stored so later calls return at the first check
        // without querying packages again.
        if (!isProtectedAppsAvailable(context)) {
            editor.putBoolean("skipProtectedAppsMessage", true);
            editor.apply();
        } else {
            androidx.appcompat.widget.AppCompatCheckBox dontShowAgain = new androidx.appcompat.widget.AppCompatCheckBox(context);
            dontShowAgain.setText(R.string.do_not_show_again);
            // Writes the box's state on every change, so unticking stores false again; this editor
            // is shared with the positive button.
            dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    editor.putBoolean("skipProtectedAppsMessage", isChecked);
                    editor.apply();
                }
            });

            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.huawei_protected_apps)
                    .setMessage(String.format(context.getString(R.string.huawei_protected_apps_message), context.getString(R.string.app_name)))
                    .setView(dontShowAgain)
                    .setPositiveButton(R.string.protected_apps,
                            new DialogInterface.OnClickListener() {
                                // Opening the screen also suppresses future prompts, while cancel
                                // leaves the flag alone, so the dialog comes back next time unless
                                // the box was ticked.
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    openProtectedAppsSettings(context);
                                    editor.putBoolean(
                                            "skipProtectedAppsMessage",
                                            true);
                                    editor.apply();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /**
     * True when at least one activity resolves for the intent under MATCH_DEFAULT_ONLY.
     */
    private static boolean hasActivity(Context context, Intent intent) {
        PackageManager mgr = context.getPackageManager();
        if (mgr.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The explicit component counts as available only if the package is installed and the activity
     * resolves.
     */
    public static boolean isProtectedAppsAvailable(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        return hasActivity(context, intent);
    }

    public static void markSkipped(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ProtectedApps",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skipProtectedAppsMessage", true);
        editor.apply();
    }
}
