/*
 * Receives the metadata result for one AudioItem on behalf of an Audio550845 activity. It closes
 * dialog 3, copies the item's title and URI and the result's artist, album and genre into the
 * owner's info fields, then has the owner apply them, refresh its controls and show dialog 2.
 */
package com.mivorio.dev842139.app993124;

final class Audio550845_TrackInfoCallback implements TrackInfoListener
{
	final Audio550845 owner;
	final AudioItem item;

	Audio550845_TrackInfoCallback(Audio550845 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// The request is closed before the info dialog is filled and shown.
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.infoTitle = item.title;
		// With no info, artist, album and genre are blanked so values from an earlier track are
		// not shown.
		if (info != null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoUrl = item.uri;
		// All fields are set first because applyTrackInfo and the dialog read them.
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateControls();
		owner.showDialog(2);
	}
}
