/*
 * Checks the app's side of jobs that end outside it: MusicService's browse root and tree for a car
 * client, voice search through the main screen, the house promo row and ad-free subscribers, the
 * consent choice sent with the banner request, and the add-station web page with the cast menu
 * item. setUp starts the service through MediaHost.start and tearDown destroys it, so each test
 * gets its own service and none leaves it running. connectAs and children connect a
 * MediaBrowserCompat under a chosen package name, subscribe to one parent id and unsubscribe after
 * the first load. The MediaHost classes listed as shadows in @Config replace parts of the media
 * framework for every test here.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Process;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.webkit.WebView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.MediaHost;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.activities.WebViewActivity;
import com.welnera.radioworld.fragments.CountryFragment;
import com.welnera.radioworld.service.MusicService;
import com.welnera.radioworld.utils.PreferenceHelper;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that end at a host that isn't here (a car or watch, an ad server, a web
 * page): the app's part up to it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = {MediaHost.Session.class, MediaHost.Controller.class, MediaHost.Transport.class, MediaHost.Starts.class})
public class HostsJobTest {

    // The package name registered for a uid before MusicService checks its caller; only this
    // package is shown getting the full tree.
    private static final String CAR = "com.google.android.projection.gearhead";

    // Created in setUp and destroyed in tearDown, so each test works on a new service.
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
    public void onlyTheCarWearAndMirrorLinkPackagesOfTheCallersUidGetTheBrowseTree() {
        // The same uid is passed to onGetRoot below, so the check that the uid owns the named
        // package can succeed for CAR.
        shadowOf(mService.getPackageManager()).setPackagesForUid(10077, CAR);
        assertEquals("__ROOT__", mService.onGetRoot(CAR, 10077, null).getRootId());
        // Another app, or a uid that does not own the package it names, gets the empty root.
        assertEquals("_EMPTY_ROOT_", mService.onGetRoot("com.example.other", 10078, null).getRootId());
        // The wearable package is named here, but uid 10077 owns only CAR, so the ownership check
        // fails and the empty root is returned.
        assertEquals("_EMPTY_ROOT_", mService.onGetRoot("com.google.android.wearable.app", 10077, null).getRootId());
        // The app itself is let in (its screens take the session from it), without the tree.
        assertEquals("_EMPTY_ROOT_", mService.onGetRoot(mService.getPackageName(), Process.myUid(), null).getRootId());
    }

    @Test
    public void carBrowsesTheTreeAndPlaysAFeaturedStationByItsMediaId() throws Exception {
        MediaBrowserCompat car = connectAs(CAR);
        // connectAs registered CAR for this process's uid, so a connection through the browser
        // path reaches the full root.
        assertEquals("__ROOT__", car.getRoot());
        List<String> categories = new ArrayList<>();
        // Each item becomes its browsable flag, a space and its title, so one list comparison
        // checks the flags, the titles and the order of the three categories.
        for (MediaItem item : children(car, "__ROOT__"))
            categories.add(item.isBrowsable() + " " + item.getDescription().getTitle());
        Context app = AppApplication.getInstance();
        assertEquals(Arrays.asList("true " + app.getString(R.string.tab_favorites), "true " + app.getString(R.string.tab_recent),
                "true " + app.getString(R.string.screens_nav_featured)), categories);

        // Child ids are paths under the root id, e.g. __ROOT__/__FEATURED__ for the featured
        // stations.
        List<MediaItem> featured = children(car, "__ROOT__/__FEATURED__");
        assertEquals("Bay Breeze FM", featured.get(0).getDescription().getTitle().toString());
        MediaItem hudson = featured.get(1);
        assertEquals("Hudson Classical", hudson.getDescription().getTitle().toString());
        assertTrue(hudson.isPlayable());

        // A separate controller on the browser's session token sends the play request, so it
        // reaches the service through the session and not through any screen of the app.
        MediaControllerCompat controller = new MediaControllerCompat(app, car.getSessionToken());
        controller.getTransportControls().playFromMediaId(hudson.getMediaId(), null);
        // waitForPlaying needs the PLAYING state and current station 1004 together.
        waitForPlaying(controller, "1004");
        // Once the station has played, the recent category lists it first.
        assertEquals("Hudson Classical", children(car, "__ROOT__/__RECENT__").get(0).getDescription().getTitle().toString());
    }

    @Test
    public void voiceSearchOpeningTheMainScreenPlaysTheFirstMatch() throws Exception {
        Intent voice = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "jazz");
        ComponentName target = new ComponentName(AppApplication.getInstance(), PlayerActivityDrawer.class);
        // Checks that the manifest resolves the voice action to PlayerActivityDrawer before the
        // intent is given an explicit component.
        assertEquals(target.getClassName(), AppApplication.getInstance().getPackageManager().resolveActivity(voice, 0).activityInfo.name);
        ActivityController<PlayerActivityDrawer> screen = Robolectric.buildActivity(PlayerActivityDrawer.class, voice.setComponent(target)).setup();
        TestHost.waitFor("the media controller", () -> screen.get().isMediaControllerConnected());
        // The backend's matches for "jazz", most played first: Golden Gate Jazz, then Jazz Montreal.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(screen.get());
        waitForPlaying(controller, "1002");
        // Another voice search reaches the screen that is up (singleTop) and plays at once.
        screen.newIntent(new Intent(voice).putExtra(SearchManager.QUERY, "brooklyn beats"));
        waitForPlaying(controller, "1006");
    }

    @Test
    public void browseTabShowsTheHousePromoRowWhenNoAdFillsButNotForAnAdFreeUser() throws Exception {
        assertTrue(TestHost.visibleTexts(countryList(openMain())).contains("Podcasts App"));

        // The subscribe path stores the validity date it is told; a future one makes the user ad-free.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L));
        PreferenceHelper.setSubscriberValidityDate(AppApplication.getInstance(), tomorrow);
        // A second openMain builds a new splash and main screen, and these read the stored date.
        List<String> texts = TestHost.visibleTexts(countryList(openMain()));
        assertTrue(texts.contains("United States"));
        assertFalse(texts.contains("Podcasts App"));
    }

    @Test
    public void anEeaUsersNonPersonalisedChoiceIsStoredAtTheSplashAndGoesWithTheBanner() throws Exception {
        // A user in the EEA who chose non-personalised ads in the consent form before.
        ConsentInformation consent = ConsentInformation.getInstance(AppApplication.getInstance());
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        // adView and mAdRequest are private fields read by reflection; the request taken is the
        // one the banner holds after the main screen is set up.
        AdView banner = ReflectionHelpers.getField(openMain(), "adView");
        AdRequest request = ReflectionHelpers.getField(banner, "mAdRequest");
        // AdMob reads an npa extra of "1" in the AdMobAdapter bundle as a request for
        // non-personalised ads.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void drawerAddStationLoadsTheBackendsGenrePageUnderAWaitDialogAndTheCastItemHidesWithoutARoute() throws Exception {
        Activity main = openMain();
        // The cast item stays hidden because no media route is available in the test.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.screens_media_route_menu_item).isVisible());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_screens_add_station, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebView page = (WebView) Robolectric.buildActivity(WebViewActivity.class, next).setup().get().findViewById(R.id.id_web_view);
        // The page is checked by the exact address the web view was last told to load.
        assertEquals("http://localhost:8765/page/genres", shadowOf(page).getLastLoadedUrl());
        // Taken right after setup, so the latest dialog is the wait dialog the web view screen
        // opened while loading.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Robolectric's WebView loads no pages, so onPageFinished is called by hand on the client
        // the activity set; the wait dialog must be closed after it.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertFalse(wait.isShowing());
    }

    private static void waitForPlaying(MediaControllerCompat controller, String stationId) throws Exception {
        // Both the session's state and the application's current station must match, so a PLAYING
        // state left from another station doesn't end the wait.
        TestHost.waitFor("station " + stationId + " playing", () -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && stationId.equals(AppApplication.getInstance().getCurrentModel().getStationId()));
    }

    /** A media browser client of the given package (owned by this uid), connected to MusicService. */
    private static MediaBrowserCompat connectAs(String packageName) throws Exception {
        Context app = AppApplication.getInstance();
        // The app's own package and the given one are both set for this process's uid, so
        // MusicService's ownership check passes for the named package.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName(), packageName);
        // The wrapper reports the given package name, so the browser connects to the service as
        // that package.
        Context client = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        MediaBrowserCompat browser = new MediaBrowserCompat(client, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // browser::isConnected is polled until the connection callback has run.
        TestHost.waitFor("the browser to connect", browser::isConnected);
        return browser;
    }

    private static List<MediaItem> children(MediaBrowserCompat browser, String parentId) throws Exception {
        // A list holds the result because the anonymous callback can only reach an effectively
        // final variable; only the first load is returned.
        List<List<MediaItem>> loaded = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                loaded.add(children);
            }
        });
        TestHost.waitFor("the children of " + parentId, () -> !loaded.isEmpty());
        // Unsubscribing before returning stops this callback from getting further loads, so a
        // later call for the same id starts fresh.
        browser.unsubscribe(parentId);
        return loaded.get(0);
    }

    /** The launcher to the main screen, as the program joins them. */
    private static Activity openMain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits with peek so the intent stays queued for getNextStartedActivity on the next line.
        TestHost.waitFor("the main screen to be started", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PlayerActivityDrawer.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** The Browse tab's country list once the backend's countries and the ad row's answer are in. */
    private static View countryList(Activity main) throws Exception {
        // The country fragment can sit inside another fragment, so countryFragment searches the
        // fragment tree.
        View list = countryFragment(((FragmentActivity) main).getSupportFragmentManager()).getView().findViewById(R.id.country_recycler_view);
        TestHost.waitFor("the countries", () -> TestHost.visibleTexts(list).contains("United States"));
        // TestHost.runFor(300) lets more time pass after the countries appear, so the ad row's
        // answer has arrived before the caller reads the promo row's text.
        TestHost.runFor(300);
        return list;
    }

    private static Fragment countryFragment(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            // Depth-first: a CountryFragment at any level is returned, otherwise each fragment's
            // child manager is searched; null means none was found anywhere.
            Fragment found = fragment instanceof CountryFragment ? fragment : countryFragment(fragment.getChildFragmentManager());
            if (found != null)
                return found;
        }
        return null;
    }
}
