/*
 * Reports loading stations for a genre and returns the GenreModel with the result list.
 */
package com.welnera.radioworld.interfaces;

import com.welnera.radioworld.models.GenreModel;
import com.welnera.radioworld.models.StationModel;

import java.util.List;

public interface OnGenreStationListCallback {
    void onStart();

    void onComplete(List<StationModel> stationList, GenreModel genreModel);

    void onCancel();
}
