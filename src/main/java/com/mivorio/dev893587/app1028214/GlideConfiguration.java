package com.mivorio.dev893587.app1028214;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Asks for ARGB_8888 decoding: full color with alpha, four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
