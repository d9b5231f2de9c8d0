/*
 * Hosts a country's station list. It reads the CountryModel from the intent, offers a chat button
 * that opens recent messages, and may show a banner ad. Ads are skipped for users who are ad-free
 * up to the current date and when the config does not enable station banners. The AdView is put in
 * its container only after an ad loads, and it is destroyed along with the activity. setupToolbar
 * is public and takes its toolbar from the caller, using the country name as the title when there
 * is one.
 */
package com.welnera.radioworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;

public class StationsActivity extends CastBaseActivity implements View.OnClickListener {
    public static final String TAG = "StationsActivity";
    public static final String ACT_COUNTRY_MODEL = "station_country_name";
    public static final String ACT_COUNTRY_STATION_COUNT = "station_count_country";
    /**
     * Null when the intent lacks the extra. getCountryModel returns it unchanged, and setupToolbar
     * falls back to a default title.
     */
    private CountryModel countryModel;
    private FrameLayout adContainer;
    private AdView adView;
    private FloatingActionButton mCommentFloating_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countryModel = (CountryModel) getIntent().getSerializableExtra(ACT_COUNTRY_MODEL);
        setContentView(R.layout.activity_station);
        Logger.show("StationsActivity");

        adContainer = findViewById(R.id.ad_view);
        mCommentFloating_btn = findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
        initAds();
    }

    private void initAds() {
        try {
            // Any exception while reading the ad-free state or the ad config is discarded, and no
            // banner is shown.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isStationBanner()) {
                showAds();
            }
        } catch (Exception e) {
        }
    }

    public CountryModel getCountryModel() {
        return countryModel;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adView exists only if showAds ran, so this null check covers ad-free users and disabled
        // banners.
        if (adView != null) {
            adView.destroy();
        }
    }

    private void showAds() {
        try {
            adView = new AdView(StationsActivity.this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
            });
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.key_banner_ads_station));
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // 1: user consented to non-personalised ads only
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getApplicationContext()) == 1) {
                Bundle extras = EEAConsentHelper.getInstance().getNonPersonalisedBundle(getApplicationContext());
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest adRequest = adRequestBuilder.build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
        }
    }

    public void setupToolbar(Toolbar toolbar) {
        // A null model or an empty country name both lead to the default title.
        if (countryModel != null) {
            if (!TextUtils.isEmpty(countryModel.getCountryName()))
                toolbar.setTitle(countryModel.getCountryName());
            else
                toolbar.setTitle(R.string.station_toolbar_default_title);
        } else {
            toolbar.setTitle(R.string.station_toolbar_default_title);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                // Up closes this activity instead of going to a declared parent.
                finish();
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_chat_fab) {
            // The event label records that the chat was opened from this screen's floating button.
            AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_Station");
            startActivity(new Intent(getApplicationContext(), RecentMessagesActivity.class));
        }
    }

}
