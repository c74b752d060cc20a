/*
 * Shows a track-info dialog built only from the item's title and URI, after dismissing dialog 3
 * and clearing the pending info request on the owner.
 */
package com.mivorio.dev842139.app993124;

final class Audio550845_BasicTrackInfoRunnable implements Runnable
{
	final Audio550845 owner;
	final AudioItem item;

	Audio550845_BasicTrackInfoRunnable(Audio550845 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback with no lookup: only the title and URL come from the item.
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		// The controls are refreshed; the dialog is filled from these fields when it is shown.
		owner.updateControls();
		owner.infoTitle = item.title;
		// The other fields are blanked so that values from a previous track never carry over into
		// this dialog.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoUrl = item.uri;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
