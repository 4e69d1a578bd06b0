/*
 * Delays autocomplete filtering until typing pauses, and shows an optional progress bar while the
 * filter is pending or running. Each text change restarts a single delayed message. When that
 * message fires, the handler runs the parent's filtering, and onFilterComplete hides the indicator
 * again.
 */
package com.lantavan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 100;

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private ProgressBar mLoadingIndicator;

    /**
     * Created with no looper argument, so it runs on the thread that builds the view.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // The message sets no arg1, so the parent's filtering receives a keyCode of 0.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) message.obj, message.arg1);
        }

    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        // Cancels the pending filter, so with the default 100 ms only the latest text is filtered,
        // 100 ms after the last change.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }

}
