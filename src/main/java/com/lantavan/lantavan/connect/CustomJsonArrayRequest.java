/*
 * Issues a Volley request for a JSON array, adding a KBAPIMS header to the default headers and
 * decoding the body with the charset declared in the response headers. The cache entry attached to
 * the result depends on the TTL given at construction. Zero keeps Volley's header-based caching,
 * and any other value goes through CacheData.parseIgnoreCacheHeaders with that TTL.
 */
package com.lantavan.lantavan.connect;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.lantavan.utils.CacheData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomJsonArrayRequest extends JsonArrayRequest {

    private Context	mCtx;
    /**
     * Zero selects the standard cache-header parsing, and the four-argument constructor always
     * sets zero.
     */
    private int mCacheTTL;

    public CustomJsonArrayRequest(Context ctx, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, int cacheTTL) {
        super(url, listener, errorListener);
        mCtx = ctx;
        mCacheTTL = cacheTTL;
    }

    public CustomJsonArrayRequest(Context ctx, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        mCtx = ctx;
        mCacheTTL = 0;
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        HashMap<String,String> headers = new HashMap<>(super.getHeaders());
        headers.put("KBAPIMS","YOUR_KBAPIMS_KEY");
        return headers;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // A failure to decode or parse JSON becomes a ParseError response instead of an
            // exception, so it reaches the error listener.
            String jsonString =	new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            if(mCacheTTL != 0){ // Do special caching
                return Response.success(new JSONArray(jsonString),
                        CacheData.parseIgnoreCacheHeaders(response, mCacheTTL));
            }else{
                return Response.success(new JSONArray(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

}
