package com.mivorio.dev137436.app386011;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Prefer full ARGB_8888 decoding, four bytes per pixel, over smaller formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
