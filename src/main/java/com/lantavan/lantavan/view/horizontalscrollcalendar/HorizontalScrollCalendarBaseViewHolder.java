/*
 * Base RecyclerView holder that the horizontal calendar's date and mini-calendar holders extend;
 * it only passes the item view to RecyclerView.ViewHolder.
 */
package com.lantavan.lantavan.view.horizontalscrollcalendar;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalScrollCalendarBaseViewHolder extends RecyclerView.ViewHolder {

    public HorizontalScrollCalendarBaseViewHolder(View itemView) {
        super(itemView);
    }
}
