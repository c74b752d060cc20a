package com.mivorio.dev842139.app993124;

final class Audio550780$18
implements Runnable {
    final /* synthetic */ Audio550780 audio;
    final /* synthetic */ AudioItem item;

    Audio550780$18(Audio550780 $outer, AudioItem audioItem) {
        this.audio = $outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.refreshPlaybackUi();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
