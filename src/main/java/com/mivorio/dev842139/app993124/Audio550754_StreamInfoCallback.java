/*
 * One instance is made for each requested item. onInfo passes that stored item, not whatever the
 * activity shows when the result arrives, to showTrackInfo together with the fetched info.
 */
package com.mivorio.dev842139.app993124;

final class Audio550754_StreamInfoCallback implements RemoteInfoTask.AudioCallback {
	final Audio550754 audio;
	final AudioItem item;
	Audio550754_StreamInfoCallback(Audio550754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String text, int status) {
		// Only SERVER_ERROR and NO_STATUS store the text as remoteInfoMessage, and other statuses
		// are ignored.
		if (status == RemoteInfoTask.SERVER_ERROR || status == RemoteInfoTask.NO_STATUS) {
			audio.remoteInfoMessage = text;
		}
	}
}
