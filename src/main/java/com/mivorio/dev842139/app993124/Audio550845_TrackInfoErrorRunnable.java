/*
 * Closes dialog 3 on the owning Audio550845 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550845_TrackInfoErrorRunnable implements Runnable
{
	final Audio550845 owner;

	Audio550845_TrackInfoErrorRunnable(Audio550845 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
