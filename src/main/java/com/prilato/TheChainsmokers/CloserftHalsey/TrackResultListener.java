package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Receives the track info lookup result for an {@link AudioItem}.
 */
final class TrackResultListener implements ArtworkLoadTask.ResultListener {

	final Audio562043 audio;
	final AudioItem item;

	TrackResultListener(Audio562043 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int responseCode) {
		// Only an unparsable or unreadable page keeps its uri in lastBadHtml; any other failure is dropped here.
		if (responseCode == ArtworkLoadTask.ERROR_NOT_PARSABLE || responseCode == ArtworkLoadTask.ERROR_UNREADABLE) {
			audio.lastBadHtml = uri;
		}
	}
}
