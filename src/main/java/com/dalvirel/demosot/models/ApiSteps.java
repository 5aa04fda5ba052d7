/*
 * Read-only holder: Gson sets both fields and the getters return them unchanged; a missing value
 * stays 0 steps.
 */
package com.dalvirel.demosot.models;

/**
 * One entry of the "steps" array of FitbitActivityGet, read with Gson:
 * {"dateTime": "...", "value": 1234}. A quoted number is read as well.
 */
public class ApiSteps {

    private String dateTime;
    private int value;

    public String getDateTime() {
        return dateTime;
    }

    public int getValue() {
        return value;
    }
}
