/*
 * Stand-in for Google's consent SDK (not served): a consent form without a page. load() reports
 * loaded; show() reports opened, then closed with the stored status unchanged (no ad-free
 * choice), each on the main looper.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * Unlike the SDK's form, which loads a web page and reports the user's choice, this form has no
 * page, so the builder's options change nothing.
 */
public class ConsentForm {

    private final Context mContext;
    private final ConsentFormListener mListener;

    private ConsentForm(Builder builder) {
        mContext = builder.mContext;
        mListener = builder.mListener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onConsentFormLoaded();
                }
            }
        });
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onConsentFormOpened();
                    mListener.onConsentFormClosed(ConsentInformation.getInstance(mContext).getConsentStatus(), false);
                }
            }
        });
    }

    public static class Builder {

        private final Context mContext;
        private ConsentFormListener mListener;

        /**
         * The privacy URL is ignored here, while the SDK's form shows it as the policy link.
         */
        public Builder(Context context, URL privacyUrl) {
            mContext = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
