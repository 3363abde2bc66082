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
		public final void onError(String result,
			int status) {

			// Keep the response text for these status codes
			if (status == -3 ||
				status == -1) {

				// Only status -3 and -1 keep the text. Other codes leave the previous lastBadHtml
				// in place.
				owner.lastBadHtml = result;
			}
		}
	}
