/*
 * Reports the start, result and cancellation of fetching the list of genres.
 */
package com.welnera.radioworld.interfaces;

import com.welnera.radioworld.models.GenreModel;

import java.util.List;

public interface OnGenreListCallback {
    void onStartTask();

    void onCompleteTask(List<GenreModel> genreList);

    void onCancelTask();
}
