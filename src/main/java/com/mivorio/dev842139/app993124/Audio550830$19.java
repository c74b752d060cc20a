package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550830$19 implements Runnable {
    final Audio550830 this$0;

    Audio550830$19(Audio550830 audio550830) {
        this.this$0 = audio550830;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
