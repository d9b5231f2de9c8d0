package com.welnera.radioworld.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * A like button shown as an image. A tap plays a short bounce and calls liked on the listener,
 * which reads isLiked and sets the new state itself (the mini player adds or removes the favourite
 * from the state it finds; the chat's emoji buttons send on every tap). The liked state is the
 * view's selected state, so a selector drawable with state_selected gives the two looks.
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
        animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                animate().scaleX(1f).scaleY(1f).setDuration(100);
            }
        });
        if (mOnLikeListener != null) {
            mOnLikeListener.liked(this);
        }
        return super.performClick();
    }
}
