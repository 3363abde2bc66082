package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562071NoInfoRunnable implements Runnable {

    final Audio562071 outer;
    final AudioItem item;

    Audio562071NoInfoRunnable(Audio562071 outerclass, AudioItem audioitem) {
        super();
        this.outer = outerclass;
        item = audioitem;
    }

    /**
     * Same result as the null-info path of the info listener, except that refreshTrackInfoDisplay runs before
     * the fields are filled rather than after.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio562071.DLG_PROGRESS);
        outer.resetTrackInfo();
        outer.refreshTrackInfoDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupScrollIndicator();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio562071.DLG_TRACK_INFO);
    }

}
