/*
 * Lets the user pick a departure or arrival city by typing, by tapping a recent entry, or from the
 * device location, and reports each choice to the host activity through
 * OnCityAutocompleteListener. The text watcher switches between the history list and the
 * autocomplete list and tells CityAutocompleteAdapter whether to filter its cached cities or query
 * the network. The adapter reports back through onFinishedGettingCities and onErrorGettingCities.
 * setCityType swaps the click and editor handlers for the current mode. A tap on the history
 * header starts the location path: permission, forceGeolocsRecuperation, then fillCityWithGeolocs.
 * onCreateView must run before the public setters, since they touch its views.
 */
package com.lantavan.lantavan.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.adapter.CityAutocompleteAdapter;
import com.lantavan.lantavan.adapter.CityHistoryAdapter;
import com.lantavan.lantavan.connect.CustomJsonObjectRequest;
import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.CityAutocompleteHistory;
import com.lantavan.lantavan.model.referentiel.City;
import com.lantavan.lantavan.util.Tracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class CityAutocompleteFragment extends Fragment  implements CityAutocompleteAdapter.OnGetCitiesAutocompleteListener{

	/**
	 * Preference key for the tutorial overlay. A missing value reads as true, so the overlay is
	 * offered until dismissTuto(true) writes false.
	 */
	public static final String FIRST_TIME_OPENING_AUTOCOMPLETION = "first_time_opening_autocompletion";

	public final String TAG = "CityAutoFragment";


	/**
	 * Request code that onRequestPermissionsResult matches to recognise the location permission
	 * request made from the history header.
	 */
	public  static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;
	LocationManager mLocManager;
	FrameLayout mMainLayout;
	/**
	 * Created only when no last known location exists, and it unregisters itself after its first
	 * fix.
	 */
	LocationListener mLocListener;

	private ListView history_results_list, autocomplete_results_list;
	private EditText city_field;
	private ImageView button_clean_city, tuto_city_close;
	private Button close_button;
	private ProgressBar waiter_cities;
	private RelativeLayout tuto_city, available_destinations_title;
	private TextView available_destinations_empty_message;
	/**
	 * Copy of the city list handed to the adapter as its cache in setCitiesInDb.
	 */
	private ArrayList<CityAutocomplete> mCitiesInDb;
	private ArrayList<CityAutocompleteHistory> mCitiesInHistory;
	private View header_history;
	/**
	 * Either TYPE_CITY_FROM or TYPE_CITY_TO. It decides which listener callback receives a chosen
	 * city and which text watcher branch runs.
	 */
	private int mCurrentCityType;
	private CityAutocompleteAdapter mCityAutocompleteAdapter;
	private CityHistoryAdapter mCityHistoryAdapter;
	/**
	 * Zero means no city is chosen. A non-zero start id puts arrival mode into its
	 * destination-listing behaviour.
	 */
	private int mStartCityId = 0, mEndCityId = 0;

	/**
	 * mAtLeastOneRouteExisting becomes true once an arrival search returns results, and from then
	 * on empty results no longer show the empty message. setCityType(TYPE_CITY_TO) resets it.
	 * mErrorToastAlreadyShown limits the error toast to one until a fetch succeeds.
	 */
	private boolean mAtLeastOneRouteExisting = false, mErrorToastAlreadyShown = false;
	/**
	 * Holds a fix that arrived while the fragment was paused. onResume processes it and then
	 * clears it.
	 */
	private Location mFoundLocation = null;
	private boolean mIsPaused = false;

	public static final int
			TYPE_CITY_FROM = 1,
			TYPE_CITY_TO = 2;


	private OnCityAutocompleteListener mListener;

	public CityAutocompleteFragment() {
		// Required empty public constructor
	}

	/**
	 * Creates the fragment with an empty arguments bundle.
	 */
	public static CityAutocompleteFragment newInstance() {
		CityAutocompleteFragment fragment = new CityAutocompleteFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_city_autocomplete, container, false);

		mLocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		mMainLayout = (FrameLayout) v.findViewById(R.id.main_layout);
		autocomplete_results_list = (ListView) v.findViewById(R.id.autocomplete_results_list);
		history_results_list = (ListView) v.findViewById(R.id.history_results_list);
		city_field = (EditText) v.findViewById(R.id.edit_ville);
		button_clean_city = (ImageView) v.findViewById(R.id.button_clean_et_villes);
		close_button = (Button) v.findViewById(R.id.autocomplete_cancel_button);
		waiter_cities = (ProgressBar) v.findViewById(R.id.waiter_cities);
		tuto_city = (RelativeLayout) v.findViewById(R.id.tuto_city);
		tuto_city_close = (ImageView) v.findViewById(R.id.tuto_city_close);
		available_destinations_title = (RelativeLayout) v.findViewById(R.id.available_destinations_title);
		available_destinations_empty_message = (TextView) v.findViewById(R.id.available_destinations_empty_text);


	    // Every auxiliary view starts hidden. The text watcher, the adapter callbacks and
	    // onHiddenChanged reveal them as needed.
	    available_destinations_title.setVisibility(View.GONE);
		available_destinations_empty_message.setVisibility(View.GONE);
		waiter_cities.setVisibility(View.GONE);
		tuto_city.setVisibility(View.GONE);


		mCityAutocompleteAdapter = new CityAutocompleteAdapter(getActivity(), this);
		autocomplete_results_list.setAdapter(mCityAutocompleteAdapter);
		mCityHistoryAdapter = new CityHistoryAdapter(getActivity());
		// The header is the row that starts geolocation. It is attached before setAdapter because
		// older ListView versions require headers to be added first.
		header_history = inflater.inflate(R.layout.recent_places_view, history_results_list, false);
		history_results_list.addHeaderView(header_history);
		history_results_list.setHeaderDividersEnabled(true);
		history_results_list.setAdapter(mCityHistoryAdapter);
		// Starts in departure mode. The header is already attached, so setCityType does not add it
		// a second time.
		setCityType(TYPE_CITY_FROM);
		setCitiesInHistory(new ArrayList<CityAutocompleteHistory>());

		history_results_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Only a finger-driven scroll hides the tutorial. It passes false, so the
				// preference stays true and the tutorial returns next time.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

					dismissTuto(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});


		city_field.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			// Picks one of three branches. First, arrival mode with a start city and 0 or 1
			// characters lists destinations from the network. Otherwise, 1 character filters the
			// cached list locally, and 2 or more goes to the network. An empty field shows the
			// history. For example, typing "P" in departure mode filters the cache, and "Pa" shows
			// the spinner and uses the network. On the first switch to network mode the adapter is
			// given the whole text; after that, calls only filter.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Is End City and the Start City is selected and at most one character is typed
				if (mCurrentCityType == TYPE_CITY_TO && mStartCityId != 0 && (s.length() == 0 || s.length() == 1)) {

					// In this branch the clear button stays hidden even with one character typed.
					// Hiding it also hides the spinner.
					displayCleanFieldButton(false);

					// From the network
					if(!mCityAutocompleteAdapter.isProceedMethodNetwork()){
						mCityAutocompleteAdapter.proceedWithNetworkResults(city_field.getText().toString());
					} else {
						mCityAutocompleteAdapter.getFilter().filter(s.toString());
					}
					history_results_list.setVisibility(View.GONE);
					tuto_city.setVisibility(View.GONE);
					autocomplete_results_list.setVisibility(View.VISIBLE);

					// The tutorial shows only while the preference is still true and the
					// geolocation header is attached.
					if (LantavanApplication.getSharedPreferences().getBoolean(FIRST_TIME_OPENING_AUTOCOMPLETION, true) && history_results_list.getHeaderViewsCount() > 0) {
						tuto_city.setVisibility(View.VISIBLE);
					}

				} else if (s.length() > 0) {

					displayCleanFieldButton(true);
					history_results_list.setVisibility(View.GONE);
					tuto_city.setVisibility(View.GONE);
					autocomplete_results_list.setVisibility(View.VISIBLE);

					if (s.length() < 2) {

						mCityAutocompleteAdapter.proceedWithCachedResults();
						mCityAutocompleteAdapter.getFilter().filter(s.toString());

					} else {
						// The spinner is hidden again by onFinishedGettingCities or by
						// displayCleanFieldButton(false).
						waiter_cities.setVisibility(View.VISIBLE);

						//From the network
						if(!mCityAutocompleteAdapter.isProceedMethodNetwork()){
							mCityAutocompleteAdapter.proceedWithNetworkResults(city_field.getText().toString());
						} else {
							mCityAutocompleteAdapter.getFilter().filter(s.toString());
						}
					}
				} else {

					displayCleanFieldButton(false);

					// From the cached one
					mCityAutocompleteAdapter.proceedWithCachedResults();

					// Check if the history changed in somehow
					if (mCitiesInHistory != null && mCitiesInHistory.size() != 0) {
				        // The history adapter is refreshed only with a non-empty list. An empty
				        // list leaves whatever it showed before.
				        mCityHistoryAdapter.setData(mCitiesInHistory);
						mCityHistoryAdapter.notifyDataSetChanged();
					}
					autocomplete_results_list.setVisibility(View.GONE);
					history_results_list.setVisibility(View.VISIBLE);

					if (LantavanApplication.getSharedPreferences().getBoolean(FIRST_TIME_OPENING_AUTOCOMPLETION, true) && history_results_list.getHeaderViewsCount() > 0) {
						tuto_city.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// Clear the cities textview
		city_field.setText("");

		// Clearing the text fires the watcher's empty branch, which brings back the history list.
		button_clean_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				city_field.setText("");
				displayCleanFieldButton(false);
			}
		});


		close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the keyboard before leaving, so it is not left open over the previous
				// screen.
				InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow( city_field.getWindowToken(), 0);
				getActivity().onBackPressed();
			}
		});

		// On API 23 and above, location needs a runtime grant. Both permissions are requested if
		// either is missing, and the answer arrives in onRequestPermissionsResult. Older versions
		// grant them at install, so the search starts at once. In every case the tutorial is
		// dismissed for good.
		header_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Marshmallow
				if (Build.VERSION.SDK_INT >= 23){
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
							|| ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

						requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
								MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);

						Log.i(TAG, "permission asked");
					}else{
						forceGeolocsRecuperation();
					}
				}else{
					forceGeolocsRecuperation();
				}

				dismissTuto(true);
			}
		});

		return v;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Make sure it's our location permission request
        Log.i(TAG, "permission");
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: {
				Log.i(TAG, "oh yeah permission");
				// Only the first result, coarse location, is checked. A denial makes the header
				// INVISIBLE, so it keeps its space but cannot be seen.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					forceGeolocsRecuperation();
				} else {
					// Permission Denied
					header_history.setVisibility(View.INVISIBLE);
				}
			}
		}
	}



	@Override
	public void onPause() {
		// Read by the location listener to decide whether a fix can be used now or must wait for
		// onResume.
		mIsPaused = true;
		super.onPause();
	}


	@Override
	public void onResume(){
		super.onResume();
		mIsPaused = false;
		// Delivers a fix that arrived while paused, then clears it so it is not sent twice.
		if(mFoundLocation != null){
			fillCityWithGeolocs(mFoundLocation);
			mFoundLocation = null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnCityAutocompleteListener. Otherwise attaching
			// fails with a ClassCastException.
			mListener = (OnCityAutocompleteListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Each show or hide notifies the host and clears the field. On showing, the cleared field
		// makes the text watcher display the history list.
		mListener.onCityFragmentVisibleChanged(!hidden);
		city_field.setText("");

		if(!hidden){
			// Show keyboard on visible fragment
			mMainLayout.postDelayed(new Runnable() {
				public void run() {
					city_field.requestFocus();
					InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(city_field, InputMethodManager.SHOW_IMPLICIT  );
				}
			}, 500);


			// Runs 700 ms after showing, 200 ms after the keyboard request. It checks the
			// preference and header again because either may have changed in the meantime.
			tuto_city.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (LantavanApplication.getSharedPreferences().getBoolean(FIRST_TIME_OPENING_AUTOCOMPLETION, true) && history_results_list.getHeaderViewsCount() > 0) {
						tuto_city.setVisibility(View.VISIBLE);

						YoYo.with(Techniques.FadeIn)
								.duration(300)
								.playOn(tuto_city);

						tuto_city.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dismissTuto(true);
							}
						});

						tuto_city_close.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dismissTuto(true);
							}
						});
					} else {
						tuto_city.setVisibility(View.GONE);
					}
				}
			}, 700);

			// Hide keyboard from invisible fragment
		}else {
			// When hidden, the keyboard is closed and the tutorial fades without saving the
			// preference.
			InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow( city_field.getWindowToken(), 0);
			dismissTuto(false);
		}
	}




	/**
	 * Takes the last known fix from each enabled provider. When both exist, the one with the
	 * smaller accuracy radius wins, and GPS wins a tie. For example, GPS at 30 m against network
	 * at 500 m picks GPS. With no fix at all, it registers a listener for a fresh one instead.
	 */
	public void forceGeolocsRecuperation(){
		Log.i(TAG, "forceGeolocsRecuperation");
		boolean isGPSEnabled = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		Location gpsLocation = null;
		Location networkLocation = null;

		if (isGPSEnabled)
			gpsLocation = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


		if (isNetworkEnabled)
			networkLocation = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		Location currentLocation = null;

		if(gpsLocation != null && networkLocation != null){
			if(gpsLocation.getAccuracy() <= networkLocation.getAccuracy()){
				currentLocation = gpsLocation;
			}else{
				currentLocation = networkLocation;
			}
		}else if(gpsLocation == null){
			if(networkLocation != null){
				currentLocation = networkLocation;
			}
		}else{
			currentLocation = gpsLocation;
		}



		if (currentLocation != null){

			fillCityWithGeolocs(currentLocation);

		}else{
			mLocListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {

					// A fix that arrives while paused is parked in mFoundLocation, because the
					// request needs getActivity() and resources.
					if(mIsPaused){
						mFoundLocation = location;
					}else {
						fillCityWithGeolocs(location);
					}
					mLocManager.removeUpdates(this);
				}

				@Override
				public void onProviderDisabled(String provider) {
					// Records the failure and offers a dialog whose positive button opens the
					// system location settings.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					Tracker.trackOnLocationFailure();
					builder.setMessage(getResources().getString(R.string.error_ville_geoloc_unauthorized_message))
							.setPositiveButton(getResources().getString(R.string.alert_delete_history_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									dialog.dismiss();
								}
							})
							.setNegativeButton(getResources().getString(R.string.alert_delete_history_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};

			// Uses GPS only when GPS is enabled and the network provider is not; otherwise it uses
			// the network provider. A minimum time and distance of 0 ask for the first fix as soon
			// as possible.
			mLocManager.requestLocationUpdates(isGPSEnabled && !isNetworkEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 0, 0, mLocListener);
		}
	}

	/**
	 * Builds the query from a base endpoint and a service name, each overridable through
	 * preferences, plus lat, lon and the app language. For example, 48.85 and 2.35 give
	 * "…/<service>?lat=48.85&lon=2.35&language=<code>". The parsed city fills the field and is
	 * reported as the departure or arrival city, depending on the current mode.
	 */
	private void fillCityWithGeolocs(Location currentLocation) {
		String api_url = LantavanApplication.getSharedPreferences().getString("city_from_location_endpoint", "https://api.example/v1.0")
				+ "/"
				+ LantavanApplication.getSharedPreferences().getString("city_from_location_service_name" , "autocompletion.php")
				+ "?lat="
				+ currentLocation.getLatitude() + "&lon=" + currentLocation.getLongitude()
				+ "&language=" + getResources().getString(R.string.app_locale_code_language);

		CustomJsonObjectRequest CityGeolocsRequest = new CustomJsonObjectRequest(getActivity(), api_url,
				new Response.Listener<JSONObject> () {

					@Override
					public void onResponse(JSONObject response) {
						CityAutocomplete city = JSONParser.getInstance(getActivity()).parseCityFromGeoloc(response);

						InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow( city_field.getWindowToken(), 0);
						// Setting the name also fires the text watcher, so a name of two or more
						// characters triggers a network search in the list.
						city_field.setText(city.getNom());


						if (mCurrentCityType == TYPE_CITY_FROM) {

							mListener.onFromCitySelected(city);

						} else {

							mListener.onToCitySelected(city);
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getActivity(), getResources().getString(R.string.error_ville_geoloc_message), Toast.LENGTH_SHORT).show();
			}
		});


		// Increase timeout to 30 seconds
		CityGeolocsRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// With the policy above, Volley allows 30 s for the first attempt and up to two retries
		// with backoff. If all fail, onErrorResponse shows a toast.
		AppController.getInstance(getActivity()).addToRequestQueue(CityGeolocsRequest);
	}

	/**
	 * Set the city field type
	 * 1 => Départ ville
	 * 2 => Arrivée ville
	 * @param type
	 */
	public void setCityType(int type) {
		// Each call replaces the click and editor handlers, so the last mode set decides where
		// selections go. Values other than the two constants change nothing. Departure mode
		// re-attaches the geolocation header only if it is missing.
		if (type == TYPE_CITY_FROM) {
			if(history_results_list.getHeaderViewsCount() < 1){
				history_results_list.addHeaderView(header_history);
			}
			mCurrentCityType = TYPE_CITY_FROM;

			city_field.setHint(R.string.search_departure_city_placeholder);

			mCityAutocompleteAdapter.setIsEndCity(false);

			available_destinations_title.setVisibility(View.GONE);
			available_destinations_empty_message.setVisibility(View.GONE);

			autocomplete_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
					//hide keyboard
					InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow( city_field.getWindowToken(), 0);

					CityAutocomplete city = (CityAutocomplete) parent.getItemAtPosition(position);
					city_field.setText(city.getNom());

					mListener.onFromCitySelected(city);

					// Clearing and notifying removes the old results from the list. Switching back
					// to the cache makes the next short input filter locally again.
					mCityAutocompleteAdapter.clearData();
					mCityAutocompleteAdapter.notifyDataSetChanged();
					mCityAutocompleteAdapter.proceedWithCachedResults();

					button_clean_city.setVisibility(View.VISIBLE);
				}
			});

			history_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
					//hide keyboard
					InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow( city_field.getWindowToken(), 0);

					CityAutocomplete city = (CityAutocomplete) parent.getItemAtPosition(position);
					city_field.setText(city.getNom());

					mListener.onFromCitySelected(city);

					mCityAutocompleteAdapter.proceedWithCachedResults();
					button_clean_city.setVisibility(View.VISIBLE);
					dismissTuto(false);
				}
			});


			// Enter selects the first autocomplete result when that list is visible, and an empty
			// list shows an error toast. Returning false after a selection leaves the default
			// editor handling in place. Returning true consumes the action in every other case.
			city_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

					if (autocomplete_results_list.getVisibility() == View.VISIBLE) {

						if (mCityAutocompleteAdapter.getCount() == 0) {
							Toast.makeText(getActivity(), getResources().getString(R.string.error_ville_message), Toast.LENGTH_SHORT).show();
						} else {
							CityAutocomplete city = mCityAutocompleteAdapter.getItem(0);

							city_field.setText(city.getNom());

							mListener.onFromCitySelected(city);

							mCityAutocompleteAdapter.clearData();
							mCityAutocompleteAdapter.notifyDataSetChanged();
							mCityAutocompleteAdapter.proceedWithCachedResults();

							button_clean_city.setVisibility(View.VISIBLE);

							return false;
						}
					}
					return true;
				}
			});

		} else if (type == TYPE_CITY_TO) {
			// Arrival mode offers no geolocation header.
			if(history_results_list.getHeaderViewsCount() > 0){
				history_results_list.removeHeaderView(header_history);
			}

			mCurrentCityType = TYPE_CITY_TO;

			city_field.setHint(R.string.search_arrival_city_placeholder);

			mCityAutocompleteAdapter.setIsEndCity(true);

			// A new arrival session starts with no known results, so an empty first response shows
			// the empty message.
			mAtLeastOneRouteExisting = false;

			// Changing behavior - When the item is clicked = valid value!
			autocomplete_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
					//hide keyboard
					InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow( city_field.getWindowToken(), 0);

					CityAutocomplete city = (CityAutocomplete) parent.getItemAtPosition(position);
					city_field.setText(city.getNom());

					mListener.onToCitySelected(city);
					mCityAutocompleteAdapter.clearData();
					mCityAutocompleteAdapter.notifyDataSetChanged();
					mCityAutocompleteAdapter.proceedWithCachedResults();

					button_clean_city.setVisibility(View.VISIBLE);
				}
			});

			// Unlike the autocomplete handler, a history pick here does not clear the adapter
			// data.
			history_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
					//hide keyboard
					InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow( city_field.getWindowToken(), 0);

					CityAutocomplete city = (CityAutocomplete) parent.getItemAtPosition(position);
					city_field.setText(city.getNom());

					mListener.onToCitySelected(city);
					mCityAutocompleteAdapter.proceedWithCachedResults();

					button_clean_city.setVisibility(View.VISIBLE);
				}
			});


			city_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

					if (autocomplete_results_list.getVisibility() == View.VISIBLE) {

						if (mCityAutocompleteAdapter.getCount() == 0) {
							Toast.makeText(getActivity(), getResources().getString(R.string.error_ville_message), Toast.LENGTH_SHORT).show();
						} else {
							CityAutocomplete city = mCityAutocompleteAdapter.getItem(0);

							city_field.setText(city.getNom());

							mListener.onToCitySelected(city);

							mCityAutocompleteAdapter.clearData();
							mCityAutocompleteAdapter.notifyDataSetChanged();
							mCityAutocompleteAdapter.proceedWithCachedResults();

							button_clean_city.setVisibility(View.VISIBLE);

							return false;
						}
					}
					return true;
				}
			});
		}
	}

	public void setCitiesInDb(ArrayList<CityAutocomplete> citiesInDb) {
		mCitiesInDb = citiesInDb;
		// The adapter filters this list for inputs shorter than two characters.
		mCityAutocompleteAdapter.setCachedCitiesList(citiesInDb);
	}

	public void setCitiesInHistory(ArrayList<CityAutocompleteHistory> citiesInHistory) {
		// Only stored. The history list picks it up the next time the field becomes empty.
		mCitiesInHistory = citiesInHistory;
	}


	/**
	 * The id is passed to the adapter so arrival searches can list destinations from this city.
	 * The empty-destination message takes the city name through its format placeholder. A null
	 * city resets the id to 0 and hides the destinations title.
	 */
	public void setStartCity(City startCity) {
		if(startCity != null){

			mStartCityId = startCity.getId();
			mCityAutocompleteAdapter.setStartCityId(startCity.getId());

			// set text for empty message
			String title = getResources().getString(R.string.select_city_destination_empty_message);
			available_destinations_empty_message.setText(String.format(title, startCity.getName()));
		}else{
			mStartCityId = 0;
			mCityAutocompleteAdapter.setStartCityId(0);
			available_destinations_title.setVisibility(View.GONE);
		}

	}

	public void setEndCity(City endCity) {
		if(endCity != null){

			// Passes the arrival city id to the adapter, or 0 when endCity is null.
			mEndCityId = endCity.getId();
			mCityAutocompleteAdapter.setEndCityId(endCity.getId());

		}else{
			mEndCityId = 0;
			mCityAutocompleteAdapter.setEndCityId(0);
		}
	}


	public void displayCleanFieldButton(boolean visible){
		if(visible){
			button_clean_city.setVisibility(View.VISIBLE);

		}else{
			// Hiding the clear button also hides the spinner, so the empty-text paths end any
			// loading indicator.
			button_clean_city.setVisibility(View.GONE);
			waiter_cities.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only when the overlay is not GONE, fading it out over 300 ms. With definitely, the
	 * animation's end saves false and sets GONE. Otherwise visibility is unchanged and the
	 * preference stays true, so the tutorial can return.
	 */
	public void dismissTuto(boolean definitely){
		if (tuto_city.getVisibility() != View.GONE) {
			YoYo.AnimationComposer ytuto_city;

			ytuto_city = YoYo.with(Techniques.FadeOut)
					.duration(300);

			if (definitely) {
				ytuto_city.withListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						LantavanApplication.getSharedPreferences().edit().putBoolean(FIRST_TIME_OPENING_AUTOCOMPLETION, false).commit();
						tuto_city.setVisibility(View.GONE);
					}
				});
			}

			ytuto_city.playOn(tuto_city);
		}
	}

	@Override
	public void onFinishedGettingCities() {
		// A successful fetch re-enables the error toast and stops the spinner.
		mErrorToastAlreadyShown = false;
		waiter_cities.setVisibility(View.GONE);

		// In arrival mode with a start city, the title is always shown. An empty result shows the
		// empty message only if no earlier search in this session returned results.
		if(mCurrentCityType == TYPE_CITY_TO && mStartCityId != 0){
			available_destinations_title.setVisibility(View.VISIBLE);

			if(mCityAutocompleteAdapter.getCount() == 0){

				if(!mAtLeastOneRouteExisting){
					available_destinations_empty_message.setVisibility(View.VISIBLE);
				}

			}else{

				available_destinations_empty_message.setVisibility(View.GONE);
				mAtLeastOneRouteExisting = true;
			}

		}
	}

	@Override
	public void onErrorGettingCities() {
		// Repeated failures show a single toast until onFinishedGettingCities resets the flag.
		if(!mErrorToastAlreadyShown){
			Toast.makeText(getActivity(), getResources().getString(R.string.error_plus_de_ville_message), Toast.LENGTH_SHORT).show();
			mErrorToastAlreadyShown = true;
		}


	}

	/**
	 * Must be implemented by the host activity. It receives chosen cities per mode and the
	 * fragment's visibility changes.
	 */
	public interface OnCityAutocompleteListener {

		void onFromCitySelected(CityAutocomplete city);
		void onToCitySelected(CityAutocomplete city);
		void onCityFragmentVisibleChanged(boolean isVisible);
	}
}
