/*
 * Fills the audio screen's track info fields from the item alone, with artist, album, genre and
 * comment left blank, then swaps the progress dialog for the track info dialog.
 */
package com.mivorio.dev842139.app993124;

final class Audio550868_BasicTrackInfoRunnable
  implements Runnable
{
  final Audio550868 audio;
  final AudioItem item;

  Audio550868_BasicTrackInfoRunnable(Audio550868 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same fields as the track-info callback with no info, so artist, album, genre and comment are
    // blank.
    this.audio.removeDialog(Audio550868.DIALOG_GETTING_TRACK_INFO);
    this.audio.hideLoadingState();
    this.audio.refreshPlaybackUi();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    // prepareTrackInfo runs only after every field is set, and the updated flag is raised before
    // the dialog is shown.
    this.audio.prepareTrackInfo();
    this.audio.trackInfoUpdated = true;
    this.audio.showDialog(Audio550868.DIALOG_TRACK_INFO);
  }
}
