package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562071TagListener implements InfoListener {

    final Audio562071 outer;
    final /* synthetic */ AudioItem val$item;

    Audio562071TagListener(Audio562071 outerclass, AudioItem audioitem) {
        super();
        this.outer = outerclass;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before opening dialog 2 with the track details.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = val$item.title;
        // With null info, artist, album and year become empty strings rather than null, so the
        // dialog gets no null fields.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.setupScrollIndicator();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDisplay();
        outer.showDialog(2);
    }

}
