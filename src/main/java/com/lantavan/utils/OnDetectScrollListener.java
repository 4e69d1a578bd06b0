/*
 * Callback pair that reports upward or downward scrolling to a listener.
 */
package com.lantavan.utils;

public interface OnDetectScrollListener {

    public void onUpScrolling();

    public void onDownScrolling();

}
