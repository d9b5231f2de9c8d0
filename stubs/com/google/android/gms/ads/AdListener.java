/*
 * Stand-in for Google Mobile Ads' AdListener. The stand-in ads never fill, so only
 * onAdFailedToLoad is ever called (posted on the main looper); the methods are no-ops to override.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    /** Tells this listener, later on the main looper, that no ad filled. */
    void postNoFill() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
