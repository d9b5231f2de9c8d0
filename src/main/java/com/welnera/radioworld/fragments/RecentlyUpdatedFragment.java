/*
 * Shows a pull-to-refresh list of radio stations fetched by a background task, with a search box
 * that filters as text is typed or spoken, a sort dialog, a popup menu on each row and an options
 * menu that opens alarm, sleep timer, feedback, settings and sharing screens. Fetched stations go
 * into two lists: mStationTempList keeps the full set and mStationDataList is what the inner
 * adapter displays, so a search rebuilds the displayed list from the full one through remove,
 * insert and move notifications. When ads are enabled, a NativeAdTempModel placeholder is put at
 * index 0 of both lists and bound to one shared native ad view, which is created in onStart and
 * reloaded after each onStop. Tapping a row makes that station current and starts playback through
 * the activity's media controller. The fragment is retained across activity recreation, so the
 * lists survive and the initial fetch is skipped when the full list already holds items.
 */
package com.welnera.radioworld.fragments;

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
import com.welnera.radioworld.asynctask.GetRecentlyUpdatedStationTask;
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

/**
 * The fragment acts as the text watcher, touch listener, focus listener and refresh listener for
 * its own search box and swipe layout, so those callbacks are methods of this class and share its
 * fields.
 */
public class RecentlyUpdatedFragment extends Fragment implements TextWatcher, View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener, View.OnFocusChangeListener
{

    public static final String TAG = "RecentlyUpdatedFragment";
    /**
     * Request code passed to startActivityForResult for the speech recognizer; onActivityResult
     * reads results only when they carry this code.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    /**
     * Gap in pixels between the search box text and its icons; it is applied again after every
     * icon swap below.
     */
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;

    private RecyclerView recyclerView;
    /**
     * Inner adapter that draws mStationDataList by reading the fragment's fields directly, so
     * every change to that list has to be followed by a notify call or a setAdapter call.
     */
    private FeaturedStationAdapter mAdapter;
    private EditText searchEditT;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MenuItem searchMenuItem;
    private GetRecentlyUpdatedStationTask recentlyUpdatedStationTask;
    /**
     * Index of the last option chosen in the sort dialog, preselected as the checked item when the
     * dialog opens again; 0 is the unsorted order.
     */
    private int currentSortType = 0;
    /**
     * Index of the right drawable in the array from getCompoundDrawables, which is ordered left,
     * top, right, bottom.
     */
    private final int DRAWABLE_RIGHT = 2;
    /**
     * True while the right icon of the search box is the close icon; onTouch uses it to decide
     * whether a tap on that icon clears the text or starts voice input.
     */
    private boolean isCloseButtonActivated = false;
    /**
     * True while the search box holds text; getItemViewType then treats every row as a station
     * row.
     */
    private boolean mIsSearching = false;
    private DataSource dataSource;
    private InterstitialAd interstitialAd;
    /**
     * Rows the adapter currently shows, in display order: stations and possibly the ad
     * placeholder. Search shrinks it, and sorting reorders it.
     */
    private List<Object> mStationDataList;
    /**
     * Full, unfiltered set that search filters from. It is kept in step with mStationDataList on
     * fetch, sort and ad insertion. Its size decides whether the initial fetch runs and whether
     * pull-to-refresh stays enabled.
     */
    private List<Object> mStationTempList;

    private AdLoader adLoader_1;
    /**
     * The one native ad view shared by every ad row; onBindViewHolder moves it into whichever ad
     * container is being bound.
     */
    private UnifiedNativeAdView adView_1;
    /**
     * Starts true and is set true again by onStop; a loaded native ad sets it false. As a result,
     * initAdView requests a fresh ad only on the first start and after each stop.
     */
    private boolean isAfterOnStop = true;

    public RecentlyUpdatedFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Retaining the instance keeps the lists, adapter and ad view when the activity is
            // recreated, which is why onActivityCreated checks the list size before fetching
            // again.
            setRetainInstance(true);
            setHasOptionsMenu(true);

            // The lists and adapter are created before any view exists, so onActivityCreated can
            // attach the adapter at once.
            mStationDataList = new ArrayList<>();
            mStationTempList = new ArrayList<>();
            mAdapter = new FeaturedStationAdapter();
        }
        catch(Exception error)
        {
            // If setup throws, the host screen is replaced by the player activity instead of
            // showing a half-built list.
            startActivity(new Intent(getActivity(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflates the layout and looks up the views; listeners and the adapter are attached
        // in onActivityCreated, once the activity is available.
        View rootView = inflater.inflate(R.layout.fragment_recently_stations, container, false);

        recyclerView = rootView.findViewById(R.id.id_recently_recycler_view);
        searchEditT = rootView.findViewById(R.id.id_recently_edit_text);
        swipeRefreshLayout = rootView.findViewById(R.id.id_recently_swipe_refresh_layout);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Returns early if the fragment is no longer attached, since the setup below needs the
        // activity.
        if(!isAdded())
        {
            return;
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);

        searchEditT.addTextChangedListener(this);
        searchEditT.setOnTouchListener(this);
        searchEditT.setOnFocusChangeListener(this);
        // Starts with a magnifier on the left and a microphone on the right; the right icon turns
        // into a close icon while the box holds text.
        searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
        searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);

        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        try
        {
            // With a retained instance, the full list may still hold stations from an earlier
            // view, so the fetch runs only when that list is empty.
            if(mStationTempList.size() == 0)
            {
                getRecentlyUpdatedStationList();
            }

            // The interstitial is prepared only while the application reports an ad as available;
            // loadAd then applies further config checks.
            if(AppApplication.getInstance().isAdAvailable())
            {
                loadAd();
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start. initAdView builds the ad view once and uses isAfterOnStop to decide
        // whether to request a fresh ad.
        initAdView();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Marks that the next onStart should request a new native ad.
        isAfterOnStop = true;
    }

    /**
     * Builds the fetch task with a callback; every callback method checks isAdded because it may
     * run after the fragment has been detached.
     */
    private void getRecentlyUpdatedStationList()
    {
        try
        {
            if(isAdded())
            {
                recentlyUpdatedStationTask = new GetRecentlyUpdatedStationTask(new OnStationListCallback()
                {
                    @Override
                    public void onStart()
                    {
                        if(isAdded())
                        {
                            // Starts the refresh spinner when the task reports that it has begun.
                            showSwipeProgress();
                        }
                    }

                    @Override
                    public void onComplete(List<StationModel> stationModelList)
                    {
                        try
                        {
                            if(!isAdded())
                            {
                                return;
                            }

                            // Each collection, and the adapter link, is rebuilt if missing, so the
                            // append below cannot fail on a null.
                            if(mStationTempList == null)
                            {
                                mStationTempList = new ArrayList<>();
                            }

                            if(mStationDataList == null)
                            {
                                mStationDataList = new ArrayList<>();
                            }

                            if(mAdapter == null)
                            {
                                mAdapter = new FeaturedStationAdapter();
                            }

                            if(recyclerView.getAdapter() == null)
                            {
                                recyclerView.setAdapter(mAdapter);
                            }

                            // The count is taken before the append so the number of new rows can
                            // be reported. Example: an empty list that receives 20 stations plus
                            // the ad placeholder gives previousSize 0 and reports 21 rows inserted
                            // at position 0.
                            int previousSize = mStationDataList.size();
                            mStationTempList.addAll(stationModelList);
                            mStationDataList.addAll(stationModelList);
                            // Puts a fresh ad placeholder at the front of both lists when ads are
                            // enabled, before the adapter is notified, so it is counted in the
                            // inserted range.
                            addNativeAdModel();

                            // The spinner is stopped after the append, so stopSwipeProgress sees
                            // the filled list and turns off pull-to-refresh.
                            stopSwipeProgress();
                            mAdapter.notifyItemRangeInserted(0, mStationDataList.size() - previousSize);

                            if(!getActivity().isFinishing())
                            {
                                // Rebuilds the options menu so onPrepareOptionsMenu can update the
                                // alarm item now that data has arrived.
                                getActivity().supportInvalidateOptionsMenu();
                            }

                            AppApplication.expandView(searchEditT);
                        }
                        catch(Exception error)
                        {

                        }
                    }

                    @Override
                    public void onCancel()
                    {
                        // On cancel, as on error, only the spinner is stopped; both lists keep
                        // whatever they already held.
                        try
                        {
                            if(isAdded())
                            {
                                stopSwipeProgress();
                            }
                        }
                        catch(Exception error)
                        {

                        }

                    }

                    @Override
                    public void onError()
                    {
                        try
                        {
                            if(isAdded())
                            {
                                stopSwipeProgress();
                            }
                        }
                        catch(Exception error)
                        {

                        }
                    }
                });
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    private void showSwipeProgress()
    {
        try
        {
            // The listener and enabled state are restored here because stopSwipeProgress removes
            // them once the list has data.
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setEnabled(true);

            // setRefreshing is posted to the view's queue so it runs after layout; the
            // isRefreshing check avoids restarting a spinner that is already running.
            swipeRefreshLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!swipeRefreshLayout.isRefreshing())
                    {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
            });
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    private void stopSwipeProgress()
    {
        try
        {
            if(swipeRefreshLayout.isRefreshing())
            {
                swipeRefreshLayout.setRefreshing(false);
            }

            // Once the full list holds anything, pull-to-refresh is disabled and its listener
            // dropped, so onRefresh can fire only while the list is still empty.
            if(mStationTempList.size() > 0)
            {
                swipeRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setOnRefreshListener(null);
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_fragment_menu, menu);

        // Inflates the shared station menu, keeps a reference to the search item and hides the
        // sort item on this screen.
        searchMenuItem = menu.findItem(R.id.action_search);

        MenuItem sortMenuItem = menu.findItem(R.id.action_sort);
        sortMenuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The same item is passed to super after every branch, so the return value always comes
        // from the base class.
        MenuItem gotoCreateAlarmMenuItem = item;

        switch(item.getItemId())
        {
            case R.id.action_search:

                // Search opens a separate activity with its own enter animations instead of
                // filtering this list.
                Intent searchIntent = new Intent(getActivity(), ActivityAppSearch.class);
                startActivity(searchIntent);
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
                break;

            case R.id.action_alarm:
            {
                Logger.show("Alarm Clicked");

                // The data source is created on the first alarm tap and reused afterwards; it is
                // opened and closed around the single read.
                if(dataSource == null)
                {
                    dataSource = new DataSource(getActivity().getApplicationContext());
                }

                dataSource.open();
                AlarmModel previousAlarm = dataSource.getAlarm();
                dataSource.close();

                // With no saved alarm, the user goes straight to creating one; otherwise
                // openAlarmDialog offers to view the saved alarm or create a new one.
                if(previousAlarm == null)
                {
                    Logger.show("Alarm IF BLOCK");
                    startActivity(new Intent(getActivity(), AlarmActivity.class));
                }
                else
                {
                    Logger.show("Alarm ELSE BLOCK");
                    openAlarmDialog(previousAlarm);
                }
                break;
            }

            case R.id.action_exit:
                try
                {
                    // Exit works only while the media controller is connected: it stops playback,
                    // then finishes this activity and those below it that share its affinity.
                    // Otherwise the tap does nothing.
                    if(((MediaBaseActivity) getActivity()).isMediaControllerConnected())
                    {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
                        ActivityCompat.finishAffinity(getActivity());
                    }
                }
                catch(Exception error)
                {
                    error.printStackTrace();
                }
                break;

            case R.id.action_sort:
                showSortDialog();
                break;

            case R.id.action_sleep:
                startActivity(new Intent(getActivity(), SleepTimerActivity.class));
                break;

            case R.id.action_write_feedback:
                try
                {
                    AlertDialog.Builder feedbackDialog = new AlertDialog.Builder(getActivity());
                    // The index of the row chosen from the feedback_menu array is passed to
                    // FeedbackActivity as the form's selected position.
                    feedbackDialog.setItems(R.array.feedback_menu, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openFeedbackForm(which);
                        }
                    }).show();
                }
                catch(Exception error)
                {

                }
                break;

            case R.id.action_share_app:
                try
                {
                    AppApplication.getInstance().shareApp();
                }
                catch (Exception error)
                {
                    error.printStackTrace();
                }
                break;

            case R.id.action_settings:
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                // These PreferenceActivity extras open SettingsFragment directly and hide the
                // header list.
                settingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.SettingsFragment.class.getName());
                settingsIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(settingsIntent);
                break;

            case R.id.action_broadcaster_add_station:
                try
                {
                    // A failure to start a viewer for the link, such as ActivityNotFoundException,
                    // is silently ignored.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://station-portal.example/broadcaster-login"));
                    startActivity(intent);
                }
                catch(Exception error)
                {

                }
                break;

            case R.id.action_user_suggest_station:
                Intent intent = new Intent(getActivity(), SuggestUpdateActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(gotoCreateAlarmMenuItem);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancels any fetch still in progress when the fragment is destroyed.
        if(recentlyUpdatedStationTask != null)
        {
            recentlyUpdatedStationTask.cancel();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        try
        {
            // The alarm item's visibility depends on the station type of the last played model. If
            // reading that model throws, the exception is swallowed and the item keeps its current
            // visibility.
            if(AppApplication.getInstance().getLastPlayedModel().getStationType() == 152)
            {
                MenuItem cMenuItem = menu.findItem(R.id.action_alarm);
                cMenuItem.setVisible(false);
            }
            else
            {
                MenuItem cMenuItem = menu.findItem(R.id.action_alarm);
                cMenuItem.setVisible(true);
            }
        }
        catch(Exception error)
        {

        }
    }

    /**
     * Receives the adapter position from the row click listener. It hides the keyboard first, then
     * starts playback only for a valid position that holds a StationModel.
     */
    private void onItemClickListener(int index)
    {
        try
        {
            if(isAdded())
            {
                InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(searchEditT.getWindowToken(), 0);
            }
        }
        catch(Exception error)
        {

        }

        // getChildAdapterPosition returns -1 (RecyclerView.NO_POSITION) for a view without a
        // position, and the ad placeholder fails the instanceof test, so neither starts playback.
        if(index != -1 && mStationDataList.size() > index && mStationDataList.get(index) instanceof StationModel)
        {
            StationModel stationModel = (StationModel) mStationDataList.get(index);

            // The activity is cast to MediaBaseActivity. The station is set as current before play
            // is sent, because playback works from the application's current model.
            if(stationModel != null && ((MediaBaseActivity) getActivity()).isMediaControllerConnected())
            {
                AppApplication.getInstance().setCurrentModel(stationModel);
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                AnalyticsHelper.getInstance().sendPlayLocationEvent("RecentlyUpdated");
            }
        }
    }

    private void openFeedbackForm(int index)
    {
        // The index preselects an entry in the feedback form; the row popup's report option passes
        // 2 through the same extra.
        Intent i = new Intent(getActivity(), FeedbackActivity.class);
        i.putExtra("feedback_selected_position", index);
        startActivity(i);
    }

    private void openAlarmDialog(final AlarmModel model)
    {
        try
        {
            AlertDialog startAlarmDialog = new AlertDialog.Builder(getActivity()) .setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int index)
                {
                    // Indexes follow the order of the start_alarm_activity_options array: 0 shows
                    // the saved alarm, passed as the key_previous_alarm extra, and 1 starts a new
                    // alarm.
                    switch (index)
                    {
                        case 0:
                            Intent i2 = new Intent(getActivity(), ViewAlarmActivity.class);
                            i2.putExtra("key_previous_alarm", model);
                            startActivity(i2);
                            break;

                        case 1:
                            Intent i = new Intent(getActivity(), AlarmActivity.class);
                            startActivity(i);
                            break;
                    }
                }
            }).create();

            startAlarmDialog.show();
        }
        catch(Exception error)
        {

        }
    }

    public void showSortDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Each option rearranges both lists the same way and then resets the adapter so the
            // whole list redraws. The chosen index is stored so the dialog opens with it checked
            // next time.
            builder.setTitle(R.string.sort_station_dialog_title).setSingleChoiceItems(R.array.sort_dialog_items_stations, currentSortType, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case 0:
                            // Option 0 reloads both lists from ApiDataHelper's station list, which
                            // drops any earlier placeholder, then adds a fresh placeholder and
                            // reapplies an active query so the shown rows match the search box.
                            resetListData();
                            addNativeAdModel();
                            if (mIsSearching) {
                                mAdapter.searchFor(searchEditT.getText().toString());
                            }
                            recyclerView.setAdapter(mAdapter);
                            break;

                        case 1:
                            // Both lists are sorted with the same comparator, so the filtered list
                            // and its source keep the same relative order; the ad placeholder
                            // compares lower than every station and ends up first.
                            Collections.sort(mStationDataList, aToZSort);
                            Collections.sort(mStationTempList, aToZSort);
                            recyclerView.setAdapter(mAdapter);
                            break;

                        case 2:
                            Collections.sort(mStationDataList, zToASort);
                            Collections.sort(mStationTempList, zToASort);
                            recyclerView.setAdapter(mAdapter);
                            break;

                        case 3:
                            Collections.sort(mStationDataList, genreSort);
                            Collections.sort(mStationTempList, genreSort);
                            recyclerView.setAdapter(mAdapter);
                            break;

                        case 4:
                            Collections.sort(mStationDataList, bitrateHighToLowSort);
                            Collections.sort(mStationTempList, bitrateHighToLowSort);
                            recyclerView.setAdapter(mAdapter);
                            break;
                    }
                    currentSortType = which;
                    dialog.dismiss();
                }
            }).show();
        }
        catch(Exception error)
        {

        }
    }

    /**
     * Compares names after uppercasing, so "abc" sorts before "ABD". A non-station object
     * sorts before the stations.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>()
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            if(lhs instanceof StationModel && rhs instanceof StationModel)
            {
                StationModel s1 = (StationModel) lhs;
                StationModel s2 = (StationModel) rhs;
                return s1.getStationName().toUpperCase().compareTo(s2.getStationName().toUpperCase());
            }
            else
            {
                // For mixed pairs, a station counts 1 and anything else counts 0, so placeholder
                // against station gives 0 - 1 = -1, station against placeholder gives 1, and two
                // placeholders give 0.
                return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
            }
        }
    };

    private static Comparator<Object> zToASort = new Comparator<Object>()
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            if(lhs instanceof StationModel && rhs instanceof StationModel)
            {
                StationModel s1 = (StationModel) lhs;
                StationModel s2 = (StationModel) rhs;
                // The operands are swapped to reverse the order: comparing "ALPHA" with "ZETA"
                // returns "ZETA".compareTo("ALPHA"), which is positive, so ZETA sorts first.
                return s2.getStationName().toUpperCase().compareTo(s1.getStationName().toUpperCase());
            }
            else
            {
                return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
            }
        }
    };

    private static Comparator<Object> genreSort = new Comparator<Object>()
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            try
            {
                if(lhs instanceof StationModel && rhs instanceof StationModel)
                {
                    StationModel s1 = (StationModel) lhs;
                    StationModel s2 = (StationModel) rhs;
                    // The operands are swapped here too, so genres run from Z to A, for example
                    // "ROCK" ahead of "JAZZ"; any exception, such as a null genre, makes compare
                    // return 1.
                    return s2.getStationGenre().toUpperCase().compareTo(s1.getStationGenre().toUpperCase());
                }
                else
                {
                    return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
                }
            }
            catch(Exception error)
            {
                error.printStackTrace();
                return 1;
            }
        }
    };

    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>()
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            try
            {
                if(lhs instanceof StationModel && rhs instanceof StationModel)
                {
                    StationModel s1 = (StationModel) lhs;
                    StationModel s2 = (StationModel) rhs;

                    // Example: with bitrates "128" and "64", 64 < 128 gives -1, so the 128 station
                    // comes first. A value Integer.parseInt cannot read, such as an empty string,
                    // throws, and the catch returns 1.
                    if(Integer.parseInt(s1.getStationBitrate()) == Integer.parseInt(s2.getStationBitrate()))
                    {
                        return 0;
                    }
                    else
                    {
                        if(Integer.parseInt(s2.getStationBitrate()) < Integer.parseInt(s1.getStationBitrate()))
                        {
                            return -1;
                        }
                        else
                        {
                            return 1;
                        }
                    }
                }
                else
                {
                    return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
                }
            }
            catch(Exception error)
            {
                error.printStackTrace();
                return 1;
            }
        }
    };

    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>()
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            if(lhs instanceof StationModel && rhs instanceof StationModel)
            {
                StationModel s1 = (StationModel) lhs;
                StationModel s2 = (StationModel) rhs;

                // Ascending order of the values from AppApplication.parseBitrate; for 64 against
                // 128, the result 64 - 128 is negative, so 64 comes first.
                return AppApplication.parseBitrate(s1.getStationBitrate()) - AppApplication.parseBitrate(s2.getStationBitrate());
            }
            else
            {
                return (lhs instanceof StationModel ? 1 : 0) - (rhs instanceof StationModel ? 1 : 0);
            }
        }
    };

    /**
     * Draws mStationDataList with two row types, a container for the shared ad view and a station
     * row, and also holds the search logic: searchFor filters mStationTempList and animateTo edits
     * mStationDataList in place with fine-grained notifications.
     */
    private class FeaturedStationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * The two view type constants only need to differ from each other; getItemViewType returns
         * one of them for every position.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;

        /**
         * ColorGenerator.MATERIAL picks from a fixed palette by the key's hash, so the same key
         * always gets the same tile color.
         */
        private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public FeaturedStationAdapter()
        {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if(viewType == VIEW_TYPE_ADS)
            {
                // Ad rows are created with an empty container; the shared ad view is attached when
                // the row is bound.
                View itemView = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                return new StationAdViewHolder(itemView);
            }

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_search_row_layout, parent, false);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The position is read from the view when it is clicked, not captured when the
                    // row is created, so a recycled row reports its current position.
                    int itemPosition = recyclerView.getChildAdapterPosition(view);
                    onItemClickListener(itemPosition);
                }
            });

            return new FeaturedStationVH(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rowViewHolder, int index)
        {
            try
            {
                if(getItemViewType(index) == VIEW_TYPE_ADS)
                {
                    StationAdViewHolder adHolder = (StationAdViewHolder) rowViewHolder;

                    // An ad row is filled only when the ad view exists and the container is still
                    // empty, so rebinding the same holder keeps the view already attached.
                    if(adHolder != null && adView_1 != null)
                    {
                        if(adHolder.adContainer.getChildCount() == 0)
                        {
                            adHolder.adContainer.removeAllViews();

                            try
                            {
                                // A view can have only one parent, and addView throws if the child
                                // already has one, so the shared ad view is first detached from
                                // any earlier container.
                                if(adView_1.getParent() != null)
                                {
                                    ((ViewGroup) adView_1.getParent()).removeView(adView_1);
                                }
                            }
                            catch(Exception error)
                            {
                                error.printStackTrace();
                            }

                            if(adView_1 != null)
                            {
                                adHolder.adContainer.addView(adView_1);
                                Logger.show("Station > ChildAdded");
                            }
                        }
                    }
                }
                else
                {
                    // The instanceof check skips binding when a non-station item lands in a
                    // station row, which can happen while mIsSearching forces every position to
                    // the station type.
                    if(mStationDataList.get(index) instanceof StationModel)
                    {
                        StationModel stationModel = (StationModel) mStationDataList.get(index);
                        FeaturedStationVH viewHolder = (FeaturedStationVH) rowViewHolder;

                        if(stationModel != null)
                        {
                            viewHolder.stationName.setText(stationModel.getStationName());
                            viewHolder.stationDetails.setText(getStationDetailsText(stationModel));

                            try
                            {
                                // A bitrate of "128" shows as "128kbps". An empty value, "0" or an
                                // unparsable value sets the label to empty text, so a recycled row
                                // never keeps an earlier station's bitrate.
                                if(!TextUtils.isEmpty(stationModel.getStationBitrate()) && Integer.parseInt(stationModel.getStationBitrate()) != 0)
                                {
                                    viewHolder.stationBitrate.setText(stationModel.getStationBitrate() + "kbps");
                                }
                                else
                                {
                                    viewHolder.stationBitrate.setText("");
                                }
                            }
                            catch(Exception error)
                            {
                                viewHolder.stationBitrate.setText("");
                            }

                            // The station is stored as the button's tag so that showPopup can read
                            // it back from the clicked view.
                            viewHolder.stationMore.setTag(stationModel);

                            if(TextUtils.isEmpty(stationModel.getImageUrl()))
                            {
                                // Without an image, a rounded letter tile is drawn: "  jazz fm"
                                // trims to "jazz fm" and gives "J", and an empty name gives "#".
                                // The tile color is keyed on station id, name and position, so the
                                // same station may get another color at another position.
                                String letter = "#";

                                if(!TextUtils.isEmpty(stationModel.getStationName()))
                                {
                                    letter = String.valueOf( stationModel.getStationName().trim().charAt(0)).toUpperCase();
                                }

                                viewHolder.stationImg_iv.setImageDrawable(getImageDrawable(letter, getColorCode(String.valueOf(stationModel.getStationId()+stationModel.getStationName()+index))));
                            }
                            else
                            {
                                // Rewrites the path so a URL containing "/300/300_" loads the
                                // "/100/100_" variant; other URLs load unchanged, with
                                // ic_station_default shown as the placeholder.
                                String imageUrl = stationModel.getImageUrl().replace("/300/300_", "/100/100_");
                                ImageHelper.getInstance().displayImage(imageUrl, R.drawable.ic_station_default, viewHolder.stationImg_iv);
                            }

                            viewHolder.stationLocDetails.setText(getStationLocationDetailsText(stationModel));

                            viewHolder.stationMore.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    showPopup(v);
                                }
                            });
                        }
                    }
                }
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }
        }

        @Override
        public int getItemCount()
        {
            // The count follows the displayed list, so stations filtered out by a search are not
            // counted.
            return mStationDataList.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // While searching, every row is a station row; otherwise the NativeAdTempModel
            // placeholder maps to the ad type.
            if(mIsSearching)
            {
                return VIEW_TYPE_LIST_ITEM;
            }

            if(mStationDataList.get(position) instanceof NativeAdTempModel)
            {
                return VIEW_TYPE_ADS;
            }

            return VIEW_TYPE_LIST_ITEM;
        }

        private String getStationDetailsText(StationModel model)
        {
            // Joins callsign, frequency and genre, skipping empty values. The LinkedHashSet keeps
            // their order and drops duplicates, and its toString gives "[a, b]" with the brackets
            // then cut off, so "WXYZ", "101.1" and "Jazz" become "WXYZ, 101.1, Jazz".
            Set<String> stationDetailsSet = new LinkedHashSet<>();

            if(!TextUtils.isEmpty(model.getStationCallsign()))
            {
                stationDetailsSet.add(model.getStationCallsign());
            }

            if(!TextUtils.isEmpty(model.getStationFrequency()))
            {
                stationDetailsSet.add(model.getStationFrequency());
            }

            if(!TextUtils.isEmpty(model.getStationGenre()))
            {
                stationDetailsSet.add(model.getStationGenre());
            }

            if(stationDetailsSet.isEmpty())
            {
                return "";
            }

            String detailsText = stationDetailsSet.toString();
            return detailsText.substring(1, detailsText.length() - 1);
        }

        private TextDrawable getImageDrawable(String letter, int color)
        {
            // Builds a rounded-rectangle tile showing the letter on the given color; 4 is the
            // corner radius passed to buildRoundRect.
            return TextDrawable.builder().buildRoundRect(letter, color, 4);
        }

        private int getColorCode(String letter)
        {
            // An empty key would fall back to the colorPrimary resource id; the only caller here
            // passes a concatenation that includes the position digits, so the key is never empty.
            if(!TextUtils.isEmpty(letter))
            {
                return colorGenerator.getColor(letter);
            }
            else
            {
                return R.color.colorPrimary;
            }
        }

        private String getStationLocationDetailsText(StationModel model)
        {
            // Joins language, city and state the same way as getStationDetailsText, so a city
            // equal to the state appears once: "English", "Paris" and "Paris" give "English,
            // Paris".
            Set<String> stationDetailsSet = new LinkedHashSet<>();

            if(!TextUtils.isEmpty(model.getStationLanguage()))
            {
                stationDetailsSet.add(model.getStationLanguage());
            }

            if(!TextUtils.isEmpty(model.getStationCity()))
            {
                stationDetailsSet.add(model.getStationCity());
            }

            if(!TextUtils.isEmpty(model.getStationState()))
            {
                stationDetailsSet.add(model.getStationState());
            }

            if(stationDetailsSet.isEmpty())
            {
                return "";
            }

            String detailsText = stationDetailsSet.toString();
            return detailsText.substring(1, detailsText.length() - 1);
        }

        private void showPopup(View v)
        {
            // The tag holds the row's station, set in onBindViewHolder; without it, no menu opens.
            final StationModel model = (StationModel) v.getTag();

            if(model == null)
            {
                return;
            }

            // inflate menu
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.inflate(R.menu.stations_drop_down_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        switch (item.getItemId())
                        {
                            case R.id.id_station_menu_comment:
                                // The station is handed to the comment screen through
                                // ApiDataHelper, not through an intent extra, before
                                // UserCommentActivity starts.
                                ApiDataHelper.getInstance().setChatStationModel(model);
                                startActivity(new Intent(getActivity(), UserCommentActivity.class));
                                break;

                            case R.id.id_station_menu_add_favorite:
                                AppApplication.getInstance().addToFavorite(model);
                                break;

                            case R.id.id_station_menu_share:
                                try
                                {
                                    AppApplication.getInstance().shareStation(model);
                                }
                                catch (Exception error)
                                {
                                    error.printStackTrace();
                                }
                                break;

                            case R.id.id_station_report_not_working:
                                Intent i2 = new Intent(getActivity(), FeedbackActivity.class);
                                // Position 2 preselects an entry in the feedback form, and the
                                // station's id and name go with it.
                                i2.putExtra("feedback_selected_position", 2);
                                i2.putExtra("feedback_station_id", model.getStationId());
                                i2.putExtra("feedback_station_name", model.getStationName());
                                startActivity(i2);
                                break;
                        }
                    }
                    catch(Exception error)
                    {

                    }
                    // Returning false reports the click as not consumed; each case has already
                    // carried out its action by this point.
                    return false;
                }
            });

            popup.show();
        }

        public void searchFor(String s)
        {
            // Filters the full list for the query and then changes the displayed list into the
            // result with per-item notifications.
            animateTo(getFilteredList(s));
        }

        private List<Object> getFilteredList(String queryText)
        {
            // A null, empty or blank query returns all of mStationTempList, including the ad
            // placeholder. Any other query keeps only stations whose name, location text or
            // details text contains the trimmed, lowercased query, so "jazz" matches a genre of
            // "Jazz" and the placeholder is left out.
            List<Object> mTemporaryList = new ArrayList<>();

            if(!TextUtils.isEmpty(queryText))
            {
                String inputText = queryText.trim().toLowerCase();

                if(inputText.length() == 0)
                {
                    mTemporaryList.addAll(mStationTempList);
                }
                else
                {
                    for(int i = 0; i < mStationTempList.size(); i++)
                    {
                        if(mStationTempList.get(i) instanceof StationModel)
                        {
                            StationModel model = (StationModel) mStationTempList.get(i);

                            String stationName = model.getStationName();

                            // A missing name is treated as empty, so the contains test below
                            // cannot throw on it.
                            if(TextUtils.isEmpty(stationName))
                            {
                                stationName = "";
                            }

                            String locField = getStationLocationDetailsText(model);
                            String genreField = getStationDetailsText(model);

                            if(stationName.toLowerCase().contains(inputText.trim().toLowerCase())
                                    || locField.toLowerCase().contains(inputText.trim().toLowerCase())
                                    || genreField.toLowerCase().contains(inputText.trim().toLowerCase()))
                            {
                                mTemporaryList.add(model);
                            }
                        }
                    }
                }
            }
            else
            {
                mTemporaryList.addAll(mStationTempList);
            }

            return mTemporaryList;
        }

        public void animateTo(List<Object> models)
        {
            // Turns mStationDataList into the given list in three passes, each notifying the
            // adapter per change so RecyclerView can animate it. Example: shown [A, B, C] and
            // target [C, A]: the removal pass drops B, giving [A, C]; no additions are needed; the
            // move pass moves A from 0 to 1, giving [C, A].
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels)
        {
            // Walks backwards so that removing index i does not shift the items still to be
            // checked.
            for (int i = mStationDataList.size() - 1; i >= 0; i--)
            {
                final Object model = mStationDataList.get(i);
                if (!newModels.contains(model))
                {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels)
        {
            // Inserts each missing item at its index in the target list; items already present may
            // still be out of place, which the move pass fixes.
            for (int i = 0, count = newModels.size(); i < count; i++)
            {
                final Object model = newModels.get(i);
                if (!mStationDataList.contains(model))
                {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels)
        {
            // Walks target positions from the end and moves each item from its current index;
            // contains and indexOf depend on the items' equals.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--)
            {
                final Object model = newModels.get(toPosition);
                final int fromPosition = mStationDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition)
                {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        public Object removeItem(int position)
        {
            // Each helper changes the list and sends the matching notification together, so the
            // adapter's count and positions always agree with mStationDataList.
            final Object model = mStationDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model)
        {
            mStationDataList.add(position, model);
            notifyItemInserted(position);
        }

        public void moveItem(int fromPosition, int toPosition)
        {
            final Object model = mStationDataList.remove(fromPosition);
            mStationDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    private static class StationAdViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Frame that receives the shared native ad view when the row is bound.
         */
        FrameLayout adContainer;

        public StationAdViewHolder(View itemView)
        {
            super(itemView);
            adContainer = itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    private static class FeaturedStationVH extends RecyclerView.ViewHolder
    {
        /**
         * Views of one station row: name, details line, bitrate, location line, image and the
         * more-options button.
         */
        private TextView stationName, stationDetails, stationBitrate, stationLocDetails;
        private ImageView stationImg_iv;
        private ImageButton stationMore;

        public FeaturedStationVH(View itemView)
        {
            super(itemView);

            stationName = itemView.findViewById(R.id.id_custom_layout_station_name);
            stationDetails = itemView.findViewById(R.id.id_custom_layout_station_genre);
            stationBitrate = itemView.findViewById(R.id.id_custom_layout_bitrate_tv);
            stationLocDetails = itemView.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = itemView.findViewById(R.id.id_custom_layout_station_image_iv);
            stationMore = itemView.findViewById(R.id.id_custom_layout_station_more_opt);

            // Tints the more-options icon a fixed gray.
            stationMore.setColorFilter(Color.parseColor("#656565"));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Runs on every edit, including setText from the close icon and from voice input.
        // Non-empty text shows the close icon and turns on search mode, empty text brings back the
        // microphone, and in both cases the adapter filters and the list scrolls to the top.
        if(mAdapter != null)
        {
            if (s.length() > 0)
            {
                mIsSearching = true;
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                isCloseButtonActivated = true;
            }
            else
            {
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
    public void afterTextChanged(Editable s) {}

    public boolean onTouch(View v, MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // A lift within the right icon's width of the box's right edge counts as a tap on that
            // icon: with a right edge of 1000 and an icon 48 wide, any raw X of 952 or more
            // counts.
            if (event.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
            {
                if(isCloseButtonActivated)
                {
                    // Clearing the text fires onTextChanged, which ends search mode and restores
                    // the full list.
                    searchEditT.setText("");
                    searchEditT.clearFocus();
                }
                else
                {
                    try
                    {
                        // Starts a free-form speech recognizer; its result comes back to
                        // onActivityResult under SPEECH_REQUEST_CODE.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        startActivityForResult(intent, SPEECH_REQUEST_CODE);
                    }
                    catch(ActivityNotFoundException error)
                    {
                        // With no recognizer installed, ActivityNotFoundException shows a short
                        // message and is logged; any other failure is only logged.
                        Toast.makeText(getActivity(), R.string.id_speech_to_error_msg, Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(error);
                    }
                    catch(Exception error)
                    {
                        Crashlytics.logException(error);
                    }
                }
                // Returns false in every case, so the EditText still receives the touch for focus
                // and cursor placement.
                return false;
            }
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if(v.getId() == R.id.id_recently_edit_text)
        {
            try
            {
                // Shows the close icon only when the trimmed text is non-empty; blank text gets
                // the microphone whether focus was gained or lost. This differs from
                // onTextChanged, which checks the untrimmed length.
                if(hasFocus && searchEditT.getText().toString().trim().length() == 0)
                {
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                    searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = false;
                }
                else if(searchEditT.getText().toString().trim().length() > 0)
                {
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                    searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = true;
                }
                else
                {
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                    searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = false;
                }
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == SPEECH_REQUEST_CODE)
        {
            // Only a successful result is read, and the first entry of EXTRA_RESULTS is used as
            // the spoken text.
            if (resultCode == getActivity().RESULT_OK)
            {
                ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                String spokenText = thingsYouSaid.get(0);

                if(!TextUtils.isEmpty(spokenText) && searchEditT != null)
                {
                    AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("STATION", spokenText);
                    // setText fires onTextChanged, which runs the search; the cursor is then moved
                    // to the end of the text.
                    searchEditT.setText(spokenText);
                    searchEditT.setSelection(spokenText.length());
                }
            }
        }
    }

    @Override
    public void onRefresh()
    {
        // A pull fetches again, and the callback appends the results to both lists.
        getRecentlyUpdatedStationList();
    }

    private void resetListData()
    {
        try
        {
            // Replaces both lists with ApiDataHelper's station list; an exception from that source
            // is printed, and the lists may be left cleared.
            mStationTempList.clear();
            mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());

            mStationDataList.clear();
            mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    private void addNativeAdModel()
    {
        try
        {
            // Adds nothing when isWSUserADFreeUptoCurrentDate is true. Otherwise, each call with
            // the main banner enabled adds a new placeholder to the front of both lists, so
            // calling it twice without clearing the lists adds two.
            if(AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
            {
                return;
            }
            if(AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner())
            {
                mStationTempList.add(0, new NativeAdTempModel());
                mStationDataList.add(0, new NativeAdTempModel());
            }
        }
        catch(Exception error)
        {
            Crashlytics.logException(error);
        }
    }

    private void loadAd()
    {
        if(AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
        {
            return;
        }

        // An interstitial is prepared only when the config's ad type is 1 and the
        // back-from-station tag starts with "INA"; if reading the tag throws, "NA" remains, which
        // does not match.
        if(AppApplication.getInstance().getConfigModel().getAdModel().getAdType() == 1)
        {
            String mNetwork = "NA";

            try
            {
                mNetwork = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            }
            catch(Exception error)
            {

            }

            if(!TextUtils.isEmpty(mNetwork) && mNetwork.startsWith("INA"))
            {
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));

                interstitialAd.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdClosed()
                    {
                        super.onAdClosed();
                        // Closing the interstitial marks ads unavailable in the application, and
                        // onActivityCreated checks that before calling loadAd.
                        AppApplication.getInstance().setAdAvailable(false);
                    }

                    @Override
                    public void onAdLoaded()
                    {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i)
                    {
                        super.onAdFailedToLoad(i);

                        // Load failures are reported to analytics with the numeric error code.
                        AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("RecentlyUpdated", String.valueOf(i));
                    }
                });

                AdRequest.Builder adReq = new AdRequest.Builder();

                // When the consent helper returns type 1, the request carries EEAConsentHelper's
                // non-personalised extras bundle through AdMobAdapter.
                if(EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1)
                {
                    adReq.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                }

                interstitialAd.loadAd(adReq.build());
            }
        }
    }

    private void initAdView()
    {
        try
        {
            // Returns early for an ad-free user, a detached fragment or a config without the main
            // banner. Otherwise it builds the shared ad view and loader once, then requests an ad
            // only when isAfterOnStop is set, the fragment is visible to the user and no load is
            // running.
            if(AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
            {
                return;
            }

            if(!isAdded() || !AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner())
            {
                return;
            }

            if(adView_1 == null)
            {
                // Inflated without a parent so it can later be moved into any ad row's container.
                adView_1 = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);

                adLoader_1 = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_station_screen)).forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
                {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd)
                    {
                        try
                        {
                            // Clearing the flag stops later onStart calls from requesting another
                            // ad until onStop sets it again.
                            isAfterOnStop = false;
                            addValuesAppInstallAdView(unifiedNativeAd, adView_1);
                        }
                        catch (Exception error)
                        {
                            error.printStackTrace();
                        }
                    }
                }).withAdListener(new AdListener()
                {
                    @Override
                    public void onAdFailedToLoad(int i)
                    {
                        super.onAdFailedToLoad(i);

                        try
                        {
                            // On failure, the same view is filled with fallback content so the ad
                            // row is not left blank.
                            addValuesAppFailedAdView(adView_1);
                            AnalyticsHelper.getInstance().sendNativeAdFailedEvent("RecentlyUpdated", String.valueOf(i));
                        }
                        catch (Exception error)
                        {

                        }
                    }
                }).build();
            }

            if(isAfterOnStop)
            {
                // No request is made while getUserVisibleHint is false.
                if(getUserVisibleHint())
                {
                    if(adLoader_1 != null && !adLoader_1.isLoading())
                    {
                        AdRequest.Builder adReq = new AdRequest.Builder();

                        if(EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1)
                        {
                            adReq.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                        }

                        adLoader_1.loadAd(adReq.build());
                    }
                }
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView)
    {
        // Copies the loaded ad's headline, body, call to action and icon into the ad view's
        // children and registers those children with the view; setNativeAd comes last, after
        // registration. A missing icon leaves an empty image on a gray background.
        if(isAdded())
        {
            // Locate the views that hold the ad assets, register them with the UnifiedNativeAdView and set their text.
            ImageView adImageIcon = adView.findViewById(R.id.appinstall_app_icon);
            TextView staticTitle = adView.findViewById(R.id.id_ad_title_tv);
            TextView adHeading = adView.findViewById(R.id.appinstall_headline);
            TextView adBody = adView.findViewById(R.id.appinstall_body);
            Button adCallToAction = adView.findViewById(R.id.appinstall_install_button);
            adView.setHeadlineView(adHeading);
            adView.setBodyView(adBody);
            adView.setCallToActionView(adCallToAction);
            adView.setIconView(adImageIcon);
            staticTitle.setTextColor(Color.WHITE);
            adHeading.setText(unifiedNativeAd.getHeadline());
            adBody.setText(unifiedNativeAd.getBody());
            adCallToAction.setText(unifiedNativeAd.getCallToAction());
            adHeading.setBackgroundColor(Color.TRANSPARENT);
            adBody.setBackgroundColor(Color.TRANSPARENT);
            NativeAd.Image icon = unifiedNativeAd.getIcon();
            if (icon == null)
            {
                adImageIcon.setBackgroundColor(Color.GRAY);
                adImageIcon.setImageDrawable(null);
            }
            else
            {
                adImageIcon.setImageDrawable(icon.getDrawable());
                adImageIcon.setBackgroundColor(Color.TRANSPARENT);
            }
            adView.setNativeAd(unifiedNativeAd);
        }
    }

    private void addValuesAppFailedAdView(UnifiedNativeAdView adView)
    {
        if(isAdded())
        {
            // Fill the ad view with a fallback promotion that opens the store link on click.
            ImageView adImageIcon = adView.findViewById(R.id.appinstall_app_icon);
            TextView staticTitle = adView.findViewById(R.id.id_ad_title_tv);
            TextView adHeading = adView.findViewById(R.id.appinstall_headline);
            TextView adBody = adView.findViewById(R.id.appinstall_body);
            Button adCallToAction = adView.findViewById(R.id.appinstall_install_button);
            staticTitle.setTextColor(Color.WHITE);
            adHeading.setText(getString(R.string.ad_heading));
            adBody.setText(getString(R.string.ad_body));
            adCallToAction.setText(getString(R.string.ad_call_to_action));
            adImageIcon.setImageResource(R.drawable.ic_podcast_app);
            adHeading.setBackgroundColor(Color.TRANSPARENT);
            adBody.setBackgroundColor(Color.TRANSPARENT);
            adImageIcon.setBackgroundColor(Color.TRANSPARENT);

            // The same ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK is set on the whole view and
            // on each child, so a tap on the button, which is clickable by default and would
            // otherwise take the touch itself, also opens the link; a failure to start is ignored.
            adView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    catch(Exception error)
                    {

                    }
                }
            });

            adHeading.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    catch(Exception error)
                    {

                    }
                }
            });

            adBody.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    catch(Exception error)
                    {

                    }
                }
            });

            adImageIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    catch(Exception error)
                    {

                    }
                }
            });

            adCallToAction.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    catch(Exception error)
                    {

                    }
                }
            });
        }
    }
}
