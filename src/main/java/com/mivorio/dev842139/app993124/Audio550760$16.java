package com.mivorio.dev842139.app993124;

/**
 * Keeps the URL only for index -3 or -1 and passes any track info on to the activity.
 */
final class Audio550760$16
	implements RemoteInfoTask.AudioCallback
{
	
	final AudioItem item;
	final Audio550760 audio;
	
	Audio550760$16(final Audio550760 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String url, final int index)
	{
		// Results with any other index are ignored.
		if (index == -3 || index == -1)
		{
			audio.lastBadHtml = url;
		}
	}
	
	@Override
	public final void onInfo(final ShoutcastInfo trackinfo2)
	{
		audio.showTrackInfo(item, trackinfo2);
	}
}
