/*
 * Tests what reaches the phone's tables when MainActivity starts with a StimulatorDevice paired
 * through Fixtures. Each test fills the device's days and options first, starts MainActivity
 * through Fixtures, then reads the stored DeviceInfo and ComplianceDetail rows, the StimDevice
 * that SystemManager holds, and the dialog and navigation state. The encrypted test fetches keys
 * from TestApp's BackendServer before giving them to the device, so both sides hold the same keys.
 * The last test saves rows for a second serial and checks that a compliance upload removes them
 * but keeps the paired serial's rows.
 */
package com.dalvirel.demosot.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.flows.main.SurveyScreens;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.ErrorLog;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.stubs.BackendServer;
import com.dalvirel.demosot.stubs.StimulatorDevice;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

/** As MainActivity starts, BleService connects to the paired stimulator and loads its data. */
@RunWith(RobolectricTestRunner.class)
public class DataLoadTest {

    /**
     * Converts to a calendar day in the default zone, the zone LocalDate.now() used for the
     * device's days, so dates compare by day and not by instant.
     */
    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    public void mainLoadsTheDeviceRecordsAndStatus() {
        StimulatorDevice device = Fixtures.pairedStandIn("0A1B2C3D4E");
        // Battery value 1 is what the low-battery alert checked at the end relies on.
        device.battery = 1;
        // The first day is fully used, 120 of 120 minutes; the second day is 45 of 90, which is 50
        // %.
        device.days.add(new StimulatorDevice.Day(LocalDate.now().minusDays(2), 120, 120));
        device.days.add(new StimulatorDevice.Day(LocalDate.now().minusDays(1), 45, 90));

        MainActivity main = Fixtures.connectedMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // what the app holds once settled

        DeviceInfo info = DeviceInfo.findDeviceBySerialNumber(device.serial);
        // Two calendar days give one treatment day. Overall compliance 50 is neither the minutes
        // ratio (165 of 210, about 79) nor the mean of the daily percentages (75).
        assertEquals(2, (int) info.getTotalCalendarUsage());
        assertEquals(1, info.getTotalTreatmentDays());
        assertEquals(50f, info.getOverallCompliance(), 0.01f);
        assertEquals(device.days.get(0).date, day(info.getFirstUsageDate()));
        // Expiry is expected 365 days after the first day of use.
        assertEquals(device.days.get(0).date.plusDays(365), day(info.getExpireDate()));
        // Ordered by day index, so index 1 is the later day.
        List<ComplianceDetail> days = info.getComplianceDetailsOrderByDayIndex(device.serial);
        assertEquals(2, days.size());
        ComplianceDetail last = days.get(1);
        assertEquals(device.days.get(1).date, day(last.getUsageDate()));
        assertEquals(45, last.getUsedMinutes());
        assertEquals(90, last.getPrescribedMinutes());
        assertEquals(50f, last.getCompliancePercentage(), 0.01f);
        StimDevice paired = SystemManager.getStimDevice(main);
        assertEquals("5212", paired.getModelNumber());
        assertEquals("2.0", paired.getFirmwareVersion());
        assertEquals(device.phone, paired.getCustomerCarePhoneNumber());
        assertEquals(120, paired.getPrescribedTime());
        // The status characteristics reached the presenter: battery segment 1 is low.
        assertTrue(dialogShows(main.getString(R.string.low_battery_alert_message)));
        // The second navigation item must be enabled once the load has finished.
        assertTrue(((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu().getItem(1).isEnabled());
    }

    @Test
    public void encryptedDeviceLoadsWithTheKeysTheBackendIssued() {
        StimulatorDevice device = Fixtures.pairedStandIn("0A1B2C3D4E");
        // A one-element array lets the callback set a flag, which idleUntil waits on with a limit
        // of 10000.
        boolean[] fetched = {false};
        UploadDataToServer.getEncryptionKeys(RuntimeEnvironment.getApplication(), () -> fetched[0] = true);
        Fixtures.idleUntil(() -> fetched[0], 10000);
        BackendServer backend = TestApp.backend();
        // The device gets the very keys the backend issued, which the app fetched just before.
        device.setEncrypted(backend.key("bgtPrivate"), backend.key("initialIV"), backend.key("ASUnlock"), backend.key("ASUnlockConfirm"));
        device.days.add(new StimulatorDevice.Day(LocalDate.now().minusDays(1), 100, 120));

        // The days are read straight after this, with no idling, so connectedMain must return only
        // once the load is done.
        Fixtures.connectedMain();

        List<ComplianceDetail> days = DeviceInfo.findDeviceBySerialNumber(device.serial).getDailyCompliances();
        assertEquals(1, days.size());
        assertEquals(100, days.get(0).getUsedMinutes());
    }

    /** Uploading a device paired before drops its records and error logs, not the paired device's. */
    @Test
    public void uploadDropsOnlyThePreviousDevicesErrorLogs() {
        MainActivity main = SurveyScreens.start("0A1B2C3D50", false);
        DeviceInfo previous = new DeviceInfo();
        previous.setSerialNumber("0A1B2C3D51");
        previous.save();
        // One error log for the earlier device and, next, one for the paired device.
        new ErrorLog("0A1B2C3D51", new Date(), "E1", "earlier", previous).save();
        new ErrorLog("0A1B2C3D50", new Date(), "E2", "now", DeviceInfo.findDeviceBySerialNumber("0A1B2C3D50")).save();

        // afterRequests waits until the upload's requests are answered before the checks run.
        SurveyScreens.afterRequests(() -> {
            SystemManager.sendComplianceDataToTheServer(main);
            return null;
        });

        // The earlier device's row and its logs must be gone, while the paired device keeps its
        // one log.
        assertEquals(null, DeviceInfo.findDeviceBySerialNumber("0A1B2C3D51"));
        assertEquals(0, ErrorLog.find(ErrorLog.class, "serial_number = ?", "0A1B2C3D51").size());
        assertEquals(1, DeviceInfo.getErrorLogs("0A1B2C3D50").size());
    }

    private static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, so an alert that was already dismissed does not
            // pass.
            if (dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares with whatever CharSequence the TextView holds, styled text
        // included; the view tree is walked depth first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
