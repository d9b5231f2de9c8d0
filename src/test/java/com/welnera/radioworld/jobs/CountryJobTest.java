/*
 * Robolectric tests that drive country browsing from the main screen, one screen at a time: a
 * helper clicks a row found by its visible text, takes the Intent that the click started from the
 * activity's shadow, and builds the next activity from that Intent. `openMain`, `open`,
 * `tapAndWait` and `row` chain these steps, and `waitForText` waits for each screen's data before
 * any assertion runs. `TestHost.start` runs before every test. The extra stations that one test
 * hands to `BackendServer` are cleared after every test.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.*;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.models.AdModel;
import com.welnera.radioworld.utils.ApiDataHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse by country: plain, state, city and province countries, from the main screen on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class CountryJobTest {

    /**
     * Ids of the RecyclerViews the helpers search: the main country list, the chip row and its
     * station list on the filtered screen, the list of all regions, and the plain station list.
     */
    private static final int COUNTRIES = R.id.country_recycler_view;
    private static final int CHIPS = R.id.id_st_wth_filters_bubble_recycler;
    private static final int FILTERED = R.id.id_st_wth_filters_station_recycler;
    private static final int REGIONS = R.id.id_all_states_recyclerview;
    private static final int STATIONS = R.id.stations_recycler_view;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() throws Exception {
        // Only the second-page test sets extra stations, so clearing them here keeps its 120 added
        // German stations out of the tests that follow.
        BackendServer.setExtraStations(null);
    }

    @Test
    public void sortedFilteredPlainCountryListsItsStationsPlaysOneAndComesFirstNextTime() throws Exception {
        Activity main = openMain();
        // Picks entry 1 of the sort dialog; the check only relies on Brasil then ranking above
        // United States.
        sort(main, 1);
        List<String> sorted = texts(main, COUNTRIES);
        assertTrue(sorted.indexOf("Brasil") < sorted.indexOf("United States"));
        ((EditText) main.findViewById(R.id.country_edit_text)).setText("uk");
        // Gives the text filter time to run before the list is read.
        TestHost.runFor(300);
        // These are the visible texts of the whole list, so "uk" leaves a single row: the name
        // plus its "4".
        assertEquals(asList("United Kingdom", "4"), texts(main, COUNTRIES));
        Intent next = tapAndWait(main, COUNTRIES, "United Kingdom");
        assertScreen(StationsActivity.class, next);
        Activity stations = open(StationsActivity.class, next, "Albion News 24");

        row(stations, STATIONS, "Thames Talk").performClick();
        assertEquals("1018", AppApplication.getInstance().getCurrentModel().getStationId());
        // Unwraps the compat controller to the framework `MediaController`, whose
        // transport-controls shadow records the last action sent.
        MediaController controller = (MediaController) MediaControllerCompat.getMediaController(stations).getMediaController();
        assertEquals(PlaybackState.ACTION_PLAY, ((ShadowTransportControls) Shadow.extract(controller.getTransportControls())).getLastPerformedAction());

        // Reopens the main screen only after the visited country has been recorded under
        // "Countries"; otherwise the ordering check could run before the record exists.
        TestHost.waitFor("the record", () -> !ApiDataHelper.getInstance().getCountryPreferencesList("Countries").isEmpty());
        List<String> countries = texts(openMain(), COUNTRIES);
        assertTrue(countries.indexOf("United Kingdom") < countries.indexOf("United States"));
    }

    @Test
    public void stateCountryReachesAStatesStations() throws Exception {
        // Unlike the United Kingdom, this country opens the filtered screen with chips rather than
        // a plain station list.
        Intent next = tapAndWait(openMain(), COUNTRIES, "United States");
        assertScreen(CountryStationsWithFiltersActivity.class, next);
        Activity filters = open(CountryStationsWithFiltersActivity.class, next, "Bay Breeze FM");
        row(filters, CHIPS, "Texas").performClick();
        waitForText(filters, FILTERED, "Lone Star Country");
        assertEquals(asList("Gulf Coast Rock", "Lone Star Country", "Radio Frontera"), names(filters, FILTERED));

        // The "All states" chip starts the region list, and a region row starts that region's own
        // station list.
        Activity states = open(AllStatesActivity.class, tapAndWait(filters, CHIPS, "All states"), "New York");
        Activity newYork = open(CountryStateStationsActivity.class, tapAndWait(states, REGIONS, "New York"), "Hudson Classical");
        assertEquals(asList("Empire News Radio", "Hudson Classical", "Brooklyn Beats"), names(newYork, STATIONS));
        EditText search = (EditText) newYork.findViewById(R.id.stations_edit_text);
        // A single space, followed by a focus change, must still show the microphone as the end
        // (index 2) compound drawable, so blank text counts as empty.
        search.setText(" ");
        search.requestFocus();
        search.clearFocus();
        assertEquals("blank text: the microphone", R.drawable.ic_microphone_grey600_24dp,
                shadowOf(search.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void cityAndProvinceCountriesLoadTheirOwnLists() throws Exception {
        Activity main = openMain();
        // Brasil's chips are cities and Canada's final chip reads "All provinces", yet both go
        // through the same filtered screen and region list as the states.
        Activity brasil = open(CountryStationsWithFiltersActivity.class, tapAndWait(main, COUNTRIES, "Brasil"), "Clássica SP");
        row(brasil, CHIPS, "Rio de Janeiro").performClick();
        waitForText(brasil, FILTERED, "Notícias Rio");
        assertEquals(asList("Samba Carioca FM", "Notícias Rio"), names(brasil, FILTERED));

        Activity canada = open(CountryStationsWithFiltersActivity.class, tapAndWait(main, COUNTRIES, "Canada"), "Radio Fleuve");
        Activity provinces = open(AllStatesActivity.class, tapAndWait(canada, CHIPS, "All provinces"), "Quebec");
        Activity quebec = open(CountryStateStationsActivity.class, tapAndWait(provinces, REGIONS, "Quebec"), "Jazz Montreal");
        assertEquals(asList("Radio Fleuve", "Jazz Montreal"), names(quebec, STATIONS));
    }

    @Test
    public void stationListSortsFiltersAndActsOnARow() throws Exception {
        Activity st = open(StationsActivity.class, tapAndWait(openMain(), COUNTRIES, "United Kingdom"), "Thames Talk");
        // Entries 3 and 2 of the sort dialog produce the two fixed orders asserted below.
        sort(st, 3);
        assertEquals(asList("Highland Folk", "Northern Soul Radio", "Albion News 24", "Thames Talk"), names(st, STATIONS));
        sort(st, 2);
        assertEquals(asList("Thames Talk", "Northern Soul Radio", "Highland Folk", "Albion News 24"), names(st, STATIONS));

        EditText search = (EditText) st.findViewById(R.id.stations_edit_text);
        search.setText("manchester");
        TestHost.runFor(300);
        assertEquals(asList("Northern Soul Radio"), names(st, STATIONS));
        search.setText("");
        // With the field empty, an ACTION_UP 5 px inside the right edge lands on the end drawable,
        // which starts speech recognition for a result.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getRight() - 5, 5, 0));
        ShadowActivity.IntentForResult speech = shadowOf(st).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // Sends "news" back as the recognizer's result; it filters the list just as typed text
        // would.
        shadowOf(st).receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("news"))));
        TestHost.runFor(300);
        assertEquals(asList("Albion News 24"), names(st, STATIONS));

        // Opens the database directly so the favourite can be checked in storage and not just on
        // screen.
        DataSource db = new DataSource(st);
        db.open();
        // Row 0 is Albion News 24, the one station left by the "news" filter, so its id 1021 is
        // the one checked below.
        popupItem(st, 0);
        assertTrue(db.isAlreadyInFavorites("1021"));
        db.close();
        popupItem(st, 1);
        // Item 1 starts a chooser; the wrapped `EXTRA_INTENT` carries the `ACTION_SEND`.
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(st).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        popupItem(st, 2);
        assertScreen(UserCommentActivity.class, shadowOf(st).getNextStartedActivity());
        popupItem(st, 3);
        Intent report = shadowOf(st).getNextStartedActivity();
        assertScreen(FeedbackActivity.class, report);
        // The report screen must receive the station id of the row whose menu was used.
        assertEquals("1021", report.getStringExtra("feedback_station_id"));
    }

    @Test
    public void aCountryOfOverAHundredStationsGetsTheRestFromTheSecondPage() throws Exception {
        JSONArray extra = new JSONArray();
        // Builds 120 German stations with ids "9100" to "9219", all with zero plays.
        for (int i = 0; i < 120; i++)
            extra.put(new JSONObject().put("id", "9" + (100 + i)).put("name", "Welle " + i).put("cc", "DE").put("plays", "0"));
        BackendServer.setExtraStations(extra);
        Activity st = open(StationsActivity.class, tapAndWait(openMain(), COUNTRIES, "Deutschland"), "Rhein Welle");
        RecyclerView list = (RecyclerView) st.findViewById(STATIONS);
        // 125 stations in the helper's list plus one more adapter row; 120 of those stations are
        // the extras, so the list only reaches that size once the second page has loaded.
        TestHost.waitFor("the second page", () -> list.getAdapter().getItemCount() == 1 + 125);
        assertEquals(125, ApiDataHelper.getInstance().getStationList().size());
    }

    @Test
    public void aSecondTapOpensTheCachedListAndAFailedLoadOpensNothing() throws Exception {
        Activity main = openMain();
        tapAndWait(main, COUNTRIES, "United Kingdom");
        // The first tap has loaded the United Kingdom's list; with the server stopped, the second
        // tap can only open the station screen from that cached list.
        BackendServer.stop();
        assertScreen(StationsActivity.class, tapAndWait(main, COUNTRIES, "United Kingdom"));

        String error = main.getString(R.string.station_list_error);
        for (String country : new String[]{"Deutschland", "United States"}) {
            row(main, COUNTRIES, country).performClick();
            // Both countries are uncached, so each tap must produce the error toast and start no
            // screen.
            TestHost.waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
            // Resetting is needed because both toasts carry the same text: without it, the second
            // wait would pass on the first country's toast.
            ShadowToast.reset();
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void returningFromStationsRunsTheInterstitialPathAgainstTheAdStandIn() throws Exception {
        AdModel ads = AppApplication.getInstance().getConfigModel().getAdModel();
        // Ad type 1 with a back-from-station tag makes the main screen start the station list for
        // a result.
        ads.setAdType(1);
        ads.setBackFromStationAdTag("INA_BACK");
        Activity main = openMain();
        row(main, COUNTRIES, "United Kingdom").performClick();
        TestHost.waitFor("the station screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 112 is what the main screen uses for this start.
        assertEquals(112, started.requestCode);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Returning with `RESULT_CANCELED` runs the return path; the test passes as long as that
        // path throws nothing within this time.
        TestHost.runFor(200);
    }

    @Test
    public void frequencyDialogSearchesTheDialledFrequency() throws Exception {
        ActivityAppSearch search = Robolectric.buildActivity(ActivityAppSearch.class).setup().get();
        // The click goes to the text view inside the "Frequency" filter row, which opens the
        // dialog fragment tagged "frequency".
        row(search, R.id.filters_recycler_view, "Frequency").findViewById(R.id.filter_item_txt).performClick();
        TestHost.runFor(400);
        View dialog = ((DialogFragment) search.getSupportFragmentManager().findFragmentByTag("frequency")).getDialog().getWindow().getDecorView();
        RecyclerView dial = (RecyclerView) dialog.findViewById(R.id.frequency_list);
        TextView value = (TextView) dialog.findViewById(R.id.frequency_txt);
        // Scrolls the dial 1 px at a time, up to 600 steps, until its label reads "88.5"; the
        // assertion after the loop fails if that value is never reached.
        for (int i = 0; i < 600 && !value.getText().toString().equals("88.5"); i++)
            dial.scrollBy(1, 0);
        assertEquals("88.5", value.getText().toString());
        dialog.findViewById(R.id.set_frequency_btn).performClick();
        // Setting the frequency runs a search whose results must include the station on 88.5.
        waitForText(search, R.id.search_recycler_view, "Golden Gate Jazz");
    }

    private static void assertScreen(Class<? extends Activity> screen, Intent intent) {
        // Matches screens by the class name in the Intent's component, since the activity itself
        // is never built here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static Activity openMain() throws Exception {
        Activity main = Robolectric.buildActivity(PlayerActivityDrawer.class).setup().get();
        // The United Kingdom row showing means the country list has loaded.
        waitForText(main, COUNTRIES, "United Kingdom");
        return main;
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent, String text) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Id 0 makes `texts` search the whole decor view and not a single list.
        waitForText(activity, 0, text);
        return activity;
    }

    private static Intent tapAndWait(Activity activity, int listId, String text) throws Exception {
        row(activity, listId, text).performClick();
        // Peek only waits for the start; `getNextStartedActivity` then removes it, so a later call
        // on the same activity sees only newer starts.
        TestHost.waitFor("a screen from " + text, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View row(Activity activity, int listId, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // Only attached children are searched, so a row scrolled out of view is never found; a
        // missing row fails the test with the text it looked for.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestHost.visibleTexts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    private static List<String> texts(Activity activity, int id) {
        return TestHost.visibleTexts(id == 0 ? activity.getWindow().getDecorView() : activity.findViewById(id));
    }

    private static void waitForText(Activity activity, int id, String text) throws Exception {
        TestHost.waitFor(text, () -> texts(activity, id).contains(text));
    }

    private static List<String> names(Activity activity, int listId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a station-name view, such as rows of other types, are skipped.
            View name = list.getChildAt(i).findViewById(R.id.id_custom_layout_station_name);
            if (name != null)
                names.add(((TextView) name).getText().toString());
        }
        return names;
    }

    private static void sort(Activity activity, int which) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Lets the dialog lay out its list first; until then `getChildAt(which)` has no view to
        // click.
        TestHost.runFor(100);
        // `which` serves as the position, the id, and the child index.
        items.performItemClick(items.getChildAt(which), which, which);
        TestHost.runFor(300);
    }

    /** Opens the first row's popup menu and clicks its item (the popup is the last window shown). */
    @SuppressWarnings("unchecked")
    private static void popupItem(Activity activity, int item) throws Exception {
        ((RecyclerView) activity.findViewById(STATIONS)).getChildAt(0).findViewById(R.id.id_custom_layout_station_more_opt).performClick();
        // Gives the popup time to be shown before its window is searched for.
        TestHost.runFor(100);
        // Robolectric exposes no popup menu here, so the window list is read by reflection from
        // `WindowManagerGlobal.mViews`.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> shown = (List<View>) views.get(windows);
        // Inside the popup's root, the menu list sits two levels down, as the first child of its
        // first child.
        ListView menu = (ListView) ((ViewGroup) ((ViewGroup) shown.get(shown.size() - 1)).getChildAt(0)).getChildAt(0);
        menu.performItemClick(menu.getChildAt(item), item, item);
        TestHost.runFor(100);
    }
}
