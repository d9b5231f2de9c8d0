/*
 * Plays stations as a user would, starting at the splash screen, opening Deutschland's or another
 * list and tapping rows by their text. It then checks the media controller's playback states, the
 * mini player, the now-playing notification and its actions, the recent list, error reporting and
 * the backend's play count. launch, germany, tap and next chain the screens, each built from the
 * intent the previous one started, and tapRow finds the row to click by walking the visible view
 * tree. Playback and list loading finish after the taps, so most checks wait on a condition
 * through TestHost.waitFor. setUp starts MusicService through MediaHost and tearDown destroys it
 * after each test.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.MediaHost;
import com.welnera.radioworld.R;
import com.welnera.radioworld.ShortCut;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.activities.UserSupportActivity;
import com.welnera.radioworld.fragments.RecentFragment;
import com.welnera.radioworld.service.MusicService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import server.BackendServer;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a station: from the launcher, tapping what the user taps; MediaHost does the host's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp", shadows = {MediaHost.Session.class, MediaHost.Controller.class, MediaHost.Transport.class, MediaHost.Starts.class})
public class PlayJobTest {

    private MusicService mService;

    @Before
    public void setUp() throws Exception {
        mService = MediaHost.start();
    }

    /** Ends the service, so its stream doesn't outlive the test. */
    @After
    public void tearDown() {
        mService.onDestroy();
    }

    @Test
    public void stationTappedInACountryListPlaysWithItsNowPlayingTextAndLandsInRecent() throws Exception {
        FragmentActivity main = launch();
        // tap returns the activity it tapped, so stations is still the station list screen germany
        // built.
        Activity stations = tap(germany(main), "Rhein Welle");
        // The callback is registered right after the tap and before the wait, so the BUFFERING
        // reported on the way to PLAYING is recorded.
        List<Integer> states = states(stations);
        waitForState(stations, STATE_PLAYING);
        // states.toString() is the message; BUFFERING must be present and its first index must
        // come before the first PLAYING, e.g. [BUFFERING, PLAYING] passes.
        assertTrue(states.toString(), states.contains(STATE_BUFFERING) && states.indexOf(STATE_BUFFERING) < states.indexOf(STATE_PLAYING));
        View mini = stations.findViewById(R.id.frag_mini_player);
        waitForText(mini, "Live on Rhein Welle");
        assertTrue(TestHost.visibleTexts(mini).contains("Rhein Welle"));
        // The play button shows the playing look through its selected state.
        assertTrue(stations.findViewById(R.id.mini_player_button_play_state).isSelected());
        // The station image must hold a BitmapDrawable whose bitmap is 16 pixels wide.
        assertEquals(16, ((BitmapDrawable) ((ImageView) stations.findViewById(R.id.mini_player_station_image)).getDrawable()).getBitmap().getWidth());

        TestHost.waitFor("the now-playing notification", () -> "Live on Rhein Welle".equals(notificationText()));
        assertEquals("Rhein Welle", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Action 0 is the play/stop toggle, labelled Stop while playing; the tests use action 1 to
        // close and action 2 to share.
        assertEquals("Stop", notification().actions[0].title.toString());
        // Sending the share action's PendingIntent starts an activity from the application
        // context, and the share intent travels inside it as EXTRA_INTENT.
        notification().actions[2].actionIntent.send();
        TestHost.waitFor("the share sheet", () -> shadowOf(AppApplication.getInstance()).peekNextStartedActivity() != null);
        Intent share = shadowOf(AppApplication.getInstance()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Rhein Welle"));

        // The main screen's recent list shows the station once it has played.
        waitForText(fragment(main, RecentFragment.class).getView(), "Rhein Welle");
    }

    @Test
    public void aNetworkChangeReopensTheStreamAndFocusLossUnpluggingMiniPlayerNotificationAndSleepTimerStopIt() throws Exception {
        Activity stations = tap(germany(launch()), "Spree Jazz Berlin");
        waitForState(stations, STATE_PLAYING);
        final List<Integer> states = states(stations);
        // The states list was made after PLAYING was reached, so any BUFFERING in it comes from
        // the reopen, and the wait also needs the last state to be PLAYING again.
        stations.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.waitFor("the stream reopened", () -> states.contains(STATE_BUFFERING) && states.get(states.size() - 1) == STATE_PLAYING);

        AudioManager audio = (AudioManager) stations.getSystemService(Context.AUDIO_SERVICE);
        // The focus listener is taken from the last request recorded by the AudioManager shadow
        // and called directly with the changes the system would send.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitForState(stations, STATE_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForState(stations, STATE_PLAYING);
        // Audio becoming noisy, as when headphones are unplugged, must pause the play.
        stations.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitForState(stations, STATE_PAUSED);

        View button = stations.findViewById(R.id.mini_player_button_play_state);
        // The mini player button toggles: the first click resumes, the second pauses and clears
        // its selected state.
        button.performClick();
        waitForState(stations, STATE_PLAYING);
        button.performClick();
        waitForState(stations, STATE_PAUSED);
        assertFalse(button.isSelected());

        // Action 0 toggles in the same way, and its label changes with the state.
        notification().actions[0].actionIntent.send();
        waitForState(stations, STATE_PLAYING);
        notification().actions[0].actionIntent.send();
        waitForState(stations, STATE_PAUSED);
        assertEquals("Play", notification().actions[0].title.toString());
        notification().actions[0].actionIntent.send();
        waitForState(stations, STATE_PLAYING);
        // The timer is set with 1 and a null second argument; idling the main looper for a minute
        // runs the work posted for that time, and the wait then expects PAUSED.
        AppApplication.getInstance().setSleepTimer(1, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitForState(stations, STATE_PAUSED);
    }

    @Test
    public void closingTheNotificationEndsThePlayAndPostsTheSession() throws Exception {
        Activity stations = tap(germany(launch()), "Nordsee Nachrichten");
        waitForState(stations, STATE_PLAYING);
        // The play count is read from the backend before closing, so the later wait expects
        // exactly one more once the session is posted.
        final int plays = plays("1026");
        // Action 1 closes the play: the state goes to STOPPED, the notification is removed and the
        // station screen finishes.
        notification().actions[1].actionIntent.send();
        waitForState(stations, STATE_STOPPED);
        assertNull(notification());
        assertTrue(stations.isFinishing());
        TestHost.waitFor("the session posted", () -> plays("1026") == plays + 1);
    }

    @Test
    public void aFailingStreamSaysStationNotWorkingOrNoNetworkAndIsReported() throws Exception {
        Activity stations = tap(germany(launch()), "Elbe Rock");
        waitForState(stations, STATE_PAUSED);
        // With the network up, the failing stream ends in PAUSED with error code 1232 and the
        // not-available text.
        assertEquals(1232, controller(stations).getPlaybackState().getErrorCode());
        View mini = stations.findViewById(R.id.frag_mini_player);
        waitForText(mini, stations.getString(R.string.notification_not_available));

        ConnectivityManager connectivity = (ConnectivityManager) stations.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the same tap ends in STATE_ERROR with code 1231 and the
        // connectivity message, so the two failures are told apart by the network state.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(stations, "Elbe Rock");
        waitForState(stations, STATE_ERROR);
        assertEquals(1231, controller(stations).getPlaybackState().getErrorCode());
        waitForText(mini, stations.getString(R.string.auto_internet_connectivity_error_message));
        // The saved NetworkInfo is put back so the rest of the test runs with a network.
        shadowOf(connectivity).setActiveNetworkInfo(online);

        Activity support = Robolectric.buildActivity(UserSupportActivity.class).setup().get();
        // The report button starts a screen whose texts must include the station that failed last.
        support.findViewById(R.id.report_not_working_fab_btn).performClick();
        waitForText(next(support).getWindow().getDecorView(), "Elbe Rock");
    }

    @Test
    public void miniPlayerOpensTheFullPlayerAndAShortcutPlaysItsStation() throws Exception {
        Activity stations = tap(germany(launch()), "Rhein Welle");
        waitForState(stations, STATE_PLAYING);
        stations.findViewById(R.id.mini_player_text_station_name).performClick();
        // Kept as an ActivityController so newIntent can be delivered to the same player later.
        ActivityController<ShortCut> player = Robolectric.buildActivity(ShortCut.class, shadowOf(stations).getNextStartedActivity()).setup();
        waitForText(player.get().getWindow().getDecorView(), "Live on Rhein Welle");
        View heart = player.get().findViewById(R.id.screens_player_favorite_btn);
        // TestHost.shownImage reads which drawable the heart shows: dislike before the click, like
        // after it.
        assertEquals(R.drawable.ic_dislike, TestHost.shownImage(heart));
        heart.performClick();
        assertEquals(R.drawable.ic_like, TestHost.shownImage(heart));

        // An intent with extra id 1023 goes to the same player instance, which must switch to
        // Klassik Bayern and then show its now-playing text.
        player.newIntent(new Intent(player.get(), ShortCut.class).putExtra("id", "1023"));
        waitForText(player.get().getWindow().getDecorView(), "Klassik Bayern");
        waitForText(player.get().getWindow().getDecorView(), "Live on Klassik Bayern");
    }

    @Test
    public void theGenreAndCountryFiltersScreensShowTheMiniPlayerOfATappedStation() throws Exception {
        FragmentActivity main = launch();
        waitForText(main.getWindow().getDecorView(), "United States");
        // tap returns main, and next builds the screen the United States row started.
        Activity us = next(tap(main, "United States"));
        waitForText(us.getWindow().getDecorView(), "Radio Frontera");
        waitForText(tap(us, "Radio Frontera").findViewById(R.id.frag_mini_player), "Live on Radio Frontera");

        // The genre text opens the genre list inside main; tapping its Pop row then starts the
        // filtered station screen.
        main.findViewById(R.id.id_genre_tv).performClick();
        waitForText(main.findViewById(R.id.genre_recycler_view), "Pop");
        assertTrue(tapRow(main.findViewById(R.id.genre_recycler_view), "Pop"));
        Activity pop = next(main);
        waitForText(pop.getWindow().getDecorView(), "Rhein Welle");
        waitForText(tap(pop, "Rhein Welle").findViewById(R.id.frag_mini_player), "Live on Rhein Welle");
    }

    // ------------------------------------------------------------------ helpers

    private static FragmentActivity launch() throws Exception {
        // The activity the splash screen starts is cast to FragmentActivity so the recent fragment
        // can be found in it.
        return (FragmentActivity) next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Browse: Deutschland's stations. */
    private static Activity germany(Activity main) throws Exception {
        waitForText(main.getWindow().getDecorView(), "Deutschland");
        Activity stations = next(tap(main, "Deutschland"));
        // Elbe Rock appearing shows the list has loaded before any row is tapped.
        waitForText(stations.getWindow().getDecorView(), "Elbe Rock");
        return stations;
    }

    private static Activity tap(Activity activity, String row) {
        // The row text is the assertion message, so a failed tap names the row that wasn't found.
        assertTrue(row, tapRow(activity.getWindow().getDecorView(), row));
        return activity;
    }

    /** Starts the activity that the given one started. */
    private static Activity next(final Activity from) throws Exception {
        TestHost.waitFor("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is loaded by the name in the intent's component, so any activity the app
        // starts can be built; asSubclass throws if it is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The states the activity's controller reports from now on. */
    private static List<Integer> states(Activity activity) {
        // A copy-on-write list lets waits read the states while the callback keeps adding to it,
        // without a ConcurrentModificationException.
        final List<Integer> states = new CopyOnWriteArrayList<>();
        controller(activity).registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
        return states;
    }

    private static void waitForState(final Activity activity, final int state) throws Exception {
        // The state is null until the session first reports one, so that case counts as not
        // reached yet.
        TestHost.waitFor("playback state " + state, () -> controller(activity).getPlaybackState() != null
                && controller(activity).getPlaybackState().getState() == state);
    }

    private static void waitForText(final View view, final String text) throws Exception {
        TestHost.waitFor("\"" + text + "\"", () -> TestHost.visibleTexts(view).contains(text));
    }

    private static MediaControllerCompat controller(Activity activity) {
        return MediaControllerCompat.getMediaController(activity);
    }

    private static Notification notification() {
        // The notification is read under id 10110; null means it was cancelled, which the close
        // test asserts.
        return shadowOf((NotificationManager) AppApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10110);
    }

    private static String notificationText() {
        CharSequence text = notification().extras.getCharSequence(Notification.EXTRA_TEXT);
        // A notification without text gives null instead of throwing, so the wait can keep
        // polling.
        return text == null ? null : text.toString();
    }

    /** The station's play count as the backend answers it. */
    private static int plays(String id) throws Exception {
        // The whole response is read as one token through the \A delimiter, and st_play_cnt is
        // taken from data.Data[0] of the JSON.
        try (Scanner in = new Scanner(new URL(BackendServer.BASE_URL + "api/station/info?st_id=" + id).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data").getJSONArray("Data").getJSONObject(0).getInt("st_play_cnt");
        }
    }

    // Only top-level fragments are searched; the first of the type is returned, and none fails the
    // test with an AssertionError.
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // Inside a RecyclerView only its attached children are checked, and the first whose texts
    // contain the text is clicked, its performClick result returned.
    private static boolean tapRow(View view, String text) {
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                View row = ((RecyclerView) view).getChildAt(i);
                if (TestHost.visibleTexts(row).contains(text))
                    return row.performClick();
            }
        }
        // Then every visible ViewGroup is searched child by child, depth first; invisible or gone
        // subtrees are skipped, and false means no row matched.
        for (int i = 0; view instanceof ViewGroup && view.getVisibility() == View.VISIBLE && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapRow(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }
}
