/*
 * Shows one genre's stations for a screen opened from a notification. onCreate reads the
 * GenreModel from the intent, asks for a banner ad and finds the NotificationGenreStationFragment
 * declared in the layout. getGenreModel and setupToolbar expose that model and title a toolbar
 * from it. The back key and the up arrow both go through onBackPressed, which opens
 * PlayerActivityDrawer when the intent carries the genre extra instead of going back. The floating
 * chat button sends an analytics event and opens RecentMessagesActivity.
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
import com.welnera.radioworld.fragments.NotificationGenreStationFragment;
import com.welnera.radioworld.models.GenreModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;

public class NotificationGenreStationActivity extends CastBaseActivity implements View.OnClickListener {
    /**
     * The same key is what isOpenedFromOtherSounrces checks, so supplying a genre also changes
     * what back does.
     */
    public static final String ACT_NOTIFICATION_GENRE_MODEL = "notify_genre_station_country_name";

    public static final String TAG = "NotificationGenreStationActivity";
    private NotificationGenreStationFragment genreStationFragment;
    private GenreModel genreModel;
    private AdView adView;
    private FrameLayout adContainer;
    private FloatingActionButton mCommentFloating_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genreModel = (GenreModel) getIntent().getSerializableExtra(ACT_NOTIFICATION_GENRE_MODEL);

        setContentView(R.layout.activity_notification_genre_station);

        Logger.show(NotificationGenreStationActivity.TAG);

        adContainer = (FrameLayout) findViewById(R.id.ad_view);
        // Failures inside are swallowed, so the screen still opens without an ad.
        initAds();

        genreStationFragment = (NotificationGenreStationFragment) getSupportFragmentManager().findFragmentById(R.id.frag_notification_genre_stations);

        mCommentFloating_btn = (FloatingActionButton) findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
    }

    private void initAds() {
        try {
            // No banner is shown for users who are ad-free up to today or when station banners are
            // switched off in config; a missing config throws, is ignored, and no ad is shown.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isStationBanner()) {
                showAds();
            }
        } catch (Exception e) {

        }

    }

    public GenreModel getGenreModel() {
        return this.genreModel;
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
            adView = new AdView(NotificationGenreStationActivity.this);
            // The banner view is put into the container only after an ad loads, replacing its
            // contents; if loading fails, the container stays as it was.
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
            // When the consent type is 1, the request carries the non-personalised extras bundle;
            // any other value sends a default request.
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getApplicationContext()) == 1) {
                builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getApplicationContext()));
            }
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        } catch (Exception e) {

        }
    }

    public void setupToolbar(Toolbar toolbar) {
        // The default title is used when no model arrived or when its genre title is null or
        // empty.
        if (genreModel != null) {
            if (!TextUtils.isEmpty(genreModel.getGenreTitle())) {
                toolbar.setTitle(genreModel.getGenreTitle());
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
            // Up goes through onBackPressed so both back paths behave the same.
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
            // When the intent has the genre extra, the player screen is started and this activity
            // finishes after its transition instead of returning to the launcher.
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
        // True exactly when the intent has ACT_NOTIFICATION_GENRE_MODEL; since onCreate reads the
        // model from that extra, any launch that supplies a genre takes the player path on back.
        if (getIntent() == null) {
            return false;
        } else {
            boolean isOpenedFrom_NotificationGenre = getIntent().hasExtra(ACT_NOTIFICATION_GENRE_MODEL);
            if (isOpenedFrom_NotificationGenre) {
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
            AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_NotificationGenreStation");

            Intent intent = new Intent(getApplicationContext(), RecentMessagesActivity.class);
            startActivity(intent);
        }

    }
}
