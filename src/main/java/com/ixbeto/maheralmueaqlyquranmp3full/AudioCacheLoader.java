/*
 * Loads one cache file on an IntentService worker thread, so loads run one after another. It fills
 * a fresh AudioCacheMap with the service's capacity and no CacheListener from the app's private
 * file. It registers that map with the service before broadcasting, and a failed read registers
 * nothing. AudioCacheUpdater reuses read when no map is registered for a file.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. The result goes
 * back as LOADED, FILE_NOT_FOUND or ERROR, with the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
		String result = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.LOADED";
		try {
			// registerCacheMap runs only after read has returned, so a half-read map is never
			// registered.
			AudioCacheService.registerCacheMap(fileName, read(this, fileName));
		} catch (FileNotFoundException e) {
			result = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (Exception e) {
			result = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory("android.intent.category.DEFAULT").putExtras(intent));
	}

	/**
	 * A new map holding the entries of the app's private file fileName.
	 */
	static AudioCacheMap read(Context context, String fileName) throws Exception {
		// With no CacheListener, entries dropped while reading past capacity lose their files
		// without any report.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		try (InputStream in = context.openFileInput(fileName)) {
			cacheMap.read(in);
		}
		return cacheMap;
	}
}
