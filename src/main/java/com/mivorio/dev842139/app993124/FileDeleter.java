/*
 * Deletes the file at the first path given to execute on a background thread, then hands
 * File.delete's result to the listener on the main thread.
 */
package com.mivorio.dev842139.app993124;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface Listener {
		void onFinished(boolean success);
	}

	private final Listener listener;

	FileDeleter(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; the result is also false when the file did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onFinished(success);
	}
}
