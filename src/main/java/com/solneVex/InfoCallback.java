package com.solneVex;

/**
 * Receives the tags of a file or asset on the main thread; null when they could not be read.
 */
public interface InfoCallback {
	void onInfoLoaded(TrackInfo info);
}
