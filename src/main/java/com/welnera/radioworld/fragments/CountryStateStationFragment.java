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
import com.welnera.radioworld.activities.CountryStateStationsActivity;
import com.welnera.radioworld.activities.FeedbackActivity;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.SettingsActivity;
import com.welnera.radioworld.activities.SleepTimerActivity;
import com.welnera.radioworld.activities.SuggestUpdateActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.activities.ViewAlarmActivity;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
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
 * Serves as its own TextWatcher, touch listener and focus listener for the search field;
 * onActivityCreated registers all three, so these callbacks can rely on searchEditT already being
 * set.
 */
public class CountryStateStationFragment extends Fragment implements TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {
    public static final String TAG = "StationFragment";

    /**
     * Request code sent with the speech-recognition intent; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    /**
     * Gap in pixels between the search text and its compound drawables, applied again every time
     * the drawables are swapped because setting new drawables does not reuse the old padding call.
     */
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;

    /**
     * Rows the adapter shows: StationModels plus the NativeAdTempModel placeholder when ads are
     * on. The adapter mutates it only through removeItem, addItem and moveItem, so each change
     * reaches the RecyclerView through the matching notify call.
     */
    private List<Object> mStationsDataList;
    /**
     * Unfiltered source that getFilteredList reads. It is sorted with the same comparator as the
     * shown list, so a filtered result keeps the chosen order.
     */
    private List<Object> mStationTempList;

    private RecyclerView recyclerView;
    private StationAdapter mAdapter;

    private MenuItem searchMenuItem;

    private DataSource dataSource;
    /**
     * Index of the chosen sort option, 0 being the original API order; it preselects the radio
     * button the next time the sort dialog opens.
     */
    private int currentSortType = 0;

    private Toolbar mToolbar;

    private EditText searchEditT;
    /**
     * Index of the right drawable in getCompoundDrawables(), which returns left, top, right,
     * bottom.
     */
    private final int DRAWABLE_RIGHT = 2;
    /**
     * True while the right drawable is the clear icon; onTouch reads it to choose between clearing
     * the text and starting voice input.
     */
    private boolean isCloseButtonActivated = false;

    /**
     * While true, getItemViewType reports every row as a station row, so the ad row is not
     * inflated as an ad during a search.
     */
    private boolean mIsSearching = false;
    /**
     * Gate for native ad requests in initAdView: it starts true, goes false once an ad loads and
     * goes true again in onStop, so a new request is made on the first start and after each stop,
     * not on every start.
     */
    private boolean isAfterOnStop = true;
    private ProgressDialog reportProgressDialog;

    private InterstitialAd interstitialAd;

    // Native Ads
    private UnifiedNativeAdView adView_1;
    /**
     * Loader paired with adView_1. Its callbacks fill adView_1 on success or failure, so both must
     * be built together, as initAdView does.
     */
    private AdLoader adLoader_1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both lists get the same station order from one source. Any exception while building them
        // makes the activity go back, but only while the fragment is attached.
        try {
            // The retained instance keeps both lists and the adapter across configuration
            // changes.
            setRetainInstance(true);
            setHasOptionsMenu(true);

            mStationsDataList = new ArrayList<>();
            // addAll copies the references into a new list, so sorting and filtering here do not
            // reorder ApiDataHelper's own list.
            mStationsDataList.addAll(ApiDataHelper.getInstance().getStationList());

            mStationTempList = new ArrayList<>();
            mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());

            // The placeholder is added after both copies exist, so it lands at index 0 of each.
            addNativeAdModel();

            // The adapter holds no data of its own; it reads mStationsDataList and
            // mStationTempList directly, so both must exist before any layout pass.
            mAdapter = new StationAdapter();
        } catch (Exception e) {
            if (isAdded())
                getActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views. Listeners, toolbar and adapter are attached in onActivityCreated,
        // once the host activity can be used.
        View root = inflater.inflate(R.layout.fragment_country_state_stations, container, false);
        recyclerView = root.findViewById(R.id.stations_recycler_view);
        searchEditT = root.findViewById(R.id.stations_edit_text);
        mToolbar = root.findViewById(R.id.toolbar);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the fragment is not attached, nothing is wired and only an analytics event is sent.
        if (isAdded()) {
            ((CountryStateStationsActivity) getActivity()).setupToolbar(mToolbar);

            searchEditT.addTextChangedListener(this);
            searchEditT.setOnTouchListener(this);
            searchEditT.setOnFocusChangeListener(this);
            // Starts with the magnifier on the left and the microphone on the right; onTouch
            // hit-tests against whatever drawable is at the right.
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);


            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(mAdapter);

            // The interstitial is preloaded only while AppApplication reports ads available, and
            // any exception from loadAd is caught so that it cannot stop the screen from setting
            // up.
            if (AppApplication.getInstance().isAdAvailable()){
                try {
                    loadAd();
                } catch (Exception e){

                }

            }
        } else {
            AnalyticsHelper.getInstance().sendIsFinishingEvent("STATION");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start so a native ad can be requested again after a stop; initAdView
        // itself decides whether a request is made.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reopens the gate that initAdView checks, so the next onStart may request a fresh native
        // ad.
        isAfterOnStop = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The ad view and loader hold the activity, so the next onStart builds them again.
        adView_1 = null;
        adLoader_1 = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_fragment_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Hides the alarm entry when the last played station's type is 152 and shows it for
            // any other type. If there is no last played model, the exception is caught and the
            // item keeps its previous visibility.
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
        switch (item.getItemId()) {
            case R.id.action_search:
                // overridePendingTransition must follow startActivity to apply the custom search
                // animations to that transition.
                startActivity(new Intent(getActivity(), ActivityAppSearch.class));
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
                break;
            case R.id.action_write_feedback:
                try {
                    new AlertDialog.Builder(getActivity())
                            .setItems(R.array.feedback_menu, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen index in feedback_menu is passed on as
                                    // feedback_selected_position.
                                    openFeedbackForm(which);
                                }
                            }).show();
                } catch (Exception e) {

                }
                break;

            case R.id.action_user_suggest_station:
                startActivity(new Intent(getActivity(), SuggestUpdateActivity.class));
                break;

            case R.id.action_settings:
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS makes the PreferenceActivity
                // open SettingsFragment directly, with no header list first.
                i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.SettingsFragment.class.getName());
                i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(i);
                break;

            case R.id.action_share_app:
                try {
                    AppApplication.getInstance().shareApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_sort:
                showSortDialog();
                break;
            case R.id.action_alarm:
                Logger.show("Alarm Clicked");
                // DataSource is created once with the application context and kept for later
                // clicks; it is opened only around the single getAlarm query and closed right
                // after.
                if (dataSource == null) {
                    dataSource = new DataSource(getActivity().getApplicationContext());
                }
                dataSource.open();
                AlarmModel alarmModel = dataSource.getAlarm();
                dataSource.close();
                // With no saved alarm the alarm setup screen opens directly; with one,
                // openAlarmDialog lets the user view it or set a new one.
                if (alarmModel == null) {
                    Logger.show("Alarm IF BLOCK");
                    startActivity(new Intent(getActivity(), AlarmActivity.class));
                } else {
                    Logger.show("Alarm ELSE BLOCK");
                    openAlarmDialog(alarmModel);
                }
                break;
            case R.id.action_sleep:
                startActivity(new Intent(getActivity(), SleepTimerActivity.class));
                break;

            case R.id.action_exit:
                try {
                    // Stops playback and finishes every activity in the task, but only when the
                    // media controller is connected; otherwise the item does nothing.
                    if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
                        ActivityCompat.finishAffinity(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;


            case R.id.action_broadcaster_add_station:
                try {
                    // If no app can handle the view intent, the resulting
                    // ActivityNotFoundException is caught and the tap has no effect.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://broadcaster-portal.example/broadcaster-login")));
                } catch (Exception e) {

                }
                break;

        }
        // Every item, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps an adapter position to a station. The keyboard is hidden first; then -1
     * (RecyclerView.NO_POSITION, returned for a view with no current position), positions past the
     * end, and the ad placeholder are ignored.
     */
    private void onItemClickListener(int postion) {
        try {
            if (isAdded())
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditT.getWindowToken(), 0);
        } catch (Exception e) {

        }
        if (postion == -1 || mStationsDataList.size() <= postion) {
            return;
        }
        if (mStationsDataList.get(postion) instanceof StationModel) {
            StationModel m = (StationModel) mStationsDataList.get(postion);
            if (m != null)
                onItemClickListener(m);
        }
    }

    /**
     * The station is stored on AppApplication before play() is sent. Nothing happens when the
     * controller is not connected, and any exception, including a host that is not a
     * MediaBaseActivity, goes to Crashlytics.
     */
    private void onItemClickListener(StationModel stationModel) {
        try {
            if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                AppApplication.getInstance().setCurrentModel(stationModel);
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                AnalyticsHelper.getInstance().sendPlayLocationEvent("States");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The caller's index becomes feedback_selected_position, the same extra showPopup uses for its
     * report entry.
     */
    private void openFeedbackForm(int position) {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra("feedback_selected_position", position);
        startActivity(intent);
    }

    /**
     * Option 0 opens ViewAlarmActivity with the stored alarm as the key_previous_alarm extra
     * (putExtra accepts it only as a Parcelable or Serializable); option 1 opens AlarmActivity to
     * set a new alarm. Exceptions while building the dialog are caught, so no dialog appears.
     */
    private void openAlarmDialog(final AlarmModel model) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent viewAlarmIntent = new Intent(getActivity(), ViewAlarmActivity.class);
                            viewAlarmIntent.putExtra("key_previous_alarm", model);
                            startActivity(viewAlarmIntent);
                            break;
                        case 1:
                            Intent alarmIntent = new Intent(getActivity(), AlarmActivity.class);
                            startActivity(alarmIntent);
                            break;
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Option 0 restores the API order; options 1 to 5 sort both lists in place with one
     * comparator, so a later search or cleared search keeps that order. Calling setAdapter again
     * with the same adapter makes the RecyclerView drop its views and bind every row afresh after
     * the in-place sort.
     */
    public void showSortDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sort_station_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_stations, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // resetListData refills the shown list with every station, so
                                    // searchFor then diffs it back down to the current query.
                                    // Example: query "jazz", 3 matches shown; after the reset 200
                                    // rows are shown, and searchFor removes all but the 3.
                                    resetListData();
                                    addNativeAdModel();
                                    mAdapter.searchFor(searchEditT.getText().toString());
                                    recyclerView.setAdapter(mAdapter);
                                    break;

                                case 1:
                                    // While a search is active, the shown list holds only the
                                    // matches, so only they are sorted here; the temp list gets
                                    // the same order so that clearing the search later moves every
                                    // station into that order.
                                    Collections.sort(mStationsDataList, aToZSort);
                                    Collections.sort(mStationTempList, aToZSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 2:
                                    Collections.sort(mStationsDataList, zToASort);
                                    Collections.sort(mStationTempList, zToASort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 3:
                                    Collections.sort(mStationsDataList, genreSort);
                                    Collections.sort(mStationTempList, genreSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 4:
                                    Collections.sort(mStationsDataList, bitrateHighToLowSort);
                                    Collections.sort(mStationTempList, bitrateHighToLowSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 5:
                                    Collections.sort(mStationsDataList, bitrateLowToHighSort);
                                    Collections.sort(mStationTempList, bitrateLowToHighSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                            }
                            // Stored after every option, including 0, so the dialog reopens with
                            // the last choice checked.
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {

        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // mAdapter is null when onCreate threw, in which case typing does nothing.
        if (mAdapter != null) {
            // Any non-empty text, even spaces, turns on search mode and shows the clear icon;
            // empty text restores the microphone. Either way the list is filtered and scrolled to
            // the top, so the first match is visible.
            if (charSequence.length() > 0) {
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

            // Example: typing "j" sets mIsSearching, filters to stations whose name, location or
            // details contain "j", and drops the ad placeholder because only StationModels pass
            // the filter.
            mAdapter.searchFor(charSequence.toString());
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A release whose raw X is at or beyond the field's right edge minus the right drawable's
        // width counts as a tap on that drawable. Example: right edge 1000 and a 48-pixel icon, so
        // any rawX of 952 or more counts.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (motionEvent.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                if (isCloseButtonActivated) {
                    searchEditT.setText("");
                    // Clearing the text fires onTextChanged with an empty string, which restores
                    // the full list and the microphone icon.
                    searchEditT.clearFocus();
                } else {
                    try {
                        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                        // Started from the fragment, so the result is delivered to this fragment's
                        // onActivityResult with SPEECH_REQUEST_CODE.
                        startActivityForResult(i, SPEECH_REQUEST_CODE);
                    } catch (ActivityNotFoundException e) {
                        // ActivityNotFoundException means no speech recognizer is installed; the
                        // user sees a toast and the error is logged.
                        Toast.makeText(getActivity(),
                                R.string.id_speech_to_error_msg,
                                Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(e);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        // Returns false so the EditText still handles the touch itself, placing the cursor and
        // taking focus.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // The icon follows the trimmed text: non-blank text shows the clear icon and anything else
        // shows the microphone, whether focus was gained or lost. isCloseButtonActivated is kept
        // in step so onTouch acts on the icon that is shown.
        if (view.getId() == R.id.stations_edit_text) {
            try {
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
        if (requestCode == SPEECH_REQUEST_CODE) {
            if (Activity.RESULT_OK == resultCode) {
                // Uses the first candidate in EXTRA_RESULTS. Setting the text fires onTextChanged,
                // which runs the search; setSelection then puts the cursor after the spoken text.
                List<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String searchTxt = thingsYouSaid.get(0);
                if (!TextUtils.isEmpty(searchTxt) && searchEditT != null) {
                    AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("STATION", searchTxt);
                    searchEditT.setText(searchTxt);
                    searchEditT.setSelection(searchTxt.length());
                }
            }
        }
    }

    /**
     * Orders entries that are not StationModels, such as the ad placeholder, before stations.
     */
    private static int compareNonStation(Object mObj1, Object mObj2) {
        // Example: placeholder against station gives 0 - 1 = -1, station against placeholder gives
        // 1, and two non-stations tie at 0.
        return (mObj1 instanceof StationModel ? 1 : 0) - (mObj2 instanceof StationModel ? 1 : 0);
    }

    /**
     * Ascending by name, ignoring case by upper-casing both names. Entries that are not
     * StationModels come before stations.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        @Override
        public int compare(Object mObj1, Object mObj2) {
            if (mObj1 instanceof StationModel && mObj2 instanceof StationModel) {
                StationModel s1 = (StationModel) mObj1;
                StationModel s2 = (StationModel) mObj2;
                // String.compareTo orders by UTF-16 code units rather than by locale, so after
                // upper-casing, "abc" and "ABC" tie and accented letters sort after Z.
                return s1.getStationName().toUpperCase().compareTo(s2.getStationName().toUpperCase());
            }
            return compareNonStation(mObj1, mObj2);
        }
    };

    /**
     * Compares s2 to s1, which gives descending order by upper-cased name; non-stations still come
     * first through compareNonStation.
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        @Override
        public int compare(Object mObj1, Object mObj2) {
            if (mObj1 instanceof StationModel && mObj2 instanceof StationModel) {
                StationModel s1 = (StationModel) mObj1;
                StationModel s2 = (StationModel) mObj2;
                return s2.getStationName().toUpperCase().compareTo(s1.getStationName().toUpperCase());
            }
            return compareNonStation(mObj1, mObj2);
        }
    };

    /**
     * Compares s2's genre to s1's, so genres run from Z to A, with non-stations first. A null
     * genre throws inside the try, and the catch then returns 1, placing the first argument after
     * the second.
     */
    private static Comparator<Object> genreSort = new Comparator<Object>() {
        @Override
        public int compare(Object mObj1, Object mObj2) {
            try {
                if (mObj1 instanceof StationModel && mObj2 instanceof StationModel) {
                    StationModel s1 = (StationModel) mObj1;
                    StationModel s2 = (StationModel) mObj2;
                    return s2.getStationGenre().toUpperCase().compareTo(s1.getStationGenre().toUpperCase());
                }
                return compareNonStation(mObj1, mObj2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    };

    /**
     * Highest bitrate first, with each bitrate string parsed by Integer.parseInt. Example: 128
     * against 64 returns -1, so 128 comes first. A null or non-numeric bitrate throws
     * NumberFormatException, which is caught and gives 1.
     */
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {
        @Override
        public int compare(Object mObj1, Object mObj2) {
            try {
                if (mObj1 instanceof StationModel && mObj2 instanceof StationModel) {
                    StationModel s1 = (StationModel) mObj1;
                    StationModel s2 = (StationModel) mObj2;
                    int s1Bitrate = Integer.parseInt(s1.getStationBitrate());
                    int s2Bitrate = Integer.parseInt(s2.getStationBitrate());
                    if (s1Bitrate == s2Bitrate) {
                        return 0;
                    } else if (s2Bitrate < s1Bitrate) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                return compareNonStation(mObj1, mObj2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    };

    /**
     * Lowest bitrate first. For example, 64 against 128 gives -64, so 64 comes first. A bitrate
     * that does not parse as an int counts as 0.
     */
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {
        @Override
        public int compare(Object mObj1, Object mObj2) {
            if (mObj1 instanceof StationModel && mObj2 instanceof StationModel) {
                StationModel s1 = (StationModel) mObj1;
                StationModel s2 = (StationModel) mObj2;
                int s1Bitrate = AppApplication.parseBitrate(s1.getStationBitrate());
                int s2Bitrate = AppApplication.parseBitrate(s2.getStationBitrate());
                return s1Bitrate - s2Bitrate;
            }
            return compareNonStation(mObj1, mObj2);
        }
    };

    /**
     * Reloads both lists from ApiDataHelper, which drops the ad placeholder and any sort;
     * showSortDialog re-adds the placeholder right after calling this.
     */
    private void resetListData() {
        try {
            mStationTempList.clear();
            mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());
            mStationsDataList.clear();
            mStationsDataList.addAll(ApiDataHelper.getInstance().getStationList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a placeholder at index 0 of both lists unless the user is ad-free or the config's
     * main-banner flag is off. Config errors go to Crashlytics and leave the lists without a
     * placeholder.
     */
    private void addNativeAdModel() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }

            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mStationTempList.add(0, new NativeAdTempModel());
                mStationsDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Reads mStationsDataList for count, type and binding, and reads mStationTempList only when
     * filtering, so the fragment's sort and reset code can change both lists under it.
     */
    private class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Arbitrary view-type ids; they only need to differ from each other.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;
        /**
         * ColorGenerator picks a palette colour from the key's hash, so a station's letter tile
         * keeps the same colour across binds.
         */
        private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public StationAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Station rows get their click listener once, at creation; the position is looked up
            // only when clicked, so it stays correct after rows are moved or reused.
            if (viewType == VIEW_TYPE_ADS) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                return new StationAdViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_search_row_layout, parent, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Can be -1 while the row is being removed; onItemClickListener ignores
                        // that value.
                        int clickPosition = recyclerView.getChildAdapterPosition(view);
                        onItemClickListener(clickPosition);
                    }
                });
                return new StationAdapterViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            try {
                // Binds only into an empty container, and only once the ad view exists; a
                // container that already holds a child is left alone. The shared adView_1 is
                // detached from any earlier parent first, because a View can have just one parent
                // and addView would otherwise throw IllegalStateException.
                if (getItemViewType(position) == VIEW_TYPE_ADS) {
                    StationAdViewHolder adViewHolder = (StationAdViewHolder) holder;
                    if (adViewHolder == null || adView_1 == null || adViewHolder.adContainer.getChildCount() > 0) {
                        return;
                    }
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
                    return;
                } else {

                    // The placeholder can reach this branch while searching, since getItemViewType
                    // then reports every row as a station; such rows are left unbound.
                    if (!(mStationsDataList.get(position) instanceof StationModel)) {
                        return;
                    }

                    StationModel stationModel = (StationModel) mStationsDataList.get(position);

                    if (stationModel == null) {
                        return;
                    }

                    StationAdapterViewHolder stationViewHolder = (StationAdapterViewHolder) holder;

                    if (stationModel == null) {
                        return;
                    }

                    stationViewHolder.stationName.setText(stationModel.getStationName());

                    String stationDetailsText = getStationDetailsText(stationModel);
                    stationViewHolder.stationDetails.setText(stationDetailsText);

                    try {
                        Log.e("BITRATE ", "=: " + stationModel.getStationBitrate());
                        // An empty or zero bitrate clears the label, and "128" shows as "128kbps".
                        // A value parseInt cannot read throws, and the catch clears the label as
                        // well.
                        if (TextUtils.isEmpty(stationModel.getStationBitrate()) || Integer.parseInt(stationModel.getStationBitrate()) == 0) {
                            stationViewHolder.stationBitrate.setText("");
                        } else {
                            stationViewHolder.stationBitrate.setText(stationModel.getStationBitrate() + "kbps");

                        }
                    } catch (Exception e) {
                        stationViewHolder.stationBitrate.setText("");
                    }


                    // The tag carries the row's current station to showPopup, so the popup acts on
                    // the right station after the holder is reused.
                    stationViewHolder.stationMore.setTag(stationModel);

                    // Without an image URL a rounded letter tile is drawn: the first character of
                    // the trimmed name, upper-cased, or "#" for an empty name, coloured by the
                    // station id joined with the name. Example: "  jazz fm" gives "J".
                    if (TextUtils.isEmpty(stationModel.getImageUrl())) {
                        String imgText = "#";
                        if (!TextUtils.isEmpty(stationModel.getStationName())) {
                            String name = stationModel.getStationName().trim();
                            imgText = String.valueOf(name.charAt(0)).toUpperCase();
                        }
                        stationViewHolder.stationImg_iv.setImageDrawable(getImageDrawable(imgText, getColorCode((stationModel.getStationId() + stationModel.getStationName()))));

                    } else {
                        // Any "/300/300_" segment becomes "/100/100_" before loading; URLs without
                        // it are passed on unchanged, with ic_station_default given to ImageHelper
                        // as the fallback image.
                        String url = stationModel.getImageUrl().replace("/300/300_", "/100/100_");
                        ImageHelper.getInstance().displayImage(url, R.drawable.ic_station_default, stationViewHolder.stationImg_iv);
                    }
                    stationViewHolder.stationLocationDetails.setText(getStationLocationDetailsText(stationModel));

                    stationViewHolder.stationMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showPopup(view);
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the placeholder row when one is present.
            return mStationsDataList.size();
        }

        @Override
        public int getItemViewType(int position) {

            // Search mode overrides the placeholder check, so every position uses the station
            // layout.
            if (mIsSearching) {
                return VIEW_TYPE_LIST_ITEM;
            }

            if (mStationsDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            }
            return VIEW_TYPE_LIST_ITEM;
        }

        /**
         * Joins call sign, frequency and genre in that order, skipping empty ones. LinkedHashSet
         * keeps insertion order and drops repeats, and removing the brackets from its toString
         * leaves a comma-separated list. Example: "WXYZ", "101.1", "Jazz" gives "WXYZ, 101.1,
         * Jazz", and a genre equal to the frequency appears once.
         */
        private String getStationDetailsText(StationModel stationModel) {
            Set<String> keywords = new LinkedHashSet<>();

            if (!TextUtils.isEmpty(stationModel.getStationCallsign())) {
                keywords.add(stationModel.getStationCallsign());
            }
            if (!TextUtils.isEmpty(stationModel.getStationFrequency())) {
                keywords.add(stationModel.getStationFrequency());
            }
            if (!TextUtils.isEmpty(stationModel.getStationGenre())) {
                keywords.add(stationModel.getStationGenre());
            }

            if (keywords.isEmpty()) {
                return "";
            } else {
                String keywordString = keywords.toString();
                keywordString = keywordString.substring(1, keywordString.length() - 1);
                return keywordString;
            }
        }

        private TextDrawable getImageDrawable(String text, int color) {
            // Draws the text on a rounded rectangle of the given colour, with a corner radius of
            // 4.
            return TextDrawable.builder()
                    .buildRoundRect(text, color, 4);
        }

        /**
         * Non-empty keys get a palette colour; an empty key returns R.color.colorPrimary.
         */
        private int getColorCode(String key) {
            if (!TextUtils.isEmpty(key)) {
                return colorGenerator.getColor(key);
            } else {
                return R.color.colorPrimary;
            }
        }

        /**
         * Language, city and state joined like getStationDetailsText. Example: "English",
         * "Austin", "Texas" gives "English, Austin, Texas"; getFilteredList matches queries
         * against this same text.
         */
        private String getStationLocationDetailsText(StationModel stationModel) {
            Set<String> keywords = new LinkedHashSet<>();

            if (!TextUtils.isEmpty(stationModel.getStationLanguage())) {
                keywords.add(stationModel.getStationLanguage());
            }
            if (!TextUtils.isEmpty(stationModel.getStationCity())) {
                keywords.add(stationModel.getStationCity());
            }
            if (!TextUtils.isEmpty(stationModel.getStationState())) {
                keywords.add(stationModel.getStationState());
            }

            if (keywords.isEmpty()) {
                return "";
            } else {
                String keywordString = keywords.toString();
                keywordString = keywordString.substring(1, keywordString.length() - 1);
                return keywordString;
            }
        }

        private void showPopup(View v) {
            // A row bound without a station has no tag, and the popup is then not shown.
            final StationModel stationModel = (StationModel) v.getTag();
            if (stationModel == null) {
                return;
            }
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.inflate(R.menu.stations_drop_down_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.id_station_menu_comment:
                                // The comment screen gets its station through ApiDataHelper rather
                                // than an intent extra, so this setter must run before
                                // startActivity.
                                ApiDataHelper.getInstance().setChatStationModel(stationModel);
                                startActivity(new Intent(getActivity(), UserCommentActivity.class));
                                break;
                            case R.id.id_station_menu_add_favorite:
                                AppApplication.getInstance().addToFavorite(stationModel);
                                break;
                            case R.id.id_station_menu_share:
                                try {
                                    AppApplication.getInstance().shareStation(stationModel);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case R.id.id_station_report_not_working:
                                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                                // Opens the feedback form at position 2 and adds the station's id
                                // and name, so the report names the station.
                                intent.putExtra("feedback_selected_position", 2);
                                intent.putExtra("feedback_station_id", stationModel.getStationId());
                                intent.putExtra("feedback_station_name", stationModel.getStationName());

                                startActivity(intent);
                                break;
                        }
                    } catch (Exception e) {
                    }
                    // Returns false for every item, including those it handled.
                    return false;
                }
            });
            popupMenu.show();
        }

        /**
         * Filters the unfiltered list, then animates the shown list into that result; nothing is
         * rebuilt wholesale.
         */
        public void searchFor(String searchText) {
            final List<Object> filteredStationList = getFilteredList(searchText);
            animateTo(filteredStationList);
        }

        private List<Object> getFilteredList(String searchText) {
            final List<Object> filteredStationList = new ArrayList<>();
            // Null, empty or blank text returns the whole unfiltered list, placeholder included.
            // Otherwise only StationModels whose name, location text or details text contains the
            // lower-cased, trimmed query are kept. Example: " Rock " becomes "rock" and matches a
            // station whose details read "Classic Rock".
            if (!TextUtils.isEmpty(searchText)) {
                final String text = searchText.trim().toLowerCase();

                if (text.length() == 0) {
                    filteredStationList.addAll(mStationTempList);
                } else {
                    for (int i = 0; i < mStationTempList.size(); i++) {
                        if (!(mStationTempList.get(i) instanceof StationModel)) {
                            continue;
                        }
                        StationModel station = (StationModel) mStationTempList.get(i);
                        String stationName = station.getStationName();
                        // A station with no name can still match on its location or details text.
                        if (TextUtils.isEmpty(stationName)) {
                            stationName = "";
                        }

                        String stationLocationDetails = getStationLocationDetailsText(station);
                        String stationDetails = getStationDetailsText(station);

                        if ((stationName.toLowerCase().contains(text.trim().toLowerCase()))
                                || (stationLocationDetails.toLowerCase().contains(text.trim().toLowerCase()))
                                || stationDetails.toLowerCase().contains(text.trim().toLowerCase())) {
                            filteredStationList.add(station);
                        }
                    }
                }
            } else {
                filteredStationList.addAll(mStationTempList);
            }
            return filteredStationList;
        }

        /**
         * Removals, then additions, then moves: each step relies on the one before. Example: shown
         * [A, B, C], filtered [C, D]; removals drop B, then A, leaving [C]; additions insert D at
         * index 1, giving [C, D]; no move is needed.
         */
        public void animateTo(List<Object> filteredStationList_) {
            applyAndAnimateRemovals(filteredStationList_);
            applyAndAnimateAdditions(filteredStationList_);
            applyAndAnimateMovedItems(filteredStationList_);
        }

        private void applyAndAnimateRemovals(List<Object> mList) {
            // Walks backwards so removing index i does not shift the indices still to be visited.
            for (int i = mStationsDataList.size() - 1; i >= 0; i--) {
                final Object model = mStationsDataList.get(i);
                // contains and indexOf use equals, so the diff matches items by whatever equality
                // StationModel defines.
                if (!mList.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> mList) {
            // Inserting at i never runs past the end: after the removals every shown item is in
            // mList, and by step i all of mList's first i items are already shown or have been
            // inserted.
            for (int i = 0, count = mList.size(); i < count; i++) {
                final Object model = mList.get(i);
                if (!mStationsDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> mList) {
            // Places items from the end of mList toward the start, looking up each item's current
            // index just before moving it, so earlier moves cannot leave a stale index.
            for (int toPosition = mList.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = mList.get(toPosition);
                final int fromPosition = mStationsDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        public Object removeItem(int position) {
            // The list changes before the notify call, so the RecyclerView reads the new size and
            // contents.
            final Object model = mStationsDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model) {
            mStationsDataList.add(position, model);
            notifyItemInserted(position);
        }

        public void moveItem(int fromPosition, int toPosition) {
            final Object model = mStationsDataList.remove(fromPosition);
            mStationsDataList.add(toPosition, model);
            // remove then add at toPosition shifts the items in between by one, which matches what
            // notifyItemMoved describes.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Row whose FrameLayout receives the shared native ad view when the row is bound.
     */
    private static class StationAdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adContainer;

        public StationAdViewHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.search_ad_view_container);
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
            stationName = itemView.findViewById(R.id.id_custom_layout_station_name);
            stationDetails = itemView.findViewById(R.id.id_custom_layout_station_genre);
            stationBitrate = itemView.findViewById(R.id.id_custom_layout_bitrate_tv);
            stationLocationDetails = itemView.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = itemView.findViewById(R.id.id_custom_layout_station_image_iv);
            stationMore = itemView.findViewById(R.id.id_custom_layout_station_more_opt);
            // Tints the overflow button grey, once per holder.
            stationMore.setColorFilter(Color.parseColor("#656565"));
        }
    }


    /**
     * Builds the ad view and loader only when the user is not ad-free, the fragment is attached
     * and the main-banner flag is on. A request goes out only when the gate is open, the fragment
     * is visible to the user, and no load is already in progress.
     */
    private void initAdView() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }

            if (!isAdded() || !AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                return;
            }

            if (adView_1 == null) {
                // The view and the loader are created once per activity and reused for later requests.
                adView_1 = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
                AdLoader.Builder builder = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_station_screen))
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                // Called when a UnifiedNativeAd has been loaded.
                                try {
                                    // Closes the gate, so later starts do not request again until
                                    // onStop reopens it.
                                    isAfterOnStop = false;
                                    // Fills the shared view; if the ad row already holds that
                                    // view, it updates in place without rebinding.
                                    addValuesAppInstallAdView(unifiedNativeAd, adView_1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                adLoader_1 = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Show the fallback ad view and report the failure.
                        super.onAdFailedToLoad(errorCode);
                        try {
                            // Fills the same view with built-in content, so the ad row is never
                            // blank after a failure.
                            addValuesAppFailedAdView(adView_1);
                            AnalyticsHelper.getInstance().sendNativeAdFailedEvent("CountryStateStations", String.valueOf(errorCode));
                        } catch (Exception e) {

                        }

                    }
                }).build();
            }

            if (isAfterOnStop && getUserVisibleHint() && adLoader_1 != null && !adLoader_1.isLoading()) {
                AdRequest.Builder adRequesBuilder = new AdRequest.Builder();
                // When the consent helper returns type 1, its getNonPersonalisedBundle is attached
                // as AdMob network extras to this request.
                if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                    adRequesBuilder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                }
                adLoader_1.loadAd(adRequesBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the headline, body, call-to-action and icon views with the ad view, sets their
     * content, and calls setNativeAd last; that call ties the registered views to the ad, so it
     * must follow the registration. It returns early when the fragment is no longer attached.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd mAppInstallAd, UnifiedNativeAdView adView) {

        if (!isAdded()) {
            return;
        }

        // Locate the views that hold the ad assets and register them with the ad view.

        ImageView adIcon_iv = adView.findViewById(R.id.appinstall_app_icon);
        TextView adTitle_tv = adView.findViewById(R.id.id_ad_title_tv);
        TextView adHeading_tv = adView.findViewById(R.id.appinstall_headline);
        TextView adSummary_tv = adView.findViewById(R.id.appinstall_body);
        Button adCallToAction_btn = adView.findViewById(R.id.appinstall_install_button);

        adView.setHeadlineView(adHeading_tv);
        adView.setBodyView(adSummary_tv);
        adView.setCallToActionView(adCallToAction_btn);
        adView.setIconView(adIcon_iv);

        // The title label is set to white on every fill, since the layout's own colour is not
        // relied on.
        adTitle_tv.setTextColor(Color.WHITE);
        adHeading_tv.setText(mAppInstallAd.getHeadline());  // Heading
        adSummary_tv.setText(mAppInstallAd.getBody()); // Subtitle
        adCallToAction_btn.setText(mAppInstallAd.getCallToAction());  // Call To Action

        adHeading_tv.setBackgroundColor(Color.TRANSPARENT);
        adSummary_tv.setBackgroundColor(Color.TRANSPARENT);

        // An ad without an icon gets a grey box with no image instead of keeping the previous ad's
        // icon.
        NativeAd.Image icon = mAppInstallAd.getIcon();
        if (icon == null) {
            adIcon_iv.setBackgroundColor(Color.GRAY);
            adIcon_iv.setImageDrawable(null);
        } else {
            adIcon_iv.setImageDrawable(icon.getDrawable());  // Icon
            adIcon_iv.setBackgroundColor(Color.TRANSPARENT);
        }

        adView.setNativeAd(mAppInstallAd);
    }

    /**
     * Fills the ad layout with built-in strings and icon, and makes the whole view plus each of
     * its parts open the URI in podcast_app_play_store_link. FLAG_ACTIVITY_NEW_TASK is added to
     * every such intent, and any exception on click is caught.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {
        if (!isAdded()) {
            return;
        }
        ImageView adIcon_iv = adView.findViewById(R.id.appinstall_app_icon);
        TextView adTitle_tv = adView.findViewById(R.id.id_ad_title_tv);
        TextView adHeading_tv = adView.findViewById(R.id.appinstall_headline);
        TextView adSummary_tv = adView.findViewById(R.id.appinstall_body);
        Button adCallToAction_btn = adView.findViewById(R.id.appinstall_install_button);

        adTitle_tv.setTextColor(Color.WHITE);
        adHeading_tv.setText(getString(R.string.ad_heading));  // Heading
        adSummary_tv.setText(getString(R.string.ad_body)); // Subtitle
        adCallToAction_btn.setText(getString(R.string.ad_call_to_action));  // Call To Action

        adIcon_iv.setImageResource(R.drawable.ic_podcast_app);  // Icon

        adHeading_tv.setBackgroundColor(Color.TRANSPARENT);
        adSummary_tv.setBackgroundColor(Color.TRANSPARENT);
        adIcon_iv.setBackgroundColor(Color.TRANSPARENT);

        // Each part gets its own listener too, since a clickable child such as the Button takes
        // taps that would otherwise reach this parent listener.
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appStoreIntent);
                } catch (Exception e) {

                }

            }
        });

        adHeading_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appStoreIntent);
                } catch (Exception e) {

                }
            }
        });

        adSummary_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appStoreIntent);
                } catch (Exception e) {

                }
            }
        });

        adIcon_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appStoreIntent);
                } catch (Exception e) {

                }
            }
        });
        adCallToAction_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appStoreIntent);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Preloads an interstitial only when the user is not ad-free, the config's ad type is 1, and
     * the back-from-station tag starts with "INA". Closing the ad marks ads unavailable on
     * AppApplication, so onActivityCreated skips this preload while that flag stays false.
     */
    private void loadAd() {
        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
            return;
        }

        // Ad type 1 is the interstitial ad type
        boolean isBannerAdType = (AppApplication.getInstance().getConfigModel().getAdModel().getAdType() == 1);

        if (isBannerAdType) {
            // Falls back to "NA" when the config lookup throws; "NA" fails the prefix test below,
            // so no interstitial is built.
            String backFromStationScreen = "NA";
            try {
                backFromStationScreen = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            } catch (Exception e) {

            }

            // Example: a tag of "INA" followed by any text enables the ad, while an empty tag, a
            // null tag or "NA" does not.
            boolean isAdEnabled = (!TextUtils.isEmpty(backFromStationScreen) && backFromStationScreen.startsWith("INA"));


            if (isAdEnabled) {
                interstitialAd = new InterstitialAd(getActivity());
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

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Failures are only reported to analytics; no retry is made here.
                        AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("CountryStateStations", String.valueOf(errorCode));
                    }
                });
                AdRequest.Builder adRequesBuilder = new AdRequest.Builder();
                if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                    adRequesBuilder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                }
                interstitialAd.loadAd(adRequesBuilder.build());
            }
        }
    }
}
