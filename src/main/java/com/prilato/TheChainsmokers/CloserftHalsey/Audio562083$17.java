package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562083$17 implements InfoListener {
    final Audio562083 audio562083;
    final AudioItem audioItem;

    Audio562083$17(Audio562083 audio562083, AudioItem audioItem) {
        this.audio562083 = audio562083;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fields set below.
        this.audio562083.removeDialog(3);
        Audio562083.access$5300(this.audio562083);
        this.audio562083.trackTitle = this.audioItem.title;
        // A null trackInfo blanks artist, album and year instead of keeping the values from the
        // previous track.
        if (trackInfo != null) {
            this.audio562083.trackArtist = trackInfo.artist;
            this.audio562083.trackAlbum = trackInfo.album;
            this.audio562083.trackYear = trackInfo.year;
        }
        else {
            this.audio562083.trackArtist = "";
            this.audio562083.trackAlbum = "";
            this.audio562083.trackYear = "";
        }
        // The shoutcast text is always cleared for this kind of item.
        this.audio562083.trackShoutcast = "";
        this.audio562083.trackDescription = this.audioItem.description;
        Audio562083.access$5100(this.audio562083);
        this.audio562083.showingTrackInfo = true;
        Audio562083.access$5500(this.audio562083);
        this.audio562083.showDialog(2);
    }
}
