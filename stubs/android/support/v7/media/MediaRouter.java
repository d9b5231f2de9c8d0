/*
 * Stand-in for mediarouter-v7's MediaRouter (not served): there are no routes; it only keeps the
 * media session it is given.
 */
package android.support.v7.media;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;

public final class MediaRouter {

    private static MediaRouter sInstance;

    private MediaSessionCompat mMediaSession;

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public void setMediaSessionCompat(MediaSessionCompat mediaSession) {
        mMediaSession = mediaSession;
    }
}
