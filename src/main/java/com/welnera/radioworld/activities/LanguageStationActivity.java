/*
 * Shows the stations for one language inside a fragment declared in the layout. onCreate reads the
 * LanguageModel from the launching intent before setContentView, so anything the layout creates
 * can already read it through getLanguageModel. setupToolbar titles a given toolbar from that
 * model and turns on the up arrow, which onOptionsItemSelected turns into finish(). The floating
 * chat button sends an analytics event in onClick and opens RecentMessagesActivity.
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

import com.google.android.gms.ads.AdView;
import com.welnera.radioworld.R;
import com.welnera.radioworld.fragments.LanguageStationFragment;
import com.welnera.radioworld.models.language.LanguageModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;

public class LanguageStationActivity extends CastBaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for a Serializable LanguageModel; when it is absent the model stays null
     * and the toolbar falls back to the default title.
     */
    public static final String ACT_LANGUAGE_MODEL = "language_station_country_name";

    public static final String TAG = "LanguageStationActivity";
    private LanguageStationFragment languageStationFragment;
    private LanguageModel mLanguageModel;
    private AdView adView;
    private FrameLayout adContainer;
    private FloatingActionButton mCommentFloating_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLanguageModel = (LanguageModel) getIntent().getSerializableExtra(ACT_LANGUAGE_MODEL);

        setContentView(R.layout.activity_language_station);

        Logger.show(LanguageStationActivity.TAG);

        adContainer = (FrameLayout) findViewById(R.id.ad_view);

        // The fragment comes from the layout, so it is found by id rather than added, and this
        // lookup only works after setContentView.
        languageStationFragment = (LanguageStationFragment) getSupportFragmentManager().findFragmentById(R.id.frag_language_stations);

        mCommentFloating_btn = (FloatingActionButton) findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
    }

    public LanguageModel getLanguageModel() {
        return this.mLanguageModel;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because the banner view may never have been created.
        if (adView != null) {
            adView.destroy();
        }
    }

    public void setupToolbar(Toolbar toolbar) {
        // The default title is used both when no model arrived and when its name is empty;
        // TextUtils.isEmpty also treats a null name as empty.
        if (mLanguageModel != null) {
            if (!TextUtils.isEmpty(mLanguageModel.getLanguageName())) {
                toolbar.setTitle(mLanguageModel.getLanguageName());
            } else {
                toolbar.setTitle(R.string.station_toolbar_default_title);
            }
        } else {
            toolbar.setTitle(R.string.station_toolbar_default_title);
        }

        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, since getSupportActionBar returns the toolbar just
        // installed; the resulting up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The up arrow finishes this activity directly instead of navigating to a parent; the
            // super call still runs and its result is returned.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_chat_fab) {
            AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_GenreStation");
            Intent intent = new Intent(getApplicationContext(), RecentMessagesActivity.class);
            startActivity(intent);
        }

    }
}
