package com.welnera.radioworld.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.welnera.radioworld.R;
import com.welnera.radioworld.fragments.FeedbackFragment;
import com.welnera.radioworld.utils.Logger;

/**
 * Hosts FeedbackFragment. The extras choose the subject (0 problem with app, 1 new feature,
 * 2 station not working, 3 rating, 4 feedback) and name the station a report is about.
 */
public class FeedbackActivity extends BaseActivity {
    public static final String TAG = "FeedbackActivity";
    public static final String KEY_SELECTED_POSITION = "feedback_selected_position";
    public static final String KEY_STATION_ID = "feedback_station_id";
    public static final String KEY_STATION_NAME = "feedback_station_name";

    private FeedbackFragment feedbackFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screens_feedback);
        Logger.show(TAG);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screens_title_feedback);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment comes from the layout, so its views exist here. The station must be set
        // before the subject, which reads the station name for a "not working" report.
        feedbackFragment = (FeedbackFragment) getSupportFragmentManager().findFragmentById(R.id.screens_frag_feedback);
        String stationId = getIntent().getStringExtra(KEY_STATION_ID);
        String stationName = getIntent().getStringExtra(KEY_STATION_NAME);
        if (stationId != null) {
            feedbackFragment.setStationID(stationId.trim());
        }
        if (stationName != null) {
            feedbackFragment.setStationName(stationName.trim());
        }
        feedbackFragment.setSubject(getIntent().getIntExtra(KEY_SELECTED_POSITION, 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
