/*
 * Plain-Activity counterpart of the AppCompat base: subclasses call the application's
 * onActivityStart after super.onStart and its onActivityStop after super.onStop, which needs the
 * application instance to be a LantavanApplication.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.os.Bundle;

import com.lantavan.lantavan.LantavanApplication;

public abstract class AbstractActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((LantavanApplication) getApplication()).onActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((LantavanApplication) getApplication()).onActivityStart(this);
    }
}
