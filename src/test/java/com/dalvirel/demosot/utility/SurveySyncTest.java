package com.dalvirel.demosot.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.Screens;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.stubs.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: a VAS score saved on the phone reaches the backend for a paired device that is not a demo. */
@RunWith(RobolectricTestRunner.class)
public class SurveySyncTest {
    private static final String SERIAL = "0A1B2C3D19";

    @Test
    public void savedVasSurveyIsPostedAndHeldByServer() {
        Fixtures.storePairedDevice(SERIAL, "5212");
        // As BleService records a device loaded through phase 1 (firmware 1.0): not a demo device.
        DeviceInfo info = new DeviceInfo();
        info.setSerialNumber(SERIAL);
        info.setModelNumber("5212");
        info.setCreationDate(SystemManager.getTodayDate());
        info.save();
        MainActivity main = Screens.open(MainActivity.class, null);
        Fixtures.idleUntil(() -> SystemManager.getPreferenceValue(main, "bgtServer") != null, 10000);

        // As the VAS screen saves a score of 6 and then synchronises.
        Survey vas = new Gson().fromJson(SystemManager.loadJsonFromAsset(main, "survey_vas.json"), Survey.class);
        vas.updateCreationDate();
        vas.setSurveyStartTime(SystemManager.getTodayDate());
        vas.setScore(6);
        vas.setSurveyEndTime(SystemManager.getTodayDate());
        vas.setCompleted(true);
        vas.saveSurvey();
        SystemManager.synchronizeSurveyData(main);

        BackendServer backend = TestApp.backend();
        Fixtures.idleUntil(() -> backend.posted(BackendServer.SURVEY_POST, SERIAL) != null, 10000);
        JsonObject held = backend.posted(BackendServer.SURVEY_POST, SERIAL);
        JsonObject pain = held.getAsJsonArray("painScore").get(0).getAsJsonObject();
        assertEquals(6, pain.get("painScore").getAsInt());
        assertEquals(SystemManager.getFormatedDate(SystemManager.getTodayDate()), pain.get("createdDateString").getAsString());
        assertTrue(backend.lastHeaders(BackendServer.SURVEY_POST).get("EP").length() > 0);
    }
}
