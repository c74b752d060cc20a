/*
 * Shows track info for one item without any tags: it removes dialog 3, clears and redraws the
 * activity's info, sets only the title and URI, and shows dialog 2.
 */
package com.mivorio.dev842139.app993124;

final class Audio550785_BasicTrackInfoRunnable implements Runnable {
  
  final Audio550785 audio;
  
  final AudioItem item;
  
  Audio550785_BasicTrackInfoRunnable(Audio550785 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.updateControls();
    audio.infoTitle = item.title;
    // Blank strings replace any values left from an earlier item.
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoUrl = item.uri;
    audio.applyTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
