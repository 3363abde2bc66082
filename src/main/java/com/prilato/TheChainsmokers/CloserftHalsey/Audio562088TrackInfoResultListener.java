package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562088TrackInfoResultListener implements ArtworkLoadTask.ResultListener {
  final Audio562088 audio;

  final AudioItem item;

  Audio562088TrackInfoResultListener(Audio562088 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult loadResult) {
    audio.showTrackInfo(item, loadResult);
  }

  @Override
  public final void onError(String uri, int errorCode) {
    // The uri is kept only for an unreadable or unparsable page. For any other code it is dropped.
    if (errorCode == ArtworkLoadTask.ERROR_NOT_PARSABLE || errorCode == ArtworkLoadTask.ERROR_UNREADABLE) {
      audio.lastHtml = uri;
    }
  }
}
