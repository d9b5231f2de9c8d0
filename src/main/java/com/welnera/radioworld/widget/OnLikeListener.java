package com.welnera.radioworld.widget;

/**
 * Told by a LikeButton when it is tapped.
 */
public interface OnLikeListener {

    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
