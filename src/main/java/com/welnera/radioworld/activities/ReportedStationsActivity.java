/*
 * Lists the stations that the user has reported, read once from the local database, and returns
 * the one the user picks to the calling screen. onCreate loads the list and then builds the
 * RecyclerView around it, switching to an empty-state message when there are no stations. Tapping
 * a row sets an OK result carrying the station's id and name and finishes; the close button
 * finishes without setting a result.
 */
package com.welnera.radioworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnera.radioworld.R;
import com.welnera.radioworld.adapters.ReportedStationsAdapter;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ReportedStationsActivity extends AppCompatActivity implements ReportedStationsAdapter.ItemClickedListener {


    // Helper List
    private List<StationModel> mStationsList;

    private RecyclerView mStationsList_rv;
    private DataSource dataSource;
    private ReportedStationsAdapter mAdapter;
    private TextView mEmptyList_tv;
    private ImageButton mClose_ib;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the screen opens without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reported_stations);

        // The field is always null in a fresh onCreate, so the list is read each time; the
        // database is closed before initView, which depends on mStationsList being set here.
        if (dataSource == null) {
            dataSource = new DataSource(this);
            dataSource.open();
            mStationsList = new ArrayList<>();
            mStationsList.addAll(dataSource.getReportedStationsList());
            dataSource.close();
        }
        initView();
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onRecentSearchedItemClicked(View view, int position) {
        // -1 equals RecyclerView.NO_POSITION, meaning the tapped row no longer has a position, so
        // the click is ignored.
        if (position == -1) {
            return;
        }
        String stationId = mStationsList.get(position).getStationId();
        String stationName = mStationsList.get(position).getStationName();

        Intent intent = new Intent();
        // The caller reads the picked station from these "st_id" and "st_name" extras.
        intent.putExtra("st_id", stationId);
        intent.putExtra("st_name", stationName);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void initView() {
        mClose_ib = (ImageButton) findViewById(R.id.close_ib);
        mStationsList_rv = (RecyclerView) findViewById(R.id.id_failed_stations_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mStationsList_rv.addItemDecoration(new SimpleDividerItemDecoration(this));
        mStationsList_rv.setLayoutManager(layoutManager);
        // The adapter shares this same list instance, so what it shows matches the positions used
        // in onRecentSearchedItemClicked.
        mAdapter = new ReportedStationsAdapter(this, mStationsList);
        mStationsList_rv.setAdapter(mAdapter);
        mAdapter.setClickListener(this);
        mEmptyList_tv = (TextView) findViewById(R.id.empty_list_txt);
        //check whether the list is empty or not
        if (mStationsList.size() > 0) {
            mEmptyList_tv.setVisibility(View.GONE);
            mStationsList_rv.setVisibility(View.VISIBLE);
        } else {
            mEmptyList_tv.setVisibility(View.VISIBLE);
            mStationsList_rv.setVisibility(View.GONE);
        }

        mClose_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set on this path, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
    }
}
