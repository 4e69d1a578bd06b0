/*
 * Binds one date cell of the horizontal calendar strip. The item view must be a ViewGroup whose
 * first child is the TextView that takes taps. A tap tells the holder listener which text view and
 * adapter position were hit, then sends the holder's stored Date to the adapter interaction
 * listener. setDateObject must run during binding, or a tap passes null.
 */
package com.lantavan.lantavan.view.horizontalscrollcalendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantavan.lantavan.adapter.horizontalscrollcalendar.HorizontalScrollCalendarAdapter;

import java.util.Date;

public class HorizontalScrollCalendarDateHolder extends HorizontalScrollCalendarBaseViewHolder implements View.OnClickListener {

    private TextView mDateTextView;
    private Date mDate;
    private IMyViewHolderClicks mListener;
    private HorizontalScrollCalendarAdapter.HCSAdapterInteractionListener mAdapterListener;

    public interface IMyViewHolderClicks {
        void onDateClicked(TextView view, int position);
    }

    public HorizontalScrollCalendarDateHolder(View itemView, IMyViewHolderClicks listener, HorizontalScrollCalendarAdapter.HCSAdapterInteractionListener adapterListener) {
        super(itemView);
        mListener = listener;
        mAdapterListener = adapterListener;
        // Throws ClassCastException unless the item view is a ViewGroup with a TextView at child
        // 0.
        mDateTextView = (TextView) ((ViewGroup) itemView).getChildAt(0);
        mDateTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The holder listener always runs before the adapter listener. getAdapterPosition returns
        // NO_POSITION (-1) while the item is being removed.
        mListener.onDateClicked(mDateTextView, getAdapterPosition());
        mAdapterListener.onClickDate(mDate);
    }

    public TextView getDateTextView() {
        return mDateTextView;
    }

    public void setDateObject(Date date) {
        mDate = date;
    }
}
