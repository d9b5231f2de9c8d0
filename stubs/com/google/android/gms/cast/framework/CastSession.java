/*
 * Stand-in for the Cast framework's CastSession (not served): no session ever starts, so nothing
 * creates one.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastSession extends Session {

    CastSession() {
    }

    public abstract RemoteMediaClient getRemoteMediaClient();

    public abstract CastDevice getCastDevice();
}
