package com.mivorio.dev842139.app993124;

import android.widget.Toast;

final class Audio550868$19
  implements Runnable
{
  final Audio550868 audio;

  Audio550868$19(Audio550868 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
