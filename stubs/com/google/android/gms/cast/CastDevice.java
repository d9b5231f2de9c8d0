/*
 * Stand-in for the Cast SDK's CastDevice (not served): no device is ever found, so nothing
 * creates one.
 */
package com.google.android.gms.cast;

public abstract class CastDevice {

    public abstract String getFriendlyName();
}
