/*
 * Fills the audio screen's track info fields when a track info lookup finishes, then closes the
 * progress dialog and shows the track info dialog. Title and description always come from the
 * item, and the rest come from the result.
 */
package com.mivorio.dev842139.app993124;

final class Audio550868_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio550868 audio;
  final AudioItem item;

  Audio550868_TrackInfoCallback(Audio550868 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Fields come from info when present. Otherwise they are blank strings, and the comment is
    // always cleared.
    this.audio.removeDialog(Audio550868.DIALOG_GETTING_TRACK_INFO);
    this.audio.hideLoadingState();
    this.audio.trackInfoTitle = this.item.title;
    // A null info means the lookup found nothing, and the screen still shows a dialog with blanks.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoGenre = info.genre;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoGenre = "";
    }
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.prepareTrackInfo();
    // Marked as updated before the track info dialog is shown.
    this.audio.trackInfoUpdated = true;
    // Unlike the basic runnable, the playback UI is refreshed after the fields are set, not
    // before.
    this.audio.refreshPlaybackUi();
    this.audio.showDialog(Audio550868.DIALOG_TRACK_INFO);
  }
}
