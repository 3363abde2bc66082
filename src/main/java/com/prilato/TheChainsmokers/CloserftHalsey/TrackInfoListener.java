package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Shows the track info dialog for an {@link AudioItem} once its track info
 * arrives.
 */
final class TrackInfoListener implements InfoListener {

	final Audio562043 audio;
	final AudioItem item;

	TrackInfoListener(Audio562043 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3 is the loading dialog, 2 the track info dialog.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupScrollIndicator();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDisplay();
		audio.showDialog(2);
	}
}
