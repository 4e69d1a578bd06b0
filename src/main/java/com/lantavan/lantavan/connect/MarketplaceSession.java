/*
 * Keeps the app's marketplace account session: it checks a login and password against a configured
 * login service, asks the server to send a password by email, fetches the user's message count,
 * and stores or clears the credentials in the secured preferences. One shared instance holds the
 * last username, password, login URL and WebView. It reports each outcome to the single
 * OnCheckLogin listener set through setOnCheckLoginListener. A login check first posts the form
 * through an off-screen WebView; when that page finishes loading, it posts the same fields again
 * with Volley, and that reply decides success or failure. Endpoints and service names are read
 * from the shared preferences on every call.
 */
package com.lantavan.lantavan.connect;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MarketplaceSession {

	public static final String TAG = "MarketplaceSession";
	
	public static final String MARKETPLACE_EVENT_DID_LOGIN				 	= "lantavan://did_login";
	public static final String MARKETPLACE_EVENT_DID_LOGOUT			 		= "lantavan://did_logout";
	public static final String MARKETPLACE_EVENT_PRESENT_LOGIN			 	= "lantavan://present_login";
	public static final String MARKETPLACE_EVENT_PRESENT_SEARCH			 	= "lantavan://present_search";
	public static final String MARKETPLACE_EVENT_PRESENT_SEARCH_PARAM_START_CITY_ID	= "start_city_id";
	public static final String MARKETPLACE_EVENT_PRESENT_SEARCH_PARAM_START_CITY_NAME	= "start_city_name";
	public static final String MARKETPLACE_EVENT_PRESENT_SEARCH_PARAM_END_CITY_ID	= "end_city_id";
	public static final String MARKETPLACE_EVENT_PRESENT_SEARCH_PARAM_END_CITY_NAME	= "end_city_name";
	public static final String MARKETPLACE_EVENT_DID_SEND_MESSAGE 			= "lantavan://did_send_message";
	public static final String MARKETPLACE_EVENT_DID_LOGIN_PARAM_USER		= "user";
	public static final String MARKETPLACE_EVENT_DID_LOGIN_PARAM_PASSWORD	= "password";
	
	public static final String MARKETPLACE_LANDING_PAGE_SIGN_UP			= "http://192.168.1.42/sinscrire.php";
	public static final String MARKETPLACE_LANDING_PAGE_MESSAGES			= "http://192.168.1.42/perso_messages.php?fromapp=1";
	
	/**
	 * Single shared instance created by getInstance. mCtx is static and set only when that
	 * instance is built, so the Context passed to the first getInstance call is used by all later
	 * requests and by the WebView.
	 */
	private static MarketplaceSession mInstance;
	private static Context mCtx;
	
	/**
	 * Only one listener is kept; setting a new one replaces the old, and every callback is skipped
	 * while it is null.
	 */
	private OnCheckLogin mListener;
	/**
	 * Username, password and URL of the latest checkLogin call. The WebView client reads them only
	 * when its page finishes, so a second checkLogin before then makes the pending check use the
	 * newer values.
	 */
	private String mUsername;
	private String mPassword;
	private String mUrlLogin;
	private WebView mLoginWebView;
	
	public static final String PREFERENCES_KEY_LOGIN					= "login";
	public static final String PREFERENCES_KEY_PASSWORD                 = "password";
	public static final String PREFERENCES_KEY_INSTALLATION_ID			= "kb_identification_id";
	public static final String PREFERENCES_KEY_NOTIFICATION_TOKEN		= "kb_notification_token";
	public static final String PREFERENCES_KEY_OS						= "kb_os";
	 
	
	/**
	 * Creates the instance on the first call only; later calls return it and ignore their context.
	 * Synchronized so that two threads cannot build two instances.
	 */
	public static synchronized MarketplaceSession getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MarketplaceSession(context);
		}
		return mInstance;
	}
	
	private MarketplaceSession(Context context) {
		mCtx = context;
	}
	
	public void setOnCheckLoginListener(OnCheckLogin listener) {
		mListener = listener;
	}
	
	/**
	 * Starts an asynchronous check; the result arrives later through onLoginSuccess or
	 * onLoginFailure. The URL is the login endpoint preference (default the navigation base URL),
	 * a slash, then the login service name preference, which defaults to empty.
	 */
	public void checkLogin(String username, String password) {
		mUsername = username;
		mPassword = password;
	    
		mUrlLogin = LantavanApplication.getSharedPreferences().getString("login_endpoint", NavigationService.BASE_URL_WS_HTTP) 
				+ "/" 
				+ LantavanApplication.getSharedPreferences().getString("login_service_name", "");

	    // the credentials are posted through a WebView first; once the page is loaded they are sent again with Volley
	    // release the WebView of the former check
	    if (mLoginWebView != null) {
	    	mLoginWebView.destroy();
	    }
	    // A new client is attached to each WebView; its onPageFinished is what queues the Volley
	    // login request.
	    mLoginWebView = new WebView(mCtx);
	    mLoginWebView.setWebViewClient(new CheckLoginParserWebViewClient());
	    
	    // Form-encoded body. Uri.encode escapes reserved characters, so a password such as a&b=c
	    // is sent as a%26b%3Dc and cannot split into extra fields. LoginRequest sends the same
	    // four fields again.
	    String postData = "login=" + Uri.encode(mUsername) + "&password=" + Uri.encode(mPassword) + "&ajax=1&keep=1";
	    byte[] postDataBytes = null;
	    try {
	    	postDataBytes = postData.getBytes("UTF-8");
	    }
	    catch (UnsupportedEncodingException e) {
	    	// Falls back to the platform default charset; Java requires UTF-8 support, so this
	    	// branch is not expected to run.
	    	postDataBytes = postData.getBytes();
	    }
	    mLoginWebView.postUrl(mUrlLogin, postDataBytes);
	}
	
	/**
	 * Rechecks the stored credentials. When either is missing it returns without calling any
	 * listener method.
	 */
	public void checkLogin() {
		if (hasCredentials()) {
			checkLogin(LantavanApplication.getSecuredSharedPreferences().getString(PREFERENCES_KEY_LOGIN, ""), LantavanApplication.getSecuredSharedPreferences().getString(PREFERENCES_KEY_PASSWORD, ""));
			
		}
	}
	
	/**
	 * Asks the server to send a password to the given address with a GET request whose email is
	 * URL-encoded in the query. Any successful reply counts as success, whatever its body.
	 */
	public void sendPassword(String email) {
		String url = LantavanApplication.getSharedPreferences().getString("send_password_endpoint", NavigationService.BASE_URL_WS_HTTP) 
				+ "/" 
				+ LantavanApplication.getSharedPreferences().getString("send_password_service_name", "");
		
		url += "?email=" + Uri.encode(email);
		
		StringRequest strReq = new StringRequest(url,
		            new Response.Listener<String>() {
		        @Override
		        public void onResponse(String response) {
		        	if(mListener != null) {
		        		mListener.onPasswordSendSuccess();
		        	}
		        }
		    }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		            Log.e(TAG, error.toString());
		            if(mListener != null) {
		        		mListener.onPasswordSendFailure();
		        	}
		        }
		    });
		
		// 30 s timeout and one retry. With the default backoff multiplier of 1, the retry waits up
		// to 60 s, so a failure can take up to 90 s to be reported.
		strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance(mCtx).addToRequestQueue(strReq);
	}
	
	/**
	 * Fetches the message count for the stored account. The credentials travel in headers added by
	 * MessagesNumberRequest, not in the URL.
	 */
	public void getMessagesNumber() {
		String url = LantavanApplication.getSharedPreferences().getString("user_info_endpoint", NavigationService.BASE_URL_WS_HTTP) 
				+ "/" 
				+ LantavanApplication.getSharedPreferences().getString("user_info_service_name", "");
		
		// The cache TTL preference is in seconds and converted to milliseconds: the default 30
		// gives 30000. Any non-zero value makes MessagesNumberRequest cache the reply for that
		// long, regardless of the server's headers.
		MessagesNumberRequest req = new MessagesNumberRequest(mCtx, url, new Response.Listener<JSONObject>() {

		    @Override
		    public void onResponse(JSONObject response) {
		      if(mListener != null) {
		    	  mListener.onReceiveMessagesNumber(JSONParser.getInstance(mCtx).parseMessagesNumber(response));
		      }
		    }
		}, 
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if(mListener != null) {
					// A failed request is reported as zero messages, so the listener cannot tell
					// an error from an empty inbox.
					mListener.onReceiveMessagesNumber(0);
				}
			}
		},
		LantavanApplication.getSharedPreferences().getInt("user_info_cache_ttl_in_seconds", 30) * 1000);
		// The timeout preference is also in seconds (default 30 gives 30000 ms), with one retry.
		req.setRetryPolicy(new DefaultRetryPolicy(LantavanApplication.getSharedPreferences().getInt("user_info_timeout_in_seconds", 30) * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance(mCtx).addToRequestQueue(req);
	}
	
	/**
	 * True only when both the stored login and the stored password are non-empty; a missing key
	 * reads as empty.
	 */
	public boolean hasCredentials() {
		if(!"".equals(LantavanApplication.getSecuredSharedPreferences().getString(PREFERENCES_KEY_LOGIN, ""))
				&& !"".equals(LantavanApplication.getSecuredSharedPreferences().getString(PREFERENCES_KEY_PASSWORD, ""))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes each value with its own synchronous commit on the calling thread.
	 */
	public void setCredentials(String login, String password) {
		LantavanApplication.getSecuredSharedPreferences().edit().putString(PREFERENCES_KEY_LOGIN, login).commit();
		LantavanApplication.getSecuredSharedPreferences().edit().putString(PREFERENCES_KEY_PASSWORD, password).commit();
	}
	
	/**
	 * Also called by the login check when the server rejects the credentials, so after that a
	 * checkLogin() without arguments does nothing until new credentials are set.
	 */
	public void removeCredentials() {
		LantavanApplication.getSecuredSharedPreferences().edit().remove(PREFERENCES_KEY_LOGIN).commit();
		LantavanApplication.getSecuredSharedPreferences().edit().remove(PREFERENCES_KEY_PASSWORD).commit();
	}
	
	/**
	 * One listener receives the results of the login check, the password request and the message
	 * count.
	 */
	public interface OnCheckLogin {
		void onLoginSuccess(String username, String password);
		void onLoginFailure();
		void onPasswordSendSuccess();
		void onPasswordSendFailure();
		void onReceiveMessagesNumber(int number);
	}
	
	/**
	 * Each time a page posted by the login WebView finishes loading, this queues a new
	 * LoginRequest with the fields stored by the latest checkLogin.
	 */
	private class CheckLoginParserWebViewClient extends WebViewClient {
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		
    	    LoginRequest stringRequest = new LoginRequest(mUrlLogin,mUsername, mPassword, 
            new Response.Listener<String>() {
                // The outcome rests only on parseCheckLogin. A false result clears the stored
                // credentials before reporting failure, while a network error (below) reports
                // failure but keeps them.
                @Override
                public void onResponse(String response) {
                    // test response
                	if (!JSONParser.getInstance(mCtx).parseCheckLogin(response)) {
                		// invalid login or password
                		removeCredentials();
                		if(mListener != null) {
		            		mListener.onLoginFailure();
		            	}
                	}
                	else {
                		// valid login or password
                		if(mListener != null) {
		            		mListener.onLoginSuccess(mUsername, mPassword);
		            	}
                	}
                }
            }, 
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	if(mListener != null) {
                		mListener.onLoginFailure();
                	}
                }
            });
    	    // Sent through addToRequestQueueWithoutTrustManager, unlike the other requests in this
    	    // class, which use addToRequestQueue.
    	    AppController.getInstance(mCtx).addToRequestQueueWithoutTrustManager(stringRequest);
    	}
    }
	
	/**
	 * POST request whose body is the map returned by getParams. Volley form-encodes it in UTF-8,
	 * which matches the body the WebView posted.
	 */
	private class LoginRequest extends StringRequest {
		private Map<String, String> mParams = new HashMap<String, String>();
		
		public LoginRequest(String url, String username, String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(Request.Method.POST, url, listener, errorListener);
			mParams.put("login", username);
	    	mParams.put("password", password);
	    	mParams.put("ajax", "1");
	    	mParams.put("keep", "1");
		}
		
		@Override
		public Map<String, String> getParams() { return mParams; }
	}
}
