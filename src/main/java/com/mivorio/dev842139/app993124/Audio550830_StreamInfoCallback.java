/*
 * Ties one audio item to a RemoteInfoTask; the activity and item are fixed at construction, so a
 * late result is still matched to the item it was started for.
 */
package com.mivorio.dev842139.app993124;

/**
 * Forwards a successful lookup to showTrackInfo for the captured item.
 */
final class Audio550830_StreamInfoCallback implements RemoteInfoTask.AudioCallback {
    final Audio550830 audio;
    final AudioItem item;

    Audio550830_StreamInfoCallback(Audio550830 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        // The captured item, not the current one, is passed on.
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String body, int code) {
        // Only SERVER_ERROR and NO_STATUS keep the response body; all other codes are ignored.
        if (code == RemoteInfoTask.SERVER_ERROR || code == RemoteInfoTask.NO_STATUS) {
            this.audio.lastBadHtml = body;
        }
    }
}
