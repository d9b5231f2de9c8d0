/*
 * Stand-in for the weekdays-buttons-bar library (not served): one day of the bar, with its
 * Calendar day id (Calendar.SUNDAY..SATURDAY), its full name and whether it is selected.
 */
package com.touchboarder.weekdaysbuttons;

public class WeekdaysDataItem {

    private final int mCalendarDayId;
    private final String mLabel;
    private boolean mSelected;

    WeekdaysDataItem(int calendarDayId, String label) {
        mCalendarDayId = calendarDayId;
        mLabel = label;
    }

    public int getCalendarDayId() {
        return mCalendarDayId;
    }

    public String getLabel() {
        return mLabel;
    }

    public boolean isSelected() {
        return mSelected;
    }

    void setSelected(boolean selected) {
        mSelected = selected;
    }
}
