/*
 * Stores one saved search API response: a type string, a date as a long, and the response data as
 * a string. The three-argument constructor fills all fields at once. The empty constructor leaves
 * the strings null and the date 0 for the setters to fill.
 */
package com.welnera.radioworld.models;

public class SearchApiBackupModel {



    private String mSearchApiType;
    private long mSearchApiDate;
    /**
     * Response data kept as plain text; nothing in this class parses or checks it.
     */
    private String mSearchApiData;



    public SearchApiBackupModel() {
    }


    public SearchApiBackupModel(String apiType, long apiDate, String apiData) {
        mSearchApiType = apiType;
        mSearchApiDate = apiDate;
        mSearchApiData = apiData;
    }

    public String getSearchApiType() {
        return mSearchApiType;
    }

    public void setSearchApiType(String mSearchApiType) {
        this.mSearchApiType = mSearchApiType;
    }

    public long getSearchApiDate() {
        return mSearchApiDate;
    }

    public void setSearchApiDate(long mSearchApiDate) {
        this.mSearchApiDate = mSearchApiDate;
    }

    public String getSearchApiData() {
        return mSearchApiData;
    }

    public void setSearchApiData(String mSearchApiData) {
        this.mSearchApiData = mSearchApiData;
    }
}
