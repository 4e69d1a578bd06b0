/*
 * Keeps one request queue for the whole process, built lazily from the application context. Every
 * request added through addToRequestQueue gets the tag TAG, so Volley's cancelAll(TAG) can reach
 * all of them at once.
 */
package com.lantavan.lantavan;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController {

    public static final String TAG = "AppController";

    private static AppController mInstance;
    /**
     * Holds the application context, not the caller's, so the queue never keeps an Activity alive
     * for the life of the process.
     */
    private static Context mCtx;

    private RequestQueue mRequestQueue;

    private AppController(Context context) {
        mCtx = context.getApplicationContext();
    }

    /**
     * synchronized so two threads calling it first cannot build two instances; later calls ignore
     * their context argument.
     */
    public static synchronized AppController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppController(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // No queue exists until the first request is added or the queue is asked for.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    // The app sets no trust manager of its own: these requests go to the same queue
    public <T> void addToRequestQueueWithoutTrustManager(Request<T> req) {
        addToRequestQueue(req);
    }
}
