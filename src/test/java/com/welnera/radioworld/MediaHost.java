/*
 * Robolectric shadows that take the system's media session and activity-manager roles in tests.
 * Session and Controller record each MediaSession and MediaController they construct in weak sets.
 * setMetadata and the Transport methods find their counterparts in those sets by session token and
 * forward the call. Starts hands service starts to the MusicService captured by start(); until
 * start() has run, starts are returned without being delivered.
 */
package com.welnera.radioworld;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.welnera.radioworld.service.MusicService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The host's part of playing that Robolectric leaves out. The system's media session service: a
 * controller's transport controls (play, pause, stop, play from media id or search) reach its
 * session's callback, and the metadata a session sets reaches its controllers, on the main thread.
 * The activity manager: startService/startForegroundService of the running MusicService reach its
 * onStartCommand, posted to the main thread as Android does. Use it in a test class with
 * <pre>
 * &#64;Config(shadows = {MediaHost.Session.class, MediaHost.Controller.class, MediaHost.Transport.class, MediaHost.Starts.class})
 * ...
 * &#64;Before public void setUp() throws Exception { MediaHost.start(); }
 * </pre>
 */
public class MediaHost {

    /** TestHost.start(), and the service it gives becomes the running MusicService. */
    public static MusicService start() throws Exception {
        // sService is static, so each start() replaces the service that earlier starts were
        // delivered to.
        Starts.sService = TestHost.start();
        return Starts.sService;
    }

    /**
     * Weak keys let sessions and controllers drop out once nothing else holds them; callers
     * iterate over toArray snapshots rather than the synchronized set itself.
     */
    private static <T> Set<T> weakSet() {
        return Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<T, Boolean>()));
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        static final Set<MediaSession> SESSIONS = weakSet();
        @RealObject
        private MediaSession mSession;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Every session created while this shadow is active is recorded, so controllers and
            // transport calls can find it.
            SESSIONS.add(mSession);
        }

        @Implementation
        protected void setMetadata(final MediaMetadata metadata) {
            // Iterates over a snapshot, so sets changing during delivery do not disturb the loop.
            for (MediaController controller : Controller.CONTROLLERS.toArray(new MediaController[0])) {
                // Tokens are matched by identity, meaning the same Token object the controller was
                // built from.
                if (controller.getSessionToken() == mSession.getSessionToken()) {
                    final ShadowMediaController shadow = Shadow.extract(controller);
                    // The controller's metadata is set immediately, so getMetadata sees it at
                    // once, while onMetadataChanged is posted and runs only when the main looper
                    // runs, as in TestHost.waitFor.
                    shadow.setMetadata(metadata);
                    new Handler(Looper.getMainLooper()).post(() -> shadow.executeOnMetadataChanged(metadata));
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        static final Set<MediaController> CONTROLLERS = weakSet();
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
    public static class Transport {
        @RealObject
        private MediaController.TransportControls mControls;

        /** Calls the session's own dispatch method, which posts to its callback as Android's does. */
        private void dispatch(String method, ClassParameter<?>... args) {
            // TransportControls is an inner class of MediaController, and this$0 is its reference
            // to the enclosing controller.
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            // The caller info goes first. Example: playFromMediaId("42", extras) becomes
            // dispatchPlayFromMediaId(info, "42", extras) on each matching session.
            all[0] = ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            // If no session has the controller's token, the call does nothing.
            for (MediaSession session : Session.SESSIONS.toArray(new MediaSession[0])) {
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

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Starts extends ShadowContextImpl {
        /**
         * Null until MediaHost.start runs; while null, starts only return the component.
         */
        static MusicService sService;

        @Override
        @Implementation
        protected ComponentName startService(Intent intent) {
            return start(super.startService(intent), intent);
        }

        @Override
        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            return start(super.startForegroundService(intent), intent);
        }

        /**
         * Only starts that resolve to MusicService are delivered, always with flags 0 and startId
         * 1, and posted so they run on a later looper pass; the component from super is returned
         * unchanged.
         */
        private static ComponentName start(ComponentName component, final Intent intent) {
            final MusicService service = sService;
            if (service != null && component != null && component.getClassName().equals(MusicService.class.getName()))
                new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(intent, 0, 1));
            return component;
        }
    }
}
