/*
 * Feeds a RecyclerView with a horizontal strip of twenty consecutive days, with a calendar-icon
 * cell at each end. setListFromUniqueDate builds the item list, getItemViewType picks the cell
 * kind from the position, and onCreateViewHolder and onBindViewHolder inflate and style the cells
 * using the width from calculateItemWidth. Tapping a date makes it the single active item in the
 * shared list, restyles the visible cells and scrolls the tapped cell to the centre. The hosting
 * activity receives events through HCSAdapterInteractionListener, and the constructor casts the
 * activity to that interface.
 */
package com.lantavan.lantavan.adapter.horizontalscrollcalendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lantavan.lantavan.R;
import com.lantavan.lantavan.model.horizontalscrollcalendar.HorizontalScrollCalendarItem;
import com.lantavan.lantavan.view.CustomRecyclerView;
import com.lantavan.lantavan.view.horizontalscrollcalendar.HorizontalScrollCalendarBaseViewHolder;
import com.lantavan.lantavan.view.horizontalscrollcalendar.HorizontalScrollCalendarDateHolder;
import com.lantavan.lantavan.view.horizontalscrollcalendar.HorizontalScrollCalendarMiniCalHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Simple adapter for a custom horizontal calendar.
 *
 */
public class HorizontalScrollCalendarAdapter extends RecyclerView.Adapter<HorizontalScrollCalendarBaseViewHolder> {

    /**
     * The hosting activity, cast in the constructor and handed to every view holder so the holders
     * can report date and calendar clicks.
     */
    private HCSAdapterInteractionListener mActivityDateClickListener;
    /**
     * Item list shared by binding and the click handler; the active flag on its items decides
     * which date is drawn bold.
     */
    private List<HorizontalScrollCalendarItem> mCalendarItems;
    private Context mContext;
    private Activity activity;
    /**
     * Pixel width applied to each cell, derived from the screen width unless overridden through
     * setItemWidth.
     */
    private int mItemWidth;

    public final String TAG = "HorizScrollCalAdapter";

    //Possible calendar items.
    public final int VIEW_DATE = 0;
    public final int VIEW_CAL = 1;

    public interface HCSAdapterInteractionListener {
        public void onClickDate(Date d);
        public void onClickCal();
        public void onClickCurrentDate(Date d);
    }

    /**
     * The list is built first so getItemCount is valid at once; the cast makes an activity without
     * the listener fail when the adapter is constructed rather than at the first click.
     */
    public HorizontalScrollCalendarAdapter(Context context, Date d, Activity a) {
        setListFromUniqueDate(d);
        mContext = context;
        activity = a;
        calculateItemWidth(a);

        try {
            mActivityDateClickListener = (HCSAdapterInteractionListener) a;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement HCSAdapterInteractionListener.");
        }
    }

    public void calculateItemWidth(Activity a) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Integer division runs before the multiply, so the result is about 45% of the screen
        // width, rounded down to a multiple of 45: 1080 px gives 1080/100 = 10, then 10*45 = 450.
        mItemWidth = displayMetrics.widthPixels / 100 * 45;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.mItemWidth = itemWidth;
    }

    @Override
    public HorizontalScrollCalendarBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        HorizontalScrollCalendarBaseViewHolder viewHolder;
        View rootView; // needed for inflating.
        switch (viewType){
            case VIEW_DATE:
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_calendar_list_item, null);
                viewHolder = new HorizontalScrollCalendarDateHolder(rootView, new HorizontalScrollCalendarDateHolder.IMyViewHolderClicks() {
                    @Override
                    public void onDateClicked(TextView view, int position) {

                        // Assumes the tapped TextView sits directly in a RelativeLayout that is
                        // itself a direct child of the CustomRecyclerView.
                        CustomRecyclerView rv = (CustomRecyclerView) view.getParent().getParent();
                        // Only the attached children are reset here; cells scrolled out of view
                        // get their style back from the active flags when they are rebound.
                        int childCount = rv.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            if (((RelativeLayout) rv.getChildAt(i)).getChildAt(0) instanceof TextView) {
                                TextView tv = (TextView) ((RelativeLayout) rv.getChildAt(i)).getChildAt(0);
                                tv.setTypeface(null, Typeface.NORMAL);
                                tv.setTextSize(15);
                            }
                        }
                        // Clearing every flag first leaves exactly one active item, so a recycled
                        // cell can't come back bold.
                        for (HorizontalScrollCalendarItem c : mCalendarItems) {
                            c.setActive(false);
                        }
                        HorizontalScrollCalendarItem item = mCalendarItems.get(position);
                        item.setActive(true);
                        view.setTypeface(null, Typeface.BOLD);
                        view.setTextSize(18);

                        // Smoothly Scrolling to that item.
                        final RelativeLayout layout = (RelativeLayout) view.getParent();
                        final int itemLeft = layout.getLeft();
                        // Scrolls by the distance from the cell's centre to the list's centre:
                        // with a 1080 px list, a cell whose left edge is at 700 and whose width is
                        // 450 moves by 700 - 540 + 225 = 385 px.
                        rv.smoothScrollBy(itemLeft - rv.getWidth() / 2 + layout.getWidth() / 2, 0);
                    }
                }, mActivityDateClickListener);
                break;
            case VIEW_CAL:
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_calendar_mini_calendar_item, null);
                viewHolder = new HorizontalScrollCalendarMiniCalHolder(rootView,
                        new HorizontalScrollCalendarMiniCalHolder.IMyCalViewHolderClicks() {
                    @Override
                    public void onCalClicked(ImageView parent, int pos) {
                    }
                }, mActivityDateClickListener);
                break;
            default:
                // Any other view type yields no holder; getItemViewType only returns the two
                // constants.
                viewHolder = null;
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(HorizontalScrollCalendarBaseViewHolder holder, int position) {

        final HorizontalScrollCalendarItem item = mCalendarItems.get(position);

        if (holder instanceof HorizontalScrollCalendarDateHolder) {
            // Formats as an abbreviated French weekday followed by day/month, and the text then
            // goes through Html.fromHtml.
            SimpleDateFormat sdf = new SimpleDateFormat("E dd/MM", Locale.FRENCH);
            String text = sdf.format(item.getDate());

            HorizontalScrollCalendarDateHolder dateHolder = (HorizontalScrollCalendarDateHolder) holder;
            dateHolder.getDateTextView().setText(Html.fromHtml(text));
            dateHolder.setDateObject(item.getDate());
            // Both branches set size and typeface because holders are recycled and may still carry
            // the bold style of a previously bound date.
            if(item.isActive()) {
                dateHolder.getDateTextView().setTextSize(18);
                dateHolder.getDateTextView().setTypeface(null, Typeface.BOLD);
            } else {
                dateHolder.getDateTextView().setTextSize(15);
                dateHolder.getDateTextView().setTypeface(null, Typeface.NORMAL);
            }

            dateHolder.getDateTextView().setWidth(mItemWidth);

        } else if (holder instanceof HorizontalScrollCalendarMiniCalHolder) {
            HorizontalScrollCalendarMiniCalHolder calHolder = (HorizontalScrollCalendarMiniCalHolder) holder;

            // Edge cells have no date, so only their icon width is adjusted; requestLayout makes
            // the changed layout params take effect.
            calHolder.getCalImageView().getLayoutParams().width = mItemWidth;
            calHolder.getCalImageView().requestLayout();

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The first and last positions hold the null-date placeholders that setListFromUniqueDate
        // adds.
        if(position == 0 || position == getItemCount()-1) {
            return VIEW_CAL;
        } else {
            return VIEW_DATE;
        }
    }

    public void setListFromUniqueDate(Date date) {

        // Replaces the list with 22 items: a placeholder, the days from 10 before to 9 after the
        // given date, and a closing placeholder; the given date lands at position 11 and starts
        // active.
        mCalendarItems = new ArrayList<>();
        mCalendarItems.add(new HorizontalScrollCalendarItem(null));
        for (int i=-10; i<10; i++) {
            // Each step adds 86,400,000 ms per day in int arithmetic; the largest magnitude, 10
            // days, is 864,000,000, which stays within int range before it is added to the long
            // time.
            Date d = new Date(date.getTime() + (1000 * 60 * 60 * 24 * i));
            HorizontalScrollCalendarItem item = new HorizontalScrollCalendarItem(d);

            if(i==0){
                item.setActive(true);
            }
            mCalendarItems.add(item);
        }
        mCalendarItems.add(new HorizontalScrollCalendarItem(null));
    }

    @Override
    public int getItemCount() {
        return mCalendarItems != null ? mCalendarItems.size() : 0;
    }
}
