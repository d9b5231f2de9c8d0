/*
 * Forwards media session changes, separating metadata updates from updates to the playback state.
 */
package com.welnera.radioworld.interfaces;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public interface OnMediaUpdate {
    void onMetadataUpdate(MediaMetadataCompat mediaMetadata);

    void onPlaybackStateUpdate(PlaybackStateCompat playbackState);
}
