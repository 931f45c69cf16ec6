/*
 * Removes dialog 3 from the activity, then shows a long toast reporting that track info could not
 * be obtained.
 */
package com.solneVex;

import android.widget.Toast;

final class Audio600897ToastRunnable implements Runnable {
    final Audio600897 activity;

    Audio600897ToastRunnable(Audio600897 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
