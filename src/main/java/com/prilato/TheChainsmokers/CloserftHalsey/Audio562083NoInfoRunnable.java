/*
 * Fills the track-info fields of an Audio562083 screen from one AudioItem, after removing dialog
 * 3.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Used when no track info is available: dialog 2 shows only the item's title and description, with
 * every other field blanked.
 */
final class Audio562083NoInfoRunnable implements Runnable {
    final Audio562083 audio562083;
    final AudioItem audioItem;

    Audio562083NoInfoRunnable(Audio562083 audio562083, AudioItem audioItem) {
        this.audio562083 = audio562083;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio562083.removeDialog(3);
        this.audio562083.resetTrackInfo();
        // The display is refreshed after the reset but before the fields below are set.
        // Audio562083TagListener refreshes only after setting them.
        this.audio562083.refreshTrackInfoDisplay();
        this.audio562083.trackInfoTitle = this.audioItem.title;
        // Empty strings rather than null, as in the tag listener's null-info case.
        this.audio562083.trackInfoArtist = "";
        this.audio562083.trackInfoAlbum = "";
        this.audio562083.trackInfoYear = "";
        this.audio562083.trackInfoShoutcast = "";
        this.audio562083.trackInfoDescription = this.audioItem.description;
        this.audio562083.setupScrollIndicator();
        this.audio562083.showingTrackInfo = true;
        this.audio562083.showDialog(2);
    }
}
