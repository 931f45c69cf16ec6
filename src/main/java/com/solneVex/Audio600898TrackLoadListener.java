/*
 * Passes a LiveStreamTask result to the activity. A loaded StreamInfo goes to prepareTrackInfo
 * together with the item, and a failed url may be recorded in lastBadHtml.
 */
package com.solneVex;

final class Audio600898TrackLoadListener implements LiveStreamTask.AudioLoadListener {
    final Audio600898 activity;
    final AudioItem item;

    Audio600898TrackLoadListener(Audio600898 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        // The item is the one fixed when this listener was built, not looked up again.
        this.activity.prepareTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url as lastBadHtml. Other codes are
        // ignored.
        if (code == LiveStreamTask.BAD_URL_OR_STATUS || code == LiveStreamTask.NOT_A_STATUS_PAGE) {
            this.activity.lastBadHtml = url;
        }
    }
}
