/*
 * Static helpers sharing two fields across calls: phoneReady stores the BleService controller, and
 * runStartedServices delivers starts to it, numbering them with a counter that never resets.
 * pairedStandIn calls phoneReady and writes the preferences launch reads, so it must run before
 * connectedMain, which builds MainActivity, delivers its service starts and polls with idleUntil.
 * idleUntil is the waiting step under every asynchronous check.
 */
package com.dalvirel.demosot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.models.STIMTime;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.stubs.StimulatorDevice;
import com.dalvirel.demosot.utility.BleService;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TermsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests. */
public final class Fixtures {
    /**
     * Static, so it outlives a single test; runStartedServices uses it only while its Application
     * is the current test's.
     */
    private static ServiceController<BleService> bleService;
    /**
     * Never reset, so successive deliveries get startIds 1, 2, 3 and onward, across tests too.
     */
    private static int startIds;

    private Fixtures() {
    }

    /**
     * Runs the main looper until the condition holds (network answers and device callbacks arrive
     * on it from other threads), failing after the timeout.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        // A real-time deadline, because idleFor moves only Robolectric's clock; each round also
        // sleeps 10 ms for real, so 60000 allows at most about 6000 rounds.
        long end = System.currentTimeMillis() + timeoutMillis;
        // Checked first, so a condition already true returns without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Fake time lets delayed posts come due; the real sleep gives other threads time to
            // post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A paired device stored as pairing leaves it (address, serial, model), with no link made. */
    public static StimDevice storePairedDevice(String serial, String model) {
        StimDevice device = new StimDevice();
        device.setAddress("00:11:22:33:44:55");
        device.setSerialNumber(serial);
        device.setModelNumber(model);
        // Stored through SystemManager so the app reads it as the paired device; LaunchRoutingTest
        // relies on this to reach MainActivity.
        SystemManager.setStimDevice(RuntimeEnvironment.getApplication(), device);
        return device;
    }

    /**
     * The phone's part: Bluetooth LE present and on, location on, the app's Bluetooth, location and notification
     * permissions granted, and BleService hosted (Robolectric creates no service: bindService
     * gets this one's binder; {@link #runStartedServices()} delivers startService).
     */
    public static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        // Only created: onStartCommand runs later, through runStartedServices.
        bleService = Robolectric.buildService(BleService.class).create();
        // Every bindService for BleService now gets this instance's binder, so the app and the
        // tests share one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                bleService.get().onBind(new Intent(app, BleService.class)));
    }

    /**
     * A stand-in stimulator with this serial, registered, and stored as the paired device the way
     * PairDevicePresenter stores it after a scan found it (first run done). Set the stand-in's
     * fields (days, battery, setEncrypted, ...) before MainActivity starts; then
     * {@link #connectedMain()} starts MainActivity and loads the device.
     */
    public static StimulatorDevice pairedStandIn(String serial) {
        phoneReady();
        Application app = RuntimeEnvironment.getApplication();
        StimulatorDevice device = new StimulatorDevice(serial);
        device.register();
        // Marks the first run done, which keeps launch routing away from the Disclaimer.
        SystemManager.setFirstTimeConnect(app);
        SystemManager.initFirebaseConfig();
        TermsManager.INSTANCE.saveTermsVersion(app);   // the privacy policy accepted
        StimDevice stimDevice = new StimDevice();
        stimDevice.setDeviceName(device.name);
        stimDevice.setAddress(device.address);
        stimDevice.setSerialNumber(serial);
        SystemManager.readNewModel = true;
        SystemManager.setStimDevice(app, stimDevice);
        SystemManager.setReminderTimeSelected(app, new STIMTime(12, 0));
        SystemManager.setStartBLEService(app, true);
        SystemManager.setForceShowProgressDialog(true);
        return device;
    }

    /**
     * Delivers the starts of BleService the app requested so far, each as its own main-looper
     * message as Android does (they run at the next idle).
     */
    public static void runStartedServices() {
        Intent started;
        // getNextStartedService consumes each recorded start, so one call drains every start
        // requested up to now.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Starts for other services, or left over from an earlier Application, are taken off
            // the queue and dropped.
            if (bleService != null && bleService.get().getApplication() == RuntimeEnvironment.getApplication()
                    && BleService.class.getName().equals(started.getComponent().getClassName())) {
                // Copied to effectively final locals so the lambda can capture them; the id is
                // fixed now, in queue order.
                Intent intent = started;
                int startId = ++startIds;
                // Posted, not called, so onStartCommand runs on the main thread at the next idle,
                // after this method returns.
                new Handler(Looper.getMainLooper()).post(() -> bleService.get().onStartCommand(intent, 0, startId));
            }
        }
    }

    /**
     * After {@link #pairedStandIn}: starts MainActivity, lets BleService connect to the stand-in
     * and waits until the device's data is loaded (the Calendar tab enabled again).
     */
    public static MainActivity connectedMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this, no start requested during setup reaches BleService.
        runStartedServices();
        // The service is null until binding completes, hence the check before asking whether the
        // device data loaded; allows up to 60 s.
        idleUntil(() -> main.getPresenter().getBleService() != null
                && main.getPresenter().getBleService().isDataLoadedFromStimDevice(), 60000);
        // One more idle runs main-thread work posted once loading finished, before the caller
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
