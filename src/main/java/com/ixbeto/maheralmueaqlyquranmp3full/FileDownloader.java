/*
 * Runs each download on its IntentService worker, one at a time. It opens an HttpURLConnection and
 * checks the status and the content type before opening the target file. It then copies the body
 * in 64 KiB chunks, broadcasting progress after each one. Every outcome goes out through
 * LocalBroadcastManager with the request's extras, so a receiver can match a result to its
 * FROM_URI and TO_PATH.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH. Sends DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED; an
 * unacceptable content type, an HTTP error or an I/O failure sends ERROR with ERROR_MESSAGE and
 * leaves no file. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	private void broadcast(String action, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory("android.intent.category.DEFAULT").putExtras(request));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File target = new File(intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH"));
		// Without OVERWRITE an existing target counts as done, so DOWNLOADED is sent with no
		// request made and no DOWNLOADING before it.
		if ((!intent.getBooleanExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.OVERWRITE", false)) && (target.exists())) {
			broadcast("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.DOWNLOADED", intent);
			return;
		}
		broadcast("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI")).openConnection();
			String acceptHeader = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.ACCEPT_HEADER");
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode performs the request, and 4xx or 5xx becomes an IOException so that
			// it takes the same cleanup path as a network failure.
			if (connection.getResponseCode() >= 400) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, so text/html; charset=utf-8 is checked as
			// text/html. A missing header or a missing list lets every type through.
			if ((contentType != null) && (unacceptableMimeTypes != null) && (unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))) {
				throw new IOException("Unacceptable content type " + contentType);
			}
			// getContentLength is -1 when the server sends no length, and TOTAL_BYTES then carries
			// -1.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// The target is opened only after both checks pass, and FileOutputStream replaces any
			// existing content.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[65536];
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// Each PROGRESS intent is a copy of the request, so the byte counts never
					// reach the request itself or the final DOWNLOADED.
					Intent progress = new Intent(intent);
					progress.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TOTAL_BYTES", totalBytes);
					broadcast("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.PROGRESS", progress);
				}
			}
			broadcast("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.DOWNLOADED", intent);
		} catch (IOException e) {
			// Removes whatever part was written, and also an existing file when OVERWRITE was set.
			// The return value is ignored.
			target.delete();
			Intent error = new Intent(intent);
			// String.valueOf(e) gives the exception class and its message, for example
			// java.io.IOException: HTTP 404 followed by the server's reason phrase.
			error.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.ERROR_MESSAGE", String.valueOf(e));
			broadcast("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.ERROR", error);
		} finally {
			if (connection != null) {
				// Runs on success and on failure alike.
				connection.disconnect();
			}
		}
	}
}
