package com.mivorio.dev842139.app993124;

final class AudioResetRunnable18 implements Runnable {
	
	final AudioItem item; 
	final Audio550765 outer;
	
	AudioResetRunnable18(Audio550765 l, AudioItem item) {
		outer = l;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshPlaybackUi();

		// Shows only the item's own title and description; the looked-up fields stay blank.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = ""; 
		outer.trackInfoDescription = item.description;

		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
