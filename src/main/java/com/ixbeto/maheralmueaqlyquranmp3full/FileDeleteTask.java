/*
 * Wraps File.delete in an AsyncTask. doInBackground deletes only the first path given, and its
 * boolean reaches the callback through onPostExecute.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback, on the main
 * thread, whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Gives false when the file is missing or is a folder that still holds files.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onDeleted(result);
		}
	}
}
