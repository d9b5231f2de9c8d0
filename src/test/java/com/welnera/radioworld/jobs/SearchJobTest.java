/*
 * Exercises the station search end to end against the test backend: each test opens the search
 * from the main screen, types a keyword or picks filters, and reads back the station names shown.
 * setUp starts the media service and runs the splash so the backend config loads, then builds the
 * main screen from the intent the splash started; tearDown destroys the service. waitForResults
 * remembers the adapter it last read in mLastResults, so each call waits for a freshly made result
 * list rather than rereading the old one. Picker screens and popup menus are driven by hand: pick
 * replays the picker's result into the search, and chooseFromRowMenu finds the popup list in the
 * newest window.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.MediaHost;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.ActivityAppSearch;
import com.welnera.radioworld.activities.CustomSearchActivity;
import com.welnera.radioworld.activities.FeedbackActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.adapters.SearchDataAdapter;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.service.MusicService;
import com.welnera.radioworld.utils.ApiDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station search (keyword, filter chips and their pickers, recent searches, voice). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = {MediaHost.Session.class, MediaHost.Controller.class, MediaHost.Transport.class, MediaHost.Starts.class})
public class SearchJobTest {

    // Positions of the chips in the filter row, as tapChip reads them with getChildAt: 0 is
    // frequency, 1 location, 2 genre.
    private static final int FREQUENCY = 0, LOCATION = 1, GENRE = 2;

    // Media service started by MediaHost for each test and destroyed in tearDown.
    private MusicService mService;
    // The controller is kept rather than the activity so that newIntent can be delivered to the
    // running main screen.
    private ActivityController<PlayerActivityDrawer> mMain;
    /** The result list last read: a search is done when another one is shown. */
    private RecyclerView.Adapter mLastResults;

    @Before
    public void setUp() throws Exception {
        mService = MediaHost.start();
        // The launcher's splash loads the backend's config, then the main screen opens.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Reuses the splash's outgoing intent, so the main screen starts with whatever extras the
        // splash passed to it.
        mMain = Robolectric.buildActivity(PlayerActivityDrawer.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    @After
    public void tearDown() {
        mService.onDestroy();
    }

    @Test
    public void keywordListsTheMatchingStationsOfEveryCountryAndATapPlaysIt() throws Exception {
        Activity search = openSearch(mMain.get());
        type(search, "news");
        // The main screen is no one country's own: it passes no country, so every country's news stations match.
        assertEquals(Arrays.asList("Empire News Radio", "Albion News 24", "Sunset Talk 740", "Notícias Rio"), waitForResults(search));
        // Index 2 is the third hit, Sunset Talk 740; its id, 1003, must become the current station
        // before playback is awaited.
        stationRows(search).get(2).performClick();
        assertEquals("1003", AppApplication.getInstance().getCurrentModel().getStationId());
        waitForPlaying(search);
    }

    @Test
    public void aVoiceQueryIsSearchedAndItsFirstHitPlays() throws Exception {
        // Waits for the controller to connect before the voice intent is delivered through
        // onNewIntent.
        TestHost.waitFor("the media browser", mMain.get()::isMediaControllerConnected);
        // A play-from-search intent with the query "jazz montreal"; its first match must start
        // playing.
        mMain.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "jazz montreal"));
        waitForPlaying(mMain.get());
        assertEquals("Jazz Montreal", AppApplication.getInstance().getCurrentModel().getStationName());
    }

    @Test
    public void searchesWithHitsAreKeptAsRecentsThatSearchAgain() throws Exception {
        Activity search = openSearch(mMain.get());
        // An empty keyword asks nothing: the prompt stays.
        type(search, "  ");
        // Gives a search time to start; the empty-list text must still be the prompt afterwards.
        TestHost.runFor(300);
        assertEquals(search.getString(R.string.data_search), shownText(search));
        type(search, "polka");
        // polka matches nothing: the empty text switches to the no-results string, the list is
        // hidden, and a dialog is showing.
        TestHost.waitFor("the no-result text", () -> search.getString(R.string.data_no_results).equals(shownText(search)));
        assertEquals(View.GONE, list(search).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        type(search, "rock");
        List<String> rock = Arrays.asList("Gulf Coast Rock", "Lakeshore Rock 102", "Elbe Rock");
        assertEquals(rock, waitForResults(search));
        // Clearing the field shows the kept searches: only rock with its kind, Keyword, since
        // polka had no hits.
        search.findViewById(R.id.toolbar_clear_btn).performClick();
        TestHost.runFor(300);
        assertEquals(Arrays.asList("rock", "Keyword"), TestHost.visibleTexts(list(search)));
        // Tapping the kept row runs the search again and must give the same three rock stations.
        list(search).getChildAt(0).performClick();
        assertEquals(rock, waitForResults(search));
    }

    @Test
    public void aGenrePickedInThePickerNarrowsTheResultsAndClearingItWidensThemAgain() throws Exception {
        Activity search = openSearch(mMain.get());
        type(search, "california");
        List<String> all = Arrays.asList("Bay Breeze FM", "Sunset Talk 740", "Golden Gate Jazz", "Onda Latina 1480");
        assertEquals(all, waitForResults(search));
        // Picking Jazz narrows the four California hits to one; tapping the chip's arrow clears
        // the genre and all four return.
        pick(search, GENRE, "ja", "Jazz");
        assertEquals(Arrays.asList("Golden Gate Jazz"), waitForResults(search));
        tapChip(search, GENRE, R.id.filter_item_arrow);
        assertEquals(all, waitForResults(search));

        // The picker shows the last pick as a recent one, and filters the list the database kept
        // (as after a restart: no backend, nothing in memory).
        BackendServer.stop();
        ApiDataHelper.getInstance().setGenreData(null);
        // With an empty field, the picker lists only the last pick, Jazz, as a recent one.
        Activity picker = openPicker(search, GENRE);
        assertEquals(Arrays.asList("Jazz"), TestHost.visibleTexts(picker.findViewById(R.id.search_result_list)));
        ((EditText) picker.findViewById(R.id.search_location_edt)).setText("cla");
        // Typing cla must filter the kept genres down to Classical alone.
        TestHost.waitFor("the kept genres", () -> TestHost.visibleTexts(picker.findViewById(R.id.search_result_list))
                .equals(Arrays.asList("Classical")));
    }

    @Test
    public void locationAndFrequencyNarrowTheResults() throws Exception {
        Activity search = openSearch(mMain.get());
        pick(search, LOCATION, "tex", "Texas");
        List<String> texas = Arrays.asList("Gulf Coast Rock", "Lone Star Country", "Radio Frontera");
        assertEquals(texas, waitForResults(search));

        // The frequency chip's label opens a dial dialog instead of a picker screen.
        tapChip(search, FREQUENCY, R.id.filter_item_txt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView dial = dialog.findViewById(R.id.frequency_list);
        TextView shown = dialog.findViewById(R.id.frequency_txt);
        // Scrolls the dial 4 px at a time, with 20 ms to settle after each step, until the readout
        // shows 101.1, for at most 1000 steps; the result assertion after the set button then
        // decides.
        for (int i = 0; i < 1000 && !shown.getText().toString().equals("101.1"); i++) {
            dial.scrollBy(4, 0);
            TestHost.runFor(20);
        }
        dialog.findViewById(R.id.set_frequency_btn).performClick();
        assertEquals(Arrays.asList("Gulf Coast Rock"), waitForResults(search));

        // Clearing the frequency leaves the Texas filter in place, so the three Texas stations
        // come back.
        tapChip(search, FREQUENCY, R.id.filter_item_arrow);
        assertEquals(texas, waitForResults(search));

        // The dial lists the frequency searched as a recent one.
        tapChip(search, FREQUENCY, R.id.filter_item_txt);
        RecyclerView recent = ShadowDialog.getLatestDialog().findViewById(R.id.recent_frequency_rv);
        TestHost.waitFor("the recent frequency", () -> TestHost.visibleTexts(recent).contains("101.1"));
    }

    @Test
    public void theRowMenuAddsAFavouriteSharesReportsAndOpensTheChat() throws Exception {
        Activity search = openSearch(mMain.get());
        type(search, "jazz");
        assertEquals(Arrays.asList("Golden Gate Jazz", "Spree Jazz Berlin", "Jazz Montreal"), waitForResults(search));

        // Each menu action acts on row 0, Golden Gate Jazz, whose id is 1002.
        chooseFromRowMenu(search, R.id.id_station_menu_add_favorite);
        // The favourite is checked straight in the app's database.
        DataSource db = new DataSource(search);
        db.open();
        assertTrue(db.isAlreadyInFavorites("1002"));
        chooseFromRowMenu(search, R.id.id_station_menu_share);
        // Sharing goes through a chooser, so the real share intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Golden Gate Jazz"));
        chooseFromRowMenu(search, R.id.id_station_report_not_working);
        Intent report = shadowOf(search).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("1002", report.getStringExtra("feedback_station_id"));
        chooseFromRowMenu(search, R.id.id_station_menu_comment);
        assertEquals(UserCommentActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // The chat screen's station is read from ApiDataHelper, not from the intent that starts
        // it.
        assertEquals("1002", ApiDataHelper.getInstance().getChatStationModel().getStationId());
    }

    // ---------------------------------------------------------------- helpers

    /** The screen's search icon opens the search, as the program starts it. */
    private static Activity openSearch(Activity screen) throws Exception {
        // Clicking the menu item only records the start; the search is then built from that
        // recorded intent and waited on until its media controller connects.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        ActivityAppSearch search = Robolectric.buildActivity(ActivityAppSearch.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        TestHost.waitFor("the media browser", search::isMediaControllerConnected);
        return search;
    }

    private static void waitForPlaying(Activity screen) throws Exception {
        // The playback state can be null before the session first reports one, hence the check
        // before getState.
        TestHost.waitFor("playing", () -> MediaControllerCompat.getMediaController(screen).getPlaybackState() != null
                && MediaControllerCompat.getMediaController(screen).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    private static void type(Activity search, String keyword) {
        EditText field = search.findViewById(R.id.toolbar_search_edt);
        field.setText(keyword);
        // Setting the text alone does not search; the keyboard's search action starts it.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String shownText(Activity search) {
        return ((TextView) search.findViewById(R.id.empty_list_txt)).getText().toString();
    }

    private static RecyclerView list(Activity search) {
        return search.findViewById(R.id.search_recycler_view);
    }

    /** Taps the chip's label (to pick) or its icon (to clear). */
    private static void tapChip(Activity search, int position, int part) throws Exception {
        // The short run first lets the chip row lay out its children; the 300 ms after lets the
        // click's work finish.
        TestHost.runFor(40);
        ((RecyclerView) search.findViewById(R.id.filters_recycler_view)).getChildAt(position).findViewById(part).performClick();
        TestHost.runFor(300);
    }

    /** Waits for a new result list, then reads its station names. */
    private List<String> waitForResults(Activity search) throws Exception {
        // A list counts as new only when it is visible, uses a SearchDataAdapter and is not the
        // adapter read last time; the 40 ms after that lets its rows bind.
        TestHost.waitFor("the results", () -> list(search).getVisibility() == View.VISIBLE
                && list(search).getAdapter() instanceof SearchDataAdapter && list(search).getAdapter() != mLastResults);
        mLastResults = list(search).getAdapter();
        TestHost.runFor(40);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so stations scrolled off screen are not in the names.
        for (View row : stationRows(search))
            names.add(((TextView) row.findViewById(R.id.id_custom_layout_station_name)).getText().toString());
        return names;
    }

    private static List<View> stationRows(Activity search) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list(search).getChildCount(); i++) {
            // Children without a station-name view are skipped.
            if (list(search).getChildAt(i).findViewById(R.id.id_custom_layout_station_name) != null)
                rows.add(list(search).getChildAt(i));
        }
        return rows;
    }

    private static Activity openPicker(Activity search, int chip) throws Exception {
        tapChip(search, chip, R.id.filter_item_txt);
        // peek rather than get: pick still has to take this same intent to pair it with the
        // picker's result.
        Activity picker = Robolectric.buildActivity(CustomSearchActivity.class, shadowOf(search).peekNextStartedActivity()).setup().get();
        TestHost.runFor(300);
        return picker;
    }

    /** Types in the chip's picker, taps the suggestion and hands the picker's result back. */
    private static void pick(Activity search, int chip, String typed, String row) throws Exception {
        Activity picker = openPicker(search, chip);
        Intent started = shadowOf(search).getNextStartedActivity();
        ((EditText) picker.findViewById(R.id.search_location_edt)).setText(typed);
        RecyclerView rows = picker.findViewById(R.id.search_result_list);
        TestHost.waitFor("the suggestion " + row, () -> TestHost.visibleTexts(rows).contains(row));
        // Clicks every row whose texts include the wanted one; the picker must be finishing
        // afterwards.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (TestHost.visibleTexts(rows.getChildAt(i)).contains(row))
                rows.getChildAt(i).performClick();
        }
        assertTrue(picker.isFinishing());
        // The picker's result code and data are handed to the search by hand, paired with the
        // intent that started the picker.
        shadowOf(search).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void chooseFromRowMenu(Activity search, int itemId) throws Exception {
        stationRows(search).get(0).findViewById(R.id.id_custom_layout_station_more_opt).performClick();
        TestHost.runFor(100);
        // The popup's list is in the newest window.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View view = windows.get(windows.size() - 1);
        // Walks down first children from the popup's root until it reaches its ListView.
        while (!(view instanceof ListView))
            view = ((ViewGroup) view).getChildAt(0);
        ListView menu = (ListView) view;
        // Finds the item by menu id rather than by position, so the order of the entries does not
        // matter.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
                menu.performItemClick(null, i, i);
        }
        TestHost.runFor(100);
    }
}
