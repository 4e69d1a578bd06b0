/*
 * Dialog fragment that lists the available markets and stores the one the user picks. Market codes
 * come from the available_markets string array and are shown as ContextInit display names in the
 * same order, so a tapped index maps back to its code. A choice writes the market, publisher and
 * currency preferences, tags the analytics user with the market, then tells the host, which must
 * implement OnMarketSelectionFragmentInteractionListener. The stored market_country is what
 * ActivityMainFooterView reads to build its blog URL key.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.notification.MyFirebaseMessagingService;
import com.lantavan.lantavan.util.ContextInit;

public class MarketSelectionFragment extends DialogFragment
{


    public final String TAG = "MarketSelectionFragment";
    AlertDialog dialog;

    private OnMarketSelectionFragmentInteractionListener mListener;

    public static MarketSelectionFragment newInstance() {
        MarketSelectionFragment fragment = new MarketSelectionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MarketSelectionFragment() {
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final String[] markets = getActivity().getResources().getStringArray(R.array.available_markets);

        // displayMarkets runs parallel to markets: entry i holds the display name of markets[i].
        final CharSequence[] displayMarkets = new CharSequence[markets.length];
        int index = 0;
        for (String market: markets) {
            displayMarkets[index] = ContextInit.getDisplayCountryNameForMarket(market);
            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.select_market_choose));

        builder.setItems(displayMarkets, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // item is the index of the tapped row, which by construction is also the index
                // into markets.
                final String mkt_code = markets[item];
                // Each preference is written with its own edit and a synchronous commit, so all
                // three are stored before the listener runs; the stored values are derived from
                // the raw code through ContextInit.
                LantavanApplication.getSharedPreferences().edit().putString("market_country", ContextInit.getMarketCodeForMarket(mkt_code)).commit();
                LantavanApplication.getSharedPreferences().edit().putString("publisher_code", ContextInit.getPublisherCodeForCountry(mkt_code)).commit();
                LantavanApplication.getSharedPreferences().edit().putString("default_currency", ContextInit.getCurrencyForMarket(mkt_code)).commit();

                // analytics trackers Market field
                FirebaseAnalytics.getInstance(getActivity()).setUserProperty(MyFirebaseMessagingService.USER_PROPERTY_MARKET, mkt_code);

                // mListener is the host cast in onAttach and is cleared in onDetach.
                mListener.onSelectMarket(mkt_code);
            }
        });

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMarketSelectionFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMarketSelectionFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface OnMarketSelectionFragmentInteractionListener {

        void onSelectMarket(String pMarketCode);
    }

}
