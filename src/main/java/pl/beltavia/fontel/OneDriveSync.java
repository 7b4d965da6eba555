/*
 * Uploads recorded calls to OneDrive on a background thread when the sync scheduler calls start,
 * and halts that thread on stop. Construction reads the "onedrive_*" preferences and attempts
 * sign-in, and start launches a fresh SyncTask thread only when signed in. The task walks the
 * calls from the call database and decrypts each recording if needed. It uploads each one under a
 * sanitized name with its date as the subfolder name, advances the last-sync id, and reports
 * progress and the final result through a SyncNotifier. stop cancels and interrupts the task and
 * waits for it to end.
 */
package pl.beltavia.fontel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.util.List;

public class OneDriveSync implements FileNameFormatter.SyncCallback
{
    private Thread syncThread;
    private SyncTask syncTask;
    /**
     * Builds upload names from the "onedrive" settings loaded in the constructor.
     */
    private FileNameBuilder pathBuilder = new FileNameBuilder("onedrive");
    private boolean cancelled = false;

    class SyncTask implements Runnable {
        private OneDriveHelper client;
        private OneDriveSync owner;
        /**
         * Separate from the outer cancelled field; this is the flag the loop checks.
         */
        private boolean cancelled;

        public SyncTask(OneDriveHelper client, OneDriveSync owner) {
            this.client = client;
            this.owner = owner;
            cancelled = false;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Cancellation is checked before and after each decryption, so a stop during decryption
         * skips that upload.
         */
        @Override
        public void run() {
            FileNameFormatter.SyncNotifier syncNotifier = new FileNameFormatter.SyncNotifier(context,
                    FileNameFormatter.ServiceKind.OneDrive);

            syncNotifier.showIndeterminate(context.getString(R.string.synchronizing));

            List<TreeNode> calls = RecorderService.callDatabase.getCallsSince(
                    FileNameFormatter.ServiceKind.OneDrive);

            RecorderService.logDebug(5, "OneDriveSyncThread", "run - calls: " + calls.size());
            FileNameFormatter.SyncNotifier.SyncResult syncResult = FileNameFormatter.SyncNotifier.SyncResult.Success;
            int numFilesSynced = 0;

            for (int i = 0; i < calls.size(); i++) {
                TreeNode treeNode = calls.get(i);
                if (Thread.currentThread().isInterrupted() || cancelled) {
                    RecorderService.logDebug(5, "OneDriveSyncThread", "run - interrupted");
                    syncResult = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
                    break;
                }

                // Calls without a recording file are skipped without touching progress or the sync
                // id.
                if (treeNode.fileName.isEmpty())
                    continue;

                // The returned info must be released on every path after this: the break after
                // decryption releases it itself, and every other path reaches the release at the
                // end of the loop.
                AudioFileWriter.AudioFileInfo audioFileInfo = AudioFileCache.decryptIfNecessary(
                        RecorderService.buildCallFilePath(treeNode), treeNode.id, false);
                String audioFilePath = audioFileInfo.path;

                if (Thread.currentThread().isInterrupted() || cancelled) {
                    RecorderService.logDebug(5, "OneDriveSyncThread", "run - interrupted");
                    AudioFileCache.release(audioFileInfo);

                    syncResult = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
                    break;
                }

                File audioFile = new File(audioFilePath);
                // A missing file is skipped silently but still released.
                if (audioFile.exists()) {
                    String pathName = FileNameFormatter.sanitizeFileName(
                            pathBuilder.buildFileName(context, treeNode)) + audioFileInfo.format.fileExtension();

                    String subFolderName = CallListAdapter.formatDate(treeNode.date);
                    // Progress uses the zero-based index, so the third of five uploads shows 2 of
                    // 5.
                    syncNotifier.updateProgress(calls.size(), i,
                            context.getString(R.string.uploading) + ": " + pathName);

                    // On success the last-sync id advances only while no upload in this run has
                    // failed or been interrupted, so it never moves past a failed call. Later
                    // files are still uploaded and counted.
                    if (client.uploadFile(audioFile, pathName, subFolderName,
                            owner.rootFolderName, owner.groupByDate)) {
                        // Mark call as synchronized
                        if (syncResult == FileNameFormatter.SyncNotifier.SyncResult.Success)
                            RecorderService.callDatabase.setLastSyncId(
                                FileNameFormatter.ServiceKind.OneDrive,
                                treeNode.id);
                        ++numFilesSynced;
                    } else {
                        RecorderService.logDebug(5, "OneDriveSyncThread",
                                "run - error uploading file " + audioFilePath + "(" + pathName + ")");

                        // A failure that happens while stopping counts as an interruption, so no
                        // warning is raised.
                        if (!Thread.currentThread().isInterrupted() && !cancelled) {
                            syncResult = FileNameFormatter.SyncNotifier.SyncResult.Failed;

                            if (owner.showWarnings) {
                                RecorderService.warnUser("OneDriveSyncThread",
                                        LogDatabase.WarningEntry.WarningCategory.Synchronization,
                                        context.getString(R.string.sync_onedrive_upload_error) + " " + pathName);
                            }
                        } else {
                            syncResult = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
                        }
                    }
                }
                AudioFileCache.release(audioFileInfo);
            }
            // Reached after the loop ends, whether normally or through a break.
            owner.release();

            // For example, four uploads followed by a stop give Interrupted with a count of 4.
            syncNotifier.showResult(syncResult, numFilesSynced);
            RecorderService.logDebug(5, "OneDriveSyncThread", "run - finished");
        }
    }

    private OneDriveHelper oneDriveClient;
    private boolean groupByDate;
    private boolean showWarnings;
    private String rootFolderName;
    private Context context;


    /**
     * Grouping, warning and root-folder preferences are read once here, so later changes need a
     * new instance.
     */
    OneDriveSync(Context context) {
        RecorderService.logDebug(5, "OneDriveSync", "OneDriveSync");
        this.context = context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        groupByDate = prefs.getBoolean("onedrive_group_by_date", true);
        showWarnings = prefs.getBoolean("onedrive_show_warnings", false);
        rootFolderName = prefs.getString("onedrive_root_folder_name", "");

        oneDriveClient = new OneDriveHelper();

        pathBuilder.loadSettings(context);

        signIn(null);
    }

    public void release() {
    }

    /**
     * Each call builds a new task and thread. When not signed in, the thread is never started, so
     * a later stop only clears it.
     */
    @Override
    public void start() {
        RecorderService.logDebug(5, "OneDriveSync", "startSynchronization");
        cancelled = false;
        syncTask = new SyncTask(oneDriveClient, this);
        syncThread = new Thread(syncTask);
        if (isSignedIn()) {
            RecorderService.logDebug(5, "OneDriveSync", "Signed in");
            syncThread.start();
        } else {
            RecorderService.logDebug(5, "OneDriveSync", "Not signed in");
        }
    }

    /**
     * Blocks the caller until the running task finishes its current step, because it joins the
     * thread after cancelling and interrupting it.
     */
    @Override
    public void stop() {
        RecorderService.logDebug(5, "OneDriveSync", "stopSynchronization");
        if (syncThread == null)
            return;

        boolean stopped = false;

        // The outer cancelled is set under the lock, but the loop reads the task's own flag, which
        // syncTask.cancel sets.
        synchronized (this) {
            stopped = syncThread.isAlive();
            cancelled = true;
        }

        if (stopped) {
            syncTask.cancel();
            syncThread.interrupt();
            try {
                // An interrupt of the waiting caller is swallowed, and the thread reference is
                // dropped either way.
                syncThread.join();
            } catch (InterruptedException ignore) {
            }
        }
        syncThread = null;
    }

    public boolean isSignedIn() {
        return oneDriveClient.isSignedIn();
    }

    /**
     * An UnsupportedOperationException from getClient is taken to mean not signed in. That starts
     * the helper's sign-in with the given activity and a callback that only logs.
     */
    public void signIn(Activity activity) {
        RecorderService.logDebug(5, "OneDriveSync", "signIn...");
        DefaultCallback signInCallback = new DefaultCallback(activity) {
            @Override
            public void success(Void result) {
                onSuccess(result);
            }

            public void onSuccess(Void aVoid) {
                RecorderService.logDebug(5, "OneDriveSync", "signIn: success!");
            }
        };
        try {
            oneDriveClient.getClient();
            RecorderService.logDebug(5, "OneDriveSync", "signIn already!");
        } catch (UnsupportedOperationException ignored) {
            RecorderService.logDebug(5, "OneDriveSync", "Not signed in yet - sign in and create OneDriveClient");
            oneDriveClient.signIn(activity, signInCallback);
        }
    }

    /**
     * Does nothing when not signed in; the outcome of the logout is only logged.
     */
    public void signOut() {
        if (oneDriveClient.isSignedIn()) {
            oneDriveClient.getClient().getAuthenticator().logout(new ICallback<Void>() {
                @Override
                public void failure(ClientException error) {
                    RecorderService.logDebug(5, "OneDriveSync", "Failed to signed out");
                }

                @Override
                public void success(Void result) {
                    onSuccess(result);
                }

                public void onSuccess(Void aVoid) {
                    RecorderService.logDebug(5, "OneDriveSync", "Signed out successfully");
                }
            });
        }
    }
}
