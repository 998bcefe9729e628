/*
 * Keeps each url's CacheItem in a LinkedHashMap ordered by access, so a get or put moves that
 * entry to the end and the front is the least recently used one. Every setter goes through obtain,
 * which creates missing entries, so any setter can add an entry and push an old one out. write and
 * read turn the map into a JSON array and back in that same order, which restores the recency
 * order when a file is read again.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The url -> CacheItem map of one cache file. It holds at most capacity entries: one more drops
 * the least recently used entry and deletes that entry's file. The service's thread and the
 * loader, saver and updater threads share a map, so every method holds its lock.
 */
public class AudioCacheMap {
	/**
	 * Hears of a file that the map deleted itself, after it dropped its entry.
	 */
	public interface CacheListener {
		void onFileDeleted(String fileName, String path, boolean success);
	}

	/**
	 * A placeholder for a map that isn't there yet. AudioCacheService.onCreate replaces it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Set from outside after construction, and null means status changes go unreported.
	 */
	AudioCacheController.StatusListener statusListener;
	/**
	 * Told about files removed by eviction, and null in the maps the loader and updater build.
	 */
	AudioCacheMap.CacheListener cacheListener;
	private final int capacity;
	/**
	 * The third argument, true, makes get and put reorder entries, while iterating over values
	 * leaves the order alone.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// LinkedHashMap calls this after each put, and entries arrive one at a time, so size
			// exceeds capacity by at most one. With capacity 0, as in EMPTY, every new entry is
			// dropped at once, so EMPTY never holds anything.
			if (size() <= capacity) {
				return false;
			}
			// Runs under the caller's lock, because put is reached only from synchronized methods.
			// The entry leaves the map whether or not its file could be deleted.
			deleteFile(eldest.getValue());
			return true;
		}
	};

	public AudioCacheMap(int capacity, CacheListener cacheListener) {
		this.capacity = capacity;
		this.cacheListener = cacheListener;
	}

	private void deleteFile(CacheItem item) {
		// An entry that never got a stored name has no file, so it deletes nothing and reports
		// nothing.
		if (item.fileName.length() <= 0) {
			return;
		}
		File file = new File(getDirectory(), item.fileName);
		if (file.exists()) {
			boolean success = file.delete();
			if (cacheListener != null) {
				// The listener receives the url, not the stored name, as fileName, and a file that
				// is already gone calls no listener.
				cacheListener.onFileDeleted(item.url, file.getPath(), success);
			}
		}
	}

	/**
	 * The entry of url, added if absent.
	 */
	private CacheItem obtain(String url) {
		// This get also marks an existing entry as the most recently used.
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			// This put can evict the least recently used entry, which is why any setter can drop
			// an entry.
			items.put(url, item);
		}
		return item;
	}

	public synchronized boolean contains(String url) {
		return items.containsKey(url);
	}

	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return (item != null) && (item.cached);
	}

	/**
	 * The directory plus the stored file name, or "" when none is stored.
	 */
	public synchronized String getPath(String url) {
		String fileName = getFileName(url);
		// No entry, or no stored name, gives an empty path rather than the bare directory.
		if (fileName.length() <= 0) {
			return "";
		}
		return new File(getDirectory(), fileName).getPath();
	}

	public synchronized String getFileName(String url) {
		CacheItem item = items.get(url);
		return (item != null) ? item.fileName : "";
	}

	/**
	 * Needs no Context, because the service builds its map before onCreate.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The live entry is returned, so changes made to its fields bypass setStatus and send no
		// status event. An unknown url gets a fresh empty item on each call.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized void setPriorityAndStatus(String url, int priority, CacheItem.Status status) {
		obtain(url).priority = priority;
		setStatus(url, status);
	}

	public synchronized void setPriority(String url, int priority) {
		obtain(url).priority = priority;
	}

	public synchronized void setStatus(String url, CacheItem.Status status) {
		CacheItem item = obtain(url);
		// Setting the same status again changes nothing and sends no event.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	}

	public synchronized void setCached(String url, boolean cached) {
		obtain(url).cached = cached;
	}

	public synchronized void setFileName(String url, String fileName) {
		obtain(url).fileName = fileName;
	}

	/**
	 * The last segment of the url's path, or its hash code when it has no path.
	 */
	public String generateFileName(String url) {
		String fileName = Uri.parse(url).getLastPathSegment();
		if ((fileName == null) || (fileName.length() <= 0)) {
			return String.valueOf(url.hashCode());
		}
		return fileName;
	}

	/**
	 * Takes in the entries of other; for the same url, other's entry wins.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Locks this map and then other. Entries arrive one by one through put, so merging past
		// capacity evicts the least recently used entries and deletes their files.
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	/**
	 * The cache file: a JSON array of the entries, least recently used first.
	 */
	synchronized void write(OutputStream out) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		// Iterating values keeps the access order, and each element looks like
		// {"url":…,"fileName":"1.mp3","priority":0,"status":"READY","cached":true}.
		for (CacheItem item : items.values()) {
			array.put(new JSONObject().put("url", item.url).put("fileName", item.fileName).put("priority", item.priority)
					.put("status", item.status.name()).put("cached", item.cached));
		}
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
	}

	synchronized void read(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Collects every byte until the stream ends before decoding, so a UTF-8 character split
		// across two buffers still decodes correctly.
		for (int count; (count = in.read(buffer)) > 0; ) {
			text.write(buffer, 0, count);
		}
		JSONArray array = new JSONArray(new String(text.toByteArray(), StandardCharsets.UTF_8));
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			// Entries go in by file order, so the last one in the file ends up most recently used.
			// A url repeated in the file keeps its later values, and entries past capacity evict
			// the earliest ones.
			CacheItem item = obtain(entry.getString("url"));
			item.fileName = entry.getString("fileName");
			item.priority = entry.getInt("priority");
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.cached = entry.getBoolean("cached");
		}
	}
}
