package com.galmebex.eungeung.newmp3.music.hhgj;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        // Decodes images as ARGB_8888, keeping alpha and full colour depth.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
