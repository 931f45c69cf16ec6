/*
 * Tests the two background tasks that look up track information. LiveStreamTask reads a stream's
 * status page from a local HTTP server. AssetInfoTask reads the tags of an asset through
 * MediaMetadataRetriever. Each test blocks on the task with get() and then runs the main looper so
 * that the callbacks run before assertions. The served map, handed to Host.serve, is per test. One
 * test clears it after the server starts and then expects the status page to be missing.
 */
package com.solneVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Only the stream address is passed; the test expects the task to reach the status page served
	 * at /7.html from it.
	 */
	private static final String LIVE_URL = "http://radio.example:8000/";

	private final Map<String, String> served = new HashMap<>();
	private HttpServer server;
	/**
	 * Callbacks append here in call order, so both the count and the position of each entry are
	 * checked.
	 */
	private final List<Object> results = new ArrayList<>();

	@Before
	public void startServer() throws IOException {
		// The body's six numbers map, in order, to current, online, peak, max, unique listeners
		// and bitrate. The title after them itself holds a comma and an &amp; entity, and the task
		// must keep it whole and unescaped.
		served.put("/7.html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "12,1,30,100,9,128,Artist - Song, Part 1 &amp; 2</body></html>");
		server = Host.serve(served);
	}

	@After
	public void stopServer() {
		// Stops the server after each test so the next one can start its own.
		Host.stop(server);
	}

	private void lookUp(String url) throws Exception {
		// On success the StreamInfo is stored; on error the url and then the code are stored, two
		// entries.
		LiveStreamTask task = new LiveStreamTask(new LiveStreamTask.AudioLoadListener() {
			@Override
			public void onLoaded(StreamInfo info) {
				results.add(info);
			}

			@Override
			public void onError(String url, int code) {
				results.add(url);
				results.add(code);
			}
		});
		// get() waits for the background work, but its callbacks are posted to the main looper,
		// which the next line runs.
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamStatusPageGivesItsFields() throws Exception {
		lookUp(LIVE_URL);

		// One entry means onLoaded ran once and onError never ran.
		assertEquals(1, results.size());
		StreamInfo info = (StreamInfo) results.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Part 1 & 2", info.getDescription());
	}

	@Test
	public void missingStatusPageReportsErrorThenNull() throws Exception {
		served.clear();
		lookUp(LIVE_URL);

		// Three entries: onError gives the url and BAD_URL_OR_STATUS, then onLoaded still runs and
		// passes null.
		assertEquals(3, results.size());
		assertEquals(LIVE_URL, results.get(0));
		assertEquals(LiveStreamTask.BAD_URL_OR_STATUS, results.get(1));
		assertNull(results.get(2));
	}

	@Test
	public void assetTagsGiveArtistAlbumAndYearFromDate() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio598126/playlist_0/track1.wav");
		// The retriever is keyed by the descriptor it is given, offset and length
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20040101T000000.000Z");
		// A one-slot array lets the anonymous callback store its result, because a captured local
		// must stay final.
		final TrackInfo[] loaded = new TrackInfo[1];

		new AssetInfoTask(new InfoCallback() {
			@Override
			public void onInfoLoaded(TrackInfo info) {
				loaded[0] = info;
			}
		}).execute(afd).get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("The Artist", loaded[0].artist);
		assertEquals("The Album", loaded[0].album);
		// The year is the first four digits of the date tag 20040101T000000.000Z, so "2004".
		assertEquals("2004", loaded[0].year);
	}
}
