/*
 * Builds a Volley JSON object request that sends no body and adds a fixed KBAPIMS header to the
 * default headers.
 */
package com.lantavan.lantavan.connect;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomJsonObjectRequest extends JsonObjectRequest {

    private Context	mCtx;  //Context

    public CustomJsonObjectRequest(Context ctx, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null request body makes JsonObjectRequest use the GET method.
        super(url, null, listener, errorListener);
        mCtx = ctx;
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        HashMap<String,String> headers = new HashMap<>(super.getHeaders());
        headers.put("KBAPIMS","YOUR_KBAPIMS_KEY");
        return headers;
    }
}
