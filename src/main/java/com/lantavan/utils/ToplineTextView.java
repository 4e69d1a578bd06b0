/*
 * Draws the text raised by the gap between its baseline and bottom edge. Layout and size stay
 * unchanged.
 */
package com.lantavan.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class ToplineTextView extends TextView {
    public ToplineTextView(final Context context,
                           final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // With a height of 40 and a baseline of 30, everything drawn moves up by 10 pixels.
        canvas.translate(0.0F, -(this.getHeight() - this
                .getBaseline()));
        super.onDraw(canvas);
    }
}
