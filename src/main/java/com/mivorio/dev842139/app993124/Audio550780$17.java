package com.mivorio.dev842139.app993124;

final class Audio550780$17
implements TrackInfoListener {
    final /* synthetic */ Audio550780 audio;
    final /* synthetic */ AudioItem item;

    Audio550780$17(Audio550780 $outer, AudioItem audioItem) {
        this.audio = $outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // With null info, artist, album and year become empty strings, so no values from the
        // previous track remain. All fields are set before the dialog is prepared and shown.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.refreshPlaybackUi();
        this.audio.showDialog(2);
    }
}
