/*
 * One selectable filter entry, pairing a type code with its label and a selection flag. Only the
 * selection can change after construction.
 */
package com.welnera.radioworld.models;

import java.io.Serializable;

public class FilterTypeSpecialModel implements Serializable
{
    /**
     * Type codes for the filter. The field initializer picks FILTER_TYPE_POPULAR_STATION, but the
     * only constructor always overwrites it with the caller's value.
     */
    public static final int FILTER_TYPE_POPULAR_STATION = 1001;
    public static final int FILTER_TYPE_ALL_FILTER = 1002;

    private int filterType = FILTER_TYPE_POPULAR_STATION;
    private String filterText = "";
    private boolean isSelected;

    public FilterTypeSpecialModel(int filterType, String filterText, boolean isSelected) {
        this.filterType = filterType;
        this.filterText = filterText;
        this.isSelected = isSelected;
    }

    public int getFilterType() {
        return filterType;
    }

    public String getFilterText() {
        return filterText;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
