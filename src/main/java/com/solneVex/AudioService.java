/*
 * Plays the tracks of a Playlist, building a new MediaPlayer for each track. It is driven by start
 * intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and by bound callers, and it reports track changes,
 * state, position, title and errors as local broadcasts. Every state change goes through setState.
 * That method copies the state into the playlist, broadcasts it, schedules the position ticks and
 * updates the notification; the Stopped state also stops the service. When a PLAY names a playlist
 * that is not held or is outdated, requestPlaylist fires the page's load intent and waits for the
 * manager's answer. The static hooks pass the manager's results in through instance and
 * loadedPlaylist, always by posting to the main thread. A track's data comes from the assets, from
 * a file the cache map lists, or from the network.
 */
package com.solneVex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the playlist a page hands over, one MediaPlayer per track, and reports its state to the
 * pages through local broadcasts. Runs in the foreground while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each state's name() is sent as EXTRA_STATE on state broadcasts, so renaming a constant
     * changes what receivers read.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * onStartCommand matches these action names with equals; the getters further down pass them to
     * callers that build the intents.
     */
    private static final String ACTION_START = "com.solneVex.audio.action.START";
    private static final String ACTION_PLAY = "com.solneVex.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.solneVex.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.solneVex.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.solneVex.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.solneVex.audio.action.NEXT";

    /**
     * Package-visible so that receivers can filter on them; broadcast() adds CATEGORY_DEFAULT to
     * each one.
     */
    static final String BROADCAST_STATE_CHANGED = "com.solneVex.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.solneVex.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.solneVex.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.solneVex.broadcast.ERROR";

    /**
     * Keys read from start intents (index, player type, playlist id, manager prefix, load intent)
     * and written onto the outgoing broadcasts (state, position, text, error).
     */
    private static final String EXTRA_TRACK_INDEX = "com.solneVex.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solneVex.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.solneVex.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.solneVex.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solneVex.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.solneVex.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.solneVex.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.solneVex.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.solneVex.extra.ERROR_MESSAGE";
    /** The playlist managers' own extra on their broadcasts. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.solneVex.PlaylistManager.extra.PLAYLIST_ID";

    /** The cache file the pages switch the cache service to; its map tells which tracks are downloaded. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The notification channel is created in onCreate, only on API 26 and later.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * startForeground and notify share this one id, so the paused notification replaces the
     * foreground one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * While playing, the position is broadcast once a second.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running instance, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** The playlist the last manager load produced (set on the manager's worker thread). */
    private static volatile Playlist loadedPlaylist;

    /**
     * Runs on the main looper, so the static hooks and the position ticks touch the instance's
     * fields on the same thread as the intent and player callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Track a PLAY without TRACK_INDEX starts from; the pages write 0 on every hand-over. */
    int startIndex;

    /**
     * Replaced by setPlaylist, adoptCopy or a finished load; setState writes each new state into
     * its playbackState.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * prepare builds a new player for each track; the callbacks compare mp with this field to
     * ignore events from players already released.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True from onPrepared until releasePlayer, and it gates every position, duration and seek
     * call on the player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * requestPlaylist sets this to true; a setAutoStart(false) call before the load answer arrives
     * stops that answer from playing.
     */
    private boolean autoStart;
    /**
     * Set by onPlaylistExpanded and cleared by setPlaylist and adoptCopy; while it is true, a PLAY
     * reloads the playlist even if the ids match.
     */
    private boolean playlistOutdated;
    /**
     * Holds the last PLAYER_TYPE seen on any start intent and is echoed on every state broadcast.
     */
    private int playerType;
    /**
     * Together with pendingIndex, this is the request the load receiver waits for; it is null when
     * no request is waiting.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * At most one receiver is registered. It is removed before a new request, on an accepted
     * answer, when the send fails, and in onDestroy.
     */
    private BroadcastReceiver loadReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * setState and releasePlayer remove any queued tick before scheduling again, so at most one
     * tick is pending.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after the state has left Playing ends the chain instead of posting
            // again.
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * A manager loaded a playlist: remember it for a pending PLAY, and let a held copy of the same
     * playlist be replaced by it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Written on the manager's thread; volatile makes the value visible to the load receiver,
        // which reads it on the main thread.
        loadedPlaylist = playlist;
        // The adopt step is posted to the main thread so that it does not race the intent and
        // player callbacks that use playlist and state.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no running service only loadedPlaylist is kept; nothing is adopted.
                if (instance != null) {
                    instance.adoptCopy(playlist);
                }
            }
        });
    }

    /**
     * A manager expanded the playlist old: a held copy of it no longer has the pages' track
     * indexes, so a PLAY naming it loads the saved expansion first (until a page hands one over).
     */
    public static void onPlaylistExpanded(final Playlist old) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a held playlist matching old is flagged; the next PLAY naming its id goes
                // through requestPlaylist instead of play.
                if (instance != null && instance.playlist != null && instance.playlist.matches(old)) {
                    instance.playlistOutdated = true;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes this service reachable from the static manager hooks.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the load receiver, cancels the ticks and frees the player, in that order.
        // instance is cleared only if it still points here, so a newer instance is left alone.
        unregisterLoadReceiver();
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new binder around this instance.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // With no TRACK_INDEX, the index falls back to startIndex.
                final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
                final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A load is needed when no playlist is held, the held one is outdated, or its id
                // differs. For example, if "A" is held and not outdated, PLAY "A" plays directly
                // and PLAY "B" loads first. A PLAY with no id always uses the held playlist.
                if (playlistId != null && (playlist == null || playlistOutdated || !playlistId.equals(playlist.id))) {
                    requestPlaylist(intent, playlistId, index);
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                step(false);
            } else if (ACTION_NEXT.equals(action)) {
                step(true);
            }
        }
        // After the system kills the service, it is not recreated to receive a null intent.
        return START_NOT_STICKY;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the page's playlist. The track in the player keeps playing until the next PLAY.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // Replacing the held playlist: a matching one takes over the current state, because its
        // track is still the one in the player. A different one leaves the old copy marked
        // Stopped.
        if (playlist != null && playlist != newPlaylist) {
            if (newPlaylist.matches(playlist)) {
                newPlaylist.playbackState = state;
            } else {
                playlist.playbackState = PlaybackState.Stopped;
            }
        }
        playlist = newPlaylist;
        // A page's hand-over carries current indexes, so the expansion flag no longer applies.
        playlistOutdated = false;
    }

    /**
     * Whether a playlist requested by a PLAY intent starts once it has loaded; false drops the request.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Title of the track in the player, or its uri when it has none; "" without a track. */
    public String getTrackTitle() {
        // The fallback order is title, then uri, then "".
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public boolean hasTrack() {
        // stop() does not clear currentItem, so the state check is what makes this false after a
        // stop.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes over the network (not an asset or a downloaded copy). */
    public boolean isStreaming() {
        // streaming is not reset on stop, so hasTrack gates it.
        return streaming && hasTrack();
    }

    /** Position in ms, -1 when nothing is prepared. */
    public int getPosition() {
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Duration in ms, -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        if (player != null && prepared) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            // The position is broadcast at once with the requested target, so pages update without
            // waiting for the next tick.
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the call is ignored, and the getters below return OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * These getters expose the private action names so that callers can build the intents
     * onStartCommand expects.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays item index of the held playlist. The paused track resumes; a track already playing
     * or preparing goes on.
     */
    private void play(int index) {
        if (index < 0) {
            // No current track: start at the first.
            index = 0;
        }
        // An invalid index or a missing playlist returns quietly, with no broadcast and no state
        // change.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // The same item is loaded and not Stopped, so it is not restarted; only the current index
        // moves. If Paused and prepared, the player resumes. If Paused before preparation ended,
        // the state returns to Preparing so that onPrepared starts it. Playing and Preparing are
        // left as they are.
        if (player != null && state != PlaybackState.Stopped && item.matches(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // The old player is released first, which cancels its ticks and makes its late callbacks
        // fail the mp check.
        releasePlayer();
        currentItem = item;
        // Reset for every track and set again only when the uri goes to the player unchanged.
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED goes out before the Preparing state and the now-playing text, so receivers
        // learn of the new track first.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        broadcastNowPlaying();
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder gives "a.mp3".
                final String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                final AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Non-asset tracks play from the file the cache map lists for the uri; with no map
                // or no entry, the uri goes straight to the player and counts as streaming.
                final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
                final File cached = cache != null ? cache.getCachedFile(item.uri) : null;
                if (cached != null) {
                    player.setDataSource(cached.getAbsolutePath());
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            // Preparation runs asynchronously; the result arrives through onPrepared or onError.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure here (a missing asset, a bad uri, an IO error) stops playback and
            // broadcasts an error, like a player error does.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A pause while preparing keeps the track paused.
        if (state == PlaybackState.Preparing) {
            // Only a Preparing track starts. A track paused during preparation stays paused with
            // prepared set, so a later PLAY resumes it through play().
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end: repeat-one plays it again; otherwise the playlist's play order gives the
     * next track (wrapping only with repeat-all), and playback stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // Repeat-one replays the same player from 0 without preparing again.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            player.seekTo(0);
            player.start();
            setState(PlaybackState.Playing);
        } else if (!step(true)) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        if (mp == player) {
            fail();
        }
        return true;
    }

    /** The track cannot be played: stop and report it. */
    private void fail() {
        final String title = getTrackTitle();
        stop();
        final Intent intent = broadcast(BROADCAST_ERROR);
        // The error text embeds the title, which is read before stop() runs.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Playing pauses the player. Preparing only changes the state, so onPrepared will not
        // start the track. Paused and Stopped do nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The Stopped state removes the notification and calls stopSelf through
        // updateNotification.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Moves to the next or previous track in the playlist's play order and plays it. Past either
     * end only repeat-all wraps around; otherwise nothing happens and false is returned.
     */
    private boolean step(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return false;
        }
        // The index before the move is kept to detect an end reached without wrapping: an
        // unchanged index means no move.
        final int index = playlist.getCurrentIndex();
        if (forward) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        // With repeat-all an unchanged index still plays. For example, a one-track playlist
        // replays its track from the start.
        if (playlist.getCurrentIndex() == index && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
            return false;
        }
        // The current track is prepared anew even if it is the same item, so it restarts from 0.
        prepare(playlist.getCurrentItem());
        return true;
    }

    /**
     * Fires the page's load intent for a playlist not held, and plays once its manager has loaded it.
     */
    private void requestPlaylist(Intent intent, final String playlistId, int index) {
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without both the load intent and the manager prefix the PLAY is dropped.
        if (loadIntent == null || prefix == null) {
            return;
        }
        // A newer request replaces any waiting one; only the latest id is waited for.
        unregisterLoadReceiver();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoStart = true;
        // The action names follow the manager's prefix; for example, prefix "p." gives
        // "p.broadcast.PLAYLIST_LOADED".
        final String loaded = prefix + "broadcast.PLAYLIST_LOADED";
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                final String id = received.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
                // Answers naming another playlist are skipped; an answer without an id is taken as
                // the answer to this request.
                if (id != null && !id.equals(pendingPlaylistId)) {
                    return;
                }
                // Any accepted answer (loaded, not loaded or error) ends the wait.
                unregisterLoadReceiver();
                final Playlist newPlaylist = loadedPlaylist;
                // Playback starts only on LOADED, only while autoStart is still true, and only if
                // the last loaded playlist has the pending id.
                if (loaded.equals(received.getAction()) && autoStart
                        && newPlaylist != null && pendingPlaylistId.equals(newPlaylist.id)) {
                    setPlaylist(newPlaylist);
                    play(pendingIndex);
                }
                pendingPlaylistId = null;
            }
        };
        final IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            // Sends the page's load; if the PendingIntent was cancelled, the wait is undone at
            // once.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterLoadReceiver();
            pendingPlaylistId = null;
        }
    }

    private void unregisterLoadReceiver() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * A manager's fresh copy of the held playlist replaces it, keeping the playing track current
     * and the user's repeat and order.
     */
    private void adoptCopy(Playlist copy) {
        // Ignores a null copy, the held object itself, and a playlist that does not match.
        if (copy == null || playlist == null || copy == playlist || !playlist.matches(copy)) {
            return;
        }
        // The repeat mode and play order chosen on the held copy carry over.
        copy.repeatMode = playlist.repeatMode;
        copy.playOrder = playlist.playOrder;
        // The playing track is found in the copy by its uri; if it is absent (-1 is invalid), the
        // copy's current index stays as it was.
        final int index = currentItem != null ? copy.indexOfUri(currentItem.uri) : -1;
        if (copy.isValidIndex(index)) {
            copy.setCurrentIndex(index);
        }
        copy.playbackState = state;
        playlist = copy;
        playlistOutdated = false;
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so the position calls answer -1.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        // Sets the state, mirrors it into the playlist, broadcasts its name and the player type,
        // reschedules the ticks (the first comes a second later), then refreshes the notification.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            mainHandler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
        updateNotification();
    }

    private void broadcastPosition(int position) {
        final Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        final Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        // Every outgoing broadcast carries CATEGORY_DEFAULT.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Foreground with a notification while a track plays or prepares; a paused track keeps the
     * notification without the foreground; stopped removes it.
     */
    private void updateNotification() {
        // Stopped removes the notification and ends the service.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            stopSelf();
            return;
        }
        // Shows the pause icon when paused and the play icon otherwise; only a paused notification
        // is not ongoing, so it can be swiped away.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(getTrackTitle())
            .setOnlyAlertOnce(true)
            .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the class name of the activity to open, and AutoPlayTrack
            // carries the current index.
            final Intent pageIntent = new Intent().setClassName(getPackageName(), playlist.id);
            pageIntent.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            pageIntent.putExtra("fromNotification", true);
            pageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT, each update rewrites the extras of the
            // one pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, pageIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        final Notification notification = builder.build();
        // Paused leaves the foreground but keeps the notification, posted again under the same id.
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
