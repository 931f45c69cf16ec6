/*
 * Drives AudioCacheService with DOWNLOAD and DELETE intents while the JVM's http proxy settings
 * send every media.example request to a local HttpServer. It then checks each entry's CacheState,
 * the file on disk and the saved index. send() starts the service through the application and lets
 * Host.pumpStartedServices deliver that intent and those it leads to, so a download has ended by
 * the time send returns. serve chooses its answer by path and records the Accept header. tearDown
 * stops the server, clears the proxy, destroys the Host instances and sets the static map for
 * INDEX to null, so no state carries into the next test.
 */
package com.solneVex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * TRACK is served as audio, HTML with a text/html content type, and SLOW with a cancel sent
	 * partway through its body. serve picks the case by path suffix.
	 */
	private static final String TRACK = "http://media.example/cache/track.mp3";
	private static final String HTML = "http://media.example/cache/page.mp3";
	private static final String SLOW = "http://media.example/cache/slow.mp3";
	private static final String INDEX = "audio_cache.dat";
	/**
	 * setUp fills it with i mod 256, so a truncated or shifted copy fails assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[100000];

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Written on the HttpServer's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String accept;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An executor that runs each AsyncTask inline lets background work finish before the call
		// that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		// Plain http connections go through this proxy, so requests for the media.example uris
		// reach serve.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		Host.reset();
		AudioCacheService.putCacheMap(INDEX, null);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		accept = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
		// The full 100000-byte length is announced up front. The slow path sends 1000 bytes,
		// cancels, then sends the rest.
		exchange.sendResponseHeaders(200, AUDIO.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(AUDIO, 0, 1000);
			out.flush();
			if (path.endsWith("slow.mp3")) {
				// the user cancels while the download runs
				Host.service(AudioCacheService.class).cancelDownload(SLOW);
				// The test thread is still inside the download this response feeds. So the intent
				// the cancel started is handed to FileDownloader here, with start id 99, instead
				// of by the pump.
				Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 99);
			}
			out.write(AUDIO, 1000, AUDIO.length - 1000);
		}
	}

	/**
	 * Builds the action from its suffix, e.g. DOWNLOAD gives
	 * com.solneVex.AudioCache.action.DOWNLOAD. It returns the single instance Host keeps for the
	 * class.
	 */
	private AudioCacheService send(String action, String url) {
		app.startService(new Intent("com.solneVex.AudioCache.action." + action).setClass(app, AudioCacheService.class).putExtra("com.solneVex.extra.FROM_URI", url));
		Host.pumpStartedServices(app);
		return Host.service(AudioCacheService.class);
	}

	@Test
	public void downloadedTrackLandsInTheCacheFolder() throws IOException {
		AudioCacheService cache = send("DOWNLOAD", TRACK);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TRACK).state);
		assertTrue(cache.isCached(TRACK));
		File file = new File(cache.getFilePath(TRACK));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		// The download asks for any audio type in its Accept header.
		assertEquals("audio/*", accept);

		// asked again, the copy on disk is kept and no download notice stays up
		cache = send("DOWNLOAD", TRACK);
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(TRACK).state);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void htmlAnswerEndsInErrorWithNothingKept() {
		AudioCacheService cache = send("DOWNLOAD", HTML);
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(HTML).state);
		assertFalse(cache.isCached(HTML));
		assertFalse(new File(cache.getFilePath(HTML)).exists());
	}

	@Test
	public void cancelledDownloadEndsCancelledWithNothingKept() {
		AudioCacheService cache = send("DOWNLOAD", SLOW);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(SLOW).state);
		assertFalse(new File(cache.getFilePath(SLOW)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndTheEntry() {
		File file = new File(send("DOWNLOAD", TRACK).getFilePath(TRACK));
		assertTrue(file.exists());
		AudioCacheService cache = send("DELETE", TRACK);
		assertFalse(file.exists());
		assertFalse(cache.isCached(TRACK));
		// The entry remains after the delete and reads READY.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(TRACK).state);
	}

	@Test
	public void savedIndexIsLoadedBackWholeAndLegacyIndexMergedAndDeleted() throws IOException {
		// Written under the older index name, so only the merge in mergeAndDelete can bring this
		// entry into the second instance.
		AudioCacheMap legacy = new AudioCacheMap(4, null);
		legacy.setStatus("http://media.example/old.mp3", CacheItem.CacheState.QUEUED);
		legacy.write(app, "Audio600897_cache.dat");
		AudioCacheService first = Host.service(AudioCacheService.class);
		first.switchFile(INDEX);
		// HTML is only queued, never downloaded, so its state reaches the index file only through
		// the save the download triggers.
		first.setStatus(HTML, CacheItem.CacheState.QUEUED);
		send("DOWNLOAD", TRACK); // the finished download saves the index
		assertTrue(app.getFileStreamPath(INDEX).exists());
		String fileName = first.getFileName(TRACK);

		Host.reset(); // a new process
		// With the static map for INDEX set to null, the second instance has to load the index
		// from disk.
		AudioCacheService.putCacheMap(INDEX, null);
		AudioCacheService second = Host.service(AudioCacheService.class);
		second.switchFile(INDEX);
		second.mergeAndDelete("Audio600897_cache.dat");
		// The pump delivers any intents that switchFile and the merge started before the checks
		// run.
		Host.pumpStartedServices(app);
		assertTrue(second.isCached(TRACK));
		assertEquals(fileName, second.getFileName(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(TRACK).state);
		assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem(HTML).state);
		assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem("http://media.example/old.mp3").state);
		assertFalse(app.getFileStreamPath("Audio600897_cache.dat").exists());
	}

	@Test
	public void changeMadeWhileTheIndexIsSavedIsSavedLater() throws Exception {
		// a status changes after the saver wrote the index, before its reply arrives
		IntentFilter saved = new IntentFilter("com.solneVex.AudioCacheSaver.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver change = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The clock moves on 1 ms, so this change does not share the save's millisecond.
				SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1);
				Host.service(AudioCacheService.class).setStatus(HTML, CacheItem.CacheState.QUEUED);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(change, saved);
		Host.service(AudioCacheService.class).switchFile(INDEX);
		send("DOWNLOAD", TRACK); // the finished download saves the index
		// Unregistered so that the save made when the service ends does not trigger another
		// change.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(change);

		Host.reset(); // the service saves what is left unsaved as it ends
		Host.pumpStartedServices(app);
		// Read straight from the file, the index holds the change made after the earlier save.
		assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.read(app, INDEX).getStatus(HTML));
	}
}
