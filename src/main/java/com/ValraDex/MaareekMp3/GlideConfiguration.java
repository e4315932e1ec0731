package com.ValraDex.MaareekMp3;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(final f_2 builder) {
        // The builder gets PREFER_ARGB_8888 unconditionally; nothing here varies it.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
