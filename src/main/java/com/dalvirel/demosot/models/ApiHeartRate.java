/*
 * Read-only holder: Gson sets both fields and the getters return them unchanged; a missing value
 * stays 0.
 */
package com.dalvirel.demosot.models;

/**
 * One entry of the "heartRates" array of FitbitActivityGet, read with Gson:
 * {"dateTime": "...", "value": 72}. A quoted number is read as well.
 */
public class ApiHeartRate {

    private String dateTime;
    private int value;

    public String getDateTime() {
        return dateTime;
    }

    public int getValue() {
        return value;
    }
}
