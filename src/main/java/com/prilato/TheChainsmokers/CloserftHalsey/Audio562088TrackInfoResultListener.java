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
  public final void onError(String html, int errorCode) {
    // The returned html is kept only for error codes -3 and -1. For any other code it is dropped.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastHtml = html;
    }
  }
}
