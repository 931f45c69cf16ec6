package com.solneVex;

/**
 * Bound to one AudioItem. A loaded stream result is shown for that item.
 */
final class Audio600900TrackLoadListener implements LiveStreamTask.AudioLoadListener {
	Audio600900TrackLoadListener( Audio600900 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		// The bound item goes along with the result, so a result that arrives late still pairs
		// with its own track.
		activity.showTrackInfo( item, info );
	}

	@Override
	public final void onError(String url,int code) {
		// The url is kept only for codes -3 and -1; other error codes are ignored.
		if (code == LiveStreamTask.BAD_URL_OR_STATUS || code == LiveStreamTask.NOT_A_STATUS_PAGE)
			activity.lastBadHtml = url;
	}

	final Audio600900 activity;
	final AudioItem item;
}
