/*
 * Adds one integer status to what CommandIssued already carries.
 */
package com.dalvirel.demosot.models;

public class LastStatusData extends CommandIssued{
    private int lastStatus;

    public int getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }
}
