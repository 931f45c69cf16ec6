/*
 * Shows the tags read for an item. It clears the activity's track fields, takes title and
 * description from the item and artist, album and year from the TrackInfo, refreshes the views and
 * opens dialog 2.
 */
package com.solneVex;

final class Audio600898TrackInfoCallback implements InfoCallback {
    final Audio600898 activity;
    final AudioItem item;

    Audio600898TrackInfoCallback(Audio600898 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo means the tags could not be read, so the fields become empty strings
        // rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // Set just before prepareTrackInfoDialog() and showDialog(2), so code run at that point
        // already sees track info as showing.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
