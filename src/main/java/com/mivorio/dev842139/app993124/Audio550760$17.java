package com.mivorio.dev842139.app993124;

final class Audio550760$17
	implements TrackInfoListener
{
	
	final AudioItem item;
	final Audio550760 audio;
	
	Audio550760$17(final Audio550760 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.resetTrackInfoRequest();
		audio.infoTitle = item.title;
		if (trackinfo != null)
		{
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoYear = trackinfo.year;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.applyTrackInfo();
		audio.trackInfoDialogShown = true;
		audio.refreshControls();
		audio.showDialog(2);
	}
}
