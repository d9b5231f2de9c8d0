/*
 * Runs radio playback as a media browser service: it owns a MediaSessionCompat and routes the
 * session's transport callbacks into a PlaybackManager. The PlaybackManager reports back through
 * the PlaybackServiceCallback methods, which keep a foreground media notification in step with
 * playback state and metadata. Notification buttons fire package-scoped broadcasts that an inner
 * receiver turns back into PlaybackManager requests. Browse clients are vetted by a
 * PackageValidator and get either an empty root or a real root whose children come from
 * MediaLibraryHelper. A Cast session listener swaps the manager between local and cast playback as
 * sessions start, resume or end.
 */
package com.welnera.radioworld.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.MediaLibraryHelper;
import com.welnera.radioworld.utils.PackageValidator;

import java.util.List;

public class MusicService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackServiceCallback {
    /**
     * Channel id passed to every NotificationCompat.Builder; on API 26+ the channel itself is
     * created lazily by createNotificationChannel.
     */
    private static final String CHANNEL_ID = "com.welnera.radioworld.CHANNEL_ID";
    /**
     * Used as the notification id for notify, startForeground and cancel, and also as the request
     * code of the activity pending intent.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 10110;
    /**
     * All four broadcast pending intents share this request code; they stay distinct because each
     * carries a different action string.
     */
    private static final int NOTIFICATION_BROADCAST_REQUEST_CODE = 11110;
    /**
     * Each ACTION_* constant is both the broadcast action in a notification button intent and the
     * key that getAction and the receiver switch on.
     */
    public static final String ACTION_PLAY = "com.welnera.radioworld.ACTION_PLAY";
    public static final String ACTION_STOP = "com.welnera.radioworld.ACTION_STOP";
    public static final String ACTION_DESTROY = "com.welnera.radioworld.ACTION_DESTROY";
    public static final String ACTION_SHARE = "com.welnera.radioworld.ACTION_SHARE";

    private static final String MEDIA_SESSION_TAG = "MusicServiceRFM";
    private NotificationManager mNotificationManager;
    /**
     * Holds the most recently built notification, replaced on every rebuild.
     */
    private Notification mNotification;
    private Notification notification;

    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Created lazily on the first registerNotificationBroadcast call and kept for the service's
     * lifetime.
     */
    private NotificationBroadcast mNotificationBroadcast;
    private IntentFilter mNotificationBroadcastIntentFilter;
    private MediaSessionCompat mSession;
    private PlaybackManager mPlaybackManager;
    /**
     * Refreshed from the application on each createNotification call; the share button later reads
     * this copy rather than the application's current value.
     */
    private StationModel mCurrentStationModel;
    /**
     * Last metadata and state reported by the PlaybackManager, cached so that a later notification
     * rebuild can show them again.
     */
    private MediaMetadataCompat mediaMetadataCompat;
    private PlaybackStateCompat playbackStateCompat;

    private boolean isServiceRunning;

    private PackageValidator packageValidator;
    private MediaLibraryHelper mediaLibraryHelper;

    /**
     * Session-extras key holding the connected Cast device's friendly name; it is set when a cast
     * session starts or resumes and removed when one ends.
     */
    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";

    private SessionManager mCastSessionManager;
    private SessionManagerListener<CastSession> mCastSessionManagerListener;
    private MediaRouter mMediaRouter;

    /**
     * The same Bundle instance is mutated and then passed to setExtras again each time, so the
     * session always receives the full current extras.
     */
    private Bundle mSessionExtras;

    private CastContext castContext;

    /**
     * Built once in initializeNotification and reused by every action and media style.
     */
    private PendingIntent mPendingIntentPlay, mPendingIntentStop, mPendingIntentDestroy,
            mPendingIntentDefaultActivity, mPendingIntentShare;


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.show("MUSIC_SERVICE onCreate");
        mSession = new MediaSessionCompat(this, MEDIA_SESSION_TAG);
        LocalPlayback playback = new LocalPlayback(this);

        // The manager starts on local playback. The notification manager and pending intents are
        // prepared before the manager's callback is attached, so any callback can already build a
        // notification.
        mPlaybackManager = new PlaybackManager(this, mSession, playback);
        initializeNotification();

        mPlaybackManager.setPlaybackCallback(this);

        mSessionExtras = new Bundle();
        // Publishing the token lets MediaBrowser clients connect to this session.
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(mPlaybackManager.getMediaSessionCallback());
        // These flags let the session receive hardware media buttons and transport controls from
        // controllers.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setExtras(mSessionExtras);

        Intent activityIntent = new Intent(getApplicationContext(), PlayerActivityDrawer.class);
        // Request code 99 keeps this session-activity intent separate from the notification
        // content intent, which uses NOTIFICATION_REQUEST_CODE.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mSession.setSessionActivity(pi);

        mediaLibraryHelper = new MediaLibraryHelper(getApplicationContext());

        // Cast setup is wrapped so that any exception is only logged to Crashlytics; the service
        // then runs with local playback only and no session listener.
        try {
            castContext = CastContext.getSharedInstance(getApplicationContext());
            if (castContext != null) {
                mCastSessionManager = castContext.getSessionManager();
                Logger.show("CastSessionManager: castContext");
                // If a cast session is already connected when the service is created, playback
                // switches straight to CastPlayback instead of waiting for a listener event.
                if (mCastSessionManager != null &&
                        mCastSessionManager.getCurrentSession() != null
                        && mCastSessionManager.getCurrentSession().isConnected()) {
                    CastPlayback castPlayback = new CastPlayback(MusicService.this);

                    if (mPlaybackManager != null) {
                        mPlaybackManager.switchToPlayback(castPlayback, true);
                    }
                }
                mCastSessionManagerListener = new CastSessionManagerListener();
                // The listener drives later local/cast swaps; releaseCastSession removes it on
                // destroy.
                mCastSessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);

                // The router is used by the listener to bind the session on cast start and unbind
                // it on cast end.
                mMediaRouter = MediaRouter.getInstance(MusicService.this.getApplicationContext());

            } else {
                Logger.show("CastSessionManager: castContext Null");
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service; nothing is done in
        // that case.
        if (startIntent != null) {
            Logger.show("MUSIC_SERVICE onStartCommand");
            // Forwards any media-button key event carried by the intent to the session callback.
            MediaButtonReceiver.handleIntent(mSession, startIntent);
            try {
                // Builds the metadata-less notification (station name and genre) so
                // startForeground can run. onPlaybackStart uses startForegroundService on API 26+,
                // which expects startForeground to follow. If building throws, for example with no
                // current station, the error is printed and the service is not promoted.
                mNotification = createNotification(null);
                if (mNotification != null) {
                    startForeground(NOTIFICATION_REQUEST_CODE, mNotification);
                    isServiceRunning = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Asks the system to recreate the service after it is killed, redelivering a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Closing the app's task stops the service; onDestroy then tears down playback and the
        // notification.
        isServiceRunning = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.show("MUSIC_SERVICE onDestroy");
        // Playback is stopped and reset before the session is released, so the manager never
        // reports to a released session.
        if (mPlaybackManager != null) {
            mPlaybackManager.stop();
            mPlaybackManager.resetState();
        }
        if (mSession != null) {
            mSession.release();
            // Clearing the shared current station means a later createNotification has no station
            // until one is set again.
            AppApplication.getInstance().setCurrentModel(null);
        }

        try {
            // Removes the media notification and the receiver. unregisterNotificationBroadcast
            // does its own registration check, and any failure here is printed.
            mNotificationManager.cancelAll();
            unregisterNotificationBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ends any connected cast session and detaches the listener.
        releaseCastSession();

        isServiceRunning = false;
        stopSelf();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.show("MUSIC_SERVICE onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.show("MUSIC_SERVICE onBind");
        return super.onBind(intent);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // The validator is created lazily on the first connection and reused for later callers.
        if (packageValidator == null) {
            packageValidator = new PackageValidator(getApplicationContext());
        }
        Logger.show("MUSIC_SERVICE PACKAGES: " + clientPackageName);
        // Rejected callers get the empty root, for which onLoadChildren answers with null.
        if (!packageValidator.isCallerAllowed(MusicService.this, clientPackageName, clientUid)) {
            return new BrowserRoot("_EMPTY_ROOT_", null);
        } else {
            Logger.show("MUSIC_SERVICE onGetRoot ELSE: " + clientPackageName);
            AnalyticsHelper.getInstance().sendAndroidDeviceTypeEvent(clientPackageName);


            // Only car, MirrorLink and wear companion packages get the browsable root. For
            // example, an allowed car package gets "__ROOT__", while an allowed phone app that
            // matches none of the three still falls through to "_EMPTY_ROOT_".
            if (PackageValidator.isValidCarPackage(clientPackageName)) {
                Logger.show("MUSIC_SERVICE onGetRoot Auto");
                return new BrowserRoot("__ROOT__", null);

            } else if (PackageValidator.isValidMirrorLinkPackage(clientPackageName)) {
                Logger.show("MUSIC_SERVICE onGetRoot Mirrorlink");
                return new BrowserRoot("__ROOT__", null);

            } else if (PackageValidator.isValidWearCompanionPackage(clientPackageName)) {
                Logger.show("MUSIC_SERVICE onGetRoot Wear");
                return new BrowserRoot("__ROOT__", null);

            } else {
                Logger.show("MUSIC_SERVICE onGetRoot Other");
                return new BrowserRoot("_EMPTY_ROOT_", null);
            }
        }
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        try {
            Logger.show("onLoadChildren: " + parentId);
            // Parent ids are matched by prefix, so ids beginning with either root string take that
            // branch.
            if (parentId.startsWith("_EMPTY_ROOT_")) {
                Logger.show("onLoadChildren: IF");
                // A null result tells an empty-root client that there is nothing to browse.
                result.sendResult(null);
            } else if (parentId.startsWith("__ROOT__")) {
                Logger.show("onLoadChildren: ELSE IF");
                if (mediaLibraryHelper != null) {
                    // Refreshes the helper's data before the children are read.
                    mediaLibraryHelper.retrieveData();
                }
                List<MediaBrowserCompat.MediaItem> mediaItemList = mediaLibraryHelper.getChildren(parentId);
                // An empty list for a browsable id means the data must be fetched. detach() must
                // be called before onLoadChildren returns, so the result can be sent later from
                // the retrieveMedia callback.
                if (mediaItemList.size() == 0) {
                    if (mediaLibraryHelper.isBrowsable(parentId)) {
                        result.detach();
                        mediaLibraryHelper.retrieveMedia(parentId, new MediaLibraryHelper.MediaCallback() {
                            @Override
                            public void onComplete(List<MediaBrowserCompat.MediaItem> mediaItems) {
                                result.sendResult(mediaItems);
                            }
                        });
                    } else {
                        // A non-browsable id with no children is answered with the empty list.
                        result.sendResult(mediaItemList);
                    }


                } else {
                    result.sendResult(mediaItemList);
                }


            } else {
                Logger.show("onLoadChildren: ELSE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void releaseCastSession() {
        try {
            // The listener is removed first so that ending the session below does not trigger
            // onSessionEnded and a switch back to local playback.
            if (mCastSessionManager != null && mCastSessionManagerListener != null) {
                mCastSessionManager.removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
            }
            if (castContext != null && mCastSessionManager != null &&
                    mCastSessionManager.getCurrentSession() != null &&
                    mCastSessionManager.getCurrentSession().isConnected()) {
                // Passing true ends the session and also stops casting on the receiver device.
                mCastSessionManager.endCurrentSession(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPlaybackStart() {
        // Activating the session routes media buttons to it. Starting the service explicitly keeps
        // it alive after clients unbind, and on API 26+ this is followed by onStartCommand calling
        // startForeground.
        mSession.setActive(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(getApplicationContext(), MusicService.class));
        } else {
            startService(new Intent(getApplicationContext(), MusicService.class));
        }
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat newState, boolean isAudioFocusHeld, int amount) {

    }

    @Override
    public void onNotificationRequired(PlaybackStateCompat newState, boolean showNotification, boolean stopService, int expiryTimeValue) {
        try {
            // The state is pushed to session controllers and cached, because createNotification
            // reads playbackStateCompat to pick actions and text.
            mSession.setPlaybackState(newState);
            playbackStateCompat = newState;
            if (showNotification) {
                // Rebuilds the notification using the last cached metadata together with the new
                // state.
                mNotification = createNotification(mediaMetadataCompat);
                if (mNotification != null) {
                    mNotificationManager.notify(NOTIFICATION_REQUEST_CODE, mNotification);
                }
            } else {
                if (mNotificationManager != null) {
                    // Hiding the notification cancels it by the same id used for notify.
                    mNotificationManager.cancel(NOTIFICATION_REQUEST_CODE);
                }
            }
            if (stopService) {
                // The stopService flag stops the service independently of whether the notification
                // is shown.
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaybackStop() {
        mSession.setActive(false);
        // Passing false keeps the notification on screen but lets the user dismiss it and the
        // system stop the service.
        stopForeground(false);
    }

    @Override
    public void onMetadataUpdate(MediaMetadataCompat metadataCompat) {
        try {
            // The metadata is cached first so that later state-only rebuilds in
            // onNotificationRequired keep the subtitle and artwork.
            this.mediaMetadataCompat = metadataCompat;
            mNotification = createNotification(metadataCompat);
            if (mNotification != null) {
                mNotificationManager.notify(NOTIFICATION_REQUEST_CODE, mNotification);
                // startForeground is called again with the same id, so the service is re-promoted
                // after an earlier stopForeground.
                startForeground(NOTIFICATION_REQUEST_CODE, mNotification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeNotification() {

        String pkg = getPackageName();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // setPackage limits each broadcast to this app. FLAG_CANCEL_CURRENT replaces any existing
        // pending intent with the same action and request code, for example one left by an earlier
        // instance.
        mPendingIntentPlay = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_BROADCAST_REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPendingIntentStop = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_BROADCAST_REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPendingIntentDestroy = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_BROADCAST_REQUEST_CODE,
                new Intent(ACTION_DESTROY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPendingIntentShare = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_BROADCAST_REQUEST_CODE,
                new Intent(ACTION_SHARE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        // Tapping the notification body opens the player activity.
        mPendingIntentDefaultActivity = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_REQUEST_CODE,
                new Intent(getApplicationContext(), PlayerActivityDrawer.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Clears any notifications left over from a previous run of the service.
        mNotificationManager.cancelAll();
    }


    public Notification createNotification(MediaMetadataCompat metadata) {
        // Reads the station at every build; the station name and genre calls below need it to be
        // non-null.
        mCurrentStationModel = AppApplication.getInstance().getCurrentModel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a notification posted to a missing channel is not shown, so the channel
            // is ensured before the builder is used.
            createNotificationChannel();
        }
        mNotificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID);
        mNotificationBuilder.setContentTitle(mCurrentStationModel.getStationName());
        mNotificationBuilder.setSmallIcon(R.drawable.ic_app_icon_radio);
        mNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mNotificationBuilder.setContentIntent(mPendingIntentDefaultActivity);
        mNotificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        if (metadata != null) {
            Logger.show("Music ServiceupdateNotificationMetadata. mMetadata=" + metadata);
            // The display subtitle, when present and non-empty, becomes the content text;
            // otherwise the station genre is used. The state switch below can overwrite either.
            String desc = "";
            if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)) {
                desc = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            }
            if (!TextUtils.isEmpty(desc)) {
                mNotificationBuilder.setContentText(desc);
            } else {
                mNotificationBuilder.setContentText(mCurrentStationModel.getStationGenre());
            }

            Bitmap artIcon = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
            if (artIcon != null) {
                mNotificationBuilder.setLargeIcon(artIcon);
            } else {
                // Without artwork in the metadata, the default station drawable is decoded as the
                // large icon.
                mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_station_default));
            }
            // Action indices drive the compact view. In a normal state the order is play/stop at
            // 0, close at 1 and share at 2. In STATE_ERROR the play/stop action and share are
            // omitted, so close sits at index 0.
            if (playbackStateCompat.getState() != PlaybackStateCompat.STATE_ERROR) {
                mNotificationBuilder.addAction(getPlayStopAction(playbackStateCompat.getState()));
            }

            mNotificationBuilder.addAction(getAction(ACTION_DESTROY));

            // CONNECTING and BUFFERING show the connecting text; PAUSED, STOPPED and ERROR show
            // the stopped text; PLAYING keeps the subtitle or genre. Any other state, such as
            // STATE_NONE, adds no share action and keeps the earlier text.
            switch (playbackStateCompat.getState()) {
                case PlaybackStateCompat.STATE_CONNECTING:
                    mNotificationBuilder.setContentText(getString(R.string.notification_connecting));
                    mNotificationBuilder.addAction(getAction(ACTION_SHARE));
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    mNotificationBuilder.addAction(getAction(ACTION_SHARE));
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                    mNotificationBuilder.setContentText(getString(R.string.notification_connecting));
                    mNotificationBuilder.addAction(getAction(ACTION_SHARE));
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    mNotificationBuilder.addAction(getAction(ACTION_SHARE));
                    mNotificationBuilder.setContentText(getString(R.string.notification_stopped));
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    mNotificationBuilder.setContentText(getString(R.string.notification_stopped));
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    mNotificationBuilder.addAction(getAction(ACTION_SHARE));
                    mNotificationBuilder.setContentText(getString(R.string.notification_stopped));
                    break;
            }

            try {
                // The media style is skipped on Lollipop Huawei devices. Any exception while
                // styling is swallowed, so the notification is still built as a plain one with its
                // actions.
                if (!isBlockedHuaweiDevice()) {
                    MediaStyle notificationStyle = getNotificationStyle(playbackStateCompat.getState());
                    if (notificationStyle != null) {
                        mNotificationBuilder.setStyle(notificationStyle);
                    }
                }
            } catch (Exception ignored) {
            }

        } else {
            // Without metadata there are no actions or style, only the station name, genre and
            // default icon.
            mNotificationBuilder.setContentText(mCurrentStationModel.getStationGenre());
            mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_station_default));
        }
        // Registration runs on every build, but the receiver's own flag makes repeat calls no-ops.
        registerNotificationBroadcast();
        return mNotificationBuilder.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // NotificationChannel exists only on API 26+
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
        // The channel is created only once; later calls find it and return. IMPORTANCE_LOW posts
        // without sound.
        if (notificationChannel == null) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), importance);
            notificationChannel.setDescription(getString(R.string.notification_channel_description));
            notificationChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private NotificationCompat.Action getPlayStopAction(int state) {
        // Active or pending playback (playing, buffering or connecting) offers Stop; every other
        // state, such as paused or stopped, offers Play.
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
                return getAction(ACTION_STOP);
            default:
                return getAction(ACTION_PLAY);
        }
    }

    /**
     * Returns null for any name other than the four ACTION_* constants. Stop and destroy share the
     * same label text but use different icons and pending intents.
     */
    private NotificationCompat.Action getAction(String pendingIntentName) {
        NotificationCompat.Action action = null;
        switch (pendingIntentName) {
            case ACTION_SHARE:
                action = new NotificationCompat.Action.Builder(
                        R.drawable.ic_share_variant_white_24dp, getString(R.string.menu_share),
                        mPendingIntentShare).build();

                break;
            case ACTION_PLAY:
                action = new NotificationCompat.Action.Builder(
                        R.drawable.ic_play_white_36dp, getString(R.string.play_text),
                        mPendingIntentPlay).build();

                break;
            case ACTION_STOP:
                action = new NotificationCompat.Action.Builder(
                        R.drawable.ic_stop_white_36dp, getString(R.string.cast_stop),
                        mPendingIntentStop).build();

                break;

            case ACTION_DESTROY:
                action = new NotificationCompat.Action.Builder(
                        R.drawable.ic_close_white_36dp, getString(R.string.cast_stop),
                        mPendingIntentDestroy).build();

                break;
        }
        return action;
    }

    private boolean isBlockedHuaweiDevice() {
        // True only on API 21 or 22 when the make reported by AppApplication equals "huawei" after
        // lowercasing.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) && AppApplication.getMobileMake().toLowerCase().equals("huawei");
    }

    private MediaStyle getNotificationStyle(int state) {

        MediaStyle mediaStyle = null;
        // The branches differ only in whether the session token is attached; with it, the system
        // links the notification to the session's controls. The compact view indices follow the
        // action order in createNotification: (0, 1) shows play/stop and close, while in error (0)
        // shows close, the only primary action then present.
        if (mSession.getSessionToken() == null || isBlockedHuaweiDevice()) {
            if (state == PlaybackStateCompat.STATE_ERROR) {
                mediaStyle = new MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mPendingIntentDestroy);
            } else {
                mediaStyle = new MediaStyle()
                        .setShowActionsInCompactView(0, 1)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mPendingIntentDestroy);
            }
        } else {

            if (state == PlaybackStateCompat.STATE_ERROR) {
                mediaStyle = new MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setMediaSession(mSession.getSessionToken())
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mPendingIntentDestroy);
            } else {
                mediaStyle = new MediaStyle()
                        .setShowActionsInCompactView(0, 1)
                        .setMediaSession(mSession.getSessionToken())
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mPendingIntentDestroy);
            }
        }
        return mediaStyle;
    }

    private void registerNotificationBroadcast() {
        //Notification Broadcast
        try {
            // The receiver and filter are created once and reused, and the filter listens for all
            // four notification actions.
            if (mNotificationBroadcast == null) {
                mNotificationBroadcast = new NotificationBroadcast();
            }
            if (mNotificationBroadcastIntentFilter == null) {
                mNotificationBroadcastIntentFilter = new IntentFilter();
                mNotificationBroadcastIntentFilter.addAction(ACTION_PLAY);
                mNotificationBroadcastIntentFilter.addAction(ACTION_STOP);
                mNotificationBroadcastIntentFilter.addAction(ACTION_DESTROY);
                mNotificationBroadcastIntentFilter.addAction(ACTION_SHARE);


            }
            // The receiver's flag tracks registration, because unregisterReceiver throws for a
            // receiver that is not registered.
            if (!mNotificationBroadcast.isRegistered()) {
                Logger.show("NotificationHelp Notification registered");
                registerReceiver(mNotificationBroadcast, mNotificationBroadcastIntentFilter);
                mNotificationBroadcast.setRegistered(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void unregisterNotificationBroadcast() {
        // Unregister Notification Broadcast
        try {
            // Clearing the flag after unregistering lets a later notification build register the
            // receiver again.
            if (mNotificationBroadcast.isRegistered()) {
                Logger.show("NotificationHelp Notification unregistered");
                unregisterReceiver(mNotificationBroadcast);
                mNotificationBroadcast.setRegistered(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the notification button broadcasts and maps each action onto a PlaybackManager
     * request or a share.
     */
    private class NotificationBroadcast extends BroadcastReceiver {

        /**
         * Mirrors whether the receiver is currently registered with the context.
         */
        private boolean isRegister = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.show("NotificationHelp NotificationBroadcast");
            if (intent != null) {
                switch (intent.getAction()) {
                    case ACTION_PLAY:
                        // Play resumes through the same path as a session play command.
                        mPlaybackManager.handlePlayRequest();
                        break;
                    case ACTION_STOP:
                        // Stop and destroy call the same handler with their two boolean flags
                        // swapped.
                        mPlaybackManager.handleStopRequest(true, false);
                        break;
                    case ACTION_DESTROY:
                        mPlaybackManager.handleStopRequest(false, true);
                        break;
                    case ACTION_SHARE:
                        try {
                            // Shares the station captured at the last notification build; nothing
                            // happens if none was set.
                            if (mCurrentStationModel != null) {
                                AppApplication.getInstance().shareStation(mCurrentStationModel);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }

        public void setRegistered(boolean registered) {
            isRegister = registered;
        }

        public boolean isRegistered() {
            return isRegister;
        }
    }


    /**
     * Moves playback between the phone and a Cast device as session events arrive, keeping the
     * session extras and media router in step.
     */
    private class CastSessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            Logger.show("MUSIC onSessionEnded");
            // The device name is dropped from the extras and the router is unbound before
            // switching back to a fresh LocalPlayback.
            mSessionExtras.remove(EXTRA_CONNECTED_CAST);
            mSession.setExtras(mSessionExtras);
            LocalPlayback playback = new LocalPlayback(MusicService.this);
            mMediaRouter.setMediaSessionCompat(null);
            mPlaybackManager.switchToPlayback(playback, false);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            Logger.show("MUSIC onSessionResumed");
            // Publishes the device's friendly name in the session extras so that controllers can
            // show it. The router is then bound to the session before the manager switches to a
            // new CastPlayback.
            mSessionExtras.putString(EXTRA_CONNECTED_CAST, session.getCastDevice().getFriendlyName());
            mSession.setExtras(mSessionExtras);
            CastPlayback playback = new CastPlayback(MusicService.this);
            mMediaRouter.setMediaSessionCompat(mSession);
            mPlaybackManager.switchToPlayback(playback, true);
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            Logger.show("MUSIC onSessionStarted");
            // Handled identically to a resumed session, so a new or reconnected cast session ends
            // in the same state.
            mSessionExtras.putString(EXTRA_CONNECTED_CAST, session.getCastDevice().getFriendlyName());
            mSession.setExtras(mSessionExtras);
            CastPlayback playback = new CastPlayback(MusicService.this);
            mMediaRouter.setMediaSessionCompat(mSession);
            mPlaybackManager.switchToPlayback(playback, true);
        }

        @Override
        public void onSessionStarting(CastSession session) {
            // These transitional and failure events only log; playback stays on whichever
            // implementation is current.
            Logger.show("MUSIC onSessionStarting");
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Logger.show("MUSIC onSessionStartFailed");
        }

        @Override
        public void onSessionEnding(CastSession session) {
            Logger.show("MUSIC onSessionEnding");
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            Logger.show("MUSIC onSessionResuming");
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            Logger.show("MUSIC onSessionResumeFailed");
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Logger.show("MUSIC onSessionSuspended");
        }
    }
}
