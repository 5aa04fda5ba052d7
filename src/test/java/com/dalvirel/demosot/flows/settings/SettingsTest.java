/*
 * Robolectric tests for SettingsActivity opened from MainActivity's gear, with a paired
 * StimulatorDevice connected and a BackendServer stub that records what the app posts.
 * openSettings and done run the lifecycle by hand: MainActivity is paused and stopped while
 * settings is open, and is restarted, started and resumed only if Done finishes the screen. The
 * tests cover the reminder (notification permission, time picker and UTC upload), management mode
 * (password, rep details and the prescribed-time write), unpairing, and losing the device while
 * the screen is open. The device, main and settings fields are set by openSettings and read by
 * done and by the tests.
 */
package com.dalvirel.demosot.flows.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.pairdevice.PairDeviceActivity;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.STIMTime;
import com.dalvirel.demosot.stubs.BackendServer;
import com.dalvirel.demosot.stubs.StimulatorDevice;
import com.dalvirel.demosot.utility.BleService;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TestApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/** Settings from MainActivity's gear with a paired, connected stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String SERIAL = "0A1B2C3D4E";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    private final BackendServer backend = TestApp.backend();
    private StimulatorDevice device;
    private MainActivity main;
    private ActivityController<SettingsActivity> settings;

    /**
     * Taps the gear on MainActivity and opens the screen it starts. The stand-in answers as a demo
     * device (this app's flavour only loads those); with demo false the loaded record is marked as
     * a patient's device, for which the app uploads and lets the prescription be changed.
     */
    private SettingsActivity openSettings(boolean demo) {
        device = Fixtures.pairedStandIn(SERIAL);
        // BLE is reported as supported before MainActivity connects.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        main = Fixtures.connectedMain();
        // The record is marked non-demo and saved before the gear tap, so the settings screen
        // loads it that way.
        if (!demo) {
            DeviceInfo info = DeviceInfo.findDeviceBySerialNumber(SERIAL);
            info.setDemo(false);
            info.save();
        }
        MainActivity.action_settings.performClick();
        // The started intent is read before MainActivity is paused and stopped, matching the order
        // in which settings comes to the front.
        Intent started = shadowOf(main).getNextStartedActivity();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return settings.get();
    }

    /** Done in the action bar; the screen closes and MainActivity comes back. */
    private void done(SettingsActivity s) {
        Toolbar bar = s.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().findItem(R.id.action_done).getActionView().performClick();
        // Lifecycle handoff runs only if Done finished the screen; a failed check, such as an
        // invalid phone number, leaves both activities where they were.
        if (s.isFinishing()) {
            settings.pause();
            instrumentation.callActivityOnRestart(main);
            instrumentation.callActivityOnStart(main);
            instrumentation.callActivityOnResume(main);
            settings.stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Returns null for dialogs without a standard message view, such as the time picker.
        return message == null ? null : message.getText().toString();
    }

    /** Whether an alert with this message is showing. */
    private static boolean showing(String text) {
        // getShownDialogs also returns dialogs that were shown and later dismissed, so isShowing()
        // is checked too.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && text.equals(message(d)));
    }

    /** The management-mode password prompt: types the password and taps its OK button. */
    private void enterPassword(SettingsActivity s, String password) {
        s.findViewById(R.id.management_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's custom view holds a container whose first child is the password EditText.
        ViewGroup field = (ViewGroup) ((ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) field.getChildAt(0)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // OK sits in that slot
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderIsSavedAndPostedInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to Chicago so the local-to-UTC conversion is exercised, and it
        // is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            SettingsActivity s = openSettings(true);
            // The earlier post is kept so the wait below can detect a new object by reference.
            JsonObject before = backend.posted(BackendServer.REMINDER_POST, SERIAL);
            // With POST_NOTIFICATIONS denied, the switch stays off and the permission is requested
            // instead.
            shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
            SwitchCompat reminder = s.findViewById(R.id.reminderswitch);
            reminder.performClick();
            assertFalse(reminder.isChecked());
            assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                    shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);

            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            reminder.performClick();
            assertTrue(reminder.isChecked());
            s.findViewById(R.id.reminder_section).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // 20:30 is shown in 12-hour form as "8:30 PM".
            picker.updateTime(20, 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("8:30 PM", ((TextView) s.findViewById(R.id.reminder_time_label)).getText().toString());
            done(s);

            assertTrue(SystemManager.isReminderSwitchOn(app));
            STIMTime saved = SystemManager.getReminderTimeSelected(app);
            assertEquals(20, saved.getHour24());
            assertEquals(30, saved.getMinute());
            // Waits up to 5000 for a reminder post that is a different object from the earlier
            // one.
            Fixtures.idleUntil(() -> backend.posted(BackendServer.REMINDER_POST, SERIAL) != before, 5000);
            JsonObject posted = backend.posted(BackendServer.REMINDER_POST, SERIAL);
            assertTrue(posted.get("isEnabled").getAsBoolean());
            // dateTimeUTC is read as MM/dd/yyyy HH:mm:ss in UTC and converted back to Chicago
            // time. For example, in winter 02:30 UTC becomes 20:30 the evening before. It must
            // also fall within the next day, so it is the next occurrence of 20:30.
            ZonedDateTime local = LocalDateTime.parse(posted.get("dateTimeUTC").getAsString(),
                    DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss")).atZone(ZoneOffset.UTC)
                    .withZoneSameInstant(ZoneId.of("America/Chicago"));
            assertEquals(20, local.getHour());
            assertEquals(30, local.getMinute());
            assertTrue(local.isAfter(ZonedDateTime.now().minusMinutes(1)) && local.isBefore(ZonedDateTime.now().plusDays(1)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void managementModeSavesRepAndWritesPrescribedTime() {
        SettingsActivity s = openSettings(false);
        // 3D4E, the last four characters of SERIAL, opens the section; 3D4F is refused in the test
        // below.
        enterPassword(s, "3D4E");
        assertEquals(View.VISIBLE, s.findViewById(R.id.management_section).getVisibility());

        EditText name = s.findViewById(R.id.rep_name_value);
        EditText phone = s.findViewById(R.id.rep_phone_value);
        name.setText("Dana Rep");
        // "555-0101" fails Done's check: the screen stays open with the invalid-phone alert. The
        // ten-digit number set afterwards passes.
        phone.setText("555-0101");
        done(s);
        assertFalse(s.isFinishing());
        assertTrue(showing(s.getString(R.string.invalid_phone_msg)));
        phone.setText("3125550101");

        s.findViewById(R.id.change_prescribed_time_btn).performClick();
        Spinner hours = s.findViewById(R.id.spinner);
        // Picking "3" in the hours spinner shows "3.0" followed by the hours_lower string.
        hours.setSelection(((ArrayAdapter<String>) hours.getAdapter()).getPosition("3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3.0" + s.getString(R.string.hours_lower),
                ((TextView) s.findViewById(R.id.set_prescribed_time_value)).getText().toString());
        done(s);

        assertEquals("Dana Rep", SystemManager.getPreferenceValue(app, "salesRepName"));
        assertEquals("3125550101", SystemManager.getPreferenceValue(app, "salesRepPhone"));
        Fixtures.idleUntil(() -> showing(app.getString(R.string.success_write_prescribed_time_message)), 5000);
        // Three hours reach the device as 180, that is 3 × 60; the device records both the value
        // written and the value it keeps.
        assertEquals(Integer.valueOf(180), device.prescribedTimeWritten);
        assertEquals(180, device.prescribed);
        // Waits for a compliance post carrying the new rep name, because an earlier post may
        // already exist with the old values.
        Fixtures.idleUntil(() -> backend.posted(BackendServer.COMPLIANCE, SERIAL) != null
                && new JsonPrimitive("Dana Rep").equals(backend.posted(BackendServer.COMPLIANCE, SERIAL).get("repName")), 5000);
        assertEquals("3125550101", backend.posted(BackendServer.COMPLIANCE, SERIAL).get("repPhone").getAsString());
    }

    @Test
    public void wrongPasswordIsRefused() {
        SettingsActivity s = openSettings(true);
        enterPassword(s, "3D4F");
        // A wrong password keeps the section INVISIBLE and leaves the prompt closed.
        assertEquals(View.INVISIBLE, s.findViewById(R.id.management_section).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unpairDisconnectsAndPairOpensPairing() {
        SettingsActivity s = openSettings(false);
        // Unpairing shows Pair, hides the unpair section, sets the status to 0, disconnects every
        // GATT to the device and stops BleService.
        s.findViewById(R.id.unpair_device_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, s.findViewById(R.id.pair_button).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.unpair_section).getVisibility());
        assertEquals(0, SystemManager.getCurrent_status());
        for (BluetoothGatt gatt : shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address)).getBluetoothGatts()) {
            assertFalse(shadowOf(gatt).isConnected());
        }
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Pair starts PairDeviceActivity and finishes settings.
        s.findViewById(R.id.pair_button).performClick();
        Intent pairing = shadowOf(s).getNextStartedActivity();
        assertEquals(PairDeviceActivity.class.getName(), pairing.getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void deviceLostWhileOpenOffersPairing() {
        SettingsActivity s = openSettings(true);
        assertEquals(View.GONE, s.findViewById(R.id.pair_button).getVisibility());
        // After the device goes out of range, the test waits up to 15000 for the status to reach
        // 0, then idles so the screen's update is drawn.
        device.outOfRange();
        Fixtures.idleUntil(() -> SystemManager.getCurrent_status() == 0, 15000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, s.findViewById(R.id.pair_button).getVisibility());
        assertFalse(s.findViewById(R.id.unpair_section).isShown());
    }
}
