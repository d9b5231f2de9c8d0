/*
 * Shows the user's favourite stations as a list and keeps that list in step with add and remove
 * broadcasts. It also lets the user sort, play, share, report or comment on a station. Rows come
 * from DataSource into mDataList, a mixed list of StationModel entries with an optional
 * NativeAdTempModel placeholder at index 0. FavoriteAdapter renders each entry as either a station
 * row or the single shared native ad view. The list is built lazily once the fragment is added and
 * visible, and it is sorted by the sort index stored in preferences; every re-sort reloads the
 * rows from the database. A native ad request is sent only while the tab is visible, the list is
 * non-empty, and no ad has loaded since the last onStop.
 */
package com.welnera.radioworld.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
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

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.crashlytics.android.Crashlytics;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.FeedbackActivity;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.asynctask.GetStationStream;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.PreferenceHelper;
import com.welnera.radioworld.utils.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The host activity must be both a PlayerActivityDrawer and a MediaBaseActivity, because the row
 * menu and the playback callbacks cast getActivity() to those types.
 */
public class FavoriteFragment extends Fragment {
    private TextView defaultTextView;
    private RecyclerView recyclerView;
    private FavoriteDataReciever favoriteDataReciever;
    private DataSource dataSource;
    private FavoriteAdapter mAdapter;
    /**
     * Index shared by the sort dialog items and both sortListBy switches: 0 descending row id, 1
     * A-Z, 2 Z-A, 3 genre, 4 bitrate high to low, 5 bitrate low to high. Any other value leaves
     * the order untouched but is still stored.
     */
    private int currentSortType = 0;
    /**
     * Shared by the adapter, the receiver callbacks and the sort code. Its indexes are adapter
     * positions, so an ad placeholder at index 0 shifts every station down by one row.
     */
    private List<Object> mDataList;
    private ProgressDialog dialog;
    /**
     * Station from the last row tap, kept in a field so the cancel callback of the stream lookup
     * can still play it.
     */
    private StationModel currentSelectedModel;
    /**
     * Kept so that the back key in the progress dialog can cancel the pending stream lookup.
     */
    private GetStationStream mStreamTask;
    private FloatingActionButton fab;
    private boolean isScreenNameSent = false;

    /*NativeAd*/
    private UnifiedNativeAdView adView;
    /**
     * Built once, together with adView, in initAdView. A new request is skipped while an earlier
     * one is still loading.
     */
    private AdLoader adLoader;
    /**
     * True at creation and after every onStop, and set to false once a native ad loads. Ad
     * requests in initAdView and setUserVisibleHint are sent only while it is true, so a loaded ad
     * stays until the fragment stops again. A failed load leaves it true, so the next start or
     * visibility change may request again.
     */
    private boolean isAfterStop = true;

    public FavoriteFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu so that the sort action from onCreateOptionsMenu appears. The
        // list starts empty and is filled later by initList or addItemToList.
        setHasOptionsMenu(true);
        if (dataSource == null) {
            dataSource = new DataSource(getActivity());
        }
        mDataList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        defaultTextView = (TextView) view.findViewById(R.id.favorite_default_text_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.favorite_recycler_view);
        fab = (FloatingActionButton) view.findViewById(R.id.id_favorite_add_url);


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (isAdded()) {
                // getUserVisibleHint defaults to true outside a pager. When the fragment is hidden
                // at this point, setUserVisibleHint builds the list later, once the fragment
                // becomes visible.
                if (getUserVisibleHint()) initList();
                IntentFilter mFilter = new IntentFilter();
                mFilter.addAction(FavoriteDataReciever.FAVORITE_ADDED_TO_FAVORITE);
                mFilter.addAction(FavoriteDataReciever.FAVORITE_REMOVED_FROM_FAVORITE);
                // The null check registers a single receiver per fragment instance even if the
                // activity is recreated under it. The receiver stays registered until onDestroy.
                if (favoriteDataReciever == null) {
                    favoriteDataReciever = new FavoriteDataReciever();
                    getActivity().registerReceiver(favoriteDataReciever, mFilter);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            // The pager may call this before the fragment is attached, hence the isAdded guard. An
            // existing adapter is only refreshed, because the receiver may have changed mDataList
            // while the tab was hidden.
            if (isAdded() && isVisibleToUser) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                } else initList();


                // Same request rule as in initAdView: no ad loaded since the last stop, a
                // non-empty list and an idle loader.
                if (isAfterStop) {
                    if (mDataList != null && mDataList.size() > 0) {
                        if (adLoader != null && !adLoader.isLoading()) {
                            AdRequest.Builder builder = new AdRequest.Builder();
                            // When getEEAConsentAdType returns 1, the request carries the
                            // non-personalised extras bundle; any other value sends a plain
                            // request.
                            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                                builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                            }
                            adLoader.loadAd(builder.build());
                        }
                    }

                }

            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. initAdView creates the ad view and loader only the first time, and
        // it may send a request if the fragment is visible.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Allows the next visible start to fetch a fresh ad in place of the current one.
        isAfterStop = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both steps share one try block. An exception, such as unregistering a receiver that was
        // never registered, is printed and ignored.
        try {
            if (adView != null) adView.destroy();
            getActivity().unregisterReceiver(favoriteDataReciever);
        } catch (Exception e) {
            e.printStackTrace();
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
            // The sort dialog opens only when mDataList has at least one entry. The call still
            // falls through to super so other handlers can see the item.
            if (mDataList != null && mDataList.size() > 0) {
                showSortDialog();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner, non-static receiver so it can reach the fragment's list. An intent without a
     * StationModel serialized under KEY_STATION_MODEL is ignored.
     */
    public class FavoriteDataReciever extends BroadcastReceiver {
        public static final String FAVORITE_ADDED_TO_FAVORITE = "com.welnera.radioworld.fragments.FavoriteFragment.ADDED_TO_FAVORITE";
        public static final String FAVORITE_REMOVED_FROM_FAVORITE = "com.welnera.radioworld.fragments.FavoriteFragment.REMOVED_FROM_FAVORITE";
        public static final String KEY_STATION_MODEL = "com.welnera.radioworld.fragments.FavoriteFragment.FAVORITE_STATION_MODEL";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            StationModel stationModel = null;
            if (intent.hasExtra(KEY_STATION_MODEL)) {
                stationModel = (StationModel) intent.getSerializableExtra(KEY_STATION_MODEL);
            }
            if (stationModel != null) {
                // Only the two actions added to the filter in onActivityCreated do anything; any
                // other action falls through the switch.
                switch (intent.getAction()) {
                    case FAVORITE_ADDED_TO_FAVORITE:
                        addItemToList(stationModel);
                        break;
                    case FAVORITE_REMOVED_FROM_FAVORITE:
                        removeItemFromList(stationModel);
                        break;
                }
            }
        }
    }

    /**
     * Does its work only while no adapter is attached, and it loads from the database only when
     * mDataList is empty. It reads the favourites, applies the stored sort index and adds the ad
     * placeholder. It then attaches the adapter even to an empty list, so the empty-state text
     * appears.
     */
    private void initList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                if (mDataList != null) {
                    if (mDataList.size() == 0) {
                        List<StationModel> tempModelList;
                        if (dataSource == null) {
                            dataSource = new DataSource(getActivity());
                        }
                        dataSource.open();
                        tempModelList = dataSource.getFavoriteList();
                        mDataList.addAll(tempModelList);
                        dataSource.close();

                        currentSortType = PreferenceHelper.getFavoriteSortDefaultPref(getActivity());

                        // sortListBy re-reads the database and replaces mDataList, so this runs
                        // before the placeholder is inserted; otherwise the placeholder would be
                        // lost.
                        if (mDataList.size() > 1)
                            sortListBy(currentSortType);
                        if (mDataList.size() > 0) addNativeAdModel();
                    }
                }
                resetAdapter();
            }
        }
    }

    /**
     * Does nothing for ad-free users, for a detached fragment, or when the config's main-banner
     * flag is off. The load listener fills adView and clears isAfterStop. The failure listener
     * fills adView with fallback content and reports the error code. The adapter picks up adView
     * when it binds the placeholder row.
     */
    private void initAdView() {

        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) return;
            if (!isAdded()) return;
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                if (adView == null) {
                    // Inflated with no parent, because the adapter later attaches it to whichever
                    // ad row container binds it.
                    adView = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
                    adLoader = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_main_screen))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    try {
                                        Logger.show("NATIVE_AD_LOADED_FAVORITES");
                                        isAfterStop = false;
                                        addValuesAppInstallAdView(unifiedNativeAd, adView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    super.onAdFailedToLoad(errorCode);
                                    try {
                                        addValuesAppFailedAdView(adView);
                                        AnalyticsHelper.getInstance().sendNativeAdFailedEvent("Favourite", String.valueOf(errorCode));
                                    } catch (Exception e) {
                                    }
                                }
                            }).build();
                }


                // Example: on a fresh fragment isAfterStop is true, the list has three favourites
                // and the loader is idle, so a request is sent. After onUnifiedNativeAdLoaded sets
                // isAfterStop to false, later starts skip the request until onStop.
                if (getUserVisibleHint()) {
                    if (isAfterStop) {
                        if (mDataList != null && mDataList.size() > 0) {
                            if (adLoader != null && !adLoader.isLoading()) {

                                AdRequest.Builder builder = new AdRequest.Builder();
                                if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                                    builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                                }
                                adLoader.loadAd(builder.build());
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Registers the headline, body, call-to-action and icon views with the ad view, fills them
     * from the loaded ad, and binds the ad last with setNativeAd. It returns early when the
     * fragment is detached.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView unifiedNativeAdView) {
        if (!isAdded()) return;
        ImageView icon = (ImageView) unifiedNativeAdView.findViewById(R.id.appinstall_app_icon);
        TextView ad_tv = (TextView) unifiedNativeAdView.findViewById(R.id.id_ad_title_tv);
        TextView headline = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_headline);
        TextView body = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_body);
        Button callToAction = (Button) unifiedNativeAdView.findViewById(R.id.appinstall_install_button);


        unifiedNativeAdView.setHeadlineView(headline);
        unifiedNativeAdView.setBodyView(body);
        unifiedNativeAdView.setCallToActionView(callToAction);
        unifiedNativeAdView.setIconView(icon);
        ad_tv.setTextColor(Color.WHITE);

        headline.setText(unifiedNativeAd.getHeadline());
        body.setText(unifiedNativeAd.getBody());
        callToAction.setText(unifiedNativeAd.getCallToAction());
        headline.setBackgroundColor(Color.TRANSPARENT);
        body.setBackgroundColor(Color.TRANSPARENT);

        NativeAd.Image iconImage = unifiedNativeAd.getIcon();
        // An ad without an icon gets a grey background and no image, so no drawable from an
        // earlier ad remains.
        if (iconImage == null) {
            icon.setBackgroundColor(Color.GRAY);
            icon.setImageDrawable(null);
        } else {
            icon.setImageDrawable(iconImage.getDrawable());
            icon.setBackgroundColor(Color.TRANSPARENT);
        }

        unifiedNativeAdView.setNativeAd(unifiedNativeAd);

    }

    /**
     * On a failed load, the same ad layout shows fixed text and an image from resources. The
     * container and each of its parts open the URL held in a string resource. It returns early
     * when the fragment is detached, since getString needs a context.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView unifiedNativeAdView) {
        if (!isAdded()) return;
        ImageView icon = (ImageView) unifiedNativeAdView.findViewById(R.id.appinstall_app_icon);
        TextView ad_tv = (TextView) unifiedNativeAdView.findViewById(R.id.id_ad_title_tv);
        TextView headline = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_headline);
        TextView body = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_body);
        Button callToAction = (Button) unifiedNativeAdView.findViewById(R.id.appinstall_install_button);


        ad_tv.setTextColor(Color.WHITE);

        headline.setText(getString(R.string.ad_heading));
        body.setText(getString(R.string.ad_body));
        callToAction.setText(getString(R.string.ad_call_to_action));
        icon.setImageResource(R.drawable.ic_podcast_app);
        headline.setBackgroundColor(Color.TRANSPARENT);
        body.setBackgroundColor(Color.TRANSPARENT);
        icon.setBackgroundColor(Color.TRANSPARENT);


        unifiedNativeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // NEW_TASK is added to the view intent. Any exception, for example when no app
                    // can handle the URL, is swallowed, so the click does nothing. The four
                    // handlers below behave the same way.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        headline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        callToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }


    /**
     * Needs both views from onCreateView and an attached fragment; otherwise it does nothing. It
     * reuses an existing adapter and sets the empty or list visibility before attaching. The
     * layout manager is set only once.
     */
    private void resetAdapter() {
        if (defaultTextView != null && recyclerView != null) {
            if (isAdded()) {
                if (mAdapter == null)
                    mAdapter = new FavoriteAdapter();
                toggleEmptyListView();

                if (recyclerView.getLayoutManager() == null) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                }
                recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
                recyclerView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Shows the default text and hides the list when mDataList is empty, and does the reverse
     * otherwise. A placeholder counts as an entry. If the views do not exist yet, the resulting
     * exception is printed and ignored.
     */
    private void toggleEmptyListView() {
        try {
            if (mDataList.size() > 0) {
                if (defaultTextView.getVisibility() == View.VISIBLE) {
                    defaultTextView.setVisibility(View.GONE);
                }
                if (recyclerView.getVisibility() != View.VISIBLE) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (defaultTextView.getVisibility() != View.VISIBLE) {
                    defaultTextView.setVisibility(View.VISIBLE);
                }
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog preselects currentSortType. The sort may rebuild the list from the database
     * without the placeholder, so the placeholder is re-added only when index 0 is not one
     * already. For example, [ad, B, A] sorted A-Z becomes [A, B], then [ad, A, B], while [ad, A]
     * is left as it is and gains no second placeholder.
     */
    private void showSortDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sort_favorite_list_title).setSingleChoiceItems(R.array.sort_dialog_items_favorite,
                    currentSortType,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sortListBy(i);
                            if (mDataList.size() > 0 && !(mDataList.get(0) instanceof NativeAdTempModel))
                                addNativeAdModel();
                            if (mAdapter != null) mAdapter.notifyDataSetChanged();
                            dialogInterface.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Sorts a fresh copy of the favourites from the database rather than mDataList itself, then
     * replaces the contents of mDataList; this drops any ad placeholder, so callers add it back.
     * The replacement happens only when both mDataList and the database copy have at least two
     * entries.
     */
    private void sortListBy(int typeVal) {

        // This size includes the placeholder, so [ad, A] passes here, but the database copy then
        // holds a single row and mDataList is left untouched.
        if (mDataList.size() > 1) {
            dataSource.open();
            List<StationModel> listToSort = dataSource.getFavoriteList();
            dataSource.close();

            if (listToSort.size() > 1) {


                switch (typeVal) {
                    case 0: //Default
                        Collections.sort(listToSort, dateSort);
                        break;
                    case 1: //A-Z
                        Collections.sort(listToSort, aToZSort);
                        break;
                    case 2: //Z-A
                        Collections.sort(listToSort, zToASort);
                        break;
                    case 3: //Genre
                        Collections.sort(listToSort, genreSort);
                        break;
                    case 4: //Bitrate High to Low
                        try {
                            Collections.sort(listToSort, bitrateHighToLowSort);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5: //Bitrate Low to High
                        // bitrateLowToHighSort parses bitrates unguarded, so a non-numeric bitrate
                        // throws NumberFormatException here. The exception is printed, and the
                        // method still replaces mDataList with whatever order listToSort has.
                        try {
                            Collections.sort(listToSort, bitrateLowToHighSort);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                mDataList.clear();
                mDataList.addAll(listToSort);
            }
        }
        // The sort index is stored even when nothing was sorted, so choosing an option on a
        // one-row list still changes the saved preference.
        currentSortType = typeVal;
        PreferenceHelper.setFavoriteSortDefaultPref(getActivity(), typeVal);
    }

    /**
     * Sorts the given list in place and returns that same list. It returns null for a null list or
     * a detached fragment, and addItemToList checks for this. Like the other overload, it stores
     * the sort index.
     */
    private List<StationModel> sortListBy(int typeVal, List<StationModel> list) {
        if (list == null) return null;
        if (!isAdded()) return null;
        if (list != null && list.size() > 1) {
            switch (typeVal) {
                case 0: //Default
                    Collections.sort(list, dateSort);
                    break;
                case 1: //A-Z
                    Collections.sort(list, aToZSort);
                    break;
                case 2: //Z-A
                    Collections.sort(list, zToASort);
                    break;
                case 3: //Genre
                    Collections.sort(list, genreSort);
                    break;
                case 4: //Bitrate High to Low
                    try {
                        Collections.sort(list, bitrateHighToLowSort);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    break;
                case 5: //Bitrate Low to High
                    try {
                        Collections.sort(list, bitrateLowToHighSort);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    break;
                default:
                    break;
            }
        }
        currentSortType = typeVal;
        PreferenceHelper.setFavoriteSortDefaultPref(getActivity(), typeVal);
        return list;
    }

    /**
     * Ignores case by uppercasing both names. For example, "rock fm" against "Jazz 24" compares
     * "ROCK FM" with "JAZZ 24", so the Jazz station comes first.
     */
    private static Comparator<StationModel> aToZSort = new Comparator<StationModel>() {
        @Override
        public int compare(StationModel lhs, StationModel rhs) {
            return lhs.getStationName().toUpperCase().
                    compareTo(rhs.getStationName().toUpperCase());
        }
    };

    /**
     * Same key as aToZSort with the operands swapped, which gives the reverse order.
     */
    private static Comparator<StationModel> zToASort = new Comparator<StationModel>() {
        @Override
        public int compare(StationModel lhs, StationModel rhs) {
            return rhs.getStationName().toUpperCase().compareTo(lhs.getStationName()
                    .toUpperCase());
        }
    };

    /**
     * Ascending by uppercased genre. Collections.sort is stable, so stations with the same genre
     * keep the order they had in the database list.
     */
    private static Comparator<StationModel> genreSort = new Comparator<StationModel>() {
        @Override
        public int compare(StationModel lhs, StationModel rhs) {
            return lhs.getStationGenre().toUpperCase().compareTo(rhs.getStationGenre()
                    .toUpperCase());
        }
    };

    /**
     * Parses the bitrate strings as ints and puts the larger one first. For example, "128" against
     * "64" returns -1, so 128 precedes 64. A non-StationModel argument or a parse failure returns
     * 1.
     */
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {
        @Override
        public int compare(Object firstObj, Object secondObj) {
            try {

                if (!(firstObj instanceof StationModel) || !(secondObj instanceof StationModel)) {
                    return 1;
                }
                StationModel lhs = (StationModel) firstObj;
                StationModel rhs = (StationModel) secondObj;

                int lhsbit = Integer.parseInt(lhs.getStationBitrate());
                int rhsbit = Integer.parseInt(rhs.getStationBitrate());

                if (lhsbit == rhsbit) return 0;
                if (rhsbit < lhsbit) {
                    return -1;
                } else {
                    return 1;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return 1;
        }
    };

    /**
     * Ascending order by subtraction. For example, "64" against "128" gives -64, so 64 comes
     * first. Parse errors are not caught here and reach the caller.
     */
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {
        @Override
        public int compare(Object firstObj, Object secondObj) {
            if (!(firstObj instanceof StationModel) || !(secondObj instanceof StationModel)) {
                return 1;
            }
            StationModel lhs = (StationModel) firstObj;
            StationModel rhs = (StationModel) secondObj;

            int lhsbit = Integer.parseInt(lhs.getStationBitrate());
            int rhsbit = Integer.parseInt(rhs.getStationBitrate());

            return lhsbit - rhsbit;
        }
    };

    /**
     * Larger numeric row id first; for example, row ids "7" and "12" put 12 before 7. If either id
     * fails to parse, both values end up 0, so the pair compares equal.
     */
    private static Comparator<StationModel> dateSort = new Comparator<StationModel>() {
        @Override
        public int compare(StationModel lhs, StationModel rhs) {
            int lhsi = 0;
            int rhsi = 0;
            try {
                lhsi = Integer.parseInt(lhs.getRowId());
                rhsi = Integer.parseInt(rhs.getRowId());
            } catch (Exception e) {
                lhsi = 0;
            }

            if (lhsi == rhsi) return 0;
            if (rhsi < lhsi) {
                return -1;
            } else {
                return 1;
            }

        }
    };


    /**
     * Renders mDataList directly, choosing the row type from each element's class. The fragment
     * owns the list, so any change made outside removeItem, addItem and moveItem must be followed
     * by notifyDataSetChanged, as the fragment's callers do.
     */
    private class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Arbitrary view-type ids that only need to differ from each other.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;
        /**
         * The MATERIAL generator maps the same key to the same color, so a station's letter tile
         * keeps its color every time it is rebound.
         */
        ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public FavoriteAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            if (viewType == VIEW_TYPE_ADS) {
                View itemViewAd = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                viewHolder = new FavoriteAdViewHolder(itemViewAd);
            } else {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.custom_stations_search_row_layout, parent, false);
                // The position is read when the click happens, not when the holder is created,
                // because holders are recycled and rows shift as items are added or removed.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = recyclerView.getChildAdapterPosition(view);
                        onItemClickListener(position);
                    }
                });
                viewHolder = new FavoriteViewHolder(itemView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            try {
                Logger.show("FavoriteAdapter: " + position);
                switch (getItemViewType(position)) {
                    case VIEW_TYPE_ADS:
                        FavoriteAdViewHolder adHolder = (FavoriteAdViewHolder) holder;
                        // There is only one adView, so it is detached from any earlier container
                        // before being added here; Android throws if a view that already has a
                        // parent is added elsewhere. A container that already has a child is left
                        // alone.
                        if (adHolder != null && adView != null) {
                            if (adHolder.relativeLayout.getChildCount() == 0) {
                                adHolder.relativeLayout.removeAllViews();
                                try {
                                    if (adView.getParent() != null)
                                        ((ViewGroup) adView.getParent()).removeView(adView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (adView != null) {
                                    adHolder.relativeLayout.addView(adView);
                                    Logger.show("Favorite > ChildAdded");
                                }
                            }
                        }
                        break;
                    case VIEW_TYPE_LIST_ITEM:
                        if (mDataList.get(position) instanceof StationModel) {
                            StationModel stationModel = (StationModel) mDataList.get(position);
                            FavoriteViewHolder hold = (FavoriteViewHolder) holder;

                            if (stationModel != null) {
                                hold.stationName.setText(stationModel.getStationName());
                                hold.stationGenre.setText(stationModel.getStationGenre());
                                if (!TextUtils.isEmpty(stationModel.getStationCountry())) {
                                    hold.stationCountry.setText(stationModel.getStationCountry());
                                } else {
                                    hold.stationCountry.setText("");
                                }

                                // Without an image URL, a rounded tile shows the uppercased first
                                // letter of the trimmed name, or "#" for an empty name. Its color
                                // is keyed on the station id joined with the name.
                                if (TextUtils.isEmpty(stationModel.getImageUrl())) {
                                    String text = "#";
                                    if (!TextUtils.isEmpty(stationModel.getStationName())) {
                                        text = String.valueOf(stationModel.getStationName().trim().charAt(0)).toUpperCase();
                                    }

                                    hold.stationImg_iv.setImageDrawable(getImageDrawable(text,
                                            getColorCode(stationModel.getStationId() + stationModel.getStationName()))
                                    );
                                } else {
                                    String imgurl = stationModel.getImageUrl();
                                    // Rewrites one path segment before loading; for example
                                    // ".../300/300_a.png" becomes ".../100/100_a.png". URLs
                                    // without that segment load unchanged.
                                    imgurl = imgurl.replace("/300/300_", "/100/100_");
                                    ImageHelper.getInstance().displayImage(imgurl, R.drawable.ic_station_default, hold.stationImg_iv);
                                }

                                hold.stationMore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The position comes from holder.itemView at click time,
                                        // so a recycled or shifted row opens the menu for its
                                        // current station.
                                        initPopupMenu(view, recyclerView.getChildAdapterPosition(holder.itemView));
                                        ((PlayerActivityDrawer) getActivity()).keepAppBarExpended();
                                    }
                                });
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public int getItemViewType(int position) {
            // Only the placeholder class gets the ad row type; every other object is bound as a
            // station row.
            if (mDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            }

            return VIEW_TYPE_LIST_ITEM;
        }

        private TextDrawable getImageDrawable(String text, int color) {
            return TextDrawable.builder()
                    .buildRoundRect(text, color, 4);
        }


        /**
         * Ignores stale positions and ad rows. Delete only asks AppApplication to remove the
         * favourite; this list shrinks when FavoriteDataReciever receives the removal broadcast.
         * Report opens FeedbackActivity with the station id and name, and comment stores the model
         * in ApiDataHelper before opening UserCommentActivity.
         */
        private void initPopupMenu(final View view, final int position) {
            if (position == RecyclerView.NO_POSITION) return;
            if (mDataList.get(position) == null) return;
            if (!(mDataList.get(position) instanceof StationModel)) return;
            final StationModel model = (StationModel) mDataList.get(position);
            if (model == null) return;
            final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.inflate(R.menu.favorite_drop_down_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.id_favorite_delete:
                            if (dataSource == null)
                                dataSource = new DataSource(getActivity());
                            AppApplication.getInstance().removeStationFromFavorite(model);
                            break;
                        case R.id.id_favorite_share:
                            try {
                                AppApplication.getInstance().shareStation(model);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case R.id.id_favorite_report_not_working:
                            Intent reportIntent = new Intent(getActivity(), FeedbackActivity.class);
                            reportIntent.putExtra("feedback_selected_position", 2);
                            reportIntent.putExtra("feedback_station_id",
                                    model.getStationId());
                            reportIntent.putExtra("feedback_station_name",
                                    model.getStationName());
                            startActivity(reportIntent);
                            break;

                        case R.id.id_station_menu_comment:
                            ApiDataHelper.getInstance().setChatStationModel(model);
                            startActivity(new Intent(getActivity(), UserCommentActivity.class));
                            break;
                    }
                    return false;
                }
            });
            popupMenu.show();

        }

        /**
         * Any non-empty key yields a generated color; an empty key falls back to the primary color
         * resource reference.
         */
        private int getColorCode(String key) {
            if (!TextUtils.isEmpty(key)) {
                return colorGenerator.getColor(key);
            }
            return R.color.colorPrimary;
        }


        @Override
        public int getItemCount() {
            // The count includes the ad placeholder when one is present.
            return mDataList.size();
        }

        /**
         * Removes the entry from mDataList first and then notifies that single position, so the
         * RecyclerView can animate the removal. removeItemFromList and removeNativeAdModel both
         * remove rows through this method.
         */
        public Object removeItem(int position) {
            final Object model = mDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, StationModel model) {
            mDataList.add(position, model);
            notifyItemInserted(position);
        }

        /**
         * Removing before inserting shifts the indexes. For example, moving 1 to 3 in [a, b, c, d]
         * gives [a, c, d, b].
         */
        public void moveItem(int fromPosition, int toPosition) {
            final Object model = mDataList.remove(fromPosition);

            mDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }


    }

    private static class FavoriteAdViewHolder extends RecyclerView.ViewHolder {
        /**
         * FrameLayout that receives the shared adView in onBindViewHolder.
         */
        FrameLayout relativeLayout;

        public FavoriteAdViewHolder(View itemView) {
            super(itemView);
            relativeLayout = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    private static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private TextView stationName, stationGenre, stationCountry;
        private ImageView stationImg_iv;
        private ImageButton stationMore;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            stationName = (TextView) itemView.findViewById(R.id.id_custom_layout_station_name);
            stationGenre = (TextView) itemView.findViewById(R.id.id_custom_layout_station_genre);
            stationCountry = (TextView) itemView.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = (ImageView) itemView.findViewById(R.id.id_custom_layout_station_image_iv);
            stationMore = (ImageButton) itemView.findViewById(R.id.id_custom_layout_station_more_opt);
            // Tints the overflow button grey regardless of the row's content.
            stationMore.setColorFilter(Color.parseColor("#656565"));
        }
    }


    /**
     * Ignores stale positions and ad rows. It creates a stream lookup for the tapped station:
     * onStart shows the progress dialog, onCancel plays the tapped station as stored, and
     * onStreamResponse plays the returned model and saves its URL to the favourite row.
     */
    private void onItemClickListener(int position) {

        if (position == RecyclerView.NO_POSITION) return;

        if (mDataList.get(position) instanceof StationModel) {
            currentSelectedModel = null;
            try {
                currentSelectedModel = (StationModel) mDataList.get(position);
            } catch (Exception e) {
                currentSelectedModel = null;
            }

            if (currentSelectedModel != null) {
                mStreamTask = new GetStationStream(currentSelectedModel.getStationId(),
                        new GetStationStream.OnStationStreamListener() {
                            @Override
                            public void onStart() {
                                startProgress();
                            }

                            @Override
                            public void onCancel() {
                                stopProgress();
                                try {
                                    if (currentSelectedModel != null) {
                                        // Playback needs a connected media controller;
                                        // setCurrentModel runs before play() is sent through the
                                        // transport controls.
                                        if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                                            AppApplication.getInstance().setCurrentModel(currentSelectedModel);
                                            MediaControllerCompat.getMediaController(getActivity()).
                                                    getTransportControls().play();
                                            AnalyticsHelper.getInstance().sendPlayLocationEvent("Favorite");
                                        }
                                    }
                                } catch (Exception e) {
                                    Crashlytics.logException(e);

                                }
                            }

                            @Override
                            public void onStreamResponse(StationModel model, String url) {
                                stopProgress();
                                // If the controller is not connected, the response is dropped and
                                // the URL is not saved.
                                if (model != null && ((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                                    AppApplication.getInstance().setCurrentModel(model);
                                    MediaControllerCompat.getMediaController(getActivity()).
                                            getTransportControls().play();
                                    AnalyticsHelper.getInstance().sendPlayLocationEvent("Favorite");
                                    // Database errors are ignored here, after playback has already
                                    // been requested.
                                    try {
                                        dataSource.open();
                                        dataSource.updateFavorite(model, url);
                                        dataSource.close();
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        });

            }
        }
    }


    /**
     * Creates a new dialog on each call. Touches outside it do not dismiss it. The back key
     * cancels mStreamTask, dismisses the dialog and consumes the key, while other keys pass
     * through.
     */
    private void startProgress() {
        try {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mStreamTask != null) {
                            mStreamTask.cancel();
                        }
                        arg0.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        } catch (Exception e) {

        }
    }


    private void stopProgress() {
        try {
            // Dismisses only a dialog that is showing; errors such as a window that has already
            // gone are ignored.
            if (dialog != null)
                if (dialog.isShowing())
                    dialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Takes one of two paths. With an empty in-memory list, it loads every favourite from the
     * database if there are more than one, or adds just the given model. Otherwise it removes the
     * placeholder, appends the model and re-sorts. In both cases it then adds the placeholder,
     * updates visibility, and refreshes or creates the adapter.
     */
    private void addItemToList(StationModel model) {

        if (mDataList == null) mDataList = new ArrayList<>();

        if (dataSource == null) dataSource = new DataSource(getActivity());
        if (mDataList.size() == 0) {
            dataSource.open();
            int size = dataSource.getFavoriteListSize();
            // For example, if the tab was never shown, mDataList is still empty while the database
            // may hold five favourites, and all five are loaded sorted rather than only the new
            // one.
            if (size > 1) {
                List<StationModel> list = sortListBy(PreferenceHelper.getFavoriteSortDefaultPref(getActivity()), dataSource.getFavoriteList());

                if (list != null) {
                    Logger.show("mListSize: " + list.size());
                    mDataList.addAll(list);
                }
            } else {
                mDataList.add(model);
            }
            dataSource.close();
            addNativeAdModel();
        } else {
            // Example with A-Z order: [ad, A, B] plus C becomes [A, B], then [A, B, C], then a
            // database reload sorted as [A, B, C], then [ad, A, B, C].
            removeNativeAdModel();
            mDataList.add(model);
            sortListBy(PreferenceHelper.getFavoriteSortDefaultPref(getActivity()));
            addNativeAdModel();
        }


        toggleEmptyListView();

        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        else {
            resetAdapter();
        }
    }

    /**
     * Matches rows by station id and removes only the first match, through the adapter so that the
     * row is notified. When only the placeholder remains it is removed too: [ad, A] minus A gives
     * [ad], then [].
     */
    private void removeItemFromList(StationModel model) {
        if (mDataList != null) {
            if (mDataList.size() > 0) {
                for (int i = 0; i < mDataList.size(); i++) {
                    if (mDataList.get(i) instanceof StationModel) {
                        StationModel itemModel = (StationModel) mDataList.get(i);
                        if (TextUtils.equals(model.getStationId(), itemModel.getStationId())) {
                            mAdapter.removeItem(i);
                            if (mDataList.size() == 1) removeNativeAdModel();
                            toggleEmptyListView();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts the placeholder at index 0 only for users who are not ad-free, with the main-banner
     * flag on and a non-empty list. It does not check for an existing placeholder and does not
     * notify the adapter; callers do both.
     */
    private void addNativeAdModel() {
        try {
            if (!AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                    if (mDataList.size() > 0) {
                        mDataList.add(0, new NativeAdTempModel());

                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Uses the same gates as addNativeAdModel. It removes index 0 only when that entry is a
     * placeholder, going through the adapter so that the removal is notified.
     */
    private void removeNativeAdModel() {
        try {
            if (!AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                    if (mDataList.size() > 0) {
                        if (mDataList.get(0) instanceof NativeAdTempModel)
                            mAdapter.removeItem(0);
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

}
