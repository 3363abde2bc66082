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
        this.audio562083.showTrackInfo(this.audioItem, loadResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 keep the error text in lastHtml; any other code is dropped.
        if (n == -3 || n == -1) {
            this.audio562083.lastHtml = string;
        }
    }
}
