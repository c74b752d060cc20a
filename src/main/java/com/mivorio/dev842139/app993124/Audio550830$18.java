package com.mivorio.dev842139.app993124;

final class Audio550830$18 implements Runnable {
    final Audio550830 this$0;
    final AudioItem val$item;

    Audio550830$18(Audio550830 audio550830, AudioItem audioItem) {
        this$0 = audio550830;
        this.val$item = audioItem;
    }

    /**
     * Shows track info with only the item's title and description; artist, album, year and
     * shoutcast are set empty so earlier values are not shown.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideLoadingState();
        this.this$0.refreshPlaybackUi();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
