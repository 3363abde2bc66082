/*
 * Unbinds its adapter whenever the view leaves the window, so nothing keeps a bound adapter after
 * detach.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null adapter drops the reference, and true also removes and recycles the views already
        // shown.
        swapAdapter(null, true);
    }
}
