/*
 * Runs Dropbox synchronization of recorded calls in the background. start checks that Dropbox is
 * linked and launches a SyncThread on a new thread. stop interrupts that thread and waits for it,
 * and both the loop in SyncThread and the polling in DropboxClient.uploadRecording give up once
 * they see the interrupt. start and stop are synchronized over the shared dropboxClient and
 * syncThread fields, so a second start while a sync is running is refused. startLinking and
 * finishLinking form a separate pair that must be called in that order around the Dropbox
 * authentication flow.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

public class DropboxSync implements FileNameFormatter.SyncCallback, Marker {
	private Context context;
	private FileNameBuilder pathBuilder;
	private Thread syncThread;
	private DropboxClient dropboxClient;
	private DropboxClient unlinkClient;
	private boolean groupByDate;
	private boolean showWarnings;

	
	/**
	 * Settings are read once here, so a changed grouping or warning preference only takes effect
	 * in a new instance.
	 */
	DropboxSync(Context parentContext) {
		pathBuilder = new FileNameBuilder("dropbox");
		context = parentContext;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		groupByDate = settings.getBoolean("group_by_date", true);
		showWarnings = settings.getBoolean("dropbox_show_warnings", false);
		pathBuilder.loadSettings(context);
	}


	@Override
	public synchronized void start() {
		RecorderService.logDebug(5, "DropboxSync", "startSynchronization");

		// A non-null dropboxClient whose thread has already finished passes this check, so a
		// completed sync can be started again.
		if (dropboxClient != null && syncThread.isAlive()) {
			RecorderService.logError(5, "DropboxSync", "startSynchronization: dropbox != null");
			return;
		}

		dropboxClient = new DropboxClient(context);
		if (!dropboxClient.isLinked()) {
			dropboxClient = null;
			RecorderService.logError(2, "DropboxSync", "startSynchronization failed - Dropbox not linked");
			if (showWarnings) {
				RecorderService.warnUserWithResId("DropboxSync", LogDatabase.WarningEntry.WarningCategory.Synchronization,
						R.string.sync_dropbox_not_linked);
			}
			return;
		}

		syncThread = new Thread(new SyncThread(dropboxClient, this));
		syncThread.start();
	}


	@Override
	public synchronized void stop() {
		RecorderService.logDebug(5, "DropboxSync", "stopSynchronization");

		// dropboxClient is null when start was never called or found Dropbox unlinked, so there is
		// nothing to stop.
		if (dropboxClient == null) {
			return;
		}

		if ((syncThread == null) || (!syncThread.isAlive())) {
			return;
		}

		syncThread.interrupt();

		try {
			// Blocks until the worker exits, so the fields are cleared only after the last upload
			// has stopped.
			syncThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		dropboxClient = null;
		syncThread = null;
	}


	class SyncThread implements Runnable {
		private DropboxClient client;
		private Marker listener;


		SyncThread(DropboxClient client, Marker listener) {
			this.client = client;
			this.listener = listener;
		}


        @Override
        public void run() {
            FileNameFormatter.SyncNotifier notifier = new FileNameFormatter.SyncNotifier(context, FileNameFormatter.ServiceKind.Dropbox);
            notifier.showIndeterminate(context.getString(R.string.synchronizing));
            // Fetches the calls for Dropbox since its stored last-sync id; that id is advanced
            // below after each qualifying upload.
            List<TreeNode> calls = RecorderService.callDatabase.getCallsSince(FileNameFormatter.ServiceKind.Dropbox);
            RecorderService.logDebug(5, "DropboxSyncThread", "run - calls: " + calls.size());

            FileNameFormatter.SyncNotifier.SyncResult result = FileNameFormatter.SyncNotifier.SyncResult.Success;
            int uploadCount = 0;
            for (int i = 0; i < calls.size(); i++) {
                TreeNode node = calls.get(i);

                if (Thread.currentThread().isInterrupted()) {
                    RecorderService.logDebug(5, "DropboxSyncThread", "run - interrupted");
                    result = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
                    break;
                }

                // Calls without a recording file are skipped without changing the result.
                if (node.fileName.isEmpty()) {
                    continue;
                }

                String fileName = RecorderService.buildCallFilePath(node);
                File encFile = new File(fileName);
                if (!encFile.exists()) {
                    RecorderService.logDebug(5, "DropboxSyncThread", "run - file does not exists: " + node.fileName);
                    continue;
                }

                // Every fileInfo obtained here is handed back to AudioFileCache.release, including
                // on the interrupted path before the break.
                AudioFileWriter.AudioFileInfo fileInfo = AudioFileCache.decryptIfNecessary(fileName, node.id,false);
                if (Thread.currentThread().isInterrupted()) {
                    RecorderService.logDebug(5, "DropboxSyncThread", "run - interrupted");
                    AudioFileCache.release(fileInfo);
                    result = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
                    break;
                }

                // The remote name is the configured naming pattern, sanitized, followed by the
                // extension of the decoded format.
                String externalFileName = FileNameFormatter.sanitizeFileName(pathBuilder.buildFileName(context, node)) + fileInfo.format.fileExtension();
                fileName = fileInfo.path;

                File file = new File(fileName);
                // A missing decoded file or an Unknown format is skipped and leaves the result
                // unchanged.
                if (file.exists() && (fileInfo.format != AudioFileWriter.AudioFormat.Unknown)) {
                    notifier.updateProgress(calls.size(), i, context.getString(R.string.uploading) + ": " + externalFileName);
                    if (client.uploadRecording(file, node, externalFileName, groupByDate)) {
                        // Once any upload in this run has failed or been interrupted, later
                        // successful uploads still count but no longer move the last-sync id.
                        if (result == FileNameFormatter.SyncNotifier.SyncResult.Success)
                            RecorderService.callDatabase.setLastSyncId(FileNameFormatter.ServiceKind.Dropbox, node.id);
                        uploadCount++;
                    } else {
                        RecorderService.logDebug(5, "DropboxSyncThread", "run - error uploading file " + node.fileName + "(" + externalFileName + ")");
                        // An interrupt that aborted the upload leaves the flag set, so the next
                        // iteration breaks out. Any other failure marks the run Failed, and the
                        // loop carries on with the remaining calls.
                        if (Thread.currentThread().isInterrupted()) {
                            result = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
                        } else {
                            result = FileNameFormatter.SyncNotifier.SyncResult.Failed;
                            if (showWarnings) {
                                RecorderService.warnUser("DropboxSyncThread", LogDatabase.WarningEntry.WarningCategory.Synchronization,
                                        context.getString(R.string.sync_dropbox_upload_error) + " " + externalFileName);
                            }
                        }
                    }
                } else {
                    RecorderService.logDebug(5, "DropboxSyncThread", "run - decoded file does not exists");
                }

                AudioFileCache.release(fileInfo);
            }

            notifier.showResult(result, uploadCount);
            RecorderService.logDebug(5, "DropboxSyncThread", "run - finished");
        }
    }


    /**
     * Requires a prior startLinking on this instance; isLinked also stores any token the
     * authentication flow produced.
     */
    public boolean finishLinking() {
        boolean isLinked = unlinkClient.isLinked();
        unlinkClient = null;
		return isLinked;
	}


	public void startLinking() {
        unlinkClient = new DropboxClient(context);
        unlinkClient.unlink();
	}
}
