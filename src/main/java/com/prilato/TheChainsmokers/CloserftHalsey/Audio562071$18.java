package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562071$18 implements Runnable {

    final Audio562071 outer;
    final /* synthetic */ AudioItem val$item;

    Audio562071$18(Audio562071 outerclass, AudioItem audioitem) {
        super();
        this.outer = outerclass;
        val$item = audioitem;
    }

    /**
     * Same result as the null-info path of the info listener, except that access$5500 runs before
     * the fields are filled rather than after.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio562071.access$5300(outer);
        Audio562071.access$5500(outer);
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        Audio562071.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
