/*
 * Turns a tag result for one item into the track info dialog. The waiting dialog is removed and
 * clearTrackInfo is called first, so the finished lookup is forgotten before the fields change.
 * Title and description come from the item and the stream text is blanked. prepareTrackInfoDialog
 * resets the scroll before the controls refresh and the dialog opens.
 */
package com.mivorio.dev842139.app993124;

final class Audio550765_TrackInfoCallback implements TrackInfoListener {
	
	final AudioItem item; 
	final Audio550765 outer;
	
	Audio550765_TrackInfoCallback(Audio550765 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(Audio550765.GETTING_TRACK_INFO_DIALOG);
		outer.clearTrackInfo();

		outer.trackInfoTitle = item.title;

		// A null result still opens the dialog, with blank artist, album and year rather than
		// values from the previous track.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.refreshPlaybackUi();
		outer.showDialog(Audio550765.AUDIO_TRACK_INFO_DIALOG);
	}
}
