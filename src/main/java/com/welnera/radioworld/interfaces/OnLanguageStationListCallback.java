/*
 * Reports loading stations for a language and returns the LanguageModel with the result list.
 */
package com.welnera.radioworld.interfaces;

import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.models.language.LanguageModel;

import java.util.List;

public interface OnLanguageStationListCallback {
    void onStart();

    void onComplete(List<StationModel> stationList, LanguageModel languageModel);

    void onCancel();
}
