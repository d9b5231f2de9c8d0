/*
 * Shows one country's stations for a screen opened from a notification. onCreate reads the
 * CountryModel from the intent, asks for a banner ad and finds the
 * NotificationCountryStationFragment declared in the layout. getCountryModel and setupToolbar
 * expose that model and title a toolbar from it. The back key and the up arrow both go through
 * onBackPressed, which opens PlayerActivityDrawer when the intent carries the country extra
 * instead of returning to the launcher. The chat button sends an analytics event and opens
 * RecentMessagesActivity.
 */
package com.welnera.radioworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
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
import com.welnera.radioworld.fragments.NotificationCountryStationFragment;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;

public class NotificationCountryStationsActivity extends CastBaseActivity implements View.OnClickListener {
    /**
     * The same key tells onBackPressed that this launch came with a country, through
     * isOpenedFromOtherSounrces.
     */
    public static final String ACT_NOTIFICATION_COUNTRY_MODEL = "notification_station_country_name";

    public static final String TAG = "NotificationCountryStationsActivity";
    private NotificationCountryStationFragment stationFragment;
    private CountryModel countryModel;
    private AdView adView;
    private FrameLayout adContainer;
    private FloatingActionButton mCommentFloating_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countryModel = (CountryModel) getIntent().getSerializableExtra(ACT_NOTIFICATION_COUNTRY_MODEL);

        setContentView(R.layout.activity_notification_station);

        Logger.show(NotificationCountryStationsActivity.TAG);

        adContainer = (FrameLayout) findViewById(R.id.ad_view);
        // Failures inside are swallowed, so the screen still opens without an ad.
        initAds();

        stationFragment = (NotificationCountryStationFragment) getSupportFragmentManager().findFragmentById(R.id.frag_notification_stations);

        mCommentFloating_btn = (FloatingActionButton) findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
    }

    private void initAds() {
        try {
            // No banner is shown for users who are ad-free up to today or when the config turns
            // station banners off; a missing config throws, is ignored, and no ad is shown.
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
        return this.countryModel;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    private void showAds() {
        try {
            adView = new AdView(this);
            // The banner is only put into the container once an ad loads, replacing what was
            // there; if loading fails, the container stays as it was.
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
            AdRequest.Builder builder = new AdRequest.Builder();
            // When the consent type is 1, the non-personalised extras bundle is added; any other
            // value sends a default request.
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getApplicationContext()) == 1) {
                builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getApplicationContext()));
            }
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        } catch (Exception e) {

        }
    }

    public void setupToolbar(Toolbar toolbar) {
        // The default title is used when no model arrived or when its country name is null or
        // empty.
        if (countryModel != null) {
            if (!TextUtils.isEmpty(countryModel.getCountryName())) {
                toolbar.setTitle(countryModel.getCountryName());
            } else {
                toolbar.setTitle(R.string.station_toolbar_default_title);
            }
        } else {
            toolbar.setTitle(R.string.station_toolbar_default_title);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Up is routed through onBackPressed so it gets the same handling as the back key.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isFinishing()) {
            super.onBackPressed();

        } else {
            // When the intent has the country extra, the player screen is started and this
            // activity finishes after its transition instead of returning to the launcher.
            if (isOpenedFromOtherSounrces()) {
                Intent intent = new Intent(getApplicationContext(), PlayerActivityDrawer.class);
                startActivity(intent);
                try {
                    ActivityCompat.finishAfterTransition(this);
                } catch (Exception e) {

                }
            } else {
                super.onBackPressed();
            }
        }
    }

    private boolean isOpenedFromOtherSounrces() {
        // True exactly when the intent has ACT_NOTIFICATION_COUNTRY_MODEL; onCreate reads the
        // model from that same extra, so any launch that supplies a model takes the player path on
        // back.
        if (getIntent() == null) {
            return false;
        } else {
            boolean isOpenedFrom_NotificationCountry = getIntent().hasExtra(ACT_NOTIFICATION_COUNTRY_MODEL);
            if (isOpenedFrom_NotificationCountry) {
                return true;
            } else {
                return false;
            }
        }


    }

    @Override
    public void onClick(View view) {
        // Sends an analytics event with this screen's label, then opens the recent messages
        // screen.
        if (view.getId() == R.id.id_chat_fab) {
            AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_NotificationCountryStation");

            Intent intent = new Intent(getApplicationContext(), RecentMessagesActivity.class);
            startActivity(intent);
        }

    }
}
