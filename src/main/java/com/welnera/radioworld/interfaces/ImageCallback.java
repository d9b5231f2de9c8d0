/*
 * Gets the outcome of a bitmap load, either the decoded image or a failure drawable.
 */
package com.welnera.radioworld.interfaces;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ImageCallback {
    void onBitmapLoaded(Bitmap bitmap);
    void onBitmapFailed(Drawable errorDrawable);
}
