/*
 * One row per reading: the full constructor sets both values and nothing changes them afterwards;
 * the empty constructor lets Sugar rebuild records read from the table.
 */
package com.dalvirel.demosot.models;

import com.orm.SugarRecord;

/**
 * Sugar ORM record for one day's heart rate from the health tracker.
 */
public class HeartRates extends SugarRecord {

    /**
     * Kept as text, in whatever format the source gives it (the server's dateTime, or the
     * placeholder "--/--/---- ").
     */
    private String date;

    private int heartRate;

    public HeartRates() {

    }

    public HeartRates(String date, int heartRate) {
        this.date = date;
        this.heartRate = heartRate;
    }

    public String getDate() {
        return date;
    }

    public int getHeartRate() {
        return heartRate;
    }
}
