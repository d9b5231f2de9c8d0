/*
 * Stand-in for the Cast framework's Session (not served): no session ever starts, so nothing
 * creates one.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {

    Session() {
    }

    public abstract boolean isConnected();
}
