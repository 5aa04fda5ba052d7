/*
 * Read-only holder: Gson fills the private fields by name and the getters return them unchanged,
 * with no setters or checks; a key missing from the JSON leaves its field null.
 */
package com.dalvirel.demosot.models;

import java.util.List;

/**
 * One answered question of an ACHC survey as ACHCSurveyGet returns it inside achcSurveyData,
 * read with Gson. The keys are the ones UploadDataToServer.getAchcData sends. Numbers in the
 * JSON (questionId, the response entries) are read as strings.
 */
public class AchcSurveyData {

    private String questionId;
    /**
     * May hold several entries for one question; null, not an empty list, when the key is absent.
     */
    private List<String> response;
    private String createdDateString;
    private String createdTimeString;

    public String getQuestionId() {
        return questionId;
    }

    public List<String> getResponse() {
        return response;
    }

    public String getCreatedDateString() {
        return createdDateString;
    }

    public String getCreatedTimeString() {
        return createdTimeString;
    }
}
