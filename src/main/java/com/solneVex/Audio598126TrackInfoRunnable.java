/*
 * Shows the track-info dialog for an item when no lookup result is available: title and
 * description come from the item, and the other fields are emptied.
 */
package com.solneVex;

final class Audio598126TrackInfoRunnable implements Runnable {
    final Audio598126 activity;
    final AudioItem item;

    Audio598126TrackInfoRunnable(Audio598126 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio598126.DIALOG_GET_INFO);
        activity.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, the reverse of the callback's
        // order.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio598126.DIALOG_TRACK_INFO);
    }
}
