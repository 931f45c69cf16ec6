/*
 * Drives AudioService through onStartCommand with a three-track playlist whose URIs
 * ShadowMediaPlayer knows as 3000 ms sources, and keeps every local broadcast the service sends.
 * setUp creates the service and tests the instance behind its LocalBinder. send() delivers one
 * action and idles the main looper, so posted playback work and broadcasts happen before the
 * checks. The tests cover play, pause, skip, seek and stop; what repeat and shuffle do at a
 * track's end; assets and downloaded copies played without streaming; an unplayable source; and
 * how a PLAY naming another or an expanded playlist first starts the manager's load intent.
 */
package com.solneVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PAGE = "com.solneVex.Audio598126";
    /**
     * Prefix of the manager's actions and broadcasts, as in PREFIX + action.LOAD and PREFIX +
     * broadcast.PLAYLIST_LOADED.
     */
    private static final String PREFIX = "com.solneVex.Audio598126.PlaylistManager.";
    private static final String[] URIS = {
        "http://media.example/audio598126/one.mp3",
        "http://media.example/audio598126/two.mp3",
        "http://media.example/audio598126/three.mp3" };
    /**
     * Every URI reports 3000 ms, and finishTrack idles 3010 ms to get just past that.
     */
    private static final int DURATION = 3000;

    private Application app;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled in arrival order; last() searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String uri : URIS) {
            // A MediaInfo of 3000 ms with no preparation delay, keyed by each URI as a data
            // source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // One receiver collects all four actions. The DEFAULT category lets it match intents that
        // carry that category.
        IntentFilter filter = new IntentFilter("com.solneVex.broadcast.STATE_CHANGED");
        filter.addAction("com.solneVex.broadcast.POSITION_CHANGED");
        filter.addAction("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.solneVex.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Bound as a page binds it: the START intent, then the LocalBinder's reference.
        Intent bind = new Intent("com.solneVex.audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's reference is the instance under test. send() calls its onStartCommand
        // directly rather than through Host.
        service = (AudioService) ((LocalBinder<?>) created.onBind(bind)).serviceReference.get();
        playlist = playlist();
        service.setPlaylist(playlist);
        service.setAutoStart(false);
    }

    private static Playlist playlist() {
        // Three tracks titled One, Two and Three, with an empty third field and type file, which
        // TrackType.parse reads as FILE.
        return new Playlist.PlaylistBuilder(PAGE, "Audio598126/playlist_0")
            .addTracks(URIS, new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"file", "file", "file"})
            .build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as the pause, skip and stop actions here
        // use.
        if (index >= 0) {
            intent.putExtra("com.solneVex.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs what the action posted to the main looper, so its broadcasts are in the list
        // before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The PLAY a page puts in a PendingIntent ("stream while caching"), with its load intent. */
    private Intent playNamingPlaylist(int index) {
        // The load is addressed to the page's _PlaylistManager class and wrapped in a
        // PendingIntent. Starting it therefore shows up among the application's started services.
        Intent load = new Intent(PREFIX + "action.LOAD").setClassName(app, PAGE + "_PlaylistManager");
        return new Intent("com.solneVex.audio.action.PLAY", null, app, AudioService.class)
            .putExtra("com.solneVex.extra.TRACK_INDEX", index)
            .putExtra("com.solneVex.extra.PLAYLIST_ID", PAGE)
            .putExtra("com.solneVex.extra.PLAYLIST_MANAGER_PREFIX", PREFIX)
            .putExtra("com.solneVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return last("com.solneVex.broadcast.STATE_CHANGED").getStringExtra("com.solneVex.extra.STATE");
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
    }

    @Test
    public void playOfIndexOnePlaysSecondItemInTheForeground() {
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Index 1 picks the second URI, and the now-playing text is the second title.
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Playing", lastState());
        assertEquals("Two", last("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED")
            .getStringExtra("com.solneVex.extra.NOW_PLAYING_TEXT"));

        // The notification reopens the page on the playing track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's intent opens the PAGE activity with AutoPlayTrack set to the playing
        // index and fromNotification set to true.
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PAGE, page.getComponent().getClassName());
        assertEquals(1, page.getIntExtra("AutoPlayTrack", -1));
        assertTrue(page.getBooleanExtra("fromNotification", false));

        // Position broadcasts follow while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(last("com.solneVex.broadcast.POSITION_CHANGED")
            .getIntExtra("com.solneVex.extra.SEEK_POSITION", -1) >= 1000);
    }

    @Test
    public void pauseResumeSkipAndSeek() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());

        // PLAY of the paused track resumes it.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(URIS[0], service.getCurrentItem().uri);

        send(service.getNextAction(), -1);
        assertEquals(URIS[1], service.getCurrentItem().uri);
        send(service.getPreviousAction(), -1);
        assertEquals(URIS[0], service.getCurrentItem().uri);
        // Past the first track nothing happens unless repeat-all wraps around.
        send(service.getPreviousAction(), -1);
        assertEquals(URIS[0], service.getCurrentItem().uri);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction(), -1);
        // With ALL_TRACKS, previous from index 0 wraps to index 2, the last of the three.
        assertEquals(URIS[2], service.getCurrentItem().uri);

        service.seekTo(1500);
        // The seek's work and its position broadcast run on the main looper, hence the idle before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals(1500, last("com.solneVex.broadcast.POSITION_CHANGED").getIntExtra("com.solneVex.extra.SEEK_POSITION", -1));

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackEndFollowsRepeatAndPlayOrder() {
        send(service.getPlayAction(), 2);
        finishTrack();
        // Index 2 is the last track, so with repeat off its end stops playback.
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Index 2 is played again, now with ONE_TRACK, so it replays at its end and stays Playing.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Repeat mode is read at each track end, so switching to ALL_TRACKS during play moves from
        // index 2 to index 0.
        finishTrack();
        assertEquals(URIS[0], service.getCurrentItem().uri);

        // Shuffled, the last item is followed by another one drawn from the play order.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The play order is a field of the playlist, set directly on the instance the service
        // holds.
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals("Playing", lastState());
        // The check proves only that the next track differs from the one that ended.
        assertNotEquals(URIS[2], service.getCurrentItem().uri);
    }

    @Test
    public void assetsAndDownloadedCopiesPlayWithoutStreaming() throws IOException {
        // A device opens any of these sources; asset descriptors differ per openFd.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // URIS[0] is given the file name one.mp3 and becomes a downloaded copy; URIS[1] gets no
        // entry.
        AudioCacheMap cache = new AudioCacheMap(4, null);
        // as AudioCacheService marks a finished download: kept, then DOWNLOADED
        cache.setFileName(URIS[0], "one.mp3");
        cache.setKeep(URIS[0], true);
        cache.setStatus(URIS[0], CacheItem.CacheState.DOWNLOADED);
        // Creates an empty file at the path the map derives, so the copy exists on disk.
        assertTrue(new File(cache.getFilePath(URIS[0])).createNewFile());
        // Installed as the map for audio_cache.dat so the service sees it. It is set back to null
        // at the end of the test.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // Three tracks: an asset, the downloaded URIS[0] and the uncached URIS[1].
        service.setPlaylist(new Playlist.PlaylistBuilder(PAGE, "Audio598126/playlist_0")
            .addTracks(new String[] {"track1.wav", URIS[0], URIS[1]}, new String[] {"a", "b", "c"},
                new String[] {"", "", ""}, new String[] {"asset", "file", "file"})
            .build());

        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertFalse(service.isStreaming());
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertFalse(service.isStreaming());
        send(service.getNextAction(), -1);
        // Only the track with neither an asset nor a downloaded copy is streamed.
        assertTrue(service.isStreaming());
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void unplayableUriBroadcastsError() {
        // Setting URIS[1] as the source throws, so PLAY ends Stopped with an ERROR broadcast that
        // carries a message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("unreachable"));
        send(service.getPlayAction(), 1);

        assertEquals("Stopped", lastState());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertNotNull(last("com.solneVex.broadcast.ERROR").getStringExtra("com.solneVex.extra.ERROR_MESSAGE"));
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        // The held playlist has a different id from the PAGE named by the PLAY below.
        service.setPlaylist(new Playlist.PlaylistBuilder("com.solneVex.Audio600897", "Audio600897/playlist_1")
            .addTracks(new String[] {"track1.wav"}, new String[] {"t"}, new String[] {""}, new String[] {"asset"})
            .build());
        service.onStartCommand(playNamingPlaylist(1), 0, 2);

        // Instead of playing, the service starts the manager's load intent and stays Stopped.
        assertEquals(PREFIX + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // The manager's load: the static hook gets the playlist, then the broadcast names it.
        Playlist loaded = playlist();
        AudioService.onPlaylistLoaded(loaded);
        // The broadcast names PAGE as the loaded id. After idling, the service holds the loaded
        // playlist and plays index 1 from the PLAY it held back.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_LOADED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.solneVex.PlaylistManager.extra.PLAYLIST_ID", PAGE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(loaded, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    @Test
    public void managerCopiesReplaceTheHeldPlaylist() {
        send(service.getPlayAction(), 1);

        // A reload of the same playlist is swapped in, keeping the playing track current.
        Playlist reloaded = playlist();
        // It has the same id as the held playlist, so the hook alone swaps it in, with no load
        // broadcast.
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reloaded, service.getPlaylist());
        // The playing index and state are carried over to the new instance.
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playbackState);

        // Once it has been expanded, a PLAY naming it loads the expansion instead of using old indexes.
        AudioService.onPlaylistExpanded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        // The asserts show index 2 is left unplayed: a LOAD is started and URIS[1] is still
        // current.
        service.onStartCommand(playNamingPlaylist(2), 0, 2);
        assertEquals(PREFIX + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }
}
