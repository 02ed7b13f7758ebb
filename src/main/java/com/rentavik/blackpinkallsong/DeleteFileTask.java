/*
 * Deletes one path in doInBackground, then passes the outcome to the optional callback in
 * onPostExecute, which AsyncTask runs on the main thread.
 */
package com.rentavik.blackpinkallsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports back on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean wasSuccessful);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// No path or a null path yields false rather than an exception.
		return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onComplete(deleted);
		}
	}
}
