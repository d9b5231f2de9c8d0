/*
 * Lists recently added radio stations in a pull-to-refresh RecyclerView, with a search box that
 * filters rows in place by typed or spoken text and an optional native ad row at the top. A fetch
 * task fills two parallel lists: mStationTempList keeps every loaded row and mStationDataList
 * holds what the adapter currently shows. Searching diffs the shown list toward a filtered copy of
 * the full list, and sorting reorders both lists together. Tapping a row starts playback through
 * the host activity's media controller, and the overflow menu opens timers, alarms, feedback,
 * settings and sharing. Native and interstitial ads load only for users who are not ad-free and
 * when the remote ad config allows them.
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
import com.welnera.radioworld.activities.SuggestUpdateActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.activities.ViewAlarmActivity;
import com.welnera.radioworld.asynctask.GetRecentlyAddedStationTask;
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
 * Acts as its own text watcher, touch listener and focus listener for the search field and as the
 * refresh listener for the swipe layout; onActivityCreated wires all four.
 */
public class RecentlyAddedFragment extends Fragment implements TextWatcher, View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener, View.OnFocusChangeListener {

    public static final String TAG = "FeaturedStationFragment";

    private MenuItem searchMenuItem;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    private EditText searchEditT;

    /**
     * One adapter instance is created in onCreate; because the fragment is retained, it survives
     * configuration changes together with both lists.
     */
    private FeaturedStationAdapter mAdapter;
    /**
     * Rows the adapter binds: StationModel entries plus, when ads are enabled, one
     * NativeAdTempModel at index 0. Search filtering adds, removes and moves entries of this list
     * in place.
     */
    private List<Object> mStationDataList;
    /**
     * Full set of loaded rows that search filters against; it is never filtered itself, so
     * clearing the search brings every row back.
     */
    private List<Object> mStationTempList;
    private DataSource dataSource;
    /**
     * Index of the last chosen sort option, used to preselect the radio item when the sort dialog
     * opens again; 0 is the order the API returned.
     */
    private int currentSortType = 0;

    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private GetRecentlyAddedStationTask recentlyAddedStationTask;
    /**
     * Single native ad view, inflated once in initAdView and moved into whichever ad row gets
     * bound.
     */
    private UnifiedNativeAdView adView_1;
    private AdLoader adLoader_1;
    /**
     * Index of the right-hand drawable in the array from getCompoundDrawables, which is ordered
     * left, top, right, bottom.
     */
    private final int DRAWABLE_RIGHT = 2;
    /**
     * True while the right-hand icon is the clear button rather than the microphone; onTouch reads
     * it to choose between clearing the text and starting voice input.
     */
    private boolean isCloseButtonActivated = false;
    /**
     * True while the search box holds text; getItemViewType then reports every row as a station
     * row.
     */
    private boolean mIsSearching = false;
    private InterstitialAd interstitialAd;
    /**
     * Starts true, is set again by onStop and is cleared when a native ad arrives, so initAdView
     * sends at most one successful request per stop-and-start cycle.
     */
    private boolean isAfterOnStop = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Keeps this instance across activity recreation, so the lists and adapter built below
            // are reused instead of rebuilt.
            setRetainInstance(true);
            setHasOptionsMenu(true);

            mStationDataList = new ArrayList<>();
            mStationTempList = new ArrayList<>();
            mAdapter = new FeaturedStationAdapter();
        }catch(Exception e){
            // If setup throws, the player screen is started and the host activity finishes, so the
            // user is not left on a half-built fragment.
            startActivity(new Intent(getActivity(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_recently_stations, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.id_recently_recycler_view);
        searchEditT = (EditText) view.findViewById(R.id.id_recently_edit_text);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_recently_swipe_refresh_layout);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAdded()) {
            // Views are wired only while attached, since getActivity is needed for the decoration
            // and layout manager.
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            swipeRefreshLayout.setOnRefreshListener(this);
            searchEditT.addTextChangedListener(this);
            searchEditT.setOnTouchListener(this);
            searchEditT.setOnFocusChangeListener(this);

            // Starts with a magnifier on the left and a microphone on the right; the right icon
            // becomes a close icon as soon as text is typed.
            searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
            searchEditT.setCompoundDrawablePadding(20);

            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(mAdapter);

            /* Fetching Station List */
            try {
                // On a retained instance the full list already holds data after a configuration
                // change, so the fetch runs only when it is empty.
                if (mStationTempList.size() == 0) {
                    getFeaturedStationList();
                }
                // The interstitial is prepared only while the app-level availability flag is set;
                // closing an interstitial clears that flag.
                if(AppApplication.getInstance().isAdAvailable()){
                    loadAd();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; the isAfterOnStop check inside decides whether a new native ad
        // request is actually sent.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the next onStart request a fresh native ad.
        isAfterOnStop = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (mAdapter != null) {
            // Any non-empty text, even only spaces, enters search mode and shows the close icon;
            // the filter trims the pattern, so spaces alone still list every row.
            if(s.length() > 0){
                mIsSearching = true;
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                searchEditT.setCompoundDrawablePadding(20);
                isCloseButtonActivated = true;
            } else{
                mIsSearching = false;
                searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                searchEditT.setCompoundDrawablePadding(20);
                isCloseButtonActivated = false;
            }
            // Filters the full list and animates the shown rows to match; typing "jazz" keeps
            // stations whose name, details or location text contains it in any letter case.
            mAdapter.searchFor(s.toString());
            // Jumps to the top so the first match is visible after the list changes.
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up event counts, so a tap triggers the icon action once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap hits the right icon when its raw x lies within the icon's width of the field's
            // right edge; with a right edge of 1000 and a 48-pixel icon, x from 952 on counts.
            if (event.getRawX() >= (searchEditT.getRight() - searchEditT.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                if(isCloseButtonActivated){
                    // Clearing the text calls onTextChanged with empty text, which restores the
                    // microphone icon and the full list.
                    searchEditT.setText("");
                    searchEditT.clearFocus();
                }else {
                    try {
                        // Free-form speech recognition; the result comes back in onActivityResult
                        // under SPEECH_REQUEST_CODE.
                        Intent speechToTextIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        speechToTextIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        startActivityForResult(speechToTextIntent, SPEECH_REQUEST_CODE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.id_speech_to_error_msg, Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(e);
                    }catch (Exception e){
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        // Returning false leaves the event to the EditText, so it still takes focus and places the
        // cursor.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.id_recently_edit_text) {
            try {
                // The right icon follows the trimmed text: an empty field shows the microphone, a
                // field with text shows the close icon, and the flag is kept in step for onTouch.
                if (hasFocus && searchEditT.getText().toString().trim().length() == 0) {
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                    searchEditT.setCompoundDrawablePadding(20);
                    isCloseButtonActivated = false;
                }else if(searchEditT.getText().toString().trim().length() > 0){
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_close_grey600_18dp, 0);
                    searchEditT.setCompoundDrawablePadding(20);
                    isCloseButtonActivated = true;
                }else{
                    searchEditT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_grey600_24dp, 0, R.drawable.ic_microphone_grey600_24dp, 0);
                    searchEditT.setCompoundDrawablePadding(20);
                    isCloseButtonActivated = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results of the speech request are handled; a cancelled or failed
        // recognition leaves the field as it was.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer returns candidate phrases best first; only the first is used.
            String spokenText = results.get(0);
            if (!TextUtils.isEmpty(spokenText) && searchEditT != null) {
                AnalyticsHelper.getInstance().sendLocalVoiceSearchEvent("STATION", spokenText);
                // setText fires onTextChanged, so the spoken phrase filters the list exactly like
                // typed text; the cursor is then moved to the end.
                searchEditT.setText(spokenText);
                searchEditT.setSelection(spokenText.length());
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh fetches again; stopSwipeProgress disables the gesture once rows exist,
        // so this mostly runs while the list is still empty.
        getFeaturedStationList();
    }

    /**
     * Adapter over mStationDataList with an ad row type and a station row type; it also owns the
     * search filter and the remove, add and move steps that animate the list between filter
     * results.
     */
    private class FeaturedStationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Distinct ids returned from getItemViewType and checked in onCreateViewHolder.
         */
        private static final int VIEW_TYPE_ADS = 11101;
        private static final int VIEW_TYPE_LIST_ITEM = 11102;

        /**
         * Material palette that maps the same key string to the same color every time.
         */
        private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public FeaturedStationAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if(viewType == VIEW_TYPE_ADS){
                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                return new StationAdViewHolder(view);
            }else{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_search_row_layout, parent, false);
                // The click listener is set once per created view; the position is looked up at
                // click time, so a recycled view reports the row it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int getPosition = recyclerView.getChildAdapterPosition(v);
                        onItemClickListener(getPosition);
                    }
                });
                return new FeaturedStationVH(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Any bind error is printed and the row is left as far as binding got.
            try {
                if (getItemViewType(position) == VIEW_TYPE_ADS) {
                    StationAdViewHolder viewHolder = (StationAdViewHolder) holder;

                    // The shared ad view is attached only to an empty container, so rebinding the
                    // same holder does not add it twice.
                    if (viewHolder != null && adView_1 != null && viewHolder.adContainer.getChildCount() == 0) {
                        viewHolder.adContainer.removeAllViews();
                        try {
                            // A view can have only one parent, and adding one that still has a
                            // parent throws IllegalStateException, so it is detached from any
                            // previous row first.
                            if(adView_1.getParent() != null)
                                ((ViewGroup) adView_1.getParent()).removeView(adView_1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        if (adView_1 != null) {
                            viewHolder.adContainer.addView(adView_1);
                            Logger.show("Station > ChildAdded");
                        }
                    }
                } else if (mStationDataList.get(position) instanceof StationModel) {

                    StationModel model = (StationModel)mStationDataList.get(position);
                    FeaturedStationVH viewHolder = (FeaturedStationVH) holder;

                    if (model != null) {
                        viewHolder.stationName.setText(model.getStationName());
                        viewHolder.stationDetails.setText(getStationDetailsText(model));

                        try{
                            // A bitrate of "128" shows as "128kbps"; an empty value or "0" shows
                            // nothing, and non-numeric text throws in parseInt and also shows
                            // nothing through the catch.
                            if(!TextUtils.isEmpty(model.getStationBitrate()) && Integer.parseInt(model.getStationBitrate()) != 0)
                                viewHolder.stationBitrate.setText(model.getStationBitrate() + "kbps");
                            else
                                viewHolder.stationBitrate.setText("");
                        }catch (Exception e){
                            viewHolder.stationBitrate.setText("");
                        }

                        // The model rides on the more button's tag so showPopup knows which
                        // station was tapped.
                        viewHolder.stationMore.setTag(model);

                        if(!TextUtils.isEmpty(model.getImageUrl())) {
                            String stationImgUrl = model.getImageUrl();
                            // A URL containing /300/300_ is switched to the /100/100_ path for the
                            // list thumbnail; other URLs pass through unchanged.
                            stationImgUrl = stationImgUrl.replace("/300/300_", "/100/100_");
                            ImageHelper.getInstance().displayImage(stationImgUrl, R.drawable.ic_station_default, viewHolder.stationImg_iv);
                        }else{
                            // Letter avatar used when there is no image: the first letter of the
                            // trimmed name, upper-cased, so " radio one" gives "R"; "#" when the
                            // name is empty.
                            String labelImgText = "#";
                            if(!TextUtils.isEmpty(model.getStationName()))
                                labelImgText = String.valueOf(model.getStationName().trim().charAt(0)).toUpperCase();

                            // The color key joins id, name and adapter position, so the same
                            // station can get a different color at a different position.
                            TextDrawable stationImgDrawable = getImageDrawable(labelImgText, getColorCode(model.getStationId() + model.getStationName() + position));
                            viewHolder.stationImg_iv.setImageDrawable(stationImgDrawable);
                        }

                        // Second line of the row: language, city and state, joined as in
                        // getStationLocationDetailsText.
                        viewHolder.stationLocDetails.setText(getStationLocationDetailsText(model));

                        // The listener is replaced on every bind, so a recycled button always acts
                        // on its current station.
                        viewHolder.stationMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPopup(v);
                            }
                        });
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts every shown entry, including the ad placeholder when present.
            return mStationDataList.size();
        }

        @Override
        public int getItemViewType(int position) {

            // While searching every row reports as a station row; a non-empty filter result holds
            // only StationModel entries, so no ad row is requested then.
            if(mIsSearching){
                return VIEW_TYPE_LIST_ITEM;
            }else {
                // Outside search, the row type follows the entry's class, which makes the
                // NativeAdTempModel placeholder the ad row.
                if (mStationDataList.get(position) instanceof NativeAdTempModel) {
                    return VIEW_TYPE_ADS;
                } else {
                    return VIEW_TYPE_LIST_ITEM;
                }
            }
        }

        /**
         * Joins callsign, frequency and genre in that order, skipping empty ones; the
         * LinkedHashSet keeps insertion order and drops exact duplicates. "KABC", "101.1" and
         * "Jazz" make toString give "[KABC, 101.1, Jazz]", and the substring strips the brackets
         * to "KABC, 101.1, Jazz".
         */
        private String getStationDetailsText(StationModel model){
            Set details = new LinkedHashSet();

            if(!TextUtils.isEmpty(model.getStationCallsign()))
                details.add(model.getStationCallsign());

            if(!TextUtils.isEmpty(model.getStationFrequency()))
                details.add(model.getStationFrequency());

            if(!TextUtils.isEmpty(model.getStationGenre()))
                details.add(model.getStationGenre());

            if(!details.isEmpty()){
                String values = details.toString();
                values = values.substring(1, values.length()-1);
                return values;
            }else{
                return "";
            }
        }

        private TextDrawable getImageDrawable(String label, int color){
            // Rounded rectangle with corner radius 4 showing the label on the given color.
            return TextDrawable.builder().buildRoundRect(label, color, 4);
        }

        private int getColorCode(String key){
            // For a non-empty key the palette returns a color fixed by that key.
            if(!TextUtils.isEmpty(key)) {
                return colorGenerator.getColor(key);
            }else{
                return R.color.colorPrimary;
            }
        }

        /**
         * Same join for language, city and state; with city and state both "Texas" and language
         * "English", the result is "English, Texas" because the duplicate is dropped.
         */
        private String getStationLocationDetailsText(StationModel model){
            Set details = new LinkedHashSet();

            if(!TextUtils.isEmpty(model.getStationLanguage()))
                details.add(model.getStationLanguage());

            if(!TextUtils.isEmpty(model.getStationCity()))
                details.add(model.getStationCity());

            if(!TextUtils.isEmpty(model.getStationState()))
                details.add(model.getStationState());

            if(!details.isEmpty()){
                String values = details.toString();
                values = values.substring(1, values.length()-1);
                return values;
            }else{
                return "";
            }
        }

        private void showPopup(View v) {
            // The station comes from the tag set in onBindViewHolder; without one no menu is
            // shown.
            final StationModel model = (StationModel) v.getTag();

            if(model == null)
                return;

            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.inflate(R.menu.stations_drop_down_menu);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try {
                        switch (item.getItemId()) {
                            case R.id.id_station_menu_add_favorite:
                                // Adds the station to favorites through the application object.
                                AppApplication.getInstance().addToFavorite(model);
                                break;
                            case R.id.id_station_menu_comment:
                                // The station is stored on the ApiDataHelper singleton before the
                                // comment screen starts; the intent itself carries no extras.
                                ApiDataHelper.getInstance().setChatStationModel(model);
                                Intent intent = new Intent(getActivity(), UserCommentActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.id_station_menu_share:
                                try{
                                    AppApplication.getInstance().shareStation(model);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                break;
                            case R.id.id_station_report_not_working:
                                // Opens the feedback form with option 2 preselected and the
                                // station's id and name attached.
                                Intent intent_1 = new Intent(getActivity(), FeedbackActivity.class);
                                intent_1.putExtra("feedback_selected_position", 2);
                                intent_1.putExtra("feedback_station_id", model.getStationId());
                                intent_1.putExtra("feedback_station_name", model.getStationName());
                                startActivity(intent_1);
                                break;
                            default:
                                break;
                        }
                    }catch(Exception e){}
                    return false;
                }
            });
            popup.show();
        }

        public void searchFor(final String text) {
            // Builds the filtered list first, then animates the shown list toward it.
            animateTo(getFilteredList(text));
        }

        /**
         * Empty or whitespace-only text returns every row, including any ad placeholder; otherwise
         * only StationModel rows whose name, details or location text contains the trimmed,
         * lower-cased pattern. Matching is a plain substring test, so "fm" matches a name "Rock
         * FM" as well as a frequency "FM 98".
         */
        private List<Object> getFilteredList(final String text) {

            final List<Object> filteredModelList = new ArrayList<>();

            if (!TextUtils.isEmpty(text)) {

                final String filterPattern = text.trim().toLowerCase();

                if (filterPattern.length() == 0) {
                    filteredModelList.addAll(mStationTempList);
                } else {
                    for (int i=0; i < mStationTempList.size(); i++) {
                        if(mStationTempList.get(i) instanceof StationModel) {

                            StationModel model = (StationModel) mStationTempList.get(i);

                            String station_name = model.getStationName();
                            // A missing name is treated as empty so the lower-case call below
                            // cannot fail.
                            if (TextUtils.isEmpty(station_name))
                                station_name = "";

                            String stationLocation = getStationLocationDetailsText(model);
                            String stationDetails = getStationDetailsText(model);

                            // Each side is lower-cased, so matching ignores letter case.
                            if (station_name.toLowerCase().contains(filterPattern.trim().toLowerCase()) ||
                                    stationLocation.toLowerCase().contains(filterPattern.trim().toLowerCase()) ||
                                    stationDetails.toLowerCase().contains(filterPattern.trim().toLowerCase())) {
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
         * Order matters: removals shrink the list to entries present in both, additions insert the
         * rest at their target indices, and moves fix the order. Shown [A,B,C] with target [C,A]:
         * B is removed giving [A,C], nothing is added, and A moves from 0 to 1 giving [C,A].
         */
        public void animateTo(List<Object> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Object> newModels) {
            // Walking backwards means removing index i never shifts an index still to be visited.
            for (int i = mStationDataList.size() - 1; i >= 0; i--) {
                final Object model = mStationDataList.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Object> newModels) {
            // Inserting at i puts each new entry at its target index, because every earlier
            // position already matches after the removals.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Object model = newModels.get(i);
                if (!mStationDataList.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Object> newModels) {
            // Working from the last target position back means an entry placed at the end is not
            // disturbed by moves of earlier entries.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Object model = newModels.get(toPosition);
                final int fromPosition = mStationDataList.indexOf(model);
                // indexOf returns -1 for an absent entry, and an entry already in place needs no
                // move.
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        public Object removeItem(int position) {
            // Every list change is paired with its notify call so the RecyclerView animates
            // exactly that change and its positions stay in step with the data.
            final Object model = mStationDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        public void addItem(int position, Object model) {
            mStationDataList.add(position, model);
            notifyItemInserted(position);
        }

        public void moveItem(int fromPosition, int toPosition) {
            // Removed and reinserted at the target index; notifyItemMoved reports the same two
            // positions.
            final Object model = mStationDataList.remove(fromPosition);
            mStationDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }

    }

    /**
     * Holds the views of one station row so binding does not repeat the lookups.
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

            stationName = (TextView) itemView.findViewById(R.id.id_custom_layout_station_name);
            stationDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_genre);
            stationBitrate = (TextView) itemView.findViewById(R.id.id_custom_layout_bitrate_tv);
            stationLocDetails = (TextView) itemView.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = (ImageView) itemView.findViewById(R.id.id_custom_layout_station_image_iv);
            stationMore = (ImageButton) itemView.findViewById(R.id.id_custom_layout_station_more_opt);

            // Tints the more-options icon a fixed grey.
            stationMore.setColorFilter(Color.parseColor("#656565"));
        }
    }

    /**
     * Holds the frame into which the shared native ad view is placed.
     */
    private static class StationAdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout adContainer;

        public StationAdViewHolder(View itemView) {
            super(itemView);
            adContainer = (FrameLayout) itemView.findViewById(R.id.search_ad_view_container);
        }
    }

    /**
     * Sets up the fetch with four callbacks: onStart shows the spinner, onComplete appends the
     * stations and the ad placeholder, and onCancel and onError only stop the spinner. Each
     * callback checks isAdded, so results that arrive after the fragment detaches are dropped.
     */
    private void getFeaturedStationList() {
        try {
            if (isAdded()) {
                recentlyAddedStationTask = new GetRecentlyAddedStationTask(new OnStationListCallback() {
                    @Override
                    public void onStart() {
                        if (isAdded()) {
                            showSwipeProgress();
                        }
                    }

                    @Override
                    public void onComplete(List<StationModel> stationList) {
                        try {
                            if (isAdded()) {
                                // Lists, adapter and adapter binding are rebuilt if missing so the
                                // appends below cannot hit null.
                                if(mStationTempList == null)
                                    mStationTempList = new ArrayList<>();

                                if(mStationDataList == null)
                                    mStationDataList = new ArrayList<>();

                                if (mAdapter == null)
                                    mAdapter = new FeaturedStationAdapter();

                                if(recyclerView.getAdapter() == null)
                                    recyclerView.setAdapter(mAdapter);

                                // Stations are appended, not swapped in, and both lists get the
                                // same objects, so later filtering compares the same instances the
                                // adapter shows.
                                mStationTempList.addAll(stationList);
                                mStationDataList.addAll(stationList);

                                // The ad placeholder goes to index 0 of both lists after the
                                // stations, before the adapter is told about the new rows.
                                addNativeAdModel();
                                stopSwipeProgress();
                                // Announces as many new rows as stations, starting at position 0.
                                mAdapter.notifyItemRangeInserted(0, stationList.size());

                                // Rebuilds the options menu so onPrepareOptionsMenu checks the
                                // alarm item again.
                                if(!getActivity().isFinishing())
                                    getActivity().supportInvalidateOptionsMenu();

                                // Expands the search field now that there are rows to filter.
                                AppApplication.expandView(searchEditT);
                            }
                        } catch (Exception e) {
                        }
                    }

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

    private void showSwipeProgress() {
        try {
            // Listener and enabled state are restored here because stopSwipeProgress removes them
            // once rows exist.
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setEnabled(true);
            // Posted to the view's message queue so the indicator is turned on after pending work
            // such as layout.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopSwipeProgress() {
        try {
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);

            // With rows loaded pull-to-refresh is turned off; with an empty list it stays on so
            // the user can pull again.
            if (mStationTempList.size() > 0) {
                swipeRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setOnRefreshListener(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.stations_fragment_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        // Sort stays hidden in this screen's menu.
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_sort:
                showSortDialog();
                break;
            case R.id.action_sleep:
                Intent sleep_timer_intent = new Intent(getActivity(), SleepTimerActivity.class);
                startActivity(sleep_timer_intent);
                break;
            case R.id.action_alarm:
                Logger.show("Alarm Clicked");
                // The DataSource is created once and reused; it is opened only for this read and
                // closed straight after.
                if (dataSource == null)
                    dataSource = new DataSource(getActivity().getApplicationContext());

                dataSource.open();
                AlarmModel alarm = dataSource.getAlarm();
                dataSource.close();
                // With no saved alarm the alarm screen opens directly; with one, a dialog offers
                // to view it or set a new one.
                if (alarm == null) {
                    Logger.show("Alarm IF BLOCK");
                    Intent alarm_intent = new Intent(getActivity(), AlarmActivity.class);
                    startActivity(alarm_intent);
                } else {
                    Logger.show("Alarm ELSE BLOCK");
                    openAlarmDialog(alarm);
                }
                break;
            case R.id.action_share_app:
                try {
                    AppApplication.getInstance().shareApp();
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.action_user_suggest_station:
                Intent suggestUpdate = new Intent(getActivity(), SuggestUpdateActivity.class);
                startActivity(suggestUpdate);
                break;
            case R.id.action_write_feedback:
                try {
                    // The chosen entry's index becomes the preselected option of the feedback
                    // form.
                    new AlertDialog.Builder(getActivity()).setItems(R.array.feedback_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openFeedbackForm(which);
                        }
                    }).show();
                }catch(Exception e){}
                break;
            case R.id.action_exit:
                try {
                    // Stops playback, then finishes every activity in the task's affinity; with no
                    // connected controller nothing happens.
                    boolean isMediaControllerAvailable = ((MediaBaseActivity) getActivity()).isMediaControllerConnected();
                    if (isMediaControllerAvailable) {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
                        ActivityCompat.finishAffinity(getActivity());
                    }
                } catch (Exception e) {
                }
                break;
            case R.id.action_search:
                // Opens the app-wide search screen with custom enter animations.
                Intent i_search = new Intent(getActivity(), ActivityAppSearch.class);
                startActivity(i_search);
                getActivity().overridePendingTransition(R.anim.anim_search_in_1, R.anim.anim_search_in_2);
                break;
            case R.id.action_broadcaster_add_station:
                try {
                    Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://broadcaster.example/broadcaster-login"));
                    startActivity(browseIntent);
                }catch (Exception e){}
                break;
            case R.id.action_settings:
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // These are the extra keys PreferenceActivity reads to open one fragment directly
                // and hide the header list.
                intent.putExtra(":android:show_fragment", SettingsActivity.SettingsFragment.class.getName());
                intent.putExtra(":android:no_headers", true);
                startActivity(intent);
                break;
        }
        // Returns the Fragment default, which is false, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a fetch still running when the fragment is destroyed.
        if(recentlyAddedStationTask != null)
            recentlyAddedStationTask.cancel();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try{
            // The alarm item is hidden when the last played station has type 152 and shown for any
            // other type; if reading the type throws, for example with no last played model, the
            // item keeps its inflated visibility.
            if(AppApplication.getInstance().getLastPlayedModel().getStationType() == 152){
                menu.findItem(R.id.action_alarm).setVisible(false);
            }else{
                menu.findItem(R.id.action_alarm).setVisible(true);
            }
        }catch(Exception e){}
    }

    private void onItemClickListener(int position) {
        try {
            if (isAdded()) {
                // Hides the soft keyboard left open by the search field before playback starts.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditT.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }

        // -1 is RecyclerView.NO_POSITION for a view no longer bound; the size and instanceof
        // checks skip stale positions and the ad row.
        if (position != -1 && mStationDataList.size() > position && mStationDataList.get(position) instanceof StationModel) {
            StationModel model = (StationModel) mStationDataList.get(position);
            if (model != null) {
                onItemClickListener(model);
            }
        }
    }

    private void onItemClickListener(StationModel stationModel) {
        try {
            // The host must be a MediaBaseActivity; otherwise the cast throws and the error is
            // logged.
            boolean isMediaControllerAvailable = ((MediaBaseActivity) getActivity()).isMediaControllerConnected();
            if (isMediaControllerAvailable && stationModel != null) {
                // The current model is set first so the play command acts on this station.
                AppApplication.getInstance().setCurrentModel(stationModel);
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                AnalyticsHelper.getInstance().sendPlayLocationEvent("RecentlyAdded");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void openFeedbackForm(int selectedPosition){
        Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
        // The index picked in the feedback dialog preselects that option in the form.
        feedbackIntent.putExtra("feedback_selected_position", selectedPosition);
        startActivity(feedbackIntent);
    }

    private void openAlarmDialog(final AlarmModel model) {
        try {
            // Option 0 shows the existing alarm, passing it as an extra; option 1 opens the alarm
            // screen.
            new AlertDialog.Builder(getActivity()).setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent viewAlarmIntent = new Intent(getActivity(), ViewAlarmActivity.class);
                            viewAlarmIntent.putExtra("key_previous_alarm", model);
                            startActivity(viewAlarmIntent);
                            break;
                        case 1:
                            Intent editAlarmIntent = new Intent(getActivity(), AlarmActivity.class);
                            startActivity(editAlarmIntent);
                            break;
                    }
                }
            }).create().show();
        } catch (Exception e) {
        }
    }

    /**
     * Sorting uses the same comparator on both lists so later searches keep the chosen order.
     * Collections.sort sends no notify calls, so setAdapter is called again to make the
     * RecyclerView rebind every row.
     */
    public void showSortDialog() {
        try {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sort_station_dialog_title)
                    .setSingleChoiceItems(R.array.sort_dialog_items_stations, currentSortType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Option 0 restores API order: both lists are reloaded from
                                    // ApiDataHelper's station list, the ad placeholder is added
                                    // again and an active search is applied again.
                                    resetListData();
                                    addNativeAdModel();
                                    if (mIsSearching) {
                                        mAdapter.searchFor(searchEditT.getText().toString());
                                    }
                                    recyclerView.setAdapter(mAdapter);
                                    break;
                                case 1:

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
                                case 5:
                                    Collections.sort(mStationDataList, bitrateLowToHighSort);
                                    Collections.sort(mStationTempList, bitrateLowToHighSort);
                                    recyclerView.setAdapter(mAdapter);
                                    break;

                            }
                            // Remembered so the dialog preselects this option next time.
                            currentSortType = which;
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Request code that onActivityResult matches to the speech recognizer's result.
     */
    private static final int SPEECH_REQUEST_CODE = 1221;
    private static final int EDIT_TEXT_DRAWABLE_PADDING = 20;

//  Sort Comparators

    private static Comparator<Object> aToZSort = new Comparator<Object>() {

        @Override
        public int compare(Object model1, Object model2) {
            // Sorts by name ignoring letter case by upper-casing both before comparing.
            if (model1 instanceof StationModel && model2 instanceof StationModel) {

                StationModel m1 = (StationModel) model1;
                StationModel m2 = (StationModel) model2;

                String s1 = m1.getStationName().toUpperCase();
                String s2 = m2.getStationName().toUpperCase();

                return s1.compareTo(s2);
            } else {
                // A non-station row, such as the ad placeholder, sorts before the stations.
                return (model1 instanceof StationModel ? 1 : 0) - (model2 instanceof StationModel ? 1 : 0);
            }

        }
    };

    /**
     * Same as the A to Z order with the operands swapped, so names sort descending.
     */
    private static Comparator<Object> zToASort = new Comparator<Object>() {

        @Override
        public int compare(Object model1, Object model2) {
            if (model1 instanceof StationModel && model2 instanceof StationModel) {

                StationModel m1 = (StationModel) model1;
                StationModel m2 = (StationModel) model2;

                String s1 = m2.getStationName().toUpperCase();
                String s2 = m1.getStationName().toUpperCase();

                return s1.compareTo(s2);
            } else {
                return (model1 instanceof StationModel ? 1 : 0) - (model2 instanceof StationModel ? 1 : 0);
            }
        }
    };

    /**
     * Genres are compared with the operands swapped, so genres sort descending, Z first. A missing
     * genre throws in toUpperCase and the catch returns 1.
     */
    private static Comparator<Object> genreSort = new Comparator<Object>() {

        @Override
        public int compare(Object model1, Object model2) {

            try {
                if (model1 instanceof StationModel && model2 instanceof StationModel) {

                    StationModel m1 = (StationModel) model1;
                    StationModel m2 = (StationModel) model2;

                    String s1 = m2.getStationGenre().toUpperCase();
                    String s2 = m1.getStationGenre().toUpperCase();

                    return s1.compareTo(s2);
                } else {
                    return (model1 instanceof StationModel ? 1 : 0) - (model2 instanceof StationModel ? 1 : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    /**
     * Sorts by bitrate descending: 320 against 128 returns -1, so 320 comes first. Missing or
     * non-numeric bitrate throws in parseInt, and the catch returns 1.
     */
    private static Comparator<Object> bitrateHighToLowSort = new Comparator<Object>() {

        @Override
        public int compare(Object model1, Object model2) {

            try {
                if (model1 instanceof StationModel && model2 instanceof StationModel) {

                    StationModel m1 = (StationModel) model1;
                    StationModel m2 = (StationModel) model2;

                    // parseInt throws NumberFormatException for null or non-numeric text, which
                    // lands in the catch below.
                    int s1 = Integer.parseInt(m1.getStationBitrate());
                    int s2 = Integer.parseInt(m2.getStationBitrate());

                    if (s1 == s2)
                        return 0;
                    else if (s2 < s1)
                        return -1;
                    else
                        return 1;

                } else {
                    return (model1 instanceof StationModel ? 1 : 0) - (model2 instanceof StationModel ? 1 : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    };

    /**
     * Sorts by bitrate ascending; the non-station rule keeps the ad placeholder first as in the
     * other orders.
     */
    private static Comparator<Object> bitrateLowToHighSort = new Comparator<Object>() {

        @Override
        public int compare(Object model1, Object model2) {
            if (model1 instanceof StationModel && model2 instanceof StationModel) {

                StationModel m1 = (StationModel) model1;
                StationModel m2 = (StationModel) model2;

                // Ascending by parsed bitrate. A non-numeric value counts as 0.
                int s1 = AppApplication.parseBitrate(m1.getStationBitrate());
                int s2 = AppApplication.parseBitrate(m2.getStationBitrate());

                // Subtraction gives the sign directly: 64 against 128 returns -64, so 64 comes
                // first.
                return s1 - s2;
            } else {
                return (model1 instanceof StationModel ? 1 : 0) - (model2 instanceof StationModel ? 1 : 0);
            }
        }
    };

    private void resetListData() {
        try {
            // Both lists are cleared and refilled from the same source, so the shown and full
            // lists match after a reset.
            mStationTempList.clear();
            mStationTempList.addAll(ApiDataHelper.getInstance().getStationList());

            mStationDataList.clear();
            mStationDataList.addAll(ApiDataHelper.getInstance().getStationList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addNativeAdModel(){
        try {
            // Ad-free users never get the placeholder row.
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
                return;

            // When the config enables the main banner, a separate placeholder object goes to index
            // 0 of each list, which becomes the ad row.
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                mStationTempList.add(0, new NativeAdTempModel());
                mStationDataList.add(0, new NativeAdTempModel());
            }
        }catch(Exception e){
            Crashlytics.logException(e);
        }
    }

    /* FOR ADS */
    private void loadAd(){

        // Ad-free users get no interstitial.
        if(AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
            return;

        // Only ad type 1 with a tag starting "INA" prepares an interstitial; the tag stays "NA"
        // when reading it fails, so nothing loads then.
        if(AppApplication.getInstance().getConfigModel().getAdModel().getAdType() == 1) {
            String tag = "NA";
            try{
                tag = AppApplication.getInstance().getConfigModel().getAdModel().getBackFromStationAdTag();
            }catch (Exception e){}

            if(!TextUtils.isEmpty(tag) && tag.startsWith("INA")) {
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_back_press_from_stations));
                interstitialAd.setAdListener(new AdListener() {

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Closing the ad clears the app-level flag, so later onActivityCreated
                        // calls skip loadAd while it stays false.
                        AppApplication.getInstance().setAdAvailable(false);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        // A failed load is reported to analytics with this screen's name and the
                        // error code.
                        AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("RecentlyAdded", String.valueOf(i));
                    }
                });

                AdRequest.Builder builder = new AdRequest.Builder();
                // When the consent helper reports type 1, the non-personalised extras bundle is
                // attached through AdMobAdapter.
                if(EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                }
                interstitialAd.loadAd(builder.build());
            }
        }
    }

    private void initAdView(){
        try {
            // The native ad path returns early for ad-free users, a detached fragment or a config
            // with the main banner off.
            if(AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
                return;

            if (!isAdded()) {
                return;
            }

            if (!AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                return;
            }

            if (adView_1 == null) {
                // The ad view is inflated with no parent; onBindViewHolder attaches it to the ad
                // row.
                adView_1 = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);

                adLoader_1 = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_station_screen)).forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        try {
                            // Clearing the flag blocks further requests until the next onStop.
                            isAfterOnStop = false;
                            Log.e("ADS", "NATIVE_AD_LOADED_COUNTRY");
                            // Fills the shared view with the loaded ad's assets.
                            addValuesAppInstallAdView(unifiedNativeAd, adView_1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        try {
                            // On failure the same view is filled with fallback promo content
                            // instead of being left empty.
                            addValuesAppFailedAdView(adView_1);
                            AnalyticsHelper.getInstance().sendNativeAdFailedEvent("RecentlyAdded", String.valueOf(errorCode));
                        }catch (Exception e){}
                    }
                }).build();
            }

            // A request is sent only after a stop or on the first start, while the fragment is
            // marked visible to the user and no load is already running.
            if(isAfterOnStop && getUserVisibleHint()) {
                if (adLoader_1 != null && !adLoader_1.isLoading()) {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // Same consent handling as the interstitial: type 1 adds the non-personalised
                    // extras.
                    if(EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                    }
                    adLoader_1.loadAd(builder.build());
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {

        // Does nothing once detached, since the views belong to the host activity.
        if (!isAdded()) {
            return;
        }

        ImageView imageView = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
        TextView adMobLabel = (TextView) adView.findViewById(R.id.id_ad_title_tv);
        TextView headingTextView = (TextView) adView.findViewById(R.id.appinstall_headline);
        TextView bodyTextView = (TextView) adView.findViewById(R.id.appinstall_body);
        Button actionButton = (Button) adView.findViewById(R.id.appinstall_install_button);

        // Asset views are registered with the UnifiedNativeAdView before setNativeAd so the SDK
        // can track clicks on them.
        adView.setHeadlineView(headingTextView);
        adView.setBodyView(bodyTextView);
        adView.setCallToActionView(actionButton);
        adView.setIconView(imageView);

        adMobLabel.setTextColor(Color.WHITE);
        headingTextView.setText(unifiedNativeAd.getHeadline());
        bodyTextView.setText(unifiedNativeAd.getBody());
        actionButton.setText(unifiedNativeAd.getCallToAction());

        headingTextView.setBackgroundColor(0);
        bodyTextView.setBackgroundColor(0);

        NativeAd.Image icon = unifiedNativeAd.getIcon();
        // Without an icon the image slot is cleared and shown grey.
        if (icon == null) {
            imageView.setBackgroundColor(Color.GRAY);
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageDrawable(icon.getDrawable());
            imageView.setBackgroundColor(0);
        }
        // Bound last, after every asset view is registered and filled.
        adView.setNativeAd(unifiedNativeAd);
    }

    /**
     * Fallback content shown when no native ad loads: fixed strings and an app icon, all opening
     * the same store link.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView adView) {

        if (!isAdded()) {
            return;
        }

        ImageView imageView = (ImageView) adView.findViewById(R.id.appinstall_app_icon);
        TextView adMobLabel = (TextView) adView.findViewById(R.id.id_ad_title_tv);
        TextView headingTextView = (TextView) adView.findViewById(R.id.appinstall_headline);
        TextView bodyTextView = (TextView) adView.findViewById(R.id.appinstall_body);
        Button actionButton = (Button) adView.findViewById(R.id.appinstall_install_button);

        adMobLabel.setTextColor(Color.WHITE);
        headingTextView.setText(getString(R.string.ad_heading));
        bodyTextView.setText(getString(R.string.ad_body));
        actionButton.setText(getString(R.string.ad_call_to_action));
        imageView.setImageResource(R.drawable.ic_podcast_app);

        headingTextView.setBackgroundColor(0);
        bodyTextView.setBackgroundColor(0);
        imageView.setBackgroundColor(0);

        // The container and each asset open the same link, so a tap anywhere on the fallback leads
        // there; errors such as no app to handle the link are swallowed.
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }catch(Exception e){}
            }
        });

        headingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }catch(Exception e){}
            }
        });

        bodyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }catch(Exception e){}
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }catch(Exception e){}
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }catch(Exception e){}
            }
        });
    }

}
