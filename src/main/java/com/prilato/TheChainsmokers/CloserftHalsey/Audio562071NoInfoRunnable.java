package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562071NoInfoRunnable implements Runnable {

    final Audio562071 outer;
    final /* synthetic */ AudioItem val$item;

    Audio562071NoInfoRunnable(Audio562071 outerclass, AudioItem audioitem) {
        super();
        this.outer = outerclass;
        val$item = audioitem;
    }

    /**
     * Same result as the null-info path of the info listener, except that refreshTrackInfoDisplay runs before
     * the fields are filled rather than after.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.refreshTrackInfoDisplay();
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.setupScrollIndicator();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
