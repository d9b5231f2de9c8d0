package com.welnera.radioworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;

/**
 * Drawer destination listing the featured stations (FeaturedStationFragment loads them), with a
 * chat button that opens RecentMessagesActivity and an optional banner ad.
 */
public class FeaturedStationActivityDrawer extends DrawerBaseActivity implements View.OnClickListener {

    public static final String TAG = "FeaturedStationActivityDrawer";
    private FloatingActionButton mCommentFloating_btn;

    private AdView adView;
    private FrameLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_featured_station_drawer);
        Logger.show(TAG);
        initViews();

        // Kept in a field because the banner is only placed into it once an ad has loaded.
        adContainer = (FrameLayout) findViewById(R.id.ad_view);

        mCommentFloating_btn = (FloatingActionButton) findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
        initAds();
    }

    /**
     * Ad-free users get no banner, and otherwise it is shown only when the config enables station
     * banners. Any config error is swallowed so ads can never crash the screen.
     */
    private void initAds() {
        try {
            adView = AppApplication.getInstance().showBanner(this, adContainer,
                    AppApplication.getInstance().getConfigModel().getAdModel().isStationBanner());
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner's resources, if one was created.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // Up finishes this screen, and the item is still passed on to the base class.
            if (id == android.R.id.home) {
                finish();
            }
        } catch (Exception ignored) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_chat_fab) {
            AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_FeaturedStation");
            startActivity(new Intent(getApplicationContext(), RecentMessagesActivity.class));
        }
    }
}
