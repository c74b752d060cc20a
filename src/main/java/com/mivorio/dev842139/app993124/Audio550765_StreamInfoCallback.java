/*
 * Keeps the item that a RemoteInfoTask was started for and hands it, with the fetched info, to
 * showTrackInfo, so the result is matched to its request rather than to the activity's current
 * state.
 */
package com.mivorio.dev842139.app993124;

final class Audio550765_StreamInfoCallback implements RemoteInfoTask.AudioCallback {
	
	final AudioItem item; 
	final Audio550765 outer;
	
	Audio550765_StreamInfoCallback(Audio550765 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String error, int errorType) {
		// Only SERVER_ERROR and NO_STATUS store the error text in lastBadHtml; other types are
		// ignored.
		if (errorType == RemoteInfoTask.SERVER_ERROR || errorType == RemoteInfoTask.NO_STATUS) {
			outer.lastBadHtml = error;
		}
	}
}
