package com.solneVex;

import android.os.Environment;

/** The offline-copy settings. There is no settings screen, so the flags keep their defaults. */
public final class CacheSettings {
	private CacheSettings() {
	}

	/** The cache folder lives on external storage, which must be mounted. */
	public static boolean isStorageAvailable() {
		// Any other state, including a read-only mount, counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloaded files are kept while they exist on disk. */
	public static boolean isKeepFiles() {
		return true;
	}

	/** Downloads still queued when a page syncs are requested again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
