package com.solneVex;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache index registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.solneVex.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Started with startForegroundService.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Must come before the work. A service started with startForegroundService has to call
		// startForeground within a few seconds, or the system stops the app.
		startForeground(this, 1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "SAVED";
		try {
			// An unregistered map is reported as ERROR like a failed write, and the file on disk
			// is left as it was.
			if (map == null) {
				throw new IOException("No cache index registered for " + fileName);
			}
			map.write(this, fileName);
		} catch (IOException e) {
			result = "ERROR";
		}
		// The action ends in the result, e.g. broadcast.SAVED.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.solneVex.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, fileName));
	}

	/** The foreground notice a service started with startForegroundService owes on API 26+ (AudioCacheService's channel). */
	static void startForeground(Service service, int id) {
		// Below API 26 no notice is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Each service passes its own id (the saver 1, the updater 2), so their notices do not
			// replace each other.
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.app_name))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOngoing(true)
					.build());
		}
	}
}
