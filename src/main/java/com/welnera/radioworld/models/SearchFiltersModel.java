/*
 * One search filter option: a name, a selected flag, a Drawable icon, and a tag string. The only
 * constructor takes all four values, and each can be replaced later through its setter.
 */
package com.welnera.radioworld.models;

import android.graphics.drawable.Drawable;

public class SearchFiltersModel {


    private String mFilterName;
    private boolean mIsFilterSelected;
    /**
     * The constructor and setFilterDrawable keep the caller's Drawable object itself, not a copy,
     * so the icon instance is shared with whoever passed it in.
     */
    private Drawable mFilterDrawable;
    private String mTag;

    public SearchFiltersModel(String mFilterName, boolean mIsFilterSelected, Drawable mFilterDrawable, String mTag) {
        this.mFilterName = mFilterName;
        this.mIsFilterSelected = mIsFilterSelected;
        this.mFilterDrawable = mFilterDrawable;
        this.mTag = mTag;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public boolean isIsFilterSelected() {
        return mIsFilterSelected;
    }

    public Drawable getFilterDrawable() {
        return mFilterDrawable;
    }

    public String getTag() {
        return mTag;
    }

    public void setFilterName(String mFilterName) {
        this.mFilterName = mFilterName;
    }

    /**
     * Only this setter changes the selection. Nothing here clears the selection of other filters,
     * so callers that want a single choice must do that themselves.
     */
    public void setIsFilterSelected(boolean mIsFilterSelected) {
        this.mIsFilterSelected = mIsFilterSelected;
    }

    public void setFilterDrawable(Drawable mFilterDrawable) {
        this.mFilterDrawable = mFilterDrawable;
    }

    public void setTag(String mTag) {
        this.mTag = mTag;
    }
}
