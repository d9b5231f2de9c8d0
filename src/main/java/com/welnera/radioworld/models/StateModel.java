/*
 * Serializable record for one state: an id, a name, a country, a station count kept as text, a
 * selection flag that starts false, and a flag image reference that starts empty.
 * getStationCountInt converts the count to a number and never throws. The other members are plain
 * getters and setters.
 */
package com.welnera.radioworld.models;

import android.text.TextUtils;

import java.io.Serializable;

public class StateModel implements Serializable {

   private String stateId;
   private String stateName;
   private String stationCount;
   private String stateCountry;
   private boolean isSelected=false;
   private String stateFlagImg="";

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    /**
     * Returns 0 for null or empty text and, through the catch, for anything Integer.parseInt
     * rejects. "45" gives 45, "" gives 0, and "4.5" or "99999999999" give 0, because neither
     * parses to an int.
     */
    public int getStationCountInt() {

        try {
            if(TextUtils.isEmpty(stationCount))
                return 0;
            else
                return Integer.parseInt(stationCount);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public String getStationCount() {
        return stationCount;
    }

    public void setStationCount(String stationCount) {
        this.stationCount = stationCount;
    }

    public String getStateCountry() {
        return stateCountry;
    }

    public void setStateCountry(String stateCountry) {
        this.stateCountry = stateCountry;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getStateFlagImg() {
        return stateFlagImg;
    }

    public void setStateFlagImg(String stateFlagImg) {
        this.stateFlagImg = stateFlagImg;
    }
}
