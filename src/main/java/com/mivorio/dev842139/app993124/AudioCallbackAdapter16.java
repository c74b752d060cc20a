package com.mivorio.dev842139.app993124;

final class AudioCallbackAdapter16 implements RemoteInfoTask.AudioCallback {
	
	final AudioItem item; 
	final Audio550765 outer;
	
	AudioCallbackAdapter16(Audio550765 l, AudioItem item) {
		outer = l;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String error, int errorType) {
		// Only error types -3 and -1 store the error text in lastBadHtml; other types are ignored.
		if (errorType == -3 || errorType == -1) {
			outer.lastBadHtml = error;
		}
	}
}
