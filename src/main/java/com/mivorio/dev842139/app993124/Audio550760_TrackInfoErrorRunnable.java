/*
 * Failure path of a lookup: it removes dialog 3 and shows a long toast, and does not touch the
 * track fields or showingTrackInfo.
 */
package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550760_TrackInfoErrorRunnable
	implements Runnable
{
	
	final Audio550760 audio;
	
	Audio550760_TrackInfoErrorRunnable(final Audio550760 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
