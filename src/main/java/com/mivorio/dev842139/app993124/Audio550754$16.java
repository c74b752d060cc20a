package com.mivorio.dev842139.app993124;

final class Audio550754$16 implements RemoteInfoTask.AudioCallback {
	final Audio550754 audio;
	final AudioItem item;
	Audio550754$16(Audio550754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String text, int status) {
		// Only statuses -3 and -1 store the text as remoteInfoMessage, and other statuses are
		// ignored.
		if (status == -3 || status == -1) {
			audio.remoteInfoMessage = text;
		}
	}
}
