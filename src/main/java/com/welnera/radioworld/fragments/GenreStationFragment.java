/*
 * Shows the stations of one genre in a searchable, sortable list, with an optional native ad row
 * at the top, and wires up the toolbar menu, per-station popup actions, voice search and playback
 * start. Two lists hold the shared state: mTempList keeps every loaded station and is the source
 * for filtering, while mDataList is what the inner StationAdapter renders, and search and sort
 * edit it in place. Both lists start as copies of the genre list held by ApiDataHelper; genres
 * with 100 or more entries get more stations from GetGenreStationTask, which are appended to both.
 * Ads flow from initAdView and setUserVisibleHint into adView_1, which the ad row attaches, and a
 * tap on a station row ends in the media controller's play command.
 */
package com.welnera.radioworld.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.welnera.radioworld.activities.FeedbackActivity;
import com.welnera.radioworld.activities.GenreStationActivity;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SettingsActivity;
import com.welnera.radioworld.activities.SleepTimerActivity;
import com.welnera.radioworld.activities.SuggestUpdateActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.activities.ViewAlarmActivity;
import com.welnera.radioworld.asynctask.GetGenreStationTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnGenreStationListCallback;
import com.welnera.radioworld.models.AlarmModel;
import com.welnera.radioworld.models.GenreModel;
import com.welnera.radioworld.models.NativeAdTempModel;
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

/**
 * Implements TextWatcher, OnTouchListener and OnFocusChangeListener itself, so the single search
 * field drives filtering, the right-hand icon's clear or microphone action, and the icon state,
 * all from this class.
 */
public class GenreStationFragment extends Fragment implements TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {


    public static final String TAG = "GenreStationFragment";
    private Toolbar mToolbar;
    private StationAdapter mAdapter;
    private RecyclerView recyclerView;
    private EditText searchEditT;
    private ProgressDialog reportProgressDialog;
    /**
     * Index of the chosen sort option, 0 to 5 as handled in showSortDialog; it is passed back as
     * the preselected item the next time the dialog opens.
     */
    private int currentSortType = 0;
    /**
     * Index of the right-hand drawable in the array returned by getCompoundDrawables, which is
     * ordered left, top, right, bottom.
     */
    private final int DRAWABLE_RIGHT = 2;
    /**
     * True while the search field's right icon is the close icon; onTouch reads it to choose
     * between clearing the text and starting voice input.
     */
    private boolean isCloseButtonActivated = false;
    /**
     * Request code matched in onActivityResult to pick out the speech recognizer's reply.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;
    /**
     * Background fetch of the remaining genre stations, created only for lists of 100 or more;
     * onPrepareOptionsMenu checks whether it has finished and onDestroy cancels it.
     */
    private GetGenreStationTask stationTask_2;
    /**
     * isAfterOnStop starts true, is set true again in onStop and set false once a native ad loads,
     * so a fresh ad is requested at most once per stop and start cycle. mIsSearching is true while
     * the search field holds text, and it makes every row render as a station row.
     */
    private boolean isAfterOnStop = true, mIsSearching = false;
    /**
     * Created on the first alarm menu click, then opened and closed around each read.
     */
    private DataSource dataSource;
    /**
     * The loader and the native ad view are built together in initAdView and dropped in
     * onDestroyView; adView_1 is the single view that gets moved into the ad row.
     */
    private AdLoader adLoader_1;
    private UnifiedNativeAdView adView_1;
    /**
     * Interstitial prepared by loadAd; its close callback marks ads as unavailable app-wide.
     */
    private InterstitialAd interstitialAd;

    /**
     * mDataList is the list the adapter renders and the one that search and sorting edit in place;
     * mTempList is the full set of loaded stations that filtering reads from. Either may hold one
     * NativeAdTempModel at index 0.
     */
    private List<Object> mDataList, mTempList;
    private MenuItem searchMenuItem;
    /**
     * Orders stations by name ignoring case, A first. When either side is not a StationModel, the
     * subtraction puts non-station items before stations: an ad placeholder against a station
     * gives 0 - 1 = -1, so the placeholder stays at the top after sorting.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {

        @Override
        public int compare(Object obj1, Object obj2) {
            if ((obj1 instanceof StationModel) && (obj2 instanceof StationModel)) {
                StationModel mod1 = (StationModel) obj1;
                StationModel mod2 = (StationModel) obj2;
                return (mod1.getStationName().toUpperCase().compareTo(mod2.getStationName().toUpperCase()));
            }
            return (obj1 instanceof StationModel ? 1 : 0) - (obj2 instanceof StationModel ? 1 : 0);
        }
    };
    /**
     * Same as aToZSort with the operands swapped, so names run from Z to A; non-station items
     * still come first.
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {

        @Override
        public int compare(Object obj1, Object obj2) {
            if ((obj1 instanceof StationModel) && (obj2 instanceof StationModel)) {
                StationModel mod1 = (StationModel) obj1;
                StationModel mod2 = (StationModel) obj2;
                return (mod2.getStationName().toUpperCase().compareTo(mod1.getStationName().toUpperCase()));
            }
            return (obj1 instanceof StationModel ? 1 : 0) - (obj2 instanceof StationModel ? 1 : 0);
        }
    };
    /**
     * Compares mod2's country against mod1's, so countries run in reverse alphabetical order. Any
     * exception, such as a station with no country, makes the pair compare as 1.
     */
    private static Comparator<Object> countrySort = new Comparator<Object>() {

        @Override
        public int compare(Object obj1, Object obj2) {
            try {
                if ((obj1 instanceof StationModel) && (obj2 instanceof StationModel)) {
                    StationModel mod1 = (StationModel) obj1;
                    StationModel mod2 = (StationModel) obj2;
                    return (mod2.getStationCountry().toUpperCase().compareTo(mod1.getStationCountry().toUpperCase()));
                }
                return (obj1 instanceof StationModel ? 1 : 0) - (obj2 instanceof StationModel ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };
    /**
     * Puts the higher bitrate first: bitrates 128 and 64 give -1, so 128 sorts ahead. Bitrates are
     * strings parsed on every comparison; an empty or unparsable one throws and the pair compares
     * as 1.
     */
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {

        @Override
        public int compare(Object obj1, Object obj2) {
            try {
                if ((obj1 instanceof StationModel) && (obj2 instanceof StationModel)) {
                    StationModel mod1 = (StationModel) obj1;
                    StationModel mod2 = (StationModel) obj2;
                    if (Integer.parseInt(mod1.getStationBitrate()) == Integer.parseInt(mod2.getStationBitrate())) {
                        return 0;
                    } else if (Integer.parseInt(mod2.getStationBitrate()) < Integer.parseInt(mod1.getStationBitrate())) {
                        return -1;
                    }
                    return 1;
                }
                return (obj1 instanceof StationModel ? 1 : 0) - (obj2 instanceof StationModel ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };
    /**
     * Sorts the lowest bitrate first by subtracting the parsed values, e.g. 64 - 128 = -64 keeps
     * 64 ahead; parse failures compare as 1, as in the high-to-low comparator.
     */
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {

        @Override
        public int compare(Object obj1, Object obj2) {
            try {
                if ((obj1 instanceof StationModel) && (obj2 instanceof StationModel)) {
                    StationModel mod1 = (StationModel) obj1;
                    StationModel mod2 = (StationModel) obj2;
                    return (Integer.parseInt(mod1.getStationBitrate()) - Integer.parseInt(mod2.getStationBitrate()));
                }
                return (obj1 instanceof StationModel ? 1 : 0) - (obj2 instanceof StationModel ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    public GenreStationFragment() {
        // Required empty public constructor
    }


    /**
     * Builds the lists and the adapter once. setRetainInstance keeps this instance across
     * configuration changes, so the lists and adapter survive while the views are recreated. If
     * any step throws, the app opens PlayerActivityDrawer and finishes this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setRetainInstance(true);
            setHasOptionsMenu(true);
            // Two separate copies are taken, so search or sort edits to the shown list do not
            // alter the master list used for filtering.
            mDataList = new ArrayList<>();
            mDataList.addAll(ApiDataHelper.getInstance().getGenreStationList());
            mTempList = new ArrayList<>();
            mTempList.addAll(ApiDataHelper.getInstance().getGenreStationList());
            // The placeholder is inserted before the adapter exists, so it sits at position 0 from
            // the first layout.
            addNativeAdModel();
            mAdapter = new StationAdapter();
            // Starts the extra fetch only for genres with 100 or more stations.
            getCompleteStationList();
        } catch (Exception e) {
            startActivity(new Intent(getActivity(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Inserts a NativeAdTempModel at index 0 of both lists, only for users who are not ad-free and
     * only when the config enables the main banner. The sort reset also calls it, because that
     * reset rebuilds the lists without the placeholder.
     */
    private void addNativeAdModel() {
        try {
            if (!AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                    mTempList.add(0, new NativeAdTempModel());
                    mDataList.add(0, new NativeAdTempModel());
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and looks up views; listeners and the adapter are attached in
        // onActivityCreated, once the hosting GenreStationActivity is available.
        View view = inflater.inflate(R.layout.fragment_genre_stations, container, false);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) view.findViewById(R.id.genre_stations_recycler_view);
        searchEditT = (EditText) view.findViewById(R.id.genre_stations_edit_text);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the fragment is detached, nothing is wired and an analytics event is sent instead.
        if (isAdded()) {
            ((GenreStationActivity) getActivity()).setupToolbar(mToolbar);
            if (mTempList != null) {
                // Lists under 100 items show the search field at once; larger ones rely on the
                // AppApplication.expandView call made when GetGenreStationTask reports back.
                if (mTempList.size() < 100)
                    searchEditT.setVisibility(View.VISIBLE);

            } else
                AnalyticsHelper.getInstance().sendIsFinishingEvent("GENRE_TEMP_NULL");
            searchEditT.addTextChangedListener(this);
            searchEditT.setOnTouchListener(this);
            searchEditT.setOnFocusChangeListener(this);
            // Starts in the idle state: magnifier on the left, microphone on the right, and
            // isCloseButtonActivated false.
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);


            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The adapter was created in onCreate and is retained, so a recreated view reuses the
            // same data.
            recyclerView.setAdapter(mAdapter);

            // Prepares the interstitial only when the app-wide ad flag allows it; failures are
            // ignored so the list still works.
            if (AppApplication.getInstance().isAdAvailable()) {
                try {
                    loadAd();
                } catch (Exception ignore) {
                }
            }

        } else {
            AnalyticsHelper.getInstance().sendIsFinishingEvent("GENRE");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; initAdView builds the ad objects only when they are missing, and it
        // requests a new ad only after a stop.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the next visible start may request a fresh native ad.
        isAfterOnStop = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ad view belongs to the old view hierarchy; destroying it and nulling the loader
        // makes initAdView rebuild both on the next start.
        if (adView_1 != null) {
            adView_1.destroy();
            adView_1 = null;
        }
        adLoader_1 = null;
    }

    //ADS_RELATED_CODE
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Requests a native ad when the fragment becomes the visible page, under the same
        // conditions as initAdView: attached, after a stop, loader present and idle. A consent
        // type of 1 adds the non-personalised extras bundle for the AdMob adapter.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                if (isAdded() && isAfterOnStop && adLoader_1 != null && !adLoader_1.isLoading()) {
                    AdRequest.Builder adRequest = new AdRequest.Builder();
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        adRequest.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    }
                    adLoader_1.loadAd(adRequest.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsHelper.getInstance().sendUserVisibleHintFailEvent(isAdded(), "Genre");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the background fetch when the fragment itself is destroyed, which for a retained
        // instance happens only when the activity is finished rather than recreated.
        if (stationTask_2 != null)
            stationTask_2.cancel();
        try {
            // adView_1 is usually already null here because onDestroyView released it; this covers
            // the case where it was not released.
            if (adView_1 != null) {
                adView_1.destroy();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_fragment_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        // Sort starts hidden; onPrepareOptionsMenu shows it once the full list is present.
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Sort is offered when the background fetch has finished, or when no fetch was needed
        // because the list had under 100 items. The task's callbacks call
        // supportInvalidateOptionsMenu, so this runs again after the fetch.
        if (stationTask_2 != null) {
            if (stationTask_2.isFinished()) {
                menu.findItem(R.id.action_sort).setVisible(true);
            }
        } else if (mTempList != null && mTempList.size() < 100) {
            menu.findItem(R.id.action_sort).setVisible(true);
        }
        try {
            // The alarm item is hidden when the last played station's type is 152 and shown
            // otherwise; if there is no last played model, the exception leaves the item as it
            // was.
            if (AppApplication.getInstance().getLastPlayedModel().getStationType() == 152) {
                menu.findItem(R.id.action_alarm).setVisible(false);
            } else {
                menu.findItem(R.id.action_alarm).setVisible(true);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent intent = new Intent(getActivity(), ActivityAppSearch.class);
                try {
                    // Adds the current genre title under key_genre_name; if the activity's genre
                    // model is missing, the search screen still opens, just without the extra.
                    intent.putExtra("key_genre_name", ((GenreStationActivity) getActivity()).getGenreModel().getGenreTitle());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
            }
            break;
            case R.id.action_sort: {
                showSortDialog();
            }
            break;
            case R.id.action_settings: {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // These extras are the PreferenceActivity keys that open SettingsFragment directly
                // and hide the header list.
                intent.putExtra(":android:show_fragment", SettingsActivity.SettingsFragment.class.getName());
                intent.putExtra(":android:no_headers", true);
                startActivity(intent);
            }
            break;
            case R.id.action_share_app: {
                try {
                    AppApplication.getInstance().shareApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.action_write_feedback: {
                try {
                    // The index chosen from the feedback_menu array is passed on as
                    // feedback_selected_position.
                    new AlertDialog.Builder(getActivity()).setItems(R.array.feedback_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openFeedbackForm(which);
                        }
                    }).show();
                } catch (Exception ignore) {
                }
            }
            break;
            case R.id.action_user_suggest_station: {
                startActivity(new Intent(getActivity(), SuggestUpdateActivity.class));
            }
            break;
            case R.id.action_broadcaster_add_station: {
                try {
                    // Opens the broadcaster login page in whatever app handles ACTION_VIEW; if no
                    // app does, the exception is dropped.
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://broadcaster.example/broadcaster-login")));
                } catch (Exception ignored) {

                }
            }
            break;
            case R.id.action_sleep: {
                startActivity(new Intent(getActivity(), SleepTimerActivity.class));
            }
            break;
            case R.id.action_alarm: {
                Logger.show("Alarm Clicked");
                // Reads the single stored alarm. No alarm leads to AlarmActivity to create one; an
                // existing alarm opens a choice dialog.
                if (dataSource == null)
                    dataSource = new DataSource(getActivity().getApplicationContext());
                dataSource.open();
                final AlarmModel alarmModel = dataSource.getAlarm();
                dataSource.close();
                if (alarmModel == null) {
                    Logger.show("Alarm IF BLOCK");
                    Intent intent = new Intent(getActivity(), AlarmActivity.class);
                    startActivity(intent);
                } else {
                    Logger.show("Alarm ELSE BLOCK");
                    openAlarmDialog(alarmModel);
                }
            }
            break;
            case R.id.action_exit: {
                try {
                    // Exit acts only when the media controller is connected: it stops playback and
                    // then finishes every activity in this task's affinity. Otherwise the menu
                    // item does nothing.
                    if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
                        ActivityCompat.finishAffinity(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
        // Every handled case still falls through to the superclass call, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prepares the back-press interstitial. It is skipped for ad-free users and built only when
     * the config's ad type is 1 and its back-from-station tag starts with INA. The NA default
     * keeps the prefix check working when the config read throws.
     */
    private void loadAd() {
        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
            return;
        if (AppApplication.getInstance().getConfigModel().getAdModel().getAdType() == 1) {
            String adId = "NA";
            try {
                adId = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            } catch (Exception ignore) {
            }
            if (!TextUtils.isEmpty(adId) && adId.startsWith("INA")) {
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Once the ad is closed, the app-wide flag checked in onActivityCreated is
                        // cleared.
                        AppApplication.getInstance().setAdAvailable(false);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("GenreStations", String.valueOf(i));
                    }
                });
                // Create ad request.
                AdRequest.Builder adRequest = new AdRequest.Builder();
                // Same consent handling as the native ad requests.
                if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                    adRequest.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                }
                interstitialAd.loadAd(adRequest.build());
            }
        }

    }


    /**
     * Builds the native ad view and loader on first use, then requests an ad only after a stop,
     * while the fragment is the visible page and no load is in progress. Ad-free users and configs
     * without the main banner get nothing. On success the ad fills adView_1 and isAfterOnStop
     * turns false; on failure adView_1 gets the fallback content.
     */
    private void initAdView() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
                return;
            if (isAdded() && AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                // The ad view and loader are built once per fragment view. Later onStart calls
                // only decide whether to request again.
                if (adView_1 == null) {
                    // Inflated without a parent, so it can later be placed in whichever ad row
                    // binds it.
                    adView_1 = (UnifiedNativeAdView) getActivity().getLayoutInflater()
                            .inflate(R.layout.country_row_ad_view, null);
                    adLoader_1 = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_main_screen))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    try {
                                        // Clearing the flag stops repeated requests on later
                                        // starts until the next onStop.
                                        isAfterOnStop = false;
                                        addValuesAppInstallAdView(unifiedNativeAd, adView_1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    super.onAdFailedToLoad(errorCode);
                                    try {
                                        addValuesAppFailedAdView(adView_1);
                                        AnalyticsHelper.getInstance().sendNativeAdFailedEvent("GenreStations", String.valueOf(errorCode));
                                    } catch (Exception ignore) {
                                    }
                                }
                            })
                            .build();
                }
                if (isAfterOnStop && getUserVisibleHint() && adLoader_1 != null && !adLoader_1.isLoading()) {
                    AdRequest.Builder adRequest = new AdRequest.Builder();
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        adRequest.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    }
                    adLoader_1.loadAd(adRequest.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the shared ad view from a loaded native ad. Each asset view is registered with the
     * UnifiedNativeAdView before setNativeAd, which comes last so the SDK ties clicks and
     * impressions to the registered views.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView imageView = (ImageView) adView
                    .findViewById(R.id.appinstall_app_icon); //IMAGE
            TextView adHeadingTempTv = (TextView) adView.findViewById(R.id.id_ad_title_tv); //HEADING TEMP
            TextView headlineView = (
                    TextView) adView
                    .findViewById(R.id.appinstall_headline); // HEADING TEXT
            TextView bodyView = (TextView) adView.findViewById(R.id.appinstall_body); //SUBTEXT
            Button callToActionView = (Button) adView.findViewById(
                    R.id.appinstall_install_button); //ACT

            adView.setHeadlineView(headlineView);
            adView.setBodyView(bodyView);
            adView.setCallToActionView(callToActionView);
            adView.setIconView(imageView);

            adHeadingTempTv.setTextColor(Color.WHITE);

            headlineView.setText(unifiedNativeAd.getHeadline());

            bodyView.setText(unifiedNativeAd.getBody());

            callToActionView.setText(unifiedNativeAd.getCallToAction());

            headlineView.setBackgroundColor(Color.TRANSPARENT);
            bodyView.setBackgroundColor(Color.TRANSPARENT);
            // Add the image.
            NativeAd.Image icon = unifiedNativeAd.getIcon();

            // Ads without an icon get a grey background instead of an image.
            if (icon == null) {
                imageView.setBackgroundColor(Color.GRAY);
                imageView.setImageDrawable(null);
            } else {
                imageView.setImageDrawable(icon.getDrawable());
                imageView.setBackgroundColor(Color.TRANSPARENT);
            }
            adView.setNativeAd(unifiedNativeAd);
        }
    }

    /**
     * Fallback for a failed load: fills the same ad view with fixed strings and a local icon, and
     * makes the whole view and each of its parts open the store link from resources. Exceptions
     * from starting the intent, such as no app to handle it, are ignored.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView imageView = (ImageView) adView
                    .findViewById(R.id.appinstall_app_icon); //IMAGE
            TextView adHeadingTempTv = (TextView) adView.findViewById(R.id.id_ad_title_tv); //HEADING TEMP
            TextView headlineView = (
                    TextView) adView
                    .findViewById(R.id.appinstall_headline); // HEADING TEXT
            TextView bodyView = (TextView) adView.findViewById(R.id.appinstall_body); //SUBTEXT
            Button callToActionView = (Button) adView.findViewById(
                    R.id.appinstall_install_button); //ACT

            adHeadingTempTv.setTextColor(Color.WHITE);

            headlineView.setText(getString(R.string.ad_heading));

            bodyView.setText(getString(R.string.ad_body));

            callToActionView.setText(getString(R.string.ad_call_to_action));

            imageView.setImageResource(R.drawable.ic_podcast_app);

            headlineView.setBackgroundColor(Color.TRANSPARENT);
            bodyView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setBackgroundColor(Color.TRANSPARENT);

            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });
            headlineView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });
            bodyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });
            callToActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    // ========================================= Get List Data
    private void getCompleteStationList() {
        // Runs only for genres with 100 or more stations. The callback appends the new results to
        // the end of both lists and to the shared ApiDataHelper list, then notifies just that
        // range: with 120 rows shown and 30 results, rows 120 to 149 are inserted. Both completion
        // and cancellation refresh the options menu and pass the search field to
        // AppApplication.expandView.
        if (isAdded()) {
            if (mTempList != null && mTempList.size() >= 100) {
                stationTask_2 = new GetGenreStationTask(new OnGenreStationListCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(List<StationModel> results, GenreModel genreModel) {
                        if (isAdded()) {
                            if (results != null && results.size() > 0) {
                                mTempList.addAll(results);
                                // The insertion point is read from mDataList before adding,
                                // because that is the list the adapter counts.
                                int startIndex = mDataList.size();
                                mDataList.addAll(results);
                                ApiDataHelper.getInstance().mergeGenreStationList(results);
                                mAdapter.notifyItemRangeInserted(startIndex, results.size());
                            }
                            // Skips the menu refresh while the activity is finishing.
                            if (!getActivity().isFinishing())
                                getActivity().supportInvalidateOptionsMenu();
                            AppApplication.expandView(searchEditT);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (isAdded()) {
                            if (!getActivity().isFinishing())
                                getActivity().supportInvalidateOptionsMenu();
                            AppApplication.expandView(searchEditT);
                        }
                    }
                }, ((GenreStationActivity) getActivity()).getGenreModel(), true);
            }
        }
    }


    // ========================================= Item Click
    private void onItemClickListener(int position) {
        // Hides the soft keyboard opened by the search field before acting on the tap.
        try {
            if (isAdded()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditT.getWindowToken(), 0);
            }
        } catch (Exception ignore) {
        }
        // A NO_POSITION tap on a row being removed, an index past the end of the list, or an ad
        // placeholder all do nothing.
        if (position != RecyclerView.NO_POSITION && mDataList.size() > position && mDataList.get(position) instanceof StationModel) {
            StationModel model = (StationModel) mDataList.get(position);
            if (model != null) {
                onItemClickListener(model);
            }
        }
    }

    private void onItemClickListener(StationModel model) {
        // Playback starts only with a connected media controller: the model becomes the app's
        // current station and the play command is sent. Otherwise the tap is ignored.
        try {
            if (isAdded()) {
                if (model != null) {
                    if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        AppApplication.getInstance().setCurrentModel(model);
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                        AnalyticsHelper.getInstance().sendPlayLocationEvent("Genre");
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    private void openFeedbackForm(int which) {
        // which is the index picked in the feedback_menu dialog; the station popup passes 2,
        // together with the station's id and name.
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra("feedback_selected_position", which);
        startActivity(intent);
    }

    private void openAlarmDialog(final AlarmModel model) {
        try {
            // Option 0 shows the stored alarm in ViewAlarmActivity; option 1 opens AlarmActivity
            // to set a new one.
            new AlertDialog.Builder(getActivity()).setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            Intent intent = new Intent(getActivity(), ViewAlarmActivity.class);
                            intent.putExtra("key_previous_alarm", model);
                            startActivity(intent);
                        }
                        break;
                        case 1: {
                            Intent intent = new Intent(getActivity(), AlarmActivity.class);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            }).create().show();
        } catch (Exception ignore) {
        }
    }

    //  ==============================================  SORTING
    public void showSortDialog() {
        // Sorts both lists with the same comparator, so a later search, which filters mTempList,
        // keeps the chosen order. Setting the adapter again rebinds every row instead of animating
        // each move. The selected index is stored in currentSortType for the next time the dialog
        // opens.
        try {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sort_station_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_genre_stations, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case 0: {
                                    // Option 0 restores the original order: both lists are
                                    // reloaded from ApiDataHelper, the ad placeholder is put back,
                                    // and an active search is applied again so the shown list
                                    // still matches the query.
                                    resetListData();
                                    addNativeAdModel();
                                    if (mIsSearching) {
                                        mDataList.clear();
                                        mDataList.addAll(mAdapter.getFilteredList(searchEditT.getText().toString()));
                                    }
                                    recyclerView.setAdapter(mAdapter);
                                }
                                ;
                                break;
                                case 1: {
                                    Collections.sort(mDataList, aToZSort);
                                    Collections.sort(mTempList, aToZSort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                ;
                                break;
                                case 2: {
                                    Collections.sort(mDataList, zToASort);
                                    Collections.sort(mTempList, zToASort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                ;
                                break;
                                case 3: {
                                    Collections.sort(mDataList, countrySort);
                                    Collections.sort(mTempList, countrySort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                ;
                                break;
                                case 4: {
                                    Collections.sort(mDataList, bitrateHighToLowSort);
                                    Collections.sort(mTempList, bitrateHighToLowSort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                ;
                                break;
                                case 5: {
                                    Collections.sort(mDataList, bitrateLowToHighSort);
                                    Collections.sort(mTempList, bitrateLowToHighSort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                ;
                                break;
                            }
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ignore) {
        }
    }


    //======================================== Search OPTION

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Search state is updated before filtering because getItemViewType reads mIsSearching
        // while the adapter applies the changes. Any text switches the right icon to close and
        // enables clearing; empty text restores the microphone.
        if (mAdapter != null) {
            if (s.length() > 0) {
                mIsSearching = true;
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                isCloseButtonActivated = true;
            } else {
                mIsSearching = false;
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                isCloseButtonActivated = false;
            }
            // An empty string returns the full master list, so clearing the text brings back every
            // row, including the ad placeholder.
            mAdapter.searchFor(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger lift counts, and only when it lands within the right icon's width from
        // the field's right edge: with getRight at 1000 and a 48-wide icon, a rawX of 952 or more
        // qualifies.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                if (isCloseButtonActivated) {
                    // Clearing the text fires onTextChanged with an empty string, which resets the
                    // search and the icons.
                    searchEditT.setText("");
                    searchEditT.clearFocus();
                } else {
                    try {
                        // Free-form recognition; the reply arrives in onActivityResult under
                        // SPEECH_REQUEST_CODE. A device without a recognizer shows a short toast.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        // Start the activity, the intent will be populated with the speech text
                        startActivityForResult(intent, SPEECH_REQUEST_CODE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.id_speech_to_error_msg, Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(e);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                // Returns false in every case, so the EditText still handles the touch itself,
                // including cursor placement and focus.
                return false;
            }
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Keeps the right icon in step with the text when focus moves: any non-blank text shows
        // close, and blank text shows the microphone whether or not the field is focused.
        if (v.getId() == R.id.genre_stations_edit_text) {
            try {
                if (hasFocus && searchEditT.getText().toString().trim().length() == 0) {
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                    searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = false;
                } else if (searchEditT.getText().toString().trim().length() > 0) {
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                    searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = true;
                } else {
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                    searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes only the first recognition result. Setting it as the text triggers onTextChanged,
        // so the search runs at once; the cursor is then moved to the end.
        if (requestCode == SPEECH_REQUEST_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String spokenText = results.get(0);
                if (!TextUtils.isEmpty(spokenText) && searchEditT != null) {
                    AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("STATION", spokenText);
                    searchEditT.setText(spokenText);
                    searchEditT.setSelection(spokenText.length());
                }
            }
        }
    }

    /**
     * Replaces both lists with fresh copies of the ApiDataHelper list, which
     * getCompleteStationList also feeds through mergeGenreStationList. The ad placeholder is not
     * included, so callers add it back with addNativeAdModel.
     */
    private void resetListData() {
        try {
            mTempList.clear();
            mTempList.addAll(ApiDataHelper.getInstance().getGenreStationList());
            mDataList.clear();
            mDataList.addAll(ApiDataHelper.getInstance().getGenreStationList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders mDataList with two row types: a NativeAdTempModel becomes a container for the shared
     * ad view, and everything else becomes a station row. It also owns the search logic:
     * getFilteredList picks matches from mTempList, and animateTo turns mDataList into that list
     * through single removals, inserts and moves, each reported to RecyclerView.
     */
    private class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private static final int VIEW_TYPE_ADS = 11101, VIEW_TYPE_LIST_ITEM = 11102;
        /**
         * Material palette used for letter-tile colors, keyed by station id plus name.
         */
        ColorGenerator generator = ColorGenerator.MATERIAL;

        public StationAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ADS) {
                View view = getActivity().getLayoutInflater()
                        .inflate(R.layout.custom_search_adview_container, parent, false);
                return new StationAdViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.custom_stations_search_row_layout, parent, false);
                // The position is looked up at click time rather than captured at creation,
                // because rows are reused and moved around by search and sort.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = recyclerView.getChildAdapterPosition(v);
                        onItemClickListener(position);
                    }
                });
                return new StationAdapterViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            try {
                // For ad rows, the single adView_1 is moved into this row's container only if the
                // container is empty. It is first detached from any earlier parent, because
                // Android will not add a view that already has a parent.
                if (getItemViewType(position) == VIEW_TYPE_ADS) {
                    StationAdViewHolder adViewHolder = (StationAdViewHolder) holder;
                    if (adViewHolder != null) {
                        if (adView_1 != null && adViewHolder.adContainer.getChildCount() == 0) {
                            adViewHolder.adContainer.removeAllViews();
                            try {
                                if (adView_1.getParent() != null) {
                                    ((ViewGroup) adView_1.getParent()).removeView(adView_1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (adView_1 != null) {
                                adViewHolder.adContainer.addView(adView_1);
                                Logger.show("Station > ChildAdded");
                            }
                        }
                    }
                } else {
                    // Station rows bind the name, details, bitrate and location. A non-station
                    // item given a station row, as happens when the placeholder appears during a
                    // search, is left unbound.
                    if (mDataList.get(position) instanceof StationModel) {
                        StationModel stationModel = (StationModel) mDataList.get(position);
                        StationAdapterViewHolder stationAdapterViewHolder = (StationAdapterViewHolder) holder;
                        if (stationModel != null) {
                            if (stationModel != null) {
                                stationAdapterViewHolder.stationName.setText(stationModel.getStationName());
                                stationAdapterViewHolder.stationDetails.setText(getStationDetailsText(stationModel));
                                try {
                                    // Empty, zero or unparsable bitrates show nothing; any other
                                    // value gets a kbps suffix, e.g. 128 becomes 128kbps.
                                    if (TextUtils.isEmpty(stationModel.getStationBitrate()) || Integer.parseInt(stationModel.getStationBitrate()) == 0) {
                                        stationAdapterViewHolder.stationBitrate.setText("");
                                    } else {
                                        stationAdapterViewHolder.stationBitrate.setText(stationModel.getStationBitrate() + "kbps");
                                    }
                                } catch (Exception ignore) {
                                    stationAdapterViewHolder.stationBitrate.setText("");
                                }
                                // The model is stored in the more button's tag, so showPopup knows
                                // which station was tapped even after the row is reused.
                                stationAdapterViewHolder.stationMore.setTag(stationModel);
                                // Without an image URL, a rounded tile shows the first letter of
                                // the trimmed name in upper case, or # for a station without a
                                // name, with its color keyed on the id and name joined together.
                                if (TextUtils.isEmpty(stationModel.getImageUrl())) {
                                    String title = "#";
                                    if (!TextUtils.isEmpty(stationModel.getStationName())) {
                                        title = String.valueOf(stationModel.getStationName().trim().charAt(0)).toUpperCase();
                                    }
                                    // color derived from station id and name
                                    int color = getColorCode(stationModel.getStationId() + stationModel.getStationName());
                                    stationAdapterViewHolder.stationImg_iv.setImageDrawable(getImageDrawable(title, color));
                                } else {
                                    // Rewrites /300/300_ in the URL to /100/100_ before loading,
                                    // with ic_station_default as the placeholder.
                                    String imageUrl = stationModel.getImageUrl().replace("/300/300_", "/100/100_");
                                    ImageHelper.getInstance().displayImage(imageUrl, R.drawable.ic_station_default,
                                            stationAdapterViewHolder.stationImg_iv);
                                }
                                stationAdapterViewHolder.stationLocationDetails.setText(getStationLocationDetailsText(stationModel));
                                stationAdapterViewHolder.stationMore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showPopup(v);
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // While searching, every row is a station row, so the ad container never appears among
            // the results.
            if (mIsSearching) {
                return VIEW_TYPE_LIST_ITEM;
            }
            if (mDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            }
            return VIEW_TYPE_LIST_ITEM;
        }

        /**
         * Joins callsign, frequency and genre, skipping empty ones. The LinkedHashSet keeps that
         * order and drops repeats, and the brackets from its toString are cut off: KXYZ, 98.1 and
         * Jazz give "KXYZ, 98.1, Jazz", and a genre equal to the callsign appears only once.
         */
        private String getStationDetailsText(StationModel stationModel) {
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
            if (set.isEmpty()) {
                return "";
            }
            String stationDetailsText = set.toString();
            stationDetailsText = stationDetailsText.substring(1, stationDetailsText.length() - 1);
            return stationDetailsText;
        }

        /**
         * Same joining rule for language, city and state; a station with only a city returns just
         * that city.
         */
        private String getStationLocationDetailsText(StationModel stationModel) {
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
            String stationDetailsText = set.toString();
            stationDetailsText = stationDetailsText.substring(1, stationDetailsText.length() - 1);
            return stationDetailsText;
        }

        /**
         * Menu actions: comment stores the model in ApiDataHelper before opening the comment
         * screen, favorite and share go through AppApplication, and report opens feedback at index
         * 2 with the station id and name. Returning false leaves the click unconsumed.
         */
        private void showPopup(View v) {
            final StationModel model = (StationModel) v.getTag();
            if (model == null)
                return;
            PopupMenu popup = new PopupMenu(getActivity(), v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.stations_drop_down_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.id_station_menu_comment: {
                                ApiDataHelper.getInstance().setChatStationModel(model);
                                startActivity(new Intent(getActivity(), UserCommentActivity.class));
                            }
                            break;
                            case R.id.id_station_menu_add_favorite: {
                                AppApplication.getInstance().addToFavorite(model);
                            }
                            break;
                            case R.id.id_station_menu_share: {
                                try {
                                    AppApplication.getInstance().shareStation(model);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                            case R.id.id_station_report_not_working: {
                                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                                intent.putExtra("feedback_selected_position", 2);
                                intent.putExtra("feedback_station_id", model.getStationId());
                                intent.putExtra("feedback_station_name", model.getStationName());
                                startActivity(intent);
                            }
                            break;
                        }
                    } catch (Exception ignore) {
                    }
                    return false;
                }
            });
            popup.show();
        }

        /**
         * Filters against the master list, then edits the shown list to match.
         */
        public void searchFor(String text) {
            final List<Object> filteredModelList = getFilteredList(text);
            animateTo(filteredModelList);
        }

        /**
         * Matches the trimmed, lower-cased query as a substring of the name, the location text or
         * the details text. Only StationModel items can match, so the ad placeholder drops out of
         * results. Empty text, or text made only of spaces, returns all of mTempList unfiltered.
         */
        private List<Object> getFilteredList(String text) {
            final List<Object> filteredModelList = new ArrayList<>();
            if (!TextUtils.isEmpty(text)) {

                final String searchedText = text.trim().toLowerCase();
                if (searchedText.length() == 0) {
                    filteredModelList.addAll(mTempList);
                } else {
                    for (int i = 0; i < mTempList.size(); i++) {
                        if (mTempList.get(i) instanceof StationModel) {
                            StationModel model = (StationModel) mTempList.get(i);
                            String stationName = model.getStationName();
                            // A null name becomes empty, so the contains check has a string to
                            // work on.
                            if (TextUtils.isEmpty(stationName)) {
                                stationName = "";
                            }
                            String stationLocationDetailsText = getStationLocationDetailsText(model);
                            String stationDetailsText = getStationDetailsText(model);
                            if (stationName.toLowerCase().contains(searchedText.trim().toLowerCase())
                                    || stationLocationDetailsText.toLowerCase().contains(searchedText.trim().toLowerCase())
                                    || stationDetailsText.toLowerCase().contains(searchedText.trim().toLowerCase())) {
                                filteredModelList.add(model);
                            }
                        }
                    }
                }
            } else {
                filteredModelList.addAll(mTempList);
            }
            return filteredModelList;
        }

        /**
         * Order matters: removals first shrink mDataList to the items still wanted, additions then
         * insert the missing ones at their target index, and moves fix the order of the rest.
         */
        public void animateTo(List<Object> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks from the end, so removing index i does not shift the indices still to be
            // checked.
            for (int i = mDataList.size() - 1; i >= 0; i--) {
                final Object model = mDataList.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Each missing item is inserted at its index in the new list; e.g. with [A, C] shown
            // and [A, B, C] wanted, B is inserted at index 1.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Object model = newModels.get(i);
                if (!mDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Walks target positions from the end and moves each item whose current index differs.
            // Example: with [B, A] shown and [A, B] wanted, at position 1 B is found at 0 and
            // moved to 1, giving [A, B].
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newModels.get(toPosition);
                final int fromPosition = mDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        /**
         * Each of these helpers edits mDataList and sends the matching single-item notification,
         * so RecyclerView can animate the change. The list and the notifications must stay in
         * step, or the adapter's counts disagree.
         */
        public Object removeItem(int position) {
            final Object model = mDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model) {
            mDataList.add(position, model);
            notifyItemInserted(position);
        }

        public void moveItem(int fromPosition, int toPosition) {
            final Object model = mDataList.remove(fromPosition);
            mDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }

        private TextDrawable getImageDrawable(String title, int color) {
            // Builds a rounded-rectangle letter tile with a corner radius of 4.
            String letter = title;
            TextDrawable drawable = TextDrawable.builder()
                    .buildRoundRect(letter, color, 4);
            return drawable;
        }

        private int getColorCode(String id) {
            // Non-empty keys get a color from the material generator; empty ones return
            // R.color.colorPrimary.
            if (!TextUtils.isEmpty(id)) {
                return generator.getColor(id);
            }
            return R.color.colorPrimary;
        }

    }

    /**
     * Holds the FrameLayout that receives adView_1 when an ad row is bound.
     */
    private static class StationAdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adContainer;

        public StationAdViewHolder(View itemView) {
            super(itemView);
            adContainer = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    /**
     * Caches the views of a station row; the more button is tinted once here, when the holder is
     * created.
     */
    private static class StationAdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView stationName, stationDetails, stationBitrate, stationLocationDetails;
        private ImageView stationImg_iv;
        private ImageButton stationMore;

        public StationAdapterViewHolder(View itemView) {
            super(itemView);
            stationName = (TextView) itemView.findViewById(R.id.id_custom_layout_station_name);
            stationDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_genre);
            stationBitrate = (TextView) itemView.findViewById(R.id.id_custom_layout_bitrate_tv);
            stationLocationDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = (ImageView) itemView.findViewById(R.id.id_custom_layout_station_image_iv);
            stationMore = (ImageButton) itemView.findViewById(R.id.id_custom_layout_station_more_opt);
            stationMore.setColorFilter(Color.parseColor("#656565"));
        }
    }
}
