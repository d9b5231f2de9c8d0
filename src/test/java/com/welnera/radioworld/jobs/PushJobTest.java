/*
 * Drives the push messaging service under Robolectric with hand-built data messages and checks
 * what each one posts: which notification id appears, with what title, channel and image, and
 * which screen its content intent starts. setUp starts the test host, sets the image base URL and
 * creates the service before any push is sent. push feeds a key/value map to onMessageReceived.
 * posted polls the shadow notification manager for an id, and opens reads back the saved intent so
 * that start can launch that screen and shows can look for text in it. Other tests cover the
 * unread support badge, the station-chat broadcast and token refresh.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.ShortCut;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.FeaturedStationActivityDrawer;
import com.welnera.radioworld.activities.NotificationCountryStationsActivity;
import com.welnera.radioworld.activities.NotificationGenreStationActivity;
import com.welnera.radioworld.activities.NotificationUserProblemResponseActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.RecentlyAddedActivityDrawer;
import com.welnera.radioworld.activities.RecentlyUpdatedActivityDrawer;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.activities.UserSupportMessagesActivity;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.service.MyFirebaseMessagingService;
import com.welnera.radioworld.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static com.welnera.radioworld.service.MyFirebaseMessagingService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes become notifications, each opening its working screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PushJobTest {

    /**
     * Image URL given to pushes that carry a picture; the tests expect the downloaded bitmap to be
     * 16 pixels wide.
     */
    private static final String IMAGE = "http://localhost:8765/img/push.png";

    private Context mApp;
    private MyFirebaseMessagingService mService;
    /**
     * Shadow of the system notification manager, queried by id and by size to see what the service
     * posted.
     */
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        mApp = RuntimeEnvironment.getApplication();
        // As the backend's config names it: screens opened from a notification may come before any config load.
        AppApplication.getInstance().getConfigModel().setImageBaseUrl("http://localhost:8765/img/");
        // Built through Robolectric so the service is created before onMessageReceived is called
        // on it directly.
        mService = Robolectric.setupService(MyFirebaseMessagingService.class);
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** As the push server does: a data message delivered to the service. */
    private void push(String... keysAndValues) {
        // Arguments must come in key, value pairs: push("noti_type", "4", "genreCode", "3") yields
        // {noti_type=4, genreCode=3}.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        // Calls the handler directly on the test thread, just as a delivered data message would.
        mService.onMessageReceived(new RemoteMessage("push-server", data));
    }

    private Notification posted(final int id) throws Exception {
        // Polls instead of reading at once, because some notifications, such as those with a
        // downloaded picture, appear only after background work.
        TestHost.waitFor("notification " + id, () -> mNotifications.getNotification(id) != null);
        return mNotifications.getNotification(id);
    }

    private static Intent opens(Notification n) {
        // The content intent is a PendingIntent; its shadow keeps the Intent it was created with,
        // which names the screen and carries the extras.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares fully qualified class names, so the intent must name its component explicitly.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen's views and any
        // loads begun in onCreate are under way when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static boolean shows(Activity activity, String text) {
        // Matches whole texts from the visible-text list, so a partial string does not count.
        return TestHost.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    private static void backGoesToTheMainScreen(Activity screen) {
        screen.onBackPressed();
        // The first activity started after back must be the player drawer: a screen opened from a
        // notification returns to the main screen instead of just closing.
        assertOpens(PlayerActivityDrawer.class, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void countryPushOpensThatCountrysStations() throws Exception {
        // Code and name carry stray spaces; the screen must still find Canada's stations and show
        // the name exactly as "Canada".
        push("noti_type", "3", "heading", "New in Canada", "description", "Stations added",
                "countryCode", " CA ", "countryName", "Canada ");
        Notification n = posted(ID_NOTIFICATION_COUNTRY_CONTENT);
        assertEquals("New in Canada", n.extras.getString(Notification.EXTRA_TITLE));
        // Posted on the channel named by the app's notification_channel string.
        assertEquals(mApp.getString(R.string.notification_channel), n.getChannelId());

        final Activity screen = start(NotificationCountryStationsActivity.class, opens(n));
        // The station rows come in after a load, so it waits for both the title and a row to
        // appear.
        TestHost.waitFor("Canada's stations", () -> shows(screen, "Canada") && shows(screen, "Lakeshore Rock 102"));
        backGoesToTheMainScreen(screen);
    }

    @Test
    public void genrePushOpensThatGenresStations() throws Exception {
        // Type 4 carries the genre by code and name; the code from the push must select the two
        // stations checked below.
        push("noti_type", "4", "heading", "Jazz night", "description", "Tune in", "genreCode", "3", "genreName", "Jazz");
        Notification n = posted(ID_NOTIFICATION_GENRE_CONTENT);

        final Activity screen = start(NotificationGenreStationActivity.class, opens(n));
        TestHost.waitFor("the jazz stations", () -> shows(screen, "Golden Gate Jazz") && shows(screen, "Jazz Montreal"));
        backGoesToTheMainScreen(screen);
    }

    @Test
    public void pushMissingARequiredKeyOrOfAnUnknownTypePostsNothing() throws Exception {
        // Five pushes, each of which must be dropped: a country push without countryName, a play
        // push with an empty stationId, a drawer push whose activity_type is outside 1 to 3, a
        // type the service does not handle, and a push with no noti_type at all.
        push("noti_type", "3", "heading", "New in Canada", "description", "Stations added", "countryCode", "CA");
        push("noti_type", "2", "stationId", "", "heading", "h", "description", "d");
        push("noti_type", "6", "heading", "h", "description", "d", "activity_type", "9");
        push("noti_type", "8", "heading", "h", "description", "d");
        push("heading", "h", "description", "d");
        // There is nothing to wait for, so it runs the host for 300 ms and then checks that no
        // notification was posted.
        TestHost.runFor(300);
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void withPushesTurnedOffOnlyMessagesAndProblemRepliesShow() throws Exception {
        // commit rather than apply, so the switch is written before the first push is handled.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(PreferenceHelper.PREF_PUSH_NOTIFICATION_KEY, false).commit();
        // Type 2 (station play) is held back by the setting, while types 1 and 5 still post, which
        // makes two.
        push("noti_type", "2", "stationId", "1001", "heading", "h", "description", "d");
        push("noti_type", "1", "heading", "Hello", "description", "News");
        push("noti_type", "5", "heading", "Support", "subject", "Station down", "st_id_problem", "77", "response", "Fixed now");
        TestHost.runFor(300);
        assertEquals(2, mNotifications.size());

        // 1: the splash screen, launched from a notification, skips the startup ad and goes on.
        Intent open = opens(mNotifications.getNotification(ID_NOTIFICATION_CONTENT));
        final SplashActivity splash = start(SplashActivity.class, open);
        assertFalse(splash.shouldShowAd());
        // The splash moves on asynchronously; peek waits without taking the start, which
        // getNextStartedActivity then consumes.
        TestHost.waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertOpens(PlayerActivityDrawer.class, shadowOf(splash).getNextStartedActivity());

        // 5: the reply screen shows the subject and the response.
        Notification reply = mNotifications.getNotification(ID_NOTIFICATION_MESSAGE);
        // The reply uses heading as its title; subject and response appear only on the screen it
        // opens.
        assertEquals("Support", reply.extras.getString(Notification.EXTRA_TITLE));
        Activity screen = start(NotificationUserProblemResponseActivity.class, opens(reply));
        assertTrue(shows(screen, "Station down") && shows(screen, "Fixed now"));
        backGoesToTheMainScreen(screen);
    }

    @Test
    public void playPushesOpenShortCutOnTheirOwnStation() throws Exception {
        push("noti_type", "2", "stationId", "1001", "heading", "Bay Breeze", "description", "Now on air", "image", IMAGE);
        Notification play = posted(ID_NOTIFICATION_CONTENT);
        assertEquals(16, play.getLargeIcon().getBitmap().getWidth()); // the backend's image
        // The play action reuses the content intent, so tapping the action and tapping the body
        // lead to the same place.
        assertEquals(mApp.getString(R.string.menu_station_play), play.actions[0].title.toString());
        assertEquals(play.contentIntent, play.actions[0].actionIntent);

        // A second push for ShortCut, the first still in the tray, keeps its own station.
        push("noti_type", "7", "stationId", "1002", "heading", "Golden Gate", "description", "Updated");
        // Type 7 has its own notification id, so it sits beside the play notification instead of
        // replacing it.
        Notification updated = posted(ID_NOTIFICATION_CONTENT_UPDATED);
        assertOpens(ShortCut.class, opens(updated));
        // Each kind stores its station under a separate extra key, which is why the first
        // notification still holds 1001 after the second push for 1002.
        assertEquals("1002", opens(updated).getStringExtra(KEY_PLAYED_FROM_NOTIFICATION_UPDATED_CONTENT));
        assertEquals("1001", opens(play).getStringExtra(KEY_PLAYED_FROM_NOTIFICATION));
    }

    @Test
    public void drawerPushOpensTheScreenItsActivityTypeNames() throws Exception {
        Class<?>[] screens = {FeaturedStationActivityDrawer.class, RecentlyAddedActivityDrawer.class, RecentlyUpdatedActivityDrawer.class};
        // activity_type 1, 2 and 3 map to the array in order: for example, type 2 gives
        // screens[1], RecentlyAddedActivityDrawer; each push reuses ID_NOTIFICATION_CONTENT.
        for (int type = 1; type <= 3; type++) {
            push("noti_type", "6", "heading", "h", "description", "d", "activity_type", String.valueOf(type));
            assertOpens(screens[type - 1], opens(posted(ID_NOTIFICATION_CONTENT)));
        }
    }

    @Test
    public void supportReplyPushCountsAnUnreadReplyUntilTheConversationIsOpened() throws Exception {
        // The badge and the support conversation are checked for this stored user id.
        PreferenceHelper.setUserId(mApp, "u42");
        NavigationView nav = (NavigationView) start(PlayerActivityDrawer.class, null).findViewById(R.id.nav_view);
        final TextView badge = (TextView) nav.getMenu().findItem(R.id.nav_screens_customer_support)
                .getActionView().findViewById(R.id.screens_nav_badge_tv);

        // Type 10 takes its notification id from com_id (505, awaited below) and passes
        // problem_type on as the conversation title extra.
        push("noti_type", "10", "com_id", "505", "header", "Reply", "message", "We fixed it",
                "problem_type", "Station", "status", "open", "st_id", "1001");
        Notification n = posted(505);
        // With the main screen open, the support badge must turn visible and read 1.
        TestHost.waitFor("the unread badge", () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

        Intent open = opens(n);
        assertOpens(UserSupportMessagesActivity.class, open);
        assertEquals("Station", open.getStringExtra(UserSupportMessagesActivity.KEY_COMMUNICATION_TITLE));
        start(UserSupportMessagesActivity.class, open);
        // Opening the conversation must bring the stored unread support count back to zero; the
        // data source is opened and closed around the read.
        DataSource dataSource = new DataSource(mApp);
        dataSource.open();
        assertEquals(0, dataSource.getSupportNotificationCount());
        dataSource.close();
    }

    @Test
    public void stationChatPushOpensTheStationsChatFromTheAppAndFromTheTray() throws Exception {
        PreferenceHelper.setUserId(mApp, "u42");
        start(PlayerActivityDrawer.class, null);

        // Type 11 posts under the station id (1001) as its notification id and also broadcasts a
        // station-comment update carrying that id.
        push("noti_type", "11", "title", "Ann", "body", "Great song", "station_id", "1001", "station_name", "Bay Breeze FM");
        Notification n = posted(1001);
        assertEquals("1001", opens(n).getStringExtra(KEY_PLAYED_FROM_NOTIFICATION_STATION_COMMENT));
        Intent comment = null;
        // Scans every broadcast sent so far and keeps the last one with the station-comment
        // action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.welnera.radioworld.notification.update.station.comment".equals(sent.getAction()))
                comment = sent;
        assertEquals("1001", comment.getStringExtra(ShortCut.KEY_STATION_ID));
        final Activity station = start(ShortCut.class, opens(n));
        // Once started, ShortCut goes on to the chat screen by itself, so the wait is for that
        // start.
        TestHost.waitFor("the station's chat", () -> shadowOf(station).peekNextStartedActivity() != null);
        assertOpens(UserCommentActivity.class, shadowOf(station).getNextStartedActivity());

        // With the sender's picture: downloaded by a task, posted on the "Default" channel.
        push("noti_type", "11", "title", "Bob", "body", "Hi", "station_id", "1002", "station_name", "Golden Gate Jazz",
                "user_image", IMAGE);
        Notification withPicture = posted(1002);
        // This one is checked on a channel whose id is the literal "Default", not the app's
        // channel string.
        assertEquals("Default", withPicture.getChannelId());
        assertEquals(16, withPicture.getLargeIcon().getBitmap().getWidth());

        // Stands in for a tray tap that reaches the launcher: the splash gets the raw push keys as
        // extras and must route type 11 to ShortCut with the station under the comment key.
        Intent tray = new Intent(mApp, SplashActivity.class).putExtra("noti_type", "11").putExtra("station_id", "1001");
        final SplashActivity splash = start(SplashActivity.class, tray);
        TestHost.waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertOpens(ShortCut.class, next);
        assertEquals("1001", next.getStringExtra(KEY_PLAYED_FROM_NOTIFICATION_STATION_COMMENT));
    }

    @Test
    public void newTokenIsStoredPostedAndWrittenToTheStoredUser() throws Exception {
        // The first token is stored in preferences at once; the anonymous id comes later from the
        // backend, so it is awaited.
        mService.onNewToken("token-1");
        assertEquals("token-1", PreferenceHelper.getUserGCMId(mApp));
        TestHost.waitFor("the backend's anonymous id", () -> !PreferenceHelper.getUserAnonymousId(mApp).isEmpty());

        // With stored user data whose user_id is u42, the next token must also reach that user's
        // record at user/u42/fcmToken in the Realtime Database.
        PreferenceHelper.setUserData(mApp, "{\"user_id\":\"u42\",\"user_name\":\"Ann\"}");
        mService.onNewToken("token-2");
        // A one-element array lets the anonymous listener hand the value to the lambda that the
        // wait below polls.
        final Object[] token = new Object[1];
        FirebaseDatabase.getInstance().getReference().child("user/u42/fcmToken").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                token[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestHost.waitFor("the user record", () -> token[0] != null);
        assertEquals("token-2", token[0]);
    }
}
