/*
 * Fills an Audio562071 screen's track-info fields for one AudioItem when a TrackInfo lookup
 * answers, then opens the info dialog. Title and description always come from the item, and
 * artist, album and year come from the info.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562071TagListener implements InfoListener {

    final Audio562071 outer;
    final AudioItem item;

    Audio562071TagListener(Audio562071 outerclass, AudioItem audioitem) {
        super();
        this.outer = outerclass;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes the progress dialog before opening the track-info dialog with the track details.
        outer.removeDialog(Audio562071.DLG_PROGRESS);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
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
        outer.trackInfoDescription = item.description;
        outer.setupScrollIndicator();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDisplay();
        outer.showDialog(Audio562071.DLG_TRACK_INFO);
    }

}
