/*
 * Runs an Android service that tracks which audio URLs are downloaded into a cache map and
 * persists that map under named cache files. Commands arrive as intents in onStartCommand or as
 * direct calls through the LocalBinder. Downloads, saves, loads and cross-file updates are handed
 * to separate services, whose local broadcasts come back to four inner receivers. Those receivers
 * update currentMap, the pending-URL set, the foreground counter and the save/load guards, then
 * republish results as AudioCache broadcasts. Status changes stamp lastChangeTime, and confirmed
 * saves stamp lastSaveTime, and together these decide whether a save is due.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current cache map at a time, named by currentFileName. The static caches registry is
 * shared by every instance in the process and outlives any one of them.
 */
public class AudioCacheService extends Service implements ActiveTask {
	/**
	 * Assigned in onCreate. Every receiver registration and outgoing broadcast goes through it, so
	 * this traffic stays inside the app process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file that currentMap belongs to. Empty means no file has been chosen yet,
	 * and switchFile treats that as the case where the unnamed map is merged into the first file
	 * chosen.
	 */
	private String currentFileName = "";
	/**
	 * When non-null, mapStatusListener forwards each status change to it after sending the
	 * STATUS_CHANGE broadcast.
	 */
	private ActiveTask.StatusCallback statusListener;
	/**
	 * Copied from saveStartTime when a SAVED reply matches savingFileName. It stays 0 until the
	 * first confirmed save.
	 */
	private long lastSaveTime;
	/** When the save in progress started; a SAVED reply covers the changes made before it. */
	private long saveStartTime;
	/**
	 * Stamped by every map status change and by each completed load or merge. hasUnsavedChanges
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and nulled in
	 * onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of foreground starts not yet matched by a completion. The service leaves the
	 * foreground when it drops to 0.
	 */
	private int activeDownloads;
	/**
	 * URLs whose download this service started, or for which it saw a DOWNLOADING broadcast.
	 * Created lazily, and reset to null when the last one is removed, so null and empty mean the
	 * same thing.
	 */
	private Set<String> pendingDownloads;
	/**
	 * A cache file to load once the save in flight ends. Each saver reply loads it and clears it,
	 * and loadCache clears it when it starts that same name.
	 */
	private String queuedFileName = "";
	/**
	 * Name being loaded right now, or empty when idle. loadCache refuses to start a second load
	 * for the same name. Each loader reply for this name clears it.
	 */
	private String loadingFileName;
	/**
	 * Name being saved right now, or empty when idle. Saver replies for any other name are
	 * ignored.
	 */
	private String savingFileName;
	/**
	 * Process-wide registry from cache file name to map. startSaving puts the map here before
	 * starting AudioCacheSaver, and the intent carries only the name.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Turns the map's own delete results into a DELETED broadcast or an ERROR broadcast carrying
	 * the path in the message.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String url, String path, boolean success) {
			if (success) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built when the instance is constructed. getDefaultCapacity is static so it can be called
	 * from this initializer. The status callback cannot be set here because mapStatusListener is
	 * declared below and is still null at this point, so onCreate attaches it.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);

	/**
	 * Bridges map status changes to the rest of the app: it marks unsaved work, broadcasts the
	 * state's enum name with the URL, and then calls statusListener.
	 */
	private ActiveTask.StatusCallback mapStatusListener = new ActiveTask.StatusCallback() {
		@Override
		public final void onStatusChanged(String url, CacheItem.CacheState status) {
			// Stamping here makes hasUnsavedChanges true, so the next saveIfChanged writes the
			// map.
			lastChangeTime = System.currentTimeMillis();
			broadcastManager.sendBroadcast(new Intent().setAction("com.solneVex.AudioCache.broadcast.STATUS_CHANGE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.solneVex.extra.STATUS", status.name()).putExtra("com.solneVex.extra.FILE", url));
			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// getNotificationBuilder passes to the builder.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the map when it is null or the shared EMPTY instance, so later calls always
		// have a private map to mutate.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
		}
		// Status changes are reported only after this is set. Without it, downloads would update
		// the map but send no STATUS_CHANGE broadcasts and never mark changes unsaved.
		currentMap.statusCallback = mapStatusListener;
		// The null guards pair with onDestroy nulling each receiver, so a receiver is never
		// registered twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solneVex.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.solneVex.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.solneVex.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.solneVex.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.solneVex.FileDownloader.broadcast.ERROR");
			// Adding CATEGORY_DEFAULT to the filter lets broadcasts that carry that category
			// match. Intents with no category match anyway.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solneVex.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.solneVex.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.solneVex.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// The empty string replaces the initial null, so later equals checks compare
				// against a real "idle" value.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solneVex.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.solneVex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.solneVex.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.solneVex.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Same reset for the load guard, which loadCache compares with the requested name.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solneVex.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.solneVex.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.solneVex.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. Actions it does not know fall through and only return
		// the start mode.
		String action = intent.getAction();
		// START and SET_ITEM only bring the service up. They change no state.
		if (action.equals("com.solneVex.AudioCache.action.START")) {
		} else if (action.equals("com.solneVex.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.solneVex.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. If both are empty,
			// saveCache and loadCache do nothing.
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
			// confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.solneVex.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.solneVex.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.solneVex.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		} else if (action.equals("com.solneVex.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.solneVex.AudioCache.action.DOWNLOAD")) {
			// The boolean result of downloadFile is dropped here. Callers learn the outcome from
			// the later broadcasts.
			downloadFile(intent.getStringExtra("com.solneVex.extra.FROM_URI"), intent.getBooleanExtra("com.solneVex.extra.OVERWRITE", false), intent.getBooleanExtra("com.solneVex.extra.AUTOPLAY", false), intent.getParcelableExtra("com.solneVex.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.solneVex.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.solneVex.extra.FROM_URI"));
		}
		// The system will not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	private void startForegroundNotification(Notification notification) {
		// Every foreground start adds one to activeDownloads, and completion broadcasts subtract
		// one. The count is clamped at 0 and leaves the foreground when it reaches 0. downloadFile
		// goes foreground only for a download it starts.
		++activeDownloads;
		// Uses the same notification id as the PROGRESS updates, so each progress notify replaces
		// this notification in place.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Writes only the current map under currentFileName, and only when hasUnsavedChanges is true.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, currentMap);
		}
	}

	private void saveCache(String fileName) {
		startSaving(fileName, currentMap);
	}

	/**
	 * Requires a non-empty name and a non-null map. A save already running for the same name is
	 * not started again. A save for a different name replaces savingFileName, so replies are
	 * matched only against the latest name.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMap != null && !fileName.equals(savingFileName)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, cacheMap);
				intent.putExtra("com.solneVex.extra.FILENAME", fileName);
				savingFileName = fileName;
				// Taken before the saver starts, so edits made during the save stay unsaved.
				// Example: save starts at 4000, a change at 4500, SAVED arrives at 5000;
				// lastSaveTime becomes 4000 and 4500 > 4000 keeps the map unsaved.
				saveStartTime = System.currentTimeMillis();
				// Started as a foreground service, so on Android O and later AudioCacheSaver must
				// call startForeground soon after it starts.
				android.support.v4.content.ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Starts AudioCacheLoader for a non-empty name unless that same name is already loading. The
	 * result arrives later through AudioCacheLoaderReceiver.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.solneVex.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				// A queued load for this name is now running, so the queue is cleared so that a
				// saver reply does not start it twice.
				if (fileName.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * A null map removes the name's entry, and an empty or null name is ignored. The registry is
	 * created on first use.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cacheMap != null) {
					caches.put(fileName, cacheMap);
				} else {
					caches.remove(fileName);
				}
			}
		}

	}

	/**
	 * Returns null for an empty name, when the registry has not been created, or when the name has
	 * no map.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		AudioCacheMap result = null;
		if (fileName != null && fileName.length() > 0) {
			if (caches != null) {
				result = caches.get(fileName);
			}
		}
		return result;
	}

	/**
	 * Asks the loader to read another cache file so its entries can be combined with the current
	 * map and the file then deleted. It is skipped for the current file and for names already
	 * flagged by markNotFound.
	 */
	public final void mergeAndDelete(final String fileName) {
		if (fileName.length() > 0 && !isNotFound(this, fileName)) {
			if (!fileName.equals(currentFileName)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.solneVex.extra.FILENAME", fileName);
				intent.putExtra("com.solneVex.extra.MERGE_AND_DELETE", true);
				// The loader's LOADED or FILE_NOT_FOUND reply carries MERGE_AND_DELETE back, which
				// routes it to the merge branch of AudioCacheLoaderReceiver.
				startService(intent);
			}
		}
	}

	/**
	 * Registers the current map under its name before saving, because startSaving also registers
	 * and the saver finds the map by name.
	 */
	private void saveCurrent() {
		putCacheMap(currentFileName, currentMap);
		saveCache(currentFileName);
	}

	/**
	 * When no map is registered for fileName, it starts an empty one, registers it and loads it
	 * from disk. Otherwise it reuses the registered map, rebinds this service's listeners and,
	 * when merge is set, pulls in the old current map's entries through mergeFrom.
	 */
	private void setCurrentFile(String fileName, boolean merge) {
		AudioCacheMap newCacheMap = getCacheMap(fileName);
		if (newCacheMap == null) {
			currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
			currentMap.statusCallback = mapStatusListener;
			// Registered before the load starts, so getCacheMap finds this map for the name while
			// the load is still running.
			putCacheMap(fileName, currentMap);
			loadCache(fileName);
		} else {
			newCacheMap.deleteListener = mapListener;
			newCacheMap.statusCallback = mapStatusListener;
			if (merge && currentMap != null && newCacheMap != currentMap) {
				newCacheMap.mergeFrom(currentMap);
			}
			currentMap = newCacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Ignores an empty name and the name that is already current. With a current file named, that
	 * file is saved first and the switch does not merge. With no current name, the unnamed map's
	 * entries are merged into the target so earlier downloads are kept.
	 */
	public final void switchFile(String fileName) {
		if (fileName.length() > 0) {
			if (currentMap != null) {
				if (!fileName.equals(currentFileName)) {
					if (currentFileName != null && currentFileName.length() > 0) {
						saveCurrent();
						setCurrentFile(fileName, false);
					} else {
						setCurrentFile(fileName, true);
					}
				}
			} else {
				setCurrentFile(fileName, false);
			}
		}
	}

	/**
	 * Changes count as unsaved when the last status change or load is newer than the start of the
	 * last confirmed save. For example, a change at 5000 ms and a save at 4000 ms gives true. Both
	 * fields start at 0, so a fresh service reports no changes.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * ArraySet ignores duplicates, so adding a URL twice leaves a single entry that one removal
	 * clears.
	 */
	private void addPending(String fromUrl) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUrl);
	}

	/**
	 * Null-safe: returns false for a null key and when no set exists.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null ? (key != null ? pendingDownloads.contains(key) : false) : false;
	}

	/**
	 * Starts a download with overwrite and autoplay off and no autoplay intent.
	 */
	public final boolean download(String fromUrl) {
		final boolean autoplay = false;
		final boolean overwrite = false;
		return downloadFile(fromUrl, overwrite, autoplay, null);
	}

	/**
	 * Built once and reused. setContentText and setProgress change this shared builder, so every
	 * build carries the most recent values.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A URL already in pendingDownloads returns true without starting anything or touching the
	 * counter. The service goes foreground only when it starts a download. Returns true if the
	 * file is already on disk or a download was started. Returns false for a null or empty URL, a
	 * null map, or unavailable storage.
	 */
	public final boolean downloadFile(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URL already pending is reported as started, so repeated requests do not add foreground
		// starts.
		if (isPending(fromUrl)) {
			return true;
		}
		if (currentMap != null && fromUrl != null && fromUrl.length() > 0) {
			// When the entry is cached and its file is still on disk, the URL is marked READY and
			// reported as already cached. If the file is gone, execution falls through to a fresh
			// download.
			if (!overwrite && currentMap.isCached(fromUrl)) {
				String filePath = currentMap.getFilePath(fromUrl);
				final File checkFile = new File(filePath);
				if (checkFile.exists()) {
					currentMap.setStatus(fromUrl, CacheItem.CacheState.READY);
					broadcastAlreadyCached(fromUrl, filePath);
					return true;
				}
			}
			if (CacheSettings.isStorageAvailable()) {
				// Content text is reset to empty because the shared builder may still hold the
				// file name from the last progress update.
				final Notification notification = getNotificationBuilder().setContentText("").build();
				startForegroundNotification(notification);
				currentMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
				File folderObject = new File(currentMap.getCacheDirectory());
				// The mkdirs result is not checked. The call also returns false when the folder
				// already exists.
				folderObject.mkdirs();
				// The generated name is stored first, so getFilePath on the next lines returns the
				// download target.
				final String toFileName = currentMap.generateFileName(fromUrl);
				currentMap.setFileName(fromUrl, toFileName);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.solneVex.extra.FROM_URI", fromUrl);
				intent.putExtra("com.solneVex.extra.TO_PATH", currentMap.getFilePath(fromUrl));
				intent.putExtra("com.solneVex.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.solneVex.extra.AUTOPLAY", autoplay);
				// Tags the download with its cache file, so the receiver can tell whether a reply
				// belongs to the current map after a switchFile.
				intent.putExtra("com.solneVex.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.solneVex.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.solneVex.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always receives OVERWRITE false. The overwrite argument only
				// decides whether the cached-file check above runs.
				final boolean overwriteDownload = false;
				intent.putExtra("com.solneVex.extra.OVERWRITE", overwriteDownload);
				// A text/html response is listed as unacceptable to the downloader.
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.solneVex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Recorded as pending only after the downloader has been started. The completion
				// broadcasts use this entry to decide whether to decrement activeDownloads.
				addPending(fromUrl);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a cancel only for URLs in QUEUED or DOWNLOADING state. The outcome arrives as a
	 * CANCELLED or ERROR broadcast from the downloader.
	 */
	public final void cancelDownload(String fromUrl) {
		if (currentMap != null) {
			if (fromUrl != null && fromUrl.length() > 0) {
				CacheItem.CacheState status = currentMap.getStatus(fromUrl);
				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
					final Intent intent = new Intent("com.solneVex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.solneVex.extra.FROM_URI", fromUrl);
					intent.putExtra("com.solneVex.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.solneVex.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true whenever storage is available and the URL is cached, even when the path is
	 * empty or the deletion is still running. The actual outcome is reported later by broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUrl) {
		boolean result = false;
		if (currentMap != null && fromUrl != null && fromUrl.length() > 0 && CacheSettings.isStorageAvailable() && currentMap.isCached(fromUrl)) {
			final String path = currentMap.getFilePath(fromUrl);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// Deletion runs as a FileDeleteTask. Its callback clears keep, sets READY and
					// broadcasts DELETED, or broadcasts an error that names the path.
					final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onResult(boolean success) {
								if (success) {
									currentMap.setKeep(fromUrl, false);
									currentMap.setStatus(fromUrl, CacheItem.CacheState.READY);
									broadcastDeleted(fromUrl, path);
								} else {
									broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
					task.execute(path);
				} else {
					// A file already missing from disk is only reset in the map, and no DELETED
					// broadcast is sent.
					currentMap.setKeep(fromUrl, false);
					currentMap.setStatus(fromUrl, CacheItem.CacheState.READY);
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Accessors read from the current map and fall back to an empty string, false or
	 * CacheItem.empty() when no map is set.
	 */
	public final String getCacheDirectory() {
		String result = "";
		if (currentMap != null) {
			result = currentMap.getCacheDirectory();
		}
		return result;
	}

	public final CacheItem getCacheItem(String url) {
		if (currentMap != null) {
			return currentMap.getCacheItem(url);
		}
		return CacheItem.empty();
	}

	public final boolean hasEntry(String url) {
		boolean result = false;
		if (currentMap != null) {
			result = currentMap.hasEntry(url);
		}
		return result;
	}

	public final boolean isCached(String url) {
		boolean result = false;
		if (currentMap != null) {
			result = currentMap.isCached(url);
		}
		return result;
	}

	public final void setKeep(String url, boolean keep) {
		if (currentMap != null) {
			currentMap.setKeep(url, keep);
		}
	}

	public final void setSize(final String url, int size) {
		if (currentMap != null) {
			currentMap.setSize(url, size);
		}
	}

	public final void setStatus(String url, CacheItem.CacheState status) {
		if (currentMap != null) {
			currentMap.setStatus(url, status);
		}
	}

	public final void setSizeAndStatus(String url, int size, CacheItem.CacheState status) {
		if (currentMap != null) {
			currentMap.setSizeAndStatus(url, size, status);
		}
	}

	public final String getFilePath(String url) {
		String result = "";
		if (currentMap != null) {
			result = currentMap.getFilePath(url);
		}
		return result;
	}


	public final String getFileName(String url) {
		String result = "";
		if (currentMap != null) {
			result = currentMap.getFileName(url);
		}
		return result;
	}

	/**
	 * The system calls this method when the service is no longer used and is being destroyed. It unregisters the receivers and saves pending changes.
	 */
	@Override
	public void onDestroy() {
		// Receivers are removed first, so no helper reply can change the map while it is being
		// saved and detached below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after the saver receiver is gone, so this save's SAVED reply is not handled by this
		// instance.
		saveIfChanged();
		// Maps this service switched away from stay registered, so they drop its listeners too.
		if (caches != null) {
			// Compares by identity, so only maps bound to this instance's listener are detached.
			// Maps bound by another instance keep their listeners.
			for (AudioCacheMap map : caches.values()) {
				if (map.statusCallback == mapStatusListener) {
					map.statusCallback = null;
					map.deleteListener = null;
				}
			}
		}
		if (currentMap != null) {
			currentMap.statusCallback = null;
			currentMap.deleteListener = null;
			currentMap = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns a new LocalBinder that wraps this instance.
		return new LocalBinder<>(this);
	}

	/**
	 * This and the other broadcast helpers send CATEGORY_DEFAULT intents through the local
	 * broadcast manager.
	 */
	final void broadcastDownloaded(String fromUrl, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.solneVex.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solneVex.extra.FROM_URI", fromUrl);
		intent.putExtra("com.solneVex.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String fromUrl, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.solneVex.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solneVex.extra.FROM_URI", fromUrl);
		intent.putExtra("com.solneVex.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.solneVex.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solneVex.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.solneVex.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solneVex.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUrl, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.solneVex.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solneVex.extra.FROM_URI", fromUrl);
		intent.putExtra("com.solneVex.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR with an empty FILE extra and no message, for failures that have no URL or
	 * text.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.solneVex.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solneVex.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUrl, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.solneVex.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solneVex.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.solneVex.extra.FILE", fromUrl);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persists a per-name flag in private SharedPreferences under the key "notfound_" plus the
	 * name. apply writes asynchronously. mergeAndDelete reads the flag through isNotFound and then
	 * skips that name.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isNotFound(final Context context, String fileName) {
		boolean result = false;
		if (fileName != null && fileName.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return result;
	}

	/**
	 * Capacity given to every new AudioCacheMap that this service creates.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Handles downloader broadcasts. A reply is applied to currentMap when it is tagged with the
	 * current file name or its URL already has an entry in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String extraFile = intent.getStringExtra("com.solneVex.extra.AUDIO_CACHE_FILENAME");
			// False when the tag is missing or names a different cache file, such as one left by
			// switchFile.
			final boolean isCurrentFile = extraFile != null && extraFile.equals(currentFileName);
			// true means this completion releases one foreground start. It is cleared below for
			// foreign downloads that are not pending.
			boolean result = false;
			if ("com.solneVex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.solneVex.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrentFile || currentMap.hasEntry(fromUrl)) {
						String toPath = intent.getStringExtra("com.solneVex.extra.TO_PATH");
						currentMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
						// Downloads seen in progress are recorded as pending, so their completion
						// is counted against activeDownloads.
						addPending(fromUrl);
						broadcastManager.sendBroadcast(new Intent().setAction("com.solneVex.AudioCache.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.solneVex.extra.FROM_URI", fromUrl).putExtra("com.solneVex.extra.TO_PATH", toPath));
					}
				}
			} if ("com.solneVex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				result = true;
				String fromUrl = intent.getStringExtra("com.solneVex.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrentFile || currentMap.hasEntry(fromUrl)) {
						String toPath = intent.getStringExtra("com.solneVex.extra.TO_PATH");
						// Completed downloads are marked keep before the DOWNLOADED status is set.
						currentMap.setKeep(fromUrl, true);
						currentMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.solneVex.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.solneVex.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// make sure to subtract from downloads only downloads we started
						if (!isCurrentFile && !isPending(fromUrl)) {
							result = false;
						}
						// The pending entry is removed only after the isPending check above, which
						// needs to see it.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUrl, toPath);
						// When the count reaches 0, unsaved changes are written and the
						// notification is removed with stopForeground(true).
						if (result) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs even when the block above already updated the current map for a
					// URL it shares.
					if (!isCurrentFile) {
						String toPath = intent.getStringExtra("com.solneVex.extra.TO_PATH");
						// the download belongs to another cache file, so let the updater record it there
						if (extraFile != null && !extraFile.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent updateIntent = new Intent("com.solneVex.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies all downloader extras, including AUTOPLAY and
								// AUTOPLAY_INTENT, into the request, then overrides the file, key
								// and path.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.solneVex.extra.AUDIO_CACHE_FILENAME", extraFile);
							updateIntent.putExtra("com.solneVex.extra.KEY", fromUrl);
							updateIntent.putExtra("com.solneVex.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.solneVex.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.solneVex.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrentFile || currentMap.hasEntry(fromUrl)) {
						// A missing extra reads as 0, which the progress bar below treats as
						// indeterminate.
						long progress = intent.getLongExtra("com.solneVex.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.solneVex.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.solneVex.extra.TO_PATH");
						String toFileName = "";
						int pathOffset;
						if (toPath != null) {
							// Takes the text after the last separator. Example: "/x/cache/a1.mp3"
							// gives "a1.mp3", and a path with no '/' or '\' is used whole.
							pathOffset = toPath.lastIndexOf('/');
							if (pathOffset < 0) {
								pathOffset = toPath.lastIndexOf('\\');
							}
							if (pathOffset >= 0) {
								toFileName = toPath.substring(pathOffset + 1);
							} else {
								toFileName = toPath;
							}
						}
						// The byte counts are narrowed to int for the progress bar. A total of 0
						// means TOTAL_BYTES was missing, so the bar is indeterminate.
						final Notification notification = getNotificationBuilder().setContentText(toFileName).setProgress((int) total, (int) progress, total <= 0).build();
						// Uses the foreground notification's id, so it updates that notification
						// instead of adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.solneVex.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancellation follows the same release rules as DOWNLOADED, but leaves keep
				// unchanged and sends no AudioCache broadcast of its own. Only the status change
				// is broadcast.
				result = true;
				String fromUrl = intent.getStringExtra("com.solneVex.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrentFile || currentMap.hasEntry(fromUrl)) {
						currentMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
						if (!isCurrentFile && !isPending(fromUrl)) {
							result = false;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (result) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.solneVex.FileDownloader.broadcast.ERROR".equals(action)) {
				// Errors mark the URL ERROR, pass on the downloader's message when there is one,
				// and release the foreground slot under the same rules.
				result = true;
				String fromUrl = intent.getStringExtra("com.solneVex.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrentFile || currentMap.hasEntry(fromUrl)) {
						currentMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.solneVex.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUrl, errorMessage);
						} else {
							broadcastError();
						}
						if (!isCurrentFile && !isPending(fromUrl)) {
							result = false;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (result) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. A normal load finishes a switch to the current file. A
	 * merge-and-delete reply folds the current map into the loaded one and removes the source
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solneVex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.solneVex.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.solneVex.extra.MERGE_AND_DELETE", false);
					// Merge path: the loaded map takes in the current entries, becomes currentMap
					// and is registered under currentFileName. The source file is then deleted on
					// disk, flagged as not found and dropped from the registry.
					if (mergeAndDelete) {
						if (fileName != null && fileName.length() > 0) {
							if (!fileName.equals(currentFileName)) {
								AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
								if (newCacheMap != null) {
									if (newCacheMap != null) {
										newCacheMap.deleteListener = mapListener;
										newCacheMap.statusCallback = mapStatusListener;
										if (newCacheMap != currentMap && currentMap != null) {
											newCacheMap.mergeFrom(currentMap);
										}
										currentMap = newCacheMap;
										AudioCacheService.putCacheMap(currentFileName, currentMap);
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory.
									java.io.File file = getFileStreamPath(fileName);
									String path = file.getAbsolutePath();
									if (file.exists()) {
										FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
												@Override
												public final void onResult(boolean success) {
												}
											});
										deleteTask.execute(path);
									}
									markNotFound(AudioCacheService.this, fileName);
									if (fileName != null && fileName.length() > 0 && caches != null) {
										caches.remove(fileName);
									}
									// Stamping the time makes the merged map count as unsaved, so
									// the next saveIfChanged persists it.
									lastChangeTime = System.currentTimeMillis();
									broadcastLoaded(fileName);
								}
							}
						}
					} else {
						// Loads for a file that is no longer current are ignored, but that file is
						// no longer loading.
						if (fileName.equals(currentFileName)) {
							// setCurrentFile picks up the map registered under this name and
							// merges the previous in-memory map into it when they differ.
							setCurrentFile(fileName, true);
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}
							// A completed load counts as a change. Example: a load at 7000 after a
							// save stamped 6000 makes hasUnsavedChanges true.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						} else if (fileName.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			} else if ("com.solneVex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.solneVex.extra.FILENAME");
				// Only a cancel for the name in flight is reported, and it frees the load guard.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.solneVex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.solneVex.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.solneVex.extra.MERGE_AND_DELETE", false);
				// A missing source file in a merge is flagged, so later mergeAndDelete calls skip
				// it. For a normal load it becomes an ERROR broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.solneVex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.solneVex.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.solneVex.extra.MERGE_AND_DELETE", false);
				// Loader errors during a merge are dropped with no broadcast. A normal load
				// reports them and frees the guard.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver replies that match savingFileName. Each outcome frees the save guard and then
	 * starts any queued load, so that load waits for the save to finish.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solneVex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.solneVex.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// The save start time, not the reply time, becomes lastSaveTime, so changes
					// made during the save still count as unsaved.
					lastSaveTime = saveStartTime;
					broadcastManager.sendBroadcast(new Intent().setAction("com.solneVex.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.solneVex.extra.FILENAME", fileName));
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.solneVex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.solneVex.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.solneVex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.solneVex.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads tagged with a cache file that was not
	 * current. Only keys still pending release a foreground slot.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solneVex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String keyArgument = intent.getStringExtra("com.solneVex.extra.KEY");
				if (keyArgument != null && keyArgument.length() > 0) {
					String pathArgument = intent.getStringExtra("com.solneVex.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.solneVex.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.solneVex.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// A pending key is removed, announced as DOWNLOADED and counted down. A key
					// that is not pending is only announced.
					if (isPending(keyArgument)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(keyArgument);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(keyArgument, pathArgument);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(keyArgument, pathArgument);
					}
				}
			} else if ("com.solneVex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String keyArgument = intent.getStringExtra("com.solneVex.extra.KEY");
				if (keyArgument != null && keyArgument.length() > 0) {
					// Cancelled and failed updates send no broadcast and only release a foreground
					// slot for pending keys.
					if (isPending(keyArgument)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(keyArgument);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.solneVex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String keyArgument = intent.getStringExtra("com.solneVex.extra.KEY");
				if (keyArgument != null && keyArgument.length() > 0) {
					if (isPending(keyArgument)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(keyArgument);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
