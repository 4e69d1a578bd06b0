/*
 * A single shared instance fetches the routes between two cities from the routes service and
 * passes the parsed list to the caller's listener. The URL, cache lifetime and timeout come from
 * the shared preferences. The request goes through the app's shared Volley queue.
 */
package com.lantavan.lantavan.connect;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.model.referentiel.Route;

import java.util.ArrayList;

import org.json.JSONArray;

public class RequestSender {

	private static final String TAG = "RequestSender";
	/**
	 * Created on the first getInstance call. The Context from that call is kept in the static mCtx
	 * and used for every later request.
	 */
	private static RequestSender mInstance;
	private static Context mCtx;
	
	public static synchronized RequestSender getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RequestSender(context);
		}
		return mInstance;
	}
	
	private RequestSender(Context context) {
		mCtx = context;
	}
	
	
	/**
	 * Both listeners are called without a null check, so they must be non-null. market and
	 * publisherCode are appended without encoding, so they must already be URL-safe.
	 */
	public void getRoutes(int cityStartId, int cityEndId, String market, String publisherCode, final Response.Listener<ArrayList<Route>> responseListener, final Response.ErrorListener errorListener) {
		ArrayList<Route> newRoutes = new ArrayList<Route>();
	    
		String url =  LantavanApplication.getSharedPreferences().getString("routes_endpoint", NavigationService.BASE_URL_WS_HTTP) 
				+ "/"
				+ LantavanApplication.getSharedPreferences().getString("routes_service_name", NavigationService.RADICAL_URL_ROUTES)
				+ "?city_start_id=" + cityStartId + "&city_end_id=" + cityEndId + "&market=" + market + "&publisher_code=" + publisherCode;
		
	    // The cache TTL preference is in seconds; the default 30 becomes 30000 ms.
	    CustomJsonArrayRequest req = new CustomJsonArrayRequest(mCtx, url, new Response.Listener<JSONArray>() {

		    @Override
		    public void onResponse(JSONArray response) {
		        responseListener.onResponse(JSONParser.getInstance(mCtx).parseRoutes(response));
		    }
		}, 
		new Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {
		        Log.e(TAG, error.toString());
		        errorListener.onErrorResponse(error);
		    }
		}, 
		LantavanApplication.getSharedPreferences().getInt("routes_cache_ttl_in_seconds", 30) * 1000);
		// Two retries with the default backoff multiplier of 1: with the default 30 s, the
		// attempts wait up to 30 s, 60 s and 120 s, so a failure may take up to 210 s to reach the
		// error listener.
		req.setRetryPolicy(new DefaultRetryPolicy(LantavanApplication.getSharedPreferences().getInt("routes_timeout_in_seconds", 30) * 1000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppController.getInstance(mCtx).addToRequestQueue(req);
	}
	
}
