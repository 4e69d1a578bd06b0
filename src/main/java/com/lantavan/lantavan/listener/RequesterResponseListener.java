/*
 * Generic Volley success callback holding the Requester given at construction, returned by
 * getRequester; onResponse has an empty body, so responses of type T are ignored.
 */
package com.lantavan.lantavan.listener;

import com.android.volley.Response;
import com.lantavan.lantavan.model.referentiel.Requester;

public class RequesterResponseListener<T> implements Response.Listener<T> {

    Requester requester;

    public RequesterResponseListener(Requester requester) {
        this.requester = requester;
    }

    public Requester getRequester() {
        return requester;
    }

    @Override
    public void onResponse(T response) {

    }
}
