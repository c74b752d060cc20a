/*
 * Removes the track info progress dialog and shows a long toast saying the track info could not be
 * read; it is a Runnable so it can be posted to a handler.
 */
package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550780_TrackInfoErrorRunnable
implements Runnable {
    final Audio550780 audio;

    Audio550780_TrackInfoErrorRunnable(Audio550780 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio550780.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
