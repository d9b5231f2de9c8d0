/*
 * Robolectric tests of favourites, recents and the recently accessed preferences, run with the
 * `MediaHost` shadows for the media session, controller, transport and starts. Each test launches
 * from `SplashActivity`, follows each started Intent with `next`, switches main-screen tabs with
 * `tab`, and finds rows by their visible text through recursive searches of shown views. Stations
 * become favourites through the mini player's like button, a row menu, or by direct calls to
 * `AppApplication`. A station becomes recent by being played until the player reports it as
 * playing. A fresh `MusicService` comes from `MediaHost.start` before each test and is destroyed
 * after it.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.MediaHost;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.DrawerBaseActivity;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.fragments.FavoriteFragment;
import com.welnera.radioworld.fragments.RecentFragment;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, recents and the recently accessed preferences, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = {MediaHost.Session.class, MediaHost.Controller.class, MediaHost.Transport.class, MediaHost.Starts.class})
public class FavoritesJobTest {

    // The exact empty-state texts of the Favorites and Recent tabs; tests wait for these texts to
    // tell that a list has emptied.
    private static final String EMPTY_FAVORITES = "No favorites yet.\nUse the menu of a station to add it.";
    private static final String EMPTY_RECENT = "No recent stations yet.\nStations you play show up here.";

    // Held so `tearDown` can destroy the same service that `setUp` started.
    private MusicService mService;

    @Before
    public void setUp() throws Exception {
        mService = MediaHost.start();
    }

    @After
    public void tearDown() {
        mService.onDestroy();
    }

    @Test
    public void theLikeButtonFavouritesTheStationOnTheFavoritesTabAndTheRowMenuOrTheButtonTakesItOut() throws Exception {
        FragmentActivity main = launch();
        // Tab 1 holds the `FavoriteFragment`.
        View favorites = tab(main, 1, FavoriteFragment.class);
        View like = main.findViewById(R.id.mini_player_button_favorite);
        assertTrue(TestHost.visibleTexts(favorites).contains(EMPTY_FAVORITES));

        // Before any like, the button shows the dislike image; liking must select it, swap in the
        // like image, and add the current station, Bay Breeze FM.
        assertEquals(R.drawable.ic_dislike, TestHost.shownImage(like));
        like.performClick();
        waitForText(favorites, "Bay Breeze FM");
        assertTrue(like.isSelected());
        assertEquals(R.drawable.ic_like, TestHost.shownImage(like));
        // Removing the station through the row menu must also clear the button's selected state
        // and image, so the button follows the stored list.
        rowMenu(favorites, "Bay Breeze FM", "Remove from favorites");
        waitForText(favorites, EMPTY_FAVORITES);
        assertFalse(like.isSelected());
        assertEquals(R.drawable.ic_dislike, TestHost.shownImage(like));

        // The button alone must also toggle the station in and back out.
        like.performClick();
        waitForText(favorites, "Bay Breeze FM");
        like.performClick();
        waitForText(favorites, EMPTY_FAVORITES);
        assertFalse(like.isSelected());
    }

    @Test
    public void favouritesSortAsChosenAndAfterABitrateSortALaterFavouriteStillArrives() throws Exception {
        // Stored before launch through `AppApplication`; each station's id is its own name.
        for (String name : new String[]{"Bravo", "alpha", "Charlie"})
            favourite(name);
        FragmentActivity main = launch();
        View favorites = tab(main, 1, FavoriteFragment.class);
        // Before any sort, the list shows the stations in reverse order of addition.
        assertEquals(Arrays.asList("Charlie", "alpha", "Bravo"), names(favorites));
        // Name sorting ignores case: "alpha" lands between nothing and "Bravo".
        sortBy(main, "Name A to Z");
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), names(favorites));
        // Favourites keep no bitrate: the sort leaves the list as it finds it.
        sortBy(main, "Bitrate low to high");

        // Next start: the Favorites tab isn't open yet when the station is liked.
        FragmentActivity again = launch();
        again.findViewById(R.id.mini_player_button_favorite).performClick();
        // Gives the like time to be stored before the Favorites tab is first built.
        TestHost.runFor(200);
        favorites = tab(again, 1, FavoriteFragment.class);
        // `containsAll`, so the check holds whatever order the earlier bitrate sort leaves.
        assertTrue(names(favorites).containsAll(Arrays.asList("Bay Breeze FM", "alpha", "Bravo", "Charlie")));
    }

    @Test
    public void anOpenedCountryIsAChipInTheRecentlyAccessedPreferencesUntilRemoved() throws Exception {
        // Cast so the drawer's `onNavigationItemSelected` can be called directly, without opening
        // the drawer.
        DrawerBaseActivity main = (DrawerBaseActivity) launch();
        waitForText(main.findViewById(R.id.country_recycler_view), "Canada");
        row(main.findViewById(R.id.country_recycler_view), "Canada").performClick();
        // Building the country's screen is what records Canada as recently accessed.
        next(main);

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_screens_settings));
        Activity settings = next(main);
        // Settings uses a framework `PreferenceFragment`, so it is found through the non-support
        // fragment manager.
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ListView rows = (ListView) preferences.getView().findViewById(android.R.id.list);
        // Finds the list position whose adapter item is the "user_preferences" preference object,
        // then clicks that position.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == preferences.findPreference("user_preferences"))
                rows.performItemClick(null, i, i);
        }
        Activity chips = next(settings);
        View screen = chips.getWindow().getDecorView();
        // Canada must show as a chip, while genres and languages show their empty texts.
        assertTrue(TestHost.visibleTexts(screen).containsAll(Arrays.asList("Canada", "No genres yet.", "No languages yet.")));
        assertFalse(TestHost.visibleTexts(screen).contains("No countries yet."));

        ((ViewGroup) chips.findViewById(R.id.id_countries_preferences)).getChildAt(0).findViewById(R.id.chip_remove_ib).performClick();
        // No wait is needed: removal updates the screen at once, and the stored "Countries" list
        // is left empty.
        assertFalse(TestHost.visibleTexts(screen).contains("Canada"));
        assertTrue(TestHost.visibleTexts(screen).contains("No countries yet."));
        assertEquals(0, AppApplication.getInstance().getApiDataHelper().getCountryPreferencesList("Countries").size());
    }

    @Test
    public void playedStationsAreOnTheRecentTabNewestFirstPlayAgainFromThereAndDeleteAllEmptiesIt() throws Exception {
        FragmentActivity main = launch();
        // Tab 2 holds the `RecentFragment`.
        View recent = tab(main, 2, RecentFragment.class);
        assertTrue(TestHost.visibleTexts(recent).contains(EMPTY_RECENT));
        View stations = germany(main).getWindow().getDecorView();
        play(stations, "Rhein Welle", recent);
        play(stations, "Spree Jazz Berlin", recent);
        // The newest play comes first.
        assertEquals(Arrays.asList("Spree Jazz Berlin", "Rhein Welle"), names(recent));

        // Playing again from Recent moves the station back to the top and makes it the current
        // station.
        play(recent, "Rhein Welle", recent);
        assertEquals(Arrays.asList("Rhein Welle", "Spree Jazz Berlin"), names(recent));
        assertEquals("Rhein Welle", AppApplication.getInstance().getCurrentModel().getStationName());

        shadowOf(main).clickMenuItem(R.id.action_delete_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(recent, EMPTY_RECENT);
    }

    @Test
    public void withoutTheAdRowARecentStationFavouritedFromItsMenuPlaysFromFavoritesMovesUpOnceAndGoes() throws Exception {
        FragmentActivity main = launch();
        // The backend's ad settings can turn the main banner off: the lists then get no ad row.
        AppApplication.getInstance().getConfigModel().getAdModel().setMainBanner(false);
        View recent = tab(main, 2, RecentFragment.class);
        View stations = germany(main).getWindow().getDecorView();
        play(stations, "Rhein Welle", recent);
        play(stations, "Spree Jazz Berlin", recent);

        // Adding from a Recent row's menu puts the station on the Favorites tab.
        rowMenu(recent, "Rhein Welle", "Add to favorites");
        View favorites = tab(main, 1, FavoriteFragment.class);
        assertEquals(Arrays.asList("Rhein Welle"), names(favorites));
        // Playing from Favorites must move the station up in Recent, exactly once.
        play(favorites, "Rhein Welle", recent);
        assertEquals(Arrays.asList("Rhein Welle", "Spree Jazz Berlin"), names(recent));

        rowMenu(recent, "Rhein Welle", "Remove from recent");
        // Removing from Recent takes out only that station.
        assertEquals(Arrays.asList("Spree Jazz Berlin"), names(recent));
    }

    // ------------------------------------------------------------------ helpers

    /** Browse: Deutschland's stations. */
    private static Activity germany(Activity main) throws Exception {
        // The country list loads asynchronously, so the row is only searched for once
        // "Deutschland" is shown.
        waitForText(main.findViewById(R.id.country_recycler_view), "Deutschland");
        row(main.findViewById(R.id.country_recycler_view), "Deutschland").performClick();
        Activity stations = next(main);
        waitForText(stations.getWindow().getDecorView(), "Rhein Welle");
        return stations;
    }

    /** Taps the station's row under the view and waits until it plays, which puts it first in Recent. */
    private static void play(View view, final String station, final View recent) throws Exception {
        row(view, station).performClick();
        // Waits for both conditions: the row reaching the top of Recent, and the player reaching
        // `STATE_PLAYING`.
        TestHost.waitFor(station + " playing", () -> !names(recent).isEmpty() && names(recent).get(0).equals(station)
                && AppApplication.getInstance().getLastPlayerState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /** The first shown RecyclerView under the view. */
    private static RecyclerView list(View view) {
        // Depth-first search. It does not descend into hidden ViewGroups, so a list on a hidden
        // page is skipped, and it returns null when no list is found.
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && view.getVisibility() == View.VISIBLE && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    private static FragmentActivity launch() throws Exception {
        // The splash screen starts the main screen, and `next` builds it.
        return (FragmentActivity) next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Starts the screen the activity started last, once it has. */
    private static Activity next(Activity from) throws Exception {
        TestHost.waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Builds whatever class the Intent names; `asSubclass` fails if that class is not an
        // activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Selects the main screen's tab and gives the page's view. */
    private static View tab(FragmentActivity main, int index, Class<? extends Fragment> page) throws Exception {
        ((TabLayout) main.findViewById(R.id.screens_tab_layout)).getTabAt(index).select();
        // Gives the selected page time to attach; the page is then matched by fragment type, not
        // by position.
        TestHost.runFor(100);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment))
                return fragment.getView();
        }
        throw new AssertionError(page.getSimpleName() + " not shown");
    }

    private static void favourite(String name) {
        StationModel station = new StationModel();
        station.setStationId(name);
        station.setStationName(name);
        AppApplication.getInstance().addToFavorite(station);
    }

    private static void waitForText(final View view, final String text) throws Exception {
        // The label names the text and the view so that a timeout shows which wait failed.
        TestHost.waitFor("\"" + text + "\" in " + view, () -> TestHost.visibleTexts(view).contains(text));
    }

    /** The first row showing the text in a shown list under the view, or null. */
    private static View row(View view, String text) {
        // A RecyclerView's own children are checked first, then shown ViewGroups are searched
        // recursively, so the first match in tree order wins.
        for (int i = 0; view instanceof RecyclerView && i < ((RecyclerView) view).getChildCount(); i++) {
            if (TestHost.visibleTexts(((RecyclerView) view).getChildAt(i)).contains(text))
                return ((RecyclerView) view).getChildAt(i);
        }
        for (int i = 0; view instanceof ViewGroup && view.getVisibility() == View.VISIBLE && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = row(((ViewGroup) view).getChildAt(i), text);
            if (row != null)
                return row;
        }
        return null;
    }

    /** The station names of a station list, top down. */
    private static List<String> names(View page) {
        RecyclerView list = list(page);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a station-name view are skipped.
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.id_custom_layout_station_name);
            if (name != null)
                names.add(name.getText().toString());
        }
        return names;
    }

    /** Opens the row's menu and picks the item. */
    private static void rowMenu(View page, String row, String item) throws Exception {
        row(page, row).findViewById(R.id.id_custom_layout_station_more_opt).performClick();
        // The row menu is the latest popup window, and its content view is the menu list.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pick(menu, item);
    }

    private static void sortBy(FragmentActivity main, String order) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_sort);
        pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), order);
    }

    private static void pick(ListView list, String item) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared through `String.valueOf`, so any adapter item type works; the
            // click passes a null view with the match's position as both position and id.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                TestHost.runFor(100);
                return;
            }
        }
        // An item that is not in the list fails the test with that item's name.
        throw new AssertionError("no item " + item);
    }
}
