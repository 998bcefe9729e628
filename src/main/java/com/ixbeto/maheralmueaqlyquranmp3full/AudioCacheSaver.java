/*
 * Saves one cache file on an IntentService worker thread. It enters the foreground, looks up the
 * map the service registered under FILENAME, and writes it with the map's own JSON writer to the
 * app's private storage. write is shared with AudioCacheUpdater, and enterForeground is shared
 * with both workers.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that cache file. The result goes back as SAVED,
 * CANCELLED (no map registered) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Comes before any work that could fail, because a service started in the foreground has
		// to call startForeground soon.
		enterForeground(this);
		String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String result = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheSaver.broadcast.SAVED";
		// Without a registered map, for example after its registration was cleared, the file is
		// left as it is.
		if (cacheMap == null) {
			result = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				write(this, fileName, cacheMap);
			} catch (Exception e) {
				result = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheSaver.broadcast.ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory("android.intent.category.DEFAULT").putExtras(intent));
	}

	/**
	 * The saver and the updater are started with startForegroundService, so they must enter the
	 * foreground. Their own id, 1, leaves the download notification alone.
	 */
	static void enterForeground(Service service) {
		// startForeground needs a notification, and this one carries only the download icon, on
		// the audio_cache channel.
		service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	/**
	 * Writes cacheMap to the app's private file fileName.
	 */
	static void write(Context context, String fileName, AudioCacheMap cacheMap) throws Exception {
		// MODE_PRIVATE replaces the file's contents rather than appending, and try-with-resources
		// closes the stream even when writing throws.
		try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
			cacheMap.write(out);
		}
	}
}
