/*
 * Shows one country's radio stations in a searchable, sortable list with an optional native-ad
 * row, and starts playback when a station row is tapped. Two lists are kept: mTaskList holds every
 * loaded entry in the current sort order, and mStationDataList holds the rows the adapter shows,
 * which the search filter rewrites by diffing it against mTaskList. Both start as copies of the
 * ApiDataHelper station list, with an ad placeholder at index 0 when banners are enabled. For 100
 * or more stations a GetCountryStationTask appends more, and the sort menu item stays hidden until
 * that task finishes. One native ad view is built in onStart, filled by an AdLoader and moved into
 * whichever ad row is bound.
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
import android.preference.PreferenceActivity;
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
import android.util.Log;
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
import com.welnera.radioworld.activities.StationsActivity;
import com.welnera.radioworld.activities.SuggestUpdateActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.activities.ViewAlarmActivity;
import com.welnera.radioworld.asynctask.GetCountryStationTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnCountryStationListCallback;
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

/**
 * Listens to its own search box as text watcher, touch listener and focus listener, so the
 * right-hand icon of the box acts as a microphone or a clear button depending on whether text is
 * present. The host activity must be a StationsActivity and a MediaBaseActivity, because both
 * casts appear in menu and click handling.
 */
public class StationFragment extends Fragment implements TextWatcher, View.OnTouchListener ,View.OnFocusChangeListener{
    public static final String TAG = "StationFragment";

    /**
     * Request code that ties the speech recognizer launched in onTouch to its result in
     * onActivityResult.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    /**
     * Index of the right drawable in the array from getCompoundDrawables, which is ordered left,
     * top, right, bottom.
     */
    private final int DRAWABLE_RIGHT = 2;
    private static final int TIME_WAIT_TO_SHOW_DEFAULT_COUNTRY_IN_MILLI = 2000;
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;
    private ProgressDialog reportProgressDialog;
    private Toolbar mToolbar;
    private RecyclerView recyclerView;
    private StationAdapter mAdapter;
    private MenuItem searchMenuItem;
    /**
     * Master list of everything loaded, including the ad placeholder when present; search results
     * are always computed from this list, never from the visible one.
     */
    private List<Object> mTaskList;
    /**
     * Rows the adapter currently displays; the adapter inserts, removes and moves entries here and
     * notifies RecyclerView after each change, so it must only be changed on the main thread.
     */
    private List<Object> mStationDataList;
    private EditText searchEditT;
    /**
     * Index of the last chosen sort option, passed back to the sort dialog as its preselected
     * item; 0 is the original order.
     */
    private int currentSortType = 0;
    /**
     * True while the right icon is the clear button; onTouch reads it to decide between clearing
     * the text and starting voice input.
     */
    private boolean isCloseButtonActivated = false;
    /**
     * True while the search box holds any character; getItemViewType then treats every row as a
     * station row, so the ad row is not shown during a search.
     */
    private boolean mIsSearching = false;
    private DataSource dataSource;
    private InterstitialAd interstitialAd;
    private UnifiedNativeAdView adView;
    private AdLoader adLoader;
    /**
     * Starts true so the first onStart loads a native ad; a successful load clears it and onStop
     * sets it again, so a new ad is requested only after the screen has been stopped or when no ad
     * has loaded yet.
     */
    private boolean isAfterOnStop = true;

    public StationFragment() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this instance, its lists, adapter and running task across
        // configuration changes, so this setup runs once per fragment, not once per rotation.
        super.onCreate(savedInstanceState);
        try {
            if (isAdded()) {
                setRetainInstance(true);
                setHasOptionsMenu(true);

                // Both lists are filled with separate copies so sorting or filtering one does not
                // change the other or the list held by ApiDataHelper.
                mStationDataList = new ArrayList<>();
                mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());

                mTaskList = new ArrayList<>();
                mTaskList.addAll(ApiDataHelper.getInstance().getStationList());
                addNativeAdModel();

                // The adapter exists before any view, so onTextChanged and the task callbacks can
                // call it; getCompleteStationList must come after both lists are ready because its
                // callback appends to them.
                mAdapter = new StationAdapter();

                getCompleteStationList();
            }
        } catch (Exception ex) {
            // Any failure while building the lists is logged, then the app opens
            // PlayerActivityDrawer and finishes the current activity rather than showing a broken
            // list.
            Crashlytics.logException(ex);
            startActivity(new Intent(getActivity(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stations, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.stations_recycler_view);
        searchEditT = (EditText) rootView.findViewById(R.id.stations_edit_text);
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAdded()) {
            ((StationsActivity) getActivity()).setupToolbar(mToolbar);

            // The search box is made visible here only for short lists; for 100 or more stations
            // it is left to the task callbacks, which pass it to AppApplication.expandView when
            // loading ends or is cancelled.
            if (mTaskList != null) {
                if (mTaskList.size() < 100)
                    searchEditT.setVisibility(View.VISIBLE);
            } else
                AnalyticsHelper.getInstance().sendIsFinishingEvent("STATION_TEMP_NULL");

            searchEditT.addTextChangedListener(this);
            searchEditT.setOnTouchListener(this);
            searchEditT.setOnFocusChangeListener(this);
            // Starts with the magnifier on the left and the microphone on the right, matching an
            // empty box; onTextChanged and onFocusChange swap the right icon later.
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);

            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(mAdapter);
            // The interstitial is requested only when the application reports ads as available,
            // and any failure in loadAd is ignored so the list still works.
            if (AppApplication.getInstance().isAdAvailable()) {
                try {
                    loadAd();
                } catch (Exception e) {
                }
            }
        } else
            AnalyticsHelper.getInstance().sendIsFinishingEvent("STATION");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start so a fresh native ad can be requested after the screen returns from
        // the background; initAdView itself decides whether to load.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        isAfterOnStop = true;
    }

    /**
     * Fetches further stations only for lists of 100 or more; shorter lists are complete and leave
     * stationTask null, which onPrepareOptionsMenu treats as sortable.
     */
    private void getCompleteStationList() {
        if (isAdded() && mTaskList != null && mTaskList.size() >= 100) {
            stationTask = new GetCountryStationTask(new OnCountryStationListCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(List<StationModel> countryList, Object data) {
                    // The callback can arrive after the fragment is detached, so every step is
                    // guarded by isAdded.
                    if (isAdded()) {
                        if (countryList != null && countryList.size() > 0) {
                            mTaskList.addAll(countryList);
                            // New rows are appended after the existing ones, so the insert notice
                            // starts at the old size; with 101 rows shown (100 stations plus the
                            // ad) and 50 new stations it reports items 101 to 150.
                            int startPos = mStationDataList.size();
                            mStationDataList.addAll(countryList);
                            // The new stations are also merged into ApiDataHelper, so
                            // resetListData and later screens see the full list instead of only
                            // the first batch.
                            ApiDataHelper.getInstance().mergeStationList(countryList);
                            mAdapter.notifyItemRangeInserted(startPos, countryList.size());
                        }
                        if (!getActivity().isFinishing()) {
                            // Rebuilding the options menu lets onPrepareOptionsMenu show the sort
                            // item now that the task has finished.
                            getActivity().supportInvalidateOptionsMenu();
                        }
                        AppApplication.expandView(searchEditT);
                    }
                }

                @Override
                public void onCancel() {
                    if (isAdded()) {
                        if (!getActivity().isFinishing()) {
                            getActivity().supportInvalidateOptionsMenu();
                        }
                        AppApplication.expandView(searchEditT);
                    }
                }
            }, ((StationsActivity) getActivity()).getCountryModel(), true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_fragment_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        // Sort starts hidden and is shown again in onPrepareOptionsMenu only once the station list
        // is complete.
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // With a task present, sorting is offered only after it reports finished; without one,
            // only when the list is short enough to have been loaded in full.
            if (stationTask != null) {
                if (stationTask.isFinished())
                    menu.findItem(R.id.action_sort).setVisible(true);
            } else {
                if (mTaskList != null && mTaskList.size() < 100)
                    menu.findItem(R.id.action_sort).setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Alarms are not offered for stations of type 152
            if (AppApplication.getInstance().getLastPlayedModel().getStationType() == 152) {
                menu.findItem(R.id.action_alarm).setVisible(false);
            } else {
                menu.findItem(R.id.action_alarm).setVisible(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (!isAdded()) {
            return super.onOptionsItemSelected(menuItem);
        }
        switch (menuItem.getItemId()) {
            case R.id.action_search: {
                // The country ISO code is added when it can be read; if reading it fails the
                // search screen still opens, just without that extra.
                Intent i = new Intent(getActivity(), ActivityAppSearch.class);
                try {
                    i.putExtra("key_country_code", ((StationsActivity) getActivity()).getCountryModel().getCountryIsoCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
                break;
            }
            case R.id.action_user_suggest_station: {
                startActivity(new Intent(getActivity(), SuggestUpdateActivity.class));
                break;
            }
            case R.id.action_broadcaster_add_station: {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://station-portal.example/broadcaster-login")));
                } catch (Exception ex) {
                }
                break;
            }
            case R.id.action_sort: {
                showSortDialog();
                break;
            }
            case R.id.action_settings: {
                final Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.SettingsFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
                break;
            }
            case R.id.action_write_feedback: {
                try {
                    // Each entry of the feedback array opens the feedback form with its index, so
                    // FeedbackActivity picks the matching topic.
                    new AlertDialog.Builder(getActivity()).setItems(R.array.feedback_menu,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    openFeedbackForm(which);
                                }
                            }).show();
                } catch (Exception e) {
                }
                break;
            }
            case R.id.action_alarm: {
                Logger.show("Alarm Clicked");
                // The data source is created once and reused, but opened and closed around each
                // read so no connection stays open between taps.
                if (dataSource == null) {
                    dataSource = new DataSource(getActivity().getApplicationContext());
                }
                dataSource.open();
                final AlarmModel alarm = dataSource.getAlarm();
                dataSource.close();
                // With no saved alarm the user goes straight to creating one; otherwise a dialog
                // offers to view the saved alarm or set a new one.
                if (alarm == null) {
                    Logger.show("Alarm IF BLOCK");
                    startActivity(new Intent(getActivity(), AlarmActivity.class));
                } else {
                    Logger.show("Alarm ELSE BLOCK");
                    openAlarmDialog(alarm);
                }
                break;
            }
            case R.id.action_sleep: {
                startActivity(new Intent(getActivity(), SleepTimerActivity.class));
                break;
            }
            case R.id.action_share_app:
                try {
                    AppApplication.getInstance().shareApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_exit:
                try {
                    // Playback is stopped and every activity in the task finished only when the
                    // media controller is connected; otherwise the item does nothing.
                    if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
                        ActivityCompat.finishAffinity(getActivity());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        // Cancelling the task keeps its callback from touching the lists and views after
        // destruction, and destroying the ad view releases the native ad it holds.
        super.onDestroy();
        try {
            if (stationTask != null) {
                stationTask.cancel();
            }
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for row clicks, given the adapter position at click time; it hides the keyboard
     * first so the player is not covered.
     */
    private void onItemClickListener(int position) {
        if (!isAdded()) {
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditT.getWindowToken(), 0);
        } catch (Exception e) {
        }

        // NO_POSITION arrives when the clicked view is no longer bound, and the size check guards
        // against a list that shrank; ad placeholders fail the type check and are ignored.
        if (position != RecyclerView.NO_POSITION && mStationDataList.size() > position) {
            if (mStationDataList.get(position) instanceof StationModel) {
                StationModel model = (StationModel) mStationDataList.get(position);
                if (model != null)
                    onItemClickListener(model);
            }
        }
    }

    /**
     * play() on the transport controls takes no station, so the chosen model is stored with
     * setCurrentModel before play is sent; nothing happens when the controller is not connected.
     */
    private void onItemClickListener(StationModel model) {
        try {
            if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                AppApplication.getInstance().setCurrentModel(model);
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                AnalyticsHelper.getInstance().sendPlayLocationEvent("Country");
                Log.e("STREAM LINK" , "-----------: "+model.getStreamLink());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void openFeedbackForm(int which) {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra("feedback_selected_position", which);
        startActivity(intent);
    }

    /**
     * Option 0 passes the saved alarm to ViewAlarmActivity as an extra, which requires AlarmModel
     * to be Serializable or Parcelable; option 1 opens AlarmActivity to set a new alarm.
     */
    private void openAlarmDialog(final AlarmModel model) {
        try {
            new AlertDialog.Builder(getActivity()).setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case 0: {
                            Intent intent = new Intent(getActivity(), ViewAlarmActivity.class);
                            intent.putExtra("key_previous_alarm", model);
                            startActivity(intent);
                            break;
                        }
                        case 1: {
                            Intent intent = new Intent(getActivity(), AlarmActivity.class);
                            startActivity(intent);
                            break;
                        }
                    }
                }
            }).create().show();
        } catch (Exception e) {
        }
    }

    /**
     * Holds the running station loader; null means the list was short enough to need none, which
     * both onPrepareOptionsMenu and onDestroy rely on.
     */
    private GetCountryStationTask stationTask;

    /**
     * Orders stations by upper-cased name; any other entry, such as the ad placeholder, sorts
     * first because it scores 0 against a station's 1, so comparing the ad with a station gives 0
     * minus 1, which is -1.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            if (lhs instanceof StationModel && rhs instanceof StationModel) {
                StationModel list_lhs = (StationModel) lhs;
                StationModel list_rhs = (StationModel) rhs;
                return list_lhs.getStationName().toUpperCase().compareTo(list_rhs.getStationName().toUpperCase());
            } else
                return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
        }
    };

    /**
     * Same as aToZSort with the two names swapped in compareTo, so names run Z to A while the ad
     * placeholder still stays first.
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            if (lhs instanceof StationModel && rhs instanceof StationModel) {
                StationModel list_lhs = (StationModel) lhs;
                StationModel list_rhs = (StationModel) rhs;
                return list_rhs.getStationName().toUpperCase().compareTo(list_lhs.getStationName().toUpperCase());
            } else
                return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
        }
    };

    /**
     * Orders stations by upper-cased genre; if reading a genre throws, for example on a missing
     * value, the comparison logs it and returns 1.
     */
    private static Comparator<Object> genreSort = new Comparator<Object>() {

        @Override
        public int compare(Object lhs, Object rhs) {
            try {
                if (lhs instanceof StationModel && rhs instanceof StationModel) {
                    StationModel list_lhs = (StationModel) lhs;
                    StationModel list_rhs = (StationModel) rhs;
                    return list_lhs.getStationGenre().toUpperCase().compareTo(list_rhs.getStationGenre().toUpperCase());
                } else
                    return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    /**
     * The local names are swapped relative to the arguments, so a higher bitrate sorts first: for
     * lhs 128 and rhs 64 the test 64 < 128 holds and -1 puts lhs first. A bitrate that does not
     * parse as an integer makes the comparison return 1.
     */
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {

        @Override
        public int compare(Object lhs, Object rhs) {
            try {
                if (lhs instanceof StationModel && rhs instanceof StationModel) {
                    StationModel list_rhs = (StationModel) lhs;
                    StationModel list_lhs = (StationModel) rhs;
                    if (Integer.parseInt(list_lhs.getStationBitrate()) == Integer.parseInt(list_rhs.getStationBitrate())) {
                        return 0;
                    } else {
                        if (Integer.parseInt(list_lhs.getStationBitrate()) < Integer.parseInt(list_rhs.getStationBitrate())) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                } else
                    return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    /**
     * Returns lhs bitrate minus rhs bitrate, so lower bitrates come first: 64 against 128 gives
     * -64. A value that does not parse makes it return 1.
     */
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {

        @Override
        public int compare(Object lhs, Object rhs) {
            try {
                if (lhs instanceof StationModel && rhs instanceof StationModel) {
                    StationModel list_rhs = (StationModel) lhs;
                    StationModel list_lhs = (StationModel) rhs;
                    return Integer.parseInt(list_rhs.getStationBitrate()) - Integer.parseInt(list_lhs.getStationBitrate());
                } else
                    return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    public void showSortDialog() {
        try {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sort_station_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_stations, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Original order is restored by reloading both lists from
                                    // ApiDataHelper and adding the ad placeholder again; an active
                                    // search is then reapplied to the reloaded rows.
                                    resetListData();
                                    addNativeAdModel();
                                    if (mIsSearching) {
                                        mAdapter.searchFor(searchEditT.getText().toString());
                                    }
                                    // Collections.sort does not notify the adapter, so setting the
                                    // adapter again forces every row to rebind in the new order.
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 1:
                                    // Both lists are sorted so that later search results, which
                                    // follow the order of mTaskList, keep the chosen order.
                                    Collections.sort(mStationDataList, aToZSort);
                                    Collections.sort(mTaskList, aToZSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 2:
                                    Collections.sort(mStationDataList, zToASort);
                                    Collections.sort(mTaskList, zToASort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 3:
                                    Collections.sort(mStationDataList, genreSort);
                                    Collections.sort(mTaskList, genreSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 4:
                                    Collections.sort(mStationDataList, bitrateHighToLowSort);
                                    Collections.sort(mTaskList, bitrateHighToLowSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 5:
                                    Collections.sort(mStationDataList, bitrateLowToHighSort);
                                    Collections.sort(mTaskList, bitrateLowToHighSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                            }
                            // Stored after the change so the dialog opens on this option next
                            // time.
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The adapter is null until onCreate has run; after that every text change also swaps the
        // right icon between microphone and clear button.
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
            // Filters against the full list and then scrolls to the top, since the first match may
            // sit far below the old scroll position.
            mAdapter.searchFor(s.toString());
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a finger lift counts; the touch is treated as a tap on the right icon when its raw
        // x is at or past the box's right edge minus the icon width, for example at 1008 or more
        // when the right edge is 1080 and the icon is 72 wide.
        if (isAdded()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    if (isCloseButtonActivated) {
                        // Clearing the text runs onTextChanged with an empty string, which brings
                        // back the microphone icon and the unfiltered list.
                        searchEditT.setText("");
                        searchEditT.requestFocus();
                        AppApplication.hideKeyboard(getActivity(), searchEditT);
                    } else {
                        try {
                            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            // The recognized text comes back through onActivityResult; a device
                            // without a speech recognizer lands in ActivityNotFoundException and
                            // gets a short message.
                            startActivityForResult(intent, SPEECH_REQUEST_CODE);
                        } catch (ActivityNotFoundException b) {
                            Toast.makeText(getActivity(), R.string.id_speech_to_error_msg, Toast.LENGTH_SHORT).show();
                            Crashlytics.logException(b);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }
            }
        }
        // Returning false lets the text box handle the same touch too, so cursor placement and
        // focus still work.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean CC) {
        int id = view.getId();
        if (id == R.id.stations_edit_text) {
            try {
                // Whitespace-only text is treated as empty here, so the microphone shows for blank
                // text and the clear button for any real text.
                if (CC && searchEditT.getText().toString().trim().length() == 0) {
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
        if (requestCode == SPEECH_REQUEST_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                // Only the first recognition result is used; setting it as the text runs
                // onTextChanged, which filters the list, and the cursor is then put after the last
                // character.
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
     * Restores both lists to the order held by ApiDataHelper, which includes stations merged from
     * the task; the ad placeholder is not included, so callers add it back.
     */
    private void resetListData() {
        try {
            mTaskList.clear();
            mTaskList.addAll(ApiDataHelper.getInstance().getStationList());
            mStationDataList.clear();
            mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds mStationDataList as two row kinds, station rows and one ad row, and applies search
     * results as separate insert, remove and move notices instead of a full refresh.
     */
    private class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;
        private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public StationAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The ad row gets an empty container; the shared native ad view is placed into it in
            // onBindViewHolder.
            if (viewType == VIEW_TYPE_ADS) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                return new StationAdViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_search_row_layout, parent, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the click happens rather than when the holder
                        // is created, so it stays right after rows are inserted, removed or moved.
                        int pos = recyclerView.getChildAdapterPosition(view);
                        onItemClickListener(pos);
                    }
                });
                return new StationAdapterViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                // There is a single ad view, so it is taken from any earlier container before
                // being added here; a View with a parent cannot be added to another one. A
                // container that already holds a child is left as it is.
                if (getItemViewType(position) == VIEW_TYPE_ADS) {
                    StationAdViewHolder _holder = (StationAdViewHolder) holder;
                    if (_holder != null && adView != null) {
                        if (_holder.adContainer.getChildCount() == 0) {
                            _holder.adContainer.removeAllViews();
                            try {
                                if (adView.getParent() != null)
                                    ((ViewGroup) adView.getParent()).removeView(adView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (adView != null) {
                                _holder.adContainer.addView(adView);
                                Logger.show("Station > ChildAdded");
                            }
                        }
                    }
                } else if (mStationDataList.get(position) instanceof StationModel) {
                    StationModel model = (StationModel) mStationDataList.get(position);
                    StationAdapterViewHolder _holder = (StationAdapterViewHolder) holder;
                    if (model != null && model != null) {
                        _holder.stationName.setText(model.getStationName());
                        _holder.stationDetails.setText(getStationDetailsText(model));
                        try {
                            // The bitrate is shown with a "kbps" suffix only when it parses to a
                            // non-zero number, so "128" shows as "128kbps" while "0", empty or
                            // non-numeric values leave the field blank.
                            if (!TextUtils.isEmpty(model.getStationBitrate()) && Integer.parseInt(model.getStationBitrate()) != 0) {
                                _holder.stationBitrate.setText(model.getStationBitrate() + "kbps");
                            } else
                                _holder.stationBitrate.setText("");
                        } catch (Exception e) {
                            _holder.stationBitrate.setText("");
                        }
                        // The row's model is stored on the overflow button so showPopup can find
                        // the station from the clicked view alone.
                        _holder.stationMore.setTag(model);
                        if (TextUtils.isEmpty(model.getImageUrl())) {
                            // Without an image URL a tile shows the upper-cased first letter of
                            // the trimmed name, or "#" for a missing name; its colour is keyed on
                            // station id plus name, so the same station gets the same colour on
                            // every bind.
                            String name = "#";
                            if (!TextUtils.isEmpty(model.getStationName())) {
                                name = String.valueOf(model.getStationName().trim().charAt(0)).toUpperCase();
                            }
                            _holder.stationImg_iv.setImageDrawable(getImageDrawable(name, getColorCode(model.getStationId() + model.getStationName())));
                        } else {
                            // A URL containing "/300/300_" is loaded as its "/100/100_" form;
                            // other URLs are used as they are, with the default station drawable
                            // as placeholder.
                            String url = model.getImageUrl().replace("/300/300_", "/100/100_");
                            ImageHelper.getInstance().displayImage(url, R.drawable.ic_station_default, _holder.stationImg_iv);
                        }
                        _holder.stationLocationDetails.setText(getStationLocationDetailsText(model));
                        _holder.stationMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showPopup(view);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the visible list, so filtering or sorting changes the row count
            // without any other bookkeeping.
            return mStationDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // While a search is active every row is reported as a station row, so the ad row
            // cannot appear among the results.
            if (!mIsSearching) {
                if (mStationDataList.get(position) instanceof NativeAdTempModel) {
                    return VIEW_TYPE_ADS;
                } else {
                    return VIEW_TYPE_LIST_ITEM;
                }
            } else {
                return VIEW_TYPE_LIST_ITEM;
            }
        }

        /**
         * Joins callsign, frequency and genre, skipping empty ones; LinkedHashSet keeps that order
         * and drops repeats. Its toString gives "[KXYZ, 101.1, Jazz]" and the substring strips the
         * brackets to "KXYZ, 101.1, Jazz".
         */
        private String getStationDetailsText(StationModel model) {
            String s = "";
            Set<String> hashSet = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(model.getStationCallsign())) {
                hashSet.add(model.getStationCallsign());
            }
            if (!TextUtils.isEmpty(model.getStationFrequency())) {
                hashSet.add(model.getStationFrequency());
            }
            if (!TextUtils.isEmpty(model.getStationGenre())) {
                hashSet.add(model.getStationGenre());
            }
            if (hashSet.isEmpty()) {
                return "";
            }
            s = hashSet.toString();
            return s.substring(1, s.length() - 1);
        }

        private TextDrawable getImageDrawable(String text, int color) {
            return TextDrawable.builder().buildRoundRect(text, color, 4);
        }

        /**
         * ColorGenerator returns the same colour for the same key, so a tile keeps its colour
         * across binds and scrolling.
         */
        private int getColorCode(String s) {
            if (!TextUtils.isEmpty(s)) {
                return colorGenerator.getColor(s);
            }
            return R.color.colorPrimary;
        }

        /**
         * Same joining scheme as getStationDetailsText, using language, city and state; the result
         * is also matched by the search filter.
         */
        private String getStationLocationDetailsText(StationModel model) {
            String s = "";
            Set<String> hashSet = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(model.getStationLanguage())) {
                hashSet.add(model.getStationLanguage());
            }
            if (!TextUtils.isEmpty(model.getStationCity())) {
                hashSet.add(model.getStationCity());
            }
            if (!TextUtils.isEmpty(model.getStationState())) {
                hashSet.add(model.getStationState());
            }
            if (hashSet.isEmpty()) {
                return "";
            }
            s = hashSet.toString();
            return s.substring(1, s.length() - 1);
        }

        private void showPopup(View v) {
            // The tag was set in onBindViewHolder; a view without one is ignored.
            final StationModel model = (StationModel) v.getTag();
            if (model == null) {
                return;
            }
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.inflate(R.menu.stations_drop_down_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.id_station_menu_share: {
                                try {
                                    AppApplication.getInstance().shareStation(model);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case R.id.id_station_menu_add_favorite: {
                                AppApplication.getInstance().addToFavorite(model);
                                break;
                            }
                            case R.id.id_station_menu_comment: {
                                ApiDataHelper.getInstance().setChatStationModel(model);
                                startActivity(new Intent(getActivity(), UserCommentActivity.class));
                                break;
                            }
                            // Opens the feedback form on topic index 2 and passes the station id
                            // and name so the report names the station.
                            case R.id.id_station_report_not_working: {
                                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                                intent.putExtra("feedback_selected_position", 2);
                                intent.putExtra("feedback_station_id", model.getStationId());
                                intent.putExtra("feedback_station_name", model.getStationName());
                                startActivity(intent);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // Returning false reports the click as not consumed; the popup closes either
                    // way.
                    return false;
                }
            });
            popup.show();
        }

        /**
         * Computes the matching rows from the full list and then reshapes the visible list into
         * them with animated notices.
         */
        public void searchFor(String dataToSearchFor) {
            animateTo(getFilteredList(dataToSearchFor));
        }

        private List<Object> getFilteredList(String dataToSearchFor) {
            List<Object> startList = new ArrayList<>();
            // A null or empty query returns the whole master list, ad placeholder included; a
            // blank query of spaces also returns everything, because it is empty only after
            // trimming.
            if (!TextUtils.isEmpty(dataToSearchFor)) {
                String searchDataFor = dataToSearchFor.trim().toLowerCase();
                if (searchDataFor.length() == 0) {
                    startList.addAll(mTaskList);
                } else {
                    // Only StationModel entries are tested, so a non-blank query never returns the
                    // ad placeholder. Matching is a case-insensitive substring test against the
                    // name, the location text and the details text.
                    for (int i = 0; i < mTaskList.size(); i++) {
                        if (mTaskList.get(i) instanceof StationModel) {
                            StationModel model = (StationModel) mTaskList.get(i);
                            String stationName = model.getStationName();
                            if (TextUtils.isEmpty(stationName)) {
                                stationName = "";
                            }
                            String stationCityListeAndState = getStationLocationDetailsText(model);
                            String stationCongCodeFreq = getStationDetailsText(model);
                            if (stationName.toLowerCase().contains(dataToSearchFor.trim().toLowerCase())
                                    || stationCityListeAndState.toLowerCase().contains(dataToSearchFor.trim().toLowerCase())
                                    || stationCongCodeFreq.toLowerCase().contains(dataToSearchFor.trim().toLowerCase())) {
                                startList.add(model);
                            }
                        }
                    }
                }
            } else {
                startList.addAll(mTaskList);
            }
            return startList;
        }

        /**
         * The passes must run in this order: removals first so only wanted rows remain, then
         * additions at their target index, then moves, after which the visible list equals the
         * given list. For shown [A,B,C] and target [C,A], B is removed, nothing is added, and A
         * moves from 0 to 1, giving [C,A].
         */
        public void animateTo(List<Object> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks backwards so removing a row does not shift the indices still to be checked;
            // contains relies on equals, so equal models count as the same row.
            for (int i = mStationDataList.size() - 1; i >= 0; i--) {
                if (!newModels.contains(mStationDataList.get(i))) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Walks forwards so each new row is inserted at its final index and earlier rows are
            // already in place.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                Object model = newModels.get(i);
                if (!mStationDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Walks from the end so each row settles into its target slot; fromPosition is -1 only
            // for rows absent from the visible list, which the earlier passes prevent.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                Object model = newModels.get(toPosition);
                int fromPosition = mStationDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        /**
         * Each change to the visible list is paired with the matching notify call so RecyclerView
         * animates that single row.
         */
        public Object removeItem(int position) {
            Object model = mStationDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model) {
            mStationDataList.add(position, model);
            notifyItemInserted(position);
        }

        /**
         * Removing and then inserting reproduces exactly the move that notifyItemMoved reports.
         */
        public void moveItem(int fromPosition, int toPosition) {
            final Object model = mStationDataList.remove(fromPosition);
            mStationDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Caches the station row's child views once per holder so binding does not search the layout
     * again.
     */
    private static class StationAdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView stationName;
        private TextView stationDetails;
        private TextView stationBitrate;
        private TextView stationLocationDetails;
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
            // Tints the overflow icon grey regardless of the drawable's own colour.
            stationMore.setColorFilter(Color.parseColor("#656565"));
        }
    }

    /**
     * Does nothing for users who are ad-free up to today; otherwise puts one placeholder at the
     * top of both lists when the main banner is enabled, so the adapter shows the ad row first.
     */
    private void addNativeAdModel() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mTaskList.add(0, new NativeAdTempModel());
                mStationDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            // A missing config or ad model lands here and leaves both lists without an ad row.
            Crashlytics.logException(e);
        }
    }

    /**
     * Holds the empty frame into which onBindViewHolder moves the shared native ad view.
     */
    private static class StationAdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout adContainer;

        public StationAdViewHolder(View itemView) {
            super(itemView);
            adContainer = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    /**
     * Loads an interstitial only when the configured ad type is 1 and the ad tag starts with
     * "INA"; the tag defaults to "NA", so a failure reading it skips the ad.
     */
    private void loadAd() {
        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
            return;
        }
        if (AppApplication.getInstance().getConfigModel().getAdModel().getAdType() == 1) {
            String interstialVPN = "NA";
            try {
                interstialVPN = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            } catch (Exception e) {
            }
            if (!TextUtils.isEmpty(interstialVPN) && interstialVPN.startsWith("INA")) {
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // After the interstitial is closed the application is marked as having no
                        // ad available, so onActivityCreated will not request another through
                        // loadAd.
                        AppApplication.getInstance().setAdAvailable(false);

                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("Stations", String.valueOf(errorCode));
                    }
                });

                AdRequest.Builder builder = new AdRequest.Builder();
                // When the consent helper reports type 1, the request carries the non-personalised
                // extras bundle for the AdMob adapter.
                if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                }

                interstitialAd.loadAd(builder.build());
            }
        }
    }

    private void initAdView() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (isAdded() && AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                // The ad view and its loader are built only once per instance; later starts reuse
                // them and only request a new ad.
                if (adView == null) {
                    adView = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
                    adLoader = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_station_screen))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd load) {
                                    try {
                                        // Clearing the flag stops further requests on later starts
                                        // until onStop sets it again.
                                        isAfterOnStop = false;
                                        addValuesAppInstallAdView(load, adView);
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
                                        // A failed load fills the same view with built-in fallback
                                        // content, so the ad row is not left empty.
                                        addValuesAppFailedAdView(adView);
                                        AnalyticsHelper.getInstance().sendNativeAdFailedEvent("Stations", String.valueOf(errorCode));
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .build();
                }

                // A request is sent only after a stop (or on first start), while the fragment is
                // visible to the user, and when no earlier request is still loading, so loads do
                // not overlap.
                if (isAfterOnStop && getUserVisibleHint() && adLoader != null && !adLoader.isLoading()) {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    }
                    adLoader.loadAd(builder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the ad layout from the loaded ad and registers the headline, body, call-to-action and
     * icon views with the native ad view, which the ad library needs to handle those parts; the
     * headline and body backgrounds are made transparent.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView nativeAdImageIv = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
            TextView adTitleTV = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView appinstallHeadline = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView appinstallBody = (TextView) adView.findViewById(R.id.appinstall_body);
            Button appinstallCallToAction = (Button) adView.findViewById(R.id.appinstall_install_button);

            adView.setHeadlineView(appinstallHeadline);
            adView.setBodyView(appinstallBody);
            adView.setCallToActionView(appinstallCallToAction);
            adView.setIconView(nativeAdImageIv);

            adTitleTV.setTextColor(Color.WHITE);

            appinstallHeadline.setText(unifiedNativeAd.getHeadline());
            appinstallBody.setText(unifiedNativeAd.getBody());
            appinstallCallToAction.setText(unifiedNativeAd.getCallToAction());

            appinstallHeadline.setBackgroundColor(Color.TRANSPARENT);
            appinstallBody.setBackgroundColor(Color.TRANSPARENT);

            NativeAd.Image icon = unifiedNativeAd.getIcon();

            // Ads without an icon get a grey square in its place; an earlier icon is cleared so it
            // does not show through.
            if (icon == null) {
                nativeAdImageIv.setBackgroundColor(Color.GRAY);
                nativeAdImageIv.setImageDrawable(null);
            } else {
                nativeAdImageIv.setImageDrawable(icon.getDrawable());
                nativeAdImageIv.setBackgroundColor(Color.TRANSPARENT);
            }
            // Assign native ad object to the native view.
            adView.setNativeAd(unifiedNativeAd);
        }
    }

    /**
     * Fills the ad layout with fallback text and icon from resources and makes each part open the
     * store link from resources in a new task; any failure to open it, such as no app to handle
     * it, is ignored.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView nativeAdImageIv = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
            TextView adTitleTV = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView appinstallHeadline = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView appinstallBody = (TextView) adView.findViewById(R.id.appinstall_body);
            Button appinstallCallToAction = (Button) adView.findViewById(R.id.appinstall_install_button);

            adTitleTV.setTextColor(Color.WHITE);

            appinstallHeadline.setText(getString(R.string.ad_heading));
            appinstallBody.setText(getString(R.string.ad_body));
            appinstallCallToAction.setText(getString(R.string.ad_call_to_action));
            nativeAdImageIv.setImageResource(R.drawable.ic_podcast_app);

            appinstallHeadline.setBackgroundColor(Color.TRANSPARENT);
            appinstallBody.setBackgroundColor(Color.TRANSPARENT);
            nativeAdImageIv.setBackgroundColor(Color.TRANSPARENT);

            // The whole view and each of its parts get the same listener so a tap anywhere on the
            // fallback opens the link.
            adView.setOnClickListener(new View.OnClickListener() {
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
            appinstallHeadline.setOnClickListener(new View.OnClickListener() {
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
            appinstallBody.setOnClickListener(new View.OnClickListener() {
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
            nativeAdImageIv.setOnClickListener(new View.OnClickListener() {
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
            appinstallCallToAction.setOnClickListener(new View.OnClickListener() {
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
    }
}
