/*
 * Configures the Cast framework for this app. getCastOptions ties the receiver ID from string
 * resources to media options whose image picker is ImagePickerImpl. The framework then asks that
 * picker for artwork, passing each item's metadata and a hint about where the image will be shown.
 */
package com.welnera.radioworld.cast;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;
import com.welnera.radioworld.R;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new ImagePickerImpl()).build();
        // Reconnection is enabled, and ending a session also stops the receiver app.
        return new CastOptions.Builder().setEnableReconnectionService(true)
                .setStopReceiverApplicationWhenEndingSession(true)
                .setReceiverApplicationId(context.getResources().getString(R.string.app_chromecast_id))
                .setCastMediaOptions(mediaOptions).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No extra session providers are supplied.
        return null;
    }


    public static class ImagePickerImpl extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, @NonNull ImageHints imageHints) {
            if (mediaMetadata == null) {
                return null;
            }
            List<WebImage> imgList = mediaMetadata.getImages();
            if (imgList == null || imgList.isEmpty()) {
                return null;
            }
            if (imgList.size() == 1) {
                return imgList.get(0);
            } else {
                // With two or more images, hint type 0 takes the first image and any other type
                // takes the second; e.g. three images with type 2 give the image at index 1, so
                // the third image is never picked.
                if (imageHints.getType() == 0) {
                    return imgList.get(0);
                } else {
                    return imgList.get(1);
                }
            }

        }
    }
}
