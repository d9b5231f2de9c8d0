/*
 * Stand-in for Google Mobile Ads' banner AdView: an empty FrameLayout that layouts can hold. A
 * load never fills: the listener hears onAdFailedToLoad on the main looper. The last request is
 * kept (mAdRequest), as the real view keeps it while loading.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener mAdListener;
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdRequest mAdRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        mAdRequest = adRequest;
        if (mAdListener != null) {
            mAdListener.postNoFill();
        }
    }

    public void destroy() {
        mAdListener = null;
    }
}
