package com.solneVex;

/**
 * Shows track info built from the item alone, with no lookup.
 */
final class Audio600900TrackInfoRunnable implements Runnable {
	Audio600900TrackInfoRunnable( Audio600900 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same result as a lookup with no info: only title and description come from the item.
		activity.removeDialog( 3 );
		activity.clearTrackInfo();
		// The dialog scroll is reset right after clearing, and before the new title and description
		// are set.
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		// Set only after the views are filled, right before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}

	final Audio600900 activity;
	final AudioItem item;
}
