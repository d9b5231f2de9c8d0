/*
 * Stand-in for the Cast framework's SessionProvider (not served): only named as a list type.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
