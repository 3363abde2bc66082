/*
 * Answers a TrackInfo lookup for one AudioItem on an Audio562083 screen: it removes dialog 3,
 * fills the screen's track-info fields and shows dialog 2. Title and description come from the
 * item, and the Shoutcast field is always cleared.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562083TagListener implements InfoListener {
    final Audio562083 audio562083;
    final AudioItem audioItem;

    Audio562083TagListener(Audio562083 audio562083, AudioItem audioItem) {
        this.audio562083 = audio562083;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio562083.removeDialog(3);
        this.audio562083.resetTrackInfo();
        this.audio562083.trackInfoTitle = this.audioItem.title;
        // Without info the dialog still opens, with artist, album and year set to empty strings,
        // never null.
        if (trackInfo != null) {
            this.audio562083.trackInfoArtist = trackInfo.artist;
            this.audio562083.trackInfoAlbum = trackInfo.album;
            this.audio562083.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio562083.trackInfoArtist = "";
            this.audio562083.trackInfoAlbum = "";
            this.audio562083.trackInfoYear = "";
        }
        this.audio562083.trackInfoShoutcast = "";
        this.audio562083.trackInfoDescription = this.audioItem.description;
        this.audio562083.setupScrollIndicator();
        this.audio562083.showingTrackInfo = true;
        // The refresh runs only after every field and showingTrackInfo are set.
        this.audio562083.refreshTrackInfoDisplay();
        this.audio562083.showDialog(2);
    }
}
