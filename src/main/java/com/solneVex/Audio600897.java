/*
 * Runs a screen that lists an audio playlist with play, pause, seek, shuffle and repeat controls.
 * Playback is handed to a bound AudioService and per-track download state to a bound
 * AudioCacheService. The playlist is built from resource arrays, or, when Playlist.isExpandable
 * says so, requested from Audio600897_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED
 * broadcasts replace the playlist field and push it to the service. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the receivers update controls only while the screen is started. Row context
 * menus use group ids to route to ringtone setting behind a storage and write-settings permission
 * flow, to download and playback commands, and to a track info dialog fed by background metadata
 * tasks. CacheSyncTask reconciles each track's cache entry with files on disk and with the
 * service's playback state, and every cache broadcast restarts it.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so user input arrives through onClick, onItemClicked,
 * onCreateRowContextMenu and onContextItemSelected.
 */
public class Audio600897 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// static
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Produces "audio_event": the literal is lower-cased first and the suffix is then appended.
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Background colour of the controls bar, taken from the toolbar swatch when
	 * onToolbarSwatchReady receives a colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even when the title view was missing. It is saved and
	 * restored across recreation, and updatePlayerUi and the audio receiver compare it with the
	 * no_track string to decide whether to overwrite the title.
	 */
	private String statusText;

	// widgets
	private TextView trackTitleView;
	/**
	 * Widget references are looked up lazily and cached. onStop and playTrackAt null
	 * trackTitleView, and updatePlayerUi treats a null trackTitleView as a signal to rewrite the
	 * title from the service.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;

	// recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// receivers
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * only when a field is null, and onStop unregisters and nulls it, so start/stop cycles never
	 * register twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// local broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only when onCreateOptionsMenu keeps the refresh item. While it is null, showRefreshIcon
	 * records the request in startProgressOnReady instead of showing the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Deferred spinner request: true when showRefreshIcon ran before the menu existed.
	 * onCreateOptionsMenu honours it, and it is kept across recreation through the saved state.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true whenever the playlist is
	 * expandable and is restored from the saved state on recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * It decides whether onRestart reloads and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once a service and playlist are both available. onCreate
	 * resets it to false, and each consumer clears it after acting.
	 */
	private boolean autoPlayPending;

	private boolean retainingConfig;

	// state variables
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding guards against a second bindService call between bindService and
	 * onServiceConnected. Both flags are cleared together in onStop, where either one being set
	 * means the connection must be unbound.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Context menu mode (1 ringtone, 2 notification, 3 alarm) and the track index waiting for a
	 * permission outcome. Both are -1 when nothing is pending, and every dialog, permission and
	 * settings-screen path resets them to -1 once it finishes.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private boolean blinkVisible = false;
	/**
	 * Track info dialog content and scroll offset. These are written by showTrackInfo, read by
	 * onPrepareDialog, and carried through onSaveInstanceState so a recreated dialog shows the
	 * same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Item whose track info is being fetched. It is set before showDialog(3), so onPrepareDialog
	 * knows what to load, and cleared when the result arrives or the fetch is cancelled. A
	 * non-null value restored from saved state marks track info as active.
	 */
	AudioItem pendingItem;
	/**
	 * Background task currently fetching track metadata, or null. The progress dialog's cancel
	 * listener and onDestroy cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * URI that isNewHtml compares against. A live item whose URI equals it skips the network fetch
	 * and shows its info at once. It is volatile and is saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on a
	 * fresh launch and cleared after its first use, so auto-play happens at most once per launch.
	 */
	private int pendingAutoPlayTrack = -1;
	private boolean cacheBound;
	/**
	 * True while the track info dialog is showing. Both of that dialog's dismiss paths clear it,
	 * and it is saved so a recreated activity knows to restore the dialog.
	 */
	boolean showingTrackInfo;

	// service connections and broadcast receivers
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Runs once binding completes: it stores the service, refreshes the controls, then
		// reconciles playlists. An empty service gets our playlist with auto-start off, while a
		// service whose playlist matches ours supplies its own instance, so that the current index
		// and state come from the service. Any pending auto-play then runs, and the shuffle and
		// repeat icons are redrawn from the current settings.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			updatePlayerUi();

			// When the service already holds our playlist and is paused, this matches the handling
			// of the Paused broadcast, calling blinker.stop().
			if(audioService != null && isPlayingPlaylistTrack()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
				if(blinker != null)
					blinker.stop();
				}

			if(playlist != null && audioService != null)
				{
				Playlist servicePlaylist = audioService.getPlaylist();

				// The service has no tracks yet, so ours is installed from index 0 without
				// starting playback.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
					{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					}
				else
					{
					// The service instance replaces the local one, so both now share one Playlist
					// object, and the adapter is pointed at it so the rows reflect the service's
					// current track.
					if(playlist.matches(servicePlaylist))
						{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
						}
					}

				// An explicit track from the intent takes precedence over autoPlayPending. Both
				// are cleared here so that a later reconnection does not replay them.
				if(pendingAutoPlayTrack >= 0)
					{
					playTrackAt(pendingAutoPlayTrack);

					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
					}
				else if(autoPlayPending)
					{
					playTrackAt(0);
					autoPlayPending = false;
					}
				}

			// Redrawn after the reconciliation above, because currentPlayOrder and
			// currentRepeatMode can fall back to the playlist that was just replaced.
			updateShuffleIcon(currentPlayOrder());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
		// Only the flag is cleared. audioService keeps its last reference until onDestroy, so code
		// that checks audioService for null can still reach that stale reference.
		serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Switches the service to the shared cache file, merges this page's own cache file into
		// it, and only then starts a cache sync, so that the sync reads the merged entries.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			// switch to audio cache file
			cacheService.switchFile("audio_cache.dat");

			// merge old and new audio cache files
			cacheService.mergeAndDelete("Audio600897_cache.dat");

			// check the playlist against the cache
			syncCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
		cacheBound = false;
		metadataOp = null;
		}
	};


// service connection objects
private AudioService audioService;
/**
 * Both service references are filled by the connection callbacks, and most methods check them for
 * null because bindService completes asynchronously. audioService is dropped in onDestroy.
 * cacheService is not reset in the code shown here.
 */
private AudioCacheService cacheService;

// playlist
private Playlist playlist;

// blinking controller
private BlinkController blinker = new BlinkController(new Runnable()
	{
	@Override
	public void run()
		{
		// Each run flips blinkVisible and sets the time label to match its previous value:
		// starting from false, the first run hides the label and sets the flag to true, and the
		// next run shows it again.
		if(currentTimeView != null)
			{
			if(blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);

			blinkVisible = ! blinkVisible;
			}
		}
	});

// misc. fields
private ActiveTask metadataOp;
/**
 * A single Toast is reused so that rapid shuffle and repeat messages replace one another instead
 * of queueing.
 */
private Toast toast = null;
/**
 * Created with the thread that constructs the activity. Track info results are posted through it
 * so that dialog and view work runs on that thread rather than in a background task's callback.
 */
private final Handler handler = new Handler();

@Override
protected boolean isParentReachable()
	{
	// Delegates to the shared static checker, passing the activity and the fixed "material" key.
	return parentHelper.isReachable(this, "material");
	}

@Override
public String[] getParentClassNamesArray()
	{
	// Parent activity class names come from a string array resource rather than from code.
	return getResources().getStringArray(R.array.activity_000_classes);
	}

@Override
protected boolean isDetailActivity()
	{
	return false;
	}

@Override
protected boolean isToolbarEnabled()
	{
	return true;
	}

@Override
protected String getActivityTitleForAnalytics()
	{
	return getString(R.string.Audio600897_activity_title);
	}

@Override
protected String getActivityTypeForAnalytics()
	{
	return "Audio";
	}

@Override
protected void setContentView()
	{
	setContentView(R.layout.audio_main);
	}

@Override
protected boolean getHandleCustomWindowColor()
	{
	return false;
	}

@Override
protected void onUserLeaveHint()
	{
	}

/**
 * Sets up views first, then restores saved state, then decides how to obtain the playlist: wait
 * for a busy manager, ask the manager to load, or build from resources. The banner, rotation and
 * theme colours come last. Services are not bound here; onStart does that.
 */
@Override
public void onCreate(Bundle savedState)
	{
	super.onCreate(savedState);

	// get broadcast manager
	broadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Audio600897_activity_title);

	// create the controls layout
	ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

	// setInflatedId(NO_ID) lets the inflated controls keep the ids from their own layout. If
	// inflation yields nothing, the stub is hidden so no empty space remains.
	if(controlsStub != null)
		{
		controlsStub.setLayoutResource(R.layout.music_controls);
		controlsStub.setInflatedId(View.NO_ID);

		View container = controlsStub.inflate();

		if(container == null)
			{
			controlsStub.setVisibility(View.GONE);
			}
		}

	// Buttons are looked up only when not yet cached, and this activity is set as their listener.
	// onClick tells them apart by view id.
	if(playButton == null)
		playButton = (ImageButton) findViewById(R.id.play);

	if(playButton != null)
		playButton.setOnClickListener(this);

	if(pauseButton == null)
		pauseButton = (ImageButton) findViewById(R.id.pause);

	if(pauseButton != null)
		pauseButton.setOnClickListener(this);

	ImageButton b = (ImageButton) findViewById(R.id.prev);

	if(b != null)
		b.setOnClickListener(this);

	b = (ImageButton) findViewById(R.id.next);

	if(b != null)
		b.setOnClickListener(this);

	b = (ImageButton) findViewById(R.id.indicator_shuffle);

	if(b != null)
		b.setOnClickListener(this);

	b = (ImageButton) findViewById(R.id.indicator_repeat);

	if(b != null)
		b.setOnClickListener(this);

	// get list view
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	// The layout must contain the recycler view, because it is dereferenced without a null check
	// here and in several handlers.
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	// -1 marks the app name as not looked up yet, so it is read only once.
	if(appNameRes == -1)
		appNameRes = AppInfo.getAppNameRes(this);

	// true when track info is shown or being obtained
	boolean trackInfoActive;

	// Restores the track info fields, refresh flags and status text. A restored pendingItem means
	// a track info fetch was in progress, so it counts as track info being active for the playlist
	// age choice below.
	if(savedState != null)
		{
		// get show track info flag
		trackInfoActive = savedState.getBoolean("ShowingTrackInfo");
		showingTrackInfo = trackInfoActive;

		// get last HTML that caused a bad result
		lastBadHtml = savedState.getString("LastBad7Html");

		// get item being shown
		pendingItem = savedState.getParcelable("GettingTrackInfo");

		if(pendingItem != null)
			trackInfoActive = true;

		// get track info fields
		trackInfoTitle = savedState.getString("TrackInfoTitle");
		trackInfoAlbum = savedState.getString("TrackInfoAlbum");
		trackInfoArtist = savedState.getString("TrackInfoArtist");
		trackInfoYear = savedState.getString("TrackInfoYear");
		trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedState.getString("TrackInfoDescription");
		trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

		// get status text
		statusText = savedState.getString("StatusText");
		if(statusText != null)
			setTrackTitle(statusText);

		// get start progress when need refresh flag
		startProgressOnReady = savedState.getBoolean("StartProgressWhenActionReady");

		// get need refresh flag
		needRefreshAction = savedState.getBoolean("NeedRefreshAction");

		// get playlist expandable flag
		playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

	else
		{
		trackInfoActive = false;
		}

	// parse external parameters
	// A recreated page has already acted on the launch's auto-play request.
	Intent intent = getIntent();
	// The extras are read only on a first launch: a recreated activity has saved state and must
	// not auto-play again.
	if(intent != null && savedState == null)
		{
		pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
		}
	// Cleared on every creation. Auto-play from the intent goes through pendingAutoPlayTrack
	// instead.
	autoPlayPending = false;

	// ask playlist manager service if it is currently loading or expanding playlist
	if(Audio600897_PlaylistManager.isLoadingOrExpanding(this))
		{
		// if no recreating activity, pick up current playlist
		if(savedState == null)
			{
			// The manager is already loading or expanding, so no new request is sent. On a fresh
			// start only the flags are recomputed, and the playlist is taken from the manager's
			// LOADED or EXPANDED broadcast.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio600897_track_types,
					R.array.Audio600897_track_files);

			needRefreshAction = playlistExpandable;
			}

		// check whether playlist manager service is expanding playlist
		if(Audio600897_PlaylistManager.isExpanding(this))
			showRefreshIcon();
		}
	else
		{
		// find if playlist is expandable
		playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio600897_track_types,
				R.array.Audio600897_track_files);

		// if playlist is expandable
		if(playlistExpandable)
			{
			// Max age is 60 × 60 × 24 × 1000 = 86,400,000 ms, one day, unless track info is
			// showing or being fetched, in which case 0 is passed to the manager.
			needRefreshAction = true;

			// for playlists, check whether playlist exists and is recent enough
			long maxAge = (! showingTrackInfo && ! trackInfoActive) ? (60L * 60L * 24L * 1000L) : 0L;

			// load or expand playlist
			loadPlaylist(maxAge);
			}
		else
			{
			// create playlist from resources
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			// Resource playlist: the asset folder and the four parallel arrays of files, titles,
			// descriptions and types, with play order and repeat mode from the saved preferences
			// and the class name as its id.
			builder.folder = "Audio600897/playlist_1";
			builder = builder.fromResources(this,
					R.array.Audio600897_track_files,
					R.array.Audio600897_track_titles,
					R.array.Audio600897_track_descriptions,
					R.array.Audio600897_track_types);
			builder.loadMode = Playlist.LoadMode.AUTOMATIC;
			builder.playOrder = currentPlayOrder();
			builder.repeatMode = currentRepeatMode();
			builder.id = getClass().getName();
			playlist = builder.build();

			// The adapter is created or updated now, because resource playlists never produce a
			// manager broadcast that would do it later.
			refreshPlaylistView();
			}
		}

	// set volume control stream
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// show the banner
	LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadBanner(this, bannerLayout);

	// remember current rotation
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	// getDefaultDisplay can yield null, so the rotation is recorded only when a display exists,
	// leaving -1 otherwise.
	if(display != null)
		lastRotation = display.getRotation();

	// apply theme colors
	applyThemeColors(-1);
	}

/**
 * A colorPrimaryDark of -1 means no swatch colour, so the active colour is read from the toolbar
 * theme's text colour, and it keeps its previous value when the theme attribute resolves to 0. The
 * inactive colour starts as the active one and is blended with the same toolbar theme when that
 * theme exists. Transport buttons and text get the active colour; shuffle and repeat get the
 * inactive one until their update methods recolour them.
 */
private void applyThemeColors(int colorPrimaryDark)
	{
	if(colorPrimaryDark == -1)
		{
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if(toolbarThemeId != 0)
			{
			android.content.res.Resources.Theme toolbarTheme = ThemeUtils.resolveTheme(this, toolbarThemeId);
			activeColor = ThemeUtils.getTextColor(toolbarTheme);
			}
		}

	else
		{
		activeColor = colorPrimaryDark;
		}

	// Copied first so that the inactive colour equals the active one whenever the blend below is
	// skipped.
	inactiveColor = activeColor;

	// see if there is an inactive color
	int inactiveThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

	if(inactiveThemeId != 0)
		{
		inactiveColor = ThemeUtils.blendColors(ThemeUtils.resolveTheme(this, inactiveThemeId), activeColor);
		}

	// change control colors
	ImageView playButtonImage = (ImageView) findViewById(R.id.play);

	if(playButtonImage != null)
		playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	playButtonImage = (ImageView) findViewById(R.id.pause);

	if(playButtonImage != null)
		playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	TextView tv = (TextView) findViewById(R.id.track_title);

	if(tv != null)
		tv.setTextColor(activeColor);

	tv = (TextView) findViewById(R.id.time_current);

	if(tv != null)
		tv.setTextColor(activeColor);

	ImageView iv = (ImageView) findViewById(R.id.prev);

	if(iv != null)
		iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	iv = (ImageView) findViewById(R.id.next);

	if(iv != null)
		iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	ImageView ib = (ImageView) findViewById(R.id.indicator_shuffle);
	if(ib != null)
		ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

	ib = (ImageView) findViewById(R.id.indicator_repeat);
	if(ib != null)
		ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

	TextView textView = (TextView) findViewById(R.id.time_total);

	if(textView != null)
		textView.setTextColor(activeColor);
	}

/**
 * A statusBarColor of -1 means the swatch has no colour, so the controls bar keeps its background.
 * The theme colours are reapplied in either case.
 */
@Override
protected void onToolbarSwatchReady(int statusBarColor, int colorPrimaryDark)
	{
	// tint controls with swatch color
	if(statusBarColor != -1)
		{
		toolbarColor = statusBarColor;

		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.music_controls);

		if(titleLayout != null)
			titleLayout.setBackgroundColor(toolbarColor);
		}

	// apply theme colors
	applyThemeColors(colorPrimaryDark);
	}

/**
 * Reads the player type, binds both services unless they are already bound or binding, registers
 * the four receivers, and then refreshes the controls. The service connection calls updatePlayerUi
 * again once the bind completes.
 */
@Override
public void onStart()
	{
	super.onStart();

	playerType = PodcastPreferences.getPlayerType(this);

	// bind to audio service
	if(! serviceBound && ! serviceBinding)
		{
		serviceBinding = true;

		// The bind intent carries the START action and player type 0. With BIND_AUTO_CREATE the
		// service is created if it is not running.
		Intent intent = new Intent("com.solneVex.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

	// bind to audio cache service
	if(! cacheBound)
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

	// register BroadcastReceiver for audio service broadcasts
	if(serviceReceiver == null)
		{
		IntentFilter intentFilter = new IntentFilter("com.solneVex.broadcast.STATE_CHANGED");
		intentFilter.addAction("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("com.solneVex.broadcast.POSITION_CHANGED");
		intentFilter.addAction("com.solneVex.broadcast.TRACK_CHANGED");
		intentFilter.addAction("com.solneVex.broadcast.ERROR");

		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		serviceReceiver = new AudioServiceReceiver();

		if(serviceReceiver != null)
			{
			broadcastManager.registerReceiver(serviceReceiver, intentFilter);
			}
		}

	// register BroadcastReceiver for SetRingtone service broadcasts
	if(ringtoneReceiver == null)
		{
		IntentFilter intentFilter = new IntentFilter("com.solneVex.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("com.solneVex.SetRingtoneService.ERROR");

		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		ringtoneReceiver = new SetRingtoneReceiver();

		if(ringtoneReceiver != null)
			broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

	// register BroadcastReceiver for PlaylistManager service broadcasts
	if(playlistReceiver == null)
		{
		IntentFilter intentFilter = new IntentFilter("com.solneVex.Audio600897.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("com.solneVex.Audio600897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("com.solneVex.Audio600897.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("com.solneVex.Audio600897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("com.solneVex.Audio600897.PlaylistManager.broadcast.ERROR");

		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		playlistReceiver = new PlaylistManagerReceiver();

		if(playlistReceiver != null)
			broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

	// register BroadcastReceiver for audio cache service broadcasts
	if(cacheReceiver == null)
		{
		IntentFilter intentFilter = new IntentFilter("com.solneVex.AudioCache.broadcast.DOWNLOADED");
		intentFilter.addAction("com.solneVex.AudioCache.broadcast.ALREADY_IN_CACHE");
		intentFilter.addAction("com.solneVex.AudioCache.broadcast.DELETED");
		intentFilter.addAction("com.solneVex.AudioCache.broadcast.LOADED");
		intentFilter.addAction("com.solneVex.AudioCache.broadcast.CANCELLED");
		intentFilter.addAction("com.solneVex.AudioCache.broadcast.ERROR");

		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		cacheReceiver = new AudioCacheServiceReceiver();
		broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

	// Runs before onServiceConnected in most cases, so the controls may show the idle state first
	// and are corrected when the connection arrives.
	updatePlayerUi();
	}

/**
 * Only expandable playlists are refreshed on return. An EXPANDED status from the manager triggers
 * a fresh expansion, SAVED reloads the saved file with the one-day limit, and any other status
 * leaves things as they are.
 */
@Override
protected void onRestart()
	{
	super.onRestart();

	if(playlistExpandable)
		{
		AdManager.refreshAds();

		PlaylistStatus status = Audio600897_PlaylistManager.readStatus(this);

		if(status == PlaylistStatus.EXPANDED)
			{
			expandPlaylist();
			}
		else if(status == PlaylistStatus.SAVED)
			{
			loadPlaylist(60L * 60L * 24L * 1000L);
			}
		}
	}

@Override
public void onResume()
	{
	super.onResume();
	}

@Override
public void onBackPressed()
	{
	super.onBackPressed();
	}

@Override
public void onPause()
	{
	super.onPause();
	// Saved here, in addition to before a refresh, so the scroll position survives the user
	// leaving the screen.
	saveListPosition();
	retainingConfig = false;
	}

@Override
public void onDelayedAdLoad()
	{
	super.onDelayedAdLoad();

	LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadBanner(this, layout);
	}

/**
 * Mirrors onStart: it saves an expandable playlist unless the manager is already saving or
 * expanding, stops the cache sync, unbinds both services, unregisters all receivers, and drops
 * cached widgets so that the next onStart rebuilds everything.
 */
@Override
public void onStop()
	{
	super.onStop();

	// save playlist if expandable and not currently expanding or saving
	if(playlistExpandable && ! Audio600897_PlaylistManager.isSavingOrExpanding(this))
		savePlaylist();

	// stop cache synchronizer
	if(cacheTask != null)
		{
		// Cancelled before unbinding, because the task reads cacheService and audioService from
		// the background.
		cacheTask.cancel(true);
		cacheTask = null;
		}

	// unbind audio service
	if(serviceBound || serviceBinding)
		{
		// Unbinds even when the bind is still pending, since serviceBinding alone means
		// bindService has already been called on this connection.
		unbindService(serviceConnection);
		serviceBound = false;
		serviceBinding = false;
		}

	// unbind audio cache service
	if(cacheBound)
		{
		unbindService(cacheConnection);
		cacheBound = false;
		}

	// unregister Broadcast receiver for audio service broadcasts
	if(serviceReceiver != null)
		{
		broadcastManager.unregisterReceiver(serviceReceiver);
		serviceReceiver = null;
		}

	// unregister Broadcast receiver for SetRingtone Service broadcasts
	if(ringtoneReceiver != null)
		{
		broadcastManager.unregisterReceiver(ringtoneReceiver);
		ringtoneReceiver = null;
		}

	// unregister Broadcast receiver for PlaylistManager service broadcasts
	if(playlistReceiver != null)
		{
		broadcastManager.unregisterReceiver(playlistReceiver);
		playlistReceiver = null;
		}

	// unregister Broadcast receiver for audio cache service broadcasts
	if(cacheReceiver != null)
		{
		broadcastManager.unregisterReceiver(cacheReceiver);
		cacheReceiver = null;
		}

	// Dropping the title view makes the next updatePlayerUi rewrite the title from the service. A
	// null seekBar also ends the progressUpdater loop, which reposts only while seekBar is
	// non-null.
	trackTitleView = null;
	seekBar = null;

	hideRefreshIcon();
	}

/**
 * Cancels the metadata fetch so its listener does not post results for a destroyed activity, and
 * releases the service reference before the superclass tears down.
 */
@Override
public void onDestroy()
	{
	if(metadataTask != null)
		{
		metadataTask.cancel(true);
		metadataTask = null;
		}

	pendingItem = null;

	audioService = null;

	super.onDestroy();
	}

@Override
public Object onRetainCustomNonConfigurationInstance()
	{
	// Flags that the activity is being recreated for a configuration change. onPause clears the
	// flag again.
	retainingConfig = true;
	return super.onRetainCustomNonConfigurationInstance();
	}

/**
 * Keys must match those read in onCreate exactly, including "LastBad7Html". The scroll offset is
 * captured from the live view only while the track info dialog is showing; otherwise the last
 * stored value is saved.
 */
@Override
public void onSaveInstanceState(Bundle state)
	{
	super.onSaveInstanceState(state);

	if(pendingItem != null)
		{
		// save track being obtained/shown
		state.putParcelable("GettingTrackInfo", pendingItem);
		}

	// save last bad HTML
	state.putString("LastBad7Html", lastBadHtml);

	// save show track info flag
	state.putBoolean("ShowingTrackInfo", showingTrackInfo);

	// trackInfoView exists only after dialog 2 has been created, so this branch is skipped when
	// the dialog was never shown.
	if(showingTrackInfo && trackInfoView != null)
		{
		// save scroll position
		View scrollView = trackInfoView.findViewById(R.id.scrollview);

		if(scrollView != null)
			{
			trackInfoScrollY = scrollView.getScrollY();
			state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

	// save track info fields
	state.putString("TrackInfoTitle", trackInfoTitle);
	state.putString("TrackInfoAlbum", trackInfoAlbum);
	state.putString("TrackInfoArtist", trackInfoArtist);
	state.putString("TrackInfoYear", trackInfoYear);
	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
	state.putString("TrackInfoDescription", trackInfoDescription);

	// save start progress when need refresh flag
	state.putBoolean("StartProgressWhenActionReady", startProgressOnReady);

	// save need refresh flag
	state.putBoolean("NeedRefreshAction", needRefreshAction);

	// save playlist expandable flag
	state.putBoolean("PlaylistIsExpandable", playlistExpandable);

	// save status text
	state.putString("StatusText", statusText);
	}

@Override
protected void onRestoreInstanceState(Bundle state)
	{
	super.onRestoreInstanceState(state);
	}

/**
 * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it to
 * "Audio600897_playlist.json" afterwards. The result comes back as a PLAYLIST_EXPANDED broadcast
 * handled by PlaylistManagerReceiver, and the spinner shows until then.
 */
private void expandPlaylist()
	{
	Intent playlistIntent = new Intent("com.solneVex.Audio600897.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600897_PlaylistManager.class);
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.folder = "Audio600897/playlist_1";
	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
	builder.playOrder = currentPlayOrder();
	builder.repeatMode = currentRepeatMode();
	builder.id = getClass().getName();
	// An empty playlist with this page's folder, modes and id is handed to the manager through its
	// static holder before the EXPAND request is sent.
	Audio600897_PlaylistManager.setCurrentPlaylist(builder.build());

	playlistIntent.putExtra("com.solneVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600897_track_files);
	playlistIntent.putExtra("com.solneVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600897_track_titles);
	playlistIntent.putExtra("com.solneVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600897_track_descriptions);
	playlistIntent.putExtra("com.solneVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600897_track_types);
	playlistIntent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", "Audio600897_playlist.json");
	playlistIntent.putExtra("com.solneVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(playlistIntent);

	showRefreshIcon();
	}

/**
 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the saved
 * scroll position. A pending auto-play runs only when both the playlist and the service exist;
 * otherwise it waits for onServiceConnected.
 */
private void refreshPlaylistView()
	{
	if(recyclerView == null)
		return;

	if(recyclerView.getAdapter() == null)
		{
		// create list adapter
		recyclerView.setAdapter(
			new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio600897));
		}

	else
		{
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		if(adapter != null)
			adapter.setPlaylist(playlist);
		}

	restoreListPosition();

	if(playlist != null && audioService != null)
		{
		// Example: with pendingAutoPlayTrack 2 and the service paused on this same playlist,
		// nothing is started, but the request is still cleared, so it is not retried later.
		if(pendingAutoPlayTrack >= 0)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean matchesOurs = playlist.matches(servicePlaylist);

			// Auto-play starts only if the service is stopped, or is paused on a different
			// playlist. This keeps a track that is already playing from being restarted.
			if(audioService.isStopped()
					|| (audioService.isPaused()
					&& ! matchesOurs))
				{
				playTrackAt(pendingAutoPlayTrack);
				}

			pendingAutoPlayTrack = -1;
			autoPlayPending = false;
			}
		else if(autoPlayPending)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean matchesOurs = playlist.matches(servicePlaylist);

			if(audioService.isStopped()
					|| (audioService.isPaused()
					&& ! matchesOurs))
				{
				playTrackAt(0);
				}

			autoPlayPending = false;
			}
		}
	}

/**
 * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
 */
@Override
public final void onItemClicked(int position)
	{
	if(position < 0)
		return;

	playTrackAt(position);

	eventName();
	getActivityTitleForAnalytics();
	}

/**
 * Moves the playlist's current index, then uses the adapter to confirm that a row exists at that
 * index. Only when a row exists and the service is present does it hand the whole playlist to the
 * service, with auto-start off, and send an explicit play intent carrying the index.
 */
private void playTrackAt(int trackIndex)
	{
	if(playlist != null)
		{
		// set current index in playlist
		playlist.setCurrentIndex(trackIndex);
		}

	// get currently selected item
	AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	// The adapter must be showing the same playlist, because the index is looked up in the adapter
	// rather than in the playlist field.
	AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

	// if item selected, tell service to play it
	if(item != null && audioService != null)
		{
		// set playlist
		audioService.setPlaylist(playlist);
		// startIndex 0 and auto-start off keep setPlaylist from starting playback by itself; the
		// play intent below chooses the track.
		audioService.startIndex = 0;
		audioService.setAutoStart(false);

		// send intent to play
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.solneVex.extra.TRACK_INDEX", trackIndex);
		startService(playIntent);
		trackTitleView = null;
		// A service held but no longer bound is bound again with the play intent. When still
		// bound, the controls are refreshed at once, and because trackTitleView was just dropped,
		// the title is taken from the service.
		if(! serviceBound)
			{
			serviceBinding = true;
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		else
			{
			updatePlayerUi();
			}
		}
	}

/**
 * Private preference file holding REPEAT_MODE and PLAYLIST_MODE as enum names, written by the
 * setters below and read by currentRepeatMode and currentPlayOrder.
 */
private SharedPreferences getAppPrefs()
	{
	return getSharedPreferences("com.solneVex.AudioActivity", Context.MODE_PRIVATE);
	}

/**
 * Applies the mode to the service, the local playlist and the repeat icon, then persists it. The
 * toast is shown only for a non-empty message, so menu selections, which pass null, stay silent.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
	if(audioService != null)
		{
		audioService.setRepeatMode(mode);
		}

	if(playlist != null)
		{
		playlist.repeatMode = mode;
		}

	updateRepeatIcon(mode);

	SharedPreferences prefs = getAppPrefs();

	if(prefs != null)
		{
		SharedPreferences.Editor editor = prefs.edit();

		if(editor != null)
			{
			editor.putString("REPEAT_MODE", mode.name());
			// commit writes synchronously, so an immediate currentRepeatMode call reads the new
			// value.
			editor.commit();
			}
		}

	if(message != null && message.length() > 0)
		{
		showToast(message);
		}
	}

/**
 * Sets the order on the local playlist and reshuffles it for SHUFFLE, then does the same on the
 * service's playlist, then updates the icon and persists the order. Switching back to SEQUENTIAL
 * only changes the playOrder field here.
 */
private void setPlayOrder(Playlist.PlayOrder order, String message)
	{
	if(playlist != null)
		{
		playlist.playOrder = order;

		if(order == Playlist.PlayOrder.SHUFFLE)
			playlist.shuffle();
		}

	if(audioService != null)
		{
		Playlist servicePlaylist = audioService.getPlaylist();

		if(servicePlaylist != null)
			{
			servicePlaylist.playOrder = order;

			// The service's playlist is reshuffled only when there is no local playlist or
			// sameTracks reports that it does not hold the same tracks as the local one.
			if(order == Playlist.PlayOrder.SHUFFLE
					&& (playlist != null ? ! servicePlaylist.sameTracks(playlist) : true))
				{
				servicePlaylist.shuffle();
				}
			}
		}

	updateShuffleIcon(order);

	SharedPreferences prefs = getAppPrefs();

	if(prefs != null)
		{
		SharedPreferences.Editor editor = prefs.edit();

		if(editor != null)
			{
			editor.putString("PLAYLIST_MODE", order.name());
			editor.commit();
			}
		}

	if(message != null && message.length() > 0)
		{
		showToast(message);
		}
	}

/**
 * The stored preference wins. The playlist, then the service, then OFF are consulted only when
 * readRepeatModePref returns null.
 */
private Playlist.RepeatMode currentRepeatMode()
	{
	Playlist.RepeatMode mode = readRepeatModePref();

	// readRepeatModePref returns OFF when the key is missing, so this fallback chain is reached
	// only when no preference object is available.
	if(mode == null)
		{
		if(playlist != null)
			{
			mode = playlist.repeatMode;
			}

		else if(audioService != null)
			{
			mode = audioService.getRepeatMode();
			}

		else
			{
			mode = Playlist.RepeatMode.OFF;
			}
		}

	return mode;
	}

/**
 * Same precedence as currentRepeatMode: the stored order, then the playlist, then the service,
 * then SEQUENTIAL.
 */
private Playlist.PlayOrder currentPlayOrder()
	{
	Playlist.PlayOrder order = readPlayOrderPref();

	if(order == null)
		{
		if(playlist != null)
			order = playlist.playOrder;

		else if(audioService != null)
			order = audioService.getPlayOrder();

		else
			order = Playlist.PlayOrder.SEQUENTIAL;
		}

	return order;
	}

/**
 * A stored name that is not a RepeatMode constant makes Enum.valueOf throw
 * IllegalArgumentException, so only names written by setRepeatMode belong under this key.
 */
private Playlist.RepeatMode readRepeatModePref()
	{
	SharedPreferences prefs = getAppPrefs();
	Playlist.RepeatMode mode;

	if(prefs != null)
		mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

	else
		mode = null;

	return mode;
	}

private Playlist.PlayOrder readPlayOrderPref()
	{
	SharedPreferences prefs = getAppPrefs();
	Playlist.PlayOrder order;

	if(prefs != null)
		order = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));

	else
		order = null;

	return order;
	}

/**
 * Uses the activity's own preference file (getPreferences), separate from getAppPrefs. A missing
 * "listIndex" scrolls to the top.
 */
private void restoreListPosition()
	{
	// restore top position of list
	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

	if(prefs != null)
		{
		int index = prefs.getInt("listIndex", 0);

		if(layoutManager != null)
			layoutManager.scrollToPosition(index);
		}
	}

/**
 * Records the first fully visible row so that restoreListPosition can scroll back to it, along
 * with the playlist's playback state and current index.
 */
private void saveListPosition()
	{
	// save top position of audio list
	if(layoutManager != null)
		{
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();

		// NO_POSITION occurs when no row is fully visible, for example in an empty list; 0 is
		// stored then.
		if(index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if(prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
				{
				editor.putInt("listIndex", index);

				if(playlist != null)
					{
					// The playback state is stored by enum name and the index as-is, which can be
					// -1 when no track is current.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

				editor.commit();
				}
			}
		}
	}

/**
 * Inflates the menu, keeps or removes the share and refresh items according to the flags, and
 * applies any spinner requested before the menu existed.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
	{
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);

	// set enable of share action
	if(shareActionEnabled)
		{
		MenuItem shareItem = menu.findItem(R.id.share);

		if(shareItem != null)
			{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			if(shareItem != null)
				{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

	else
		{
		menu.removeItem(R.id.share);
		}

	// show or hide refresh menu item
	if(needRefreshAction)
		{
		// The refresh item is remembered so that showRefreshIcon and hideRefreshIcon can swap its
		// action view later.
		refreshMenuItem = menu.findItem(R.id.refresh);

		if(startProgressOnReady)
			showRefreshIcon();
		}

	else
		{
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
		}

	// The superclass's three-argument variant is used rather than the standard one.
	return super.onCreateOptionsMenu(inflater, menu, false);
	}

/**
 * Checks the submenu entry matching the current settings on every menu display. Any play order
 * other than SEQUENTIAL checks "shuffle on".
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
	{
	// set shuffle mode item checked state
	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

	if(shuffleItem != null)
		{
		SubMenu shuffleMenu = shuffleItem.getSubMenu();

		if(shuffleMenu != null)
			{
			Playlist.PlayOrder order = currentPlayOrder();
			shuffleItem =
					shuffleMenu.findItem(order == Playlist.PlayOrder.SEQUENTIAL ?
										 R.id.shuffle_mode_off : R.id.shuffle_mode_on);

			if(shuffleItem != null)
				shuffleItem.setChecked(true);
			}
		}

	// set repeat mode item checked state
	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

	if(repeatItem != null)
		{
		SubMenu repeatMenu = repeatItem.getSubMenu();

		if(repeatMenu != null)
			{
			Playlist.RepeatMode mode = currentRepeatMode();

			int itemId;

			// The default branch covers OFF as well as any other value, checking "repeat off".
			switch(mode)
				{
				case ONE_TRACK:
					{
					itemId = R.id.repeat_mode_single;
					break;
					}

				case ALL_TRACKS:
					{
					itemId = R.id.repeat_mode_all;
					break;
					}

				default:
					{
					itemId = R.id.repeat_mode_off;
					break;
					}
				}

			repeatItem = repeatMenu.findItem(itemId);

			if(repeatItem != null)
				repeatItem.setChecked(true);
			}
		}

	return super.onPrepareOptionsMenu(menu);
	}

/**
 * consumed decides whether the superclass also handles the item. The shuffle cases and a repeat
 * selection made without a playlist leave it false, so those items reach the superclass too.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
	{
	int id = item.getItemId();
	boolean consumed = false;

	switch(id)
		{
		case R.id.goto_current_track:
			{
			// Always shows the "no current track" message; no scrolling happens here.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			consumed = true;
			break;
			}

		case R.id.refresh:
			{
			// The scroll position is saved before the expansion, which later rebuilds the list and
			// restores the position.
			saveListPosition();
			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();

			consumed = true;
			break;
			}

		case R.id.shuffle_mode_off:
			{
			setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
			break;
			}

		case R.id.shuffle_mode_on:
			{
			setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
			break;
			}

		case R.id.repeat_mode_off:
			{
			if(playlist != null)
				{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
				}

			break;
			}

		case R.id.repeat_mode_single:
			{
			if(playlist != null)
				{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
				}

			break;
			}

		case R.id.repeat_mode_all:
			{
			if(playlist != null)
				{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
				}

			break;
			}

		case R.id.stop:
			{
			// send intent to stop playing
			if(audioService != null)
				{
				// An explicit intent to the running service's class with its stop action; nothing
				// is sent while unbound.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}

			consumed = true;
			break;
			}

		case R.id.share:
			{
			// Builds the share text in order of preference: the service's now-playing title plus
			// the current item's URI, then the local current track through describeTrack, then a
			// "listening to" line with the app name.
			String message = "";

			if(audioService != null && audioService.hasTrack())
				{
				// get now playing text
				String nowPlaying = audioService.getTrackTitle();

				// use name and URI if available
				if(nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, nowPlaying);

				// Example: a now-playing title "Song" and an item URI give the formatted
				// listening_to text for "Song", then a space, then the URI. With no usable title
				// the URI is shared alone.
				AudioItem current = audioService.getCurrentItem();

				if(current != null && current.hasUri())
					{
					if(message.length() > 0)
						message = message + " ";

					message = message + current.uri;
					}
				}

			else if(playlist != null && playlist.getCurrentIndex() != -1)
				message = describeTrack(playlist.getCurrentItem());

			// Reached when the service had neither a usable title nor a URI and no local track
			// applied.
			if(message.length() == 0)
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

			// share the message
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(intent);

			consumed = true;
			break;
			}
		}

	// return whether consumed here or let super decide
	return (consumed || super.onOptionsItemSelected(item));
	}

/**
 * True only when both the service and the playlist exist and the service's playlist matches ours;
 * the playback state is not consulted.
 */
private boolean isPlayingPlaylistTrack()
	{
	boolean playing;

	if(audioService == null || playlist == null)
		{
		playing = false;
		}

	else
		{
		Playlist servicePlaylist = audioService.getPlaylist();

		playing = playlist.matches(servicePlaylist);
		}

	return playing;
	}

/**
 * Each entry's group id encodes the action and its item id encodes the track index, which
 * onContextItemSelected decodes. Entries are added only for a valid index, and the track info and
 * download entries also need a non-null item.
 */
@Override
public final void onCreateRowContextMenu(ContextMenu menu, int id)
	{
	if(playlist != null && playlist.isValidIndex(id))
		{
		AudioItem item = playlist.getItem(id);

		if(item != null)
			{
			menu.setHeaderTitle(item.title);
			menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
			}
		else
			{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		// The ringtone entry needs telephony; notification and alarm entries are offered without
		// it.
		if(ringtoneMenuEnabled && hasTelephony())
			{
			menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		if(notificationMenuEnabled)
			{
			menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
		if(alarmMenuEnabled)
			{
			menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
		if(shareMenuEnabled)
			{
			menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
			}
		// Group 14 here is handled as play by onContextItemSelected, and groups 12, 13 and 19 as
		// download, cancel download and delete.
		if(item != null && item.isDownloadable())
			{
			menu.add(12, id, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(13, id, Menu.NONE, R.string.audio_context_menu_cancel_download);
			menu.add(14, id, Menu.NONE, R.string.audio_context_menu_play_download);
			menu.add(19, id, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
		}
	}

/**
 * Groups 1 to 4 cover the ringtone, notification, alarm and share actions, group 6 opens track
 * info, and other groups go to the inner switch. An item id of -1 goes straight to the superclass.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
	{
	// Context menu items carry the track index as their item id and the action as their group id
	// (see onCreateRowContextMenu).
	int trackIndex = item.getItemId();

	// test for undefined id
	if(trackIndex != -1)
		{
		// Group 6 is checked first because it needs only the playlist, not the message and intent
		// set up for the other actions.
		int groupId = item.getGroupId();

		if(groupId != 6)
			{
			String message;
			Intent intent = null;

			switch(groupId)
				{
				case 1:		// set as ringtone
					{
					if(ringtoneMenuEnabled)
						{
						// Writing system settings is checked first. Without it, the user is sent
						// to the system settings screen, and onActivityResult resumes with
						// requestSavePermission once access is granted.
						if(canWriteSettings())
							requestSavePermission(1, trackIndex);
						else
							requestWriteSettingsPermission(1, trackIndex);
						}

					break;
					}

				case 2:		// set as notification
					{
					if(notificationMenuEnabled)
						{
						if(canWriteSettings())
							requestSavePermission(2, trackIndex);
						else
							requestWriteSettingsPermission(2, trackIndex);
						}

					break;
					}

				case 3:		// set as alarm
					{
					if(alarmMenuEnabled)
						{
						if(canWriteSettings())
							requestSavePermission(3, trackIndex);
						else
							requestWriteSettingsPermission(3, trackIndex);
						}

					break;
					}

				case 4:		// share
					{
					if(shareMenuEnabled)
						{
						if(playlist != null)
							{
							// The share text comes from describeTrack, with the app-name line used
							// only if that text is empty.
							AudioItem selectedItem = playlist.getItem(trackIndex);

							if(selectedItem != null)
								{
								message = describeTrack(selectedItem);

								if(message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
								}
							else
								{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
						else
							{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						// start the share activity
						if(intent != null)
							startActivity(intent);
						}

					break;
					}

				default:
					{
					switch(groupId)
						{
						case 11:		// download and play
							{
							if(playlist != null)
								{
								AudioItem selectedItem = playlist.getItem(trackIndex);

								// Download-and-play: the play intent carries the track index,
								// player type, playlist id, manager action prefix and title, along
								// with a pending intent to reload the saved playlist file. A
								// pending intent wrapping the play intent is handed to the cache
								// service, directly when bound and otherwise through a DOWNLOAD
								// start intent. Live streams are never downloaded.
								if(selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.trackType.isLive())
									{
									// Each PendingIntent takes its own RequestCodes.nextCode()
									// value, because PendingIntent.getService with flags 0 returns
									// an existing PendingIntent when both the request code and the
									// intent match.
									int requestCode = RequestCodes.nextCode();

									Playlist p = playlist;
									String selectedTitle = selectedItem.title;

									Intent playIntent = new Intent("com.solneVex.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.solneVex.extra.TRACK_INDEX", trackIndex);
									playIntent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);

									if(p != null)
										playIntent.putExtra("com.solneVex.extra.PLAYLIST_ID", p.id);

									playIntent.putExtra("com.solneVex.extra.PLAYLIST_MANAGER_PREFIX", Audio600897_PlaylistManager.getActionPrefix());

									if(selectedTitle != null && ! selectedTitle.isEmpty())
										playIntent.putExtra("com.solneVex.extra.TITLE", selectedTitle);

									// The load intent lets the audio service reload this page's
									// playlist from "Audio600897_playlist.json".
									Intent loadIntent = Audio600897_PlaylistManager.createLoadIntent(this, "Audio600897_playlist.json");

									playIntent.putExtra("com.solneVex.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(
													this,
													RequestCodes.nextCode(),
													loadIntent,
													0));

									PendingIntent pendingIntent =
											PendingIntent.getService(
													this,
													requestCode,
													playIntent,
													0);

									if(pendingIntent != null)
										{
										// A bound cache service is called directly; otherwise the
										// same request is sent as a start intent, which creates
										// the service if needed.
										if(cacheService != null)
											{
											cacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
											}
										else
											{
											Intent downloadIntent = new Intent("com.solneVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.solneVex.extra.FROM_URI", selectedItem.uri);
											downloadIntent.putExtra("com.solneVex.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.solneVex.extra.AUTOPLAY_INTENT",
													pendingIntent);
											startService(downloadIntent);
											}

										eventName();
										getActivityTitleForAnalytics();
										}
									else
										{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										}
									}
								}

							break;
							}

						case 12:		// download
							{
							if(playlist != null)
								{
								AudioItem selectedItem = playlist.getItem(trackIndex);

								// Plain download without auto-play, with the same downloadable and
								// non-live checks as download-and-play.
								if(selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.trackType.isLive())
									{
									if(cacheService != null)
										{
										cacheService.download(selectedItem.uri);
										}
									else
										{
										Intent downloadIntent = new Intent("com.solneVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.solneVex.extra.FROM_URI", selectedItem.uri);
										downloadIntent.putExtra("com.solneVex.extra.AUTOPLAY", false);
										startService(downloadIntent);
										}
									}
								}

							break;
							}

						case 13:		// cancel download
							{
							// Cancelling needs a bound cache service; there is no start-intent
							// path here.
							if(playlist != null && cacheService != null)
								{
								AudioItem selectedItem = playlist.getItem(trackIndex);

								if(selectedItem != null)
									{
									cacheService.cancelDownload(selectedItem.uri);
									}
								}

							break;
							}

						case 14:		// play
						case 15:
							{
							playTrackAt(trackIndex);

							eventName();
							getActivityTitleForAnalytics();
							break;
							}

						case 16:		// pause
							{
							// Pause and stop act only on the row that is the current track of the
							// playlist the service is playing; for other rows nothing is sent.
							if(audioService != null && playlist != null
									&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
								{
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
								}

							break;
							}

						case 17:		// stop
							{
							if(audioService != null && playlist != null
									&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
								{
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
								}

							break;
							}

						case 18:		// reset to beginning
							{
							if(audioService != null && playlist != null)
								{
								boolean changed = false;

								// For the current track the service seeks to 0 and the cached size
								// is reset. For any other row only the cached size is reset, which
								// needs a bound cache service.
								if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
									{
									audioService.startIndex = 0;
									audioService.setAutoStart(false);
									audioService.seekTo(0);

									if(cacheService != null)
										cacheService.setSize(playlist.getUri(trackIndex), 0);

									changed = true;
									}

								else if(cacheService != null)
									{
									cacheService.setSize(playlist.getUri(trackIndex), 0);
									changed = true;
									}

								// The list is redrawn only when something was reset, so the rows
								// show the cleared progress.
								if(changed)
									{
									RecyclerView.Adapter adapter = recyclerView.getAdapter();

									if(adapter != null)
										{
										adapter.notifyDataSetChanged();
										}
									}
								}

							break;
							}

						case 19:		// clear cache
							{
							if(playlist != null)
								{
								AudioItem selectedItem = playlist.getItem(trackIndex);

								if(selectedItem != null)
									{
									// Deletes the cached file directly when bound, otherwise
									// through a DELETE start intent.
									if(cacheService != null)
										{
										cacheService.deleteCachedFile(selectedItem.uri);
										}
									else
										{
										Intent deleteIntent = new Intent("com.solneVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.solneVex.extra.FROM_URI", selectedItem.uri);
										startService(deleteIntent);
										}
									}
								}

							break;
							}

						default:
							{
							return super.onContextItemSelected(item);
							}
						}

					break;
					}
				}
			}

		else if(playlist != null)		// track info
			{
			// Only the item is recorded here. showDialog(3) then calls onPrepareDialog, which
			// starts the metadata fetch for pendingItem.
			AudioItem selectedItem = playlist.getItem(trackIndex);

			if(selectedItem != null)
				{
				// show the progress dialog and start the background task
				pendingItem = selectedItem;
				showDialog(3);
				}
			}

		// Every item with a track index is reported as handled, except groups that the inner
		// switch passes to the superclass.
		return true;
		}

	return super.onContextItemSelected(item);
	}

/**
 * Records the mode and track, then makes sure WRITE_EXTERNAL_STORAGE is granted: it shows a
 * rationale dialog first when the system suggests one, and otherwise requests it straight away.
 * The mode doubles as the request code, so onRequestPermissionsResult knows which sound type to
 * set. When the permission is already held, mode 3 maps to TYPE_ALARM, and the pending fields are
 * cleared.
 */
private void requestSavePermission(int mode, final int trackIndex)
	{
	pendingRequestCode = mode;
	pendingTrackIndex = trackIndex;

	// test permission
	if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
		// should we show an explanation?
		if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
			// ask user whether it is OK to request permissions again
			// response will be handled in onRequestPermissionsResult
			String message = getString(R.string.file_save_permission_request);
			// The request uses pendingRequestCode, captured when the user presses OK, rather than
			// the mode argument, so a reset by another path before then would send -1.
			showPermissionDialog(message,
					new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch(which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
								// request permission
								ActivityCompat.requestPermissions(
										Audio600897.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);

								break;
								}

							// Declining, any other button, or cancelling the dialog all drop the
							// pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								{
								// reset request code and track index to none
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
								}

							default:
								{
								// reset request code and track index to none
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
								}
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						// reset request code and track index to none
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						}
					});
			}

		else
			{
			// no explanation needed
			// request permission
			ActivityCompat.requestPermissions(this,
											  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											  mode);
			}
		}

	else
		{
		// permission is granted, so send intent to create ringtone file
		switch(mode)
			{
			// Modes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
			// TYPE_ALARM; any other mode sets nothing.
			case 1:
				{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				}

			case 2:
				{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				}

			case 3:
				{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				}

			default:
				{
				break;
				}
			}

		// reset request code and track index to none
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		}
	}

/**
 * The same listener serves both buttons and tells them apart by the which argument. Back or an
 * outside touch goes to cancelListener instead.
 */
private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
	new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

/**
 * Request codes 1 to 3 are the menu modes stored by requestSavePermission, and the track comes
 * from pendingTrackIndex. An empty grantResults array means the request was interrupted, so
 * nothing is set.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	switch(requestCode)
    	{
    	case 1:
    		{
    		// if request is cancelled, the result arrays are empty
    		if(grantResults.length > 0
    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    			setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    			}

			break;
    		}

		case 2:
    		{
    		// if request is cancelled, the result arrays are empty
    		if(grantResults.length > 0
    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    			setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    			}

			break;
    		}

		case 3:
    		{
    		// if request is cancelled, the result arrays are empty
    		if(grantResults.length > 0
    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    			setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    			}

			break;
    		}

        default:
    		{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
    		}
		}

	// reset flag for requesting permissions
	pendingRequestCode = -1;
	// Cleared after every outcome, including codes passed to the superclass.
	pendingTrackIndex = -1;
	}

/**
 * Explains why settings access is needed, then opens the system's write-settings screen for this
 * package with request code 50. onActivityResult matches on that code to continue the pending
 * request.
 */
private void requestWriteSettingsPermission(int mode, final int trackIndex)
	{
	pendingRequestCode = mode;
	pendingTrackIndex = trackIndex;

	// ask user whether it is OK to open the write settings screen
	String message = getString(R.string.write_settings_permission_request);
	showPermissionDialog(message,
			new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				switch(which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
						// The URI names the fixed package "com.solneVex" rather than reading the
						// package name at runtime.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.solneVex"));
						startActivityForResult(intent, 50);
						break;
						}

					case DialogInterface.BUTTON_NEGATIVE:
						{
						// reset request code and track index to none
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
						}

					default:
						{
						// reset request code and track index to none
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
						}
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
				{
				// reset request code and track index to none
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				}
			});
	}

/**
 * Before API 23 (M) the permission is granted at install, so true is returned without asking; from
 * M on, Settings.System.canWrite decides.
 */
private boolean canWriteSettings()
	{
	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

/**
 * Called when a metadata fetch finishes. It clears the fetch state, then posts the dialog work to
 * the handler: the progress dialog is removed, the text fields are built from the item and the
 * stream info, and dialog 2 is shown.
 */
void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
	metadataTask = null;
	pendingItem = null;

	if(handler != null)
		{
		handler.post(
				new Runnable()
				{
				@Override
				public void run()
					{
					removeDialog(3);

					// The comparison is by reference, so only the exact StreamInfo.empty()
					// instance, or null, counts as no stream info.
					if(info != null && info != StreamInfo.empty())
						{
						String separator = System.getProperty("line.separator");

						if(info.getDescription().length() > 0)
							{
							// Example: title "Jazz" with description "Live set" gives "Jazz", two
							// line separators, then "Live set".
							trackInfoTitle = item.title + separator + separator + info.getDescription();
							}
						else
							trackInfoTitle = item.title;

						// The stream block lists online state, current and unique listeners, peak,
						// maximum and bitrate, each on its own line, using the string resources'
						// formats.
						String label;

						if(info.online != 0)
							label = getString(R.string.metadata_status_online);
						else
							label = getString(R.string.metadata_status_offline);

						label = label + separator + getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);

						label = label + separator + getString(R.string.metadata_peak_listeners,
								info.peakListeners);

						label = label + separator + getString(R.string.metadata_max_listeners,
								info.maxListeners);

						label = label + separator + getString(R.string.metadata_bitrate,
								info.bitrate);

						trackInfoShoutcast = label;
						}

					else
						{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						}

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections for track info built through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// show track info dialog
					showingTrackInfo = true;
					// showingTrackInfo must be set before showDialog, because onPrepareDialog
					// fills the view only while it is true.
					showDialog(2);

					isNewHtml(item.uri);
					}
				});
		}
	}

/**
 * True only for a non-null URI different from lastBadHtml. A null lastBadHtml therefore treats
 * every non-null URI as new.
 */
private boolean isNewHtml(String uri)
	{
	return (uri != null && ! uri.equals(lastBadHtml));
	}

// track-info hooks used by the Audio600897Track*/ToastRunnable helpers
void clearTrackInfo()
	{
	metadataTask = null;
	pendingItem = null;
	}

void updateTrackInfoViews()
	{
	// onPrepareDialog fills the track info view when dialog 2 is shown
	}

/**
 * Resets the track info scroll offset to the top, so the next track info dialog starts there.
 */
void prepareTrackInfoDialog()
	{
	trackInfoScrollY = 0;
	}

/**
 * Managed dialogs: id 2 shows track info and id 3 is the fetch progress dialog. showDialog creates
 * each one once and calls onPrepareDialog on every display.
 */
@Override
protected Dialog onCreateDialog(int id)
	{
	Dialog d;

	switch(id)
		{
		case 2:		// track info dialog
			{
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			d = (new android.support.v7.app.AlertDialog.Builder(this))
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{
								// Both OK and cancel clear the flag, so a dismissed dialog is not
								// restored after recreation.
								showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
							@Override
							public void onCancel(DialogInterface arg0)
								{
								showingTrackInfo = false;
								}
							})
					.create();

			break;
			}

		case 3:		// get track info progress dialog
			{
			// Indeterminate because the fetch reports no progress.
			ProgressDialog progress = new ProgressDialog(this);
			d = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
						// With no task running, the dialog is only dismissed.
						if(metadataTask != null)
							{
							metadataTask.cancel(true);
							metadataTask = null;

							pendingItem = null;

							removeDialog(3);
							}
						}
					});

			break;
			}

		default:
			{
			d = super.onCreateDialog(id);
			break;
			}
		}

	return d;
	}

/**
 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the metadata
 * fetch for pendingItem.
 */
@Override
protected void onPrepareDialog(int id, Dialog d)
	{
	super.onPrepareDialog(id, d);

	switch(id)
		{
		case 2:		// track info dialog
			{
			// A recreated dialog 2 with the flag cleared keeps whatever the view already showed.
			if(showingTrackInfo)
				{
				if(trackInfoView != null)
					{
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

					if(tv != null)
						{
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
						}

					// artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);

					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Each section follows the same rule: a non-empty value shows its heading,
					// divider and text, and an empty or null value hides all three with GONE so no
					// gap remains.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(tv != null)
							{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
							}
						}

					else
						{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(tv != null)
							tv.setVisibility(View.GONE);
						}

					// album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);

					tv = (TextView) trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(tv != null)
							{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
							}
						}

					else
						{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(tv != null)
							tv.setVisibility(View.GONE);
						}

					// year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);

					tv = (TextView) trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
						{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(tv != null)
							{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
							}
						}

					else
						{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(tv != null)
							tv.setVisibility(View.GONE);
						}

					// shoutcast and stream info
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);

					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(tv != null)
							{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
							}
						}

					else
						{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(tv != null)
							tv.setVisibility(View.GONE);
						}

					// description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);

					tv = (TextView) trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(tv != null)
							{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll position is restored only in this branch, so it applies
							// only when the track has a description.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scroll != null)
								{
								// Posted so the scroll happens after layout; scrolling before the
								// text is measured would be clamped to zero.
								scroll.post(new Runnable()
									{
									@Override
									public void run()
										{
										scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}

					else
						{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(tv != null)
							tv.setVisibility(View.GONE);
						}
					}

				}

			break;
			}

		case 3:		// track info progress dialog
			{
			// Without a pending item, for example after a cancelled fetch, a message is posted
			// instead of a fetch.
			if(pendingItem != null)
				{
				AudioItem item = pendingItem;

				// Live streams are queried with LiveStreamTask on the item URI. A URI equal to
				// lastBadHtml skips the network and shows the dialog straight away with empty
				// stream info.
				if(item.trackType.isLive())
					{
					// if item not the same as the one already loaded, start background task
					if(isNewHtml(item.uri))
						{
						pendingItem = item;
						LiveStreamTask task = new LiveStreamTask(
										new Audio600897TrackLoadListener(this, item));
						metadataTask = task;

						// start background task using URI as param
						task.execute(new String[] { item.uri });
						}

					// otherwise, just show track info from before
					else
						{
						// StreamInfo.empty() takes the no-stream-info branch in showTrackInfo, so
						// only the title and description appear.
						showTrackInfo(item, StreamInfo.empty());
						}
					}

				else
					{
					// Recorded tracks are read either from a bundled asset through its file
					// descriptor, or from their URI by StreamMetadataTask.
					pendingItem = item;

					// start background task
					Audio600897TrackInfoCallback listener = new Audio600897TrackInfoCallback(this, item);

					// Assets are opened relative to the playlist's folder.
					if(item.isAsset())
						{
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;

						try
							{
							String uri = item.uri;
							// The page's folder while an expandable playlist is still loading.
							String folder = (playlist != null) ? playlist.folder : "Audio600897/playlist_1";

							// Example: folder "Audio600897/playlist_1" and item URI "track.mp3"
							// open "Audio600897/playlist_1/track.mp3". An empty or null folder
							// leaves the URI unchanged.
							if(folder != null && ! "".equals(folder))
								uri = folder + "/" + uri;

							// openFd throws IOException for a missing asset and also for one
							// stored compressed in the package.
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[] { afd });
							}

						catch(IOException e)
							{
							// On failure the fetch state is cleared and a fallback runnable is
							// posted, so the progress dialog does not stay up.
							e.printStackTrace();

							// no metadata task
							metadataTask = null;
							pendingItem = null;

							if(handler != null)
								{
								handler.post(new Audio600897TrackInfoRunnable(this, item));
								}
							}
						}

					else
						{
						// Non-asset tracks are read from their URI in the background.
						StreamMetadataTask task = new StreamMetadataTask(listener);
						metadataTask = task;

						task.execute(new String[] { item.uri });
						}
					}
				}

			else
				{
				if(handler != null)
					{
					handler.post(new Audio600897ToastRunnable(this));
					}
				}

			break;
			}
		}
	}

/**
 * Request code 50 marks the return from the write-settings screen. If access is now granted, the
 * pending request resumes through requestSavePermission; otherwise it is dropped. The superclass
 * always sees the result as well.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	if(requestCode == 50)
		{
		// The screen returns no useful result code, so canWriteSettings is checked again instead.
		if(canWriteSettings())
			{
			// continue the pending request once writing settings is allowed
			if(pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
				requestSavePermission(pendingRequestCode, pendingTrackIndex);
				}
			}

		else
			{
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			}
		}

	// let super handle it
	super.onActivityResult(requestCode, resultCode, data);
	}

/**
 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as lacking
 * it.
 */
private boolean hasTelephony()
	{
	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

/**
 * Checks in order: external storage mounted, playlist present, valid index, not a live stream, and
 * telephony for ringtones only. It then asks SetRingtoneService to install the track with the
 * playlist's asset folder. Each failed check shows its own toast.
 */
private void setAsRingtone(int trackIndex, int ringtoneType)
	{
	// do nothing if no external storage
	if(isStorageMounted())
		{
		if(playlist != null)
			{
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if(item != null)
				{
				if(item.trackType.isLive())
					{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
				else
					{
					// Notification and alarm sounds are allowed on devices without telephony; only
					// the ringtone type needs it.
					if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
						// call SetRingtone service
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The item is sent whole together with the folder, so the service can
						// locate the track's file itself.
						intent.putExtra("com.solneVex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.solneVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.solneVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						}

					else
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}

			else
				{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}

		else
			{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

	else
		{
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

/**
 * Produces the localised name used in the failure toasts.
 */
private String getRingtoneTypeName(int ringtoneType)
	{
	switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			{
			return getString(R.string.ringtone);
			}

		case RingtoneManager.TYPE_NOTIFICATION:
			{
			return getString(R.string.notification_sound);
			}

		case RingtoneManager.TYPE_ALARM:
			{
			return getString(R.string.alarm_sound);
			}

		default:
			{
			// Any type other than 1, 2 or 4 throws, so callers must pass the mapped type, not the
			// menu mode 3.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
	}

/**
 * True only when external storage is in the MEDIA_MOUNTED state; a read-only mount returns false.
 */
private static boolean isStorageMounted()
	{
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

/**
 * Builds the share line "title (artist, album, year) uri", leaving out missing parts and their
 * commas, and wraps it in the listening_to format. An item without a title uses its URI alone, and
 * a null item gives empty text inside the format.
 */
private String describeTrack(AudioItem item)
	{
	String text = "";

	if(item != null)
		{
		text = item.title;

		// Example: title "Blue" with artist "Band", no album and year present gives "Blue (Band, "
		// followed by the year and ")"; a title with none of the three stays bare.
		if(text != null && text.length() > 0)
			{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			if(hasArtist || hasAlbum || hasYear)
				{
				text = text + " (";

				if(hasArtist)
					{
					text = text + artist;

					if(hasAlbum)
						{
						text = text + ", " + album;

						if(hasYear)
							{
							text = text + ", " + year;
							}
						}

					else if(hasYear)
						{
						text = text + ", " + year;
						}
					}

				else if(hasAlbum)
					{
					text = text + album;

					if(hasYear)
						{
						text = text + ", " + year;
						}
					}

				else if(hasYear)
					{
					text = text + year;
					}

				text = text + ")";
				}

			// add URI if it exists
			if(item.hasUri())
				{
				// A space separates the URI from any text before it.
				if(text.length() > 0)
					text = text + " ";

				text = text + item.uri;
				}
			}

		else
			{
			// use URI if available
			String uri = item.uri;

			if(uri != null && uri.length() > 0)
				text = item.uri;

			else
				text = "";
			}
		}

	else
		{
		text = "";
		}

	// Always formatted, so the returned string contains the listening_to wording even when text is
	// empty.
	return getString(R.string.listening_to, text);
	}

/**
 * Dispatches by view id. Transport buttons send explicit intents to the service when it is
 * present. Previous and next move only the local playlist when the service is playing another
 * playlist. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
 * with a toast.
 */
@Override
public void onClick(View v)
	{
	if(v != null)
		{
		int id = v.getId();

		if(id == R.id.play)
			{
			// send intent to play
			if(audioService != null)
				{
				// Unlike playTrackAt, auto-start is not switched off here, and the track index is
				// the playlist's current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.solneVex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				eventName();
				getActivityTitleForAnalytics();
				}
			}

		else if(id == R.id.pause)
			{
			if(audioService != null)
				{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}

		else if(id == R.id.stop)
			{
			if(audioService != null)
				{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}

		else if(id == R.id.prev)
			{
			// When the service plays our playlist, it moves the track itself. Otherwise only the
			// highlighted row changes, which is why the adapter is redrawn.
			if(isPlayingPlaylistTrack())
				{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
				}

			else
				{
				if(playlist != null)
					{
					playlist.previous();

					// recycler views require this
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
					}

				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

		else if(id == R.id.next)
			{
			if(isPlayingPlaylistTrack())
				{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				}

			else
				{
				if(playlist != null)
					{
					// AdvanceReason.MANUAL is passed so that the playlist knows the user skipped
					// rather than the track ending.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// recycler views require this
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
					}

				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

		else if(id == R.id.indicator_shuffle)
			{
			// Shuffle is treated as a two-state toggle: SEQUENTIAL switches to SHUFFLE, and any
			// other order switches back to SEQUENTIAL.
			Playlist.PlayOrder order = currentPlayOrder();

			if(order == Playlist.PlayOrder.SEQUENTIAL)
				{
				setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}

			else
				{
				setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

		else if(id == R.id.indicator_repeat)
			{
			Playlist.RepeatMode mode = currentRepeatMode();

			// Each mode moves to the next in a fixed cycle, and the toast names the new mode.
			switch(mode)
				{
				case OFF:
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					}

				case ONE_TRACK:
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					}

				case ALL_TRACKS:
					{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					}
				}
			}
		}
	}

/**
 * Shows the spinner in the refresh item right away when the menu exists; otherwise it leaves
 * startProgressOnReady set so onCreateOptionsMenu shows the spinner later.
 */
private void showRefreshIcon()
	{
	if(refreshMenuItem != null)
		{
		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		startProgressOnReady = false;
		}

	else
		{
		startProgressOnReady = true;
		}
	}

/**
 * Clears both the spinner and any deferred request, so a menu created afterwards shows no spinner.
 */
private void hideRefreshIcon()
	{
	if(refreshMenuItem != null)
		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

	startProgressOnReady = false;
	}

/**
 * Refreshes the seek bar, time labels, title and play/pause buttons from the service. The controls
 * are enabled only when the service holds our playlist; otherwise everything is reset to the idle
 * "no track" state.
 */
private void updatePlayerUi()
	{
	// Looked up on every call, because onStop drops the cached reference.
	seekBar = (SeekBar) findViewById(R.id.seekbar);

	if(seekBar != null)
		{
		if(audioService != null && isPlayingPlaylistTrack())
			{
			seekBar.setEnabled(true);

			if(audioService.hasTrack())
				{
				// The seek bar's maximum is the duration, so progress and duration share one unit
				// and feed TimeFormatter alike.
				seekBar.setMax(audioService.getDuration());

				// if text not set by broadcast or no track already playing show current text
				if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getTrackTitle());

				int position = audioService.getPosition();

				// -1 means the position is unknown, and the bar and label are reset to 0:00.
				if(position != -1)
					{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					}

				else
					{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					}

				int duration = audioService.getDuration();

				if(duration != -1)
					{
					setTotalTime(TimeFormatter.format(duration));
					}

				else
					{
					setTotalTime("0:00");
					}

				// Starts the once-per-second progress loop, which reposts itself only while
				// playing.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
				}

			else
				{
				seekBar.setProgress(0);
				}

			// Only touch changes seek the service, and only when it holds our playlist, so the
			// setProgress calls from the updater do not cause seeks. The time label follows the
			// drag either way.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
					{
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch)
						{
						if(fromTouch && audioService != null)
							{
							if(isPlayingPlaylistTrack())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
							}
						}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar)
						{

						}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar)
						{

						}
					});

			// The pause button shows only when the service is playing our playlist; otherwise the
			// play button shows.
			setPlayPauseVisible(audioService.isPlaying());
			}

		else
			{
			// Idle state: disabled bar, zeroed labels, the no_track title, the play button, and a
			// redrawn list so no row stays highlighted.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			setPlayPauseVisible(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			// stop blinking
			stopBlinking();

			// notify data set changed
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if(adapter != null)
				adapter.notifyDataSetChanged();
			}
		}
	}

/**
 * Asks the manager to load "Audio600897_playlist.json" when it is no older than maxAge
 * milliseconds. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
 * triggers an expansion.
 */
private void loadPlaylist(long maxAge)
	{
	// this playlist is expandable, send service to load it
	Intent playlistIntent =
			new Intent("com.solneVex.Audio600897.PlaylistManager.action.LOAD", null, this, Audio600897_PlaylistManager.class);
	playlistIntent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME",
			"Audio600897_playlist.json");
	// Sent as a long, matching the long arithmetic used by callers, for example 86,400,000 for one
	// day.
	playlistIntent.putExtra("com.solneVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
	startService(playlistIntent);
	}

/**
 * Asks the manager to write the current playlist to this page's playlist file.
 */
private void savePlaylist()
	{
	// send service to save playlist
	Intent playlistIntent =
			new Intent("com.solneVex.Audio600897.PlaylistManager.action.SAVE", null, this, Audio600897_PlaylistManager.class);
	playlistIntent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME",
			"Audio600897_playlist.json");
	// The playlist travels through the manager's static holder rather than the intent and is set
	// before the request is sent.
	Audio600897_PlaylistManager.setCurrentPlaylist(playlist);
	startService(playlistIntent);
	}

/**
 * Example: playing is true but the service holds another playlist, so the play button stays
 * visible and the pause button hidden.
 */
private void setPlayPauseVisible(boolean playing)
	{
	// Both conditions must hold for the pause button to show.
	boolean isPlayingPlaylistTrack = playing && isPlayingPlaylistTrack();

	if(playButton == null)
		playButton = (ImageButton) findViewById(R.id.play);

	if(playButton != null)
		{
		if(isPlayingPlaylistTrack)
			playButton.setVisibility(View.GONE);
		else
			playButton.setVisibility(View.VISIBLE);
		}

	if(pauseButton == null)
		pauseButton = (ImageButton) findViewById(R.id.pause);

	if(pauseButton != null)
		{
		if(isPlayingPlaylistTrack)
			pauseButton.setVisibility(View.VISIBLE);
		else
			pauseButton.setVisibility(View.GONE);
		}
	}

/**
 * SHUFFLE keeps the current drawable in the active colour; SEQUENTIAL and any other order reset
 * the shuffle drawable in the inactive colour.
 */
private void updateShuffleIcon(Playlist.PlayOrder order)
	{
	ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

	if(ib != null)
		{
		switch(order)
			{
			case SEQUENTIAL:
				{
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}

			// No drawable is set here, so the shuffle icon keeps whichever image it already has.
			case SHUFFLE:
				{
				ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				}

			default:
				{
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			}
		}
	}

/**
 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable. Both
 * are shown in the active colour, while OFF uses the plain drawable in the inactive colour.
 */
private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
	ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

	if(iv != null)
		{
		switch(mode)
			{
			case OFF:
				{
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}

			case ONE_TRACK:
				{
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				}

			case ALL_TRACKS:
				{
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				}

			default:
				{
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			}
		}
	}

/**
 * Null or empty messages are ignored. The single Toast is created lazily and its text replaced, so
 * a new message overrides one still showing.
 */
private void showToast(String message)
	{
	if(message != null && message.length() > 0)
		{
		// Created with an empty text because setText supplies the real message.
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if(toast != null)
			{
			toast.setText(message);
			toast.show();
			}
		}
	}

/**
 * The view is looked up once and cached; a missing view makes the update a no-op.
 */
private void setTotalTime(String totalTime)
	{
	if(totalTimeView == null)
		totalTimeView = (TextView) findViewById(R.id.time_total);

	if(totalTimeView != null)
		totalTimeView.setText(totalTime);
	}

private void setCurrentTime(String currentTime)
	{
	if(currentTimeView == null)
		currentTimeView = (TextView) findViewById(R.id.time_current);

	if(currentTimeView != null)
		{
		currentTimeView.setText(currentTime);
		}
	}

/**
 * statusText is recorded before the view lookup, so it is remembered even when the title view is
 * absent.
 */
private void setTrackTitle(String trackTitle)
	{
	statusText = trackTitle;

	if(trackTitleView == null)
		trackTitleView = (TextView) findViewById(R.id.track_title);

	if(trackTitleView != null)
		trackTitleView.setText(trackTitle);
	}

private void stopBlinking()
	{
	if(blinker != null && currentTimeView != null)
		{
		blinker.start();
		currentTimeView.setVisibility(View.VISIBLE);
		}
	}

// hands the given playlist to the audio service, keeping the current track when it is the same playlist
private void syncServicePlaylist(Playlist newPlaylist)
	{
	// The service keeps its current track across the switch: the index of the service's current
	// item is carried into the new playlist when possible. Without a service playlist, the new
	// playlist is simply installed from index 0.
	if(audioService != null && newPlaylist != null)
		{
		Playlist servicePlaylist = audioService.getPlaylist();

		if(servicePlaylist != null)
			{
			Playlist.resetIdentity();

			// A service playlist equal to our playlist field skips the index search. Callers have
			// already assigned newPlaylist to that field before calling.
			if(! servicePlaylist.isEqualTo(playlist))
				{
				if(! servicePlaylist.matches(newPlaylist))
					return;

				// A service playing a different playlist that does not match the new one is left
				// alone, and nothing is handed over.
				int index = servicePlaylist.getCurrentIndex();

				// The service playlist's own index is trusted only when it still points at the
				// item the service is playing. Otherwise the current item is searched for in the
				// new playlist, first by indexOf and then by URI.
				if(index == -1 || ! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
					AudioItem current = audioService.getCurrentItem();

					if(current != null)
						{
						// Example: the new playlist reorders tracks so the playing item moves from
						// 3 to 5. indexOf finds 5 and setCurrentIndex(5) keeps the highlight on
						// it. When both searches fail, the index stays -1 and is not applied.
						index = newPlaylist.indexOf(current);

						if(index == -1)
							index = newPlaylist.indexOfUri(current.uri);
						}

					else
						{
						index = -1;
						}
					}

				if(newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
				}

			// The new playlist inherits the service's playback state, so the rows and controls
			// reflect whether it is playing.
			newPlaylist.playbackState = audioService.getPlaybackState();
			}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
		}
	}

/**
 * Reposts itself every 1000 ms while the service is playing. The loop ends when playback stops,
 * when the service reference is null, or when seekBar is null after onStop.
 */
private Runnable progressUpdater = new Runnable()
	{
	@Override
	public void run()
		{
		if(audioService != null)
			{
			if(seekBar != null)
				{
				int position = audioService.getPosition();

				if(position != -1)
					{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					}
				else
					{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
					}

				// Checked after updating so that a final position is shown when playback has just
				// stopped.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

private int lastRotation = -1;

public class SetRingtoneReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();

		if("com.solneVex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

		else if("com.solneVex.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

/**
 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored play order and repeat
 * mode, sync it to the service and rebuild the list; only LOADED saves it back. NOT_LOADED starts
 * an expansion, and ERROR hides the spinner only for an expansion error.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();

		if("com.solneVex.Audio600897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
			// hand the new playlist to the service only if it has none or it already plays ours
			boolean updateService = true;

			// Evaluated before the playlist field is replaced, so the comparison is against the
			// previous playlist: the service is updated only when it has no playlist or was
			// playing ours.
			if(audioService == null
					|| (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)))
				updateService = false;

			Playlist.RepeatMode mode = currentRepeatMode();
			Playlist.PlayOrder order = currentPlayOrder();
			// The manager hands the loaded playlist over through its static holder, not through
			// the broadcast intent.
			Playlist loaded = Audio600897_PlaylistManager.getCurrentPlaylist();

			if(loaded != null)
				{
				playlist = loaded;
				playlist.repeatMode = mode;
				playlist.playOrder = order;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				updateShuffleIcon(currentPlayOrder());
				updateRepeatIcon(currentRepeatMode());
				// Saving right away refreshes the playlist file after the stored modes are
				// applied.
				savePlaylist();

				// setPlaylist runs again even though syncServicePlaylist may already have
				// installed the playlist, resetting startIndex to 0.
				if(updateService)
					{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					}

				updatePlayerUi();

				if(audioService != null && isPlayingPlaylistTrack()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
					if(blinker != null)
						blinker.stop();
					}
				}
			}

		else if("com.solneVex.Audio600897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
			// No usable saved playlist exists, so it is rebuilt from the resource arrays.
			expandPlaylist();
			}

		else if("com.solneVex.Audio600897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
			boolean updateService = true;

			if(audioService == null
					|| (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)))
				updateService = false;

			Playlist.RepeatMode mode = currentRepeatMode();
			Playlist.PlayOrder order = currentPlayOrder();
			// The loaded-playlist steps are repeated except for the save, since the expansion
			// request already asked the manager to save after expanding.
			Playlist expanded = Audio600897_PlaylistManager.getCurrentPlaylist();

			if(expanded != null)
				{
				playlist = expanded;
				playlist.repeatMode = mode;
				playlist.playOrder = order;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				updateShuffleIcon(currentPlayOrder());
				updateRepeatIcon(currentRepeatMode());

				if(updateService)
					{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					}
				}

			// Hidden even when the manager returned no playlist, so the spinner never stays up
			// after an expansion completes.
			hideRefreshIcon();
			}

		else if(! "com.solneVex.Audio600897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.solneVex.Audio600897.PlaylistManager.broadcast.ERROR".equals(action))
			{
			// Only ERROR broadcasts reach this block; SAVED matches no branch. The status must be
			// a PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
			String status = intent.getStringExtra("com.solneVex.PlaylistManager.extra.STATUS");

			if(status != null)
				{
				// Only a failed expansion changes the UI, by hiding the spinner that
				// expandPlaylist showed.
				switch(PlaylistStatus.valueOf(status))
					{
					case ERROR_SAVING:
						{
						break;
						}

					case ERROR_LOADING:
						{
						break;
						}

					case ERROR_EXPANDING:
						{
						hideRefreshIcon();
						break;
						}

					default:
						{
						break;
						}
					}
				}
			}
		}
	}

/**
 * Applies playback broadcasts to the controls, but only while the service holds our playlist, so
 * events from another page's playlist are ignored.
 */
public class AudioServiceReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		// The action is read before the filter check, but nothing is done when the service's
		// playlist does not match ours.
		String action = intent.getAction();

		// test whether this intent is one of the ones we should process
		if(! isPlayingPlaylistTrack())
			return;

		if("com.solneVex.broadcast.STATE_CHANGED".equals(action))
			{
			String state = intent.getStringExtra("com.solneVex.extra.STATE");
			intent.getIntExtra("com.solneVex.extra.PLAYER_TYPE", 0);

			// The state extra must be a PlaybackState constant name: valueOf throws
			// NullPointerException for a missing extra and IllegalArgumentException for an unknown
			// name.
			switch(AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the new title and the pause button early and resets the
				// position, since the service may have restarted.
				case Preparing:
					{
					if(audioService != null)
						setTrackTitle(audioService.getTrackTitle());

					setPlayPauseVisible(true);

					// stop blinking
					stopBlinking();

					// set progress to "0:00" in case service was restarted
					if(seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");

					break;
					}

				// The seek bar is looked up again if onStop dropped it. A real title is blanked,
				// while the no_track text stays.
				case Stopped:
					{
					if(seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if(seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					setPlayPauseVisible(false);
					stopBlinking();

					// Compared with the no_track text so that the idle label set by updatePlayerUi
					// is not replaced by an empty title.
					if(statusText != null && ! statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;
					}

				// A full refresh sets the duration and restarts the progress loop for the new
				// playback.
				case Playing:
					{
					updatePlayerUi();

					setPlayPauseVisible(true);

					// stop blinking
					stopBlinking();

					break;
					}

				case Paused:
					{
					setPlayPauseVisible(false);

					// start blinking
					if(blinker != null)
						blinker.stop();

					break;
					}
				}

			// update selection
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			// The list is redrawn after every state change so that each row's play state indicator
			// follows the service.
			if(adapter != null)
				adapter.notifyDataSetChanged();
			}

		else if("com.solneVex.broadcast.POSITION_CHANGED".equals(action))
			{
			// Position updates are dropped while no seek bar is cached.
			if(seekBar != null)
				{
				// set seek bar position
				int position = intent.getIntExtra("com.solneVex.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);

				// set current time label text
				setCurrentTime(TimeFormatter.format(position));
				}
			}

		else if("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			String nowPlaying = intent.getStringExtra("com.solneVex.extra.NOW_PLAYING_TEXT");

			// An empty text shows no_track. A stopped service that still has a real title blanks
			// it rather than showing the new text.
			if(nowPlaying == null || nowPlaying.length() == 0)
				{
				nowPlaying = getString(R.string.no_track);
				}

			else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)))
				{
				nowPlaying = "";
				}

			setTrackTitle(nowPlaying);
			}

		else if("com.solneVex.broadcast.TRACK_CHANGED".equals(action))
			{
			// nothing for now
			}

		else if("com.solneVex.broadcast.ERROR".equals(action))
			{
			// show the error from the audio service
			String message = intent.getStringExtra("com.solneVex.extra.ERROR_MESSAGE");

			// An error message replaces the track title; a broadcast without a message changes
			// nothing.
			if(message != null)
				setTrackTitle(message);
			}
		}
	}

/**
 * Every cache broadcast, whatever its action, restarts the full cache sync.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		syncCacheStatus();
		}
	}

// restarts the cache synchronizer for the current playlist
private void syncCacheStatus()
	{
	// Cancelling the old task first means only the newest sync can refresh the list, because
	// onPostExecute checks isCancelled.
	if(cacheTask != null)
		cacheTask.cancel(true);

	// A new task is needed each time, because an AsyncTask instance can be executed only once.
	cacheTask = new CacheSyncTask();
	cacheTask.activity = this;
	cacheTask.execute();
	}

/**
 * Reconciles the cache service's entry for each playlist track, working in doInBackground and
 * reading the activity's fields through activity. It reports whether anything changed so that
 * onPostExecute can redraw the list.
 */
final class CacheSyncTask extends AsyncTask
	{
	Audio600897 activity;

	/**
	 * Runs on the main thread and redraws the list only when the sync changed an entry and was not
	 * cancelled.
	 */
	@Override
	protected final void onPostExecute(Object changedObj)
		{
		// The background result is always a Boolean, so this unboxing cast cannot fail.
		boolean changed = (Boolean) changedObj;

		if(! isCancelled())
			{
			if(changed)
				{
				// notify data set changed
				if(activity.recyclerView != null)
					{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	/**
	 * Needs both the playlist and the cache service. With the audio service present, it also marks
	 * playing, streaming and paused states and stops entries left playing elsewhere; without it,
	 * only the keep and downloaded checks run.
	 */
	@Override
	protected final Object doInBackground(Object[] dummy)
		{
		// make sure there is a playlist and cache service
		boolean changed = false;

		if(activity.playlist != null && activity.cacheService != null)
			{
			// Settings are read once per sync, so a change during the loop applies to the next
			// run.
			boolean cacheEnabled = CacheSettings.isKeepFiles();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			if(activity.audioService != null)
				{
				// get the playing track
				boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service plays another playlist, AudioItem.empty() is used as the
				// current item so that the per-item comparison does not pick a track from a
				// different playlist.
				AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int n = activity.playlist.size();

				for(int i = 0; i < n && ! isCancelled(); ++i)
					{
					AudioItem item = activity.playlist.getItem(i);

					if(item != null)
						{
						String uri = item.uri;
						// item.matches decides which row is the playing one; the cache entry is
						// keyed by the item's URI.
						boolean isCurrentTrack = item.matches(current);

						// Only tracks with a cache entry go through the state checks; the
						// current-track status below applies to every track.
						boolean isDownloaded = (activity.cacheService.hasEntry(uri));

						if(isDownloaded)
							{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// Kept items whose file is gone, or any kept item while file keeping is
							// disabled, lose the keep flag so they can be cached again.
							if(cacheItem.keep)
								{
								// if we have this in local storage, don't check cache
								File file;
								boolean exists;

								// With file keeping disabled the file is treated as missing, so
								// the keep flag is cleared without checking the disk.
								if(cacheEnabled)
									{
									String filename = cacheItem.fileName;
									file = (activity.cacheService != null && filename != null && filename.length() > 0 ? new File(activity.cacheService.getFilePath(filename)) : null);
									exists = (file != null && file.exists());
									}

								else
									{
									exists = false;
									}

								if(! exists)
									{
									// clear status so cache could be recreated
									activity.cacheService.setKeep(uri, false);

									changed = true;
									}
								}

							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
								// A finished download is marked kept when its file is on disk;
								// otherwise its state returns to NONE so it can be downloaded
								// again. changed is set either way.
								boolean exists;

								if(cacheEnabled)
									{
									String filename = cacheItem.fileName;
									File file = (activity.cacheService != null && filename != null && filename.length() > 0 ? new File(activity.cacheService.getFilePath(filename)) : null);
									exists = (file != null && file.exists());
									}

								else
									{
									exists = false;
									}

								// Example: a DOWNLOADED entry whose file exists becomes kept. The
								// next sync sees keep set and only checks that the file is still
								// there.
								if(exists)
									{
									activity.cacheService.setKeep(uri, true);
									}

								else
									{
									// clear status so cache could be recreated
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

								// Set on both paths because each path writes to the cache entry.
								changed = true;
								}

							// just test for queued downloads at start
							CacheItem.CacheState state = cacheItem.state;

							// Queued entries are started only when auto-download is enabled, and
							// only for downloadable, non-live tracks.
							if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
								if(item.isDownloadable() && ! item.trackType.isLive())
									activity.cacheService.download(item.uri);
								}

							// change cache state if item was playing in another playlist
							else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
								// An entry marked PLAYING or STREAMING becomes STOPPED unless it
								// is the service's current track in this playlist.
								if(! isCurrentPlaylist || ! isCurrentTrack)
									{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
									}
								}
							}


						// set status for currently executing playlist
						if(isCurrentPlaylist && isCurrentTrack)
							{
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Other service states leave it
							// unchanged.
							if(activity.audioService.isPlaying())
								{
								if(activity.audioService.isStreaming())
									{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}

								else
									{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

								changed = true;
								}

							else if(activity.audioService.isPaused())
								{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
								}
							}
						}
					}
				}

			else
				{
				// Without the audio service no track counts as current, so only the keep and
				// downloaded checks apply.
				int n = activity.playlist.size();

				for(int i = 0; i < n && ! isCancelled(); ++i)
					{
					AudioItem item = activity.playlist.getItem(i);

					if(item != null)
						{
						String uri = item.uri;

						boolean isDownloaded = activity.cacheService.hasEntry(uri);

						if(isDownloaded)
							{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if(cacheItem.keep)
								{
								// if we have this in local storage, don't check cache
								boolean exists;

								if(cacheEnabled)
									{
									String filename = cacheItem.fileName;
									File file = (activity.cacheService != null && filename != null && filename.length() > 0 ? new File(activity.cacheService.getFilePath(filename)) : null);
									exists = (file != null && file.exists());
									}

								else
									{
									exists = false;
									}

								if(! exists)
									{
									// clear status so cache could be recreated
									activity.cacheService.setKeep(uri, false);

									changed = true;
									}
								}

							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
								boolean exists;

								if(cacheEnabled)
									{
									String filename = cacheItem.fileName;
									File file = (activity.cacheService != null && filename != null && filename.length() > 0 ? new File(activity.cacheService.getFilePath(filename)) : null);
									exists = (file != null && file.exists());
									}

								else
									{
									exists = false;
									}

								if(exists)
									{
									activity.cacheService.setKeep(uri, true);
									}

								else
									{
									// clear status so cache could be recreated
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

								changed = true;
								}
							}
						}
					}
				}
			}

		else if(activity.playlist != null)
			{
			@SuppressWarnings("unused")
			AudioCacheService service = activity.cacheService;
			}

		// Auto-boxed into the Object result that onPostExecute unboxes.
		return changed;
		}

	@Override
	protected final void onCancelled()
		{
		}
	}

/**
 * The most recently started sync, or null. syncCacheStatus replaces it and onStop cancels it.
 */
private CacheSyncTask cacheTask;
int appNameRes = -1;
/**
 * View of the track info dialog (id 2), null until that dialog is first created.
 */
private View trackInfoView;
}
