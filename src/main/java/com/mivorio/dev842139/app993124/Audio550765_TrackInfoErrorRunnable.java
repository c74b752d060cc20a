/*
 * Closes the waiting dialog and shows a long toast when a lookup fails; the track fields and
 * showingTrackInfo are left as they were.
 */
package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550765_TrackInfoErrorRunnable implements Runnable {
	
	final Audio550765 outer;
	
	Audio550765_TrackInfoErrorRunnable(Audio550765 audio) {
		outer = audio;
	}
	
	/**
	 * Changes dialogs and shows a toast, so it must run on the UI thread.
	 */
	@Override
	public final void run() {
		outer.removeDialog(Audio550765.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
