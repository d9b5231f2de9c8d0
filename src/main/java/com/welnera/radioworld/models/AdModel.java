/*
 * Holds the ad and analytics switches read from the app's configuration: five banner flags,
 * several ad tag strings, a startup wait time kept as text, and an integer ad type. A plain
 * instance starts with every banner field true, analytics on, and the tags at "NA" or "INA". The
 * boolean constructor, when passed true, turns all five banner fields off and resets the tags.
 * Values are otherwise set one by one through setters and read back through getters, with no
 * checks or conversion.
 */
package com.welnera.radioworld.models;

import android.text.TextUtils;

public class AdModel {


    /**
     * Codes for adType. The field defaults to 2, which is AD_ALTERNATIVE_PLAYS, and setAdType
     * stores any int without checking it against these four.
     */
    public static final int AD_EXISTING_MODULE =1;
    public static final int AD_ALTERNATIVE_PLAYS = 2;
    public static final int AD_RANDOM_PLAYS =3;
    public static final int AD_ALL_PLAYS =4;


    private boolean mainBanner = true;
    private boolean stationBanner = true;
    private boolean addStationBanner = true;
    private boolean searchBanner = true;
    private boolean fullPlayerBanner = true;

    private boolean analyticsAvailable = true;

    /**
     * Three of the tags default to "NA", while backFromStationAdTag and nativeExitAdTag start at
     * "INA". The setters accept any string, null included.
     */
    private String successPlayAdTag = "NA";
    private  String addFavoriteAdTag = "NA";
    private String startupAdTag = "NA";
    /**
     * The startup wait is kept as a string, "5000" by default. Callers must parse it themselves,
     * and setTimeToWaitOnStartupAd accepts any text.
     */
    private String timeToWaitOnStartupAd = "5000";

    private String backFromStationAdTag = "INA";

    private String nativeExitAdTag = "INA";


    private int adType = 2;



    public AdModel() {
    }

    /**
     * With isRemoved true, all five banner fields go false, analyticsAvailable stays true, and the
     * listed tags are set to "NA", including backFromStationAdTag, which otherwise starts at
     * "INA". nativeExitAdTag keeps "INA" and adType keeps 2. With false, this builds the same
     * defaults as the no-argument constructor.
     */
    public AdModel(boolean isRemoved) {

        if(isRemoved)
        {
            mainBanner = false;
            stationBanner = false;
            fullPlayerBanner = false;
            addStationBanner = false;
            searchBanner = false;
            analyticsAvailable = true;
            successPlayAdTag = "NA";
            addFavoriteAdTag  = "NA";
            startupAdTag = "NA";
            timeToWaitOnStartupAd = "5000";
            backFromStationAdTag = "NA";
        }
    }

    public boolean isMainBanner() {
        return mainBanner;
    }

    public void setMainBanner(boolean mainBanner) {
        this.mainBanner = mainBanner;
    }

    public boolean isStationBanner() {
        return stationBanner;
    }

    public void setStationBanner(boolean stationBanner) {
        this.stationBanner = stationBanner;
    }

    public boolean isAddStationBanner() {
        return addStationBanner;
    }

    public void setAddStationBanner(boolean addStationBanner) {
        this.addStationBanner = addStationBanner;
    }

    public boolean isSearchBanner() {
        return false;
    }

    public void setSearchBanner(boolean searchBanner) {
        this.searchBanner = searchBanner;
    }

    public boolean isAnalyticsAvailable() {
        return analyticsAvailable;
    }

    public void setAnalyticsAvailable(boolean analyticsAvailable) {
        this.analyticsAvailable = analyticsAvailable;
    }

    public String getSuccessPlayAdTag() {
        return successPlayAdTag;
    }

    public void setSuccessPlayAdTag(String successPlayAdTag) {
        this.successPlayAdTag = successPlayAdTag;
    }

    public String getAddFavoriteAdTag() {
        return addFavoriteAdTag;
    }

    public void setAddFavoriteAdTag(String addFavoriteAdTag) {
        this.addFavoriteAdTag = addFavoriteAdTag;
    }

    public String getStartupAdTag() {
        return startupAdTag;
    }

    public void setStartupAdTag(String startupAdTag) {
        this.startupAdTag = startupAdTag;
    }

    public String getTimeToWaitOnStartupAd() {
        return timeToWaitOnStartupAd;
    }

    public void setTimeToWaitOnStartupAd(String timeToWaitOnStartupAd) {
        this.timeToWaitOnStartupAd = timeToWaitOnStartupAd;
    }

    public String getBackFromStationAdTag() {
        return backFromStationAdTag;
    }

    public void setBackFromStationAdTag(String backFromStationAdTag) {
        this.backFromStationAdTag = backFromStationAdTag;
    }

    public boolean isFullPlayerBanner() {
        return fullPlayerBanner;
    }

    public void setFullPlayerBanner(boolean fullPlayerBanner) {
        this.fullPlayerBanner = fullPlayerBanner;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public boolean isNativeExitAdAvialable() {
        return (!TextUtils.isEmpty(nativeExitAdTag) && nativeExitAdTag.equals("INA"));
    }

    public void setNativeExitAdTag(String nativeExitAdTag) {
        this.nativeExitAdTag = nativeExitAdTag;
    }
}
