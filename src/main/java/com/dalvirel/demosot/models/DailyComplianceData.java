/*
 * Holds one day's compliance figures on top of CommandIssued: a day index, a usage date, session
 * and motion counts, used and prescribed minutes and a percentage.
 */
package com.dalvirel.demosot.models;

import java.util.Date;

public class DailyComplianceData extends CommandIssued {

    private int dayIndex;
    /**
     * Kept as a Date, unlike ComplianceDetail's MM/dd/yyyy text, so the time of day is kept and a
     * null passes through setUsageDate unchanged.
     */
    private Date UsageDate;
    private int sessionCount;
    private int usedMinutes;
    private int prescribedMinutes;
    private int motionCount;
    /**
     * Stored as given; nothing here computes it from usedMinutes and prescribedMinutes, so setting
     * either minute value leaves it unchanged.
     */
    private float compliancePercentage;

    public int getDayIndex() {
        return dayIndex;
    }

    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    public Date getUsageDate() {
        return UsageDate;
    }

    public void setUsageDate(Date usageDate) {
        UsageDate = usageDate;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getUsedMinutes() {
        return usedMinutes;
    }

    public void setUsedMinutes(int usedMinutes) {
        this.usedMinutes = usedMinutes;
    }

    public int getPrescribedMinutes() {
        return prescribedMinutes;
    }

    public void setPrescribedMinutes(int prescribedMinutes) {
        this.prescribedMinutes = prescribedMinutes;
    }

    public int getMotionCount() {
        return motionCount;
    }

    public void setMotionCount(int motionCount) {
        this.motionCount = motionCount;
    }

    public float getCompliancePercentage() {
        return compliancePercentage;
    }

    public void setCompliancePercentage(float compliancePercentage) {
        this.compliancePercentage = compliancePercentage;
    }
}
