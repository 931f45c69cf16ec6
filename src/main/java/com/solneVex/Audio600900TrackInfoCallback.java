/*
 * Fills the activity's track fields from an item and its read tags, refreshes the views and opens
 * dialog 2. A null TrackInfo leaves artist, album and year empty.
 */
package com.solneVex;

final class Audio600900TrackInfoCallback implements InfoCallback {
	Audio600900TrackInfoCallback( Audio600900 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onInfoLoaded( TrackInfo info ) {
		activity.removeDialog( 3 );
		activity.clearTrackInfo();
		activity.trackTitle = item.title;
		if ( info != null ) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		// The flag is set before prepareTrackInfoDialog and showDialog, so both already see the
		// info as showing.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog( 2 );
	}

	final Audio600900 activity;
	final AudioItem item;
}
