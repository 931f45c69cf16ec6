/*
 * Shows the track-info dialog for an item whose tags were not read. Only title and description
 * come from the item. Artist, album, year and shoutcast are set to empty strings. The views are
 * then refreshed and dialog 2 is shown, after any dialog with id 3 is dropped.
 */
package com.solneVex;

final class Audio600898TrackInfoRunnable implements Runnable {
    final Audio600898 activity;
    final AudioItem item;

    Audio600898TrackInfoRunnable(Audio600898 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // Unlike the InfoCallback path, prepareTrackInfoDialog() runs before the fields are filled and
        // this flag is set.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
