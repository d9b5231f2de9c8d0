/*
 * Stand-in for the Cast framework's CastMediaOptions (not served): holds the image picker.
 */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    private ImagePicker mImagePicker;

    private CastMediaOptions() {
    }

    public static class Builder {

        private final CastMediaOptions mOptions = new CastMediaOptions();

        public Builder setImagePicker(ImagePicker imagePicker) {
            mOptions.mImagePicker = imagePicker;
            return this;
        }

        public CastMediaOptions build() {
            return mOptions;
        }
    }
}
