/*
 * Persists one error entry for a device through Sugar ORM. An entry keeps both the serial number
 * as text and a reference to the owning DeviceInfo. DeviceInfo reads these rows by the device_info
 * column that holds the device's id, but deleteErrorLog removes them by the serial_number column,
 * so both fields need to agree for the two paths to see the same rows.
 */
package com.dalvirel.demosot.models;

import com.orm.SugarRecord;

import java.util.Date;

public class ErrorLog extends SugarRecord{

    private String serialNumber;

    private Date recordedDate;

    private String errorCode;

    private String message;

    private DeviceInfo deviceInfo;

    public ErrorLog()
    {

    }

    public ErrorLog(String serialNumber, Date recordedDate, String errorCode, String message, DeviceInfo deviceInfo) {
        this.serialNumber = serialNumber;
        this.recordedDate = recordedDate;
        this.errorCode = errorCode;
        this.message = message;
        this.deviceInfo = deviceInfo;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Date getRecordedDate() {
        return recordedDate;
    }

    public void setRecordedDate(Date recordedDate) {
        this.recordedDate = recordedDate;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
