/*
 * Reports a failed track info lookup by removing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550785_TrackInfoErrorRunnable implements Runnable {
  
  final Audio550785 audio;
  
  Audio550785_TrackInfoErrorRunnable(Audio550785 audio) { this.audio = audio; }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
