package pl.beltavia.fontel;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.OneDriveClient;

import java.io.File;

/**
 * Holds the OneDrive client for OneDriveSync: signs in, and uploads one recording to
 * [root folder/][date folder/]file name.
 */
class OneDriveHelper {
    private OneDriveClient client;

    OneDriveHelper() {
    }

    boolean isSignedIn() {
        return client != null && client.getAuthenticator().isSignedIn();
    }

    /**
     * Throws UnsupportedOperationException while no sign-in has made a client.
     */
    OneDriveClient getClient() {
        if (client == null)
            throw new UnsupportedOperationException("No OneDrive client - not signed in");
        return client;
    }

    /**
     * Signs in interactively from the activity, or silently when it is null, and reports the
     * outcome to the callback.
     */
    void signIn(Activity activity, ICallback<Void> callback) {
        try {
            // On ClientException the assignment does not happen, so any earlier client stays.
            client = OneDriveClient.signIn(activity);
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(null);
    }

    boolean uploadFile(File file, String fileName, String dateFolder, String rootFolderName, boolean groupByDate) {
        String path = "";
        // Leading and trailing slashes are cut. For example, "/Calls/" with groupByDate and file
        // "a.amr" gives "Calls/<dateFolder>/a.amr". An empty or all-slash root gives no root
        // folder.
        String root = rootFolderName.replaceAll("^/+|/+$", "");
        if (!root.isEmpty())
            path += root + "/";
        if (groupByDate)
            path += dateFolder + "/";
        path += fileName;

        try {
            getClient().upload(path, file);
        } catch (ClientException | UnsupportedOperationException e) {
            RecorderService.logError(5, "OneDriveHelper", "uploadFile " + path + ": " + e.getMessage());
            return false;
        }
        return true;
    }
}
