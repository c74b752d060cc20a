package com.mivorio.dev842139.app993124;

final class TrackInfoCallback17 implements TrackInfoListener {
	
	final AudioItem item; 
	final Audio550765 outer;
	
	TrackInfoCallback17(Audio550765 l, AudioItem item) {
		outer = l;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
