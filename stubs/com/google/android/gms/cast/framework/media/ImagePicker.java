/*
 * Stand-in for the Cast framework's ImagePicker (not served): the app subclasses it to choose the
 * image shown for the cast media.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public abstract class ImagePicker {

    public ImagePicker() {
    }

    public abstract WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints);
}
