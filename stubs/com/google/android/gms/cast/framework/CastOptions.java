/*
 * Stand-in for the Cast framework's CastOptions (not served): the options the app's provider
 * builds; nothing reads them, since no receiver is ever found.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/**
 * Settings are only stored here, while the SDK's CastOptions also offers a getter for each.
 */
public class CastOptions {

    private String mReceiverApplicationId;
    private boolean mEnableReconnectionService;
    private boolean mStopReceiverApplicationWhenEndingSession;
    private CastMediaOptions mCastMediaOptions;

    private CastOptions() {
    }

    public static class Builder {

        private final CastOptions mOptions = new CastOptions();

        public Builder setEnableReconnectionService(boolean enable) {
            mOptions.mEnableReconnectionService = enable;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            mOptions.mStopReceiverApplicationWhenEndingSession = stop;
            return this;
        }

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            mOptions.mReceiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            mOptions.mCastMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return mOptions;
        }
    }
}
