/*
 * Groups the media items for one browse category: a display name, a key, an image resource int, a
 * flag for browsing from an API, and a list of MediaMetadataCompat entries. All members are plain
 * getters and setters, and the int defaults to 0.
 */
package com.welnera.radioworld.models;

import android.support.v4.media.MediaMetadataCompat;

import java.util.List;

public class MediaDataCompilerDM {

    private String categoryName;
    private String categoryKey;
    private int categoryImageRes;
    private boolean browseFromApi;

    /**
     * Stored by reference: setMetadataList keeps the caller's list and getMetadataList returns
     * that same object, so changes on either side are shared. The field is null until set.
     */
    private List<MediaMetadataCompat> metadataList;


    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getCategoryImageRes() {
        return categoryImageRes;
    }

    public void setCategoryImageRes(int categoryImageRes) {
        this.categoryImageRes = categoryImageRes;
    }

    public boolean isBrowseFromApi() {
        return browseFromApi;
    }

    public void setBrowseFromApi(boolean browseFromApi) {
        this.browseFromApi = browseFromApi;
    }

    public List<MediaMetadataCompat> getMetadataList() {
        return metadataList;
    }

    public void setMetadataList(List<MediaMetadataCompat> metadataList) {
        this.metadataList = metadataList;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public void setCategoryKey(String categoryKey) {
        this.categoryKey = categoryKey;
    }
}
