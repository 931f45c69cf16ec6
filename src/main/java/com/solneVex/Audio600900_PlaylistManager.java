/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and the action of each incoming intent picks the branch in onHandleIntent. Loading reads a file
 * through a PlaylistLoader and can reject it when it is older than a maximum age; expanding
 * rebuilds the current playlist with tracks taken from string-array resources and may then save
 * it; saving writes the current playlist to a named file. Each outcome is published as a local
 * broadcast, and a successful load or expand replaces the static current playlist. Every status
 * change goes both to a field and to shared preferences, and the static helpers read the
 * preferences so other components can poll progress. A CANCEL intent takes effect at once in
 * onStartCommand, outside the queue, by flagging the running loader or builder.
 */
package com.solneVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600900_PlaylistManager extends IntentService {
    /**
     * Action names pick the onHandleIntent branch; CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    private static final String LOAD = "com.solneVex.Audio600900.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.solneVex.Audio600900.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.solneVex.Audio600900.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.solneVex.Audio600900.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.solneVex.Audio600900.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are shared by incoming request intents and outgoing broadcasts; EXTRA_FILENAME
     * names the file to load or save in both directions.
     */
    private static final String EXTRA_FILENAME = "com.solneVex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solneVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.solneVex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.solneVex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.solneVex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solneVex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solneVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solneVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREF_KEY_STATUS in this private preferences file as the name of
     * the enum constant.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.solneVex.Audio600900.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * One day, 24 × 60 × 60 × 1000 ms. It is used only when a LOAD intent carries no max-age
     * extra; createLoadIntent always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Static so the last loaded or expanded playlist outlives the service instance and other
     * classes can read it through getCurrentPlaylist; volatile because the worker thread writes
     * it.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before building,
     * so a cancelled request reports a CANCELLED status instead of a result.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio600900_PlaylistManager() {
        super("Audio600900_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per instance in onCreate, which runs before onHandleIntent, so every
        // broadcast method can rely on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; only a load or the builder is cancelled when the
        // service is torn down. Cancellation of the loader is signalled by setting its state field
        // to CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading()
                || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent sees it
        // only after the running request finishes, so CANCEL has to act here to reach work already
        // in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // The intent is still passed to super below and queued, but onHandleIntent's
                // CANCEL branch does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) { // <editor-fold defaultstate="collapsed" desc="LOAD">
                // The status stays LOADING for the whole read, and isLoadingOrExpanding reports
                // that to other components.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: a playlist that finished loading is not
                    // published if CANCEL arrived meanwhile, and the error broadcast carries
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast
                        Intent broadcastIntent;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist, or still LOADING when the loader
                        // failed without throwing.
                        broadcastIntent.putExtra(
                                EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }// </editor-fold>
            else if (EXPAND.equals(action)) { // <editor-fold defaultstate="collapsed" desc="EXPAND">
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion builds on the current playlist; without one the request ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist baseListRef = Audio600900_PlaylistManager
                        .getCurrentPlaylist();
                if (baseListRef != null) {
                    String basePlaylistId = baseListRef.id;

                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveTo = intent.getStringExtra(
                            EXTRA_FILENAME);

                    // Saving after expansion happens only when the flag extra is true and the
                    // filename is not empty.
                    boolean shouldSave = (!"".equals(saveTo) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Cancellation is checked before any resources are read, and the error names
                    // the base playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                baseListRef.id);
                        return;
                    } else if (baseListRef != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The builder is given the base playlist's id and name, and the lines
                            // below copy its title, category, description and version before the
                            // resource tracks are added.
                            expander = new Playlist.PlaylistBuilder(
                                    baseListRef.id, baseListRef.name);
                            if (expander != null) {
                                // Each id must name a string array; a missing extra leaves it at
                                // 0, which names no resource, so getStringArray throws
                                // Resources.NotFoundException.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(trackTypesResId);
                                expander.title
                                        = baseListRef.title;
                                expander.category
                                        = baseListRef.category;
                                expander.description
                                        = baseListRef.description;
                                expander.version
                                        = baseListRef.version;
                                playlist = expander.addTracks(
                                        files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }

                    // A CANCEL during building is detected through the builder and reported with
                    // the base id, even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the base playlist, not the expanded one, and
                        // before currentPlaylist is swapped.
                        AudioService.onPlaylistExpanded(
                                baseListRef);

                        // broadcast
                        Intent broadcastIntent;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist
                        if (playlist != null && shouldSave) {
                            // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
                            // first, and the status then moves to SAVING and on to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, saveTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }// </editor-fold>
            else if (SAVE.equals(action)) { // <editor-fold defaultstate="collapsed" desc="SAVE">
                setStatus(PlaylistStatus.SAVING);
                // Whatever getCurrentPlaylist holds right now is saved; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }// </editor-fold>
            else if (CANCEL.equals(action)) { // <editor-fold defaultstate="collapsed" desc="CANCEL">
                // handled in onStartCommand
            }// </editor-fold>
        }
    }

    /**
     * Returns a playlist only when loading was neither cancelled nor failed and the age check
     * passed; otherwise it returns null with the status left as described at the NOT_LOADED
     * broadcast. The new loader is stored in the field so CANCEL and onDestroy can reach it while
     * load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the playlist's
                // age.
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from the moment reading began. For example, a start of
                    // 1,000,000 and lastModified of 900,000 give an age of 100,000 ms, which is
                    // fresh under the default 86,400,000.
                    long playlistAgeMillis = startTimeMillis - loader.lastModified;
                    // A maxAge of 0 or less turns the check off, as createLoadIntent requests. A
                    // negative age, from a lastModified later than the start, also counts as
                    // stale: a start of 1,000 and lastModified of 5,000 give -4,000.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about a load only when the playlist is fresh and
                        // actually created.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ffe) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first; that way a missing file maps to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Checks its inputs, then writes through a PlaylistLoader wrapping the playlist; each outcome
     * sets the status and sends either a SAVED or an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field makes this save the one CANCEL targets; onDestroy skips
            // it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preference are updated together; broadcasts read the field and the static
     * helpers read the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before the matching broadcast is sent.
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException. Because preferences persist, the
     * value may come from an earlier run of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper applicationContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = applicationContext.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted status, so they work without a reference to the service and
     * reflect only the most recent setStatus call.
     */
    static boolean isExpanding(ContextWrapper applicationContext) {
        return PlaylistStatus.EXPANDING
                == Audio600900_PlaylistManager.readStatus(applicationContext);
    }

    static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = Audio600900_PlaylistManager
                .readStatus(applicationContext);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = Audio600900_PlaylistManager
                .readStatus(applicationContext);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Asks for a load with max age 0, so the file is accepted however old it is; only an intent
     * with a positive EXTRA_MAX_AGE_MILLISECS, or with none at all, gets the age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context,
                Audio600900_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is the field's current value, so callers must call setStatus first.
     * Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String base_playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    EXTRA_FILENAME, filename);
        }
        if (base_playlist_id != null) {
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID, base_playlist_id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast name starts with this prefix, but the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.solneVex.Audio600900.PlaylistManager.";
    }

}
