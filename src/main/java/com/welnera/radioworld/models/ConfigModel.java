/*
 * Gathers the app configuration in one object: version and user message text, the AdModel and
 * IBModel sub-settings, a default station, raw ad config text, and an image base URL with a preset
 * default. Only isNewVersionAvailable computes anything; the other members store and return
 * values.
 */
package com.welnera.radioworld.models;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.utils.Logger;

public class ConfigModel {

    private String newVersion;
    private String userMessage;
    private AdModel adModel;
    private IBModel ibModel;
    private StationModel defaultStation;
    private String adConfigData;
    /**
     * This default prefix stays in use unless the configuration supplies another through
     * setImageBaseUrl.
     */
    private String imageBaseUrl="http://images.example/wp-content/";

    /**
     * Compares newVersion with the installed version from AppApplication as integers. "12" against
     * "11" returns true, and "11" against "11" returns false. When the installed version is "NA",
     * it returns false without parsing. Otherwise both values are logged first, and both must be
     * decimal integer strings: Integer.parseInt throws NumberFormatException on null or on other
     * text, such as "1.2".
     */
    public boolean isNewVersionAvailable() {


        String appVersin= AppApplication.getAppVersion();

        if(!appVersin.equals("NA")) {

            Logger.show(appVersin);
            Logger.show(newVersion);

            if (Integer.parseInt(newVersion) > Integer.parseInt(appVersin)) {
                return true;
            } else {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getAdConfigData() {
        return adConfigData;
    }

    public void setAdConfigData(String adConfigData) {
        this.adConfigData = adConfigData;
    }

    public StationModel getDefaultStation() {
        return defaultStation;
    }

    public void setDefaultStation(StationModel defaultStation) {
        this.defaultStation = defaultStation;
    }

    public AdModel getAdModel() {
        return adModel;
    }

    public void setAdModel(AdModel adModel) {
        this.adModel = adModel;
    }

    public IBModel getIbModel() {
        return ibModel;
    }

    public void setIbModel(IBModel ibModel) {
        this.ibModel = ibModel;
    }

    public String getImageBaseUrl() {
        return imageBaseUrl;
    }

    public void setImageBaseUrl(String imageBaseUrl) {
        this.imageBaseUrl = imageBaseUrl;
    }
}
