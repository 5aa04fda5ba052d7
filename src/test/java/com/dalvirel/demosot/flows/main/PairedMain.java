package com.dalvirel.demosot.flows.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.SystemManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The main screen with a paired device, for the questionnaire tests. */
public final class PairedMain {
    private PairedMain() {
    }

    /**
     * Stores a paired device and the DeviceInfo row BleService keeps for it; a device is demo for
     * the app only when that row says so (byte 19 of its 0x51 reply), and this one is not, so
     * surveys sync. Then starts MainActivity and waits, as a user does, for the encryption keys
     * and for the start-up wait dialog to close by itself (no BLE link is made here). The backend
     * replacement lives for the whole run, so each test pairs a serial of its own.
     */
    public static MainActivity start(String serial) {
        SystemManager.setFirstTimeConnect(RuntimeEnvironment.getApplication());
        StimDevice device = new StimDevice();
        device.setAddress("00:11:22:33:44:55");
        device.setSerialNumber(serial);
        device.setModelNumber("5212");
        device.setDeviceName("SpinalStim");
        SystemManager.setStimDevice(RuntimeEnvironment.getApplication(), device);
        DeviceInfo info = new DeviceInfo();
        info.setSerialNumber(serial);
        info.setModelNumber("5212");
        info.setDemo(false);
        info.save();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idleUntil(() -> SystemManager.getPreferenceValue(activity, "bgtServer") != null, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return activity;
    }

    /** The alert shown last that is still open, or null. */
    public static AlertDialog openAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        return null;
    }
}
