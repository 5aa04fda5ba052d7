/*
 * Robolectric tests for filling the serial field from a scanned barcode. pairScreenWithCamera sets
 * the camera permission and taps the scan control, and openCamera builds ScanCameraActivity from
 * the intent that was started. detect reaches through ScanCameraPresenter's camera source by
 * reflection: it goes from the frame processor to the detector and then to its processor, and
 * delivers a one-barcode detection on a separate thread. The tests cover a valid scan returning
 * its serial, a denied permission and a value that is not a serial, and a stop and restart of the
 * camera screen that must release the detector and then scan again.
 */
package com.dalvirel.demosot.flows.pairdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/**
 * Pairing by the device's barcode. There is no camera or vision module here, so the
 * detections reach the processor ScanCameraPresenter set on its detector as the camera's frame
 * thread would hand them on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCameraTest {

    /** The pairing screen (its Bluetooth and location requests answered), then a tap on the scan icon. */
    private static PairDeviceActivity pairScreenWithCamera(boolean granted) {
        Fixtures.phoneReady();
        // The permission is set before the screen is built, so the check made on the scan tap sees
        // it.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PairDeviceActivity pair = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        // The scan control is found by its visible text anywhere in the window's view tree.
        buttonWithText(pair.getWindow().getDecorView(), "Scan barcode").performClick();
        return pair;
    }

    /**
     * Asserts that the intent targets ScanCameraActivity, then runs that activity through setup()
     * with the same intent.
     */
    private static ScanCameraActivity openCamera(ShadowActivity.IntentForResult started) {
        assertEquals(ScanCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScanCameraActivity.class, started.intent).setup().get();
    }

    @Test
    public void scannedSerialFillsTheSerialField() throws Exception {
        PairDeviceActivity pair = pairScreenWithCamera(true);
        // The started intent is kept so that the scan's result can be fed back to the pairing
        // screen later.
        ShadowActivity.IntentForResult started = shadowOf(pair).getNextStartedActivityForResult();
        ScanCameraActivity scan = openCamera(started);

        detect("0A1B2C3D4E");

        assertTrue(scan.isFinishing());
        // receiveResult hands the scan's result code and intent to the pairing screen, which puts
        // the serial into the field.
        shadowOf(pair).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("0A1B2C3D4E", ((EditText) pair.findViewById(R.id.edit_enter_device_serial_number)).getText().toString());
    }

    @Test
    public void deniedCameraIsReportedAndOtherCodeTurnsTheGuideRed() throws Exception {
        PairDeviceActivity pair = pairScreenWithCamera(false);
        // A denied camera leads to a permission request with REQUEST_CAMERA_PERMISSION. The test
        // answers that request itself by calling onRequestPermissionsResult.
        assertEquals(PairDevicePresenter.REQUEST_CAMERA_PERMISSION, shadowOf(pair).getLastRequestedPermission().requestCode);
        pair.onRequestPermissionsResult(PairDevicePresenter.REQUEST_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(cameraStarted(pair));
        ViewGroup banners = pair.findViewById(R.id.layoutNotificationContainer);
        assertEquals(pair.getString(R.string.camera_permission_message),
                ((TextView) banners.getChildAt(0).findViewById(R.id.textViewMessage)).getText().toString());

        // A second pairing screen, this time with the camera granted, supplies a camera screen for
        // the non-serial detection.
        ScanCameraActivity scan = openCamera(shadowOf(pairScreenWithCamera(true)).getNextStartedActivityForResult());
        // A value that is more than a bare serial marks the guide box invalid and leaves the
        // camera screen open.
        detect("https://example.org/0A1B2C3D4E");
        assertFalse(scan.getGuideBox().isValidSerialNumber());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void leavingReleasesTheCameraAndComingBackScansAgain() throws Exception {
        PairDeviceActivity pair = pairScreenWithCamera(true);
        ShadowActivity.IntentForResult started = shadowOf(pair).getNextStartedActivityForResult();
        assertEquals(ScanCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<ScanCameraActivity> scan = Robolectric.buildActivity(ScanCameraActivity.class, started.intent).setup();
        // The frame processor is captured before stopping, so the same object can be inspected
        // after the release.
        Object frames = fieldOfType(ScanCameraPresenter.getCameraSource(), Runnable.class, Thread.class);

        scan.pause().stop();
        // Void.class excludes no field type, so this reads the first Detector field; stopping the
        // screen must leave it null.
        assertNull("the detector is released", fieldOfType(frames, Detector.class, Void.class));
        // After the restart, detect looks up the detector again, so the scan can only succeed if a
        // new one was installed.
        scan.restart().start().resume();
        detect("0A1B2C3D4E");
        assertTrue(scan.get().isFinishing());
    }

    /** Whether any activity started for a result so far (permission requests among them) is the camera screen. */
    private static boolean cameraStarted(PairDeviceActivity pair) {
        // Each getNextStartedActivityForResult call removes one entry, so the loop drains the
        // queue until it returns null. Intents without a component, such as permission requests,
        // are skipped by the null check.
        boolean started = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(pair).getNextStartedActivityForResult()) != null) {
            started |= next.intent.getComponent() != null
                    && ScanCameraActivity.class.getName().equals(next.intent.getComponent().getClassName());
        }
        return started;
    }

    private static void detect(String value) throws Exception {
        // Builds the same shape the vision detector passes on: a SparseArray of barcodes keyed by
        // id, here a single item at key 0.
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.displayValue = value;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // The camera source keeps the detector in its frame processor (a Runnable; not its Thread).
        Object frames = fieldOfType(ScanCameraPresenter.getCameraSource(), Runnable.class, Thread.class);
        Object detector = fieldOfType(frames, Detector.class, Void.class);
        @SuppressWarnings("unchecked")
        Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) fieldOfType(detector, Detector.Processor.class, Void.class);
        // Delivers the detections off the main thread, as the camera's frame thread would. join()
        // makes sure the processor call has finished before detect returns.
        Thread thread = new Thread(() -> processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true)));
        thread.start();
        thread.join();
    }

    /**
     * Walks from the owner's class up through its superclasses and returns the value of the first
     * declared field whose type is assignable to type but not to not. It throws AssertionError if
     * no class in the chain has such a field.
     */
    private static Object fieldOfType(Object owner, Class<?> type, Class<?> not) throws IllegalAccessException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType()) && !not.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
            }
        }
        throw new AssertionError("no " + type.getName() + " in " + owner.getClass().getName());
    }

    /**
     * A depth-first search that returns the first Button whose text equals text, or null if none
     * matches. The caller then clicks the result without checking for null.
     */
    private static View buttonWithText(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = buttonWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
