/*
 * Runs a search screen that lets the user pick a location, a genre or a call sign and returns the
 * choice to the screen that launched it. The integer "type" extra of the launching intent picks
 * the mode (1 location, 2 genre, 3 call sign). setIntentData loads recent searches and the cached
 * API response from the local database; a cache row younger than seven days is parsed in the
 * background, and otherwise a network task fetches fresh data. Each successful load stores the
 * full list in the shared data helper, and every keystroke filters that list by case-insensitive
 * substring into a freshly built adapter. Tapping a result or a recent entry puts the choice on
 * the launching intent, sets RESULT_OK and finishes.
 */
package com.welnera.radioworld.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.adapters.SearchLocationRecentAdapter;
import com.welnera.radioworld.asynctask.GetSearchCallSignTask;
import com.welnera.radioworld.asynctask.GetSearchGenreTask;
import com.welnera.radioworld.asynctask.GetSearchLocationTask;
import com.welnera.radioworld.asynctask.ParseGenreData;
import com.welnera.radioworld.asynctask.ParseLocationData;
import com.welnera.radioworld.asynctask.ParseSignData;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.models.RecentSearchModel;
import com.welnera.radioworld.models.SearchApiBackupModel;
import com.welnera.radioworld.models.SearchCallSignModel;
import com.welnera.radioworld.models.SearchGenreModel;
import com.welnera.radioworld.models.SearchLocationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the refresh listener only so the swipe layout can show a spinner, and the recent-item
 * listener so taps on recent searches reach onRecentSearchedItemClicked.
 */
public class CustomSearchActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SearchLocationRecentAdapter.ItemClickedListener {
    private List<SearchLocationModel> mLocationSearchList;
    private List<SearchGenreModel> mGenreSearchList;
    private List<SearchCallSignModel> mSignSearchList;
    private SearchLocationRecentAdapter mSearchRecentAdapter;
    private TextView mEmptyListTxt;
    private RecyclerView mSearchResultList;
    private GetSearchLocationTask mSearchLocationTask;
    private GetSearchGenreTask mSearchGenreTask;
    private GetSearchCallSignTask mSearchCallSignTask;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Search mode read from the intent: 1 location, 2 genre, 3 call sign; 0 (no extra) matches no
     * branch, so nothing loads and taps do nothing.
     */
    private int mSearchType = 0;
    /**
     * Opened in onCreate and closed in onDestroy; every cache and recent-search query in this
     * screen goes through it.
     */
    private DataSource dataSource;
    private LinearLayoutManager mManager;
    /**
     * Cached API rows for the current mode; only the first row's date and payload are used.
     */
    private List<SearchApiBackupModel> mDataBaseData;
    /**
     * Replaced with a new list on each setIntentData call, so the watcher and the callbacks always
     * read the latest recent searches through this field.
     */
    private List<RecentSearchModel> mRecentSearchData;
    private Calendar mCalenderObj;
    /**
     * Set only by the text watcher, so before the first keystroke it is still null when the
     * network tasks read it.
     */
    private String mSearchedString;
    private AutoCompleteTextView mSearchEdt;
    private AppBarLayout mAppBarLayout;
    private Toolbar mToolbar;

    /**
     * Order matters: the search field must be found before setupToolbar sets its hint, and the
     * recent adapter must exist before setIntentData hands it data.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_search);
        // The source is opened once here and stays open until onDestroy.
        if (dataSource == null) {
            dataSource = new DataSource(this);
            dataSource.open();
        }
        mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mSearchEdt = (AutoCompleteTextView) findViewById(R.id.search_location_edt);
        setupToolbar(mToolbar);
        mCalenderObj = Calendar.getInstance();
        mEmptyListTxt = (TextView) findViewById(R.id.empty_list_txt);
        mSearchResultList = (RecyclerView) findViewById(R.id.search_result_list);
        mSearchEdt = (AutoCompleteTextView) findViewById(R.id.search_location_edt);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_swipe_refresh);
        mLocationSearchList = new ArrayList<>();
        mGenreSearchList = new ArrayList<>();
        mSignSearchList = new ArrayList<>();
        mRecentSearchData = new ArrayList<>();
        mManager = new LinearLayoutManager(this);
        mSearchResultList.setLayoutManager(mManager);
        // The recent-search adapter is the list's first adapter; the filters swap in result
        // adapters, and clearing the text swaps this one back in.
        mSearchRecentAdapter = new SearchLocationRecentAdapter(this, mRecentSearchData);
        mSearchRecentAdapter.setClickListener(this);
        mSearchResultList.setAdapter(mSearchRecentAdapter);
        // This threshold applies only to the field's own drop-down suggestions; the watcher below
        // filters on every non-empty change, even one character.
        mSearchEdt.setThreshold(3);
        // The filtering is driven from onTextChanged; the before and after hooks are left empty.
        mSearchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The text is kept in a field so the network tasks can send it and search() can
                // filter with it.
                mSearchedString = charSequence.toString();
                if (mSearchedString.length() > 0) {
                    search();
                } else {
                    // When the text is cleared, either the recent list comes back (the filters may
                    // have replaced the adapter) or a prompt is shown if there are no recent
                    // searches.
                    if (mRecentSearchData.size() > 0) {
                        mSearchResultList.setAdapter(mSearchRecentAdapter);
                        mSearchRecentAdapter.setDataList(mRecentSearchData);
                        mEmptyListTxt.setVisibility(View.GONE);
                        mSearchResultList.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyListTxt.setText(getString(R.string.data_search));
                        mEmptyListTxt.setVisibility(View.VISIBLE);
                        mSearchResultList.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Runs last, after the views, lists and adapters it touches are in place.
        setIntentData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    /**
     * Stops any running fetch so its callbacks no longer touch this screen's views, then closes
     * the database.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each task field stays null if that mode never reached the network, hence the null
        // checks.
        if (mSearchLocationTask != null && !mSearchLocationTask.isCancelled()) {
            mSearchLocationTask.cancelAsync();
        }
        if (mSearchGenreTask != null && !mSearchGenreTask.isCancelled()) {
            mSearchGenreTask.cancelAsync();
        }
        if (mSearchCallSignTask != null && !mSearchCallSignTask.isCancelled()) {
            mSearchCallSignTask.cancelAsync();
        }
        // Closed after the task cancels so no pending query holds an open handle through this
        // screen.
        if (dataSource != null) {
            dataSource.close();
        }
    }

    /**
     * Recent entries store only a name string, so the selection is rebuilt from it according to
     * the current mode.
     */
    @Override
    public void onRecentSearchedItemClicked(View view, int position) {
        if (mSearchType == 1) {
            // A location entry may hold name, code and type joined by "#", for example
            // "Paris#FR#3" gives name Paris, code FR and type 3.
            if (mRecentSearchData.get(position).getItemName().contains("#")) {
                String[] searchString = mRecentSearchData.get(position).getItemName().split("#");
                // String.split drops trailing empty parts, so "Paris##" yields one part and falls
                // to the name-only case; four or more parts select nothing.
                if (searchString.length == 3) {
                    selectedLocation(searchString[0], searchString[1], searchString[2]);
                } else if (searchString.length == 2) {
                    selectedLocation(searchString[0], searchString[1], "");
                } else if (searchString.length == 1) {
                    selectedLocation(searchString[0], "", "");
                }
            } else {
                selectedLocation(mRecentSearchData.get(position).getItemName(), "", "");
            }
        } else if (mSearchType == 2) {
            // Genres and call signs are stored as plain names and returned as they are.
            selectedGenre(mRecentSearchData.get(position).getItemName());
        } else if (mSearchType == 3) {
            selectedCallSign(mRecentSearchData.get(position).getItemName());
        }
    }

    /**
     * Hides the keyboard when a tap ends outside the text field that had focus.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, because the touch itself may move it.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText) {
            // Focus is read again after dispatch, so the bounds tested are those of the view
            // focused now.
            View w = getCurrentFocus();
            int scr[] = new int[2];
            w.getLocationOnScreen(scr);
            // Turns the raw screen point into the view's parent coordinates; for example, rawX 30,
            // left 16 and screen x 40 give 30 + 16 - 40 = 6, which is left of 16 and so outside.
            float x = ev.getRawX() + w.getLeft() - scr[0];
            float y = ev.getRawY() + w.getTop() - scr[1];

            // Only the finger lift is checked, so a drag that starts in the field and ends outside
            // still counts as a tap outside.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
        return ret;
    }

    /**
     * The toolbar's home arrow closes the screen without setting a result, so the caller sees a
     * cancel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
        // The superclass still runs for every item, including home after finish().
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the toolbar title and the field hint for the mode, then installs the toolbar as the
     * action bar with an up arrow.
     */
    public void setupToolbar(Toolbar toolbar) {
        // Reads the mode into a local variable; the field keeps its default 0 until setIntentData
        // runs.
        int mSearchType = getIntent().getIntExtra("type", 0);
        if (mSearchType == 1) {
            toolbar.setTitle(getString(R.string.search_hint_location));
            mSearchEdt.setHint("Location");
        } else if (mSearchType == 2) {
            toolbar.setTitle(getString(R.string.search_hint_genre));
            mSearchEdt.setHint("Genre");
        } else if (mSearchType == 3) {
            toolbar.setTitle(getString(R.string.search_hint_call_sign));
            mSearchEdt.setHint("Call Sign");
        }
        // Must come before getSupportActionBar(), which returns the action bar set here.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Loads the mode's cached API rows and recent searches, shows the recent list if there is one,
     * and then parses the cache or fetches from the network. The retry button calls it again, so
     * it starts with fresh lists.
     */
    private void setIntentData() {
        mDataBaseData = new ArrayList<>();
        // A new list replaces the old one, so repeated calls, such as a retry, do not duplicate
        // recent entries.
        mRecentSearchData = new ArrayList<>();
        if (getIntent() != null) {
            // The key is the same "type" extra read by setupToolbar.
            mSearchType = getIntent().getIntExtra("type", 0);
            if (mSearchType == 1) {
                mDataBaseData.addAll(dataSource.getSearchApiDataList(String.valueOf(mSearchType)));
                mRecentSearchData.addAll(dataSource.getRecentLocationSearches());
                if (mRecentSearchData.size() > 0) {
                    mSearchRecentAdapter.setDataList(mRecentSearchData);
                    mEmptyListTxt.setVisibility(View.GONE);
                    mSearchResultList.setVisibility(View.VISIBLE);
                }
                // The cache is used only when its first row is under seven whole days old; a row 3
                // days old (259,200,000 ms) gives 3 and is parsed, while one 8 days old gives 8
                // and triggers a fresh fetch.
                if (mDataBaseData.size() > 0 && ((int) getDate(mDataBaseData.get(0).getSearchApiDate())) < 7) {
                    getLocationParsedData(mDataBaseData.get(0).getSearchApiData());
                } else {
                    getLocation();
                }
                // Runs right after the load begins, whether the cache is parsed or the network is
                // called.
                stopSwipeProgress();
            } else if (mSearchType == 2) {
                mDataBaseData.addAll(dataSource.getSearchApiDataList(String.valueOf(mSearchType)));
                mRecentSearchData.addAll(dataSource.getRecentGenreSearches());
                if (mRecentSearchData.size() > 0) {
                    mSearchRecentAdapter.setDataList(mRecentSearchData);
                    mEmptyListTxt.setVisibility(View.GONE);
                    mSearchResultList.setVisibility(View.VISIBLE);
                }
                if (mDataBaseData.size() > 0 && ((int) getDate(mDataBaseData.get(0).getSearchApiDate())) < 7) {
                    getGenreParsedData(mDataBaseData.get(0).getSearchApiData());
                } else {
                    getGenre();
                }
                stopSwipeProgress();
            } else if (mSearchType == 3) {
                mDataBaseData.addAll(dataSource.getSearchApiDataList(String.valueOf(mSearchType)));
                mRecentSearchData.addAll(dataSource.getRecentCallSignSearches());
                if (mRecentSearchData.size() > 0) {
                    mSearchRecentAdapter.setDataList(mRecentSearchData);
                    mEmptyListTxt.setVisibility(View.GONE);
                    mSearchResultList.setVisibility(View.VISIBLE);
                }
                if (mDataBaseData.size() > 0 && ((int) getDate(mDataBaseData.get(0).getSearchApiDate())) < 7) {
                    getSignParsedData(mDataBaseData.get(0).getSearchApiData());
                } else {
                    getCallSign();
                }
                stopSwipeProgress();
            }
        }
    }

    /**
     * Sends the current text to the filter for the active mode; mode 0 does nothing.
     */
    private void search() {
        if (mSearchType == 1) {
            locationFilter(mSearchedString);
        } else if (mSearchType == 2) {
            genreFilter(mSearchedString);
        } else if (mSearchType == 3) {
            signFilter(mSearchedString);
        }
    }

    /**
     * Fetches location data over the network, logging the search text to analytics first. On
     * success the list is stored in the app's data helper and either filtered by the current text
     * or replaced by the recent list.
     */
    private void getLocation() {
        AnalyticsHelper.getInstance().sendSearchStringEvent(mSearchedString);
        // The text sent is the field value passed through AppApplication.getEncodedString.
        mSearchLocationTask = new GetSearchLocationTask(AppApplication.getEncodedString(mSearchedString), new GetSearchLocationTask.CallBack() {
            // Clears the keyboard and shows a loading message and spinner while the request runs.
            @Override
            public void onStart() {
                hideSoftKeyBoard();
                mEmptyListTxt.setText(getString(R.string.data_loading_txt));
                showSwipeProgress();
            }

            // The field is read again here rather than the text at launch, because the user may
            // have typed while the request ran.
            @Override
            public void onComplete(List<SearchLocationModel> locationArrayList) {
                // An empty reply only stops the spinner; the previous list and message stay on
                // screen.
                if (locationArrayList.size() > 0) {
                    AppApplication.getInstance().getApiDataHelper().setLocationData(locationArrayList);
                    stopSwipeProgress();
                    // With text typed, results are filtered at once; with none, the recent
                    // searches or a prompt with the keyboard are shown.
                    if (mSearchEdt.getText().toString().length() > 0) {
                        mEmptyListTxt.setVisibility(View.GONE);
                        locationFilter(mSearchEdt.getText().toString());
                    } else {
                        if (mRecentSearchData.size() > 0) {
                            mSearchRecentAdapter.setDataList(mRecentSearchData);
                            mEmptyListTxt.setVisibility(View.GONE);
                            mSearchResultList.setVisibility(View.VISIBLE);
                        } else {
                            showSoftKeyBoard();
                            mEmptyListTxt.setVisibility(View.VISIBLE);
                            mEmptyListTxt.setText(getString(R.string.data_search));
                        }
                    }
                } else {
                    // Nothing is stored in this case, so a later filter keeps using whatever data
                    // was there before.
                    stopSwipeProgress();
                }
            }

            // Cancel and error both offer a dialog whose retry re-runs the full load through
            // setIntentData.
            @Override
            public void onCancel() {
                stopSwipeProgress();
                errorDialog();
            }

            @Override
            public void onError() {
                stopSwipeProgress();
                errorDialog();
            }
        });
    }

    /**
     * Same flow as getLocation, for genres: fetch, store in the data helper, then filter by the
     * current text or show recent searches.
     */
    private void getGenre() {
        AnalyticsHelper.getInstance().sendSearchStringEvent(mSearchedString);
        mSearchGenreTask = new GetSearchGenreTask(AppApplication.getEncodedString(mSearchedString), new GetSearchGenreTask.CallBack() {
            @Override
            public void onStart() {
                hideSoftKeyBoard();
                mEmptyListTxt.setText(getString(R.string.data_loading_txt));
                showSwipeProgress();
            }

            @Override
            public void onComplete(List<SearchGenreModel> genreList) {
                if (genreList.size() > 0) {
                    AppApplication.getInstance().getApiDataHelper().setGenreData(genreList);
                    stopSwipeProgress();
                    if (mSearchEdt.getText().toString().length() > 0) {
                        mEmptyListTxt.setVisibility(View.GONE);
                        genreFilter(mSearchEdt.getText().toString());
                    } else {
                        if (mRecentSearchData.size() > 0) {
                            mSearchRecentAdapter.setDataList(mRecentSearchData);
                            mEmptyListTxt.setVisibility(View.GONE);
                            mSearchResultList.setVisibility(View.VISIBLE);
                        } else {
                            showSoftKeyBoard();
                            mEmptyListTxt.setVisibility(View.VISIBLE);
                            mEmptyListTxt.setText(getString(R.string.data_search));
                        }
                    }
                } else {
                    stopSwipeProgress();
                }
            }

            @Override
            public void onCancel() {
                stopSwipeProgress();
                errorDialog();
            }

            @Override
            public void onError() {
                stopSwipeProgress();
                errorDialog();
            }
        });
    }

    /**
     * Same flow as getLocation, for call signs: fetch, store in the data helper, then filter by
     * the current text or show recent searches.
     */
    private void getCallSign() {
        AnalyticsHelper.getInstance().sendSearchStringEvent(mSearchedString);
        mSearchCallSignTask = new GetSearchCallSignTask(AppApplication.getEncodedString(mSearchedString), new GetSearchCallSignTask.CallBack() {
            @Override
            public void onStart() {
                hideSoftKeyBoard();
                mEmptyListTxt.setText(getString(R.string.data_loading_txt));
                showSwipeProgress();
            }

            @Override
            public void onComplete(List<SearchCallSignModel> callSignList) {
                if (callSignList.size() > 0) {
                    AppApplication.getInstance().getApiDataHelper().setCallSignData(callSignList);
                    stopSwipeProgress();
                    if (mSearchEdt.getText().toString().length() > 0) {
                        mEmptyListTxt.setVisibility(View.GONE);
                        signFilter(mSearchEdt.getText().toString());
                    } else {
                        if (mRecentSearchData.size() > 0) {
                            mSearchRecentAdapter.setDataList(mRecentSearchData);
                            mEmptyListTxt.setVisibility(View.GONE);
                            mSearchResultList.setVisibility(View.VISIBLE);
                        } else {
                            showSoftKeyBoard();
                            mEmptyListTxt.setVisibility(View.VISIBLE);
                            mEmptyListTxt.setText(getString(R.string.data_search));
                        }
                    }
                } else {
                    stopSwipeProgress();
                }
            }

            @Override
            public void onCancel() {
                stopSwipeProgress();
                errorDialog();
            }

            @Override
            public void onError() {
                stopSwipeProgress();
                errorDialog();
            }
        });
    }

    /**
     * Returns a location by adding extras to the intent that launched this screen and finishing
     * with RESULT_OK.
     */
    private void selectedLocation(String locationName, String locationCode, String type) {
        Intent intent = getIntent();
        intent.putExtra("location", locationName);
        intent.putExtra("lc", locationCode);
        // This string overwrites the "type" extra, which held the integer mode on entry, in the
        // returned intent.
        intent.putExtra("type", type);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the chosen genre title under "genre" and finishes with RESULT_OK.
     */
    private void selectedGenre(String genre) {
        Intent intent = getIntent();
        intent.putExtra("genre", genre);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the chosen call sign under "sign" and finishes with RESULT_OK.
     */
    private void selectedCallSign(String callSign) {
        Intent intent = getIntent();
        intent.putExtra("sign", callSign);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Left empty; the layout is disabled whenever no load is running, so a user pull has nothing
     * to start.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Enables the swipe layout and shows its spinner for a running load; any exception is printed
     * and ignored.
     */
    private void showSwipeProgress() {
        try {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setEnabled(true);
            // Posted to the layout's message queue so the spinner is set after any pending layout
            // pass, and only if it is not already showing.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the spinner if it is showing and disables the layout again.
     */
    private void stopSwipeProgress() {
        try {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // Disabling keeps the user from pulling to refresh between loads, since onRefresh does
            // nothing.
            mSwipeRefreshLayout.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the locations whose name contains the text, ignoring case, and shows them in a new
     * result adapter, or a not-found message when none match. For example, "lon" matches both
     * "London" and "Barcelona".
     */
    void locationFilter(String text) {
        try {
            List<SearchLocationModel> temp = new ArrayList<>();
            // Reads the stored list from ApiDataHelper.getInstance(); if it is null or empty, the
            // screen is left as it was.
            List<SearchLocationModel> locationList = ApiDataHelper.getInstance().getLocationData();
            if (locationList != null && locationList.size() > 0) {
                for (SearchLocationModel d : locationList) {
                    // Both sides are lower-cased with the default locale, so matching does not
                    // depend on case.
                    if (d.getLocationName().toLowerCase().contains(text.toLowerCase())) {
                        temp.add(d);
                    }
                }
                Log.e("LOCATION SIZE", " --- :" + temp.size());
                if (temp.size() > 0) {
                    // A new adapter is set on each keystroke; updateList puts the matches into the
                    // shared activity field that the adapter reads.
                    SearchResultAdapter mLocationAdapter = new SearchResultAdapter();
                    mSearchResultList.setAdapter(mLocationAdapter);
                    mLocationAdapter.updateList(temp);
                    mEmptyListTxt.setVisibility(View.GONE);
                    mSearchResultList.setVisibility(View.VISIBLE);
                } else {
                    // Shown only when data exists but nothing matches, not when no data has
                    // loaded.
                    mEmptyListTxt.setVisibility(View.VISIBLE);
                    mSearchResultList.setVisibility(View.GONE);
                    mEmptyListTxt.setText(getString(R.string.data_not_found_for_search));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same as locationFilter, matching genre titles and showing them through the genre result
     * adapter.
     */
    void genreFilter(String text) {
        try {
            List<SearchGenreModel> temp = new ArrayList<>();
            List<SearchGenreModel> genreList = ApiDataHelper.getInstance().getGenreData();
            if (genreList != null && genreList.size() > 0) {
                for (SearchGenreModel d : genreList) {
                    if (d.getGenreTitle().toLowerCase().contains(text.toLowerCase())) {
                        temp.add(d);
                    }
                }
                if (temp.size() > 0) {
                    SearchGenreResultAdapter mLocationAdapter = new SearchGenreResultAdapter();
                    mSearchResultList.setAdapter(mLocationAdapter);
                    mLocationAdapter.updateList(temp);
                    mEmptyListTxt.setVisibility(View.GONE);
                    mSearchResultList.setVisibility(View.VISIBLE);
                } else {
                    mEmptyListTxt.setVisibility(View.VISIBLE);
                    mSearchResultList.setVisibility(View.GONE);
                    mEmptyListTxt.setText(getString(R.string.data_not_found_for_search));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same as locationFilter, matching call sign names and showing them through the call sign
     * result adapter.
     */
    void signFilter(String text) {
        try {
            List<SearchCallSignModel> temp = new ArrayList<>();
            List<SearchCallSignModel> callList = ApiDataHelper.getInstance().getCallSignData();
            if (callList != null && callList.size() > 0) {
                for (SearchCallSignModel d : callList) {
                    if (d.getCallSignName().toLowerCase().contains(text.toLowerCase())) {
                        temp.add(d);
                    }
                }
                if (temp.size() > 0) {
                    SearchSignResultAdapter mCallAdapter = new SearchSignResultAdapter();
                    mSearchResultList.setAdapter(mCallAdapter);
                    mCallAdapter.updateList(temp);
                    mEmptyListTxt.setVisibility(View.GONE);
                    mSearchResultList.setVisibility(View.VISIBLE);
                } else {
                    mEmptyListTxt.setVisibility(View.VISIBLE);
                    mSearchResultList.setVisibility(View.GONE);
                    mEmptyListTxt.setText(getString(R.string.data_not_found_for_search));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows a retry or cancel dialog on the UI thread, since the task callbacks may call it from
     * elsewhere.
     */
    private void errorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while the screen is finishing, when a dialog can no longer be attached
                // to it.
                if (!isFinishing()) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CustomSearchActivity.this);
                        builder.setMessage(R.string.data_search_error);
                        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Retry reloads the cache and recent searches from the start, so
                                // it may use the cache instead of the network.
                                setIntentData();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        builder.create().show();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Shows location results from mLocationSearchList, a field shared with whatever list
     * updateList last supplied.
     */
    private class SearchResultAdapter extends RecyclerView.Adapter<SearchViewHolder> {

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = getLayoutInflater().inflate(R.layout.custom_search_row_view, viewGroup, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position comes from the list's current layout, so a tap on a row that is
                    // being removed can report an invalid position.
                    onItemClick(mSearchResultList.getChildAdapterPosition(view));
                }
            });
            return new SearchViewHolder(view);
        }

        /**
         * Fills the name and a label from the location type code.
         */
        @Override
        public void onBindViewHolder(SearchViewHolder searchViewHolder, int i) {
            if (searchViewHolder != null) {
                if (mLocationSearchList != null && mLocationSearchList.size() > 0) {
                    if (mLocationSearchList.get(i).getLocationName() != null) {
                        searchViewHolder.textData.setText(mLocationSearchList.get(i).getLocationName());
                    }
                    if (mLocationSearchList.get(i).getLocationType() != null) {
                        // Codes map as "1" Country, "2" Region, "3" City, "4" State; any other
                        // code leaves the label as it was, and a null code reads as Country.
                        if (mLocationSearchList.get(i).getLocationType().equals("1")) {
                            searchViewHolder.textType.setText("Country");
                        } else if (mLocationSearchList.get(i).getLocationType().equals("2")) {
                            searchViewHolder.textType.setText("Region");
                        } else if (mLocationSearchList.get(i).getLocationType().equals("3")) {
                            searchViewHolder.textType.setText("City");
                        } else if (mLocationSearchList.get(i).getLocationType().equals("4")) {
                            searchViewHolder.textType.setText("State");
                        }
                    } else {
                        searchViewHolder.textType.setText("Country");
                    }
                }
            }
        }

        /**
         * The count comes from the shared field, so it follows the latest updateList call.
         */
        @Override
        public int getItemCount() {
            return mLocationSearchList.size();
        }

        /**
         * Returns name, code and type of the tapped location through selectedLocation.
         */
        private void onItemClick(int position) {
            selectedLocation(mLocationSearchList.get(position).getLocationName(), mLocationSearchList.get(position).getLocationCode(), mLocationSearchList.get(position).getLocationType());
        }

        /**
         * Repoints the shared field to the new list and redraws every row.
         */
        public void updateList(List<SearchLocationModel> updateList) {
            mLocationSearchList = updateList;
            notifyDataSetChanged();
        }
    }

    /**
     * One row layout serves all three result adapters; the type label is used only for locations.
     */
    private static class SearchViewHolder extends RecyclerView.ViewHolder {
        TextView textData, textType;

        public SearchViewHolder(View itemView) {
            super(itemView);
            textData = (TextView) itemView.findViewById(R.id.top_search_text_view);
            textType = (TextView) itemView.findViewById(R.id.location_type_tv);
        }
    }

    /**
     * Shows genre titles from mGenreSearchList and returns the tapped one through selectedGenre.
     */
    private class SearchGenreResultAdapter extends RecyclerView.Adapter<SearchViewHolder> {

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = getLayoutInflater().inflate(R.layout.custom_search_row_view, viewGroup, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(mSearchResultList.getChildAdapterPosition(view));
                }
            });
            return new SearchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SearchViewHolder searchViewHolder, int i) {
            // Genres have no type, so the second label is hidden.
            searchViewHolder.textData.setText(mGenreSearchList.get(i).getGenreTitle());
            searchViewHolder.textType.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return mGenreSearchList.size();
        }

        private void onItemClick(int position) {
            selectedGenre(mGenreSearchList.get(position).getGenreTitle());
        }

        public void updateList(List<SearchGenreModel> updateList) {
            mGenreSearchList = updateList;
            notifyDataSetChanged();
        }
    }

    /**
     * Shows call sign names from mSignSearchList and returns the tapped one through
     * selectedCallSign.
     */
    private class SearchSignResultAdapter extends RecyclerView.Adapter<SearchViewHolder> {

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = getLayoutInflater().inflate(R.layout.custom_search_row_view, viewGroup, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(mSearchResultList.getChildAdapterPosition(view));
                }
            });
            return new SearchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SearchViewHolder searchViewHolder, int i) {
            searchViewHolder.textData.setText(mSignSearchList.get(i).getCallSignName());
            searchViewHolder.textType.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return mSignSearchList.size();
        }

        private void onItemClick(int position) {
            selectedCallSign(mSignSearchList.get(position).getCallSignName());
        }

        public void updateList(List<SearchCallSignModel> updateList) {
            mSignSearchList = updateList;
            notifyDataSetChanged();
        }
    }

    // Returns the number of whole days elapsed since the given timestamp.
    private long getDate(long callCacheDate) {
        // The difference is divided by 86,400,000 ms and truncated, so 36 hours (129,600,000 ms)
        // gives 1; a timestamp in the future gives a negative count, which also passes the
        // under-seven check.
        Date currentDate = new Date();
        Date callCacheDateString = new Date(callCacheDate);
        long diff = currentDate.getTime() - callCacheDateString.getTime();
        long seconds = diff / 1000 % 60;
        long minutes = diff / (60 * 1000) % 60;
        long hours = diff / (60 * 60 * 1000);
        // Hours, minutes and seconds are only printed; the return value is the day count alone.
        int days = (int) (diff / (24 * 60 * 60 * 1000));
        System.out.println(days + "  days");
        System.out.println(hours + "  Hour");
        System.out.println(minutes + "  min");
        System.out.println(seconds + "  sec");
        return days;
    }

    /**
     * Parses a cached location response in the background with ParseLocationData, then stores and
     * shows it the same way as a network reply.
     */
    private void getLocationParsedData(String response) {
        new ParseLocationData(response, new ParseLocationData.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(List<SearchLocationModel> locationArrayList) {
                // The spinner is not touched here; setIntentData already stopped it right after
                // starting the parse.
                if (locationArrayList.size() > 0) {
                    AppApplication.getInstance().getApiDataHelper().setLocationData(locationArrayList);
                    if (mSearchEdt.getText().toString().length() > 0) {
                        mEmptyListTxt.setVisibility(View.GONE);
                        locationFilter(mSearchEdt.getText().toString());
                    } else {
                        if (mRecentSearchData.size() > 0) {
                            mSearchRecentAdapter.setDataList(mRecentSearchData);
                            mEmptyListTxt.setVisibility(View.GONE);
                            mSearchResultList.setVisibility(View.VISIBLE);
                        } else {
                            showSoftKeyBoard();
                            mEmptyListTxt.setVisibility(View.VISIBLE);
                            mEmptyListTxt.setText(getString(R.string.data_search));
                        }
                    }
                } else {
                    // A cache that parses to nothing shows an error message and falls back to
                    // fetching from the network.
                    mEmptyListTxt.setVisibility(View.VISIBLE);
                    mEmptyListTxt.setText(getString(R.string.data_search_error));
                    mSearchResultList.setVisibility(View.GONE);
                    getLocation();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Parses a cached genre response; an empty result falls back to getGenre, and parse cancel or
     * error does nothing.
     */
    private void getGenreParsedData(String response) {
        new ParseGenreData(response, new ParseGenreData.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(List<SearchGenreModel> genreList) {
                if (genreList.size() > 0) {
                    AppApplication.getInstance().getApiDataHelper().setGenreData(genreList);
                    if (mSearchEdt.getText().toString().length() > 0) {
                        mEmptyListTxt.setVisibility(View.GONE);
                        genreFilter(mSearchEdt.getText().toString());
                    } else {
                        if (mRecentSearchData.size() > 0) {
                            mSearchRecentAdapter.setDataList(mRecentSearchData);
                            mEmptyListTxt.setVisibility(View.GONE);
                            mSearchResultList.setVisibility(View.VISIBLE);
                        } else {
                            showSoftKeyBoard();
                            mEmptyListTxt.setVisibility(View.VISIBLE);
                            mEmptyListTxt.setText(getString(R.string.data_search));
                        }
                    }
                } else {
                    mEmptyListTxt.setVisibility(View.VISIBLE);
                    mEmptyListTxt.setText(getString(R.string.data_search_error));
                    mSearchResultList.setVisibility(View.GONE);
                    getGenre();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Parses a cached call sign response; an empty result falls back to getCallSign, and parse
     * cancel or error does nothing.
     */
    private void getSignParsedData(String response) {
        new ParseSignData(response, new ParseSignData.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(List<SearchCallSignModel> callSignList) {
                if (callSignList.size() > 0) {
                    AppApplication.getInstance().getApiDataHelper().setCallSignData(callSignList);
                    if (mSearchEdt.getText().toString().length() > 0) {
                        mEmptyListTxt.setVisibility(View.GONE);
                        // Only this path trims the typed text, so leading or trailing spaces still
                        // count in the other filters.
                        signFilter(mSearchEdt.getText().toString().trim());
                    } else {
                        if (mRecentSearchData.size() > 0) {
                            mSearchRecentAdapter.setDataList(mRecentSearchData);
                            mEmptyListTxt.setVisibility(View.GONE);
                            mSearchResultList.setVisibility(View.VISIBLE);
                        } else {
                            showSoftKeyBoard();
                            mEmptyListTxt.setVisibility(View.VISIBLE);
                            mEmptyListTxt.setText(getString(R.string.data_search));
                        }
                    }
                } else {
                    mEmptyListTxt.setVisibility(View.VISIBLE);
                    mEmptyListTxt.setText(getString(R.string.data_search_error));
                    mSearchResultList.setVisibility(View.GONE);
                    getCallSign();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Hides the keyboard from the search field's window, but only if some view has focus.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(mSearchEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Asks to show the keyboard for the search field; SHOW_IMPLICIT marks the request as not made
     * explicitly by the user.
     */
    private void showSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mSearchEdt, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
