/*
 * Reads an audio asset's tags away from the caller. doInBackground opens the descriptor's byte
 * range in a MediaMetadataRetriever and builds a TrackInfo, and onPostExecute hands that
 * TrackInfo, or null, to the InfoCallback.
 */
package com.solneVex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset opened with AssetManager.openFd; closes the descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length pick the asset's slice out of its packed file. The descriptor is
			// closed in the finally block, so the caller must not reuse it.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// not a readable media file
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onInfoLoaded(info);
	}
}
