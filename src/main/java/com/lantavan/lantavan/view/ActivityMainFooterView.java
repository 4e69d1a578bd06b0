/*
 * Footer view for the main screen that inflates a services layout and decides which service
 * entries appear. The listener constructor stores four click handlers before initView runs,
 * because initView and updateItems attach them; the XML constructors leave them null. updateItems
 * reads shared preferences on each call, so it can be called again to refresh visibility after the
 * stored market or blog URL changes. Only the news entry can become visible; ticket and deals are
 * hidden on every call.
 */
package com.lantavan.lantavan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;

public class ActivityMainFooterView extends FrameLayout
{

    /**
     * Root of the inflated footer layout; all child lookups in this class go through it rather
     * than through this FrameLayout.
     */
    public View mView;
    private RelativeLayout mItemTicket, mItemNews, mItemDeals;
    private TextView mAboutButton;
    private OnClickListener mItemTicketListener;
    private OnClickListener mItemNewsListener;
    private OnClickListener mItemDealsListener;
    private OnClickListener mAboutButtonListener;

    public final String TAG = "ActivityMainFooterView";

    public ActivityMainFooterView(Context context, OnClickListener ticketListener, OnClickListener newsListener, OnClickListener dealsListener, OnClickListener aboutListener) {
        super(context);
        mItemTicketListener = ticketListener;
        mItemNewsListener = newsListener;
        mItemDealsListener = dealsListener;
        mAboutButtonListener = aboutListener;
        initView();
    }

    public ActivityMainFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ActivityMainFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        mView = inflate(getContext(), R.layout.activity_main_footer, null);
        addView(mView);

        mItemTicket = (RelativeLayout) mView.findViewById(R.id.services_ticket);
        mItemNews = (RelativeLayout) mView.findViewById(R.id.services_news);
        mItemDeals = (RelativeLayout) mView.findViewById(R.id.services_deals);
        mAboutButton = (TextView) mView.findViewById(R.id.about_button);
        mAboutButton.setOnClickListener(mAboutButtonListener);

        updateItems();
    }

    public void updateItems()
    {
        // The header block and the news border are hidden first, so they stay hidden unless the
        // branch below shows the border again.
        RelativeLayout kbHeaderLayout = (RelativeLayout) mView.findViewById(R.id.services_kb_header_layout);
        kbHeaderLayout.setVisibility(View.GONE);
        mView.findViewById(R.id.services_news_border).setVisibility(View.GONE);

        // the news item is shown only when a blog URL is stored for the current market
        String blog_url = LantavanApplication.getSharedPreferences().getString("blog_url" + LantavanApplication.getSharedPreferences().getString("market_country", "FR"), "");
        // The key is "blog_url" joined with the stored market code, which defaults to FR: with no
        // market stored it reads "blog_urlFR", and an absent key yields "" and hides the news
        // item.
        if (!blog_url.equals("")) {
            mItemNews.setOnClickListener(mItemNewsListener);
            mItemNews.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.services_news_border).setVisibility(View.VISIBLE);
        } else {
            mItemNews.setVisibility(View.GONE);
            mView.findViewById(R.id.services_news_border).setVisibility(View.GONE);
        }

        // Ticket and deals entries and their borders are hidden whatever the preferences hold, and
        // their stored listeners are not attached here.
        mItemTicket.setVisibility(View.GONE);
        mView.findViewById(R.id.services_ticket_border).setVisibility(View.GONE);

        mItemDeals.setVisibility(View.GONE);
        mView.findViewById(R.id.services_deals_border).setVisibility(View.GONE);
    }
}
