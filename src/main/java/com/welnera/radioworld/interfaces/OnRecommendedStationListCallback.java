/*
 * Reports the start, result and cancellation of loading the recommended stations.
 */
package com.welnera.radioworld.interfaces;

import com.welnera.radioworld.models.StationModel;

import java.util.List;

public interface OnRecommendedStationListCallback {
    void onStart();

    void onComplete(List<StationModel> stationList);

    void onCancel();
}
