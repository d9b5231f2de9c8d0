/*
 * Tracks ad consent for users in the EEA using the consent SDK. checkConsentStatus asks the SDK
 * for the status and location and records whether the request came from the EEA. It then either
 * finishes at once, stores a known status, or hands off to showEEAConsentForm. The form reports
 * opening, closing and errors through the same OnEEAConsentListener, and a closed form's status is
 * given back to the SDK and stored. Every stored value lives in one private preferences file
 * reached through the application context, so any Context reads the same values.
 */
package com.welnera.radioworld.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.welnera.radioworld.R;

import java.net.URL;

/**
 * GDPR consent for ads over the consent SDK. The chosen ad type is kept in its own preferences:
 * 0 unknown, 1 non-personalised, 2 personalised.
 */
public class EEAConsentHelper {

    /**
     * Keys in the private preferences file; PREF_IN_EEA keeps the last location answer for when
     * the SDK cannot be asked.
     */
    private static final String PREF_FILE = "eea_consent_prefs";
    private static final String PREF_AD_TYPE = "eea_consent_ad_type";
    private static final String PREF_CONSENT_TAKEN = "eea_consent_taken";
    private static final String PREF_IN_EEA = "eea_consent_in_eea";

    /**
     * Created lazily; mConsentForm holds the form between load() and its loaded callback, which
     * shows it.
     */
    private static EEAConsentHelper mInstance;
    private ConsentForm mConsentForm;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static EEAConsentHelper getInstance() {
        if (mInstance == null) {
            mInstance = new EEAConsentHelper();
        }
        return mInstance;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * 0 until storeConsent has written a personalised or non-personalised choice.
     */
    public int getEEAConsentAdType(Context context) {
        return getPrefs(context).getInt(PREF_AD_TYPE, 0);
    }

    public Bundle getNonPersonalisedBundle(Context context) {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * True after a stored personalised or non-personalised choice, or after a check found the user
     * outside the EEA; false when nothing has been written.
     */
    public boolean isUserConsentTaken(Context context) {
        return getPrefs(context).getBoolean(PREF_CONSENT_TAKEN, false);
    }

    /**
     * The SDK's live answer wins; if asking it throws, the exception is logged and the value
     * stored by the last checkConsentStatus is used, false if none was stored.
     */
    public boolean isUserFromEEALocation(Context context) {
        try {
            return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return getPrefs(context).getBoolean(PREF_IN_EEA, false);
    }

    /**
     * Maps the status to 2, 1 or 0; for example UNKNOWN gives 0 and also clears
     * PREF_CONSENT_TAKEN, because taken is written as adType != 0.
     */
    private void storeConsent(Context context, ConsentStatus status) {
        int adType = 0;
        if (status == ConsentStatus.PERSONALIZED) {
            adType = 2;
        } else if (status == ConsentStatus.NON_PERSONALIZED) {
            adType = 1;
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so reads
        // right after this call already see the new values.
        getPrefs(context).edit().putInt(PREF_AD_TYPE, adType).putBoolean(PREF_CONSENT_TAKEN, adType != 0).apply();
        Logger.show("EEA consent ad type: " + adType);
    }

    /**
     * Asks for the stored status. Users outside the EEA complete at once; in the EEA a known
     * status is stored and an unknown one opens the form.
     */
    public void checkConsentStatus(final Activity activity, final OnEEAConsentListener listener) {
        final Context context = activity.getApplicationContext();
        final ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {context.getString(R.string.screens_consent_publisher_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                boolean inEea = consentInformation.isRequestLocationInEeaOrUnknown();
                // Written before branching, so the fallback in isUserFromEEALocation exists even
                // if the form fails later.
                getPrefs(context).edit().putBoolean(PREF_IN_EEA, inEea).apply();
                if (!inEea) {
                    // Outside the EEA no choice is asked, yet consent counts as taken; the stored
                    // ad type is left as it was.
                    getPrefs(context).edit().putBoolean(PREF_CONSENT_TAKEN, true).apply();
                    listener.onConsentComplete();
                } else if (consentStatus == ConsentStatus.UNKNOWN) {
                    showEEAConsentForm(activity, listener);
                } else {
                    storeConsent(context, consentStatus);
                    listener.onConsentComplete();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason) {
                // Nothing is stored on failure; the SDK's reason goes straight to the listener.
                listener.onConsentError(reason);
            }
        });
    }

    /**
     * Loads the consent form and shows it once loaded; the choice is stored when it closes.
     */
    public void showEEAConsentForm(final Activity activity, final OnEEAConsentListener listener) {
        final Context context = activity.getApplicationContext();
        URL privacyUrl;
        try {
            // A malformed URL ends the flow here with onConsentError, and no form is built.
            privacyUrl = new URL(context.getString(R.string.screens_consent_privacy_url));
        } catch (Exception e) {
            Crashlytics.logException(e);
            listener.onConsentError(e.getMessage());
            return;
        }
        mConsentForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // The activity may finish while the form loads; the form is then not
                        // shown.
                        if (!activity.isFinishing() && mConsentForm != null) {
                            mConsentForm.show();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        AnalyticsHelper.getInstance().sendEventOnConsentFormOpened("Opened");
                        listener.onConsentStart();
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        AnalyticsHelper.getInstance().sendEventOnConsentFormClosed(String.valueOf(consentStatus));
                        // The status is handed back to the SDK as well as to these preferences.
                        ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
                        storeConsent(context, consentStatus);
                        listener.onConsentComplete();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        AnalyticsHelper.getInstance().sendEventOnConsentFormError(errorDescription);
                        listener.onConsentError(errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Loading is asynchronous; showing happens only in onConsentFormLoaded.
        mConsentForm.load();
    }

    /**
     * onConsentStart fires when the form opens; onConsentComplete fires when a check or the form
     * finishes; onConsentError carries the SDK's text or an exception message.
     */
    public interface OnEEAConsentListener {
        void onConsentStart();

        void onConsentComplete();

        void onConsentError(String message);
    }
}
