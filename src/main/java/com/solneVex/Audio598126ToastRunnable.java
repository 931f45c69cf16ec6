/*
 * Closes the activity's get-info dialog, then shows a long toast reporting that track info could
 * not be obtained.
 */
package com.solneVex;

import android.widget.Toast;

final class Audio598126ToastRunnable implements Runnable {
    final Audio598126 activity;

    Audio598126ToastRunnable(Audio598126 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio598126.DIALOG_GET_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
