/*
 * Walks from the splash screen to the main drawer screen and through its Genre and Language tabs,
 * against the local backend server whose page size and extra stations a test can set. Each screen
 * is reached through follow(), which checks the class of the started activity before building it,
 * and list rows are read by scrolling a RecyclerView and waiting for the bound view holder. A
 * shadow of the platform MediaController.TransportControls counts play() calls, so a tapped
 * station can be shown to ask for playback exactly once. setUp zeroes that count and tearDown
 * restores page size 100 and no extra stations, because both live in static fields shared by all
 * tests.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.content.Intent;
import android.media.session.MediaController;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.GenreStationActivity;
import com.welnera.radioworld.activities.LanguageStationActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse → Genre and Browse → Language, from the launcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = BrowseGenreLanguageJobTest.PlayRequests.class)
public class BrowseGenreLanguageJobTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // The counter is static and outlives each test.
        PlayRequests.sCount = 0;
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.setPageSize(100);
        BackendServer.setExtraStations(null);
    }

    @Test
    public void genreOpensItsStationsWithTheSecondPageAppendedAndAStationPlays() throws Exception {
        // 100 extra Pop stations with a page size of 100 force the station list to load a second
        // page.
        BackendServer.setExtraStations(extraPopStations(100));
        BackendServer.setPageSize(100);
        Activity main = mainScreen();
        main.findViewById(R.id.id_genre_tv).performClick();
        row((RecyclerView) main.findViewById(R.id.genre_recycler_view), "Pop").performClick();

        Activity screen = follow(main, GenreStationActivity.class);
        assertEquals("Pop", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        final RecyclerView stations = screen.findViewById(R.id.genre_stations_recycler_view);
        // One leading row plus 105 stations, a count reached only after the second page has been
        // appended.
        TestHost.waitFor("the second page", () -> stations.getAdapter().getItemCount() == 1 + 105);
        // By plays: Bay Breeze (US), Rhein Welle, Rádio Paulista, Radio Frontera (US), ...; the user is in the US.
        assertEquals("Bay Breeze FM", stationAt(stations, 1));
        // Radio Frontera comes before Rhein Welle with fewer plays, so the user's country outranks
        // play count.
        assertEquals("Radio Frontera", stationAt(stations, 2));
        assertEquals("Rhein Welle", stationAt(stations, 3));
        // The extras all have one play, so they sort last, and the %03d name puts "Pop Extra 100"
        // at the end.
        assertEquals("Pop Extra 100", stationAt(stations, 105));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.genre_stations_edit_text).getVisibility());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.action_sort).isVisible());

        // Position 3 is Rhein Welle, checked again inside the helper.
        assertPlaysOnTap(stations, 3, "Rhein Welle");
    }

    @Test
    public void languageOpensItsStationsAndAStationPlays() throws Exception {
        Activity main = mainScreen();
        main.findViewById(R.id.id_language_tv).performClick();
        row((RecyclerView) main.findViewById(R.id.language_recycler_view), "English").performClick();

        Activity screen = follow(main, LanguageStationActivity.class);
        assertEquals("English", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        RecyclerView stations = screen.findViewById(R.id.language_stations_recycler_view);
        // English fits on one page: a leading row and 14 stations.
        assertEquals(1 + 14, stations.getAdapter().getItemCount());
        assertEquals("Empire News Radio", stationAt(stations, 1));
        // Albion News 24 (GB) has more plays than four US stations, which come first.
        assertEquals("Brooklyn Beats", stationAt(stations, 8));
        assertEquals("Albion News 24", stationAt(stations, 9));

        assertPlaysOnTap(stations, 3, "Hudson Classical");
    }

    @Test
    public void genreTabSortsFiltersAndListsTheLastOpenedGenreFirst() throws Exception {
        Activity main = mainScreen();
        main.findViewById(R.id.id_genre_tv).performClick();
        RecyclerView genres = main.findViewById(R.id.genre_recycler_view);
        // Waiting for the Pop row only ensures the genre list has loaded.
        row(genres, "Pop");
        // Index 1 in the sort dialog's list; afterwards Classical and Country lead from position
        // 1.
        sortBy(main, 1);
        assertEquals("Classical", genreAt(genres, 1));
        assertEquals("Country", genreAt(genres, 2));
        ((EditText) main.findViewById(R.id.genre_edit_text)).setText("ro");
        assertEquals(1, genres.getAdapter().getItemCount());
        assertEquals("Rock", genreAt(genres, 0));

        // With page size 0 the server returns no stations for Rock.
        BackendServer.setPageSize(0);
        row(genres, "Rock").performClick();
        TestHost.runFor(1000);
        // An empty result must start no screen and leave no dialog showing.
        assertNull("no stations, no screen", shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // A fresh main screen shows that the opening of Rock was kept: Rock now comes before Pop.
        main = mainScreen();
        main.findViewById(R.id.id_genre_tv).performClick();
        genres = main.findViewById(R.id.genre_recycler_view);
        row(genres, "Pop");
        assertEquals("Rock", genreAt(genres, 1));
        assertEquals("Pop", genreAt(genres, 2));
    }

    @Test
    public void languageTabSortsFiltersAndItsSearchIconFollowsTheText() throws Exception {
        Activity main = mainScreen();
        main.findViewById(R.id.id_language_tv).performClick();
        RecyclerView languages = main.findViewById(R.id.language_recycler_view);
        row(languages, "English");
        // Index 3 in the sort dialog's list, after which German and Portuguese sit at positions 2
        // and 3.
        sortBy(main, 3);
        assertEquals("German", genreAt(languages, 2));
        assertEquals("Portuguese", genreAt(languages, 3));
        EditText search = main.findViewById(R.id.language_edit_text);
        search.setText("an");
        // "an" matches two languages.
        assertEquals(2, languages.getAdapter().getItemCount());
        search.setText(" ");
        // Even one space counts as text while typing, so the close icon shows.
        assertEquals(R.drawable.ic_close_grey600_18dp, rightIcon(search));
        search.requestFocus();
        search.clearFocus();
        // Losing focus with only blank text puts the microphone back.
        assertEquals("blank text: the microphone", R.drawable.ic_microphone_grey600_24dp, rightIcon(search));
    }

    // ------------------------------------------------------------------ helpers

    /** A tapped row sets the current station and asks the media controller to play it. */
    private static void assertPlaysOnTap(RecyclerView stations, int position, String name) throws Exception {
        assertEquals(name, stationAt(stations, position));
        // Clicks the bound row's own view, as a touch on it would.
        stations.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertEquals(name, AppApplication.getInstance().getCurrentModel().getStationName());
        // Exactly one play request means the tap did not send play twice.
        assertEquals(1, PlayRequests.sCount);
    }

    private static JSONArray extraPopStations(int count) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 1; i <= count; i++) {
            // Ids 9001 to 9100 and names "Pop Extra 001" to "Pop Extra 100", all German, each with
            // 1 play and 0 favourites.
            list.put(new JSONObject().put("id", String.valueOf(9000 + i)).put("name", String.format("Pop Extra %03d", i))
                    .put("genre", "Pop").put("lang_code", "deu").put("lang", "German").put("city", "Berlin")
                    .put("country", "Deutschland").put("cc", "DE").put("plays", "1").put("favs", "0")
                    .put("stream", "http://localhost:8765/stream/" + (9000 + i)).put("type", "MP3").put("bitrate", "64"));
        }
        return list;
    }

    private static Activity mainScreen() throws Exception {
        // The splash screen must start PlayerActivityDrawer, which is then built from its intent.
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), PlayerActivityDrawer.class);
    }

    /** Waits for the screen the activity starts, checks its class and starts it as the program would. */
    private static Activity follow(final Activity from, Class<? extends Activity> screen) throws Exception {
        TestHost.waitFor(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // A wrong class fails here rather than building the wrong screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits for a row showing the text. */
    private static View row(final RecyclerView list, final String text) throws Exception {
        // A one-element array lets the lambda hand the found row back.
        final View[] row = new View[1];
        TestHost.waitFor("a row " + text, () -> {
            // Only rows currently laid out are scanned; with several matches the last one wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (TestHost.visibleTexts(list.getChildAt(i)).contains(text))
                    row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Picks the item from the sort dialog opened by the main screen's Sort action. */
    private static void sortBy(Activity main, int which) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // Gives the sort time to reorder the list before positions are read.
        TestHost.runFor(200);
    }

    private static String stationAt(RecyclerView list, int position) throws Exception {
        return textAt(list, position, R.id.id_custom_layout_station_name);
    }

    /** A genre's or language's name (both rows use the genre row layout). */
    private static String genreAt(RecyclerView list, int position) throws Exception {
        return textAt(list, position, R.id.cust_genre_name);
    }

    private static String textAt(final RecyclerView list, final int position, int id) throws Exception {
        // Scrolling makes the RecyclerView bind the row, which the wait then checks for.
        list.scrollToPosition(position);
        TestHost.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static int rightIcon(EditText field) {
        // Index 2 of the compound drawables is the right-hand one; its creating resource id
        // identifies the icon.
        return shadowOf(field.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /** Counts the play requests that reach the media controller. */
    @Implements(MediaController.TransportControls.class)
    public static class PlayRequests {
        /**
         * Static so the tests can read and reset it without the shadow instance.
         */
        static int sCount;

        @Implementation
        protected void play() {
            sCount++;
        }
    }
}
