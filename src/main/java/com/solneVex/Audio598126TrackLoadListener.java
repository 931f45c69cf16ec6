package com.solneVex;

final class Audio598126TrackLoadListener implements LiveStreamTask.AudioLoadListener {
    final Audio598126 activity;
    final AudioItem item;

    Audio598126TrackLoadListener(Audio598126 activity, final AudioItem lastPlayedItem) {
        this.activity = activity;
        this.item = lastPlayedItem;
    }

    @Override
    public final void onLoaded(final StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Only results -3 and -1 keep their html; every other result leaves lastBadHtml unchanged.
     */
    @Override
    public final void onError(final String html, final int result) {
        // Remember the html for these two failure results.
        if (result == -3 ||
            result == -1) {
            activity.lastBadHtml = html;
        }
    }
}
