/*
 * Extends CommandIssued with a prescribed time and its lower and upper bounds, usage totals, a
 * time zone offset and a demo flag. Each value is stored exactly as given through plain accessors.
 */
package com.dalvirel.demosot.models;

public class Phase2MultiplexedData extends CommandIssued {

    /**
     * Nothing here enforces that minPrescribedTime is at most prescribedTime, or that
     * prescribedTime is at most maxPrescribedTime.
     */
    private int minPrescribedTime;

    private int maxPrescribedTime;

    private int prescribedTime;

    /**
     * Text rather than a number, unlike in Phase1MultiplexedData, so callers must parse it before
     * doing arithmetic with it.
     */
    private String compliancePercentage;

    private int totalCalendarUsage;

    private int totalTreatmentDays;

    private int timeZoneOffset;

    /**
     * Read and written through getIsDemo and setIsDemo, and false unless set.
     */
    private boolean isDemo;

    public int getMinPrescribedTime() {
        return minPrescribedTime;
    }

    public void setMinPrescribedTime(int minPrescribedTime) {
        this.minPrescribedTime = minPrescribedTime;
    }

    public int getMaxPrescribedTime() {
        return maxPrescribedTime;
    }

    public void setMaxPrescribedTime(int maxPrescribedTime) {
        this.maxPrescribedTime = maxPrescribedTime;
    }

    public int getPrescribedTime() {
        return prescribedTime;
    }

    public void setPrescribedTime(int prescribedTime) {
        this.prescribedTime = prescribedTime;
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

    public String getCompliancePercentage() { return compliancePercentage; }

    public void setCompliancePercentage(String compliancePercentage) { this.compliancePercentage = compliancePercentage; }

    public boolean getIsDemo() {
        return isDemo;
    }

    public void setIsDemo(boolean isDemo) {
        this.isDemo = isDemo;
    }
}
