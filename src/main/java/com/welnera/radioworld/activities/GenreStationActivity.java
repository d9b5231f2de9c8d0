package com.welnera.radioworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.welnera.radioworld.R;
import com.welnera.radioworld.fragments.GenreStationFragment;
import com.welnera.radioworld.models.GenreModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;

/**
 * Shows stations for one genre; the genre comes from the launching intent and is exposed through
 * getGenreModel(). GenreFragment puts the first stations into ApiDataHelper before starting it.
 */
public class GenreStationActivity extends CastBaseActivity implements View.OnClickListener {
    public static final String ACT_GENRE_MODEL = "genre_station_country_name";

    public static final String TAG = "GenreStationActivity";
    private GenreStationFragment genreStationFragment;
    private GenreModel mGenreModel;
    private FloatingActionButton mCommentFloating_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView so the model is already set while the layout's fragment is
        // created. It is null when the extra is absent.
        mGenreModel = (GenreModel) getIntent().getSerializableExtra(ACT_GENRE_MODEL);

        setContentView(R.layout.activity_genre_station_host);

        Logger.show(GenreStationActivity.TAG);

        genreStationFragment = (GenreStationFragment) getSupportFragmentManager().findFragmentById(R.id.screens_frag_genre_stations);

        mCommentFloating_btn = (FloatingActionButton) findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
    }

    public GenreModel getGenreModel() {
        return this.mGenreModel;
    }

    /**
     * The genre title is the title when it is non-empty. A null model or empty name falls back
     * to the default title.
     */
    public void setupToolbar(Toolbar toolbar) {
        if (mGenreModel != null) {
            if (!TextUtils.isEmpty(mGenreModel.getGenreTitle())) {
                toolbar.setTitle(mGenreModel.getGenreTitle());
            } else {
                toolbar.setTitle(R.string.station_toolbar_default_title);
            }
        } else {
            toolbar.setTitle(R.string.station_toolbar_default_title);
        }

        setSupportActionBar(toolbar);
        // Not null here, because setSupportActionBar was called just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Up closes this screen instead of going to a declared parent.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Only the chat button is registered with this listener.
        if (view.getId() == R.id.id_chat_fab) {
            AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_GenreStation");
            Intent intent = new Intent(getApplicationContext(), RecentMessagesActivity.class);
            startActivity(intent);
        }

    }
}
