/*
 * Glide module whose only setting asks Glide to decode bitmaps as ARGB_8888; registerComponents
 * adds nothing.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Four bytes per pixel with alpha, twice the memory of RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
