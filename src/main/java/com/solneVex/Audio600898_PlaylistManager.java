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

/**
 * An {@link IntentService} subclass for saving, loading and expanding playlists in a background thread
 * and reporting the results with local broadcast Intents.
 *
 * Callers start this service to perform actions using Intents with action names that
 * match the action names defined as constants.  The service
 * reports back with 5 broadcast Intents:
 * BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
 * BROADCAST_PLAYLIST_SAVED,  and BROADCAST_ERROR.
 */
public class Audio600898_PlaylistManager extends IntentService {
	// Defines action names that are used to receive requests:
	final static private String _PREFIX = "com.solneVex.Audio600898.PlaylistManager";
	final static public String ACTION_LOAD = _PREFIX + ".action.LOAD";         // Reads playlist saved in a file and stores in memory
	final static public String ACTION_EXPAND = _PREFIX + ".action.EXPAND";     // Expands playlist in memory and optionally stores it in a file
	final static public String ACTION_SAVE = _PREFIX + ".action.SAVE";         // Stores playlist in memory in a file
	final static public String ACTION_CANCEL = _PREFIX + ".action.CANCEL";     // Cancels a running load or expand action

	// Intent attribute names that are used to receive request data:
	final static public String EXTRA_FILENAME = "com.solneVex.PlaylistManager.extra.FILENAME";
	final static public String EXTRA_MAX_AGE_MILLISECS = "com.solneVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static public String EXTRA_FILES_RES_ID = "com.solneVex.PlaylistManager.extra.FILES_RES_ID";
	final static public String EXTRA_TITLES_RES_ID = "com.solneVex.PlaylistManager.extra.TITLES_RES_ID";
	final static public String EXTRA_DESCRIPTIONS_RES_ID = "com.solneVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static public String EXTRA_TRACK_TYPES_RES_ID = "com.solneVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static public String EXTRA_SAVE_AFTER_EXPANDING = "com.solneVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Defines names that are used in Intents to broadcast results:
	final static public String BROADCAST_PLAYLIST_LOADED = _PREFIX + ".broadcast.PLAYLIST_LOADED";
	final static public String BROADCAST_PLAYLIST_NOT_LOADED = _PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	final static public String BROADCAST_PLAYLIST_EXPANDED = _PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	final static public String BROADCAST_PLAYLIST_SAVED = _PREFIX + ".broadcast.PLAYLIST_SAVED";
	final static public String BROADCAST_ERROR = _PREFIX + ".broadcast.ERROR";

	// Intent attribute names that are used to broadcast results:
	final static public String EXTRA_PLAYLIST_ID = "com.solneVex.PlaylistManager.extra.PLAYLIST_ID";
	final static public String EXTRA_STATUS = "com.solneVex.PlaylistManager.extra.STATUS";

	// Defines SharedPreferences name for storing playlist manager internal state:
	private final static String PLAYLIST_MANAGER_PREFERENCES = _PREFIX;

	// The playlist currently held in memory
	static private volatile Playlist currentPlaylist = null;

	// These used to cancel playlist loading and expanding
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	private volatile boolean cancelled = false;

	// Used to send local broadcast intents
 	private LocalBroadcastManager broadcastManager = null;

	// Keeps track of the latest status of the manager's activity
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio600898_PlaylistManager() {
		super("Audio600898_PlaylistManager");
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// The loader is left running while saving so an in-progress save is never abandoned
		// half-written when the service is destroyed.
		if ( status != PlaylistStatus.SAVING ) // Don't cancel the loader if still saving the playlist
		{
			// Cancel playlist load
			if ( playlistLoader != null &&
				( playlistLoader.isLoading() || playlistLoader.isSaving() ) )
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancel playlist expand
		if ( playlistExpander != null &&
			( playlistExpander.isRunning() || playlistExpander.isPending() ) )
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {
		if ( intent != null ) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent because IntentService queues
			// intents on one worker thread; a cancel queued behind a running load or expand would
			// only run after it finished.
			if ( ACTION_CANCEL.equals( action ) ) {
				// Signal to cancel any load or expand
				cancelled = true;
				if ( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if ( playlistExpander != null )
					playlistExpander.cancel();
				// Stop this service
				stopSelf();
			}
		}

		// Perform other startCommand processing normally
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Process load request
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// With no extra, a file older than one day is treated as stale; zero or a negative
				// value turns the age check off.
				final long maxAgeMilliSecs =
						intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
											 86400000L ); // one day
				if ( filename == null || "".equals( filename ) ) {
					// No playlist file to load
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else {
					Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null and must be reported as cancelled, not as not loaded.
					if ( cancelled ||
						 playlistLoader != null && playlistLoader.isCancelled() ||
						 playlistExpander != null && playlistExpander.isCancelled() )
					{
						// User cancelled or destroyed load or expand
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist == null ) {
						// Broadcast playlist NOT loaded results
						Intent notLoadedResults = new Intent();
						notLoadedResults.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						notLoadedResults.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is whichever of NOT_FOUND, STALE or ERROR_LOADING
						// loadPlaylist set last, so receivers can tell why nothing was loaded.
						notLoadedResults.putExtra( EXTRA_STATUS, status.name() );
						notLoadedResults.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( notLoadedResults );
					}
					else if ( playlist != null ) {
						if ( playlist != null ) {
							// Broadcast playlist loaded and expected results
							Intent loadResults = new Intent();
							loadResults.setAction( BROADCAST_PLAYLIST_LOADED );
							loadResults.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							loadResults.putExtra( EXTRA_FILENAME, filename );
							loadResults.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( loadResults );
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Process expand request
				setStatus( PlaylistStatus.EXPANDING );
				String playlistId = null;
				Playlist playlist = null;
				// Expanding works on the playlist already in memory; with none loaded the request
				// ends in ERROR_EXPANDING with no playlist id.
				Playlist orig = getCurrentPlaylist();
				if ( orig != null ) {
					playlistId = orig.id;
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0 );
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts a save error.
					final boolean saveAfterExpand =
							!"".equals( filename ) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false );
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, orig.id );
						return;
					}
					else if ( orig != null ) {
						final Resources res = getResources();
						if ( res != null ) {
							// Expand playlist
							playlistExpander =
									new Playlist.PlaylistBuilder( orig.id, orig.name );
							if ( playlistExpander != null ) {
								// Resource ids default to 0 when missing; the arrays must line up
								// so that entry i of each describes the same track.
								final String[] files =
										res.getStringArray( filesResId );
								final String[] titles =
										res.getStringArray( titlesResId );
								final String[] descriptions =
										res.getStringArray( descriptionsResId );
								final String[] trackTypes =
										res.getStringArray( trackTypesResId );
								playlistExpander.title = orig.title;
								playlistExpander.author = orig.author;
								playlistExpander.description = orig.description;
								playlistExpander.imageUrl = orig.imageUrl;
								playlist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					if ( playlistExpander != null && playlistExpander.isCancelled() )
					{
						// User destroyed or cancelled expand
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// The service is told about the original playlist, before currentPlaylist
						// is replaced by the expanded one below.
						AudioService.onPlaylistExpanded( orig );
						if ( playlist != null ) {
							// Broadcast expanded results
							Intent expandResults = new Intent();
							expandResults.setAction( BROADCAST_PLAYLIST_EXPANDED );
							expandResults.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							expandResults.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( expandResults );
						}
						// Save playlist if required
						if ( saveAfterExpand )
							savePlaylist( playlist, filename );
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				// Process save request
				setStatus( PlaylistStatus.SAVING );
				// With no playlist in memory or no filename, savePlaylist broadcasts ERROR_SAVING
				// instead of writing.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// Process load or expand cancel -- ignore here and use onStartCommand handler instead
			}
		}
	}

	/**
	 * Handle action to load a playlist from a file.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {

		// Read and parse playlist file
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		// Check up on the file to see when last updated
		if (playlistLoader != null) {
			try {
				// The time is taken before loading so the age is measured against when the request
				// started, not after a slow read.
				final long now = System.currentTimeMillis();
				playlistLoader.load( this, filename );
				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
					final long age = now - playlistLoader.lastModified;
					// A negative age means the file's time is in the future; that counts as stale
					// unless the age check is turned off.
					if ( maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs ) {
						// Only a fresh file is turned into a playlist; a stale one returns null
						// with status STALE.
						playlist = playlistLoader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
					else
						// Playlist file was too old
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch ( FileNotFoundException e ) {
				// Playlist file not found
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	private void savePlaylist( Playlist playlist, String filename ) {
		boolean saved = false;
		if ( playlist != null && filename != null && !"".equals( filename )) {
			setStatus( PlaylistStatus.SAVING );
			// The saving loader replaces any load loader, so onDestroy's SAVING check applies to
			// it.
			playlistLoader = new Playlist.PlaylistLoader( playlist );
			if ( playlistLoader == null )
				return;
			try {
				playlistLoader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				saved = true;
				broadcastSaved( filename );
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		// Every path that does not finish the write, including bad arguments, ends in a single
		// ERROR_SAVING broadcast.
		if ( !saved ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Status is kept both in memory and in preferences so other components can read it through the
	 * static getStatus helpers without a service instance.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
	 	this.status = newStatus;
		storeStatus( "STATUS", newStatus );
	}

	private void storeStatus( String key, PlaylistStatus status ) {
		SharedPreferences preferences =
				getSharedPreferences( PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE );
		if ( preferences != null ) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if ( preferencesEditor != null ) {
				preferencesEditor.putString( key, status.name() );
				// commit writes synchronously, so the stored status is current as soon as
				// setStatus returns on the worker thread.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Retrieves the last status of the playlist manager.
	 *
	 * @param context caller's context
	 *
	 * @return the saved playlist status or PlaylistStatus.UNKNOWN if not stored
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		// Retrieve the saved preferences
		SharedPreferences preferences =
				context.getSharedPreferences( PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE );
		// Retrieve the stored values
		if ( preferences != null && preferences.contains( "STATUS" ) )
			storedStatus =
					PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return storedStatus;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * Creates an Intent for loading a playlist using this service.
	 *
	 * @param context caller's context
	 * @param filename playlist filename to load
	 *
	 * @return the load intent for passing to startService
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio600898_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 disables the age check, so playlists loaded through this intent are never
		// reported as STALE.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	private void broadcastSaved( String filename ) {
		Intent saveResults = new Intent();
		saveResults.setAction( BROADCAST_PLAYLIST_SAVED );
		saveResults.addCategory( Intent.CATEGORY_DEFAULT );
		saveResults.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( saveResults );
	}

	private void broadcastError( String filename, String playlistId ) {
		Intent errorResult = new Intent();
		errorResult.setAction( BROADCAST_ERROR );
		errorResult.addCategory( Intent.CATEGORY_DEFAULT );
		// The status sent is the one set just before the call, which tells receivers which action
		// failed and how.
		errorResult.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			errorResult.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			errorResult.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( errorResult );
	}

	/**
	 * Callers can use this to match every action and broadcast name this service defines, since
	 * all share the prefix.
	 */
	static public String getActionPrefix() {
		return _PREFIX + ".";
	}
}
