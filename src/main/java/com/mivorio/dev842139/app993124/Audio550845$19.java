package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550845$19 implements Runnable
{
	final Audio550845 owner;

	Audio550845$19(Audio550845 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
