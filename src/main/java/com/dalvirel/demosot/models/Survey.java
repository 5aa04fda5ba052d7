/*
 * Persists a survey and its questions through Sugar ORM and derives scores from the answers stored
 * on each question. Answers are strings; the scoring methods parse only the first one as an
 * integer, treat a negative value as unanswered, and skip text-type questions. Saving a non-VAS
 * survey resets score to -1, saves the survey row, then links each question to it and saves them.
 * calculateScore only returns its total, while getPercentageScoreCalculated reads the stored score
 * field, so the percentage reflects whatever setScore last stored.
 */
package com.dalvirel.demosot.models;

import com.orm.SugarRecord;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Main survey object
 * Used to save the answers of the survey in the corresponding questions
 */

public class Survey extends SugarRecord {
	private String title;
	private String subtitle;
	private String instruction;
	/**
	 * getQuestions substitutes an empty list when this is null. calculateScore and
	 * getUnansweredQuestions also skip a null list, but saveSurveyQuestions and
	 * getPercentageScoreCalculated need it set.
	 */
	private List<SurveyQuestions> questions;
	private Date creationDate;
	private int itemPerPage;
	private String name;
	/**
	 * A value of -1 means no valid score. It is set when a non-VAS survey is saved and returned by
	 * calculateScore when too little was answered.
	 */
	private int score;
	private String surveyTypeId;
	private Date surveyStartTime;
	private Date surveyEndTime;
	private int currentQuestion;
	private boolean isCompleted;
	/**
	 * getUnansweredQuestions overwrites this on every call, so a value passed to the setter lasts
	 * only until the next read.
	 */
	private int unansweredQuestions;
	private int percentageScore;
	private String serialNumber;
	private boolean isBaseline;
	private String textInput;

	/**
	 * Sugar ORM uses this no-arg constructor to build records when loading. It leaves every field
	 * at its default.
	 */
	public Survey() {
	}

	public Survey(String title, String subtitle, List<SurveyQuestions> questions, Date creationDate, int itemPerPage, String name, int score) {
		this.title = title;
		this.subtitle = subtitle;
		this.questions = questions;
		this.creationDate = creationDate;
		this.itemPerPage = itemPerPage;
		this.name = name;
		this.score = score;
		this.isCompleted = false;
	}

	/**
	 * Stamps today's date as the creation date. name stays null here and must be set before
	 * saveSurveySync, which calls equalsIgnoreCase on it.
	 */
	public Survey(String title, String subtitle, List<SurveyQuestions> questions) {
		this.title = title;
		this.subtitle = subtitle;
		this.questions = questions;
		this.creationDate = SystemManager.getTodayDate();
	}

	public Survey(String title, String subtitle, List<SurveyQuestions> questions, Date creationDate, int itemPerPage, String name, int score, String surveyTypeId) {
		this.title = title;
		this.subtitle = subtitle;
		this.questions = questions;
		this.creationDate = creationDate;
		this.itemPerPage = itemPerPage;
		this.name = name;
		this.score = score;
		this.surveyTypeId = surveyTypeId;
		this.isCompleted = false;
	}

	public Survey(String title, String subtitle, List<SurveyQuestions> questions, Date creationDate, int itemPerPage, String name, int score, String surveyTypeId, String serialNumber) {
		this.title = title;
		this.subtitle = subtitle;
		this.questions = questions;
		this.creationDate = creationDate;
		this.itemPerPage = itemPerPage;
		this.name = name;
		this.score = score;
		this.surveyTypeId = surveyTypeId;
		this.serialNumber = serialNumber;
		this.isCompleted = false;
	}

	public Survey(String title, String subtitle, List<SurveyQuestions> questions, Date creationDate, int itemPerPage, String name, int score, String surveyTypeId, String serialNumber, boolean isCompleted) {
		this.title = title;
		this.subtitle = subtitle;
		this.questions = questions;
		this.creationDate = creationDate;
		this.itemPerPage = itemPerPage;
		this.name = name;
		this.score = score;
		this.surveyTypeId = surveyTypeId;
		this.serialNumber = serialNumber;
		this.isCompleted = isCompleted;
	}

	public Survey(String title, String subtitle, String instruction, List<SurveyQuestions> questions, Date creationDate, int itemPerPage, String name, int score, String surveyTypeId, String serialNumber, Date surveyStartTime, Date surveyEndTime, int currentQuestion, boolean isCompleted, int percentageScore, int unansweredQuestions) {
		this.title = title;
		this.subtitle = subtitle;
		this.instruction = instruction;
		this.questions = questions;
		this.creationDate = creationDate;
		this.itemPerPage = itemPerPage;
		this.name = name;
		this.score = score;
		this.surveyTypeId = surveyTypeId;
		this.serialNumber = serialNumber;
		this.surveyStartTime = surveyStartTime;
		this.surveyEndTime = surveyEndTime;
		this.currentQuestion = currentQuestion;
		this.isCompleted = isCompleted;
		this.percentageScore = percentageScore;
		this.unansweredQuestions = unansweredQuestions;
	}

	/**
	 * Same as the longer form, but percentageScore and unansweredQuestions stay 0.
	 */
	public Survey(String title, String subtitle, String instruction, List<SurveyQuestions> questions,
				  Date creationDate, int itemPerPage, String name, int score, String surveyTypeId,
				  String serialNumber, Date surveyStartTime, Date surveyEndTime, int currentQuestion,
				  boolean isCompleted) {
		this.title = title;
		this.subtitle = subtitle;
		this.instruction = instruction;
		this.questions = questions;
		this.creationDate = creationDate;
		this.itemPerPage = itemPerPage;
		this.name = name;
		this.score = score;
		this.surveyTypeId = surveyTypeId;
		this.serialNumber = serialNumber;
		this.surveyStartTime = surveyStartTime;
		this.surveyEndTime = surveyEndTime;
		this.currentQuestion = currentQuestion;
		this.isCompleted = isCompleted;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean completed) {
		isCompleted = completed;
	}

	/**
	 * Counts questions whose single parsed answer is negative, and stores that count in the field.
	 * Questions with more than one answer, or with none, and text questions (type 3) are skipped.
	 */
	public int getUnansweredQuestions() {
		int unansweredQuestions = 0;
		int resultToAnswer = 0;
		if (questions != null) {
			for (int i = 0; i < questions.size(); i++) {
				List<String> resultToAnswers = questions.get(i).getResultToAnswers();
				resultToAnswer = 0;
				// A null or empty answer list leaves resultToAnswer at 0, so it is not counted.
				// For example, ["-1"] counts one, while ["2"] or [] count none. A non-numeric
				// first answer makes parseInt throw.
				if (resultToAnswers != null && resultToAnswers.size() > 0){
					if (resultToAnswers.size() > 1 || questions.get(i).getTypeOfQuestion() == SystemManager.TYPE_TEXT) continue;
					resultToAnswer = Integer.parseInt(resultToAnswers.get(0));
				}
				if (resultToAnswer < 0) {
					unansweredQuestions += 1;
				}
			}
		}

		this.unansweredQuestions = unansweredQuestions;
		return unansweredQuestions;
	}

	public void setUnansweredQuestions(int unansweredQuestions) {
		this.unansweredQuestions = unansweredQuestions;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void saveSurvey() {
		saveSurveySync();
	}

	public void saveSurveySync() {
		// A VAS survey keeps its score and saves only its own row; its questions are not saved
		// here.
		if (name.equalsIgnoreCase("VAS")) {
			save();
			return;
		}

		// Any earlier score is discarded before the row and its questions are saved.
		score = -1;
		save();

		saveSurveyQuestions();
	}

	/**
	 * Saves the survey first so that it is stored before each question is linked to it and saved.
	 */
	public void saveSurveyQuestions() {
		save();

		for (int i = 0; i < questions.size(); i++) {
			questions.get(i).setSurvey(this);
			questions.get(i).save();
		}

		save();
	}

	/**
	 * Sums the first answer of each question. A negative value marks the question unanswered and
	 * it is skipped, as is a text question (type 3). Zero counts as answered but adds nothing. The
	 * result is returned, not stored in score.
	 */
	public int calculateScore() {
		int totalScore = 0;

		int questionsAnswered = 0;

		if (questions != null) {
			for (int i = 0; i < questions.size(); i++) {
				if (questions.get(i).getResultToAnswers() == null || questions.get(i).getResultToAnswers().size() <= 0
						|| questions.get(i).getTypeOfQuestion() == SystemManager.TYPE_TEXT)
					continue;

				int result = Integer.parseInt(questions.get(i).getResultToAnswers().get(0));

				if (result >= 0) {
					questionsAnswered += 1;
				} else {
					continue;
				}

				if (result <= 0)
					continue;

				totalScore += result;
			}
		}

		// The unanswered count is taken against the full list, so skipped text and empty questions
		// count too. For example, an NDI survey with 10 questions and 7 answered has 3 unanswered,
		// which is more than 2, so it returns -1; with 8 answered the sum stands. A null list
		// gives 0 answered, and the short-circuit means questions.size() is never reached.
		if (questionsAnswered == 0 || (questions.size() - questionsAnswered > 2 && getName().equalsIgnoreCase("NDI")))
			totalScore = -1;

		return totalScore;
	}

	/**
	 * Resets the date to today and tags the survey with the serial number of the device held for
	 * the current activity.
	 */
	public void updateCreationDate() {
		creationDate = SystemManager.getTodayDate();

		setSerialNumber(SystemManager.getInstance().getStimDevice(SystemManager.getCurrentActivity()).getSerialNumber());
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public List<SurveyQuestions> getQuestions() {
		return questions != null ? questions : Collections.<SurveyQuestions>emptyList();
	}

	public void setQuestions(List<SurveyQuestions> questions) {
		this.questions = questions;
	}

	public int getItemPerPage() {
		return itemPerPage;
	}

	public void setItemPerPage(int itemPerPage) {
		this.itemPerPage = itemPerPage;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getSurveyTypeId() {
		return surveyTypeId;
	}

	public void setSurveyTypeId(String surveyTypeId) {
		this.surveyTypeId = surveyTypeId;
	}

	public Date getSurveyStartTime() {
		return surveyStartTime;
	}

	public void setSurveyStartTime(Date surveyStartTime) {
		this.surveyStartTime = surveyStartTime;
	}

	public Date getSurveyEndTime() {
		return surveyEndTime;
	}

	public void setSurveyEndTime(Date surveyEndTime) {
		this.surveyEndTime = surveyEndTime;
	}

	public int getCurrentQuestion() {
		return currentQuestion;
	}

	public void setCurrentQuestion(int currentQuestion) {
		this.currentQuestion = currentQuestion;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public int getPercentageScore() {
		return percentageScore;
	}

	public void setPercentageScore(int percentageScore) {
		this.percentageScore = percentageScore;
	}

	/**
	 * Expresses the stored score as a percentage of the maximum possible, counting each answered
	 * question as worth (options on the first question minus 1) points.
	 */
	public int getPercentageScoreCalculated() {
		int questionsAnswered = 0;

		for (int i = 0; i < questions.size(); i++) {
			SurveyQuestions surveyQuestions = questions.get(i);

			// Starting at -1 makes empty, null and text questions count as unanswered.
			int result = -1;

			if (surveyQuestions.getResultToAnswers() != null && surveyQuestions.getResultToAnswers().size() > 0
					&& surveyQuestions.getTypeOfQuestion() != SystemManager.TYPE_TEXT)
				result = Integer.parseInt(surveyQuestions.getResultToAnswers().get(0));

			if (result >= 0) {
				questionsAnswered += 1;
			}
		}

		int calculatedPercentageScore = -1;
		if (questionsAnswered > 0)
			calculatedPercentageScore = SystemManager.roundMapi((getScore() * 100.0f) / ((questions.get(0).getAnswerOptions().size() - 1) * questionsAnswered));

		// This check runs after the division, so a stored score of -1 wins even when answers
		// exist.
		if (getScore() == -1)
			calculatedPercentageScore = -1;

		return calculatedPercentageScore;
	}

	public boolean isBaseline() {
		return isBaseline;
	}

	public void setBaseline(boolean isBaseline) {
		this.isBaseline = isBaseline;
	}

	public String getTextInput() {
		return textInput;
	}

	public void setTextInput(String textInput) {
		this.textInput = textInput;
	}
}
