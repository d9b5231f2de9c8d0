/*
 * Drives the app from the splash screen into the drawer's featured, recently added and recently
 * updated screens and into the Recommended tab, and checks what a tapped station changes. openMain
 * and openFromDrawer chain the screens: each activity is built with Robolectric from the intent
 * the previous one started. tapStationAndSeeItPlay checks that the tap makes the station the
 * application's current model and calls play() once on the transport controls. TransportRecorder
 * is installed as a shadow through @Config and keeps a static count that is never reset, so only
 * the change across one tap is compared. The Recommended test writes the stored city and state
 * before opening the main screen, so the tab's first request is made with them.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.content.Intent;
import android.media.session.MediaController;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.FeaturedStationActivityDrawer;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.PodCastDetailActivity;
import com.welnera.radioworld.activities.RecentMessagesActivity;
import com.welnera.radioworld.activities.RecentlyAddedActivityDrawer;
import com.welnera.radioworld.activities.RecentlyUpdatedActivityDrawer;
import com.welnera.radioworld.activities.SleepTimerActivity;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.fragments.RecommendedStationFragment;
import com.welnera.radioworld.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's featured, recently added and recently updated screens, and the
 * Recommended tab with its podcasts, from the launcher on, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = FeaturedJobTest.TransportRecorder.class)
public class FeaturedJobTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test; the station names and ids asserted below are the answers the
        // app receives once this has run.
        TestHost.start();
    }

    @Test
    public void drawerFeaturedListsTheFeaturedStationsATapPlaysOneAndItsMenuAndChatOpen() throws Exception {
        // The main screen comes from openMain, so the drawer used is the one the splash screen
        // leads to, and the featured activity is built from the intent that drawer item started.
        Activity featured = openFromDrawer(openMain(), R.id.nav_screens_featured, FeaturedStationActivityDrawer.class);
        RecyclerView list = (RecyclerView) featured.findViewById(R.id.id_featured_recycler_view);
        // The stand-in's featured US stations, most played first; the second, since the first is
        // the config's default station, current already.
        tapStationAndSeeItPlay(featured, list, "Hudson Classical", "1004");
        // Both positions are taken from one flattened list of visible texts, so this checks the
        // order on screen rather than the adapter order.
        assertTrue(TestHost.visibleTexts(list).indexOf("Bay Breeze FM") < TestHost.visibleTexts(list).indexOf("Hudson Classical"));

        // The screen's menu (the fragment's items) and its chat button.
        shadowOf(featured).clickMenuItem(R.id.action_sleep);
        // getNextStartedActivity removes the intent it returns, so the chat check below sees only
        // the intent the FAB starts.
        assertEquals(SleepTimerActivity.class.getName(), shadowOf(featured).getNextStartedActivity().getComponent().getClassName());
        featured.findViewById(R.id.id_chat_fab).performClick();
        assertEquals(RecentMessagesActivity.class.getName(), shadowOf(featured).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerRecentlyAddedListsTheNewestStationsAndATapPlaysOne() throws Exception {
        Activity added = openFromDrawer(openMain(), R.id.nav_screens_recently_added, RecentlyAddedActivityDrawer.class);
        // Recently added and recently updated both use id_recently_recycler_view; it is looked up
        // in the activity that was just built.
        RecyclerView list = (RecyclerView) added.findViewById(R.id.id_recently_recycler_view);
        tapStationAndSeeItPlay(added, list, "Brooklyn Beats", "1006");
    }

    @Test
    public void recentlyAddedsDrawerOpensRecentlyUpdatedWhoseTapPlaysAStation() throws Exception {
        Activity added = openFromDrawer(openMain(), R.id.nav_screens_recently_added, RecentlyAddedActivityDrawer.class);
        // openFromDrawer works from any activity that has a nav_view, so the recently added
        // screen's own drawer starts the recently updated screen.
        Activity updated = openFromDrawer(added, R.id.nav_screens_recently_updated, RecentlyUpdatedActivityDrawer.class);
        RecyclerView list = (RecyclerView) updated.findViewById(R.id.id_recently_recycler_view);
        tapStationAndSeeItPlay(updated, list, "Hudson Classical", "1004");
    }

    @Test
    public void recommendedTabSendsBackTheStoredGeoHeaderAndItsPodcastOpensTheDetails() throws Exception {
        // A header stored by an earlier run (Texas): the stand-in puts the stations near it first.
        PreferenceHelper.setPrefRecommendedCity(AppApplication.getInstance(), "Austin");
        PreferenceHelper.setPrefRecommendedState(AppApplication.getInstance(), "Texas");
        final FragmentActivity main = openMain();
        ((TabLayout) main.findViewById(R.id.screens_tab_layout)).getTabAt(0).select();

        // fragment() searches only the top-level fragments and fails the test if no
        // RecommendedStationFragment is attached.
        final RecyclerView list = (RecyclerView) fragment(main, RecommendedStationFragment.class).getView().findViewById(R.id.country_recycler_view);
        TestHost.waitFor("the recommended stations with the podcast rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null adapter means the fragment has not set one yet; more than five items
                // means the podcast row at position 5 exists as well as the station rows.
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 5;
            }
        });
        List<String> texts = TestHost.visibleTexts(list);
        // texts.toString() is the failure message, so a wrong order prints the whole visible list;
        // Gulf Coast Rock must be present (index 0 or more) and above Empire News Radio.
        assertTrue(texts.toString(), texts.indexOf("Gulf Coast Rock") >= 0 && texts.indexOf("Gulf Coast Rock") < texts.indexOf("Empire News Radio"));
        // The answer's header line is kept for the next request.
        assertEquals("127.0.0.1", PreferenceHelper.getPrefRecommendedIp(AppApplication.getInstance()));
        assertEquals("US", PreferenceHelper.getPrefRecommendedIpCc(AppApplication.getInstance()));
        // In an 800dp-high window position 5 may lie below the visible rows, so the list is
        // scrolled and its holder waited for before it is used.
        list.scrollToPosition(5);
        TestHost.waitFor("the first podcast row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(5) != null;
            }
        });
        assertTrue(TestHost.visibleTexts(list).containsAll(Arrays.asList("Podcasts for you", "Morning Briefing")));

        // The podcast row holds its own RecyclerView, and that inner list's holders can be missing
        // even when the outer row exists, so its first card gets a separate wait.
        final RecyclerView podcasts = (RecyclerView) list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.podcast_recycler_view);
        TestHost.waitFor("the podcast cards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return podcasts.findViewHolderForAdapterPosition(0) != null;
            }
        });
        podcasts.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The card starts the detail screen through the main activity, so the intent is taken from
        // main's shadow.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PodCastDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen is built from that same intent, so the texts it shows come from the
        // extras the card's click put there.
        Activity detail = Robolectric.buildActivity(PodCastDetailActivity.class, next).setup().get();
        assertTrue(TestHost.visibleTexts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("Morning Briefing",
                "120 Episodes", "Language: English", "Category: News", "The day's news in fifteen minutes.")));
    }

    /** The launcher to the main screen, as the program joins them. */
    private static FragmentActivity openMain() throws Exception {
        // The splash screen starts the main screen later, not during setup.
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.waitFor("the main screen to be started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity
                // call after the wait can still take it.
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PlayerActivityDrawer.class.getName(), next.getComponent().getClassName());
        // Robolectric only records a started activity; building it from the intent is what
        // actually creates the main screen.
        return Robolectric.buildActivity(PlayerActivityDrawer.class, next).setup().get();
    }

    /** Taps a drawer item of the screen and starts what it starts. */
    private static Activity openFromDrawer(Activity from, int item, Class<? extends Activity> expected) {
        NavigationView nav = (NavigationView) from.findViewById(R.id.nav_view);
        // performIdentifierAction with flags 0 runs the item's selection as a tap in the drawer
        // would, and the started intent is checked against the expected class before the activity
        // is built.
        nav.getMenu().performIdentifierAction(item, 0);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Waits for the station near the top of the list, taps it, and sees it made current and asked to play. */
    private static void tapStationAndSeeItPlay(final Activity screen, final RecyclerView list, final String name, String id) throws Exception {
        TestHost.waitFor(name + " near the top of the list and the media controller", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs both the row among the first positions and a connected media
                // controller, so the play count read next changes only through the tap.
                return stationRow(list, name) != null && ((MediaBaseActivity) screen).isMediaControllerConnected();
            }
        });
        // The static count is read just before the tap; comparing against plays + 1 makes counts
        // left by earlier tests or screens irrelevant.
        int plays = TransportRecorder.sPlays;
        stationRow(list, name).performClick();
        // The tapped station's id must become the current model's id, e.g. Hudson Classical gives
        // 1004.
        assertEquals(id, AppApplication.getInstance().getCurrentModel().getStationId());
        assertEquals(plays + 1, TransportRecorder.sPlays);
    }

    /**
     * Only the activity's top-level fragments are searched; the first instance of the type is
     * returned, and none found fails the test with an AssertionError naming the type.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Counts play() on a media controller's transport controls (the session side is the play job's). */
    @Implements(MediaController.TransportControls.class)
    public static class TransportRecorder {
        /**
         * Robolectric makes one shadow per TransportControls object, so the count is static to add
         * up play() calls from every controller.
         */
        static int sPlays;

        @Implementation
        protected void play() {
            sPlays++;
        }
    }

    /** The row of the first three (the ad row may lead) that shows the name. */
    private static View stationRow(RecyclerView list, String name) {
        // Positions that are not laid out have no holder and are skipped; returning null lets the
        // caller's wait keep polling until the row appears.
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && TestHost.visibleTexts(holder.itemView).contains(name)) {
                return holder.itemView;
            }
        }
        return null;
    }
}
