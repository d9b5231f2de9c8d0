/*
 * Serializable record for one genre: an id, a title, a station count kept as text, and an image
 * reference that starts as an empty string rather than null.
 */
package com.welnera.radioworld.models;

import android.text.TextUtils;

import java.io.Serializable;

public class GenreModel implements Serializable {

    private String genreId;
    private String genreTitle;
    private String genreStationCount;
    private String genreImage="";

    public String getGenreId() {
        return genreId;
    }

    public void setGenreId(String genreId) {
        this.genreId = genreId;
    }

    /**
     * Turns a null or empty title into "" so display code never gets null. Unlike the country and
     * location getters, it does not trim, so " Jazz " is returned with its spaces.
     */
    public String getGenreTitle() {
        if(TextUtils.isEmpty(genreTitle))
            return "";
        else
            return genreTitle;
    }

    public void setGenreTitle(String genreTitle) {
        this.genreTitle = genreTitle;
    }

    public String getGenreStationCount() {
        return genreStationCount;
    }

    public void setGenreStationCount(String genreStationCount) {
        this.genreStationCount = genreStationCount;
    }

    public String getGenreImage() {
        return genreImage;
    }

    public void setGenreImage(String genreImage) {
        this.genreImage = genreImage;
    }
}
