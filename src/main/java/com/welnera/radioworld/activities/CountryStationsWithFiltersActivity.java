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
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;

/**
 * Lists the stations of a country that has states, cities or provinces, with the filters of
 * CountryStationsWithFiltersFragment, an optional banner and a chat button. CountryFragment puts
 * the lists into ApiDataHelper before starting it; the fragment sets up the toolbar itself.
 */
public class CountryStationsWithFiltersActivity extends CastBaseActivity implements View.OnClickListener {
    public static final String TAG = "CountryStationsWithFiltersActivity";
    public static final String ACT_COUNTRY_MODEL = "station_country_name";
    private CountryModel countryModel;
    private FrameLayout adContainer;
    private AdView adView;
    private FloatingActionButton mCommentFloating_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView: the fragment in the layout reads it while it is created.
        countryModel = (CountryModel) getIntent().getSerializableExtra(ACT_COUNTRY_MODEL);
        setContentView(R.layout.activity_country_filters_host);
        Logger.show("CountryStationsWithFiltersActivity");

        adContainer = findViewById(R.id.ad_view);
        mCommentFloating_btn = findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
        initAds();
    }

    /**
     * The banner shows only for users who are not ad-free up to today and when the config enables
     * station banners. Any exception, such as a missing config or ad model, leaves the screen
     * without ads.
     */
    private void initAds() {
        try {
            adView = AppApplication.getInstance().showBanner(this, adContainer,
                    AppApplication.getInstance().getConfigModel().getAdModel().isStationBanner());
        } catch (Exception ignored) {
        }
    }

    public CountryModel getCountryModel() {
        return countryModel;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adView is null when no banner was asked for.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                // Closes this screen directly instead of navigating up to a parent.
                finish();
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_chat_fab) {
            // This label marks the filtered station screen's button as the source of the chat
            // opening.
            AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_CountryStationsWithFilters");
            startActivity(new Intent(getApplicationContext(), RecentMessagesActivity.class));
        }
    }

}
