/*
 * Reports a station's favourite status whenever it is toggled.
 */
package com.welnera.radioworld.interfaces;

public interface OnFavoriteUpdateListener {
    void onFavoriteToggle(boolean isFavorite);
}
