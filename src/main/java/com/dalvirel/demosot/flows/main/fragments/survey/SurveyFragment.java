/*
 * Shows a questionnaire one page at a time from a Survey model and writes each answer into the
 * matching SurveyQuestions result list. onCreateView resolves the survey, either from setSurvey or
 * from storage in verifyLoadedSurvey, and initView then wires the buttons and calls
 * populateSurvey, which rebuilds the page from the static SystemManager.page. Next saves the
 * survey and checks the page with areAllQuestionsAnswered, then either calls moveToNext or handles
 * unanswered questions by survey name; past the last page it opens a submit screen, inline for
 * ACHC. SystemManager.page and SystemManager.amountOfQuestionAnswered are static, so every
 * instance reads and writes the same position. questionPerPage is reset from the survey on each
 * populateSurvey.
 */
package com.dalvirel.demosot.flows.main.fragments.survey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.AchcSurveyFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.Eq5D5LQuestionnaireFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.LEFIQuestionnaireFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.OstwestryQuestionnaireFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.UEFIQuestionnaireFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.other.SurveySubmitFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.neckDisabilityQuestionnaire.NeckDisabilityQuestionnaireFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire.PainInterferenceQuestionnaireFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.SurveyQuestions;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Relies on members inherited from TreatmentBaseFragment, namely currentView, initView and
 * navigateTo, for view setup and moving between screens.
 */
public class SurveyFragment extends TreatmentBaseFragment {

    /**
     * Survey being answered. It is supplied by setSurvey before the view is created or loaded in
     * verifyLoadedSurvey, and it is set to null when the day-change alert is confirmed.
     */
    protected Survey survey;
    private TextView textViewQuestionnaireTitle;
    private TextView textViewSurveyInstruction;
    /**
     * Size of a page. The first question of a page is at index page * questionPerPage, so page 3
     * at 2 per page starts at index 6. populateSurvey overwrites this with
     * survey.getItemPerPage(), so a value from setQuestionPerPage lasts only until the next
     * repopulation.
     */
    protected int questionPerPage = 2;
    private ImageView imageViewBack;
    private ImageView imageViewNext;
    private ImageView imageViewExit;
    private LinearLayout layoutSurveyContent;
    private ImageView imageViewSubmit;
    private TextView textViewQuestionnaireVersion;
    private TextView textSourceInfo;
    private TextView textViewSurveySubTitle;

    /**
     * One-shot request read in onAttach to advance a page as soon as the fragment is attached,
     * then cleared.
     */
    private boolean moveNext;
    /**
     * Set in initView from the survey. The Next listener reads its own local copy of the name
     * instead.
     */
    private String surveyName;

    public SurveyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_survey, container, false);
        // initView reads survey and builds the first page. Without setSurvey, the survey of the
        // current type is read back from storage.
        currentView = v;
        // Must run before initView, which dereferences survey right away in survey.getName().
        verifyLoadedSurvey();
        if (survey == null) {
            // Nothing stored to resume: back to the first page, as when a survey is dropped, once
            // the transaction showing this page has finished.
            v.post(() -> navigateTo(Constant.TREATMENT_TREATMENT));
            return v;
        }
        // Builds the first page at whatever SystemManager.page verifyLoadedSurvey restored, which
        // may be past page 0 when resuming.
        initView(v);
        // Runs after initView so the listeners reach the first page's question views. Views that
        // populateSurvey adds on later pages are not walked.
        setupUIToHideKeyboard(v);
        return v;
    }

    /**
     * Walks the view tree depth first and gives every view that is not an EditText a touch
     * listener that drops focus from a focused EditText and closes the soft keyboard.
     */
    private void setupUIToHideKeyboard(View view) {
        // Set up touch listener for non-text box views to hide keyboard
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((touchedView, event) -> {

                // Hide the keyboard when the touch event is outside of EditText
                View focusedView = (getActivity() != null) ? getActivity().getCurrentFocus() : null;
                // clearFocus fires the field's focus-change listener with hasFocus false, so an
                // email or phone field from addSingleChoiceInput gets validated and stored when
                // the user taps elsewhere.
                if (focusedView != null && focusedView instanceof EditText) {
                    focusedView.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                }

                // Returning false leaves the touch unconsumed, so click listeners on the same
                // view, such as the answer buttons, still receive it.
                return false;
            });
        }

        // If a layout container, iterate over children and seed recursion
        if (view instanceof ViewGroup) {
            // Recurses into every child, so nested containers and their leaf views all get the
            // listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUIToHideKeyboard(innerView);
            }
        }
    }


    /**
     * Loads a survey only when none was set. A survey passed through setSurvey always takes
     * precedence over the stored one.
     */
    public void verifyLoadedSurvey() {
        if (survey == null) {
            // With no survey set, the survey in progress is known only by its type.
            if (SystemManager.getCurrentSurveyType().equalsIgnoreCase("ACHC")) {
                // ACHC is read from its own storage. Every other type is looked up among today's
                // stored surveys by the type name.
                survey = SystemManager.getAchcSurvey(getContext());
            } else {
                survey = SystemManager.getTodaySurveyStoragedByName(getContext(), SystemManager.getCurrentSurveyType());
            }
            if (survey != null) {
                // populateSurvey stores the page index through setCurrentQuestion, so reading it
                // back here reopens the survey on the page where it was left.
                SystemManager.page = survey.getCurrentQuestion();
            }
        }
    }

    /**
     * Binds the header and navigation views, picks the source text by survey name, wires Back,
     * Exit and Next, then renders the current page. Requires survey to be non-null, which
     * onCreateView checks before calling it.
     */
    @Override
    public void initView(View v) {
        super.initView(v);

        textViewQuestionnaireTitle = v.findViewById(R.id.textViewQuestionnaireTitle);
        textViewSurveyInstruction = v.findViewById(R.id.textViewSurveyInstruction);
        textSourceInfo = v.findViewById(R.id.textSourceInfo);
        imageViewBack = v.findViewById(R.id.imageViewBack);
        imageViewNext = v.findViewById(R.id.imageViewNext);
        imageViewExit = v.findViewById(R.id.imageViewExit);
        textViewQuestionnaireVersion = v.findViewById(R.id.textViewQuestionnaireVersion);
        textViewSurveySubTitle  = v.findViewById(R.id.textViewSurveySubTitle);


        surveyName = survey.getName();

        // Names are matched ignoring case. A name with no branch here keeps whatever text the
        // layout gives textSourceInfo.
        if (surveyName.equalsIgnoreCase("ODI")) {
            textSourceInfo.setText(SystemManager.getSource_ODI());
        }
        if (surveyName.equalsIgnoreCase("NDI")) {
            textSourceInfo.setText(SystemManager.getSource_NDI());
        }
        if (surveyName.equalsIgnoreCase("EQ-5D-5L")) {
        }
        if (surveyName.equalsIgnoreCase("UEFI")) {
            textSourceInfo.setText(SystemManager.getSource_UEFI());
        }
        if (surveyName.equalsIgnoreCase("LEFS")) {
            textSourceInfo.setText(SystemManager.getSource_LEFI());
        }

        // ACHC shows no source line at all.
        if (surveyName.equalsIgnoreCase("ACHC")) {
            textSourceInfo.setVisibility(View.GONE);
        }

        // Keyed on the stored current survey type rather than on survey.getName(), so it follows
        // SystemManager even when a different survey was passed in through setSurvey.
        if(SystemManager.getCurrentSurveyType().equalsIgnoreCase("NDI")) {
            textViewSurveySubTitle.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            textViewSurveySubTitle.setTypeface(SystemManager.getFontMedium(getContext()));
        }

        layoutSurveyContent = v.findViewById(R.id.layoutSurveyContent);
        // On page 0 Back leaves the questionnaire for its intro screen. Otherwise it steps back
        // one page and rebuilds it.
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemManager.page == 0) {
                    goBackPreviousFragment();
                } else {
                    --SystemManager.page;
                    // The page was already decremented, so this tests the page being returned to.
                    // With 2 per page, going from page 2 to page 1 checks questions 2 and 3 and,
                    // when both are answered, undoes the count that Next added for that page.
                    if (areAllQuestionsAnswered()) {
                        --SystemManager.amountOfQuestionAnswered;
                    }
                    populateSurvey();
                }
            }
        });
        // Exit always asks for confirmation; see showWarningAlert for what OK does.
        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWarningAlert();
            }
        });

        // Also called from populateSurvey for ACHC pages, which restores normal Next behaviour
        // after showAchcSubmit has replaced the listener.
        setNextButtonListener();

        populateSurvey();
    }

    /**
     * Installs the normal Next handler on imageViewNext, replacing any earlier one such as the
     * submit handler from showAchcSubmit.
     */
    public void setNextButtonListener() {
        imageViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String surveyName = survey.getName();
                // The survey is made current and saved before the answer check, so partial answers
                // persist even when the user is held on the page.
                SystemManager.setCurrentSurvey(survey);
                survey.saveSurvey();


                // The answered-page count grows by one per forward move. Back takes it down again
                // when the page it returns to is complete.
                if (areAllQuestionsAnswered()) {
                    ++SystemManager.amountOfQuestionAnswered;
                    moveToNext();
                } else {
                    // Dialogs and navigation need a live activity, so nothing happens while
                    // detached or finishing.
                    if(getActivity() == null || getActivity().isFinishing())
                        return;
                    // What happens to an incomplete page depends on the survey. PROMIS blocks with
                    // an alert, ODI and NDI record the unanswered questions and open
                    // NoResponseFragment, and any other survey shows a skip warning and stays on
                    // the page.
                    if (surveyName.equalsIgnoreCase("PROMIS")) {
                        SystemManager.showAlert(getActivity(), getString(R.string.cannot_exit), getString(R.string.please_answer_questions), null, null);
                    } else if (surveyName.equalsIgnoreCase("ODI")) {
                        SystemManager.unansweredQuestions = survey.getUnansweredQuestions();
                        showNoResponseFragment();
                    } else if (surveyName.equalsIgnoreCase("NDI")) {
                        SystemManager.unansweredQuestions = survey.getUnansweredQuestions();
                        showNoResponseFragment();
                    } else {
                        showSkipWarning();
                    }
                }
            }
        });
    }

    /**
     * Two-button confirmation. Continue marks the page as skipped through showNoResponseFragment
     * and dismisses the dialog; Back only dismisses it.
     */
    public void showNDISkipWarning() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SystemManager.showAlert(activity, getString(R.string.warning), getString(R.string.skip_warning_ndi), getString(R.string.continue_txt),
                (dialog, id) -> {
                    showNoResponseFragment();
                    dialog.dismiss();
                },
                getString(R.string.back),
                (dialog, id) -> dialog.dismiss());
    }

    /**
     * Marks the page's first question before leaving, then hands this fragment to
     * NoResponseFragment so that screen can reach the survey and page state.
     */
    public void showNoResponseFragment() {
        markQuestionAsSkiped();
        NoResponseFragment noResponseFragment = new NoResponseFragment();
        noResponseFragment.setSurveyFragment(this);
        navigateTo(noResponseFragment);
    }

    /**
     * Advances one page, or opens the submit screen once the last page is passed. For surveys
     * other than ACHC, a change of day stops everything with showAlertDayHasChanged.
     */
    public void moveToNext() {
        if (SystemManager.hasDayChanged(survey) && !survey.getName().equalsIgnoreCase("ACHC")) {
            showAlertDayHasChanged();
        } else {
            // Trial increment. With 10 questions at 2 per page, page 4 becomes 5, 5 * 2 = 10 is
            // not less than 10, so the else branch puts the page back to 4 and shows the submit
            // screen.
            ++SystemManager.page;
            // The page is persisted before the bounds test and persisted again after the rollback,
            // so the survey never keeps a page past its end.
            survey.setCurrentQuestion(SystemManager.page);
            if ((SystemManager.page * questionPerPage) < survey.getQuestions().size()) {
                populateSurvey();
            } else {
                --SystemManager.page;
                survey.setCurrentQuestion(SystemManager.page);
                // ACHC submits inside this fragment, while the other surveys move to
                // SurveySubmitFragment.
                if (survey.getName().equalsIgnoreCase("ACHC")) {
                    showAchcSubmit();
                } else {
                    showSurveySubmit();
                }
            }
        }
    }

    /**
     * Has only a Continue button. Its handler drops both the local and the current survey and
     * returns to the treatment screen, so the stale survey is not resumed.
     */
    public void showAlertDayHasChanged() {
        SystemManager.showAlert(getActivity(), getString(R.string.alert), getString(R.string.day_has_changed),
                getString(R.string.continue_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        survey = null;
                        SystemManager.setCurrentSurvey(null);
                        navigateTo(Constant.TREATMENT_TREATMENT);
                    }
                });
    }

    /**
     * Marks only the first question of the current page: with 1 per page on page 3, index 3. An
     * existing answer is kept, and an unanswered question gets a mutable LinkedList holding "-1",
     * which areAllQuestionsAnswered then counts as answered.
     */
    public void markQuestionAsSkiped() {
        int questionIndex = SystemManager.page * questionPerPage;
        SurveyQuestions surveyQuestion = survey.getQuestions().get(questionIndex);
        if (surveyQuestion.getResultToAnswers() == null) {
            surveyQuestion.setResultToAnswers(new LinkedList<>(Arrays.asList(new String[]{"-1"})));
        }
    }

    /**
     * Checks each question on the current page and returns false at the first unanswered one. The
     * loop stops at the end of the list, so a short last page checks only what exists, and a page
     * that starts past the end returns true.
     */
    public boolean areAllQuestionsAnswered() {
        boolean allAnswered = true;
        List<SurveyQuestions> surveyQuestions = survey.getQuestions();
        int questionIndex = SystemManager.page * questionPerPage;
        int nextPage = questionIndex + questionPerPage;
        // Two bounds: the page end (start + questionPerPage) and the list size. With 5 questions
        // at 2 per page, page 2 checks only index 4.
        for (; questionIndex < nextPage && questionIndex < surveyQuestions.size(); questionIndex++) {
            SurveyQuestions surveyQuestion = surveyQuestions.get(questionIndex);
            switch (surveyQuestion.getTypeOfQuestion()) {
                case SystemManager.TYPE_SINGLE_CHOICE:
                // Any non-null result counts, including the "-1" skip marker.
                case SystemManager.TYPE_RADIO_GROUP: // Radio group
                    if (surveyQuestion.getResultToAnswers() == null) {
                        return false;
                    }
                    break;
                // Answered when at least one entry is "1". addCheckboxOption fills the list with
                // "0" per option, so a rendered question always has a list to scan.
                case SystemManager.TYPE_MULTIPLE_CHOICE: //Checkbox
                    boolean checked = false;
                    for (int i = 0; i < surveyQuestion.getResultToAnswers().size(); i++) {
                        if (surveyQuestion.getResultToAnswers().get(i).equalsIgnoreCase("1")) {
                            checked = true;
                        }
                    }
                    if (!checked) {
                        return false;
                    }
                    break;
                case SystemManager.TYPE_TEXT: //EditText
                    if (surveyQuestion.getResultToAnswers() == null) {
                        return false;
                    }
                    break;

                // Choosing option 0 or 1 also needs survey.getTextInput(). The focus listeners in
                // addSingleChoiceInput set that only after a valid email or phone is entered and
                // the field loses focus. Other options need no text.
                case SystemManager.TYPE_CHOICE_INPUT: //Single Choice with Input
                    if (surveyQuestion.getResultToAnswers() == null) {
                        return false;
                    } else if (Objects.equals(surveyQuestion.getResultToAnswers().get(0), "0") || Objects.equals(surveyQuestion.getResultToAnswers().get(0), "1")) {
                        if (survey.getTextInput() == null) {
                            return false;
                        }
                    }
                    break;
                // A question type not listed makes the page incomplete but the loop still runs on,
                // so an unanswered question later in the page still returns false early.
                default:
                    allAnswered = false;
                    break;
            }
        }
        return allAnswered;
    }

    /**
     * Renders HTML markup in the header string instead of showing the tags.
     */
    public void surveyInstructionsParseText(String text) {
        textViewSurveyInstruction.setText(Html.fromHtml(text));
    }

    /**
     * Rebuilds the current page from the model. It resets the per-page decline and incomplete
     * flags, persists the page, refreshes questionPerPage, stamps the start time once, sets the
     * headers by survey name, and then inflates a view for each question on the page.
     */
    public void populateSurvey() {
        SystemManager.setDeclinedOnce(false);
        SystemManager.setDeclinedTwice(false);
        SystemManager.setIncompleteOnce(false);
        // Checked on every page rebuild, so approaching midnight is noticed during the survey and
        // not only at its start.
        SystemManager.verifyIfIsCloseToMidNight(getActivity());
        survey.setCurrentQuestion(SystemManager.page);
        // Must come before the index arithmetic below, since the page start depends on it.
        questionPerPage = survey.getItemPerPage();
        SystemManager.unansweredQuestions = survey.getUnansweredQuestions();
        // Stamped only on the first population. Later pages and resumed sessions keep the original
        // start time.
        if (survey.getSurveyStartTime() == null) {
            survey.setSurveyStartTime(SystemManager.getTodayDate());
        }

        // getSubtitle() must not be null here. An empty subtitle leaves the previous text in
        // place.
        if (!survey.getSubtitle().isEmpty()) {
            textViewSurveySubTitle.setText(survey.getSubtitle());
        }

        if (survey.getName().equalsIgnoreCase("NDI"))
            surveyInstructionsParseText(SystemManager.getNDISectionHeader());
        if (survey.getName().equalsIgnoreCase("ODI"))
            surveyInstructionsParseText(SystemManager.getODISectionHeader());
        if (survey.getName().equalsIgnoreCase("LEFS"))
            surveyInstructionsParseText(SystemManager.getLEFISectionHeader());
        if (survey.getName().equalsIgnoreCase("UEFI"))
            surveyInstructionsParseText(SystemManager.getUEFISectionHeader());
        // ACHC puts its subtitle into the instruction line and hides the subtitle view.
        if (survey.getName().equalsIgnoreCase("ACHC")) {
            textViewSurveyInstruction.setText(survey.getSubtitle());
            textViewSurveySubTitle.setVisibility(View.GONE);
        }
        // Previous page views are discarded. Answers survive because the listeners write straight
        // into the SurveyQuestions objects.
        layoutSurveyContent.removeAllViews();

        List<SurveyQuestions> surveyQuestions = survey.getQuestions();
        int questionIndex = SystemManager.page * questionPerPage;
        int nextPage = questionIndex + questionPerPage;
        // Slots past the end of the list are skipped, so a short final page shows fewer questions.
        for (; questionIndex < nextPage; questionIndex++) {
            if (questionIndex < surveyQuestions.size()) {
                if (survey.getName().equalsIgnoreCase("ACHC")) {
                    // ACHC renders a pair. A lone trailing question is shown on its own: with 5
                    // questions at 2 per page, page 2 starts at index 4, and 4+1 < 5 is false.
                    if (questionIndex + 1 < surveyQuestions.size()) {
                        imageViewNext.setImageResource(R.drawable.ic_next);
                        setNextButtonListener();
                        textViewSurveyInstruction.setVisibility(View.VISIBLE);
                        // ACHC shows two questions per view, so the index advances past the second one
                        layoutSurveyContent.addView(generateAchcQuestionView(surveyQuestions.get(questionIndex), surveyQuestions.get(++questionIndex), questionIndex));
                    } else {
                        imageViewNext.setImageResource(R.drawable.ic_next);
                        setNextButtonListener();
                        textViewSurveyInstruction.setVisibility(View.VISIBLE);
                        layoutSurveyContent.addView(generateAchcOneQuestionView(surveyQuestions.get(questionIndex), questionIndex));
                    }
                } else {
                    // Questions are numbered from 1 (questionIndex + 1). Single-question pages use
                    // the layout that moves the question text into the subtitle view.
                    if (questionPerPage > 1)
                        layoutSurveyContent.addView(generateSurveyQuestionView(surveyQuestions.get(questionIndex), questionIndex + 1));
                    else
                        layoutSurveyContent.addView(generateOneSurveyQuestionView(surveyQuestions.get(questionIndex), questionIndex + 1));
                }
            }
        }
    }

    /**
     * One ACHC question above the submit note. The answer widgets are chosen by question type, and
     * types without a case get no widgets.
     */
    private View generateAchcOneQuestionView(SurveyQuestions question, int questionIndex) {
        View questionView = getLayoutInflater().inflate(R.layout.layout_one_achc_question, null);
        LinearLayout layoutAnswerOptions = questionView.findViewById(R.id.layoutAnswerOptions);
        layoutAnswerOptions.removeAllViews();
        TextView textViewQuestion = questionView.findViewById(R.id.textQuestion);
        textViewQuestion.setText(question.getQuestion());

        TextView textSubmit = questionView.findViewById(R.id.textSubmit);
        String strSubmit = getString(R.string.achc_submit);
        textSubmit.setText(Html.fromHtml(strSubmit, Html.FROM_HTML_MODE_LEGACY));

        // LinkMovementMethod is what makes links in the HTML text respond to taps.
        textSubmit.setMovementMethod(LinkMovementMethod.getInstance());

        switch (question.getTypeOfQuestion()) {
            case SystemManager.TYPE_SINGLE_CHOICE: //Radio button vertical
                for (int i = 0; i < question.getAnswerOptions().size(); i++) {
                    addSingleChoiceOptionVertical(layoutAnswerOptions, question.getAnswerOptions().get(i), i, question);
                }
                break;
            case SystemManager.TYPE_MULTIPLE_CHOICE: //Checkbox
                addCheckboxOption(layoutAnswerOptions, question);
                break;
            case SystemManager.TYPE_TEXT: //EditText
                EditText editText = (EditText) getLayoutInflater().inflate(R.layout.layout_edit_text, null);
                editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                storeTypedText(editText, question);
                layoutAnswerOptions.addView(editText);
                break;
            case SystemManager.TYPE_CHOICE_INPUT: //Single Choice with Input
                addSingleChoiceInput(layoutAnswerOptions, question);
                break;
            case SystemManager.TYPE_RADIO_GROUP: //Radio group
                addRadioGroup(layoutAnswerOptions, question);
                break;
        }
        return questionView;
    }


    /**
     * Builds two ACHC questions in one view, each with its own answer container filled by its own
     * type switch.
     */
    private View generateAchcQuestionView(SurveyQuestions question1, SurveyQuestions question2, int questionIndex) {
        View questionView = getLayoutInflater().inflate(R.layout.layout_achc_question, null);
        LinearLayout layoutAnswerOptions1 = questionView.findViewById(R.id.layoutAnswerOptions1);
        layoutAnswerOptions1.removeAllViews();
        LinearLayout layoutAnswerOptions2 = questionView.findViewById(R.id.layoutAnswerOptions2);
        layoutAnswerOptions2.removeAllViews();
        TextView textViewQuestion1 = questionView.findViewById(R.id.textQuestion1);
        TextView textViewQuestion2 = questionView.findViewById(R.id.textQuestion2);
        textViewQuestion1.setText(question1.getQuestion());
        textViewQuestion2.setText(question2.getQuestion());

        switch (question1.getTypeOfQuestion()) {
            case SystemManager.TYPE_SINGLE_CHOICE: //Radio button vertical
                for (int i = 0; i < question1.getAnswerOptions().size(); i++) {
                    addSingleChoiceOptionVertical(layoutAnswerOptions1, question1.getAnswerOptions().get(i), i, question1);
                }
                break;
            case SystemManager.TYPE_MULTIPLE_CHOICE: //Checkbox
                addCheckboxOption(layoutAnswerOptions1, question1);
                break;
            case SystemManager.TYPE_TEXT: //EditText
                EditText editText = (EditText) getLayoutInflater().inflate(R.layout.layout_edit_text, null);
                editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                storeTypedText(editText, question1);
                layoutAnswerOptions1.addView(editText);
                break;
            case SystemManager.TYPE_CHOICE_INPUT: //Single Choice with Input
                addSingleChoiceInput(layoutAnswerOptions1, question1);
                break;
            case SystemManager.TYPE_RADIO_GROUP: //Radio group
                addRadioGroup(layoutAnswerOptions1, question1);
                break;
        }
        switch (question2.getTypeOfQuestion()) {
            case SystemManager.TYPE_SINGLE_CHOICE: //Radio button vertical
                for (int i = 0; i < question2.getAnswerOptions().size(); i++) {
                    addSingleChoiceOptionVertical(layoutAnswerOptions2, question2.getAnswerOptions().get(i), i, question2);
                }
                break;
            case SystemManager.TYPE_MULTIPLE_CHOICE: //Checkbox
                addCheckboxOption(layoutAnswerOptions2, question2);
                break;
            case SystemManager.TYPE_TEXT: //EditText
                EditText editText = (EditText) getLayoutInflater().inflate(R.layout.layout_edit_text, null);
                editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                storeTypedText(editText, question2);
                layoutAnswerOptions2.addView(editText);
                break;
            case SystemManager.TYPE_CHOICE_INPUT: //Single Choice with Input
                addSingleChoiceInput(layoutAnswerOptions2, question2);
                break;
            case SystemManager.TYPE_RADIO_GROUP: //Radio group
                addRadioGroup(layoutAnswerOptions2, question2);
                break;
        }
        return questionView;
    }

    /**
     * Numbered question for pages with several questions. Single choice here uses horizontal
     * buttons valued from 1 (i + 1), and there is no single-choice-with-input case, so such a
     * question shows only its title.
     */
    private View generateSurveyQuestionView(SurveyQuestions question, int questionNumber) {
        View questionView = getLayoutInflater().inflate(R.layout.layout_survey_question, null);
        TextView textViewQuestion = questionView.findViewById(R.id.textViewQuestion);
        textViewQuestion.setTypeface(SystemManager.getFontMedium(getContext()));
        textViewQuestion.setText(questionNumber + "." + " " + question.getQuestion());
        LinearLayout layoutAnswerOptions = questionView.findViewById(R.id.layoutAnswerOptions);
        layoutAnswerOptions.removeAllViews();
        switch (question.getTypeOfQuestion()) {
            case SystemManager.TYPE_SINGLE_CHOICE: //Radio button
                for (int i = 0; i < question.getAnswerOptions().size(); i++) {
                    addSingleChoiceOption(layoutAnswerOptions, question.getAnswerOptions().get(i), i + 1, question);
                }
                break;
            case SystemManager.TYPE_MULTIPLE_CHOICE: //Checkbox
                addCheckboxOption(layoutAnswerOptions, question);
                break;
            case SystemManager.TYPE_TEXT: //EditText
                EditText editText = (EditText) getLayoutInflater().inflate(R.layout.layout_edit_text, null);
                editText.setTypeface(SystemManager.getFontMedium(getContext()));
                editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                storeTypedText(editText, question);
                layoutAnswerOptions.addView(editText);
                break;
            case SystemManager.TYPE_RADIO_GROUP: //Radio group
                addRadioGroup(layoutAnswerOptions, question);
                break;
        }
        return questionView;
    }


    /**
     * Stores what is typed as the question's answer; an empty field leaves it unanswered.
     */
    public void storeTypedText(EditText editText, SurveyQuestions surveyQuestion) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke replaces the answer with a one-element list and refreshes the
                // created date. Clearing the field makes the answer null, which
                // areAllQuestionsAnswered treats as unanswered.
                surveyQuestion.setResultToAnswers(s.length() == 0 ? null : Arrays.asList(s.toString()));
                surveyQuestion.setCreatedDate(SystemManager.getTodayDate());
            }
        });
    }

    /**
     * Adds one horizontal option as an equal-weight column. The inner button is made unclickable
     * so taps reach layoutOuter. Values come 1-based from generateSurveyQuestionView, so the sixth
     * option (value 6) is stored as "-2" and options 1 to 5 as their own number.
     */
    public void addSingleChoiceOption(LinearLayout layoutAnswerOptions, String option, int value, SurveyQuestions surveyQuestion) {
        LinearLayout layoutOuter = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_single_choice, null);
        layoutOuter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        Button textViewChoiceTitle = layoutOuter.findViewById(R.id.textViewChoiceTitle);
        textViewChoiceTitle.setTypeface(SystemManager.getFontMedium(getContext()));
        textViewChoiceTitle.setText(option);
        textViewChoiceTitle.setClickable(false);
        layoutOuter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means the stored first entry parses to this option's stored value.
                // Tapping the selected option again clears the answer instead of reselecting it.
                boolean isChecked = surveyQuestion.getResultToAnswers() != null && surveyQuestion.getResultToAnswers().size() > 0 && (value >= 6 ? -2 : value) == Integer.parseInt(surveyQuestion.getResultToAnswers().get(0));
                if (isChecked) {
                    surveyQuestion.setResultToAnswers(null);
                } else {
                    surveyQuestion.setResultToAnswers(Arrays.asList(String.valueOf(value >= 6 ? -2 : value)));
                    surveyQuestion.setCreatedDate(SystemManager.getTodayDate());
                }

                // Repaints the whole row so at most one option looks selected.
                unSelectOtherButtons(layoutAnswerOptions, textViewChoiceTitle, isChecked);
            }
        });
        layoutAnswerOptions.addView(layoutOuter);
    }
    /**
     * Builds one RadioButton per option. Their generated IDs are kept in option order, so a
     * checked ID maps back to its option index.
     */
    public void addRadioGroup(LinearLayout layoutAnswerOptions, SurveyQuestions surveyQuestion) {
        List<Integer> radioButtonIDs = new ArrayList<>();
        LinearLayout layoutOuter = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_radio_group, null);
        RadioGroup radioGroup = layoutOuter.findViewById(R.id.radioGroup);
        radioGroup.removeAllViews();
        for (int i = 0; i < surveyQuestion.getAnswerOptions().size(); i++) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(surveyQuestion.getAnswerOptions().get(i));
            int id = View.generateViewId();
            radioButton.setId(id);
            radioButtonIDs.add(id);
            radioGroup.addView(radioButton);
        }
        layoutAnswerOptions.addView(layoutOuter);
        if (surveyQuestion.getResultToAnswers() != null && !surveyQuestion.getResultToAnswers().isEmpty()) {
            // The "-1" skip marker has no matching option and is not restored. A stored "-2" is
            // read back as index 6; any other stored value must be a valid option index.
            if (!Objects.equals("-1", surveyQuestion.getResultToAnswers().get(0))) {
                int answerValue = Integer.parseInt(surveyQuestion.getResultToAnswers().get(0));
                // Restored before the listener below is attached, so this programmatic check
                // writes no answer and no created date.
                radioGroup.check(radioButtonIDs.get(answerValue == -2 ? 6 : answerValue));
            }
        }

        // Only one option can be selected at a time.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int value = radioButtonIDs.indexOf(checkedId);
                surveyQuestion.setResultToAnswers(Arrays.asList(String.valueOf(value >= 6 ? -2 : value) + ""));
                surveyQuestion.setCreatedDate(SystemManager.getTodayDate());
            }
        });
    }

    /**
     * Radio group in which the first two options each carry a hidden input field placed right
     * after their button: an email field for option 0 and a phone field for option 1. The typed
     * value lives in survey-level text input, not in the question's result.
     */
    public void addSingleChoiceInput(LinearLayout layoutAnswerOptions, SurveyQuestions surveyQuestion) {
        List<Integer> radioButtonIDs = new ArrayList<>();
        List<EditText> editTexts = new ArrayList<>();
        LinearLayout layoutOuter = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_radio_group, null);
        RadioGroup radioGroup = layoutOuter.findViewById(R.id.radioGroup);
        radioGroup.removeAllViews();

        // Both fields are created up front so the restore code and the listeners can switch their
        // visibility whichever option is picked.
        EditText editTextEmail = new EditText(getContext());
        EditText editTextPhone = new EditText(getContext());

        editTextEmail.setIncludeFontPadding(true);
        editTextEmail.setPadding(8, 20, 8, 20);
        editTextPhone.setIncludeFontPadding(true);
        editTextPhone.setPadding(8, 20, 8, 20);

        for (int i = 0; i < surveyQuestion.getAnswerOptions().size(); i++) {
            RadioButton radioButton = new RadioButton(getContext());
            String answerOption = surveyQuestion.getAnswerOptions().get(i);
            radioButton.setText(answerOption);
            int id = View.generateViewId();

            radioButton.setId(id);
            radioButtonIDs.add(id);
            radioGroup.addView(radioButton);


            // Options are matched by their text against options 0 and 1, and each field is added
            // to the RadioGroup right after the button it belongs to.
            if (Objects.equals(answerOption, surveyQuestion.getAnswerOptions().get(0))) {
                editTextEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editTextEmail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                editTextEmail.setHint(" " + getString(R.string.enter_email));
                editTextEmail.setTextSize(14);
                editTextEmail.setBackground(getResources().getDrawable(R.drawable.button_with_border, null));
                radioGroup.addView(editTextEmail);
                editTexts.add(editTextEmail);
                editTextEmail.setVisibility(View.GONE); // Hide initially
            } else if (Objects.equals(answerOption, surveyQuestion.getAnswerOptions().get(1))) {
                editTextPhone.setInputType(InputType.TYPE_CLASS_PHONE);
                editTextPhone.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                editTextPhone.setHint(" " + getString(R.string.enter_phone));
                editTextPhone.setTextSize(14);
                editTextPhone.setBackground(getResources().getDrawable(R.drawable.button_with_border, null));
                radioGroup.addView(editTextPhone);
                editTexts.add(editTextPhone);
                editTextPhone.setVisibility(View.GONE); // Hide initially
            }
        }

        layoutAnswerOptions.addView(layoutOuter);

        // Restores the choice, shows the matching field and fills it from the survey-level text
        // input. Any other stored value hides both fields.
        if (surveyQuestion.getResultToAnswers() != null && !surveyQuestion.getResultToAnswers().isEmpty()) {
            int answerValue = Integer.parseInt(surveyQuestion.getResultToAnswers().get(0));
            // The "-1" skip marker has no matching option and is not restored; a stored "-2" is
            // read back as index 6.
            if (answerValue != -1)
                radioGroup.check(radioButtonIDs.get(answerValue == -2 ? 6 : answerValue));
            if (answerValue == 0) {
                editTextEmail.setVisibility(View.VISIBLE);
                editTextPhone.setVisibility(View.GONE);
                editTextEmail.setText(survey.getTextInput());
            } else if (answerValue == 1) {
                editTextEmail.setVisibility(View.GONE);
                editTextPhone.setVisibility(View.VISIBLE);
                editTextPhone.setText(survey.getTextInput());
            } else {
                editTextEmail.setVisibility(View.GONE);
                editTextPhone.setVisibility(View.GONE);
            }
        }

        String answer = "";
        for (EditText item : editTexts) {
            answer = item.getText().toString();
        }
        // Only one option can be selected at a time.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // radioButtonIDs holds only the buttons, so the input fields inside the group do
                // not shift the indices. Switching options changes which field is visible but
                // leaves the stored text input unchanged.
                int checkedIndex = radioButtonIDs.indexOf(checkedId);
                surveyQuestion.setResultToAnswers(Arrays.asList(String.valueOf(checkedIndex < 6 ? checkedIndex : -2) + ""));
                surveyQuestion.setCreatedDate(SystemManager.getTodayDate());
                if (checkedIndex == 0) {
                    editTextEmail.setVisibility(View.VISIBLE);
                    editTextPhone.setVisibility(View.GONE);
                } else if (checkedIndex == 1) {
                    editTextEmail.setVisibility(View.GONE);
                    editTextPhone.setVisibility(View.VISIBLE);
                } else {
                    editTextEmail.setVisibility(View.GONE);
                    editTextPhone.setVisibility(View.GONE);
                }
            }
        });

        // Leaving a visible email field validates it. Valid text becomes the survey's text input,
        // while invalid text shows an error and stores nothing. Focusing the field resets the text
        // input to null, so the page stays incomplete until the field is left holding a valid
        // address.
        editTextEmail.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && editTextEmail.getVisibility() == View.VISIBLE) {
                String textEmail = editTextEmail.getText().toString();
                boolean emailIsValid = SystemManager.validateEmail(textEmail);
                if (!emailIsValid) {
                    editTextEmail.setError(getString(R.string.error_email));
                } else {
                    editTextEmail.setError(null);
                    survey.setTextInput(textEmail);
                }
            } else if (hasFocus) {
                survey.setTextInput(null);
            }

        });
        // Same rule as the email field, applied with the phone validator.
        editTextPhone.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && editTextPhone.getVisibility() == View.VISIBLE) {
                String phone = editTextPhone.getText().toString();
                boolean phoneIsValid = SystemManager.validatePhone(phone);
                if (!phoneIsValid) {
                    editTextPhone.setError(getString(R.string.error_phone));
                } else {
                    editTextPhone.setError(null);
                    survey.setTextInput(phone);
                }
            } else if (hasFocus) {
                survey.setTextInput(null);
            }
        });
    }

    /**
     * Full-width option button. Callers pass the 0-based option index, so the seventh option
     * (value 6) is stored as "-2", and the restore step below maps it back to 6.
     */
    public void addSingleChoiceOptionVertical(LinearLayout layoutAnswerOptions, String answerOption, int value, SurveyQuestions surveyQuestion) {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_single_choice_vertical, null);
        Button textViewChoiceTitle = layout.findViewById(R.id.textViewChoiceTitle);
        textViewChoiceTitle.setTypeface(SystemManager.getFontMedium(getContext()));
        textViewChoiceTitle.setText(answerOption);
        textViewChoiceTitle.setClickable(false);

        // Adjust text size and margins for normal and large screens
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            textViewChoiceTitle.setTextSize(13);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(8, 0, 8, 0);
            textViewChoiceTitle.setLayoutParams(params);
        }

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            textViewChoiceTitle.setTextSize(21);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(10, 0, 10, 20);
            textViewChoiceTitle.setLayoutParams(params);
        }

        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggle. Tapping the selected option clears both the answer and its string form,
                // and tapping another option replaces the answer.
                boolean isChecked = surveyQuestion.getResultToAnswers() != null && surveyQuestion.getResultToAnswers().size() > 0 && (value >= 6 ? -2 : value) == Integer.parseInt(surveyQuestion.getResultToAnswers().get(0));
                if (isChecked) {
                    surveyQuestion.setResultToAnswers(null);
                    surveyQuestion.setResultToAnswersStrings(null);
                } else {
                    surveyQuestion.setResultToAnswers(Arrays.asList(String.valueOf(value >= 6 ? -2 : value) + ""));
                    surveyQuestion.setCreatedDate(SystemManager.getTodayDate());
                }

                unSelectOtherButtons(layoutAnswerOptions, textViewChoiceTitle, isChecked);
            }
        });
        layoutAnswerOptions.addView(layout);
        // Highlights this option when the stored answer, with "-2" read as 6, equals its value. A
        // stored "-1" matches no option.
        if (surveyQuestion.getResultToAnswers() != null && surveyQuestion.getResultToAnswers().size() > 0) {
            int answerValue = Integer.parseInt(surveyQuestion.getResultToAnswers().get(0));
            answerValue = answerValue == -2 ? 6 : answerValue;
            if (answerValue == value) {
                textViewChoiceTitle.getBackground().setColorFilter(getResources().getColor(R.color.dalvirelLightBlueColor), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Resets every option in the container to the unselected grey with black text, then highlights
     * the tapped one unless the tap was a deselect. Every child must be a LinearLayout holding a
     * textViewChoiceTitle button.
     */
    public void unSelectOtherButtons(LinearLayout layoutAnswerOptions, Button textViewChoiceTitle, boolean isChecked) {
        for (int i = 0; i < layoutAnswerOptions.getChildCount(); i++) {
            LinearLayout layoutInner = (LinearLayout) layoutAnswerOptions.getChildAt(i);
            Button optionButton = layoutInner.findViewById(R.id.textViewChoiceTitle);
            optionButton.getBackground().setColorFilter(getResources().getColor(R.color.dalvirelSuperLightGrayColor), PorterDuff.Mode.MULTIPLY);
            optionButton.setTextColor(Color.BLACK);
        }
        if (!isChecked)
            textViewChoiceTitle.getBackground().setColorFilter(getResources().getColor(R.color.dalvirelLightBlueColor), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Four fixed checkboxes. An empty answer becomes a mutable ArrayList of "0", one per option,
     * because the listeners call set() on it; for example, checking the third box turns index 2
     * into "1". Options and results 0 to 3 are read, so at least four of each are required.
     */
    public void addCheckboxOption(LinearLayout layoutAnswerOptions, final SurveyQuestions surveyQuestion) {
        if (surveyQuestion.getResultToAnswers() == null || surveyQuestion.getResultToAnswers().isEmpty()){
            surveyQuestion.setResultToAnswers(new ArrayList<>(Collections.nCopies(surveyQuestion.getAnswerOptions().size(), "0")));
        }
        LinearLayout layoutOuter = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_multiple_choice, null);
        CheckBox checkBox1 = layoutOuter.findViewById(R.id.checkBox1);
        CheckBox checkBox2 = layoutOuter.findViewById(R.id.checkBox2);
        CheckBox checkBox3 = layoutOuter.findViewById(R.id.checkBox3);
        CheckBox checkBox4 = layoutOuter.findViewById(R.id.checkBox4);
        checkBox1.setText(surveyQuestion.getAnswerOptions().get(0));
        checkBox2.setText(surveyQuestion.getAnswerOptions().get(1));
        checkBox3.setText(surveyQuestion.getAnswerOptions().get(2));
        checkBox4.setText(surveyQuestion.getAnswerOptions().get(3));
        // Restored before the listeners exist, so setChecked here does not write back into the
        // list.
        if (surveyQuestion.getResultToAnswers() != null && !surveyQuestion.getResultToAnswers().isEmpty()) {
            if (surveyQuestion.getResultToAnswers().get(0).equalsIgnoreCase("1")) {
                checkBox1.setChecked(true);
            }
            if (surveyQuestion.getResultToAnswers().get(1).equalsIgnoreCase("1")) {
                checkBox2.setChecked(true);
            }
            if (surveyQuestion.getResultToAnswers().get(2).equalsIgnoreCase("1")) {
                checkBox3.setChecked(true);
            }
            if (surveyQuestion.getResultToAnswers().get(3).equalsIgnoreCase("1")) {
                checkBox4.setChecked(true);
            }
        }
        // Each checkbox owns one fixed position in the result list.
        checkBox1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (surveyQuestion.getResultToAnswers() != null) {
                surveyQuestion.getResultToAnswers().set(0, isChecked ? "1" : "0");
            }
        });

        checkBox2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (surveyQuestion.getResultToAnswers() != null) {
                surveyQuestion.getResultToAnswers().set(1, isChecked ? "1" : "0");
            }
        });

        checkBox3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (surveyQuestion.getResultToAnswers() != null) {
                surveyQuestion.getResultToAnswers().set(2, isChecked ? "1" : "0");
            }
        });

        checkBox4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (surveyQuestion.getResultToAnswers() != null) {
                surveyQuestion.getResultToAnswers().set(3, isChecked ? "1" : "0");
            }
        });

        layoutAnswerOptions.addView(layoutOuter);
    }

    /**
     * Returns to the intro screen of the survey, chosen by name. A name not listed leaves the user
     * on page 0.
     */
    public void goBackPreviousFragment() {
        Fragment fragment = null;
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null || mainActivity.isFinishing())
            return;
        if (survey.getName().equalsIgnoreCase("PROMIS")) {
            fragment = new PainInterferenceQuestionnaireFragment();
        }
        if (survey.getName().equalsIgnoreCase("NDI")) {
            fragment = new NeckDisabilityQuestionnaireFragment();
        }
        if (survey.getName().equalsIgnoreCase("ODI")) {
            fragment = new OstwestryQuestionnaireFragment();
        }
        if (survey.getName().equalsIgnoreCase("EQ-5D-5L")) {
            fragment = new Eq5D5LQuestionnaireFragment();
        }
        if (survey.getName().equalsIgnoreCase("LEFS")) {
            fragment = new LEFIQuestionnaireFragment();
        }
        if (survey.getName().equalsIgnoreCase("UEFI")) {
            fragment = new UEFIQuestionnaireFragment();
        }
        if (survey.getName().equalsIgnoreCase("ACHC")) {
            fragment = new AchcSurveyFragment();
        }
        if (fragment != null) {
            navigateTo(fragment);
        }
    }

    /**
     * Turns the page area into the ACHC submit view. The page is pushed one past the last question
     * page so Back takes the page != 0 path, and that repopulation calls setNextButtonListener,
     * which puts the normal Next handler back.
     */
    public void showAchcSubmit() {
        ++SystemManager.page;
        layoutSurveyContent.removeAllViews();
        View submitView = getLayoutInflater().inflate(R.layout.fragment_achc_submit, layoutSurveyContent, false);
        layoutSurveyContent.addView(submitView);
        TextView textSubmit = submitView.findViewById(R.id.textSubmit);
        if (textSubmit != null) {
            String strSubmit = getString(R.string.achc_submit);
            textSubmit.setText(Html.fromHtml(strSubmit, Html.FROM_HTML_MODE_LEGACY));

            textSubmit.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // INVISIBLE keeps the instruction line's space, so the layout does not shift.
        textViewSurveyInstruction.setVisibility(View.INVISIBLE);
        imageViewNext.setImageResource(R.drawable.btn_submit);
        // Submitting clears the open flag, stamps the end time, marks the survey complete, saves
        // it, sets the serial number, synchronises ACHC, and leaves for the treatment screen once
        // the thank-you alert is confirmed.
        imageViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemManager.achcOpen = false;
                survey.setSurveyEndTime(SystemManager.getTodayDate());
                survey.setCompleted(true);
                survey.saveSurvey();
                survey.setSerialNumber(SystemManager.getPreviousSerialNumber());
                SystemManager.synchronizeACHC(getContext());
                SystemManager.showAlert(getContext(), getString(R.string.thank_you), getString(R.string.survey_thanks),
                        null, (dialog, id) -> {
                            navigateTo(Constant.TREATMENT_TREATMENT);
                        });
            }
        });
    }

    /**
     * Hands this fragment to SurveySubmitFragment so it can reach the survey and return here.
     */
    public void showSurveySubmit() {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        SurveySubmitFragment surveySubmitFragment = new SurveySubmitFragment();
        surveySubmitFragment.setSurveyFragment(this);
        navigateTo(surveySubmitFragment);
    }

    public void showWarningAlert() {
        final FragmentActivity activity = getActivity();
        showWarningAlert(activity);
    }

    /**
     * Cancel has no listener. OK clears the ACHC open flag, synchronises ACHC and returns to the
     * treatment screen, whichever survey is on screen.
     */
    public void showWarningAlert(final Context context) {
        if (context == null) {
            return;
        }

        SystemManager.showAlert(context, getString(R.string.warning_achc), getString(R.string.exit_warning), getString(R.string.cancel), null,
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SystemManager.achcOpen = false;
                        SystemManager.synchronizeACHC(context);
                        navigateTo(Constant.TREATMENT_TREATMENT);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * OK only, so the user stays on the incomplete page.
     */
    public void showSkipWarning() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SystemManager.showAlert(activity, getString(R.string.warning), getString(R.string.skip_warning), getString(R.string.ok), null);
    }

    /**
     * Continue advances with moveToNext directly, without the answer check and without raising
     * amountOfQuestionAnswered.
     */
    public void showWarningAlertContinue() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SystemManager.showAlert(activity, getString(R.string.warning), getString(R.string.continue_warning), getString(R.string.continue_txt),
                (dialog, id) -> {
                    moveToNext();
                    dialog.dismiss();
                },
                getString(R.string.cancel),
                (dialog, id) -> {
                    dialog.dismiss();
                });
    }

    /**
     * Single-question page. The question text goes into the fragment's shared subtitle view, not
     * into the inflated view, and single choice uses vertical buttons valued from 0.
     */
    private View generateOneSurveyQuestionView(SurveyQuestions question, int questionNumber) {
        View questionView = getLayoutInflater().inflate(R.layout.layout_survey_one_question, null);
        textViewSurveySubTitle.setText(question.getQuestion());
        LinearLayout layoutAnswerOptions = questionView.findViewById(R.id.layoutAnswerOptions);
        layoutAnswerOptions.removeAllViews();
        switch (question.getTypeOfQuestion()) {
            case SystemManager.TYPE_SINGLE_CHOICE: //Radio button
                for (int i = 0; i < question.getAnswerOptions().size(); i++) {
                    addSingleChoiceOptionVertical(layoutAnswerOptions, question.getAnswerOptions().get(i), i, question);
                }
                break;
            case SystemManager.TYPE_MULTIPLE_CHOICE: //Checkbox
                addCheckboxOption(layoutAnswerOptions, question);
                break;
            case SystemManager.TYPE_TEXT: //EditText
                EditText editText = (EditText) getLayoutInflater().inflate(R.layout.layout_edit_text, null);
                editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                storeTypedText(editText, question);
                layoutAnswerOptions.addView(editText);
                break;
        }
        return questionView;
    }

    /**
     * Reads the moveNext request once per attach, so a caller can set it before the fragment is
     * attached to have it open one page further.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (moveNext) {
            moveToNext();
        }
        moveNext = false;
    }

    /**
     * Saves on every pause, so answers given since the last Next survive leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (survey != null) {
            survey.saveSurvey();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    /**
     * The page lives in SystemManager, so it is shared by all instances, and a new value shows
     * only on the next populateSurvey.
     */
    public int getPage() {
        return SystemManager.page;
    }

    public void setPage(int page) {
        SystemManager.page = page;
    }

    public int getQuestionPerPage() {
        return questionPerPage;
    }

    public void setQuestionPerPage(int questionPerPage) {
        this.questionPerPage = questionPerPage;
    }

    /**
     * Also static in SystemManager. Next raises it and Back may lower it.
     */
    public int getAmountOfQuestionAnswered() {
        return SystemManager.amountOfQuestionAnswered;
    }

    public void setAmountOfQuestionAnswered(int amountOfQuestionAnswered) {
        SystemManager.amountOfQuestionAnswered = amountOfQuestionAnswered;
    }

    public boolean isMoveNext() {
        return moveNext;
    }

    public void setMoveNext(boolean moveNext) {
        this.moveNext = moveNext;
    }
}
