/*
 * Ties one audio item to the activity so that a posted run can show its info without a tag lookup.
 */
package com.mivorio.dev842139.app993124;

final class Audio550830_BasicTrackInfoRunnable implements Runnable {
    final Audio550830 audio;
    final AudioItem item;

    Audio550830_BasicTrackInfoRunnable(Audio550830 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows track info with only the item's title and description; artist, album, year and
     * shoutcast are set empty so earlier values are not shown.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio550830.DIALOG_GETTING_TRACK_INFO);
        this.audio.hideLoadingState();
        this.audio.refreshPlaybackUi();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Every field is assigned before prepareTrackInfo runs and before showingTrackInfo is set,
        // the same order the tag callback uses, so prepareTrackInfo sees only values for this
        // item.
        this.audio.prepareTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio550830.DIALOG_TRACK_INFO);
    }
}
