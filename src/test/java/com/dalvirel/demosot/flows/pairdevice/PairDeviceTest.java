/*
 * Robolectric tests for pairing by a typed serial number. A helper types into the serial field,
 * taps Connect and idles the looper. A registered StimulatorDevice that is told to advertise is
 * what the Bluetooth LE scan can find. The tests check that a matching device is stored and opens
 * MainActivity, that an invalid serial raises an alert without scanning, that an unmatched serial
 * ends in a device-not-found banner with the scan stopped, and that a stored serial is shown
 * masked.
 */
package com.dalvirel.demosot.flows.pairdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.stubs.StimulatorDevice;
import com.dalvirel.demosot.utility.SystemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Pairing by the serial number typed on PairDeviceActivity. */
@RunWith(RobolectricTestRunner.class)
public class PairDeviceTest {

    /**
     * Idling after the click runs any work the tap posted to the main thread, such as starting the
     * scan, before the caller goes on.
     */
    private static void connect(PairDeviceActivity activity, String serial) {
        ((EditText) activity.findViewById(R.id.edit_enter_device_serial_number)).setText(serial);
        activity.findViewById(R.id.connect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanFindsTheDeviceWithTheSerialAndOpensMain() {
        Fixtures.phoneReady();
        StimulatorDevice device = new StimulatorDevice("0A1B2C3D4E");
        device.register();
        PairDeviceActivity activity = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        connect(activity, "0a1b2c3d4e");   // the field capitalises what is typed

        // Advertising begins only after the scan has started, so the result has to be delivered by
        // the looper idle that follows.
        device.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        StimDevice paired = SystemManager.getStimDevice(activity);
        assertEquals(device.address, paired.getAddress());
        assertEquals("0A1B2C3D4E", paired.getSerialNumber());
    }

    @Test
    public void invalidSerialIsRejectedAndAnUnadvertisedOneIsNotFound() {
        Fixtures.phoneReady();
        PairDeviceActivity activity = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        // A nine-character serial is rejected with the invalid-serial alert before any LE scan is
        // started.
        connect(activity, "0A1B2C3D4");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.invalid_serial_number_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        alert.dismiss();

        StimulatorDevice other = new StimulatorDevice("0A1B2C3D4E");
        other.register();
        // This serial differs from the advertised one only in its last character. After 20 seconds
        // of looper time nothing has been started, the scan has ended, and exactly one
        // device-not-found banner is shown.
        connect(activity, "0A1B2C3D4F");
        other.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        ViewGroup banners = activity.findViewById(R.id.layoutNotificationContainer);
        assertEquals(1, banners.getChildCount());
        assertEquals(activity.getString(R.string.device_not_found),
                ((TextView) banners.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());
    }

    @Test
    public void storedSerialShowsItsLastFourCharacters() {
        Fixtures.phoneReady();
        // Stores eight characters, and the field shows four asterisks and then the last four:
        // 0A1B2C3D becomes ****2C3D.
        Fixtures.storePairedDevice("0A1B2C3D", null);
        PairDeviceActivity activity = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        assertEquals("****2C3D", ((EditText) activity.findViewById(R.id.edit_enter_device_serial_number)).getText().toString());
    }
}
