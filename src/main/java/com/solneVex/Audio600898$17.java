package com.solneVex;

final class Audio600898$17 implements InfoCallback {
    final Audio600898 this$0;
    final AudioItem val$item;

    Audio600898$17(Audio600898 audio600898, AudioItem audioItem) {
        this.this$0 = audio600898;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // Set just before prepareTrackInfoDialog() and showDialog(2), so code run at that point
        // already sees track info as showing.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
