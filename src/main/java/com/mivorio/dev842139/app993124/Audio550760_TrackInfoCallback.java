/*
 * Fills the activity's track info fields from one item and its TrackInfo result, then shows dialog
 * 2. Dialog 3 is removed and the pending request reset first. A null result blanks artist, album
 * and year, and the stream text is always blanked. showingTrackInfo is set and the controls
 * updated before showDialog.
 */
package com.mivorio.dev842139.app993124;

final class Audio550760_TrackInfoCallback
	implements TrackInfoListener
{
	
	final AudioItem item;
	final Audio550760 audio;
	
	Audio550760_TrackInfoCallback(final Audio550760 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.resetTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.updateControls();
		audio.showDialog(2);
	}
}
