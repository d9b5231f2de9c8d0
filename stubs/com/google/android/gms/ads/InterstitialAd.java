/*
 * Stand-in for Google Mobile Ads' InterstitialAd: a load never fills (the listener hears
 * onAdFailedToLoad on the main looper), so it is never loaded and show() does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener mAdListener;
    private String mAdUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (mAdListener != null) {
            mAdListener.postNoFill();
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
