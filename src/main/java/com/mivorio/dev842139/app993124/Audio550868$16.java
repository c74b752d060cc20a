package com.mivorio.dev842139.app993124;

final class Audio550868$16
  implements RemoteInfoTask.AudioCallback
{
  final Audio550868 audio;
  final AudioItem item;

  Audio550868$16(Audio550868 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfo(ShoutcastInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String msg, int err)
  {
    // Only codes -1 and -3 store the message. Other codes are ignored.
    switch (err)
    {
    case -1:
    case -3:
      this.audio.streamErrorMessage = msg;
    }
  }
}
