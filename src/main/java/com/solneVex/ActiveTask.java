package com.solneVex;

/**
 * Marks an object that runs background work for a page. Its StatusCallback reports the cache
 * state changes of a url.
 */
public interface ActiveTask {
	interface StatusCallback {
		/**
		 * Called only after the stored state really changes; AudioCacheMap.setStatus skips calls
		 * that set the same state again.
		 */
		void onStatusChanged(String url, CacheItem.CacheState state);
	}
}
