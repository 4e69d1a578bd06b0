/*
 * Backs a list view of travel search results: getView turns each SearchResult into a row with a
 * transport icon, times, stations, duration and prices, while sorting and filtering by transport
 * mode reorder or narrow the list it reads. Two list fields are kept: search_results is what the
 * rows show, and filter_search_results is where each filter pass starts. setData points both at
 * the same list, so sorting before any filter reorders both, and a filter pass swaps in a new
 * shown list while leaving the source untouched. Neither sorting nor setData notifies the view, so
 * callers refresh it themselves.
 */
package com.lantavan.lantavan.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.model.SearchResult;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class SearchResultListAdapter extends BaseAdapter implements Filterable {
	
	public final String TAG = "SearchResultListADapter";
	
	public static final int SORT_BY_PRICE = 1;
	public static final int SORT_BY_DURATION = 2;
	public static final int SORT_BY_DEPARTURE_TIME = 3;
	
	// Context variables
	private Context context = null;
	
	/*
	 * Search Results related properties
	 */
	private ArrayList<SearchResult> search_results = null;
	/**
	 * Source list for filtering; publishResults never replaces it, so each new filter starts again
	 * from the full set given to setData or the first constructor.
	 */
	private ArrayList<SearchResult> filter_search_results = null;
	/**
	 * Transport type codes to keep, one per slot, where zero means the slot is off;
	 * performFiltering writes into it from index 3 downward, so it needs at least four slots
	 * whenever the constraint is nonzero.
	 */
	private int[] active_transport_modes;
	private Activity mActivity;
	
	/*
	 * Filterable related properties
	 */
	private SearchResultFilter mFilter = new SearchResultFilter();
	/**
	 * Size of the last filter pass, written on the filter worker thread; getCount instead reports
	 * the size of whichever list is currently shown.
	 */
	private int mNbFilteredResults;
	
	/*
	 * Sorting results related properties
	 */
	private int current_sort_criteria = SORT_BY_PRICE;
	
	/**
	 * Both fields refer to the same list object here, so the shown list and the filter source
	 * share content until a filter pass runs.
	 */
	public SearchResultListAdapter(Context context, Activity activity,
			ArrayList<SearchResult> results, int[] active_transport_modes) {
		super();
		this.context = context;
		this.search_results = results;
		this.filter_search_results = results;
		this.active_transport_modes = active_transport_modes;
		this.mActivity = activity;
	}
	
	public SearchResultListAdapter(Context context, Activity activity, int[] active_transport_modes) {
		super();
		this.context = context;
		// search_results is still null at this point, so both lists are null and getCount returns
		// 0 until setData supplies data.
		this.filter_search_results = search_results;
		this.active_transport_modes = active_transport_modes;
		this.mActivity = activity;
	}
	
	@Override
	public int getCount() {
		if (search_results == null) {
			return 0;
		}
		return search_results.size();
	}
	
	/**
	 * Holds the count computed in performFiltering, which can be set before publishResults swaps
	 * the shown list and getCount catches up.
	 */
	public int getFilteredCount() {
		return mNbFilteredResults;
	}

	@Override
	public Object getItem(int position) {
		return search_results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		TextView dep_hour;
		TextView arr_hour;
	    TextView dep_station;
	    TextView arr_station;
	    TextView duration;
	    TextView company_name;
	    TextView price_entier;
	    TextView price_centimes;
	    TextView new_result;
	    TextView occasion_result;
	    RelativeLayout original_currency_price_relative_layout;
		TextView original_price_entier;
		TextView original_price_fraction;

		View anchor;
		
        View v = convertView;
        
        // Rows are recycled through convertView, so the badges, company name and background below
        // are set in both branches to clear state left by a previous row.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.search_result_list_item, parent, false);
        }
        dep_hour = (TextView) v.findViewById(R.id.dep_hour);
        arr_hour = (TextView) v.findViewById(R.id.arr_hour);
        dep_station = (TextView) v.findViewById(R.id.dep_station);
        arr_station = (TextView) v.findViewById(R.id.arr_station);
        duration = (TextView) v.findViewById(R.id.duration);
        price_entier = (TextView) v.findViewById(R.id.price_entier);
		price_centimes = (TextView) v.findViewById(R.id.price_centimes);
		company_name = (TextView) v.findViewById(R.id.company_name);
		occasion_result = (TextView) v.findViewById(R.id.result_occasion);
		new_result = (TextView) v.findViewById(R.id.result_new);
		original_currency_price_relative_layout = (RelativeLayout) v.findViewById(R.id.original_currency_price);
		original_price_entier = (TextView) v.findViewById(R.id.original_currency_price_text_entier);
		original_price_fraction = (TextView) v.findViewById(R.id.original_currency_price_cents);
		
		anchor = v.findViewById(R.id.anchor_for_centering_item_textviews);
		
		SearchResult result = search_results.get(position);
		ImageView iv = (ImageView) v.findViewById(R.id.icon_transport);
		switch (result.getTransport_type()) {
		case SearchResult.TYPE_TRAIN:
			iv.setImageResource(R.drawable.ic_train_plain);
			break;
		case SearchResult.TYPE_BUS:
			iv.setImageResource(R.drawable.ic_bus_plain);
			break;
		case SearchResult.TYPE_PLANE:
			iv.setImageResource(R.drawable.ic_avion_plain);
			break;
		case SearchResult.TYPE_CAR:
			iv.setImageResource(R.drawable.ic_voiture_plain);
			break;
		}
		// Tints whichever drawable the switch chose with the app's primary color.
		iv.setColorFilter(context.getResources().getColor(R.color.app_views_primary));
		// Defining some values for centering text views of the item vertically
		
		DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        ViewGroup.LayoutParams anchor_params = anchor.getLayoutParams();
        // Integer division runs first, so a 1080-pixel-wide screen gives (1080/100)*40 = 400
        // pixels rather than 432; the same width goes to the anchor and to both station views.
        int percentage_pixels = (width / 100) * 40;
        anchor_params.width = percentage_pixels;  
        anchor.setLayoutParams(anchor_params);
		
		
		// Duration is in seconds: 3900 gives 1 hour and (3900/60)%60 = 5 minutes, printed as
		// "1h05m" because %02d pads the minutes to two digits.
		int duration_hours = (int) (result.getDuration()/3600);
		int duration_minutes = (int) ((result.getDuration()/60)%60);
		duration.setText(String.format("%dh%02dm", duration_hours, duration_minutes));
		
		if (result.getDep_date() != null) {
			DateFormat displayDate = new SimpleDateFormat("HH:mm");
			dep_hour.setText(displayDate.format(result.getDep_date()));
		}
		if (result.getArr_date() != null) {
			DateFormat displayDate = new SimpleDateFormat("HH:mm");
			arr_hour.setText(displayDate.format(result.getArr_date()));
		}
		
		// Set width for departure/arrival station names
		ViewGroup.LayoutParams params_dep_station = dep_station.getLayoutParams();
		params_dep_station.width = percentage_pixels;
		dep_station.setLayoutParams(params_dep_station);
		
		ViewGroup.LayoutParams params_arr_station = arr_station.getLayoutParams();
		params_arr_station.width = percentage_pixels;
		arr_station.setLayoutParams(params_arr_station);
		
		dep_station.setText(result.getDep_station().getName());
		arr_station.setText(result.getArr_station().getName());
		
		// Set original price
		String active_currency = LantavanApplication.getSharedPreferences().getString("default_currency", "EUR");
		// The original-price block is shown only when the offer's own currency differs from the
		// preferred one, with text templates for GBP and EUR.
		if (!result.getCurrency().equals(active_currency)) {
			original_currency_price_relative_layout.setVisibility(View.VISIBLE);
			if (result.getCurrency().equals("GBP")) {
				// DecimalFormat "##" prints the whole part without padding, while "00" pads the
				// cents, so 5 cents shows as "05".
				original_price_entier.setText(String.format(context.getResources().getString(R.string.results_offer_original_price_first_part_GBP_template),
						(new DecimalFormat("##")).format(result.getPriceIntPart())));
				original_price_fraction.setText(String.format(context.getResources().getString(R.string.results_offer_original_price_second_part_GBP_template),
						(new DecimalFormat("00")).format(result.getPriceCentsPartAsInt())));
			}
			else if (result.getCurrency().equals("EUR")) {
				original_price_entier.setText(String.format(context.getResources().getString(R.string.results_offer_original_price_first_part_EUR_template),
						(new DecimalFormat("##")).format(result.getPriceIntPart())));
				original_price_fraction.setText(String.format(context.getResources().getString(R.string.results_offer_original_price_second_part_EUR_template),
						(new DecimalFormat("00")).format(result.getPriceCentsPartAsInt())));
			}
		}
		else {
			original_currency_price_relative_layout.setVisibility(View.GONE);
		}
		// Set converted price in active_currency
		if (active_currency.equals("GBP")) {
			price_entier.setText(String.format(context.getResources().getString(R.string.results_offer_price_first_part_GBP_template),
					(new DecimalFormat("##")).format(result.getPriceConvertedIntPart())));
			price_centimes.setText(String.format(context.getResources().getString(R.string.results_offer_price_second_part_GBP_template),
					(new DecimalFormat("00")).format(result.getPriceConvertedCentsPartAsInt())));
		}
		else {
			price_entier.setText(String.format(context.getResources().getString(R.string.results_offer_price_first_part_EUR_template),
					(new DecimalFormat("##")).format(result.getPriceConvertedIntPart())));
			price_centimes.setText(String.format(context.getResources().getString(R.string.results_offer_price_second_part_EUR_template),
					(new DecimalFormat("00")).format(result.getPriceConvertedCentsPartAsInt())));
		}
		// Occasion rows replace the company name with the occasion label and may show the new
		// badge and the premium background; regular rows hide both badges and reset the
		// background.
		if (result.isOccasion()) {
			occasion_result.setVisibility(View.VISIBLE);
			company_name.setText("");
			company_name.setVisibility(View.GONE);
			if (result.isNew()) {
				new_result.setVisibility(View.VISIBLE);
			}
			else {
				new_result.setVisibility(View.GONE);
			}
			if (result.isPremium()) {
				v.setBackgroundColor(context.getResources().getColor(R.color.lantavan_premium_background));
			}
			else {
				v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			}
			
		}
		else {
			company_name.setVisibility(View.VISIBLE);
			company_name.setText(result.getCompany_name());
			occasion_result.setVisibility(View.GONE);
			new_result.setVisibility(View.GONE);
			v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		}
		
		
        return v;
    }
	
	
	
	/**
	 * Update search results with the list provided and replace 
	 * values that were previously in the list
	 * @param results
	 */
	public void setData(ArrayList<SearchResult> results) {
		// The source list is pointed at the same object, so any earlier filter is dropped and the
		// next filter starts from this list.
		search_results = results;
		filter_search_results = search_results;
	}
	/**
	 * clear() empties the list objects themselves, so the list the caller passed to setData is
	 * emptied as well.
	 */
	public void clearData() {
		search_results.clear();
		filter_search_results.clear();
	}
	
	public void setTransportModes(int[] active_transport_modes) {
		this.active_transport_modes = active_transport_modes;
	}
	
	
	/*
	 * Search Results sorting related methods
	 */
	
	/**
	 * Set the criteria with which to sort results
	 * When this is called we only update the value of current_sort_criteria property
	 * @param sort_by
	 */
	public void setCurrentSortCriteria(int sort_by) {
		// Only stores the value; sortByCurrentCriteria must be called to apply it.
		current_sort_criteria = sort_by;
	}
	
	public void sortResultsByPrice() {
		// Sorts the shown list in place; after a filter pass that is the filtered copy, but before
		// any filter it is the same object as the source, so both get reordered.
		Collections.sort(search_results, new Comparator<SearchResult>() {

			@Override
			public int compare(SearchResult lhs, SearchResult rhs) {
				return lhs.compareToOnPrice(rhs);
			}	
		});
	}
	
	public void sortResultsByDuration() {
		Collections.sort(search_results, new Comparator<SearchResult>() {

			@Override
			public int compare(SearchResult lhs, SearchResult rhs) {
				return lhs.compareToOnDuration(rhs);
			}	
		});
	}
	
	public void sortResultsByDepartureTime() {
		Collections.sort(search_results, new Comparator<SearchResult>() {

			@Override
			public int compare(SearchResult lhs, SearchResult rhs) {
				return lhs.compareToOnDepartureTime(rhs);
			}	
		});
	}
	
	public void sortByCurrentCriteria() {
		// Unknown criteria values fall back to price order, which is also the field's initial
		// value.
		switch(current_sort_criteria) {
		case SORT_BY_PRICE:
			sortResultsByPrice();
			break;
		case SORT_BY_DURATION:
			sortResultsByDuration();
			break;
		case SORT_BY_DEPARTURE_TIME:
			sortResultsByDepartureTime();
			break;
		default:
			sortResultsByPrice();
			break;
		}
	}
	
	
	/*
	 * Filterable interface related methods
	 */
	
	@Override
	public Filter getFilter() {
		// The same filter instance is returned on every call.
		return mFilter;
	}
	
	/**
	 * Filters by transport type; performFiltering runs on the Filter worker thread and
	 * publishResults runs on the UI thread.
	 */
	private class SearchResultFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			// The constraint holds the transport modes as digits; write them back into active_transport_modes
			int filter_number = Integer.valueOf(constraint.toString());
			int rest;
			int counter = 3;
			
			while (filter_number > 0) {
				rest = filter_number%10;
				active_transport_modes[counter] = rest;
				filter_number = filter_number/10;
				counter--;
			}
			
			FilterResults results = new FilterResults();
			// The filtered list keeps the source order, and a result is added once for each slot
			// whose code matches its type.
			ArrayList<SearchResult> filteredItems = new ArrayList<SearchResult>(filter_search_results.size());
			final int n = filter_search_results.size();
			
			for (int i=0; i < n; i++) {
				SearchResult result = filter_search_results.get(i);
				for (int j=0; j < active_transport_modes.length; j++) {
					if ((active_transport_modes[j] != 0) && (result.getTransport_type() == active_transport_modes[j])) {
						filteredItems.add(result);
					}
				}
				
			}
			results.values = filteredItems;
			results.count = filteredItems.size();
			mNbFilteredResults = results.count;
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Only the shown list is replaced; filter_search_results stays the full source for
			// later passes.
			search_results = (ArrayList<SearchResult>) results.values;
			notifyDataSetChanged();			
		}
	}
	
	public void filterWithCurrentTransportModes() {
		// Arrays.toString gives "[1, 0, 3, 4]", and stripping the non-digits leaves "1034", the
		// constraint that performFiltering decodes; the listener is empty, so completion shows
		// only through notifyDataSetChanged.
		getFilter().filter(Arrays.toString(active_transport_modes).replaceAll("\\D+",""),
				new Filter.FilterListener() {
				
				@Override
				public void onFilterComplete(int count) {
				}
		});
	}
	
	/**
	 * Returns the shown list itself, not a copy, so it reflects the last filter and sort and
	 * shares any later changes.
	 */
	public ArrayList<SearchResult> getCurrentSearchResults() {
		return search_results;
	}
}
