package com.mivorio.dev842139.app993124;

/**
 * Shows dialog 2 with only the item's title and URL, leaving every other track field empty.
 */
final class Audio550754$18 implements Runnable {
	final Audio550754 audio;
	final AudioItem item;
	Audio550754$18(Audio550754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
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
		audio.showDialog(2);
	}
}
