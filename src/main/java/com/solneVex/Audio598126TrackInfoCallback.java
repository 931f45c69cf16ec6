/*
 * Callback for a track-info lookup: it closes the get-info dialog, fills the activity's track-info
 * fields from the result and the item, refreshes the views and then shows the track-info dialog.
 */
package com.solneVex;

final class Audio598126TrackInfoCallback implements InfoCallback {
    final Audio598126 activity;
    final AudioItem item;

    Audio598126TrackInfoCallback(Audio598126 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(Audio598126.DIALOG_GET_INFO);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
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
        activity.showDialog(Audio598126.DIALOG_TRACK_INFO);
    }
}
