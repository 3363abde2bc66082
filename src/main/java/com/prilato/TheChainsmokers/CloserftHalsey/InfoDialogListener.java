package com.prilato.TheChainsmokers.CloserftHalsey;

	final class InfoDialogListener implements InfoListener {
	
		final Audio562066 owner;
		final AudioItem item;
	
		InfoDialogListener(Audio562066 owner,
			AudioItem item) {

			this.owner = owner;
			this.item = item;
		}

		@Override
		// Finished getting track info
		public final void onTrackInfo(TrackInfo trackInfo) {

			// Remove the progress dialog
			owner.removeDialog(Audio562066.DIALOG_WAIT_ID);

			// Clear the pending fetch
			owner.resetTrackInfo();

			// Prep data to be shown about selected item
			owner.trackInfoTitle = item.title;

			// Artist, album and year if available
			if (trackInfo != null) {

				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;

			} else {

				// A null result still shows the dialog, with artist, album and year blanked rather
				// than left over from the previous item.
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			// Always cleared on this path.
			owner.trackInfoShoutcast = "";

			// Description
			owner.trackInfoDescription = item.description;

			owner.setupScrollIndicator();

			// Track info processed
			owner.showingTrackInfo = true;

			owner.refreshTrackInfoDisplay();

			// And show the track info
			owner.showDialog(Audio562066.DIALOG_TRACK_INFO_ID);
		}
	}
