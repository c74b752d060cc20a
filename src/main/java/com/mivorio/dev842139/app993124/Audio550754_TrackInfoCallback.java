/*
 * Turns a tag result for one AudioItem into the activity's track info dialog. Title and URL always
 * come from the item, while artist, album and year come from the result, with the year stored in
 * trackDetails. The comment is always blanked. applyTrackInfo runs once every field is written;
 * then trackInfoAvailable is set and the playback controls redraw before the dialog opens.
 */
package com.mivorio.dev842139.app993124;

final class Audio550754_TrackInfoCallback implements TrackInfoListener {
	final Audio550754 audio;
	final AudioItem item;
	Audio550754_TrackInfoCallback(Audio550754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed first, and the track info dialog is shown only after all
		// track fields are set.
		audio.removeDialog(Audio550754.PROGRESS_DIALOG);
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
		audio.showDialog(Audio550754.DIALOG_TRACK_INFO);
	}

}
