/*
 * Plays a station on a connected Cast receiver and reports progress to a PlaybackListener
 * callback. play() filters by stream type, reports state 8, and hands the station to
 * StreamProcessForChromecast. On completion the prepared station is loaded into the session's
 * RemoteMediaClient on the main thread with autoplay; on cancel the receiver is stopped and 7 is
 * reported. A CastMediaClientListener turns receiver status changes into states 3 or 2 and a
 * completion call. currentState, showNotification and shouldKill are shared by all these paths and
 * sent with every state change, and nothing is reported until setCallback has been called.
 */
package com.welnera.radioworld.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.asynctask.StreamProcessForChromecast;
import com.welnera.radioworld.interfaces.PlaybackListener;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.Logger;

import java.util.concurrent.TimeUnit;

public class CastPlayback implements PlaybackListener {

    private MusicService musicService;
    private RemoteMediaClient remoteMediaClient;
    private RemoteMediaClient.Listener mRemoteMediaClientListener;
    private Callback mCallback;
    private Context mContext;
    /**
     * Sent to the callback with every state change; play() sets it to true, stop() overwrites it,
     * and isNotificationAlive() returns it.
     */
    private boolean showNotification = false;
    private boolean shouldKill = false;
    /**
     * Last state sent to the callback, starting at 0; only updatePlayerState changes it, so it
     * stays 0 while no callback is set.
     */
    private int currentState = 0;
    private CastSession castSession;
    /**
     * Station being cast, stored as a clone in play(); metadata updates read it.
     */
    private StationModel model;

    /**
     * Reads the session that is current at construction and that session's client, so a session
     * must exist by then. castSession is kept for the object's lifetime, and the listener created
     * here is attached only by start().
     */
    public CastPlayback(MusicService musicService) {
        this.musicService = musicService;
        this.mContext = this.musicService.getApplicationContext();
        this.castSession = CastContext.getSharedInstance(mContext).getSessionManager()
                .getCurrentCastSession();
        this.remoteMediaClient = castSession.getRemoteMediaClient();
        this.mRemoteMediaClientListener = new CastMediaClientListener();
    }

    /**
     * Sends the current station's id, name and genre; it does nothing until both a callback and a
     * station exist.
     */
    private void updatePlayerMetadata() {
        if (mCallback != null && model != null) {
            Logger.show("CASTED updatePlayerMetadata(): " + currentState);
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, model.getStationId())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, model.getStationName())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, model.getStationGenre())
                    .build();
            mCallback.onMetadataUpdate(metadata);
        }
    }

    /**
     * Stores a state and forwards it with the current notification flags; the last argument is
     * always -1.
     */
    private void updatePlayerState(int state) {
        if (mCallback != null) {
            // A repeated 3 is dropped so that status updates arriving during steady playback do
            // not resend the same state; other repeats, such as 2 after 2, still go through.
            if (currentState == 3 && state == 3) {
                return;
            }
            currentState = state;
            Logger.show("CASTED updatePlayerState(STATE): "
                    + state + " showNotification: " + showNotification + " shouldKill: " + shouldKill);
            mCallback.onPlaybackStatusChanged(state, showNotification, shouldKill, -1);
            // State 2 detaches the listener, so later receiver updates no longer reach
            // updatePlaybackState; every other state also refreshes the metadata.
            if (state != 2) {
                updatePlayerMetadata();
            } else {
                // Remove unnecessary listener
                remoteMediaClient.removeListener(mRemoteMediaClientListener);
            }
        }
    }

    @Override
    public void start() {
        // Attaches the listener created in the constructor; playFromRMC later swaps in a new one
        // when media loads.
        this.remoteMediaClient.addListener(this.mRemoteMediaClientListener);
    }

    @Override
    public void stop(boolean showNotification, boolean shouldKill) {
        // The flags are stored first so that the state sent afterwards carries them, whether it is
        // sent here or from the stop result.
        this.showNotification = showNotification;
        this.shouldKill = shouldKill;
        Logger.show("CASTED stop(): showNotification: " + showNotification + " shouldKill: " + shouldKill);
        // When the state is already 2 and a kill is requested, the receiver is not stopped again;
        // 2 is resent only to pass the new flags on. Otherwise the receiver is stopped, and 2 is
        // reported only if that stop succeeds.
        if (currentState == 2 && shouldKill) {
            updatePlayerState(2);
        } else {
            stopRMC();
        }
    }

    @Override
    public boolean isPlaying() {
        // States 8 (set while the stream is being prepared), 6 and 3 (receiver playing) count as
        // playing; 0, 2 and 7 do not.
        return (currentState == 8 || currentState == 6 || currentState == 3);
    }

    @Override
    public boolean isNotificationAlive() {
        return showNotification;
    }

    @Override
    public void pause(boolean shouldKill) {

    }

    @Override
    public void play(StationModel model) {
        try {
            // A missing or empty stream type is not filtered and goes on to casting. A set type
            // must be MP3 or AAC in any letter case: "aac" passes, while "HLS" gets a short toast
            // and no state change.
            if (!TextUtils.isEmpty(model.getStreamType())) {
                if (model.getStreamType().toUpperCase().equals("MP3") || model.getStreamType().toUpperCase().equals("AAC")) {
                    Logger.show("CASTED CastPlayback PlayType: " + model.getStreamType());
                } else {
                    Logger.show(model.getStreamType());
                    AppApplication.getInstance().setCurrentModel(this.model);
                    Toast.makeText(mContext, mContext.getString(R.string.chromecast_station_not_supported_txt, model.getStationName()), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Each new play resets the flags so the notification shows and the service is not
            // marked to be killed.
            showNotification = true;
            shouldKill = false;
            this.model = model.clone();
            processStreamForRMC();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setState(int state) {

    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isPlayAttempting() {
        return false;
    }


    @Override
    public void setCurrentMediaId(String mediaId) {

    }

    @Override
    public String getCurrentMediaId() {
        return null;
    }

    @Override
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Stops the receiver from the main thread and reports 2 only if the stop result succeeds
     * within the 5-second wait. A failed or timed-out stop reports nothing and leaves currentState
     * unchanged.
     */
    private void stopRMC() {
        try {
            if (remoteMediaClient != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.show("CASTED remoteMediaClient Not Null STOP");
                        try {
                            remoteMediaClient.stop().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                                @Override
                                public void onResult(@NonNull RemoteMediaClient.MediaChannelResult result) {
                                    try {
                                        Logger.show("CASTED Stop: " + result.getStatus().isSuccess() + " " + result.getStatus().getStatusCode());
                                        if (result.getStatus().isSuccess()) {
                                            updatePlayerState(2);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 5, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // With no client, nothing is reported here, unlike stopFailedRMC.
                Logger.show("CASTED remoteMediaClient Null STOP");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same stop sequence as stopRMC, but it reports 7 and is used when stream preparation is
     * cancelled; with no client, 7 is reported at once.
     */
    private void stopFailedRMC() {
        try {
            if (remoteMediaClient != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.show("CASTED remoteMediaClient Not Null STOP");

                        remoteMediaClient.stop().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                            @Override
                            public void onResult(@NonNull RemoteMediaClient.MediaChannelResult result) {
                                try {
                                    Logger.show("CASTED Stop: " + result.getStatus().isSuccess() + " " + result.getStatus().getStatusCode());
                                    if (result.getStatus().isSuccess()) {
                                        updatePlayerState(7);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 5, TimeUnit.SECONDS);
                    }
                });
            } else {
                updatePlayerState(7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processStreamForRMC() throws Exception {
        try {
            Logger.show("CASTED processStreamForRMC()");
            // State 8 is reported before preparation starts, so isPlaying() is already true while
            // it runs; with no station, only this state is sent.
            updatePlayerState(8);
            if (model != null) {
                // The preparer's callbacks decide the next step: onComplete loads the prepared
                // station, while onCancel stops the receiver and ends in state 7.
                new StreamProcessForChromecast(model, new StreamProcessForChromecast.Callback() {
                    @Override
                    public void onComplete(StationModel model) {
                        try {
                            Logger.show("CASTED processStreamForRMC() onComplete");
                            playFromRMC(model);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                        try {
                            Logger.show("CASTED processStreamForRMC() onCancel");
                            stopFailedRMC();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playFromRMC(final StationModel model) throws Exception {
        Logger.show("CASTED playFromRMC()");
        // Loading runs on the main looper, like the stop calls, whichever thread the preparer
        // calls back on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.show("CASTED playFromRMC() load");
                // The client is read again from the session and a fresh listener is attached,
                // after the previous listener is detached if it is still attached.
                if (remoteMediaClient != null) {
                    remoteMediaClient.removeListener(mRemoteMediaClientListener);
                }
                // The client is read again from the stored session; if it is null, nothing loads
                // and the state stays at 8.
                remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    mRemoteMediaClientListener = new CastMediaClientListener();
                    remoteMediaClient.addListener(mRemoteMediaClientListener);
                    // With autoplay, the receiver starts as soon as the media loads, and its
                    // PLAYING status reaches updatePlaybackState through the new listener, which
                    // reports 3.
                    remoteMediaClient.load(buildMediaInfo(model), new MediaLoadOptions.Builder()
                            .setAutoplay(true).build()
                    );
                }
            }
        });
    }

    /**
     * Describes the station as a buffered music track, with its name as title, its genre as
     * artist, and its mime type as content type.
     */
    private MediaInfo buildMediaInfo(StationModel model) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, model.getStationName());
        metadata.putString(MediaMetadata.KEY_ARTIST, model.getStationGenre());
        // An empty image URL falls back to a fixed logo image.
        if (TextUtils.isEmpty(model.getImageUrl())) {
            metadata.addImage(new WebImage(Uri.parse("http://media-host.example/images/promo-banners/cast-logo.png")));
        } else {
            metadata.addImage(new WebImage(Uri.parse(model.getImageUrl())));
        }
        // For links flagged by isShotcastLink, "/;" is appended, so a link L is sent as L + "/;";
        // other links are sent unchanged.
        if (model.isShotcastLink()) {
            return new MediaInfo.Builder(model.getStreamLink() + "/;")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(model.getMimeType())
                    .setMetadata(metadata)
                    .build();
        } else {
            return new MediaInfo.Builder(model.getStreamLink())
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(model.getMimeType())
                    .setMetadata(metadata)
                    .build();
        }
    }

    /**
     * Only status changes lead to action; metadata changes are just logged, and the other events
     * are ignored.
     */
    private class CastMediaClientListener implements RemoteMediaClient.Listener {

        @Override
        public void onStatusUpdated() {
            Logger.show("CASTED Cast: onStatusUpdated");
            updatePlaybackState();
        }

        @Override
        public void onMetadataUpdated() {
            Logger.show("CASTED Cast: onMetadataUpdated");
        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    }

    /**
     * Maps the receiver's player state: PLAYING gives 3, PAUSED gives 2 (which also detaches the
     * listener), and IDLE with reason FINISHED calls onCompletion. Other idle reasons and states
     * such as buffering change nothing.
     */
    private void updatePlaybackState() {
        int state = remoteMediaClient.getPlayerState();
        int idleReason = remoteMediaClient.getIdleReason();
        Logger.show("CASTED updatePlaybackState() STATE: " + state + " IDLE REASON: " + idleReason);
        switch (state) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                updatePlayerState(3);
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                Logger.show("isPlaying(): " + remoteMediaClient.isPlaying() + " isPaused(): " + remoteMediaClient.isPaused());
                updatePlayerState(2);
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                if (idleReason == MediaStatus.IDLE_REASON_FINISHED && mCallback != null) {
                    mCallback.onCompletion();
                }
                break;
            default:
                break;
        }
    }
}
