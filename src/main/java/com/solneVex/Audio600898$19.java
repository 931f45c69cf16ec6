package com.solneVex;

import android.widget.Toast;

final class Audio600898$19 implements Runnable {
    final Audio600898 this$0;

    Audio600898$19(Audio600898 audio600898) {
        this.this$0 = audio600898;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
