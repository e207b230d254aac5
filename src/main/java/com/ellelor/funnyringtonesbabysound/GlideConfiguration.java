/*
 * Glide module that asks the image loader to prefer decoding bitmaps as 32-bit ARGB_8888.
 * registerComponents adds nothing, so the decode format is the only change.
 */
package com.ellelor.funnyringtonesbabysound;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    @Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
