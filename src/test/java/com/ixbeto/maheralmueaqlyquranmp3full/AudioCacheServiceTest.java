/*
 * Drives AudioCacheService through onStartCommand and onBind, then runs each worker service it
 * starts by hand, so a whole job finishes before the assertions. A local receiver records every
 * AudioCache broadcast in order. A counter on the HttpServer shows how many fetches really
 * happened. The static cache-map registry outlives a service instance, so tests that rebuild the
 * service clear a registration first.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each job as the host runs it: AudioCacheService built by Robolectric, every worker service it
 * starts run in turn, downloads served by an HttpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.ixbeto.maheralmueaqlyquranmp3full.extra.";
	private static final String ACTION = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.action.";
	private static final String BROADCAST = "com.ixbeto.maheralmueaqlyquranmp3full.AudioCache.broadcast.";
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();
	private final Application application = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private final AtomicInteger fetches = new AtomicInteger();
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// AsyncTask work runs at once on the calling thread, so FileDeleteTask needs no background
		// thread here.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "DELETED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(BROADCAST + name);
		}
		// The broadcasts here carry the DEFAULT category, and a filter matches only if it lists
		// every category of the intent, so it has to be named.
		filter.addCategory("android.intent.category.DEFAULT");
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
		// Port 0 picks a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// page.mp3 answers 200 with an HTML body typed text/html, missing.mp3 answers 404, and
			// any other path returns the AUDIO bytes as audio/mpeg.
			byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// create runs only onCreate, so each test starts or binds the service itself.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + name;
	}

	/**
	 * Takes alternating extra names and values, so request("DOWNLOAD", "FROM_URI", u) puts EXTRA +
	 * FROM_URI = u. An odd count throws.
	 */
	private static Intent request(String action, String... namesAndValues) {
		Intent intent = new Intent(ACTION + action);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			intent.putExtra(EXTRA + namesAndValues[i], namesAndValues[i + 1]);
		}
		return intent;
	}

	private void start(Intent intent) throws Exception {
		service.onStartCommand(intent, 0, 1);
		runStartedServices();
	}

	/**
	 * Runs each service the code started, as the host would, with its background work and the
	 * broadcasts it sends, until none is left.
	 */
	private void runStartedServices() throws Exception {
		// Delivers what the service has already posted to the main looper, including broadcasts
		// that may start more workers.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService removes each intent it returns, so a worker that causes more
		// starts keeps the loop going until the queue is empty.
		for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
			Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			// The started intent is passed on so the worker sees the request's extras, and
			// startCommand hands it to the IntentService's own looper.
			ServiceController<? extends Service> worker = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
			// IntentService handles intents on a looper of its own, so idling every non-main
			// looper runs onHandleIntent to completion here.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			// destroy ends the worker, and idling the main looper then delivers its broadcasts to
			// the service and to this test.
			worker.destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Returns the latest broadcast of that name, or null when none came.
	 */
	private Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if ((BROADCAST + name).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void startThenBindHandsBackTheServiceAndBroadcastsStatusChanges() throws Exception {
		start(request("START"));
		@SuppressWarnings("unchecked")
		AudioCacheController controller = ((ServiceBinder<AudioCacheController>) service.onBind(new Intent())).getService();
		controller.setItemState("http://example.invalid/1.mp3", CacheItem.Status.QUEUED);
		// LocalBroadcastManager delivers on the main looper, so nothing is recorded until that
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		Intent change = last("STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://example.invalid/1.mp3", change.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void aMapOverItsCapacityDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
		// setItemRetained adds the entry, and setFileName below gives old.mp3 a real file that its
		// eviction must delete.
		service.setItemRetained("http://example.invalid/old.mp3", true);
		service.cacheMap.setFileName("http://example.invalid/old.mp3", "old.mp3");
		File oldFile = new File(service.getCachedPath("http://example.invalid/old.mp3"));
		oldFile.getParentFile().mkdirs();
		assertTrue(oldFile.createNewFile());
		service.setItemRetained("http://example.invalid/kept.mp3", true);
		// old.mp3 is used again, so kept.mp3 becomes the least recently used entry
		service.getCacheItem("http://example.invalid/old.mp3");
		// With capacity N, the map then holds old, kept and new2 to new(N-1), which is N entries.
		// For N = 10 that is 10, and last.mp3 makes 11, one too many.
		for (int i = 2; i < AudioCacheService.getCacheCapacity(); i++) {
			service.setItemState("http://example.invalid/new" + i + ".mp3", CacheItem.Status.READY);
		}
		service.setItemState("http://example.invalid/last.mp3", CacheItem.Status.READY);
		shadowOf(Looper.getMainLooper()).idle();
		// kept.mp3 goes first, and it has no file to delete
		assertFalse(service.hasItem("http://example.invalid/kept.mp3"));
		assertTrue(service.hasItem("http://example.invalid/old.mp3"));
		// kept.mp3 had no file, so its eviction sends no DELETED.
		assertNull(last("DELETED"));
		// One more entry evicts old.mp3, whose file exists, so the map deletes it and the service
		// reports it.
		service.setItemState("http://example.invalid/later.mp3", CacheItem.Status.READY);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.hasItem("http://example.invalid/old.mp3"));
		assertFalse(oldFile.exists());
		assertEquals("http://example.invalid/old.mp3", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(oldFile.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void downloadStoresTheFileAndPlaysItThenAnswersFromTheCache() throws Exception {
		String url = url("001.mp3");
		Intent download = request("DOWNLOAD", "FROM_URI", url);
		download.putExtra(EXTRA + "AUTOPLAY", true);
		download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
		// Called without start() so the foreground notification can be checked before any worker
		// runs.
		service.onStartCommand(download, 0, 1);
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		runStartedServices();
		String path = service.getCachedPath(url);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertTrue(broadcasts.indexOf(last("DOWNLOADING")) < broadcasts.indexOf(last("DOWNLOADED")));
		assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// With AUTOPLAY set, the service sends the PendingIntent, which starts the activity with
		// action play.
		assertEquals("play", shadowOf(application).getNextStartedActivity().getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request for a cached url is answered from the cache, with no fetch, and the
		// foreground ends again.
		start(request("DOWNLOAD", "FROM_URI", url));
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, fetches.get());
		assertTrue(shadowOf(service).isForegroundStopped());

		// OVERWRITE skips only the cache check: the downloader keeps the file it finds
		start(request("DOWNLOAD", "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
		assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// Still one fetch, so the OVERWRITE request never touched the server.
		assertEquals(1, fetches.get());
	}

	@Test
	public void aPageOrAnHttpErrorIsRefusedAndLeavesNoFile() throws Exception {
		// page.mp3 is refused after a 200 response with text/html, and missing.mp3 after a 404.
		// Each must end in ERROR with no file kept.
		for (String name : new String[] {"page.mp3", "missing.mp3"}) {
			broadcasts.clear();
			start(request("DOWNLOAD", "FROM_URI", url(name)));
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url(name)).status);
			assertTrue(last("ERROR") != null);
			assertFalse(new File(service.getCachedPath(url(name))).exists());
		}
		// Each url was requested exactly once, so a failure is not retried.
		assertEquals(2, fetches.get());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aSavedCacheFileIsLoadedByAFreshServiceAndSavedAgain() throws Exception {
		// 1.mp3 is retained with a file name and 2.mp3 only has a status, and both must survive
		// the save and load.
		service.setItemRetained("http://example.invalid/1.mp3", true);
		service.cacheMap.setFileName("http://example.invalid/1.mp3", "1.mp3");
		service.setItemState("http://example.invalid/2.mp3", CacheItem.Status.QUEUED);
		start(request("SAVE_CACHE", "FILENAME", "saved.dat"));
		File file = application.getFileStreamPath("saved.dat");
		assertTrue(file.exists());
		assertEquals("saved.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		broadcasts.clear();
		// Nothing changed since the last save, so ONLY_IF_CHANGED skips the write and no SAVED
		// comes.
		start(request("SAVE_CACHE", "FILENAME", "saved.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertNull(last("SAVED"));
		// a change made after the saver has written, before its SAVED arrives, is saved next time
		service.onStartCommand(request("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 1);
		// The saver's intent is taken from the queue and its onHandleIntent called directly, so
		// its SAVED broadcast waits on the main looper while the next change is made.
		Intent saving = shadowOf(application).getNextStartedService();
		ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, saving).create();
		saver.get().onHandleIntent(saving);
		// Lets the clock move on, so the change below comes strictly after the write.
		Thread.sleep(2);
		service.setItemState("http://example.invalid/3.mp3", CacheItem.Status.QUEUED);
		saver.destroy();
		// This ONLY_IF_CHANGED save still has to write because of 3.mp3, which the reload below
		// checks.
		start(request("SAVE_CACHE", "FILENAME", "saved.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));

		controller.destroy();
		// The registry is static and outlives the destroyed service, so the entry for saved.dat is
		// cleared and the fresh service starts from the file alone.
		AudioCacheService.registerCacheMap("saved.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		start(request("LOAD_CACHE", "FILENAME", "saved.dat"));
		assertEquals("saved.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasItem("http://example.invalid/2.mp3"));
		assertTrue(service.hasItem("http://example.invalid/3.mp3"));
		// The retained entry comes back cached, and its path is rebuilt from the directory plus
		// the stored name.
		assertTrue(service.isCached("http://example.invalid/1.mp3"));
		assertEquals(new File(service.getCacheDirectory(), "1.mp3").getPath(), service.getCachedPath("http://example.invalid/1.mp3"));
		assertTrue(file.delete());
		// SAVE_CACHE with no FILENAME writes to the file loaded last, which recreates saved.dat.
		start(request("SAVE_CACHE"));
		assertTrue(file.exists());
	}

	@Test
	public void loadingACacheFileThatIsNotThereOrUnreadableIsAnError() throws Exception {
		// none.dat doesn't exist and bad.dat isn't JSON, and both must end in the service's ERROR
		// broadcast with no LOADED.
		start(request("LOAD_CACHE", "FILENAME", "none.dat"));
		assertTrue(last("ERROR") != null);
		broadcasts.clear();
		Files.write(application.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes());
		start(request("LOAD_CACHE", "FILENAME", "bad.dat"));
		assertTrue(last("ERROR") != null);
		assertNull(last("LOADED"));
	}

	@Test
	public void mergeAndDeleteTakesAnotherCacheFileIntoTheCurrentOne() throws Exception {
		service.setItemState("http://example.invalid/other.mp3", CacheItem.Status.QUEUED);
		// other.dat now holds other.mp3, and clearing its registration before loading current.dat
		// leaves the service with a map that lacks it.
		start(request("SAVE_CACHE", "FILENAME", "other.dat"));
		AudioCacheService.registerCacheMap("other.dat", null);
		start(request("LOAD_CACHE", "FILENAME", "current.dat"));
		service.setItemState("http://example.invalid/current.mp3", CacheItem.Status.QUEUED);
		assertFalse(service.hasItem("http://example.invalid/other.mp3"));
		// The loader is started directly with MERGE_AND_DELETE, and its result carries that extra
		// back to the service.
		application.startService(new Intent(application, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "other.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		runStartedServices();
		assertEquals("other.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasItem("http://example.invalid/other.mp3"));
		assertTrue(service.hasItem("http://example.invalid/current.mp3"));
		assertFalse(application.getFileStreamPath("other.dat").exists());
	}

	@Test
	public void deleteRemovesADownloadedFileAndReportsOneItCannotDelete() throws Exception {
		String url = url("002.mp3");
		start(request("DOWNLOAD", "FROM_URI", url));
		File file = new File(service.getCachedPath(url));
		assertTrue(file.exists());
		broadcasts.clear();
		// Deleting a url the cache doesn't hold sends no broadcast at all.
		start(request("DELETE", "FROM_URI", "http://example.invalid/unknown.mp3"));
		assertTrue(broadcasts.isEmpty());
		start(request("DELETE", "FROM_URI", url));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

		// a folder that holds a file can't be deleted
		service.setItemRetained("http://example.invalid/folder", true);
		service.cacheMap.setFileName("http://example.invalid/folder", "folder");
		File folder = new File(service.getCachedPath("http://example.invalid/folder"));
		assertTrue(new File(folder, "inside").mkdirs());
		start(request("DELETE", "FROM_URI", "http://example.invalid/folder"));
		assertEquals(application.getString(R.string.unable_to_delete_file, folder.getPath()), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isCached("http://example.invalid/folder"));
	}

	@Test
	public void aDownloadForACacheFileLeftBehindIsRecordedInThatFile() throws Exception {
		start(request("LOAD_CACHE", "FILENAME", "a.dat"));
		String url = url("003.mp3");
		// Both commands are issued before any worker runs, so the download finishes while b.dat is
		// the current file.
		service.onStartCommand(request("DOWNLOAD", "FROM_URI", url), 0, 1);
		service.onStartCommand(request("LOAD_CACHE", "FILENAME", "b.dat"), 0, 1);
		runStartedServices();
		String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The map for b.dat never gets the url, yet DOWNLOADED is still sent and the foreground
		// ends.
		assertFalse(service.hasItem(url));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Reloading a.dat from its file shows the finished download was recorded there, with the
		// same path and the file still in place.
		AudioCacheService.registerCacheMap("a.dat", null);
		start(request("LOAD_CACHE", "FILENAME", "a.dat"));
		assertTrue(service.isCached(url));
		assertEquals(path, service.getCachedPath(url));
		assertTrue(new File(path).exists());
	}
}
