package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.ShortCut;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.fragments.RecentFragment;
import com.welnera.radioworld.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: playing a station. Tests start at the launcher and tap what the user taps; the host's part
 * (the media session service, starting the service) is done here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp", shadows = {PlayJobTest.SessionHost.class, PlayJobTest.ControllerHost.class, PlayJobTest.TransportHost.class})
public class PlayJobTest {

    private MusicService mService;

    @Before
    public void setUp() throws Exception {
        mService = TestHost.start();
    }

    @After
    public void tearDown() {
        mService.onDestroy();
    }

    @Test
    public void stationTappedInACountryListPlaysWithItsNowPlayingTextAndLandsInRecent() throws Exception {
        FragmentActivity main = launch();
        Activity stations = tapStation(main, "Rhein Welle");
        final List<Integer> states = new ArrayList<>();
        MediaControllerCompat.getMediaController(stations).registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
        waitForState(stations, PlaybackStateCompat.STATE_PLAYING);
        assertTrue(states.toString(), states.indexOf(PlaybackStateCompat.STATE_BUFFERING) < states.indexOf(PlaybackStateCompat.STATE_PLAYING));
        waitForText(stations.findViewById(R.id.frag_mini_player), "Live on Rhein Welle");
        assertTrue(TestHost.visibleTexts(stations.findViewById(R.id.frag_mini_player)).contains("Rhein Welle"));
        assertTrue(stations.findViewById(R.id.mini_player_button_play_state).isSelected());

        Notification notification = notification();
        assertEquals("Rhein Welle", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Live on Rhein Welle", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals("Share", notification.actions[2].title.toString());

        final View recent = fragment(main, RecentFragment.class).getView();
        waitForText(recent, "Rhein Welle");
    }

    // ------------------------------------------------------------------ helpers

    /** Splash to the main screen, as StartTest does. */
    private static FragmentActivity launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return (FragmentActivity) next(splash);
    }

    /** Browse: Deutschland's stations, then a tap on the station's row. */
    private static Activity tapStation(Activity main, String station) throws Exception {
        waitForText(main.getWindow().getDecorView(), "Deutschland");
        tapRow(main.getWindow().getDecorView(), "Deutschland");
        Activity stations = next(main);
        waitForText(stations.getWindow().getDecorView(), station);
        tapRow(stations.getWindow().getDecorView(), station);
        return stations;
    }

    /** Waits for the activity that the given one starts, and starts it. */
    private static Activity next(final Activity from) throws Exception {
        TestHost.waitFor("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs until the activity's media controller reports the state; the host starts MusicService when asked. */
    private void waitForState(final Activity activity, final int state) throws Exception {
        TestHost.waitFor("playback state " + state, () -> {
            Intent start;
            while ((start = shadowOf(AppApplication.getInstance()).getNextStartedService()) != null) {
                if (start.getAction() == null && MusicService.class.getName().equals(start.getComponent().getClassName()))
                    mService.onStartCommand(start, 0, 1);
            }
            PlaybackStateCompat current = MediaControllerCompat.getMediaController(activity).getPlaybackState();
            return current != null && current.getState() == state;
        });
    }

    private static void waitForText(final View view, final String text) throws Exception {
        TestHost.waitFor("\"" + text + "\"", () -> TestHost.visibleTexts(view).contains(text));
    }

    private static Notification notification() {
        return shadowOf((NotificationManager) AppApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10110);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static boolean tapRow(View root, String text) {
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (TestHost.visibleTexts(list.getChildAt(i)).contains(text))
                    return list.getChildAt(i).performClick();
            }
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapRow(((ViewGroup) root).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    /*- The host's media session service (system_server's part), which Robolectric leaves out: a controller's
        transport controls reach its session's callback, and the metadata a session sets reaches its controllers. -*/

    @Implements(MediaSession.class)
    public static class SessionHost extends ShadowMediaSession {
        static final List<MediaSession> SESSIONS = new CopyOnWriteArrayList<>();
        @RealObject
        private MediaSession mSession;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.add(mSession);
        }

        @Implementation
        protected void setMetadata(final MediaMetadata metadata) {
            for (MediaController controller : ControllerHost.CONTROLLERS) {
                if (controller.getSessionToken() == mSession.getSessionToken()) {
                    final ShadowMediaController shadow = Shadow.extract(controller);
                    shadow.setMetadata(metadata);
                    new Handler(Looper.getMainLooper()).post(() -> shadow.executeOnMetadataChanged(metadata));
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class ControllerHost extends ShadowMediaController {
        static final List<MediaController> CONTROLLERS = new CopyOnWriteArrayList<>();
        @RealObject
        private MediaController mController;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            CONTROLLERS.add(mController);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportHost {
        @RealObject
        private MediaController.TransportControls mControls;

        private void dispatch(String method, ClassParameter<?>... args) {
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                    new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            for (MediaSession session : SessionHost.SESSIONS) {
                if (session.getSessionToken() == controller.getSessionToken())
                    ReflectionHelpers.callInstanceMethod(session, method, all);
            }
        }

        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch("dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            dispatch("dispatchPlayFromSearch", ClassParameter.from(String.class, query), ClassParameter.from(Bundle.class, extras));
        }
    }
}
