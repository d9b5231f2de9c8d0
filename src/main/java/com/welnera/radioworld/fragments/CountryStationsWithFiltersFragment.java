/*
 * Shows one country's radio stations as a vertical list under a horizontal row of filter chips,
 * with a search box, a sort dialog, an options menu and native and interstitial ads. The chips are
 * built once in onCreate: a popular chip at index 0, up to ten filters from ApiDataHelper, and an
 * optional chip that opens the full region list. Tapping a region chip starts a region-specific
 * loader whose callback stores the result in ApiDataHelper, moves the chip selection and refills
 * the station lists. Two lists are kept: mStationDataList backs the adapter and is edited in place
 * by search animations, while mStationTempList holds the full current set that searches and resets
 * read from. Short-lived threads post delayed messages to Handlers created with the fragment, and
 * those Handlers attach adapters and swap lists once the views exist.
 */
package com.welnera.radioworld.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.crashlytics.android.Crashlytics;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.ActivityAppSearch;
import com.welnera.radioworld.activities.AlarmActivity;
import com.welnera.radioworld.activities.AllStatesActivity;
import com.welnera.radioworld.activities.CountryStationsWithFiltersActivity;
import com.welnera.radioworld.activities.FeedbackActivity;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SettingsActivity;
import com.welnera.radioworld.activities.SleepTimerActivity;
import com.welnera.radioworld.activities.SuggestUpdateActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.activities.ViewAlarmActivity;
import com.welnera.radioworld.asynctask.GetCountryCityStationList;
import com.welnera.radioworld.asynctask.GetCountryProvinceStationList;
import com.welnera.radioworld.asynctask.GetCountryStateStationList;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnCountryStationListCallback;
import com.welnera.radioworld.interfaces.OnFilterClickListener;
import com.welnera.radioworld.interfaces.OnItemClickListener;
import com.welnera.radioworld.models.AlarmModel;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.models.FilterTypeSpecialModel;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.StateModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CountryStationsWithFiltersFragment extends Fragment implements View.OnClickListener, TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Pixel gap between the search box text and its compound icons; it is reapplied after every
     * icon swap because the icons are replaced together with the padding.
     */
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;
    /**
     * Request code sent with the speech recognizer intent and matched again in onActivityResult to
     * pick out that result.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    private Toolbar mToolbar;
    private RecyclerView filterRecycler;
    private RecyclerView stationRecycler;
    private EditText searchEditText;
    private StationFilterAdapter stationFilterAdapter;
    private StationsAdapter stationsAdapter;
    /**
     * Chip data for the filter row: a mix of FilterTypeSpecialModel and StateModel entries, with
     * the popular chip at index 0. The selected flag lives on these objects, not in the adapter.
     */
    private List<Object> mStationFilterList;
    /**
     * Rows the station adapter shows right now. Search edits it in place, and it may start with a
     * NativeAdTempModel ad placeholder at index 0.
     */
    private List<Object> mStationDataList;
    /**
     * Unfiltered copy of the current station set. Searches filter from it, so clearing the query
     * brings every row back even after mStationDataList has shrunk.
     */
    private List<Object> mStationTempList;
    private MenuItem searchMenuItem;
    /**
     * Index into the sort_dialog_items_stations array; 0 is the list in API order. It is reset to
     * 0 each time the lists are reloaded from a new source.
     */
    private int currentSortType = 0;
    private DataSource dataSource;

    /**
     * One progress dialog shared by the three region loaders; each loader's onStart builds a new
     * one and assigns it here, and the completion and cancel callbacks close it.
     */
    private ProgressDialog stateStationPD;
    /**
     * Taken from the hosting activity in onCreate. Its state, city and province flags decide both
     * the label of the all-regions chip and which loader a region chip starts.
     */
    private CountryModel countryModel;
    private GetCountryStateStationList stateStationList;
    private GetCountryCityStationList mCityStationList;
    private GetCountryProvinceStationList mProvinceStationList;

    /**
     * Index into getCompoundDrawables(), which returns the left, top, right and bottom icons in
     * that order, so 2 is the right-hand icon (microphone or close cross).
     */
    private final int DRAWABLE_RIGHT = 2;
    /**
     * True while the right icon shows the close cross. A tap on that icon then clears the text;
     * when false the same tap starts voice search.
     */
    private boolean isCloseButtonActivated = false;

    /**
     * Index of the chip that is selected now. It starts at 0, which matches the popular chip that
     * is created already selected.
     */
    private int lastSelectedPosition = 0;
    /**
     * Index of a region chip whose stations are still loading, or -1 when nothing is pending. It
     * becomes lastSelectedPosition only when the load returns stations.
     */
    private int currentTempSelectedPosition = -1;

    /**
     * Built and loaded by loadAd only when the config's ad tag starts with the interstitial
     * prefix.
     */
    private InterstitialAd interstitialAd;
    private boolean mIsSearching = false;
    /**
     * Starts true so the first onStart requests a native ad; initAdView explains how it flips.
     */
    private boolean isAfterOnStop = true;
    private AdLoader adLoader;
    /**
     * The single native ad view reused by the ad row. It and the loader are dropped in
     * onDestroyView so they are rebuilt for the next view.
     */
    private UnifiedNativeAdView adView;

    /**
     * Sorts stations by name ignoring case by upper-casing both names, so "abc" and "Abd" compare
     * as "ABC" and "ABD" and "abc" comes first. Pairs that are not both stations, or a name that
     * throws, give 1.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        @Override
        public int compare(Object item1, Object item2) {
            try {
                if (item1 instanceof StationModel
                        && item2 instanceof StationModel) {

                    StationModel station1 = (StationModel) item1;
                    StationModel station2 = (StationModel) item2;
                    return station1.getStationName().toUpperCase().compareTo(
                            station2.getStationName().toUpperCase());
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            return 1;
        }
    };

    /**
     * Same upper-cased name comparison as aToZSort with the operands swapped, so "Abd" comes
     * before "abc".
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        @Override
        public int compare(Object item1, Object item2) {
            try {
                if (item1 instanceof StationModel
                        && item2 instanceof StationModel) {

                    StationModel station1 = (StationModel) item1;
                    StationModel station2 = (StationModel) item2;
                    return station2.getStationName().toUpperCase().compareTo(
                            station1.getStationName().toUpperCase());
                }
            } catch (Exception e) {

                Crashlytics.logException(e);
            }

            return 1;
        }
    };

    /**
     * Parses both bitrate strings as integers and puts the higher one first: for 128 and 64, 64 <
     * 128 returns -1 and 128 goes first. Equal rates give 0; a string that does not parse, such as
     * an empty one, lands in the catch and gives 1.
     */
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {
        @Override
        public int compare(Object item1, Object item2) {

            try {
                if (item1 instanceof StationModel
                        && item2 instanceof StationModel) {

                    StationModel station1 = (StationModel) item1;
                    StationModel station2 = (StationModel) item2;

                    if (Integer.parseInt(station1.getStationBitrate()) == Integer.parseInt(station2.getStationBitrate())) {
                        return 0;
                    }
                    if (Integer.parseInt(station2.getStationBitrate()) < Integer.parseInt(station1.getStationBitrate())) {
                        return -1;
                    }
                    return 1;
                }
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    /**
     * Ascending bitrate by subtraction: 64 - 128 = -64 puts the 64 kbps station first. Parse
     * failures and non-station pairs give 1.
     */
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {
        @Override
        public int compare(Object item1, Object item2) {

            try {
                if (item1 instanceof StationModel
                        && item2 instanceof StationModel) {

                    StationModel station1 = (StationModel) item1;
                    StationModel station2 = (StationModel) item2;

                    return Integer.parseInt(station1.getStationBitrate()) - Integer.parseInt(station2.getStationBitrate());
                }
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    /**
     * Sorts by genre ascending, ignoring case in the same upper-casing way as the name sort; a
     * missing genre throws and gives 1.
     */
    private static Comparator<Object> genreSort = new Comparator<Object>() {
        @Override
        public int compare(Object item1, Object item2) {
            try {
                if (item1 instanceof StationModel
                        && item2 instanceof StationModel) {

                    StationModel station1 = (StationModel) item1;
                    StationModel station2 = (StationModel) item2;
                    return station1.getStationGenre().toUpperCase().compareTo(
                            station2.getStationGenre().toUpperCase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    };

    public CountryStationsWithFiltersFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // Nothing is built while the fragment is not attached to an activity, since getString
            // and getActivity below need one.
            if (!isAdded()) return;

            // A retained instance keeps the lists and chip positions across configuration changes,
            // so the null checks below skip rebuilding them when the fragment survives.
            setRetainInstance(true);
            setHasOptionsMenu(true);

            // Both lists get their own copy of the same station-state data, so search removals on
            // the shown list do not touch the copy searches filter from.
            if (mStationDataList == null) {
                mStationDataList = new ArrayList<>();
                mStationDataList.addAll(ApiDataHelper.getInstance().getStationStateList());

                mStationTempList = new ArrayList<>();
                mStationTempList.addAll(ApiDataHelper.getInstance().getStationStateList());

                // Puts the ad placeholder at the top of both lists when ads apply, so it takes
                // part in searches and resets like any row.
                addNativeAdModel();
            }

            if (mStationFilterList == null) {

                mStationFilterList = new ArrayList<>();

                // Copies at most ten filters: the counter rises after each add and the loop stops
                // at 10, so a source of 25 filters gives chips 0 to 9 and a source of 4 gives all
                // four.
                int count = 0;
                for (Object object : ApiDataHelper.getInstance().getStationFiltersList()) {
                    mStationFilterList.add(object);
                    count++;
                    if (count == 10) {
                        break;
                    }
                }

                // The country must be known before the all-regions chip below, whose label depends
                // on its flags.
                if (countryModel == null) {
                    countryModel = ((CountryStationsWithFiltersActivity) getActivity()).getCountryModel();
                }

                // 1001: popular stations filter
                mStationFilterList.add(0, new FilterTypeSpecialModel(1001,
                        getString(R.string.id_popular_txt), true));

                // The label follows the first flag that is true, in the order state, city,
                // province; when no flag is set, or the country is missing, no all-regions chip is
                // added.
                if (countryModel != null) {

                    // 1002: opens the full list of states / cities / provinces
                    if (countryModel.isStateApiFlag()) {

                        mStationFilterList.add(new FilterTypeSpecialModel(1002,
                                getString(R.string.id_all_states_txt), false));

                    } else if (countryModel.isCityApiFlag()) {

                        mStationFilterList.add(new FilterTypeSpecialModel(1002,
                                getString(R.string.id_all_cities_txt), false));

                    } else if (countryModel.isProvinceApiFlag()) {

                        mStationFilterList.add(new FilterTypeSpecialModel(1002,
                                getString(R.string.id_all_province_txt), false));
                    }
                }
            }
        } catch (Exception e) {

            // Any failure while building the data leaves the screen unusable, so it is logged and
            // the user is sent to PlayerActivityDrawer while this activity finishes.
            Crashlytics.logException(e);
            startActivity(new Intent(getActivity(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflates the screen; the toolbar, both recyclers and the search box are kept in fields
        // because the handlers and callbacks use them later.
        View view = inflater.inflate(R.layout.fragment_station_with_states, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        filterRecycler = (RecyclerView) view.findViewById(R.id.id_st_wth_filters_bubble_recycler);
        stationRecycler = (RecyclerView) view.findViewById(R.id.id_st_wth_filters_station_recycler);
        searchEditText = (EditText) view.findViewById(R.id.id_st_wth_filters_search_edittext);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!isAdded()) return;

        // The toolbar title reads countryModel, which onCreate has already filled in.
        setupToolbar();
        // This fragment itself handles text changes, touches and focus on the search box: typing
        // filters, the right icon clears or starts voice search, and focus switches the icon.
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnTouchListener(this);
        searchEditText.setOnFocusChangeListener(this);
        // Initial state: magnifier on the left and microphone on the right, matching an empty box.
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
        searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);

        // The thread only posts delayed messages; each Handler runs its callback on the looper it
        // was created with. The filter row is attached after 30 ms and the station list after 70
        // ms, and typing before then is ignored by onTextChanged.
        new Thread(new Runnable() {
            @Override
            public void run() {

                assignFilterRecycler.sendEmptyMessageDelayed(1, 30);
                assignStationRecycler.sendEmptyMessageDelayed(1, 70);
            }
        }).start();

        //Create Instance of ad and load
        if (AppApplication.getInstance().isAdAvailable()) {
            // The interstitial is built only while the application says ads are available; any
            // failure while building it is dropped.
            try {
                loadAd();

            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Requests or reuses the native ad each time the screen starts.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the screen left view, so the next onStart may fetch a fresh native ad.
        isAfterOnStop = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ad view was inflated for the old view hierarchy; clearing both makes initAdView
        // inflate and build them again for the new one.
        adView = null;
        adLoader = null;
    }

    /**
     * Runs after the popular chip is tapped: reloads both lists from the station-state data, puts
     * the ad row back, resets the sort and reattaches the adapter. Creating the adapter and layout
     * manager only when missing lets it work even if the station recycler was never set up.
     */
    private Handler reAssignPopularList = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            try {

                // Both lists are null only if onCreate failed, in which case there is nothing to
                // reload.
                if (mStationDataList != null && mStationTempList != null) {
                    mStationDataList.clear();
                    mStationTempList.clear();

                    mStationDataList.addAll(ApiDataHelper.getInstance().getStationStateList());
                    mStationTempList.addAll(ApiDataHelper.getInstance().getStationStateList());

                    addNativeAdModel();

                    // The reload is in API order, so the sort dialog should preselect the unsorted
                    // option again.
                    currentSortType = 0;

                    if (stationsAdapter == null) {
                        stationsAdapter = new StationsAdapter();
                    }

                    if (stationRecycler.getLayoutManager() == null) {
                        stationRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    }

                    // setAdapter makes the recycler rebind every row, which is simpler than
                    // per-item notifications after a full reload.
                    stationRecycler.setAdapter(stationsAdapter);
                    stationRecycler.setVisibility(View.VISIBLE);
                    searchEditText.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    });

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Logger.show("COUNTRY_FRAG: onDestroy");
            // The chip objects are the instances taken from ApiDataHelper's filter list, so a
            // region chip's selected flag would otherwise stay set on them after this fragment
            // goes.
            Object object = mStationFilterList.get(lastSelectedPosition);
            if (object != null) {
                if (object instanceof StateModel) {
                    ((StateModel) object).setSelected(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_fragment_menu, menu);
        // The search item is looked up by id so it can be kept once the menu is built.
        searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_search:

                // Opens the app-wide search screen and passes the country's ISO code; if that
                // lookup throws, the screen opens without it.
                Intent intent = new Intent(getActivity(), ActivityAppSearch.class);

                try {
                    intent.putExtra("key_country_code",
                            ((CountryStationsWithFiltersActivity) getActivity()).getCountryModel().getCountryIsoCode());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                startActivity(intent);
                // Applies the search screen's own enter animations instead of the default
                // transition.
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
                break;

            case R.id.action_sort:

                showSortDialog();
                break;

            case R.id.action_sleep:

                startActivity(new Intent(getActivity(), SleepTimerActivity.class));
                break;

            case R.id.action_alarm:

                Logger.show("Alarm Clicked");

                // The DataSource is created once with the application context and opened only
                // around the single alarm read, so no connection stays open between taps.
                if (dataSource == null) {
                    dataSource = new DataSource(getActivity().getApplicationContext());
                }

                dataSource.open();
                AlarmModel fetchedAlarmModel = dataSource.getAlarm();
                dataSource.close();
                // With no saved alarm the alarm setup screen opens at once; with one,
                // openAlarmDialog lets the user view it or set a new one.
                if (fetchedAlarmModel == null) {
                    Logger.show("Alarm IF BLOCK");
                    startActivity(new Intent(getActivity(), AlarmActivity.class));

                } else {
                    Logger.show("Alarm ELSE BLOCK");
                    openAlarmDialog(fetchedAlarmModel);
                }
                break;

            case R.id.action_user_suggest_station:

                startActivity(new Intent(getActivity(), SuggestUpdateActivity.class));
                break;

            case R.id.action_settings:

                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                // These are the extra keys PreferenceActivity reads to open a single settings
                // fragment directly, without its header list.
                settingsIntent.putExtra(":android:show_fragment", SettingsActivity.SettingsFragment.class.getName());
                settingsIntent.putExtra(":android:no_headers", true);
                startActivity(settingsIntent);
                break;

            case R.id.action_write_feedback:

                try {
                    // The index of the chosen feedback entry is handed to openFeedbackForm, which
                    // forwards it to the form.
                    AlertDialog feedbackMenuDialog = new AlertDialog.Builder(getActivity())
                            .setItems(R.array.feedback_menu, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int selectedItemPosition) {

                                    openFeedbackForm(selectedItemPosition);
                                }

                            }).show();
                } catch (Exception e) {
                }

                break;

            case R.id.action_broadcaster_add_station:

                try {
                    // Opens the broadcaster page in a browser; if no app can handle the intent,
                    // the failure is dropped.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://station-portal.example/broadcaster-login"));

                    startActivity(webIntent);

                } catch (Exception e) {

                }
                break;

            case R.id.action_share_app:

                try {
                    AppApplication.getInstance().shareApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.action_exit:

                try {

                    // Exit stops playback through the media session's transport controls, then
                    // finishes this activity and every activity below it in the same task
                    // affinity.
                    if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        MediaControllerCompat.getMediaController(getActivity())
                                .getTransportControls().stop();

                        ActivityCompat.finishAffinity(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // Every item, handled or not, returns the base Fragment result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        // Ignores text until both the box and the station adapter exist, which covers the first 70
        // ms after onActivityCreated.
        if (searchEditText == null || stationsAdapter == null) return;

        // Any text, even a single space, shows the close cross on the right; an empty box shows
        // the microphone again. The icon state and isCloseButtonActivated are always changed
        // together so onTouch knows what a tap on the icon means.
        if (charSequence.length() > 0) {
            mIsSearching = true;
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp,
                    0, R.drawable.ic_close_grey600_18dp, 0);

            searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);

            isCloseButtonActivated = true;

        } else {

            mIsSearching = false;

            searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp,
                    0, R.drawable.ic_microphone_grey600_24dp, 0);

            searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);

            isCloseButtonActivated = false;
        }

        // Filters the shown rows against the whole query, then scrolls to the top so the first
        // match is visible.
        stationsAdapter.searchFor(charSequence.toString());
        stationRecycler.scrollToPosition(0);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        switch (view.getId()) {
            case R.id.id_st_wth_filters_search_edittext:

                try {

                    // Uses trimmed length: a focused blank box shows the microphone, any non-blank
                    // text shows the close cross whether focused or not, and everything else falls
                    // back to the microphone.
                    if (hasFocus && searchEditText.getText().toString().trim().length() == 0) {

                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp,
                                0, R.drawable.ic_microphone_grey600_24dp, 0);

                        searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                        isCloseButtonActivated = false;
                    } else if (searchEditText.getText().toString().trim().length() > 0) {

                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp,
                                0, R.drawable.ic_close_grey600_18dp, 0);

                        searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                        isCloseButtonActivated = true;
                    } else {

                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp,
                                0, R.drawable.ic_microphone_grey600_24dp, 0);

                        searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                        isCloseButtonActivated = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {


        // Only the finger lift is checked, so one tap triggers one action.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            // A tap counts as on the right icon when its raw X is at least the view's right edge
            // minus the icon width: with getRight() at 1000 and a 48-pixel icon, a tap at 960 hits
            // the icon and one at 900 does not.
            if (motionEvent.getRawX()
                    >= (searchEditText.getRight() - searchEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                // Close cross: clearing the text runs onTextChanged, which restores every row and
                // the microphone icon, and dropping focus hides the cursor.
                if (isCloseButtonActivated) {

                    searchEditText.setText("");
                    searchEditText.clearFocus();

                } else {

                    try {

                        // Asks the platform's speech recognizer for free-form text; the answer
                        // comes back in onActivityResult under SPEECH_REQUEST_CODE.
                        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                        startActivityForResult(speechIntent, SPEECH_REQUEST_CODE);

                    } catch (ActivityNotFoundException e) {

                        // No app on the device handles speech recognition, so the user is told and
                        // the error is logged.
                        Toast.makeText(getActivity(), R.string.id_speech_to_error_msg, Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(e);

                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        // Returns false so the EditText still handles the touch itself, placing the cursor and
        // showing the keyboard.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the voice search result is handled; other request codes are ignored.
        if (requestCode == SPEECH_REQUEST_CODE) {

            Activity activity = getActivity();

            if (resultCode == activity.RESULT_OK) {

                List<String> speechResults = data.getStringArrayListExtra
                        (RecognizerIntent.EXTRA_RESULTS);

                // Takes the first entry of the recognizer's result list, which holds its best
                // match.
                String speechQuery = speechResults.get(0);
                if (!TextUtils.isEmpty(speechQuery) && searchEditText != null) {
                    AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("STATION", speechQuery);
                    // Setting the text runs onTextChanged, so the spoken query filters the list
                    // just like typing; the selection puts the cursor after the last character.
                    searchEditText.setText(speechQuery);
                    searchEditText.setSelection(speechQuery.length());
                }
            }
        }
    }

    private void setupToolbar() {

        if (!isAdded()) return;

        try {
            // The country's name is the title when present; a missing country or an empty name
            // falls back to the default title string.
            if (countryModel != null) {

                if (!TextUtils.isEmpty(countryModel.getCountryName())) {
                    mToolbar.setTitle(countryModel.getCountryName());
                } else {
                    mToolbar.setTitle(R.string.station_toolbar_default_title);
                }
            } else {
                mToolbar.setTitle(R.string.station_toolbar_default_title);
            }

            ((CountryStationsWithFiltersActivity) getActivity()).setSupportActionBar(mToolbar);
            ((CountryStationsWithFiltersActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFeedbackForm(int selectedItemPosition) {
        // The index of the chosen feedback entry is passed as an extra so the form can open on
        // that option.
        Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
        feedbackIntent.putExtra("feedback_selected_position", selectedItemPosition);
        startActivity(feedbackIntent);
    }

    private void openAlarmDialog(final AlarmModel fetchedAlarmModel) {

        try {

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedIndex) {

                            // Index 0 opens the saved alarm, passed along as an extra; index 1
                            // opens the screen to set a new alarm.
                            switch (selectedIndex) {
                                case 0:

                                    Intent intent = new Intent(getActivity(), ViewAlarmActivity.class);
                                    intent.putExtra("key_previous_alarm", fetchedAlarmModel);
                                    startActivity(intent);
                                    break;

                                case 1:
                                    Intent alarmIntent = new Intent(getActivity(), AlarmActivity.class);
                                    startActivity(alarmIntent);
                                    break;
                            }

                        }
                    }).create();

            dialog.show();
        } catch (Exception e) {
        }
    }

    public void showSortDialog() {

        try {

            AlertDialog sortDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sort_station_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_stations, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedIndex) {

                            // Choosing the option that is already active does nothing and leaves
                            // the dialog open.
                            if (currentSortType == selectedIndex) {
                                return;
                            }

                            switch (selectedIndex) {

                                case 0:

                                    // Each option first reloads both lists from the selected
                                    // chip's source, which drops search results and the ad row,
                                    // then sorts both lists the same way so later searches keep
                                    // the order, puts the ad row back and reattaches the adapter
                                    // to rebind every row.
                                    resetStationList();
                                    addNativeAdModel();
                                    stationRecycler.setAdapter(stationsAdapter);
                                    break;

                                case 1:

                                    resetStationList();
                                    Collections.sort(mStationDataList, aToZSort);
                                    Collections.sort(mStationTempList, aToZSort);
                                    addNativeAdModel();
                                    stationRecycler.setAdapter(stationsAdapter);
                                    break;

                                case 2:

                                    resetStationList();
                                    Collections.sort(mStationDataList, zToASort);
                                    Collections.sort(mStationTempList, zToASort);
                                    addNativeAdModel();
                                    stationRecycler.setAdapter(stationsAdapter);
                                    break;

                                case 3:

                                    resetStationList();
                                    Collections.sort(mStationDataList, genreSort);
                                    Collections.sort(mStationTempList, genreSort);
                                    addNativeAdModel();
                                    stationRecycler.setAdapter(stationsAdapter);
                                    break;

                                case 4:

                                    // The bitrate orders reload and sort both lists in the same
                                    // way and then reattach the adapter.
                                    resetStationList();
                                    Collections.sort(mStationDataList, bitrateHighToLowSort);
                                    Collections.sort(mStationTempList, bitrateHighToLowSort);
                                    stationRecycler.setAdapter(stationsAdapter);
                                    break;

                                case 5:

                                    resetStationList();
                                    Collections.sort(mStationDataList, bitrateLowToHighSort);
                                    Collections.sort(mStationTempList, bitrateLowToHighSort);
                                    stationRecycler.setAdapter(stationsAdapter);
                                    break;
                            }

                            // Stored so the dialog reopens on this option; any later reload puts
                            // it back to 0.
                            currentSortType = selectedIndex;
                            dialog.dismiss();

                        }
                    }).show();
        } catch (Exception e) {
        }
    }

    private void resetStationList() {

        try {
            // Chooses the reload source from the selected chip: the popular chip reloads the
            // station-state data, and a region chip reloads the last region result stored in
            // ApiDataHelper. Any other chip type leaves both lists untouched.
            Object temp = mStationFilterList.get(lastSelectedPosition);

            if (temp instanceof FilterTypeSpecialModel) {
                if (((FilterTypeSpecialModel) temp).getFilterType() == 1001) {
                    mStationDataList.clear();
                    mStationDataList.addAll(ApiDataHelper.getInstance().getStationStateList());

                    mStationTempList.clear();
                    mStationTempList.addAll(ApiDataHelper.getInstance().getStationStateList());
                }

            } else if (temp instanceof StateModel) {

                mStationDataList.clear();
                mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());

                mStationTempList.clear();
                mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());
            }
        } catch (Exception e) {

            Crashlytics.logException(e);
        }
    }

    private void getStationsForState(StateModel stateModel) {

        try {
            // Builds the state loader with the chosen state, the country's ISO code and a
            // callback. The callback shows a progress dialog, applies the result and selection on
            // success, and restores the views that onFilterSelected hid.
            stateStationList = new GetCountryStateStationList(stateModel,
                    ((CountryStationsWithFiltersActivity)
                            getActivity()).getCountryModel().getCountryIsoCode(),
                    new OnCountryStationListCallback() {

                        @Override
                        public void onStart() {

                            try {
                                // A new dialog replaces the shared one; tapping outside does not
                                // close it, so the loader keeps running until it finishes or a key
                                // cancels it.
                                stateStationPD = new ProgressDialog(getActivity());
                                stateStationPD.setMessage(getString(R.string.please_wait));
                                stateStationPD.setCanceledOnTouchOutside(false);
                                stateStationPD.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialogInterface, int key, KeyEvent keyEvent) {

                                        // Any key press on the dialog, such as back, cancels the
                                        // loader while the fragment is still attached; returning
                                        // false lets the dialog handle the key as usual.
                                        if (stateStationList != null && isAdded()) {
                                            stateStationList.cancel();
                                        }
                                        return false;
                                    }
                                });
                                stateStationPD.show();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onComplete(List<StationModel> stationModelList, Object excObj) {

                            try {
                                // A result that arrives after the fragment was detached is
                                // dropped, since the views and getActivity are gone.
                                if (isAdded()) {
                                    //Set Data
                                    if (stationModelList.size() > 0) {
                                        // The result is stored in ApiDataHelper first, because
                                        // both the list rebuild below and later sort resets reload
                                        // the stations from there.
                                        ApiDataHelper.getInstance().setStationList(stationModelList);
                                        ((StateModel) mStationFilterList.get(currentTempSelectedPosition)).setSelected(true);
                                        // Clears the previously selected chip, whichever kind it
                                        // is, so only the new region chip is marked.
                                        Object temp = mStationFilterList.get(lastSelectedPosition);
                                        if (temp instanceof StateModel) {
                                            ((StateModel) temp).setSelected(false);
                                        } else if (temp instanceof FilterTypeSpecialModel) {
                                            ((FilterTypeSpecialModel) temp).setSelected(false);
                                        }

                                        // Rebinds only the two chips whose selection changed.
                                        if (stationFilterAdapter != null) {
                                            stationFilterAdapter.notifyItemChanged(currentTempSelectedPosition);
                                            stationFilterAdapter.notifyItemChanged(lastSelectedPosition);
                                        }

                                        // The pending chip becomes the selected one, and the
                                        // marker goes back to -1 since nothing is loading.
                                        lastSelectedPosition = currentTempSelectedPosition;
                                        currentTempSelectedPosition = -1;

                                        // A thread refills both lists from the stored result, puts
                                        // the ad row on top and resets the sort, then posts to
                                        // filteredStationList after 30 ms. That handler clears the
                                        // search box and reattaches the adapter.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mStationDataList.clear();
                                                mStationTempList.clear();

                                                mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());
                                                mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());

                                                addNativeAdModel();

                                                currentSortType = 0;
                                                filteredStationList.sendEmptyMessageDelayed(0, 30);
                                            }
                                        }).start();

                                    } else {
                                        // No stations came back: the user is told, the selection
                                        // stays on the old chip and the hidden list and search box
                                        // come back.
                                        Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                                        searchEditText.setVisibility(View.VISIBLE);
                                        stationRecycler.setVisibility(View.VISIBLE);
                                    }
                                    //Cancel UI
                                    if (stateStationPD != null && stateStationPD.isShowing()) {
                                        // The dialog closes after both outcomes.
                                        stateStationPD.cancel();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onCancel() {

                            try {
                                // Cancelling only closes the dialog and shows the hidden views
                                // again; the chip selection and lists keep their previous state.
                                if (stateStationPD != null && stateStationPD.isShowing()) {
                                    stateStationPD.cancel();
                                }

                                Logger.show("GetCountryStateStationList onCancel");

                                searchEditText.setVisibility(View.VISIBLE);
                                stationRecycler.setVisibility(View.VISIBLE);

                            } catch (Exception e) {
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getStationsForCity(StateModel stateModel) {

        try {
            // Same flow as getStationsForState, but for countries that load stations by city; the
            // city loader is kept in its own field so the dialog's key listener cancels the right
            // one.
            mCityStationList = new GetCountryCityStationList(stateModel,
                    ((CountryStationsWithFiltersActivity)
                            getActivity()).getCountryModel().getCountryIsoCode(),
                    new OnCountryStationListCallback() {

                        @Override
                        public void onStart() {

                            try {
                                // Shares stateStationPD with the other loaders, so only one
                                // progress dialog is tracked at a time.
                                stateStationPD = new ProgressDialog(getActivity());
                                stateStationPD.setMessage(getString(R.string.please_wait));
                                stateStationPD.setCanceledOnTouchOutside(false);
                                stateStationPD.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialogInterface, int key, KeyEvent keyEvent) {

                                        // Any key on the dialog cancels the city loader while the
                                        // fragment is attached.
                                        if (mCityStationList != null && isAdded()) {
                                            mCityStationList.cancel();
                                        }
                                        return false;
                                    }
                                });
                                stateStationPD.show();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onComplete(List<StationModel> stationModelList, Object excObj) {

                            try {
                                // Results that arrive after the fragment was detached are ignored.
                                if (isAdded()) {
                                    //Set Data
                                    if (stationModelList.size() > 0) {
                                        // Stored in ApiDataHelper so resetStationList and the
                                        // rebuild below read the city result.
                                        ApiDataHelper.getInstance().setStationList(stationModelList);
                                        ((StateModel) mStationFilterList.get(currentTempSelectedPosition)).setSelected(true);
                                        // Clears the old chip's selected flag, whichever chip type
                                        // it is.
                                        Object temp = mStationFilterList.get(lastSelectedPosition);
                                        if (temp instanceof StateModel) {
                                            ((StateModel) temp).setSelected(false);
                                        } else if (temp instanceof FilterTypeSpecialModel) {
                                            ((FilterTypeSpecialModel) temp).setSelected(false);
                                        }

                                        // Rebinds the newly selected chip and the old one.
                                        if (stationFilterAdapter != null) {
                                            stationFilterAdapter.notifyItemChanged(currentTempSelectedPosition);
                                            stationFilterAdapter.notifyItemChanged(lastSelectedPosition);
                                        }

                                        // Commits the pending city chip as the selection and
                                        // clears the pending marker.
                                        lastSelectedPosition = currentTempSelectedPosition;
                                        currentTempSelectedPosition = -1;

                                        // Rebuilds both lists off the calling thread, then hands
                                        // back to filteredStationList after 30 ms to show them.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mStationDataList.clear();
                                                mStationTempList.clear();

                                                mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());
                                                mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());

                                                addNativeAdModel();

                                                currentSortType = 0;
                                                filteredStationList.sendEmptyMessageDelayed(0, 30);
                                            }
                                        }).start();
                                    } else {
                                        // An empty city result keeps the old selection and only
                                        // restores the hidden views.
                                        Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                                        searchEditText.setVisibility(View.VISIBLE);
                                        stationRecycler.setVisibility(View.VISIBLE);
                                    }
                                    //Cancel UI
                                    if (stateStationPD != null && stateStationPD.isShowing()) {
                                        // Closes the dialog on both success and empty results.
                                        stateStationPD.cancel();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onCancel() {

                            try {
                                // On cancel the dialog closes and the list and search box reappear
                                // unchanged.
                                if (stateStationPD != null && stateStationPD.isShowing()) {
                                    stateStationPD.cancel();
                                }

                                Logger.show("GetCountryStateStationList onCancel");

                                searchEditText.setVisibility(View.VISIBLE);
                                stationRecycler.setVisibility(View.VISIBLE);

                            } catch (Exception e) {
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getStationsForProvince(StateModel stateModel) {

        try {
            // Same flow again for countries that load stations by province, with its own loader
            // field for cancellation.
            mProvinceStationList = new GetCountryProvinceStationList(stateModel,
                    ((CountryStationsWithFiltersActivity)
                            getActivity()).getCountryModel().getCountryIsoCode(),
                    new OnCountryStationListCallback() {

                        @Override
                        public void onStart() {

                            try {
                                // A new progress dialog replaces the shared one for this load.
                                stateStationPD = new ProgressDialog(getActivity());
                                stateStationPD.setMessage(getString(R.string.please_wait));
                                stateStationPD.setCanceledOnTouchOutside(false);
                                stateStationPD.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialogInterface, int key, KeyEvent keyEvent) {

                                        // Any key on the dialog cancels the province loader while
                                        // the fragment is attached.
                                        if (mProvinceStationList != null && isAdded()) {
                                            mProvinceStationList.cancel();
                                        }
                                        return false;
                                    }
                                });
                                stateStationPD.show();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onComplete(List<StationModel> stationModelList, Object excObj) {

                            try {
                                // A result arriving after detach is ignored.
                                if (isAdded()) {
                                    //Set Data
                                    if (stationModelList.size() > 0) {
                                        // The province result goes to ApiDataHelper so later
                                        // reloads and sorts use it.
                                        ApiDataHelper.getInstance().setStationList(stationModelList);
                                        ((StateModel) mStationFilterList.get(currentTempSelectedPosition)).setSelected(true);
                                        // Clears the selected flag of the chip that was active
                                        // before.
                                        Object temp = mStationFilterList.get(lastSelectedPosition);
                                        if (temp instanceof StateModel) {
                                            ((StateModel) temp).setSelected(false);
                                        } else if (temp instanceof FilterTypeSpecialModel) {
                                            ((FilterTypeSpecialModel) temp).setSelected(false);
                                        }

                                        // Only the two chips whose state changed are rebound.
                                        if (stationFilterAdapter != null) {
                                            stationFilterAdapter.notifyItemChanged(currentTempSelectedPosition);
                                            stationFilterAdapter.notifyItemChanged(lastSelectedPosition);
                                        }

                                        // Promotes the pending province chip to selected and
                                        // clears the marker.
                                        lastSelectedPosition = currentTempSelectedPosition;
                                        currentTempSelectedPosition = -1;

                                        // Refills both lists with the province stations and the ad
                                        // row, then posts to filteredStationList after 30 ms.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mStationDataList.clear();
                                                mStationTempList.clear();

                                                mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());
                                                mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());

                                                addNativeAdModel();

                                                currentSortType = 0;
                                                filteredStationList.sendEmptyMessageDelayed(0, 30);
                                            }
                                        }).start();
                                    } else {
                                        // Empty province result: a message is shown, the selection
                                        // is unchanged and the hidden views are restored.
                                        Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                                        searchEditText.setVisibility(View.VISIBLE);
                                        stationRecycler.setVisibility(View.VISIBLE);
                                    }
                                    //Cancel UI
                                    if (stateStationPD != null && stateStationPD.isShowing()) {
                                        // The dialog closes whatever the outcome.
                                        stateStationPD.cancel();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onCancel() {

                            try {
                                // Cancel closes the dialog and brings back the hidden views
                                // without touching the lists.
                                if (stateStationPD != null && stateStationPD.isShowing()) {
                                    stateStationPD.cancel();
                                }

                                Logger.show("GetCountryStateStationList onCancel");

                                searchEditText.setVisibility(View.VISIBLE);
                                stationRecycler.setVisibility(View.VISIBLE);

                            } catch (Exception e) {
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler filteredStationList = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Clearing the text first runs onTextChanged, which puts the microphone icon back and
            // filters with an empty query. setAdapter then rebinds every row from the refilled
            // list.
            searchEditText.setText("");

            if (stationsAdapter == null) {
                stationsAdapter = new StationsAdapter();
            }

            stationRecycler.setAdapter(stationsAdapter);
            searchEditText.setVisibility(View.VISIBLE);
            stationRecycler.setVisibility(View.VISIBLE);
            return false;
        }
    });

    Handler assignStationRecycler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            // Sets up the station list once the fragment is attached: a divider between rows, a
            // vertical layout and a new adapter over mStationDataList.
            if (isAdded()) {
                stationsAdapter = new StationsAdapter();
                stationRecycler.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
                stationRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                stationRecycler.setAdapter(stationsAdapter);
            }

            return false;
        }
    });

    Handler assignFilterRecycler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Builds the horizontal chip row over mStationFilterList.
            stationFilterAdapter = new StationFilterAdapter();
            filterRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            filterRecycler.setAdapter(stationFilterAdapter);

            return false;
        }
    });

    private void addNativeAdModel() {
        try {
            // Ad-free users get no placeholder. Otherwise one placeholder goes to index 0 of both
            // lists when the main banner is enabled, so every call adds one more; callers use it
            // straight after a reload.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) return;
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mStationTempList.add(0, new NativeAdTempModel());
                mStationDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void loadAd() {

        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) return;

        // Only ad type 1 uses this interstitial, and only when the back-from-station tag starts
        // with the interstitial prefix. If the tag lookup throws, the fallback value does not
        // match and nothing is built.
        if (AppApplication.getInstance().getConfigModel().getAdModel().getAdType() == 1) {

            String adFormat = "NA";
            try {
                adFormat = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            } catch (Exception e) {
            }

            if (!TextUtils.isEmpty(adFormat) && adFormat.startsWith("INA")) {
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Once the user closes the ad, the application-wide flag goes off, so
                        // onActivityCreated will not build another.
                        AppApplication.getInstance().setAdAvailable(false);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Load failures are reported to analytics with the error code as text.
                        AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("CountryStationFilter", String.valueOf(errorCode));
                    }
                });

                AdRequest.Builder adRequest = new AdRequest.Builder();
                // Consent type 1 asks for non-personalised ads by adding the consent helper's
                // extras bundle for the AdMob adapter to the request.
                if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                    adRequest.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                }
                interstitialAd.loadAd(adRequest.build());
            }
        }
    }

    /**
     * Adapter for the chip row. It is also the click target of every chip holder, so selection
     * changes go through onFilterSelected.
     */
    private class StationFilterAdapter extends RecyclerView.Adapter<StationFilterViewHolder> implements OnFilterClickListener {

        public static final int DEFAULT_SELECTED_POSITION = 0;

        @Override
        public StationFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflates one chip and passes this adapter as the click listener.
            View view = getActivity().getLayoutInflater().inflate(R.layout.custom_filter_view, parent, false);
            return new StationFilterViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(StationFilterViewHolder holder, int position) {

            try {
                // Null entries are left blank rather than bound.
                Object object = mStationFilterList.get(position);
                if (object == null) {
                    return;
                }

                if (object instanceof StateModel) {

                    StateModel tempModel = (StateModel) object;
                    holder.filterTitle.setText(tempModel.getStateName());

                    // A selected chip gets the view's selected state and white text, and an
                    // unselected one gets the primary colour. Region chips and special chips are
                    // drawn the same way, differing only in where the label comes from.
                    if (tempModel.isSelected()) {
                        if (!holder.filterTitle.isSelected()) {
                            holder.filterTitle.setSelected(true);
                            holder.filterTitle.setTextColor(Color.WHITE);
                        }
                    } else {
                        holder.filterTitle.setSelected(false);
                        holder.filterTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    }
                } else if (object instanceof FilterTypeSpecialModel) {

                    FilterTypeSpecialModel tempModel = (FilterTypeSpecialModel) object;
                    holder.filterTitle.setText(tempModel.getFilterText());

                    if (tempModel.isSelected()) {
                        if (!holder.filterTitle.isSelected()) {
                            holder.filterTitle.setSelected(true);
                            holder.filterTitle.setTextColor(Color.WHITE);
                        }
                    } else {
                        holder.filterTitle.setSelected(false);
                        holder.filterTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            // One chip per entry, including the special chips.
            return mStationFilterList.size();
        }

        @Override
        public void onFilterSelected(int position) {

            try {

                // Ignores taps while detached and taps on the chip that is already selected.
                if (!isAdded()) return;

                if (position == lastSelectedPosition) return;

                Object object = mStationFilterList.get(position);
                Object temp = mStationFilterList.get(lastSelectedPosition);

                if (object instanceof FilterTypeSpecialModel) {

                    FilterTypeSpecialModel filterTypeSpecialModel = (FilterTypeSpecialModel) object;

                    // The all-regions chip opens AllStatesActivity with the country model, but
                    // only when ApiDataHelper has filters. It never becomes the selected chip, so
                    // the method returns before the selection swap.
                    if (filterTypeSpecialModel.getFilterType() == 1002) {

                        if (ApiDataHelper.getInstance().isStationFiltersAvailable()) {
                            Intent intent = new Intent(getActivity(), AllStatesActivity.class);
                            intent.putExtra("station_country_name",
                                    ((CountryStationsWithFiltersActivity)
                                            getActivity()).getCountryModel());
                            startActivity(intent);
                        }

                        return;
                    } else if (filterTypeSpecialModel.getFilterType() == 1001) {

                        // The popular chip reloads its list through reAssignPopularList after 20
                        // ms, then falls through to the selection swap below.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                reAssignPopularList.sendEmptyMessageDelayed(1, 20);
                            }
                        }).start();
                    }

                } else if (object instanceof StateModel) {
                    // A region chip hides the list and search box until its loader reports back.
                    // It is only remembered as pending here; the swap happens in the loader's
                    // onComplete.
                    stationRecycler.setVisibility(View.GONE);
                    searchEditText.setVisibility(View.GONE);
                    StateModel stateModel = (StateModel) object;
                    currentTempSelectedPosition = position;

                    // Same flag order as the chip label in onCreate: state first, then city, then
                    // province.
                    if (countryModel.isStateApiFlag()) {

                        getStationsForState(stateModel);
                    } else if (countryModel.isCityApiFlag()) {

                        getStationsForCity(stateModel);
                    } else if (countryModel.isProvinceApiFlag()) {

                        getStationsForProvince(stateModel);
                    }

                    return;
                }

                // Immediate swap for chips that need no loading: with chip 3 selected and chip 0
                // tapped, chip 0 is marked, chip 3 is cleared, both are rebound and
                // lastSelectedPosition becomes 0.
                if (object instanceof StateModel) {
                    ((StateModel) object).setSelected(true);
                } else if (object instanceof FilterTypeSpecialModel) {
                    ((FilterTypeSpecialModel) object).setSelected(true);
                }

                if (temp instanceof StateModel) {
                    ((StateModel) temp).setSelected(false);
                } else if (temp instanceof FilterTypeSpecialModel) {
                    ((FilterTypeSpecialModel) temp).setSelected(false);
                }

                notifyItemChanged(position);
                notifyItemChanged(lastSelectedPosition);

                lastSelectedPosition = position;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class StationFilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView filterTitle;
        private OnFilterClickListener filterClickListener;

        public StationFilterViewHolder(View itemView, OnFilterClickListener clickListener) {
            super(itemView);
            itemView.setOnClickListener(this);

            filterTitle = (TextView) itemView.findViewById(R.id.id_filters_text_view);
            filterClickListener = clickListener;
        }

        @Override
        public void onClick(View view) {

            // The position is NO_POSITION while the row is being removed or laid out again, and
            // such clicks are dropped.
            int selectedPosition = getAdapterPosition();
            if (filterClickListener != null && selectedPosition != RecyclerView.NO_POSITION) {
                filterClickListener.onFilterSelected(selectedPosition);
            }
        }
    }

    private class StationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnItemClickListener {

        /**
         * Two view types: station rows and the ad row, whose value 100 + 11001 = 11101 can never
         * equal the station type.
         */
        private static final int OBJECT_TYPE_STATION = 100;
        private static final int VIEW_TYPE_ADS = OBJECT_TYPE_STATION + 11001;
        /**
         * The material palette gives the same colour for the same key, so a station keeps its tile
         * colour across rebinds.
         */
        private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public StationsAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {

                case VIEW_TYPE_ADS:

                    View adView = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                    return new StationAdViewHolder(adView);

                case OBJECT_TYPE_STATION:
                    View layout = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.custom_stations_search_row_layout, parent, false);
                    return new StationsViewHolder(layout, this);
            }
            // Any other view type gets no holder.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            try {
                Object object = mStationDataList.get(position);

                if (object == null) {
                    return;
                }

                int viewType = getItemViewType(position);

                switch (viewType) {

                    case VIEW_TYPE_ADS:

                        StationAdViewHolder adViewHolder = (StationAdViewHolder) holder;
                        // The shared ad view is only attached when the row's container is empty.
                        // It is first removed from any earlier parent, because a view with a
                        // parent cannot be added elsewhere and addView would throw.
                        if (adViewHolder != null && adView != null && adViewHolder.adContainer.getChildCount() == 0) {
                            adViewHolder.adContainer.removeAllViews();
                            try {
                                if (adView.getParent() != null) {
                                    ((ViewGroup) adView.getParent()).removeView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (adView != null) {
                                adViewHolder.adContainer.addView(adView);
                                Logger.show("Station > ChildAdded");
                            }
                        }
                        break;

                    case OBJECT_TYPE_STATION:

                        StationsViewHolder stationsViewHolder = (StationsViewHolder) holder;
                        StationModel stationModel = (StationModel) object;

                        bindStationViewHolder(stationsViewHolder, stationModel);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mStationDataList.size();
        }

        @Override
        public int getItemViewType(int position) {

            // The row type comes from the class of the list entry; any entry that is neither a
            // station nor an ad placeholder gives -1.
            if (mStationDataList.get(position) instanceof StationModel) {

                return OBJECT_TYPE_STATION;
            } else if (mStationDataList.get(position) instanceof NativeAdTempModel) {

                return VIEW_TYPE_ADS;
            }
            return -1;
        }


        private void bindStationViewHolder(StationsViewHolder stationsViewHolder, StationModel stationModel) throws Exception {
            stationsViewHolder.stationName.setText(stationModel.getStationName());

            stationsViewHolder.stationDetails.setText(getStationDetailsText(stationModel));
            try {
                // A bitrate is shown only when it parses to a non-zero number: "128" shows
                // "128kbps", while "0", empty or "abc" show nothing.
                if (!TextUtils.isEmpty(stationModel.getStationBitrate()) && Integer.parseInt(stationModel.getStationBitrate()) != 0) {
                    stationsViewHolder.stationBitrate.setText(stationModel.getStationBitrate() + "kbps");
                } else {
                    stationsViewHolder.stationBitrate.setText("");
                }
            } catch (Exception e) {
                stationsViewHolder.stationBitrate.setText("");
            }
            // The tag carries the station to showPopup, since the overflow button sits outside the
            // row's click handling.
            stationsViewHolder.stationMore.setTag(stationModel);

            if (TextUtils.isEmpty(stationModel.getImageUrl())) {

                // Without an image the row shows a letter tile: the upper-cased first character of
                // the trimmed name, so " jazz fm" gives "J", and "#" when the name is empty.
                String titleHeader = "#";
                if (!TextUtils.isEmpty(stationModel.getStationName())) {
                    titleHeader = String.valueOf(stationModel.getStationName().trim().charAt(0)).toUpperCase();
                }
                // The colour key joins id and name, so the same station gets the same tile colour
                // each time it is bound.
                stationsViewHolder.stationImg_iv.setImageDrawable(getImageDrawable(titleHeader,
                        getColorCode(stationModel.getStationId() + stationModel.getStationName())));
            } else {

                // Use the small thumbnail instead of the large image
                String smallImageUrl = stationModel.getImageUrl().replace("/300/300_", "/100/100_");
                // When the URL lacks the large-size segment, replace leaves it unchanged and the
                // original image loads; the default station icon shows until then.
                ImageHelper.getInstance().displayImage(smallImageUrl, R.drawable.ic_station_default,
                        stationsViewHolder.stationImg_iv);
            }

            // Second detail line built from language, city and state.
            stationsViewHolder.stationLocDetails.setText(getStationLocationDetailsText(stationModel));

            stationsViewHolder.stationMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopup(view);
                }
            });
        }

        private String getStationDetailsText(StationModel stationModel) {

            // The insertion-ordered set keeps the field order and drops repeats. Callsign "KXYZ",
            // frequency "101.1" and genre "Jazz" print as "[KXYZ, 101.1, Jazz]", and the substring
            // removes the brackets to give "KXYZ, 101.1, Jazz". A genre equal to the callsign
            // appears once.
            Set<String> set = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(stationModel.getStationCallsign())) {
                set.add(stationModel.getStationCallsign());
            }
            if (!TextUtils.isEmpty(stationModel.getStationFrequency())) {
                set.add(stationModel.getStationFrequency());
            }

            if (!TextUtils.isEmpty(stationModel.getStationGenre())) {
                set.add(stationModel.getStationGenre());
            }

            // Empty fields are skipped, so a station with none of them gets an empty string rather
            // than the bracket pair.
            if (set.isEmpty()) {
                return "";
            }

            String value = set.toString();
            value = value.substring(1, value.length() - 1);

            return value;
        }

        private String getStationLocationDetailsText(StationModel stationModel) {

            // Same join as the details text: language "English", city "Austin" and state "Texas"
            // give "English, Austin, Texas", and a city equal to the state shows once. This text
            // is also matched by search.
            Set<String> set = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(stationModel.getStationLanguage())) {
                set.add(stationModel.getStationLanguage());
            }

            if (!TextUtils.isEmpty(stationModel.getStationCity())) {
                set.add(stationModel.getStationCity());
            }

            if (!TextUtils.isEmpty(stationModel.getStationState())) {
                set.add(stationModel.getStationState());
            }

            if (set.isEmpty()) {
                return "";
            }

            String value = set.toString();
            value = value.substring(1, value.length() - 1);

            return value;
        }

        private void showPopup(View view) {
            // Reads the station stored on the overflow button during binding; without one there is
            // no menu.
            final StationModel model = (StationModel) view.getTag();
            if (model == null) {
                return;
            }

            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.inflate(R.menu.stations_drop_down_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        switch (menuItem.getItemId()) {
                            case R.id.id_station_menu_share:

                                try {
                                    AppApplication.getInstance().shareStation(model);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case R.id.id_station_menu_add_favorite:
                                AppApplication.getInstance().addToFavorite(model);
                                break;

                            case R.id.id_station_report_not_working:
                                Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
                                // Opens the feedback form on entry 2 and passes the station's id
                                // and name.
                                feedbackIntent.putExtra("feedback_selected_position", 2);
                                feedbackIntent.putExtra("feedback_station_id", model.getStationId());
                                feedbackIntent.putExtra("feedback_station_name", model.getStationName());
                                startActivity(feedbackIntent);
                                break;

                            case R.id.id_station_menu_comment:

                                // The station for the comment screen is stored in the shared
                                // ApiDataHelper rather than passed as an intent extra.
                                ApiDataHelper.getInstance().setChatStationModel(model);
                                //Move to Comments Activity
                                startActivity(new Intent(getActivity(), UserCommentActivity.class));
                                break;
                        }
                    } catch (Exception e) {
                    }
                    // Returns false for every item.
                    return false;
                }
            });

            popupMenu.show();
        }

        private TextDrawable getImageDrawable(String displayText, int color) {
            // Rounded rectangle with corner radius 4 and the given text and colour.
            return TextDrawable.builder().buildRoundRect(displayText, color, 4);
        }

        private int getColorCode(String keyWord) {
            if (!TextUtils.isEmpty(keyWord)) {
                // Maps a non-empty key to a palette colour.
                return colorGenerator.getColor(keyWord);
            }
            return R.color.colorPrimary;
        }

        @Override
        public void onItemClick(int position) {

            try {
                if (!isAdded()) {
                    return;
                }

                // Taps on the ad row are ignored; only station rows start playback.
                Object object = mStationDataList.get(position);
                if (object instanceof StationModel) {

                    onItemClickListener((StationModel) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void onItemClickListener(StationModel model) {

            try {

                MediaBaseActivity mediaBaseActivity = (MediaBaseActivity) getActivity();

                // Playback starts only while the activity's media controller is connected. The
                // tapped station is stored application-wide first, then play is sent through the
                // transport controls and the play origin is logged.
                if (mediaBaseActivity.isMediaControllerConnected()) {

                    AppApplication.getInstance().setCurrentModel(model);

                    MediaControllerCompat mediaControllerCompat = MediaControllerCompat
                            .getMediaController(getActivity());

                    mediaControllerCompat.getTransportControls().play();
                    AnalyticsHelper.getInstance().sendPlayLocationEvent("States");
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        public void searchFor(String query) {
            // Computes the matching rows, then turns the shown list into them with per-item
            // animations instead of a full reload.
            animateTo(getFilteredList(query));
        }

        private List<Object> getFilteredList(String query) {
            List<Object> filteredList = new ArrayList<>();
            List<Object> tempList = new ArrayList<>();
            // A blank query returns a copy of the whole unfiltered list, ad row included.
            if (query.trim().length() == 0) {
                filteredList.addAll(mStationTempList);
                return filteredList;
            }

            // Otherwise only stations whose name, detail text or location text contains the
            // trimmed query, ignoring case, are kept, so " jazz " matches genre "Jazz". The ad row
            // never matches a query, and a station whose fields throw is skipped.
            for (Object object : mStationTempList) {
                try {

                    if (object instanceof StationModel) {
                        StationModel stationModel = (StationModel) object;

                        String stationName = stationModel.getStationName();
                        if (TextUtils.isEmpty(stationName)) {
                            stationName = "";
                        }

                        String stationLocation = getStationLocationDetailsText(stationModel);
                        String stationDetails = getStationDetailsText(stationModel);

                        if (stationName.toLowerCase().contains(query.trim().toLowerCase())
                                || stationDetails.toLowerCase().contains(query.trim().toLowerCase())
                                || stationLocation.toLowerCase().contains(query.trim().toLowerCase())) {

                            tempList.add(stationModel);
                        }
                    }
                } catch (Exception e) {
                }
            }

            if (tempList.size() > 0) {
                filteredList.addAll(tempList);
            }

            return filteredList;
        }

        public void animateTo(List<Object> models) {
            // The order matters: removals first, so the remaining rows are a subset in the old
            // order; then insertions at their target index; then moves to fix the order. The
            // adapter is notified at each step.
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks from the end so removing a row never shifts an index the loop has yet to
            // visit.
            for (int i = mStationDataList.size() - 1; i >= 0; i--) {
                final Object model = mStationDataList.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // After the removals every row before index i already matches, so inserting at i is in
            // range: shown [A, C] and new [A, B, C] put B at 1.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Object model = newModels.get(i);
                if (!mStationDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Walks from the end moving each station to its target index: shown [B, A] and new [A,
            // B] find B at 0 for target 1 and move it, giving [A, B].
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newModels.get(toPosition);

                if (model instanceof StationModel) {
                    final int fromPosition = mStationDataList.indexOf(model);
                    if (fromPosition >= 0 && fromPosition != toPosition) {
                        moveItem(fromPosition, toPosition);
                    }
                }
            }
        }

        public Object removeItem(int position) {
            // The list is changed first and the same index is then reported, so the adapter's
            // count always matches the list.
            final Object model = mStationDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model) {
            // Inserts into the shown list and reports the same index.
            mStationDataList.add(position, model);
            notifyItemInserted(position);
        }

        public void moveItem(int fromPosition, int toPosition) {
            // Removing then inserting at the target index gives the same order that
            // notifyItemMoved tells the recycler.
            final Object model = mStationDataList.remove(fromPosition);
            mStationDataList.add(toPosition, model);

            notifyItemMoved(fromPosition, toPosition);
        }
    }

    private static class StationsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView stationName;
        private TextView stationDetails;
        private TextView stationBitrate;
        private TextView stationLocDetails;
        private ImageView stationImg_iv;
        private ImageButton stationMore;

        private OnItemClickListener clickListener;

        /**
         * The whole row is clickable and reports its adapter position to the station adapter.
         */
        public StationsViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);

            clickListener = listener;

            stationName = (TextView) itemView.findViewById(R.id.id_custom_layout_station_name);
            stationDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_genre);
            stationBitrate = (TextView) itemView.findViewById(R.id.id_custom_layout_bitrate_tv);
            stationLocDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = (ImageView) itemView.findViewById(R.id.id_custom_layout_station_image_iv);
            stationMore = (ImageButton) itemView.findViewById(R.id.id_custom_layout_station_more_opt);
            // Tints the overflow button with a fixed grey.
            stationMore.setColorFilter(Color.parseColor("#656565"));
        }

        @Override
        public void onClick(View view) {

            int selectedPosition = getAdapterPosition();

            // Clicks during layout changes have no position and are dropped.
            if (clickListener != null && selectedPosition != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(selectedPosition);
            }
        }
    }

    private static class StationAdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout adContainer;

        public StationAdViewHolder(View itemView) {
            super(itemView);

            // The frame the shared native ad view is placed into.
            adContainer = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    /**
     * Runs on every onStart. The ad view and loader are built once per view and reused. A new ad is
     * requested only when isAfterOnStop is true and the fragment is visible to the user and no
     * load is running. isAfterOnStop starts true, is set true in onStop and set false when an ad
     * arrives, so a shown ad is kept until the screen is stopped. A failed load leaves it true, so
     * the next start tries again.
     */
    private void initAdView() {

        // Ad-free users and detached fragments get no native ad.
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) return;
            if (!isAdded()) return;

            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {

                // The view and loader are created only when missing, which after onDestroyView
                // means once per view. The view is inflated without a parent and attached later by
                // the ad row's binding.
                if (adView == null) {
                    adView = (UnifiedNativeAdView) getActivity()
                            .getLayoutInflater()
                            .inflate(R.layout.country_row_ad_view, null);

                    adLoader = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_station_screen))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    try {

                                        // Marked before filling the view so this ad is kept until
                                        // the next onStop.
                                        isAfterOnStop = false;
                                        addValuesAppInstallAdView(unifiedNativeAd, adView);
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }
                            }).withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int i) {
                                    super.onAdFailedToLoad(i);

                                    try {

                                        // On failure the same view is filled with a fallback
                                        // promotion, and the error code goes to analytics.
                                        addValuesAppFailedAdView(adView);
                                        AnalyticsHelper.getInstance().sendNativeAdFailedEvent("CountryStationFilter", String.valueOf(i));
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .build();
                }

                // The request goes out only while the fragment is visible to the user and no
                // earlier request is still loading.
                if (isAfterOnStop && getUserVisibleHint()) {
                    if (adLoader != null && !adLoader.isLoading()) {
                        AdRequest.Builder adRequest = new AdRequest.Builder();
                        if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                            // Consent type 1 adds the non-personalised extras bundle to the
                            // request.
                            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                        }

                        adLoader.loadAd(adRequest.build());
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void addValuesAppInstallAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView unifiedNativeAdView) {

        if (isAdded()) {
            ImageView imageView = (ImageView) unifiedNativeAdView.findViewById(R.id.appinstall_app_icon);
            TextView adTitleTv = (TextView) unifiedNativeAdView.findViewById(R.id.id_ad_title_tv);
            TextView titleTv = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_headline);
            TextView subtitleTv = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_body);
            Button callToActionBtn = (Button) unifiedNativeAdView.findViewById(R.id.appinstall_install_button);

            // Registering the asset views tells the ads SDK which views belong to the ad, so it
            // can track them.
            unifiedNativeAdView.setHeadlineView(titleTv);
            unifiedNativeAdView.setBodyView(subtitleTv);
            unifiedNativeAdView.setCallToActionView(callToActionBtn);
            unifiedNativeAdView.setIconView(imageView);

            adTitleTv.setTextColor(Color.WHITE);
            // Fills headline, body and button from the ad; the transparent backgrounds remove any
            // placeholder colour the layout may have.
            titleTv.setText(nativeAd.getHeadline());
            subtitleTv.setText(nativeAd.getBody());
            callToActionBtn.setText(nativeAd.getCallToAction());

            titleTv.setBackgroundColor(Color.TRANSPARENT);
            subtitleTv.setBackgroundColor(Color.TRANSPARENT);

            NativeAd.Image icon = nativeAd.getIcon();
            // Ads without an icon show a grey box with no image.
            if (icon == null) {
                imageView.setBackgroundColor(Color.GRAY);
                imageView.setImageDrawable(null);
            } else {
                imageView.setImageDrawable(icon.getDrawable());
                imageView.setBackgroundColor(Color.TRANSPARENT);
            }
            // Binds the ad to the view after all assets are set and filled.
            unifiedNativeAdView.setNativeAd(nativeAd);
        }
    }

    private void addValuesAppFailedAdView(UnifiedNativeAdView unifiedNativeAdView) {

        if (isAdded()) {

            ImageView imageView = (ImageView) unifiedNativeAdView.findViewById(R.id.appinstall_app_icon);
            TextView adTitleTv = (TextView) unifiedNativeAdView.findViewById(R.id.id_ad_title_tv);
            TextView titleTv = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_headline);
            TextView subtitleTv = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_body);
            Button callToActionBtn = (Button) unifiedNativeAdView.findViewById(R.id.appinstall_install_button);

            // Fills the ad view with the promotion's own strings and icon, with no ad data
            // involved.
            adTitleTv.setTextColor(Color.WHITE);
            titleTv.setText(getString(R.string.ad_heading));
            subtitleTv.setText(getString(R.string.ad_body));
            callToActionBtn.setText(getString(R.string.ad_call_to_action));

            imageView.setImageResource(R.drawable.ic_podcast_app);

            titleTv.setBackgroundColor(Color.TRANSPARENT);
            subtitleTv.setBackgroundColor(Color.TRANSPARENT);

            imageView.setBackgroundColor(Color.TRANSPARENT);

            // The whole view and each of its parts open the promoted app's store page from a
            // string resource. NEW_TASK lets the intent start even from a non-activity context,
            // and any failure, such as no app to open it, is dropped.
            unifiedNativeAdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(playStoreIntent);
                    } catch (Exception e) {

                    }
                }
            });

            // The headline opens the same store page as the whole view.
            titleTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(playStoreIntent);
                    } catch (Exception e) {

                    }
                }
            });

            // The body text opens the same store page.
            subtitleTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(playStoreIntent);
                    } catch (Exception e) {

                    }
                }
            });

            // The icon opens the same store page.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(playStoreIntent);
                    } catch (Exception e) {

                    }
                }
            });

            // The call-to-action button opens the same store page.
            callToActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(playStoreIntent);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }
}
