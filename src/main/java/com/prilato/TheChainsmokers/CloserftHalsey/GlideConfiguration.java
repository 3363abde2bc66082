/*
 * Glide module that sets how images are decoded and leaves Glide's component registry as it is.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Asks Glide to prefer full 32-bit ARGB_8888 bitmaps, with alpha, when decoding.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
