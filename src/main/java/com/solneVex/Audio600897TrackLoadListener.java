package com.solneVex;

final class Audio600897TrackLoadListener implements LiveStreamTask.AudioLoadListener {
    final Audio600897 activity;
    final AudioItem item;

    Audio600897TrackLoadListener(Audio600897 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Only results -3 and -1 keep their url; every other result leaves lastBadHtml unchanged.
     */
    @Override
    public final void onError(final String url, final int result) {
        // Remember the url for these two failure results.
        if (result == LiveStreamTask.BAD_URL_OR_STATUS ||
            result == LiveStreamTask.NOT_A_STATUS_PAGE) {
            activity.lastBadHtml = url;
        }
    }
}
