/*
 * Plays an internet radio stream through the veg MediaPlayer SDK and reports playback state and
 * now-playing metadata to a Callback. play() stores the requested station, requests audio focus
 * and opens the player. The player's integer Status codes are posted to a Handler, whose switch
 * maps each code to a PlaybackStateCompat state, starts or stops a metadata poll, and adds
 * stations to or removes them from the DataSource's reported table. Audio focus changes,
 * connectivity broadcasts and audio-becoming-noisy broadcasts feed into the same stop and replay
 * paths. mState, mAudioFocus, mPlayOnFocusGain and isAfterTransientLoss are read and written
 * across all of these paths.
 */
package com.welnera.radioworld.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.interfaces.PlaybackListener;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.MetadataXMLParser;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * Acts as the playback engine behind the PlaybackListener interface, as the audio focus listener
 * and as the SDK's player callback, so one instance ties the MediaPlayer, AudioManager and
 * broadcast receivers together.
 */
public class LocalPlayback implements PlaybackListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.MediaPlayerCallback {
    
    /**
     * Values for mAudioFocus; configMediaPlayerState stops on NO_DUCK, mutes on CAN_DUCK and
     * unmutes on FOCUSED.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;
    private final WifiManager.WifiLock mWifiLock;
    
    /**
     * Starts without focus, so a configMediaPlayerState call before any focus gain takes the stop
     * branch.
     */
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Set when focus is granted, on a gain event, or on a non-duck loss while playing;
     * configMediaPlayerState consumes it to decide whether to restart the station and then clears
     * it.
     */
    private boolean mPlayOnFocusGain;
    private Callback mCallback;
    /**
     * True only after AUDIOFOCUS_LOSS_TRANSIENT; while set, CP_STOPPED keeps audio focus instead
     * of abandoning it.
     */
    private boolean isAfterTransientLoss = false;
    /**
     * Last state passed to updatePlayerState; 0 equals PlaybackStateCompat.STATE_NONE.
     */
    private int mState = 0;
    /**
     * Created lazily by startMetadataScheduler and set back to null on stop, because a shut-down
     * executor accepts no new tasks.
     */
    private ScheduledExecutorService scheduler;
    private MediaPlayer mediaPlayer;
    private StationModel currentStationModel;
    /**
     * play() writes the requested station here; CP_CONNECT_STARTING copies it to
     * currentStationModel, so metadata and reports follow the station whose connection actually
     * started.
     */
    private StationModel stationToBePlayedModel;
    /**
     * Both flags are passed through to the callback on every state change; play() resets them to
     * true and false, stop() sets them from its arguments.
     */
    private boolean showNotification = false;
    private boolean shouldKill = false;
    /**
     * Auto-retry bookkeeping: set by a no-data timeout, counted up by CP_CONNECT_FAILED, cleared
     * by play().
     */
    private boolean isAfterPlayFailed = false;
    private int failedEventRetryCounter = 1;
    private DataSource mDataSource;
    private ConnectivityReceiver connectivityReceiver;
    private NoisyBroadcastListener mAudioNoisyReceiver;
    
    /**
     * Status posts each player code here, so the switch below runs on the Looper of the thread
     * that constructed this object; the no-argument Handler constructor needs such a Looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler playerMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            MediaPlayer.PlayerNotifyCodes message = (MediaPlayer.PlayerNotifyCodes) msg.obj;
            if (message == null) {
                return;
            }
            switch (message) {
                // A new connection has begun: the pending station becomes current, a buffering
                // state is reported, and metadata is reset to station name and genre because the
                // map is null.
                case CP_CONNECT_STARTING:
                    isAfterTransientLoss = false;
                    currentStationModel = stationToBePlayedModel;
                    updatePlayerState(PlaybackStateCompat.STATE_BUFFERING, -1);
                    updatePlayerMetadata(null);
                    break;
                case CP_CONNECT_FAILED:
                    // With no network the callback gets STATE_ERROR and code 1231; otherwise it
                    // gets STATE_PAUSED and code 1232, and the station is written to the reported
                    // table.
                    if (!NetworkAPIHandler.isNetworkAvailable(mContext)) {
                        updatePlayerState(PlaybackStateCompat.STATE_ERROR, 1231);
                        stopMetadataScheduler();
                    } else {
                        updatePlayerState(PlaybackStateCompat.STATE_PAUSED, 1232);
                        stopMetadataScheduler();
                        try {
                            if (mDataSource == null) {
                                mDataSource = new DataSource(mContext);
                            }
                            // The DataSource is opened before every write; any exception is
                            // printed and swallowed, so a database failure never stops the state
                            // handling that follows.
                            mDataSource.open();
                            mDataSource.addToReportedStationsTable(currentStationModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    giveUpAudioFocus();
                    // Retries only after a no-data timeout. Trace: the timeout sets the counter to
                    // 1; the first failure raises it to 2 and reopens, the second raises it to 3
                    // and reopens, the third clears the flag, so there are at most two reopens.
                    if (isAfterPlayFailed) {
                        if (failedEventRetryCounter < 3) {
                            failedEventRetryCounter += 1;
                            stopMediaPlayer();
                            playFromMediaPlayer();
                        } else if (failedEventRetryCounter == 3) {
                            isAfterPlayFailed = false;
                        }
                    }
                    break;
                case CP_STOPPED:
                    updatePlayerState(PlaybackStateCompat.STATE_PAUSED, -1);
                    stopMetadataScheduler();
                    // After a transient focus loss, focus is kept so a later AUDIOFOCUS_GAIN can
                    // restart playback through configMediaPlayerState.
                    if (!isAfterTransientLoss) {
                        giveUpAudioFocus();
                    }
                    break;
                case CP_ERROR_NODATA_TIMEOUT:
                    if (!NetworkAPIHandler.isNetworkAvailable(mContext)) {
                        updatePlayerState(PlaybackStateCompat.STATE_ERROR, 1231);
                        stopMetadataScheduler();
                    } else {
                        updatePlayerState(PlaybackStateCompat.STATE_PAUSED, 1232);
                        stopMetadataScheduler();
                        try {
                            if (mDataSource == null) {
                                mDataSource = new DataSource(mContext);
                            }
                            mDataSource.open();
                            mDataSource.addToReportedStationsTable(currentStationModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Unlike a connect failure, a no-data timeout always sends an analytics event
                    // and immediately reopens the same stream, arming the retry counter for any
                    // CP_CONNECT_FAILED that follows.
                    giveUpAudioFocus();
                    if (currentStationModel != null) {
                        AnalyticsHelper.getInstance().sendErrorPlayNoDataEvent(currentStationModel.getStationId());
                    }
                    isAfterPlayFailed = true;
                    failedEventRetryCounter = 1;
                    stopMediaPlayer();
                    playFromMediaPlayer();
                    break;
                // Playback works: metadata polling starts and the station is removed from the
                // reported table, undoing earlier failure reports.
                case PLP_PLAY_SUCCESSFUL:
                    updatePlayerState(PlaybackStateCompat.STATE_PLAYING, -1);
                    startMetadataScheduler();
                    try {
                        if (mDataSource == null) {
                            mDataSource = new DataSource(mContext);
                        }
                        mDataSource.open();
                        mDataSource.removeReportedStationAtId(currentStationModel.getStationId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // End of stream is reported like a failure, but the station is not written to the
                // reported table and no retry is made.
                case PLP_EOS:
                    if (!NetworkAPIHandler.isNetworkAvailable(mContext)) {
                        updatePlayerState(PlaybackStateCompat.STATE_ERROR, 1231);
                        stopMetadataScheduler();
                    } else {
                        updatePlayerState(PlaybackStateCompat.STATE_PAUSED, 1232);
                        stopMetadataScheduler();
                    }
                    giveUpAudioFocus();
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Only captures system services and resets the flags; no player or receiver is created until
     * play().
     */
    public LocalPlayback(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "uAmp_lock");
        showNotification = false;
        shouldKill = false;
    }
    
    /**
     * The first poll runs at once and then every 10 seconds on a single background thread, so
     * getMetadata and the callback's onMetadataUpdate run off the Handler thread.
     */
    private void startMetadataScheduler() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        final Runnable radioStatusUpdator = new Runnable() {
            public void run() {
                getMetadata();
            }
        };
        scheduler.scheduleAtFixedRate(radioStatusUpdator, 0, 10, TimeUnit.SECONDS);
    }
    
    private void stopMetadataScheduler() {
        try {
            if (scheduler != null) {
                // shutdownNow also interrupts a poll that is already running; exceptions are
                // swallowed so stopping never breaks the caller's state handling.
                scheduler.shutdown();
                scheduler.shutdownNow();
                scheduler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the SDK's stream info string, parses it into a key-to-text map and pushes it as
     * metadata; an empty string or a null parse result leaves the last metadata unchanged.
     */
    private void getMetadata() {
        if (mediaPlayer != null) {
            String metadata = mediaPlayer.getStreamInfo();
            if (!TextUtils.isEmpty(metadata)) {
                Map<Integer, String> metaDataMap = MetadataXMLParser.getDataFromXML(metadata);
                if (metaDataMap != null) {
                    updatePlayerMetadata(metaDataMap);
                }
            }
        }
    }
    
    private void updatePlayerState(int state, int errorCode) {
        // The callback sees the new state before mState is updated. The noisy receiver is
        // registered on CONNECTING and released on ERROR or PAUSED; BUFFERING and PLAYING leave it
        // as it is.
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(state, showNotification, shouldKill, errorCode);
        }
        mState = state;
        if (mState == PlaybackStateCompat.STATE_CONNECTING) {
            registerNoisyListener();
        } else if (mState == PlaybackStateCompat.STATE_ERROR || mState == PlaybackStateCompat.STATE_PAUSED) {
            unregisterNoisyListener();
        }
    }
    
    private void updatePlayerMetadata(Map<Integer, String> metaDataMap) {
        // Without a callback or a current station nothing is sent. Example: a map with 1101 set to
        // "Song A" gives subtitle and artist "Song A"; a null map or an empty entry falls back to
        // the station genre for both.
        if (mCallback != null && currentStationModel != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentStationModel.getStationId())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentStationModel.getStationName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentStationModel.getStationName());
            String nowPlaying = "";
            // 1101 is the "now playing" entry of the parsed stream info
            if (metaDataMap != null) {
                if (metaDataMap.containsKey(1101) && !TextUtils.isEmpty(metaDataMap.get(1101))) {
                    nowPlaying = metaDataMap.get(1101);
                }
            }
            if (!TextUtils.isEmpty(nowPlaying)) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, nowPlaying)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nowPlaying);
            } else {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentStationModel.getStationGenre())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentStationModel.getStationGenre());
            }
            builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, currentStationModel.getStationGenre());
            mCallback.onMetadataUpdate(builder.build());
        }
    }
    
    /**
     * If audio focus is not granted, nothing happens: no state is reported and the player is not
     * opened. The MediaPlayer instance is created once and reused for every open.
     */
    private void playFromMediaPlayer() {
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mPlayOnFocusGain = true;
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer(mContext, false);
            }
            updatePlayerState(PlaybackStateCompat.STATE_CONNECTING, -1);
            try {
                // Needs a non-null stationToBePlayedModel; play() checks this, while the retry
                // paths reuse the last station. A failed Open is logged to Crashlytics and
                // reported as paused.
                mediaPlayer.Open(getMediaConfig(stationToBePlayedModel.getStreamLink()), this);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                updatePlayerState(PlaybackStateCompat.STATE_PAUSED, -1);
            }
        }
    }
    
    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.Close();
        }
    }
    
    /**
     * A new config is built for every open; only the URL changes between stations, and all other
     * settings are fixed.
     */
    private MediaPlayerConfig getMediaConfig(String streamUrl) {
        MediaPlayerConfig config = new MediaPlayerConfig();
        config.setConnectionUrl(streamUrl);
        config.setConnectionNetworkProtocol(-1);
        config.setConnectionDetectionTime(5000);
        config.setConnectionBufferingTime(5000);
        config.setDecodingType(1);
        config.setRendererType(1);
        config.setDataReceiveTimeout(30000);
        config.setNumberOfCPUCores(0);
        return config;
    }
    
    @Override
    public int Status(int i) {
        // Converts the raw code and hands it to playerMessageHandler; the returned 0 does not
        // depend on the code.
        MediaPlayer.PlayerNotifyCodes message = MediaPlayer.PlayerNotifyCodes.forValue(i);
        Message messageObj = new Message();
        messageObj.obj = message;
        playerMessageHandler.sendMessage(messageObj);
        return 0;
    }
    
    @Override
    public int OnReceiveData(ByteBuffer byteBuffer, int i, long l) {
        return 0;
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mAudioFocus = AUDIO_FOCUSED;
            mPlayOnFocusGain = true;
            isAfterTransientLoss = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            isAfterTransientLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
            mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
            if (mState == PlaybackStateCompat.STATE_PLAYING && !canDuck) {
                mPlayOnFocusGain = true;
            }
        } else {
            isAfterTransientLoss = false;
        }
        configMediaPlayerState();
    }
    
    /**
     * Applies the current audio focus state to the MediaPlayer: without focus the player is
     * stopped, while ducking it is muted, and with focus it is unmuted and, if requested,
     * playback of the current station is started again. Does nothing while no MediaPlayer exists.
     */
    private void configMediaPlayerState() {
        Log.e("LocalPlayback", "configMediaPlayerState");
        Logger.show("LOCALPLAYBACK - STATE: mAudioFocus: " + mAudioFocus + " mPlayOnFocusGain: " + mPlayOnFocusGain + " mState: " + mState);
        if (mediaPlayer == null) {
            return;
        } else {
            if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
                // If we don't have audio focus and can't duck, we have to stop, even if mState
                // is State.Playing.
                if (isPlaying() || isPlayAttempting()) {
                    stopMediaPlayer();
                }
            } else { // we have audio focus:
                if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                    mediaPlayer.toggleMute(true); // muted while ducking
                } else {
                    mediaPlayer.toggleMute(false); // restore volume
                }
                // A restart abandons focus first and then calls play(), whose playFromMediaPlayer
                // requests focus again; the next line clears mPlayOnFocusGain after play() has set
                // it to true.
                if (!isPlaying() && !isPlayAttempting() && mPlayOnFocusGain) {
                    giveUpAudioFocus();
                    play(currentStationModel);
                }
                mPlayOnFocusGain = false;
            }
        }
    }
    
    /**
     * Abandons audio focus unless a playback attempt is in progress.
     */
    private void giveUpAudioFocus() {
        Log.e("LocalPlayback", "giveUpAudioFocus");
        if (isPlayAttempting()) {
            return;
        }
        // The result only decides which log line is written; the method changes no fields either
        // way.
        int result = mAudioManager.abandonAudioFocus(this);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.show("LOCALPLAYBACK - STATE: Audio Focus Abandon Granted");
        } else {
            Logger.show("LOCALPLAYBACK - STATE: Audio Focus Abandon Rejected");
        }
    }
    
    @Override
    public boolean isNotificationAlive() {
        return showNotification;
    }
    
    @Override
    public void stop(boolean showNotification, boolean shouldKill) {
        this.showNotification = showNotification;
        this.shouldKill = shouldKill;
        // When killing, an active or attempted stream is closed; if nothing is running,
        // STATE_PAUSED is reported directly so the callback still gets a final state.
        if (shouldKill) {
            if (isPlaying() || isPlayAttempting()) {
                stopMediaPlayer();
            } else if (shouldKill) {
                updatePlayerState(PlaybackStateCompat.STATE_PAUSED, -1);
            }
        } else {
            // Without kill, a connect in progress is left running and the method returns early, so
            // connectivity stays registered and focus is kept.
            if (isPlayAttempting()) {
                return;
            } else if (isPlaying()) {
                stopMediaPlayer();
            } else if (shouldKill) {
                updatePlayerState(PlaybackStateCompat.STATE_PAUSED, -1);
            }
        }
        
        // The connectivity receiver is kept while the notification is shown, so a network change
        // can still restart playback.
        if (!this.showNotification) {
            unregisterConnectivityListener();
        }
        giveUpAudioFocus();
    }
    
    @Override
    public boolean isPlaying() {
        // Only the Started player state counts as playing; Opening and Opened count as attempting
        // instead.
        return mediaPlayer != null && (mediaPlayer.getState() == MediaPlayer.PlayerState.Started);
    }
    
    @Override
    public boolean isPlayAttempting() {
        return (mediaPlayer != null) && (mediaPlayer.getState() == MediaPlayer.PlayerState.Opened || mediaPlayer.getState() == MediaPlayer.PlayerState.Opening);
    }
    
    @Override
    public void play(StationModel stationModel) {
        showNotification = true;
        shouldKill = false;
        isAfterPlayFailed = false;
        // Registered while the notification is kept; stop() unregisters it.
        registerConnectivityListener();
        if (isPlaying() || isPlayAttempting()) {
            stopMediaPlayer();
        }
        stationToBePlayedModel = stationModel;
        if (stationToBePlayedModel != null) {
            playFromMediaPlayer();
        }
    }
    
    /**
     * setState, getState, isConnected, start, setCurrentMediaId, getCurrentMediaId and pause keep
     * no state here and return fixed values; the real state is held in mState.
     */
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
    public void start() {
    }
    
    @Override
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }
    
    @Override
    public void setCurrentMediaId(String mediaId) {
        
    }
    
    @Override
    public String getCurrentMediaId() {
        return null;
    }
    
    @Override
    public void pause(boolean showNotification) {
    }
    
    /**
     * BroadcastReceiver cannot report whether it is registered, so a flag kept on the receiver
     * makes repeated calls register it only once. Exceptions are printed and swallowed.
     */
    private void registerConnectivityListener() {
        try {
            if (mContext == null) {
                return;
            }
            if (connectivityReceiver == null) {
                connectivityReceiver = new ConnectivityReceiver();
            }
            if (connectivityReceiver != null && !connectivityReceiver.isRegistered()) {
                IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                mContext.registerReceiver(connectivityReceiver, connectivityFilter);
                connectivityReceiver.setRegistered(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Unregisters only if the flag says it is registered, avoiding the exception thrown for a
     * receiver that is not registered.
     */
    private void unregisterConnectivityListener() {
        try {
            if (connectivityReceiver != null && connectivityReceiver.isRegistered()) {
                mContext.unregisterReceiver(connectivityReceiver);
                connectivityReceiver.setRegistered(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Restarts the same station when a mobile or Wi-Fi network is connected while a stream is
     * playing or attempting. Broadcasts are ignored while CONNECTING, so a restart does not
     * interrupt its own connect; other network types are ignored.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        
        private boolean isRegistered = false;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mState == PlaybackStateCompat.STATE_CONNECTING) {
                return;
            }
            String intentAction = intent.getAction();
            Logger.show(intentAction);
            if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.isConnected()) {
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                            if (isPlaying() || isPlayAttempting()) {
                                play(stationToBePlayedModel);
                            }
                        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (isPlaying() || isPlayAttempting()) {
                                play(stationToBePlayedModel);
                            }
                        }
                    }
                }
            }
        }
        
        public void setRegistered(boolean isRegistered) {
            this.isRegistered = isRegistered;
        }
        
        public boolean isRegistered() {
            return isRegistered;
        }
    }
    
    /**
     * Called whenever the state becomes CONNECTING; the flag keeps repeated connects from
     * registering twice.
     */
    private void registerNoisyListener() {
        try {
            if (mAudioNoisyReceiver == null) {
                mAudioNoisyReceiver = new NoisyBroadcastListener();
            }
            if (mContext != null && !mAudioNoisyReceiver.isRegistered()) {
                IntentFilter headphoneListenerFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                mContext.registerReceiver(mAudioNoisyReceiver, headphoneListenerFilter);
                mAudioNoisyReceiver.setRegistered(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Kept registered while a connect attempt is running, even if a PAUSED or ERROR state arrives
     * during it.
     */
    private void unregisterNoisyListener() {
        try {
            if (isPlayAttempting()) {
                return;
            }
            if (mContext != null && mAudioNoisyReceiver != null && mAudioNoisyReceiver.isRegistered()) {
                mContext.unregisterReceiver(mAudioNoisyReceiver);
                mAudioNoisyReceiver.setRegistered(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * On ACTION_AUDIO_BECOMING_NOISY, such as a headset being removed, an active or attempted
     * stream is closed and audio focus is released.
     */
    private class NoisyBroadcastListener extends BroadcastReceiver {
        private boolean isRegistered = false;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (isPlaying() || isPlayAttempting()) {
                    stopMediaPlayer();
                }
                giveUpAudioFocus();
            }
        }
        
        public void setRegistered(boolean isRegistered) {
            this.isRegistered = isRegistered;
        }
        
        public boolean isRegistered() {
            return isRegistered;
        }
    }
}
