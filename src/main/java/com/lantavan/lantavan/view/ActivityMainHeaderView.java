/*
 * Search form header for the main screen: it inflates a layout and wires the stored click
 * listeners onto the departure and arrival city fields, the outbound date area, the swap button,
 * the search button and the clear-history icon. The owner handles those clicks and pushes the
 * chosen values back through setFromCity, setToCity and setGoDate, and toggles the history header
 * with displaySearchHistory. The XML constructors run the same wiring with null listeners.
 */
package com.lantavan.lantavan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavan.lantavan.R;
import com.lantavan.lantavan.model.referentiel.City;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityMainHeaderView extends FrameLayout
{

    public final String TAG = "ActivityMainHeaderView";
    private RelativeLayout date_go_layout, button_switch, search_history_header_layout;
    private TextView from_city_field, to_city_field, date_go;
    private Button mSearchButton;
    private ImageView clean_search_history_button;
    private OnClickListener mCityFromClickListener;
    private OnClickListener mCityToClickListener;
    private OnClickListener mDateGoClickListener;
    private OnClickListener mDateReturnClickListener;
    private OnClickListener mSwitchButtonListener;
    private OnClickListener mSearchButtonListener;
    private OnClickListener mCleanSearchHistoryButtonListener;
    private boolean mCityFragmentVisible = false;

    public ActivityMainHeaderView(Context context, OnClickListener cityFromListener, OnClickListener cityToListener, OnClickListener goDateListener, OnClickListener returnDateListener, OnClickListener switchButtonListener, OnClickListener searchButtonListener, OnClickListener cleanSearchHistoryButtonListener) {
        super(context);
        mCityFromClickListener = cityFromListener;
        mCityToClickListener = cityToListener;
        mDateGoClickListener = goDateListener;
        mDateReturnClickListener = returnDateListener;
        mSwitchButtonListener = switchButtonListener;
        mSearchButtonListener = searchButtonListener;
        mCleanSearchHistoryButtonListener = cleanSearchHistoryButtonListener;
        initView();
    }

    public ActivityMainHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ActivityMainHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        View v = inflate(getContext(), R.layout.activity_main_header, null);
        // The lookups below call findViewById on this FrameLayout, which finds the children only
        // because the inflated layout has just been added to it.
        addView(v);

        mSearchButton = (Button) findViewById(R.id.bouton_rechercher);
        from_city_field = (TextView) findViewById(R.id.edit_ville_depart);
        to_city_field = (TextView) findViewById(R.id.edit_ville_arrivee);
        date_go_layout = (RelativeLayout) findViewById(R.id.date_go_layout);
        date_go = (TextView) findViewById(R.id.date_go);
        button_switch = (RelativeLayout) findViewById(R.id.button_switch);
        search_history_header_layout = (RelativeLayout) findViewById(R.id.search_history_header_layout);
        clean_search_history_button = (ImageView) findViewById(R.id.clean_search_history_button);

        // With the XML constructors every listener here is null, and null is simply set on each
        // view.
        from_city_field.setOnClickListener(mCityFromClickListener);
        to_city_field.setOnClickListener(mCityToClickListener);
        date_go_layout.setOnClickListener(mDateGoClickListener);
        button_switch.setOnClickListener(mSwitchButtonListener);
        mSearchButton.setOnClickListener(mSearchButtonListener);

        clean_search_history_button.setOnClickListener(mCleanSearchHistoryButtonListener);
    }

    /**
     * A null city clears the field so no earlier name stays shown; otherwise the city's name is
     * displayed.
     */
    public void setFromCity(City pCity ) {
        if (pCity == null) {
            from_city_field.setText("");
        }
        else {
            from_city_field.setText(pCity.getName());
        }
    }

    /**
     * Same rule as setFromCity, for the arrival field: null clears it.
     */
    public void setToCity(City pCity ) {
        if (pCity == null) {
            to_city_field.setText("");
        }
        else {
            to_city_field.setText(pCity.getName());
        }
    }

    /**
     * Formats with dd/MM/yyyy in the default locale, so day and month are zero-padded to two
     * digits and the year has four: day 7 of month 6 shows as 07/06 followed by the year. A null
     * date clears the field.
     */
    public void setGoDate(Date pDate) {
        if (pDate != null) {
            final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            date_go.setText(sdf.format(pDate));
        }
        else {
            date_go.setText("");
        }

    }

    /**
     * GONE rather than INVISIBLE, so the hidden history header takes no space in the layout.
     */
    public void displaySearchHistory(boolean pDisplayed) {
        if (pDisplayed) {
            search_history_header_layout.setVisibility(View.VISIBLE);
        }
        else {
            search_history_header_layout.setVisibility(View.GONE);
        }
    }
}
