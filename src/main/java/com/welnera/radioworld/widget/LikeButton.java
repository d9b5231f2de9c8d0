package com.welnera.radioworld.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * A like toggle shown as an image. A tap flips the liked state, plays a short bounce, then calls
 * liked or unLiked on the listener. The liked state is the view's selected state, so a selector
 * drawable with state_selected gives the two looks.
 */
public class LikeButton extends AppCompatImageView {

    private OnLikeListener mOnLikeListener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnLikeListener(OnLikeListener listener) {
        mOnLikeListener = listener;
    }

    public void setLiked(boolean liked) {
        setSelected(liked);
    }

    public boolean isLiked() {
        return isSelected();
    }

    @Override
    public boolean performClick() {
        setLiked(!isLiked());
        animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                animate().scaleX(1f).scaleY(1f).setDuration(100);
            }
        });
        if (mOnLikeListener != null) {
            if (isLiked()) {
                mOnLikeListener.liked(this);
            } else {
                mOnLikeListener.unLiked(this);
            }
        }
        return super.performClick();
    }
}
