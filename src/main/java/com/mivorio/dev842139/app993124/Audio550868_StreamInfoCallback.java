/*
 * Passes the result of a remote stream info request back to the audio screen: info goes to
 * showTrackInfo with the item, and some error codes leave their message on the screen.
 */
package com.mivorio.dev842139.app993124;

final class Audio550868_StreamInfoCallback
  implements RemoteInfoTask.AudioCallback
{
  final Audio550868 audio;
  final AudioItem item;

  Audio550868_StreamInfoCallback(Audio550868 audio, AudioItem item)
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
    // Only NO_STATUS and SERVER_ERROR store the message. Other codes are ignored.
    switch (err)
    {
    case RemoteInfoTask.NO_STATUS:
    case RemoteInfoTask.SERVER_ERROR:
      // This is the last case, so no break is needed, and any earlier message stays in place for
      // the other codes.
      this.audio.streamErrorMessage = msg;
    }
  }
}
