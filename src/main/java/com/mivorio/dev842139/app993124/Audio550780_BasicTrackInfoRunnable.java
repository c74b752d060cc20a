/*
 * Shows the track info dialog for one item using only the item's own title and description, with
 * artist, album, year and stream text emptied. The progress dialog is removed and the playback
 * controls refreshed before the fields are filled and the dialog is shown.
 */
package com.mivorio.dev842139.app993124;

final class Audio550780_BasicTrackInfoRunnable
implements Runnable {
    final Audio550780 audio;
    final AudioItem item;

    Audio550780_BasicTrackInfoRunnable(Audio550780 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio550780.GETTING_TRACK_INFO_DIALOG);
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
        this.audio.showDialog(Audio550780.AUDIO_TRACK_INFO_DIALOG);
    }
}
