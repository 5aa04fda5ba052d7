/*
 * Persists one day's device usage record through Sugar ORM's SugarRecord, tying together a day
 * index, a command, motion and session counts, prescribed and used minutes, a compliance
 * percentage and a DeviceInfo. The usage date is kept as MM/dd/yyyy text but exposed as a Date, so
 * its accessors convert in both directions and fall back to today when conversion fails.
 */
package com.dalvirel.demosot.models;

import com.orm.SugarRecord;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ComplianceDetail extends SugarRecord {

    private int dayIndex;
    private String commandIssued;
    private int motionCount;
    private int sessionCount;
    private int prescribedMinutes;
    private Date creationDate;
    /**
     * MM/dd/yyyy text; the constructor stores its argument unchecked, while setUsageDate always
     * writes formatted text.
     */
    private String UsageDate;
    private float compliancePercentage;
    private int usedMinutes;
    private DeviceInfo deviceInfo;

    public ComplianceDetail() {
        super();
    }

    public ComplianceDetail(int dayIndex, String commandIssued, int motionCount, int sessionCount, int prescribedMinutes, Date creationDate, String usageDate, float compliancePercentage, int usedMinutes, DeviceInfo deviceInfo) {
        this.dayIndex = dayIndex;
        this.commandIssued = commandIssued;
        this.motionCount = motionCount;
        this.sessionCount = sessionCount;
        this.prescribedMinutes = prescribedMinutes;
        this.creationDate = creationDate;
        UsageDate = usageDate;
        this.compliancePercentage = compliancePercentage;
        this.usedMinutes = usedMinutes;
        this.deviceInfo = deviceInfo;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    public String getCommandIssued() {
        return commandIssued;
    }

    public void setCommandIssued(String commandIssued) {
        this.commandIssued = commandIssued;
    }

    public int getMotionCount() {
        return motionCount;
    }

    public void setMotionCount(int motionCount) {
        this.motionCount = motionCount;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getPrescribedMinutes() {
        return prescribedMinutes;
    }

    public void setPrescribedMinutes(int prescribedMinutes) {
        this.prescribedMinutes = prescribedMinutes;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }


    /**
     * Parses the stored text, and because only month, day and year survive, a Date set at 14:30
     * comes back as midnight of that day in the default time zone. If the text is null or
     * unparseable, it formats and reparses the current time, giving today at midnight; the last
     * catch returns the current instant with its time of day.
     */
    public Date getUsageDate() {
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        try {
            return format.parse(UsageDate);
        } catch (Exception e) {
            try {
                return format.parse(format.format(Calendar.getInstance().getTime()));
            } catch (ParseException e1) {
                return Calendar.getInstance().getTime();
            }
        }
    }

    /**
     * Drops the time of day by formatting to MM/dd/yyyy; a null argument makes format throw, and
     * the catch then stores today's date instead of null.
     */
    public void setUsageDate(Date usageDate) {
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        try {
            UsageDate = format.format(usageDate);
        } catch (Exception e) {
            UsageDate = format.format(Calendar.getInstance().getTime());
        }
    }

    public float getCompliancePercentage() {
        return compliancePercentage;
    }

    public void setCompliancePercentage(float compliancePercentage) {
        this.compliancePercentage = compliancePercentage;
    }

    public int getUsedMinutes() {
        return usedMinutes;
    }

    public void setUsedMinutes(int usedMinutes) {
        this.usedMinutes = usedMinutes;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
