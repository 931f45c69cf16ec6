/*
 * Runs on the IntentService worker thread, one request at a time, so the file read and
 * deserialization stay off the main thread.
 */
package com.solneVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a saved cache index (FILENAME in the app's files folder), registers it with
 * AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.solneVex.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.solneVex.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		// A missing file is reported as its own outcome, and nothing is registered.
		if (!getFileStreamPath(fileName).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
			} catch (IOException | ClassNotFoundException e) {
				result = "ERROR";
			}
		}
		// The file name and the request's MERGE_AND_DELETE flag (false when absent) go back with
		// the broadcast, so receivers can tell which load finished.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.solneVex.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, fileName)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
