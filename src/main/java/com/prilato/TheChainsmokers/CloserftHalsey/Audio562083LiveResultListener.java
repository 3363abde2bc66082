/*
 * Passes an ArtworkLoadTask's live lookup for one AudioItem to the screen's showTrackInfo. On
 * failure the task calls onError first, so lastHtml is already set by the time onResult runs.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562083LiveResultListener implements ArtworkLoadTask.ResultListener {
    final Audio562083 audio562083;
    final AudioItem audioItem;

    Audio562083LiveResultListener(Audio562083 audio562083, AudioItem audioItem) {
        this.audio562083 = audio562083;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // After a failure, loadResult is LoadResult.empty() and never null.
        this.audio562083.showTrackInfo(this.audioItem, loadResult);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only an unparsable or unreadable page keeps the failed uri in lastHtml.
        if (code == ArtworkLoadTask.ERROR_NOT_PARSABLE || code == ArtworkLoadTask.ERROR_UNREADABLE) {
            this.audio562083.lastHtml = uri;
        }
    }
}
