package com.mivorio.dev842139.app993124;

/**
 * Forwards a successful lookup to showTrackInfo for the captured val$item.
 */
final class Audio550830$16 implements RemoteInfoTask.AudioCallback {
    final Audio550830 this$0;
    final AudioItem val$item;

    Audio550830$16(Audio550830 audio550830, AudioItem audioItem) {
        this$0 = audio550830;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo s) {
        this.this$0.showTrackInfo(this.val$item, s);
    }

    @Override
    public final void onError(String body, int error) {
        // Only codes -3 and -1 keep the response body; all other codes are ignored.
        if (error == -3 || error == -1) {
            this.this$0.lastBadHtml = body;
        }
    }
}
