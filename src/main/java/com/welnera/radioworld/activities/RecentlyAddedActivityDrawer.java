/*
 * Hosts the activity_recently_added_main layout inside the drawer base activity, adds an optional
 * station banner ad and a floating button that opens RecentMessagesActivity. A banner is requested
 * only when the user is not ad-free up to the current date and the ad config enables station
 * banners. The ad view joins its container only after an ad has loaded, and it is destroyed with
 * the activity.
 */
package com.welnera.radioworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;

public class RecentlyAddedActivityDrawer extends DrawerBaseActivity implements View.OnClickListener {

    public static final String TAG = "RecentlyAddedActivityDrawer";
    private FloatingActionButton mCommentFloating_btn;

    private AdView adView;
    private FrameLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recently_added_main);
        Logger.show(TAG);
        initViews();

        adContainer = (FrameLayout) findViewById(R.id.ad_view);
        initAds();

        mCommentFloating_btn = (FloatingActionButton) findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
    }

    private void initAds() {
        try {
            // Ad-free users return before the config is consulted. Any exception, such as a config
            // that is not loaded, leaves the screen without an ad.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isStationBanner()) {
                showAds();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adView is null when no banner was requested.
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * The AdView is attached only in onAdLoaded, which first clears the container, so a failed
     * load leaves the container empty. Any exception while building the request also results in no
     * ad.
     */
    private void showAds() {
        try {
            adView = new AdView(this);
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
            // Consent type 1: non-personalised ads only
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getApplicationContext()) == 1) {
                builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getApplicationContext()));
            }
            adView.loadAd(builder.build());
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // The home button finishes the screen, and the item is still passed to the
                // superclass afterwards.
                finish();
            }
        } catch (Exception ignored) {
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_chat_fab) {
            // Records where the chat was opened from before starting the recent-messages screen.
            AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_RecentlyAdded");
            startActivity(new Intent(getApplicationContext(), RecentMessagesActivity.class));
        }
    }
}
