package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Shows the track info dialog for an {@link AudioItem} without fetched
 * track info.
 */
final class TrackInfoRunnable implements Runnable {
	final Audio562043 audio;
	final AudioItem item;

	TrackInfoRunnable(Audio562043 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3 is the loading dialog, 2 the track info dialog.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.refreshTrackInfoDisplay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupScrollIndicator();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
