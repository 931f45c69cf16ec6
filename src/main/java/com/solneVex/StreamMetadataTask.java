/*
 * Reads a track's tags with MediaMetadataRetriever on a worker thread and passes the resulting
 * TrackInfo, or null on failure, to the callback on the main thread.
 */
package com.solneVex;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a remote (http) audio file or of a local file path / file:// uri.
 */
public class StreamMetadataTask extends MetadataTask<String, TrackInfo> {
	private final InfoCallback callback;

	public StreamMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote sources are requested with LiveStreamTask's user agent; a file: uri is
			// reduced to its path, and anything else is passed as a path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", LiveStreamTask.USER_AGENT);
				retriever.setDataSource(uri, headers);
			} else if (uri.startsWith("file:")) {
				retriever.setDataSource(Uri.parse(uri).getPath());
			} else {
				retriever.setDataSource(uri);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// unreachable or not a media file
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// The callback receives null when the source could not be read.
		callback.onInfoLoaded(info);
	}
}
