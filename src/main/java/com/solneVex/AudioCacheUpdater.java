package com.solneVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for another cache file: marks KEY as downloaded to PATH in the
 * index AUDIO_CACHE_FILENAME (the registered map, else the saved file) and saves that index.
 * Reports SAVED or ERROR with all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.solneVex.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	// Started with startForegroundService.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Id 2 differs from AudioCacheSaver's 1, so both notices can show at once.
		AudioCacheSaver.startForeground(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.solneVex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				// Falls back to the saved file and then to a new empty map, so the download is
				// recorded even when no index exists yet. A map read here is not registered with
				// AudioCacheService.
				map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			}
			// Only the file name is stored. getFilePath puts it back under the cache folder, so
			// PATH must lie in that folder to be found again.
			map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
			map.setKeep(key, true);
			// File name and keep are set before the state, so a status callback sees a complete
			// entry.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
		} catch (IOException | ClassNotFoundException e) {
			result = "ERROR";
		}
		// putExtras copies every extra of the request, so the receiver gets KEY, PATH and the
		// autoplay extras back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.solneVex.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
