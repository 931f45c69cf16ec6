package com.solneVex;

import android.widget.Toast;

final class Audio600900$19 implements Runnable {
	Audio600900$19( Audio600900 in) {
		this.audio = in;
	}

	@Override
	public final void run() {
		// The progress dialog is closed before the toast so the failure message is not covered.
		audio.removeDialog( 3 );
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio600900 audio;
}
