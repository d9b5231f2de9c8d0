/*
 * Shows a swipe-to-refresh list of recommended radio stations. Station rows are mixed with one
 * native ad row and two horizontal podcast rows. A GetRecommendedStationTask callback fills two
 * parallel lists: mRecommendedStationsDataList, which the adapter shows, and mStationTempList,
 * which search filters from. It then puts an ad placeholder at the top and fetches recommended
 * podcasts, whose placeholders are spliced into both lists once parsed. Native and interstitial
 * ads are set up from lifecycle callbacks, and a new native ad is requested when the page is
 * visible after a stop. Tapping a station plays it through the media controller, each row's
 * overflow menu offers favorite, share, comment and report actions, and the options menu opens a
 * sort dialog that reorders both lists.
 */
package com.welnera.radioworld.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.welnera.radioworld.activities.FeedbackActivity;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.adapters.PodCastDataAdapter;
import com.welnera.radioworld.asynctask.GetRecommendedPodCastTask;
import com.welnera.radioworld.asynctask.GetRecommendedStationTask;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnRecommendedStationListCallback;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.models.podcast.PodCastModel;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the SwipeRefreshLayout listener in onActivityCreated and showSwipeProgress, so a
 * pull gesture reaches onRefresh and restarts the station fetch.
 */
public class RecommendedStationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    public static final String TAG = "RecommendedStationFragment";
    private StationAdapter mAdapter;
    private TextView mRecommendedStationHeading;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GetRecommendedStationTask mTask;
    /**
     * Index of the last choice made in the sort dialog, used to preselect that choice the next
     * time; 0 is the order the stations arrived in.
     */
    private int currentSortType = 0;
    /**
     * When true, getItemViewType reports every position as a station row, bypassing the ad and
     * podcast row types.
     */
    private boolean mIsSearching = false;
    /**
     * Built once in initAdView; its callbacks fill adView_1, and loads are requested from
     * initAdView and setUserVisibleHint.
     */
    private AdLoader adLoader_1;
    /**
     * The one native ad view for the whole list; the adapter moves it into whichever ad row is
     * bound, and onDestroy destroys it.
     */
    private UnifiedNativeAdView adView_1;
    /**
     * Created in loadAd only for ad type 1 with a matching tag, and shown from onActivityResult
     * once loaded.
     */
    private InterstitialAd interstitialAd;
    /**
     * A result delivered with this request code triggers the interstitial in onActivityResult.
     */
    private static final int REQUEST_CODE_STATION_ACTIVITY = 112;
    /**
     * Rows the adapter displays, by position: StationModel entries plus NativeAdTempModel and
     * PodCastModel placeholders. Replaced on each successful fetch, and changed in place by
     * sorting, reset and search animation.
     */
    private List<Object> mRecommendedStationsDataList;
    /**
     * Parallel copy of the rows, built alongside mRecommendedStationsDataList. Search filters from
     * it so stations hidden by an earlier query can come back, and the sort action only opens
     * while it is non-empty.
     */
    private List<Object> mStationTempList;
    /**
     * Podcasts parsed from the last successful podcast response; the podcast rows read their
     * heading from its first element.
     */
    private List<PodCastModel> mRecommendedPodCastList;
    /**
     * Shared by every podcast row. It is reset to null when a new podcast list arrives, so the
     * next bind builds an adapter over the fresh list.
     */
    private PodCastDataAdapter mPodCastDataAdapter;
    private GetRecommendedPodCastTask mGetPodCastTask;
    /**
     * True at start and after each onStop, and false once a native ad has loaded. This gates
     * native ad requests, so a new ad is requested only after the fragment has been stopped.
     */
    private boolean isAfterOnStop = true;

    /**
     * Compares station names case-insensitively by upper-casing both. Non-station items sort ahead
     * of stations and keep their relative order.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        public int compare(Object left, Object right) {
            if (left instanceof StationModel && right instanceof StationModel) {
                StationModel leftStation = (StationModel) left;
                StationModel rightStation = (StationModel) right;
                return leftStation.getStationName().toUpperCase().compareTo(rightStation.getStationName().toUpperCase());
            }
            // Worked cases: station against non-station gives 1 - 0 = 1, non-station against
            // station gives -1, and two non-stations give 0.
            return (left instanceof StationModel ? 1 : 0) - (right instanceof StationModel ? 1 : 0);
        }
    };

    /**
     * Descending by upper-cased station name, done by swapping the operands of the A-to-Z
     * comparison; non-station items still sort ahead of stations. Example: 'abc' and 'ABD' put
     * 'ABD' first.
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        public int compare(Object left, Object right) {
            if (left instanceof StationModel && right instanceof StationModel) {
                StationModel leftStation = (StationModel) left;
                StationModel rightStation = (StationModel) right;
                return rightStation.getStationName().toUpperCase().compareTo(leftStation.getStationName().toUpperCase());
            }
            return (left instanceof StationModel ? 1 : 0) - (right instanceof StationModel ? 1 : 0);
        }
    };

    /**
     * Orders stations by upper-cased genre in descending order, comparing right against left. Any
     * pair that is not two stations, or whose genre lookup throws, returns 1.
     */
    private static Comparator<Object> genreSort = new Comparator<Object>() {
        public int compare(Object left, Object right) {
            try {
                if (left instanceof StationModel && right instanceof StationModel) {
                    StationModel leftStation = (StationModel) left;
                    StationModel rightStation = (StationModel) right;
                    return rightStation.getStationGenre().toUpperCase().compareTo(leftStation.getStationGenre().toUpperCase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    };

    /**
     * Highest bitrate first: equal parsed bitrates give 0 and a larger left value gives -1.
     * Example: '320' against '128' gives -1, so 320 sorts first. If either value fails
     * Integer.parseInt, the exception is printed and 1 is returned, as for any pair that is not
     * two stations.
     */
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {
        public int compare(Object left, Object right) {
            try {
                if (left instanceof StationModel && right instanceof StationModel) {
                    StationModel leftStation = (StationModel) left;
                    StationModel rightStation = (StationModel) right;
                    if (Integer.parseInt(leftStation.getStationBitrate()) == Integer.parseInt(rightStation.getStationBitrate()))
                        return 0;
                    else {
                        if (Integer.parseInt(rightStation.getStationBitrate()) < Integer.parseInt(leftStation.getStationBitrate()))
                            return -1;
                        else
                            return 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    };

    /**
     * Lowest bitrate first, from the difference of the parsed values. A value that does not parse
     * counts as 0.
     */
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {
        public int compare(Object left, Object right) {
            if (left instanceof StationModel && right instanceof StationModel) {
                StationModel leftStation = (StationModel) left;
                StationModel rightStation = (StationModel) right;
                return AppApplication.parseBitrate(leftStation.getStationBitrate()) - AppApplication.parseBitrate(rightStation.getStationBitrate());
            }
            return (left instanceof StationModel ? 1 : 0) - (right instanceof StationModel ? 1 : 0);
        }
    };

    /**
     * Creates both row lists before any view exists, so size checks and getItemCount work before
     * the first fetch. Also opts into the options menu that carries the sort action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecommendedStationsDataList = new ArrayList<>();
        mStationTempList = new ArrayList<>();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views here; listeners, the layout manager and the first load are set up in
        // onActivityCreated, once the activity exists.
        final View view = inflater.inflate(R.layout.fragment_recommended_stations, container, false);
        mRecommendedStationHeading = view.findViewById(R.id.id_recommended_heading);
        recyclerView = view.findViewById(R.id.country_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.country_swipe_refresh);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wires the refresh listener, divider and layout manager, and prepares the interstitial
        // when ads are available. The station fetch starts here only if no task exists yet and the
        // page is visible; otherwise setUserVisibleHint starts it later.
        if (isAdded()) {
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            swipeRefreshLayout.setOnRefreshListener(this);
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            if (AppApplication.getInstance().isAdAvailable()) {
                try {
                    loadAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mTask == null && getUserVisibleHint()) {
                getRecommendedStations();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On each start this builds the native ad loader if needed and, after a stop, requests a
        // fresh native ad while the page is visible.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the next start or visibility change should request a new native ad.
        isAfterOnStop = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the native ad held by the shared ad view; a failure is only printed.
            if (adView_1 != null) {
                adView_1.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A pager calls this when the page gains or loses visibility, possibly before the fragment is
     * attached, so the isAdded check skips all work until then. When visible, it fetches stations
     * if no task exists and no rows are loaded. It also requests a native ad if none has loaded
     * since the last stop and the loader is idle. Any exception is printed and reported to
     * AnalyticsHelper together with the added state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            try {
                if (isAdded()) {
                    if ((mTask == null && mRecommendedStationsDataList.size() == 0)) {
                        getRecommendedStations();
                    }
                    if (isAfterOnStop) {
                        if (adLoader_1 != null && !adLoader_1.isLoading()) {
                            final AdRequest.Builder builder = new AdRequest.Builder();
                            // Consent type 1 attaches the non-personalised extras bundle to the
                            // AdMob request; any other type sends a plain request.
                            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                                builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                            }
                            adLoader_1.loadAd(builder.build());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsHelper.getInstance().sendUserVisibleHintFailEvent(isAdded(), "Recommended");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.country_favorite_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            // The dialog is offered only after a fetch has filled mStationTempList.
            if (mStationTempList != null && mStationTempList.size() > 0) {
                showSortDialog();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_STATION_ACTIVITY) {
            // Shows the interstitial prepared by loadAd only once it has finished loading. Its
            // onAdClosed clears the app-wide ad flag, which stops later results from showing it
            // again.
            if (interstitialAd != null && AppApplication.getInstance().isAdAvailable()) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    AnalyticsHelper.getInstance().sendAdShowedOnBackPressEvent();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Restarts the station fetch from a pull gesture; the callback's onComplete or onCancel
        // stops the spinner.
        if (isAdded()) {
            getRecommendedStations();
        }
    }

    /**
     * Does nothing for users who are ad-free up to the current date. When the config enables the
     * main banner, it inflates the shared ad view and builds the native loader the first time,
     * then requests an ad only while isAfterOnStop is set and the page is visible.
     */
    private void initAdView() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (isAdded()) {
                // addNativeAdModel checks the same ad-free state and banner flag before inserting
                // the ad placeholder row.
                if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                    if (adView_1 == null) {
                        adView_1 = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
                        AdLoader.Builder builder = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_main_screen));
                        adLoader_1 = builder.forUnifiedNativeAd(
                                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                    @Override
                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                        try {
                                            // Clearing the flag stops initAdView and
                                            // setUserVisibleHint from requesting another ad until
                                            // the next onStop.
                                            isAfterOnStop = false;
                                            addValuesAppInstallAdView(unifiedNativeAd, adView_1);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                try {
                                    // On failure the same view is filled with the built-in
                                    // podcast-app promotion, and the error code is sent to
                                    // analytics.
                                    addValuesAppFailedAdView(adView_1);
                                    AnalyticsHelper.getInstance().sendNativeAdFailedEvent("Recommended", String.valueOf(errorCode));
                                } catch (Exception e) {
                                    //do nothing
                                }
                            }
                        }).build();
                    }
                    if (isAfterOnStop && getUserVisibleHint()) {
                        if (adLoader_1 != null && !adLoader_1.isLoading()) {
                            final AdRequest.Builder builder = new AdRequest.Builder();
                            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                                builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                            }
                            adLoader_1.loadAd(builder.build());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the headline, body, call-to-action and icon views with the native ad view and
     * fills them from the loaded ad. setNativeAd is called last, so the views are registered
     * before the ad is bound to them. Without an icon, the image slot is cleared and shown gray.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd adData, UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView adIcon = adView.findViewById(R.id.appinstall_app_icon);
            TextView adTitle = adView.findViewById(R.id.id_ad_title_tv);
            TextView adHeading = adView.findViewById(R.id.appinstall_headline);
            TextView adBody = adView.findViewById(R.id.appinstall_body);
            Button adInstall = adView.findViewById(R.id.appinstall_install_button);
            adView.setHeadlineView(adHeading);
            adView.setBodyView(adBody);
            adView.setCallToActionView(adInstall);
            adView.setIconView(adIcon);
            adTitle.setTextColor(Color.WHITE);
            adHeading.setText(adData.getHeadline());
            adBody.setText(adData.getBody());
            adInstall.setText(adData.getCallToAction());
            adHeading.setBackgroundColor(Color.TRANSPARENT);
            adBody.setBackgroundColor(Color.TRANSPARENT);
            NativeAd.Image icon = adData.getIcon();
            if (icon == null) {
                adIcon.setBackgroundColor(Color.GRAY);
                adIcon.setImageDrawable(null);
            } else {
                adIcon.setImageDrawable(icon.getDrawable());
                adIcon.setBackgroundColor(Color.TRANSPARENT);
            }
            adView.setNativeAd(adData);
        }
    }

    /**
     * Fallback content for when no native ad loads: fixed strings and the podcast-app icon. The
     * whole view and each of its parts open the podcast app's store link when tapped.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView adIcon = adView.findViewById(R.id.appinstall_app_icon);
            TextView adTitle = adView.findViewById(R.id.id_ad_title_tv);
            TextView adHeading = adView.findViewById(R.id.appinstall_headline);
            TextView adBody = adView.findViewById(R.id.appinstall_body);
            Button adInstall = adView.findViewById(R.id.appinstall_install_button);
            adTitle.setTextColor(Color.WHITE);
            adHeading.setText(getString(R.string.ad_heading));
            adBody.setText(getString(R.string.ad_body));
            adInstall.setText(getString(R.string.ad_call_to_action));
            adIcon.setImageResource(R.drawable.ic_podcast_app);
            adHeading.setBackgroundColor(Color.TRANSPARENT);
            adBody.setBackgroundColor(Color.TRANSPARENT);
            adIcon.setBackgroundColor(Color.TRANSPARENT);
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The new-task flag is added to the view intent, and any failure to start
                        // it is swallowed by the empty catch.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            });
            adHeading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            });
            adBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            });
            adIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            });
            adInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            });
        }
    }

    /**
     * Prepares the back-press interstitial. Only ad type 1 does anything, and only when the
     * back-from-station tag starts with 'INA'. If reading the tag throws, the default 'NA' stays,
     * does not match, and no interstitial is created. Type 2 and all other values do nothing.
     */
    private void loadAd() {

        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
            return;
        }

        int adType = AppApplication.getInstance().getConfigModel().getAdModel().getAdType();
        switch (adType) {
            case 1:
                String adCountryId = "NA";
                try {
                    adCountryId = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
                } catch (Exception e) {
                    //do nothing
                }
                // Example: a tag 'INA_1' creates the interstitial, while 'NA', null or '' skip it.
                if (!TextUtils.isEmpty(adCountryId) && adCountryId.startsWith("INA")) {
                    interstitialAd = new InterstitialAd(getActivity());
                    interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            // Once the ad closes, the app-wide flag is cleared, so
                            // onActivityResult skips the interstitial afterwards and
                            // onActivityCreated skips loadAd.
                            AppApplication.getInstance().setAdAvailable(false);
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("Recommended", String.valueOf(errorCode));
                        }
                    });

                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    }

                    AdRequest adRequest = builder.build();
                    // The load is asynchronous; onActivityResult checks isLoaded before showing
                    // the ad.
                    interstitialAd.loadAd(adRequest);
                }
                break;
            case 2:
                break;
        }
    }

    /**
     * Builds a GetRecommendedStationTask with the callback below and stores it in mTask. A
     * non-null mTask stops onActivityCreated from starting another fetch, and setUserVisibleHint
     * as well. The onStart callback shows the refresh spinner.
     */
    private void getRecommendedStations() {
        mTask = new GetRecommendedStationTask(new OnRecommendedStationListCallback() {
            @Override
            public void onStart() {
                showSwipeProgress();
            }

            @Override
            public void onComplete(List<StationModel> data) {
                try {
                    // Results that arrive after the fragment is detached are ignored, and any
                    // exception while applying them is swallowed.
                    if (isAdded()) {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // A null list hides the list and shows an error toast. An empty list
                        // leaves the current rows untouched, with only the spinner stopped.
                        if (data != null) {
                            if (data.size() > 0) {
                                // Hands the fetched stations to ApiDataHelper; resetListData later
                                // refills both lists from its getRecommendedStationsList.
                                ApiDataHelper.getInstance().setRecommendedStationList(data);
                                // New lists rather than clear(), so both start from exactly the
                                // fetched stations before any placeholder is added.
                                mRecommendedStationsDataList = new ArrayList<>();
                                mStationTempList = new ArrayList<>();
                                mRecommendedStationsDataList.addAll(data);
                                mStationTempList.addAll(data);
                                recyclerView.setVisibility(View.VISIBLE);
                                addNativeAdModel();
                                // A new adapter is attached before the podcast fetch, because
                                // addPodCastAdModel notifies mAdapter when it splices in the
                                // podcast rows.
                                mAdapter = new StationAdapter();
                                recyclerView.setAdapter(mAdapter);
                                getRecommendedPodCast();
                            }
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    //do nothing
                }
            }

            @Override
            public void onCancel() {
                try {
                    // On cancel only the spinner is stopped; the existing rows stay.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } catch (Exception e) {
                    //do nothing
                }
            }
        });
    }

    private void getRecommendedPodCast() {
        // Builds a GetRecommendedPodCastTask whose completion parses the JSON response; the start,
        // cancel and error callbacks do nothing.
        mGetPodCastTask = new GetRecommendedPodCastTask(new GetRecommendedPodCastTask.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(String response) {
                // Parsing goes through a chain of checks: non-empty text, http_response_code 200,
                // a data object with ErrorCode 0, a Data object, and a non-empty list. Any check
                // that fails leaves the rows as they are. A missing required key throws
                // JSONException, which is printed, and no podcast rows are added.
                if (response.length() != 0) {
                    try {
                        final JSONObject jsonObj = new JSONObject(response);
                        if (jsonObj.getInt("http_response_code") == 200) {
                            if (jsonObj.has("data")) {
                                final JSONObject jsonObject = jsonObj.getJSONObject("data");
                                if (jsonObject.getInt("ErrorCode") == 0) {
                                    if (jsonObject.has("Data")) {
                                        final JSONObject data = jsonObject.getJSONObject("Data");
                                        final String listHeading = data.getString("heading");
                                        final JSONArray listData = data.getJSONArray("list");
                                        if (listData.length() != 0) {
                                            mRecommendedPodCastList = new ArrayList<>();
                                            for (int i = 0; i < listData.length(); i++) {
                                                final JSONObject curData = listData.getJSONObject(i);
                                                final PodCastModel podCastModel = new PodCastModel();
                                                // Every podcast carries the list-wide heading, which
                                                // the podcast row reads from the first element.
                                                podCastModel.setPodCastHeading(listHeading);
                                                podCastModel.setPodCastId(curData.getString("p_id"));
                                                podCastModel.setPodCastName(curData.getString("p_name"));
                                                podCastModel.setPodCastLang(curData.getString("p_lang"));
                                                podCastModel.setPodCastImage(curData.getString("p_image"));
                                                podCastModel.setPodCastLocalImage(curData.getString("p_local_image"));
                                                podCastModel.setPodCastStreamCount(curData.getString("total_stream"));
                                                podCastModel.setPodCastCategory(curData.getString("cat_name"));
                                                podCastModel.setPodCastDescription(curData.getString("p_desc"));
                                                mRecommendedPodCastList.add(podCastModel);
                                            }
                                            ApiDataHelper.getInstance().setPodCastList(mRecommendedPodCastList);
                                            // Dropping the old adapter makes the next podcast-row
                                            // bind build a new one over this list.
                                            mPodCastDataAdapter = null;
                                            addPodCastAdModel();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }


            @Override
            public void onCancel() {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Puts one ad placeholder at index 0 of both lists when the main banner is enabled and the
     * user is not ad-free; failures are logged to Crashlytics. Each call inserts another
     * placeholder, so callers pair it with a freshly built or reset list.
     */
    private void addNativeAdModel() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mStationTempList.add(0, new NativeAdTempModel());
                mRecommendedStationsDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Splices two empty PodCastModel placeholders into both lists, and each is drawn as a
     * horizontal podcast row. The first goes at index 5 and the second counter positions later,
     * where counter is half the row count before insertion plus one. Example: 21 rows (an ad plus
     * 20 stations) give counter 21/2 + 1 = 11, so the placeholders land at 5 and 16. With fewer
     * than five rows the first insert throws, the exception is printed and the adapter is not
     * notified.
     */
    private void addPodCastAdModel() {
        try {
            List<PodCastModel> tempPodCastList = new ArrayList<>();
            int addAfter = 5;
            PodCastModel tempPodCastModel = new PodCastModel();
            tempPodCastList.add(tempPodCastModel);
            tempPodCastList.add(new PodCastModel());
            int mAddAfterCount = 1;
            // Integer division on a size read once, before any placeholder is added.
            int counter = (mRecommendedStationsDataList.size() / tempPodCastList.size()) + mAddAfterCount;
            for (PodCastModel podCastModel : tempPodCastList) {
                mRecommendedStationsDataList.add(addAfter, podCastModel);
                mStationTempList.add(addAfter, podCastModel);
                addAfter = addAfter + counter;
            }
            // A full refresh, since rows were inserted at two separate positions.
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a tapped adapter position to its station. NO_POSITION (-1), out-of-range positions and
     * non-station rows are ignored.
     */
    private void onItemClickListener(int position) {
        if (position == -1) return;
        if (mRecommendedStationsDataList.size() > position) {
            if (mRecommendedStationsDataList.get(position) instanceof StationModel) {
                StationModel model = (StationModel) mRecommendedStationsDataList.get(position);
                if (model != null) {
                    onItemClickListener(model);
                }
            }
        }
    }

    /**
     * Plays the station by making it the app's current model and sending play through the
     * activity's media controller, but only while the controller is connected. The host must be a
     * MediaBaseActivity; a failed cast or any other exception is logged to Crashlytics.
     */
    private void onItemClickListener(StationModel model) {
        try {
            if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                AppApplication.getInstance().setCurrentModel(model);
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                AnalyticsHelper.getInstance().sendPlayLocationEvent("Recommended");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Reads rows directly from the fragment's mRecommendedStationsDataList. Every change to that
     * list is followed by a notify call or setAdapter: the fetch attaches a new adapter, sorting
     * re-sets it, and search sends item notifications.
     */
    private class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ColorGenerator colorGenerator;
        /**
         * View type ids; any type other than the two ad types is inflated as a station row.
         */
        final private static int VIEW_TYPE_ADS = 11101;
        final private static int VIEW_TYPE_LIST_ITEM = 11102;
        final private static int VIEW_TYPE_POD_CAST_ADS = 11103;

        public StationAdapter() {
            colorGenerator = ColorGenerator.MATERIAL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View view;
            if (viewType == VIEW_TYPE_ADS) {
                view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                holder = new StationAdViewHolder(view);
            } else if (viewType == VIEW_TYPE_POD_CAST_ADS) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_pod_cast_ad_view, parent, false);
                holder = new PodCastAdViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_search_row_layout, parent, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = recyclerView.getChildAdapterPosition(view);
                        onItemClickListener(position);
                    }
                });
                holder = new StationAdapterViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Ignores NO_POSITION. Every binding error below is printed rather than thrown, which
            // can leave a row partly filled.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            try {
                if (getItemViewType(position) == VIEW_TYPE_ADS) {
                    StationAdViewHolder mHolder = (StationAdViewHolder) holder;
                    // One native ad view serves the whole list, so it is attached only to an empty
                    // container, after being detached from any previous row; adding a view that
                    // still has a parent throws.
                    if (null != mHolder && null != adView_1 && mHolder.adContainer.getChildCount() == 0) {
                        mHolder.adContainer.removeAllViews();
                        try {
                            if (adView_1.getParent() != null) {
                                ((ViewGroup) adView_1.getParent()).removeView(adView_1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (null != adView_1) {
                            mHolder.adContainer.addView(adView_1);
                            Logger.show("Station > ChildAdded");
                        }
                    }
                } else if (getItemViewType(position) == VIEW_TYPE_POD_CAST_ADS) {
                    final PodCastAdViewHolder mHolder = (PodCastAdViewHolder) holder;
                    // Every podcast row shows the same shared adapter, created lazily on the first
                    // bind from mRecommendedPodCastList.
                    mHolder.mPodCast_rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                    if (null != mPodCastDataAdapter) {
                        mHolder.mPodCast_rv.setAdapter(mPodCastDataAdapter);
                    } else {
                        mPodCastDataAdapter = new PodCastDataAdapter(getActivity(), mRecommendedPodCastList);
                        mHolder.mPodCast_rv.setAdapter(mPodCastDataAdapter);
                    }

                    // Reads the heading from the first podcast; if that list is null or empty, the
                    // exception lands in the outer catch.
                    mHolder.mPodCastHeading.setText(mRecommendedPodCastList.get(0).getPodCastHeading());
                } else {
                    if (mRecommendedStationsDataList.get(position) instanceof StationModel) {
                        StationModel model = (StationModel) mRecommendedStationsDataList.get(position);
                        StationAdapterViewHolder itemViewHolder = (StationAdapterViewHolder) holder;
                        if (model != null && itemViewHolder != null) {
                            itemViewHolder.stationName.setText(model.getStationName());
                            // Set Station Details like CallSign , Frequency and Genre
                            itemViewHolder.stationDetails.setText(getStationDetailsText(model));
                            // Set Stream Bitrate
                            try {
                                // Bitrate text: '128' shows as '128kbps'. An empty value, '0', or
                                // a value that fails parseInt leaves the field blank.
                                int streamBitrate = 0;
                                if (TextUtils.isEmpty(model.getStationBitrate())) {
                                    itemViewHolder.stationBitrate.setText("");
                                } else {
                                    streamBitrate = Integer.parseInt(model.getStationBitrate());
                                    if (streamBitrate != 0) {
                                        itemViewHolder.stationBitrate.setText(model.getStationBitrate() + "kbps");
                                    } else {
                                        itemViewHolder.stationBitrate.setText("");
                                    }
                                }
                            } catch (Exception e) {
                                itemViewHolder.stationBitrate.setText("");
                            }
                            // The overflow button carries its station as a tag, which showPopup
                            // reads back.
                            itemViewHolder.stationMore.setTag(model);
                            // Without an image URL, a rounded letter tile is drawn. It uses the
                            // upper-cased first character of the trimmed name, or '#' for an empty
                            // name, on a color keyed by id plus name, so a station keeps the same
                            // color between binds.
                            if (TextUtils.isEmpty(model.getImageUrl())) {
                                String firstCharacter = "#";
                                if (!TextUtils.isEmpty(model.getStationName())) {
                                    firstCharacter = String.valueOf(model.getStationName().trim().charAt(0)).toUpperCase();
                                }
                                itemViewHolder.stationImg_iv.setImageDrawable(getImageDrawable(firstCharacter, getColorCode(model.getStationId() + model.getStationName())));
                            } else {
                                // Rewrites '/300/300_' to '/100/100_' in the URL to load the
                                // smaller image variant, with the default station icon as the
                                // placeholder.
                                String thumbImagePath = model.getImageUrl().replace("/300/300_", "/100/100_");
                                ImageHelper.getInstance().displayImage(thumbImagePath, R.drawable.ic_station_default, itemViewHolder.stationImg_iv);
                            }
                            // Set Station Location Details like Language , City and State
                            itemViewHolder.stationLocationDetails.setText(getStationLocationDetailsText(model));
                            itemViewHolder.stationMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showPopup(view);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mRecommendedStationsDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes from the class of each row object: NativeAdTempModel is the ad row,
            // PodCastModel a podcast row, and anything else a station row.
            if (mIsSearching) {
                return VIEW_TYPE_LIST_ITEM;
            }
            if (mRecommendedStationsDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            } else if (mRecommendedStationsDataList.get(position) instanceof PodCastModel) {
                return VIEW_TYPE_POD_CAST_ADS;
            } else {
                return VIEW_TYPE_LIST_ITEM;
            }
        }


        /**
         * Joins callsign, frequency and genre, skipping empty ones. The LinkedHashSet keeps that
         * order and drops repeats, and the brackets of its toString are stripped. Example: 'K123',
         * '101.1', 'Rock' gives 'K123, 101.1, Rock'; if all three are empty the result is ''.
         */
        private String getStationDetailsText(StationModel data) {
            //CallSign
            //Frequency
            //Genre
            Set<String> stationDetailsSet = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(data.getStationCallsign())) {
                stationDetailsSet.add(data.getStationCallsign());
            }
            if (!TextUtils.isEmpty(data.getStationFrequency())) {
                stationDetailsSet.add(data.getStationFrequency());
            }
            if (!TextUtils.isEmpty(data.getStationGenre())) {
                stationDetailsSet.add(data.getStationGenre());
            }
            String stationDetails = "";
            if (!stationDetailsSet.isEmpty()) {
                stationDetails = stationDetailsSet.toString();
                stationDetails = stationDetails.substring(1, stationDetails.length() - 1);
            }
            return stationDetails;
        }

        /**
         * Joins language, city and state the same way as the details text. Example: 'English',
         * 'Springfield', 'Springfield' gives 'English, Springfield', because the repeated value
         * appears once.
         */
        private String getStationLocationDetailsText(StationModel data) {
            //Language
            //City
            //State
            Set<String> stationLocationDetailsSet = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(data.getStationLanguage())) {
                stationLocationDetailsSet.add(data.getStationLanguage());
            }
            if (!TextUtils.isEmpty(data.getStationCity())) {
                stationLocationDetailsSet.add(data.getStationCity());
            }
            if (!TextUtils.isEmpty(data.getStationState())) {
                stationLocationDetailsSet.add(data.getStationState());
            }
            String stationLocationDetails = "";
            if (!stationLocationDetailsSet.isEmpty()) {
                stationLocationDetails = stationLocationDetailsSet.toString();
                stationLocationDetails = stationLocationDetails.substring(1, stationLocationDetails.length() - 1);
            }
            return stationLocationDetails;
        }

        /**
         * A rounded rectangle with corner radius 4 behind the letter.
         */
        private TextDrawable getImageDrawable(String firstCharacter, int colorCode) {
            return TextDrawable.builder()
                    .buildRoundRect(firstCharacter, colorCode, 4);
        }

        /**
         * ColorGenerator returns the same palette color for the same key; an empty key falls back
         * to R.color.colorPrimary.
         */
        private int getColorCode(String str) {
            int colorCode = R.color.colorPrimary;
            if (!TextUtils.isEmpty(str)) {
                colorCode = colorGenerator.getColor(str);
            }
            return colorCode;
        }

        /**
         * Reads the station from the button's tag and opens its overflow menu; a null tag does
         * nothing. Exceptions from the chosen action are swallowed, and the listener always
         * returns false.
         */
        private void showPopup(View view) {
            final StationModel model = (StationModel) view.getTag();
            if (model == null) {
                return;
            }
            PopupMenu popup = new PopupMenu(getActivity(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.stations_drop_down_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.id_station_menu_add_favorite:
                                AppApplication.getInstance().addToFavorite(model);
                                break;
                            case R.id.id_station_menu_share:
                                try {
                                    AppApplication.getInstance().shareStation(model);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case R.id.id_station_menu_comment:
                                // Stores the station in ApiDataHelper before opening
                                // UserCommentActivity, which is started without extras.
                                ApiDataHelper.getInstance().setChatStationModel(model);
                                Intent intent = new Intent(getActivity(), UserCommentActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.id_station_report_not_working:
                                reportStationBroken(model);
                                break;
                        }
                    } catch (Exception e) {
                        //do nothing
                    }
                    return false;
                }
            });
            popup.show();
        }

        /**
         * Opens the feedback screen with preselected option 2, plus the station id and name as
         * extras.
         */
        private void reportStationBroken(StationModel model) {
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            intent.putExtra("feedback_selected_position", 2);
            intent.putExtra("feedback_station_id", model.getStationId());
            intent.putExtra("feedback_station_name", model.getStationName());
            startActivity(intent);
        }

        /**
         * Holds the container into which the shared native ad view is moved.
         */
        private class StationAdViewHolder extends RecyclerView.ViewHolder {
            FrameLayout adContainer;

            StationAdViewHolder(View itemView) {
                super(itemView);
                adContainer = itemView.findViewById(R.id.search_ad_view_container);

            }
        }

        private class StationAdapterViewHolder extends RecyclerView.ViewHolder {
            private TextView stationName;
            private TextView stationDetails;
            private TextView stationBitrate;
            private TextView stationLocationDetails;
            private ImageView stationImg_iv;
            private ImageButton stationMore;

            StationAdapterViewHolder(View itemView) {
                super(itemView);
                stationName = itemView.findViewById(R.id.id_custom_layout_station_name);
                stationDetails = itemView.findViewById(R.id.id_custom_layout_station_genre);
                stationBitrate = itemView.findViewById(R.id.id_custom_layout_bitrate_tv);
                stationLocationDetails = itemView.findViewById(R.id.id_custom_layout_station_country);
                stationImg_iv = itemView.findViewById(R.id.id_custom_layout_station_image_iv);
                stationMore = itemView.findViewById(R.id.id_custom_layout_station_more_opt);
                // Tints the overflow icon gray.
                stationMore.setColorFilter(Color.parseColor("#656565"));
            }
        }

        private class PodCastAdViewHolder extends RecyclerView.ViewHolder {
            private CardView mPodCastDataContainer;
            private TextView mPodCastHeading;
            private RecyclerView mPodCast_rv;

            /**
             * The divider is added once per holder, because binding only resets the layout manager
             * and the adapter.
             */
            PodCastAdViewHolder(View itemView) {
                super(itemView);
                mPodCastDataContainer = itemView.findViewById(R.id.pod_cast_lyt);
                mPodCastHeading = itemView.findViewById(R.id.id_pod_cast_heading);
                mPodCast_rv = itemView.findViewById(R.id.podcast_recycler_view);
                mPodCast_rv.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            }
        }

        /**
         * Filters by text, then animates the displayed list into the filtered result.
         */
        public void searchFor(String toSearch) {
            final List<Object> filteredModelList = getFilteredList(toSearch);
            animateTo(filteredModelList);
        }

        /**
         * Empty or whitespace-only queries return every row of mStationTempList, placeholders
         * included. Other queries keep only stations whose name, location text or details text
         * contains the trimmed query, ignoring case, in mStationTempList order. Example: ' rock '
         * matches a station whose genre is 'Rock'.
         */
        private List<Object> getFilteredList(final String query) {
            final List<Object> filteredList = new ArrayList<>();
            if (!TextUtils.isEmpty(query)) {
                final String lowerCaseQuery = query.trim().toLowerCase();
                if (lowerCaseQuery.length() == 0) {
                    filteredList.addAll(mStationTempList);
                } else {
                    for (int i = 0; i < mStationTempList.size(); i++) {
                        if (mStationTempList.get(i) instanceof StationModel) {
                            final StationModel text = (StationModel) mStationTempList.get(i);
                            String name = text.getStationName();
                            // A null or empty name becomes '', so the contains check has a string
                            // to test.
                            if (TextUtils.isEmpty(name)) {
                                name = "";
                            }
                            final String location = getStationLocationDetailsText(text);
                            final String details = getStationDetailsText(text);
                            if (name.toLowerCase().contains(query.trim().toLowerCase())
                                    || location.toLowerCase().contains(query.trim().toLowerCase())
                                    || details.toLowerCase().contains(query.trim().toLowerCase())) {
                                filteredList.add(text);
                            }
                        }
                    }
                }
            } else {
                filteredList.addAll(mStationTempList);
            }
            return filteredList;
        }

        /**
         * Turns the displayed list into models in three passes, each sending item-level
         * notifications. Removals run first, so the later passes only meet rows that are kept.
         * Additions then insert missing rows, and moves put each row at its target position.
         * Membership is tested with equals through contains and indexOf.
         */
        public void animateTo(List<Object> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks backwards, so removing index i does not shift the rows still to be checked.
            for (int i = mRecommendedStationsDataList.size() - 1; i >= 0; i--) {
                final Object model = mRecommendedStationsDataList.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Inserts each model that is not already shown at its index in the target list.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Object model = newModels.get(i);
                if (!mRecommendedStationsDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Walks from the end and moves each model to its target index when it sits elsewhere.
            // Example: displayed [A, B], target [B, A]. At toPosition 1, A is found at 0 and moved
            // to 1, giving [B, A]; at toPosition 0, B is already in place.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newModels.get(toPosition);
                final int fromPosition = mRecommendedStationsDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        /**
         * Each mutator changes the list first and then sends the matching fine-grained
         * notification, so the RecyclerView can animate the change.
         */
        public Object removeItem(int position) {
            final Object model = mRecommendedStationsDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model) {
            mRecommendedStationsDataList.add(position, model);
            notifyItemInserted(position);
        }

        public void moveItem(int fromPosition, int toPosition) {
            final Object model = mRecommendedStationsDataList.remove(fromPosition);
            mRecommendedStationsDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }

    }

    /**
     * Refills both lists from ApiDataHelper's recommended list, which drops the sort order and
     * every ad and podcast placeholder; exceptions are printed.
     */
    private void resetListData() {
        try {
            mStationTempList.clear();
            mStationTempList.addAll(ApiDataHelper.getInstance().getRecommendedStationsList());
            mRecommendedStationsDataList.clear();
            mRecommendedStationsDataList.addAll(ApiDataHelper.getInstance().getRecommendedStationsList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-choice dialog preselected at currentSortType. Choice 0 restores the fetched order and
     * re-adds the ad placeholder but not the podcast rows. Choices 1 to 5 sort both lists in place
     * with the matching comparator. Each branch re-sets the same adapter, so the RecyclerView
     * rebinds every row. Sorting by name, or by bitrate low to high, moves all placeholders to the
     * top.
     */
    public void showSortDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sort_station_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_stations, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    resetListData();
                                    addNativeAdModel();
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 1:
                                    Collections.sort(mRecommendedStationsDataList, aToZSort);
                                    Collections.sort(mStationTempList, aToZSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 2:
                                    Collections.sort(mRecommendedStationsDataList, zToASort);
                                    Collections.sort(mStationTempList, zToASort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 3:
                                    Collections.sort(mRecommendedStationsDataList, genreSort);
                                    Collections.sort(mStationTempList, genreSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 4:
                                    Collections.sort(mRecommendedStationsDataList, bitrateHighToLowSort);
                                    Collections.sort(mStationTempList, bitrateHighToLowSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 5:
                                    Collections.sort(mRecommendedStationsDataList, bitrateLowToHighSort);
                                    Collections.sort(mStationTempList, bitrateLowToHighSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                            }
                            // Remembered so that the next dialog opens with this choice checked.
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Re-registers and enables the refresh layout, then posts setRefreshing to the view's message
     * queue rather than calling it immediately. The isRefreshing check avoids restarting a spinner
     * that is already running.
     */
    private void showSwipeProgress() {
        try {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    if (!swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
