/*
 * Holds the data for a reminder notification request: the FCM token, an on-off flag, the device's
 * serial number and name, and a time kept as text. It does no persistence or validation, so
 * dateTimeUTC is passed along in whatever form it was given.
 */
package com.dalvirel.demosot.models;

public class NotificationReminderPost {

    /**
     * A fixed value with no getter or setter; it is set at construction and cannot change.
     */
    private final String zValue = "anything";

    private String deviceTokenFCM;

    private boolean isEnabled;

    private String serialNumber;

    private String dateTimeUTC;

    private String deviceName;

    public NotificationReminderPost() {

    }

    /**
     * The argument order differs from the assignment order, but each of the five fields gets its
     * own parameter.
     */
    public NotificationReminderPost(String deviceTokenFCM, boolean isEnabled, String serialNumber, String dateTimeUTC, String deviceName)
    {
        this.serialNumber = serialNumber;
        this.deviceTokenFCM = deviceTokenFCM;
        this.isEnabled = isEnabled;
        this.dateTimeUTC = dateTimeUTC;
        this.deviceName = deviceName;
    }

    public String getDeviceTokenFCM() {
        return deviceTokenFCM;
    }

    public void setDeviceTokenFCM(String deviceTokenFCM) {
        this.deviceTokenFCM = deviceTokenFCM;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDateTimeUTC() {
        return dateTimeUTC;
    }

    public void setDateTimeUTC(String dateTimeUTC) {
        this.dateTimeUTC = dateTimeUTC;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
