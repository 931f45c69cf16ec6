/*
 * Callback for a track-info lookup: it removes dialog 3, fills the activity's track-info fields
 * from the result and the item, refreshes the views and then shows dialog 2.
 */
package com.solneVex;

final class Audio600897TrackInfoCallback implements InfoCallback {
    final Audio600897 activity;
    final AudioItem item;

    Audio600897TrackInfoCallback(Audio600897 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
