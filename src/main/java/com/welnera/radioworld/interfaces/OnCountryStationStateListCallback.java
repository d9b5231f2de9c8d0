/*
 * Returns the country and state lists as plain objects, together with the selected CountryModel.
 */
package com.welnera.radioworld.interfaces;

import com.welnera.radioworld.models.CountryModel;

import java.util.List;

public interface OnCountryStationStateListCallback {
    void onStart();

    void onComplete(List<Object> country, List<Object> state, CountryModel model);

    void onCancel();
}
