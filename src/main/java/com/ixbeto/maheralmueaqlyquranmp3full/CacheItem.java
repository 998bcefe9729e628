/*
 * Holds the mutable state of one url, which AudioCacheMap reads and writes directly. A new entry
 * starts READY and not cached, with priority 0.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

/**
 * One entry of an AudioCacheMap. fileName is a name inside the map's directory, "" until one is
 * given.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String url;
	public String fileName = "";
	public int priority;
	public Status status = Status.READY;
	public boolean cached;

	CacheItem(String url) {
		this.url = url;
	}

	/**
	 * What a lookup answers for a url the cache doesn't hold.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
