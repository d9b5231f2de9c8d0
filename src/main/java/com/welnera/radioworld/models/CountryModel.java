/*
 * Serializable description of one country. It holds display, English and alias names, an ISO code,
 * a flag reference, three booleans for state, city and province lookups, and a station count kept
 * as text. The three name getters return "" for null or empty values and trim whitespace
 * otherwise, so callers can display or compare them without null checks. The other getters return
 * stored values unchanged.
 */
package com.welnera.radioworld.models;

import android.text.TextUtils;

import java.io.Serializable;

public class CountryModel implements Serializable {

    private String countryName;
    private String countryNameEnglish;
    private String countryAliasName;
    private String countryIsoCode;
    private String countryFlag;
    private boolean stateApiFlag;
    private boolean cityApiFlag;
    private boolean provinceApiFlag;
    /**
     * The count is kept as received text; getStationCountInt converts it again on each call.
     */
    private String stationCount;

    /**
     * For example, " France " comes back as "France". A value of only spaces passes the isEmpty
     * check and trims to "".
     */
    public String getCountryName() {

        if(TextUtils.isEmpty(countryName))
            return "";
        return countryName.trim();
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getStationCount() {
        return stationCount;
    }

    public void setStationCount(String stationCount) {
        this.stationCount = stationCount;
    }

    /**
     * Parses stationCount with Integer.parseInt and no guard. "120" gives 120, while null, "" or
     * "1,200" throw NumberFormatException. StateModel's version of this method returns 0 in those
     * cases instead.
     */
    public int getStationCountInt() {

        int stationCountInt = Integer.parseInt(stationCount);
        return stationCountInt;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }

    public String getCountryFlag() {
        return countryFlag;
    }

    public void setCountryFlag(String countryFlag) {
        this.countryFlag = countryFlag;
    }

    public boolean isStateApiFlag() {
        return stateApiFlag;
    }

    public void setStateApiFlag(boolean stateApiFlag) {
        this.stateApiFlag = stateApiFlag;
    }

    public boolean isCityApiFlag() {
        return cityApiFlag;
    }

    public void setCityApiFlag(boolean cityApiFlag) {
        this.cityApiFlag = cityApiFlag;
    }

    public boolean isProvinceApiFlag() {
        return provinceApiFlag;
    }

    public void setProvinceApiFlag(boolean provinceApiFlag) {
        this.provinceApiFlag = provinceApiFlag;
    }

    public String getCountryNameEnglish() {
        if(TextUtils.isEmpty(countryNameEnglish))
            return "";
        return countryNameEnglish.trim();
    }

    public void setCountryNameEnglish(String countryNameEnglish) {
        this.countryNameEnglish = countryNameEnglish;
    }

    public String getCountryAliasName() {

        if(TextUtils.isEmpty(countryAliasName))
            return "";
        return countryAliasName.trim();
    }

    public void setCountryAliasName(String countryAliasName) {
        this.countryAliasName = countryAliasName;
    }
}
