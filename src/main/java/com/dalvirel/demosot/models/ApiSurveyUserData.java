/*
 * Records one answered survey question: its id, the score given, the highest score it allows, the
 * survey type id, a baseline flag and creation time and date strings. Nothing checks that
 * scoreForTheQuestion lies between 0 and maxPossibleScore, and a ratio of score to maximum would
 * divide by zero when maxPossibleScore is 0.
 */
package com.dalvirel.demosot.models;

public class ApiSurveyUserData {

    private int questionId;
    private int scoreForTheQuestion;
    private String createdTimeString;
    private String createdDateString;
    private int maxPossibleScore;
    private String surveyTypeId;
    private Boolean isBaseline;

    /**
     * Leaves the question id, both scores at 0 and every reference, including isBaseline, null
     * until the setters fill them.
     */
    public ApiSurveyUserData(){

    }

    public ApiSurveyUserData(int questionId, int scoreForTheQuestion, String createdTimeString, String createdDateString, int maxPossibleScore, String surveyTypeId, Boolean isBaseline) {
        this.questionId = questionId;
        this.scoreForTheQuestion = scoreForTheQuestion;
        this.createdTimeString = createdTimeString;
        this.createdDateString = createdDateString;
        this.maxPossibleScore = maxPossibleScore;
        this.surveyTypeId = surveyTypeId;
        this.isBaseline = isBaseline;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getScoreForTheQuestion() {
        return scoreForTheQuestion;
    }

    public void setScoreForTheQuestion(int scoreForTheQuestion) {
        this.scoreForTheQuestion = scoreForTheQuestion;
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

    public int getMaxPossibleScore() {
        return maxPossibleScore;
    }

    public void setMaxPossibleScore(int maxPossibleScore) {
        this.maxPossibleScore = maxPossibleScore;
    }

    public String getSurveyTypeId() {
        return surveyTypeId;
    }

    public void setSurveyTypeId(String surveyTypeId) {
        this.surveyTypeId = surveyTypeId;
    }

    /**
     * Can return null, since isBaseline is a Boolean; unboxing it to boolean then throws
     * NullPointerException.
     */
    public Boolean getBaseline() {
        return isBaseline;
    }

    public void setBaseline(Boolean baseline) {
        isBaseline = baseline;
    }
}
