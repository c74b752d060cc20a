/*
 * Ties one audio item to a RemoteInfoTask so its stream result reaches the activity for that item,
 * whichever item is current when the task ends.
 */
package com.mivorio.dev842139.app993124;

/**
 * Passes stream info for one item back to the activity.
 */
final class Audio550785_StreamInfoCallback implements RemoteInfoTask.AudioCallback {
  
  final Audio550785 audio;
  
  final AudioItem item;
  
  Audio550785_StreamInfoCallback(Audio550785 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfo(ShoutcastInfo shoutcastInfo) {
    // The item passed on is the one captured at construction.
    audio.onShoutcastInfo(item, shoutcastInfo);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only SERVER_ERROR and NO_STATUS keep their message; all others are dropped.
    if (code == RemoteInfoTask.SERVER_ERROR || code == RemoteInfoTask.NO_STATUS) audio.lastStatusMessage = message;
  }
}
