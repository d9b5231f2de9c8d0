/*
 * Shows a list of radio genres loaded by GetGenreListTask. An optional native ad row can sit at
 * the top of the list. A search field filters the list with animated adapter updates, a dialog
 * re-sorts it, and tapping a genre fetches its stations and opens GenreStationActivity. Two lists
 * are shared state: mTaskList keeps the full loaded rows and is the source for filtering, while
 * mDataList is what GenreAdapter shows and is changed in place by its add, remove and move
 * helpers. Loading starts from onActivityCreated or setUserVisibleHint and only while mDataList is
 * empty. Ad requests are gated by isAfterOnStop, which onStop sets and a successful ad load
 * clears.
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
import com.welnera.radioworld.activities.GenreStationActivity;
import com.welnera.radioworld.asynctask.GetGenreListTask;
import com.welnera.radioworld.asynctask.GetGenreStationTask;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnGenreListCallback;
import com.welnera.radioworld.interfaces.OnGenreStationListCallback;
import com.welnera.radioworld.interfaces.OnRecyclerItemClickListener;
import com.welnera.radioworld.models.GenreModel;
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

import static android.app.Activity.RESULT_OK;

public class GenreFragment extends Fragment implements TextWatcher, View.OnTouchListener,
        OnRecyclerItemClickListener, View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Gap in pixels between the search text and its left and right icons, applied again after
     * every icon swap because each swap goes through setCompoundDrawablesWithIntrinsicBounds.
     */
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;
    /**
     * Index of the right-hand entry in the array from getCompoundDrawables, whose order is left,
     * top, right, bottom; onTouch uses it to hit-test the microphone or close icon.
     */
    private final int DRAWABLE_RIGHT = 2;
    /**
     * Request code that onActivityResult matches to pick out results coming back from the speech
     * recognizer.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Rows the adapter currently displays. The adapter reads this list directly and its helpers
     * mutate it, so every change must be paired with the matching notify call.
     */
    private List<Object> mDataList;
    private GetGenreListTask mListTask;
    private GenreAdapter mAdapter;
    private LinearLayout emptyTextViewLayout;
    /**
     * Position of the chosen sort option, 0 to 3. It is passed back as the preselected item the
     * next time the sort dialog opens.
     */
    private int currentSortType = 0;
    private EditText searchEditT;
    /**
     * Full unfiltered copy of the loaded rows, including any ad placeholder. getFilteredList reads
     * from it, so a search is computed against this list and not against the rows on screen.
     */
    private List<Object> mTaskList;
    /**
     * True while the search text is non-empty; getItemViewType then reports every row as a list
     * item.
     */
    private boolean isSearching = false;
    /**
     * Most recent station fetch, kept so that a new tap or a back press on the progress dialog can
     * cancel it.
     */
    private GetGenreStationTask mStationListTask;
    private ProgressDialog genreStationsPD;
    /**
     * Starts true so the first time the fragment is visible an ad is requested. onStop sets it
     * true again and a loaded ad clears it, so a new ad is requested only after the fragment has
     * been stopped.
     */
    private boolean isAfterOnStop = true;
    /**
     * True when the right-hand icon shows close rather than microphone; onTouch uses it to choose
     * between clearing the text and starting voice input.
     */
    private boolean isCloseButtonActivated = false;
    /*AdMob*/
    private AdLoader adLoader;
    /**
     * One ad view shared by the whole list. initAdView builds it once, and onBindViewHolder moves
     * it into whichever ad row holder is bound.
     */
    private UnifiedNativeAdView adView;

    public GenreFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that the emptiness checks in getGenreList and showSwipeProgress see an
        // empty list rather than null before the first load.
        mDataList = new ArrayList<>();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_genre, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.genre_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.genre_swipe_refresh);
        searchEditT = (EditText) view.findViewById(R.id.genre_edit_text);
        emptyTextViewLayout = (LinearLayout) view.findViewById(R.id.refresh_layout_text_message);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners and icons are wired only while the fragment is attached; the view fields were
        // filled in onCreateView just before this.
        if (isAdded()) {
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            emptyTextViewLayout.setOnClickListener(this);
            searchEditT.addTextChangedListener(this);
            searchEditT.setOnTouchListener(this);
            searchEditT.setOnFocusChangeListener(this);
            // Starting icons are the magnifier on the left and the microphone on the right; the
            // right one is swapped for close once text is entered.
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            try {
                // Loads only when no task exists yet and this page is the one currently visible to
                // the user. A page hidden in a pager waits until setUserVisibleHint(true) starts
                // the load.
                if (mListTask == null) {
                    if (getUserVisibleHint()) {
                        getGenreList();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. The loader is built once, and an ad is requested here only when
        // isAfterOnStop is set and the page is visible.
        initAdView();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (searchEditT != null) {
                // Dropping focus on resume lets onFocusChange pick the right-hand icon again from
                // the current text.
                searchEditT.clearFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the fragment was stopped, so the next start or visibility change asks for a
        // fresh ad.
        isAfterOnStop = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isAdded()) {
            if (isVisibleToUser) {
                // getGenreList does nothing if mDataList already has rows, so repeated visibility
                // changes do not refetch the list.
                getGenreList();
                if (isAfterOnStop) {
                    // adLoader stays null when initAdView returned early, for example for an
                    // ad-free user or when the main banner flag is off, so no ad request is made.
                    if (adLoader == null) {
                        return;
                    }
                    // Skips the request while a previous one is still loading, so requests do not
                    // pile up on the same loader.
                    if (!adLoader.isLoading()) {
                        AdRequest.Builder request = new AdRequest.Builder();
                        final int adType = EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity());
                        // When EEAConsentHelper reports consent type 1, the non-personalised
                        // extras bundle is attached to the AdMob adapter before the request is
                        // built.
                        if (adType == 1) {
                            Bundle extras = EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity());
                            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }
                        adLoader.loadAd(request.build());
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            if (mListTask != null) {
                // Cancels any pending genre load when the fragment leaves its activity. The load
                // callbacks also check isAdded before touching views.
                mListTask.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null) {
                // Releases the shared native ad view together with the fragment.
                adView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // mAdapter is null until the first load completes. Until then, typing changes only the
        // text: no filtering and no icon swap happen.
        if (mAdapter != null) {
            if (s.length() > 0) {
                // Non-empty text enters search mode and turns the right icon into a close button;
                // empty text restores the microphone.
                isSearching = true;
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                isCloseButtonActivated = true;
            } else {
                isSearching = false;
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                searchEditT.setCompoundDrawablePadding(EDIT_TEXT_DRAWABLE_PADDING);
                isCloseButtonActivated = false;
            }
            // Filters mTaskList by the current text and animates mDataList to match. An empty
            // query brings back every row of mTaskList, including the ad placeholder at index 0.
            mAdapter.animateTo(mAdapter.getFilteredList(s.toString()));
            if (s.length() == 0) {
                // Clearing the search returns the list to its top, where the ad row and the first
                // genres sit.
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up event is handled, so one tap triggers the action once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap counts as hitting the right icon when its raw X is at or past the field's
            // right edge minus the icon width. For example, a right edge of 1000 and a 72-pixel
            // icon make any X of 928 or more a hit.
            if (event.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                if (isCloseButtonActivated) {
                    // Setting empty text fires onTextChanged, which restores the microphone icon,
                    // leaves search mode and shows the full list again.
                    searchEditT.setText("");
                    searchEditT.clearFocus();
                } else {
                    try {
                        // Asks for free-form speech. The transcription comes back through
                        // onActivityResult under SPEECH_REQUEST_CODE.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        startActivityForResult(intent, SPEECH_REQUEST_CODE);
                    } catch (ActivityNotFoundException a) {
                        // No activity on the device handles speech recognition; the user gets a
                        // toast and the exception is logged.
                        Toast.makeText(getActivity(), R.string.id_speech_to_error_msg, Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(a);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                // Returning false in both paths lets the EditText still handle the touch itself,
                // for cursor placement and focus.
                return false;
            }

        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.genre_edit_text) {
            try {
                // Three cases: focused with blank text shows the microphone, any non-blank text
                // shows close, and anything else shows the microphone. Text is trimmed here, so
                // whitespace-only input counts as blank in this method.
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


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The recognizer returns a list of candidate transcriptions, ranked; only the
                // first one is used.
                List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (!TextUtils.isEmpty(results.get(0))) {
                    String spokenText = results.get(0);
                    if (searchEditT != null) {
                        AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("GENRE", spokenText);
                        // setText fires onTextChanged, so a voice query runs the same filter as
                        // typing. setSelection then places the cursor after the spoken text.
                        searchEditT.setText(spokenText);
                        searchEditT.setSelection(spokenText.length());
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(Object mData, int position) {
        if (isAdded()) {
            // Only genre rows react to clicks; the ad placeholder is ignored.
            if (mData instanceof GenreModel) {
                GenreModel model = (GenreModel) mData;
                Logger.show(model.getGenreTitle());
                // Records the genre as recently accessed. If the preference already holds JSON,
                // ApiDataHelper updates that data; otherwise a new record is created and stored in
                // the preference.
                String userJsonData = PreferenceHelper.getPrefUserRecentlyAccessedGenre(getActivity());
                if (userJsonData != null) {
                    ApiDataHelper.getInstance().updateUserRecentAccessedData(userJsonData, "Genre", model.getGenreTitle(), model.getGenreId(), model.getGenreImage());
                } else {
                    userJsonData = ApiDataHelper.getInstance().createUserRecentAccessedData("Genre", model.getGenreTitle(), model.getGenreId(), model.getGenreImage());
                    PreferenceHelper.setPrefUserRecentlyAccessedGenre(getActivity(), userJsonData);
                }
                // After recording, the genre's stations are fetched, and the station screen opens
                // when they arrive.
                getGenreStationList(model);
            }
        }
    }

    /*ADMOB*/
    private void initAdView() {
        try {
            // Ad-free users return before any loader is built, so adLoader stays null and the
            // visibility path skips ads too.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                //Don't show ad if WS User
                return;
            }
            if (isAdded()) {
                // The same config flag gates the placeholder row in addNativeAdModel, so the ad
                // row and the ad view are either both present or both absent.
                final boolean isShowAd = AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner();
                if (isShowAd) {
                    // Built only once; later starts reuse the same loader and ad view.
                    if (adView == null) {
                        // Inflated with no parent; onBindViewHolder attaches it to the ad row's
                        // container.
                        adView = (UnifiedNativeAdView) getActivity().getLayoutInflater()
                                .inflate(R.layout.country_row_ad_view, null);
                        AdLoader.Builder builder = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_main_screen));
                        adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                try {
                                    // Clearing the flag stops further ad requests until the next
                                    // onStop.
                                    isAfterOnStop = false;
                                    Logger.show("NATIVE_AD_LOADED_GENRE");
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
                                    // On failure the same view is filled with in-app promotion
                                    // content linking to a store page, so the ad row does not stay
                                    // blank.
                                    addValuesAppFailedAdView(adView);
                                    AnalyticsHelper.getInstance().sendNativeAdFailedEvent("Genre", String.valueOf(errorCode));
                                } catch (Exception e) {

                                }
                            }
                        }).build();
                    }
                    // A request is made here only when the fragment was stopped since the last
                    // load and the page is visible; otherwise setUserVisibleHint(true) makes it
                    // later.
                    if (isAfterOnStop) {
                        if (getUserVisibleHint()) {
                            if (adLoader == null) {
                                return;
                            }
                            if (!adLoader.isLoading()) {
                                AdRequest.Builder request = new AdRequest.Builder();
                                final int adType = EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity());
                                if (adType == 1) {
                                    Bundle extras = EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity());
                                    request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                                }
                                adLoader.loadAd(request.build());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*ADMOB*/
    private void addValuesAppInstallAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Fills the shared ad view with the loaded ad only while the fragment is attached.
        if (isAdded()) {
            ImageView appIcon = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
            TextView titleTv = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView headline = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView body = (TextView) adView.findViewById(R.id.appinstall_body);
            Button callToAction = (Button) adView.findViewById(R.id.appinstall_install_button);
            // Registering the headline, body, call-to-action and icon views tells the SDK which
            // views belong to the ad. setNativeAd at the end binds the ad to those registered
            // views.
            adView.setHeadlineView(headline);
            adView.setBodyView(body);
            adView.setCallToActionView(callToAction);
            adView.setIconView(appIcon);
            titleTv.setTextColor(Color.WHITE);
            headline.setText(nativeAd.getHeadline());
            body.setText(nativeAd.getBody());
            callToAction.setText(nativeAd.getCallToAction());
            headline.setBackgroundColor(Color.TRANSPARENT);
            body.setBackgroundColor(Color.TRANSPARENT);
            NativeAd.Image icon = nativeAd.getIcon();
            // The icon is optional in a native ad; without one the image is cleared and a gray
            // background stands in its place.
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

    /*ADMOB*/
    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {
        // Fallback content taken from string resources, shown in the ad row after a failed load.
        if (isAdded()) {
            ImageView appIcon = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
            TextView titleTv = (TextView) adView.findViewById(R.id.id_ad_title_tv);
            TextView headline = (TextView) adView.findViewById(R.id.appinstall_headline);
            TextView body = (TextView) adView.findViewById(R.id.appinstall_body);
            Button callToAction = (Button) adView.findViewById(R.id.appinstall_install_button);
            titleTv.setTextColor(Color.WHITE);
            headline.setText(getString(R.string.ad_heading));
            body.setText(getString(R.string.ad_body));
            callToAction.setText(getString(R.string.ad_call_to_action));
            appIcon.setImageResource(R.drawable.ic_podcast_app);
            headline.setBackgroundColor(Color.TRANSPARENT);
            body.setBackgroundColor(Color.TRANSPARENT);
            appIcon.setBackgroundColor(Color.TRANSPARENT);
            // The root view and each of the four inner views get the same handler, which opens the
            // store link with FLAG_ACTIVITY_NEW_TASK. Any exception, such as no app to open the
            // link, is swallowed so the tap does nothing.
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    } catch (Exception e) {

                    }
                }
            });
            headline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    } catch (Exception e) {

                    }
                }
            });
            body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    } catch (Exception e) {

                    }
                }
            });
            appIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    } catch (Exception e) {

                    }
                }
            });
            callToAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    } catch (Exception e) {

                    }
                }
            });

        }

    }

    /**
     * Shows the pull-to-refresh spinner only while the list is empty, that is during the first
     * load or a retry. setRefreshing is posted to the layout's message queue so it runs after the
     * current call returns.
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

    /**
     * Opens only once rows are loaded. Option 0 keeps the loaded order, 1 sorts A to Z, 2 sorts Z
     * to A, and 3 sorts by station count. Each option rebuilds both lists from ApiDataHelper's
     * cached list, which also drops any search filter, sorts them, puts the ad placeholder back at
     * index 0 and sets the adapter again so every row is rebound.
     */
    public void showSortDialog() {
        if (mDataList != null) {
            if (mDataList.size() > 0) {
                try {
                    if (isAdded()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.sort_genre_dialog_title)
                                .setSingleChoiceItems(R.array.sort_dialog_items_countries, currentSortType, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                // No comparator here: rows come back in the order
                                                // ApiDataHelper holds, which is the order the load
                                                // delivered.
                                                resetListData();
                                                addNativeAdModel();
                                                recyclerView.setAdapter(mAdapter);
                                                break;
                                            case 1:
                                                resetListData();
                                                // Both lists are sorted the same way, so a later
                                                // empty search restores this sorted order from
                                                // mTaskList.
                                                Collections.sort(mDataList, aToZSort);
                                                Collections.sort(mTaskList, aToZSort);
                                                addNativeAdModel();
                                                recyclerView.setAdapter(mAdapter);
                                                break;
                                            case 2:
                                                resetListData();
                                                Collections.sort(mDataList, zToASort);
                                                Collections.sort(mTaskList, zToASort);
                                                addNativeAdModel();
                                                recyclerView.setAdapter(mAdapter);
                                                break;
                                            case 3:
                                                try {
                                                    resetListData();
                                                    // Sorting by count is wrapped in its own try, so a
                                                    // failure there still reaches the lines that store
                                                    // the choice and dismiss the dialog.
                                                    Collections.sort(mDataList, numbStationSort);
                                                    Collections.sort(mTaskList, numbStationSort);
                                                    addNativeAdModel();
                                                    recyclerView.setAdapter(mAdapter);
                                                } catch (Exception e) {
                                                }
                                                break;

                                        }
                                        // Remembered for the next time the dialog opens, even when
                                        // the chosen branch failed.
                                        currentSortType = which;
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Refills both lists from the genre list cached by getGenreList. The cache holds only
     * GenreModel rows, so any previous ad placeholder is dropped here.
     */
    private void resetListData() {
        try {
            mTaskList.clear();
            mTaskList.addAll(ApiDataHelper.getInstance().getGenreList());
            mDataList.clear();
            mDataList.addAll(ApiDataHelper.getInstance().getGenreList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A to Z by upper-cased title, which makes case irrelevant: "rock" and "Jazz" compare as
     * "ROCK" and "JAZZ", so Jazz comes first. A pair that is not two genres, or any exception such
     * as a null title, compares as equal.
     */
    private static Comparator<Object> aToZSort = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            try {
                if (o1 instanceof GenreModel && o2 instanceof GenreModel) {
                    GenreModel m1 = (GenreModel) o1;
                    GenreModel m2 = (GenreModel) o2;
                    StringBuilder t1 = new StringBuilder(m1.getGenreTitle().toUpperCase());
                    StringBuilder t2 = new StringBuilder(m2.getGenreTitle().toUpperCase());
                    return t1.toString().compareTo(t2.toString());
                } else {
                    return 0;
                }
            } catch (Exception e) {
                return 0;
            }
        }
    };
    /**
     * Same comparison as aToZSort with the operands reversed, giving Z to A: "Rock" comes before
     * "Jazz".
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            try {
                if (o1 instanceof GenreModel && o2 instanceof GenreModel) {
                    GenreModel m1 = (GenreModel) o1;
                    GenreModel m2 = (GenreModel) o2;
                    StringBuilder t1 = new StringBuilder(m1.getGenreTitle().toUpperCase());
                    StringBuilder t2 = new StringBuilder(m2.getGenreTitle().toUpperCase());
                    return t2.toString().compareTo(t1.toString());
                } else {
                    return 0;
                }
            } catch (Exception e) {
                return 0;
            }
        }
    };
    /*Sort by number of stations, highest first*/
    private static Comparator<Object> numbStationSort = new Comparator<Object>() {
        // Orders by station count parsed from text, highest first: "120" comes before "45". A pair
        // that is not two genres returns 1.
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof GenreModel && o2 instanceof GenreModel) {
                GenreModel cn1 = (GenreModel) o1;
                GenreModel cn2 = (GenreModel) o2;
                int diff1 = 0;
                int diff2;
                // If the first count fails to parse, both values stay 0 and the pair compares
                // equal. If only the second fails, it is read as 0, so a genre with 5 stations
                // sorts ahead of it.
                try {
                    diff1 = Integer.parseInt(cn1.getGenreStationCount());
                    diff2 = Integer.parseInt(cn2.getGenreStationCount());
                } catch (Exception e) {
                    diff2 = 0;
                }
                if (diff1 == diff2) {
                    return 0;
                } else {
                    if (diff2 < diff1) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

            } else {
                return 1;
            }
        }
    };

    /**
     * Hides the spinner. Pull-to-refresh stays enabled only while the list is empty. The refresh
     * listener is cleared in both branches, so a pull starts no reload; retries go through the
     * empty-message tap instead.
     */
    private void stopSwipeProgress() {
        try {
            if (isAdded()) {
                Logger.show("GenreFragment stopSwipeProgress");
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

    /**
     * Does nothing when rows are already present. Otherwise it creates GetGenreListTask with a
     * callback that reports start, completion with a list or null, and cancellation. The task is
     * kept in mListTask for the null check in onActivityCreated and for cancellation in onDetach.
     */
    private void getGenreList() {
        if (this.mDataList == null || this.mDataList.size() == 0) {
            mListTask = new GetGenreListTask(getActivity(), new OnGenreListCallback() {
                @Override
                public void onStartTask() {
                    showSwipeProgress();
                }

                @Override
                public void onCompleteTask(List<GenreModel> list) {
                    try {
                        if (isAdded()) {
                            if (list != null) {
                                // The loaded list is cached in ApiDataHelper so resetListData can
                                // rebuild both lists from it when sorting.
                                ApiDataHelper.getInstance().setGenreList(list);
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
                                // Both lists hold the same genre objects, so the contains and
                                // indexOf calls in animateTo match rows across them.
                                mTaskList.addAll(list);
                                mDataList.addAll(list);
                                /*AdMob*/
                                addNativeAdModel();
                                // The search field is shown only once data exists, which is also
                                // when mAdapter becomes non-null.
                                searchEditT.setVisibility(View.VISIBLE);
                                // A new adapter per load; it has no copy of the data and reads the
                                // fragment's mDataList directly.
                                mAdapter = new GenreAdapter(GenreFragment.this);
                                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                recyclerView.setAdapter(mAdapter);
                                stopSwipeProgress();
                            } else {
                                // A null list hides the list area and shows the tap-to-retry
                                // message, which onClick handles.
                                stopSwipeProgress();
                                swipeRefreshLayout.setVisibility(View.GONE);
                                emptyTextViewLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onCancelTask() {
                    stopSwipeProgress();
                }
            });
        }
    }
    @Override
    public void onClick(View view) {
        if (!isAdded()) {
            return;
        }
        switch (view.getId()) {
            case R.id.refresh_layout_text_message:
                // Retry: shows the list area again and reloads. getGenreList goes ahead because
                // mDataList is still empty at this point.
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                emptyTextViewLayout.setVisibility(View.GONE);
                getGenreList();
                break;
        }
    }

    /**
     * Cancels any earlier fetch so only the most recent tap opens a screen. The new task shows a
     * progress dialog whose back key cancels it. On completion the stations are stored in
     * ApiDataHelper and GenreStationActivity starts with the genre model as an extra.
     */
    private void getGenreStationList(final GenreModel model) {
        try {
            if (mStationListTask != null) {
                mStationListTask.cancel();
            }
        } catch (Exception e) {
        }

        mStationListTask = new GetGenreStationTask(new OnGenreStationListCallback() {
            @Override
            public void onStart() {
                if (isAdded()) {
                    genreStationsPD = new ProgressDialog(getActivity());
                    genreStationsPD.setMessage(getString(R.string.please_wait));
                    genreStationsPD.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back cancels the fetch. Returning false keeps the dialog's own key
                            // handling in place.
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
            public void onComplete(List<StationModel> stationList, GenreModel models) {
                Logger.show("Complete");
                if (isAdded()) {
                    try {
                        if ((genreStationsPD != null) && (genreStationsPD.isShowing())) {
                            genreStationsPD.dismiss();
                        }
                    } catch (Exception e) {
                    }
                    Logger.show("isAdded");
                    // With a null list the dialog is dismissed and no screen opens.
                    if (stationList != null) {
                        Logger.show("Nt Null");
                        List<Object> countryStation = new ArrayList<>();
                        countryStation.addAll(stationList);
                        // The station list is handed over through ApiDataHelper; the intent
                        // carries only the genre model.
                        ApiDataHelper.getInstance().setGenreStationList(countryStation);
                        Intent i = new Intent(getActivity().getApplicationContext(), GenreStationActivity.class);
                        i.putExtra("genre_station_country_name", models);
                        startActivity(i);
                    }
                }
            }

            @Override
            public void onCancel() {
                try {
                    if ((genreStationsPD != null) && (genreStationsPD.isShowing())) {
                        genreStationsPD.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        }, model, false);
    }

    /*AdMob*/
    private void addNativeAdModel() {
        // Puts one NativeAdTempModel at index 0 of both lists. It is meant to be called once per
        // rebuild, after the lists are filled, or the top of the list gets more than one
        // placeholder. The ad-free and config checks match initAdView. Any failure, such as
        // mTaskList still being null, is logged to Crashlytics.
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                //Don't show ad if WS User
                return;
            }
            final boolean isShowAd = AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner();
            if (isShowAd) {
                mTaskList.add(0, new NativeAdTempModel());
                mDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Adapter over the fragment's mDataList with two row kinds: the ad placeholder and genre rows.
     * It also provides the filtering and animated list updates used by the search field.
     */
    public class GenreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private OnRecyclerItemClickListener listener;
        /**
         * View-type ids returned by getItemViewType and checked in onCreateViewHolder and
         * onBindViewHolder.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;
        ColorGenerator colorGenerator;

        /**
         * The MATERIAL palette returns the same color for the same key, so a genre's badge keeps
         * its color across rebinds.
         */
        public GenreAdapter(OnRecyclerItemClickListener l) {
            this.listener = l;
            colorGenerator = ColorGenerator.MATERIAL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ADS) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                return new GenreAdViewHolder(view);
            } else {
                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_genre_row, parent, false);
                return new GenreAdapterVH(view, listener);
            }
        }

        private TextDrawable getImageDrawable(String text, int color) {
            // Rounded-rectangle badge with the given letters and background color; the last
            // argument is the corner radius.
            return TextDrawable.builder().buildRoundRect(text, color, 4);
        }

        private int getColorCode(String playerName) {
            if (!TextUtils.isEmpty(playerName)) {
                // Picks the palette color keyed on the text, so equal keys give equal colors.
                return colorGenerator.getColor(playerName);
            }
            return R.color.colorPrimary;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Guards against a position that is not in the list.
            if (position == -1) {
                return;
            }
            /*AdMob*/
            if (getItemViewType(position) == VIEW_TYPE_ADS) {
                GenreAdViewHolder vh = (GenreAdViewHolder) holder;
                if (vh != null) {
                    // The ad view is attached only when the container is empty. It is first
                    // detached from any previous parent because a view can belong to only one
                    // parent.
                    if (vh.relativeLayout.getChildCount() == 0) {
                        vh.relativeLayout.removeAllViews();
                        try {
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (adView != null) {
                            vh.relativeLayout.addView(adView);
                            Logger.show("Genre > ChildAdded");
                        }
                    }
                }
            } else {
                // A list-item row that does not hold a GenreModel, which can happen in search
                // mode, is left unbound.
                if (mDataList.get(position) instanceof GenreModel) {
                    GenreModel model = (GenreModel) mDataList.get(position);
                    GenreAdapterVH adapterVH = (GenreAdapterVH) holder;
                    adapterVH.genreName.setText(model.getGenreTitle());
                    adapterVH.stationCount.setText(model.getGenreStationCount());
                    if (!TextUtils.isEmpty(model.getGenreImage())) {
                        // A genre with an image URL loads it through ImageHelper, with a default
                        // genre icon as placeholder.
                        ImageHelper.getInstance().displayImage(model.getGenreImage(), R.drawable.ic_genre_default, adapterVH.imageView);
                    } else {
                        String name = "#";
                        if (!TextUtils.isEmpty(model.getGenreTitle())) {
                            // The badge text is two upper-cased letters of the trimmed title when
                            // the title is longer than one character, otherwise its first
                            // character: "Jazz" gives "JA" and "X" gives "X". An empty title keeps
                            // "#".
                            name = model.getGenreTitle().length() > 1 ? String.valueOf(model.getGenreTitle().trim().substring(0, 2)).toUpperCase() : String.valueOf(model.getGenreTitle().trim().charAt(0)).toUpperCase();
                        }
                        // The color key joins the station count and the title, for example "120"
                        // and "Jazz" give "120Jazz", so two genres with equal titles but different
                        // counts can get different colors.
                        TextDrawable myDrawable = getImageDrawable(name, getColorCode(model.getGenreStationCount() + model.getGenreTitle()));
                        adapterVH.imageView.setImageDrawable(myDrawable);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {

            return mDataList.size();
        }

        /*AdMob*/
        @Override
        public int getItemViewType(int position) {
            // While searching, every position reports the list-item type, so the ad row layout is
            // not used during a search.
            if (isSearching) {
                return VIEW_TYPE_LIST_ITEM;
            }
            if (mDataList.get(position) instanceof NativeAdTempModel) {
                return VIEW_TYPE_ADS;
            } else {
                return VIEW_TYPE_LIST_ITEM;
            }
        }

        /**
         * A null or empty query returns all of mTaskList, placeholder included. Otherwise it keeps
         * GenreModel rows whose lower-cased title contains the trimmed, lower-cased query, in
         * mTaskList order; "ro" matches both "Rock" and "Euro Pop".
         */
        public List<Object> getFilteredList(String query) {
            final List<Object> filteredModeList = new ArrayList<>();
            if (query != null) {
                if (query.length() == 0) {
                    filteredModeList.addAll(mTaskList);
                } else {
                    for (int x = 0; x < mTaskList.size(); x++) {
                        if (mTaskList.get(x) instanceof GenreModel) {
                            GenreModel model = (GenreModel) mTaskList.get(x);
                            if (model.getGenreTitle().toLowerCase().contains(query.toString().trim().toLowerCase())) {
                                filteredModeList.add(model);
                            }
                        }
                    }
                }
            } else {
                filteredModeList.addAll(mTaskList);
            }
            return filteredModeList;
        }

        /**
         * Three passes, in this order: removals, then additions, then moves. Each pass changes
         * mDataList one step at a time with its own notify call, so RecyclerView animates each
         * change. After the three passes mDataList holds the target rows in the target order.
         */
        public void animateTo(List<Object> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walks backward so removing index i does not shift the positions still to be visited.
            for (int i = mDataList.size() - 1; i >= 0; i--) {
                if (!newModels.contains(mDataList.get(i))) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Inserts each missing row at its index in the target list; rows that are already
            // present are put in place by the move pass.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                Object model = newModels.get(i);
                if (!mDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Walks the target list from the end and moves each row from its current index to its
            // target index when the two differ.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                Object model = newModels.get(toPosition);
                final int fromPosition = mDataList.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        /**
         * Each mutation is paired with the matching notify call, so the adapter's positions and
         * mDataList stay in step.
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

    /*AdMob*/
    private static class GenreAdViewHolder extends RecyclerView.ViewHolder {
        /**
         * Container inside the ad row layout that receives the shared ad view.
         */
        FrameLayout relativeLayout;

        public GenreAdViewHolder(View itemView) {
            super(itemView);
            relativeLayout = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    /**
     * Holder for a genre row. The whole row is clickable and forwards the row's current data to
     * the listener, which is the fragment.
     */
    public class GenreAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView genreName, stationCount;
        private ImageView imageView;
        private OnRecyclerItemClickListener listener;

        public GenreAdapterVH(View itemView, OnRecyclerItemClickListener l) {
            super(itemView);
            genreName = (TextView) itemView.findViewById(R.id.cust_genre_name);
            imageView = (ImageView) itemView.findViewById(R.id.cust_genre_image);
            stationCount = (TextView) itemView.findViewById(R.id.cust_genre_count);
            this.listener = l;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is read at click time and the row looked up in mDataList, so a list
                // that has been filtered or moved still yields the right genre. NO_POSITION, for a
                // row being removed, is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(mDataList.get(position), position);
                }
            }
        }
    }
}
