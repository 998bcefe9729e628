/*
 * Records a finished download in a chosen cache file on an IntentService worker, in the foreground
 * like the saver. It prefers the map registered under that name, so the live map gets the update
 * and its listener fires. Otherwise it reads the file, or starts empty when the file is missing,
 * changes the one entry and writes the whole map back. A map read here is never registered, so it
 * is dropped after writing.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records KEY as cached and DOWNLOADED at PATH in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the current one, and writes that file. The result goes
 * back as SAVED or ERROR, with all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.enterForeground(this);
		String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.KEY");
		String path = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.PATH");
		String result = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheUpdater.broadcast.SAVED";
		try {
			// The registered map, else the one in the file, else a new one.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException e) {
					cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				}
			}
			// Only the name is kept, and getPath later rebuilds the path from the map's directory,
			// so PATH has to lie in that directory.
			cacheMap.setFileName(key, new File(path).getName());
			cacheMap.setCached(key, true);
			// The status goes last, so a listener hearing DOWNLOADED already sees the name and the
			// cached flag set.
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, cacheMap);
		} catch (Exception e) {
			result = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheUpdater.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory("android.intent.category.DEFAULT").putExtras(intent));
	}
}
