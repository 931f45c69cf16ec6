/*
 * Lists a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, offline copies through a bound AudioCacheService, and ringtone, alarm and
 * notification sounds through SetRingtoneService. onCreate builds the playlist in one of two ways:
 * straight from resource arrays, or by asking Audio598126_PlaylistManager to load or expand it. In
 * the second case the result comes back as a local broadcast to PlaylistManagerReceiver, which
 * installs the playlist and passes it to the service. onStart binds both services and registers
 * four local receivers, and onStop undoes each of them, so service broadcasts only update the seek
 * bar, title and play/pause buttons while the page is started. Buttons, the options menu and row
 * context menus send intents or calls to the services, and permission dialogs sit in front of the
 * sound-setting actions. CacheSyncTask brings each row's cache state in line with the player on a
 * worker thread and redraws the list when anything changed.
 */
package com.solneVex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into this activity through the two AudioListAdapter interfaces for row
 * taps and row context menus, and all control buttons share onClick, which switches on the view
 * id.
 */
public class Audio598126 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of the page shares one checker; isParentReachable asks it with
     * this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set by onToolbarSwatchReady only when the swatch's primary colour is not white, and then
	 * used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, whether it was a track title, a status message or an
	 * error. refreshPlayerUi and AudioServiceReceiver compare it with the no_track string to
	 * decide whether to overwrite it, and it is saved under "StatusText" so a recreated page shows
	 * it again at once.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and set to null only in onDestroy; almost every
	 * use checks it for null because it stays null until the first connection.
	 */
	private AudioService audioService;
	/**
	 * Null means not registered. onStart registers the receiver only when it is null, and onStop
	 * unregisters it and sets it back to null so the next onStart registers a fresh one; the
	 * ringtone, playlist and cache receivers below follow the same pattern.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in onServiceConnected of cacheConnection and cleared on disconnect or in onStop; onStart
	 * binds the cache service only while it is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * Null until the cache service connects; the download, play-after-download and delete actions
	 * then fall back to starting the service with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Created in onCreate; all four receivers are registered on it, so they only hear broadcasts
	 * sent inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by syncCacheStatus; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its text views and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved and restored through the
     * bundle, applied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the track-info dialog. showTrackInfo sets them and the bundle carries them
     * across recreation; onPrepareDialog hides the heading, divider and text of any section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being looked up. The context menu sets it before showing DIALOG_GET_INFO
     * and onPrepareDialog reads it to start the lookup; a non-null value is written to the bundle
     * so a recreated page knows a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup. Cancelling the progress dialog and onDestroy both cancel it;
     * showTrackInfo and clearTrackInfo drop it once the lookup has finished.
     */
    MetadataTask pendingTask;
    /**
     * Compared by hasNewBadHtml against an item's uri, so a live-stream lookup is skipped when the
     * uri equals the stored value. The field is volatile; Audio598126TrackLoadListener stores the
     * url of a lookup that failed, and onCreate restores it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that Audio598126_PlaylistManager has to
     * expand. It decides how onCreate builds the list, whether onRestart reloads it and whether
     * onStop saves it, and it is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected and refreshPlaylistAdapter first finds both a
     * playlist and a service plays track 0 and clears it; onCreate starts it at false.
     */
    private boolean restorePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Found in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held only while needRefresh keeps it in the menu. While it is null,
     * showRefreshAction cannot attach the spinner and records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu acts on
     * it, and it is saved in the bundle so the spinner comes back after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * closes it. It is saved in the bundle, and in onCreate it also picks the age limit passed to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it, and onServiceConnected
     * may swap it for the service's own instance, after which both sides share its current index
     * and playback state.
     */
    private Playlist playlist;
    private ActiveTask activeTask;

    // Visual indicators
    private SeekBar seekBar;
    /**
     * Views cached by setCurrentTime, setTotalTime and setTrackTitle on first use. onStop clears
     * trackTitleView and seekBar so they are looked up again later, while the two time views stay
     * cached.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Only one of these two buttons is visible at a time; updatePlayPauseButtons chooses which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppNameRes once.
     */
    int appNameRes = -1;
    /**
     * Context-menu group (ringtone, notification or alarm) waiting on a permission, or -1 for
     * none. requestSavePermission also uses it as the request code, so onRequestPermissionsResult
     * can switch on the same values.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position that the pending sound action applies to, or -1 for none; it is set and cleared
     * together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick taps on the shuffle or repeat indicator replace its text
     * instead of stacking several toasts.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColors, which onCreate calls before any icon is tinted, and again
     * whenever onToolbarSwatchReady runs.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding marks a bindService call that has been made, serviceBound a connection that
     * has arrived. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both adding its item in onCreateRowContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick; it decides whether that tick shows or hides the elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run there. showTrackInfo and onPrepareDialog use it to do UI work from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is used once,
     * by whichever of onServiceConnected and refreshPlaylistAdapter first has both a playlist and
     * a service, and is then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Keys in the activity's own getPreferences file, which is separate from the PREFS_NAME file
     * used for shuffle and repeat.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Context menu groups
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids; each menu item's id carries the row position, so
     * onContextItemSelected switches on the group and reads the row from the id.
     */
    private static final int MENU_CONTEXT_RINGTONE = 1;
    private static final int MENU_CONTEXT_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_ALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACKINFO = 6;
    private static final int MENU_CONTEXT_PLAY_TRACK = 11;
    private static final int MENU_CONTEXT_DOWNLOAD_TRACK = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int MENU_CONTEXT_PLAY_INTERNAL = 14;
    private static final int MENU_CONTEXT_PLAY_EXTERNAL = 15;
    private static final int MENU_CONTEXT_CONTINUE = 16;
    private static final int MENU_CONTEXT_JUMP_TO = 17;
    private static final int MENU_CONTEXT_RESUME = 18;
    private static final int MENU_CONTEXT_DELETE_TRACK = 19;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_INFO = 3;

    // File IO constants
    static final String PREFS_NAME = "com.solneVex.AudioActivity";
    static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * File name handed to Audio598126_PlaylistManager for every load, save and expand request.
     */
    private static final String PLAYLIST_FILENAME = "Audio598126_playlist.json";
    /**
     * cacheConnection switches the cache service to FILE_CACHE_FILENAME and then merges the
     * TEMP_FILENAME data into it.
     */
    private static final String FILE_CACHE_FILENAME = "audio_cache.dat";
	private static final String TEMP_FILENAME = "Audio598126_cache.dat";

    // Connects activity to service
    private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is taken as a LocalBinder; the null checks on audioService below cover a
            // reference that gives back null.
            Audio598126.this.audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            Audio598126.this.serviceBound = true;

            // Runs first so the seek bar, times and title show the service's state before the
            // playlist checks below.
            Audio598126.this.refreshPlayerUi();

            if (audioService != null)
            {
                // A service that is paused on this page's playlist makes the elapsed time blink.
                if (isCurrentPlaylistPlaying())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this page's list, with start
                // index 0 and no auto-start.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // The service is playing the current playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An auto-play request from the launch intent takes precedence over a pending
                // restore, and both are cleared so refreshPlaylistAdapter does not start playback
                // a second time.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    restorePending = false;
                }
                else if (restorePending)
                {
                    playTrack(0);
                    restorePending = false;
                }
            }

            // The shuffle and repeat indicators are redrawn once the service is known, because
            // getShuffleMode and getRepeatMode can fall back on the service's values.
            final Playlist.PlayOrder newPlayOrder = getShuffleMode();
            updateShuffleIcon(newPlayOrder);

            final Playlist.RepeatMode newRepeatMode = getRepeatMode();
            updateRepeatIcon(newRepeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio598126.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is selected and merged before syncCacheStatus runs, so the sync
            // sees the merged entries in FILE_CACHE_FILENAME.
            Audio598126.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            Audio598126.this.cacheServiceBound = true;
            Audio598126.this.audioCacheService.switchFile(FILE_CACHE_FILENAME);
			audioCacheService.mergeAndDelete(TEMP_FILENAME);
            syncCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Audio598126.this.cacheServiceBound = false;
            // The connection is gone, so any reference held in activeTask is dropped as well.
            Audio598126.this.activeTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio598126.this.currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
    * Seek bar progress updater
    **/
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; setProgress(-1) is clamped to 0
                    // by ProgressBar, and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Posting through the seek bar runs the next tick on the main thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	@Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Class names of the pages that count as parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598126_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Steps: controls are inflated and wired up, the list is set up, the saved state is restored,
	 * the launch auto-play request is read, and the playlist is built or requested. Service
	 * binding happens later, in onStart, so audioService is still null during all of this.
	 */
	@Override
    public void onCreate(Bundle inInstanceState) {
        super.onCreate(inInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Audio598126_activity_title);

		// Set up player controls
	    final ViewStub musicControlNav = (ViewStub) findViewById(R.id.music_controls);

	    if (musicControlNav != null) {
			musicControlNav.setLayoutResource(R.layout.music_controls);
			musicControlNav.setInflatedId(ViewStub.NO_ID);
			final View controlPanelView = musicControlNav.inflate();

            if (controlPanelView == null) { musicControlNav.setVisibility(View.GONE); }
        }

		// Every button, including prev, next and the two indicators, sends its clicks to onClick,
		// which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

        // Row changes never change the RecyclerView's own size, so it can skip a full re-layout
        // when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

        // True when the track-info dialog was showing or a lookup was still running; here its only
        // effect is the age limit passed to loadPlaylist.
        boolean trackInfoPending;
        if (inInstanceState != null) {
            trackInfoPending = inInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            this.lastBadHtml = inInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) inInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            // These fields let onPrepareDialog fill the info dialog again once the framework
            // restores the managed dialog.
            trackInfoTitle = inInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = inInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = inInstanceState.getString("TrackInfoArtist");
            trackInfoYear = inInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = inInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = inInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = inInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown straight away, before the service connects and
            // refreshPlayerUi runs.
            statusText = inInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = inInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = inInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = inInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // A recreated page has already acted on the launch's auto-play request.
        final Intent intent = getIntent();
        if (intent != null && inInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		// A new page never starts with a pending restore.
		this.restorePending = false;

        // While the manager is not busy, the playlist is built here; when it is busy, its result
        // will arrive as a broadcast to PlaylistManagerReceiver.
        if (!Audio598126_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio598126_track_types,
                R.array.Audio598126_track_files);
            // An expandable playlist is first loaded from the saved file; a PLAYLIST_NOT_LOADED
            // reply makes the receiver start an expansion.
            if (playlistExpandable) {
                needRefresh = true;

                // Maximum age of the saved playlist: one day
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder plTemp = new Playlist.PlaylistBuilder(this);
				// The same name is used in expandPlaylist. matches comparisons with the
				// service may depend on it.
				plTemp.folder = "Audio598126/playlist_0";
                final Playlist.PlaylistBuilder builder = plTemp.fromResources(this, R.array.Audio598126_track_files,
                    R.array.Audio598126_track_titles, R.array.Audio598126_track_descriptions,
                    R.array.Audio598126_track_types);
                // The shuffle and repeat modes come from the saved preferences, and the id is this
                // class's name, the same id expandPlaylist gives its builder.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // audioService is still null at this point, so any auto-play request is left for
                // onServiceConnected to carry out.
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start works out these flags here; a recreated page keeps the values
            // read from the bundle.
            if (inInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio598126_track_types,
                    R.array.Audio598126_track_files);
                needRefresh = playlistExpandable;
            }

            // Brings the refresh spinner back while an expansion that started earlier is still
            // running.
            if (Audio598126_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume buttons control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Apply the theme's default control colors
        applyToolbarColors(Color.WHITE);
    }

	/**
	 * Colours the control bar. With Color.WHITE the active colour is the toolbar theme's text
	 * colour, otherwise it is the given colour; the inactive colour is a blend computed from the
	 * same theme. Play, pause, prev, next, title and both times get the active colour, while the
	 * shuffle and repeat indicators get the inactive one. If the theme attribute resolves to 0,
	 * activeColor keeps its earlier value and inactiveColor equals it.
	 */
	private void applyToolbarColors(int color) {

        if (color == Color.WHITE) {
            int headerTypeTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (headerTypeTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, headerTypeTheme));
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        final int textThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (textThemeId != 0) {
            inactiveColor = ThemeUtils.blendColors(ThemeUtils.resolveTheme(this, textThemeId), activeColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        final ImageView skipToStartImageView = (ImageView) findViewById(R.id.prev);
        if (skipToStartImageView != null) {
            skipToStartImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView skipToNextImageView = (ImageView) findViewById(R.id.next);
        if (skipToNextImageView != null) {
            skipToNextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView endTimeTextView = (TextView) findViewById(R.id.time_total);
        if (endTimeTextView != null) {
            endTimeTextView.setTextColor(activeColor);
        }
    }

	@Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {

        // A white swatch leaves the control bar's background as it is; the title colour is applied
        // either way, and a white title colour means the theme colour is used.
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

	/**
	 * Returns "audio_event": "Audio" lower-cased, then "_event" appended.
	 */
	private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Runs on every start. It reads the player type, binds whichever services are not already
	 * bound or binding, registers any receiver not yet registered, and refreshes the player UI.
	 */
	@Override
    public void onStart() {
        super.onStart();

        // Set our player type to our preferred choice when starting the activity
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {

            this.serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed; the PLAYER_TYPE extra is 0 here, the
            // same as the play intents elsewhere in this page.
            final Intent intent = new Intent("com.solneVex.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            // The cache service is bound without an action, and nothing marks it as binding, so
            // only cacheServiceBound guards this call.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for the playback service's broadcasts
        if (this.audioServiceReceiver == null) {
            // These five actions cover playback state, position, track changes, now-playing text
            // and errors, and all of them are handled by AudioServiceReceiver.
            final IntentFilter audioServiceIntentFilter = new IntentFilter("com.solneVex.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.solneVex.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.solneVex.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.solneVex.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

		// Receiver for the SetRingtoneService's broadcasts
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneReceiverFilter = new IntentFilter("com.solneVex.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.solneVex.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

		// Receiver for the playlist manager's broadcasts
        if (this.playlistReceiver == null) {
            // PLAYLIST_SAVED is in the filter, but PlaylistManagerReceiver takes no action for it.
            final IntentFilter playlistReceiverFilter = new IntentFilter("com.solneVex.Audio598126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.solneVex.Audio598126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.solneVex.Audio598126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.solneVex.Audio598126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.solneVex.Audio598126.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistReceiverFilter);
            }
        }

		// Receiver for the cache service's broadcasts
        if (this.cacheReceiver == null) {
            // Every one of these cache actions leads to a full syncCacheStatus run.
            final IntentFilter cacheReceiverFilter = new IntentFilter("com.solneVex.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.solneVex.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.solneVex.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.solneVex.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.solneVex.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.solneVex.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheReceiverFilter);
        }

        // Before the service connects, this shows whatever state the current audioService value
        // allows, which is the disabled "no track" state when it is null.
        this.refreshPlayerUi();
    }

    /**
     * Receivers are unregistered while the page is stopped, so a manager result that arrived in
     * the meantime was missed. This step acts on the manager's status instead: an EXPANDED status
     * starts a new expansion and a SAVED one reloads the file with a 24 h limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!this.playlistExpandable) {
            return;
        }

        AdManager.refreshAds();
        final PlaylistStatus status = Audio598126_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and playback state each time the page leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.saveListState();
        this.configChanging = false;
    }

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs in this order: save an expandable playlist unless the manager is already saving or
     * expanding, cancel the cache sync, unbind both services, unregister the four receivers, and
     * drop the cached seek bar and title views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it can be expanded
        if ((playlistExpandable) && !Audio598126_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel background syncing task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from audio playback service
        if (this.serviceBound || this.serviceBinding) {
            // unbindService is called only after bindService, pending or connected; unbinding a
            // connection that is not bound throws.
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        // Disconnect broadcast receivers
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

		if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

		if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

		if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // With seekBar set to null, progressUpdater stops reposting itself. With trackTitleView
        // set to null, the next refreshPlayerUi writes the service's title over any status
        // message.
        trackTitleView = null;
        seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A metadata lookup still running is cancelled and its item dropped before the page goes
        // away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save data (called after onPause(), possibly without an onStop())
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every key written here has to match a read in onCreate, which does all the restoring.
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the info dialog is showing; otherwise the key is
        // left out and onCreate's getInt falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Nothing extra is restored here, because onCreate already reads every saved key.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Sets up an empty playlist with folder, modes and id, stores it with the manager, then starts
     * the manager's EXPAND action with the resource array ids and asks it to save afterwards. The
     * PLAYLIST_EXPANDED broadcast later installs the result and hides the spinner shown here.
     */
    private void expandPlaylist() {
    	final Intent intent = new Intent("com.solneVex.Audio598126.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio598126_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio598126/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The playlist is stored with the manager before startService, so it is in place before
        // the EXPAND intent is delivered.
        Audio598126_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solneVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598126_track_files);
        intent.putExtra("com.solneVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598126_track_titles);
        intent.putExtra("com.solneVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598126_track_descriptions);
		intent.putExtra("com.solneVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598126_track_types);
        intent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solneVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Update list and other playlist references
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio598126));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    final boolean servicePlaylistIsCurrent = playlist.matches(audioService.getPlaylist());

                    // Playback starts only if the service is stopped, or paused on a different
                    // playlist. For example, with the service playing another list and
                    // AutoPlayTrack set to 2, nothing is started, yet the index is still cleared.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrent))
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    restorePending = false;
                }
                else if (restorePending) {
                    final boolean servicePlaylistIsCurrent = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrent))
                    {
                        playTrack(0);
                    }
                    restorePending = false;
                }
            }
        }
    }

    // AudioListAdapter.ItemClickListener
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Moves the playlist's current index, then asks the service to play trackIndex with this
	 * page's playlist. When there is no adapter, no item at that index or no service, nothing is
	 * sent; the current index is moved even then.
	 */
	private void playTrack(int trackIndex) {
        if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {

                // The service gets this page's playlist, start index 0 and no auto-start before
                // the play intent, so the TRACK_INDEX extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.solneVex.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);

                // With trackTitleView set to null, refreshPlayerUi takes the service's track title
                // rather than keeping a status message.
                trackTitleView = null;

                // If the connection has gone, binding with the play intent reconnects, and
                // onServiceConnected then refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Get preferences
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(Audio598126.PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Set repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio598126.REPEAT_MODE_PREF, repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value straight away.
                editor.commit();
            }
        }

        if (msg != null)
        {
            if (msg.length() > 0)
            {
                showToast(msg);
            }
        }
    }

    /**
     * Set shuffle mode
     */
    private void setShuffleMode(Playlist.PlayOrder order, String msg) {
        if (playlist != null) {
            playlist.playOrder = order;

            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.playOrder = order;

                if (order == Playlist.PlayOrder.SHUFFLE) {
                    if (playlist != null) {
                        if (!servicePlaylist.sameTracks(playlist))
                        {
                            servicePlaylist.shuffle();
                        }
                    }
                    else {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(order);

        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio598126.PLAYLIST_MODE_PREF, order.name());
                editor.commit();
            }
        }

        if (msg != null)
        {
            if (msg.length() > 0)
            {
                showToast(msg);
            }
        }
    }

    /**
     * Get the current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        // getShuffleMode below follows the same order, with SEQUENTIAL as the last fallback.
        return mode;
    }

    /**
     * Get the current shuffle mode
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder order = loadShufflePref();
        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            }
            else if (audioService != null) {
                order = audioService.getPlayOrder();
            }
            else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Load repeat preference
     */
    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // A missing entry reads as OFF; a stored string that names no constant makes valueOf
            // throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(Audio598126.REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Load shuffle preference
     */
    private Playlist.PlayOrder loadShufflePref() {
        Playlist.PlayOrder mode = null;

        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // A missing entry reads as SEQUENTIAL; a stored string that names no constant makes
            // valueOf throw IllegalArgumentException.
            mode = Playlist.PlayOrder.valueOf(prefs.getString(Audio598126.PLAYLIST_MODE_PREF, Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Restore saved list position
     */
    private void restoreListPosition() {
        // Reads from the activity's own preferences file, the one saveListState writes, with row 0
        // as the default.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Store list state
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Falls back to 0 when no row is completely visible, for example with an empty list or
            // a row taller than the screen.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown on the toolbar with its icon when enabled, and removed
        // otherwise.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner request made
        // before the menu existed is carried out here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater on to the base class's three-argument variant, with false as the
        // last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked entries in the shuffle and repeat
        // sub-menus follow the current modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.PlayOrder shuffleModeToCheck = getShuffleMode();
                // SEQUENTIAL checks the "off" entry and any other order checks the "on" entry.
                int menuItemId = shuffleModeToCheck == Playlist.PlayOrder.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleMenuItem = subMenu.findItem(menuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatModeToCheck = getRepeatMode();
                int menuItemId;
                // Any other mode, OFF included, checks the "off" entry.
                switch (repeatModeToCheck) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                }

                repeatMenuItem = subMenu.findItem(menuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int menuId = item.getItemId();

        switch (menuId) {
        // The shuffle entries leave handled false, so the item is also passed to
        // super.onOptionsItemSelected.
        case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);

                handled = false;
            }
            break;

        case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);

                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            {
                // Without a playlist the repeat entries change nothing and the item goes on to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
            }
            break;

        case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
            }
            break;

        case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
            }
            break;

        case R.id.refresh:
            {
                saveListState();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

        // With a track in the service, the text is the listening_to string with the service's
        // title (the no_track placeholder excluded), followed by a space and the item's uri. For
        // example, title "Song" and uri "a.mp3" give the formatted "Song" text followed by "
        // a.mp3". Otherwise the playlist's current item is described, and the app name is the last
        // fallback.
        case R.id.share:
            {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUri()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = this.describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
            }
            break;

        // Only tells the user there is no current track.
        case R.id.goto_current_track:
            {
                final String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;

        // Sends the service's stop action; without a service the item is still reported as
        // handled.
        case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when a service is bound and holds a playlist that matches this page's, whatever its
     * playback state; the service receiver, the seek bar and prev and next all use it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
            (playlist != null) &&
            playlist.matches(audioService.getPlaylist());
    }

    // AudioListAdapter.ContextMenuListener
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CONTEXT_TRACKINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs phone hardware; hasTelephony also counts a missing TelephonyManager
            // as having it.
            if (contextRingtoneEnabled && this.hasTelephony()) {
                menu.add(MENU_CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (contextNotificationEnabled) {
                menu.add(MENU_CONTEXT_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarmEnabled) {
                menu.add(MENU_CONTEXT_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(MENU_CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Offline copies of downloadable tracks; see onContextItemSelected.
            if (item != null && item.isDownloadable()) {
                menu.add(MENU_CONTEXT_DOWNLOAD_TRACK, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(MENU_CONTEXT_CANCEL_DOWNLOAD_TRACK, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_CONTEXT_PLAY_INTERNAL, position, Menu.NONE, R.string.audio_context_menu_play_download);
                menu.add(MENU_CONTEXT_DELETE_TRACK, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The item id is the row position and the group chooses the action; an id of -1 or an unknown
     * group goes to super. Every known group returns true, even when its checks led to no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
        case MENU_CONTEXT_TRACKINFO:
            {
                // Storing the item before showDialog lets onPrepareDialog find it and start the
                // lookup.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        this.pendingItem = selectedItem;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
            }
            break;

        case MENU_CONTEXT_RINGTONE:
            {
                if( !contextRingtoneEnabled )
                    break;

                // Setting a sound takes two steps: first the system write-settings permission,
                // then storage. When settings can be written, the code goes straight on to the
                // storage step; otherwise the write-settings dialog asks first and
                // onActivityResult resumes.
                if (this.canWriteSettings())
                {
                    requestSavePermission( MENU_CONTEXT_RINGTONE, position );
                }
                else
                {
                    requestWriteSettingsPermission(MENU_CONTEXT_RINGTONE, position);
                }
            }
            break;

        case MENU_CONTEXT_NOTIFICATION:
            {
                if( !contextNotificationEnabled )
                    break;

                if (this.canWriteSettings())
                {
                    requestSavePermission( MENU_CONTEXT_NOTIFICATION, position );
                }
                else
                {
                    requestWriteSettingsPermission(MENU_CONTEXT_NOTIFICATION, position);
                }
            }
            break;

        case MENU_CONTEXT_ALARM:
            {
                if( !contextAlarmEnabled )
                    break;

                if (this.canWriteSettings())
                {
                    requestSavePermission( MENU_CONTEXT_ALARM, position );
                }
                else
                {
                    requestWriteSettingsPermission(MENU_CONTEXT_ALARM, position);
                }
            }
            break;

        case MENU_CONTEXT_SHARE:
            {
                if( !contextShareEnabled )
                    break;

                // Describes the chosen row instead of the playing track, and shows a toast when
                // the row or the playlist is missing.
                Intent sendIntent = null;
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        String description = this.describeTrack(selectedItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else {
                        final String msg = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    final String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    this.startActivity(sendIntent);
                }
            }
            break;

        // Builds a play intent for the row, wraps it in a PendingIntent and hands it to the cache
        // service, which receives it together with the download request. Live or non-downloadable
        // tracks do nothing.
        case MENU_CONTEXT_PLAY_TRACK:
            {
                if (this.playlist == null) {
                    break;
                }

                final AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    if (selectedItem.isDownloadable()) {
                        if (!selectedItem.trackType.isLive()) {
                            // Two separate request codes come from RequestCodes.nextCode, so the play
                            // and load PendingIntents do not replace each other.
                            final int pendingIntentRequestCode = RequestCodes.nextCode();
                            final Playlist currentPlaylist = playlist;
                            PendingIntent pendingIntent = null;

                            final String trackTitle = selectedItem.title;

                            // The intent carries the row index, player type 0, playlist id,
                            // manager prefix, title when there is one, and a PendingIntent for the
                            // manager's load of PLAYLIST_FILENAME.
                            Intent intent = new Intent("com.solneVex.audio.action.PLAY", null, this,
                                AudioService.class);

                            intent.putExtra("com.solneVex.extra.TRACK_INDEX", position);

                            intent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.solneVex.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }

                            intent.putExtra("com.solneVex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio598126_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                intent.putExtra("com.solneVex.extra.TITLE", trackTitle);
                            }

                            // Intent that reloads the playlist before playing
                            Intent loadIntent = Audio598126_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                RequestCodes.nextCode(), loadIntent, 0);
                            intent.putExtra("com.solneVex.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                            pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise the
                                // cache service is started with a DOWNLOAD intent carrying
                                // AUTOPLAY and the pending play intent.
                                if (audioCacheService != null) {
                                    // Queue the download
                                    audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Start the service to download the file, and autoplay once it is downloaded
                                    intent = new Intent("com.solneVex.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solneVex.extra.FROM_URI",
                                        selectedItem.uri);
                                    intent.putExtra("com.solneVex.extra.AUTOPLAY", true);
                                    intent.putExtra("com.solneVex.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    this.startService(intent);
                                }

                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                final String msg = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;

        // Same checks as the play-after-download case, but with no autoplay.
        case MENU_CONTEXT_DOWNLOAD_TRACK:
            {
                if (this.playlist == null) {
                    break;
                }

                final AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    if (selectedItem.isDownloadable()) {
                        if (!selectedItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                // Queue the download
                                audioCacheService.download(selectedItem.uri);
                            }
                            else {
                                // Start the service to download the file
                                final Intent intent = new Intent("com.solneVex.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solneVex.extra.FROM_URI",
                                    selectedItem.uri);
                                intent.putExtra("com.solneVex.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                }
            }
            break;

        case MENU_CONTEXT_CANCEL_DOWNLOAD_TRACK:
            {
                if (this.playlist == null) {
                    break;
                }

                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if (audioCacheService == null) {
                    break;
                }

                final AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;

        // Both play entries go through playTrack.
        case MENU_CONTEXT_PLAY_INTERNAL:
            {
                playTrack(position);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case MENU_CONTEXT_PLAY_EXTERNAL:
            {
                playTrack(position);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
            break;

        // Acts only when the row is the current track of the service's playlist and that playlist
        // matches ours; the service then gets its pause action.
        case MENU_CONTEXT_CONTINUE:
            {
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

        // Same condition as CONTINUE, but sends the stop action.
        case MENU_CONTEXT_JUMP_TO:
            {
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

        // For the current track the playback is moved back to 0. The row's cache size is reset to
        // 0 whenever the cache service is bound, and the list is redrawn if anything changed.
        case MENU_CONTEXT_RESUME:
            {
                if (audioService != null && this.playlist != null) {
                    boolean rowsChanged = false;
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        }

                        rowsChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);

                        rowsChanged = true;
                    }

                    if (rowsChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

        // Deletes the row's cached file directly or through a DELETE intent to the cache service.
        case MENU_CONTEXT_DELETE_TRACK:
            {
                if (this.playlist == null) {
                    break;
                }

                final AudioItem selectedItem = this.playlist.getItem(position);
                if (selectedItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    }
                    else {
                        final Intent intent = new Intent("com.solneVex.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solneVex.extra.FROM_URI", selectedItem.uri);
                        this.startService(intent);
					}
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending action, then makes sure storage writing is allowed. If it is already
     * granted, the sound is set at once and the pending values are cleared. Otherwise the request
     * goes through a rationale dialog or straight to the system, and onRequestPermissionsResult
     * finishes it.
     */
    private void requestSavePermission( int type, int position )
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code; Cancel or any other button
                // clears the pending action.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio598126.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // type doubles as the request code, so onRequestPermissionsResult can map it back
                // to a ringtone, alarm or notification.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Types other than the three sound groups do nothing here but still clear the pending
            // values.
            switch( type )
            {
            default:
                break;

            case MENU_CONTEXT_RINGTONE:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_CONTEXT_ALARM:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;

            case MENU_CONTEXT_NOTIFICATION:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog( String msg, DialogInterface.OnClickListener okCb,
                                       DialogInterface.OnCancelListener cancelCb )
    {
        // OK and Cancel share one click listener that tells them apart by which; a back press or a
        // tap outside goes to cancelCb.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okCb).setNegativeButton(android.R.string.cancel, okCb).setOnCancelListener(cancelCb).create().show();
    }

    /**
     * Sets the recorded row's sound only when the first result is a grant. An empty result array
     * does nothing, and the pending values are cleared in every case, including requests passed on
     * to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch( requestCode )
        {
        case MENU_CONTEXT_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case MENU_CONTEXT_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        case MENU_CONTEXT_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system screen for changing settings on "package:com.solneVex"; the pending
     * values are kept so onActivityResult can carry on after that round trip.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.solneVex"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 this permission is not granted at runtime, so settings count as writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called once a lookup has finished; it forgets the lookup at once and does the UI work
     * through the handler on the main thread. Without stream info, or with the StreamInfo.empty()
     * instance, only the title is shown and the stream section stays hidden.
     */
    void showTrackInfo(final AudioItem metadataItem, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_INFO);

                    final String newLine = System.getProperty("line.separator");
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        trackInfoTitle = metadataItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A stream description goes after the title with a blank line in between.
                        if (streamInfo.getDescription().length() > 0) {
                            trackInfoTitle = metadataItem.title + newLine + newLine +
                                streamInfo.getDescription();
                        }
                        else {
                            trackInfoTitle = metadataItem.title;
                        }

                        // A non-zero online value selects the online status. The stream section
                        // has five lines joined by the line separator: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        int descriptionResId = streamInfo.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast =
                            getString(descriptionResId) + newLine +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Files and streams both leave artist, album and year empty, so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = metadataItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The first showDialog calls onCreateDialog; every call then runs
                    // onPrepareDialog, which fills the view from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewBadHtml(metadataItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri such as "a.mp3" gives true.
     */
    private boolean hasNewBadHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Forgets the finished lookup, as showTrackInfo does first
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Nothing to do here: onPrepareDialog fills trackInfoView when dialog 2 is shown
     */
    void updateTrackInfoViews() {
    }

    /**
     * A new dialog 2 opens at the top
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Managed dialogs are created once per id and reused. The info dialog clears showingTrackInfo
     * on OK or cancel, and the progress dialog's cancel stops a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;

            case DIALOG_GET_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, a cancel only dismisses the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog create a fresh one.
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
            break;

            default:
                dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown when its string is
     * non-empty and hidden otherwise, and the title falls back to track_has_no_title. For the
     * progress dialog, each showing starts a lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll happens after layout; ScrollView clamps
                                // scrollTo to its content, which has no height yet before layout.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GET_INFO) {
            // With no item, no lookup can start and a toast runnable is posted instead.
            final AudioItem extractedItem = this.pendingItem;
            if (extractedItem != null) {
                // A live stream is looked up with LiveStreamTask unless its uri equals
                // lastBadHtml, in which case the info is shown straight away with empty stream
                // data.
                if (extractedItem.trackType.isLive()) {
                    // Live stream, get metadata
                    if (this.hasNewBadHtml(extractedItem.uri)) {
                        this.pendingItem = extractedItem;
                        final LiveStreamTask.AudioLoadListener listener = new Audio598126TrackLoadListener(this, extractedItem);

                        final LiveStreamTask fetchTask = new LiveStreamTask(listener);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[] {extractedItem.uri});
                        return;
                    }

                    this.showTrackInfo(extractedItem, StreamInfo.empty());
                    return;
                }

                // Get metadata on file
                this.pendingItem = extractedItem;
                final InfoCallback listener = new Audio598126TrackInfoCallback(this, extractedItem);

                // A packaged asset is read through a file descriptor from getAssets().openFd. An
                // IOException clears the pending lookup and posts Audio598126TrackInfoRunnable in
                // its place.
                if (extractedItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        // Need the folder for assets
                        String filePath = extractedItem.uri;
                        // Assets sit under the playlist's folder, so for example folder "audio"
                        // and uri "a.mp3" open "audio/a.mp3". With no folder, the uri is used as
                        // it is.
                        // The page's folder while an expandable playlist is still loading.
                        final String folderName = (playlist != null) ? playlist.folder : "Audio598126/playlist_0";
                        if ((folderName != null) && !"".equals(folderName)) {
                            filePath = folderName + "/" + filePath;
                        }

                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio598126TrackInfoRunnable(this, extractedItem));
                        }
                        return;
                    }
                }

                // Any other file is read from its uri by StreamMetadataTask.
                final StreamMetadataTask fileTask = new StreamMetadataTask(listener);
                pendingTask = fileTask;
                fileTask.execute(new String[] {extractedItem.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Audio598126ToastRunnable(this));
            }
        }
    }

    /**
     * On return from the write-settings screen, a pending sound action goes on to the
     * storage-permission step if settings are now writable, and is dropped otherwise; every result
     * is then passed to super.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent dataIntent )
    {
        if( requestCode == REQUEST_WRITE_SETTINGS )
        {
            if (canWriteSettings())
            {
                if( (pendingRequestCode != -1) && (pendingTrackIndex != -1) )
                {
                    requestSavePermission(pendingRequestCode, pendingTrackIndex );
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, dataIntent );
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as having no phone, so a missing
     * manager counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The request is handed to SetRingtoneService with the item, the playlist folder and the type,
     * but only after several checks pass. External storage must be mounted, the playlist present
     * and the row valid, the track not live, and, for a ringtone, the device must have a phone.
     * Each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.trackType.isLive()) {
                        final String typeString = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solneVex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solneVex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.solneVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
				String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final String typeString = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws, and the callers
     * in this page pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeString;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            typeString = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeString = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeString = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeString;
    }

    private static boolean isExternalStorageMounted() {
        final String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private String describeTrack(AudioItem item) {
        String trackName = "";

        if( item != null )
        {
            String title = item.title;
            if( (title != null) && (title.length() > 0) )
            {
                final String album = item.album;
                final String artist = item.artist;
                final String copyright = item.copyright;

                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasCopyright = ((copyright != null) && (copyright.length() > 0));

                if( hasAlbum || hasArtist || hasCopyright ) {
                    title += " (";

                    if( hasAlbum ) {
                        title += album;
                        if( hasArtist ) {
                            title += ", " + artist;
                        }
                        if( hasCopyright ) {
                            title += ", " + copyright;
                        }
                    }
                    else if( hasArtist ) {
                        title += artist;
                        if( hasCopyright ) {
                            title += ", " + copyright;
                        }
                    } else if( hasCopyright ) {
                        title += copyright;
                    }

                    title += ")";
                }

                if( item.hasUri() ) {
                    // The title is non-empty here, so the uri always follows a space.
                    if( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackName = title;
            }
            else if( (item.uri != null) && (item.uri.length() > 0) )
            {
                trackName = item.uri;
            }
        }

        String description = getString(R.string.listening_to, trackName);

        return description;
    }

    /**
     * Play hands the playlist to the service and plays its current index. Pause and stop send the
     * matching service actions, and the two indicators cycle their modes with a toast.
     */
    @Override
	public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is requested.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solneVex.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // While the service holds this playlist it moves to the previous track itself;
                // otherwise only the playlist's own index moves back and the list is redrawn, with
                // nothing played.
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
					else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as prev: the service skips ahead, or the playlist advances with
                // reason MANUAL.
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
					else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                final Playlist.PlayOrder newPlayOrder = getShuffleMode();

				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
				if (newPlayOrder == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            }
            else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode newRepeatMode = getRepeatMode();
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
				// again.
				switch (newRepeatMode) {
                case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Shows the spinner as the refresh item's action view; without the item yet, the request is
     * recorded for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

	/**
	 * Looks the seek bar up again each time and does nothing without one. While the service holds
	 * this playlist, it enables seeking, sets max, position, times and title, starts
	 * progressUpdater when playing and installs the seek listener. Otherwise it resets everything
	 * to the "no track" state.
	 */
	private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int endSeekPosition = audioService.getDuration();
                    seekBar.setMax(endSeekPosition);

                    // Don't use track title if there is a status message (except for no track)
                    if ((trackTitleView == null)  ||
					    (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        final String playerTitle = audioService.getTrackTitle();
                        setTrackTitle(playerTitle);
                    }

                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
					else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    endSeekPosition = audioService.getDuration();
                    if (endSeekPosition != -1) {
                        setTotalTime(TimeFormatter.format(endSeekPosition));
                    }
					else {
                        setTotalTime("0:00");
                    }

                    // The updater starts only while playing; a Playing broadcast calls this method
                    // again, which restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio598126.this.progressUpdater, 1000L);
                    }
                }
				else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. Only drags by the user seek, and only while the service
                // still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with maxAgeMillis as the age limit; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.solneVex.Audio598126.PlaylistManager.action.LOAD", null,
            this, Audio598126_PlaylistManager.class);
        intent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solneVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.solneVex.Audio598126.PlaylistManager.action.SAVE", null, this,
            Audio598126_PlaylistManager.class);
        intent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is stored with the manager before the SAVE intent is started.
        Audio598126_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
    * Shows the pause button while the current playlist is playing, the play button otherwise
    */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isPlayingCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (Audio598126.this.playButton != null) {
            if (isPlayingCurrentPlaylist) {
                Audio598126.this.playButton.setVisibility(View.GONE);
            } else {
                Audio598126.this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                Audio598126.this.pauseButton.setVisibility(View.VISIBLE);
            }
			else {
                Audio598126.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
    * Updates the track shuffle setting
    */
	private void updateShuffleIcon(Playlist.PlayOrder newPlayOrder) {
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (newPlayOrder) {
            case SHUFFLE:
                indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

	/**
    * Updates the track repeat setting
    */
	private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            switch (newRepeatMode) {
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

	/**
    * Shows a Toast message
    */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
    * Total play time display
    **/
    private void setTotalTime(String timeText) {
        totalTimeView = (totalTimeView != null) ? totalTimeView : (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    /**
    * Elapsed player time display
    */
	private void setCurrentTime(String timeText) {
        currentTimeView = (currentTimeView != null) ? currentTimeView : (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

	/**
    * Track title display
    */
    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view is found.
        this.statusText = title;
        trackTitleView = (trackTitleView != null) ? trackTitleView : (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

	/**
    * Stops blinking the elapsed time and leaves it visible
    **/
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
    * Starts blinking the elapsed time
    */
    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
    * Hands a newly loaded playlist to the audio service, keeping the track it is playing
    */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetIdentity();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if ((servicePosition == -1) || !AudioItem.isSameTrack(
                        servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
                    {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            servicePosition = newPlaylist.indexOf(serviceItem);
                            if (servicePosition == -1)
                            {
                                servicePosition = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            servicePosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(servicePosition))
                    {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }

                // The new list takes the service's playback state whenever the service had a
                // playlist, before being handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
    * Replaces a running cache sync with a new one
    */
    private void syncCacheStatus() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.solneVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solneVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * LOADED and EXPANDED both install the manager's playlist with the stored modes, update the
	 * service and the list, and redraw the icons. LOADED also saves the list, refreshes the player
	 * UI and restarts the blink for a paused service, while EXPANDED hides the spinner. NOT_LOADED
	 * starts an expansion, and ERROR hides the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.solneVex.Audio598126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean internetPlaylistChanged = false;
                // Worked out before the playlist is replaced, so matches compares the service with
                // the old list.
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        internetPlaylistChanged = true;
                    }
                    else if (audioService.getPlaylist().matches(playlist))
                    {
                        // The service is playing the current playlist
                        internetPlaylistChanged = true;
                    }
                }

                final Playlist.RepeatMode newRepeatMode = getRepeatMode();
                final Playlist.PlayOrder newPlayOrder = getShuffleMode();
                final Playlist internetPlaylist = Audio598126_PlaylistManager.getCurrentPlaylist();
                if (internetPlaylist != null)
                {
                    playlist = internetPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playOrder = newPlayOrder;

                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // Update the service's playlist
                    if (internetPlaylistChanged)
                    {
                        // internetPlaylistChanged can only be true with a service present, so
                        // audioService is not null here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                startTimeBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.solneVex.Audio598126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.solneVex.Audio598126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean internetPlaylistChanged = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        internetPlaylistChanged = true;
                    }
                    else if (audioService.getPlaylist().matches(playlist))
                    {
                        // The service is playing the current playlist
                        internetPlaylistChanged = true;
                    }
                }

                final Playlist.RepeatMode newRepeatMode = getRepeatMode();
                final Playlist.PlayOrder newPlayOrder = getShuffleMode();
                final Playlist internetPlaylist = Audio598126_PlaylistManager.getCurrentPlaylist();
                if (internetPlaylist != null)
                {
                    playlist = internetPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playOrder = newPlayOrder;

                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the service's playlist
                    if (internetPlaylistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.solneVex.Audio598126.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.solneVex.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every cache broadcast restarts the full sync; syncCacheStatus cancels the previous
            // run, so a burst of broadcasts does not pile up tasks.
            syncCacheStatus();
        }
    }

    /**
     * A receiver for the Playback Service's broadcasts
     **/
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this page's playlist.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.solneVex.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.solneVex.extra.STATE");
                intent.getIntExtra("com.solneVex.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                case Playing:
                    {
                        // (Re-)write the listener for the seek bar/progress indicator
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                    }
                    break;

                case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startTimeBlink();
                    }
                    break;

                case Stopped:
                    {
                        // onStop may have cleared seekBar, so it is looked up again before the
                        // reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // Any title other than the no_track placeholder is blanked once playback
                        // stops.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // The pause button shows while the track is preparing.
                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn so their play-state indicators follow the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solneVex.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.solneVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.solneVex.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a non-placeholder
                // status is blanked instead of being replaced.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.solneVex.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.solneVex.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the player and the cache settings
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCacheStatus before execute.
         */
        Audio598126 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Set whenever an entry is changed, so the list is redrawn only when there is
            // something new to show.
            boolean isDirty = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // The two cache settings are read once for the whole pass.
                boolean keepAll = CacheSettings.isKeepFiles();
                boolean restartQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service's playlist matches the page's, its current item is the one
                    // marked as playing; otherwise AudioItem.empty() takes its place.
                    final boolean isCurrentPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylistActive
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        final String fromUri = item.uri;
                        final boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.hasEntry(fromUri))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // A kept entry stays kept only when keepAll is on and its file exists;
                            // with keepAll off, every kept entry has its keep flag cleared.
                            if (cacheItem.keep) // keep flag set
                            {
                                boolean exists = false;
                                if (keepAll)
                                {
                                    if ((activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        final File file = new File(filePath);
                                        if (file.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                }

                                if (!exists)
                                {
                                    activity.audioCacheService.setKeep(fromUri, false);
                                    isDirty = true;
                                }
                            }
                            else // keep flag not set
                            {
                                // A downloaded but unkept entry becomes kept when keepAll is on
                                // and its file exists; otherwise its status is reset to NONE.
                                // Either way the row changed.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (keepAll)
                                    {
                                        if ((activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0))
                                        {
                                            final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            final File file = new File(filePath);
                                            if (file.exists())
                                            {
                                                exists = true;
                                            }
                                        }
                                    }

                                    if (exists)
                                    {
                                        // Set the keep flag
                                        activity.audioCacheService.setKeep(fromUri, true);
                                    }
                                    else
                                    {
                                        // Remove the item from the cache
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }

                            // A QUEUED entry is downloaded again when auto-download is on,
                            // provided the track is downloadable and not live.
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            if (restartQueued && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable())
                                {
                                    if (!item.trackType.isLive())
                                    {
                                        // Just re-download it
										activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                if (!isCurrentPlaylistActive || !isCurrentItem)
                                {
                                    // Activate 'Stopped'
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused, and is left as it is in any other state.
                        if (isCurrentPlaylistActive && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    // Activate 'Streaming'
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    // Activate 'Playing'
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }

                                isDirty = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                // Activate 'Paused'
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                isDirty = true;
                            }
                        }
                    }
                }
                else
                {
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        final String fromUri = item.uri;
                        if (activity.audioCacheService.hasEntry(fromUri))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.keep) // keep flag set
                            {
                                boolean exists = false;
                                if (keepAll)
                                {
                                    if ((activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        final File file = new File(filePath);
                                        if (file.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                }

                                if (!exists)
                                {
                                    activity.audioCacheService.setKeep(fromUri, false);
                                    isDirty = true;
                                }
                            }
                            else // keep flag not set
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (keepAll)
                                    {
                                        if ((activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0))
                                        {
                                            final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            final File file = new File(filePath);
                                            if (file.exists())
                                            {
                                                exists = true;
                                            }
                                        }
                                    }

                                    if (exists)
                                    {
                                        // Set the keep flag
                                        activity.audioCacheService.setKeep(fromUri, true);
                                    }
                                    else
                                    {
                                        // Remove the item from the cache
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(isDirty);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            final Boolean isDirty = (Boolean) result;

            // A cancelled run, or one with nothing changed, leaves the list as it is.
            if (!isCancelled() && isDirty && (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
