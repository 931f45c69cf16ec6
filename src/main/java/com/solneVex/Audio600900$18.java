package com.solneVex;

final class Audio600900$18 implements Runnable {
	Audio600900$18( Audio600900 in, AudioItem audioItem) {
		this.audio = in;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same result as a lookup with no info: only title and description come from the item.
		audio.removeDialog( 3 );
		audio.clearTrackInfo();
		// The dialog scroll is reset right after clearing, and before the new title and description
		// are set.
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}

	final Audio600900 audio;
	final AudioItem item;
}
