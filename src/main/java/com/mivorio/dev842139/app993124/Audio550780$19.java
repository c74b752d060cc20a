package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550780$19
implements Runnable {
    final /* synthetic */ Audio550780 audio;

    Audio550780$19(Audio550780 $outer) {
        this.audio = $outer;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
