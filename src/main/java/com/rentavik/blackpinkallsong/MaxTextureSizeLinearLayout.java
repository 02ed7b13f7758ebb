/*
 * A LinearLayout that copies the canvas's largest bitmap width and height into the shared
 * BitmapLimits fields on its first draw, then turns its own drawing off.
 */
package com.rentavik.blackpinkallsong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip drawing by default, and clearing the flag lets onDraw run once.
        this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Only a hardware canvas is read here, so otherwise BitmapLimits keeps its earlier
            // values.
            if (canvas.isHardwareAccelerated())
            {
                BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
                BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Setting the flag back means later frames need not call onDraw.
        this.setWillNotDraw(true);
    }
}
