package com.welnera.radioworld.models;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A genre suggested by the search API. Both getters turn null or empty values into "" and trim
 * the rest.
 */
public class SearchGenreModel implements Serializable {

    private String genreId;
    private String genreTitle;

    public String getGenreId() {
        if (TextUtils.isEmpty(genreId))
            return "";
        return genreId.trim();
    }

    public void setGenreId(String genreId) {
        this.genreId = genreId;
    }

    public String getGenreTitle() {
        if (TextUtils.isEmpty(genreTitle))
            return "";
        return genreTitle.trim();
    }

    public void setGenreTitle(String genreTitle) {
        this.genreTitle = genreTitle;
    }
}
