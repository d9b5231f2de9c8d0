/*
 * Stand-in for the Cast SDK's remote-display service (not served): only the package members that
 * the app's DelayedStartCheck and RemoteDisplayStopListener (same package) use, so they compile.
 * There is no remote display; the log methods write to logcat.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

public abstract class CastRemoteDisplayLocalService extends Service {

    private static final String TAG = "CastRemoteDisplay";

    boolean localServiceStarted;
    WeakReference<Callbacks> callbacks = new WeakReference<>(null);

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    static void logMessage(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }

    static void logWarning(CastRemoteDisplayLocalService service, String message) {
        Log.w(TAG, message);
    }

    static void clearSession(CastRemoteDisplayLocalService service, Object session) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
