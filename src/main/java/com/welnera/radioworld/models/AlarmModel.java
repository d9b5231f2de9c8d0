/*
 * Serializable record of one scheduled alarm. It holds the station to play (id, name, genre and
 * country), a program name, the trigger time as a long, a repeat flag, and the days of the week
 * packed into one string. All members are plain getters and setters with no checks. Strings stay
 * null and alarmTime stays 0 until set.
 */
package com.welnera.radioworld.models;

import java.io.Serializable;

public class AlarmModel implements Serializable
{

    private String alarmStationId;
    private String alarmStationName;
    private String alarmStationGenre;
    private String alarmStationCountry;
    private String alarmProgramName;
    /**
     * This class fixes no unit or time base for the value; it stores whatever long the caller
     * passes.
     */
    private long alarmTime;
    private boolean repeat;
    /**
     * The days are kept as one string whose format is decided by callers. Nothing here parses or
     * validates it.
     */
    private String daysOfWeek;


    public String getAlarmStationId() {
        return alarmStationId;
    }

    public void setAlarmStationId(String alarmStationId) {
        this.alarmStationId = alarmStationId;
    }

    public String getAlarmStationName() {
        return alarmStationName;
    }

    public void setAlarmStationName(String alarmStationName) {
        this.alarmStationName = alarmStationName;
    }

    public String getAlarmStationGenre() {
        return alarmStationGenre;
    }

    public void setAlarmStationGenre(String alarmStationGenre) {
        this.alarmStationGenre = alarmStationGenre;
    }

    public String getAlarmStationCountry() {
        return alarmStationCountry;
    }

    public void setAlarmStationCountry(String alarmStationCountry) {
        this.alarmStationCountry = alarmStationCountry;
    }

    public String getAlarmProgramName() {
        return alarmProgramName;
    }

    public void setAlarmProgramName(String alarmProgramName) {
        this.alarmProgramName = alarmProgramName;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }
}
