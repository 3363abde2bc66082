package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Used when no track info is available: dialog 2 shows only the item's title and description, with
 * every other field blanked.
 */
final class Audio562083$18 implements Runnable {
    final Audio562083 audio562083;
    final AudioItem audioItem;

    Audio562083$18(Audio562083 audio562083, AudioItem audioItem) {
        this.audio562083 = audio562083;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio562083.removeDialog(3);
        Audio562083.access$5300(this.audio562083);
        Audio562083.access$5500(this.audio562083);
        this.audio562083.trackTitle = this.audioItem.title;
        this.audio562083.trackArtist = "";
        this.audio562083.trackAlbum = "";
        this.audio562083.trackYear = "";
        this.audio562083.trackShoutcast = "";
        this.audio562083.trackDescription = this.audioItem.description;
        Audio562083.access$5100(this.audio562083);
        this.audio562083.showingTrackInfo = true;
        this.audio562083.showDialog(2);
    }
}
