/*
 * Adapter for previously chosen cities, using the same row layout as the autocomplete list.
 * setData copies the given list and sorts the copy with compareToOnSearchDate, so the caller's
 * list keeps its order and row positions follow the sort.
 */
package com.lantavan.lantavan.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantavan.lantavan.R;
import com.lantavan.lantavan.model.CityAutocompleteHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CityHistoryAdapter extends BaseAdapter {

	public final String TAG = "CityHistoryAdapter";

	private Activity mActivity;
	private ArrayList<CityAutocompleteHistory> mData = new ArrayList<>();

	public CityHistoryAdapter(Activity activity) {
		super();
		mActivity = activity;
	}

	public void setData(ArrayList<CityAutocompleteHistory> data) {
		// The copy keeps later changes to the caller's list out of the rows; null input throws
		// here. No change notification is sent, so the caller must refresh the view.
		mData = new ArrayList<>(data);
		Collections.sort(mData, new Comparator<CityAutocompleteHistory>() {
			@Override
			public int compare(CityAutocompleteHistory lhs, CityAutocompleteHistory rhs) {
				return lhs.compareToOnSearchDate(rhs);
			}
		});
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public CityAutocompleteHistory getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mActivity.getLayoutInflater().inflate(R.layout.city_autocomplete_list_item, parent, false);
		}
		TextView name = (TextView) v.findViewById(R.id.city_autocomplete_name);
		name.setText(mData.get(position).getNom());
		return v;
	}
}
