/*
 * Suggestion list for the city search field, fed from one of two sources: a cached city list
 * filtered locally by prefix, or results from the autocompletion web service. The caller switches
 * between them with proceedWithCachedResults and proceedWithNetworkResults. In network mode the
 * Filter's background step returns a count of -1, so publishResults, on the UI thread, sends a
 * request instead of replacing the rows. Responses are parsed into mData and reported to the
 * listener, and a new request cancels the one still pending.
 */
package com.lantavan.lantavan.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.connect.CustomJsonArrayRequest;
import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.connect.NavigationService;
import com.lantavan.lantavan.model.CityAutocomplete;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class CityAutocompleteAdapter extends BaseAdapter implements Filterable {

	public final String TAG = "CityAutocompleteAdapter";

	private Activity mActivity;
	private OnGetCitiesAutocompleteListener mListener;

	/**
	 * Rows currently shown; each update replaces the whole list rather than editing it.
	 */
	private ArrayList<CityAutocomplete> mData = new ArrayList<>();
	/**
	 * Source for local filtering; null is treated as an empty list.
	 */
	private ArrayList<CityAutocomplete> mCachedCitiesList = new ArrayList<>();

	/**
	 * true selects the web service, false the cached list. The filter checks it both when
	 * filtering and when publishing, so a mode switch in between drops the stale result.
	 */
	private boolean mProceedMethodNetwork = false;
	private boolean mIsEndCity = false;
	/**
	 * Zero means no start city is known, and end-city searches then send no city_start_id.
	 */
	private int mStartCityId = 0, mEndCityId = 0;

	/**
	 * The request in flight, or null once it has answered, failed or been cancelled.
	 */
	private CustomJsonArrayRequest mCurrentRequest;
	private CityFilter mFilter = new CityFilter();

	public interface OnGetCitiesAutocompleteListener {
		void onFinishedGettingCities();
		void onErrorGettingCities();
	}

	public CityAutocompleteAdapter(Activity activity, OnGetCitiesAutocompleteListener listener) {
		super();
		mActivity = activity;
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public CityAutocomplete getItem(int position) {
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

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	public void setCachedCitiesList(ArrayList<CityAutocomplete> cachedCitiesList) {
		mCachedCitiesList = cachedCitiesList;
	}

	public void proceedWithCachedResults() {
		mProceedMethodNetwork = false;
		// Volley does not deliver the response of a cancelled request, so late network results
		// cannot overwrite the cached suggestions.
		if (mCurrentRequest != null) {
			mCurrentRequest.cancel();
			mCurrentRequest = null;
		}
	}

	/**
	 * Sends a request at once, without going through the filter.
	 */
	public void proceedWithNetworkResults(String text) {
		mProceedMethodNetwork = true;
		getCitiesFromNetwork(text);
	}

	public boolean isProceedMethodNetwork() {
		return mProceedMethodNetwork;
	}

	public void setIsEndCity(boolean isEndCity) {
		mIsEndCity = isEndCity;
	}

	public void setStartCityId(int startCityId) {
		mStartCityId = startCityId;
	}

	public void setEndCityId(int endCityId) {
		mEndCityId = endCityId;
	}

	public void clearData() {
		// Does not call notifyDataSetChanged; the view refreshes on the next change notification.
		mData = new ArrayList<>();
	}

	private void getCitiesFromNetwork(String text) {
		// A newer search supersedes the previous one, whose response is then never delivered.
		if (mCurrentRequest != null) {
			mCurrentRequest.cancel();
		}

		SharedPreferences settings = LantavanApplication.getSharedPreferences();
		// Endpoint and service name come from the downloaded configuration, with NavigationService
		// constants as fallbacks. The text is percent-encoded, so "Saint Malo" is sent as
		// search=Saint%20Malo, followed by market and language.
		String url = settings.getString("autocompletion_endpoint", NavigationService.BASE_URL_WS_HTTP)
				+ "/"
				+ settings.getString("autocompletion_service_name", NavigationService.RADICAL_URL_AUTOCOMPLETION)
				+ "?search=" + Uri.encode(text);
		// Only destination searches send the start city, and only when one is set.
		if (mIsEndCity && mStartCityId != 0) {
			url += "&city_start_id=" + mStartCityId;
		}
		url += "&market=" + settings.getString("market_country", "FR")
				+ "&language=" + mActivity.getResources().getString(R.string.app_locale_code_language);

		mCurrentRequest = new CustomJsonArrayRequest(mActivity, url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						// Cleared first, so a later proceedWithCachedResults has no finished
						// request left to cancel.
						mCurrentRequest = null;
						mData = JSONParser.getInstance(mActivity).parseCitiesAutocomplete(response);
						notifyDataSetChanged();
						mListener.onFinishedGettingCities();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mCurrentRequest = null;
						mListener.onErrorGettingCities();
					}
				});
		AppController.getInstance(mActivity).addToRequestQueue(mCurrentRequest);
	}

	private static String normalize(String text) {
		// Query and city names go through the same accent removal and a Locale.ROOT lowercase, so
		// matching does not depend on the device language.
		return NavigationService.removeAccents(text).toLowerCase(Locale.ROOT);
	}

	private class CityFilter extends Filter {

		/**
		 * Runs on the Filter's worker thread.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if (mProceedMethodNetwork) {
				// asked to the back end when published
				results.values = null;
				// A real count is never negative, so -1 can serve as the signal that
				// publishResults checks.
				results.count = -1;
				return results;
			}
			// A null constraint becomes the empty prefix, which every name matches, so the whole
			// cached list is shown.
			String prefix = normalize(constraint == null ? "" : constraint.toString());
			ArrayList<CityAutocomplete> filtered = new ArrayList<>();
			if (mCachedCitiesList != null) {
				for (CityAutocomplete city : mCachedCitiesList) {
					// Cities without a name are skipped.
					if (city.getNom() != null && normalize(city.getNom()).startsWith(prefix)) {
						filtered.add(city);
					}
				}
			}
			results.values = filtered;
			results.count = filtered.size();
			return results;
		}

		/**
		 * Runs on the UI thread, which is where the network request is sent from.
		 */
		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results.count < 0) {
				// Mode checked again: if the caller has switched to cached results since
				// filtering, no request is sent.
				if (mProceedMethodNetwork) {
					getCitiesFromNetwork(constraint == null ? "" : constraint.toString());
				}
			} else if (!mProceedMethodNetwork) {
				mData = (ArrayList<CityAutocomplete>) results.values;
				notifyDataSetChanged();
			}
		}
	}
}
