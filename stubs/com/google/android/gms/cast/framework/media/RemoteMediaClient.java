/*
 * Stand-in for the Cast framework's RemoteMediaClient (not served): it belongs to a cast session,
 * and no session ever starts, so nothing creates one.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Declares only abstract remote-player methods behind a package-private constructor, so nothing
 * outside this package can subclass or create one.
 */
public abstract class RemoteMediaClient {

    RemoteMediaClient() {
    }

    public abstract void addListener(Listener listener);

    public abstract void removeListener(Listener listener);

    public abstract PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions loadOptions);

    public abstract PendingResult<MediaChannelResult> stop();

    public abstract int getPlayerState();

    public abstract int getIdleReason();

    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    public interface MediaChannelResult extends Result {
    }

    public interface Listener {

        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }
}
