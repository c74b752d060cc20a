package com.mivorio.dev842139.app993124;

final class Audio550830$17 implements TrackInfoListener {
    final Audio550830 this$0;
    final AudioItem val$item;

    Audio550830$17(Audio550830 audio550830, AudioItem audioItem) {
        this$0 = audio550830;
        this.val$item = audioItem;
    }

    /**
     * Clears dialog 3 and the loading state, fills the track-info fields, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.hideLoadingState();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Fields must be set before prepareTrackInfo and updateTrackInfoViews read them.
        this.this$0.prepareTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlaybackUi();
        this.this$0.showDialog(2);
    }
}
