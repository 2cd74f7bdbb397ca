package com.rallanor.rachideljay.Sounnah;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes with alpha and full 8-bit color channels.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
