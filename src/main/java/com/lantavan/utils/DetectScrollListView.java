/*
 * A ListView that turns scroll callbacks into up or down events for one listener. At construction
 * it installs its own scroll listener. Each callback compares the first visible position and the
 * top of the first child with the values saved from the previous callback. Direction is worked
 * out, and the saved values are updated, only while a listener is set.
 */
package com.lantavan.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class DetectScrollListView extends ListView {

    private OnDetectScrollListener mOnDetectScrollListener;
    private int mOldTop;
    private int mOldFirstVisibleItem;

    public DetectScrollListView(Context context) {
        super(context);
        onCreate();
    }

    public DetectScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    private void onCreate() {
        // AbsListView keeps a single scroll listener, so calling setOnScrollListener on this view
        // later replaces this one and direction events stop.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnDetectScrollListener != null) {
                    onDetectedListScroll(view, firstVisibleItem);
                }
            }
        });
    }

    private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem) {
        View view = absListView.getChildAt(0);
        // An empty list has no child 0, so top counts as 0.
        int top = (view == null) ? 0 : view.getTop();

        // Same first item: the pixel offset decides. A larger top means the content moved down,
        // which is reported as up; equal tops report nothing. Example: old top -20, new top -10
        // gives onUpScrolling.
        if (firstVisibleItem == mOldFirstVisibleItem) {
            if (top > mOldTop) {
                mOnDetectScrollListener.onUpScrolling();
            } else if (top < mOldTop) {
                mOnDetectScrollListener.onDownScrolling();
            }
        } else {
            // A different first item decides by position alone: going from 5 to 6 reports down.
            if (firstVisibleItem < mOldFirstVisibleItem) {
                mOnDetectScrollListener.onUpScrolling();
            } else {
                mOnDetectScrollListener.onDownScrolling();
            }
        }

        // Both fields start at 0, so the first event after a listener is set compares against
        // position 0 and top 0.
        mOldTop = top;
        mOldFirstVisibleItem = firstVisibleItem;
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
        mOnDetectScrollListener = onDetectScrollListener;
    }
}
