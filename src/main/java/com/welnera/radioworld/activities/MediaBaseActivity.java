/*
 * Connects each screen to MusicService through a MediaBrowserCompat in onStart. Once connected, it
 * builds a MediaControllerCompat, attaches it to the activity and registers a callback. That
 * callback relays playback state and metadata to the one OnMediaUpdate set by
 * setPlayerUpdateListener and stores the latest state in AppApplication. When the service reports
 * no state, it either plays a voice-search query from the intent or, unless the intent carries a
 * notification, alarm or view marker, looks up the most recent station in the background and
 * resumes it. onDestroy unregisters the callback, disconnects and cancels any pending resume.
 */
package com.welnera.radioworld.activities;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.interfaces.OnMediaUpdate;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.service.MusicService;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.PreferenceHelper;

/**
 * Base activity that connects to the MusicService media browser and forwards
 * playback state and metadata updates to a registered listener.
 */
public class MediaBaseActivity extends BaseActivity {

    /**
     * Created on the first onStart and reused afterwards; connect is only called when the browser
     * is not already connected.
     */
    private MediaBrowserCompat mMediaBrowserCompact;
    private MediaControllerCompat mediaController;
    /**
     * Set on connection and exposed through isMediaControllerConnected.
     */
    private boolean isConnected = false;
    /**
     * Only one listener is held: a new one replaces the old, and null stops forwarding.
     */
    private OnMediaUpdate playerUpdate;
    /**
     * Kept so onDestroy can cancel the lookup; stays null unless onConnected chose to resume.
     */
    private InitResumePlayTask resumePlaybackTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (mMediaBrowserCompact == null) {
                mMediaBrowserCompact = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), connectionCallback, null);
            }
            if (!mMediaBrowserCompact.isConnected()) {
                mMediaBrowserCompact.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {

        @Override
        public void onConnected() {
            try {
                isConnected = true;
                // The controller is built once from the session token and reused on later
                // connections.
                if (mediaController == null) {
                    mediaController = new MediaControllerCompat(MediaBaseActivity.this, mMediaBrowserCompact.getSessionToken());
                }
                mediaController.registerCallback(callback);
                // Attaching it to the activity lets the is* helpers and onDestroy find it through
                // MediaControllerCompat.getMediaController.
                MediaControllerCompat.setMediaController(MediaBaseActivity.this, mediaController);
                // A missing playback state is treated as STATE_NONE, meaning the service has
                // nothing loaded.
                final int state = mediaController.getPlaybackState() != null ? mediaController.getPlaybackState().getState() : PlaybackStateCompat.STATE_NONE;

                // Auto-start is considered only when the service is idle, the intent is not one of
                // the special launches and the activity is not closing, so it does not override
                // playback requested another way.
                if (state == PlaybackStateCompat.STATE_NONE && !isPlayingFromOtherSources() && !isFinishing()) {
                    boolean executePendingIntent = false;
                    // Example: an intent with action MEDIA_PLAY_FROM_SEARCH and query "jazz" calls
                    // playFromSearch("jazz", extras) and skips the resume; an empty query falls
                    // through to the resume path.
                    if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction()) && getIntent().getAction().equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {

                        // play media from search like google assistant sends an intent to play a
                        // station
                        String query = getIntent().getStringExtra(SearchManager.QUERY);
                        if (!TextUtils.isEmpty(query)) {
                            mediaController.getTransportControls().playFromSearch(query, getIntent().getExtras());
                            executePendingIntent = true;
                        }
                    }

                    // Creating the task is enough, because its constructor starts it.
                    if (!executePendingIntent) {
                        //resume most recent playback
                        resumePlaybackTask = new InitResumePlayTask();
                    }
                }
                // A listener registered before the connection finished is filled here; while the
                // player is stopped nothing is pushed to it.
                if (playerUpdate != null) {
                    Logger.show("ST_TEST: playerUpdate!=null ");
                    if (!isStopped()) {
                        Logger.show("ST_TEST: playerUpdate!=null  !Stopped");
                        AppApplication.getInstance().setLastPlayerState(mediaController.getPlaybackState());
                        playerUpdate.onPlaybackStateUpdate(mediaController.getPlaybackState());
                        playerUpdate.onMetadataUpdate(mediaController.getMetadata());
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Logger.show("ST_TEST: onPlaybackStateChanged " + state + " " + (playerUpdate != null));
            // Null state or metadata is not forwarded to the listener, but the state is stored in
            // AppApplication even when it is null.
            if (playerUpdate != null && state != null) {
                playerUpdate.onPlaybackStateUpdate(state);
            }
            AppApplication.getInstance().setLastPlayerState(state);


        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (playerUpdate != null && metadata != null) {
                playerUpdate.onMetadataUpdate(metadata);

            }
        }

        @Override
        public void onSessionDestroyed() {
        }
    };

    /**
     * True when the intent has any of the listed extras or the VIEW action, which makes
     * onConnected skip auto-start; an exception while checking gives false.
     */
    private boolean isPlayingFromOtherSources() {

        if (getIntent() != null) {
            try {
                boolean hasExtra = getIntent().hasExtra("alarm_key_default_rfm") || getIntent().hasExtra("id") || getIntent().hasExtra("notification_play_key") || getIntent().hasExtra("notification_play_updated_content_key") || getIntent().hasExtra("com.welnera.radioworld.notification.QUERY_RESPONSE_NOTIFICATION") || getIntent().hasExtra("notification_play_station_comment_key");
                if (hasExtra) {
                    return true;
                } else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                    return true;
                }

            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the controller attached to the activity, which is the one onConnected
        // created.
        if (MediaControllerCompat.getMediaController(MediaBaseActivity.this) != null) {
            MediaControllerCompat.getMediaController(MediaBaseActivity.this).unregisterCallback(callback);
        }
        if (mMediaBrowserCompact != null && mMediaBrowserCompact.isConnected()) {
            mMediaBrowserCompact.disconnect();
        }
        // Cancelling keeps a late lookup from starting playback after the screen is gone;
        // onPostExecute also checks isCancelled.
        if (resumePlaybackTask != null) {
            resumePlaybackTask.cancel();
        }
    }

    /**
     * Buffering and connecting count as playing, so a stream that is still starting reports true.
     * A missing controller or null state throws inside the try and gives false.
     */
    public boolean isPlaying() {
        try {
            final int state = MediaControllerCompat.getMediaController(MediaBaseActivity.this).getPlaybackState().getState();
            return (state == PlaybackStateCompat.STATE_PLAYING ||
                    state == PlaybackStateCompat.STATE_BUFFERING ||
                    state == PlaybackStateCompat.STATE_CONNECTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Only STATE_STOPPED gives true; a missing controller or null state gives false, so false can
     * also mean unknown.
     */
    public boolean isStopped() {
        try {
            final PlaybackStateCompat state = MediaControllerCompat.getMediaController(MediaBaseActivity.this).getPlaybackState();
            if (state != null) {
                Logger.show("ST_TEST: isStopped " + state);
                return state.getState() == PlaybackStateCompat.STATE_STOPPED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Only STATE_PAUSED gives true; a missing controller or state ends in the catch and gives
     * false.
     */
    public boolean isPaused() {
        try {
            final int state = MediaControllerCompat.getMediaController(MediaBaseActivity.this).getPlaybackState().getState();
            return (state == PlaybackStateCompat.STATE_PAUSED);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;

    }

    public boolean isMediaControllerConnected() {
        return isConnected;
    }

    /**
     * If the controller already exists, the listener is filled at once; otherwise onConnected
     * fills it later. When the player is stopped, the stored state is reset to STATE_NONE at
     * position 0, speed 1, stamped with elapsedRealtime, and the listener receives nothing.
     */
    public void setPlayerUpdateListener(OnMediaUpdate playerUpdate) {
        this.playerUpdate = playerUpdate;
        Logger.show("ST_TEST: setPlayerUpdateListener ");
        if (this.playerUpdate != null && mediaController != null) {
            if (isStopped()) {
                AppApplication.getInstance().setLastPlayerState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 1, SystemClock.elapsedRealtime()).build());
            } else {
                AppApplication.getInstance().setLastPlayerState(mediaController.getPlaybackState());
                this.playerUpdate.onPlaybackStateUpdate(mediaController.getPlaybackState());
                this.playerUpdate.onMetadataUpdate(mediaController.getMetadata());
            }
        }

    }

    private class InitResumePlayTask extends AsyncTask<Void, Void, StationModel> {

        private Context context;

        /**
         * Starts itself on the thread pool only when the activity is not finishing and
         * play-on-startup is enabled; otherwise it never runs and stays PENDING.
         */
        public InitResumePlayTask() {
            if (isFinishing()) {
                return;
            }
            if (PreferenceHelper.hasPlayOnStartupEnabled(getApplicationContext())) {
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Taken on the UI thread before doInBackground runs, so the background query uses the
            // application context rather than the activity.
            context = getApplicationContext();
        }

        @Override
        protected StationModel doInBackground(Void... voids) {
            try {
                // Opens the database for this single query; any exception leaves the result null,
                // and onPostExecute then does nothing.
                DataSource ds = new DataSource(context);
                ds.open();
                StationModel s = ds.getMostRecentStation();
                ds.close();
                return s;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(StationModel stationModel) {
            super.onPostExecute(stationModel);
            if (stationModel != null) {
                try {
                    // Cancellation, finishing and the controller are checked again because they
                    // may have changed while the query ran. The station is stored as the current
                    // model before play is sent without arguments.
                    if (!isCancelled() && !isFinishing() && mediaController != null) {
                        AnalyticsHelper.getInstance().sendPlayLocationEvent("Resume");
                        AppApplication.getInstance().setCurrentModel(stationModel);
                        mediaController.getTransportControls().play();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Unlike AsyncTask.cancel(boolean), this takes no argument: it interrupts the task only
         * while it is pending or running, and it swallows failures.
         */
        public void cancel() {
            try {
                if (getStatus() == Status.RUNNING || getStatus() == Status.PENDING) {
                    cancel(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
