/*
 * Stand-in for Google's consent SDK (not served): answers as for a user outside the EEA, unless a
 * debug geography of the EEA is set (as the SDK allows for test devices). An update reports the
 * stored status (UNKNOWN until set) on the main looper; the status and the debug geography are
 * kept in the app's shared preferences, read through the context given each time.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private final SharedPreferences mPreferences;

    private ConsentInformation(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return mPreferences.getString("debug_geography", "").equals(DebugGeography.DEBUG_GEOGRAPHY_EEA.name());
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        mPreferences.edit().putString("debug_geography", debugGeography.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(mPreferences.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mPreferences.edit().putString("status", consentStatus.name()).apply();
    }
}
