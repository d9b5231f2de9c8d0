/*
 * Shows a country's radio stations in a searchable, sortable list with an optional native ad row,
 * and plays a station when its row is tapped. A first fetch fills two parallel lists and the
 * adapter. When the list then holds 100 or more items, a second fetch appends the rest, and only
 * after that are the sort menu item and the search field revealed. mStationTempList keeps every
 * loaded item while mStationDataList is what the adapter shows; search filters the former and
 * animates the latter into the result. The instance is retained across host re-creation, so
 * lifecycle callbacks re-attach views, dialogs and ads without fetching again.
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
import android.view.KeyEvent;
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
import com.welnera.radioworld.activities.NotificationCountryStationsActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SettingsActivity;
import com.welnera.radioworld.activities.SleepTimerActivity;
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
 * Stations of the country a notification names, loaded here in two parts (the first page, then
 * the rest when the first is full). The host must be a NotificationCountryStationsActivity, which
 * gives the country and sets up the toolbar.
 */
public class NotificationCountryStationFragment extends Fragment implements TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {

    public static final String TAG = "NotificationCountryStationFragment";
    /**
     * Request code that tags the speech-recognition launch so onActivityResult can pick out its
     * result.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    /**
     * Gap in pixels between the search field's text and its drawables, applied again every time
     * the drawables are swapped.
     */
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;
    /**
     * Index of the last chosen sort option, which the sort dialog preselects; 0 is the unsorted
     * fetch order.
     */
    private int currentSortType = 0;
    private MenuItem searchMenuItem;
    /**
     * Rows the adapter displays. Search removes, inserts and moves items in it, so it can be a
     * filtered subset of mStationTempList.
     */
    private List<Object> mStationDataList;
    /**
     * Every loaded item, including any ad placeholder. Search filters against this list, and
     * sorting reorders it along with mStationDataList so later searches keep the chosen order.
     */
    private List<Object> mStationTempList;
    /**
     * Index of the right-hand drawable in the array that getCompoundDrawables returns (left, top,
     * right, bottom).
     */
    private final int DRAWABLE_RIGHT = 2;
    /**
     * True while the search field's right drawable is the close icon; onTouch then clears the text
     * instead of starting voice input.
     */
    private boolean isCloseButtonActivated = false;
    private InterstitialAd interstitialAd;
    /**
     * True while the search text is non-empty; getItemViewType then reports every row as a station
     * row.
     */
    private boolean mIsSearching = false;
    private DataSource dataSource;
    /**
     * Set by onStop and cleared when a native ad loads. initAdView only requests an ad while it is
     * true, so a loaded ad is not requested again until the fragment has been stopped.
     */
    private boolean isAfterOnStop = true;
    /**
     * First-page fetch. Non-null means it was already started, so a re-created view does not fetch
     * again.
     */
    private GetCountryStationTask stationTask_1;
    /**
     * Fetch for the remaining stations, created only when the first page is full;
     * onPrepareOptionsMenu checks it to decide whether sort may be shown.
     */
    private GetCountryStationTask stationTask_2;
    private RecyclerView recyclerView;
    private EditText searchEditT;
    private Toolbar mToolbar;
    private ProgressDialog progressDialog;
    /**
     * Comparators used by the sort dialog on both lists. Every comparator below orders non-station
     * items before stations, so the ad placeholder stays at the top after sorting.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        public int compare(Object first, Object second) {
            // Comparison is by upper-cased station name, so "abc" and "ABC" compare equal.
            // Non-station items, such as the ad placeholder, sort before all stations.
            if ((first instanceof StationModel) && ((second instanceof StationModel))) {
                StationModel f1 = (StationModel) first;
                StationModel f2 = (StationModel) second;
                return f1.getStationName().toUpperCase().compareTo(f2.getStationName().toUpperCase());
            } else if (first instanceof StationModel) {
                return 1;
            } else if (second instanceof StationModel) {
                return -1;
            } else {
                return 0;
            }
        }
    };
    /**
     * Reverse of aToZSort: the arguments are swapped in the name comparison, so "Zeta" comes
     * before "Alpha".
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        public int compare(Object first, Object second) {
            if ((first instanceof StationModel) && ((second instanceof StationModel))) {
                StationModel f1 = (StationModel) first;
                StationModel f2 = (StationModel) second;
                return f2.getStationName().toUpperCase().compareTo(f1.getStationName().toUpperCase());
            } else {
                // Mixed pair: a station counts 1 and anything else 0, so (station, ad) gives 1 - 0
                // = 1 and the ad sorts first; two non-station items give 0.
                return (first instanceof StationModel ? 1 : 0) - (second instanceof StationModel ? 1 : 0);
            }
        }
    };
    private static Comparator<Object> genreSort = new Comparator<Object>() {
        public int compare(Object first, Object second) {
            // Upper-cased genres, A to Z. A non-station item sorts first; a failure compares as 1.
            try {
                if ((first instanceof StationModel) && ((second instanceof StationModel))) {
                    StationModel f1 = (StationModel) first;
                    StationModel f2 = (StationModel) second;
                    return f1.getStationGenre().toUpperCase().compareTo(f2.getStationGenre().toUpperCase());
                } else {
                    return (first instanceof StationModel ? 1 : 0) - (second instanceof StationModel ? 1 : 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return 1;
            }
        }
    };
    /**
     * Descending bitrate parsed with Integer.parseInt: "128" against "64" gives -1, so 128 comes
     * first. A bitrate that fails to parse throws inside the try, and the pair then compares as 1.
     */
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {
        public int compare(Object first, Object second) {
            try {
                if ((first instanceof StationModel) && ((second instanceof StationModel))) {
                    StationModel f1 = (StationModel) first;
                    StationModel f2 = (StationModel) second;
                    if ((Integer.parseInt(f1.getStationBitrate())) == (Integer.parseInt((f2.getStationBitrate())))) {
                        return 0;
                    } else if ((Integer.parseInt(f2.getStationBitrate())) < (Integer.parseInt((f1.getStationBitrate())))) {
                        return -1;
                    } else
                        return 1;
                } else {
                    return (first instanceof StationModel ? 1 : 0) - (second instanceof StationModel ? 1 : 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return 1;
            }
        }
    };
    /**
     * Ascending bitrate by subtraction: "128" against "64" returns 64, so 64 sorts first. A
     * missing or non-numeric bitrate counts as 0.
     */
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {
        public int compare(Object first, Object second) {
            if ((first instanceof StationModel) && ((second instanceof StationModel))) {
                StationModel f1 = (StationModel) first;
                StationModel f2 = (StationModel) second;
                return AppApplication.parseBitrate(f1.getStationBitrate()) - AppApplication.parseBitrate(f2.getStationBitrate());
            } else {
                return (first instanceof StationModel ? 1 : 0) - (second instanceof StationModel ? 1 : 0);
            }
        }
    };

    /**
     * One native ad view shared by the whole list; onBindViewHolder moves it into whichever ad row
     * is being bound. It is built in initAdView and dropped in onDetach.
     */
    private UnifiedNativeAdView adView_1;
    /**
     * Loader that fills adView_1; kept so that isLoading can block a second request while one is
     * in flight.
     */
    private AdLoader adLoader_1;
    /**
     * Created once in onCreate. Because the instance is retained, the same adapter and its lists
     * are set on each new RecyclerView.
     */
    private StationAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Retaining the instance keeps the lists, adapter and fetch tasks when the host is
            // re-created, so onActivityCreated can tell from stationTask_1 whether to fetch again.
            setRetainInstance(true);
            setHasOptionsMenu(true);
            mStationDataList = new ArrayList<>();
            mStationTempList = new ArrayList<>();
            mAdapter = new StationAdapter();
        } catch (Exception ex) {
            // If setup throws, the user is sent to the main player screen and this host closes
            // with its exit transition.
            startActivity(new Intent(getActivity(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up again for every new view hierarchy; the retained lists are not
        // touched here.
        View rootView = inflater.inflate(R.layout.fragment_stations, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.stations_recycler_view);
        searchEditT = (EditText) rootView.findViewById(R.id.stations_edit_text);
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a NotificationCountryStationsActivity; it supplies the toolbar setup
        // and the country model for both fetches.
        if (isAdded()) {
            ((NotificationCountryStationsActivity) getActivity()).setupToolbar(mToolbar);

            // The fragment itself handles the search field's text changes (search), touches (the
            // right-drawable button) and focus changes (the drawable swap).
            searchEditT.addTextChangedListener(this);
            searchEditT.setOnTouchListener(this);
            searchEditT.setOnFocusChangeListener(this);
            // Starts with the microphone on the right because the field is empty; onTextChanged
            // swaps in the close icon once text appears.
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);

            // A new decoration is added each time because the RecyclerView is new each time this
            // runs.
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(mAdapter);

            // A null task means this instance has not fetched yet. An unfinished task means the
            // host was re-created mid-fetch, so only the dialog is shown again, since the old one
            // was dismissed in onDetach.
            if (stationTask_1 == null) {
                getCountryStationListFirstPart();
            } else if (!stationTask_1.isFinished()) {
                showProgressDialog();
            }

            /* Check Ad Status */
            if (AppApplication.getInstance().isAdAvailable()) {
                try {
                    loadAd();
                } catch (Exception ex) {

                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a native ad can be requested again after the fragment was
        // stopped; see isAfterOnStop.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        isAfterOnStop = true;
    }

    @Override
    public void onDestroy() {
        // With a retained instance this runs only on final destruction, not on host re-creation,
        // so fetch results still arrive across a rotation.
        super.onDestroy();
        // Station 1st cancel
        if (stationTask_1 != null)
            stationTask_1.cancel();
        // Station 2nd cancel
        if (stationTask_2 != null)
            stationTask_2.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog and the ad view belong to the host activity, so they are dropped here and
        // built again for the next host.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        adView_1 = null;
        adLoader_1 = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_fragment_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        // Sort stays hidden until the list is complete; onPrepareOptionsMenu decides when to show
        // it.
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Sort shows once the second fetch reports finished. With no second fetch, it shows when
        // the list holds 1 to 99 items. That size counts the ad placeholder, so 40 stations plus
        // the placeholder gives 41 and sort shows.
        if (stationTask_2 != null) {
            if (stationTask_2.isFinished()) {
                menu.findItem(R.id.action_sort).setVisible(true);
            }
        } else if (mStationTempList != null && mStationTempList.size() != 0 && mStationTempList.size() < 100) {
            menu.findItem(R.id.action_sort).setVisible(true);
        }


        /* Check if Station is Podcast or Radio Station then Hide or Show Alarm */
        try {
            // Type 152 hides the alarm item and any other type shows it; if reading the last
            // played model throws, the item keeps its current visibility.
            if (AppApplication.getInstance().getLastPlayedModel().getStationType() == 152) {
                menu.findItem(R.id.action_alarm).setVisible(false);
            } else {
                menu.findItem(R.id.action_alarm).setVisible(true);
            }

        } catch (Exception ex) {
            // Just Ignore
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the super call, so the method returns the base result even
        // for items handled here.
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(getActivity(), ActivityAppSearch.class);
                try {
                    // The country code is optional for the search screen.
                    intent.putExtra("key_country_code", ((NotificationCountryStationsActivity) getActivity()).getCountryModel().getCountryIsoCode());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                startActivity(intent);
                // Custom enter animations for the search screen, applied right after it is
                // started.
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
                break;

            case R.id.action_alarm:
                Logger.show("Alarm Clicked");
                // Open Alarm Activity after checking existing alarm
                if (dataSource == null)
                    dataSource = new DataSource(getActivity().getApplicationContext());

                // The data source is created lazily with the application context, then opened and
                // closed around the single alarm read.
                dataSource.open();
                AlarmModel model = dataSource.getAlarm();
                dataSource.close();

                if (model == null) {
                    Logger.show("Alarm IF BLOCK");
                    // If null then open a fresh alarm screen
                    Intent mIntent = new Intent(getActivity(), AlarmActivity.class);
                    startActivity(mIntent);
                } else {
                    Logger.show("Alarm ELSE BLOCK");
                    // If not null then show choice
                    openAlarmDialog(model);
                }
                break;
            case R.id.action_sort:
                showSortDialog();
                break;

            case R.id.action_settings:
                Intent settingsActivity = new Intent(getActivity(), SettingsActivity.class);
                // These two extras open the settings screen directly on SettingsFragment, without
                // the header list.
                settingsActivity.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.SettingsFragment.class.getName());
                settingsActivity.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(settingsActivity);
                break;

            case R.id.action_broadcaster_add_station:
                try {
                    // Opens the link in whichever app handles VIEW; if none can, the exception is
                    // ignored.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://stations.example/broadcaster-login")));
                } catch (Exception ex) {

                }
                break;

            case R.id.action_write_feedback:
                try {
                    // The chosen index in the feedback_menu array is passed on unchanged as the
                    // form's preselected position.
                    new AlertDialog.Builder(getActivity()).setItems(R.array.feedback_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openFeedbackForm(which);
                        }
                    }).show();
                } catch (Exception e) {

                }
                break;
            case R.id.action_user_suggest_station:
                Intent popupIntent = new Intent(getActivity(), SuggestUpdateActivity.class);
                startActivity(popupIntent);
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
                    // Exit stops playback through the media controller and closes every activity
                    // of the task's affinity, but only when the controller is connected; otherwise
                    // the item does nothing.
                    if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
                        ActivityCompat.finishAffinity(getActivity());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.action_sleep:
                startActivity(new Intent(getActivity(), SleepTimerActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every edit, including setText calls from voice input and from the close button. Each
     * call swaps the right drawable and filters the list again from mStationTempList; an empty
     * string restores the full list.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // On Text Changed
        if (mAdapter != null) {
            // Update View
            if (s.length() > 0) {
                mIsSearching = true;
                // Update Search Buttons
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                isCloseButtonActivated = true;
            } else {
                mIsSearching = false;
                // Update Search Buttons
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                isCloseButtonActivated = false;
            }
            mAdapter.searchFor(s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Acts only on ACTION_UP. A release whose raw x is at or right of the field's right edge minus
     * the right drawable's width counts as a tap on that drawable. Returning false lets the field
     * handle the touch normally as well.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT]
                    .getBounds().width())) {
                if (isCloseButtonActivated) {
                    // Clearing the text triggers onTextChanged with an empty string, which
                    // restores the full list and the microphone icon.
                    searchEditT.setText("");
                    searchEditT.clearFocus();
                } else {
                    // Invoke Speech to text feature on click
                    try {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        // The result comes back to onActivityResult under SPEECH_REQUEST_CODE.
                        startActivityForResult(intent, SPEECH_REQUEST_CODE);
                    } catch (ActivityNotFoundException na) {
                        // No app can handle recognition: the user is told, and the exception is
                        // reported to Crashlytics.
                        Toast.makeText(getActivity(),
                                R.string.id_speech_to_error_msg, Toast.LENGTH_SHORT)
                                .show();
                        Crashlytics.logException(na);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps the right drawable and isCloseButtonActivated in step with the trimmed text when focus
     * changes: close icon when there is text, microphone otherwise. Whitespace-only text counts as
     * empty here, while onTextChanged checks the untrimmed length.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.stations_edit_text:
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
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SPEECH_REQUEST_CODE:
                // Only a successful recognition is used, and the first entry of the result list is
                // taken as the spoken text.
                if (resultCode == Activity.RESULT_OK) {
                    List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String spokenText = results.get(0);
                    if (!TextUtils.isEmpty(spokenText) && searchEditT != null) {
                        // Log Stats
                        AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("STATION", spokenText);
                        // Setting the text runs onTextChanged, which filters the list;
                        // setSelection then puts the cursor after the last character.
                        searchEditT.setText(spokenText);
                        searchEditT.setSelection(spokenText.length());
                    }
                }
                break;
        }
    }

    /**
     * *********************************************************************************
     * Methods for operations
     * <p/>
     * *********************************************************************************
     */
    private void getCountryStationListFirstPart() {
        // If building the task throws, the exception is swallowed and stationTask_1 stays null, so
        // the next onActivityCreated tries again.
        try {
            // The first fetch shows the progress dialog when it starts and dismisses it on
            // completion or cancel; its callbacks do nothing while the fragment is detached.
            stationTask_1 = new GetCountryStationTask(new OnCountryStationListCallback() {
                @Override
                public void onStart() {
                    showProgressDialog();
                }

                @Override
                public void onComplete(List<StationModel> modelList, Object stationState) {
                    if (isAdded()) {
                        try {
                            // Hide Progressbar
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // A null or empty first page stops the flow here: no second fetch, no menu
                        // refresh, and the search field is not expanded.
                        if (modelList != null && modelList.size() > 0) {
                            // Add Data to the model
                            mStationTempList.addAll(modelList);
                            mStationDataList.addAll(modelList);
                            /* Update App Data */
                            ApiDataHelper.getInstance().setStationList(modelList);
                            // Both lists were created empty in onCreate and this fetch runs only
                            // once per instance, so the new rows start at position 0.
                            mAdapter.notifyItemRangeInserted(0, modelList.size());
                            // Add Ads
                            addNativeAdModel();
                            getCompleteStationList();
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (isAdded()) {
                        try {
                            // Hide Progressbar
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, ((NotificationCountryStationsActivity) getActivity()).getCountryModel(), false);
        } catch (Exception ex) {

        }
    }

    private void showProgressDialog() {
        try {
            // The dialog is built once per host activity and reused if shown again.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCanceledOnTouchOutside(false);
                // Back on the dialog cancels only the first fetch; returning false leaves the
                // dialog's own back handling in place.
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            if (stationTask_1 != null) {
                                stationTask_1.cancel();
                            }
                        }
                        return false;
                    }
                });
            }
            // Now Show it
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides whether a second fetch is needed after the first page. The size test is on
     * mStationTempList, which may hold the ad placeholder: 99 stations plus the placeholder makes
     * 100 and starts the fetch. Every path refreshes the options menu and expands the search
     * field, either at once or when the second fetch completes or is cancelled.
     */
    private void getCompleteStationList() {
        try {
            if (isAdded() && mStationTempList != null) {
                if (mStationTempList.size() >= 100) {
                    stationTask_2 = new GetCountryStationTask(new OnCountryStationListCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(List<StationModel> modelList, Object stationState) {
                            if (isAdded()) {
                                // New rows go after the current end of mStationDataList, which may
                                // be a filtered search result at this point, so lastIndex is its
                                // size just before the append.
                                if (modelList != null && modelList.size() > 0) {
                                    // Add Data
                                    mStationTempList.addAll(modelList);
                                    // Get Last Index
                                    int lastIndex = mStationDataList.size();
                                    // Add Data to the list
                                    mStationDataList.addAll(modelList);
                                    ApiDataHelper.getInstance().mergeStationList(modelList);
                                    mAdapter.notifyItemRangeInserted(lastIndex, modelList.size());
                                }
                                // Rebuilding the menu makes onPrepareOptionsMenu see a finished
                                // stationTask_2 and show sort; this is skipped while the host is
                                // finishing.
                                if (!getActivity().isFinishing()) {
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
                    }, ((NotificationCountryStationsActivity) getActivity()).getCountryModel(), true);
                } else {
                    // Fewer than 100 items means no second fetch, so the menu is refreshed at
                    // once; because the first page was non-empty, this shows sort.
                    if (!getActivity().isFinishing()) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    AppApplication.expandView(searchEditT);
                }
            }
        } catch (Exception ex) {
            // Just Ignore
        }
    }

    /**
     * Plays the tapped station. The keyboard is hidden first, whatever was tapped. Position -1
     * comes from getChildAdapterPosition when the view has no adapter position; the size and type
     * checks skip stale positions and the ad row.
     */
    private void onItemClickListener(int itemPosition) {
        // Hide Key Board
        try {
            if (isAdded()) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchEditT.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            // Just Ignore
        }

        // No Selection return statement
        if (itemPosition == -1) {
            return;
        }

        // Check Size before loading the data
        if (mStationDataList.size() > itemPosition && mStationDataList.get(itemPosition) instanceof StationModel) {
            StationModel model = (StationModel) mStationDataList.get(itemPosition);
            // The chosen model is stored as current before play is sent; with no connected
            // controller the tap does nothing.
            if (model != null && ((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                // Set Current Model
                AppApplication.getInstance().setCurrentModel(model);
                // Now Play Media Item
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                // Analytics
                AnalyticsHelper.getInstance().sendPlayLocationEvent("NotificationCountry");
            }
        }
    }

    private void openFeedbackForm(int position) {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra("feedback_selected_position", position);
        startActivity(intent);
    }

    /**
     * The options array is read by index: 0 shows the existing alarm, passed as an extra, and 1
     * starts a new one. Any other index does nothing.
     */
    private void openAlarmDialog(final AlarmModel model) {

        try {
            new AlertDialog.Builder(getActivity()).setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Previous Alarm Clicked
                            Intent mIntent = new Intent(getActivity(), ViewAlarmActivity.class);
                            mIntent.putExtra("key_previous_alarm", model);
                            startActivity(mIntent);
                            break;
                        case 1:
                            // New Alarm
                            Intent intent = new Intent(getActivity(), AlarmActivity.class);
                            startActivity(intent);
                            break;
                    }
                }
            }).create().show();
        } catch (Exception ex) {

        }
    }

    /**
     * Single-choice sort dialog that preselects currentSortType. Options 1 to 5 sort both lists in
     * place with the matching comparator and set the adapter again, which makes the RecyclerView
     * rebind every row; option 0 restores the fetch order. The choice is stored, and the dialog
     * closes on the first tap.
     */
    public void showSortDialog() {

        try {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.sort_station_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_stations, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Remove All
                                    resetListData();
                                    // Add Native ad to the list
                                    addNativeAdModel();
                                    if (mIsSearching) {
                                        mAdapter.searchFor(searchEditT.getText().toString());
                                    }
                                    // Update Adapter
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 1:
                                    // A to z
                                    Collections.sort(mStationDataList, aToZSort);
                                    Collections.sort(mStationTempList, aToZSort);
                                    // Update Adapter
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 2:
                                    // z to A
                                    Collections.sort(mStationDataList, zToASort);
                                    Collections.sort(mStationTempList, zToASort);
                                    // Update Adapter
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 3:
                                    // Genre
                                    Collections.sort(mStationDataList, genreSort);
                                    Collections.sort(mStationTempList, genreSort);
                                    // Update Adapter
                                    recyclerView.setAdapter(mAdapter);
                                    break;

                                case 4:
                                    // Bitrate High to low
                                    Collections.sort(mStationDataList, bitrateHighToLowSort);
                                    Collections.sort(mStationTempList, bitrateHighToLowSort);
                                    // Update Adapter
                                    recyclerView.setAdapter(mAdapter);
                                    break;

                                case 5:
                                    // Bitrate Low to high
                                    Collections.sort(mStationDataList, bitrateLowToHighSort);
                                    Collections.sort(mStationTempList, bitrateLowToHighSort);
                                    // Update Adapter
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                            }
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {

        }
    }

    /**
     * Both lists are replaced with the stored station list from ApiDataHelper, which undoes any
     * filtering or sorting and drops the ad placeholder.
     */
    private void resetListData() {
        try {
            // Clear cache list and fetch new one
            mStationTempList.clear();
            mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());
            // Clear main list and fetch new one
            mStationDataList.clear();
            mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts one ad placeholder at index 0 of both lists when the main banner is enabled and the
     * user is not ad-free; getItemViewType turns it into the ad row. Any failure is reported to
     * Crashlytics.
     */
    private void addNativeAdModel() {
        try {
            // Check user pro and Opted Statuses
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mStationTempList.add(0, new NativeAdTempModel());
                mStationDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Prepares an interstitial only for ad type 1 with a back-from-station tag that starts with
     * "INA". "NA" is the fallback when the tag cannot be read, and it fails that test.
     */
    private void loadAd() {
        // Check user pro and Opted Statuses
        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
            return;
        }

        if (AppApplication.getInstance().getConfigModel().getAdModel().getAdType() == 1) {
            String adStatus = "NA";
            try {
                adStatus = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            } catch (Exception ex) {

            }

            // Check if the ad tag is NA or Just NA
            if (TextUtils.isEmpty(adStatus) || !adStatus.startsWith("INA")) {
                return;
            }

            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));
            // Closing the interstitial clears the application-wide ad flag, so later views of this
            // screen skip loadAd; a failed load is only reported to analytics.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AppApplication.getInstance().setAdAvailable(false);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Do Nothing
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // Analytics
                    AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("NotificationCountryStation", String.valueOf(errorCode));
                }
            });
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            // Ad type 1 requests non-personalised ads
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                Bundle extras = EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity());
                adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            interstitialAd.loadAd(adBuilder.build());
        }
    }

    /**
     * Builds the native ad view and loader once per host. It then requests an ad only when
     * isAfterOnStop is set, the fragment is user-visible and no load is running. A success fills
     * adView_1 with the ad; a failure fills it with fallback content.
     */
    private void initAdView() {
        try {
            // Check user pro and Opted Statuses
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (isAdded() && AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                // banner ad 1
                if (adView_1 == null) {
                    // The ad view and loader are built once per host activity and reused across its
                    // starts. The view is
                    // inflated without a parent because onBindViewHolder attaches it to an ad row
                    // later.
                    adView_1 = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
                    adLoader_1 = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_station_screen)).forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            try {
                                isAfterOnStop = false;
                                addValuesAppInstallAdView(unifiedNativeAd, adView_1);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            try {
                                addValuesAppFailedAdView(adView_1);
                                // Analytics
                                AnalyticsHelper.getInstance().sendNativeAdFailedEvent("NotificationCountryStation", String.valueOf(errorCode));
                            } catch (Exception ex) {

                            }
                        }
                    }).build();
                }
                if (isAfterOnStop && getUserVisibleHint() && adLoader_1 != null && !adLoader_1.isLoading()) {

                    AdRequest.Builder adBuilder = new AdRequest.Builder();
                    // Ad type 1 requests non-personalised ads
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        Bundle extras = EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity());
                        adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    adLoader_1.loadAd(adBuilder.build());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the ad's headline, body, call to action and icon onto the row's views. The asset views
     * are registered with the ad view before setNativeAd, so the SDK treats clicks on them as ad
     * clicks. With no icon, the image is cleared and a grey background shows.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView iconView = ((ImageView) adView.findViewById(R.id.appinstall_app_icon));
            TextView adTitleMini = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView headLine = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView adDetails = (TextView) adView.findViewById(R.id.appinstall_body);
            Button ctaButton = ((Button) adView.findViewById(R.id.appinstall_install_button));

            // Set other ad assets.
            adView.setHeadlineView(headLine);
            adView.setBodyView(adDetails);
            adView.setCallToActionView(ctaButton);
            adView.setIconView(iconView);

            adTitleMini.setTextColor(Color.WHITE);
            headLine.setText(unifiedNativeAd.getHeadline());
            adDetails.setText(unifiedNativeAd.getBody());
            ctaButton.setText(unifiedNativeAd.getCallToAction());

            headLine.setBackgroundColor(Color.TRANSPARENT);
            adDetails.setBackgroundColor(Color.TRANSPARENT);

            NativeAd.Image icon = unifiedNativeAd.getIcon();
            if (icon == null) {
                iconView.setBackgroundColor(Color.GRAY);
                iconView.setImageDrawable(null);
            } else {
                iconView.setImageDrawable(icon.getDrawable());
                iconView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Tells the Google Mobile Ads SDK that the native ad view is populated
            adView.setNativeAd(unifiedNativeAd);
        }
    }

    /**
     * Fallback content when no ad loaded: fixed strings and an app icon, with the same store-link
     * click on the whole view and on each child view. FLAG_ACTIVITY_NEW_TASK is added, and a
     * missing handler is ignored.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView iconView = ((ImageView) adView.findViewById(R.id.appinstall_app_icon));
            TextView adTitleMini = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView headLine = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView adDetails = (TextView) adView.findViewById(R.id.appinstall_body);
            Button ctaButton = ((Button) adView.findViewById(R.id.appinstall_install_button));

            adTitleMini.setTextColor(Color.WHITE);
            headLine.setText(getString(R.string.ad_heading));
            adDetails.setText(getString(R.string.ad_body));
            ctaButton.setText(getString(R.string.ad_call_to_action));
            iconView.setImageResource(R.drawable.ic_podcast_app);

            headLine.setBackgroundColor(Color.TRANSPARENT);
            adDetails.setBackgroundColor(Color.TRANSPARENT);
            iconView.setBackgroundColor(Color.TRANSPARENT);

            // Click a listeners
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Just Ignore
                    }
                }
            });

            headLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Just Ignore
                    }
                }
            });

            adDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Just Ignore
                    }
                }
            });

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Just Ignore
                    }
                }
            });

            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Just Ignore
                    }
                }
            });
        }
    }

    /**
     * *******************************************************************************************
     * Recycler View Adapter
     * *******************************************************************************************
     */
    private class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View-type ids for the ad row and station rows; getItemViewType picks between them.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;
        /**
         * getColor returns the same color for the same text, so a station's letter tile keeps its
         * color across binds.
         */
        private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public StationAdapter() {

        }

        /**
         * Ad rows get an empty container, which onBindViewHolder fills with the shared ad view.
         * Station rows get a click listener that reads the row's adapter position at tap time, so
         * it stays right after inserts, moves and removals.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // For Ad View Type
            if (viewType == VIEW_TYPE_ADS) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, viewGroup, false);
                return new StationAdViewHolder(view);
            }

            // for List View Type
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_stations_search_row_layout, viewGroup, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = recyclerView.getChildAdapterPosition(v);
                    onItemClickListener(itemPosition);
                }
            });
            return new StationAdapterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            try {
                // Ad row: the shared view is attached only to an empty container. A view can have
                // only one parent, so it is first removed from any row it was in, leaving that
                // row's container empty.
                if (getItemViewType(position) == VIEW_TYPE_ADS) {

                    // Get Item
                    StationAdViewHolder viewHolder = (StationAdViewHolder) holder;

                    /* Check if the Ad is null or not */
                    if (viewHolder != null && adView_1 != null && viewHolder.adContainer.getChildCount() == 0) {
                        // Remove View
                        viewHolder.adContainer.removeAllViews();
                        // Method 1 to remove
                        try {
                            if (adView_1.getParent() != null) {
                                ((ViewGroup) adView_1.getParent()).removeView(adView_1);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Add View to the container
                        if (adView_1 != null) {
                            // Add Ad Container
                            viewHolder.adContainer.addView(adView_1);
                            Logger.show("Station > ChildAdded");
                        }
                    }

                } else if (mStationDataList.get(position) instanceof StationModel) {
                    // This row is bound only when the item at this position is a StationModel, so
                    // mStationDataList must match the adapter's positions.
                    StationModel model = (StationModel) mStationDataList.get(position);
                    StationAdapterViewHolder viewHolder = (StationAdapterViewHolder) holder;
                    // Add Data for the views
                    if (model != null) {
                        // Set Station Name
                        viewHolder.stationName.setText(model.getStationName());

                        // Station Details
                        viewHolder.stationDetails.setText(getStationDetailsText(model));

                        // Station Bit rate
                        try {
                            // Check bit rate
                            if (!TextUtils.isEmpty(model.getStationBitrate()) && (Integer.parseInt(model.getStationBitrate()) != 0)) {
                                viewHolder.stationBitrate.setText(model.getStationBitrate() + "kbps");
                            } else {
                                viewHolder.stationBitrate.setText("");
                            }
                        } catch (Exception ex) {
                            viewHolder.stationBitrate.setText("");
                        }

                        // Main Menu
                        viewHolder.stationMore.setTag(model);

                        // Station Image
                        if (TextUtils.isEmpty(model.getImageUrl())) {
                            String firstChar;
                            // Check Condition for empty image
                            if (!TextUtils.isEmpty(model.getStationName())) {
                                // Get First Character from the name
                                firstChar = String.valueOf(model.getStationName().trim().charAt(0)).toUpperCase();
                            } else {
                                firstChar = "#";
                            }

                            viewHolder.stationImg_iv.setImageDrawable(
                                    getImageDrawable(firstChar, getColorCode(model.getStationId() + model.getStationName())));
                        } else {
                            // Load Image
                            String imageUrl = model.getImageUrl().replace("/300/300_", "/100/100_");
                            ImageHelper.getInstance().displayImage(imageUrl, R.drawable.ic_station_default, viewHolder.stationImg_iv);
                        }

                        // Station City, Country
                        viewHolder.stationLocDetails.setText(getStationLocationDetailsText(model));
                        // Add Menu Listener
                        viewHolder.stationMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPopup(v);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the displayed list, which search can shrink below mStationTempList.
            return mStationDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // While searching, every row is a station row, so the ad container is not used during
            // a search.
            if (mIsSearching) {
                return VIEW_TYPE_LIST_ITEM;
            }
            if (mStationDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            }
            return VIEW_TYPE_LIST_ITEM;
        }

        /* String helpers for station view */
        private String getStationDetailsText(StationModel model) {
            // Joins callsign, frequency and genre, skipping empty ones. The LinkedHashSet keeps
            // that order and drops repeats, and its brackets are cut from toString: KXYZ, 101.1
            // and Jazz give "KXYZ, 101.1, Jazz", and no fields give "".
            Set<String> set = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(model.getStationCallsign())) {
                set.add(model.getStationCallsign());
            }
            if (!TextUtils.isEmpty(model.getStationFrequency())) {
                set.add(model.getStationFrequency());
            }
            if (!TextUtils.isEmpty(model.getStationGenre())) {
                set.add(model.getStationGenre());
            }
            if (set.isEmpty()) {
                return "";
            } else {
                String value = set.toString();
                value = value.substring(1, value.length() - 1);
                return value;
            }
        }

        private TextDrawable getImageDrawable(String text, int color) {
            // Rounded-rectangle letter tile with a corner radius of 4.
            return TextDrawable.builder().buildRoundRect(text, color, 4);
        }

        private int getColorCode(String text) {
            // Tile color derived from the text; empty text falls back to R.color.colorPrimary.
            if (!TextUtils.isEmpty(text)) {
                return colorGenerator.getColor(text);
            } else
                return R.color.colorPrimary;
        }

        private String getStationLocationDetailsText(StationModel model) {
            // Same join as getStationDetailsText, over language, city and state; a city equal to
            // the state appears once.
            Set<String> set = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(model.getStationLanguage())) {
                set.add(model.getStationLanguage());
            }
            if (!TextUtils.isEmpty(model.getStationCity())) {
                set.add(model.getStationCity());
            }
            if (!TextUtils.isEmpty(model.getStationState())) {
                set.add(model.getStationState());
            }
            if (set.isEmpty()) {
                return "";
            } else {
                String value = set.toString();
                value = value.substring(1, value.length() - 1);
                return value;
            }
        }

        private void showPopup(View v) {
            // Overflow menu for one station row, reading its model from the view tag set in
            // onBindViewHolder. A report opens feedback with position 2 plus the station id and
            // name; a comment hands the model to ApiDataHelper before opening the comment screen.
            // Any failure in a choice is ignored.
            final StationModel model = (StationModel) v.getTag();
            if (model == null) {
                return;
            }

            PopupMenu popup = new PopupMenu(getActivity(), v);
            // Inflate Popup
            popup.inflate(R.menu.stations_drop_down_menu);
            // Add Listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.id_station_menu_add_favorite:
                                // Add to the favorites
                                AppApplication.getInstance().addToFavorite(model);
                                break;

                            case R.id.id_station_menu_share:
                                try {
                                    AppApplication.getInstance().shareStation(model);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case R.id.id_station_report_not_working:
                                Intent reportIntent = new Intent(getActivity(), FeedbackActivity.class);
                                reportIntent.putExtra("feedback_selected_position", 2);
                                reportIntent.putExtra("feedback_station_id", model.getStationId());
                                reportIntent.putExtra("feedback_station_name", model.getStationName());
                                startActivity(reportIntent);
                                break;

                            case R.id.id_station_menu_comment:
                                ApiDataHelper.getInstance().setChatStationModel(model);
                                startActivity(new Intent(getActivity(), UserCommentActivity.class));
                                break;

                            default:
                                // Just Ignore The Menu
                                break;
                        }
                    } catch (Exception ex) {
                        // Just Ignore
                    }
                    // Returning false reports the click as not consumed; the choice has already
                    // been acted on.
                    return false;
                }
            });
            // Show Popup
            popup.show();
        }

        public void searchFor(String constraint) {
            // Filters mStationTempList by the text, then animates mStationDataList into that
            // result.
            final List<Object> filteredModelList = getFilteredList(constraint);
            animateTo(filteredModelList);
        }

        private List<Object> getFilteredList(String constraint) {
            // Case-insensitive substring match on name, location text and details text, walking
            // mStationTempList in its current order. Empty or whitespace-only text returns every
            // item, ad placeholder included; a non-empty pattern returns stations only. For
            // example, "jazz" keeps a station whose genre is Jazz.
            List<Object> filteredModelList = new ArrayList<>();
            // Check for a blank character
            if (!TextUtils.isEmpty(constraint)) {
                final String filterPattern = constraint.trim().toLowerCase();

                // Filter base on the constraint
                if (filterPattern.length() == 0) {
                    filteredModelList.addAll(mStationTempList);
                } else {
                    for (int j = 0; j < mStationTempList.size(); j++) {
                        // Check for stations model
                        if (mStationTempList.get(j) instanceof StationModel) {
                            final StationModel model = (StationModel) mStationTempList.get(j);

                            // Station Name
                            String stationName = model.getStationName();
                            if (TextUtils.isEmpty(stationName)) {
                                stationName = "";
                            }

                            String stationLocDetails = getStationLocationDetailsText(model);
                            String stationDetails = getStationDetailsText(model);

                            if (stationName.toLowerCase().contains(filterPattern.trim().toLowerCase())
                                    || stationLocDetails.toLowerCase().contains(filterPattern.trim().toLowerCase())
                                    || stationDetails.toLowerCase().contains(filterPattern.trim().toLowerCase())) {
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

        public void animateTo(List<Object> models) {
            // Order matters: removals leave only the items that stay, additions insert missing
            // items at their index in models, and moves then reorder the rest to their target
            // positions, each step with its own notifications.
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks from the end so that removing index i does not shift the indexes still to be
            // checked.
            for (int i = mStationDataList.size() - 1; i >= 0; i--) {
                final Object model = mStationDataList.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Inserts each missing item at its index in models; contains compares with equals.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Object model = newModels.get(i);
                if (!mStationDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Walks models from the end and moves each item found at another index to its target
            // index.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newModels.get(toPosition);
                final int fromPosition = mStationDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        public Object removeItem(int position) {
            // Each mutation changes mStationDataList and sends the matching notification right
            // after, keeping the RecyclerView in step with the list.
            final Object model = mStationDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model) {
            mStationDataList.add(position, model);
            notifyItemInserted(position);
        }

        public void moveItem(int fromPosition, int toPosition) {
            final Object model = mStationDataList.remove(fromPosition);
            mStationDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Caches a station row's views so binding does not look them up again.
     */
    private static class StationAdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView stationName;
        private TextView stationDetails;
        private TextView stationBitrate;
        private TextView stationLocDetails;
        private ImageView stationImg_iv;
        private ImageButton stationMore;

        public StationAdapterViewHolder(View itemView) {
            super(itemView);
            stationName = (TextView) itemView.findViewById(R.id.id_custom_layout_station_name);
            stationDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_genre);
            stationBitrate = (TextView) itemView.findViewById(R.id.id_custom_layout_bitrate_tv);
            stationLocDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = (ImageView) itemView.findViewById(R.id.id_custom_layout_station_image_iv);
            stationMore = (ImageButton) itemView.findViewById(R.id.id_custom_layout_station_more_opt);
            // The overflow button gets a fixed tint color.
            stationMore.setColorFilter(Color.parseColor("#656565"));
        }
    }

    /**
     * Holds the FrameLayout that the shared native ad view is added to.
     */
    private static class StationAdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout adContainer;

        public StationAdViewHolder(View itemView) {
            super(itemView);
            adContainer = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }
}
