/*
 * List adapter showing one row per offer with the partner name and a price in the currency stored
 * under default_currency. The caller hands over a list with setOffers, and the adapter keeps that
 * list object rather than a copy. sortResultsByPrice therefore reorders the caller's list as well.
 */
package com.lantavan.lantavan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.model.Offer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AggregatedOfferAdapter extends BaseAdapter {

	public final String TAG = "AggregatedOfferAdapter";

	private Context context = null;

	private ArrayList<Offer> offers = null;

	public AggregatedOfferAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setOffers(ArrayList<Offer> offers) {
		this.offers = offers;
	}

	public ArrayList<Offer> getOffers() {
		return offers;
	}

	/**
	 * Sorts the held list in place with Offer.compareToOnPrice.
	 */
	public void sortResultsByPrice() {
		Collections.sort(offers, new Comparator<Offer>() {

			@Override
			public int compare(Offer lhs, Offer rhs) {
				return lhs.compareToOnPrice(rhs);
			}
		});
	}

	@Override
	public int getCount() {
		// Zero rows before setOffers is called or after it is given null.
		if (offers == null) {
			return 0;
		}
		return offers.size();
	}

	@Override
	public Object getItem(int position) {
		return offers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// Reuses a recycled row when the list passes one in, and inflates only when none is
		// available.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.aggregated_offer_list_item, parent, false);
		}

		TextView partner_name = (TextView) v.findViewById(R.id.aggregated_offer_partner_name);
		TextView price = (TextView) v.findViewById(R.id.aggregated_offer_price);

		Offer offer = offers.get(position);
		partner_name.setText(offer.getPartner_name());

		// Converted price in the active currency
		String active_currency = LantavanApplication.getSharedPreferences().getString("default_currency", "EUR");
		// Only GBP selects the pound templates; any other stored value, and the EUR default when
		// the key is unset, uses the euro ones.
		if (active_currency.equals("GBP")) {
			// The price is built from two separately formatted parts: the integer part with
			// pattern ## and the cents with 00, which pads to two digits, so 5 cents shows as 05.
			price.setText(String.format(context.getResources().getString(R.string.results_offer_price_first_part_GBP_template),
					(new DecimalFormat("##")).format(offer.getPriceConvertedIntPart()))
					+ String.format(context.getResources().getString(R.string.results_offer_price_second_part_GBP_template),
					(new DecimalFormat("00")).format(offer.getPriceConvertedCentsPartAsInt())));
		} else {
			price.setText(String.format(context.getResources().getString(R.string.results_offer_price_first_part_EUR_template),
					(new DecimalFormat("##")).format(offer.getPriceConvertedIntPart()))
					+ String.format(context.getResources().getString(R.string.results_offer_price_second_part_EUR_template),
					(new DecimalFormat("00")).format(offer.getPriceConvertedCentsPartAsInt())));
		}

		return v;
	}
}
