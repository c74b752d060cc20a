package com.mivorio.dev842139.app993124;

/**
 * Passes stream info for one item back to the activity.
 */
final class Audio550785$16 implements RemoteInfoTask.AudioCallback {
  
  final Audio550785 audio;
  
  final AudioItem item;
  
  Audio550785$16(Audio550785 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfo(ShoutcastInfo shoutcastInfo) {
    audio.onShoutcastInfo(item, shoutcastInfo);
  }
  
  @Override
  public final void onError(String string, int i) {
    // Only status codes -3 and -1 keep their message; all others are dropped.
    if (i == -3 || i == -1) audio.lastStatusMessage = string;
  }
}
