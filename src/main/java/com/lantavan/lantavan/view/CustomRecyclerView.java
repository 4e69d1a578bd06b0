/*
 * RecyclerView subclass whose one addition, getHorizontalOffset, makes the protected
 * computeHorizontalScrollOffset callable from outside, returning the view's current horizontal
 * scroll offset as the view itself computes it.
 */
package com.lantavan.lantavan.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getHorizontalOffset() {
        return super.computeHorizontalScrollOffset();
    }
}
