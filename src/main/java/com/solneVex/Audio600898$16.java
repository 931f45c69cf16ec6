package com.solneVex;

/**
 * Listener bound to one AudioItem. A result is handed on together with that item.
 */
final class Audio600898$16 implements LiveStreamTask.AudioLoadListener {
    final Audio600898 this$0;
    final AudioItem val$item;

    Audio600898$16(Audio600898 audio600898, AudioItem audioItem) {
        this.this$0 = audio600898;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        this.this$0.prepareTrackInfo(this.val$item, streamInfo);
    }

    @Override
    public final void onError(String s, int n) {
        // Only error codes -3 and -1 keep the message as lastMetadataHtml. Other codes are
        // ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastMetadataHtml = s;
        }
    }
}
