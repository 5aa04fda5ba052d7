/*
 * Holds only the start and end of a survey, each as a separate time string and date string, with
 * no parsing or validation.
 */
package com.dalvirel.demosot.models;

public class ApiSurveyTime{


    /**
     * Parameter order is start time, start date, end time, end date, unlike ApiSurveyScore's
     * constructors, which take the end pair first; all four are Strings, so a mismatched order
     * still compiles.
     */
    public ApiSurveyTime(String surveyStartTimeString, String surveyStartDateString, String surveyEndTimeString, String surveyEndDateString) {
        this.surveyStartTimeString = surveyStartTimeString;
        this.surveyStartDateString = surveyStartDateString;
        this.surveyEndTimeString = surveyEndTimeString;
        this.surveyEndDateString = surveyEndDateString;
    }

    /**
     * There is no no-argument constructor, so every instance starts with the four values passed
     * in, any of which may be null.
     */
    private String surveyStartTimeString;
    private String surveyStartDateString;
    private String surveyEndTimeString;
    private String surveyEndDateString;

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
}
