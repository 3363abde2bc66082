package com.prilato.TheChainsmokers.CloserftHalsey;

	/**
	 * Same steps as InfoDialogListener with no track info, so only the title and description are
	 * filled in.
	 */
	final class ShowTrackInfoRunnable
		implements Runnable {

		final Audio562066 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio562066 owner,
			AudioItem item) {

			this.owner = owner;
			this.item = item;
		}

		public final void run() {

			// Hide progress dialog that was showing earlier
			owner.removeDialog(Audio562066.DIALOG_WAIT_ID);

			// Clear the pending fetch
			owner.resetTrackInfo();

			owner.refreshTrackInfoDisplay();

			// Prep data to be shown about selected item
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";

			// Description
			owner.trackInfoDescription = item.description;

			owner.setupScrollIndicator();

			// Track info processed
			owner.showingTrackInfo = true;

			// And show the track info
			owner.showDialog(Audio562066.DIALOG_TRACK_INFO_ID);
		}
	}
