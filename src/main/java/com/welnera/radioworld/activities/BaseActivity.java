/*
 * Marks the app as having a visible activity on each resume and clears the mark on each pause,
 * through AppApplication. Failures are logged to Crashlytics rather than thrown.
 */
package com.welnera.radioworld.activities;

import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.welnera.radioworld.AppApplication;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        try {
            AppApplication.getInstance().setActivityVisible(true);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            AppApplication.getInstance().setActivityVisible(false);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

    }

}
