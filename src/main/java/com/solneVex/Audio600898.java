/*
 * Shows an audio playlist as a list with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks per-track downloads. onCreate builds the
 * playlist from resource arrays. For an expandable playlist it asks the playlist manager service
 * to load or expand it instead, and the result arrives later as a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop undoes each of these, so service-driven UI updates only happen between those two calls.
 * Row context menus set ringtones, share, show track info in a dialog or manage cached downloads.
 * Their permission prompts carry the pending action in pendingRequestCode and pendingRequestArg.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so the adapter calls back into onItemClicked and onCreateRowContextMenu.
 */
public class Audio600898 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it,
	 * and for DIALOG_PROGRESS also starts the metadata query.
	 */
	private static final int
		DIALOG_TRACK_INFO = 2,
		DIALOG_PROGRESS = 3;

	/**
	 * Each row context menu entry uses one of these as its group id and the track position as its
	 * item id. The ringtone, notification and alarm values also serve as permission request codes,
	 * so onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int
		CM_GROUP_RINGTONE = 1,
		CM_GROUP_NOTIFICATION = 2,
		CM_GROUP_ALARM = 3,
		CM_GROUP_SHARE = 4,
		CM_GROUP_TRACK_INFO = 6,
		CM_GROUP_DOWNLOAD = 11,
		CM_GROUP_DOWNLOAD_START = 12,
		CM_GROUP_DOWNLOAD_CANCEL = 13,
		CM_GROUP_PLAY = 14,
		CM_GROUP_START = 15,
		CM_GROUP_PAUSE = 16,
		CM_GROUP_STOP = 17,
		CM_GROUP_RESET = 18,
		CM_GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int
		REQUEST_WRITE_SETTINGS = 50;

	private static boolean
		defaultEnabled = true;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker
		parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last swatch from onToolbarSwatchReady; kept only when it is not -1.
	 */
	private int
		toolbarSwatchColor;

	/**
	 * Last text passed to setTrackTitle, saved across recreation. Comparing it with the no_track
	 * string decides whether the title may be replaced or blanked.
	 */
	private String
		statusText;

	/**
	 * Set from the binder in onServiceConnected; null before the binding connects and after
	 * onDestroy.
	 */
	private AudioService
		audioService;

	private AudioServiceReceiver
		audioServiceReceiver;

	private AudioCacheServiceReceiver
		audioCacheServiceReceiver;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop; onStart binds
	 * the cache service again whenever it is false.
	 */
	private boolean
		cacheBound;

	private AudioCacheService
		audioCacheService;

	private SetRingtoneReceiver
		ringtoneReceiver;

	private PlaylistManagerReceiver
		playlistReceiver;

	private LocalBroadcastManager
		localBroadcastManager;

	/**
	 * The sync currently running. syncCacheStatus cancels it before starting a new one, and onStop
	 * cancels it before the services are unbound.
	 */
	private CacheSyncTask
		cacheSyncTask;

	/**
	 * Inflated when the track info dialog is created, refilled in onPrepareDialog, and read in
	 * onSaveInstanceState for its scroll offset.
	 */
	private View
		trackInfoView;

	/**
	 * Scroll offset of the track info text, restored after recreation and reset to 0 whenever a
	 * new item's info is prepared.
	 */
	int
		trackInfoScrollY;

	/**
	 * Texts shown in the track info dialog. They live in fields and in the saved bundle, so the
	 * dialog can be refilled after recreation without a new query.
	 */
	String
		trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) so
	 * onPrepareDialog knows what to query, cleared when the query finishes or is cancelled, and
	 * saved as a parcelable.
	 */
	AudioItem
		pendingItem;

	/**
	 * The running info query, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataTask
		metadataTask;

	/**
	 * Compared with a live item's URI in isNewTrackUrl; when they are equal, no stream query is
	 * made and only the title is shown.
	 */
	volatile String
		lastBadHtml;

	/**
	 * playlistExpandable selects loading through the playlist manager instead of building from
	 * resources. startPlaybackPending asks for track 0 to start once both playlist and service
	 * exist. configChanging is true from onRetainCustomNonConfigurationInstance until the next
	 * onPause.
	 */
	private boolean
		playlistExpandable,
		startPlaybackPending,
		configChanging;

	protected RecyclerView
		recyclerView;

	protected LinearLayoutManager
		layoutManager;

	/**
	 * Refresh action item. It is null until the menu is created, or when refresh was removed from
	 * it, and showRefreshItem defers its request while the field is null.
	 */
	private MenuItem
		refreshMenuItem;

	/**
	 * startProgressWhenReady records a progress request made before the menu existed.
	 * needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private boolean
		startProgressWhenReady,
		needRefreshAction;

	/**
	 * True while the track info dialog is open. It is saved so that onCreate loads the stored
	 * playlist with no age limit after recreation.
	 */
	boolean
		showingTrackInfo;

	/**
	 * The list shown in the adapter. It is replaced when the playlist manager delivers a loaded or
	 * expanded list, or when the service already holds a matching one.
	 */
	private Playlist
		playlist;

	private ActiveTask
		trackInfoLoader;

	/**
	 * Looked up lazily. seekBar and trackTitleView are cleared in onStop so that updatePlayerUi
	 * and setTrackTitle look them up again.
	 */
	private SeekBar
		seekBar;

	private TextView
		currentTimeView,
		totalTimeView,
		trackTitleView;

	private ImageButton
		playButton,
		pauseButton;

	int
		appNameRes = -1;

	/**
	 * Context menu group (ringtone, notification or alarm) and track position waiting on a
	 * permission answer. -1 means nothing is pending; every outcome resets both.
	 */
	private int
		pendingRequestCode = -1,
		pendingRequestArg = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType
		playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast
		toast = null;

	/**
	 * Starting values, used until applyToolbarColors replaces them from the theme or the toolbar
	 * color.
	 */
	private int
		primaryTint = -536870913,
		secondaryTint = -536870913;

	/**
	 * bindRequested is set as soon as bindService is called and serviceBound once it connects.
	 * onStart binds only when both are false; onStop unbinds when either is true and clears both.
	 */
	private boolean
		serviceBound = false,
		bindRequested = false;

	/**
	 * Gate both the context menu entries and their handlers. shareAsAction puts the share item in
	 * the toolbar instead of removing it.
	 */
	private boolean
		ringtoneEnabled = true,
		notificationEnabled = true,
		alarmEnabled = true,
		shareEnabled = true,
		shareAsAction = true;

	/**
	 * State the blink runnable applies on its next tick, flipped after each tick.
	 */
	private boolean
		blinkVisible = false;

	/**
	 * Created with the looper of the thread that constructs the activity; used to post dialog work
	 * and toasts.
	 */
	private final Handler
		handler = new Handler();

	/**
	 * autoPlayTrackIndex comes from the launch intent, with -1 meaning none. Whichever of
	 * onServiceConnected or refreshAdapter first has both a playlist and a service consumes it
	 * once.
	 */
	private int
		displayRotation = -1,
		autoPlayTrackIndex = -1;

	private ServiceConnection
		audioServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder iservice) {
				// updatePlayerUi and the blocks below check audioService for null before using it.
				audioService = (AudioService) ((LocalBinder) iservice).serviceReference.get();
				serviceBound = true;

				updatePlayerUi();

				// A paused track of this playlist stops the time blink, as the Paused case in
				// AudioServiceReceiver does.
				if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkToggle != null) blinkToggle.stop();
				}

				// Make sure the AudioService knows about our current Playlist
				// so that repeat/shuffle will work properly. If the AudioService
				// has no Playlist yet, pass our Playlist to it.

				if (playlist != null && audioService != null) {
					// An empty or missing service playlist gets ours, with auto start off, so
					// connecting alone never starts playback.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					} else {
						// If the AudioService already has a matching Playlist, use that one.
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							// The adapter is pointed at the service's instance so the rows draw
							// its current index and playback state.
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// Both requests are cleared here so that refreshAdapter, which runs the same
					// check when a playlist arrives later, does not start a track a second time.
					if (autoPlayTrackIndex >= 0) {
						// If started with a track to play, switch to the specified track
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						startPlaybackPending = false;
					} else if (startPlaybackPending) {
						// Otherwise, start with the first track
						playTrack(0);
						startPlaybackPending = false;
					}
				}

				// Even if we haven't started playing, update the shuffle and repeat buttons.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
		},
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder iservice) {
				// The two file calls run before syncCacheStatus, so the sync reads entries from
				// the file set here.
				audioCacheService = (AudioCacheService) ((LocalBinder) iservice).serviceReference.get();
				cacheBound = true;
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio600898_cache.dat");
				syncCacheStatus();
			}
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				// The loader is dropped together with the cache binding.
				trackInfoLoader = null;
			}
		};

	/**
	 * Each tick flips the current time view between visible and invisible; updatePlayerUi and the
	 * state broadcasts start and stop the controller.
	 */
	private BlinkController
		blinkToggle = new BlinkController(new Runnable() {
			@Override
			public void run() {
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

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and stops on its own once
	 * playback stops or either reference is null.
	 */
	private Runnable
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null && seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the text then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	@Override
	protected boolean isParentReachable() {
		// The key "material" is passed to the shared checker.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio600898_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On recreation the saved bundle restores the track info, status text and refresh state. The
	 * playlist is then either requested from the playlist manager or built directly from resource
	 * arrays.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio600898_activity_title);

		// The stub holding the music controls is replaced by its layout. With NO_ID the inflated
		// root keeps whatever id its own layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are kept in fields, the same ones updatePlayButtons shows and hides.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view; the calls below do not check it for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// All items have the same height
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name has not been looked up yet.
		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean
			showTrackInfo = false;

		// A saved pendingItem means an info query was running. showTrackInfo then makes the
		// playlist load below ignore the age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The stream URI whose status query last failed is kept under this key, so it is not queried
			// again after the activity is recreated.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the restored status back into the title view.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated page has already acted on the launch's auto-play request.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// If the manager is already busy, no second request is sent; its result still arrives
		// through the receivers registered in onStart.
		boolean isPlaylistExpandingOrLoading = Audio600898_PlaylistManager.isLoadingOrExpanding(this);
		if (isPlaylistExpandingOrLoading) {
			if (savedInstanceState == null) {
				// If the Playlist Manager is already busy when our activity starts,
				// we need to show the refresh item.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio600898_track_types, R.array.Audio600898_track_files);
			}
			// The progress spinner is shown only while expanding, not while merely loading.
			if (Audio600898_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio600898_track_types, R.array.Audio600898_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While the track info is showing, load the saved playlist regardless of its age
				long maxage = (!showingTrackInfo && !showTrackInfo) ?
					86400000L :
					0L;
				loadPlaylist(maxage);
			} else {
				// Built synchronously from the resource arrays, using the stored shuffle and
				// repeat modes, with the class name as its id.
				Playlist.PlaylistBuilder
					playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Audio600898/playlist_2";
				Playlist.PlaylistBuilder
					resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Audio600898_track_files,
						R.array.Audio600898_track_titles,
						R.array.Audio600898_track_descriptions,
						R.array.Audio600898_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}

		// While this activity is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
		
		// -1 takes the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Colors the control icons and texts: primaryTint for play, pause, prev, next, title and
	 * times; secondaryTint for shuffle and repeat. A toolbarColor of -1 reads the theme's text
	 * color, and primaryTint keeps its previous value if the theme attribute resolves to 0.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				primaryTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
			}
		} else {
			primaryTint = toolbarColor;
		}
		
		secondaryTint = primaryTint;
        
		int toolbarPopupResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarPopupResId != 0) {
			// secondaryTint blends the theme into primaryTint; the indicators use it for their off
			// state.
			secondaryTint = ThemeUtils.blendColors(ThemeUtils.resolveTheme(this, toolbarPopupResId), primaryTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryTint);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryTint);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryTint);
	}

	/**
	 * A swatch of -1 leaves the controls' background alone. collapsedStatusBarColor becomes the
	 * tint, with -1 again falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int collapsedStatusBarColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarColors(collapsedStatusBarColor);
	}
	
	private static String getAudioEventName() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent carries player type 0. bindRequested stops a second bind while the
		// first one has not connected yet.
		if (!(serviceBound || bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.solneVex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound again after each restart, because onStop unbinds it.
		if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null, and onStop nulls
		// it, so each start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solneVex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.solneVex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.solneVex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.solneVex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solneVex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.solneVex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solneVex.Audio600898.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.solneVex.Audio600898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.solneVex.Audio600898.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.solneVex.Audio600898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.solneVex.Audio600898.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solneVex.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.solneVex.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.solneVex.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.solneVex.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.solneVex.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.solneVex.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Before the service connects, this shows the no-track state; onServiceConnected calls it
		// again.
		updatePlayerUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refreshAds();

			// Check whether the PlaylistManager service has expanded
			// or saved our playlist while we were away.
			PlaylistStatus playlistStatus = Audio600898_PlaylistManager.getStatus(this);

			// An EXPANDED status runs expandPlaylist again, whose result comes back as
			// PLAYLIST_EXPANDED. A SAVED status reloads the saved file with the one-day limit.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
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
	
	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position that restoreListPosition reapplies after the adapter is set.
		saveListState();

		configChanging = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding; an expansion started by expandPlaylist
		// already saves afterwards.
		if (playlistExpandable && !Audio600898_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled before the services are unbound, because the task reads both service
		// references.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The flags are cleared here because unbinding does not call onServiceDisconnected.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Force updatePlayerUi to look these views up again after the activity restarts
		trackTitleView = null;
		seekBar = null;
		
		// With the receivers gone, a later PLAYLIST_EXPANDED could not hide the spinner, so it is
		// hidden now; onRestart rechecks the manager's status.
		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			// cancel(true) may interrupt the query's worker thread.
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being rebuilt for a configuration change; onPause resets it.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back. pendingItem is written only when a
	 * query is running, and the scroll offset only while the info dialog is showing, which
	 * onCreate reads back as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sview = trackInfoView.findViewById(R.id.scrollview);
				if (sview != null) {
					trackInfoScrollY = sview.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onCreate takes care of everything
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Gives the manager an empty playlist carrying this page's folder, modes and id, then starts
	 * the expand action with the resource array ids and file name, and shows the refresh spinner
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solneVex.Audio600898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600898_PlaylistManager.class);

		Playlist.PlaylistBuilder
			playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Audio600898/playlist_2";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.playOrder = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		// Set before startService, the same order savePlaylist uses.
		Audio600898_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.solneVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600898_track_files);
		intent.putExtra("com.solneVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600898_track_titles);
		intent.putExtra("com.solneVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600898_track_descriptions);
		intent.putExtra("com.solneVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600898_track_types);
		intent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", "Audio600898_playlist.json");
		// Tell PlaylistManager to save the playlist after expanding it
		intent.putExtra("com.solneVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then reapplies the saved
	 * scroll position. If both a playlist and a service exist, it runs any pending auto-play
	 * request.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600898));
		} else {
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Without a bound service the auto-play request stays pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				// This reads as isStopped() || (isPaused() && !isSamePlaylist), because && binds
				// tighter than ||.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					// Switch to the new playlist and start playing the requested track
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!startPlaybackPending) {
					return;
				}
				// Start playing the first track in the playlist
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	@Override
	public final void onItemClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the playlist to the position, and if the adapter has an item there and the service is
	 * bound, asks the service to play that index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = null;
		// Before refreshAdapter has set an adapter, no item is found and nothing plays.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null && audioService != null) {

			// Pass the current playlist to the service so it can use repeat and
			// shuffle values that we may have changed locally.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solneVex.extra.TRACK_INDEX", position);

			startService(intent);

			// Nulling the view makes updatePlayerUi replace the title with the service's track
			// title.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}
	
	private SharedPreferences getPrefs() {
		// A named preferences file for the repeat and shuffle modes, separate from getPreferences,
		// which holds the list position.
		return getSharedPreferences("com.solneVex.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores the
	 * name with a synchronous commit. A non-empty msg is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * Sets the order on the local playlist and on the service's playlist, shuffling each when
	 * SHUFFLE is chosen, then updates the indicator and preference like setRepeatMode.
	 */
	private void setShuffleMode(Playlist.PlayOrder playOrder, String msg) {
		if (playlist != null) {
			playlist.playOrder = playOrder;

			if (playOrder == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist
			servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;
			if (playOrder == Playlist.PlayOrder.SHUFFLE) {
				// A service playlist for which sameTracks(playlist) holds is not shuffled again
				// here.
				if (playlist == null || !servicePlaylist.sameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playOrder);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * getStoredRepeatMode supplies OFF when nothing is stored, so the fallbacks below run only
	 * when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getStoredRepeatMode();
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * As with getRepeatMode, the stored value defaults to SEQUENTIAL, so the fallbacks run only
	 * without a preferences object.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder playOrder = getStoredShuffleMode();
		
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playOrder;
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		
		return playOrder;
	}
	
	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A stored name that matches no RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	
	private Playlist.PlayOrder getStoredShuffleMode() {
		Playlist.PlayOrder playOrder = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A stored name that matches no PlayOrder constant makes valueOf throw
			// IllegalArgumentException.
			playOrder = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
		}
		return playOrder;
	}
	
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// Defaults to the top of the list when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// This is the index of the list item that is at the top of the screen
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION happens when no row is fully visible, for example on an empty list; 0 is
			// stored instead.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// The playback state and current index are stored beside the scroll position.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater
			menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareAsAction the share item always appears in the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is captured so that showRefreshItem can attach a progress view. A
		// spinner requested before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry for the current mode. Any play order other than SEQUENTIAL
		// checks the "on" entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int resId;
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				switch (shuffleMode) {
					case SEQUENTIAL:
						resId = R.id.shuffle_mode_off;
					break;
					case SHUFFLE:
					default:
						resId = R.id.shuffle_mode_on;
					break;
				}
				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int resId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode not listed checks the "off" entry.
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int
			itemId = item.getItemId();
		
		boolean
			handled = false;
		
		switch (itemId) {
			// The shuffle cases leave handled false, so the superclass also receives the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
			break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
			break;
			case R.id.repeat_mode_single:
				// Repeat changes are applied only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;
			case R.id.refresh:

				// The scroll position is saved before the list is replaced by the expanded one.
				saveListState();

				// Expand the playlist
				expandPlaylist();

				getAudioEventName();
				getActivityTitleForAnalytics();

				handled = true;
			break;

			case R.id.share: {
				String
					message = "";
				
				// The message is the listening_to string with the service's title, then a space
				// and the item's URI. With title T and URI U it reads listening_to(T) + " " + U.
				// Without a service track, the local current item is described instead.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					// A title equal to the no_track string counts as no title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				// With nothing else to say, the message names the app.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True when the local playlist matches the service's playlist, whatever the playback state;
	 * false if either is null.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())) {
				isPlayingThisPlaylist = true;
			}
		}
		return isPlayingThisPlaylist;
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position) {

		// Rows outside the playlist get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CM_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs a phone radio, as reported by hasTelephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(CM_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CM_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CM_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CM_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
		// The four download entries appear only for items that report themselves downloadable.
		if (item != null && item.isDownloadable()) {
			menu.add(CM_GROUP_DOWNLOAD_START, position, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(CM_GROUP_DOWNLOAD_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			menu.add(CM_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play_download);
			menu.add(CM_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item ID of each context menu entry is the track position
		int
			position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// If settings may already be written, this goes straight to the storage permission.
			// Otherwise the settings screen comes first, and onActivityResult then continues with
			// requestWritePermission.
			case CM_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(CM_GROUP_RINGTONE, position);
					} else {
						requestSettingsPermission(CM_GROUP_RINGTONE, position);
					}
				}
			break;
			
			case CM_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(CM_GROUP_NOTIFICATION, position);
					} else {
						requestSettingsPermission(CM_GROUP_NOTIFICATION, position);
					}
				}
			break;

			case CM_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(CM_GROUP_ALARM, position);
					} else {
						requestSettingsPermission(CM_GROUP_ALARM, position);
					}
				}
			break;

			case CM_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;

					// The shared text comes from describeTrack for the chosen row, falling back to
					// the app name.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = describeTrack(audioItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			break;
			
			case CM_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog
						// starts the query for it.
						pendingItem = item;
						showDialog(DIALOG_PROGRESS);
					}
				}
			break;

			case CM_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.trackType.isLive()) {
						// Fresh request codes keep each PendingIntent distinct, so an earlier
						// download's play intent is not replaced.
						int requestCode = RequestCodes.nextCode();

						Playlist
							playlistCopy = playlist;

						String
							audioTitle = item.title;

						// Set up the intent to play the downloaded file
						Intent intent = new Intent("com.solneVex.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.solneVex.extra.TRACK_INDEX", position);
						intent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null) {
							intent.putExtra("com.solneVex.extra.PLAYLIST_ID", playlistCopy.id);
						}
						intent.putExtra("com.solneVex.extra.PLAYLIST_MANAGER_PREFIX", Audio600898_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							intent.putExtra("com.solneVex.extra.TITLE", audioTitle);
						}
						// The playlist load intent travels as a second PendingIntent inside the
						// play intent.
						Intent loadIntent = Audio600898_PlaylistManager.createLoadIntent(this, "Audio600898_playlist.json");
						intent.putExtra("com.solneVex.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								// The cache service fires the pending intent to play the item once it is downloaded
								audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
							} else {
								// When the cache service is not bound, the same download is
								// requested through startService with the play intent as its
								// autoplay target.
								Intent downloadIntent = new Intent("com.solneVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solneVex.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.solneVex.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.solneVex.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getAudioEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			break;

			// Downloads without playing afterwards, either directly or through startService when
			// the cache service is not bound.
			case CM_GROUP_DOWNLOAD_START:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.trackType.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						} else {
							Intent intent = new Intent("com.solneVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solneVex.extra.FROM_URI", item.uri);
							intent.putExtra("com.solneVex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			break;

			case CM_GROUP_DOWNLOAD_CANCEL:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
			break;

			case CM_GROUP_PLAY:
			case CM_GROUP_START:
				playTrack(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
			break;

			case CM_GROUP_PAUSE:
				// Pause and stop act only on the current track of the playlist the service is
				// playing.
				if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			break;
		
			case CM_GROUP_STOP:
				if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			break;

			// For the current track, this seeks to 0 and zeroes the cached size. For other rows it
			// only zeroes the cached size, and it then redraws the list.
			case CM_GROUP_RESET:
				if (audioService != null && playlist != null) {
					boolean
						doUpdate = false;
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(position), 0);
						}
						doUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(position), 0);
						doUpdate = true;
					}
					if (doUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			break;

			case CM_GROUP_DELETE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Deletes directly when bound, otherwise through a DELETE intent to the
						// cache service.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.solneVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solneVex.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
			break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every matched group reports handled, even when a disabled flag or missing playlist made
		// it do nothing.
		return true;
	}

	/**
	 * Grants the sound request for the track position once storage may be written. With permission
	 * already granted, it sets the sound at once. Otherwise the answer arrives in
	 * onRequestPermissionsResult under the same request code, after an explanation dialog when the
	 * system asks for one.
	 */
	private void requestWritePermission(int requestCode, int requestArg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = requestArg;	// the item position

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still equals requestCode here,
										// because the dialog is the only thing between the two.
										ActivityCompat.requestPermissions(Audio600898.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
									break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel
										pendingRequestCode = -1;
										pendingRequestArg = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio600898.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Request codes other than the three sound groups do nothing.
			switch (requestCode) {
				case CM_GROUP_RINGTONE:
					setRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
					break;
				case CM_GROUP_NOTIFICATION:
					setRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CM_GROUP_ALARM:
					setRingtone(requestArg, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset request data
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button value. Dismissing
		// with back goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The sound is set for pendingRequestArg, saved before the request. The pending data is reset
	 * after every result, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CM_GROUP_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			}
			case CM_GROUP_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			}

			case CM_GROUP_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
			break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reset request data
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Stores the pending action, then after confirmation opens the system screen for this
	 * package's write-settings access; the answer returns to onActivityResult as
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestSettingsPermission(final int requestCode, final int requestArg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = requestArg;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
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
								// Cancel
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean
			canWrite = false;

		// Below API 23 (M) the manifest permission is enough, and Settings.System.canWrite does
		// not exist.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			canWrite = true;
		} else {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Ends the running query and fills the track info fields from the item and optional stream
	 * details. Posting to handler runs the dialog work on the handler's looper thread, whatever
	 * thread calls this.
	 */
	void prepareTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			final AudioItem
				item = audioItem;
			final StreamInfo
				info = streamInfo;

			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog before showing the track info dialog
					removeDialog(DIALOG_PROGRESS);

					String
						newline = System.getProperty("line.separator");

					// StreamInfo.empty() marks an item that was not queried, so only the title is
					// shown.
					if (info != null && info != StreamInfo.empty()) {
						// With title A and description B, the title text becomes A, two line
						// separators, then B.
						if (info.getDescription().length() > 0) {
							trackInfoTitle = (item.title + newline + newline + info.getDescription());
						} else {
							trackInfoTitle = (item.title);
						}

						// A non-zero online value picks the online status, followed by listener
						// counts, peak, maximum and bitrate, one per line.
						trackInfoShoutcast =
								(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
										getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
										getString(R.string.metadata_bitrate, info.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Blank strings make onPrepareDialog hide the artist, album and year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	// Hooks of the track info callbacks (Audio600898TrackInfoCallback, Audio600898TrackInfoRunnable):
	// a finished query drops its task and item, and the info dialog opens scrolled to the top
	void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	void updateTrackInfoViews() {
		// Nothing to do here: onPrepareDialog refills trackInfoView from the fields on showDialog
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * True only when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null,
	 * any non-null URI counts as new.
	 */
	private boolean isNewTrackUrl(String uri) {
		boolean
			isNew = false;
		if (uri != null && !uri.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}
	
	/**
	 * showDialog calls this once per id and reuses the result until removeDialog, so both dialogs
	 * are removed rather than dismissed when they must be rebuilt.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog
			dialog;

		switch (id) {
			case DIALOG_PROGRESS:
				ProgressDialog
					progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the query; with no task running, the dialog
				// just closes normally.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
			break;

			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// OK and cancel both clear showingTrackInfo, so the saved state records the dialog
				// as closed.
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

			default:
				dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog, including when the cached dialog is reused. Each track info
	 * section is shown only when its text is non-empty; otherwise its heading, line and text are
	 * hidden.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView
						textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View
						artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View
						artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView
						artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View
						albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View
						albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView
						albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View
						yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View
						yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView
						yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View
						shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View
						shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView
						shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View
						descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View
						descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView
						descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// scrollTo must be called after measure, so post it to the scroll view
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// The query starts here rather than in onCreateDialog, because this runs on every
			// showing of the progress dialog.
			final AudioItem
				audioItem = pendingItem;

			if (audioItem != null) {
				if (audioItem.trackType.isLive()) {
					// Only query the stream if its URI differs from the last one queried
					if (isNewTrackUrl(audioItem.uri)) {
						pendingItem = audioItem;

						// Live streams are queried with LiveStreamTask, with the loaded stream
						// details going to the listener.
						LiveStreamTask.AudioLoadListener listener = new Audio600898TrackLoadListener(this, audioItem);

						LiveStreamTask liveStreamTask = new LiveStreamTask(listener);
						metadataTask = liveStreamTask;
						liveStreamTask.execute(new String[]{audioItem.uri});
					} else {
						// Same URI. Just show the track info dialog without the stream details.
						prepareTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingItem = audioItem;

					// Non-live items are read as app assets when isAsset holds, otherwise by URI
					// through StreamMetadataTask.
					InfoCallback listener = new Audio600898TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						metadataTask = assetInfoTask;
						try {
							String
								asset = audioItem.uri,
								// the page's folder while an expandable playlist is still loading
								folder = (playlist != null) ? playlist.folder : "Audio600898/playlist_2";
							// Example: folder Audio600898/playlist_2 and uri track.mp3 give
							// Audio600898/playlist_2/track.mp3.
							if (folder != null && !"".equals(folder)) {
								asset = folder + "/" + asset;
							}

							// openFd throws when the asset is missing, and also for assets stored
							// compressed.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							// On failure no task runs; the state is cleared and
							// Audio600898TrackInfoRunnable is posted instead.
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio600898TrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						StreamMetadataTask uriMetadataTask = new StreamMetadataTask(listener);
						metadataTask = uriMetadataTask;
						uriMetadataTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Nothing to show, so remove the progress dialog
				if (handler != null) {
					handler.post(new Audio600898ToastRunnable(this));
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, canWriteSettings is checked instead of resultCode.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// Permission to modify settings was granted, so continue with the pending request
					if (pendingRequestCode != -1 && pendingRequestArg != -1) {
						requestWritePermission(pendingRequestCode, pendingRequestArg);
					}
				} else {
					// Permission denied: reset request data
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			break;
			default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		boolean
			hasTelephone;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			// Without a TelephonyManager the device is assumed to have a phone radio.
			hasTelephone = true;
		}
		return hasTelephone;
	}

	/**
	 * Validates storage, index, track type and, for ringtones, the phone radio, then hands the
	 * item, its folder and the sound type to SetRingtoneService. Each failed check shows a toast
	 * instead.
	 */
	private void setRingtone(final int position, final int type) {
		if (isExternalStorageMounted()) {
			AudioItem
				audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// Live streams cannot be used as a ringtone, notification or alarm sound
					if (audioItem.trackType.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					} else
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.solneVex.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.solneVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.solneVex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Label inserted into the failure toasts. Callers pass only the three RingtoneManager types
	 * handled here; any other value throws.
	 */
	private String getRingtoneTypeLabel(int type) {
		String
			label;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
			break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
			break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return label;
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
		String
			state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the share text for one item, always wrapped in listening_to. Example: title T, artist
	 * A, no album and year Y gives "T (A, Y)", followed by a space and the URI when the item has
	 * one.
	 */
	private String describeTrack(AudioItem audioItem) {
		String
			message = "";

		if (audioItem != null) {
			String
				itemTitle;

			itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String
					artist,
					album,
					year;

				boolean
					hasArtist = false,
					hasAlbum = false,
					hasYear = false;

				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;

				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (!hasArtist && !hasAlbum && !hasYear) {
					message = itemTitle;
				} else {
					message = itemTitle + " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				}
				if (audioItem.hasUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else {
				// Without a title, fall back to the URI
				String
					uri;

				uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					message = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}
	
	/**
	 * Play hands the playlist to the service and plays its current index, or index 0 without a
	 * playlist. Prev and next go to the service only while it plays this playlist; otherwise they
	 * just move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Pass the current playlist to the service so it can use repeat and
					// shuffle values that we may have changed locally.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.solneVex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solneVex.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			} else
			if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if (viewId == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else
			if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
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
	
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			// The support menu helper starts the refresh item's progress view; hideRefreshItem removes it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// Without a menu item yet, the request is remembered, and onCreateOptionsMenu calls
			// back here once the item exists.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the progress view and also drops any deferred request.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	// Updates the seek bar, times, title and play/pause buttons from the AudioService state
	private void updatePlayerUi() {
		// The seek bar is looked up on every call, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is written only when no title view is known, no status is
					// set, or the status is no_track, so broadcast texts are kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progress updates while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user changes are forwarded to the service
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayButtons(audioService.isPlaying());

			} else {
				// When the service is missing or plays another playlist, the controls are
				// disabled, the time blinks and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				restartBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved file within maxAge. The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.solneVex.Audio600898.PlaylistManager.action.LOAD", null, this, Audio600898_PlaylistManager.class);
		intent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", "Audio600898_playlist.json");
		intent.putExtra("com.solneVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		// The playlist to save must be set before the service is started
		Intent intent = new Intent("com.solneVex.Audio600898.PlaylistManager.action.SAVE", null, this, Audio600898_PlaylistManager.class);
		intent.putExtra("com.solneVex.PlaylistManager.extra.FILENAME", "Audio600898_playlist.json");
		Audio600898_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Only one of play and pause is visible at a time; pause appears only when playing and the
	 * service is on this playlist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean
			result = false;

		if (isPlaying && isPlayingThisPlaylist()) {
			result = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (result) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (result) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			Resources res;
			// SHUFFLE keeps the current icon with primaryTint; every other order resets the
			// shuffle icon with secondaryTint.
			switch (playOrder) {
				case SEQUENTIAL:
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			Resources res;
			switch (repeatMode) {
				case OFF:
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				// ALL_TRACKS shares OFF's icon, and after its last filter call it is tinted
				// primaryTint, like ONE_TRACK.
				case ALL_TRACKS:
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void showToast(String msg) {
		// Null or empty messages show nothing.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so it is still saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void restartBlink() {
		// Does nothing until the current time view has been looked up; when it runs, the view
		// starts visible.
		if (blinkToggle != null && currentTimeView != null) {
			blinkToggle.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the given playlist to the AudioService, keeping the current track if the
	// service is playing a matching playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds another playlist that neither equals the current one nor matches
		// newPlaylist, it returns without handing anything over. Otherwise the current track is
		// found in newPlaylist by the service's index, then by item, then by URI, and the playback
		// state is copied before newPlaylist goes to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist
				audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.resetIdentity();

				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}
					int
						trackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item there is the same track as
					// the service's current item. Otherwise the current item is looked up in
					// newPlaylist.
					if (trackIndex == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem
							audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Cancels a running cache sync and starts a new one, which checks the cache entries of this
	// playlist against the services and redraws the list when one changed
	private void syncCacheStatus() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// activity is set before execute, because doInBackground reads everything through it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	////////// BEGIN INNER CLASSES //////////

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Both ringtone outcomes are received and left without further handling.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String
				action = intent.getAction();
			if ("com.solneVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.solneVex.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Loaded and expanded playlists replace the local one, keeping the user's current repeat
		 * and shuffle modes, and are passed to the service. A failed load starts an expansion, and
		 * only an expansion error hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String
				action = intent.getAction();
			if ("com.solneVex.Audio600898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist
					loadedPlaylist;

				boolean
					servicePlaylistMatches = true;

				// The service keeps its playlist only if it has none or one matching ours
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					servicePlaylistMatches = false;
				}

				// The modes are read before the playlist is replaced, so the loaded file's own
				// modes are overwritten.
				Playlist.RepeatMode
					previousRepeatMode = getRepeatMode();
				Playlist.PlayOrder
					previousShuffleMode = getShuffleMode();

				loadedPlaylist = Audio600898_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.playOrder = previousShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back through the manager.
					savePlaylist();

					if (servicePlaylistMatches) {
						// servicePlaylistMatches is true only with a non-null service, so
						// audioService is usable here.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkToggle != null) blinkToggle.stop();
					}
				}
			} else if ("com.solneVex.Audio600898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.solneVex.Audio600898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist
					loadedPlaylist;

				boolean
					servicePlaylistMatches = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					servicePlaylistMatches = false;
				}

				Playlist.RepeatMode
					previousRepeatMode = getRepeatMode();
				Playlist.PlayOrder
					previousShuffleMode = getShuffleMode();

				loadedPlaylist = Audio600898_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.playOrder = previousShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshItem();

			} else if ("com.solneVex.Audio600898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.solneVex.Audio600898.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus
					playlistStatus;
				String
					statusName = intent.getStringExtra("com.solneVex.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// A status name that matches no PlaylistStatus constant makes valueOf throw
					// IllegalArgumentException.
					playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
						break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache action triggers a fresh sync, which replaces one still running.
			syncCacheStatus();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String
				action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Ignore broadcasts about other playlists
				return;
			}

			if ("com.solneVex.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState
					playState;
				String
					stateString;

				stateString = intent.getStringExtra("com.solneVex.extra.STATE");
				intent.getIntExtra("com.solneVex.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				playState = AudioService.PlaybackState.valueOf(stateString);
				switch (playState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						// While preparing, the pause button shows and the time blinks from 0:00.
						updatePlayButtons(true);
						restartBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						restartBlink();
						// Stopping blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					break;
					case Playing:
						updatePlayerUi();
						updatePlayButtons(true);
						restartBlink();
					break;
					case Paused:
						updatePlayButtons(false);
						if (blinkToggle != null) blinkToggle.stop();
					break;
					default:
					break;
				}

				// Every state change redraws the rows, whose look depends on the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solneVex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int
						position;

					position = intent.getIntExtra("com.solneVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.solneVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String
					nowPlayingText;

				nowPlayingText = intent.getStringExtra("com.solneVex.extra.NOW_PLAYING_TEXT");

				// Examples: empty text shows no_track; while the service is stopped, non-empty
				// text becomes blank unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							// Don't show now-playing text while stopped
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.solneVex.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.solneVex.broadcast.ERROR".equals(action)) {
				String
					msg;
				msg = intent.getStringExtra("com.solneVex.extra.ERROR_MESSAGE");
				// Error messages take the title's place; a missing message leaves the title as it
				// is.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Brings the cache service's entries for the visible playlist in line with the files on disk
	 * and the service's playback state. The work runs in doInBackground, and onPostExecute redraws
	 * the list on the UI thread when something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio600898
			activity;

		@Override
		protected Object doInBackground(Object[] argv) {
			Playlist
				activityPlaylist = activity.playlist;
			boolean
				cacheChanged = false;
			if (activityPlaylist != null && activity.audioCacheService != null) {

				boolean
					keep = CacheSettings.isKeepFiles(),
					autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a bound audio service, the playing states are checked too. currentItem is
				// AudioItem.empty() when the service plays another playlist, so no row matches it.
				if (activity.audioService != null) {
					boolean
						matches = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem
						currentItem = (matches) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int c = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem
							item = activity.playlist.getItem(i);
						if (item != null) {
							String
								uri = item.uri;
							boolean
								matchesCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem
									cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A kept entry stays kept only while keeping files is enabled and
								// its file exists; otherwise its keep mark is cleared.
								if (cacheItem.keep) {
									// Check that a kept file still exists
									boolean
										isValid = false;
									if (keep
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										isValid = true;
									}
									if (!isValid) {
										activity.audioCacheService.setKeep(uri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean
										isValid = false;
									if (keep
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										isValid = true;
									}
									if (isValid) {
										activity.audioCacheService.setKeep(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries for downloadable, non-live
								// items start downloading.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!matches || !matchesCurrentItem)) {
									// Only the current item of the service's playlist may be playing
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// Mirror the service's state on the current item
							if (matches && matchesCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without an audio service, only keep marks and files are reconciled. A kept
					// valid entry is skipped, a kept invalid one loses its mark, an entry not
					// downloaded is skipped, and a downloaded one becomes kept or NONE depending
					// on its file.
					int c = activity.playlist.size();
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem
							item = activity.playlist.getItem(i);
						if (item != null) {
							String
								uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem
									cacheItem = activity.audioCacheService.getCacheItem(uri);
								boolean
									isValid = false;
								if (keep
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									isValid = true;
								}
								if (cacheItem.keep) {
									if (isValid) {
										continue;
									}
									activity.audioCacheService.setKeep(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isValid) {
										activity.audioCacheService.setKeep(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService;
					audioCacheService = activity.audioCacheService;
				}
			}
			return cacheChanged;
		}

		@Override
		protected void onPostExecute(Object response) {
			Boolean
				cacheChanged;
			cacheChanged = (Boolean) response;
			if (!isCancelled() && cacheChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	////////// END INNER CLASSES //////////
}
