package com.mivorio.dev842139.app993124;

final class Audio550754$17 implements TrackInfoListener {
	final Audio550754 audio;
	final AudioItem item;
	Audio550754$17(Audio550754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, and dialog 2 is shown only after all track fields are set.
		audio.removeDialog(3);
		audio.resetTrackInfoRequest();
		audio.trackTitle = item.title;
		// Missing track info clears artist, album and details to empty strings instead of keeping
		// the previous track's values.
		if(trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackDetails = trackInfo.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackDetails = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.uri;
		
		audio.applyTrackInfo();
		audio.trackInfoAvailable = true;
		audio.refreshPlaybackUi();
		audio.showDialog(2);
	}

}
