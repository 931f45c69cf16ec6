package com.solneVex;

final class Audio600900$17 implements InfoCallback {
	Audio600900$17( Audio600900 in, AudioItem audioItem) {
		this.audio = in;
		this.item = audioItem;
	}

	@Override
	public final void onInfoLoaded( TrackInfo info ) {
		// The progress dialog is closed first, then track fields are reset before filling them, so
		// nothing from a previous track remains.
		audio.removeDialog( 3 );
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		if ( info != null ) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		}
		else {
			// Without info the fields are set to empty strings instead of null, so the panel gets
			// text for every field.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog( 2 );
	}

	final Audio600900 audio;
	final AudioItem item;
}
