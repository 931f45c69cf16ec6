/*
 * Exercises Audio598126_PlaylistManager's expand, save, load and cancel requests. It calls the
 * service's methods directly and collects the local broadcasts the manager sends under PREFIX +
 * "broadcast.". A local server serves a two-episode feed. handle() runs one request on the test
 * thread, then idles the main looper so its broadcasts are delivered. The current playlist and
 * status are set and read through the manager's static methods. Tests therefore set a template or
 * clear the playlist before a request, then check getCurrentPlaylist and getStatus afterwards.
 */
package com.solneVex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives Audio598126_PlaylistManager with the intents the page sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names. Actions end in action.<NAME> and
     * broadcasts in broadcast.<NAME>.
     */
    private static final String PREFIX = "com.solneVex.Audio598126.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sets, such as EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.solneVex.PlaylistManager.extra.";
    /**
     * File the expanded playlist is saved to and loaded from.
     */
    private static final String FILE = "Audio598126_playlist.json";
    /**
     * Two items. The second description is CDATA holding markup, which must come back as the
     * literal text "Second <b>one</b>".
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
        + "<item><title>Episode 1</title><description>First</description>"
        + "<enclosure url=\"http://media.example/audio598126/ep1.mp3\" type=\"audio/mpeg\"/></item>"
        + "<item><title>Episode 2</title><description><![CDATA[Second <b>one</b>]]></description>"
        + "<enclosure url=\"http://media.example/audio598126/ep2.mp3\" type=\"audio/mpeg\"/></item>"
        + "</channel></rss>";

    private Application app;
    private Audio598126_PlaylistManager manager;
    private final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only create() runs. onStartCommand and onHandleIntent are then called by hand, so no
        // worker thread is involved.
        manager = Robolectric.buildService(Audio598126_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // Registers the five broadcast names the tests look for, with CATEGORY_DEFAULT added to
        // the filter.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        served.put("/audio598126/podcast.xml", FEED);
        server = Host.serve(served);
    }

    @After
    public void tearDown() {
        Host.stop(server);
    }

    /** Runs one request as the worker thread would and delivers its broadcasts; returns the last one. */
    private Intent handle(Intent intent) {
        // The list is cleared first, so afterwards it holds only this request's broadcasts.
        // get(size - 1) throws if none was sent.
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    /**
     * Builds an EXPAND request the way the page does: its four resource arrays, the save file
     * name, and the flag to save once expanded. The template playlist is made current first, and
     * the expanded playlist keeps its id and folder.
     */
    private Intent expandIntent() {
        // As Audio598126.expandPlaylist: the template first, then the four arrays.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.folder = "Audio598126/playlist_0";
        template.id = "com.solneVex.Audio598126";
        Audio598126_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio598126_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio598126_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio598126_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio598126_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio598126_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(String file) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio598126_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file);
        // 86400000 ms is one day. A file saved earlier than that is reported as stale.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    @Test
    public void expandFetchesTheFeedAndSavesThePlaylist() {
        // With the save flag, the manager sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, in that
        // order.
        handle(expandIntent());

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist p = Audio598126_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.solneVex.Audio598126", p.id);
        assertEquals("Audio598126/playlist_0", p.folder);
        // Six items: the four array entries, with item 3 the live stream, then the episodes at 4
        // and 5.
        assertEquals(6, p.size());
        assertEquals(TrackType.LIVE, p.getItem(3).trackType);
        AudioItem episode = p.getItem(5);
        assertEquals("http://media.example/audio598126/ep2.mp3", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second <b>one</b>", episode.description);
        assertEquals(TrackType.FILE, episode.trackType);
        // The stored status after expand plus save is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio598126_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandFailsWhenTheFeedCannotBeRead() {
        // With nothing served, the feed request fails.
        served.clear();

        Intent error = handle(expandIntent());

        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio598126_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelBeforeTheExpandIsReportedOnce() {
        // A CANCEL delivered through onStartCommand before the expand is handled stops that
        // expand. It yields exactly one broadcast.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio598126_PlaylistManager.class), 0, 1);

        Intent error = handle(expandIntent());

        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio598126_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveThenLoadGivesBackTheSamePlaylist() {
        handle(expandIntent());
        Playlist saved = Audio598126_PlaylistManager.getCurrentPlaylist();
        // Fills fields the expand leaves unset, so the round trip also checks that they are
        // written and read back.
        saved.title = "Title";
        saved.link = "http://media.example/";
        saved.getItem(0).album = "Album";
        saved.getItem(0).year = "2020";
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio598126_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        handle(save);
        // Clearing the current playlist makes sure the loaded one comes from the file.
        Audio598126_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(loadIntent(FILE));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // A file saved moments ago is FRESH under a one-day maximum age.
        assertEquals(PlaylistStatus.FRESH, Audio598126_PlaylistManager.getStatus(app));
        Playlist p = Audio598126_PlaylistManager.getCurrentPlaylist();
        // The header fields are compared as one concatenated string.
        assertEquals(saved.id + saved.name + saved.folder + saved.title + saved.link,
            p.id + p.name + p.folder + p.title + p.link);
        assertEquals(saved.size(), p.size());
        for (int i = 0; i < p.size(); i++) {
            assertEquals(describe(saved.getItem(i)), describe(p.getItem(i)));
        }
    }

    /**
     * Joins every compared item field with "|", so a mismatch shows the whole item in the failure
     * message.
     */
    private static String describe(AudioItem a) {
        return a.uri + "|" + a.title + "|" + a.description + "|" + a.album + "|" + a.artist + "|" + a.copyright
            + "|" + a.year + "|" + a.station + "|" + a.trackType;
    }

    @Test
    public void loadOfAnOldFileIsStale() throws Exception {
        handle(expandIntent());
        // Move the saved stamp two days back.
        InputStream in = app.openFileInput(FILE);
        // Reads the whole file at once: with the \A delimiter, Scanner returns everything as one
        // token.
        JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        // Two days back is past the one-day maximum age in loadIntent, so the load reports STALE.
        json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        // Cleared so the assertion below can show that a stale load sets no playlist.
        Audio598126_PlaylistManager.setCurrentPlaylist(null);

        Intent notLoaded = handle(loadIntent(FILE));

        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio598126_PlaylistManager.getStatus(app));
        assertNull(Audio598126_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // A file that does not exist gives NOT_FOUND, both in the broadcast and in the stored
        // status.
        Intent notLoaded = handle(loadIntent("missing.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio598126_PlaylistManager.getStatus(app));
    }
}
