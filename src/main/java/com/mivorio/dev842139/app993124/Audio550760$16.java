package com.mivorio.dev842139.app993124;

/**
 * Keeps the URL only for index -3 or -1 and passes any track info on to the activity.
 */
final class Audio550760$16
	implements TrackInfoFetcher.AudioCallback
{
	
	final AudioItem item;
	final Audio550760 audio;
	
	Audio550760$16(final Audio550760 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onUrlResult(final String url, final int index)
	{
		// Results with any other index are ignored.
		if (index == -3 || index == -1)
		{
			audio.resolvedUrl = url;
		}
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 trackinfo2)
	{
		audio.handleTrackInfo(item, trackinfo2);
	}
}
