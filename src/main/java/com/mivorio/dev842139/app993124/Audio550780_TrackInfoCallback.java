/*
 * Turns the tag lookup result for one item into the track info dialog. The progress dialog goes
 * first, the title and description come from the item, and artist, album and year come from the
 * result; the dialog is then prepared and shown.
 */
package com.mivorio.dev842139.app993124;

final class Audio550780_TrackInfoCallback
implements TrackInfoListener {
    final Audio550780 audio;
    final AudioItem item;

    Audio550780_TrackInfoCallback(Audio550780 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed before the track info dialog is shown.
        this.audio.removeDialog(Audio550780.GETTING_TRACK_INFO_DIALOG);
        this.audio.clearTrackInfo();
        // The title always comes from the item, not from the tags, whatever the result holds.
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
        // Tag results carry no stream statistics, so the stream text is always emptied.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.refreshPlaybackUi();
        this.audio.showDialog(Audio550780.AUDIO_TRACK_INFO_DIALOG);
    }
}
