/*
 * Stores device records through SugarRecord: a serial number plus a creation date and a creation
 * time, kept as separate strings exactly as the caller supplies them, with no parsing or format
 * check.
 */
package com.dalvirel.demosot.models;

import com.orm.SugarRecord;

public class SurveyStimDeviceInfo extends SugarRecord {

    /**
     * Date and time are kept as text, so sorting or comparing them depends entirely on the format
     * the caller writes.
     */
    private String serialNumber, createdDateString, createdTimeString;

    /**
     * Constructor
     */
    public SurveyStimDeviceInfo() {
    }

    public SurveyStimDeviceInfo(String serialNumber, String createdDateString, String createdTimeString) {
        this.serialNumber = serialNumber;
        this.createdDateString = createdDateString;
        this.createdTimeString = createdTimeString;
    }

    /**
     * Getters and setters
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCreatedDateString() {
        return createdDateString;
    }

    public void setCreatedDateString(String createdDateString) {
        this.createdDateString = createdDateString;
    }

    public String getCreatedTimeString() {
        return createdTimeString;
    }

    public void setCreatedTimeString(String createdTimeString) {
        this.createdTimeString = createdTimeString;
    }
}
