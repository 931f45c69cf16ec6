/*
 * Dismisses the activity's dialog with id 3 and shows a long toast saying the track info could not
 * be got.
 */
package com.solneVex;

import android.widget.Toast;

final class Audio600900ToastRunnable implements Runnable {
	Audio600900ToastRunnable( Audio600900 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio600900 activity;
}
