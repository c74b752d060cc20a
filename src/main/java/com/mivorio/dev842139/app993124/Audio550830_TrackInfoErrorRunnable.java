/*
 * Reports a failed track info lookup: the getting-track-info dialog is removed and a long toast is
 * shown, while the loading state is left as it is.
 */
package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550830_TrackInfoErrorRunnable implements Runnable {
    final Audio550830 audio;

    Audio550830_TrackInfoErrorRunnable(Audio550830 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio550830.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
