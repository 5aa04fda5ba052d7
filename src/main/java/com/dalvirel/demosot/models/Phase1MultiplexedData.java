/*
 * Adds integer values for prescribed time, compliance and usage totals, and a time zone offset to
 * CommandIssued, with plain accessors and no range checks.
 */
package com.dalvirel.demosot.models;

public class Phase1MultiplexedData  extends CommandIssued{
    private int prescribedTime;

    /**
     * Held as an int here, while Phase2MultiplexedData keeps the same reading as a String, so
     * values need converting between the two.
     */
    private int compliancePercentage;

    private int totalCalendarUsage;

    private int totalTreatmentDays;

    private int timeZoneOffset;

    public int getPrescribedTime() {
        return prescribedTime;
    }

    public void setPrescribedTime(int prescribedTime) {
        this.prescribedTime = prescribedTime;
    }

    public int getCompliancePercentage() {
        return compliancePercentage;
    }

    public void setCompliancePercentage(int compliancePercentage) {
        this.compliancePercentage = compliancePercentage;
    }

    public int getTotalCalendarUsage() {
        return totalCalendarUsage;
    }

    public void setTotalCalendarUsage(int totalCalendarUsage) {
        this.totalCalendarUsage = totalCalendarUsage;
    }

    public int getTotalTreatmentDays() {
        return totalTreatmentDays;
    }

    public void setTotalTreatmentDays(int totalTreatmentDays) {
        this.totalTreatmentDays = totalTreatmentDays;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }
}
