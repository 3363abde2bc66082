package com.prilato.TheChainsmokers.CloserftHalsey;

	final class TrackInfoResultListener implements ArtworkLoadTask.ResultListener {

		final Audio562066 owner;
		final AudioItem item;

		TrackInfoResultListener(Audio562066 owner,
			AudioItem item) {

			this.owner = owner;

			this.item = item;
		}
		
		@Override
		// Show the track info for the result
		public final void onResult(LoadResult result) {

			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String uri,
			int status) {

			// Keep the stream's uri as the bad page for these status codes
			if (status == ArtworkLoadTask.ERROR_NOT_PARSABLE ||
				status == ArtworkLoadTask.ERROR_UNREADABLE) {

				// Other codes, such as an HTTP status, leave the previous lastBadHtml
				// in place.
				owner.lastBadHtml = uri;
			}
		}
	}
