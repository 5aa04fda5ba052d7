/*
 * One row per reading: the full constructor sets both values and nothing changes them afterwards;
 * the empty constructor lets Sugar rebuild records read from the table.
 */
package com.dalvirel.demosot.models;

import com.orm.SugarRecord;

/**
 * Sugar ORM record for one day's step count from the health tracker.
 */
public class Steps extends SugarRecord {

    /**
     * Kept as text, in whatever format the source gives it (the server's dateTime, or the
     * placeholder "--/--/---- ").
     */
    private String date;

    private int numOfSteps;

    public Steps() {

    }

    public Steps(String date, int numOfSteps) {
        this.date = date;
        this.numOfSteps = numOfSteps;
    }

    public String getDate() {
        return date;
    }

    public int getNumOfSteps() {
        return numOfSteps;
    }
}
