/*
 * Binds the mini-calendar icon cell of the horizontal calendar strip. The item view must be a
 * ViewGroup with an ImageView as its first child, and that image takes the taps. A tap reports the
 * image and its adapter position to the holder listener. It then calls onClickCal on the adapter
 * interaction listener, which gets no date.
 */
package com.lantavan.lantavan.view.horizontalscrollcalendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantavan.lantavan.adapter.horizontalscrollcalendar.HorizontalScrollCalendarAdapter;

public class HorizontalScrollCalendarMiniCalHolder extends HorizontalScrollCalendarBaseViewHolder implements View.OnClickListener {

    private ImageView mCalImageView;
    private IMyCalViewHolderClicks mListener;
    private HorizontalScrollCalendarAdapter.HCSAdapterInteractionListener mAdapterListener;

    public interface IMyCalViewHolderClicks {
        void onCalClicked(ImageView view, int position);
    }

    public HorizontalScrollCalendarMiniCalHolder(View itemView, IMyCalViewHolderClicks listener, HorizontalScrollCalendarAdapter.HCSAdapterInteractionListener adapterListener) {
        super(itemView);
        mListener = listener;
        mAdapterListener = adapterListener;
        // Same layout rule as the date holder: ImageView at child 0, or the cast throws.
        mCalImageView = (ImageView) ((ViewGroup) itemView).getChildAt(0);
        mCalImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        mListener.onCalClicked(mCalImageView, getAdapterPosition());
        // Runs after the holder listener, so that listener has already reacted to the position
        // when the adapter listener is told.
        mAdapterListener.onClickCal();
    }

    public ImageView getCalImageView() {
        return mCalImageView;
    }
}
