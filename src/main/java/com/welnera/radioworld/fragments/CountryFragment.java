/*
 * Shows the list of countries with their station counts, lets the user search, sort and tap a
 * country to open its stations, and shows a native ad row at the top. GetCountryList downloads and
 * parses a '#'-separated list into mTaskList, which keeps the full list. mDataList holds the rows
 * the CountryAdapter draws, and searching animates it toward a filtered copy. Tapping a row saves
 * it as recently accessed, then reopens cached stations or runs one of four fetch tasks chosen by
 * the country's flags. Their callbacks store results in ApiDataHelper before the station screen
 * starts.
 */
package com.welnera.radioworld.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.welnera.radioworld.activities.CountryStationsWithFiltersActivity;
import com.welnera.radioworld.activities.StationsActivity;
import com.welnera.radioworld.asynctask.GetCountryStationTask;
import com.welnera.radioworld.asynctask.GetCountryStationsCityList;
import com.welnera.radioworld.asynctask.GetCountryStationsProvinceList;
import com.welnera.radioworld.asynctask.GetCountryStationsStateList;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnCountryStationListCallback;
import com.welnera.radioworld.interfaces.OnCountryStationStateListCallback;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;
import com.welnera.radioworld.utils.SimpleDividerItemDecoration;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * The fragment is its own click, refresh, text, touch and focus listener, and onActivityCreated
 * registers it on the views.
 */
public class CountryFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {
    public static final String TAG = "CountryFragment";
    /**
     * Request code for the speech-recognizer activity; onActivityResult matches on it to read the
     * spoken text.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;
    /**
     * Request code used when the station screen is started for a result, so that returning from it
     * can show the interstitial ad.
     */
    private static final int REQUEST_CODE_STATION_ACTIVITY = 112;
    /**
     * Index of the right-hand drawable in the array from getCompoundDrawables, which is ordered
     * left, top, right, bottom; onTouch uses it to find the tap area of the microphone or close
     * icon.
     */
    private final int DRAWABLE_RIGHT = 2;
    /**
     * Case-insensitive ascending order by country name, comparing upper-cased copies; only a pair
     * of CountryModel objects is compared, and any other pairing returns 1. Example: "germany" and
     * "France" become "GERMANY" and "FRANCE", so France sorts first.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        @Override
        public int compare(Object c1, Object c2) {
            if (c1 instanceof CountryModel && c2 instanceof CountryModel) {
                CountryModel country1 = (CountryModel) c1;
                CountryModel country2 = (CountryModel) c2;
                return country1.getCountryName().toUpperCase().compareTo(country2.getCountryName().toUpperCase());
            }
            return 1;
        }
    };
    /**
     * Same comparison as aToZSort with the operands swapped, giving descending name order.
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        @Override
        public int compare(Object c1, Object c2) {
            if (c1 instanceof CountryModel && c2 instanceof CountryModel) {
                CountryModel country1 = (CountryModel) c1;
                CountryModel country2 = (CountryModel) c2;
                return country2.getCountryName().toUpperCase().compareTo(country1.getCountryName().toUpperCase());
            }
            return 1;
        }
    };
    /**
     * Orders countries by station count, largest first. Example: with counts 120 and 45, 45 < 120
     * makes the comparator return -1, so the 120-station country comes first; equal counts return
     * 0 and keep their relative order in the stable Collections.sort.
     */
    private static Comparator<Object> numbStationSort = new Comparator<Object>() {


        @Override
        public int compare(Object c1, Object c2) {
            if (c1 instanceof CountryModel && c2 instanceof CountryModel) {
                CountryModel country1 = (CountryModel) c1;
                CountryModel country2 = (CountryModel) c2;
                if (country1.getStationCountInt() == country2.getStationCountInt()) {
                    return 0;
                }
                return country2.getStationCountInt() < country1.getStationCountInt() ? -1 : 1;
            }
            return 1;
        }
    };
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyTextViewLayout;
    private EditText searchEditT;
    private CountryAdapter mAdapter;
    /**
     * Rows currently drawn by the adapter, possibly a filtered subset; animateTo and the sort
     * dialog change it in place, so the adapter always reads this same list object.
     */
    private List<Object> mDataList;
    /**
     * Full unfiltered list from the last fetch, with the ad placeholder at index 0 when ads are
     * shown; search filters from here. It is set to null when a fetch produces nothing, which is
     * the state onClick and onRefresh check before retrying.
     */
    private List<Object> mTaskList;
    /**
     * The country-list download task; a non-null value stops setUserVisibleHint and
     * onActivityCreated from starting a second one.
     */
    private GetCountryList mTask;
    private GetCountryStationTask stationListTask;
    /**
     * Progress dialog shared by all four station fetches; each onStart replaces it and the
     * callbacks dismiss whichever one is current.
     */
    private ProgressDialog stationTaskProg;

    /**
     * Index of the chosen sort option, passed back to the dialog so it preselects the last choice;
     * 0 keeps the server order.
     */
    private int currentSortType = 0;

    /**
     * Makes the analytics screen-name event go out only the first time the fragment becomes
     * visible.
     */
    private boolean isScreenNameSent = false;

    /**
     * Single native ad view reused across binds; the adapter moves it into whichever ad row is
     * being bound.
     */
    private UnifiedNativeAdView adView_1;
    private AdLoader adLoader_1;
    /**
     * True while the search box has text; getItemViewType then treats every row as a country row.
     */
    private boolean isSearching = false;
    /**
     * Starts true and is set to true again in onStop; a successful native ad load sets it false,
     * so after a success a new native ad is requested at most once per start.
     */
    private boolean isAfterOnStop = true;
    /**
     * True when the right-hand icon is the close icon, meaning a tap clears the search instead of
     * starting voice input.
     */
    private boolean isCloseButtonActivated = false;
    private InterstitialAd interstitialAd;
    private LinearLayout mParentCountry;
    private SaveUserData mUserSavedData;
    /**
     * Country last tapped; SaveUserData reads it on a background thread to record recent access.
     */
    private CountryModel mUserPreferredModel;
    private GetCountryStationsStateList countryStationsStateList;
    private GetCountryStationsCityList mCountryStationsCityList;
    private GetCountryStationsProvinceList mCountryStationProvinceList;

    public CountryFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mDataList is created with the fragment rather than with the view, so it outlives view
        // recreation; onActivityCreated relies on that to reattach an existing adapter.
        mDataList = new ArrayList<>();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_country, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.country_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.country_swipe_refresh);
        searchEditT = (EditText) rootView.findViewById(R.id.country_edit_text);

        emptyTextViewLayout = (LinearLayout) rootView.findViewById(R.id.refresh_layout_text_message);
        mParentCountry=(LinearLayout) rootView.findViewById(R.id.id_country_fragment);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views and listeners set up below need a host activity.
        if (!isAdded())
            return;

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        emptyTextViewLayout.setOnClickListener(this);
        searchEditT.addTextChangedListener(this);
        searchEditT.setOnTouchListener(this);
        searchEditT.setOnFocusChangeListener(this);
        //set the default Search Icon
        searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
        searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        // The interstitial is loaded only while the application flag says an ad may still be
        // shown; loadAd applies further checks, and any error is swallowed so the list still
        // loads.
        if (AppApplication.getInstance().isAdAvailable()) {
            try {
                loadAd();
            } catch (Exception ignored) {
            }
        }

        // The first load starts only when the fragment is visible, and otherwise
        // setUserVisibleHint starts it later. When the view is recreated after data has loaded,
        // the existing adapter is reattached and pull-to-refresh stays off, as after a successful
        // load.
        if (mTask == null && getUserVisibleHint()) {
            mTask = new GetCountryList();
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mAdapter != null) {
            searchEditT.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(mAdapter);
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setEnabled(false);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            if (searchEditT != null) {
                // Clearing focus fires onFocusChange, which resets the right-hand icon to match
                // the current text.
                searchEditT.clearFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start so the native ad view and loader exist before the list binds its ad
        // row.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that a fresh native ad may be requested the next time the fragment is visible or
        // started.
        isAfterOnStop = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes can arrive before the view exists, hence the isAdded check and the
        // catch that reports failures to analytics.
        if (isVisibleToUser) {
            try {
                if (!isAdded())
                    return;

                if (!isScreenNameSent) {
                    isScreenNameSent = true;
                    AnalyticsHelper.getInstance().sendScreenNameEvent("Stations");
                }

                // Starts the download if none has run. If one is still running, the refresh
                // spinner is shown again, since it may have started while the fragment was hidden.
                // A finished task is left alone.
                if (mTask == null) {
                    mTask = new GetCountryList();
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    showSwipeProgress();
                }

                // Reloads the native ad only if no successful load happened since the last onStop
                // and the loader is idle. A consent type of 1 adds the non-personalised extras
                // bundle to the request.
                if (isAfterOnStop && adLoader_1 != null && !adLoader_1.isLoading()) {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1)
                        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    adLoader_1.loadAd(adRequestBuilder.build());
                }

            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsHelper.getInstance().sendUserVisibleHintFailEvent(isAdded(), "Country");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The native ad view holds ad resources and is released when the fragment is
            // destroyed.
            if (adView_1 != null) {
                adView_1.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the empty-state message restores the list area and retries the download. It
            // only retries when the previous fetch ended empty, which onPostExecute marks by
            // setting mTaskList to null.
            case R.id.refresh_layout_text_message:
                if (!isAdded())
                    return;

                swipeRefreshLayout.setVisibility(View.VISIBLE);
                emptyTextViewLayout.setVisibility(View.GONE);
                if (isAdded() && mTaskList == null) {
                    mTask = new GetCountryList();
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        Logger.show("On_Refresh: " + mDataList.size());
        // Pull-to-refresh only fetches again when nothing has ever loaded, and onPostExecute
        // removes this listener after a load anyway. This path runs the task with execute(), on
        // AsyncTask's serial executor, unlike the thread-pool launches elsewhere.
        if (isAdded() && mTaskList == null && mDataList.size() == 0) {
            mTask = new GetCountryList();
            mTask.execute();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Any non-empty text switches the right-hand icon to close and turns on search mode;
        // clearing the text brings back the microphone.
        if (charSequence.length() > 0) {
            isSearching = true;
            //change the search Icon to close to able cancel the filter
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0,
                    R.drawable.ic_close_grey600_18dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
            isCloseButtonActivated = true;
        } else {
            isSearching = false;
            //change the icon back to the microphone for voice search
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0,
                    R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
            isCloseButtonActivated = false;
        }
        // Filtering starts from the full mTaskList and the adapter animates mDataList to the
        // result. When the text is cleared, the full list comes back with the ad placeholder and
        // the view scrolls to the top.
        if (mAdapter != null) {
            final List<Object> filteredModelList = mAdapter.getFilteredList(charSequence.toString());
            mAdapter.animateTo(filteredModelList);
            if (charSequence.length() == 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the finger-up event counts. A tap hits the right-hand icon when its raw x is at
        // least the field's right edge minus the icon width. Example: a right edge of 1000 and a
        // 48-pixel icon make any x from 952 a hit.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (motionEvent.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                // With the close icon showing, the tap clears the text, and onTextChanged then
                // restores the full list and the microphone icon.
                if (isCloseButtonActivated) {
                    searchEditT.setText("");
                    searchEditT.clearFocus();
                } else {
                    try {
                        // Launches the system speech recognizer with a free-form language model;
                        // devices without one throw ActivityNotFoundException, which is reported
                        // with a toast and to Crashlytics.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        startActivityForResult(intent, SPEECH_REQUEST_CODE);
                    } catch (ActivityNotFoundException a) {
                        Toast.makeText(getActivity(),
                                R.string.id_speech_to_error_msg,
                                Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(a);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        // Returning false leaves the touch unconsumed, so the field still gains focus and places
        // the cursor normally.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        switch (view.getId()) {
            case R.id.country_edit_text:
                try {
                    // Text made only of whitespace counts as empty here, so on gaining focus the
                    // microphone icon is shown for it.
                    if (b && searchEditT.getText().toString().trim().length() == 0) {
                        searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0,
                                R.drawable.ic_microphone_grey600_24dp, 0);
                        searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                        isCloseButtonActivated = false;
                    } else if (searchEditT.getText().toString().trim().length() > 0) {
                        searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0,
                                R.drawable.ic_close_grey600_18dp, 0);
                        searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                        isCloseButtonActivated = true;
                    } else {
                        searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0,
                                R.drawable.ic_microphone_grey600_24dp, 0);
                        searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                        isCloseButtonActivated = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_STATION_ACTIVITY:
                // Returning from the station screen shows the preloaded interstitial if it has
                // finished loading and the application flag still allows an ad.
                if (interstitialAd != null && AppApplication.getInstance().isAdAvailable() && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    AnalyticsHelper.getInstance().sendAdShowedOnBackPressEvent();
                }
                break;
            case SPEECH_REQUEST_CODE:
                getActivity();
                if (resultCode == Activity.RESULT_OK) {
                    // The first recognition result is used. Putting it into the search box fires
                    // onTextChanged, so the list is filtered by the spoken words, and the cursor
                    // is placed after the text.
                    List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String stationName = results.get(0);
                    if (!TextUtils.isEmpty(stationName)) {
                        if (searchEditT != null) {
                            AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("COUNTRY", stationName);
                            searchEditT.setText(stationName);
                            searchEditT.setSelection(stationName.length());
                        }
                    }
                }
                break;
        }
    }

    private void initAdView() {
        // Builds the native ad loader once per fragment instance and requests an ad under the same
        // conditions as setUserVisibleHint, plus the fragment being visible. Ad-free users and
        // configurations without the main banner get no ad view, so the adapter's ad row stays
        // empty.
        try {

            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }

            if (isAdded() && AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                if (adView_1 == null) {
                    adView_1 = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
                    adLoader_1 = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_main_screen))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                    try {
                                        // A successful load blocks further requests until the next
                                        // onStop.
                                        isAfterOnStop = false;
                                        addValuesAppInstallAdView(nativeAd, adView_1);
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
                                        // On failure the same view is filled with a fallback
                                        // promotion instead of staying blank.
                                        addValuesAppFailedAdView(adView_1);
                                        AnalyticsHelper.getInstance().sendNativeAdFailedEvent("Country", String.valueOf(errorCode));
                                    } catch (Exception e) {

                                    }
                                }
                            }).build();
                }


                if (isAfterOnStop && getUserVisibleHint() && adLoader_1 != null && !adLoader_1.isLoading()) {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1)
                        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    adLoader_1.loadAd(adRequestBuilder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addValuesAppInstallAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // The asset views are registered on the UnifiedNativeAdView before setNativeAd, so the SDK
        // can track impressions and clicks on them.
        if (!isAdded())
            return;

        // Get the ad asset views.
        ImageView appIconView = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
        TextView adTitleTextView = (TextView) adView.findViewById(R.id.id_ad_title_tv);
        TextView appHeadlineTextView = (TextView) adView.findViewById(R.id.appinstall_headline);
        TextView appDescriptionTextView = (TextView) adView.findViewById(R.id.appinstall_body);
        Button appInstallButton = (Button) adView.findViewById(R.id.appinstall_install_button);

        adView.setHeadlineView(appHeadlineTextView);
        adView.setBodyView(appDescriptionTextView);
        adView.setCallToActionView(appInstallButton);
        adView.setIconView(appIconView);

        adTitleTextView.setTextColor(Color.WHITE);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        ((TextView) adView.getHeadlineView()).setBackgroundColor(Color.TRANSPARENT);
        ((TextView) adView.getBodyView()).setBackgroundColor(Color.TRANSPARENT);

        NativeAd.Image icon = nativeAd.getIcon();

        // Without an icon, the slot is cleared and shown grey so the row keeps its layout.
        if (icon == null) {
            ((ImageView) adView.getIconView()).setBackgroundColor(Color.GRAY);
            ((ImageView) adView.getIconView()).setImageDrawable(null);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            ((ImageView) adView.getIconView()).setBackgroundColor(Color.TRANSPARENT);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {

        // Fills the ad layout from fixed string and drawable resources when no native ad is
        // available. The whole view and each of its parts open the store link from the string
        // resources in a new task.
        if (!isAdded())
            return;

        // Get the ad asset views.
        ImageView appIconView = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
        TextView adTitleTextView = (TextView) adView.findViewById(R.id.id_ad_title_tv);
        TextView appHeadlineTextView = (TextView) adView.findViewById(R.id.appinstall_headline);
        TextView appDescriptionTextView = (TextView) adView.findViewById(R.id.appinstall_body);
        Button appInstallButton = (Button) adView.findViewById(R.id.appinstall_install_button);

        adTitleTextView.setTextColor(Color.WHITE);
        appHeadlineTextView.setText(getString(R.string.ad_heading));
        appDescriptionTextView.setText(getString(R.string.ad_body));
        appInstallButton.setText(getString(R.string.ad_call_to_action));
        appIconView.setImageResource(R.drawable.ic_podcast_app);
        appHeadlineTextView.setBackgroundColor(Color.TRANSPARENT);
        appDescriptionTextView.setBackgroundColor(Color.TRANSPARENT);
        appIconView.setBackgroundColor(Color.TRANSPARENT);


        // Each listener swallows failures to start the link, for example when no app can handle
        // the view intent.
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(defaultIntent);
                } catch (Exception e) {

                }

            }
        });

        appHeadlineTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(defaultIntent);
                } catch (Exception e) {

                }

            }
        });

        appDescriptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(defaultIntent);
                } catch (Exception e) {

                }

            }
        });

        appIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(defaultIntent);
                } catch (Exception e) {

                }

            }
        });

        appInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(defaultIntent);
                } catch (Exception e) {

                }
            }
        });
    }

    private void loadAd() {
        // Prepares the interstitial shown on return from the station screen. It loads only for
        // users who are not ad-free, when the ad type is 1 and the configured slot tag starts with
        // "INA"; if reading the tag fails, the value stays "NA", which does not match.
        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
            return;
        }

        if (AppApplication.getInstance().getConfigModel().getAdModel().getAdType() != 1)
            return;

        String adSlot = "NA";
        try {
            adSlot = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(adSlot) && adSlot.startsWith("INA")) {
            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Once the ad is shown and closed, the application-wide flag turns ads off, so
                    // later station launches use plain startActivity and onActivityCreated loads
                    // no new interstitial.
                    AppApplication.getInstance().setAdAvailable(false);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("Country", String.valueOf(i));
                }
            });
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1)
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
            interstitialAd.loadAd(adRequestBuilder.build());
        }

    }

    //Call back from the item click
    private void onItemClickListener(int position) {
        // The position comes from getChildAdapterPosition, which is NO_POSITION (-1) while the row
        // is being removed or laid out; the size check guards against the list having shrunk since
        // the click.
        if (position != RecyclerView.NO_POSITION && mDataList.size() > position) {
            if (mDataList.get(position) instanceof CountryModel) {
                CountryModel countryModel = (CountryModel) mDataList.get(position);
                String countryName = countryModel.getCountryName();

                //Define the current user accessed data
                mUserPreferredModel = countryModel;
                // The recent-access record is saved for every tapped country row, before the name
                // check; the task reads mUserPreferredModel on a background thread.
                mUserSavedData = new SaveUserData();
                mUserSavedData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                if (TextUtils.isEmpty(countryName)) {
                    return;
                }

                // Tapping the country whose stations were fetched last reopens the station screen
                // from the lists cached in ApiDataHelper, without a network call. Countries with a
                // state, city or province flag check the state list, because all three fetches
                // store their list there; the others check the plain station list.
                if (lastCountryModelSelected != null && !TextUtils.isEmpty(lastCountryModelSelected.getCountryName()) && lastCountryModelSelected.getCountryName().equals(countryName)) {
                    if (lastCountryModelSelected.isStateApiFlag()) {
                        if (ApiDataHelper.getInstance().isStateStationListAvailable()) {
                            startStationActivity();
                            return;
                        }
                    } else if (lastCountryModelSelected.isCityApiFlag()) {
                        if (ApiDataHelper.getInstance().isStateStationListAvailable()) {
                            startStationActivity();
                            return;
                        }
                    } else if (lastCountryModelSelected.isProvinceApiFlag()) {
                        if (ApiDataHelper.getInstance().isStateStationListAvailable()) {
                            startStationActivity();
                            return;
                        }
                    } else {
                        if (ApiDataHelper.getInstance().isStationListAvailable()) {
                            startStationActivity();
                            return;
                        }
                    }

                }

                try {
                    if (isAdded()) {
                        // Hides the soft keyboard opened by the search box before a fetch starts.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(searchEditT.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (isAdded()) {
                    // The fetch is chosen by the flag that parse set from the API-type field; a
                    // country with none of the three flags gets the plain station list.
                    if (countryModel.isStateApiFlag()) {
                        getCountryStateStationList(countryModel);
                    } else if (countryModel.isCityApiFlag()) {
                        getCountryCityStationList(countryModel);
                    } else if (countryModel.isProvinceApiFlag()) {
                        getCountryProvinceStationList(countryModel);
                    } else {
                        getCountryStationList(countryModel);
                    }
                }
            }
        }
    }

    private void getCountryStateStationList(CountryModel countryModel) {
        // Fetches state-grouped stations and filters for the country through
        // GetCountryStationsStateList, which reports to the callback below; the task is kept in a
        // field so the dialog's back-key handler can cancel it.
        countryStationsStateList = new GetCountryStationsStateList(new OnCountryStationStateListCallback() {
            @Override
            public void onStart() {
                try {
                    stationTaskProg = new ProgressDialog(getActivity());
                    stationTaskProg.setMessage(getString(R.string.please_wait));
                    // Back cancels the task; returning false leaves the key unconsumed, so the
                    // dialog's own back handling still runs. Touching outside the dialog does not
                    // dismiss it.
                    stationTaskProg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            try {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    if (countryStationsStateList != null)
                                        countryStationsStateList.cancel();
                                }
                            } catch (Exception e) {

                            }
                            return false;
                        }
                    });
                    stationTaskProg.setCanceledOnTouchOutside(false);
                    stationTaskProg.show();
                } catch (Exception e) {

                }
            }

            @Override
            public void onComplete(List<Object> filters, List<Object> states, CountryModel model) {
                try {
                    if (stationTaskProg != null && stationTaskProg.isShowing())
                        stationTaskProg.dismiss();
                } catch (Exception e) {

                }
                try {
                    boolean isListAvailable = false;
                    Logger.show("COUNTRY_FRAG: onComplete");
                    // Both lists must be non-empty. They then go to ApiDataHelper for the next
                    // screen, the model is remembered for the fast reopen path in
                    // onItemClickListener, and the filter screen opens. Anything else shows the
                    // error toast.
                    if (states != null && filters != null && states.size() > 0 && filters.size() > 0) {
                        ApiDataHelper.getInstance().setStationStateList(states);
                        ApiDataHelper.getInstance().setStationFiltersList(filters);
                        lastCountryModelSelected = model;
                        startStationActivity();
                        isListAvailable = true;
                    }
                    if (!isListAvailable) {
                        Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onCancel() {
                try {
                    Logger.show("COUNTRY_FRAG: onCancel");
                    if (stationTaskProg != null && stationTaskProg.isShowing())
                        stationTaskProg.dismiss();
                } catch (Exception e) {

                }
            }
        }, countryModel);

    }

    private void getCountryCityStationList(CountryModel countryModel) {
        // Same flow as getCountryStateStationList but with GetCountryStationsCityList; the city
        // list is stored through setStationStateList, so the next screen reads it from the same
        // slot as states.
        mCountryStationsCityList = new GetCountryStationsCityList(new OnCountryStationStateListCallback() {
            @Override
            public void onStart() {
                try {
                    stationTaskProg = new ProgressDialog(getActivity());
                    stationTaskProg.setMessage(getString(R.string.please_wait));
                    stationTaskProg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            try {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    if (mCountryStationsCityList != null)
                                        mCountryStationsCityList.cancel();
                                }
                            } catch (Exception e) {

                            }
                            return false;
                        }
                    });
                    stationTaskProg.setCanceledOnTouchOutside(false);
                    stationTaskProg.show();
                } catch (Exception e) {

                }
            }

            @Override
            public void onComplete(List<Object> filters, List<Object> cities, CountryModel model) {
                try {
                    if (stationTaskProg != null && stationTaskProg.isShowing())
                        stationTaskProg.dismiss();
                } catch (Exception e) {

                }
                try {
                    boolean isListAvailable = false;
                    Logger.show("COUNTRY_FRAG: onComplete");
                    // Cities and filters must both be non-empty before the screen opens; otherwise
                    // the error toast is shown.
                    if (cities != null && filters != null && cities.size() > 0 && filters.size() > 0) {
                        ApiDataHelper.getInstance().setStationStateList(cities);
                        ApiDataHelper.getInstance().setStationFiltersList(filters);
                        lastCountryModelSelected = model;
                        startStationActivity();
                        isListAvailable = true;
                    }
                    if (!isListAvailable) {
                        Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onCancel() {
                try {
                    Logger.show("COUNTRY_FRAG: onCancel");
                    if (stationTaskProg != null && stationTaskProg.isShowing())
                        stationTaskProg.dismiss();
                } catch (Exception e) {

                }
            }
        }, countryModel);

    }


    private void getCountryProvinceStationList(CountryModel countryModel) {
        // Same flow with GetCountryStationsProvinceList; provinces are also stored in the
        // state-list slot.
        mCountryStationProvinceList = new GetCountryStationsProvinceList(new OnCountryStationStateListCallback() {
            @Override
            public void onStart() {
                try {
                    stationTaskProg = new ProgressDialog(getActivity());
                    stationTaskProg.setMessage(getString(R.string.please_wait));
                    stationTaskProg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            try {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    if (mCountryStationProvinceList != null)
                                        mCountryStationProvinceList.cancel();
                                }
                            } catch (Exception e) {

                            }
                            return false;
                        }
                    });
                    stationTaskProg.setCanceledOnTouchOutside(false);
                    stationTaskProg.show();
                } catch (Exception e) {

                }
            }

            @Override
            public void onComplete(List<Object> filters, List<Object> states, CountryModel model) {
                try {
                    if (stationTaskProg != null && stationTaskProg.isShowing())
                        stationTaskProg.dismiss();
                } catch (Exception e) {

                }
                try {
                    boolean isListAvailable = false;
                    Logger.show("COUNTRY_FRAG: onComplete");
                    // Same rule: non-empty provinces and filters open the filter screen, otherwise
                    // the toast is shown.
                    if (states != null && filters != null && states.size() > 0 && filters.size() > 0) {
                        ApiDataHelper.getInstance().setStationStateList(states);
                        ApiDataHelper.getInstance().setStationFiltersList(filters);
                        lastCountryModelSelected = model;
                        startStationActivity();
                        isListAvailable = true;
                    }
                    if (!isListAvailable) {
                        Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onCancel() {
                try {
                    Logger.show("COUNTRY_FRAG: onCancel");
                    if (stationTaskProg != null && stationTaskProg.isShowing())
                        stationTaskProg.dismiss();
                } catch (Exception e) {

                }
            }
        }, countryModel);
    }


    /**
     * Country whose station data is currently cached in ApiDataHelper. It is set only after a
     * fetch succeeds and is read by startStationActivity and by the reopen check in
     * onItemClickListener.
     */
    private CountryModel lastCountryModelSelected;

    private void getCountryStationList(CountryModel countryModel) {
        // Fetches a flat station list through GetCountryStationTask for countries without a state,
        // city or province flag.
        stationListTask = new GetCountryStationTask(new OnCountryStationListCallback() {
            @Override
            public void onStart() {
                try {
                    stationTaskProg = new ProgressDialog(getActivity());
                    stationTaskProg.setMessage(getString(R.string.please_wait));
                    stationTaskProg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            try {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    if (stationListTask != null)
                                        stationListTask.cancel();
                                }
                            } catch (Exception e) {

                            }
                            return false;
                        }
                    });
                    stationTaskProg.setCanceledOnTouchOutside(false);
                    stationTaskProg.show();
                } catch (Exception e) {

                }
            }

            @Override
            public void onComplete(List<StationModel> stations, Object model) {
                try {
                    // The callback can arrive after the fragment is detached, and then nothing is
                    // touched, including the dialog.
                    if (!isAdded())
                        return;
                    try {
                        if (stationTaskProg != null && stationTaskProg.isShowing())
                            stationTaskProg.dismiss();
                    } catch (Exception e) {

                    }
                    // A non-empty list is cached and the plain stations screen opens. An empty
                    // list does nothing visible, and only a null list shows the error toast.
                    if (stations != null) {
                        if (stations.size() > 0) {
                            ApiDataHelper.getInstance().setStationList(stations);
                            lastCountryModelSelected = (CountryModel) model;
                            startStationActivity();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onCancel() {
                try {
                    if (stationTaskProg != null && stationTaskProg.isShowing())
                        stationTaskProg.dismiss();
                } catch (Exception e) {

                }
            }
        }, countryModel, false);
    }


    //Show Sort Dialog on Menu items
    public void showSortDialog() {
        // Offers four orders: 0 keeps the server order, 1 sorts A to Z, 2 sorts Z to A and 3 sorts
        // by station count. Each choice reloads both lists from ApiDataHelper, sorts them, puts
        // the ad placeholder back at the top and sets the adapter again so every row rebinds.
        try {
            if (!isAdded())
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sort_country_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_countries, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    resetListData();
                                    addNativeAdModel();
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 1:
                                    resetListData();
                                    // Sorting runs before addNativeAdModel, so the placeholder is
                                    // inserted at index 0 after the countries are ordered and the
                                    // comparator never sees it.
                                    Collections.sort(mDataList, aToZSort);
                                    if (mTaskList != null)
                                        Collections.sort(mTaskList, aToZSort);
                                    addNativeAdModel();
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 2:
                                    resetListData();
                                    Collections.sort(mDataList, zToASort);
                                    if (mTaskList != null)
                                        Collections.sort(mTaskList, zToASort);
                                    addNativeAdModel();
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 3:
                                    try {
                                        resetListData();
                                        Collections.sort(mDataList, numbStationSort);
                                        Collections.sort(mTaskList, numbStationSort);
                                        addNativeAdModel();
                                        recyclerView.setAdapter(mAdapter);
                                    } catch (Exception e) {

                                    }
                                    break;
                            }
                            // Stored so the next dialog preselects this choice.
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {

        }

    }

    //Function clear data saved when sort dialog is created.
    private void resetListData() {
        // Both lists are refilled from the country list stored by onPostExecute, which drops any
        // search filter and earlier sort; a failure is only logged, leaving the lists as they were
        // at that point.
        try {
            mTaskList.clear();
            mTaskList.addAll(ApiDataHelper.getInstance().getCountryList());
            mDataList.clear();
            mDataList.addAll(ApiDataHelper.getInstance().getCountryList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addNativeAdModel() {
        // Prepends a NativeAdTempModel to both lists when the user is not ad-free and the main
        // banner is enabled; the adapter shows row 0 as the ad only while no search is active.
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }

            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mTaskList.add(0, new NativeAdTempModel());
                mDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void showSwipeProgress() {
        try {
            // onPostExecute turns pull-to-refresh off after a load, so it is turned back on here
            // for the spinner to show. setRefreshing is posted to the view's message queue, so it
            // runs after the current layout pass.
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startStationActivity() {
        Class stationsActivity;
        // Countries with a state, city or province flag open CountryStationsWithFiltersActivity
        // and the rest open StationsActivity, with the selected CountryModel as the
        // station_country_name extra. lastCountryModelSelected must be set first. While ads are
        // allowed, the host activity starts the screen for a result with
        // REQUEST_CODE_STATION_ACTIVITY.
        if (lastCountryModelSelected.isStateApiFlag()) {
            stationsActivity = CountryStationsWithFiltersActivity.class;
        } else if (lastCountryModelSelected.isCityApiFlag()) {
            stationsActivity = CountryStationsWithFiltersActivity.class;
        } else if (lastCountryModelSelected.isProvinceApiFlag()) {
            stationsActivity = CountryStationsWithFiltersActivity.class;
        } else {
            stationsActivity = StationsActivity.class;
        }
        Intent countryListIntent = new Intent(getActivity().getApplicationContext(), stationsActivity);
        countryListIntent.putExtra("station_country_name", lastCountryModelSelected);
        if (AppApplication.getInstance().isAdAvailable()) {
            getActivity().startActivityForResult(countryListIntent, REQUEST_CODE_STATION_ACTIVITY);
            Logger.show("isAd");
        } else {
            startActivity(countryListIntent);
        }
    }

    /**
     * Downloads and parses the country list off the main thread. onPreExecute prepares an empty
     * mTaskList and shows the spinner, and doInBackground fills mTaskList. onPostExecute then
     * either builds the adapter from it or shows the empty-state message.
     */
    private class GetCountryList extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mTaskList == null)
                mTaskList = new ArrayList<>();

            showSwipeProgress();
            // Cleared so a retry does not append to an earlier partial list.
            mTaskList.clear();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // The first attempt uses getDomain with false. An empty result is turned into an
                // exception, so it takes the same retry path as a network error.
                String response = NetworkAPIHandler.getInstance().get(getCountryAPI(false));
                if (!TextUtils.isEmpty(response))
                    mTaskList.addAll(parse(response));

                if (mTaskList != null && mTaskList.size() == 0)
                    throw new Exception("Error 1");
            } catch (Exception e) {
                // Each failed attempt sends an analytics event naming the default domain. Up to
                // three more attempts follow, each with getDomain(true). The chain stops at the
                // first attempt that leaves mTaskList non-empty, so at most four requests are
                // made.
                AnalyticsHelper.getInstance().sendCountryFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()));
                e.printStackTrace();

                try {
                    String response = NetworkAPIHandler.getInstance().get(getCountryAPI(true));
                    if (!TextUtils.isEmpty(response))
                        mTaskList.addAll(parse(response));

                    if (mTaskList != null && mTaskList.size() == 0)
                        throw new Exception("Error 2");
                } catch (Exception e1) {
                    AnalyticsHelper.getInstance().sendCountryFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()));
                    e1.printStackTrace();

                    try {
                        String response = NetworkAPIHandler.getInstance().get(getCountryAPI(true));
                        if (!TextUtils.isEmpty(response))
                            mTaskList.addAll(parse(response));

                        if (mTaskList != null && mTaskList.size() == 0)
                            throw new Exception("Error 3");
                    } catch (Exception e2) {
                        AnalyticsHelper.getInstance().sendCountryFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()));
                        e2.printStackTrace();

                        try {
                            String response = NetworkAPIHandler.getInstance().get(getCountryAPI(true));
                            if (!TextUtils.isEmpty(response))
                                mTaskList.addAll(parse(response));

                            if (mTaskList != null && mTaskList.size() == 0)
                                throw new Exception("Error 4");
                        } catch (Exception e3) {
                            AnalyticsHelper.getInstance().sendCountryFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()));
                            e3.printStackTrace();
                        }
                    }
                }
            }

            // Results are passed through the shared mTaskList field, not through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (!isAdded())
                return;

            Logger.show("onPostExecute: Task " + mTaskList.size() + " Data " + mDataList.size());

            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // On success the list is stored in ApiDataHelper, copied into mDataList, given the ad
            // placeholder and wrapped in a new adapter, and pull-to-refresh is switched off. On
            // failure mTaskList becomes null, which allows a retry by tapping the message or
            // refreshing.
            if (mTaskList.size() > 0) {
                searchEditT.setVisibility(View.VISIBLE);
                ApiDataHelper.getInstance().setCountryList(mTaskList);

                mDataList.addAll(mTaskList);
                addNativeAdModel();
                mAdapter = new CountryAdapter();
                recyclerView.setAdapter(mAdapter);

                swipeRefreshLayout.setOnRefreshListener(null);
                swipeRefreshLayout.setEnabled(false);
            } else {
                mTaskList = null;
                emptyTextViewLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.GONE);
            }

        }

        private String getCountryAPI(boolean isDefaultDomain) {
            // Builds the request URL from the chosen domain, the country endpoint resource and the
            // query parameters from getPostData.
            return DomainHelper.getDomain(getActivity(), isDefaultDomain) + getString(R.string.api_country) + getPostData();
        }


        private String getPostData() {
            // Each parameter is appended as &name=value without URL encoding. If the language
            // lookup fails, lc stays empty. The country code comes from the saved preference,
            // falling back to AppApplication.getCountryCode when the preference is empty or its
            // lookup throws.
            StringBuilder stringBuilder = new StringBuilder();

            String deviceLC = "";
            try {
                deviceLC = AppApplication.getDeviceLanguageISO3();
            } catch (Exception e) {

            }
            String countryCode = "";
            try {
                countryCode = PreferenceHelper.getDefaultCountryCCPref(getActivity());
                if (TextUtils.isEmpty(countryCode))
                    countryCode = AppApplication.getCountryCode();
            } catch (Exception e) {
                countryCode = AppApplication.getCountryCode();
            }

            stringBuilder.append("&lc=").append(deviceLC)
                    .append("&mobile_make=").append(AppApplication.getMobileMake())
                    .append("&mobile_model=").append(AppApplication.getMobileModel())
                    .append("&mobile_os=").append(AppApplication.getMobileOS())
                    .append("&app_version=").append(AppApplication.getAppVersion())
                    .append("&country_code=").append(countryCode)
                    .append("&imei=NA")
                    .append("&appusage_cntr=").append(AppApplication.getInstance().getAppCounter());
            Logger.show(stringBuilder.toString());
            return stringBuilder.toString();
        }

        private List<CountryModel> parse(String response) throws Exception {
            // Each line containing '#' becomes one CountryModel, and other lines are skipped.
            // Countries whose ISO code is in the saved "Countries" preference list are taken out
            // of the server order and placed at the front in preference order.
            List<CountryModel> mContriesList = new ArrayList<CountryModel>();

            // Sort the list kept in Preference and display all fav on the top of the list.
            List<JSONObject> userPrefCountriesList = ApiDataHelper.getInstance().getCountryPreferencesList("Countries");
            // One slot per preferred country; slots left empty by countries missing from the
            // response are dropped after the loop.
            CountryModel[] modelArray = new CountryModel[userPrefCountriesList.size()];

            // Reversed before any lookup, so the positions getPosition reports refer to the
            // reversed order.
            Collections.reverse(userPrefCountriesList);

            BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("#")) {
                    Logger.show("CountryLine: " + line);
                    CountryModel country = new CountryModel();
                    // Line fields: name#count#iso#flag#apiType#englishName#alias
                    StringTokenizer st2 = new StringTokenizer(line.trim(), "#");
                    // StringTokenizer treats consecutive '#' as one separator, so an empty field
                    // shifts later values into earlier setters, and missing trailing fields stay
                    // unset.
                    if (st2.hasMoreTokens())
                        country.setCountryName(st2.nextToken());
                    if (st2.hasMoreTokens())
                        country.setStationCount(st2.nextToken());
                    if (st2.hasMoreTokens())
                        country.setCountryIsoCode(st2.nextToken());
                    if (st2.hasMoreTokens())
                        country.setCountryFlag(st2.nextToken());
                    if (st2.hasMoreTokens()) {
                        // The API-type field sets at most one flag: "1" sets state, "2" city and
                        // "3" province. Any other value leaves all three off, and the country uses
                        // the plain station list.
                        String tokenCountAPI = st2.nextToken();
                        if (!TextUtils.isEmpty(tokenCountAPI))
                            if (tokenCountAPI.equals("1")) {
                                country.setStateApiFlag(true);
                            } else if (tokenCountAPI.equals("2")) {
                                country.setCityApiFlag(true);
                            } else if (tokenCountAPI.equals("3")) {
                                country.setProvinceApiFlag(true);
                            }
                    }
                    if (st2.hasMoreTokens())
                        country.setCountryNameEnglish(st2.nextToken());
                    if (st2.hasMoreTokens())
                        country.setCountryAliasName(st2.nextToken());

                    // Example: if the reversed preference list gives FR position 0 and DE position
                    // 1, a response ordered DE, US, FR fills modelArray with [FR, DE] and leaves
                    // [US], so the result is FR, DE, US. A second line with the same ISO code
                    // overwrites its slot.
                    if (userPrefCountriesList.size() == 0) {
                        mContriesList.add(country);
                    } else if (ApiDataHelper.getInstance().contains(userPrefCountriesList, country.getCountryIsoCode())) {
                        int preferredPosition = ApiDataHelper.getInstance().getPosition(userPrefCountriesList, country.getCountryIsoCode());
                        modelArray[preferredPosition] = country;
                    } else {
                        mContriesList.add(country);
                    }
                }
            }

            List<CountryModel> preferredList = new ArrayList<CountryModel>(Arrays.asList(modelArray));
            // Removes every null slot in one call.
            preferredList.removeAll(Collections.singleton(null));
            if (preferredList.size() != 0)
                mContriesList.addAll(0, preferredList);

            bufferedReader.close();
            return mContriesList;
        }
    }

    /**
     * Draws mDataList with two kinds of row, the shared native ad view and a country row, and
     * holds the filter and diff helpers that onTextChanged uses.
     */
    private class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Two view-type codes tell the ad row apart from country rows.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == VIEW_TYPE_ADS) {

                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                CountryAdViewHolder countryAdViewHolder = new CountryAdViewHolder(view);
                return countryAdViewHolder;
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_country_row, parent, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read from the view at click time, so a row moved by
                        // filtering still maps to its current index in mDataList.
                        int position = recyclerView.getChildAdapterPosition(view);
                        onItemClickListener(position);
                    }
                });
                return new CountryViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

            try {
                int viewType = getItemViewType(i);

                if (viewType == VIEW_TYPE_ADS) {

                    CountryAdViewHolder countryAdViewHolder = (CountryAdViewHolder) holder;

                    // The single adView_1 can have only one parent, so it is detached from any
                    // earlier container before being added; a container that already has a child
                    // is left as it is.
                    if (countryAdViewHolder != null && adView_1 != null) {
                        if (countryAdViewHolder.adContainer.getChildCount() == 0) {
                            countryAdViewHolder.adContainer.removeAllViews();
                            try {
                                if (adView_1.getParent() != null) {
                                    ((ViewGroup) adView_1.getParent()).removeView(adView_1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (adView_1 != null) {
                                countryAdViewHolder.adContainer.addView(adView_1);
                                Logger.show("Country > ChildAdded");
                            }
                        }
                    }


                } else {
                    // Only CountryModel entries are bound. A flag URL is loaded by ImageHelper
                    // with the default flag as placeholder, and an empty URL or a load error shows
                    // the default flag directly.
                    if (mDataList.get(i) instanceof CountryModel) {
                        CountryModel countryModel = (CountryModel) mDataList.get(i);
                        //checking the condition to avoid, null value of model object from server
                        if (countryModel != null) {
                            CountryViewHolder mHolder = (CountryViewHolder) holder;
                            try {
                                if (TextUtils.isEmpty(countryModel.getCountryFlag())) {
                                    mHolder.flagImage.setImageResource(R.drawable.ic_flag_default);
                                } else {
                                    ImageHelper.getInstance().displayImage(countryModel.getCountryFlag(), R.drawable.ic_flag_default, mHolder.flagImage);
                                }
                            } catch (Exception e) {
                                mHolder.flagImage.setImageResource(R.drawable.ic_flag_default);
                            }
                            mHolder.countryName.setText(countryModel.getCountryName());
                            mHolder.stationCount.setText(countryModel.getStationCount());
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
            // While searching, every row is a country row, so no ad layout is created for search
            // results.
            if (isSearching) {
                return VIEW_TYPE_LIST_ITEM;
            } else if (mDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            }
            return VIEW_TYPE_LIST_ITEM;
        }

        private List<Object> getFilteredList(String query) {
            // Returns a new list and leaves mTaskList unchanged. A null, empty or whitespace-only
            // query returns all of mTaskList, placeholder included. Otherwise the trimmed,
            // lowercased query must appear in the country name, English name or alias; for example
            // "ger" matches an English name of "Germany".
            final List<Object> filteredModelList = new ArrayList<>();
            if (!TextUtils.isEmpty(query)) {
                query = query.trim();
                query = query.toLowerCase();
                final int textLength = query.length();
                if (textLength == 0) {
                    filteredModelList.addAll(mTaskList);
                } else {
                    for (int i = 0; i < mTaskList.size(); i++) {
                        if (mTaskList.get(i) instanceof CountryModel) {
                            CountryModel model = (CountryModel) mTaskList.get(i);
                            if (model.getCountryName().toLowerCase().contains(query)
                                    || model.getCountryNameEnglish().toLowerCase().contains(query)
                                    || model.getCountryAliasName().toLowerCase().contains(query)) {
                                filteredModelList.add(model);
                            }
                        }
                    }
                }
            } else {
                filteredModelList.addAll(mTaskList);
            }

            return filteredModelList;
        }

        /**
         * for animation purpose
         * @param models
         */
        public void animateTo(List<Object> models) {
            // Removals run first and additions next, so the move pass only reorders items present
            // in both lists; after the three passes mDataList holds the same items as models in
            // the same order.
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks backward so removing an item does not shift indexes still to be visited.
            // Example: from mDataList [ad, A, B, C] to [B], C is removed at 3, A at 1 and the ad
            // at 0, leaving [B].
            for (int i = mDataList.size() - 1; i >= 0; i--) {
                final Object model = mDataList.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Inserts each missing item at its index in the new list. Example: from [B] to [ad, A,
            // B, C], the ad goes in at 0 and A at 1, B is already at 2, and C goes in at 3.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Object model = newModels.get(i);
                if (!mDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // For each target index, starting from the end, an item found elsewhere in mDataList
            // is moved to that index, giving the final order.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newModels.get(toPosition);
                final int fromPosition = mDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        public Object removeItem(int position) {
            // Each of these three mutators changes mDataList and sends the matching notify call,
            // so the RecyclerView animates the change.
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
    }

    /**
     * Caches the flag, name and count views of a country row.
     */
    private static class CountryViewHolder extends RecyclerView.ViewHolder {
        private ImageView flagImage;
        private TextView countryName;
        private TextView stationCount;

        public CountryViewHolder(View convertView) {
            super(convertView);
            flagImage = (ImageView) convertView.findViewById(R.id.cust_country_image);
            countryName = (TextView) convertView.findViewById(R.id.cust_country_name);
            stationCount = (TextView) convertView.findViewById(R.id.cust_country_count);
        }
    }

    /**
     * Holds the FrameLayout that receives adView_1.
     */
    private static class CountryAdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout adContainer;

        public CountryAdViewHolder(View view) {
            super(view);
            adContainer = (FrameLayout) view.findViewById(R.id.search_ad_view_container);
        }
    }


    /**
     * Records the tapped country as recently accessed. An existing stored value is passed to
     * ApiDataHelper to update; otherwise a new record is created and saved to preferences.
     * Failures are only printed.
     */
    private class SaveUserData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                String storedPreference = PreferenceHelper.getPrefUserRecentlyAccessedCountries(getActivity());
                if (storedPreference != null) {
                    ApiDataHelper.getInstance().updateUserRecentAccessedData(storedPreference, "Countries",
                            mUserPreferredModel.getCountryName(), mUserPreferredModel.getCountryIsoCode(), mUserPreferredModel.getCountryFlag());
                } else {
                    String newPreference = ApiDataHelper.getInstance().createUserRecentAccessedData("Countries",
                            mUserPreferredModel.getCountryName(), mUserPreferredModel.getCountryIsoCode(), mUserPreferredModel.getCountryFlag());
                    PreferenceHelper.setPrefUserRecentlyAccessedCountries(getActivity(), newPreference);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Log.e("SAVE DATA CALL", "EXECUTED");
        }
    }

}
