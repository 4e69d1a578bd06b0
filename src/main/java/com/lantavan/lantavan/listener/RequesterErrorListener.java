/*
 * Volley error callback holding the Requester given at construction, returned by getRequester; its
 * onErrorResponse body is empty, so delivered errors do nothing.
 */
package com.lantavan.lantavan.listener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantavan.lantavan.model.referentiel.Requester;

public class RequesterErrorListener implements Response.ErrorListener {

    Requester requester;

    public RequesterErrorListener(Requester requester) {
        this.requester = requester;
    }

    public Requester getRequester() {
        return requester;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
