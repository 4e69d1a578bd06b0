/*
 * Process-wide holder of one DatabaseHelper, built from the application context on the first
 * getInstance call. Later calls return the same helper whatever context they pass.
 */
package com.lantavan.lantavan.database;

import android.content.Context;

public class DatabaseManager {

    private static DatabaseManager mInstance;

    private DatabaseHelper mHelper;

    private DatabaseManager(Context context) {
        mHelper = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * synchronized so concurrent first calls cannot build two helpers.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseManager(context);
        }
        return mInstance;
    }

    public DatabaseHelper getHelper() {
        return mHelper;
    }
}
