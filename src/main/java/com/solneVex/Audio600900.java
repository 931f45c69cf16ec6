/*
 * Runs an audio playlist screen. It gets a playlist, shows it in a RecyclerView, sends playback
 * commands to a bound AudioService and tracks downloads through a bound AudioCacheService. onStart
 * binds both services and registers four local broadcast receivers, and onStop undoes each of
 * those steps, so any code that uses player or cacheService must allow for null.
 * Audio600900_PlaylistManager loads, expands and saves the playlist in the background, reports by
 * broadcast and passes the list through its static current playlist. Playback status comes back as
 * broadcasts that drive the seek bar, title and buttons, and CacheSyncTask brings each track's
 * cache state up to date off the main thread.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.solneVex.Playlist.PlayOrder;
import com.solneVex.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, row-click listener and row context-menu listener, so
 * refreshPlaylistView passes this same object to the adapter three times.
 */
public class Audio600900 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enableFlag = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it whether the parent screen
	 * tagged "material" can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch is not white; it then becomes the
	 * background of the controls layout.
	 */
	private int toolbarColor;
	/* Current status text */
	private String statusText;

	/* The audio service that drives the media player */
	private AudioService player;

	/* Broadcast receiver to receive status updates from the audio service */
	private AudioServiceReceiver audioReceiver;

	/* Audio cache service */
	private boolean cacheBound;
	/**
	 * Assigned when the cache connection is established and not cleared on disconnect or unbind,
	 * so callers test this reference rather than cacheBound.
	 */
	private AudioCacheService cacheService;

	/* Broadcast receiver to receive status updates from the ringtones service */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each receiver field is null while its receiver is unregistered. onStart creates and
	 * registers only the null ones, and onStop unregisters and clears them, so a second onStart
	 * never registers a receiver twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * At most one sync task is kept here: syncCacheStatus cancels the previous task before it
	 * starts a new one, and onStop cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;

	/* Reusable view for the Track Info dialog */
	private View trackInfoView;
	/* Position of scrollview in Track Info dialog */
	int trackInfoScrollY;
	/**
	 * Text for the Track Info dialog (id 2). setTrackInfo fills it, onSaveInstanceState and
	 * onCreate carry it across recreation, and onPrepareDialog reads it. A null or empty field
	 * hides that section's heading, line and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose metadata is being fetched for the progress dialog (id 3). It is saved as a
	 * Parcelable so a recreated page can resume the lookup, and it is cleared when results arrive
	 * or the dialog is cancelled.
	 */
	AudioItem pendingItem;
	/* Task for track metadata retrieval */
	MetadataTask infoTask;
	/**
	 * Compared by isNewHtml: a live item whose uri equals this value skips the network lookup.
	 * volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list must be expanded by the playlist manager. Such a list is
	 * then loaded or expanded in the background and saved on stop, instead of being built directly
	 * from the resource arrays.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh item. While it is null,
	 * startRefreshSpinner records the request in startProgressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Saved across recreation, so a spinner requested before the menu existed still starts once
	 * onCreateOptionsMenu runs.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh entry in the options menu. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. The OK button or a cancel clears it. onCreate reads the saved
	 * value to choose the max age for loadPlaylist.
	 */
	boolean showingTrackInfo;

	/* From playlist manager */
	private Playlist playlist;
	private ActiveTask cacheClient;

	/* UI elements */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/* App name resource */
	int appNameRes = -1;
	/* Context menu related variables */
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which context-menu action (1 ringtone, 2
	 * notification, 3 alarm) and which row are waiting for a permission decision. -1 in both means
	 * nothing is pending; every decline, cancel or permission result resets both.
	 */
	private int pendingTrackIndex = -1;

	/* The player we last connected to */
	private PlayerType playerType = PlayerType.STREAM;

	/* Toast reused when updating playback mode button click texts */
	private Toast toast = null;

	/* Control colors */
	private int accentColor = -536870913;
	/**
	 * Both colors start at the same fixed value until applyToolbarColors replaces them. The accent
	 * marks active controls and modes that are on; the normal color marks mode indicators that are
	 * off.
	 */
	private int normalColor = -536870913;

	/**
	 * bindingInProgress covers the gap between bindService and onServiceConnected. onStart
	 * therefore does not bind a second time, and onStop still unbinds a connection that has not
	 * reported yet.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	/* Context and options menu switches */
	private boolean showRingtoneMenu = true;
	/**
	 * Each of these flags is true in this class. They decide which entries the row context menu
	 * and the options menu show, and onContextItemSelected checks them again before acting.
	 */
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareIcon = true;

	/* Toggles the current time view when blinking */
	private boolean blinkVisible = false;
	/* Handler for delayed UI actions */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is used
	 * and reset by whichever of onServiceConnected or refreshPlaylistView first has both a
	 * playlist and a player.
	 */
	private int autoPlayIndex = -1;

	/* Service connection for audio service */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs on the main thread once bindService succeeds. It adopts the service, redraws the
		// controls and links the playlists, then carries out any pending autoplay.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the service returns a LocalBinder. get() on serviceReference can
			// yield null, which is why the code below checks player again.
			player = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;

			// Redraws the seek bar, times, title and buttons from the newly connected player
			// before the playlists are linked.
			updateSeekBar();
			stopProgressUpdates();
			// If this page's track is paused, the blinker that updateSeekBar may have started is
			// stopped.
			if (player != null && isPlayingThisPlaylist() && player.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlinker();
			}

			// If we have a playlist, connect it to the player
			if (playlist != null && player != null) {
				// When the service already holds a non-empty list that matches this page's list,
				// the page adopts the service's instance, so both share one object and one current
				// index. A non-matching list left by another page is not touched. An empty or
				// missing list is replaced by this page's list.
				Playlist playerList = player.getPlaylist();
				if (playerList != null && playerList.size() != 0) {
					if (playlist.matches(playerList)) {
						playlist = playerList;
						player.startIndex = 0;
						player.setAutoStart(syncCacheStatus());
						syncCacheStatus();
						AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerList);
						}
					}
				} else {
					player.setPlaylist(playlist);
					player.startIndex = 0;
					player.setAutoStart(syncCacheStatus());
				}
				syncCacheStatus();

				// Handle autoplay accordingly
				if (autoPlayIndex >= 0) {
					// An explicit autoplay index takes precedence over autoPlayPending. Both are
					// cleared here so the request runs only once.
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The shuffle and repeat icons may have been drawn before the service was known, so
			// they are recomputed now.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/* Service connection for audio cache service */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Runs once the cache service is bound. It calls switchFile with audio_cache.dat and then
		// mergeAndDelete with this page's Audio600900_cache.dat, and only then syncs, so the sync
		// sees the cache after both calls.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio600900_cache.dat");
			syncCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag and cacheClient are cleared; cacheService keeps its reference. A
			// resync follows so the rows reflect the lost service.
			cacheBound = false;
			cacheClient = null;
			syncCacheStatus();
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible, using blinkVisible to remember
	 * the next state. BlinkController decides when runs happen.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/* Updates the seek position once a second while playing */
	private Runnable progressUpdater = new Runnable() {
		// Posts itself again one second later only while the player reports playing, so the loop
		// ends by itself on pause or stop. A position of -1 means no position is known and shows
		// 0:00. Once onStop has nulled seekBar, the loop is not posted again.
		@Override
		public final void run() {
			if (player != null) {
				if (seekBar != null) {
					int currentPosition = player.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (player.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				stopProgressUpdates();
			}
		}
	};

	/**
	 * Reachability of the parent screen is decided by the shared ParentChecker for the "material"
	 * tag.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio600900_activity_title);
	}

	/**
	 * Called by AndromoActivity to supply the layout; audio_main must contain the recycler and the
	 * music_controls stub used in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the views and restores saved state before deciding how the playlist is obtained. The
	 * order matters because the max age passed to loadPlaylist depends on the restored dialog
	 * flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio600900_activity_title);

		// The stub is replaced by the music_controls layout; View.NO_ID lets the inflated root
		// keep the id given in its own layout. A null result hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View controlsView = musicControls.inflate();
			if (controlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayButtons toggles them often. The
		// other buttons only need this activity as their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// audio_main is expected to contain the recycler, and it is used without a null check.
		// setHasFixedSize tells RecyclerView that changes to the items do not resize it.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean wasShowingTrackInfo;
		// A pending metadata lookup counts as showing track info, so the playlist is then loaded
		// with a max age of 0 below.
		if (savedInstanceState != null) {
			// Metadata retrieval state
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// pendingItem reopens the lookup when onPrepareDialog runs for dialog 3 again after
			// recreation.
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is shown at once, so the title does not fall back to a default
			// before the service reports.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			wasShowingTrackInfo = false;
		}

		// Check for playlist item to start on
		// A recreated page has already acted on the launch's autoplay request.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The default -1 leaves autoplay off.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load the stored playlist if there is one
		if (!Audio600900_PlaylistManager.isLoadingOrExpanding(this)) {
			// No stored playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio600900_track_types, R.array.Audio600900_track_files);
			// This block runs only when the playlist manager is neither loading nor expanding. An
			// expandable list is requested from the saved JSON file. Any other list is built
			// synchronously here from the parallel resource arrays of files, titles, descriptions
			// and types.
			if (playlistExpandable) {
				// Get the expanded playlist and save it
				needRefreshAction = true;
				// With no Track Info dialog shown or pending, the saved file is accepted if it is
				// younger than 86,400,000 ms, which is 24 hours; otherwise 0 is passed as the max
				// age.
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
			} else {
				// expandPlaylist uses the same folder and id, the class name, so lists built
				// either way carry matching values.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Audio600900/playlist_3";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Audio600900_track_files,
						R.array.Audio600900_track_titles,
						R.array.Audio600900_track_descriptions,
						R.array.Audio600900_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Play order and repeat mode come from the stored preferences first; see
				// getPlaylistMode and getRepeatMode.
				resourceBuilder.playOrder = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy, so the page waits for its broadcast. Only a fresh launch
			// recomputes the expandable flags; a recreated page keeps the restored ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio600900_track_types, R.array.Audio600900_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown while an expansion is running; if the menu is not built yet, it
			// is queued through startProgressPending.
			if (Audio600900_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The default display's rotation is recorded once at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// White is the signal to take the accent color from the toolbar theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * White means "use the theme": the accent becomes the toolbar theme's text color, and if there
	 * is no theme the previous accent stays. Any other color becomes the accent directly. The
	 * normal color blends the theme with the accent when a toolbar theme exists, and otherwise
	 * equals the accent.
	 */
	private void applyToolbarColors(int color) {
		if (color == Color.WHITE) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
			}
		} else {
			accentColor = color;
		}

		normalColor = accentColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			normalColor = ThemeUtils.blendColors(ThemeUtils.resolveTheme(this, themeResId), accentColor);
		}

		// Play, pause, prev, next, the title and both times are tinted with the accent color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// The mode indicators start with the normal color. updateShuffleIcon and updateRepeatIcon
		// switch them to the accent while a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * A non-white swatch becomes the controls' background. The content color then recolors the
	 * controls, where white again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int contentColor) {
		if (color != Color.WHITE) {
			toolbarColor = color;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(contentColor);
	}

	/* Event name for analytics */
	private static String eventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers the receivers, then calls updateSeekBar, which shows the
	 * no-track state until onServiceConnected supplies the player.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get current player type
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			// The START action and player type 0 travel in the bind intent. BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.solneVex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound becomes true only in onServiceConnected, so this test can pass again while a
		// bind is still pending.
		if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Status from the audio service arrives through these local broadcasts;
		// AudioServiceReceiver ignores them unless the service plays this page's list.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneVex.broadcast.STATE_CHANGED");
			filter.addAction("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solneVex.broadcast.POSITION_CHANGED");
			filter.addAction("com.solneVex.broadcast.TRACK_CHANGED");
			filter.addAction("com.solneVex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneVex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solneVex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solneVex.Audio600900.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneVex.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solneVex.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solneVex.AudioCache.broadcast.DELETED");
			filter.addAction("com.solneVex.AudioCache.broadcast.LOADED");
			filter.addAction("com.solneVex.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solneVex.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * On return from a stop, an expandable playlist follows the manager's stored status. EXPANDED
	 * runs the expansion again, SAVED reloads the saved file with the 24-hour max age, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio600900_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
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
	 * Stores the first fully visible row, so refreshPlaylistView can scroll back to it later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
	 * everything onStart set up.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio600900_PlaylistManager.isSavingOrExpanding(this)) {
			// Passes the current list to the manager for writing to Audio600900_playlist.json.
			savePlaylist();
		}

		// Stop the cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the audio player service
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister broadcast receivers
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these views makes the next setTrackTitle and updateSeekBar look them up again.
		// With seekBar null, progressUpdater stops at its next run.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Cancels a running metadata task, since AsyncTask skips onPostExecute after cancel, and drops
	 * the player reference before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		// Stop the metadata retrieval task if running
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		player = null;

		super.onDestroy();
	}

	/**
	 * Marks that a configuration change is retaining the instance; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The key strings must match exactly on both sides,
	 * including LastBad7Html.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing, so a reopened dialog
		// returns to the same spot.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Gives the manager a playlist with only folder, modes and id set, plus the resource array ids
	 * from which it builds and expands the tracks, saving to Audio600900_playlist.json afterwards.
	 * The outcome arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		// Launch the PlaylistManager service to expand the playlist info.
		Intent intent = new Intent("com.solneVex.Audio600900.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600900_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio600900/playlist_3";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The manager's static current playlist must be set before startService, because the
		// service reads it while handling EXPAND.
		Audio600900_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.solneVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600900_track_files);
		intent.putExtra("com.solneVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600900_track_titles);
		intent.putExtra("com.solneVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600900_track_descriptions);
		intent.putExtra("com.solneVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600900_track_types);
		intent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", "Audio600900_playlist.json");
		intent.putExtra("com.solneVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600900));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// An autoplay request starts a track only if the player is stopped, or paused on a
		// different list, so playback of this list that is already running or paused is not
		// restarted. Once a playlist and player exist, the request is dropped either way; until
		// then it waits.
		if (playlist != null && player != null) {
			// If we saved an auto play track index, use it
			if (autoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.matches(player.getPlaylist());
				if (player.isStopped() || (player.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.matches(player.getPlaylist());
				if (player.isStopped() || (player.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/* Play a selected audio item */
	@Override
	public final void onItemClicked(int index) {
		// A negative index, such as RecyclerView's NO_POSITION, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		eventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the index as current, then, if the adapter has an item there and a player exists,
	 * gives the playlist to the service and sends a play intent carrying the index.
	 */
	private void playTrack(int index) {
		// Change the selected track in the audio list
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Start the player with the selected track
		AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
		// The adapter is null before the first refreshPlaylistView, which makes the call a no-op
		// apart from setting the current index.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && player != null) {
			player.setPlaylist(playlist);
			player.startIndex = 0;
			player.setAutoStart(false);
			Intent audioIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
			audioIntent.putExtra("com.solneVex.extra.TRACK_INDEX", index);
			startService(audioIntent);
			// Clearing titleView makes updateSeekBar replace the title with the new track's title.
			titleView = null;
			// If the service is not bound, the play intent doubles as the bind intent.
			// updateSeekBar is then left to onServiceConnected.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * The mode preferences live in the file named com.solneVex.AudioActivity, apart from this
	 * activity's own preferences, which hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solneVex.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the page's playlist, updates the icon, stores the
	 * mode under REPEAT_MODE with a synchronous commit, and shows modeText as a toast when it is
	 * non-empty. Menu callers pass null, so they get no toast.
	 */
	private void applyRepeatMode(RepeatMode newRepeatMode, String modeText) {
		if (player != null) {
			player.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIcon(newRepeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (modeText != null && modeText.length() > 0) {
			showToast(modeText);
		}
	}

	/**
	 * Sets the order on the page's list and on the service's list. Switching to SHUFFLE reshuffles
	 * the page's list.
	 */
	private void applyPlaylistMode(PlayOrder newPlaylistMode, String modeText) {
		if (playlist != null) {
			playlist.playOrder = newPlaylistMode;
			if (newPlaylistMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = player != null ? player.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.playOrder = newPlaylistMode;
			// The service's list is shuffled only when sameTracks reports that it differs from the
			// page's list, so a list shared by both is not shuffled twice.
			if (newPlaylistMode == PlayOrder.SHUFFLE && (playlist == null || !serviceList.sameTracks(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(newPlaylistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
				editor.commit();
			}
		}

		if (modeText != null && modeText.length() > 0) {
			showToast(modeText);
		}
	}

	/**
	 * The stored preference wins. loadRepeatModePref defaults to OFF and returns null only when
	 * getPrefs is null, so the playlist, player and OFF fallbacks apply only in that case.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (player != null) {
				mode = player.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private PlayOrder getPlaylistMode() {
		PlayOrder mode = loadPlaylistModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playOrder;
			} else if (player != null) {
				mode = player.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
	 * constant; the same holds for PLAYLIST_MODE below.
	 */
	private RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	private PlayOrder loadPlaylistModePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads listIndex from this activity's own preferences; 0 is used when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the scroll row, and the playlist's playback state and current index when a playlist
	 * exists, with a synchronous commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// For example, when one tall row fills the screen, no row is completely visible and 0
			// is stored.
			if (firstVisible == RecyclerView.NO_POSITION) { // No item currently completely visible
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share action stays only when showShareIcon is set. The refresh item stays only when
	 * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareIcon) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument overload belongs to AndromoActivity; the false argument is passed to
		// it as is.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entry that matches the current modes is checked. Any
	 * order other than SEQUENTIAL checks shuffle on, and any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				PlayOrder mode = getPlaylistMode();
				MenuItem item = shuffleMenu.findItem(mode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here. The shuffle entries, repeat entries with no playlist,
	 * and unknown items fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ignoreParentOptionsFlag = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			applyPlaylistMode(PlayOrder.SHUFFLE, null);
			break;

		// This entry always shows the no_current_track toast and consumes the click.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ignoreParentOptionsFlag = true;
			break;

		case R.id.shuffle_mode_off:
			applyPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				ignoreParentOptionsFlag = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				ignoreParentOptionsFlag = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				ignoreParentOptionsFlag = true;
			}
			break;

		case R.id.stop:
			if (player != null) {
				Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
				startService(intent);
			}
			ignoreParentOptionsFlag = true;
			break;

		case R.id.refresh:
			// Launch the PlaylistManager service to expand the playlist info.
			saveListPosition();
			// The list position is saved first, so the expanded list reopens at the same row.
			expandPlaylist();
			eventPrefix();
			getActivityTitleForAnalytics();
			ignoreParentOptionsFlag = true;
			break;

		// The text prefers the player's title, unless it equals no_track, plus its item's uri.
		// Without a player track it uses the page's current item, and when the text is still empty
		// it uses the app name.
		case R.id.share: {
			String text = "";
			if (player != null && player.hasTrack()) {
				String title = player.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = player.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildListeningText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			}

			// Share the current title and url
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);

			ignoreParentOptionsFlag = true;
			break;
		}

		default:
			break;
		}
		return ignoreParentOptionsFlag || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service's list matches this page's. Many UI updates use it to ignore
	 * playback that belongs to another page.
	 */
	private boolean isPlayingThisPlaylist() {
		return player != null && playlist != null && playlist.matches(player.getPlaylist());
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. Invalid positions get no menu; the ringtone entry needs
	 * phone service, and the four download entries need a downloadable item.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneMenu && hasPhoneService()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
		if (audioItem != null && audioItem.isDownloadable()) {
			menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play_download);
			menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * Dispatches on the group id, with the row position taken from the item id. Unknown groups and
	 * an item id of -1 go to super. Every handled group returns true, even when its checks end up
	 * doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {

		case 6: {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
					// Opening dialog 3 runs onPrepareDialog, which starts the lookup for
					// pendingItem.
					showDialog(3);
				}
			}
			break;
		}

		case 1:
			// Ringtone
			if (showRingtoneMenu) {
				// When system settings cannot be written, the user is asked first; the action
				// resumes in onActivityResult with request code 50.
				if (canWriteSettings()) {
					checkWriteAndSetRingtone(1, position);
				} else {
					requestWriteSettings(1, position);
				}
			}
			break;

		case 2:
			// Notification sound
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					checkWriteAndSetRingtone(2, position);
				} else {
					requestWriteSettings(2, position);
				}
			}
			break;

		case 3:
			// Alarm sound
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					checkWriteAndSetRingtone(3, position);
				} else {
					requestWriteSettings(3, position);
				}
			}
			break;

		case 4:
			// Share
			if (showShareMenu) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(position);
					if (selected != null) {
						String text = buildListeningText(selected);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
						}

						shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Builds a play intent for the track and a separate intent that reloads the saved
		// playlist. Each is wrapped in a PendingIntent under a fresh request code, so the two do
		// not replace each other. The download is then asked to start playback when done, through
		// the bound service or, without one, through a DOWNLOAD intent with AUTOPLAY set.
		case 11: {
			// Stream while caching, then play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
					int requestCode = RequestCodes.nextCode();

					Playlist savedPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent playIntent = new Intent("com.solneVex.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.solneVex.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
					if (savedPlaylist != null) {
						playIntent.putExtra("com.solneVex.extra.PLAYLIST_ID", savedPlaylist.id);
					}
					playIntent.putExtra("com.solneVex.extra.PLAYLIST_MANAGER_PREFIX", Audio600900_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.solneVex.extra.TITLE", trackTitle);
					}

					Intent loadIntent = Audio600900_PlaylistManager.createLoadIntent(this, "Audio600900_playlist.json");
					playIntent.putExtra("com.solneVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
						} else {
							// If AudioCacheService is not running, start it
							Intent intent = new Intent("com.solneVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solneVex.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.solneVex.extra.AUTOPLAY", true);
							intent.putExtra("com.solneVex.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						eventPrefix();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}

		case 12: {
			// Download to cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						// If AudioCacheService is not running, start it
						Intent intent = new Intent("com.solneVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solneVex.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.solneVex.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}

		case 13: {
			// Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}

		// Groups 14 and 15 both simply play the row.
		case 14:
			playTrack(position);
			eventPrefix();
			getActivityTitleForAnalytics();
			break;

		case 15:
			playTrack(position);
			eventPrefix();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service plays this page's list and the row is its
		// current track.
		case 16:
			// Pause
			if (player != null && playlist != null && playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
				player.startIndex = 0;
				player.setAutoStart(false);
				startService(new Intent(player.getPauseAction(), null, this, player.getClass()));
			}
			break;

		case 17:
			// Stop
			if (player != null && playlist != null && playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
				player.startIndex = 0;
				player.setAutoStart(false);
				startService(new Intent(player.getStopAction(), null, this, player.getClass()));
			}
			break;

		// For the current track of this page's playback the player seeks to 0. In either branch
		// the cache size for the row's uri is set to 0 when the service is known, and then every
		// row is redrawn.
		case 18: {
			// Back to the beginning
			if (player != null && playlist != null) {
				boolean updateDisplay = false;
				if (playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
					player.startIndex = 0;
					player.setAutoStart(false);
					player.seekTo(0);
					if (cacheService != null) {
						cacheService.setSize(playlist.getUri(position), 0);
					}
					updateDisplay = true;
				} else if (cacheService != null) {
					cacheService.setSize(playlist.getUri(position), 0);
					updateDisplay = true;
				}
				if (updateDisplay) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		case 19: {
			// Delete cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.solneVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solneVex.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Records the action and track, then either sets the sound at once when storage writing is
	 * already granted, or asks for the permission. The request code equals the action group, so
	 * onRequestPermissionsResult can map 1, 2 and 3 to ringtone, notification and alarm.
	 */
	private void checkWriteAndSetRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The system suggests an explanation, so a dialog comes first. OK requests the
				// permission under the pending code; Cancel or dismissing clears the pending
				// action.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio600900.this,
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
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				// The result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// The permission is already held, so the sound is set now and the pending state
			// cleared; codes other than 1 to 3 only clear it.
			switch (requestCode) {
			case 1:
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or a
	 * touch outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * An empty grantResults means the request was interrupted, and only a first result of GRANTED
	 * proceeds.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Unset pending actions for any request code
		pendingRequestCode = -1;
		// Pending state is cleared for every request code, including codes passed to super.
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for the package. The pending
	 * action survives until onActivityResult checks the permission again.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The result arrives in onActivityResult.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri is fixed to com.solneVex, so the settings screen
							// opens for that package.
							intent.setData(Uri.parse("package:com.solneVex"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// User declined. Back out.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Runtime write-settings permission exists only from API 23 (M); on older versions writing
	 * counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Called when a metadata lookup finishes. It clears the lookup state at once, then on the UI
	 * thread replaces the progress dialog with the Track Info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			// The handler belongs to the main thread, so this runnable touches the dialogs on the
			// UI thread whichever thread reports.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/* Forgets the finished lookup, as showTrackInfo does first */
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/* Nothing to do here: onPrepareDialog fills trackInfoView when dialog 2 is shown */
	void updateTrackInfoViews() {
	}

	/* A new dialog 2 opens at the top */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * False for a null uri or for one equal to lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs: 2 is the Track Info dialog and 3 is the progress dialog shown during a
	 * lookup. Both are created once and refreshed in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
		}

		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling stops the running lookup and removes dialog 3, so the next showDialog(3)
			// builds it again. Without a running task, nothing is cleared.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs before each showing. For dialog 2 it fills the sections from the track fields; for
	 * dialog 3 it starts the lookup that suits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Every section follows the same rule: a non-empty value shows heading, line and text,
			// and an empty or null value hides all three.
			if (showingTrackInfo && trackInfoView != null) {
				View view;
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after layout. trackInfoScrollY
						// is read when the runnable runs, not when it is posted.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// With no pendingItem, for example when the dialog is shown again after the lookup
			// ended, Audio600900ToastRunnable is posted instead.
			AudioItem item = pendingItem;
			if (item != null) {
				// Live streams go to LiveStreamTask, assets to AssetInfoTask, and any other item
				// to StreamMetadataTask; each task reports through the listener built for the
				// item.
				if (item.trackType.isLive()) {
					// A live stream is queried only when its URL differs from lastBadHtml; otherwise
					// the dialog opens with empty stream info.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						Audio600900TrackLoadListener liveStreamListener = new Audio600900TrackLoadListener(this, item);
						LiveStreamTask liveStreamTask = new LiveStreamTask(liveStreamListener);
						infoTask = liveStreamTask;
						liveStreamTask.execute(new String[]{item.uri});
						return;
					}
					// A live stream whose uri equals lastBadHtml skips the query and opens the
					// dialog at once with StreamInfo.empty().
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				Audio600900TrackInfoCallback trackMetadataListener = new Audio600900TrackInfoCallback(this, item);
				// pendingItem and infoTask are set before execute, so a cancel in the progress
				// dialog can stop the task.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackMetadataListener);
					infoTask = assetTask;
					try {
						String relativePath = item.uri;
						// The page's folder while an expandable playlist is still loading.
						String playlistFolder = (playlist != null) ? playlist.folder : "Audio600900/playlist_3";
						String assetFilename;
						// For folder Audio600900/playlist_3 and uri song.mp3, the asset opened is
						// Audio600900/playlist_3/song.mp3; a null or empty folder uses the uri
						// alone.
						if (playlistFolder != null && !"".equals(playlistFolder)) {
							assetFilename = playlistFolder + "/" + relativePath;
						} else {
							assetFilename = relativePath;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
						return;
					}
					catch (IOException ex) {
						// openFd throws for a missing asset or a compressed one. The lookup is
						// then abandoned and Audio600900TrackInfoRunnable is posted for the item.
						ex.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio600900TrackInfoRunnable(this, item));
						}
						return;
					}
				}
				StreamMetadataTask streamTask = new StreamMetadataTask(trackMetadataListener);
				infoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// Reached only without a pendingItem.
			if (handler != null) {
				handler.post(new Audio600900ToastRunnable(this));
			}
		}
	}

	/**
	 * Request 50 comes from requestWriteSettings. The permission is checked again instead of
	 * reading resultCode, and if it holds and an action is pending, the flow continues with the
	 * storage check. Super runs for every code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// User granted this permission
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkWriteAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// User didn't grant permission
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/* Set an audio item as a ringtone, notification sound, or alarm sound */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and phone service for the ringtone type. Each failure shows a toast and
		// stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.trackType.isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				// SetRingtoneService gets the item, the playlist folder and the type; its result
				// comes back as a RINGTONE_SET or ERROR broadcast.
				Intent ringtoneintent = new Intent(this, SetRingtoneService.class);
				ringtoneintent.putExtra("com.solneVex.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneintent.putExtra("com.solneVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneintent.putExtra("com.solneVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(ringtoneintent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return typeName;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the share text. For example, title Song with artist Band and station Radio but no
	 * album gives "Song (Band, Radio)", followed by a space and the uri when the item has one.
	 * With no title the uri alone is used.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String station = item.station;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasStation = station != null && station.length() > 0;
				// The parenthesis lists album, artist and station in that order, comma-separated,
				// leaving out the empty ones; with none of them it is left out entirely.
				if (hasAlbum || hasArtist || hasStation) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasStation) {
							text += ", " + station;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasStation) {
							text += ", " + station;
						}
					} else if (hasStation) {
						text += station;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.hasUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		// A null item still yields the listening_to string with empty text.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Play gives the page's list to the service and plays its current index, or 0 when there is no
	 * list. Shuffle toggles between SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (player != null) {
				player.setPlaylist(playlist);
				player.startIndex = 0;
				Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
				intent.putExtra("com.solneVex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (player != null) {
				Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (player != null) {
				Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Prev and next go to the service only when it plays this page's list. Otherwise they
			// move the page's own index and redraw, so the next Play starts from there.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(player.getNextAction(), null, this, player.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
				applyPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Before the options menu exists, the request is kept in startProgressPending, and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
			return;
		}
		startProgressPending = true;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressPending = false;
	}

	/* Set up periodic UI updates of the seek position when playing */
	private void updateSeekBar() {
		// The seek bar is looked up again on every call, since onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no player, or one playing another list, everything is reset to the no-track
			// state and the time blinks.
			if (player == null || !isPlayingThisPlaylist()) {
				// If no player or not playing this playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (player.hasTrack()) {
					seekBar.setMax(player.getDuration());
					// The title is replaced only when the view has not been looked up, statusText
					// is unset, or it still reads no_track, so newer now-playing text is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(player.getTrackTitle());
					}
					int position = player.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = player.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the one-second progressUpdater loop only while audio is playing.
					if (player.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call. Only user drags seek, and only
				// during this page's playback; the current time always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && player != null) {
							if (isPlayingThisPlaylist()) {
								player.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(player.isPlaying());
			}
		}
	}

	/**
	 * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand instead. maxAgeMillis limits how old the saved file may be.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.solneVex.Audio600900.PlaylistManager.action.LOAD", null, this, Audio600900_PlaylistManager.class);
		intent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", "Audio600900_playlist.json");
		intent.putExtra("com.solneVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.solneVex.Audio600900.PlaylistManager.action.SAVE", null, this, Audio600900_PlaylistManager.class);
		intent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", "Audio600900_playlist.json");
		// The list goes through the manager's static slot before the intent is sent, so the
		// service finds it when it handles SAVE.
		Audio600900_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/* Show or hide the play and pause buttons */
	private void updatePlayButtons(boolean isPlaying) {
		// Pause shows only when playing and the service plays this page's list; exactly one of the
		// two buttons is visible.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/* Set the shuffle icon */
	private void updateShuffleIcon(PlayOrder order) {
		// SHUFFLE only changes the tint to accent and keeps the current drawable; SEQUENTIAL and
		// any other order reset the drawable and use the normal color.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (order) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/* Set the repeat icon */
	private void updateRepeatIcon(RepeatMode mode) {
		// OFF and unknown modes use the normal tint. ONE_TRACK and ALL_TRACKS end with the accent
		// tint, ONE_TRACK with the repeat-one drawable.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/* Show a toast when a play mode button is clicked */
	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			// One Toast is reused, so rapid mode clicks replace its text instead of queueing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up by setCurrentTime. The view is made
	 * visible as the blinking starts.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resolves the stored name to a path through the cache service; false with no service or for a
	 * null or empty name.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/* Fill the Track Info fields from the item and its stream metadata */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		// With stream info, the title gains the stream description after a blank line, and the
		// Shoutcast section lists online status, current and unique listeners, peak, max and
		// bitrate, each on its own line. Otherwise only the title is set and the section stays
		// empty.
		if (info != null && info != StreamInfo.empty()) {
			String cr = System.getProperty("line.separator");
			if (info.getDescription().length() > 0) {
				trackTitle = item.title + cr + cr + info.getDescription();
			} else {
				trackTitle = item.title;
			}
			trackShoutcast =
				getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr +
				getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + cr +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + cr +
				getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + cr +
				getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		// Artist, album and year are always cleared, which hides their sections; the description
		// comes from the item.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopBlinker() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/* Hand a newly loaded playlist to the player, keeping its current track */
	private void syncPlayerPlaylist(Playlist newPlaylist) {
		// Gives a newly loaded list to the service while keeping the service's current track.
		// Nothing happens when player or newPlaylist is null.
		if (player != null && newPlaylist != null) {
			Playlist playerList = player.getPlaylist();
			if (playerList != null) {
				Playlist.resetIdentity();
				// When the service holds another list that matches the new one, the current
				// track's index is carried over. When the service's list does not match, the
				// method returns and the service keeps its own list.
				if (!playerList.isEqualTo(playlist)) {
					if (!playerList.matches(newPlaylist)) {
						return;
					}
					int currentTrackIndex = playerList.getCurrentIndex();
					// For example, if the service plays the track at index 4 of its list and the
					// new list holds that track at 6, indexOf finds 6 and marks it current. A
					// lookup by item is tried first, then by uri.
					if (currentTrackIndex == -1 || !AudioItem.isSameTrack(playerList.getItem(currentTrackIndex), player.getCurrentItem())) {
						AudioItem currentItem = player.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes over the service's playback state before the service receives
				// it.
				newPlaylist.playbackState = player.getPlaybackState();
			}
			player.setPlaylist(newPlaylist);
			player.startIndex = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Fixed results; apart from syncCacheStatus, which starts a cache sync, these hooks do no work in this build.
	private static boolean startProgressUpdates() {
		return true;
	}

	private static boolean stopProgressUpdates() {
		return false;
	}

	private static boolean acceptNowPlayingText() {
		return true;
	}

	/**
	 * Cancels any running sync, then starts a new CacheSyncTask bound to this activity. It always
	 * returns false, so setAutoStart(syncCacheStatus()) passes false.
	 */
	private boolean syncCacheStatus() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
		return false;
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
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.solneVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solneVex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/* Receives the results of playlist loading, expanding and saving */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * On LOADED or EXPANDED, the manager's list replaces the page's, keeps the page's play
		 * order and repeat mode, is synced to the service, shown, and gets new icons. NOT_LOADED
		 * falls back to expanding, and ERROR_EXPANDING stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided from the old list, before it is replaced: the service is updated below
				// only if it has no list or one matching the page's old list.
				boolean updatePlayer = true;
				if (player == null || player.getPlaylist() != null && !player.getPlaylist().matches(playlist)) {
					updatePlayer = false;
				}
				// Keep play order and repeat mode for the new playlist
				RepeatMode saveRepeatMode = getRepeatMode();
				// The modes are read before the assignment, because getRepeatMode and
				// getPlaylistMode fall back to the current playlist.
				PlayOrder savePlayOrder = getPlaylistMode();
				Playlist playlistManagerList = Audio600900_PlaylistManager.getCurrentPlaylist();
				if (playlistManagerList != null) {
					playlist = playlistManagerList;
					playlist.repeatMode = saveRepeatMode;
					playlist.playOrder = savePlayOrder;
					syncPlayerPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded list is written straight back through savePlaylist.
					savePlaylist();
					if (updatePlayer) {
						player.setPlaylist(playlist);
						player.startIndex = 0;
					}
					startProgressUpdates();
					updateSeekBar();
					stopProgressUpdates();
					if (player != null && isPlayingThisPlaylist() && player.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopBlinker();
					}
					syncCacheStatus();
				}
				return;
			}
			// Nothing was stored, so the list is built afresh by expansion.
			if ("com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = true;
				if (player == null || player.getPlaylist() != null && !player.getPlaylist().matches(playlist)) {
					updatePlayer = false;
				}
				// Keep play order and repeat mode for the new playlist
				RepeatMode saveRepeatMode = getRepeatMode();
				PlayOrder savePlayOrder = getPlaylistMode();
				Playlist playlistManagerList = Audio600900_PlaylistManager.getCurrentPlaylist();
				if (playlistManagerList != null) {
					playlist = playlistManagerList;
					playlist.repeatMode = saveRepeatMode;
					playlist.playOrder = savePlayOrder;
					syncPlayerPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updatePlayer) {
						player.setPlaylist(playlist);
						player.startIndex = 0;
					}
					syncCacheStatus();
				}
				stopRefreshSpinner();
				return;
			}
			// Only ERROR carries a status. Saving and loading errors are ignored, and an expanding
			// error stops the spinner.
			if (!"com.solneVex.Audio600900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solneVex.Audio600900.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.solneVex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/* Receiver for broadcasts from the cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Every cache broadcast, whatever its action, triggers a full resync.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			syncCacheStatus();
		}
	}

	/* Receives status updates from the audio service */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Drops every broadcast unless the service plays this page's list, then handles state
		 * changes, position updates, now-playing text and error messages.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// Ignore all the updates if the player is not controlling this playlist
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.solneVex.broadcast.STATE_CHANGED".equals(action)) {
				// When a state change is reported, update our views
				String stateString = intent.getStringExtra("com.solneVex.extra.STATE");
				intent.getIntExtra("com.solneVex.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				case Preparing:
					// Show the current track title
					if (player != null) {
						setTrackTitle(player.getTrackTitle());
					}
					updatePlayButtons(true);
					startBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					// Reset the play/pause button and seek bar to their initial values
					resetSeekBar();
					// On stop the play button returns, the time blinks, and the title is blanked
					// unless it already reads no_track.
					updatePlayButtons(false);
					startBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					startProgressUpdates();
					updateSeekBar();
					updatePlayButtons(true);
					startBlink();
					break;

				case Paused:
					updatePlayButtons(false);
					stopBlinker();
					break;

				default:
					break;
				}

				// Re-evaluate each row's state
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position updates carry SEEK_POSITION in milliseconds; with no seek bar they are
			// dropped.
			if ("com.solneVex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.solneVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(formatTime(currentPosition));
					return;
				}
				stopProgressUpdates();
				return;
			}
			if ("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				acceptNowPlayingText();
				String text = intent.getStringExtra("com.solneVex.extra.NOW_PLAYING_TEXT");
				// Text that arrives while stopped is blanked when the title shows anything other
				// than no_track; null or empty text shows no_track.
				if (text != null && text.length() != 0) {
					if (player != null && player.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED needs no handling here; an ERROR shows its message in the title.
			if (!"com.solneVex.broadcast.TRACK_CHANGED".equals(action)
					&& "com.solneVex.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.solneVex.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/* Brings the cache states of the playlist items up to date */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Reads the activity's playlist, player and cacheService directly from a background
		 * thread. A cancelled task ends its loop and skips the redraw.
		 */
		Audio600900 activity;

		/**
		 * Runs on the UI thread; the Boolean from doInBackground says whether the rows need
		 * redrawing.
		 */
		@Override
		protected final void onPostExecute(Object value) {
			// Refresh only if the task found that something changed
			Boolean needRefresh = (Boolean) value;
			if (!isCancelled() && needRefresh && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks every playlist item that has a cache entry and corrects its state against the
		 * files on disk and the player.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean needRefresh = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabledFlag = CacheSettings.isKeepFiles();
				boolean downloadEnabledFlag = CacheSettings.isAutoDownloadEnabled();
				// With a player, keep flags are dropped when keeping is off or the file is gone.
				// DOWNLOADED entries become kept or go back to NONE. QUEUED entries download when
				// auto download is on. PLAYING or STREAMING states of rows the player is not on
				// become STOPPED.
				if (activity.player != null) {
					boolean followPlayer = activity.playlist.matches(activity.player.getPlaylist());
					// When the service plays another list, playingItem is AudioItem.empty(), so no
					// row is selected.
					AudioItem playingItem = followPlayer ? activity.player.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					needRefresh = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isSelected = item.matches(playingItem);
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A kept entry whose file still exists while keeping is enabled
								// needs no change.
								if (cacheItem.keep) {
									// If the cached file doesn't exist anymore, remove the flag
									if (!(cacheEnabledFlag && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setKeep(url, false);
										needRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is marked kept only while keeping is
									// enabled and the file exists.
									if (cacheEnabledFlag && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setKeep(url, true);
									} else {
										// File has disappeared--reset the status to none
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Uses the state read before the updates above, so a download just
								// reset to NONE is not re-queued in this pass.
								if (downloadEnabledFlag && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLive()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!followPlayer || !isSelected)) {
									// Player is not running this track. This state is stale.
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									// This state belongs to a track the player is no longer on.
									needRefresh = true;
								}
							}
							// The row the player is on is set to STREAMING, PLAYING or PAUSED from
							// the live player state.
							if (followPlayer && isSelected) {
								// Track is either playing or paused
								if (activity.player.isPlaying()) {
									if (activity.player.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A selected track that is neither playing nor paused keeps
									// its state and asks for no redraw.
									if (!activity.player.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								needRefresh = true;
							}
						}
					}
				} else {
					// No player
					int count = activity.playlist.size();
					// Without a player only keep flags and DOWNLOADED entries are reconciled;
					// every changed entry asks for a redraw.
					needRefresh = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.keep) {
									if (cacheEnabledFlag && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setKeep(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabledFlag && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setKeep(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheServiceTemp = activity.cacheService;
			}
			// Autoboxed into the Boolean that onPostExecute reads.
			return needRefresh;
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
