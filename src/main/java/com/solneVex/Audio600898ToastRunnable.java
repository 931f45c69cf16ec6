/*
 * Reports a failed track-info lookup: it drops the activity's dialog with id 3 and shows a long
 * toast.
 */
package com.solneVex;

import android.widget.Toast;

final class Audio600898ToastRunnable implements Runnable {
    final Audio600898 activity;

    Audio600898ToastRunnable(Audio600898 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
