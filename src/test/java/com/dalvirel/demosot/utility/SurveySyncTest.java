/*
 * Runs the survey sync against TestApp's BackendServer and checks both ends: what the server holds
 * for SERIAL, the encryption headers of the last post, and the Survey rows the phone keeps after
 * the fetch-back. The main test is one sequence: VAS saved, phone cleared, a partly answered
 * PROMIS, an ACHC, then a sync from a second MainActivity. Each step rests on the server state the
 * earlier ones left. The other test syncs with nothing paired and passes unless something throws.
 */
package com.dalvirel.demosot.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.SurveyScreens;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.SurveyQuestions;
import com.dalvirel.demosot.stubs.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Surveys saved on the phone reach the backend for a paired device that is not a demo; the
 * backend keeps them all and scores the questionnaires, and the sync stores what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveySyncTest {
    private static final String SERIAL = "0A1B2C3D19";

    /** Synchronises as the survey screens do and waits until the post and the fetch-back are answered. */
    private static void synchronize(MainActivity main) {
        SurveyScreens.afterRequests(() -> {
            SystemManager.synchronizeSurveyData(main);
            return null;
        });
    }

    /**
     * Marks the parsed asset as a survey completed today, with its creation, start and end times
     * set.
     */
    private static Survey survey(MainActivity main, String asset) {
        Survey survey = new Gson().fromJson(SystemManager.loadJsonFromAsset(main, asset), Survey.class);
        survey.updateCreationDate();
        survey.setSurveyStartTime(SystemManager.getTodayDate());
        survey.setSurveyEndTime(SystemManager.getTodayDate());
        survey.setCompleted(true);
        return survey;
    }

    /** The last survey post's EP header, read with the IV header sent beside it and the issued key. */
    private static String payload(BackendServer backend) throws Exception {
        Map<String, String> headers = backend.lastHeaders(BackendServer.SURVEY_POST);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the UTF-8 bytes of the 32-character bgtServerEncrypt value, an AES-256 key.
        // The IV is the IV header's UTF-8 bytes, so that header must be 16 ASCII characters.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(backend.key("bgtServerEncrypt").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(headers.get("IV").getBytes(StandardCharsets.UTF_8)));
        // EP holds Base64 ciphertext; the tests check only the SERIAL~--~ prefix of the plain
        // text.
        return new String(cipher.doFinal(Base64.getDecoder().decode(headers.get("EP"))), StandardCharsets.UTF_8);
    }

    @Test
    public void savedSurveysAreKeptAndScoredByServer() throws Exception {
        MainActivity main = SurveyScreens.start(SERIAL, false);
        BackendServer backend = TestApp.backend();

        // As the VAS screen saves a score of 6 and then synchronises.
        Survey vas = survey(main, "survey_vas.json");
        vas.setScore(6);
        vas.saveSurvey();
        synchronize(main);
        JsonObject pain = backend.posted(BackendServer.SURVEY_POST, SERIAL).getAsJsonArray("painScore").get(0).getAsJsonObject();
        assertEquals(6, pain.get("painScore").getAsInt());
        // The date that updateCreationDate set, in SystemManager's format.
        assertEquals(SystemManager.getFormatedDate(SystemManager.getTodayDate()), pain.get("createdDateString").getAsString());
        assertTrue(payload(backend).startsWith(SERIAL + "~--~"));
        // Kept to show that later posts carry other IVs.
        String firstIv = backend.lastHeaders(BackendServer.SURVEY_POST).get("IV");

        // The phone's data is cleared, then a PROMIS questionnaire is answered 1, 3, 4 and one
        // question left, and saved as the submit screen saves it (score -1).
        SurveyQuestions.deleteAll(SurveyQuestions.class);
        // With the phone's tables empty, the VAS can come back only from the server.
        Survey.deleteAll(Survey.class);
        Survey promis = survey(main, "survey_promis_pain.json");
        // "-1" leaves the third question unanswered, the skip value SurveyTest also uses.
        String[] answers = {"1", "3", "-1", "4"};
        for (int i = 0; i < answers.length; i++) {
            promis.getQuestions().get(i).setResultToAnswers(Collections.singletonList(answers[i]));
        }
        promis.saveSurvey();
        synchronize(main);
        // This second sync from the same screen is encrypted under an IV of its own, sent beside it.
        assertNotEquals(firstIv, backend.lastHeaders(BackendServer.SURVEY_POST).get("IV"));
        assertTrue(payload(backend).startsWith(SERIAL + "~--~"));

        // Raw 8 of 3 answered x 4, 67 %; the VAS the server held comes back too.
        List<Survey> stored = Survey.find(Survey.class, "name = ?", "PROMIS");
        assertEquals(1, stored.size());
        // The phone saved a raw score of -1, so the server scored the answers: 1 + 3 + 4 = 8, out
        // of a maximum of 3 x 4 = 12, and Math.round(800 / 12) = Math.round(66.7) = 67.
        assertEquals(8, stored.get(0).getScore());
        assertEquals(67, stored.get(0).getPercentageScore());
        List<Survey> vasBack = Survey.find(Survey.class, "name = ?", "VAS");
        assertEquals(1, vasBack.size());
        assertEquals(6, vasBack.get(0).getScore());

        // An ACHC survey answered on the phone survives the survey sync's answer.
        Survey achc = survey(main, "achc.json");
        // The survey sync below stores the server's answer; the ACHC survey saved here must still
        // be found after it.
        achc.saveSurveyQuestions();
        SurveyScreens.afterRequests(() -> {
            new UploadDataToServer().synchronizeSurveyData(main);
            return null;
        });
        assertEquals(1, Survey.find(Survey.class, "name = ?", "ACHC").size());

        // A later sync from another screen posts both again under a fresh IV: the server holds each once.
        MainActivity again = SurveyScreens.afterRequests(() -> Robolectric.buildActivity(MainActivity.class).setup().get());
        synchronize(again);
        assertNotEquals(firstIv, backend.lastHeaders(BackendServer.SURVEY_POST).get("IV"));
        assertTrue(payload(backend).startsWith(SERIAL + "~--~"));
        JsonObject held = backend.posted(BackendServer.SURVEY_POST, SERIAL);
        // The server got everything a second time, yet it holds one VAS score, one PROMIS score
        // and four PROMIS answers, because isHeld drops entries that match by type, question, date
        // and time.
        assertEquals(1, held.getAsJsonArray("painScore").size());
        assertEquals(1, held.getAsJsonArray("surveyScore").size());
        assertEquals(4, held.getAsJsonArray("surveyUserData").size());
    }

    /** With no device paired (as after unpairing) a sync has nothing to send, and no crash. */
    @Test
    public void syncWithoutPairedDeviceSendsNothing() {
        // Called with the Application, not an activity; nothing is asserted, so only an exception
        // fails the test.
        SurveyScreens.afterRequests(() -> {
            SystemManager.synchronizeSurveyData(RuntimeEnvironment.getApplication());
            SystemManager.synchronizeACHC(RuntimeEnvironment.getApplication());
            return null;
        });
    }
}
