/*
 * Receives a tag lookup for one captured item and turns it into the activity's track info fields.
 */
package com.mivorio.dev842139.app993124;

final class Audio550830_TrackInfoCallback implements TrackInfoListener {
    final Audio550830 audio;
    final AudioItem item;

    Audio550830_TrackInfoCallback(Audio550830 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Clears the progress dialog and the loading state, fills the track-info fields, then shows the
     * track info dialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(Audio550830.DIALOG_GETTING_TRACK_INFO);
        this.audio.hideLoadingState();
        this.audio.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, never null, so nothing from
        // a previous item remains.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared.
        this.audio.trackInfoShoutcast = "";
        // The description always comes from the item, not from the tags.
        this.audio.trackInfoDescription = this.item.description;
        // Fields must be set before prepareTrackInfo and updateTrackInfoViews read them.
        this.audio.prepareTrackInfo();
        this.audio.showingTrackInfo = true;
        // The playback UI is refreshed after showingTrackInfo is set and before the dialog opens.
        this.audio.refreshPlaybackUi();
        this.audio.showDialog(Audio550830.DIALOG_TRACK_INFO);
    }
}
