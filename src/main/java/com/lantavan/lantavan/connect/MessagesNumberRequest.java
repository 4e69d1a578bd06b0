/*
 * A Volley GET request for a JSON object that identifies the app user through custom headers and
 * controls how its reply is cached. getHeaders adds the stored login, password, installation id,
 * notification token and OS each time the request is sent, so it uses whatever credentials are
 * stored at that moment. parseNetworkResponse decodes the body with the reply's charset. It then
 * either caches the result for a fixed TTL or follows the server's cache headers.
 */
package com.lantavan.lantavan.connect;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.utils.CacheData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesNumberRequest extends JsonObjectRequest {
	private Context mCtx;
	/**
	 * Cache lifetime in milliseconds; 0 means the server's cache headers decide.
	 */
	private int mCacheTTL;
	
    public MessagesNumberRequest(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int cacheTTL) {
       // A null JSON body makes JsonObjectRequest use GET.
       super(url, null, listener, errorListener);
       mCtx = context;
       mCacheTTL = cacheTTL;
    }
    
    public MessagesNumberRequest(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, null, listener, errorListener);
        mCtx = context;
        mCacheTTL = 0;
     }

   @Override
   public Map getHeaders() throws AuthFailureError {
       // Copies the base headers into a new map so they can be extended.
       Map headers = new HashMap<String, String>(super.getHeaders());
       headers.put("KBAPIMS", "YOUR_API_KEY");
       headers.put("KBUSER",LantavanApplication.getSecuredSharedPreferences().getString(MarketplaceSession.PREFERENCES_KEY_LOGIN, ""));
       headers.put("KBPSWD",LantavanApplication.getSecuredSharedPreferences().getString(MarketplaceSession.PREFERENCES_KEY_PASSWORD, ""));
       // These keys hold the same strings as PREFERENCES_KEY_INSTALLATION_ID and
       // PREFERENCES_KEY_NOTIFICATION_TOKEN. A missing value is sent as an empty header.
       headers.put("KBINSTALLATIONID",LantavanApplication.getSharedPreferences().getString("kb_identification_id", ""));
       headers.put("KBNOTIFICATIONTOKEN",LantavanApplication.getSharedPreferences().getString("kb_notification_token", ""));
       headers.put("KBOS","android");
       
       return headers;
   }
   
   @Override
   protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
       try {
           String jsonString =
               new String(response.data,
                          HttpHeaderParser.parseCharset(response.headers));
           // For example, with a TTL of 30000 the reply is served from cache for 30 s even if the
           // server sent no-cache.
           if(mCacheTTL != 0) {
        	   // cache for the given TTL, whatever the server's cache headers say
        	   return Response.success(new JSONObject(jsonString),
                       CacheData.parseIgnoreCacheHeaders(response, mCacheTTL));
           }
           else {
        	   return Response.success(new JSONObject(jsonString),
                       HttpHeaderParser.parseCacheHeaders(response));
           }
       } catch (UnsupportedEncodingException e) {
           // Both an unsupported charset and malformed JSON become a ParseError, which reaches the
           // error listener instead of the success one.
           return Response.error(new ParseError(e));
       } catch (JSONException je) {
           return Response.error(new ParseError(je));
       }
   }
}
