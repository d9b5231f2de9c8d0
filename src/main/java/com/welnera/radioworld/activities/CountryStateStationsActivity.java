/*
 * Shows the stations of one state, read from the intent as a StateModel, in a
 * CountryStateStationFragment declared in the layout. The state and a toolbar setup method are
 * public for other code to use. The chat button logs an analytics event and then opens the recent
 * messages screen.
 */
package com.welnera.radioworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.welnera.radioworld.R;
import com.welnera.radioworld.fragments.CountryStateStationFragment;
import com.welnera.radioworld.models.StateModel;
import com.welnera.radioworld.utils.AnalyticsHelper;

public class CountryStateStationsActivity extends CastBaseActivity implements View.OnClickListener {
    public static final String ACT_STATE_MODEL="state_country_name";
    public static final String ACT_COUNTRY_STATION_COUNT ="station_count_country";
    public static final String TAG="StationsActivity";

    private StateModel stateModel;
    private CountryStateStationFragment stationFragment;


    private FloatingActionButton mCommentFloating_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null when the extra is absent; setupToolbar then falls back to the generic state
        // header.
        stateModel =(StateModel) getIntent().getSerializableExtra(ACT_STATE_MODEL);

            setContentView(R.layout.activity_country_state_station);
        // The fragment is found by its layout id after setContentView, so the layout must declare
        // it with that id and type.
        stationFragment=(CountryStateStationFragment) getSupportFragmentManager().findFragmentById(R.id.frag_country_state_stations);

        mCommentFloating_btn = (FloatingActionButton) findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(CountryStateStationsActivity.this);

    }

    /**
     * Returns the StateModel from the intent, which may be null.
     */
    public StateModel getCountryModel() {return stateModel;}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toolbar must not be null here. A named state is titled with its country, so a state
     * "Ohio" in "US" gives "Ohio (US)". If building that text throws, the name alone is used, and
     * a missing or empty name gets the generic state header.
     */
    public void setupToolbar(Toolbar toolbar){
       if(stateModel!=null){
            if(!TextUtils.isEmpty(stateModel.getStateName())){
                try{
                    toolbar.setTitle(stateModel.getStateName()+" ("+stateModel.getStateCountry()+")");
                }catch (Exception e){
                    toolbar.setTitle((stateModel.getStateName()));
                }
            }
           else{
                toolbar.setTitle(R.string.country_state_station_list_header_state);
            }
        }
       else{
            toolbar.setTitle(R.string.country_state_station_list_header_state);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_chat_fab:
                // The event label records that chat was opened from this screen's floating button.
                AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_CountryStateStation");
                startActivity(new Intent(getApplicationContext(), RecentMessagesActivity.class));
                break;
            default:
        }
    }
}
