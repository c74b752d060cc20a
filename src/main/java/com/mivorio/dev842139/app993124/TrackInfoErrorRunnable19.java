package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class TrackInfoErrorRunnable19 implements Runnable {
	
	final Audio550765 outer;
	
	TrackInfoErrorRunnable19(Audio550765 l) {
		outer = l;
	}
	
	/**
	 * Changes dialogs and shows a toast, so it must run on the UI thread.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
