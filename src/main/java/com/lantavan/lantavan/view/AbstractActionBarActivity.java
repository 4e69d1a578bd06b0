/*
 * Base AppCompat activity that reports every start and stop to the application object, so each
 * subclass gets that tracking by extending it; the application must be a LantavanApplication or
 * the cast throws ClassCastException.
 */
package com.lantavan.lantavan.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lantavan.lantavan.LantavanApplication;

public abstract class AbstractActionBarActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
