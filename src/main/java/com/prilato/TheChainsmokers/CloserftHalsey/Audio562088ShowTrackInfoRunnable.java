package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album and year
 * stay empty.
 */
final class Audio562088ShowTrackInfoRunnable implements Runnable {
  final Audio562088 audio;

  final AudioItem item;

  Audio562088ShowTrackInfoRunnable(Audio562088 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // dismiss the progress dialog
    audio.removeDialog(3);
    audio.resetTrackInfo();
    // The display is refreshed right after the reset, before the new fields are set.
    audio.refreshTrackInfoDisplay();

    // set track title from the item
    audio.trackInfoTitle = item.title;

    // no track info available
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";

    audio.trackInfoShoutcast = "";

    // set description from the item
    audio.trackInfoDescription = item.description;

    audio.updateTrackInfoViews();

    audio.showingTrackInfo = true;

    // show the track info dialog
    audio.showDialog(2);
  }
}
