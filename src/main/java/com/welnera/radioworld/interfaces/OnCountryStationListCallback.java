/*
 * Reports the progress of loading a country's station list, along with a state object.
 */
package com.welnera.radioworld.interfaces;

import com.welnera.radioworld.models.StationModel;

import java.util.List;

public interface OnCountryStationListCallback {
    void onStart();

    void onComplete(List<StationModel> stationList, Object stationState);

    void onCancel();
}
