/*
 * Stand-in for the Cast framework's ImageHints (not served): what kind of image is wanted.
 */
package com.google.android.gms.cast.framework.media;

public class ImageHints {

    private final int mType;

    public ImageHints(int type, int widthInPixels, int heightInPixels) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
