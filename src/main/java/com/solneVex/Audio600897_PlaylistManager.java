/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome as a LocalBroadcastManager broadcast and records progress as a PlaylistStatus, both in a
 * field and in private SharedPreferences, where the static readers can query it. onHandleIntent
 * dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader and checks its age,
 * EXPAND rebuilds the current playlist from four string-array resources with
 * Playlist.PlaylistBuilder, and SAVE writes the current playlist. A loaded or built playlist is
 * published in a static field that outlives any one service instance. Cancellation arrives through
 * onStartCommand on the main thread, which flags the in-flight loader or builder so the worker
 * thread sees it once that step returns.
 */
package com.solneVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so a
 * LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audio600897_PlaylistManager extends IntentService {

    public Audio600897_PlaylistManager () {
        // The name passed to IntentService is used to name its worker thread.
        super("Audio600897_PlaylistManager");
    }

    /**
     * Loader used by the most recent load or save. It is volatile because onStartCommand and
     * onDestroy set its state from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder used by the most recent expand, shared across threads for the same reason as
     * playlistFile.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel request on the main thread. LOAD checks it after loading finishes, and
     * EXPAND checks it before it starts building.
     */
    private volatile boolean cancelled;
    /**
     * Latest step reached. setStatus keeps it equal to the persisted value, and error and
     * not-loaded broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it survives the service being destroyed and recreated in the same process. It is
     * replaced only after a successful load or expand, and SAVE writes whatever it holds.
     */
    private static volatile Playlist currentPlaylist;

    static void setCurrentPlaylist (Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist () { return currentPlaylist; }

    @Override
    public void onCreate () {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled; broadcasts stay inside the app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // While status is SAVING the loader is left untouched. Otherwise a loader that is mid-load
        // or mid-save is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isSaving() || playlistFile.isLoading()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (playlistBuilder != null) {
            // Only a builder that is still pending or running is cancelled; a finished one is left
            // as it is.
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    // Handle cancellation requests.
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while the worker thread is still
        // busy with an earlier intent. The cancel intent is still passed to super and queued, but
        // onHandleIntent does nothing for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                Playlist loadedPlaylist = null;
                final String filename =
                    intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // If the extra is absent, the limit is one day. Zero or a negative value turns the
                // age check in loadPlaylist off.
                final long max_age_millisecs = intent.getLongExtra(
                    EXTRA_PARAM_MAX_AGE_MILLISECS, MAX_LOAD_AGE_MILLISECS
                );

                // A null filename is left out of the error broadcast, but an empty one is added as
                // an empty extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                loadedPlaylist = loadPlaylist(filename, max_age_millisecs);

                // Cancellation is checked before the result, so a playlist that loaded but was
                // cancelled afterwards is dropped and the current playlist stays as it was.
                // AudioService.onPlaylistLoaded has already been called in that case.
                if (cancelled || (playlistFile != null &&
                                  playlistFile.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    Playlist p = loadedPlaylist;
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist finds the new one.
                        setCurrentPlaylist(p);
                        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME,
                            filename);
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID,
                            p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel. The status extra
                    // is then STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                    // reported failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PARAM_STATUS,
                        status.name());
                    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist builtPlaylist    = null;
                final Playlist p = getCurrentPlaylist();

                String playlistId         = null;
                int filesResId            = 0;
                int titlesResId           = 0;
                int descriptionsResId     = 0;
                int trackTypesResId       = 0;
                boolean save              = false;
                String filename           = null;

                // Expanding needs a current playlist, normally set by an earlier LOAD. Any
                // resource id extra that is absent defaults to 0.
                if (p != null) {
                    playlistId = p.id;

                    filesResId =
                        intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);

                    titlesResId =
                        intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);

                    descriptionsResId =
                        intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);

                    trackTypesResId =
                        intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING after the expand has succeeded.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                            EXTRA_PARAM_SAVE_AFTER_EXPANDING, false
                        );
                    }
                } else {
                    // Without a current playlist the error broadcast carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The new builder keeps the old id and name, and the lines below copy
                        // link, description, imageUrl and flags, so only the track list changes.
                        playlistBuilder = new Playlist.PlaylistBuilder(
                            p.id, p.name);
                        if (playlistBuilder != null) {
                            // Each of the four extras must name an existing string-array resource,
                            // because getStringArray throws Resources.NotFoundException for any id
                            // it cannot resolve.
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descs =
                                r.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                r.getStringArray(trackTypesResId);
                            playlistBuilder.link = p.link;
                            playlistBuilder.description = p.description;
                            playlistBuilder.imageUrl = p.imageUrl;
                            playlistBuilder.flags = p.flags;

                            // addTracks receives the four arrays together as the files, titles,
                            // descriptions and track types of the new tracks.
                            builtPlaylist = playlistBuilder.addTracks(files, titles, descs,
                                                   trackTypes).build();
                        }
                    }
                }

                // A builder cancelled during build() wins over any result it returned.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (builtPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed p, the playlist as it was before expanding, not
                    // builtPlaylist.
                    AudioService.onPlaylistExpanded(p);
                    if (builtPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(builtPlaylist);
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID,
                                builtPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, each step with its own broadcast.
                    if (save) {
                        savePlaylist(builtPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the moment this intent is handled,
                // possibly one produced by an intent queued earlier.
                savePlaylist(getCurrentPlaylist(),
                             intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // intercepted by onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and is fresh enough;
     * every other outcome returns null and is told apart by the status it leaves.
     */
    private Playlist loadPlaylist (String filename,
                                   long max_age_millisecs) {
        Playlist p = null;

        // A new loader replaces playlistFile so that a cancel request or onDestroy acts on this
        // load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // intercepted by onHandleIntent
                } else {
                    // With the default limit of 86400000 ms, a file modified two hours earlier has
                    // age 7200000 and is FRESH. One modified 25 hours earlier has age 90000000, so
                    // it is STALE and null is returned. A future lastModified gives a negative
                    // age, which is STALE unless the limit is zero or below.
                    long age = now - playlistFile.lastModified;
                    if (max_age_millisecs <= 0 ||
                         (age >= 0 && age <= max_age_millisecs)) {
                             p = playlistFile.createPlaylist(this);
                             setStatus(PlaylistStatus.FRESH);
                             // AudioService is told here, before onHandleIntent checks for
                             // cancellation.
                             AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Reports exactly one SAVED or error broadcast per call; a missing playlist or an empty or
     * null filename fails before any file is touched.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While this SAVING status holds, onDestroy leaves the loader's state alone.
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist and replaces playlistFile, so a cancel request during the
        // save targets this loader.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached only after save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus (PlaylistStatus s) {
        status = s;
        // The field and the stored value are written together, so readers in other components see
        // the same step the service last reached.
        persistStatus(KEY_PLAYLIST_STATUS, s);
    }

    private void persistStatus (String key, PlaylistStatus value) {
        SharedPreferences prefs =
            getSharedPreferences("com.solneVex.Audio600897.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker thread
                // moves to its next step.
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus (ContextWrapper c) {
        // UNKNOWN is returned when no status has been stored yet in this preferences file.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            c.getSharedPreferences("com.solneVex.Audio600897.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_PLAYLIST_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    /**
     * Reads the persisted status rather than the field, so callers can use it without a service
     * instance.
     */
    static boolean isExpanding (ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND is in progress, judged by the last stored status.
     */
    static boolean isLoadingOrExpanding (ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE or EXPAND is in progress, judged by the last stored status.
     */
    static boolean isSavingOrExpanding (ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent (Context context, String filename) {
        Intent i = new Intent(
            Audio600897_PlaylistManager.ACTION_LOAD, null, context,
            Audio600897_PlaylistManager.class
        );
        i.putExtra(Audio600897_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
        // A limit of 0 turns off the staleness check, so any readable file is loaded whatever its
        // age.
        i.putExtra(Audio600897_PlaylistManager.EXTRA_PARAM_MAX_AGE_MILLISECS,
            0L);
        return i;
    }

    // Broadcast events

    private void broadcastSaved (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included; filename and playlist id are added only when they are
     * not null, so receivers must expect either to be missing.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix () {
        // Shared by the action names and the broadcast names below; the extra keys use their own
        // separate prefix.
        return "com.solneVex.Audio600897.PlaylistManager.";
    }

    // Actions
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    // Parameters
    private static final String EXTRA_PARAM_FILENAME =
        "com.solneVex.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PARAM_PLAYLIST_ID =
        "com.solneVex.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
        "com.solneVex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
        "com.solneVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PARAM_FILES_RES_ID =
        "com.solneVex.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_PARAM_TITLES_RES_ID =
        "com.solneVex.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
        "com.solneVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
        "com.solneVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PARAM_STATUS =
        "com.solneVex.PlaylistManager.extra.STATUS";

    // One day.
    private static final long MAX_LOAD_AGE_MILLISECS         = 86400000L;

    // Broadcast action events.
    private static final String ACTION_PLAYLIST_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED     = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR                 = getActionPrefix() + "broadcast.ERROR";

    /**
     * Preferences key under which persistStatus stores the status name and readStatus looks it up.
     */
    private static final String KEY_PLAYLIST_STATUS          = "STATUS";
}
