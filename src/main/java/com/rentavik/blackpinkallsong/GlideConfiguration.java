package com.rentavik.blackpinkallsong;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets Glide's preferred decode format to ARGB_8888.
 */

public class GlideConfiguration
        implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Four bytes per pixel keeps full colour and alpha, twice the memory of RGB_565.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
