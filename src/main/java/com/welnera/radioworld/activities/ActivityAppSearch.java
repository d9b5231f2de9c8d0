/*
 * Runs the station search screen: a keyword box, four filter chips (frequency, location, genre,
 * call sign) at fixed adapter positions 0 to 3, a recent-searches list, and a results list with
 * native ad slots. Keyboard actions, chip results from CustomSearchActivity or the frequency
 * dialog, and taps on recent entries all write one of the m*Data fields, then call performSearch.
 * performSearch reads every field together. When all are empty it shows recent searches again.
 * Otherwise it builds a GetSearchTermTask whose callback records the filters as recent searches,
 * inserts ad placeholders and installs a SearchDataAdapter. onStart loads the two ad views that
 * each new results adapter receives.
 */
package com.welnera.radioworld.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.welnera.radioworld.adapters.SearchDataAdapter;
import com.welnera.radioworld.adapters.SearchFilterAdapter;
import com.welnera.radioworld.adapters.SearchRecentAdapter;
import com.welnera.radioworld.asynctask.GetSearchTermTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.fragments.FrequencyFilterDialogFragment;
import com.welnera.radioworld.interfaces.FrequencyCallBack;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.RecentSearchModel;
import com.welnera.radioworld.models.SearchFiltersModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActivityAppSearch extends MediaBaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        TextView.OnEditorActionListener,
        TextWatcher,
        SearchFilterAdapter.ItemClickListener, SearchFilterAdapter.ItemClearListener,
        SearchRecentAdapter.ItemClickedListener,
        View.OnClickListener,
        FrequencyCallBack, SearchDataAdapter.SearchedItemClickedListener,
        SearchDataAdapter.SearchedItemChildClickedListener {

    /**
     * Intent extra keys read once by getIntentData. If both are present, only the country code is
     * kept, and it is passed into every GetSearchTermTask.
     */
    public static final String KEY_COUNTRY_CODE = "key_country_code";
    public static final String KEY_GENRE_NAME = "key_genre_name";

    public AppBarLayout mAppBarLayout;
    private FloatingActionButton mCommentFloating_btn;


    /**
     * Both stay empty unless the launching intent supplies them, so searches carry "" for them by
     * default.
     */
    private String mCountryCode = "";
    private String mGenreName = "";

    private Toolbar mToolbar;
    private EditText mSearch_edt;
    private ImageButton mToolbarBack_ib, mToolbarClear_ib;

    private RelativeLayout mRecentSearch_rl;
    private Button mClearRecent_tv;

    private TextView mEmptyData_tv;
    private RecyclerView mSearchedData_rv;
    private SearchRecentAdapter mSearchRecentAdapter;
    private SearchDataAdapter mSearchedDataAdapter;

    private DataSource mDataSource;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mFilters_rv;
    private SearchFilterAdapter mFilterAdapter;

    private List<RecentSearchModel> mRecentSearchDataList;
    private List<SearchFiltersModel> mSearchFilterList;
    /**
     * Rows shown in the results list: StationModel entries mixed with NativeAdTempModel
     * placeholders; rebuilt from scratch on each non-empty result.
     */
    private List<Object> mSearchedDataList;

    /**
     * Parallel list for SearchDataAdapter, copied from ApiDataHelper's stored station list, with
     * ad placeholders inserted at the same indices as in mSearchedDataList.
     */
    private List<Object> mTaskList;


    /**
     * The three parts of the location filter. They are recorded in recent searches as
     * "data#code#type" and split back apart in onRecentSearchedItemClicked. Only data and code
     * reach the search task.
     */
    private String mLocationType = "", mLocationCode = "", mLocationData = "";
    private String mGenreData = "";
    private String mCallSignData = "";
    private String mFrequencyData = "";
    /**
     * The trimmed keyword, set on the keyboard search action or from a recent entry, and cleared
     * when the box becomes empty.
     */
    private String mKeyWordData = "";

    private Calendar mCalenderObj;
    /**
     * Latest search task. The clear paths cancel it before starting a new search so that a stale
     * result does not overwrite the new one.
     */
    private GetSearchTermTask mSearchTask;
    private boolean isAfterOnStop = true;

    private AdLoader mAdLoader_1, mAdLoader_2;
    private UnifiedNativeAdView mNativeAdView_1, mNativeAdView_2;

    private static final int NUMBER_ITEM_ON_PHONE = 11;
    private static final int NUMBER_ITEM_ON_TABLET = 15;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed when the screen opens, even though the search box sits in the
        // toolbar.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must run before any search, since performSearch reads getCountryCode and getGenreName on
        // every call.
        getIntentData();
        setContentView(R.layout.activity_app_search);
        // Created before initViews because recentSearchViewInitialize reads from it while the
        // views are being set up.
        if (mDataSource == null) {
            mDataSource = new DataSource(this);
        }
        mCalenderObj = Calendar.getInstance();
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each return to the screen inflates fresh ad views and replaces
        // the references that the next results adapter will receive.
        if (AppApplication.getInstance().isAdAvailable()) {
            try {
                initAdView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isAfterOnStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the ad views currently referenced are destroyed; either may be null when ads were
        // unavailable.
        if (mNativeAdView_1 != null) {
            mNativeAdView_1.destroy();
        }
        if (mNativeAdView_2 != null) {
            mNativeAdView_2.destroy();
        }
    }


    /**
     * Pull-to-refresh does not query again. The layout is enabled only while a search shows
     * progress, so this just hides the spinner.
     */
    @Override
    public void onRefresh() {
        stopSwipeProgress();
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the IME search action is consumed. Without network a dialog is shown. An empty
        // trimmed keyword does nothing, though the action is still reported as handled by
        // returning true.
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            mKeyWordData = mSearch_edt.getText().toString().trim();
            if (NetworkAPIHandler.isNetworkAvailable(this)) {
                if (mKeyWordData.length() != 0) {
                    performSearch();
                }
            } else {
                noInternetDialog();
            }
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Also fires for programmatic setText calls, such as the toolbar clear button. An emptied
        // box clears the keyword and reruns performSearch, which either searches with the
        // remaining filters or goes back to recent searches.
        if (charSequence.length() == 0) {
            mKeyWordData = "";
            mToolbarClear_ib.setVisibility(View.GONE);
            performSearch();
        } else {
            mToolbarClear_ib.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is captured before dispatch. Only a touch that started with an EditText focused is
        // checked.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the focused view's parent coordinates. For
            // example, with the view at screen x 100, left 20, and a touch at raw x 90: x = 90 +
            // 20 - 100 = 10, which is below left 20, so the touch counts as outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // The keyboard is hidden only on finger lift outside the box's bounds, so taps inside
            // the box keep it open.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
        return ret;
    }


    /**
     * Dispatches on the chip's tag string. Location, Genre and CallSign open CustomSearchActivity
     * with type 1, 2 or 3 and request codes 2001, 2002 and 2003, whose results come back in
     * onActivityResult. Frequency opens a dialog, and this activity, as its FrequencyCallBack,
     * applies the value in onValueChanged.
     */
    @Override
    public void onItemClick(View view, final int position) {
        if (NetworkAPIHandler.isNetworkAvailable(this)) {
            if (mSearchFilterList.size() > 0) {
                if (mSearchFilterList.get(position).getTag() != null) {
                    if (mSearchFilterList.get(position).getTag().equals("Location")) {
                        Intent i = new Intent(ActivityAppSearch.this, CustomSearchActivity.class);
                        i.putExtra("type", 1);
                        startActivityForResult(i, 2001);
                    } else if (mSearchFilterList.get(position).getTag().equals("Genre")) {
                        Intent i = new Intent(ActivityAppSearch.this, CustomSearchActivity.class);
                        i.putExtra("type", 2);
                        startActivityForResult(i, 2002);
                    } else if (mSearchFilterList.get(position).getTag().equals("CallSign")) {
                        Intent i = new Intent(ActivityAppSearch.this, CustomSearchActivity.class);
                        i.putExtra("type", 3);
                        startActivityForResult(i, 2003);
                    } else if (mSearchFilterList.get(position).getTag().equals("Frequency")) {
                        FrequencyFilterDialogFragment cff = new FrequencyFilterDialogFragment();
                        cff.show(getSupportFragmentManager(), "frequency");
                    }
                }
            }
        } else {
            noInternetDialog();
        }

    }

    /**
     * Positions are fixed: 0 frequency, 1 location, 2 genre, 3 call sign, matching the indices the
     * add*ChipToLayout methods update. Each branch puts back an unselected chip with no icon,
     * empties its field, cancels any running task and searches again with whatever filters remain.
     */
    @Override
    public void onItemClear(View view, int position) {
        if (NetworkAPIHandler.isNetworkAvailable(this)) {
            if (mSearchFilterList.size() > 0) {
                if (position == 0) {
                    SearchFiltersModel searchFiltersModel = new SearchFiltersModel("Frequency", false, null, "Frequency");
                    mFilterAdapter.updateData(0, searchFiltersModel);
                    mFrequencyData = "";
                    if (mSearchTask != null && !mSearchTask.isCancelled()) {
                        mSearchTask.cancelAsync();
                    }
                    performSearch();
                } else if (position == 1) {
                    SearchFiltersModel searchFiltersModel = new SearchFiltersModel("Location", false, null, "Location");
                    mFilterAdapter.updateData(1, searchFiltersModel);
                    mLocationData = "";
                    mLocationCode = "";
                    mLocationType = "";
                    if (mSearchTask != null && !mSearchTask.isCancelled()) {
                        mSearchTask.cancelAsync();
                    }
                    performSearch();
                } else if (position == 2) {
                    SearchFiltersModel searchFiltersModel = new SearchFiltersModel("Genre", false, null, "Genre");
                    mFilterAdapter.updateData(2, searchFiltersModel);
                    mGenreData = "";
                    if (mSearchTask != null && !mSearchTask.isCancelled()) {
                        mSearchTask.cancelAsync();
                    }
                    performSearch();
                } else if (position == 3) {
                    SearchFiltersModel searchFiltersModel = new SearchFiltersModel("CallSign", false, null, "CallSign");
                    mFilterAdapter.updateData(3, searchFiltersModel);
                    mCallSignData = "";
                    if (mSearchTask != null && !mSearchTask.isCancelled()) {
                        mSearchTask.cancelAsync();
                    }
                    performSearch();
                }

            }
        } else {
            noInternetDialog();
        }
    }

    /**
     * Each extra gets a trailing space that the add*ChipToLayout methods trim from the stored
     * field but keep in the chip label. Any exception, such as a null result intent, is swallowed,
     * so the filters stay unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 2001 && resultCode == RESULT_OK) {
                addLocationChipToLayout(data.getStringExtra("location") + " ",
                        data.getStringExtra("lc") + " ",
                        data.getStringExtra("type") + " ");
            } else if (requestCode == 2002 && resultCode == RESULT_OK) {
                addGenreChipToLayout(data.getStringExtra("genre") + " ");
            } else if (requestCode == 2003 && resultCode == RESULT_OK) {
                addSignChipToLayout(data.getStringExtra("sign") + " ");
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Restores a recent entry by its item type, and each restore runs a search. The branch taken
     * depends on the stored type string, which addSearchDataToLocal writes with the same five
     * literals.
     */
    @Override
    public void onRecentSearchedItemClicked(View view, final int position) {
        if (NetworkAPIHandler.isNetworkAvailable(this)) {
            if (mSearchFilterList.size() > 0) {
                if (mRecentSearchDataList.get(position).getItemType().equals("Keyword")) {
                    addKeywordChipToLayout(mRecentSearchDataList.get(position).getItemName());
                } else if (mRecentSearchDataList.get(position).getItemType().equals("Location")) {
                    if (mRecentSearchDataList.get(position).getItemName().contains("#")) {
                        String item = mRecentSearchDataList.get(position).getItemName();
                        // String.split drops trailing empty parts. "Austin#TX#2" gives 3 parts.
                        // "Austin##2" gives ["Austin", "", "2"], still 3. "Austin#TX#" gives only
                        // ["Austin", "TX"], so the type defaults to "1".
                        String[] parts = item.split("#");
                        if (parts.length == 3) {
                            addLocationChipToLayout(parts[0], parts[1], parts[2]);
                        } else if (parts.length == 2) {
                            addLocationChipToLayout(parts[0], parts[1], "1");
                        } else if (parts.length == 1) {
                            addLocationChipToLayout(parts[0], "", "1");
                        }
                    } else {
                        addLocationChipToLayout(mRecentSearchDataList.get(position).getItemName(), "", "1");
                    }

                } else if (mRecentSearchDataList.get(position).getItemType().equals("Genre")) {
                    addGenreChipToLayout(mRecentSearchDataList.get(position).getItemName());
                } else if (mRecentSearchDataList.get(position).getItemType().equals("CallSign")) {
                    addSignChipToLayout(mRecentSearchDataList.get(position).getItemName());
                } else if (mRecentSearchDataList.get(position).getItemType().equals("Frequency")) {
                    addFrequencyChipToLayout(mRecentSearchDataList.get(position).getItemName());
                }
            }
        } else {
            // Makes the recent list tappable again before showing the offline dialog, so the entry
            // can be retried.
            mSearchRecentAdapter.setClickable(true);
            noInternetDialog();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back_button:
                finish();
                break;

            case R.id.toolbar_clear_btn:
                // setText("") fires onTextChanged, which hides this button and runs performSearch
                // with the keyword cleared.
                mKeyWordData = "";
                mSearch_edt.setText("");
                showSoftKeyBoard();
                break;
            case R.id.clear_recent_btn:
                clearRecentSearches();
                break;

            case R.id.id_chat_fab:
                // The event label marks that chat was opened from this screen's floating button.
                AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFab_Search");
                Intent intent = new Intent(getApplicationContext(), RecentMessagesActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }


    /**
     * Reads at most one extra: the genre name is checked only when no country code is present.
     */
    private void getIntentData() {
        try {
            if (getIntent().hasExtra(KEY_COUNTRY_CODE)) {
                mCountryCode = getIntent().getStringExtra(KEY_COUNTRY_CODE);
            } else if (getIntent().hasExtra(KEY_GENRE_NAME)) {
                mGenreName = getIntent().getStringExtra(KEY_GENRE_NAME);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getGenreName() {
        return mGenreName;
    }

    /**
     * Order matters. setFiltersInitialState creates mFilterAdapter before its listeners are
     * attached below, and recentSearchViewInitialize needs the empty-text and recent-header views
     * found first.
     */
    private void initViews() {
        mAppBarLayout = findViewById(R.id.appbar);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mSearch_edt = mToolbar.findViewById(R.id.toolbar_search_edt);
        mToolbarBack_ib = mToolbar.findViewById(R.id.toolbar_back_button);
        mToolbarClear_ib = mToolbar.findViewById(R.id.toolbar_clear_btn);

        mRecentSearch_rl = findViewById(R.id.recent_history_lyt);
        mClearRecent_tv = findViewById(R.id.clear_recent_btn);
        mSwipeRefreshLayout = findViewById(R.id.search_swipe_refresh);
        mFilters_rv = findViewById(R.id.filters_recycler_view);
        mFilters_rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        setFiltersInitialState();
        mEmptyData_tv = findViewById(R.id.empty_list_txt);

        mSearchedData_rv = findViewById(R.id.search_recycler_view);
        mSearchedData_rv.setLayoutManager(new LinearLayoutManager(this));

        recentSearchViewInitialize();

        mCommentFloating_btn = findViewById(R.id.id_chat_fab);
        mCommentFloating_btn.setOnClickListener(this);
        mSearch_edt.setOnEditorActionListener(this);
        mSearch_edt.addTextChangedListener(this);
        mFilterAdapter.setClickListener(this);
        mFilterAdapter.setClearListener(this);
        mToolbarBack_ib.setOnClickListener(this);
        mToolbarClear_ib.setOnClickListener(this);
        mClearRecent_tv.setOnClickListener(this);
        // Leaves the swipe layout disabled until a search starts, so the user cannot pull to
        // refresh on an idle screen.
        stopSwipeProgress();

    }

    /**
     * Builds one unselected chip per name in the search_filters_name array, using the name as both
     * label and tag. onItemClick matches tags against "Location", "Genre", "CallSign" and
     * "Frequency", and other code writes positions 0 to 3, so the array order must be Frequency,
     * Location, Genre, CallSign.
     */
    private void setFiltersInitialState() {
        mSearchFilterList = new ArrayList<>();
        String[] names = getResources().getStringArray(R.array.search_filters_name);
        for (int i = 0; i < names.length; i++) {
            mSearchFilterList.add(new SearchFiltersModel(names[i], false, null, names[i]));
        }
        mFilterAdapter = new SearchFilterAdapter(mSearchFilterList, this);
        mFilters_rv.setAdapter(mFilterAdapter);
    }

    /**
     * Reloads recent searches from DataSource, opening it only for the read, and installs a fresh
     * SearchRecentAdapter in the shared results RecyclerView. The divider is added only while no
     * recent adapter exists, so reloads do not stack dividers. An empty history hides the list and
     * shows the search prompt text.
     */
    private void recentSearchViewInitialize() {
        mDataSource.open();
        mRecentSearchDataList = new ArrayList<>();
        mRecentSearchDataList = new ArrayList<>();
        mRecentSearchDataList.addAll(mDataSource.getRecentSearchesList());
        mDataSource.close();
        if (mRecentSearchDataList != null && mRecentSearchDataList.size() > 0) {
            mSearchedData_rv.setVisibility(View.VISIBLE);
            if (mSearchRecentAdapter == null) {
                mSearchedData_rv.addItemDecoration(new SimpleDividerItemDecoration(this));
            }
            mSearchedData_rv.setLayoutManager(new LinearLayoutManager(this));
            mSearchRecentAdapter = new SearchRecentAdapter(this, mRecentSearchDataList);
            mSearchedData_rv.setAdapter(mSearchRecentAdapter);
            mSearchRecentAdapter.setClickListener(this);
            mSearchRecentAdapter.setClickable(true);
            mEmptyData_tv.setVisibility(View.GONE);
            mRecentSearch_rl.setVisibility(View.VISIBLE);

        } else {
            mSearchedData_rv.setVisibility(View.GONE);
            mRecentSearch_rl.setVisibility(View.GONE);
            mEmptyData_tv.setVisibility(View.VISIBLE);
            mEmptyData_tv.setText(getString(R.string.data_search));
        }

    }

    /**
     * Acts only when there is history to delete. The confirm dialog's positive button deletes
     * every row through DataSource. Only if that reports success does it empty the in-memory list
     * and reload, which then shows the empty-state prompt.
     */
    private void clearRecentSearches() {
        try {
            if (mRecentSearchDataList != null) {
                if (mRecentSearchDataList.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.recent_delete_all_dialog_msg)
                            .setTitle(R.string.recent_delete_all_dialog_title);
                    builder.setPositiveButton(R.string.yes_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mDataSource.open();
                            if (mDataSource.removeAllRecentSearches()) {
                                mRecentSearchDataList.clear();
                                mSearchRecentAdapter.notifyDataSetChanged();
                                recentSearchViewInitialize();
                            }
                            mDataSource.close();
                            dialog.dismiss();

                        }
                    });
                    builder.setNegativeButton(R.string.no_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the layout and sets the spinner through post, so the change runs from the view's
     * message queue rather than in the middle of the current call. The check avoids restarting an
     * animation that is already running.
     */
    private void showSwipeProgress() {
        try {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setEnabled(true);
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
     * Routed through runOnUiThread so it can be called from task callbacks as well as the main
     * thread. Disabling the layout afterwards blocks user pulls between searches.
     */
    private void stopSwipeProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    mSwipeRefreshLayout.setEnabled(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Normalises every field from null to "", then decides between showing history and searching.
     * The location type never counts toward that decision and is not sent to the task.
     */
    private void performSearch() {
        String keyword = "";
        String location = "";
        String locationCode = "";
        String genre = "";
        String callSign = "";
        String frequency = "";
        String frequencyType = "";

        if (mKeyWordData != null) {
            keyword = mKeyWordData;
        }
        if (mLocationData != null && mLocationCode != null) {
            if (mLocationData.length() != 0) {
                location = mLocationData;
            }

            if (mLocationCode.length() != 0) {
                locationCode = mLocationCode;

            }
        }

        if (mGenreData != null) {
            genre = mGenreData;
        }
        if (mCallSignData != null) {
            callSign = mCallSignData;
        }

        // Any non-empty frequency is sent with type "FM"; no other band is ever chosen here.
        if (mFrequencyData != null) {
            frequency = mFrequencyData;
            if (frequency.length() != 0) {
                frequencyType = "FM";
            }
        }
        // With no keyword, frequency, location, genre or call sign, a running task is cancelled
        // and the recent list comes back instead of results.
        if (keyword.length() == 0 && frequency.length() == 0
                && location.length() == 0 && genre.length() == 0 && callSign.length() == 0) {
            if (mSearchTask != null && !mSearchTask.isCancelled()) {
                mSearchTask.cancelAsync();
            }
            stopSwipeProgress();
            recentSearchViewInitialize();
        } else {
            // Analytics summary joined with "~", with location and code joined by "#". For keyword
            // "jazz", location "Texas", code "TX" and nothing else: "jazz~~Texas#TX~~".
            String finalData = keyword + "~" + frequency + "~" + location + "#" + locationCode + "~" + genre + "~" + callSign;
            AnalyticsHelper.getInstance().sendSearchStringEvent(finalData);
            // Each call replaces mSearchTask. Country code and genre name from the launching
            // intent go along with every query.
            mSearchTask = new GetSearchTermTask(keyword, location, locationCode, genre, callSign, frequency, frequencyType, getCountryCode(), getGenreName(), new GetSearchTermTask.CallBack() {
                @Override
                public void onStart() {
                    try {
                        showSwipeProgress();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onComplete(List<StationModel> list) {
                    stopSwipeProgress();
                    if (list.size() > 0) {
                        // Records filters and reloads the recent list first. The results adapter
                        // set just below then replaces the recent adapter in the same
                        // RecyclerView, so results end up on screen.
                        addSearchDataToLocal();
                        // The stored list is the source for mTaskList below, so both lists start
                        // with the same stations in the same order.
                        ApiDataHelper.getInstance().setSearchedStationList(list);

                        mSearchedDataList = new ArrayList<>();
                        mSearchedDataList.addAll(list);

                        mTaskList = new ArrayList<>();
                        mTaskList.addAll(ApiDataHelper.getInstance().getSearchedStationList());

                        // Must run after both lists are filled, because it inserts placeholders
                        // into each at matching indices.
                        addNativeAdModel();

                        // A new adapter per result set. The ad views may be null when ads are
                        // unavailable or have not been inflated yet.
                        mSearchedDataAdapter = new SearchDataAdapter(
                                mNativeAdView_1, mNativeAdView_2,
                                mSearchedDataList, mTaskList);
                        mSearchedData_rv.setAdapter(mSearchedDataAdapter);
                        mSearchedDataAdapter.setSearchedItemClickListener(ActivityAppSearch.this);
                        mSearchedDataAdapter.setSearchedItemChildClickListener(ActivityAppSearch.this);

                        if (mSearchRecentAdapter != null) {
                            mSearchRecentAdapter.setClickable(true);
                        }
                        mEmptyData_tv.setVisibility(View.GONE);
                        mRecentSearch_rl.setVisibility(View.GONE);
                        mSearchedData_rv.setVisibility(View.VISIBLE);

                    } else {
                        mSearchedData_rv.setVisibility(View.GONE);
                        mRecentSearch_rl.setVisibility(View.GONE);
                        mEmptyData_tv.setVisibility(View.VISIBLE);
                        mEmptyData_tv.setText(getString(R.string.data_no_results));
                        noDataDialog();
                    }
                }

                @Override
                public void onCancel() {
                    stopSwipeProgress();

                }

                @Override
                public void onError() {
                    stopSwipeProgress();
                }
            });
        }
    }

    /**
     * Posted to the main thread, and skipped while the activity is finishing so no dialog is
     * attached to a closing window. The empty OK listener leaves AlertDialog's default dismissal
     * on button press.
     */
    private void noDataDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAppSearch.this);
                    builder.setMessage(R.string.data_not_found_for_search);
                    builder.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }
                    );
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Same pattern as noDataDialog, with the connectivity message. It is shown by every handler
     * that needs network and finds none.
     */
    private void noInternetDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAppSearch.this);
                    builder.setMessage(R.string.auto_internet_connectivity_error_message);
                    builder.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }
                    );

                    builder.create().show();
                }
            }
        });
    }

    /**
     * Records each filter in recent searches. Every field must be non-null and non-empty. A
     * location is recorded only when its type is set, stored as
     * "data#code#type" for onRecentSearchedItemClicked to split back. Every entry carries
     * mCalenderObj's time, which is refreshed at the start of each call.
     */
    private void addSearchDataToLocal() {
        mCalenderObj = Calendar.getInstance();
        if (mKeyWordData != null && mKeyWordData.length() != 0) {
            AppApplication.getInstance().addToRecentSearch(new RecentSearchModel(mKeyWordData, "Keyword", mCalenderObj.getTimeInMillis()));
        }
        if (mLocationData != null && mLocationData.length() != 0) {
            if (mLocationType.length() != 0) {
                AppApplication.getInstance().addToRecentSearch(new RecentSearchModel(mLocationData + "#" + mLocationCode + "#" + mLocationType, "Location", mCalenderObj.getTimeInMillis()));
            }
        }
        if (mGenreData != null && mGenreData.length() != 0) {
            AppApplication.getInstance().addToRecentSearch(new RecentSearchModel(mGenreData, "Genre", mCalenderObj.getTimeInMillis()));
        }
        if (mCallSignData != null && mCallSignData.length() != 0) {
            AppApplication.getInstance().addToRecentSearch(new RecentSearchModel(mCallSignData, "CallSign", mCalenderObj.getTimeInMillis()));
        }
        if (mFrequencyData != null && mFrequencyData.length() != 0) {
            AppApplication.getInstance().addToRecentSearch(new RecentSearchModel(mFrequencyData, "Frequency", mCalenderObj.getTimeInMillis()));
        }
        // Rebuilds the recent list from DataSource after the additions above.
        recentSearchViewInitialize();
    }

    /**
     * Frequency dialog result: becomes the position-0 chip and triggers a search when the trimmed
     * value is non-empty.
     */
    @Override
    public void onValueChanged(String text) {
        addFrequencyChipToLayout(text);
    }

    /**
     * Ignores the -1 position, indexes out of range and ad placeholders, which fail the instanceof
     * check. Playback starts only when the media controller is connected: the station is set as
     * current on the application, then play is sent through the transport controls. Failures are
     * logged to Crashlytics.
     */
    @Override
    public void onSearchedItemClicked(View view, int position) {
        if (position != -1) {
            if (mSearchedDataList.size() > position) {
                if (mSearchedDataList.get(position) instanceof StationModel) {
                    StationModel model = (StationModel) mSearchedDataList.get(position);
                    if (model != null) {
                        try {
                            if (isMediaControllerConnected()) {
                                AppApplication.getInstance().setCurrentModel(model);
                                MediaControllerCompat.getMediaController(ActivityAppSearch.this).getTransportControls().play();
                                AnalyticsHelper.getInstance().sendPlayLocationEvent("Search");

                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * The overflow control of a result row opens its station menu.
     */
    @Override
    public void onSearchedItemChildClicked(View view, int position) {
        showPopup(view, position);

    }

    /**
     * Inflates two ad views from the same row layout without a parent, so the results adapter can
     * place them. Each loader has its own ad unit. On success it fills its view with the ad; on
     * failure it fills the view with a fixed fallback promo and reports the error code.
     */
    private void initAdView() {
        try {
            mNativeAdView_1 = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
            mNativeAdView_2 = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.country_row_ad_view, null);

            mAdLoader_1 = new AdLoader.Builder(this, getString(R.string.key_native_advance_ad_search_view_1))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            try {
                                isAfterOnStop = false;
                                addValuesAppInstallAdView(unifiedNativeAd, mNativeAdView_1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            try {
                                addValuesAppFailedAdView(mNativeAdView_1);
                                AnalyticsHelper.getInstance().sendNativeAdFailedEvent("SearchAd_1", String.valueOf(errorCode));
                            } catch (Exception ignored) {
                            }
                        }
                    }).build();

            mAdLoader_2 = new AdLoader.Builder(this, getString(R.string.key_native_advance_ad_search_view_2))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            try {
                                isAfterOnStop = false;
                                addValuesAppInstallAdView(unifiedNativeAd, mNativeAdView_2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            try {
                                addValuesAppFailedAdView(mNativeAdView_2);
                                AnalyticsHelper.getInstance().sendNativeAdFailedEvent("SearchAd_2", String.valueOf(errorCode));
                            } catch (Exception ignored) {
                            }
                        }
                    }).build();

            AdRequest.Builder adRequestBuilder_1 = new AdRequest.Builder();
            // Consent type 1 adds the non-personalised extras bundle to the request. Each request
            // builder checks consent separately.
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(this) == 1) {
                adRequestBuilder_1.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(this));
            }
            mAdLoader_1.loadAd(adRequestBuilder_1.build());

            AdRequest.Builder adRequestBuilder_2 = new AdRequest.Builder();
            if (EEAConsentHelper.getInstance().getEEAConsentAdType(this) == 1) {
                adRequestBuilder_2.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(this));
            }
            mAdLoader_2.loadAd(adRequestBuilder_2.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the headline, body, button and icon views with the ad view before setNativeAd, so
     * the SDK knows which views hold each asset. Skipped when the view is null or the activity is
     * finishing. A missing icon shows a grey empty box.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView mNativeAdView) {
        try {
            if (mNativeAdView != null && !isFinishing()) {
                ImageView imageView = mNativeAdView.findViewById(R.id.appinstall_app_icon);
                TextView mTitle = mNativeAdView.findViewById(R.id.id_ad_title_tv);
                TextView mHeader = mNativeAdView.findViewById(R.id.appinstall_headline);
                TextView mBody = mNativeAdView.findViewById(R.id.appinstall_body);
                Button mButton = mNativeAdView.findViewById(R.id.appinstall_install_button);

                mNativeAdView.setHeadlineView(mHeader);
                mNativeAdView.setBodyView(mBody);
                mNativeAdView.setCallToActionView(mButton);
                mNativeAdView.setIconView(imageView);

                mTitle.setTextColor(Color.WHITE);
                mHeader.setText(unifiedNativeAd.getHeadline());
                mBody.setText(unifiedNativeAd.getBody());
                mButton.setText(unifiedNativeAd.getCallToAction());

                // Hide Background color
                mHeader.setBackgroundColor(Color.TRANSPARENT);
                mBody.setBackgroundColor(Color.TRANSPARENT);

                NativeAd.Image icon = unifiedNativeAd.getIcon();
                if (icon == null) {
                    imageView.setBackgroundColor(Color.GRAY);
                    imageView.setImageDrawable(null);
                } else {
                    imageView.setImageDrawable(icon.getDrawable());
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                }
                mNativeAdView.setNativeAd(unifiedNativeAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fallback when an ad fails: fixed promo text and a drawable. The whole view and each part
     * open the store link with ACTION_VIEW. Failures to start the intent, such as no app able to
     * handle it, are swallowed.
     */
    private void addValuesAppFailedAdView(UnifiedNativeAdView mNativeAdView) {
        ImageView imageView = mNativeAdView.findViewById(R.id.appinstall_app_icon);
        TextView mTitle = mNativeAdView.findViewById(R.id.id_ad_title_tv);
        TextView mHeader = mNativeAdView.findViewById(R.id.appinstall_headline);
        TextView mBody = mNativeAdView.findViewById(R.id.appinstall_body);
        Button mButton = mNativeAdView.findViewById(R.id.appinstall_install_button);

        mTitle.setTextColor(Color.WHITE);
        mHeader.setText(getString(R.string.ad_heading));
        mBody.setText(getString(R.string.ad_body));
        mButton.setText(getString(R.string.ad_call_to_action));
        imageView.setImageResource(R.drawable.ic_podcast_app);

        // Hide Background color
        mHeader.setBackgroundColor(Color.TRANSPARENT);
        mBody.setBackgroundColor(Color.TRANSPARENT);
        imageView.setBackgroundColor(Color.TRANSPARENT);

        mNativeAdView.setOnClickListener(new View.OnClickListener() {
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

        mHeader.setOnClickListener(new View.OnClickListener() {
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

        mBody.setOnClickListener(new View.OnClickListener() {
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

        imageView.setOnClickListener(new View.OnClickListener() {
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

        mButton.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Ad-free users and a disabled main-banner flag get no placeholders. The loop runs over the
     * original station count while the lists grow. On a phone with 25 stations, inserts land at 0,
     * 11 and 22, giving 28 rows. On a tablet the interval is 15, with inserts at 0 and 15, giving
     * 27. Each add(i) stays valid because the list size never drops below i.
     */
    private void addNativeAdModel() {
        try {
            if (AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                return;
            }
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                int size = ApiDataHelper.getInstance().getSearchedStationList().size();
                if (!AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
                    for (int i = 0; i < size; i++) {
                        if (isTablet()) {
                            if ((i == 0) || (i % 15 == 0)) {
                                mTaskList.add(i, new NativeAdTempModel());
                                mSearchedDataList.add(i, new NativeAdTempModel());
                            }
                        } else {
                            if ((i == 0) || (i % 11 == 0)) {
                                mTaskList.add(i, new NativeAdTempModel());
                                mSearchedDataList.add(i, new NativeAdTempModel());
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * True for the large and xlarge screen-size buckets, which select the 15-row ad interval
     * instead of 11.
     */
    private boolean isTablet() {
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * setText fires onTextChanged. A non-empty keyword only shows the clear button there before
     * the search below. An empty one already runs performSearch through that listener.
     */
    private void addKeywordChipToLayout(String text) {
        mKeyWordData = text.trim();
        mSearch_edt.setText(mKeyWordData);
        if (mKeyWordData.length() != 0) {
            performSearch();
        }
    }

    /**
     * Writes chip position 1. The stored fields are trimmed, but the label keeps the text as
     * passed. An empty location marks the chip selected without searching.
     */
    private void addLocationChipToLayout(String location, String code, String type) {
        Drawable myIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_tag_location);
        mLocationData = location.trim();
        mLocationCode = code.trim();
        mLocationType = type.trim();
        SearchFiltersModel model = new SearchFiltersModel(location, true, myIcon, "Location");
        mFilterAdapter.updateData(1, model);
        if (mLocationData.length() != 0) {
            performSearch();
        }
    }

    /**
     * Writes chip position 2, the genre slot that onItemClear resets. It searches only when the
     * trimmed genre is non-empty.
     */
    private void addGenreChipToLayout(String text) {
        Drawable myIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_tag_genre);
        mGenreData = text.trim();
        SearchFiltersModel model = new SearchFiltersModel(text, true, myIcon, "Genre");
        mFilterAdapter.updateData(2, model);
        if (mGenreData.length() != 0) {
            performSearch();
        }

    }

    /**
     * Writes chip position 3, the call-sign slot. It searches only when the trimmed sign is
     * non-empty.
     */
    private void addSignChipToLayout(String text) {
        Drawable myIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_tag_call_sign);
        mCallSignData = text.trim();
        SearchFiltersModel model = new SearchFiltersModel(text, true, myIcon, "CallSign");
        mFilterAdapter.updateData(3, model);
        if (mCallSignData.length() != 0) {
            performSearch();
        }
    }

    /**
     * Writes chip position 0, the frequency slot. performSearch sends any non-empty value with
     * type "FM".
     */
    private void addFrequencyChipToLayout(String text) {
        Drawable myIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_tag_frequency);
        mFrequencyData = text.trim();
        SearchFiltersModel model = new SearchFiltersModel(text, true, myIcon, "Frequency");
        mFilterAdapter.updateData(0, model);
        if (mFrequencyData.length() != 0) {
            performSearch();
        }

    }

    private void hideSoftKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(mSearch_edt.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard as an implicit request, used after the clear button
     * empties the box.
     */
    private void showSoftKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(mSearch_edt, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Uses the same position and placeholder guards as onSearchedItemClicked. The station is
     * captured as final for the menu listener. Any exception in a menu action is swallowed, and
     * the listener always returns false.
     */
    private void showPopup(View view, int position) {
        if (position != -1) {
            if (mSearchedDataList.size() > position) {
                if (mSearchedDataList.get(position) instanceof StationModel) {
                    final StationModel model = (StationModel) mSearchedDataList.get(position);
                    if (model == null) {
                        return;
                    }
                    // create the popup menu
                    PopupMenu popup = new PopupMenu(this, view);
                    popup.inflate(R.menu.stations_drop_down_menu);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            StationModel fm = model;
                            try {
                                switch (item.getItemId()) {
                                    case R.id.id_station_menu_add_favorite:
                                        AppApplication.getInstance().addToFavorite(fm);
                                        break;

                                    case R.id.id_station_menu_share:
                                        try {
                                            AppApplication.getInstance().shareStation(fm);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case R.id.id_station_report_not_working:
                                        Intent intent = new Intent(ActivityAppSearch.this, FeedbackActivity.class);
                                        // Opens feedback with selected position 2 plus the
                                        // station's id and name.
                                        intent.putExtra("feedback_selected_position", 2);
                                        intent.putExtra("feedback_station_id", fm.getStationId());
                                        intent.putExtra("feedback_station_name", fm.getStationName());
                                        startActivity(intent);
                                        break;

                                    case R.id.id_station_menu_comment:
                                        // The station is handed over through ApiDataHelper, since
                                        // UserCommentActivity is started with no extras.
                                        ApiDataHelper.getInstance().setChatStationModel(fm);
                                        startActivity(new Intent(ActivityAppSearch.this,
                                                UserCommentActivity.class));
                                        break;

                                    default:
                                        break;
                                }
                            } catch (Exception ignored) {
                            }
                            return false;
                        }
                    });
                    popup.show();
                }

            }
        }
    }
}
