/*
 * Uploads one recording file to Dropbox and keeps the account's access token in the
 * "dropbox_prefs" shared preferences. uploadRecording builds the remote path and gets a token
 * through getAccessToken. It then opens an upload and hands it to an UploadTask running on its own
 * thread, while the calling thread polls that thread every 100 ms, so interrupting the caller
 * aborts the upload. unlink clears the stored preferences and starts OAuth2 authentication, and a
 * later getAccessToken picks up and stores the token that flow produced.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import io.sentry.instrumentation.file.SentryFileInputStream;

class DropboxClient {
	private Context context;


	/**
	 * Performs one upload on a worker thread and records whether it completed; cancel may be
	 * called from another thread while run is blocked in the upload.
	 */
	class UploadTask implements Runnable {
		UploadUploader uploader;
		FileInputStream stream;
		/**
		 * Volatile because run writes it on the worker thread and uploadRecording reads it from
		 * the thread that started that worker.
		 */
		private volatile boolean succeeded;


		UploadTask(UploadUploader uploader, FileInputStream stream) {
			this.uploader = uploader;
			this.stream = stream;
		}


		/**
		 * Called from the polling loop in uploadRecording when the polling thread has been
		 * interrupted.
		 */
		void cancel() {
			uploader.abort();
		}


		public boolean isSuccessful() {
			return succeeded;
		}


		@Override
		public void run() {
			// Reset first so a failed or aborted run reports false; only a return from
			// uploadAndFinish without an exception sets it true.
			succeeded = false;

			try {
				uploader.uploadAndFinish(stream);
				succeeded = true;
			} catch (DbxException e) {
				RecorderService.logError(5, "DropboxSync", "uploader.uploadAndFinish() exception: " + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				RecorderService.logError(5, "DropboxSync", "uploader.uploadAndFinish() exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}


	DropboxClient(Context context) {
		this.context = context;
	}


	public boolean isLinked() {
		return getAccessToken() != null;
	}


	/**
	 * commit writes synchronously, so the cleared preferences are stored before unlink starts
	 * authentication.
	 */
	void clearTokens() {
		SharedPreferences prefs = context.getSharedPreferences("dropbox_prefs", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}


	/**
	 * The stored token wins. Otherwise a non-null Auth.getOAuth2Token result is persisted under
	 * "ACCESS_SECRET", so later calls no longer depend on Auth. Returns null when neither source
	 * has a token, which isLinked reports as not linked.
	 */
	String getAccessToken() {
		SharedPreferences prefs = context.getSharedPreferences("dropbox_prefs", 0);
		String accessToken = prefs.getString("ACCESS_SECRET", null);
		if (accessToken == null) {
			accessToken = Auth.getOAuth2Token();
			if (accessToken != null) {
				prefs.edit().putString("ACCESS_SECRET", accessToken).apply();
			}
		}

		return accessToken;
	}


	void unlink() {
		clearTokens();
		// Debug builds authenticate with a different app key than other builds.
		Auth.startOAuth2Authentication(context, FonTelApp.isDebugBuild() ? "YOUR_DEBUG_DROPBOX_APP_KEY" : "YOUR_DROPBOX_APP_KEY");
	}


	/**
	 * Returns true only when the worker finished without an exception. It returns false on an
	 * unopenable file, no token, a failure to start the upload, or an interrupt of the calling
	 * thread.
	 */
	boolean uploadRecording(File encFile, TreeNode node, String fileName, boolean groupByDate) {
		RecorderService.logDebug(5, "DropboxSync", "uploadRecording: " + node.fileName + " -> " + fileName);

		FileInputStream fileInput;
		try {
            fileInput = SentryFileInputStream.Factory.create(new FileInputStream(encFile), encFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			RecorderService.logDebug(5, "DropboxSync", "FileInputStream exception: " + e.getMessage());
			return false;
		}

		// Example: with groupByDate and formatDate returning D, file x goes to /D/x; without
		// grouping it goes to /x.
		String subDir = "/" + CallListAdapter.formatDate(node.date);

		String path;
		if (groupByDate) {
			path = subDir + "/" + fileName;
		} else {
			path = "/" + fileName;
		}

		String accessToken = getAccessToken();
		if (accessToken == null) {
			RecorderService.logError(5, "DropboxSync", "Access token is null");
			return false;
		}

		DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox/fontel").build();
		DbxClientV2Base client = new DbxClientV2(config, accessToken);

		// Exceptions from this call are swallowed so the upload is still attempted; the
		// subdirectory is only touched when grouping by date.
		if (groupByDate) {
			try {
				client.files().a(subDir);
			} catch (DbxException ex){
				// the folder may already exist
			}
		}

		UploadUploader uploader;
		try {
			uploader = client.files().uploadBuilder(path).withMode(WriteMode.d).start();
		} catch (DbxException e) {
			RecorderService.logError(5, "DropboxSync", "client.files().uploadBuilder().start() exception: " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		UploadTask task = new UploadTask(uploader, fileInput);
		Thread thread = new Thread(task);
		thread.start();

		// Joining for at most 100 ms at a time lets an interrupt of the caller be noticed during
		// the upload, which is then aborted through the task.
		try {
			while (thread.isAlive()) {
				thread.join(100);
				if (Thread.currentThread().isInterrupted()) {
					RecorderService.logDebug(5, "DropboxSync", "Aborting upload");
					task.cancel();
					return false;
				}
			}
		} catch (InterruptedException e) {
			RecorderService.logDebug(5, "DropboxSync", "Uploading aborted");
			// join clears the interrupt flag when it throws, so the flag is set again for the
			// caller's own interrupt checks.
			Thread.currentThread().interrupt();
			return false;
		}

		return task.isSuccessful();
	}
}
