package com.solneVex;

final class Audio600900$16 implements LiveStreamTask.AudioLoadListener {
	Audio600900$16( Audio600900 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo res) {
		audio.showTrackInfo( item, res );
	}

	@Override
	public final void onError(String authority,int status) {
		// The authority is kept only for status -3 and -1; other error codes are ignored.
		if (status == -3 || status == -1)
			audio.lastHtml = authority;
	}

	final Audio600900 audio;
	final AudioItem item;
}
