package com.welnera.radioworld.widget;

/**
 * Told by a LikeButton after a tap has changed its state.
 */
public interface OnLikeListener {

    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
