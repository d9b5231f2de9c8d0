package com.welnera.radioworld.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.utils.Logger;

/**
 * Hosts SuggestUpdateFragment, where a user suggests a station or an update to one, with the
 * "add station" banner when the config enables it.
 */
public class SuggestUpdateActivity extends BaseActivity {
    public static final String TAG = "SuggestUpdateActivity";

    private AdView adView;
    private FrameLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screens_suggest_update);
        Logger.show(TAG);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screens_title_suggest_station);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adContainer = (FrameLayout) findViewById(R.id.ad_view);
        initAds();
    }

    private void initAds() {
        try {
            adView = AppApplication.getInstance().showBanner(this, adContainer,
                    AppApplication.getInstance().getConfigModel().getAdModel().isAddStationBanner());
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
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
