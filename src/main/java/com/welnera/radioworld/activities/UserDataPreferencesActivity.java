/*
 * Shows the user's saved country, genre and language preferences as removable chips, and closes
 * the task's activities when playback stops. initViews loads each category's list from
 * ApiDataHelper by its key and passes it to a builder. That builder either fills a FlowLayout with
 * one chip per entry or shows the category's empty message. Each chip's remove button deletes its
 * entry through ApiDataHelper with the same key and the entry's code, removes the chip, and uses
 * the returned value to choose between the layout and the empty message. Playback updates reach
 * onPlaybackStateUpdate once onResume registers this activity.
 */
package com.welnera.radioworld.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnera.radioworld.R;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnMediaUpdate;
import com.welnera.radioworld.models.UserPreferences.UserPreferencesData;
import com.welnera.radioworld.ui.FlowLayout;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataPreferencesActivity extends MediaBaseActivity implements OnMediaUpdate {

    /**
     * Each key is used both to load a category in initViews and to delete from it in the remove
     * listeners, so each category reads and deletes under the same name.
     */
    private static String PREFERENCE_COUNTRIES = "Countries";
    private static String PREFERENCE_GENRE = "Genre";
    private static String PREFERENCE_LANGUAGE = "Language";

    /**
     * One chip layout and one empty-message view per category. The builders and remove listeners
     * switch visibility between the two views of each pair.
     */
    private FlowLayout mCountries_fl, mGenre_fl, mLanguages_fl;
    private TextView mCountriesEmpty_tv, mGenreEmpty_tv, mLanguage_tv;

    /**
     * The lists as loaded in initViews, which may be null or empty. Removing a chip does not
     * change these lists.
     */
    private List<JSONObject> mCountriesData;
    private List<JSONObject> mGenreData;
    private List<JSONObject> mLanguageData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data_preferences);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity for player updates each time it comes back to the foreground.
        setPlayerUpdateListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as Back before the default handling runs.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onPlaybackStateUpdate(PlaybackStateCompat state) {
        Logger.show("ST_TEST: onPlaybackStateUpdate UserDataPreferencesActivity " + state);
        // Updates are ignored while the activity is finishing, when the state is null, and in
        // STATE_NONE.
        if (isFinishing()) return;
        if (state == null) {
            return;
        }

        if (state.getState() == PlaybackStateCompat.STATE_NONE) {
            return;
        }

        Logger.show("FP: " + state.toString());

        switch (state.getState()) {
            // Playing, skipping, paused and error states need no change on this screen.
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_PAUSED:
                break;

            case PlaybackStateCompat.STATE_ERROR:
                break;

            case PlaybackStateCompat.STATE_STOPPED:
                // Stopped playback finishes this activity and the activities below it in the task
                // that share its affinity.
                ActivityCompat.finishAffinity(this);
                break;
        }

    }

    /**
     * Metadata changes need no handling here; the method is required by OnMediaUpdate.
     */
    @Override
    public void onMetadataUpdate(MediaMetadataCompat metadata) {

    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.user_data_pref_toolbar_title));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        // A white arrow to match the white title text.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCountries_fl = findViewById(R.id.id_countries_preferences);
        mGenre_fl = findViewById(R.id.id_genre_preferences);
        mLanguages_fl = findViewById(R.id.id_language_preferences);
        mCountriesEmpty_tv = findViewById(R.id.id_empty_countries_preferences_tv);
        mGenreEmpty_tv = findViewById(R.id.id_empty_genre_preferences_tv);
        mLanguage_tv = findViewById(R.id.id_empty_language_preferences_tv);

        // All three categories are fetched with getCountryPreferencesList; only the key differs.
        mCountriesData = ApiDataHelper.getInstance().getCountryPreferencesList(PREFERENCE_COUNTRIES);
        setPreferenceCountries();
        mGenreData = ApiDataHelper.getInstance().getCountryPreferencesList(PREFERENCE_GENRE);
        setPreferenceGenre();
        mLanguageData = ApiDataHelper.getInstance().getCountryPreferencesList(PREFERENCE_LANGUAGE);
        setPreferenceLanguage();

    }

    /**
     * Appends chips without clearing the layout first, so it must run once per layout, as
     * initViews does.
     */
    private void setPreferenceCountries() {
        // A null list and an empty list both go to the empty message in the else branch.
        if ((mCountriesData != null) && (mCountriesData.size() > 0)) {
            mCountries_fl.setVisibility(View.VISIBLE);
            for (int i = 0; i < mCountriesData.size(); i++) {
                // Inflated without a parent and added to the FlowLayout after its fields are
                // filled, so chips appear in list order.
                final View rootView = getLayoutInflater().inflate(R.layout.layout_preference_list_item, null);
                final TextView countryTv = rootView.findViewById(R.id.chip_name_tv);
                final ImageView countryIv = rootView.findViewById(R.id.chip_icon_iv);
                final ImageButton countryDe = rootView.findViewById(R.id.chip_remove_ib);
                final JSONObject data = mCountriesData.get(i);
                // Wraps the raw JSON. Its getters throw JSONException, which is caught separately
                // for each chip below.
                final UserPreferencesData preferences = new UserPreferencesData(data);
                try {
                    countryTv.setText(preferences.getName());
                    // An empty icon shows the default flag directly. Otherwise ImageHelper loads
                    // the icon with the same flag as its placeholder.
                    if (TextUtils.isEmpty(preferences.getIcon())) {
                        countryIv.setImageResource(R.drawable.ic_flag_default);
                    } else {
                        ImageHelper.getInstance().displayImage(preferences.getIcon(), R.drawable.ic_flag_default, countryIv);
                    }
                    // The chip and its remove button carry the chip's position i in the loaded
                    // list. Positions are not renumbered after a removal.
                    countryDe.setTag(i);
                    rootView.setTag(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCountries_fl.addView(rootView);
                // The listener captures this chip's view and its preferences object, so each
                // button deletes and removes only its own entry.
                countryDe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (Integer) v.getTag();
                        int returnValue;
                        String code = "";
                        try {
                            // The code is read when the button is clicked, not while the chip is
                            // built.
                            code = preferences.getCode();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The chip is removed from the layout whatever this call returns.
                        returnValue = ApiDataHelper.getInstance().deleteUserRecentAccessData(PREFERENCE_COUNTRIES, code);
                        mCountries_fl.removeView(rootView);
                        // A result of 0 hides the layout and shows the empty message; any other
                        // value keeps the chips visible.
                        if (returnValue == 0) {
                            mCountries_fl.setVisibility(View.GONE);
                            mCountriesEmpty_tv.setVisibility(View.VISIBLE);
                        } else {
                            mCountriesEmpty_tv.setVisibility(View.GONE);
                            mCountries_fl.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } else {
            // This branch also runs when the list is null.
            mCountriesEmpty_tv.setVisibility(View.VISIBLE);
            mCountries_fl.setVisibility(View.GONE);
        }
    }

    /**
     * Builds genre chips in the same steps as setPreferenceCountries, using the genre list,
     * layout, empty message and key.
     */
    private void setPreferenceGenre() {
        if ((mGenreData != null) && (mGenreData.size() > 0)) {
            mGenre_fl.setVisibility(View.VISIBLE);
            for (int i = 0; i < mGenreData.size(); i++) {
                final View rootView = getLayoutInflater().inflate(R.layout.layout_preference_list_item, null);
                final TextView genreTv = rootView.findViewById(R.id.chip_name_tv);
                final ImageView genreIv = rootView.findViewById(R.id.chip_icon_iv);
                final ImageButton genreDe = rootView.findViewById(R.id.chip_remove_ib);
                final JSONObject data = mGenreData.get(i);
                final UserPreferencesData preferences = new UserPreferencesData(data);
                try {
                    genreTv.setText(preferences.getName());
                    if (TextUtils.isEmpty(preferences.getIcon())) {
                        // Genre chips without an icon use the same default flag drawable as
                        // countries.
                        genreIv.setImageResource(R.drawable.ic_flag_default);
                    } else {
                        ImageHelper.getInstance().displayImage(preferences.getIcon(), R.drawable.ic_flag_default, genreIv);
                    }
                    genreDe.setTag(i);
                    rootView.setTag(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mGenre_fl.addView(rootView);
                genreDe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int returnValue;
                        String code = "";
                        try {
                            code = preferences.getCode();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Deletes this entry's code under the genre key; the chip is removed
                        // whatever the result.
                        returnValue = ApiDataHelper.getInstance().deleteUserRecentAccessData(PREFERENCE_GENRE, code);
                        mGenre_fl.removeView(rootView);
                        // A result of 0 shows the genre empty message; any other value keeps the
                        // genre chips visible.
                        if (returnValue == 0) {
                            mGenre_fl.setVisibility(View.GONE);
                            mGenreEmpty_tv.setVisibility(View.VISIBLE);
                        } else {
                            mGenreEmpty_tv.setVisibility(View.GONE);
                            mGenre_fl.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } else {
            // Reached for a null or empty genre list.
            mGenreEmpty_tv.setVisibility(View.VISIBLE);
            mGenre_fl.setVisibility(View.GONE);
        }
    }

    /**
     * Builds language chips in the same steps as setPreferenceCountries, using the language list,
     * layout, empty message and key.
     */
    private void setPreferenceLanguage() {
        if ((mLanguageData != null) && (mLanguageData.size() > 0)) {
            mLanguages_fl.setVisibility(View.VISIBLE);
            for (int i = 0; i < mLanguageData.size(); i++) {
                final View rootView = getLayoutInflater().inflate(R.layout.layout_preference_list_item, null);
                final TextView langTv = rootView.findViewById(R.id.chip_name_tv);
                final ImageView langIv = rootView.findViewById(R.id.chip_icon_iv);
                final ImageButton langDe = rootView.findViewById(R.id.chip_remove_ib);
                final JSONObject data = mLanguageData.get(i);
                final UserPreferencesData preferences = new UserPreferencesData(data);
                try {
                    langTv.setText(preferences.getName());
                    if (TextUtils.isEmpty(preferences.getIcon())) {
                        // Language chips without an icon also use the default flag drawable.
                        langIv.setImageResource(R.drawable.ic_flag_default);
                    } else {
                        ImageHelper.getInstance().displayImage(preferences.getIcon(), R.drawable.ic_flag_default, langIv);
                    }
                    langDe.setTag(i);
                    rootView.setTag(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mLanguages_fl.addView(rootView);
                langDe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int returnValue;
                        String code = "";
                        try {
                            code = preferences.getCode();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Deletes this entry's code under the language key; the chip is removed
                        // whatever the result.
                        returnValue = ApiDataHelper.getInstance().deleteUserRecentAccessData(PREFERENCE_LANGUAGE, code);
                        mLanguages_fl.removeView(rootView);
                        // A result of 0 shows the language empty message; any other value keeps
                        // the language chips visible.
                        if (returnValue == 0) {
                            mLanguages_fl.setVisibility(View.GONE);
                            mLanguage_tv.setVisibility(View.VISIBLE);
                        } else {
                            mLanguage_tv.setVisibility(View.GONE);
                            mLanguages_fl.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } else {
            // Reached for a null or empty language list.
            mLanguage_tv.setVisibility(View.VISIBLE);
            mLanguages_fl.setVisibility(View.GONE);
        }
    }
}
