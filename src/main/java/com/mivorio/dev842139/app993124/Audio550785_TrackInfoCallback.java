/*
 * Turns a tag lookup for one captured item into the activity's info fields, removing dialog 3
 * first and showing dialog 2 last; a null result leaves artist, album and genre blank.
 */
package com.mivorio.dev842139.app993124;

final class Audio550785_TrackInfoCallback implements TrackInfoListener {
  
  final Audio550785 audio;
  
  final AudioItem item;
  
  Audio550785_TrackInfoCallback(Audio550785 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.infoTitle = item.title;
    if (info != null) {
      audio.infoArtist = info.artist;
      audio.infoAlbum = info.album;
      audio.infoGenre = info.genre;
    }
    else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
    }
    // The comment stays blank whether or not tags arrived.
    audio.infoComment = "";
    audio.infoUrl = item.uri;
    audio.applyTrackInfo();
    audio.showingTrackInfo = true;
    audio.updateControls();
    audio.showDialog(2);
  }
}
