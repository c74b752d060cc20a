/*
 * Opens track info dialog 2 from the item alone, after removing dialog 3, resetting the pending
 * request and updating the controls. Artist, album, year and stream text are blanked so nothing
 * carries over from a previous track.
 */
package com.mivorio.dev842139.app993124;

final class Audio550760_BasicTrackInfoRunnable
	implements Runnable
{
	
	final AudioItem item;
	final Audio550760 audio;
	
	Audio550760_BasicTrackInfoRunnable(final Audio550760 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfoRequest();
		audio.updateControls();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
