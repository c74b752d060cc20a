package com.mivorio.dev842139.app993124;

final class Audio550780$16
implements RemoteInfoTask.AudioCallback {
    final /* synthetic */ Audio550780 audio;
    final /* synthetic */ AudioItem item;

    Audio550780$16(Audio550780 $outer, AudioItem audioItem) {
        this.audio = $outer;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the returned HTML; other errors are ignored.
        if (reason == -3 || reason == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
