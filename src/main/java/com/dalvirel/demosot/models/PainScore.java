/*
 * Carries one pain score reading together with its creation, survey start and survey end moments.
 * Each moment is split into separate date and time strings that are stored as given; nothing is
 * parsed or checked here. The class does not extend SugarRecord, so the ORM does not save it the
 * way it saves DeviceInfo and ErrorLog.
 */
package com.dalvirel.demosot.models;

public class PainScore {

    /**
     * Stays 0 after the no-argument constructor, which looks the same as a real score of 0.
     */
    private int painScore;
    private String createdTimeString;
    private String createdDateString;
    private String surveyEndTimeString;
    private String surveyEndDateString;
    private String surveyStartTimeString;
    private String surveyStartDateString;
    /**
     * Boxed, so it can be null: the no-argument constructor leaves it null, and unboxing the
     * result of getBaseline then throws NullPointerException.
     */
    private Boolean isBaseline;

    /**
     * Leaves painScore at 0 and every string and the baseline flag null.
     */
    public PainScore()
    {

    }

    public PainScore(int painScore, String createdTimeString, String createdDateString, String surveyEndTimeString, String surveyEndDateString, String surveyStartTimeString, String surveyStartDateString, Boolean isBaseline) {
        this.painScore = painScore;
        this.createdTimeString = createdTimeString;
        this.createdDateString = createdDateString;
        this.surveyEndTimeString = surveyEndTimeString;
        this.surveyEndDateString = surveyEndDateString;
        this.surveyStartTimeString = surveyStartTimeString;
        this.surveyStartDateString = surveyStartDateString;
        this.isBaseline = isBaseline;
    }

    public int getPainScore() {
        return painScore;
    }

    public void setPainScore(int painScore) {
        this.painScore = painScore;
    }

    public String getCreatedTimeString() {
        return createdTimeString;
    }

    public void setCreatedTimeString(String createdTimeString) {
        this.createdTimeString = createdTimeString;
    }

    public String getCreatedDateString() {
        return createdDateString;
    }

    public void setCreatedDateString(String createdDateString) {
        this.createdDateString = createdDateString;
    }

    public String getSurveyEndTimeString() {
        return surveyEndTimeString;
    }

    public void setSurveyEndTimeString(String surveyEndTimeString) {
        this.surveyEndTimeString = surveyEndTimeString;
    }

    public String getSurveyEndDateString() {
        return surveyEndDateString;
    }

    public void setSurveyEndDateString(String surveyEndDateString) {
        this.surveyEndDateString = surveyEndDateString;
    }

    public String getSurveyStartTimeString() {
        return surveyStartTimeString;
    }

    public void setSurveyStartTimeString(String surveyStartTimeString) {
        this.surveyStartTimeString = surveyStartTimeString;
    }

    public String getSurveyStartDateString() {
        return surveyStartDateString;
    }

    public void setSurveyStartDateString(String surveyStartDateString) {
        this.surveyStartDateString = surveyStartDateString;
    }

    public Boolean getBaseline() {
        return isBaseline;
    }

    public void setBaseline(Boolean baseline) {
        isBaseline = baseline;
    }
}
