/*
 * Shows a searchable, sortable list of languages loaded by GetLanguageListTask, with an optional
 * native ad row at the top, and opens LanguageStationActivity with a language's stations when its
 * row is tapped. The loaded data lives in two lists. mTaskList is the full source list, and
 * mDataList is what the adapter displays. Typing in the search field filters mTaskList, and the
 * adapter animates mDataList toward that result. onActivityCreated and setUserVisibleHint both
 * call getLanguageList, which only starts a load while mDataList is empty. The shared ad view is
 * built in initAdView on onStart and requested again when the fragment becomes visible after
 * onStop.
 */
package com.welnera.radioworld.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.welnera.radioworld.activities.LanguageStationActivity;
import com.welnera.radioworld.asynctask.GetLanguageListTask;
import com.welnera.radioworld.asynctask.GetLanguageStationTask;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnLanguageListCallback;
import com.welnera.radioworld.interfaces.OnLanguageStationListCallback;
import com.welnera.radioworld.interfaces.OnRecyclerItemClickListener;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.models.language.LanguageModel;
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
 * The fragment is its own listener for the search field's text, touch and focus events, for row
 * clicks from the adapter and for taps on the retry message.
 */
public class LanguageFragment extends Fragment implements TextWatcher, View.OnTouchListener, OnRecyclerItemClickListener, View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Index of the right-hand drawable in the array from getCompoundDrawables, which is ordered
     * left, top, right, bottom; onTouch uses it to hit-test the microphone or close icon.
     */
    private final int DRAWABLE_RIGHT = 2;
    private RecyclerView recyclerView;
    private LanguageAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Rows the adapter actually displays: LanguageModel entries, plus a NativeAdTempModel at index
     * 0 when ads are shown; animateTo and the adapter's mutators change it in place.
     */
    private List<Object> mDataList;
    /**
     * Unfiltered copy of the current list, kept in the same order as mDataList after each load or
     * sort; getFilteredList reads only from this list.
     */
    private List<Object> mTaskList;
    private EditText searchEditT;
    private LinearLayout emptyTextViewLayout;
    /**
     * Index of the last sort option chosen, 0 to 3, preselected when the sort dialog opens again.
     */
    private int currentSortType = 0;
    /**
     * True while the search text is non-empty; getItemViewType then treats every row as a language
     * row.
     */
    private boolean isSearching = false;
    /**
     * Starts true so the first ad request can run. It is cleared when a native ad loads and set
     * again in onStop, so each start cycle requests at most one new ad after a success. A failed
     * load leaves it true, so later triggers retry.
     */
    private boolean isAfterOnStop = true;
    private ProgressDialog genreStationsPD;
    private GetLanguageStationTask mStationListTask;
    private GetLanguageListTask mListTask;
    /**
     * Whether the right-hand icon is currently the close icon (clears the text) rather than the
     * microphone (starts speech input); onTouch branches on it.
     */
    private boolean isCloseButtonActivated = false;
    /**
     * Request code that onActivityResult checks to recognise the speech-recognition result.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;

    public LanguageFragment() {
    }

    /**
     * mDataList is created here, before any view exists, so the first emptiness check in
     * getLanguageList sees an empty list rather than null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataList = new ArrayList<>();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.language_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.language_swipe_refresh);
        searchEditT = (EditText) view.findViewById(R.id.language_edit_text);
        // Message shown in place of the list when loading fails; onClick retries the load when it
        // is tapped.
        emptyTextViewLayout = (LinearLayout) view.findViewById(R.id.refresh_layout_text_message);
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Guards all view wiring so nothing is set up against a fragment that is not attached to
        // an activity.
        if (isAdded()) {
            //Swipe Listener
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            emptyTextViewLayout.setOnClickListener(this);
            //Edit text listener
            searchEditT.addTextChangedListener(this);
            searchEditT.setOnTouchListener(this);
            searchEditT.setOnFocusChangeListener(this);
            // Starts with the magnifier on the left and the microphone on the right, which matches
            // isCloseButtonActivated being false.
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
            //Recycler View
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            /*
            This is called here because it should be called after all the
            views above have been initialized.
             */
            try {
                // Loads here only if no task exists yet and the page is visible; otherwise
                // setUserVisibleHint starts the load once the page is shown.
                if (mListTask == null && getUserVisibleHint())
                    getLanguageList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds the shared ad view on the first start and requests an ad when the visibility and
        // stop conditions allow it.
        initAdView();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Clear the cursor
        try {
            // Removing focus hides the cursor, and if the field had focus it makes onFocusChange
            // refresh the right-hand icon for the current text.
            if (searchEditT != null)
                searchEditT.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Allows the next onStart or visibility change to request a fresh native ad.
        isAfterOnStop = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded filters out visibility calls that arrive before attachment, when the views and
        // activity are not ready.
        if ((isAdded() && isVisibleToUser)) {
            // Does nothing once mDataList holds data, so swiping back to this page does not reload
            // the list.
            getLanguageList();
            // Uses the same conditions as initAdView: the fragment must have been stopped since
            // the last successful ad, and the loader must exist and be idle.
            if (isAfterOnStop && adLoader_1 != null && !adLoader_1.isLoading()) {
                AdRequest.Builder request = new AdRequest.Builder();
                // When the consent helper reports type 1, the non-personalised extras bundle is
                // attached to the request.
                if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                    Bundle extras = EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity());
                    request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                adLoader_1.loadAd(request.build());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the station fetch and closes its dialog, then cancels the list fetch. Each has
        // its own catch, so a failure in the first block does not skip the second.
        try {
            if (mStationListTask != null)
                mStationListTask.cancel();
            if (genreStationsPD != null && genreStationsPD.isShowing())
                genreStationsPD.dismiss();
        } catch (Exception ignored) {
        }
        try {
            if (mListTask != null)
                mListTask.cancel();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the native ad view built by initAdView.
            if (adView_1 != null)
                adView_1.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //For TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Does nothing until the list has loaded and the adapter exists. Non-empty text marks
        // searching and switches the right icon to close; empty text restores the microphone.
        if (mAdapter != null) {
            if (s.length() > 0) {
                isSearching = true;
                isCloseButtonActivated = true;
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
            } else {
                isSearching = false;
                isCloseButtonActivated = false;
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
            }
            // Example: with rows [ad, English, French] and the text "fr", the filtered list is
            // [French], so the ad and English rows are removed. Clearing the text yields all of
            // mTaskList again, and the missing rows are re-added in that order.
            mAdapter.animateTo(mAdapter.getFilteredList(s.toString()));
            if (s.length() == 0) {
                // After the text is cleared, jumps back to the first row so the restored list is
                // shown from its start.
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    //For Touch Listener of EditText
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A finger lift counts as a tap on the right icon when its raw x lies within the icon's
        // width of the field's right edge. Example: with the right edge at 1000 and a 48-wide
        // icon, any x of 952 or more matches.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                if (isCloseButtonActivated) {
                    // Clearing the text fires onTextChanged, which restores the full list and the
                    // microphone icon.
                    searchEditT.setText("");
                    searchEditT.clearFocus();
                } else {
                    try {
                        // Asks for free-form recognition; the result returns to onActivityResult
                        // under SPEECH_REQUEST_CODE.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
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
        // Returning false lets the EditText still process the touch itself, for example to place
        // the cursor.
        return false;
    }

    //For Focus Listener of EditText
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Keeps the right icon and isCloseButtonActivated in step with the trimmed text on every
        // focus change. Any non-blank text shows close; blank text shows the microphone, whether
        // or not the field has focus.
        if (v.getId() == R.id.language_edit_text) {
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Speech to text
    @Override
    public void onActivityResult(int matchCode, int resCode, Intent data) {
        // The first entry of EXTRA_RESULTS is the recogniser's top match. Setting it as the text
        // runs onTextChanged, which filters the list.
        if (matchCode == SPEECH_REQUEST_CODE && resCode == getActivity().RESULT_OK) {
            ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = texts.get(0);
            if (!TextUtils.isEmpty(spokenText) && searchEditT != null) {
                AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("LANGUAGE", spokenText);
                searchEditT.setText(spokenText);
                // Puts the cursor after the inserted text.
                searchEditT.setSelection(spokenText.length());
            }
        }
    }

    //Custom Row RecyclerView
    @Override
    public void onItemClick(Object object, int position) {
        if (isAdded()) {
            // Only LanguageModel rows open a station list; the ad row is ignored.
            if (object instanceof LanguageModel) {
                LanguageModel languageModel = (LanguageModel) object;
                Logger.show(languageModel.getLanguageName());
                //Getting the recently accessed info
                String recentStationInfo = PreferenceHelper.getPrefUserRecentlyAccessedLanguage(getActivity());
                // If a recently accessed record is stored, it is passed to ApiDataHelper for
                // update; otherwise a new one is created and saved in preferences.
                if (recentStationInfo != null) {
                    ApiDataHelper.getInstance().updateUserRecentAccessedData(recentStationInfo, "Language", languageModel.getLanguageName(), languageModel.getLanguageCode(), languageModel.getLanguageImageUrl());
                } else {
                    recentStationInfo = ApiDataHelper.getInstance().createUserRecentAccessedData("Language", languageModel.getLanguageName(), languageModel.getLanguageCode(), languageModel.getLanguageImageUrl());
                    PreferenceHelper.setPrefUserRecentlyAccessedLanguage(getActivity(), recentStationInfo);
                }

                getLanguageStationList(languageModel);
            }
        }
    }

    //To handle click on the empty-list message
    @Override
    public void onClick(View v) {
        if (!isAdded()) {
            return;
        }
        if (v.getId() == R.id.refresh_layout_text_message) {
            // Shows the list area again and retries the load. getLanguageList proceeds because a
            // failed load never fills mDataList.
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            emptyTextViewLayout.setVisibility(View.GONE);
            getLanguageList();
        }
    }

    private void getLanguageList() {
        // Creates a GetLanguageListTask only while no languages are held. Its callbacks drive the
        // refresh spinner and, on success, fill both lists and attach a new adapter.
        if (mDataList == null || mDataList.size() == 0) {
            mListTask = new GetLanguageListTask(getActivity(), new OnLanguageListCallback() {
                @Override
                public void onStartTask() {
                    showSwipeProgress();
                }

                @Override
                public void onCompleteTask(List<LanguageModel> languageModelList) {
                    try {
                        if (isAdded()) {
                            // A null list means the load failed, so the list is hidden and the
                            // tappable retry message is shown.
                            if (languageModelList == null) {
                                stopSwipeProgress();
                                swipeRefreshLayout.setVisibility(View.GONE);
                                emptyTextViewLayout.setVisibility(View.VISIBLE);
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                emptyTextViewLayout.setVisibility(View.GONE);
                                // Stores an untouched copy in ApiDataHelper; resetListData
                                // rebuilds both lists from it before each sort.
                                ApiDataHelper.getInstance().setLanguageList(languageModelList);
                                // Both lists are refilled in place, creating them only if null, so
                                // the adapter, which reads mDataList directly, keeps the same list
                                // object.
                                if (mDataList == null) {
                                    mDataList = new ArrayList<>();
                                } else {
                                    mDataList.clear();
                                }
                                if (mTaskList == null) {
                                    mTaskList = new ArrayList<>();
                                } else {
                                    mTaskList.clear();
                                }
                                mTaskList.addAll(languageModelList);
                                mDataList.addAll(languageModelList);

                                // Inserts the ad placeholder at index 0 of both lists when ads are
                                // enabled.
                                addNativeAdModel();

                                searchEditT.setVisibility(View.VISIBLE);
                                // The adapter is only created after the lists are filled, and
                                // onTextChanged ignores input until it exists.
                                mAdapter = new LanguageAdapter(LanguageFragment.this);
                                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                recyclerView.setAdapter(mAdapter);
                                // Called after mDataList is filled, so stopSwipeProgress disables
                                // pull-to-refresh.
                                stopSwipeProgress();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onCancelTask() {
                    stopSwipeProgress();
                }
            });

        }
    }


    private void getLanguageStationList(final LanguageModel languageModel) {
        try {
            // Cancels any earlier station fetch before creating one for the tapped language.
            if (mStationListTask != null)
                mStationListTask.cancel();
        } catch (Exception ignored) {
        }
        // The callbacks show a blocking progress dialog. On success they store the stations in
        // ApiDataHelper and open LanguageStationActivity; on cancel they close the dialog.
        mStationListTask = new GetLanguageStationTask(new OnLanguageStationListCallback() {
            @Override
            public void onStart() {
                if (isAdded()) {
                    genreStationsPD = new ProgressDialog(getActivity());
                    genreStationsPD.setMessage(getString(R.string.please_wait));
                    genreStationsPD.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode,
                                             KeyEvent event) {
                            // Back while the dialog is showing cancels the fetch. Returning false
                            // still lets the dialog handle the key itself.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                if (mStationListTask != null) {
                                    mStationListTask.cancel();
                                }
                            }
                            return false;
                        }
                    });
                    genreStationsPD.show();
                }
            }

            @Override
            public void onComplete(List<StationModel> stationsList, LanguageModel model) {
                Logger.show("Complete");
                if (isAdded()) {
                    try {
                        if (genreStationsPD != null && genreStationsPD.isShowing()) {
                            genreStationsPD.dismiss();
                        }
                    } catch (Exception e) {
                    }
                    Logger.show("isAdded");
                    // A null station list opens nothing; the dialog has already been dismissed
                    // above.
                    if (stationsList != null) {
                        Logger.show("Nt Null");
                        List<Object> list = new ArrayList<>();
                        list.addAll(stationsList);
                        // The stations are handed over through ApiDataHelper, and only the
                        // LanguageModel travels in the intent extra.
                        ApiDataHelper.getInstance().setLanguageStationList(list);
                        Intent i = new Intent(getActivity().getApplicationContext(), LanguageStationActivity.class);
                        i.putExtra("language_station_country_name", languageModel);
                        startActivity(i);
                    }
                }
            }

            @Override
            public void onCancel() {
                try {
                    if (genreStationsPD != null && genreStationsPD.isShowing()) {
                        genreStationsPD.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        }, languageModel, false);
    }

    private void addNativeAdModel() {
        // Ad-free users get no placeholder. Otherwise, a separate NativeAdTempModel goes to index
        // 0 of each list when the main-banner flag is on. Any failure reading the config is logged
        // and leaves both lists without an ad row.
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
                return;
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mTaskList.add(0, new NativeAdTempModel());
                mDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Single native ad view shared by the ad row; onBindViewHolder moves it into whichever
     * container binds it.
     */
    private UnifiedNativeAdView adView_1;
    /**
     * Created together with adView_1; its listeners fill adView_1 with the loaded ad, or with
     * fallback content on failure.
     */
    private AdLoader adLoader_1;

    private void initAdView() {
        try {
            // Ad-free users skip both building the view and requesting ads.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
                return;
            if (isAdded() && AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                // The view and loader are built once per fragment instance; later starts reuse
                // them and only issue a new request.
                if (adView_1 == null) {
                    adView_1 = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
                    adLoader_1 = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_main_screen)).forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            try {
                                // A successful load stops further requests until onStop sets the
                                // flag again.
                                isAfterOnStop = false;
                                Log.e("ADS", "NATIVE_AD_LOADED_COUNTRY");
                                addValuesAppInstallAdView(unifiedNativeAd, adView_1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            try {
                                // On failure the view shows fixed text and an icon that link to a
                                // store page, and the error code is sent to analytics.
                                addValuesAppFailedAdView(adView_1);
                                AnalyticsHelper.getInstance().sendNativeAdFailedEvent("Language", String.valueOf(i));
                            } catch (Exception ignored) {
                            }
                        }
                    }).build();
                }
                // The request also needs the page to be visible, so hidden pages load their ad
                // later through setUserVisibleHint.
                if (isAfterOnStop && getUserVisibleHint() && adLoader_1 != null && !adLoader_1.isLoading()) {
                    AdRequest.Builder request = new AdRequest.Builder();
                    if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        Bundle extras = EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity());
                        request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    adLoader_1.loadAd(request.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addValuesAppInstallAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Registers the headline, body, call-to-action and icon views with the native ad view so
        // the ads library can attribute clicks to them. It then fills them from the ad and calls
        // setNativeAd last, once the asset views are in place.
        if (isAdded()) {
            ImageView appIcon = adView.findViewById(R.id.appinstall_app_icon);
            TextView txtHeadline = adView.findViewById(R.id.id_ad_title_tv);
            TextView headline = adView.findViewById(R.id.appinstall_headline);
            TextView description = adView.findViewById(R.id.appinstall_body);
            Button channelCount = adView.findViewById(R.id.appinstall_install_button);

            adView.setHeadlineView(headline);
            adView.setBodyView(description);
            adView.setCallToActionView(channelCount);
            adView.setIconView(appIcon);

            txtHeadline.setTextColor(Color.WHITE);
            headline.setText(nativeAd.getHeadline());
            description.setText(nativeAd.getBody());
            channelCount.setText(nativeAd.getCallToAction());
            headline.setBackgroundColor(Color.TRANSPARENT);
            description.setBackgroundColor(Color.TRANSPARENT);

            final NativeAd.Image icon = nativeAd.getIcon();

            // Without an icon, a grey background is left as a placeholder.
            if (icon == null) {
                appIcon.setBackgroundColor(Color.GRAY);
                appIcon.setImageDrawable(null);
            } else {
                appIcon.setImageDrawable(icon.getDrawable());
                appIcon.setBackgroundColor(Color.TRANSPARENT);
            }
            adView.setNativeAd(nativeAd);
        }
    }

    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {
        // Fills the ad layout with string-resource text and a fixed icon, and makes the whole view
        // and each part open the podcast_app_play_store_link URL. Exceptions from startActivity,
        // such as no app handling the link, are ignored.
        if (isAdded()) {
            ImageView appIcon = adView.findViewById(R.id.appinstall_app_icon);
            TextView txtHeadline = adView.findViewById(R.id.id_ad_title_tv);
            TextView headline = adView.findViewById(R.id.appinstall_headline);
            TextView description = adView.findViewById(R.id.appinstall_body);
            Button channelCount = adView.findViewById(R.id.appinstall_install_button);

            txtHeadline.setTextColor(Color.WHITE);
            headline.setText(getString(R.string.ad_heading));
            description.setText(getString(R.string.ad_body));
            channelCount.setText(getString(R.string.ad_call_to_action));
            appIcon.setImageResource(R.drawable.ic_podcast_app);

            headline.setBackgroundColor(Color.TRANSPARENT);
            description.setBackgroundColor(Color.TRANSPARENT);
            appIcon.setBackgroundColor(Color.TRANSPARENT);

            // The same handler is also attached to each child. That way, taps on children that
            // take clicks themselves, such as the Button, still open the link.
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        // Starts the viewer as a new task because the link opens another app.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignore) {
                    }
                }
            });

            headline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignore) {
                    }
                }
            });

            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignore) {
                    }
                }
            });

            appIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignore) {
                    }
                }
            });

            channelCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    /**
     * Holds the container into which onBindViewHolder places the shared ad view.
     */
    private static class LanguageAdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout relativeLayout;

        public LanguageAdViewHolder(View itemView) {
            super(itemView);
            relativeLayout = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    /**
     * Inner adapter that reads the fragment's mDataList directly, so every change to that list
     * must go through its notify calls. Row clicks go to the listener passed in, which is the
     * fragment.
     */
    public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private OnRecyclerItemClickListener listener;
        /**
         * Separates ad rows from language rows in getItemViewType and onCreateViewHolder.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;


        public LanguageAdapter(OnRecyclerItemClickListener listener) {
            this.listener = listener;
            // MATERIAL is the library's preset palette, which supplies letter-tile colours.
            colorGenerator = ColorGenerator.MATERIAL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ADS) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                return new LanguageAdViewHolder(view);
            } else {
                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_genre_row, parent, false);
                return new LanguageAdapterVH(view, listener);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (position == -1)
                return;
            if (getItemViewType(position) == VIEW_TYPE_ADS) {
                LanguageAdViewHolder adHolder = (LanguageAdViewHolder) holder;
                // Only an empty container is filled; a recycled holder that already holds the ad
                // view is left as it is. The ad view is first detached from any earlier parent,
                // because a View can have only one parent.
                if (adHolder != null && adHolder.relativeLayout.getChildCount() == 0) {
                    adHolder.relativeLayout.removeAllViews();
                    try {
                        if (adView_1.getParent() != null) {
                            ((ViewGroup) adView_1.getParent()).removeView(adView_1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (adView_1 != null) {
                        adHolder.relativeLayout.addView(adView_1);
                        Logger.show("Language > ChildAdded");
                    }
                }
            } else {
                // Rows that are not a LanguageModel are not bound.
                if (mDataList.get(position) instanceof LanguageModel) {
                    LanguageModel languageModel = (LanguageModel) mDataList.get(position);
                    LanguageAdapterVH holderCountry = (LanguageAdapterVH) holder;

                    holderCountry.mLanguageTitle_tv.setText(languageModel.getLanguageName());
                    holderCountry.mLanguageCount_tv.setText(languageModel.getLanguageCount());
                    // Loads the remote image when a URL is set. Otherwise it draws a rounded tile
                    // with up to two upper-case letters of the name: "English" gives "EN", "x"
                    // gives "X", and an empty name gives "#".
                    if (!TextUtils.isEmpty(languageModel.getLanguageImageUrl())) {
                        ImageHelper.getInstance().displayImage(languageModel.getLanguageImageUrl(), R.drawable.ic_genre_default, holderCountry.mLanguageImage_iv);
                    } else {
                        String compareText;
                        if (!TextUtils.isEmpty(languageModel.getLanguageName())) {
                            if (languageModel.getLanguageName().length() > 1) {
                                compareText = languageModel.getLanguageName().trim().substring(0, 2);
                                compareText = String.valueOf(compareText).toUpperCase();
                            } else {
                                compareText = languageModel.getLanguageName().trim().charAt(0) + "";
                                compareText = String.valueOf(compareText).toUpperCase();
                            }
                        } else {
                            compareText = "#";
                        }
                        // The tile colour is keyed on count plus name. ColorGenerator hashes the
                        // key, so the same language gets the same colour on every bind.
                        TextDrawable italianDrawable = getImageDrawable(compareText, getColorCode(languageModel.getLanguageCount() + languageModel.getLanguageName()));
                        holderCountry.mLanguageImage_iv.setImageDrawable(italianDrawable);
                    }
                }
            }
        }


        ColorGenerator colorGenerator;

        private TextDrawable getImageDrawable(String name, int color) {
            // Builds a rounded-rectangle tile with a corner radius of 4.
            return TextDrawable.builder().buildRoundRect(name, color, 4);
        }

        private int getColorCode(String nameText) {
            // Returns colorGenerator's colour for a non-empty key; for an empty key it returns
            // R.color.colorPrimary as it stands.
            int colorCode = R.color.colorPrimary;
            if (!TextUtils.isEmpty(nameText)) {
                colorCode = colorGenerator.getColor(nameText);
            }
            return colorCode;
        }

        @Override
        public int getItemCount() {
            // Counts the rows currently in mDataList, which may be a filtered subset during a
            // search.
            return mDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // While searching, every row is reported as a language row; the filtered list holds no
            // ad placeholder.
            if (isSearching) {
                return VIEW_TYPE_LIST_ITEM;
            }
            if (mDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            } else {
                return VIEW_TYPE_LIST_ITEM;
            }
        }

        public List<Object> getFilteredList(String mQueryText) {
            // Case-insensitive substring match on names over mTaskList. A null or empty query
            // returns all of mTaskList, including any ad placeholder; a non-empty query returns
            // only matching languages. A query of only spaces trims to "", which every name
            // contains, so all languages match but the ad row is left out.
            List<Object> filteredList = new ArrayList<>();
            if (mQueryText != null) {
                if (mQueryText.length() == 0) {
                    filteredList.addAll(mTaskList);
                } else {
                    for (int i = 0; i < mTaskList.size(); i++) {
                        if (mTaskList.get(i) instanceof LanguageModel) {
                            LanguageModel languageModel = (LanguageModel) mTaskList.get(i);
                            String name = languageModel.getLanguageName().toLowerCase();
                            if (name.contains(mQueryText.toString().trim().toLowerCase())) {
                                filteredList.add(languageModel);
                            }
                        }
                    }
                }
            } else {
                filteredList.addAll(mTaskList);
            }
            return filteredList;
        }

        /**
         * Turns mDataList into the given list using per-item notifications, which is what animates
         * the rows. The three passes must run in this order: removals first, then additions at
         * their target index, then moves. The later passes assume the removed rows are already
         * gone.
         */
        public void animateTo(List<Object> glist) {
            applyAndAnimateRemovals(glist);
            applyAndAnimateAdditions(glist);
            applyAndAnimateMovedItems(glist);
        }

        private void applyAndAnimateRemovals(List<Object> newList) {
            // Walks backwards so that removing row i does not shift the indices still to be
            // visited.
            for (int i = mDataList.size() - 1; i >= 0; i--) {
                final Object model = mDataList.get(i);
                if (!newList.contains(model)) {
                    removeItem(i);
                }
            }
        }

        /**
         * Inserting at the new list's index keeps mDataList lined up with the new list up to i,
         * since all rows not in it were removed first.
         */
        private void applyAndAnimateAdditions(List<Object> newList) {
            for (int i = 0, count = newList.size(); i < count; i++) {
                final Object model = newList.get(i);
                if (!mDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        /**
         * Fixes any remaining order differences by moving each row to its target index, starting
         * from the end.
         */
        private void applyAndAnimateMovedItems(List<Object> newList) {
            for (int toPosition = newList.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newList.get(toPosition);
                final int fromPosition = mDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        /**
         * Each mutator changes mDataList and sends the matching fine-grained notification, so the
         * RecyclerView's view of the data stays consistent with the list.
         */
        public Object removeItem(int position) {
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
     * Row holder whose click looks up the current row's object in mDataList by adapter position at
     * click time and passes it to the listener.
     */
    public class LanguageAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mLanguageTitle_tv;
        private TextView mLanguageCount_tv;
        private ImageView mLanguageImage_iv;
        private OnRecyclerItemClickListener listener;

        public LanguageAdapterVH(View rootView, OnRecyclerItemClickListener listener) {
            super(rootView);
            mLanguageTitle_tv = (TextView) rootView.findViewById(R.id.cust_genre_name);
            mLanguageImage_iv = (ImageView) rootView.findViewById(R.id.cust_genre_image);
            mLanguageCount_tv = (TextView) rootView.findViewById(R.id.cust_genre_count);
            this.listener = listener;
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int position = getAdapterPosition();
                // NO_POSITION means the row is being removed or has not been laid out yet, so the
                // click is dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onItemClick(mDataList.get(position), position);
            }
        }
    }

    /**
     * Shows the refresh spinner only while no data is held. setRefreshing is posted to the view's
     * message queue so it runs after the current layout pass.
     */
    private void showSwipeProgress() {
        try {
            if (isAdded()) {
                if (swipeRefreshLayout != null) {
                    if (mDataList == null || mDataList.size() == 0) {
                        swipeRefreshLayout.setEnabled(true);
                        swipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(true);
                                }
                            }
                        });
                    } else {
                        // With data already loaded, no spinner is shown for a new load.
                        Logger.show("mdatalist null");
                    }
                } else {
                    Logger.show("swipe null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showSortDialog() {
        // Offered only once data has loaded. Each choice rebuilds both lists from ApiDataHelper's
        // stored copy and sorts them: 0 keeps the source order, 1 is A to Z, 2 is Z to A and 3 is
        // by station count. It then re-adds the ad placeholder at the top and reattaches the
        // adapter.
        if (mDataList != null && mDataList.size() > 0) {
            try {
                if (isAdded()) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.sort_language_dialog_title);
                    alert.setSingleChoiceItems(R.array.sort_dialog_items_countries, currentSortType, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case 0: //Default
                                    resetListData();
                                    addNativeAdModel();
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 1: //AtoZ
                                    resetListData();
                                    Collections.sort(mDataList, aToZSort);
                                    Collections.sort(mTaskList, aToZSort);
                                    addNativeAdModel();
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 2: //ZtoA
                                    resetListData();
                                    Collections.sort(mDataList, zToASort);
                                    Collections.sort(mTaskList, zToASort);
                                    addNativeAdModel();
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 3: //Number
                                    try {
                                        resetListData();
                                        Collections.sort(mDataList, numbStationSort);
                                        Collections.sort(mTaskList, numbStationSort);
                                        addNativeAdModel();
                                        recyclerView.setAdapter(mAdapter);
                                    } catch (Exception ignore) {
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Reapplies the current search text, so a sorted list stays filtered;
                            // with empty text it diffs against the full mTaskList.
                            mAdapter.animateTo(mAdapter.getFilteredList(searchEditT.getText().toString()));
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Compares names upper-cased, so case is ignored. A pair involving a non-LanguageModel, or a
     * name that throws, compares as equal.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            try {
                if (lhs instanceof LanguageModel && rhs instanceof LanguageModel) {
                    LanguageModel lhlmodel = (LanguageModel) lhs;
                    LanguageModel lhrmodel = (LanguageModel) rhs;
                    String e = lhlmodel.getLanguageName().toUpperCase();
                    String f = lhrmodel.getLanguageName().toUpperCase();
                    return e.compareTo(f);
                }
                return 0;
            } catch (Exception e) {
                return 0;
            }
        }
    };

    /**
     * Same comparison as aToZSort with the arguments swapped, which reverses the order.
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            try {
                if (lhs instanceof LanguageModel && rhs instanceof LanguageModel) {
                    LanguageModel lhlmodel = (LanguageModel) lhs;
                    LanguageModel lhrmodel = (LanguageModel) rhs;
                    String e = lhlmodel.getLanguageName().toUpperCase();
                    String f = lhrmodel.getLanguageName().toUpperCase();
                    return f.compareTo(e);
                }
                return 0;
            } catch (Exception e) {
                return 0;
            }
        }
    };

    // Sorts by station count, highest first
    private static Comparator<Object> numbStationSort = new Comparator<Object>() {

        // Counts are parsed from strings. Example: counts "12" and "30" give e=12 and f=30, and
        // the result 1 places 30 before 12. If the first parse fails, both stay 0; if only the
        // second fails, only it becomes 0. Any pair with a non-LanguageModel returns 1.
        @Override
        public int compare(Object lhs, Object rhs) {
            if (lhs instanceof LanguageModel && rhs instanceof LanguageModel) {
                LanguageModel lhlmodel = (LanguageModel) lhs;
                LanguageModel lhrmodel = (LanguageModel) rhs;
                int e = 0;
                int f = 0;
                try {
                    e = Integer.parseInt(lhlmodel.getLanguageCount());
                    f = Integer.parseInt(lhrmodel.getLanguageCount());
                } catch (Exception ignore) {
                }
                if (e == f) {
                    return 0;
                } else if (f < e) {
                    return -1;
                } else {
                    return 1;
                }
            }
            return 1;
        }
    };

    /**
     * Restores both lists to the order stored by getLanguageList, dropping the ad placeholder and
     * any earlier sort. Every caller then re-adds the placeholder with addNativeAdModel.
     */
    private void resetListData() {
        try {
            mTaskList.clear();
            mTaskList.addAll(ApiDataHelper.getInstance().getLanguageList());
            mDataList.clear();
            mDataList.addAll(ApiDataHelper.getInstance().getLanguageList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the spinner. Pull-to-refresh stays enabled only while no data is held, and no refresh
     * listener is set in either case, so a swipe starts no reload; retries go through the
     * empty-message tap.
     */
    private void stopSwipeProgress() {
        try {
            if (isAdded()) {
                Logger.show("LanguageFragment stopSwipeProgress");
                if (swipeRefreshLayout != null) {
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (mDataList == null || mDataList.size() == 0) {
                        swipeRefreshLayout.setEnabled(true);
                        swipeRefreshLayout.setOnRefreshListener(null);
                    } else {
                        swipeRefreshLayout.setEnabled(false);
                        swipeRefreshLayout.setOnRefreshListener(null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
