/*
 * Hosts the all-states layout for the country passed in the intent, exposing that CountryModel and
 * a toolbar setup method for other code to use. A banner ad is set up through a Handler message
 * queued in onCreate, so the ad work runs after onCreate returns. The ad is skipped for ad-free
 * users or when the configured main-banner flag is off. The chat button opens the recent messages
 * screen.
 */
package com.welnera.radioworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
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

public class AllStatesActivity extends CastBaseActivity implements View.OnClickListener{

    /**
     * Extra key for the Serializable CountryModel; the model stays null when the extra is absent,
     * and setupToolbar handles that case.
     */
    public static final String ACT_COUNTRY_MODEL="station_country_name";
    private CountryModel countryModel;

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Created on the main thread while the activity is constructed, so its messages are handled on
     * the main looper after the current callback, here onCreate, finishes.
     */
    private Handler initializeAds=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            initAds();
            return false;
        }
    });

    private FloatingActionButton mCommentFloating_btn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        countryModel=(CountryModel) getIntent().getSerializableExtra(ACT_COUNTRY_MODEL);
        setContentView(R.layout.activity_all_states);

        mCommentFloating_btn = (FloatingActionButton) findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(AllStatesActivity.this);
        initializeAds.sendEmptyMessage(0);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
            }
        }catch (Exception ignored){

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner if one was created; adView stays null when ads were skipped.
        if(adView!=null) adView.destroy();
    }

    private void initAds() {
        try {
            // Any failure while reading the app config, such as a missing ad model, is swallowed
            // and no ad is shown.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) return;
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                showAds();
            }
        }catch (Exception ignored){

        }

    }

    private void showAds() {
        try {
            adContainer = findViewById(R.id.ad_view);
            adView = new AdView(AllStatesActivity.this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The banner is put into the container only once an ad has loaded, replacing
                    // whatever the container held.
                    adContainer.removeAllViews();
                    adContainer.addView(adView);

                }
            });
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.key_banner_ads_station));

            AdRequest.Builder adRequestBuilder=new AdRequest.Builder();
            // When the consent helper returns 1, the non-personalised extras bundle is attached to
            // the request; otherwise the request goes out without it.
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getApplicationContext()) ==1 ){
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getApplicationContext()));
            }

            adView.loadAd(adRequestBuilder.build());

        } catch (Exception ignored) {
        }

    }


    public CountryModel getCountryModel() {
        return countryModel;
    }


    /**
     * Title precedence is state, then city, then province. A model with none of these flags leaves
     * the toolbar title as it was, and a null model gets the states title. A null toolbar leaves
     * the action bar unset.
     */
    public void setupToolbar(Toolbar toolbar){
        if(toolbar!=null){
            if(countryModel!=null){
                if(countryModel.isStateApiFlag()){
                    toolbar.setTitle(R.string.id_all_states_txt);
                }
                else if(countryModel.isCityApiFlag()){
                    toolbar.setTitle(R.string.id_all_cities_txt);
                }
                else if (countryModel.isProvinceApiFlag()){
                    toolbar.setTitle(R.string.id_all_province_txt);
                }

            }
            else{
                toolbar.setTitle(R.string.id_all_states_txt);
            }
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Logs the chat-open event with this screen's source label before opening
            // RecentMessagesActivity.
            case R.id.id_chat_fab:
                AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_AllState");
                startActivity(new Intent(getApplicationContext(), RecentMessagesActivity.class));
                break;
            default:
        }

    }
}
