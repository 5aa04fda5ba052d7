/*
 * Carries the computed result of one survey: a raw score, a percentage score, a survey type id, a
 * baseline flag, and creation, start and end moments each split into separate time and date
 * strings. Nothing here parses or checks those strings or relates the two scores to each other;
 * they are stored and returned as given.
 */
package com.dalvirel.demosot.models;

public class ApiSurveyScore {

    private int rawScoreCalculated;
    private int percentageScoreCalculated;
    private String createdTimeString;
    private String createdDateString;
    private String surveyEndTimeString;
    private String surveyEndDateString;
    private String surveyStartTimeString;
    private String surveyStartDateString;
    private String surveyTypeId;
    /**
     * A Boolean rather than boolean, so it can be null as well as true or false.
     */
    private Boolean isBaseline;

    /**
     * Leaves both scores 0, every string null and isBaseline null until the setters run.
     */
    public ApiSurveyScore() {

    }

    /**
     * Takes the end time and date before the start time and date; since all of them are Strings,
     * swapping the two pairs still compiles and silently stores them reversed.
     */
    public ApiSurveyScore(int rawScoreCalculated, int percentageScoreCalculated, String createdTimeString, String createdDateString, String surveyEndTimeString, String surveyEndDateString, String surveyStartTimeString, String surveyStartDateString, String surveyTypeId, Boolean isBaseline) {
        this.rawScoreCalculated = rawScoreCalculated;
        this.percentageScoreCalculated = percentageScoreCalculated;
        this.createdTimeString = createdTimeString;
        this.createdDateString = createdDateString;
        this.surveyEndTimeString = surveyEndTimeString;
        this.surveyEndDateString = surveyEndDateString;
        this.surveyStartTimeString = surveyStartTimeString;
        this.surveyStartDateString = surveyStartDateString;
        this.surveyTypeId = surveyTypeId;
        this.isBaseline = isBaseline;
    }

    /**
     * Sets only the timing strings and survey type id, leaving both scores 0 and isBaseline null,
     * so the scores read as 0 unless the setters are called later.
     */
    public ApiSurveyScore(String createdTimeString, String createdDateString, String surveyEndTimeString, String surveyEndDateString, String surveyStartTimeString, String surveyStartDateString, String surveyTypeId) {
        this.createdTimeString = createdTimeString;
        this.createdDateString = createdDateString;
        this.surveyEndTimeString = surveyEndTimeString;
        this.surveyEndDateString = surveyEndDateString;
        this.surveyStartTimeString = surveyStartTimeString;
        this.surveyStartDateString = surveyStartDateString;
        this.surveyTypeId = surveyTypeId;
    }

    public int getRawScoreCalculated() {
        return rawScoreCalculated;
    }

    public void setRawScoreCalculated(int rawScoreCalculated) {
        this.rawScoreCalculated = rawScoreCalculated;
    }

    public int getPercentageScoreCalculated() {
        return percentageScoreCalculated;
    }

    public void setPercentageScoreCalculated(int percentageScoreCalculated) {
        this.percentageScoreCalculated = percentageScoreCalculated;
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

    public String getSurveyEndDateString() {
        return surveyEndDateString;
    }

    public void setSurveyEndDateString(String surveyEndDateString) {
        this.surveyEndDateString = surveyEndDateString;
    }

    public String getSurveyEndTimeString() {
        return surveyEndTimeString;
    }

    public void setSurveyEndTimeString(String surveyEndTimeString) {
        this.surveyEndTimeString = surveyEndTimeString;
    }

    public String getSurveyTypeId() {
        return surveyTypeId;
    }

    public void setSurveyTypeId(String surveyTypeId) {
        this.surveyTypeId = surveyTypeId;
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

    /**
     * Returns null for objects from the no-argument or seven-argument constructor unless
     * setBaseline ran; assigning that result to a boolean throws NullPointerException.
     */
    public Boolean getBaseline() {
        return isBaseline;
    }

    public void setBaseline(Boolean baseline) {
        isBaseline = baseline;
    }
}
