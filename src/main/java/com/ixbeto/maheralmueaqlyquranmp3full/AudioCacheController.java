/*
 * Declares what a bound caller can do with the audio cache, all keyed by url. A caller can start
 * or queue downloads, delete a cached file, look up entries, file names and paths, and change an
 * entry's priority, status or retained flag.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound caller, through ServiceBinder.getService().
 */
public interface AudioCacheController {
	/**
	 * fileName is the item's key, its url.
	 */
	interface StatusListener {
		/**
		 * From AudioCacheMap.setStatus this runs only when the status really changes, and it runs
		 * while that map's lock is held.
		 */
		void onStatusChanged(String fileName, CacheItem.Status status);
	}

	boolean requestDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

	boolean queueDownload(String url);

	boolean deleteCachedFile(String url);

	boolean hasItem(String url);

	boolean isCached(String url);

	String getCachedPath(String url);

	String getCacheFileName(String url);

	String getCacheDirectory();

	CacheItem getCacheItem(String url);

	void setItemPriorityAndState(String url, int priority, CacheItem.Status state);

	void setItemPriority(String url, int priority);

	void setItemState(String url, CacheItem.Status state);

	void setItemRetained(String url, boolean retained);
}
