/*
 * One recent search entry: the searched text, its type as a string, and its insert time as a long.
 * It can be built empty and filled through setters, or built in one step by the three-argument
 * constructor. Accessor names drop the m prefix of the fields.
 */
package com.welnera.radioworld.models;

public class RecentSearchModel {

    private String mItemName;
    private String mItemType;
    private long mItemInsertTime;



    public RecentSearchModel() {
    }

    public RecentSearchModel(String mItemName, String mItemType, long mItemInsertTime) {
        this.mItemName = mItemName;
        this.mItemType = mItemType;
        this.mItemInsertTime = mItemInsertTime;
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String mItemName) {
        this.mItemName = mItemName;
    }

    public String getItemType() {
        return mItemType;
    }

    public void setItemType(String mItemType) {
        this.mItemType = mItemType;
    }

    public long getItemInsertTime() {
        return mItemInsertTime;
    }

    public void setItemInsertTime(long mItemInsertTime) {
        this.mItemInsertTime = mItemInsertTime;
    }
}
