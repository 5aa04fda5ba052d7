/*
 * Holds one survey submission keyed by a serial number and creation time and date strings, built
 * in one of two shapes. The first constructor fills pain scores, survey scores and per-question
 * user data. The second fills a list of AchcSurveyData plus four status flags. Whatever a
 * constructor does not set stays null for lists and 0 for flags, so a consumer must check which
 * shape it holds.
 */
package com.dalvirel.demosot.models;

import java.util.List;

public class ApiPostSurvey {


    private String serialNumber;
    private String createdTimeString;
    private String createdDateString;
    /**
     * The four flags are plain ints with no setters, so only the second constructor can change
     * them from 0.
     */
    private int declinedOnce;
    private int declinedTwice;
    private int incompleteOnce;
    private int completed;

    /**
     * Leaves achcSurveyData null and all four flags 0, so every flag getter returns false for an
     * object built here.
     */
    public ApiPostSurvey(String serialNumber, String createdTimeString, String createdDateString, List<PainScore> painScore, List<ApiSurveyScore> surveyScore, List<ApiSurveyUserData> surveyUserData) {
        this.serialNumber = serialNumber;
        this.createdTimeString = createdTimeString;
        this.createdDateString = createdDateString;
        this.painScore = painScore;
        this.surveyScore = surveyScore;
        this.surveyUserData = surveyUserData;
    }

    /**
     * Leaves painScore, surveyScore and surveyUserData null; achcSurveyData has a getter but no
     * setter, so this constructor is the only place it is assigned.
     */
    public ApiPostSurvey(String serialNumber, String createdTimeString, String createdDateString, List<AchcSurveyData> achcSurveyData, int incompleteOnce, int declinedOnce, int declinedTwice, int completed) {
        this.serialNumber = serialNumber;
        this.createdTimeString = createdTimeString;
        this.createdDateString = createdDateString;
        this.achcSurveyData = achcSurveyData;
        this.incompleteOnce = incompleteOnce;
        this.declinedOnce = declinedOnce;
        this.declinedTwice = declinedTwice;
        this.completed = completed;
    }

    private List<ApiSurveyScore> surveyScore;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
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

    public List<ApiSurveyScore> getSurveyScore() {
        return surveyScore;
    }

    public void setSurveyScore(List<ApiSurveyScore> surveyScore) {
        this.surveyScore = surveyScore;
    }

    public List<ApiSurveyUserData> getSurveyUserData() {
        return surveyUserData;
    }

    public List<AchcSurveyData> getAchcSurveyData() {
        return achcSurveyData;
    }

    public void setSurveyUserData(List<ApiSurveyUserData> surveyUserData) {
        this.surveyUserData = surveyUserData;
    }

    private List<ApiSurveyUserData> surveyUserData;


    private List<PainScore> painScore;
    private List<AchcSurveyData> achcSurveyData;

    public List<PainScore> getPainScore() {
        return painScore;
    }

    public void setPainScore(List<PainScore> painScore) {
        this.painScore = painScore;
    }

    /**
     * True only when the stored int is exactly 1; 0, 2 or -1 all give false.
     */
    public Boolean getDeclinedOnce() {
        return (declinedOnce == 1);
    }

    public Boolean getDeclinedTwice() {
        return (declinedTwice == 1);
    }

    public Boolean getIncompleteOnce() {
        return (incompleteOnce == 1);
    }

    public Boolean getCompleted() {
        return (completed == 1);
    }


}
