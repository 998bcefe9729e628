/*
 * Keeps the audio cache index for the selected cache file and drives four helper services around
 * it: a downloader, a saver, a loader and an updater. Requests arrive as actions in onStartCommand
 * or as direct calls through the binder. Each becomes an intent for a helper, and the helpers
 * reply with local broadcasts that the four inner receivers turn into map changes and AudioCache
 * broadcasts for the rest of the app. The receivers, the request methods and the helpers share
 * currentFileName, the in-flight markers savingFile and loadingFile, the pending download set and
 * counter, and a static registry that hands maps between components by file name. onCreate must
 * run before any request, because it creates the broadcast manager and registers the receivers;
 * onDestroy unregisters them and starts a last save if changes are unsaved.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Outside listener that statusListener forwards each status change to, when it is set.
	 */
	private AudioCacheController.StatusListener listener;
	/**
	 * Turns the map's own deletion results into a DELETED broadcast or an ERROR broadcast carrying
	 * the failed path. It is declared above cacheMap on purpose: field initializers run in textual
	 * order, so moving it below would hand the map a null listener.
	 */
	private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
		@Override
		public final void onFileDeleted(String fileName, String path, boolean success) {
			if (success) {
				broadcastDeleted(fileName, path);
			} else {
				broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Runs on every status change in the attached map. It stamps lastChangeTime first, so the
	 * change counts as unsaved for hasUnsavedChanges, then broadcasts STATUS_CHANGE with the enum
	 * name and forwards the change to listener.
	 */
	private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.Status status) {
			updateLastChangeTime();
			broadcastStatusChange(fileName, status.name());
			if (listener != null) {
				listener.onStatusChanged(fileName, status);
			}
		}
	};
	/**
	 * Name of the cache file whose map is current. The empty string means none is selected yet,
	 * and then saves and loads that fall back to it do nothing.
	 */
	String currentFileName = "";
	/**
	 * Name of the file the saver is working on, or empty. startSaver refuses a second save of the
	 * same name, and saver replies for any other name are ignored.
	 */
	private String savingFile;
	/**
	 * Name of the file the loader is working on, or empty. startLoader skips a repeat request for
	 * it, and loader failures only count when they name it.
	 */
	private String loadingFile;
	/**
	 * File to load once the running save ends. The saver receiver starts its loader on every
	 * SAVED, CANCELLED or ERROR reply it accepts.
	 */
	private String queuedFileName = "";
	/**
	 * A first map exists before onCreate so the field is never null while the service runs.
	 * onCreate replaces it only if it is null or the shared EMPTY map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), cacheListener);
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static, so it outlives any one service instance. It maps cache file names to maps while the
	 * saver or loader works on them, and it is created lazily on the first registration.
	 */
	private static Map<String, AudioCacheMap> registry;
	/**
	 * Both times are wall-clock milliseconds. The cache counts as unsaved only while
	 * lastChangeTime > lastSaveTime. saveStartTime is when the running save started.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED, and then to saveStartTime rather than to the arrival
	 * time.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * URLs whose downloads this service counts as its own. The set is reset to null whenever it
	 * empties, so readers must check for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads that hold the foreground notification. Each requestDownload that starts a download
	 * adds one, and each finishDownload removes one.
	 */
	private int activeDownloads;

	/**
	 * Hands binders a ServiceBinder wrapping this instance, so bound clients call the
	 * AudioCacheController methods directly instead of sending actions.
	 */
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Builds the shared objects and registers the four receivers. Each registration is skipped
	 * when its receiver already exists, so a second call does not register twice.
	 */
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A silent channel for progress. The id "audio_cache" must match the one given to the
			// builder in getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Reattaches statusListener even when the map was kept, because onDestroy detaches both
		// listeners from the map it leaves behind.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(getCacheCapacity(), cacheListener);
		}
		cacheMap.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
			// No save can be in flight before the saver receiver exists, so the marker starts
			// empty.
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
			// No load can be in flight before the loader receiver exists, so the marker starts
			// empty.
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}
	}

	/**
	 * Every map this service creates gets this same fixed capacity.
	 */
	static int getCacheCapacity() {
		return 1024;
	}

	/**
	 * Receivers are unregistered before anything else, so late helper replies can no longer change
	 * state. saveIfChanged runs while cacheMap is still set, because startSaver needs the map and
	 * places it in the static registry, where it stays after the field is cleared.
	 */
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.cacheListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again.
	 */
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Every branch but START falls through to the shared return. SAVE_CACHE and LOAD_CACHE fall
	 * back to currentFileName when FILENAME is missing or empty. If both are empty, the save or
	 * load is dropped inside startSaver or startLoader.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.action.SAVE_CACHE")) {
			String saveTargetFile = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
			if ((saveTargetFile == null) || (saveTargetFile.length() == 0)) {
				if ((currentFileName != null) && (currentFileName.length() > 0)) {
					saveTargetFile = currentFileName;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED true the save runs only while lastChangeTime > lastSaveTime.
			// Without it the save always runs.
			if ((!onlyIfChanged) || (hasUnsavedChanges())) {
				saveCache(saveTargetFile);
			}
		} else if (action.equals("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.action.LOAD_CACHE")) {
			String loadTargetFile = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
			if ((loadTargetFile == null) || (loadTargetFile.length() == 0)) {
				if ((currentFileName != null) && (currentFileName.length() > 0)) {
					loadTargetFile = currentFileName;
				}
			}
			// Another file is selected through switchToFile, so its LOADED result is adopted.
			if ((loadTargetFile != null) && (!loadTargetFile.equals(currentFileName))) {
				// preserveState is false here, so the current map is not merged into the other
				// file's map.
				switchToFile(loadTargetFile, false);
			} else {
				startLoader(loadTargetFile);
			}
		} else if (action.equals("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.action.SET_ITEM")) {
			// accepted, but nothing to do here
		} else if (action.equals("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.action.DOWNLOAD")) {
			String downloadUrl = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUTOPLAY_INTENT");
			requestDownload(downloadUrl, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.action.DELETE")) {
			String deleteTarget = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI");
			deleteCachedFile(deleteTarget);
		}
		// The system does not restart the service for any action.
		return START_NOT_STICKY;
	}

	/**
	 * The counter rises on every call. The same notification id is used for the progress updates,
	 * so progress replaces this notification and does not add a second one.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void updateLastChangeTime() {
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * Sends the result of a download started for another cache file to the updater, so that file's
	 * map records it too. All of the downloader broadcast's extras are copied over first, and the
	 * three named extras then overwrite any copies. Nothing is sent if the file name, URI or path
	 * is empty.
	 */
	private void requestUpdate(String fileName, String fromUri, String toPath, Intent extras) {
		if ((fileName == null) || (fileName.isEmpty())) {
			return;
		}
		if ((fromUri == null) || (fromUri.isEmpty())) {
			return;
		}
		if ((toPath == null) || (toPath.isEmpty())) {
			return;
		}
		Intent updaterIntent = new Intent("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (extras != null) {
			updaterIntent.putExtras(extras.getExtras());
		}
		updaterIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUDIO_CACHE_FILENAME", fileName);
		updaterIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.KEY", fromUri);
		updaterIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.PATH", toPath);
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * Passing a null map removes the entry, and an empty or null name is ignored.
	 * ConcurrentHashMap is used because the map may be read by other components while this service
	 * writes it.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}
		if (registry == null) {
			registry = new ConcurrentHashMap<>();
		}
		if (cacheMap != null) {
			registry.put(fileName, cacheMap);
		} else {
			registry.remove(fileName);
		}
	}

	/**
	 * Sets the flag "notfound_" + fileName in the private preferences file "AudioCacheService".
	 * apply writes it to disk in the background, so the call returns before the write ends.
	 */
	private static void markFileNotFound(Context context, String fileName) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	/**
	 * At most one save per file name runs at a time. The intent carries only the file name, so the
	 * map is published in the static registry under that name before the saver starts.
	 * saveStartTime is taken here because the SAVED reply copies it into lastSaveTime.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}
		if ((cacheMap == null) || (fileName.equals(savingFile))) {
			return;
		}
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(fileName, cacheMap);
		saverIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME", fileName);
		savingFile = fileName;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saverIntent);
	}

	/**
	 * Returns null for an empty name, before the first registration, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return null;
		}
		if (registry == null) {
			return null;
		}
		return registry.get(fileName);
	}

	// Merges a loaded cache map into the current one, then deletes its file.
	private boolean mergeAndDeleteCache(String fileName) {
		// Used only for LOADED replies flagged MERGE_AND_DELETE. The loaded map becomes current
		// and stays registered under currentFileName. Its source file is deleted in the background
		// and flagged not found, and its registry entry is dropped. It returns false, changing
		// nothing, for an empty name, for the current file's own name, or when nothing is
		// registered.
		if ((fileName == null) || (fileName.length() <= 0)) {
			return false;
		}
		if (fileName.equals(currentFileName)) {
			return false;
		}
		AudioCacheMap loadedMap = getCacheMap(fileName);
		if (loadedMap == null) {
			return false;
		}
		// The listeners are attached before the swap so later status changes on the adopted map
		// still stamp lastChangeTime and broadcast.
		loadedMap.cacheListener = cacheListener;
		loadedMap.statusListener = statusListener;
		if ((loadedMap != this.cacheMap) && (this.cacheMap != null)) {
			loadedMap.merge(this.cacheMap);
		}
		this.cacheMap = loadedMap;
		registerCacheMap(currentFileName, this.cacheMap);
		File fileToDelete = getFileStreamPath(fileName);
		String filePath = fileToDelete.getAbsolutePath();
		if (fileToDelete.exists()) {
			// the result of the deletion is ignored
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public final void onDeleted(boolean result) {
				}
			}).execute(filePath);
		}
		markFileNotFound(this, fileName);
		if (registry != null) {
			registry.remove(fileName);
		}
		return true;
	}

	/**
	 * Saves only the current file's map. When no file is selected, the empty name makes startSaver
	 * return without saving.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both sides are set from System.currentTimeMillis(). When SAVED arrives for the file being
	 * saved, lastSaveTime becomes the time that save started, so a change made while it ran stays
	 * unsaved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused for both the foreground start and the progress updates. The channel id
	 * must match the one onCreate creates on newer Android versions.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {

			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory("service")
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Dropping the set once it is empty keeps the null check in isPendingDownload and
	 * addPendingDownload meaningful.
	 */
	private void removePendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			return;
		}
		pendingDownloads.remove(fromUri);
		if (pendingDownloads.isEmpty()) {
			pendingDownloads = null;
		}
	}

	/**
	 * Only the last running download releases the foreground state. With two downloads the count
	 * goes 2 → 1 and returns, then 1 → 0, which triggers the save and removes the notification.
	 * Clamping to 0 keeps an extra call from driving the count negative.
	 */
	private void finishDownload() {
		activeDownloads -= 1;
		if (activeDownloads > 0) {
			return;
		}
		activeDownloads = 0;
		saveIfChanged();
		stopForeground(true);
	}

	/**
	 * Takes the text after the last '/', for example "/cache/a.mp3" → "a.mp3". A '\' is searched
	 * only when there is no '/', so "C:\x\y.mp3" → "y.mp3". A path with neither is returned whole,
	 * and null becomes "".
	 */
	private static String baseName(String path) {
		if (path == null) {
			return "";
		}
		int slashIndex = path.lastIndexOf('/');
		if (slashIndex < 0) {
			slashIndex = path.lastIndexOf('\\');
		}
		if (slashIndex >= 0) {
			return path.substring(slashIndex + 1);
		}
		return path;
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	final void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}

	void broadcastStatusChange(String fileName, String status) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		statusIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.STATUS", status);
		statusIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILE", fileName);
		broadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Without a registered map for fileName, an empty map is made current and registered, and the
	 * loader is started to fill it. Its LOADED reply then comes back here with preserveState true.
	 * With a registered map, that map is adopted, and when preserveState is true merge is called
	 * on it with the old map. currentFileName changes in both cases.
	 */
	final void switchToFile(String fileName, boolean preserveState) {
		AudioCacheMap newMap = getCacheMap(fileName);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(getCacheCapacity(), cacheListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			newMap.cacheListener = cacheListener;
			newMap.statusListener = statusListener;
			if ((preserveState) && (cacheMap != null) && (newMap != cacheMap)) {
				newMap.merge(cacheMap);
			}
			cacheMap = newMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Skips empty names and a repeat of the load already running. The load is started as a plain
	 * service, unlike the saver and updater.
	 */
	final void startLoader(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}
		if (fileName.equals(loadingFile)) {
			return;
		}
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME", fileName);
		loadingFile = fileName;
		startService(loaderIntent);
		if ((fileName.equals(queuedFileName))) {
			queuedFileName = "";
		}
	}

	/**
	 * Returns true when the URL is already pending, already cached with its file still on disk, or
	 * the download started. It returns false with no map, an empty URL or no network. A cached
	 * entry whose file is missing falls through and is downloaded again.
	 */
	public final boolean requestDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isPendingDownload(url)) {
			return true;
		}
		if ((cacheMap == null) || (url == null) || (url.length() <= 0)) {
			return false;
		}
		if ((!overwrite) && (cacheMap.isCached(url))) {
			String cachedPath = cacheMap.getPath(url);
			File cachedFile = new File(cachedPath);
			if (cachedFile.exists()) {
				cacheMap.setStatus(url, CacheItem.Status.READY);
				broadcastAlreadyInCache(url, cachedPath);
				return true;
			}
		}
		if (!NetworkChecker.isAvailable()) {
			return false;
		}
		// The status and file name are set before the intent is built, because TO_PATH is read
		// back from the map after setFileName.
		cacheMap.setStatus(url, CacheItem.Status.QUEUED);
		File cacheDir = new File(cacheMap.getDirectory());
		cacheDir.mkdirs();
		String targetPath = cacheMap.generateFileName(url);
		cacheMap.setFileName(url, targetPath);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI", url);
		String resolvedTarget = cacheMap.getPath(url);
		downloadIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH", resolvedTarget);
		downloadIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUTOPLAY", autoPlay);
		// The downloader's replies carry this name back, which lets FileDownloaderReceiver tell
		// whether a result belongs to the file still current.
		downloadIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUDIO_CACHE_FILENAME", currentFileName);
		long downloadTimestamp = System.currentTimeMillis();
		downloadIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TIMESTAMP", downloadTimestamp);
		if (autoPlayIntent != null) {
			downloadIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUTOPLAY_INTENT", autoPlayIntent);
		}
		downloadIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// Started only here, where a download starts, so finishDownload matches every start.
		Notification downloadNotification = getNotificationBuilder().setContentText("").build();
		startForegroundNotification(downloadNotification);
		startService(downloadIntent);
		// Recorded only after the service starts, so a request rejected above never leaves a stale
		// pending entry.
		addPendingDownload(url);
		return true;
	}

	public final boolean queueDownload(String url) {
		return requestDownload(url, false, false, null);
	}

	final boolean isPendingDownload(String url) {
		return (pendingDownloads != null) && (url != null) && (pendingDownloads.contains(url));
	}

	/**
	 * Returns false without a map, with an empty URL, when the network is unavailable, or when the
	 * URL is not cached. Otherwise it returns true at once, before any deletion finishes. If the
	 * file is already gone, the entry is marked uncached and READY with no broadcast.
	 */
	public final boolean deleteCachedFile(String url) {
		if ((cacheMap == null) || (url == null) || (url.length() <= 0) || (!NetworkChecker.isAvailable())
				|| (!cacheMap.isCached(url))) {
			return false;
		}
		String cachedPath = cacheMap.getPath(url);
		if ((cachedPath != null) && (cachedPath.length() > 0)) {
			File cachedFile = new File(cachedPath);
			if (cachedFile.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onDeleted(boolean result) {
						// Runs when the background delete ends. On success the entry is marked
						// uncached and READY before DELETED goes out, so receivers see the new
						// state.
						if (result) {
							cacheMap.setCached(url, false);
							cacheMap.setStatus(url, CacheItem.Status.READY);
							broadcastDeleted(url, cachedPath);
						} else {
							broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, cachedPath));
						}
					}
				}).execute(cachedPath);
			} else {
				cacheMap.setCached(url, false);
				cacheMap.setStatus(url, CacheItem.Status.READY);
			}
		}
		return true;
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory("android.intent.category.DEFAULT");
		downloadedIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory("android.intent.category.DEFAULT");
		deletedIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(deletedIntent);
	}

	/**
	 * Carries an empty FILE extra and no message, for failures that come with no text.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILE", fileName);
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory("android.intent.category.DEFAULT");
		cancelledIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory("android.intent.category.DEFAULT");
		loadedIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Like the accessors below, this guards against cacheMap being null after onDestroy, returning
	 * false, "" or an empty item instead of failing.
	 */
	public final boolean hasItem(String url) {
		if (cacheMap != null) {
			return cacheMap.contains(url);
		}
		return false;
	}

	public final boolean isCached(String url) {
		if (cacheMap != null) {
			return cacheMap.isCached(url);
		}
		return false;
	}

	public final String getCachedPath(String url) {
		if (cacheMap != null) {
			return cacheMap.getPath(url);
		}
		return "";
	}

	public final String getCacheFileName(String url) {
		if (cacheMap != null) {
			return cacheMap.getFileName(url);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	public final CacheItem getCacheItem(String url) {
		if (cacheMap != null) {
			return cacheMap.getItem(url);
		}
		return CacheItem.empty();
	}

	public final void setItemPriorityAndState(String url, int priority, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setPriorityAndStatus(url, priority, state);
		}
	}

	public final void setItemPriority(String url, int priority) {
		if (cacheMap != null) {
			cacheMap.setPriority(url, priority);
		}
	}

	public final void setItemState(String url, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setStatus(url, state);
		}
	}

	/**
	 * Retained maps onto the map's cached flag, the same flag downloads set and deletions clear.
	 */
	public final void setItemRetained(String url, boolean retained) {
		if (cacheMap != null) {
			cacheMap.setCached(url, retained);
		}
	}

	/**
	 * Handles loader replies. Plain LOADED replies are adopted only while their file is still
	 * current, so a load for a file switched away from is ignored. Replies flagged
	 * MERGE_AND_DELETE go through mergeAndDeleteCache instead.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.MERGE_AND_DELETE", false);
					if (!mergeAndDelete) {
						if (fileName.equals(currentFileName)) {
							// preserveState true merges the placeholder map created when the load
							// began, along with any changes made to it since, with the loaded one.
							switchToFile(fileName, true);
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}
							// Marks the adopted map as unsaved, so the next conditional save
							// writes it back.
							updateLastChangeTime();
							broadcastLoaded(fileName);
							loadingFile = "";
						}
					} else if (mergeAndDeleteCache(fileName)) {
						updateLastChangeTime();
						broadcastLoaded(fileName);
					}
				}
			} else if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
					// Cancellations for any file other than the one loading are dropped without a
					// broadcast.
					if ((fileName != null) && (fileName.equals(loadingFile))) {
						broadcastCancelled(fileName);
						loadingFile = "";
					}
			} else if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
					String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.MERGE_AND_DELETE", false);
					if (!mergeAndDelete) {
						if ((fileName != null) && (fileName.equals(loadingFile))) {
							broadcastError();
							loadingFile = "";
						}
					} else {
						// Flagged misses only record the not-found flag. They never touch
						// loadingFile or broadcast.
						markFileNotFound(AudioCacheService.this, fileName);
				}
			} else if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.MERGE_AND_DELETE", false);
					if ((!mergeAndDelete) && (fileName != null) && (fileName.equals(loadingFile))) {
						broadcastError();
						loadingFile = "";
					}
			}
		}
	}

	/**
	 * Handles saver replies. Each accepted reply clears savingFile and then starts the queued
	 * load, if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(savingFile))) {
					// Example: a change at 1000, a save starting at 1200, another change at 1300.
					// When SAVED arrives, lastSaveTime becomes 1200, and since 1300 > 1200 the
					// later change stays unsaved.
					lastSaveTime = saveStartTime;
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.SAVED");
					saveIntent.addCategory("android.intent.category.DEFAULT");
					saveIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(saveIntent);
					savingFile = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
					if ((fileName != null) && (fileName.equals(savingFile))) {
						broadcastCancelled(fileName);
						savingFile = "";
						if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
							startLoader(queuedFileName);
							queuedFileName = "";
						}
					}
			} else if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheSaver.broadcast.ERROR".equals(action)) {
					String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FILENAME");
					if ((fileName != null) && (fileName.equals(savingFile))) {
						broadcastError();
						savingFile = "";
						if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
							startLoader(queuedFileName);
							queuedFileName = "";
						}
					}
			}
		}
	}

	/**
	 * Routes downloader replies. A reply is accepted when it was started for the current cache
	 * file or when the current map holds its URI. finishDownload is called only for current-file
	 * or pending downloads, so activeDownloads falls only for downloads counted here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentFile = false;
			String fileName = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUDIO_CACHE_FILENAME");
			if ((fileName != null) && (fileName.equals(AudioCacheService.this.currentFileName))) {
				isCurrentFile = true;
			}
			if ("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
					String fromUri = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI");
					if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.contains(fromUri))) {
						String toPath = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Adding again does no harm, because the pending set ignores duplicates.
						addPendingDownload(fromUri);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
			}
			if ("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
					String fromUri = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI");
					if ((fromUri != null) && (fromUri.length() > 0)) {
						if (isCurrentFile || cacheMap.contains(fromUri)) {
							String toPath = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH");
							cacheMap.setCached(fromUri, true);
							cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
							boolean autoPlay = intent.getBooleanExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUTOPLAY", false);
							if (autoPlay) {
								PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUTOPLAY_INTENT");
								if (autoPlayIntent != null) {
									try {
										autoPlayIntent.send();
									} catch (PendingIntent.CanceledException autoPlayEx) {
									}
								}
							}
							// Tested before removePendingDownload runs, since after it
							// isPendingDownload is always false.
							boolean removePending = isCurrentFile || isPendingDownload(fromUri);
							removePendingDownload(fromUri);
							broadcastDownloaded(fromUri, toPath);
							if (removePending) {
								finishDownload();
							}
						}
						// Runs whether or not the current map took the result, so the cache file
						// that asked for the download still gets its entry through the updater.
						if (!isCurrentFile) {
								String toPath = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH");
								requestUpdate(fileName, fromUri, toPath, intent);
						}
					}
			} else if ("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.PROGRESS".equals(action)) {
					String fromUri = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI");
					if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.contains(fromUri))) {
						long progressBytes = intent.getLongExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.TO_PATH");
						String label = "";
						if (toPath != null) {
							label = baseName(toPath);
						}
						// Example: TOTAL_BYTES 5000000 and PROGRESS_BYTES 1250000 draw a bar a
						// quarter full. Both values are cast to int for setProgress.
						Notification progressNotification = getNotificationBuilder()
								.setContentText(label)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, progressNotification);
					}
			} else if ("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.CANCELLED".equals(action)) {
					String fromUri = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI");
					if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.contains(fromUri))) {
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (isCurrentFile || isPendingDownload(fromUri)) {
							removePendingDownload(fromUri);
							finishDownload();
						}
					}
			} else if ("com.ixbeto.maheralmueaqlyquranmp3full.FileDownloader.broadcast.ERROR".equals(action)) {
						String fromUri = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.FROM_URI");
						if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.contains(fromUri))) {
							cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
							String errorMessage = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.ERROR_MESSAGE");
							if ((errorMessage != null) && (errorMessage.length() > 0)) {
								Intent errorIntent = new Intent();
								errorIntent.setAction("com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.ERROR");
								errorIntent.addCategory("android.intent.category.DEFAULT");
								// The FILE extra is left off when the downloader gave a message;
								// broadcastError sends an empty FILE instead.
								errorIntent.putExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.ERROR_MESSAGE", errorMessage);
								broadcastManager.sendBroadcast(errorIntent);
							} else {
								broadcastError();
							}
							if (isCurrentFile || isPendingDownload(fromUri)) {
								removePendingDownload(fromUri);
								finishDownload();
							}
						}
				}
			}
		}

	/**
	 * Handles the updater's replies for downloads made under another cache file. A SAVED reply
	 * always broadcasts DOWNLOADED. Any reply releases the foreground count, but only if the URI
	 * is still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					String toPath = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException autoPlayEx) {
							}
						}
					}
					if (isPendingDownload(fromUri)) {
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						finishDownload();
						// Returning here keeps DOWNLOADED from being sent a second time below.
						return;
					}
					broadcastDownloaded(fromUri, toPath);
				}
			}
			else if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) && isPendingDownload(fromUri)) {
					removePendingDownload(fromUri);
					finishDownload();
				}
			} else if ("com.ixbeto.maheralmueaqlyquranmp3full.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixbeto.maheralmueaqlyquranmp3full.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) && isPendingDownload(fromUri)) {
					removePendingDownload(fromUri);
					finishDownload();
				}
			}
		}
	}
}
