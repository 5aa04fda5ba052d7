/*
 * Persists a survey question through SugarRecord, keeping its answer options and results both as
 * List<String> fields and as JSON text in the matching *Strings fields. save() serializes the two
 * lists into those strings with Gson just before delegating to SugarRecord.save().
 * getAnswerOptions() and getResultToAnswers() rebuild a list from its JSON on first access once
 * the record has an id. Code that changes a list must call save() for the JSON copy to follow.
 * Setting a *Strings field alone does not refresh a list that is already non-null.
 */
package com.dalvirel.demosot.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class SurveyQuestions extends SugarRecord {

    private Survey survey;
    /**
     * answerOptionsStrings and resultToAnswersStrings hold the JSON array form of the two lists;
     * save() writes them and the getters read them back lazily.
     */
    private String question, answerOptionsStrings, resultToAnswersStrings;
    /**
     * typeOfQuestion and questionId are stored as given; nothing in this class checks their range
     * or uniqueness.
     */
    private int typeOfQuestion, questionId;
    private List<String> answerOptions, resultToAnswers;
    /**
     * Only the longest constructor or setCreatedDate sets createdDate; every other constructor
     * leaves it null.
     */
    private Date createdDate;

    /**
     * Constructor
     */
    public SurveyQuestions () {

    }

    /**
     * The constructors only copy references, so the lists are kept as passed, and the JSON strings
     * stay null until save() runs.
     */
    public SurveyQuestions(String question, int typeOfQuestion, List<String> answerOptions) {
        this.question = question;
        this.typeOfQuestion = typeOfQuestion;
        this.answerOptions = answerOptions;
    }

    public SurveyQuestions(String question, int typeOfQuestion, List<String> answerOptions, List<String> resultToAnswers) {
        this.question = question;
        this.typeOfQuestion = typeOfQuestion;
        this.answerOptions = answerOptions;
        this.resultToAnswers = resultToAnswers;
    }

    public SurveyQuestions(Survey survey, String question, int typeOfQuestion, List<String> answerOptions, List<String> resultToAnswers) {
        this.survey = survey;
        this.question = question;
        this.typeOfQuestion = typeOfQuestion;
        this.answerOptions = answerOptions;
        this.resultToAnswers = resultToAnswers;
    }

    public SurveyQuestions(Survey survey, String question, int typeOfQuestion, List<String> answerOptions, List<String> resultToAnswers, int questionId, String answerOptionsStrings, String resultToAnswersStrings) {
        this.survey = survey;
        this.question = question;
        this.typeOfQuestion = typeOfQuestion;
        this.answerOptions = answerOptions;
        this.resultToAnswers = resultToAnswers;
        this.questionId = questionId;
        this.answerOptionsStrings = answerOptionsStrings;
        this.resultToAnswersStrings = resultToAnswersStrings;
    }

    public SurveyQuestions(Survey survey, String question, int typeOfQuestion, List<String> answerOptions, List<String> resultToAnswers, Date createdDate, int questionId, String answerOptionsStrings, String resultToAnswersStrings) {
        this.survey = survey;
        this.question = question;
        this.typeOfQuestion = typeOfQuestion;
        this.answerOptions = answerOptions;
        this.resultToAnswers = resultToAnswers;
        this.createdDate = createdDate;
        this.questionId = questionId;
        this.answerOptionsStrings = answerOptionsStrings;
        this.resultToAnswersStrings = resultToAnswersStrings;
    }

    @Override
    public long save() {
        // The lists are read through the getters, so a loaded record whose lists were never
        // touched is re-serialized from its own stored JSON. A null list becomes the JSON text
        // null, which the getters later parse back to null.
        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures List<String> as a generic Type, so Gson writes
        // and reads the element type exactly.
        Type listType = new TypeToken<List<String>>() {}.getType();

        this.answerOptionsStrings = gson.toJson(this.getAnswerOptions(), listType);
        this.resultToAnswersStrings = gson.toJson(this.getResultToAnswers(), listType);

        // This runs only after both strings are refreshed, so the row written holds the current
        // lists; the return value is whatever SugarRecord.save() returns.
        return super.save();
    }

    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public int getTypeOfQuestion() {
        return typeOfQuestion;
    }

    public void setTypeOfQuestion(int typeOfQuestion) {
        this.typeOfQuestion = typeOfQuestion;
    }

    public List<String> getAnswerOptions() {
        // Parsing runs only when the record has an id and the list is still null. An unsaved
        // object therefore returns whatever list was set, and a loaded one decodes its JSON once
        // and caches it. Example: stored text ["Yes","No"] yields a two-element list on the first
        // call, and later calls return that same list.
        if (this.getId() != null) {
            if (this.answerOptions == null) {
                if (this.answerOptionsStrings != null) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<String>>() {}.getType();

                    this.answerOptions = gson.fromJson(this.answerOptionsStrings, listType);
                }
            }
        }
        return answerOptions;
    }

    public void setAnswerOptions(List<String> answerOptions) {
        this.answerOptions = answerOptions;
    }

    /**
     * Uses the same lazy, id-gated decode as getAnswerOptions, applied to resultToAnswersStrings.
     */
    public List<String> getResultToAnswers() {
        if (this.getId() != null) {
            if (this.resultToAnswers == null) {
                if (this.resultToAnswersStrings != null) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<String>>() {}.getType();

                    this.resultToAnswers = gson.fromJson(this.resultToAnswersStrings, listType);
                }
            }
        }
        return resultToAnswers;
    }

    public void setResultToAnswers(List<String> resultToAnswers) {
        this.resultToAnswers = resultToAnswers;
    }

    public String getAnswerOptionsStrings() {
        return answerOptionsStrings;
    }

    /**
     * Changing the JSON here does not replace a list that is already decoded, and the next save()
     * overwrites this value from the list.
     */
    public void setAnswerOptionsStrings(String answerOptionsStrings) {
        this.answerOptionsStrings = answerOptionsStrings;
    }

    public String getResultToAnswersStrings() {
        return resultToAnswersStrings;
    }

    public void setResultToAnswersStrings(String resultToAnswersStrings) {
        this.resultToAnswersStrings = resultToAnswersStrings;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
