package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Fills the track info fields from a lookup result and shows the dialog. A null trackInfo leaves
 * artist, album and year empty.
 */
final class Audio562088TrackInfoListener implements InfoListener {
  final Audio562088 audio;
  final AudioItem item;

  Audio562088TrackInfoListener(Audio562088 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // dismiss the progress dialog
    audio.removeDialog(3);

    // clear any existing track info
    audio.resetTrackInfo();

    // set track title from the item
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      // set artist from track info
      audio.trackInfoArtist = trackInfo.artist;
      // set album from track info
      audio.trackInfoAlbum = trackInfo.album;
      // set year from track info
      audio.trackInfoYear = trackInfo.year;
    } else {
      // Empty strings, not null, so the views always have text to show.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    // set description from the item
    audio.trackInfoDescription = item.description;
    // The views are updated before showingTrackInfo is set and the dialog is shown.
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoDisplay();
    // show the track info dialog
    audio.showDialog(2);
  }
}
