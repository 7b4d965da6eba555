// Stand-in for the OneDrive client that OneDriveHelper drives. There is no Microsoft account here:
// the user's OneDrive is a folder of this machine, the system property fontel.stub.onedrive.dir, or
// <java.io.tmpdir>/fontel-stub-onedrive when it is not set; "FonTel/2024-01-05/a.wav" is that file in
// it. The signed-in account is kept for the whole process: an interactive sign-in (with an
// activity) signs it in, a silent one (without) works only while it is signed in, and
// getAuthenticator().logout(callback) signs it out. Test hooks: point the property at a temporary folder
// and look at the files there; fontel.stub.onedrive.decline=true plays a user who declines the
// interactive sign-in.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

public class OneDriveClient {
    private static boolean signedIn;

    private final Authenticator authenticator = new Authenticator();

    private OneDriveClient() {
    }

    /**
     * Signs in and gives the client: interactively when an activity is given, silently (only while
     * the account is still signed in) when it is null.
     */
    public static OneDriveClient signIn(Activity activity) throws ClientException {
        synchronized (OneDriveClient.class) {
            if (activity == null) {
                if (!signedIn)
                    throw new ClientException("Silent sign-in failed: no account signed in");
            } else {
                if (Boolean.getBoolean("fontel.stub.onedrive.decline"))
                    throw new ClientException("Sign-in cancelled by the user");
                signedIn = true;
            }
        }
        return new OneDriveClient();
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    /**
     * Copies the file to the path (folders separated by "/") under the OneDrive folder, creating
     * the folders and replacing a file of the same name.
     */
    public void upload(String remotePath, File file) throws ClientException {
        if (!authenticator.isSignedIn())
            throw new ClientException("Unauthenticated: not signed in");
        File target = new File(rootFolder(), remotePath);
        File folder = target.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new ClientException("Cannot create folder " + folder);
        try {
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ClientException("Upload failed: " + remotePath, e);
        }
    }

    static File rootFolder() {
        String dir = System.getProperty("fontel.stub.onedrive.dir");
        if (dir == null || dir.isEmpty())
            return new File(System.getProperty("java.io.tmpdir"), "fontel-stub-onedrive");
        return new File(dir);
    }

    public static class Authenticator {
        private Authenticator() {
        }

        public boolean isSignedIn() {
            synchronized (OneDriveClient.class) {
                return signedIn;
            }
        }

        /** Signs the account out and reports success. */
        public void logout(ICallback<Void> callback) {
            synchronized (OneDriveClient.class) {
                signedIn = false;
            }
            // Unlike the OneDrive SDK, which logs out in the background, this signs out and calls
            // back at once on the caller's thread.
            callback.success(null);
        }
    }
}
