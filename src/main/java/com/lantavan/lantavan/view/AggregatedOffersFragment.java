/*
 * Fragment that lists the offers of one search result, sorted by price, and reports taps to its
 * host activity. The host must implement OnAggregatedOffersFragmetListener; onAttach casts it and
 * onDetach clears it. onCreateView builds the adapter, so setSearchResult works only once the view
 * exists; it hands the offers to the adapter, sorts them and refreshes the list. A row tap sends
 * the search result and the chosen offer to the host, and a tap on the surrounding layout asks the
 * host to dismiss the fragment.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lantavan.lantavan.R;
import com.lantavan.lantavan.adapter.AggregatedOfferAdapter;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.SearchResult;

import java.util.ArrayList;

public class AggregatedOffersFragment extends Fragment
{
    private OnAggregatedOffersFragmetListener mListener;

    private FrameLayout mMainLayout;
    private ListView mOffersListview;

    private ArrayList<Offer> mOffers;

    private View mRootView;
    public static final String TAG = "AggrOffersFragment";

    private AggregatedOfferAdapter mAdapter;
    private SearchResult mSearchResult;


    public static AggregatedOffersFragment newInstance() {
        AggregatedOffersFragment fragment = new AggregatedOffersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AggregatedOffersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_aggregated_offers, container, false);

        mMainLayout = (FrameLayout)mRootView.findViewById(R.id.main_layout);

        mOffersListview = (ListView) mRootView.findViewById(R.id.aggregated_offers_listview);

        // The adapter starts without offers; they arrive later through setSearchResult.
        mAdapter = new AggregatedOfferAdapter(getActivity());
        mOffersListview.setAdapter(mAdapter);

        // A click on the outer layout counts as a dismiss request; mListener is set only while the
        // fragment is attached.
        mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                mListener.onAggrOffersFragmentDismiss();
            }
        });

        mOffersListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> pParent, final View pView, int pPosition, long pId)
            {
                // The row id is cast to int and used as the index into the adapter's current offer
                // list; mSearchResult is the value last passed to setSearchResult.
                mListener.onAggrOfferClick(mSearchResult, mAdapter.getOffers().get((int)pId));
            }
        });

        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnAggregatedOffersFragmetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setSearchResult(SearchResult pSearchResult)
    {
        mSearchResult = pSearchResult;
        // The offers go to the adapter, are sorted there by price, and only then redrawn by
        // notifyDataSetChanged, so rows appear already in price order.
        mOffers = pSearchResult.getOffers();
        mAdapter.setOffers(mOffers);
        mAdapter.sortResultsByPrice();
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Callbacks the host activity implements: one for a chosen offer together with its search
     * result, one for dismissal.
     */
    public interface OnAggregatedOffersFragmetListener {

        void onAggrOfferClick(SearchResult pSearchResult, Offer pOffer);
        void onAggrOffersFragmentDismiss();
    }

}
