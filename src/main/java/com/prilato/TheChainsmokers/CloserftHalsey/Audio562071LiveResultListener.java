package com.prilato.TheChainsmokers.CloserftHalsey;

final class Audio562071LiveResultListener implements ArtworkLoadTask.ResultListener {

    final Audio562071 outer;
    final /* synthetic */ AudioItem val$item;

    Audio562071LiveResultListener(Audio562071 outerclass, AudioItem audioitem) {
        super();
        this.outer = outerclass;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String strHtml, int lastError) {
        // Only error codes -3 and -1 keep the returned HTML in lastHtml on the outer object; other
        // codes are ignored.
        if (lastError == -3 || lastError == -1) {
            outer.lastHtml = strHtml;
        }
    }

}
