/*
 * Loads, expands and saves a playlist on an IntentService worker thread, reporting each outcome
 * through local broadcasts. onHandleIntent dispatches on the request action: loading and saving go
 * through a Playlist.PlaylistLoader, while expansion rebuilds the current playlist with a
 * Playlist.PlaylistBuilder fed from string-array resources. Every step goes through setStatus,
 * which keeps the status in a field and commits its name to shared preferences for the static
 * getStatus helpers. The last loaded or expanded playlist sits in a static field. A cancel request
 * is handled in onStartCommand, which flags cancellation and stops the current loader and
 * expander.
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

public class Audio598126_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the request actions and the result broadcasts; getActionPrefix returns it
     * to callers.
     */
    private static final String ACTION_PREFIX = "com.solneVex.Audio598126.PlaylistManager.";

    /**
     * Extras use a different prefix from actions; requests and broadcasts both put their values
     * under these keys.
     */
    private static final String EXTRA_PREFIX = "com.solneVex.PlaylistManager.extra.";

    /**
     * Preferences file and key under which setStatus stores the status name and getStatus reads it
     * back.
     */
    private static final String SHARED_PREFS_NAME = "com.solneVex.Audio598126.PlaylistManager";

    private static final String SHARED_PREFS_PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL is also checked earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result broadcasts go out through LocalBroadcastManager, so only receivers in this process
     * get them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum playlist age for a load request; onHandleIntent defaults it to one day, while
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Last status given to setStatus; broadcasts copy its name into EXTRA_STATUS, and onDestroy
     * reads it to leave the loader alone during a save.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so it is shared by every instance in the process; it changes only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Replaced on each load and each save; onStartCommand and onDestroy run on the main thread and
     * mark it cancelled while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created for each expansion and kept afterwards, so the cancel check after a later load also
     * looks at the expander of an earlier expansion.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Once set by a cancel request it stays true for this service instance, so later loads and
     * expansions it handles end as cancelled; saves do not check it.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Create the service, named for its worker thread.
     */
    public Audio598126_PlaylistManager() {
        super("Audio598126_PlaylistManager");
        // UNKNOWN is held only in memory; nothing is stored until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system when the service is no longer used.
     */
    @Override
    public void onDestroy() {
        // During a save the loader is not cancelled; otherwise a loader that is still loading or
        // saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expander that is still running or pending is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called by the system every time a client explicitly starts the service by
     * calling startService, providing the arguments it supplied and a unique
     * integer token representing the start request.  Do not call this method directly.
     *
     * Here, a cancel action stops any running load or expansion
     * before the request is queued.
     *
     * @param intent The Intent supplied to startService(Intent), as given.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               Service.onStartCommand
     *               for details.
     * @param flags Additional data about this start request.  Currently either
     *              0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to
     *                start.  Use with stopSelfResult(int).
     *
     * @return The return value indicates what semantics the system should
     *         use for the service's current started state.  It may be one of the
     *         constants associated with the START_CONTINUATION_MASK bits.
     *
     * @see android.app.Service#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expansion already running on the worker thread; the intent is still passed on
        // and onHandleIntent ignores it.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call stopSelf().
     *
     * @param intent The value passed to
     *            {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 3600 * 1000 gives 86,400,000 ms, one day; it applies only
                // when the extra is absent.
                final long maxAgePlaylistAllowed = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, (24 * 3600) * 1000);
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // carries the filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgePlaylistAllowed);
                    // Cancellation is checked after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist came back, overwriting the
                    // status loadPlaylist set.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist leaves the status loadPlaylist set, which is STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed;
                        // that name travels in the not-loaded broadcast.
                        if (playlist == null) {
                            Intent failIntent = new Intent();
                            failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failIntent.putExtra(EXTRA_STATUS, status.name());
                            failIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failIntent);
                        } else if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees it.
                            setCurrentPlaylist(playlist);
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Expansion rebuilds the current playlist; with none, it ends with ERROR_EXPANDING
                // and an error broadcast without a playlist id.
                final Playlist oldPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each extra names a string-array resource; a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so saveAfterExpanding can be true
                    // with a null name, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // A cancel received before expansion starts ends here with
                    // CANCELLED_EXPANDING, and no expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the old id and name and copies description,
                                // category, author and link below, so only the tracks come from
                                // the resources.
                                expander =
                                    new Playlist.PlaylistBuilder(
                                        oldPlaylist.id,
                                        oldPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistBuilder builder = expander;
                                    builder.description = oldPlaylist.description;
                                    builder.category = oldPlaylist.category;
                                    builder.author = oldPlaylist.author;
                                    builder.link = oldPlaylist.link;
                                    // The four arrays go to addTracks side by side, and build
                                    // returns the new playlist.
                                    playlist =
                                        builder
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Checked first, so an expansion cancelled through onStartCommand reports as
                    // cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist, before the new one becomes
                        // current.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the new playlist is made current before the
                            // expanded broadcast is sent.
                            setCurrentPlaylist(playlist);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                        // The save runs on this same worker thread after the broadcast, moving the
                        // status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist oldPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(oldPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand above
            }
        }
    }

    /**
     * Load the saved playlist, if it is not too old.<br>
     * @return the Playlist loaded, or null if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is stored in the field before loading, so onStartCommand and onDestroy can
        // mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when this request
                // began.
                long currentMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check the timestamp on the playlist to see how old it is.
                    long ageOfStoredPlaylist = currentMilliSecs - loader.lastModified;
                    // A limit of 0 or less skips the age check; otherwise a timestamp in the
                    // future (negative age) or one older than the limit is STALE. Example: a limit
                    // of 86,400,000 and an age of 90,000,000 give STALE and a null result.
                    if (maxAgeMilliSecs > 0L && (
                        ageOfStoredPlaylist < 0L ||
                        ageOfStoredPlaylist > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a playlist that passes the age check is created, marked FRESH and
                        // passed to AudioService.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file ends as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces the field, so a cancel during the save
            // acts on this loader, while onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    // SAVED and the saved broadcast follow only a save that did not throw.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences, so the broadcast that follows reads the new
        // status name.
        status = newStatus;
        saveStatus(SHARED_PREFS_PLAYLIST_MANAGER_STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistManagerPrefs =
            getSharedPreferences(
                SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the stored status is
                // current before the next broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status stored by setStatus, so it reflects the last status set by any instance;
     * with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs =
            context.getSharedPreferences(
                SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (playlistManagerPrefs != null &&
            playlistManagerPrefs.contains(
                SHARED_PREFS_PLAYLIST_MANAGER_STATUS_KEY)) {

            status = PlaylistStatus.valueOf(
                playlistManagerPrefs.getString(
                    SHARED_PREFS_PLAYLIST_MANAGER_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Based on the stored status, so a load whose loader failed leaves LOADING stored and this
     * stays true afterwards.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while SAVING or EXPANDING is stored, including during a save that follows an expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Requests built here set the maximum age to 0, so loadPlaylist accepts a saved playlist of
     * any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio598126_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included; the filename and playlist id only when not null, so a
     * receiver has to check for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
