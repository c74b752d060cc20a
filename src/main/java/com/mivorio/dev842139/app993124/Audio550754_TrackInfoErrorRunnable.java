/*
 * Failure path of a track info lookup; unlike the success paths it leaves the activity's track
 * fields and trackInfoAvailable untouched.
 */
package com.mivorio.dev842139.app993124;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio550754_TrackInfoErrorRunnable implements Runnable {
	final Audio550754 audio;
	Audio550754_TrackInfoErrorRunnable(Audio550754 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio550754.PROGRESS_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
