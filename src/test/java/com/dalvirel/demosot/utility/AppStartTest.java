/*
 * Checks that Robolectric starts App (TestApp extends it) and that Sugar has created the
 * SURVEY_STIM_DEVICE_INFO table by then. It queries sqlite_master before saving anything, then
 * does one save and read of SurveyStimDeviceInfo.
 */
package com.dalvirel.demosot.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.dalvirel.demosot.models.SurveyStimDeviceInfo;
import com.orm.SugarDb;
import com.orm.SugarRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manifest's Application starts, creates Sugar's database and its tables. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appCreatesDatabaseWithModelTables() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        SQLiteDatabase db = new SugarDb(RuntimeEnvironment.getApplication()).getDB();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{"SURVEY_STIM_DEVICE_INFO"});
        assertEquals(1, cursor.getCount());
        cursor.close();

        // Round trip through the new table: the row read back must keep the serial number and the
        // date string it was built with.
        new SurveyStimDeviceInfo("0123456789", "2026-12-14", "10:00").save();
        SurveyStimDeviceInfo stored = SugarRecord.first(SurveyStimDeviceInfo.class);
        assertEquals("0123456789", stored.getSerialNumber());
        assertEquals("2026-12-14", stored.getCreatedDateString());
    }
}
