/*
 * Defines the contract of a playback engine, which plays a station, reports its state and
 * connection, and tracks the current media id.
 */
package com.welnera.radioworld.interfaces;

import android.support.v4.media.MediaMetadataCompat;

import com.welnera.radioworld.models.StationModel;

/**
 * Interface to implement playback functions
 */
public interface PlaybackListener {
    void play(StationModel stationModel);

    void start();

    /**
     * The isHttp flag is passed to pause and stop, so implementations can treat HTTP streams
     * differently.
     */
    void pause(boolean isHttp);

    void stop(boolean notify, boolean isHttp);

    boolean isPlaying();

    int getState();

    void setState(int state);

    void setCallback(Callback callback);

    void setCurrentMediaId(String mediaId);

    String getCurrentMediaId();

    boolean isConnected();

    boolean isNotificationAlive();

    boolean isPlayAttempting();

    /**
     * The implementation reports completion, status changes with loading and buffering flags,
     * errors and new metadata back to its owner.
     */
    interface Callback {
        void onCompletion();

        void onPlaybackStatusChanged(int state, boolean isLoading, boolean isBuffering, int position);

        void onError(String error);

        void onMetadataUpdate(MediaMetadataCompat metaData);
    }
}
