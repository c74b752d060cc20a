package com.mivorio.dev842139.app993124;

final class Audio550760$18
	implements Runnable
{
	
	final AudioItem item;
	final Audio550760 audio;
	
	Audio550760$18(final Audio550760 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfoRequest();
		audio.refreshControls();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.applyTrackInfo();
		audio.trackInfoDialogShown = true;
		audio.showDialog(2);
	}
}
