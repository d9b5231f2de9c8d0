/*
 * Shows featured radio stations in a RecyclerView, with an optional native-ad row at the top, a
 * filter box with voice input, sort choices and a station menu per row. Fetched stations go into
 * two lists that hold the same objects: mStationTempList keeps the full set as the filter source,
 * and mStationDataList holds the rows the adapter shows, which the search diff edits in place.
 * Typing calls the adapter's searchFor, which filters the full list and reshapes the shown list
 * through removals, additions and moves, each with its own notification. Tapping a station row
 * makes it the application's current model and sends play through the media controller. A native
 * ad is requested in onStart and moved into the placeholder row when bound, and an interstitial is
 * prepared in onActivityCreated.
 */
package com.welnera.radioworld.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SettingsActivity;
import com.welnera.radioworld.activities.SleepTimerActivity;
import com.welnera.radioworld.activities.SuggestUpdateActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.activities.ViewAlarmActivity;
import com.welnera.radioworld.asynctask.GetFeaturedStationTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnStationListCallback;
import com.welnera.radioworld.models.AlarmModel;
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

public class FeaturedStationFragment extends Fragment implements TextWatcher, View.OnTouchListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnFocusChangeListener {

    public static final String TAG = FeaturedStationFragment.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult in onTouch; onActivityResult ignores any
     * result that does not carry it.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    /**
     * Gap in pixels between the text and the compound drawables; it is set again after each
     * setCompoundDrawablesWithIntrinsicBounds call in this class.
     */
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;

    /**
     * Filter box whose right drawable swaps between a microphone and a close icon; onTouch
     * hit-tests that right drawable.
     */
    private EditText searchEditT;
    private MenuItem searchMenuItem;
    private RecyclerView recyclerView;
    private FeaturedStationAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Rows the adapter shows, each a StationModel or a NativeAdTempModel placeholder; getItemCount
     * returns its size, and the search diff edits it in place.
     */
    private List<Object> mStationDataList;
    /**
     * Full fetched list used as the filter source; the search diff leaves it alone, and
     * stopSwipeProgress checks its size to decide whether pull-to-refresh stays available.
     */
    private List<Object> mStationTempList;
    /**
     * Index 2 of getCompoundDrawables, whose array order is left, top, right, bottom, so this
     * picks the right-hand drawable.
     */
    private final int DRAWABLE_RIGHT = 2;

    /**
     * True while the right drawable is the close icon; onTouch uses it to choose between clearing
     * the text and starting voice input.
     */
    private boolean isCloseButtonActivated = false;
    /**
     * True while the box holds text; getItemViewType then treats every row as a station row, and
     * sort option 0 uses it to reapply the current filter.
     */
    private boolean mIsSearching = false;
    /**
     * Starts true, is set true in onStop and is cleared once a native ad loads; initAdView
     * requests a new ad only while it is true, so each return from onStop asks for a fresh ad.
     */
    private boolean isAfterOnStop = true;
    /**
     * Created lazily by the alarm menu action, which opens it only around the single alarm read.
     */
    private DataSource dataSource;

    // Ads Variables
    private UnifiedNativeAdView adView_1;
    /**
     * Built once in initAdView together with adView_1; its listeners fill adView_1 on success or
     * failure.
     */
    private AdLoader adLoader_1;

    private InterstitialAd interstitialAd;

    /**
     * Kept so that onDestroy can cancel the task made by getFeaturedStationList.
     */
    private GetFeaturedStationTask featuredStationTask;

    // Sort Values
    private int currentSortType = 0;

    /**
     * Sets up the state that must outlive the views: both lists and the adapter are created here,
     * once per retained instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A retained instance keeps its lists and adapter across configuration changes, so
            // onActivityCreated then finds a non-empty mStationTempList and does not fetch again.
            setRetainInstance(true);
            setHasOptionsMenu(true);
            mStationDataList = new ArrayList<>();
            mStationTempList = new ArrayList<>();
            mAdapter = new FeaturedStationAdapter();
        } catch (Exception e) {
            // If setup throws, the drawer activity is started and the current one finishes, so the
            // user is not left on a half-built screen.
            startActivity(new Intent(getActivity(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Only inflates the layout and caches three views; listeners, drawables and the adapter are
     * attached in onActivityCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_featured_stations, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.id_featured_recycler_view);
        searchEditT = (EditText) v.findViewById(R.id.id_featured_edit_text);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.id_featured_swipe_refresh_layout);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Everything below touches the activity and resources, so it runs only while the fragment
        // is attached.
        if (isAdded()) {
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            swipeRefreshLayout.setOnRefreshListener(this);
            searchEditT.addTextChangedListener(this);
            searchEditT.setOnTouchListener(this);
            searchEditT.setOnFocusChangeListener(this);
            // Starts with a magnifier on the left and a microphone on the right; the right slot is
            // what onTouch measures.
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(mAdapter);
            try {
                // Fetches only when nothing has been loaded yet and the page is visible to the
                // user, so a retained fragment or an off-screen page does not refetch.
                if (mStationTempList.size() == 0 && getUserVisibleHint()) {
                    getFeaturedStationList();
                }
                // The interstitial is prepared only when the application reports that ads are
                // available.
                if (AppApplication.getInstance().isAdAvailable()) {
                    loadAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs initAdView on every start; its own checks decide whether a new ad request is made.
     */
    @Override
    public void onStart() {
        super.onStart();
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the next onStart should request a fresh native ad.
        isAfterOnStop = true;
    }

    /**
     * Builds a GetFeaturedStationTask with a callback and keeps it in featuredStationTask. Every
     * callback checks isAdded first, because it may arrive after the fragment has detached.
     * onStart shows the spinner, onComplete fills the lists and the adapter, and onCancel and
     * onError only stop the spinner.
     */
    private void getFeaturedStationList() {
        try {
            if (isAdded()) {
                featuredStationTask = new GetFeaturedStationTask(new OnStationListCallback() {
                    @Override
                    public void onStart() {
                        if (isAdded()) {
                            showSwipeProgress();
                        }
                    }

                    @Override
                    public void onComplete(List<StationModel> result) {
                        try {
                            if (isAdded()) {

                                // Rebuilds any collaborator that is null so the appends below
                                // cannot fail.
                                if (mStationTempList == null) {
                                    mStationTempList = new ArrayList<>();
                                }
                                if (mStationDataList == null) {
                                    mStationDataList = new ArrayList<>();
                                }
                                if (mAdapter == null) {
                                    mAdapter = new FeaturedStationAdapter();
                                }
                                if (recyclerView.getAdapter() == null) {
                                    recyclerView.setAdapter(mAdapter);
                                }

                                // Example: with 0 rows before, 20 stations and one ad placeholder,
                                // the size becomes 21 and the notified range covers rows 0 to 20.
                                int previousSize = mStationDataList.size();
                                // Both lists receive the same station objects, so the search
                                // diff's contains and indexOf calls can match rows between them.
                                mStationTempList.addAll(result);
                                mStationDataList.addAll(result);
                                addNativeAdModel();

                                stopSwipeProgress();

                                // Notifies every row added here starting at 0, the fetched
                                // stations and any placeholder row added just before.
                                mAdapter.notifyItemRangeInserted(0, mStationDataList.size() - previousSize);
                                // Invalidating the menu makes onPrepareOptionsMenu run again, so
                                // the alarm item's visibility is recomputed after a load.
                                if (!getActivity().isFinishing()) {
                                    getActivity().supportInvalidateOptionsMenu();
                                }
                                AppApplication.expandView(searchEditT);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // A cancelled load leaves both lists as they were; with an empty list,
                    // stopSwipeProgress keeps pull-to-refresh available for a retry.
                    @Override
                    public void onCancel() {
                        try {
                            if (isAdded()) {
                                stopSwipeProgress();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError() {
                        try {
                            if (isAdded()) {
                                stopSwipeProgress();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @description This is for showing the Swipe Refresh Layout Loading Progress
     **/
    private void showSwipeProgress() {
        // Re-enables the refresh layout and its listener, which stopSwipeProgress may have
        // removed. The refreshing flag is set in a posted Runnable so it runs from the view's
        // message queue, after the layout is ready, and it is set only if not already on.
        try {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @description This is for Stop the Swipe Refresh Layout Loading Progress
     **/
    private void stopSwipeProgress() {
        // Stops the spinner. Once the full list holds any item, pull-to-refresh is disabled and
        // its listener removed, so a loaded list cannot be fetched again by swiping; an empty list
        // keeps both for another try.
        try {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (mStationTempList.size() > 0) {
                swipeRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setOnRefreshListener(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // <><><><><><><> Menu Related <><><><><><><><>>

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the fragment's menu and hides the sort item; onPrepareOptionsMenu never shows
        // it again, so only a direct call to the public showSortDialog opens the sort dialog.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_fragment_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    /**
     * Each case handles one menu id and breaks; in every case the method returns the superclass
     * result rather than reporting the item as consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_alarm: {
                Logger.show("Alarm Clicked");
                // At most one alarm is read: with none stored the new-alarm screen opens,
                // otherwise a dialog offers to view it or set a new one.
                if (dataSource == null) {
                    dataSource = new DataSource(getActivity().getApplicationContext());
                }
                // The data source is opened just for this read and closed straight after it.
                dataSource.open();
                final AlarmModel alarmModel = dataSource.getAlarm();
                dataSource.close();
                if (alarmModel == null) {
                    Logger.show("Alarm IF BLOCK");
                    startActivity(new Intent(getActivity(), AlarmActivity.class));
                } else {
                    Logger.show("Alarm ELSE BLOCK");
                    openAlarmDialog(alarmModel);
                }
            }
            break;
            case R.id.action_search: {
                // The search item opens a separate search activity with its own transition, not
                // the inline filter box.
                Intent activityAppSearch = new Intent(getActivity(), ActivityAppSearch.class);
                startActivity(activityAppSearch);
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
            }
            break;
            case R.id.action_sort: {
                showSortDialog();
            }
            break;
            case R.id.action_settings: {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // These extras make the preference screen open straight on SettingsFragment
                // without the header list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.SettingsFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
            }
            break;
            case R.id.action_write_feedback: {
                try {
                    // The index of the chosen feedback entry is passed on by openFeedbackForm.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(R.array.feedback_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openFeedbackForm(which);
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    // Do nothing
                }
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
            case R.id.action_broadcaster_add_station: {
                try {
                    // Opens the broadcaster page through a VIEW intent; any failure, such as no
                    // app able to handle it, is ignored.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://stations.example/broadcaster-login")));
                } catch (Exception e) {
                }
            }
            break;
            case R.id.action_user_suggest_station: {
                startActivity(new Intent(getActivity(), SuggestUpdateActivity.class));
            }
            break;
            case R.id.action_sleep: {
                startActivity(new Intent(getActivity(), SleepTimerActivity.class));
            }
            break;
            case R.id.action_exit: {
                try {
                    // Only with a connected media controller: playback is stopped, then
                    // finishAffinity closes this task's activities. Without a connection the item
                    // does nothing.
                    if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
                        // Exit from the activity when playback is stopped
                        ActivityCompat.finishAffinity(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a task made by getFeaturedStationList, if one exists; the callbacks also check
        // isAdded on their own.
        if (featuredStationTask != null) {
            featuredStationTask.cancel();
        }
    }

    /**
     * Hides the alarm item when the last played model's station type is 152 and shows it
     * otherwise. If reading the last played model throws, the item keeps the visibility from the
     * menu resource.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            if (AppApplication.getInstance().getLastPlayedModel().getStationType() == 152) {
                menu.findItem(R.id.action_alarm).setVisible(false);
            } else {
                menu.findItem(R.id.action_alarm).setVisible(true);
            }
        } catch (Exception e) {
            //Do nothing
        }
    }

    // Item Click Listener
    private void onItemClickListener(int position) {
        // Hides the soft keyboard first so the list is fully visible after a tap.
        try {
            if (isAdded()) {
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(searchEditT.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
        // NO_POSITION comes from getChildAdapterPosition when the tapped view no longer matches an
        // adapter row, for example during a removal animation.
        if (position == (RecyclerView.NO_POSITION)) {
            return;
        }
        // The bounds check and the instanceof test ignore stale positions and the ad placeholder
        // row.
        if (mStationDataList.size() > position) {
            if (mStationDataList.get(position) instanceof StationModel) {
                StationModel mStationModel = (StationModel) mStationDataList.get(position);
                // Playback needs a connected controller: the station becomes the application's
                // current model, play is sent through the transport controls, and a play event
                // tagged Featured is logged.
                if (mStationModel != null && ((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                    AppApplication.getInstance().setCurrentModel(mStationModel);
                    MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                    AnalyticsHelper.getInstance().sendPlayLocationEvent("Featured");
                }
            }
        }
    }

    /**
     * Starts the feedback screen with the dialog index chosen under action_write_feedback.
     */
    private void openFeedbackForm(int position) {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra("feedback_selected_position", position);
        startActivity(intent);
    }

    /**
     * Offers two choices for an existing alarm: option 0 opens the alarm viewer with the stored
     * model as an extra, and option 1 opens the alarm editor to set a new one.
     */
    private void openAlarmDialog(final AlarmModel alarmModel) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            Intent intent = new Intent(getActivity(), ViewAlarmActivity.class);
                            intent.putExtra("key_previous_alarm", alarmModel);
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
            });
            builder.create().show();
        } catch (Exception e) {
        }
    }

    // <><><><><><><><><><><> Sort List Related Functions  <><><><><><><><><><><><><>

    public void showSortDialog() {
        // Opens a single-choice dialog with currentSortType preselected. Option 0 restores the
        // unsorted order, and options 1 to 5 sort both lists in place with a comparator. Each
        // branch sets the adapter again, which makes the RecyclerView rebind every row instead of
        // sending item notifications. The chosen index is stored before the dialog closes.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sort_station_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_stations, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    // Option 0 reloads both lists from ApiDataHelper's station
                                    // list, prepends the ad placeholder when allowed, and
                                    // reapplies the filter if the box holds text.
                                    resetListData();
                                    addNativeAdModel();
                                    if (mIsSearching) {
                                        mAdapter.searchFor(searchEditT.getText().toString());
                                    }
                                    recyclerView.setAdapter(mAdapter);
                                }
                                break;
                                case 1: {
                                    // Sorting the full list as well keeps the filter output, which
                                    // walks mStationTempList in order, in the same order as the
                                    // shown rows.
                                    Collections.sort(mStationDataList, aToZSort);
                                    Collections.sort(mStationTempList, aToZSort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                break;
                                case 2: {
                                    Collections.sort(mStationDataList, zToASort);
                                    Collections.sort(mStationTempList, zToASort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                break;
                                case 3: {
                                    Collections.sort(mStationDataList, genreSort);
                                    Collections.sort(mStationTempList, genreSort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                break;
                                case 4: {
                                    Collections.sort(mStationDataList, bitrateHighToLowSort);
                                    Collections.sort(mStationTempList, bitrateHighToLowSort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                break;
                                case 5: {
                                    Collections.sort(mStationDataList, bitrateLowToHighSort);
                                    Collections.sort(mStationTempList, bitrateLowToHighSort);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                break;
                            }
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }

    }

    /**
     * Clears both lists and refills each from ApiDataHelper's station list; failures are printed
     * and not rethrown.
     */
    private void resetListData() {
        try {
            mStationTempList.clear();
            mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());
            mStationDataList.clear();
            mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares station names case-insensitively by upper-casing both. Example: "abc" against "Jazz
     * FM" compares "ABC" with "JAZZ FM", which is negative, so "abc" comes first. Any pair that is
     * not two stations is ordered by instanceof flags, and two non-station rows compare as 0.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        @Override
        public int compare(final Object object1, final Object object2) {
            if (object1 instanceof StationModel && object2 instanceof StationModel) {
                final StationModel msg1 = (StationModel) object1;
                final StationModel msg2 = (StationModel) object2;
                return msg1.getStationName().toUpperCase().compareTo(msg2.getStationName().toUpperCase());
            } else {
                // A non-station row, such as the ad placeholder, sorts before the stations.
                return (object1 instanceof StationModel ? 1 : 0) - (object2 instanceof StationModel ? 1 : 0);
            }
        }
    };

    /**
     * Same as aToZSort with the operands swapped, so names run Z to A, while non-station rows
     * still sort before stations.
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        @Override
        public int compare(final Object object1, final Object object2) {
            if (object1 instanceof StationModel && object2 instanceof StationModel) {
                final StationModel msg1 = (StationModel) object1;
                final StationModel msg2 = (StationModel) object2;
                return msg2.getStationName().toUpperCase().compareTo(msg1.getStationName().toUpperCase());
            } else {
                return (object1 instanceof StationModel ? 1 : 0) - (object2 instanceof StationModel ? 1 : 0);
            }
        }
    };

    /**
     * Compares the second genre with the first, so genres run in reverse alphabetical order:
     * "Rock" sorts before "Jazz". If the comparison throws, for example on a missing genre, the
     * pair returns 1.
     */
    private static Comparator<Object> genreSort = new Comparator<Object>() {
        @Override
        public int compare(final Object object1, final Object object2) {
            try {
                if (object1 instanceof StationModel && object2 instanceof StationModel) {
                    final StationModel msg1 = (StationModel) object1;
                    final StationModel msg2 = (StationModel) object2;
                    return msg2.getStationGenre().toUpperCase().compareTo(msg1.getStationGenre().toUpperCase());
                } else {
                    return (object1 instanceof StationModel ? 1 : 0) - (object2 instanceof StationModel ? 1 : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    };

    /**
     * Parses both bitrates; equal values give 0, otherwise -1 when the first is larger. Example:
     * 128 against 64 returns -1, so 128 comes first. A value that cannot be parsed throws
     * NumberFormatException, which is caught, and the pair returns 1.
     */
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {
        @Override
        public int compare(final Object object1, final Object object2) {
            try {
                if (object1 instanceof StationModel && object2 instanceof StationModel) {
                    final StationModel msg1 = (StationModel) object1;
                    final StationModel msg2 = (StationModel) object2;
                    if (Integer.parseInt(msg1.getStationBitrate()) == Integer.parseInt(msg2.getStationBitrate())) {
                        return 0;
                    }
                    return (Integer.parseInt(msg2.getStationBitrate()) < Integer.parseInt(msg1.getStationBitrate()) ? -1 : 1);
                } else {
                    return (object1 instanceof StationModel ? 1 : 0) - (object2 instanceof StationModel ? 1 : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    };

    /**
     * Subtracts the second parsed bitrate from the first, so lower bitrates come first. Example:
     * 64 against 128 gives -64, so 64 comes first.
     */
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {
        @Override
        public int compare(final Object object1, final Object object2) {
            if (object1 instanceof StationModel && object2 instanceof StationModel) {
                final StationModel msg1 = (StationModel) object1;
                final StationModel msg2 = (StationModel) object2;

                // Ascending by parsed bitrate. A non-numeric value counts as 0.
                return AppApplication.parseBitrate(msg1.getStationBitrate()) - AppApplication.parseBitrate(msg2.getStationBitrate());
            } else {
                return (object1 instanceof StationModel ? 1 : 0) - (object2 instanceof StationModel ? 1 : 0);
            }
        }
    };

    // <><><><><><><><><><><><><><><> Search Related Functionality <><><><><><><><><><><><><><><>

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Any text switches the right drawable to close and sets the search flags; empty text restores
     * the microphone. The filter then runs and the list scrolls to the top so the first match is
     * in view.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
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
            mAdapter.searchFor(s.toString());
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * On finger lift, a touch counts as hitting the right drawable when its raw x is at least the
     * box's right edge minus that drawable's width. Example: right edge 1080 and width 72 means x
     * of 1008 or more. Returns false so the box still handles the touch for focus and cursor
     * placement.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                if (isCloseButtonActivated) {
                    // Clearing the text fires onTextChanged with empty text, which restores the
                    // full list and the microphone icon.
                    searchEditT.setText("");
                    searchEditT.clearFocus();
                } else {

                    try {
                        // Asks any installed recognizer for free-form speech; if none exists,
                        // ActivityNotFoundException shows a toast and is logged to Crashlytics.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        startActivityForResult(intent, SPEECH_REQUEST_CODE);
                    } catch (ActivityNotFoundException a) {
                        Toast.makeText(getActivity(), R.string.id_speech_to_error_msg, Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(a);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps the right drawable and isCloseButtonActivated in step with the text when focus
     * changes, judging by trimmed text: close when it is non-blank, microphone when it is blank.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.id_featured_edit_text) {
            try {
                if (hasFocus && searchEditT.getText().toString().trim().length() == 0) {
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                    searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = false;
                } else {
                    if (searchEditT.getText().toString().trim().length() > 0) {
                        searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                        searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                        isCloseButtonActivated = true;
                    } else {
                        searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                        searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                        isCloseButtonActivated = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses only the first entry of the recognizer's results, the best match. Setting the text
     * fires onTextChanged, which filters the list, and the cursor is placed at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> matchedWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String spokenText = matchedWords.get(0);
                if (!TextUtils.isEmpty(spokenText)) {
                    if (searchEditT != null) {
                        AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("STATION", spokenText);
                        searchEditT.setText(spokenText);
                        searchEditT.setSelection(spokenText.length());
                    }
                }
            }
        }
    }

    /**
     * Pull-to-refresh runs the same fetch, whose results are appended to both lists.
     * stopSwipeProgress disables swiping once the list holds anything, so in practice this retries
     * an empty list.
     */
    @Override
    public void onRefresh() {
        getFeaturedStationList();
    }

    // <><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><>
    // <><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><>
    // Inner Adapter For the Recycler View

    private class FeaturedStationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The adapter reads and edits the outer fragment's lists directly. These two constants are
         * the only view types: ad placeholder rows and station rows.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;
        /**
         * The MATERIAL palette maps the same key to the same colour, so a letter avatar keeps its
         * colour as long as its key stays the same.
         */
        private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public FeaturedStationAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View view;
            // Ad rows get an empty container; the shared ad view is placed into it in
            // onBindViewHolder.
            if (viewType == VIEW_TYPE_ADS) {
                view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                viewHolder = new StationAdViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.custom_stations_search_row_layout, parent, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position is looked up at click time rather than at bind
                        // time, so it stays correct after the search diff moves rows.
                        int itemPosition = recyclerView.getChildAdapterPosition(v);
                        onItemClickListener(itemPosition);
                    }
                });
                viewHolder = new FeaturedStationVH(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            try {
                // For ad rows, the one shared adView_1 is detached from any previous parent and
                // added to this holder's container, because a view can have only one parent. It is
                // added only when the container is empty, so rebinding the same holder adds
                // nothing.
                if (getItemViewType(position) == VIEW_TYPE_ADS) {
                    StationAdViewHolder adViewHolder = (StationAdViewHolder) holder;

                    if (adViewHolder != null) {
                        if (adView_1 != null) {
                            if (adViewHolder.adContainer.getChildCount() == 0) {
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
                    }
                } else {
                    if (mStationDataList.get(position) instanceof StationModel) {
                        final StationModel stationModel = (StationModel) mStationDataList.get(position);
                        FeaturedStationVH featuredStationVH = (FeaturedStationVH) holder;
                        if (stationModel != null) {
                            featuredStationVH.stationName.setText(stationModel.getStationName());

                            featuredStationVH.stationDetails.setText(getStationDetailsText(stationModel));
                            try {
                                // Bitrate label: empty or zero shows nothing, "128" shows
                                // "128kbps", and text that cannot be parsed shows nothing through
                                // the catch.
                                if (TextUtils.isEmpty(stationModel.getStationBitrate()) || Integer.parseInt(stationModel.getStationBitrate()) == 0) {
                                    featuredStationVH.stationBitrate.setText("");
                                } else {
                                    featuredStationVH.stationBitrate.setText(stationModel.getStationBitrate() + "kbps");
                                }
                            } catch (Exception e) {
                                featuredStationVH.stationBitrate.setText("");
                            }

                            // The model rides in the more-button's tag so showPopup can read it
                            // back.
                            featuredStationVH.stationMore.setTag(stationModel);
                            String text = "#";
                            // Without an image URL a letter avatar is drawn: the upper-cased first
                            // character of the trimmed name, or "#" when the name is empty. Its
                            // colour key joins the id, the name and the position, so it is never
                            // empty.
                            if (TextUtils.isEmpty(stationModel.getImageUrl())) {
                                if (!TextUtils.isEmpty(stationModel.getStationName())) {
                                    text = String.valueOf(stationModel.getStationName().trim().charAt(0)).toUpperCase();
                                }
                                featuredStationVH.stationImg_iv.setImageDrawable(getImageDrawable(text, getColorCode(stationModel.getStationId() + stationModel.getStationName() + position)));
                            } else {
                                // Swaps the path part "/300/300_" for "/100/100_" before loading;
                                // URLs without that part load unchanged, with the default station
                                // drawable as placeholder.
                                String modifyImageUrl = stationModel.getImageUrl().replace("/300/300_", "/100/100_");
                                ImageHelper.getInstance().displayImage(modifyImageUrl, R.drawable.ic_station_default, featuredStationVH.stationImg_iv);
                            }
                            featuredStationVH.stationLocDetails.setText(getStationLocationDetailsText(stationModel));
                            // The listener is set again on each bind, so a recycled row always
                            // opens the menu for its current station.
                            featuredStationVH.stationMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showPopup(v);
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
            return mStationDataList.size();
        }

        /**
         * While searching, every row is reported as a station row. A non-empty query's filtered
         * list holds only StationModel rows, so the diff removes the placeholder anyway.
         */
        @Override
        public int getItemViewType(int position) {
            if (mIsSearching) {
                return VIEW_TYPE_LIST_ITEM;
            }
            if (mStationDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            } else {
                return VIEW_TYPE_LIST_ITEM;
            }
        }

        /**
         * A LinkedHashSet keeps insertion order and drops duplicates. Its toString gives "[a, b]",
         * and the substring strips the brackets. Example: callsign "WXYZ", frequency "101.1" and
         * genre "Jazz" give "WXYZ, 101.1, Jazz"; two equal values appear once.
         */
        private String getStationDetailsText(StationModel stationModel) {
            Set<String> mStringSet = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(stationModel.getStationCallsign())) {
                mStringSet.add(stationModel.getStationCallsign());
            }
            if (!TextUtils.isEmpty(stationModel.getStationFrequency())) {
                mStringSet.add(stationModel.getStationFrequency());
            }
            if (!TextUtils.isEmpty(stationModel.getStationGenre())) {
                mStringSet.add(stationModel.getStationGenre());
            }
            if (mStringSet.isEmpty()) {
                return "";
            }
            String setString = mStringSet.toString();
            return setString.substring(1, setString.length() - 1);
        }

        private TextDrawable getImageDrawable(String text, int color) {
            // Builds a rounded-rectangle text drawable with corner radius 4.
            return TextDrawable.builder().buildRoundRect(text, color, 4);
        }

        /**
         * Empty keys fall back to R.color.colorPrimary; the key built in onBindViewHolder always
         * ends with the position digits, so it never reaches that branch.
         */
        private int getColorCode(String id) {
            if (!TextUtils.isEmpty(id)) {
                return colorGenerator.getColor(id);
            } else {
                return R.color.colorPrimary;
            }
        }

        /**
         * Builds language, city and state in that order, with the same set-based joining and
         * de-duplication as getStationDetailsText.
         */
        private String getStationLocationDetailsText(StationModel stationModel) {
            Set<String> mStringSet = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(stationModel.getStationLanguage())) {
                mStringSet.add(stationModel.getStationLanguage());
            }
            if (!TextUtils.isEmpty(stationModel.getStationCity())) {
                mStringSet.add(stationModel.getStationCity());
            }
            if (!TextUtils.isEmpty(stationModel.getStationState())) {
                mStringSet.add(stationModel.getStationState());
            }
            if (mStringSet.isEmpty()) {
                return "";
            }
            String setString = mStringSet.toString();
            return setString.substring(1, setString.length() - 1);
        }

        /**
         * Reads the station from the clicked view's tag and returns at once when it is missing.
         */
        private void showPopup(View v) {
            StationModel tag = (StationModel) v.getTag();
            if (tag == null) {
                return;
            }
            // inflate menu
            PopupMenu popup = new PopupMenu(getActivity(), v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.stations_drop_down_menu, popup.getMenu());
            // Menu actions: add to favourites, report a station that does not work (feedback index
            // 2 plus the station id and name), share, or comment. For comments the model is stored
            // in ApiDataHelper, not passed as an extra, before UserCommentActivity starts. Any
            // exception is swallowed, and the method returns false.
            final StationModel model = tag;
            // Set popup menu item click listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.id_station_menu_add_favorite: {
                                AppApplication.getInstance().addToFavorite(model);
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
                            case R.id.id_station_menu_share: {
                                try {
                                    AppApplication.getInstance().shareStation(model);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                            case R.id.id_station_menu_comment: {
                                ApiDataHelper.getInstance().setChatStationModel(model);
                                startActivity(new Intent(getActivity(), UserCommentActivity.class));
                            }
                            break;
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    return false;
                }
            });
            // Show the popup menu.
            popup.show();
        }

        /**
         * Computes the target rows for the text, then reshapes mStationDataList toward them with
         * per-item notifications.
         */
        public void searchFor(final String text) {
            final List<Object> filteredModelList = getFilteredList(text);
            animateTo(filteredModelList);
        }

        /**
         * @param text
         * @return filtered stations
         */
        private List<Object> getFilteredList(String text) {
            // Empty or blank text returns the whole full list, placeholder included; "   " gets
            // past isEmpty but trims to "". Otherwise only stations whose name, location text or
            // details text contain the lower-cased query are kept. Example: " Jaz " becomes "jaz"
            // and matches genre "Jazz".
            final List<Object> filteredModelList = new ArrayList<>();
            if (!TextUtils.isEmpty(text)) {
                final String query = text.trim().toLowerCase();
                if (query.length() == 0) {
                    filteredModelList.addAll(mStationTempList);
                } else {
                    for (int i = 0; i < mStationTempList.size(); i++) {
                        if (mStationTempList.get(i) instanceof StationModel) {
                            StationModel model = (StationModel) mStationTempList.get(i);
                            String name = model.getStationName();
                            if (TextUtils.isEmpty(name)) {
                                name = "";
                            }
                            String location = getStationLocationDetailsText(model);
                            String detailsText = getStationDetailsText(model);
                            if (name.toLowerCase().contains(query.trim().toLowerCase())
                                    || location.toLowerCase().contains(query.trim().toLowerCase())
                                    || detailsText.toLowerCase().contains(query.trim().toLowerCase())) {
                                filteredModelList.add(model);
                            }
                        }
                    }
                }
            } else {
                filteredModelList.addAll(mStationTempList);
            }
            return filteredModelList;
        }

        /**
         * The order matters: removals first, then insertions at target indices, then moves, which
         * leaves mStationDataList in exactly the order of models. Example: shown [Ad, A, B, C] and
         * target [C, A]: removals leave [A, C], nothing is added, and moving A from 0 to 1 gives
         * [C, A].
         */
        public void animateTo(List<Object> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks from the end so removing index i does not shift the lower indices still to be
            // visited.
            for (int i = mStationDataList.size() - 1; i >= 0; i--) {
                final Object model = mStationDataList.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Walks forward so each insertion index refers to the list as already rebuilt up to
            // that point.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Object model = newModels.get(i);
                if (!mStationDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Walks from the last target position back, moving each row from its current index to
            // its target index; rows already in place are skipped.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newModels.get(toPosition);
                final int fromPosition = mStationDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        /**
         * Each edit to the list is paired with the matching notification so the RecyclerView
         * animates that exact change.
         */
        public Object removeItem(int position) {
            final Object model = mStationDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model) {
            mStationDataList.add(position, model);
            notifyItemInserted(position);
        }

        /**
         * A move is a remove and a reinsert, reported with notifyItemMoved from the old index to
         * the new one.
         */
        public void moveItem(int fromPosition, int toPosition) {
            final Object model = mStationDataList.remove(fromPosition);
            mStationDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Static holder that caches the row's views once. The more button is tinted grey when the
     * holder is built, not on each bind.
     */
    private static class FeaturedStationVH extends RecyclerView.ViewHolder {

        private TextView stationName;
        private TextView stationDetails;
        private TextView stationBitrate;
        private TextView stationLocDetails;
        private ImageView stationImg_iv;
        private ImageButton stationMore;

        public FeaturedStationVH(View itemView) {
            super(itemView);
            this.stationName = (TextView) itemView.findViewById(R.id.id_custom_layout_station_name);
            this.stationDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_genre);
            this.stationBitrate = (TextView) itemView.findViewById(R.id.id_custom_layout_bitrate_tv);
            this.stationLocDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_country);
            this.stationImg_iv = (ImageView) itemView.findViewById(R.id.id_custom_layout_station_image_iv);
            this.stationMore = (ImageButton) itemView.findViewById(R.id.id_custom_layout_station_more_opt);
            this.stationMore.setColorFilter(Color.parseColor("#656565"));
        }
    }

    /**
     * Holds the frame that receives the shared native ad view in onBindViewHolder.
     */
    private static class StationAdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout adContainer;

        public StationAdViewHolder(View itemView) {
            super(itemView);
            this.adContainer = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    /**
     * Skipped for users with an active ad-free period. Otherwise, when the main banner is on, a
     * new placeholder is prepended to both lists. Each call prepends one more pair, so callers
     * decide how often it runs. Failures are logged to Crashlytics.
     */
    private void addNativeAdModel() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mStationTempList.add(0, new NativeAdTempModel());
                mStationDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    // <><><><><><><> Ads <><><><><><><>>

    private void loadAd() {
        // Runs only when the ad type is 1 and the back-from-station tag starts with "INA". If
        // reading the tag throws, the default "NA" stays, which fails that check, so no
        // interstitial is made.
        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
            return;
        }
        if (AppApplication.getInstance().getConfigModel().getAdModel().getAdType() == 1) {
            String voidAdUnitId = "NA";
            try {
                voidAdUnitId = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            } catch (Exception e) {
                // Do nothing
            }
            if (!TextUtils.isEmpty(voidAdUnitId)) {
                if (voidAdUnitId.startsWith("INA")) {
                    interstitialAd = new InterstitialAd(getActivity());
                    interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));
                    // Closing the interstitial marks ads unavailable on the application, and a
                    // failed load is logged to analytics with its error code.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            AppApplication.getInstance().setAdAvailable(false);
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("Featured", String.valueOf(i));
                        }
                    });
                    AdRequest.Builder builder = new AdRequest.Builder();

                    // When the consent type is 1, the request carries the non-personalised extras
                    // bundle through AdMobAdapter.
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    }
                    interstitialAd.loadAd(builder.build());
                }
            }
        }
    }

    /**
     * Builds the native ad view and its loader only once; a loaded ad fills the view and clears
     * isAfterOnStop, and a failed load fills the view with a fallback promotion. A request is sent
     * only after a stop, while the page is visible and no earlier request is still loading.
     * Ad-free users get nothing.
     */
    private void initAdView() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (isAdded() && AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                if (adView_1 == null) {
                    // Inflated with no parent because it is attached later, in onBindViewHolder,
                    // to whichever ad row is bound.
                    adView_1 = (UnifiedNativeAdView) getActivity()
                            .getLayoutInflater().inflate(R.layout.country_row_ad_view, null);

                    adLoader_1 = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_station_screen))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    try {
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
                                        AnalyticsHelper.getInstance().sendNativeAdFailedEvent("Featured", String.valueOf(errorCode));
                                    } catch (Exception e) {
                                        // do nothing
                                    }
                                }
                            })
                            .build();
                }
                if (isAfterOnStop && getUserVisibleHint()) {
                    if (adLoader_1 != null) {
                        if (!(adLoader_1.isLoading())) {
                            AdRequest.Builder builder = new AdRequest.Builder();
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
     * Registers the headline, body, call-to-action and icon views on the native ad view, then
     * fills them from the ad. A missing icon leaves a grey square. setNativeAd is called last,
     * after the asset views are registered.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {

        if (isAdded()) {
            ImageView appInstallAppIcon = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
            TextView appInstallTitleTxt = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView appInstallHeadline = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView appInstallBody = (TextView) adView.findViewById(R.id.appinstall_body);
            Button appInstallCallToAction = (Button) adView.findViewById(R.id.appinstall_install_button);
            // Assign native ad object to the native view.
            adView.setHeadlineView(appInstallHeadline);
            adView.setBodyView(appInstallBody);
            adView.setCallToActionView(appInstallCallToAction);
            adView.setIconView(appInstallAppIcon);
            appInstallTitleTxt.setTextColor(Color.WHITE);
            appInstallHeadline.setText(unifiedNativeAd.getHeadline());
            appInstallBody.setText(unifiedNativeAd.getBody());
            appInstallCallToAction.setText(unifiedNativeAd.getCallToAction());
            appInstallHeadline.setBackgroundColor(Color.TRANSPARENT);
            appInstallBody.setBackgroundColor(Color.TRANSPARENT);
            NativeAd.Image icon = unifiedNativeAd.getIcon();
            if (icon == null) {
                appInstallAppIcon.setBackgroundColor(Color.GRAY);
                appInstallAppIcon.setImageDrawable(null);
            } else {
                appInstallAppIcon.setImageDrawable(icon.getDrawable());
                appInstallAppIcon.setBackgroundColor(Color.TRANSPARENT);
            }
            adView.setNativeAd(unifiedNativeAd);
        }
    }

    /**
     * Fills the ad view with a promotion taken from string and drawable resources. Every part gets
     * its own listener that opens the store link in a new task. The Button handles its own clicks,
     * so the container's listener alone would not cover it. Failures to start the intent are
     * ignored.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView appInstallAppIcon = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
            TextView appInstallTitleTxt = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView appInstallHeadline = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView appInstallBody = (TextView) adView.findViewById(R.id.appinstall_body);
            Button appInstallCallToAction = (Button) adView.findViewById(R.id.appinstall_install_button);
            appInstallTitleTxt.setTextColor(Color.WHITE);
            appInstallHeadline.setText(getString(R.string.ad_heading));
            appInstallBody.setText(getString(R.string.ad_body));
            appInstallCallToAction.setText(getString(R.string.ad_call_to_action));
            appInstallAppIcon.setImageResource(R.drawable.ic_podcast_app);
            appInstallHeadline.setBackgroundColor(Color.TRANSPARENT);
            appInstallBody.setBackgroundColor(Color.TRANSPARENT);
            appInstallAppIcon.setBackgroundColor(Color.TRANSPARENT);
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            });

            appInstallHeadline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            });
            appInstallBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            });

            appInstallAppIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            });

            appInstallCallToAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            });
        }
    }
}
