/*
 * Holds the three parts as given, checks no range and never changes them; split from 3725 seconds
 * they would read 1 hour, 2 minutes and 5 seconds.
 */
package com.dalvirel.demosot.models;

/**
 * A remaining treatment time split into hours, minutes and seconds, as built by
 * SystemManager.getTreatmentSessionTime from a count of seconds.
 */
public class TreatmentSessionTime {

    private int hour;
    private int minute;
    private int second;

    public TreatmentSessionTime(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }
}
