/*
 * Serializable search location: a code, a name, a type, and the name of its country. The code,
 * name and country getters return "" for null or empty values and trim the rest. The type getter
 * returns the stored value unchanged.
 */
package com.welnera.radioworld.models;

import android.text.TextUtils;

import java.io.Serializable;

public class SearchLocationModel implements Serializable {


    private String locationCode;
    private String locationName;
    private String locationType;
    private String locationCountryName;


    /**
     * For example, " Texas " reads back as "Texas", and null reads back as "".
     */
    public String getLocationName() {

        if(TextUtils.isEmpty(locationName))
            return "";
        return locationName.trim();
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationCode() {

        if(TextUtils.isEmpty(locationCode))
            return "";
        return locationCode.trim();
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getLocationCountryName() {

        if(TextUtils.isEmpty(locationCountryName))
            return "";

        return locationCountryName.trim();
    }

    public void setLocationCountryName(String locationCountryName) {
        this.locationCountryName = locationCountryName;
    }

    /**
     * Unlike the other getters, this one has no empty check or trim. Callers comparing types must
     * handle null and stray spaces themselves.
     */
    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }
}
