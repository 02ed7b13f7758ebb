/*
 * A Glide module that only changes decode options: applyOptions asks the builder to prefer 32-bit
 * ARGB_8888 bitmaps, and registerComponents leaves the components as they are.
 */
package com.rentavik.blackpinkallsong;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

/**
 * Sets Glide's preferred decode format to ARGB_8888.
 */

public class GlideConfiguration
        implements GlideModule
{
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder)
    {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide)
    {
        // No custom components.
    }
}
