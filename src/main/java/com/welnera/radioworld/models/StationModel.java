/*
 * Holds one radio station's identity, stream, location, popularity and language details, mostly as
 * strings, plus a last-played time, an integer type and a boolean link flag. Eleven getters
 * normalise their field, returning "" for null or empty text and trimming anything else.
 * getMimeType also returns "" for null or empty but does not trim, and the remaining string
 * getters hand back the raw field, null included. Play and favourite counts are stored as text and
 * parsed to int only on request. Instances are Serializable and can be copied with clone.
 */
package com.welnera.radioworld.models;

import android.text.TextUtils;

import java.io.Serializable;

public class StationModel implements Serializable, Cloneable {

    private String rowId;
    private String stationId;
    private String stationName;
    private String streamLink;
    private String streamType;
    private String addedBy;
    private String favoriteCount;
    private String playCount;
    private String stationGenre;
    private String stationCountry;
    private String stationCity;
    private String stationState;
    private String imageUrl;
    private String stationBitrate;

    /**
     * Starts at -1 for every new instance under either constructor, and getLastPlayedTime reports
     * -1 until setLastPlayedTime stores another value.
     */
    private long lastPlayedTime = -1;

    private String timesPlayed;
    private String stationCountryCode;

    private String stationShortUrl;
    private String stationISO3LanguageCode;
    private String stationLanguage;

    private String stationCallsign;
    private String stationFrequency;
    private String moreStationFlag;
    private String stationWebUrl;

    private String mimeType;
    private boolean shotcastLink;

    /**
     * Each new instance starts at 151; field initializers run for both constructors, so the
     * seven-argument one keeps this value too.
     */
    private int stationType = 151;

    /**
     * Setting shotcastLink to false here matches the default a boolean field already has, so both
     * constructors leave it false.
     */
    public StationModel() {
        shotcastLink = false;
    }

    /**
     * Maps the feed-style arguments onto station fields: streamId to stationId, streamTitle to
     * stationName, streamFormat to streamType, categoryName to stationGenre, countryNAme to
     * stationCountry and logoUrl to imageUrl. Every other string field stays null.
     */
    public StationModel(String streamId, String streamTitle, String streamLink, String streamFormat, String categoryName, String countryNAme, String logoUrl) {
        super();

        this.stationId = streamId;
        this.stationName = streamTitle;
        this.streamLink = streamLink;
        this.streamType = streamFormat;
        this.stationGenre = categoryName;
        this.stationCountry = countryNAme;
        this.imageUrl = logoUrl;
    }

    /**
     * Null or empty gives ""; anything else is trimmed, so " 42 " returns "42", and a value of
     * only spaces returns "" after trimming. The same rule holds for the other ten trimming
     * getters.
     */
    public String getStationId() {
        if (TextUtils.isEmpty(stationId)) {
            return "";
        } else {
            return stationId.trim();
        }
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getStationName() {
        if (TextUtils.isEmpty(stationName)) {
            return "";
        } else {
            return stationName.trim();
        }
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getStreamLink() {
        if (TextUtils.isEmpty(streamLink)) {
            return "";
        } else {
            return streamLink.trim();
        }
    }

    public void setStreamLink(String streamLink) {
        this.streamLink = streamLink;
    }

    public String getStreamType() {
        if (TextUtils.isEmpty(streamType)) {
            return "";
        } else {
            return streamType.trim();
        }
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getStationGenre() {
        if (TextUtils.isEmpty(stationGenre)) {
            return "";
        } else {
            return stationGenre.trim();
        }
    }

    public void setStationGenre(String stationGenre) {
        this.stationGenre = stationGenre;
    }

    public String getStationCountry() {
        if (TextUtils.isEmpty(stationCountry)) {
            return "";
        } else {
            return stationCountry.trim();
        }
    }

    public void setStationCountry(String stationCountry) {
        this.stationCountry = stationCountry;
    }

    public int getStationType() {
        return stationType;
    }

    public void setStationType(int stationType) {
        this.stationType = stationType;
    }

    /**
     * Returns the raw field with no "" substitution, so an unset addedBy comes back null. The same
     * holds for bitrate, timesPlayed, country code, short URL, the language fields,
     * moreStationFlag and the web URL.
     */
    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public String getPlayCount() {
        return playCount;
    }

    /**
     * Parses playCount on each call. Null, empty, non-numeric or out-of-range text yields 0, and
     * nothing is trimmed first: "12" gives 12, but " 12" or "12.0" makes parseInt throw, so the
     * method returns 0.
     */
    public int getPlayCountInt() {
        if (TextUtils.isEmpty(playCount)) {
            return 0;
        } else {
            try {
                return Integer.parseInt(playCount);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public void setPlayCount(String playCount) {
        this.playCount = playCount;
    }

    public String getFavoriteCount() {
        return favoriteCount;
    }

    /**
     * Follows the same parsing rules as getPlayCountInt, applied to favoriteCount; for example "7"
     * gives 7 and "abc" gives 0.
     */
    public int getFavoriteCountInt() {
        if (TextUtils.isEmpty(favoriteCount)) {
            return 0;
        } else {
            try {
                return Integer.parseInt(favoriteCount);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public void setFavoriteCount(String favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public String getStationCity() {
        if (TextUtils.isEmpty(stationCity)) {
            return "";
        } else {
            return stationCity.trim();
        }
    }

    public void setStationCity(String stationCity) {
        this.stationCity = stationCity;
    }

    public String getImageUrl() {
        if (TextUtils.isEmpty(imageUrl)) {
            return "";
        } else {
            return imageUrl.trim();
        }
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStationBitrate() {
        return stationBitrate;
    }

    public void setStationBitrate(String stationBitrate) {
        this.stationBitrate = stationBitrate;
    }

    /**
     * timesPlayed is stored apart from playCount; neither setter updates the other, and
     * getPlayCountInt reads only playCount.
     */
    public String getTimesPlayed() {
        return timesPlayed;
    }

    public void setTimesPlayed(String timesPlayed) {
        this.timesPlayed = timesPlayed;
    }

    public long getLastPlayedTime() {
        return lastPlayedTime;
    }

    public void setLastPlayedTime(long lastPlayedTime) {
        this.lastPlayedTime = lastPlayedTime;
    }

    public String getStationCountryCode() {
        return stationCountryCode;
    }

    public void setStationCountryCode(String stationCountryCode) {
        this.stationCountryCode = stationCountryCode;
    }

    public String getStationState() {
        if (TextUtils.isEmpty(stationState)) {
            return "";
        } else {
            return stationState.trim();
        }
    }

    public void setStationState(String stationState) {
        this.stationState = stationState;
    }

    public String getStationShortUrl() {
        return stationShortUrl;
    }

    public void setStationShortUrl(String stationShortUrl) {
        this.stationShortUrl = stationShortUrl;
    }

    public String getStationISO3LanguageCode() {
        return stationISO3LanguageCode;
    }

    public void setStationISO3LanguageCode(String stationISO3LanguageCode) {
        this.stationISO3LanguageCode = stationISO3LanguageCode;
    }

    public String getStationLanguage() {
        return stationLanguage;
    }

    public void setStationLanguage(String stationLanguage) {
        this.stationLanguage = stationLanguage;
    }

    public String getStationCallsign() {
        if (TextUtils.isEmpty(stationCallsign)) {
            return "";
        } else {
            return stationCallsign.trim();
        }
    }

    public void setStationCallsign(String stationCallsign) {
        this.stationCallsign = stationCallsign;
    }

    public String getStationFrequency() {
        if (TextUtils.isEmpty(stationFrequency)) {
            return "";
        } else {
            return stationFrequency.trim();
        }
    }

    public void setStationFrequency(String stationFrequency) {
        this.stationFrequency = stationFrequency;
    }

    public String getMoreStationFlag() {
        return moreStationFlag;
    }

    public void setMoreStationFlag(String moreStationFlag) {
        this.moreStationFlag = moreStationFlag;
    }

    public String getStationWebUrl() {
        return stationWebUrl;
    }

    public void setStationWebUrl(String stationWebUrl) {
        this.stationWebUrl = stationWebUrl;
    }

    /**
     * Object.clone copies every field as is, so the copy shares the original's String references,
     * and a setter called on either object replaces only its own field. Because the class
     * implements Cloneable, the catch branch is not reached in normal use; if it were, null would
     * be returned.
     */
    @Override
    public StationModel clone() {
        try {
            return (StationModel) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns "" for null or empty like the trimming getters, but a non-empty mimeType comes back
     * untrimmed, so " audio " keeps its spaces.
     */
    public String getMimeType() {
        if (TextUtils.isEmpty(mimeType)) {
            return "";
        } else {
            return mimeType;
        }
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isShotcastLink() {
        return shotcastLink;
    }

    public void setShotcastLink(boolean shotcastLink) {
        this.shotcastLink = shotcastLink;
    }
}
