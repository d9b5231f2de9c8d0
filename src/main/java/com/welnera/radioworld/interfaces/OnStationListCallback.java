/*
 * Reports the start, result, error and cancellation of loading a list of stations.
 */
package com.welnera.radioworld.interfaces;

import com.welnera.radioworld.models.StationModel;

import java.util.List;

public interface OnStationListCallback {
    void onStart();
    void onComplete(List<StationModel> stationList);
    void onError();
    void onCancel();
}
