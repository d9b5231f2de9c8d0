package com.welnera.radioworld.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.welnera.radioworld.R;
import com.welnera.radioworld.utils.Logger;

/**
 * Hosts SubscribeUsFragment, the subscription form opened from the settings.
 */
public class SubscribeUsActivity extends BaseActivity {
    public static final String TAG = "SubscribeUsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screens_subscribe_us);
        Logger.show(TAG);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screens_title_subscribe_us);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
