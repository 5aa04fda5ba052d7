/*
 * Drives the Treatment tab through a paired StimulatorDevice. connect sets the device's
 * prescription, time left, infoCode and battery, then connects MainActivity. send changes only the
 * infoCode, pushes a status notification and idles, so the screen catches up before it is read.
 * The other helpers read text, visibility, drawable resource ids and the progress ring. alert
 * returns the showing alert as "title | message" and closes it. Each test uses its own serial.
 */
package com.dalvirel.demosot.flows.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.TreatmentRingView;
import com.dalvirel.demosot.models.ErrorLog;
import com.dalvirel.demosot.stubs.StimulatorDevice;
import com.dalvirel.demosot.utility.popups.AppAlertDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The Treatment tab follows the stimulator's status characteristics. */
@RunWith(RobolectricTestRunner.class)
public class TreatmentFragmentTest {
    /**
     * Set by connect, or directly by a test, before any helper reads from it.
     */
    private MainActivity main;
    /**
     * Kept so tests can change its fields before send pushes them.
     */
    private StimulatorDevice device;

    private void connect(String serial, int battery) {
        device = Fixtures.pairedStandIn(serial);
        device.prescribed = 120;
        // 3000 s is 50 minutes, shown as 0 hours and 50 minutes.
        device.remainingSeconds = 3000;
        device.infoCode = 201;
        device.battery = battery;
        main = Fixtures.connectedMain();
    }

    private void send(int infoCode) {
        device.infoCode = infoCode;
        // The notification carries every current field, so time and battery changes must be made
        // before send.
        device.notifyStatus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private int image(int id) {
        // The resource id the shown drawable was created from.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private TreatmentRingView ring() {
        // The ring view is the first child of layout_status.
        return (TreatmentRingView) ((ViewGroup) main.findViewById(R.id.layout_status)).getChildAt(0);
    }

    /** The alert on screen as "title | message", closed with its neutral or negative button; null if none. */
    private String alert() {
        // Idles first, so a dialog that was only posted is showing before the search.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // If more than one alert is showing, the last one in the fragment list is read.
            if (f instanceof AppAlertDialogFragment && ((DialogFragment) f).getDialog().isShowing()) {
                shown = (AlertDialog) ((DialogFragment) f).getDialog();
            }
        }
        if (shown == null) return null;
        TextView message = shown.findViewById(android.R.id.message);
        if (message.length() == 0) {   // the image alert: its text under the image
            ViewGroup custom = shown.findViewById(androidx.appcompat.R.id.custom);
            // In the image alert, the text is the second child of the custom view's first child.
            message = (TextView) ((ViewGroup) custom.getChildAt(0)).getChildAt(1);
        }
        String shownText = ((TextView) shown.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + " | " + message.getText();
        View neutral = shown.getButton(DialogInterface.BUTTON_NEUTRAL);
        (neutral.getVisibility() == View.VISIBLE ? neutral : shown.getButton(DialogInterface.BUTTON_NEGATIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shownText;
    }

    private String help() {
        main.findViewById(R.id.helpButton).performClick();
        return alert();
    }

    @Test
    public void timeRingBatteryAndStatusFollowTheDevice() {
        connect("0A1B2C3D80", 3);
        assertEquals("0", text(R.id.text_view_hours));
        assertEquals("50", text(R.id.text_view_minutes));
        assertEquals(main.getString(R.string.time_units_hrs), text(R.id.text_view_units));
        assertEquals(R.drawable.ic_battery_3, image(R.id.image_view_battery_level));
        assertEquals("", text(R.id.text_status));
        assertEquals(View.GONE, visibility(R.id.helpButton));

        // 1800 s leaves 30 minutes, so "30" is expected below.
        device.remainingSeconds = 1800;
        device.battery = 2;
        send(201);
        assertEquals("30", text(R.id.text_view_minutes));
        assertEquals(75, ring().getRingProgressPercent());   // 90 of 120 minutes done
        assertEquals(R.drawable.ic_battery_2, image(R.id.image_view_battery_level));

        // Each status below is checked by its label, and for gel, entry and charger also by the
        // alert behind the help button.
        send(206);
        assertEquals(main.getString(R.string.status_gel), text(R.id.text_status));
        assertEquals(R.drawable.ic_status_gel, image(R.id.image_status));
        assertEquals(main.getString(R.string.gel_alert) + " | " + main.getString(R.string.gel_alert_text), help());
        send(207);
        assertEquals(main.getString(R.string.status_entry), text(R.id.text_status));
        assertEquals(main.getString(R.string.entry_alert) + " | " + main.getString(R.string.entry_alert_text), help());
        send(208);
        assertEquals(main.getString(R.string.status_charger_invalid), text(R.id.text_status));
        assertEquals(main.getString(R.string.status_charger_invalid) + " | " + main.getString(R.string.charger_alert), help());
        send(205);
        assertEquals(main.getString(R.string.status_paused), text(R.id.text_status));
        assertEquals(R.drawable.ic_status_paused, image(R.id.image_status));
        // The paused status hides the help button again.
        assertEquals(View.GONE, visibility(R.id.helpButton));
        send(203);
        assertEquals(main.getString(R.string.status_charging), text(R.id.text_status));
        // While charging, the battery icon is hidden.
        assertEquals(View.GONE, visibility(R.id.image_view_battery_level));
        send(204);
        assertEquals(main.getString(R.string.status_charging_complete), text(R.id.text_status));
        send(200);
        assertEquals(main.getString(R.string.status_not_connected), text(R.id.text_status));
        send(202);
        assertEquals(R.drawable.ic_status_complete, image(R.id.image_status));
        assertEquals(100, ring().getRingProgressPercent());
        // After completion, 5 s of looper time moves the screen to the Calendar tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // then the calendar
        assertFalse(main.findViewById(R.id.layout_status).isShown());
        assertEquals(R.id.navigation_calendar, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());

        // Returning to Treatment shows the survey entry, which opens the questionnaire.
        main.findViewById(R.id.navigation_treatment).performClick();
        main.findViewById(R.id.achcSurvey).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.achc_header), text(R.id.textViewQuestionnaireTitle));
    }

    @Test
    public void deviceErrorShowsItsCodeAndIsLogged() {
        connect("0A1B2C3D81", 4);
        send(112);
        assertEquals(main.getString(R.string.status_error, 112), text(R.id.text_status));
        assertEquals(R.drawable.ic_status_error, image(R.id.image_status));
        // No alert at first: it appears only after the 5 s idle below.
        assertNull(alert());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The message carries the code and the phone number the device reports.
        String e112 = "Device Error E112 | Please call Customer Care at " + device.phone + " for help with this error.";
        assertEquals(e112, alert());
        // A single log row records the code and the serial.
        List<ErrorLog> logs = ErrorLog.listAll(ErrorLog.class);
        assertEquals(1, logs.size());
        assertEquals("112", logs.get(0).getErrorCode());
        assertEquals("0A1B2C3D81", logs.get(0).getSerialNumber());
        // The help button reopens the same error text that alert() closed above.
        assertEquals(e112, help());

        // The expired status also hides the remaining-time block.
        send(315);
        assertEquals(main.getString(R.string.status_expired), text(R.id.text_status));
        assertEquals(R.drawable.ic_status_expired, image(R.id.image_status));
        assertEquals(View.GONE, visibility(R.id.layout_time_remaining));
        assertEquals("Device Error E315 | Please call Customer Care at " + device.phone + " for help with this error.", help());

        // Call on the error dialog dials the number it shows
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.helpButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call;
        // Skips other started activities until the call intent.
        do call = shadowOf(main).getNextStartedActivity(); while (!Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals(Uri.parse("tel:" + device.phone), call.getData());
    }

    @Test
    public void lowBatteryWarns() {
        connect("0A1B2C3D82", 3);
        // Battery 1 with this code shows the low-battery label and alert. Sending it again below
        // with battery 0 only changes the icon.
        device.battery = 1;
        send(309);
        assertEquals(main.getString(R.string.low_battery_message), text(R.id.label_battery_low));
        assertEquals(View.VISIBLE, visibility(R.id.layout_time_remaining));
        assertEquals(main.getString(R.string.low_battery_alert_title) + " | " + main.getString(R.string.low_battery_alert_message), alert());
        assertEquals(R.drawable.ic_battery_1, image(R.id.image_view_battery_level));
        device.battery = 0;
        send(309);
        assertEquals(R.drawable.ic_battery_0, image(R.id.image_view_battery_level));
        assertNull(alert());   // once per service start
    }

    /** A container added while an older page sits in treatment_container replaces that page. */
    @Test
    public void containerAddedOverAnOlderPageRemovesIt() {
        Fixtures.storePairedDevice("0A1B2C3D84", "5212");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A plain fragment committed into treatment_container before the container exists.
        Fragment older = new Fragment();
        main.getSupportFragmentManager().beginTransaction().add(R.id.treatment_container, older).commitNow();
        TreatmentContainerFragment container = new TreatmentContainerFragment();
        // Committed asynchronously, so the idle below runs the transaction.
        main.getSupportFragmentManager().beginTransaction().add(R.id.content, container).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(container.isAdded());
        assertFalse(older.isAdded());
    }

    /** Seconds left on a device counted in minutes: the local countdown stops at 0:00 and stays there. */
    @Test
    public void countdownStaysAtZero() {
        device = Fixtures.pairedStandIn("0A1B2C3D86");
        // Model 4301 with 5 s left. After 10 s of looper time the display must read 0 hours and 00
        // minutes.
        device.model = "4301";
        device.remainingSeconds = 5;
        device.infoCode = 201;
        main = Fixtures.connectedMain();
        send(201);   // the time left comes while the treatment runs: the countdown starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("0", text(R.id.text_view_hours));
        assertEquals("00", text(R.id.text_view_minutes));
    }

    @Test
    public void disconnectedAndBluetoothOff() {
        connect("0A1B2C3D83", 4);
        // The device drops out, and the test waits up to 15 s for the not-connected status.
        device.outOfRange();
        Fixtures.idleUntil(() -> main.getString(R.string.status_not_connected).equals(text(R.id.text_status)), 15000);
        assertEquals(R.drawable.ic_status_disconnected, image(R.id.image_status));
        assertEquals(View.GONE, visibility(R.id.layout_time_remaining));
        assertEquals(main.getString(R.string.status_not_connected) + " | " + main.getString(R.string.disconnected_issue_message), help());

        // Turns Bluetooth off in the shadow adapter and sends the matching state-change broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The test leaves the tab and returns to it before checking the Bluetooth-off status.
        main.findViewById(R.id.navigation_help).performClick();
        main.findViewById(R.id.navigation_treatment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.status_bt_off), text(R.id.text_status));
        assertEquals(main.getString(R.string.ble_issue) + " | " + main.getString(R.string.ble_off_message), help());
    }
}
