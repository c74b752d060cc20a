/*
 * Opens the track info dialog from the item alone. The waiting dialog is removed and
 * clearTrackInfo forgets the finished lookup before any field is written. prepareTrackInfoDialog
 * resets the scroll offset before showingTrackInfo is set, so the dialog opens at its top with
 * this item's values.
 */
package com.mivorio.dev842139.app993124;

final class Audio550765_BasicTrackInfoRunnable implements Runnable {
	
	final AudioItem item; 
	final Audio550765 outer;
	
	Audio550765_BasicTrackInfoRunnable(Audio550765 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio550765.GETTING_TRACK_INFO_DIALOG);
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
		outer.showDialog(Audio550765.AUDIO_TRACK_INFO_DIALOG);
	}
}
