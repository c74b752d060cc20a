/*
 * Ends a failed track info lookup: it closes the progress dialog and shows a long toast.
 */
package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550868_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio550868 audio;

  Audio550868_TrackInfoErrorRunnable(Audio550868 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio550868.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
