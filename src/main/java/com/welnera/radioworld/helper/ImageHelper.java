/*
 * Loads images with Glide, tied to the application context, in three ways: a URL straight into an
 * ImageView with one placeholder, a URL decoded to a Bitmap and handed to an ImageCallback, or an
 * in-memory Bitmap re-encoded and shown. The instance is shared, created eagerly and holds no
 * state.
 */
package com.welnera.radioworld.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.interfaces.ImageCallback;

import java.io.ByteArrayOutputStream;

public class ImageHelper {
    private static final ImageHelper ourInstance = new ImageHelper();

    private ImageHelper() {
    }

    public static ImageHelper getInstance() {
        return ourInstance;
    }

    public void displayImage(String imageUrl, int placeHolderResource, ImageView imageView) {

        // The same resource serves as placeholder while loading and as error image, so a failed
        // load leaves the placeholder visible.
        Glide.with(AppApplication.getInstance().getApplicationContext())
                .load(imageUrl)
                .apply(new RequestOptions().error(placeHolderResource).
                        placeholder(placeHolderResource))
                .into(imageView);
    }

    /**
     * The bitmap goes to the callback instead of a view, and a null resource is skipped without
     * telling the callback.
     */
    public void displayImage(String imageUrl, ImageCallback mCallback) {
        Glide.with(AppApplication.getInstance().getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (resource != null)
                            mCallback.onBitmapLoaded(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // No error image is set on this request, so errorDrawable may be null.
                        mCallback.onBitmapFailed(errorDrawable);
                    }
                });
    }

    public void displayBitmap(Bitmap stationPicture, int errorImage, ImageView imageView) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap is encoded to PNG bytes, where the quality value has no effect because PNG is
        // lossless, and Glide decodes them again.
        stationPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] imageToLoad = stream.toByteArray();
        Glide.with(AppApplication.getInstance().getApplicationContext())
                .asBitmap()
                .load(imageToLoad)
                .apply(new RequestOptions().error(errorImage)).into(imageView);
    }

}
