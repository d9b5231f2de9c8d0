/*
 * Shows the recently-updated stations screen inside the shared drawer layout, with an optional
 * banner ad and a floating button that opens chat. onCreate sets the layout, builds the views, and
 * then decides on ads: ad-free users get none, and others get a banner only when the remote config
 * enables station banners. The banner is loaded asynchronously and placed into its container only
 * once it has loaded. The ad view is released in onDestroy.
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

public class RecentlyUpdatedActivityDrawer extends DrawerBaseActivity implements View.OnClickListener {


    /**
     * Stays null unless showAds ran, so any use of it has to check for null first.
     */
    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Tag passed to Logger.show when the screen is created.
     */
    public static final String TAG = "RecentlyAddedActivityDrawer";
    private FloatingActionButton mCommentFloating_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recently_updated_main);

        Logger.show(TAG);

        initViews();

        // Looked up before initAds because the ad listener later adds the loaded banner into this
        // container.
        adContainer = (FrameLayout) findViewById(R.id.ad_view);
        initAds();

        mCommentFloating_btn = (FloatingActionButton) findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
    }


    private void initAds() {
        // skip ads for ad-free users; otherwise show them only when the station banner is enabled
        try {

            // Any exception from these config lookups is caught and ignored, so the screen still
            // opens, just without a banner.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }

            if (AppApplication.getInstance().getConfigModel().getAdModel().isStationBanner()) {
                showAds();
            }
        } catch (Exception ex) {

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when ads were skipped or showAds failed before creating the view.
        if(adView != null) {
            adView.destroy();
        }
    }

    private void showAds() {
        try {
            //displaying the ad
            adView = new AdView(this);
            // The container is filled only after a successful load, so a failed request leaves it
            // untouched; removeAllViews keeps the banner as its only child.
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

            // consent type 1: non-personalised ads
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getApplicationContext()) == 1) {
                builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getApplicationContext()));
            }


            AdRequest adRequest = builder.build();
            // The load runs asynchronously and onAdLoaded fires later; exceptions thrown while
            // building the request are swallowed.
            adView.loadAd(adRequest);

        } catch (Exception ex) {

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            switch (id) {
                // The home (up) button closes this screen, and the item is still passed on to the
                // base class below.
                case android.R.id.home:
                    finish();
                    break;
            }
        } catch (Exception ex) {

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_chat_fab:
                // The event label records that chat was opened from this screen's button before
                // the messages screen starts.
                AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_RecentlyUpdated");
                startActivity(new Intent(getApplicationContext(), RecentMessagesActivity.class));
                break;
        }
    }


}
