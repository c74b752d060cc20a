/*
 * Fills the activity's shared track fields from the item alone and opens the track info dialog.
 * The progress dialog is removed, the pending request reset and the playback controls redrawn
 * first, and every field is written before applyTrackInfo and showDialog run.
 */
package com.mivorio.dev842139.app993124;

/**
 * Shows the track info dialog with only the item's title and URL, leaving every other track field empty.
 */
final class Audio550754_BasicTrackInfoRunnable implements Runnable {
	final Audio550754 audio;
	final AudioItem item;
	Audio550754_BasicTrackInfoRunnable(Audio550754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio550754.PROGRESS_DIALOG);
		audio.resetTrackInfoRequest();
		audio.refreshPlaybackUi();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackDetails = "";
		audio.trackComment = "";
		audio.trackUrl = item.uri;
		audio.applyTrackInfo();
		audio.trackInfoAvailable = true;
		audio.showDialog(Audio550754.DIALOG_TRACK_INFO);
	}
}
