/*
 * Builds and maintains the media notification for the music service, and turns taps on its buttons
 * into playback commands. The constructor resolves the service's session token into a controller
 * and prepares one pending intent per button. startNotification posts the first notification
 * through startForeground and then registers a controller callback and this receiver. After that,
 * playback-state and metadata changes rebuild the notification with createNotification and repost
 * it under the same id. Button broadcasts reach onReceive and go to the controller's transport
 * controls, and stopNotification undoes both registrations and the foreground state.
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
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.Logger;

public class MediaNotificationManager extends BroadcastReceiver {

    private static final String TAG = "MediaNotificationManager";

    /**
     * Used as the notification id for startForeground, notify and cancel, so every repost replaces
     * the same notification; it is also the request code of the activity pending intent.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 10110;
    /**
     * All four broadcast pending intents share this request code; their intents differ by action,
     * so the system still keeps four separate pending intents.
     */
    private static final int NOTIFICATION_BROADCAST_REQUEST_CODE = 11110;

    private static final String CHANNEL_ID = "com.welnera.radioworld.CHANNEL_ID";

    /**
     * These strings serve as the broadcast actions, the receiver's filter entries and the case
     * labels in getAction and onReceive, so all four uses must stay identical.
     */
    public static final String ACTION_PLAY = "com.welnera.radioworld.ACTION_PLAY";
    public static final String ACTION_STOP = "com.welnera.radioworld.ACTION_STOP";
    public static final String ACTION_DESTROY = "com.welnera.radioworld.ACTION_DESTROY";
    public static final String ACTION_SHARE = "com.welnera.radioworld.ACTION_SHARE";

    public NotificationManager mNotificationManager;

    private PendingIntent mPendingIntentPlay;
    private PendingIntent mPendingIntentStop;
    private PendingIntent mPendingIntentDestroy;
    private PendingIntent mPendingIntentShare;
    private PendingIntent mPendingIntentDefaultActivity;

    /**
     * Supplies the context, the session token and foreground control; every system call here goes
     * through it.
     */
    private final MusicService mService;

    /**
     * Stays null until updateSessionToken sees a non-null token; it is replaced whenever a new
     * controller is built, and onReceive sends its commands through it.
     */
    private MediaControllerCompat.TransportControls mTransportControls;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;

    /**
     * Replaced by a new builder on every createNotification call, so actions added in earlier
     * builds never pile up.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Guards startNotification and stopNotification against repeated calls; updateSessionToken
     * also reads it to decide whether to attach the callback, and setNotificationPlaybackState
     * reads it to decide whether to leave the foreground.
     */
    private boolean mStarted = false;

    /**
     * Refreshed on each createNotification call; onReceive shares whatever station the last build
     * saw.
     */
    private StationModel mCurrentStationModel;

    public MediaNotificationManager(MusicService service) throws RemoteException {
        mService = service;
        // Runs first so that mController exists before startNotification reads metadata from it; a
        // RemoteException here escapes the constructor.
        updateSessionToken();

        final String pkg = mService.getPackageName();
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        // setPackage limits delivery to this app, and FLAG_CANCEL_CURRENT replaces any pending
        // intent left over from an earlier instance.
        mPendingIntentPlay =
                PendingIntent.getBroadcast(mService, NOTIFICATION_BROADCAST_REQUEST_CODE,
                        new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        mPendingIntentStop =
                PendingIntent.getBroadcast(mService, NOTIFICATION_BROADCAST_REQUEST_CODE,
                        new Intent(ACTION_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        mPendingIntentDestroy =
                PendingIntent.getBroadcast(mService, NOTIFICATION_BROADCAST_REQUEST_CODE,
                        new Intent(ACTION_DESTROY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        mPendingIntentShare =
                PendingIntent.getBroadcast(mService, NOTIFICATION_BROADCAST_REQUEST_CODE,
                        new Intent(ACTION_SHARE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Tapping the notification body opens the player screen; FLAG_UPDATE_CURRENT reuses an
        // existing pending intent and only refreshes its extras.
        mPendingIntentDefaultActivity =
                PendingIntent.getActivity(mService, NOTIFICATION_REQUEST_CODE,
                        new Intent(mService, PlayerActivityDrawer.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel all notifications
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(int reason) {
        if (!mStarted) {
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();

            // While mStarted is still false, this first build ends in setNotificationPlaybackState
            // calling stopForeground(true), and only then does startForeground below post the
            // notification.
            Notification notification = createNotification(reason);
            if (notification != null) {
                // The callback and the receiver are registered only after a notification has been
                // built, so an early return leaves nothing registered.
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_DESTROY);
                filter.addAction(ACTION_SHARE);

                mService.registerReceiver(this, filter);

                // Posts under the same id that the callbacks later pass to notify(), so each
                // update replaces this notification.
                mService.startForeground(NOTIFICATION_REQUEST_CODE, notification);
                mStarted = true;
            }
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        if (mStarted) {
            // Cleared before anything else, so a second call returns at once and a later
            // startNotification can register again.
            mStarted = false;
            mController.unregisterCallback(mCb);
            try {
                mNotificationManager.cancel(NOTIFICATION_REQUEST_CODE);
                // If the receiver is not registered, the exception skips the rest of the try
                // block, but stopForeground still runs.
                mService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            mService.stopForeground(true);
        }
    }

    /**
     * Only removes the visible notification; mStarted, the callback and the receiver stay as they
     * are, so the next state or metadata change posts it again.
     */
    public void onCancelNotification() {
        try {
            Logger.show("NotificationHelp onCancelNotification");
            mNotificationManager.cancel(NOTIFICATION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            mPlaybackState = state;
            Logger.show(TAG + "Received new playback state" + state);
            // STOPPED and NONE tear everything down; every other state rebuilds the notification
            // in place.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                stopNotification();
            } else {
                // Reason 1232 makes the paused, stopped and error texts read "not available"
                // instead of "stopped".
                Notification notification = createNotification(1232);
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_REQUEST_CODE, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Logger.show(TAG + "Received new metadata " + metadata);
            Log.e("NOTIFICATION ", "onMetadataChanged ----------: " + metadata);
            Notification notification = createNotification(1232);
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_REQUEST_CODE, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            Logger.show(TAG + "Session was destroyed, resetting to the new session token");
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                Logger.show(TAG + e + "could not connect media controller");
            }
        }
    };

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mService.getSessionToken();
        // True only when the token changes: from null to non-null, from non-null to a different
        // token, or from non-null to null. In the last case the old callback is detached, but
        // mController keeps pointing at the old controller.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // When not started, the callback is left off, because startNotification registers
                // it itself and a second registration would duplicate it.
                if (mStarted) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    public Notification createNotification(int reason) {
        // Any exception is printed and the values from the previous build are kept.
        try {
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();
            mCurrentStationModel = AppApplication.getInstance().getCurrentModel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Notification channels are only supported on Android O+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        mNotificationBuilder = new NotificationCompat.Builder(mService, CHANNEL_ID);
        // The title is always the station name, whatever the metadata holds.
        mNotificationBuilder.setContentTitle(mCurrentStationModel.getStationName());
        mNotificationBuilder.setSmallIcon(R.drawable.ic_app_icon_radio);

        mNotificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);

        mNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mNotificationBuilder.setContentIntent(mPendingIntentDefaultActivity);
        mNotificationBuilder.setColor(ContextCompat.getColor(mService, R.color.colorPrimaryDark));
        // The controller and the style follow the service's current token.
        try {
            // Refreshes the token after the reads above, so the style built later attaches the
            // service's current session.
            updateSessionToken();
        } catch (RemoteException e) {
            Logger.show(TAG + e + "could not connect media controller");
        }

        if (mMetadata != null) {
            // Update notification based on metadata and playback state
            Logger.show(TAG + "updateNotificationMetadata. mMetadata=" + mMetadata);

            String description = "";
            // The subtitle is used when it is present and non-empty; otherwise the genre is shown.
            // The state switch below can still overwrite this text.
            if (mMetadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)) {
                description = mMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            }

            if (!TextUtils.isEmpty(description)) {
                mNotificationBuilder.setContentText(description);
            } else {
                mNotificationBuilder.setContentText(mCurrentStationModel.getStationGenre());
            }

            Bitmap bitmap = mMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
            if (bitmap != null) {
                mNotificationBuilder.setLargeIcon(bitmap);
            } else {
                mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(mService.getResources(), R.drawable.ic_station_default));
            }

            // Only add the play/stop button if not in an error state.
            if (mPlaybackState.getState() != PlaybackStateCompat.STATE_ERROR) {
                // The order in which actions are added fixes their indices in the compact view. In
                // a non-error state, play or stop is 0, close is 1 and share is 2. In the error
                // state this button is skipped, so close becomes 0.
                mNotificationBuilder.addAction(getPlayStopAction(mPlaybackState.getState()));
            }

            // Always add the cancel button
            mNotificationBuilder.addAction(getAction(ACTION_DESTROY));

            // Add share button and status text depending on the playback state
            switch (mPlaybackState.getState()) {
                // Playing keeps the subtitle or genre text and adds share.
                case PlaybackStateCompat.STATE_PLAYING: {
                    mNotificationBuilder.addAction(getAction(ACTION_SHARE));
                    break;
                }
                // Buffering and connecting both show the connecting text and keep the share
                // button.
                case PlaybackStateCompat.STATE_BUFFERING: {
                    mNotificationBuilder.setContentText(mService.getString(R.string.notification_connecting));
                    mNotificationBuilder.addAction(getAction(ACTION_SHARE));
                    break;
                }
                case PlaybackStateCompat.STATE_CONNECTING: {
                    mNotificationBuilder.setContentText(mService.getString(R.string.notification_connecting));
                    mNotificationBuilder.addAction(getAction(ACTION_SHARE));
                    break;
                }
                // For STOPPED and PAUSED the text depends on the caller's reason; for example,
                // reason 1232 from the callbacks shows "not available".
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED: {
                    mNotificationBuilder.addAction(getAction(ACTION_SHARE));

                    if (reason == 1232) {
                        mNotificationBuilder.setContentText(mService.getString(R.string.notification_not_available));
                    } else {
                        mNotificationBuilder.setContentText(mService.getString(R.string.notification_stopped));
                    }
                    break;
                }
                // Error adds no share button, so the notification has only the close action at
                // index 0. States not listed here add no share button and keep the earlier text.
                case PlaybackStateCompat.STATE_ERROR: {
                    if (reason == 1232) {
                        mNotificationBuilder.setContentText(mService.getString(R.string.notification_not_available));
                    } else {
                        mNotificationBuilder.setContentText(mService.getString(R.string.notification_stopped));
                    }
                    break;
                }
            }

            MediaStyle style; // Avoid media style on Huawei devices with Android API 21 and 22
            try {
                // An exception while building the style also leaves the notification without a
                // media style.
                if (isBlockedHuaweiDevice()) {
                    style = null;
                } else {
                    style = getNotificationStyle(mPlaybackState.getState());
                }
            } catch (Exception e) {
                style = null;
            }
            if (style != null) {
                mNotificationBuilder.setStyle(style);
            }

            // Reached only when metadata exists, so the ongoing flag and the foreground check
            // apply only to builds that have metadata.
            setNotificationPlaybackState(mNotificationBuilder);
        } else {
            // Without metadata the notification gets no buttons and no style: only the genre and
            // the default icon.
            mNotificationBuilder.setContentText(mCurrentStationModel.getStationGenre());
            mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(mService.getResources(), R.drawable.ic_station_default));
        }

        return mNotificationBuilder.build();
    }

    private NotificationCompat.Action getPlayStopAction(int playbackState) {
        // Playing, buffering and connecting count as active, so they show stop; any other state
        // shows play.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING ||
                playbackState == PlaybackStateCompat.STATE_BUFFERING || playbackState == PlaybackStateCompat.STATE_CONNECTING) {
            return getAction(ACTION_STOP);
        } else {
            return getAction(ACTION_PLAY);
        }
    }

    /**
     * Returns null for any string other than the four action constants. Stop and close use the
     * same label but differ in icon and pending intent.
     */
    private NotificationCompat.Action getAction(String action) {
        NotificationCompat.Action result = null;
        switch (action) {
            case ACTION_PLAY:
                result = new NotificationCompat.Action.Builder(
                        R.drawable.ic_play_white_36dp, mService.getString(R.string.play_text),
                        mPendingIntentPlay).build();
                break;
            case ACTION_STOP:
                result = new NotificationCompat.Action.Builder(
                        R.drawable.ic_stop_white_36dp, mService.getString(R.string.cast_stop),
                        mPendingIntentStop).build();
                break;
            case ACTION_DESTROY:
                result = new NotificationCompat.Action.Builder(
                        R.drawable.ic_close_white_36dp, mService.getString(R.string.cast_stop),
                        mPendingIntentDestroy).build();
                break;
            case ACTION_SHARE:
                result = new NotificationCompat.Action.Builder(
                        R.drawable.ic_share_variant_white_24dp, mService.getString(R.string.menu_share),
                        mPendingIntentShare).build();
                break;
        }
        return result;
    }

    private boolean isBlockedHuaweiDevice() {
        // Matches API 21 or 22 together with a make equal to "huawei", in any letter case.
        return (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22)
                && (AppApplication.getMobileMake().toLowerCase().equals("huawei"));
    }

    private MediaStyle getNotificationStyle(int playbackState) throws Exception {
        MediaStyle style;
        // createNotification never calls this on a blocked device, so from there the second branch
        // runs only when mSessionToken is null.
        if (mSessionToken != null && !isBlockedHuaweiDevice()) { // Version 21 and 22 of Android bug on Huawei devices
            if (playbackState == PlaybackStateCompat.STATE_ERROR) {
                style = new MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mPendingIntentDestroy);
            } else {
                style = new MediaStyle()
                        // Show play/stop and close buttons in compact view
                        .setShowActionsInCompactView(0, 1)
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mPendingIntentDestroy);
            }
        } else {
            if (playbackState == PlaybackStateCompat.STATE_ERROR) {
                style = new MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mPendingIntentDestroy);
            } else {
                style = new MediaStyle()
                        .setShowActionsInCompactView(0, 1)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mPendingIntentDestroy);
            }
        }

        return style;
    }

    // Makes the notification ongoing while playing; leaves the foreground state if not started.
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {

        // During the first build from startNotification, mStarted is false, so this drops the
        // foreground state and returns without setting the ongoing flag.
        if (mPlaybackState == null || !mStarted) {
            mService.stopForeground(true);
            return;
        }
        // Only a playing notification is ongoing; in any other state the user can swipe it away.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /*
       Creates Notification Channel. This is required in Android O+ to display notifications.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // The channel is created once; later calls find it and do nothing. Low importance keeps it
        // silent, and disabling the badge matches BADGE_ICON_NONE.
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID,
                            mService.getString(R.string.notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription(mService.getString(R.string.notification_channel_description));
            notificationChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    // Handles the notification action broadcasts
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.show(TAG + " Received intent with action " + action);
        // Only the four actions from the filter registered in startNotification reach this switch;
        // anything else just falls to the log line.
        switch (action) {
            case ACTION_PLAY:
                mTransportControls.play();
                break;
            case ACTION_STOP:
                // The stop button pauses the stream instead of stopping it.
                mTransportControls.pause();
                break;
            case ACTION_DESTROY:
                // The close button stops the session; a resulting STOPPED state makes the callback
                // call stopNotification.
                mTransportControls.stop();
                break;
            case ACTION_SHARE:
                try {
                    // Shares the station captured by the most recent createNotification call, not
                    // one looked up at the time of the tap.
                    if (mCurrentStationModel != null) {
                        AppApplication.getInstance().shareStation(mCurrentStationModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                Logger.show(TAG + "Unknown intent ignored. Action=" + action);
        }
    }
}
