/*
 * Stand-in for the Cast SDK's MediaLoadOptions (not served): whether a load autoplays.
 */
package com.google.android.gms.cast;

public class MediaLoadOptions {

    private boolean mAutoplay;

    private MediaLoadOptions() {
    }

    public static class Builder {

        private final MediaLoadOptions mOptions = new MediaLoadOptions();

        public Builder setAutoplay(boolean autoplay) {
            mOptions.mAutoplay = autoplay;
            return this;
        }

        public MediaLoadOptions build() {
            return mOptions;
        }
    }
}
