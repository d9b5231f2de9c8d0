/*
 * Connects a media session, a swappable playback engine and a service callback for a radio-station
 * player. Transport commands from the session, the notification and voice search all resolve a
 * station into the app-wide current model and then call handlePlayRequest or handleStopRequest,
 * which forward to the current PlaybackListener. The playback reports status and metadata back
 * through the Callback methods. Those reports are turned into PlaybackStateCompat and
 * MediaMetadataCompat objects and published to the session, and each one is also passed to the
 * service callback so it can update the notification. The session, the playback and the current
 * model in AppApplication are shared by all of these paths.
 */
package com.welnera.radioworld.service;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.asynctask.GetSearchTermAutoTask;
import com.welnera.radioworld.asynctask.GetStationStream;
import com.welnera.radioworld.asynctask.PostSessionDetailTask;
import com.welnera.radioworld.asynctask.SubscribeUsCheckTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.ImageCallback;
import com.welnera.radioworld.interfaces.NotificationCallback;
import com.welnera.radioworld.interfaces.PlaybackListener;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.util.List;

/**
 * Manage the interaction among the playback controls,
 * the MediaSession and the playback.
 */
public class PlaybackManager implements PlaybackListener.Callback {
    /**
     * Error codes passed through onPlaybackStatusChanged: -1 means no error, and the other two
     * select the user-facing message set on the published state.
     */
    public static final int PLAYBACK_ERROR_NONE = -1;
    public static final int PLAYBACK_ERROR_INTERNET_NOT_WORKING = 1231;
    public static final int PLAYBACK_ERROR_STATION_NOT_WORKING = 1232;
    /**
     * Supplies the network check, string resources and the application context used to open the
     * station database.
     */
    private MusicService musicService;

    /**
     * Receive callbacks from the PlaybackManager.
     */
    public interface PlaybackServiceCallback {
        /**
         * Called just before a play request is forwarded to the playback, and only when that
         * request passes its checks.
         */
        void onPlaybackStart();

        void onPlaybackStop();

        /**
         * Use this to send update to UI.
         *
         * @param state
         */
        void onPlaybackStateUpdated(PlaybackStateCompat state, boolean noty, int error);

        /**
         * Use this to create and show notification.
         */
        void onNotificationRequired(PlaybackStateCompat state, boolean noty, boolean destroy, int error);

        /**
         * Receives every metadata object this class publishes to the session, including text-only
         * versions published before artwork arrives.
         */
        void onMetadataUpdate(MediaMetadataCompat metadata);
    }

    /**
     * Current playback engine; switchToPlayback replaces it, and this class is always registered
     * as its callback.
     */
    private PlaybackListener mPlayback;
    /**
     * Must be set through setPlaybackCallback before any play, stop or status change, because
     * those paths call it without a null check.
     */
    private PlaybackServiceCallback mServiceCallback;
    private MediaSessionCallback mMediaSessionCallback;
    private MediaSessionCompat mSession;

    /**
     * Maps notification buttons onto the manager: play starts the current station, stop passes
     * isPlay=true so the notification is kept, and destroy passes destroy=true so it is torn down.
     */
    class NotificationCallbackHandler implements NotificationCallback {

        public NotificationCallbackHandler() {
        }

        @Override
        public void onNotificationPlay() {
            handlePlayRequest();
        }

        @Override
        public void onNotificationStop() {
            handleStopRequest(true, false);
        }

        @Override
        public void onNotificationDestroy() {
            handleStopRequest(false, true);
        }

        @Override
        public void onNotificationShare() {
        }
    }

    public void setPlaybackCallback(PlaybackServiceCallback mServiceCallback) {
        this.mServiceCallback = mServiceCallback;
    }

    /**
     * Handle a request to play music
     */

    public void handlePlayRequest() {
        Log.e("PlaybackManager", "handlePlayRequest");
        // The station to play always comes from the app-wide current model, so callers set that
        // model first and then call this method.
        StationModel model = AppApplication.getInstance().getCurrentModel();
        // Without a model, a stream link or a playback, the request is silently dropped and no
        // state is published.
        if (model != null
                && !TextUtils.isEmpty(model.getStreamLink())
                && mPlayback != null) {
            mServiceCallback.onPlaybackStart();
            mPlayback.play(model);
        }
    }

    /**
     * Handle a request to stop music
     */

    public void handleStopRequest(boolean isPlay, boolean destroy) {
        // isPlay and destroy are passed through to PlaybackListener.stop; a pause uses (true,
        // false) and a full stop uses (false, true).
        Log.e("PlaybackManager", "handleStopRequest---: " + isPlay + " ---: " + destroy);
        if (mPlayback != null) {
            // The service hears about the stop before the playback reacts, so it learns of it even
            // if the playback reports no status afterwards.
            mServiceCallback.onPlaybackStop();
            mPlayback.stop(isPlay, destroy);
        }
    }

    public PlaybackManager(MusicService service, MediaSessionCompat
            mSession, PlaybackListener playback) {
        this.musicService = service;
        this.mSession = mSession;
        // Starts the session with no metadata, so the car-mode check in loadDefaultStation sees an
        // empty session.
        this.mSession.setMetadata(null);
        mMediaSessionCallback = new MediaSessionCallback();
        this.mPlayback = playback;
        // Routes the playback's status and metadata reports back into onPlaybackStatusChanged and
        // onMetadataUpdate.
        this.mPlayback.setCallback(this);

        // In car UI mode the last station is shown in the session right away, so a play command
        // has something to resume.
        if (AppApplication.isCarUiMode(service.getApplicationContext())) {
            loadDefaultStation();
        }
    }

    /**
     * Handles transport controls that arrive through the MediaSession and routes them into the
     * same play and stop handlers the notification uses.
     */
    class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            super.onPlay();
            Log.e("PlaybackManager", "MediaSessionCallback--: onPlay");
            Logger.show("@Override onPlay()");
            handlePlayRequest();
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.e("PlaybackManager", "MediaSessionCallback--: onPause");
            Logger.show("@Override onPause()");
            // A pause is handled as a stop that keeps the notification (isPlay=true), rather than
            // as a paused stream.
            handleStopRequest(true, false);
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.e("PlaybackManager", "MediaSessionCallback--: onStop");
            Logger.show("@Override onStop()");
            // If local playback is already idle but its notification is still shown, the stop is
            // only reported. PAUSED with destroy=true becomes STOPPED in onPlaybackStatusChanged,
            // which deactivates the session and resets it to STATE_NONE without calling stop on
            // the playback again.
            if (getPlayback() != null
                    && (getPlayback() instanceof LocalPlayback)
                    && !getPlayback().isPlaying()
                    && !getPlayback().isPlayAttempting()
                    && getPlayback().isNotificationAlive()) {
                onPlaybackStatusChanged(PlaybackStateCompat.STATE_PAUSED, false, true, PLAYBACK_ERROR_NONE);
                Logger.show("@Override onStop() return;");
                return;

            }
            // In every other case a full stop is requested with destroy=true.
            handleStopRequest(false, true);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.e("PlaybackManager", "MediaSessionCallback--: onPlayFromMediaId");
            super.onPlayFromMediaId(mediaId, extras);
            Logger.show("@Override onPlayFromMediaId(String mediaId, Bundle extras)");
            Logger.show("MED: " + mediaId);

            // The media id has to be resolved into a StationModel over the network; on success
            // that model becomes the current model and is played.
            if (NetworkAPIHandler.isNetworkAvailable(musicService)) {
                Logger.show("onPlaybackStatusChanged isNetworkAvailable");
                new GetStationStream(mediaId, new GetStationStream.OnStationStreamListener() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStreamResponse(StationModel stationModel, String s) {
                        AppApplication.getInstance().setCurrentModel(stationModel);
                        handlePlayRequest();
                    }
                });
            } else {
                Logger.show("onPlaybackStatusChanged STATE_ERROR");
                // Without a network connection, STATE_ERROR with the internet code is published,
                // which attaches the connectivity message to the session state.
                onPlaybackStatusChanged(PlaybackStateCompat.STATE_ERROR, false, false, PLAYBACK_ERROR_INTERNET_NOT_WORKING);
            }
        }


        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            Log.e("PlaybackManager", "MediaSessionCallback--: onPlayFromSearch");
            Logger.show("onPlayFromSearch Query: " + query + " Bundle: " + extras.toString());

            // An empty query replays whatever station the session metadata already names, by
            // passing its media id to onPlayFromMediaId. This happens only when nothing is playing
            // or attempting to play.
            if (TextUtils.isEmpty(query)) {
                try {
                    if (mPlayback == null)
                        return;
                    if (!mPlayback.isPlaying() && !mPlayback.isPlayAttempting()) {

                        if (mSession != null) {
                            MediaMetadataCompat metadata = mSession.getController().getMetadata();
                            if (metadata != null) {
                                onPlayFromMediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // The query is copied into a final local so the anonymous callback below can
                // report it in failure analytics.
                final String finalQuery = query;
                new GetSearchTermAutoTask(query, new GetSearchTermAutoTask.CallBack() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(List<StationModel> stationList) {
                        // The first search result becomes the current model and is played; an
                        // empty result list does nothing and sends no analytics.
                        if (stationList.size() > 0) {
                            AppApplication.getInstance().setCurrentModel(stationList.get(0));
                            handlePlayRequest();
                        }
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.getInstance().sendAutoSearchFailEvent(finalQuery);
                    }

                    @Override
                    public void onError() {
                        AnalyticsHelper.getInstance().sendAutoSearchFailEvent(finalQuery);
                    }
                });
            }

        }

    }


    public void resetState() {
        // Publishes STATE_NONE with position 0 and speed 1.0; this runs after every STOPPED state
        // and when the default station is loaded.
        onStateUpdate(new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions())
                .setState(PlaybackStateCompat.STATE_NONE,
                        0L, 1.0f, SystemClock.elapsedRealtime())
                .build());
    }

    public PlaybackListener getPlayback() {
        return mPlayback;
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mMediaSessionCallback;
    }

    /**
     * Switch to a different Playback instance, maintaining all playback state,
     * if possible.
     *
     * @param playback        The playback to switch to.
     * @param resumePlaying Whether to resume playing on the new playback
     */
    public void switchToPlayback(PlaybackListener playback, boolean resumePlaying) {
        Log.e("PlaybackManager", "switchToPlayback");
        // A null playback is rejected before the old one is touched, so the manager is never left
        // without a playback.
        if (playback == null) {
            throw new IllegalArgumentException("Playback cannot be null");
        }
        boolean wasPlaying = false;
        if (mPlayback != null) {
            // Only a non-cast playback has its playing state carried over. When switching away
            // from cast, wasPlaying stays false, so playback never resumes automatically.
            if (!(mPlayback instanceof CastPlayback)) {
                wasPlaying = mPlayback.isPlaying();
                if (wasPlaying) {
                    if (resumePlaying) {
                        // When resuming, the outgoing playback is detached first, so the stopped
                        // status it reports does not reach this manager before the new playback
                        // starts.
                        mPlayback.setCallback(null);
                    }
                    handleStopRequest(false, false);
                }
            } else {
                // when switching away from cast, report the paused state to keep the UI in sync
                onPlaybackStatusChanged(PlaybackStateCompat.STATE_PAUSED, false, false, PlaybackManager.PLAYBACK_ERROR_NONE);
            }
        }

        Logger.show("WAS: " + wasPlaying + " RESUME: " + resumePlaying);

        playback.setCallback(this);
        // The new playback is started and made current before any resume, so handlePlayRequest
        // sends the station to it. For example, local playing with resumePlaying=true stops local,
        // starts the new playback and plays the current model on it.
        playback.start();
        mPlayback = playback;

        if (resumePlaying && wasPlaying) {
            handlePlayRequest();
        }
    }

    /**
     * Stop the playback if it is playing.
     */

    public void stop() {
        Log.e("PlaybackManager", "stop");
        // Unlike handleStopRequest, this stops only while playing and does not notify the service
        // callback.
        if (mPlayback != null && mPlayback.isPlaying()) {
            mPlayback.stop(false, true);
        }
    }

    /**
     * Update the current media player state, optionally showing an error
     * message.
     *
     * @param state The new state
     */
    @Override
    public void onPlaybackStatusChanged(int state, boolean isNoty, boolean isDestroy, int error) {
        Log.e("PlaybackManager", "onPlaybackStatusChanged- state- : " + state + " --: " + isNoty + " --: " + isDestroy + " --: " + error);
        // A paused state keeps the artwork key but sets its bitmap to null. On the next metadata
        // update, onMediaMetadataUpdate then finds no old bitmap and fetches the image again.
        if (state == PlaybackStateCompat.STATE_PAUSED) {
            try {
                MediaMetadataCompat metadata = mSession.getController().getMetadata();
                if (metadata != null) {
                    if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)) {
                        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata);
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
                        if (mSession != null) {
                            mSession.setMetadata(builder.build());
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //updating other places based on state
        updateOtherResources(state);

        //build playback state based on state & isNoty,isDestroy & Error
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(getAvailableActions());
        //This not showing any error
        stateBuilder.setErrorMessage(100, "");

        // PAUSED or ERROR combined with destroy=true are both published as STOPPED. Other states
        // are unchanged, and only receive an error message when they carry the matching code. For
        // example, PAUSED with destroy=false and code 1232 stays PAUSED with the station error
        // message.
        if (state == PlaybackStateCompat.STATE_PAUSED && isDestroy) {
            new PostSessionDetailTask();
            new SubscribeUsCheckTask();
            state = PlaybackStateCompat.STATE_STOPPED;
        } else if (state == PlaybackStateCompat.STATE_ERROR && isDestroy) {
            state = PlaybackStateCompat.STATE_STOPPED;
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            if (error == PLAYBACK_ERROR_STATION_NOT_WORKING)
                stateBuilder.setErrorMessage(PLAYBACK_ERROR_STATION_NOT_WORKING, musicService.getString(R.string.auto_station_error_message));
        } else if ((state == PlaybackStateCompat.STATE_ERROR)) {
            if (error == PLAYBACK_ERROR_INTERNET_NOT_WORKING)
                stateBuilder.setErrorMessage(PLAYBACK_ERROR_INTERNET_NOT_WORKING, musicService.getString(R.string.auto_internet_connectivity_error_message));
        }

        // Position is always published as 0 with speed 1.0, so the session never shows progress
        // through a stream.
        onStateUpdate(stateBuilder
                        .setState(state, 0L, 1.0f, SystemClock.elapsedRealtime())
                        .build()
                , isNoty, isDestroy, error);
    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onMetadataUpdate(MediaMetadataCompat metadata) {
        Log.e("PlaybackManager", "onMetadataUpdate");

        // Metadata reported by the playback goes through the artwork-reuse check before anything
        // is published.
        onMediaMetadataUpdate(metadata);
    }


    private void updateOtherResources(int state) {
        Log.e("PlaybackManager", "updateOtherResources");
        // Only PLAYING and ERROR have side effects here. Each step has its own try block, so one
        // failure does not skip the steps after it.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            try {
                AppApplication.getInstance().updateRecent();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The ad is shown for local playback or when there is no playback, but not when
                // another playback type such as cast is current.
                if (getPlayback() != null) {
                    if (getPlayback() instanceof LocalPlayback) {
                        AppApplication.getInstance().showAdOnSuccessPlay();
                    }
                } else {
                    AppApplication.getInstance().showAdOnSuccessPlay();
                }
            } catch (Exception e) {

            }

            try {
                StationModel model = AppApplication.getInstance().getCurrentModel();
                if (model != null
                        && !TextUtils.isEmpty(model.getStationId())) {
                    AnalyticsHelper.getInstance().sendSuccessPlayEvent(model.getStationId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                StationModel model = AppApplication.getInstance().getCurrentModel();
                // The stream URL itself is reported only for stations whose type equals 152 and
                // that have a stream link.
                if (model != null
                        && model.getStationType() == 152
                        && !TextUtils.isEmpty(model.getStreamLink())) {
                    AnalyticsHelper.getInstance().sendUserStreamUrlPlayedEvent(model.getStreamLink());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (state == PlaybackStateCompat.STATE_ERROR) {
            try {
                StationModel model = AppApplication.getInstance().getCurrentModel();
                if (model != null) {
                    AnalyticsHelper.getInstance().sendFailPlayingEvent(model.getStationId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Publishes the state to the session only. Any exception is swallowed, so a failed session
     * update does not stop the notification path.
     */
    private void onStateUpdate(PlaybackStateCompat state) {
        Log.e("PlaybackManager", "onStateUpdate");
        try {
            if (mSession != null) {
                Logger.show("CONTROL: PlaybackManager " + state.getState());
                mSession.setPlaybackState(state);
            }
        } catch (Exception e) {
        }
    }

    private void onStateUpdate(PlaybackStateCompat state, boolean isNoty, boolean isDestroy, int error) {
        Log.e("PlaybackManager", "onStateUpdateBUFFER STATE: " + state.getState() + " NOTI: " + isNoty + " KILL: " + isDestroy);
        Logger.show("BUFFER STATE: " + state.getState() + " NOTI: " + isNoty + " KILL: " + isDestroy);

        // Order matters: the state is published first, then the session's active flag is set, then
        // a STOPPED state is replaced by STATE_NONE.
        onStateUpdate(state);
        checkPlayerState(state.getState(), isNoty);


        if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
            resetState();
        }


        // The notification callback receives the original state object, for example STOPPED, not
        // the STATE_NONE that resetState just published.
        mServiceCallback.onNotificationRequired(state, isNoty, isDestroy, error);
    }

    /**
     * Each call is paired with mSession.setMetadata, so the notification and the session show the
     * same metadata.
     */
    private void showNotification(MediaMetadataCompat metadata) {
        Logger.show("showNotification metadata");
        mServiceCallback.onMetadataUpdate(metadata);
    }


    /**
     * PLAYING activates the session. STOPPED and PAUSED deactivate it only when isForground is
     * false, so a kept notification keeps the session active. Other states, such as buffering or
     * error, leave the active flag unchanged.
     */
    private void checkPlayerState(int state, boolean isForground) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING: {
                if (mSession != null) {
                    mSession.setActive(true);
                }
                break;
            }
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_PAUSED: {
                if (!isForground) {
                    if (mSession != null) {
                        mSession.setActive(false);
                    }
                }
                break;
            }
        }
    }


    private void onMediaMetadataUpdate(MediaMetadataCompat metadata) {
        Log.e("PlaybackManager", "onMediaMetadataUpdate");
        Logger.show("METADATA onMediaMetadataUpdate");


        if (metadata == null)
            return;


        // Stays false unless the existing artwork can be reused; in that case no image fetch is
        // started below.
        boolean isEligibleToUpdateMetadata = false;
        //check already session have same music id
        MediaMetadataCompat controllerMetadata = null;
        try {
            controllerMetadata = mSession.getController().getMetadata();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (controllerMetadata != null) {
            Logger.show("METADATA onMediaMetadataUpdate metadata NOT NULL IF");
            // A new report for the same media id keeps the bitmaps already in the session. For
            // example, a title change within one station keeps its artwork, while a different id
            // or missing art leads to addImageToMetadata.
            if (TextUtils.equals(controllerMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID),
                    metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {

                Logger.show("METADATA onMediaMetadataUpdate ID MATCHED " + controllerMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) + " " + metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));


                //check for image
                if (controllerMetadata.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)) {

                    Logger.show("METADATA onMediaMetadataUpdate Have Image IF");

                    Bitmap oldBitmap = null;
                    try {
                        oldBitmap = controllerMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (oldBitmap != null) {
                        isEligibleToUpdateMetadata = true;
                        // The new text fields are combined with the old album art and display icon
                        // bitmaps taken from the session.
                        MediaMetadataCompat metadataCompat = new MediaMetadataCompat.Builder(metadata)
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, controllerMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, controllerMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON))
                                .build();
                        showNotification(metadataCompat);
                        mSession.setMetadata(metadataCompat);
                    }
                }
            }
        }

        if (!isEligibleToUpdateMetadata) {
            addImageToMetadata(metadata);
        }
    }

    /**
     * @param metadataCompat - this metadata will be update to MediaSession after fetching image successfully.
     */

    private void addImageToMetadata(MediaMetadataCompat metadataCompat) {
        // Publishes the text-only metadata immediately, then fetches the image asynchronously and
        // publishes it again with artwork.
        if (mSession == null || metadataCompat == null)
            return;

        showNotification(metadataCompat);
        mSession.setMetadata(metadataCompat);

        String imageUrl = null;
        try {
            // The image URL comes from the current model, not from the metadata. With no current
            // model the exception is caught, the URL stays null and no fetch happens.
            imageUrl = AppApplication.getInstance().getCurrentModel().getImageUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.show("IMG: addImageToMetadata " + imageUrl);

        // With an empty URL the text-only metadata published above remains final.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageHelper.getInstance().displayImage(imageUrl, new ImageCallback() {
                @Override
                public void onBitmapLoaded(Bitmap image) {
                    try {
                        Logger.show("IMG: addImageToMetadata onBitmapLoaded");
                        if (image != null) {
                            // The loaded image is used for both album art and display icon, on a
                            // copy of the metadata passed in.
                            MediaMetadataCompat resourceMetadataCompat = new MediaMetadataCompat.Builder(metadataCompat)
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, image)
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, image)
                                    .build();
                            Logger.show("ImageUrl Fetched");
                            // The session is checked again because this callback may arrive after
                            // earlier state has changed.
                            if (mSession != null && resourceMetadataCompat != null) {
                                showNotification(resourceMetadataCompat);
                                mSession.setMetadata(resourceMetadataCompat);
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    try {
                        Logger.show("IMG: addImageToMetadata onBitmapFailed");
                        if (mSession != null) {
                            // On failure the text-only metadata is published again, so the
                            // notification is refreshed even without artwork.
                            showNotification(metadataCompat);
                            mSession.setMetadata(metadataCompat);
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Get the current actions from {@link PlaybackListener }. This is
     * necessary because casting uses a separate Playback and we need to foward
     * action queries to whatever is currently playing.
     */
    private long getAvailableActions() {
        // The three play actions are always advertised, and pause is added only while playing. For
        // example, a playing stream gives PLAY | PLAY_FROM_MEDIA_ID | PLAY_FROM_SEARCH | PAUSE,
        // and an idle one gives the same without PAUSE; stop is never advertised.
        final long playAction = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        final long pauseAction = PlaybackStateCompat.ACTION_PAUSE;

        long actions = playAction;

        if (mPlayback != null) {
            if (mPlayback.isPlaying()) {
                actions = playAction | pauseAction;
                Logger.show("Pause Action Added");
            } else {
                Logger.show("Pause Play Action Added");
            }
        }

        return actions;
    }

    private void loadDefaultStation() {
        try {
            // Only an empty session gets the default station, so existing metadata is never
            // overwritten.
            if (mSession.getController().getMetadata() == null) {
                DataSource dataSource = new DataSource(musicService.getApplicationContext());
                dataSource.open();
                // The database is closed before the result is used; any exception on this path is
                // caught below and leaves the session without metadata.
                StationModel stationModel = dataSource.getMostRecentStation();
                dataSource.close();

                if (stationModel != null) {
                    resetState();

                    // The station becomes current and its metadata is shown, but nothing is
                    // played; a later play command then picks up this station.
                    AppApplication.getInstance().setCurrentModel(stationModel);
                    MediaMetadataCompat metadataCompat = getMediaMetadataFromModel(stationModel);

                    if (metadataCompat != null) {
                        mSession.setMetadata(metadataCompat);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private MediaMetadataCompat getMediaMetadataFromModel(StationModel station) {
        MediaMetadataCompat metadata = null;
        try {
            // Builds text-only metadata. The stream link goes under a custom key, and the station
            // id becomes the media id that onPlayFromSearch later reads back to replay the
            // station.
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString("__STREAM__", station.getStreamLink())
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.getStationId())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, station.getStationName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.getStationName())
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, station.getStationGenre())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, station.getStationGenre());
            metadata = builder.build();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns null if building fails, for example when the station is null, and
        // loadDefaultStation then skips setting metadata.
        return metadata;
    }

}
