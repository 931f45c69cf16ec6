package com.solneVex;

final class Audio600898$18 implements Runnable {
    final Audio600898 this$0;
    final AudioItem val$item;

    Audio600898$18(Audio600898 audio600898, AudioItem audioItem) {
        this.this$0 = audio600898;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // Unlike the InfoCallback path, prepareTrackInfoDialog() runs before the fields are filled and
        // this flag is set.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
