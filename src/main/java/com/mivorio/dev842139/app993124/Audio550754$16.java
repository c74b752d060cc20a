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
		Audio550754.access$3300(audio, item, info);
	}

	@Override
	public final void onStatus(String text, int status) {
		// Only statuses -3 and -1 store the text as remoteInfoMessage, and other statuses are
		// ignored.
		if (status == -3 || status == -1) {
			audio.remoteInfoMessage = text;
		}
	}
}
