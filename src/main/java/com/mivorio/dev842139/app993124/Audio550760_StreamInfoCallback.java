/*
 * One instance is made per requested item, and onInfo passes that stored item, not the activity's
 * current one, to showTrackInfo.
 */
package com.mivorio.dev842139.app993124;

/**
 * Keeps the URL only for SERVER_ERROR or NO_STATUS and passes any track info on to the activity.
 */
final class Audio550760_StreamInfoCallback
	implements RemoteInfoTask.AudioCallback
{
	
	final AudioItem item;
	final Audio550760 audio;
	
	Audio550760_StreamInfoCallback(final Audio550760 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String url, final int code)
	{
		// Results with any other code are ignored.
		if (code == RemoteInfoTask.SERVER_ERROR || code == RemoteInfoTask.NO_STATUS)
		{
			audio.lastBadHtml = url;
		}
	}
	
	@Override
	public final void onInfo(final ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}
}
