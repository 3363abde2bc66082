package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562071LiveResultListener implements ArtworkLoadTask.ResultListener {

    final Audio562071 outer;
    final AudioItem item;

    Audio562071LiveResultListener(Audio562071 outerclass, AudioItem audioitem) {
        super();
        this.outer = outerclass;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes ERROR_NOT_PARSABLE and ERROR_UNREADABLE keep the uri in lastHtml on the
        // outer object; other codes are ignored.
        if (code == ArtworkLoadTask.ERROR_NOT_PARSABLE || code == ArtworkLoadTask.ERROR_UNREADABLE) {
            outer.lastHtml = uri;
        }
    }

}
