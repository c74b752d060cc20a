/*
 * Passes the outcome of a remote stream lookup for one item back to the activity: a result becomes
 * track info, and some errors keep the returned HTML.
 */
package com.mivorio.dev842139.app993124;

final class Audio550780_StreamInfoCallback
implements RemoteInfoTask.AudioCallback {
    final Audio550780 audio;
    final AudioItem item;

    Audio550780_StreamInfoCallback(Audio550780 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        // Uses the item captured at construction, which is the track that was asked about.
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only SERVER_ERROR and NO_STATUS keep the returned HTML; other errors are ignored.
        if (reason == RemoteInfoTask.SERVER_ERROR || reason == RemoteInfoTask.NO_STATUS) {
            this.audio.lastBadHtml = html;
        }
    }
}
