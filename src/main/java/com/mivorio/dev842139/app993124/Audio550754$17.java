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
		Audio550754.access$5300(audio);
		audio.trackTitle = item.title;
		// Missing track info clears artist, album and details to empty strings instead of keeping
		// the previous track's values.
		if(trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackDetails = trackInfo.details;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackDetails = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		
		Audio550754.access$5100(audio);
		audio.trackInfoAvailable = true;
		Audio550754.access$5500(audio);
		audio.showDialog(2);
	}

}
