/*
 * Holds one podcast's id, image, local image, name, category, stream count, description, language
 * and heading as strings. All of them are filled through setters after the no-argument
 * constructor. Every getter returns the stored value unchanged, so an unset field comes back null,
 * unlike StationModel's getters, which substitute "". The class is Serializable, so an instance
 * can be passed whole wherever a Serializable is accepted.
 */
package com.welnera.radioworld.models.podcast;

import java.io.Serializable;

public class PodCastModel implements Serializable {

    private String mPodCastId;
    private String mPodCastImage;
    private String mPodCastName;
    private String mPodCastCategory;
    /**
     * The stream count is stored as text; this class does no parsing, so any numeric use must
     * convert it and handle null or non-numeric values.
     */
    private String mPodCastStreamCount;
    private String mPodCastDescription;
    private String mPodCastLang;
    private String mPodCastHeading;
    /**
     * The local image is a separate field from mPodCastImage, and setting one leaves the other
     * unchanged.
     */
    private String mPodCastLocalImage;

    /**
     * Leaves every field null until the matching setter is called.
     */
    public PodCastModel() {
    }

    public String getPodCastHeading() {
        return mPodCastHeading;
    }

    public void setPodCastHeading(String mPodCastHeading) {
        this.mPodCastHeading = mPodCastHeading;
    }

    public String getPodCastId() {
        return mPodCastId;
    }

    public void setPodCastId(String mPodCastId) {
        this.mPodCastId = mPodCastId;
    }

    public String getPodCastName() {
        return mPodCastName;
    }

    public void setPodCastName(String mPodCastName) {
        this.mPodCastName = mPodCastName;
    }

    public String getPodCastLang() {
        return mPodCastLang;
    }

    public void setPodCastLang(String mPodCastLang) {
        this.mPodCastLang = mPodCastLang;
    }

    public String getPodCastImage() {
        return mPodCastImage;
    }

    public void setPodCastImage(String mPodCastImage) {
        this.mPodCastImage = mPodCastImage;
    }

    public String getPodCastLocalImage() {
        return mPodCastLocalImage;
    }

    public void setPodCastLocalImage(String mPodCastLocalImage) {
        this.mPodCastLocalImage = mPodCastLocalImage;
    }

    public String getPodCastStreamCount() {
        return mPodCastStreamCount;
    }

    public void setPodCastStreamCount(String mPodCastStreamCount) {
        this.mPodCastStreamCount = mPodCastStreamCount;
    }

    public String getPodCastCategory() {
        return mPodCastCategory;
    }

    public void setPodCastCategory(String mPodCastCategory) {
        this.mPodCastCategory = mPodCastCategory;
    }

    public String getPodCastDescription() {
        return mPodCastDescription;
    }

    public void setPodCastDescription(String mPodCastDescription) {
        this.mPodCastDescription = mPodCastDescription;
    }
}
