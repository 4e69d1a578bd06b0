/*
 * A Volley request that reads only the Location header of the reply and hands it, uncached, to its
 * response listener. It also adds the API key header to each call.
 */
package com.lantavan.lantavan.connect;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class RedirectionRequest extends Request<String> {
	public static final String TAG = "RedirectionRequest";
	
	Response.Listener mResponseListener;
	Map<String, String> mResponseHeaders;
    
    public RedirectionRequest(int method, String url, Response.Listener responseListener, Response.ErrorListener listener) {
       super(method, url, listener);
       mResponseListener = responseListener;
    }

   @Override
   public Map getHeaders() throws AuthFailureError {
       Map headers = new HashMap<String, String>(super.getHeaders());
       headers.put("KBAPIMS", "YOUR_API_KEY");
       
       return headers;
   }
   
   @Override
   protected Response<String> parseNetworkResponse(NetworkResponse response) {
       // The body is ignored; if the reply has no Location header, the listener receives null.
       return Response.success(response.headers.get("Location"),
               null);	// null : ne semble pas être mis en cache
   }
   
   @Override
   protected void deliverResponse(String response) {
       // Calls the stored listener without a null check, so it must be non-null.
       mResponseListener.onResponse(response);
   }
}
