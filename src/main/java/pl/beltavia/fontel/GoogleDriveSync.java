/*
 * Uploads call recordings to Google Drive for the account chosen through Google Sign-In. connect
 * launches the sign-in activity, and onActivityResult builds the Drive client through driveSetUp
 * and then tests access on a background thread; the constructor also builds the client from an
 * account already signed in. start runs a SyncTask on its own thread, which walks the calls
 * returned by getCallsSince for this service, gets a readable copy of each through AudioFileCache
 * and uploads it into a root and optional date folder. stop cancels and interrupts that thread and
 * waits for it to end, and a non-null drive field is what start treats as connected.
 */
package pl.beltavia.fontel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

public class GoogleDriveSync implements FileNameFormatter.SyncCallback {
    GoogleSignInClient signInClient;
    private Context context;
    private Activity activity;
    private SyncCallback callback;

    /**
     * Null until driveSetUp succeeds and again after signOut; while it is null, start does nothing
     * but show an optional warning.
     */
    Drive drive;

    private FileNameBuilder fileNameBuilder = new FileNameBuilder("googledrive");

    private SyncTask syncTask;
    private Thread syncThread;

    private boolean showWarnings;
    private String rootFolderName;
    private boolean groupByDate;

    /**
     * Keeps its own Drive reference taken at start, so a signOut that clears the outer field
     * leaves a running task's client in place.
     */
    private class SyncTask implements Runnable {
        private boolean cancelled;
        private Drive drive;

        public SyncTask(Drive drive) {
            this.drive = drive;
            this.cancelled = false;
        }

        /**
         * Returns the new folder's id, or null after logging an IOException.
         */
        private String createFolder(String name, String parent) {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(name);
            fileMetadata.setMimeType("application/vnd.google-apps.folder");
            fileMetadata.setParents(Collections.singletonList(parent));

            com.google.api.services.drive.model.File file = null;
            try {
                file = drive.files().create(fileMetadata)
                        .setFields("id, parents")
                        .execute();
            } catch (IOException e) {
                e.printStackTrace();
                SyncLog.error("GoogleDriveSyncThread", "createFolder failed: " + e.getMessage());
                return null;
            }
            return file.getId();
        }

        // Drive queries quote values with single quotes, so backslashes and quotes must be escaped
        private String escapeQueryValue(String value) {
            return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
        }

        /**
         * Matches untrashed folders with exactly this name under the parent and returns the id of
         * the first one in the reply; null for no match or an IOException, which getOrCreateFolder
         * answers by creating the folder.
         */
        private String findFolderId(String folder_name, String parent_id) {
            FileList result = null;
            try {
                String query = String.format("name = '%s' and trashed = false and mimeType='application/vnd.google-apps.folder' and '%s' in parents", escapeQueryValue(folder_name), parent_id);
                result = drive.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .execute();

            } catch (IOException e) {
                e.printStackTrace();

                SyncLog.error("GoogleDriveSyncThread", "getFolderId failed: " + e.toString());
                return null;
            }
            if (result == null || result.getFiles() == null || result.getFiles().isEmpty())
                return null;

            return result.getFiles().get(0).getId();
        }

        /**
         * Looks the folder up first, so an existing folder is reused rather than created again.
         */
        private String getOrCreateFolder(String name, String parent_id) {
            String id = findFolderId(name, parent_id);
            if (id != null)
                return id;

            return createFolder(name, parent_id);
        }

        /**
         * With a root name set and grouping on, a file lands in a subfolder named by fileDate
         * inside the root-named folder under the Drive root; an empty root name puts the date
         * folders directly under the Drive root, grouping off stops at the app folder, and any
         * failed lookup or creation yields null.
         */
        private String getTargetFolderId(String fileDate)
        {
            String appFolderId = "root";

            if (!rootFolderName.isEmpty()) {
                appFolderId = getOrCreateFolder(rootFolderName, "root");
                if (appFolderId == null) {
                    SyncLog.error("GoogleDriveSyncThread", "appFolderId is null");
                    return null;
                }
            }
            if (!groupByDate)
                return appFolderId;

            String dateFolderId = getOrCreateFolder(fileDate, appFolderId);
            if (dateFolderId == null) {
                SyncLog.error("GoogleDriveSyncThread", "dateFolderId is null");
            }
            return dateFolderId;
        }

        public void cancel() {
            cancelled = true;
        }

        boolean uploadFile(java.io.File file, String fileName, String fileDate, String mimeType) {
            // A folder that could not be found or made fails the upload, so it is tried again.
            String folderId = getTargetFolderId(fileDate);
            if (folderId == null)
                return false;

            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(fileName);
            fileMetadata.setParents(Collections.singletonList(folderId));
            FileContent mediaContent = new FileContent(mimeType, file);

            // An IOException returns false; run then counts it as Failed, or as Interrupted if
            // cancellation has begun.
            try {
                drive.files().create(fileMetadata, mediaContent)
                        .setFields("id, parents")
                        .execute();
            } catch (IOException e) {
                e.printStackTrace();
                SyncLog.error("GoogleDriveSyncThread", "upload file failed");
                return false;
            }
            return true;
        }

        /**
         * Uploads each call in the list fetched once at the start, reporting progress through the
         * notifier and ending with showResult, which gets the overall result and the number of
         * files uploaded.
         */
        @Override
        public void run() {
            FileNameFormatter.SyncNotifier notifier = new FileNameFormatter.SyncNotifier(context, FileNameFormatter.ServiceKind.GoogleDrive);
            notifier.showIndeterminate(context.getString(R.string.synchronizing));

            List<TreeNode> calls = RecorderService.callDatabase.getCallsSince(FileNameFormatter.ServiceKind.GoogleDrive);

            RecorderService.logDebug(5, "GoogleDriveSyncThread", "run - calls: " + calls.size());

            FileNameFormatter.SyncNotifier.SyncResult result = FileNameFormatter.SyncNotifier.SyncResult.Success;
            int count = 0;
            for (int i = 0; i < calls.size(); i++) {
                // Cancellation is checked before fetching each copy and again after it, because
                // decryptIfNecessary may block while it waits on the cache or decodes.
                if (Thread.currentThread().isInterrupted() || cancelled) {
                    RecorderService.logDebug(5, "GoogleDriveSyncThread", "run - interrupted");
                    result = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
                    break;
                }

                TreeNode node = calls.get(i);
                if (node.fileName.isEmpty())
                    continue;

                String path = RecorderService.buildCallFilePath(node);
                // No WAVE conversion is asked for, so the file is uploaded in its stored format,
                // decoded first if it has a header; every exit from here on gives the cache lock
                // back through release.
                AudioFileWriter.AudioFileInfo info = AudioFileCache.decryptIfNecessary(path, node.id, false);
                path = info.path;

                if (Thread.currentThread().isInterrupted() || cancelled) {
                    RecorderService.logDebug(5, "GoogleDriveSyncThread", "run - interrupted");
                    AudioFileCache.release(info);
                    result = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
                    break;
                }

                java.io.File f = new java.io.File(path);
                // A missing copy, for example when the original is gone and the bare result comes
                // back, or an Unknown format skips the call without changing the result or the
                // sync marker.
                if (!f.exists() || info.format == AudioFileWriter.AudioFormat.Unknown) {
                    RecorderService.logDebug(5, "GoogleDriveSyncThread", "run - file does not exists? " + path);
                    AudioFileCache.release(info);
                    continue;
                }

                // The builder's name is sanitized and gets the extension of the copy's format, and
                // mimeType of that format becomes the upload's content type.
                String fileName = FileNameFormatter.sanitizeFileName(fileNameBuilder.buildFileName(context, node)) + info.format.fileExtension();
                notifier.updateProgress(calls.size(), i, context.getString(R.string.uploading) + ": " + fileName);
                String fileDate = CallListAdapter.formatDate(node.date);

                RecorderService.logDebug(5, "GoogleDriveSyncThread", "run - upload: " + node.fileName + " -> " + fileName);

                if (!uploadFile(f, fileName, fileDate, info.format.mimeType())) {
                    RecorderService.logDebug(5, "GoogleDriveSyncThread", "run - error uploading file " + path + "(" + fileName + ")");
                    // A failure once cancellation has begun is reported as Interrupted and raises
                    // no warning.
                    if (!Thread.currentThread().isInterrupted() && !cancelled) {
                        result = FileNameFormatter.SyncNotifier.SyncResult.Failed;
                        if (showWarnings) {
                            RecorderService.warnUser("GoogleDriveSyncThread", LogDatabase.WarningEntry.WarningCategory.Synchronization,
                                    context.getString(R.string.sync_googledrive_upload_error) + " " + fileName);
                        }
                    } else {
                        result = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
                    }
                } else {
                    // The last-sync id advances only while no upload has failed: for calls A, B, C
                    // where B fails, the id is set after A, and C is still uploaded and counted,
                    // but the id stays at A.
                    if (result == FileNameFormatter.SyncNotifier.SyncResult.Success)
                        RecorderService.callDatabase.setLastSyncId(FileNameFormatter.ServiceKind.GoogleDrive, node.id);
                    count++;
                }
                AudioFileCache.release(info);
            }
            notifier.showResult(result, count);
            RecorderService.logDebug(5, "GoogleDriveSyncThread", "run - finished");
        }
    }

    /**
     * Reads the root folder name (default "FonTel"), date grouping (default on) and warnings
     * (default off) only here, so later settings changes apply only to a new instance; driveSetUp
     * leaves drive null when no account is signed in.
     */
    public GoogleDriveSync(Context context, SyncCallback callback) {
        this.context = context;
        this.callback = callback;

        SharedPreferences prefs = context.getSharedPreferences("googledrive_prefs", Context.MODE_PRIVATE);
        String driveId = prefs.getString("drive_id", "");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        rootFolderName = prefs.getString("googledrive_root_folder_name", "FonTel");
        groupByDate = prefs.getBoolean("googledrive_group_by_date", true);
        showWarnings = prefs.getBoolean("googledrive_show_warnings", false);

        fileNameBuilder.loadSettings(context);
        driveSetUp();
    }

    /**
     * The reply of this query is ignored; only whether the call throws an IOException decides
     * whether access is granted.
     */
    private boolean checkAccess() {
        try {
            drive.files().list()
                    .setQ("name = 'test_123132jk12j31231kj31iu'")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name)")
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
            SyncLog.error("GoogleDriveSync", "checkAccess failed: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Builds the client with the DRIVE_FILE scope for the last signed-in account; returning false
     * leaves drive as it was, so a failure here keeps any earlier client, or null.
     */
    private boolean driveSetUp() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            SyncLog.error("GoogleDriveSync", "driveSetUp: mAccount is null");
            return false;
        }

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());

        NetHttpTransport netTrustedTransport = null;
        try {
            netTrustedTransport = GoogleNetHttpTransport.newTrustedTransport();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (netTrustedTransport == null) {
            SyncLog.error("GoogleDriveSync", "driveSetUp: netTrustedTransport is null");
            return false;
        }

        drive = new Drive.Builder(netTrustedTransport, new GsonFactory(), credential)
                .setApplicationName("FonTel")
                .build();

        SyncLog.debug("GoogleDriveSync", "driveSetUp: Drive: " + drive);
        return true;
    }

    private boolean isDriveReady() {
        return drive != null;
    }

    private void requestSignIn(Activity activity) {
        SyncLog.debug("GoogleDriveSync", "requestSignIn");

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestEmail().build();

        signInClient = GoogleSignIn.getClient(context, signInOptions);

        // Request code 2 is the only one onActivityResult handles.
        activity.startActivityForResult(signInClient.getSignInIntent(), 2);
    }

    /**
     * The sign-in outcome is handled only when onActivityResult here is called with the result for
     * request code 2.
     */
    public void connect(Activity activity) {
        this.activity = activity;
        requestSignIn(activity);
    }

    /**
     * Clearing drive makes start refuse to run, and access is revoked as well as the account
     * signed out.
     */
    public void signOut() {
        SyncLog.debug("GoogleDriveSync", "signOut");
        drive = null;
        // An account signed in on an earlier visit has no client here yet: one is made to sign it out.
        if (signInClient == null)
            signInClient = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN);
        signInClient.signOut();
        signInClient.revokeAccess();
    }

    /**
     * Each call makes a new task and thread; when not connected it returns at once, warning the
     * user only if warnings are enabled.
     */
    @Override
    public void start() {
        RecorderService.logDebug(5, "GoogleDriveSync", "startSynchronization");
        if (!isDriveReady()) {
            if (showWarnings) {
                RecorderService.warnUser("GoogleDriveSync", LogDatabase.WarningEntry.WarningCategory.Synchronization,
                        context.getString(R.string.sync_googledrive_not_connected));
            }
            return;
        }

        syncTask = new SyncTask(drive);
        syncThread = new Thread(syncTask);
        syncThread.start();
    }

    /**
     * Setting the flag and interrupting lets the loop stop at its next check; join blocks the
     * caller until run has returned and shown its result, and the fields are cleared even if that
     * wait is interrupted.
     */
    @Override
    public void stop() {
        RecorderService.logDebug(5, "GoogleDriveSync", "stopSynchronization");
        if (syncThread != null && syncThread.isAlive()) {
            syncTask.cancel();
            syncThread.interrupt();

            try {
                syncThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            syncThread = null;
            syncTask = null;
        }
    }

    /**
     * For request code 2, a successful sign-in that also yields a client starts the access check,
     * and anything else reports onSyncFinished(false, false); other codes are logged and return
     * false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2: {
                SyncLog.debug("GoogleDriveSync", "Request: Connect, result code: " + resultCode);
                if (resultCode == android.app.Activity.RESULT_OK && driveSetUp()) {
                    SyncLog.debug("GoogleDriveSync", "Checking access");
                    // The access check runs on a new thread because it makes a network call, and a
                    // denial posts onSyncFinished(false, true) to the main thread; granted access
                    // calls nothing back.
                    Thread t = new Thread(new Runnable() {
                        private void retryCheck() {
                            callback.onSyncFinished(false, true);
                        }
                        public void run() {
                            boolean hasAccess = checkAccess();
                            if (!hasAccess) {
                                SyncLog.error("GoogleDriveSync", "No access - retry!");

                                if (callback != null) {
                                    ThreadUtils.runOnMainThread(() -> retryCheck());
                                }
                            } else {
                                SyncLog.debug("GoogleDriveSync", "Access granted");
                            }
                        }
                    });
                    t.start();
                } else {
                    if (callback != null)
                        callback.onSyncFinished(false, false);
                }
                return true;
            }
        }
        SyncLog.error("GoogleDriveSync", "Unknown request code: " + requestCode);
        return false;
    }

    /**
     * retry is true only when sign-in succeeded but the access check failed.
     */
    interface SyncCallback {
        void onSyncFinished(boolean success, boolean retry);
    }
}
