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
	public final void onError(String errorMessage, int responseCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; any other failure is dropped here.
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = errorMessage;
		}
	}
}
