/*
 * Shows the stations of one language in a searchable, sortable list with a native ad row, and
 * plays a station when its row is tapped. Two lists drive the screen: mTempList holds every loaded
 * entry and is the source for filtering, while mDataList is what StationAdapter displays and is
 * reshaped in place by search and sort. Both start from ApiDataHelper's language station list,
 * with an ad placeholder at the front when native ads apply. When that list holds 100 or more
 * entries, GetLanguageStationTask appends more, and the sort item can appear once the task
 * finishes. A single native ad view is built in onStart, requested when the page is visible after
 * a stop, and moved into whichever ad row is bound.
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
import com.welnera.radioworld.activities.LanguageStationActivity;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SettingsActivity;
import com.welnera.radioworld.activities.SleepTimerActivity;
import com.welnera.radioworld.activities.SuggestUpdateActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.activities.ViewAlarmActivity;
import com.welnera.radioworld.asynctask.GetLanguageStationTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnLanguageStationListCallback;
import com.welnera.radioworld.models.AlarmModel;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.models.language.LanguageModel;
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
 * The fragment is the text watcher, touch listener and focus listener of the search field, so the
 * callbacks below all share isCloseButtonActivated and mIsSearching with the adapter.
 */
public class LanguageStationFragment extends Fragment implements TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {

    public static final String TAG = "LocationStationFragment";
    /**
     * Request code passed to the speech recognizer in onTouch and matched again in
     * onActivityResult; results carrying any other request code are ignored there.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    /**
     * Padding in pixels between the search text and its left and right icons; it is reapplied
     * every time the icons are swapped, because setCompoundDrawablesWithIntrinsicBounds is called
     * again each time.
     */
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;

    private StationAdapter mAdapter;
    /**
     * Rows currently shown by the adapter; search removes, inserts and moves entries in this list
     * in place, so while a filter is active its contents differ from mTempList.
     */
    private List<Object> mDataList;
    /**
     * Full set of loaded entries that getFilteredList filters from; the sort dialog sorts it
     * together with mDataList, so clearing a search brings rows back in the chosen order.
     */
    private List<Object> mTempList;

    private Toolbar mToolbar;
    private EditText searchEditT;

    /**
     * Index of the sort option chosen last, preselected when the sort dialog opens; 0 is the
     * original order taken from ApiDataHelper.
     */
    private int currentSortType = 0;

    /**
     * True while the right icon of the search field is the close icon; onTouch uses it to choose
     * between clearing the text and starting voice input.
     */
    private boolean isCloseButtonActivated = false;

    /**
     * Set only when the initial list had 100 or more entries; onPrepareOptionsMenu and onDestroy
     * check it for null.
     */
    private GetLanguageStationTask stationTask;

    /**
     * Created on the first alarm menu tap, then opened and closed around each single read of the
     * stored alarm.
     */
    private DataSource dataSource;
    private AdLoader adLoader;
    /**
     * Built together with adLoader in initAdView and released in onDetach; this one view instance
     * is moved into whichever ad row the adapter binds.
     */
    private UnifiedNativeAdView adView;
    private RecyclerView recyclerView;

    /**
     * Gate for native ad requests: true at first and after every onStop, set false once an ad
     * loads, so a loaded ad is not replaced until the next start. A failed load leaves it true,
     * allowing another request on the next start or visibility change.
     */
    private boolean isAfterOnStop = true;

    /**
     * True while the query is non-empty; it makes getItemViewType report every row as a station
     * row.
     */
    private boolean mIsSearching = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while building the lists or the adapter lands in the catch below, which
        // opens the player screen and closes this activity instead of showing the list.
        try {
            // The retained instance keeps both lists, the adapter and the running task across
            // configuration changes, so onCreate builds them only once.
            setRetainInstance(true);
            setHasOptionsMenu(true);

            // Each list gets its own copy of the shared entries, so adding, removing or sorting
            // one list does not change the other or the shared source.
            mDataList = new ArrayList<>();
            mDataList.addAll(ApiDataHelper.getInstance().getLanguageStationList());

            mTempList = new ArrayList<>();
            mTempList.addAll(ApiDataHelper.getInstance().getLanguageStationList());

            // Must run after both lists exist, since it inserts the placeholder at index 0 of
            // each.
            addNativeAdModel();

            mAdapter = new StationAdapter();

            // Starts the extra download only when the first batch reached 100 entries; see
            // getCompleteStationList.
            getCompleteStationList();
        } catch (Exception e) {
            Intent intent = new Intent(getActivity(), PlayerActivityDrawer.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only found here; they are wired in onActivityCreated, once the host activity
        // can set up the toolbar.
        View v = inflater.inflate(R.layout.fragment_language_stations, container, false);
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) v.findViewById(R.id.language_stations_recycler_view);
        searchEditT = (EditText) v.findViewById(R.id.language_stations_edit_text);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the fragment is not added, nothing is wired and an analytics event is sent instead.
        if (isAdded()) {
            ((LanguageStationActivity) getActivity()).setupToolbar(mToolbar);
            if (mTempList != null) {
                // Lists under 100 entries get a visible search field right away; larger lists wait
                // for the task callbacks, which call expandView on it once the extra stations
                // arrive or the task is cancelled.
                if (mTempList.size() < 100) {
                    searchEditT.setVisibility(View.VISIBLE);
                }
            } else {
                AnalyticsHelper.getInstance().sendIsFinishingEvent("LANGUAGE_TEMP_NULL");
            }
            searchEditT.addTextChangedListener(this);
            searchEditT.setOnTouchListener(this);
            searchEditT.setOnFocusChangeListener(this);
            // Starting icons are the magnifier on the left and the microphone on the right, the
            // state for an empty query in which a tap on the right icon starts voice input.
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);

            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(mAdapter);

            // The interstitial is prepared only when the application reports an ad as available;
            // an exception while loading it is dropped so the list still appears.
            if (AppApplication.getInstance().isAdAvailable()) {
                try {
                    loadAd();
                } catch (Exception e) {

                }
            }
        } else {
            AnalyticsHelper.getInstance().sendIsFinishingEvent("Language");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from another screen can request a fresh native ad if
        // the gate is open.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reopens the ad gate so the next start or visibility change may request a new native ad.
        isAfterOnStop = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releasing the view and clearing both references means the next attach builds a new view
        // and loader bound to the new activity in initAdView.
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {

        }
        adView = null;
        adLoader = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                // A change to visible requests an ad under the same conditions as initAdView:
                // added, gate open, loader built and idle. Consent type 1 adds the
                // non-personalised extras bundle to the request.
                if (isAdded() && isAfterOnStop && adLoader != null && !adLoader.isLoading()) {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    }
                    adLoader.loadAd(adRequestBuilder.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsHelper.getInstance().sendUserVisibleHintFailEvent(isAdded(), "Language");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the extra download when the fragment is destroyed; the callbacks themselves also
        // check isAdded before touching the lists.
        if (stationTask != null) {
            stationTask.cancel();
        }
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_fragment_menu, menu);
        menu.findItem(R.id.action_search);
        MenuItem menuItem = menu.findItem(R.id.action_sort);
        // Sort starts hidden; onPrepareOptionsMenu reveals it once the list is complete.
        menuItem.setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Sort becomes visible when the download has finished, or when no download was started and
        // the list has fewer than 100 entries. supportInvalidateOptionsMenu in the task callbacks
        // makes this run again.
        if (stationTask != null) {
            if (stationTask.isFinished()) {
                menu.findItem(R.id.action_sort).setVisible(true);
            }
        } else {
            if (mTempList != null && mTempList.size() < 100) {
                menu.findItem(R.id.action_sort).setVisible(true);
            }
        }
        try {
            // The alarm item is hidden when the last played station has type 152 and shown for any
            // other type; if reading the last played model fails, the item keeps its inflated
            // visibility.
            if (AppApplication.getInstance().getLastPlayedModel().getStationType() == 152) {
                menu.findItem(R.id.action_alarm).setVisible(false);
            } else {
                menu.findItem(R.id.action_alarm).setVisible(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        switch (itemID) {
            case R.id.action_search:
                // Opens the app-wide search screen with the current language name under the
                // "key_genre_name" extra; if that name can't be read, the screen still opens
                // without it.
                Intent intent = new Intent(getActivity(), ActivityAppSearch.class);
                try {
                    intent.putExtra("key_genre_name", ((LanguageStationActivity) getActivity()).getLanguageModel().getLanguageName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
                break;
            case R.id.action_exit:
                try {
                    // Exit stops playback and finishes every activity in the task, but only when
                    // the media controller is connected; otherwise the tap has no effect.
                    if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
                        ActivityCompat.finishAffinity(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_share_app:
                try {
                    AppApplication.getInstance().shareApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_write_feedback:
                try {
                    // Shows the feedback choices; the chosen index is handed to openFeedbackForm
                    // and passed on to the feedback screen unchanged.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(R.array.feedback_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openFeedbackForm(which);
                        }
                    }).show();
                } catch (Exception e) {

                }
                break;
            case R.id.action_sort:
                showSortDialog();
                break;
            case R.id.action_sleep:
                startActivity(new Intent(getActivity(), SleepTimerActivity.class));
                break;
            case R.id.action_settings:
                // Opens the settings screen straight on SettingsFragment with the header list
                // suppressed.
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                settingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.SettingsFragment.class.getName());
                settingsIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(settingsIntent);
                break;
            case R.id.action_user_suggest_station:
                startActivity(new Intent(getActivity(), SuggestUpdateActivity.class));
                break;
            case R.id.action_broadcaster_add_station:
                try {
                    // Opens the broadcaster page in a browser; if no activity can handle the link,
                    // the exception is dropped and the tap does nothing.
                    Intent intent2 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://radio-portal.example/broadcaster-login"));
                    startActivity(intent2);
                } catch (Exception e) {
                }
                break;
            case R.id.action_alarm:
                Logger.show("Alarm Clicked");
                // Reads the single stored alarm: when none exists the alarm editor opens directly,
                // otherwise openAlarmDialog lets the user view it or set a new one.
                if (dataSource == null)
                    dataSource = new DataSource(getActivity().getApplicationContext());
                dataSource.open();
                AlarmModel alarmModel = dataSource.getAlarm();
                dataSource.close();
                if (alarmModel == null) {
                    Logger.show("Alarm IF BLOCK");
                    Intent intent1 = new Intent(getActivity(), AlarmActivity.class);
                    startActivity(intent1);
                } else {
                    Logger.show("Alarm ELSE BLOCK");
                    openAlarmDialog(alarmModel);
                }
                break;
        }
        // Every item, handled or not, falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }


    // Edit text listeners

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mAdapter != null) {
            // Each edit sets mIsSearching before filtering so getItemViewType sees the new mode
            // during the animated changes. For example, typing "r" shows the close icon and
            // filters; deleting back to "" restores the microphone, the full list and the ad row.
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
            // Filtering runs on every change, including the clear from the close icon and text set
            // from voice input.
            mAdapter.searchFor(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only a finger lifted over the right icon counts: the raw X must be at least the field's
        // right edge minus the width of the right drawable. Returning false leaves the usual
        // cursor and focus handling to the EditText.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[2].getBounds().width())) {
                // Clearing the text fires onTextChanged, which restores the full list and the
                // microphone icon.
                if (isCloseButtonActivated) {
                    searchEditT.setText("");
                    searchEditT.clearFocus();
                } else {
                    try {
                        // Free-form speech recognition; a device without a recognizer throws
                        // ActivityNotFoundException, which shows a short error toast and is
                        // logged.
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

    @Override
    public void onFocusChange(View view, boolean b) {
        if (view.getId() == R.id.language_stations_edit_text) {
            try {
                // An empty field that gains focus keeps the microphone; any non-empty text,
                // focused or not, shows the close icon; an empty field losing focus also shows the
                // microphone. Text of only spaces counts as empty here, though onTextChanged
                // treats it as a query.
                if (b && searchEditT.getText().toString().trim().length() == 0) {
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
        // Only a successful recognition is handled. Its first result becomes the field text, which
        // runs onTextChanged and filters the list, and the cursor is moved to the end.
        if (requestCode == SPEECH_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String spokenText = results.get(0);
                    if (!TextUtils.isEmpty(spokenText) && searchEditT != null) {
                        AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("STATION", spokenText);
                        searchEditT.setText(spokenText);
                        searchEditT.setSelection(spokenText.length());
                    }
                    break;
            }
        }
    }


    private void initAdView() {
        try {
            // Ad-free users get no view or loader at all, so adView stays null and the ad row
            // binds empty.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (isAdded() && AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                // Built once per attached activity; later starts reuse the same view and loader
                // and only issue new requests.
                if (adView == null) {
                    adView = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);

                    // A loaded ad fills the shared adView and closes the gate; a failed load fills
                    // the same view with a fallback promotion and reports the error code to
                    // analytics.
                    adLoader = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_main_screen))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    try {
                                        isAfterOnStop = false;
                                        addValuesAppInstallAdView(unifiedNativeAd, adView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int i) {
                                    super.onAdFailedToLoad(i);
                                    try {
                                        addValuesAppFailedAdView(adView);
                                        AnalyticsHelper.getInstance().sendNativeAdFailedEvent("LanguageStations", String.valueOf(i));
                                    } catch (Exception e) {

                                    }
                                }
                            })
                            .build();
                }
                // The request goes out only when the gate is open, the page is visible and no load
                // is running; consent type 1 adds the non-personalised extras bundle.
                if (isAfterOnStop && getUserVisibleHint() && adLoader != null && !adLoader.isLoading()) {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    }
                    adLoader.loadAd(adRequestBuilder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the layout's views as the headline, body, call-to-action and icon of the native ad
     * view before setNativeAd, so the ad library can treat them as the ad's parts. Without an icon
     * the image is cleared and given a grey background.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView bigPicture = (ImageView) adView.findViewById(R.id.appinstall_app_icon);

            TextView adHeading = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView headlineView = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView bodyView = (TextView) adView.findViewById(R.id.appinstall_body);
            Button callToActionView = (Button) adView.findViewById(R.id.appinstall_install_button);

            adView.setHeadlineView(headlineView);
            adView.setBodyView(bodyView);
            adView.setCallToActionView(callToActionView);
            adView.setIconView(bigPicture);

            adHeading.setTextColor(Color.WHITE);
            headlineView.setText(unifiedNativeAd.getHeadline());
            bodyView.setText(unifiedNativeAd.getBody());
            callToActionView.setText(unifiedNativeAd.getCallToAction());

            headlineView.setBackgroundColor(Color.TRANSPARENT);
            bodyView.setBackgroundColor(Color.TRANSPARENT);

            NativeAd.Image icon = unifiedNativeAd.getIcon();

            if (icon == null) {
                bigPicture.setBackgroundColor(Color.GRAY);
                bigPicture.setImageDrawable(null);
            } else {
                bigPicture.setImageDrawable(icon.getDrawable());
                bigPicture.setBackgroundColor(Color.TRANSPARENT);
            }

            // Called last, after every part is registered and filled with the ad's text and icon.
            adView.setNativeAd(unifiedNativeAd);
        }
    }

    /**
     * Fills the ad view with text from string resources and a bundled icon; the root and all four
     * parts open the store link from resources in a new task, and a failed launch is ignored.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView bigPicture = (ImageView) adView.findViewById(R.id.appinstall_app_icon);

            TextView adHeading = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView headlineView = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView bodyView = (TextView) adView.findViewById(R.id.appinstall_body);
            Button callToActionView = (Button) adView.findViewById(R.id.appinstall_install_button);

            adHeading.setTextColor(Color.WHITE);
            headlineView.setText(getString(R.string.ad_heading));
            bodyView.setText(getString(R.string.ad_body));
            callToActionView.setText(getString(R.string.ad_call_to_action));
            bigPicture.setImageResource(R.drawable.ic_podcast_app);
            headlineView.setBackgroundColor(Color.TRANSPARENT);
            bodyView.setBackgroundColor(Color.TRANSPARENT);
            bigPicture.setBackgroundColor(Color.TRANSPARENT);


            // Each of the five click targets gets its own copy of the same listener.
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
            bigPicture.setOnClickListener(new View.OnClickListener() {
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


    private void getCompleteStationList() {
        if (isAdded()) {
            // Only lists of 100 or more start the task. It receives the host activity's language
            // model, and the trailing true flag is passed as is.
            if (mTempList != null && mTempList.size() >= 100) {
                stationTask = new GetLanguageStationTask(new OnLanguageStationListCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(List<StationModel> stationList, LanguageModel languageModel) {
                        // New stations go to the end of both lists and into the shared list, so a
                        // later reset to original order keeps them. The insert notice starts at
                        // the old mDataList size: with 101 rows shown and 50 arriving, rows 101 to
                        // 150 are inserted.
                        if (isAdded()) {
                            if (stationList != null && stationList.size() > 0) {
                                mTempList.addAll(stationList);
                                int startCount = mDataList.size();
                                mDataList.addAll(stationList);
                                ApiDataHelper.getInstance().mergeLanguageStationList(stationList);
                                mAdapter.notifyItemRangeInserted(startCount, stationList.size());
                            }
                            // Rebuilding the menu lets onPrepareOptionsMenu see the finished task
                            // and show sort; the search field is expanded whether or not stations
                            // arrived.
                            if (!getActivity().isFinishing())
                                getActivity().supportInvalidateOptionsMenu();
                            AppApplication.expandView(searchEditT);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation leaves both lists as they are, refreshes the menu and
                        // reveals the search field.
                        if (isAdded()) {
                            if (!getActivity().isFinishing())
                                getActivity().supportInvalidateOptionsMenu();
                            AppApplication.expandView(searchEditT);
                        }
                    }
                }, ((LanguageStationActivity) getActivity()).getLanguageModel(), true);
            }
        }
    }


    private void loadAd() {
        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
            return;
        }
        // An interstitial is loaded only for ad type 1 when the back-from-station tag starts with
        // "INA"; a tag that can't be read keeps the default "NA", which fails the check. Closing
        // the ad clears the application's ad-available flag checked in onActivityCreated.
        if (AppApplication.getInstance().getConfigModel().getAdModel().getAdType() == 1) {
            String showAd = "NA";
            try {
                showAd = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            } catch (Exception e) {

            }
            if (!TextUtils.isEmpty(showAd) && showAd.startsWith("INA")) {
                InterstitialAd interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));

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
                });
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                }
                interstitialAd.loadAd(adRequestBuilder.build());
            }
        }
    }


    /**
     * Hides the keyboard first, then plays only when the position is valid, within bounds and
     * holds a StationModel; the ad row or a stale position does nothing.
     */
    private void onItemClickListener(int position) {
        try {
            if (isAdded()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditT.getWindowToken(), 0);
            }
        } catch (Exception e) {

        }
        if (position != RecyclerView.NO_POSITION) {
            if (mDataList.size() > position) {
                if (mDataList.get(position) instanceof StationModel) {
                    StationModel currentModel = (StationModel) mDataList.get(position);
                    if (currentModel != null) {
                        onItemClickListener(currentModel);
                    }
                }
            }
        }
    }

    /**
     * Sets the station as the current model before sending play, so playback starts on it; nothing
     * happens when the media controller isn't connected.
     */
    private void onItemClickListener(StationModel model) {
        try {
            if (isAdded() && model != null) {
                if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                    AppApplication.getInstance().setCurrentModel(model);
                    MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                    AnalyticsHelper.getInstance().sendPlayLocationEvent("Language");
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * The index of the chosen feedback option is passed as the screen's preselected position.
     */
    private void openFeedbackForm(int position) {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra("feedback_selected_position", position);
        startActivity(intent);
    }

    /**
     * Option 0 opens the alarm viewer with the stored alarm as an extra; option 1 opens the editor
     * to set a new alarm.
     */
    private void openAlarmDialog(final AlarmModel model) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    switch (position) {
                        case 0:
                            Intent intent = new Intent(getActivity(), ViewAlarmActivity.class);
                            intent.putExtra("key_previous_alarm", model);
                            startActivity(intent);
                            break;
                        case 1:
                            Intent intent1 = new Intent(getActivity(), AlarmActivity.class);
                            startActivity(intent1);
                            break;
                    }
                }
            }).create().show();
        } catch (Exception e) {
        }
    }

    /**
     * Every choice reorders both lists, so a later search and its clearing keep the same order.
     * Sorting in place sends no change notices, so setAdapter is called again to rebind all rows.
     */
    public void showSortDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sort_station_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_genre_stations, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Reloads the original order from the shared list, re-adds the
                                    // ad placeholder, and reruns an active query, since the reset
                                    // brought every entry back into mDataList.
                                    resetListData();
                                    addNativeAdModel();
                                    if (mIsSearching) {
                                        mAdapter.searchFor(searchEditT.getText().toString());
                                    }
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 1:
                                    // The comparators place the ad placeholder before all
                                    // stations, so it stays at the top.
                                    Collections.sort(mDataList, aToZSort);
                                    Collections.sort(mTempList, aToZSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 2:
                                    Collections.sort(mDataList, zToASort);
                                    Collections.sort(mTempList, zToASort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 3:
                                    Collections.sort(mDataList, countrySort);
                                    Collections.sort(mTempList, countrySort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 4:
                                    Collections.sort(mDataList, bitrateHighToLowSort);
                                    Collections.sort(mTempList, bitrateHighToLowSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 5:
                                    Collections.sort(mDataList, bitrateLowToHighSort);
                                    Collections.sort(mTempList, bitrateLowToHighSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                            }
                            // Remembered so the dialog opens with this option checked next time.
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {

        }
    }

    /**
     * Both lists are rebuilt from the shared list, which also holds stations merged by the
     * download; the ad placeholder is not added here, so the caller adds it.
     */
    private void resetListData() {
        try {
            mTempList.clear();
            mTempList.addAll(ApiDataHelper.getInstance().getLanguageStationList());
            mDataList.clear();
            mDataList.addAll(ApiDataHelper.getInstance().getLanguageStationList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a NativeAdTempModel at index 0 of both lists when the main banner is enabled and the
     * user isn't ad-free; failures are logged and the lists stay without a placeholder.
     */
    private void addNativeAdModel() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mTempList.add(0, new NativeAdTempModel());
                mDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Adapter over mDataList with two row types, the ad row that hosts the shared adView and
     * station rows. Search changes mDataList in place and sends a notice for each change.
     */
    private class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;

        /**
         * Material palette used to color the letter tiles of stations without an image.
         */
        private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public StationAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Station rows get a click listener that reads the adapter position at click time, so
            // rows moved by search or sort still play the right station.
            if (viewType == VIEW_TYPE_ADS) {
                View convertView = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                return new StationAdViewHolder(convertView);
            } else {
                View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_search_row_layout, parent, false);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = recyclerView.getChildAdapterPosition(v);
                        onItemClickListener(position);
                    }
                });
                return new StationAdapterViewHolder(convertView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                // The ad view is added only to an empty container, after leaving its previous
                // parent; when adView is null (ad-free, banner off or after detach) the row stays
                // blank.
                if (getItemViewType(position) == VIEW_TYPE_ADS) {
                    StationAdViewHolder adHolder = (StationAdViewHolder) holder;
                    if (adHolder != null && adView != null) {
                        if (adHolder.adContainer.getChildCount() == 0) {
                            adHolder.adContainer.removeAllViews();
                            try {
                                // Detach the ad view from its previous parent before re-adding it
                                if (adView.getParent() != null) {
                                    ((ViewGroup) adView.getParent()).removeView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (adView != null) {
                                adHolder.adContainer.addView(adView);
                                Logger.show("Station > ChildAdded");
                            }
                        }
                    }
                } else {
                    // An entry that isn't a StationModel, such as the ad placeholder while
                    // mIsSearching is true, leaves the station row unbound.
                    if (mDataList.get(position) instanceof StationModel) {
                        StationModel model = (StationModel) mDataList.get(position);
                        StationAdapterViewHolder mHolder = (StationAdapterViewHolder) holder;
                        if (model != null && model != null) {
                            mHolder.stationName.setText(model.getStationName());
                            mHolder.stationDetails.setText(getStationDetailsText(model));
                            try {
                                // Bitrate "128" shows as "128kbps"; empty, zero or non-numeric
                                // values show nothing.
                                if (!TextUtils.isEmpty(model.getStationBitrate()) && Integer.parseInt(model.getStationBitrate()) != 0) {
                                    mHolder.stationBitrate.setText(model.getStationBitrate() + "kbps");
                                } else {
                                    mHolder.stationBitrate.setText("");
                                }
                            } catch (Exception e) {
                                mHolder.stationBitrate.setText("");
                            }
                            // The tag lets showPopup recover the station for this row's menu.
                            mHolder.stationMore.setTag(model);
                            if (TextUtils.isEmpty(model.getImageUrl())) {
                                // Creating image of first letter of the station
                                String imageText = "#";
                                // Tile letter is the first character of the trimmed name in upper
                                // case, "#" when the name is empty; the color comes from id plus
                                // name, so one station keeps one color.
                                if (!TextUtils.isEmpty(model.getStationName())) {
                                    imageText = String.valueOf(model.getStationName().trim().charAt(0)).toUpperCase();
                                }
                                mHolder.stationImg_iv.setImageDrawable(getImageDrawable(imageText, getColorCode(model.getStationId() + model.getStationName())));
                            } else {
                                // Image URLs containing "/300/300_" are rewritten to "/100/100_"
                                // before loading, with a default drawable while loading or on
                                // failure.
                                String smallImage = model.getImageUrl().replace("/300/300_", "/100/100_");
                                ImageHelper.getInstance().displayImage(smallImage, R.drawable.ic_station_default, mHolder.stationImg_iv);
                            }
                            mHolder.stationLocationDetails.setText(getStationLocationDetailsText(model));
                            mHolder.stationMore.setOnClickListener(new View.OnClickListener() {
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
            return mDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // While searching every row is a station row, so no row is given to the ad view.
            if (mIsSearching) {
                return VIEW_TYPE_LIST_ITEM;
            } else {
                if (mDataList.get(position) instanceof NativeAdTempModel)
                    return VIEW_TYPE_ADS;
                else
                    return VIEW_TYPE_LIST_ITEM;
            }
        }

        /**
         * Joins callsign, frequency and genre with ", ", skipping empty parts and repeats:
         * LinkedHashSet keeps first-seen order and its "[a, b]" text loses the brackets. Example
         * "KXYZ", "101.1", "Jazz" gives "KXYZ, 101.1, Jazz"; none set gives "".
         */
        private String getStationDetailsText(StationModel model) {
            Set<String> infoList = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(model.getStationCallsign()))
                infoList.add(model.getStationCallsign());
            if (!TextUtils.isEmpty(model.getStationFrequency()))
                infoList.add(model.getStationFrequency());
            if (!TextUtils.isEmpty(model.getStationGenre()))
                infoList.add(model.getStationGenre());
            if (infoList.isEmpty()) {
                return "";
            } else {
                String tempText = infoList.toString();
                return tempText.substring(1, tempText.length() - 1);
            }
        }

        private TextDrawable getImageDrawable(String imageText, int color) {
            // Rounded square with corner radius 4 holding the tile letter.
            return TextDrawable.builder().buildRoundRect(imageText, color, 4);
        }

        /**
         * The generator maps equal strings to equal colors, so a tile keeps its color across
         * rebinds.
         */
        private int getColorCode(String string) {
            if (!TextUtils.isEmpty(string))
                return colorGenerator.getColor(string);
            else
                return R.color.colorPrimary;
        }

        /**
         * Same scheme for language, city and state; "Spanish", "Madrid", "Madrid" gives "Spanish,
         * Madrid".
         */
        private String getStationLocationDetailsText(StationModel model) {
            Set<String> infoList = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(model.getStationLanguage()))
                infoList.add(model.getStationLanguage());
            if (!TextUtils.isEmpty(model.getStationCity()))
                infoList.add(model.getStationCity());
            if (!TextUtils.isEmpty(model.getStationState()))
                infoList.add(model.getStationState());

            if (infoList.isEmpty()) {
                return "";
            } else {
                String tempText = infoList.toString();
                return tempText.substring(1, tempText.length() - 1);
            }
        }

        private void showPopup(View v) {
            // The station was stored as the button tag in onBindViewHolder; without one no menu
            // opens.
            final StationModel model = (StationModel) v.getTag();
            if (model == null) {
                return;
            }
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.inflate(R.menu.stations_drop_down_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Every choice returns false and exceptions are dropped. Report not working
                    // opens feedback preselected at position 2 with the station id and name.
                    try {
                        Intent intent = null;
                        switch (item.getItemId()) {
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
                            case R.id.id_station_menu_comment:
                                // The comment screen reads its station from ApiDataHelper, so it
                                // is set before the screen starts.
                                ApiDataHelper.getInstance().setChatStationModel(model);
                                intent = new Intent(getActivity(), UserCommentActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.id_station_report_not_working:
                                intent = new Intent(getActivity(), FeedbackActivity.class);
                                intent.putExtra("feedback_selected_position", 2);
                                intent.putExtra("feedback_station_id", model.getStationId());
                                intent.putExtra("feedback_station_name", model.getStationName());
                                startActivity(intent);
                                break;
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
            popup.show();
        }

        /**
         * Builds the filtered list from mTempList, then changes mDataList step by step toward it.
         */
        public void searchFor(String query) {
            final List<Object> filteredModelList = getFilteredList(query);
            animateTo(filteredModelList);
        }

        /**
         * 1. Creating instance of model list.
         * <p>
         * 2. If the query is empty, adding all models of the temporary list.
         * <p>
         * 3. Otherwise adding the stations whose name, location or details contain the query.
         *
         * @param query searchable string
         * @return filtered model list {@link List}
         */
        private List<Object> getFilteredList(String query) {
            // A query of only spaces becomes empty after trimming and yields all of mTempList,
            // placeholder included. Otherwise only StationModel entries whose name, location text
            // or details text contains the lowercased query are kept; "jazz" matches a station
            // whose genre is "Jazz".
            final List<Object> filteredModelList = new ArrayList<>();
            if (!TextUtils.isEmpty(query)) {
                query = query.trim().toLowerCase();
                if (query.length() == 0) {  // If search query is empty, then add all stations to the filtered list
                    filteredModelList.addAll(mTempList);
                } else {    // If there is some search query, then search for specific model
                    for (int i = 0; i < mTempList.size(); i++) {
                        if (!(mTempList.get(i) instanceof StationModel)) {
                            continue;
                        }
                        final StationModel model = (StationModel) mTempList.get(i);
                        String modelName = model.getStationName();
                        if (TextUtils.isEmpty(modelName))
                            modelName = "";

                        String stationCountry = getStationLocationDetailsText(model);
                        String stationDetails = getStationDetailsText(model);

                        if (modelName.toLowerCase().contains(query.trim().toLowerCase())
                                || stationCountry.toLowerCase().contains(query.trim().toLowerCase())
                                || stationDetails.toLowerCase().contains(query.trim().toLowerCase())
                                ) {
                            filteredModelList.add(model);
                        }
                    }
                }
            } else {
                filteredModelList.addAll(mTempList);
            }
            return filteredModelList;
        }

        public void animateTo(List<Object> models) {
            // Removals run first so the other passes see only entries that stay, then additions,
            // then moves; afterwards mDataList holds the same entries as models in the same order,
            // matched by equals.
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks from the end so removing index i doesn't shift indexes not yet visited.
            for (int i = mDataList.size() - 1; i >= 0; i--) {
                final Object model = mDataList.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Each new entry goes in at its index in the target list; any entry still out of place
            // is fixed by the move pass.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Object model = newModels.get(i);
                if (!mDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Walks target positions from the end and moves each entry found elsewhere into place,
            // sending a move notice for each.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newModels.get(toPosition);
                final int fromPosition = mDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        public Object removeItem(int position) {
            // Each change updates mDataList and sends its own notice so the RecyclerView animates
            // it.
            final Object model = mDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model) {
            mDataList.add(position, model);
            notifyItemInserted(position);
        }

        public void moveItem(int fromPosition, int toPosition) {
            // Removing first and then inserting at toPosition gives the entry that final index in
            // the list as it stands after the removal.
            final Object model = mDataList.remove(fromPosition);
            mDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }
    }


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
            // Tints the more-options button grey.
            stationMore.setColorFilter(Color.parseColor("#656565"));
        }
    }


    private static class StationAdViewHolder extends RecyclerView.ViewHolder  {
        FrameLayout adContainer;

        public StationAdViewHolder(View itemView) {
            super(itemView);
            // Frame that receives the shared ad view in onBindViewHolder.
            adContainer = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }



    /**
     * A null station name sorts as an empty string.
     */
    private static String getSortName(StationModel model) {
        return model.getStationName() == null ? "" : model.getStationName();
    }

    // Generic comparator to get alphabetical sorting of A to Z
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            // Case-insensitive by upper-casing both names. A non-station entry sorts before
            // stations: placeholder against station gives 0 - 1 = -1, two placeholders give 0.
            if (o1 instanceof StationModel && o2 instanceof StationModel) {
                StationModel customModel1 = (StationModel) o1;
                StationModel customModel2 = (StationModel) o2;
                return getSortName(customModel1).toUpperCase().compareTo(getSortName(customModel2).toUpperCase());
            } else {
                return (o1 instanceof StationModel ? 1 : 0) - (o2 instanceof StationModel ? 1 : 0);
            }
        }
    };

    // Generic comparator to get alphabetical sorting of Z to A
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof StationModel && o2 instanceof StationModel) {
                StationModel customModel1 = (StationModel) o1;
                StationModel customModel2 = (StationModel) o2;
                // Arguments are swapped for descending order, but the mixed branch isn't, so the
                // placeholder stays first.
                return getSortName(customModel2).toUpperCase().compareTo(getSortName(customModel1).toUpperCase());
            } else {
                return (o1 instanceof StationModel ? 1 : 0) - (o2 instanceof StationModel ? 1 : 0);
            }
        }
    };

    // Generic comparator to sort stations by country, Z to A
    private static Comparator<Object> countrySort = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            try {
                if (o1 instanceof StationModel && o2 instanceof StationModel) {
                    StationModel customModel1 = (StationModel) o1;
                    StationModel customModel2 = (StationModel) o2;
                    // Country in descending order, Z to A; a null country throws, and the catch
                    // returns 1.
                    return customModel2.getStationCountry().toUpperCase().compareTo(customModel1.getStationCountry().toUpperCase());
                } else {
                    return (o1 instanceof StationModel ? 1 : 0) - (o2 instanceof StationModel ? 1 : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    // Generic comparator to sort station high bitrate to low bitrate
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            try {
                if (o1 instanceof StationModel && o2 instanceof StationModel) {
                    StationModel customModel1 = (StationModel) o1;
                    StationModel customModel2 = (StationModel) o2;
                    // Larger bitrate first: "128" against "64" sees 64 < 128 and returns -1, so
                    // 128 leads. A non-numeric bitrate throws, and the catch returns 1.
                    if (Integer.parseInt(customModel1.getStationBitrate()) == Integer.parseInt(customModel2.getStationBitrate())) {
                        return 0;
                    } else if (Integer.parseInt(customModel2.getStationBitrate()) < Integer.parseInt(customModel1.getStationBitrate())) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else {
                    return (o1 instanceof StationModel ? 1 : 0) - (o2 instanceof StationModel ? 1 : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    // Generic comparator to sort station low bitrate to high bitrate
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            try {
                if (o1 instanceof StationModel && o2 instanceof StationModel) {
                    StationModel customModel1 = (StationModel) o1;
                    StationModel customModel2 = (StationModel) o2;
                    // Ascending bitrate by subtraction: "64" against "128" gives -64, so 64 leads.
                    return Integer.parseInt(customModel1.getStationBitrate()) - Integer.parseInt(customModel2.getStationBitrate());
                } else {
                    return (o1 instanceof StationModel ? 1 : 0) - (o2 instanceof StationModel ? 1 : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };


}
