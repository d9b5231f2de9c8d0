/*
 * Shows a searchable, sortable list of a country's subdivisions, optionally led by one native ad
 * row, and opens the station list for the one the user taps. Two lists hold the data:
 * mStatesTempList is the unfiltered source, and mStatesDataList is what the adapter shows. Search
 * text, voice input and sort choices all rebuild the source from ApiDataHelper or filter it, then
 * animate the shown list into the result. A tap picks a city, state or province loader from flags
 * on the country model; the loader's callback shows a shared progress dialog, stores the stations
 * in ApiDataHelper and starts the station-list activity. Ads are built once per attached activity
 * and refreshed from onStart.
 */
package com.welnera.radioworld.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.welnera.radioworld.activities.ActivityAppSearch;
import com.welnera.radioworld.activities.AlarmActivity;
import com.welnera.radioworld.activities.AllStatesActivity;
import com.welnera.radioworld.activities.CountryStateStationsActivity;
import com.welnera.radioworld.activities.FeedbackActivity;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.SettingsActivity;
import com.welnera.radioworld.activities.SleepTimerActivity;
import com.welnera.radioworld.activities.SuggestUpdateActivity;
import com.welnera.radioworld.activities.ViewAlarmActivity;
import com.welnera.radioworld.asynctask.GetCountryCityStationList;
import com.welnera.radioworld.asynctask.GetCountryProvinceStationList;
import com.welnera.radioworld.asynctask.GetCountryStateStationList;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnCountryStationListCallback;
import com.welnera.radioworld.models.AlarmModel;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.StateModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllStatesFragment extends Fragment implements TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Request code for the speech recognizer; onActivityResult only reads results that carry this
     * code.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    /**
     * Gap in pixels between the search box text and its compound icons, reapplied every time the
     * icons are swapped.
     */
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;
    /**
     * Index of the right-hand drawable in the left, top, right, bottom array returned by
     * getCompoundDrawables.
     */
    private final int DRAWABLE_RIGHT = 2;
    /**
     * True while the right-hand icon is the close icon, so a tap on it clears the text; false
     * while it is the microphone, so a tap starts voice input.
     */
    private boolean isCloseButtonActivated = false;

    private EditText searchEditText;
    private RecyclerView statesRecyclerView;

    private AllStatesAdapter statesAdapter;

    /**
     * Unfiltered rows in the current sort order, including the ad placeholder when ads apply;
     * every search filters from this list.
     */
    private List<Object> mStatesTempList;

    /**
     * Rows the adapter currently shows. The adapter's remove, add and move helpers change it in
     * place, so it can differ from mStatesTempList while a search is active.
     */
    private List<Object> mStatesDataList;

    /**
     * Set while the search box holds text, so a new sort can reapply the filter to the freshly
     * rebuilt lists.
     */
    private boolean isSearching = false;

    private Toolbar mToolbar;

    private CountryModel countryModel;

    /**
     * Loader for state-based countries, kept in a field so the progress dialog's key listener can
     * cancel it.
     */
    private GetCountryStateStationList stateStationList;
    private GetCountryCityStationList mCityStationList;
    private GetCountryProvinceStationList mProvinceStationList;
    /**
     * One progress dialog shared by the city, state and province loaders; each onStart replaces it
     * with a new instance.
     */
    private ProgressDialog stateStationPD;
    private DataSource dataSource;
    /**
     * The single native ad view that every ad row hosts; null until initAdView builds it and
     * cleared again in onDetach.
     */
    private UnifiedNativeAdView adView;
    private AdLoader adLoader;
    /**
     * Starts true and is set again in onStop, then cleared once an ad loads, so onStart requests a
     * new ad only on the first start or after the fragment was stopped.
     */
    private boolean isAfterOnStop = true;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Both lists are filled from the same ApiDataHelper source, so they start in the same
        // order with the same entries.
        super.onCreate(savedInstanceState);
        try {
            if (isAdded()) {
                // Retaining the instance keeps the lists, adapter, sort choice and country model
                // across configuration changes, which is why later code checks for existing values
                // before creating new ones.
                setRetainInstance(true);
                setHasOptionsMenu(true);

                mStatesDataList = new ArrayList<>();
                mStatesDataList.addAll(ApiDataHelper.getInstance().getStationFiltersList());
                mStatesTempList = new ArrayList<>();
                mStatesTempList.addAll(ApiDataHelper.getInstance().getStationFiltersList());

                // Puts the ad placeholder at index 0 of both lists when ads apply, so it shows as
                // the first row.
                addNativeAdModel();
                if (countryModel == null) {
                    // The cast needs the host to be AllStatesActivity; if it is not, the catch
                    // below logs the error and closes the activity.
                    countryModel = ((AllStatesActivity) getActivity()).getCountryModel();
                }
            }
        } catch (Exception e) {
            try {
                Crashlytics.logException(e);
                // Any failure while setting up the data closes the host activity instead of
                // leaving an empty screen.
                getActivity().finish();
            } catch (Exception ignored) {
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // New views are inflated on each call, so onActivityCreated has to attach the layout
        // manager, adapter and listeners again.
        View view = inflater.inflate(R.layout.fragment_all_states, container, false);
        searchEditText = (EditText) view.findViewById(R.id.id_all_states_edittext);
        statesRecyclerView = (RecyclerView) view.findViewById(R.id.id_all_states_recyclerview);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded()) {
            return;
        }
        ((AllStatesActivity) getActivity()).setupToolbar(mToolbar);
        // The adapter survives with the retained instance and is only created on the first run.
        if (statesAdapter == null) {
            statesAdapter = new AllStatesAdapter();
        }
        statesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        statesRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        statesRecyclerView.setAdapter(statesAdapter);
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnTouchListener(this);
        searchEditText.setOnFocusChangeListener(this);
        // Starts with a magnifier on the left and a microphone on the right; onTextChanged and
        // onFocusChange swap the right icon between microphone and close.
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
        searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
        // The interstitial is prepared only while the application-level flag says an ad may be
        // shown; the interstitial's close handler clears that flag.
        if (AppApplication.getInstance().isAdAvailable()) {
            try {
                loadAd();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the native ad can reload after the fragment returns from the
        // background.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        isAfterOnStop = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping these makes initAdView build a new view and loader for the next activity the
        // fragment attaches to.
        adView = null;
        adLoader = null;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Each change filters the list at once. Non-empty text shows the close icon and marks a
     * search; empty text brings back the microphone and the full list.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (statesAdapter != null) {
            if (s.length() > 0) {
                isSearching = true;
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                isCloseButtonActivated = true;
            } else {
                isSearching = false;
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                isCloseButtonActivated = false;
            }
            // Filtering runs for empty text too, which restores every row from mStatesTempList.
            statesAdapter.searchFor(s.toString());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Chooses the right-hand icon from the trimmed text: empty shows the microphone and
        // non-empty shows the close icon, whether or not the box has focus.
        if (v.getId() == R.id.id_all_states_edittext) {
            try {
                if (hasFocus && searchEditText.getText().toString().trim().length() == 0) {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                    searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = false;
                } else if (searchEditText.getText().toString().trim().length() > 0) {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                    searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = true;
                } else {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                    searchEditText.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                    isCloseButtonActivated = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up event counts as a tap on the right icon.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A touch counts as hitting the right icon when its screen X is at or beyond the box's
            // right edge minus the icon width; with a right edge of 1000 and a 48-wide icon, any
            // rawX from 952 up matches.
            if (event.getRawX() >= (searchEditText.getRight() - searchEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                if (isCloseButtonActivated) {
                    // Clearing the text fires onTextChanged, which restores the full list and the
                    // microphone icon.
                    searchEditText.setText("");
                    searchEditText.clearFocus();
                } else {
                    try {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        // Free-form speech input; the spoken text comes back through
                        // onActivityResult.
                        startActivityForResult(intent, SPEECH_REQUEST_CODE);
                    } catch (ActivityNotFoundException a) {
                        // Shown when no app on the device can handle speech recognition.
                        Toast.makeText(getActivity(), R.string.id_speech_to_error_msg, Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(a);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                // Returning false lets the EditText handle the touch as usual, so focus and cursor
                // placement still work.
                return false;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                // Only the first, most likely recognition result is used.
                String spokenText = results.get(0);
                if ((!TextUtils.isEmpty(spokenText)) && searchEditText != null) {
                    AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("STATION", spokenText);
                    // Setting the text fires onTextChanged, so the spoken words filter the list
                    // just like typed ones.
                    searchEditText.setText(spokenText);
                    searchEditText.setSelection(spokenText.length());
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int idItemSelected = item.getItemId();
        switch (idItemSelected) {
            case R.id.action_search:
                startActivity(new Intent(getActivity(), ActivityAppSearch.class));
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
                break;
            case R.id.action_alarm:
                Logger.show("Alarm Clicked");
                if (dataSource == null) {
                    dataSource = new DataSource(getActivity().getApplicationContext());
                }
                // The database is opened only for this single read and closed right after.
                dataSource.open();
                final AlarmModel model = dataSource.getAlarm();
                dataSource.close();
                // With no saved alarm the user goes straight to creating one; otherwise a dialog
                // offers to view the saved alarm or set a new one.
                if (model == null) {
                    Intent alarmIntent = new Intent(getActivity(), AlarmActivity.class);
                    startActivity(alarmIntent);
                } else {
                    openAlarmDialog(model);
                }
                break;
            case R.id.action_sleep:
                Intent sleepTimer = new Intent(getActivity(), SleepTimerActivity.class);
                startActivity(sleepTimer);
                break;
            case R.id.action_settings:
                Intent settings = new Intent(getActivity(), SettingsActivity.class);
                settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.SettingsFragment.class.getName());
                settings.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(settings);
                break;
            case R.id.action_sort:
                showSortDialog();
                break;
            case R.id.action_write_feedback:
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setItems(R.array.feedback_menu, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openFeedbackForm(which);
                                }
                            });
                    builder.show();
                } catch (Exception ignored) {
                }
                break;
            case R.id.action_user_suggest_station:
                startActivity(new Intent(getActivity(), SuggestUpdateActivity.class));
                break;
            case R.id.action_broadcaster_add_station:
                try {
                    Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://stations.example/broadcaster-login"));
                    startActivity(i1);
                } catch (Exception ignored) {
                }
                break;
            case R.id.action_exit:
                try {
                    // Playback is stopped and every activity in the task finished only when the
                    // media controller is connected; otherwise this item does nothing.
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
        }
        // Every item also goes to the default handler, and its result is what this method returns.
        return super.onOptionsItemSelected(item);
    }

    private void openFeedbackForm(int which) {
        Intent feedbackActivity = new Intent(getActivity(), FeedbackActivity.class);
        // The chosen row index from the feedback menu goes to the form under this key.
        feedbackActivity.putExtra("feedback_selected_position", which);
        startActivity(feedbackActivity);
    }

    private void openAlarmDialog(final AlarmModel model) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Option 0 opens the saved alarm, passed under key_previous_alarm;
                            // option 1 opens the screen for a new alarm.
                            switch (which) {
                                case 0:
                                    Intent alarmIntent = new Intent(getActivity(), ViewAlarmActivity.class);
                                    alarmIntent.putExtra("key_previous_alarm", model);
                                    startActivity(alarmIntent);
                                    break;
                                case 1:
                                    Intent alarmIntent1 = new Intent(getActivity(), AlarmActivity.class);
                                    startActivity(alarmIntent1);
                                    break;
                            }
                        }
                    });
            Dialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sort Dialog.
     */
    public void showSortDialog() {
        // The checked item is currentSortType: 0 keeps the order from ApiDataHelper, 1 sorts names
        // A to Z, 2 sorts Z to A and 3 puts the most stations first.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.id_sort_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_countries, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentSortType == which) {
                                // Picking the item that is already active returns before dismiss,
                                // so the dialog stays open and nothing changes.
                                return;
                            } else {
                                switch (which) {
                                    case 0:
                                        // Each choice first rebuilds both lists from the source,
                                        // so the sort starts from the full, unfiltered data.
                                        resetStationList();
                                        // Setting the adapter again makes the RecyclerView rebind
                                        // every row from the reordered list.
                                        statesRecyclerView.setAdapter(statesAdapter);
                                        break;
                                    case 1:
                                        resetStationList();
                                        // Both lists are sorted so that later filtering, which
                                        // reads mStatesTempList, keeps the same order as the
                                        // display.
                                        Collections.sort(mStatesDataList, aToZSort);
                                        Collections.sort(mStatesTempList, aToZSort);
                                        statesRecyclerView.setAdapter(statesAdapter);
                                        break;
                                    case 2:
                                        resetStationList();
                                        Collections.sort(mStatesDataList, zToASort);
                                        Collections.sort(mStatesTempList, zToASort);
                                        statesRecyclerView.setAdapter(statesAdapter);
                                        break;
                                    case 3:
                                        resetStationList();
                                        Collections.sort(mStatesDataList, numbStationsSort);
                                        Collections.sort(mStatesTempList, numbStationsSort);
                                        statesRecyclerView.setAdapter(statesAdapter);
                                        break;
                                }
                                // The rebuild brought back every row, so an active search is
                                // applied again to the new order.
                                if (isSearching) {
                                    statesAdapter.searchFor(searchEditText.getText().toString());
                                }
                            }
                            // Stored only after a real change, so the next dialog shows this
                            // choice as checked.
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Restores both lists to the source order and puts the ad placeholder back in front; clearing
     * first keeps the ad from being added twice.
     */
    private void resetStationList() {
        try {
            mStatesDataList.clear();
            mStatesDataList.addAll(ApiDataHelper.getInstance().getStationFiltersList());
            mStatesTempList.clear();
            mStatesTempList.addAll(ApiDataHelper.getInstance().getStationFiltersList());
            addNativeAdModel();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Shows mStatesDataList and animates it toward a filtered list through item-level remove,
     * insert and move notifications instead of a full refresh.
     */
    private class AllStatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Values returned by getItemViewType; any value other than VIEW_TYPE_ADS inflates a normal
         * row.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ADS) {
                final View view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                return new StationAdViewHolder(view);
            } else {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_country_row, parent, false);
                return new AllStatesViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object object = mStatesDataList.get(position);
            if (object != null) {
                switch (getItemViewType(position)) {
                    case VIEW_TYPE_LIST_ITEM:
                        if (object instanceof StateModel) {
                            StateModel stateModel = (StateModel) object;
                            AllStatesViewHolder statesViewHolder = (AllStatesViewHolder) holder;
                            statesViewHolder.countryName.setText(stateModel.getStateName());
                            // The station count value from the model is passed to setText as it
                            // is.
                            statesViewHolder.stationCount.setText(stateModel.getStationCount());
                            if (TextUtils.isEmpty(stateModel.getStateFlagImg())) {
                                statesViewHolder.flagImage.setImageResource(R.drawable.ic_flag_default);
                            } else {
                                // Swaps the /300/ path segment of the image address for /100/, so
                                // that for example a/300/b.png becomes a/100/b.png; rows without
                                // an image address show the default flag.
                                String imgUrl = stateModel.getStateFlagImg().replace("/300/", "/100/");
                                ImageHelper.getInstance().displayImage(imgUrl, R.drawable.ic_flag_default, statesViewHolder.flagImage);
                            }
                        }
                        break;
                    case VIEW_TYPE_ADS:
                        StationAdViewHolder adViewHolder = (StationAdViewHolder) holder;
                        // Nothing is attached until initAdView has built the shared ad view.
                        if (adViewHolder != null && adView != null) {
                            // A container that already has a child keeps it, so a rebind does not
                            // move the ad view again.
                            if (adViewHolder.adContainer.getChildCount() == 0) {
                                adViewHolder.adContainer.removeAllViews();
                                try {
                                    // A view can have only one parent, so the shared ad view is
                                    // detached from any earlier container before being added here.
                                    if (adView.getParent() != null) {
                                        ((ViewGroup) adView.getParent()).removeView(adView);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (adView != null) {
                                    adViewHolder.adContainer.addView(adView);
                                    Logger.show("Station > ChildAdded");
                                }
                            }
                        }
                        break;
                    default:
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Any NativeAdTempModel entry is an ad row; everything else, StateModel or not, is a
            // normal row.
            if (mStatesDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            } else {
                return VIEW_TYPE_LIST_ITEM;
            }
        }

        @Override
        public int getItemCount() {
            return mStatesDataList.size();
        }

        public void searchFor(String aSubString) {
            // Filters from the full source list and animates the shown list into the result, then
            // jumps to the top so the first match is visible.
            statesAdapter.animateTo(getFilteredList(aSubString));
            statesRecyclerView.scrollToPosition(0);
        }

        private List<Object> getFilteredList(String aSubString) {
            final List<Object> list = new ArrayList<>();
            // Null or empty text, and text of only spaces, both give the whole source list, ad
            // placeholder included.
            if (!TextUtils.isEmpty(aSubString)) {
                // Matching ignores case and outer spaces: "  york " becomes "york", which is found
                // in "New York".
                String text = aSubString.trim().toLowerCase();
                if (text.length() == 0) {
                    list.addAll(mStatesTempList);
                } else {
                    for (int i = 0; i < mStatesTempList.size(); i++) {
                        // While a search is active only StateModel rows can match, so the ad row
                        // drops out of the results.
                        if (mStatesTempList.get(i) instanceof StateModel) {
                            StateModel model = (StateModel) mStatesTempList.get(i);
                            if (model.getStateName().toLowerCase().contains(text)) {
                                list.add(model);
                            }
                        }
                    }
                }
            } else {
                list.addAll(mStatesTempList);
            }
            return list;
        }


        /**
         * Removals run first, then additions, then moves; once removals and additions are done the
         * shown list holds the same items as the target, so the move pass only has to fix their
         * order.
         */
        public void animateTo(List<Object> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks from the end so that removing an item does not shift the indexes still to be
            // visited. Membership uses equals through contains.
            for (int i = mStatesDataList.size() - 1; i >= 0; i--) {
                final Object model = mStatesDataList.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Each missing item is inserted at its index in the target. The earlier ones are
            // already in place, so that index is valid.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Object model = newModels.get(i);
                if (!mStatesDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Example: shown [C, B] and target [B, C]. At toPosition 1, C is found at 0 and moved
            // to 1, giving [B, C]; at toPosition 0, B is already in place.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newModels.get(toPosition);
                final int fromPosition = mStatesDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }


        public Object removeItem(int position) {
            // The list is changed before the matching notify call, so the RecyclerView sees the
            // new size when it animates.
            final Object model = mStatesDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }


        public void addItem(int position, Object model) {
            mStatesDataList.add(position, model);
            notifyItemInserted(position);
        }


        public void moveItem(int fromPosition, int toPosition) {
            final Object model = mStatesDataList.remove(fromPosition);
            mStatesDataList.add(toPosition, model);
            // The notify call uses the same two positions as the remove and insert above, so the
            // animation matches the data.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Holds the frame layout that receives the shared native ad view.
     */
    private static class StationAdViewHolder extends RecyclerView.ViewHolder {

        /**
         * Empty until the adapter adds the shared ad view; its child count tells onBindViewHolder
         * whether the view is already attached.
         */
        FrameLayout adContainer;

        public StationAdViewHolder(View itemView) {
            super(itemView);
            adContainer = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    /**
     * Row for one subdivision: flag image, name and station count, with a click on the whole row
     * opening its stations.
     */
    private class AllStatesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView flagImage;
        private TextView countryName;
        private TextView stationCount;

        public AllStatesViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            flagImage = (ImageView) itemView.findViewById(R.id.cust_country_image);
            countryName = (TextView) itemView.findViewById(R.id.cust_country_name);
            stationCount = (TextView) itemView.findViewById(R.id.cust_country_count);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // NO_POSITION comes up when the row is being removed or the adapter is not yet laid
            // out, and such clicks are dropped.
            if (pos != RecyclerView.NO_POSITION) {
                Logger.show("ALL_POS: " + pos);
                onItemClick(pos);
            }
        }
    }

    private void onItemClick(int pos) {
        if (isAdded()) {
            // The position refers to the list currently shown, which may be filtered, so the
            // lookup uses mStatesDataList and not the source list.
            Object object = mStatesDataList.get(pos);
            if (object != null) {
                if (object instanceof StateModel) {
                    Logger.show("ALL_POS: stateModel");
                    StateModel stateModel = (StateModel) object;
                    // The flags are tried in order city, state, province, and the first one set
                    // chooses the loader; if none is set the tap does nothing.
                    if (countryModel.isCityApiFlag()) {
                        getStationsForCity(stateModel);
                    } else if (countryModel.isStateApiFlag()) {
                        getStationsForState(stateModel);
                    } else if (countryModel.isProvinceApiFlag()) {
                        getStationsForProvince(stateModel);
                    }
                } else {
                    Logger.show("ALL_POS: other");
                }
            }
        }
    }

    private void getStationsForState(final StateModel stModel) {
        try {
            // The country ISO code comes from the host activity's country model at the time of the
            // tap.
            stateStationList = new GetCountryStateStationList(stModel, ((AllStatesActivity) getActivity()).getCountryModel().getCountryIsoCode(), new OnCountryStationListCallback() {
                @Override
                public void onStart() {
                    try {
                        stateStationPD = new ProgressDialog(getActivity());
                        stateStationPD.setMessage(getString(R.string.please_wait));
                        stateStationPD.setCanceledOnTouchOutside(false);
                        // Any key event on the progress dialog, back included, cancels the running
                        // loader; returning false leaves the key to the dialog's default handling.
                        stateStationPD.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if ((stateStationList != null) && isAdded()) {
                                    stateStationList.cancel();
                                }
                                return false;
                            }
                        });
                        stateStationPD.show();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onComplete(List<StationModel> stationArray, Object stateModel) {
                    try {
                        if (stateStationPD != null && stateStationPD.isShowing()) {
                            stateStationPD.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (isAdded()) {
                            // A non-empty list is handed over through ApiDataHelper before the
                            // station screen starts; an empty one only shows an error toast.
                            if (stationArray.size() > 0) {
                                ApiDataHelper.getInstance().setStationList(stationArray);
                                // Opens the screen with the model the loader returned, not
                                // stModel.
                                openStationListActivity((StateModel) stateModel);
                            } else {
                                Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onCancel() {
                    try {
                        if (stateStationPD != null && stateStationPD.isShowing()) {
                            stateStationPD.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getStationsForCity(final StateModel stModel) {
        try {
            // Same flow as the state loader, but uses the city loader and keeps it in
            // mCityStationList so the key listener can cancel it.
            mCityStationList = new GetCountryCityStationList(stModel, ((AllStatesActivity) getActivity()).getCountryModel().getCountryIsoCode(), new OnCountryStationListCallback() {
                @Override
                public void onStart() {
                    try {
                        stateStationPD = new ProgressDialog(getActivity());
                        stateStationPD.setMessage(getString(R.string.please_wait));
                        stateStationPD.setCanceledOnTouchOutside(false);
                        stateStationPD.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if ((mCityStationList != null) && isAdded()) {
                                    mCityStationList.cancel();
                                }
                                return false;
                            }
                        });
                        stateStationPD.show();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onComplete(List<StationModel> stationArray, Object stateModel) {
                    try {
                        if (stateStationPD != null && stateStationPD.isShowing()) {
                            stateStationPD.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (isAdded()) {
                            if (stationArray.size() > 0) {
                                ApiDataHelper.getInstance().setStationList(stationArray);
                                // The station list is stored in ApiDataHelper before the screen
                                // opens.
                                openStationListActivity((StateModel) stateModel);
                            } else {
                                Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onCancel() {
                    try {
                        if (stateStationPD != null && stateStationPD.isShowing()) {
                            stateStationPD.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getStationsForProvince(final StateModel stModel) {
        try {
            // Same flow as the state loader, but uses the province loader and keeps it in
            // mProvinceStationList so the key listener can cancel it.
            mProvinceStationList = new GetCountryProvinceStationList(stModel, ((AllStatesActivity) getActivity()).getCountryModel().getCountryIsoCode(), new OnCountryStationListCallback() {
                @Override
                public void onStart() {
                    try {
                        stateStationPD = new ProgressDialog(getActivity());
                        stateStationPD.setMessage(getString(R.string.please_wait));
                        stateStationPD.setCanceledOnTouchOutside(false);
                        stateStationPD.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if ((mProvinceStationList != null) && isAdded()) {
                                    mProvinceStationList.cancel();
                                }
                                return false;
                            }
                        });
                        stateStationPD.show();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onComplete(List<StationModel> stationArray, Object stateModel) {
                    try {
                        if (stateStationPD != null && stateStationPD.isShowing()) {
                            stateStationPD.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (isAdded()) {
                            if (stationArray.size() > 0) {
                                ApiDataHelper.getInstance().setStationList(stationArray);
                                // The station list is stored in ApiDataHelper before the screen
                                // opens.
                                openStationListActivity((StateModel) stateModel);
                            } else {
                                Toast.makeText(getActivity(), R.string.station_list_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onCancel() {
                    try {
                        if (stateStationPD != null && stateStationPD.isShowing()) {
                            stateStationPD.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tapped model is passed under state_country_name, the key the station list screen reads
     * it from.
     */
    private void openStationListActivity(StateModel stateModel) throws Exception {
        Intent stationList = new Intent(getActivity(), CountryStateStationsActivity.class);
        stationList.putExtra("state_country_name", stateModel);
        startActivity(stationList);
    }

    private void addNativeAdModel() {
        try {
            // Users with an ad-free period covering today get no ad row.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                // Each list gets its own placeholder object at index 0, in front of every state
                // row.
                mStatesTempList.add(0, new NativeAdTempModel());
                mStatesDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void loadAd() {
        // Users who are ad-free up to today get no interstitial.
        if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
            return;
        }
        int admobAdsType = AppApplication.getInstance().getConfigModel().getAdModel().getAdType();
        // An interstitial is prepared only for ad type 1 with a back-from-station tag starting
        // with INA; if reading the tag throws, it stays NA and nothing is loaded.
        if (admobAdsType == 1) {
            String controlFlag = "NA";
            try {
                controlFlag = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            } catch (Exception e) {
            }
            if (!TextUtils.isEmpty(controlFlag) && controlFlag.startsWith("INA")) {
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Closing the interstitial clears the application-level flag that
                        // onActivityCreated checks before calling loadAd.
                        AppApplication.getInstance().setAdAvailable(false);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        // Failures are reported with the numeric error code as text.
                        AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("AllStates", String.valueOf(i));
                    }
                });
                AdRequest.Builder adRequest = new AdRequest.Builder();
                // Consent type 1 adds the non-personalised extras bundle to the request; other
                // values send it unchanged.
                if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                    adRequest.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                }
                interstitialAd.loadAd(adRequest.build());
            }
        }
    }

    private void initAdView() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (isAdded()) {
                // Native ads are built and requested only when the main banner setting is on, the
                // same setting that adds the ad placeholder row.
                if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                    // Inflated and built once per attached activity; later onStart calls reuse the
                    // same view and loader.
                    // All ad rows share this single view instance.
                    if (adView == null) {
                        adView = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
                        adLoader = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_station_screen))
                                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                    @Override
                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                        try {
                                            // A loaded ad marks the view as fresh, so later
                                            // onStart calls skip reloading until onStop sets the
                                            // flag again.
                                            isAfterOnStop = false;
                                            // The loaded content fills the shared view in place,
                                            // so any ad row already showing it updates without a
                                            // rebind.
                                            addValuesAppInstallAdView(unifiedNativeAd, adView);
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
                                            // On failure the same view shows fallback content that
                                            // links to the store page.
                                            addValuesAppFailedAdView(adView);
                                            AnalyticsHelper.getInstance().sendNativeAdFailedEvent("AllStates", String.valueOf(errorCode));
                                        } catch (Exception e) {
                                        }
                                    }
                                })
                                .build();
                    }
                    // A new request goes out only after a stop or on first start, while the
                    // fragment is visible to the user and the loader is not already busy.
                    if (isAfterOnStop && getUserVisibleHint() && adLoader != null && !adLoader.isLoading()) {
                        AdRequest.Builder adRequest = new AdRequest.Builder();
                        if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                            // Same consent handling as the interstitial: consent type 1 asks for
                            // non-personalised ads.
                            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                        }
                        adLoader.loadAd(adRequest.build());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addValuesAppInstallAdView(final UnifiedNativeAd unifiedNativeAd, final UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView appImage = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
            TextView tvSponsor = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView heading = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView body = (TextView) adView.findViewById(R.id.appinstall_body);
            Button installBtn = (Button) adView.findViewById(R.id.appinstall_install_button);
            // The asset views are registered with the ad view before setNativeAd, so the SDK knows
            // which views show the headline, body, button and icon.
            adView.setHeadlineView(heading);
            adView.setBodyView(body);
            adView.setCallToActionView(installBtn);
            adView.setIconView(appImage);
            tvSponsor.setTextColor(Color.WHITE);
            heading.setText(unifiedNativeAd.getHeadline());
            body.setText(unifiedNativeAd.getBody());
            installBtn.setText(unifiedNativeAd.getCallToAction());
            heading.setBackgroundColor(Color.TRANSPARENT);
            body.setBackgroundColor(Color.TRANSPARENT);
            NativeAd.Image icon = unifiedNativeAd.getIcon();
            // Without an icon the image slot is cleared and shown as a grey square.
            if (icon == null) {
                appImage.setBackgroundColor(Color.GRAY);
                appImage.setImageDrawable(null);
            } else {
                appImage.setImageDrawable(icon.getDrawable());
                appImage.setBackgroundColor(Color.TRANSPARENT);
            }
            // Binding the ad comes last, after every asset view has its content.
            adView.setNativeAd(unifiedNativeAd);
        }
    }

    /**
     * Fills the shared ad view with fallback text and an icon when loading fails, and makes each
     * part open the store link.
     */
    private void addValuesAppFailedAdView(final UnifiedNativeAdView adView) {
        if (isAdded()) {
            ImageView appImage = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
            TextView tvSponsor = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView heading = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView body = (TextView) adView.findViewById(R.id.appinstall_body);
            Button installBtn = (Button) adView.findViewById(R.id.appinstall_install_button);
            tvSponsor.setTextColor(Color.WHITE);
            heading.setText(getString(R.string.ad_heading));
            body.setText(getString(R.string.ad_body));
            installBtn.setText(getString(R.string.ad_call_to_action));
            appImage.setImageResource(R.drawable.ic_podcast_app);
            heading.setBackgroundColor(Color.TRANSPARENT);
            body.setBackgroundColor(Color.TRANSPARENT);
            appImage.setBackgroundColor(Color.TRANSPARENT);
            // The whole ad view and each of its parts get the same click handler, so a tap
            // anywhere on the fallback ad opens the store link.
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        // The link is started in a new task, outside this app's back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });
            heading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });
            body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });
            appImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });
            installBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Index of the active sort choice, matching the order of the sort dialog items; 0 means the
     * source order.
     */
    private int currentSortType = 0;

    /**
     * Orders state names A to Z ignoring case by comparing upper-cased names. Any pair that
     * includes a non-StateModel returns 1, and so does any exception, which is logged.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            try {
                if (lhs instanceof StateModel && rhs instanceof StateModel) {
                    StateModel left = (StateModel) lhs;
                    StateModel right = (StateModel) rhs;
                    return left.getStateName().toUpperCase().compareTo(right.getStateName().toUpperCase());
                } else {
                    return 1;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                return 1;
            }
        }
    };

    /**
     * Same as aToZSort with the two names swapped, so "Texas" sorts before "Alabama".
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            try {
                if (lhs instanceof StateModel && rhs instanceof StateModel) {
                    StateModel left = (StateModel) lhs;
                    StateModel right = (StateModel) rhs;
                    return right.getStateName().toUpperCase().compareTo(left.getStateName().toUpperCase());
                } else {
                    return 1;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                return 1;
            }
        }
    };

    /**
     * Puts more stations first: counts of 12 and 5 give -1, so 12 comes before 5; equal counts
     * give 0; anything else, including non-StateModel pairs and exceptions, gives 1.
     */
    private static Comparator<Object> numbStationsSort = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            try {
                if (lhs instanceof StateModel && rhs instanceof StateModel) {
                    StateModel left = (StateModel) lhs;
                    StateModel right = (StateModel) rhs;
                    if (left.getStationCountInt() == right.getStationCountInt()) {
                        return 0;
                    } else if (left.getStationCountInt() > right.getStationCountInt()) {
                        return -1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    };
}
