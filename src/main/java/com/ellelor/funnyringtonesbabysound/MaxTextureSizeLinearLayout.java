/*
 * LinearLayout that draws itself once. On a hardware-accelerated canvas it copies the canvas's
 * maximum bitmap width and height into TextureLimits, then turns its own drawing off.
 */
package com.ellelor.funnyringtonesbabysound;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Layouts skip onDraw by default, so clearing the flag lets the first draw run and read
        // the limits.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Set again after one pass, even on a software canvas where nothing was recorded, so later
        // frames skip onDraw.
        setWillNotDraw(true);
    }
}
