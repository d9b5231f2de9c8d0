package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.DrawerBaseActivity;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.fragments.FavoriteFragment;
import com.welnera.radioworld.models.StationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: favourites, recents and the recently accessed preferences, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FavoritesJobTest {

    private static final String EMPTY_FAVORITES = "No favorites yet.\nUse the menu of a station to add it.";

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void theLikeButtonFavouritesTheStationOnTheFavoritesTabAndTheRowMenuOrTheButtonTakesItOut() throws Exception {
        FragmentActivity main = launch();
        View favorites = tab(main, 1, FavoriteFragment.class);
        View like = main.findViewById(R.id.mini_player_button_favorite);
        assertTrue(TestHost.visibleTexts(favorites).contains(EMPTY_FAVORITES));

        like.performClick();
        waitForText(favorites, "Bay Breeze FM");
        assertTrue(like.isSelected());
        rowMenu(favorites, "Bay Breeze FM", "Remove from favorites");
        waitForText(favorites, EMPTY_FAVORITES);
        assertFalse(like.isSelected());

        like.performClick();
        waitForText(favorites, "Bay Breeze FM");
        like.performClick();
        waitForText(favorites, EMPTY_FAVORITES);
        assertFalse(like.isSelected());
    }

    @Test
    public void favouritesSortAsChosenAndAfterABitrateSortALaterFavouriteStillArrives() throws Exception {
        favourite("2001", "Bravo", "Rock");
        favourite("2002", "alpha", "Pop");
        favourite("2003", "Charlie", "Jazz");
        FragmentActivity main = launch();
        View favorites = tab(main, 1, FavoriteFragment.class);
        assertEquals(Arrays.asList("Charlie", "alpha", "Bravo"), names(favorites));
        sortBy(main, "Name A to Z");
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), names(favorites));
        // Favourites keep no bitrate: the sort leaves the list as it finds it.
        sortBy(main, "Bitrate low to high");

        // Next start: the Favorites tab isn't open yet when the station is liked.
        FragmentActivity again = launch();
        again.findViewById(R.id.mini_player_button_favorite).performClick();
        TestHost.runFor(200);
        favorites = tab(again, 1, FavoriteFragment.class);
        assertTrue(names(favorites).containsAll(Arrays.asList("Bay Breeze FM", "alpha", "Bravo", "Charlie")));
    }

    @Test
    public void anOpenedCountryIsAChipInTheRecentlyAccessedPreferencesUntilRemoved() throws Exception {
        DrawerBaseActivity main = (DrawerBaseActivity) launch();
        waitForText(main.findViewById(R.id.country_recycler_view), "Canada");
        tapRow((RecyclerView) main.findViewById(R.id.country_recycler_view), "Canada");
        TestHost.waitFor("the country's stations", () -> shadowOf(main).peekNextStartedActivity() != null);

        Activity settings = drawer(main, R.id.nav_screens_settings);
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ListView rows = (ListView) preferences.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == preferences.findPreference("user_preferences"))
                rows.performItemClick(null, i, i);
        }
        Activity chips = next(settings);
        View screen = chips.getWindow().getDecorView();
        assertTrue(TestHost.visibleTexts(screen).containsAll(Arrays.asList("Canada", "No genres yet.", "No languages yet.")));
        assertFalse(TestHost.visibleTexts(screen).contains("No countries yet."));

        ((ViewGroup) chips.findViewById(R.id.id_countries_preferences)).getChildAt(0).findViewById(R.id.chip_remove_ib).performClick();
        assertFalse(TestHost.visibleTexts(screen).contains("Canada"));
        assertTrue(TestHost.visibleTexts(screen).contains("No countries yet."));
        assertEquals(0, AppApplication.getInstance().getApiDataHelper().getCountryPreferencesList("Countries").size());
    }

    // ------------------------------------------------------------------ helpers

    private static FragmentActivity launch() throws Exception {
        return (FragmentActivity) next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Starts the screen the activity started last, once it has. */
    private static Activity next(Activity from) throws Exception {
        TestHost.waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static Activity drawer(DrawerBaseActivity main, int item) throws Exception {
        NavigationView navigation = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(item));
        return next(main);
    }

    /** Selects the main screen's tab and gives the page's view. */
    private static View tab(FragmentActivity main, int index, Class<? extends Fragment> page) throws Exception {
        ((TabLayout) main.findViewById(R.id.screens_tab_layout)).getTabAt(index).select();
        TestHost.runFor(100);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment))
                return fragment.getView();
        }
        throw new AssertionError(page.getSimpleName() + " not shown");
    }

    private static void favourite(String id, String name, String genre) {
        StationModel station = new StationModel();
        station.setStationId(id);
        station.setStationName(name);
        station.setStationGenre(genre);
        station.setStationCountry("United States");
        AppApplication.getInstance().addToFavorite(station);
    }

    private static void waitForText(final View view, final String text) throws Exception {
        TestHost.waitFor("\"" + text + "\" in " + view, () -> TestHost.visibleTexts(view).contains(text));
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && TestHost.visibleTexts(holder.itemView).contains(text))
                return holder;
        }
        throw new AssertionError("no row " + text);
    }

    private static void tapRow(RecyclerView list, String text) {
        row(list, text).itemView.performClick();
    }

    /** The station names of a station list, top down. */
    private static List<String> names(View page) {
        RecyclerView list = (RecyclerView) ((ViewGroup) page).getChildAt(0);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View name = holder == null ? null : holder.itemView.findViewById(R.id.id_custom_layout_station_name);
            if (name != null)
                names.add(TestHost.visibleTexts(name).get(0));
        }
        return names;
    }

    /** Opens the row's menu and picks the item. */
    private static void rowMenu(View page, String row, String item) throws Exception {
        RecyclerView list = (RecyclerView) ((ViewGroup) page).getChildAt(0);
        row(list, row).itemView.findViewById(R.id.id_custom_layout_station_more_opt).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pick(menu, item);
    }

    private static void sortBy(FragmentActivity main, String order) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_sort);
        pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), order);
    }

    private static void pick(ListView list, String item) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                TestHost.runFor(100);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }
}
