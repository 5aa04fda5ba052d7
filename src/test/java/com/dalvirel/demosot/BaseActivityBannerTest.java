/*
 * Makes the pairing screen show the banner by letting the camera screen fail twice: the first
 * banner is closed with its X, the second is checked for the scan error text and error background,
 * then left to time out. The paused main looper moves only when idled, so the timeout is measured
 * to the millisecond.
 */
package com.dalvirel.demosot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvirel.demosot.flows.pairdevice.PairDeviceActivity;
import com.dalvirel.demosot.flows.pairdevice.ScanCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** The in-app banner, shown here by the pairing screen when the barcode camera fails. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityBannerTest {

    @Test
    public void scanErrorBannerClosesByXAndAutoHidesAfterTenSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PairDeviceActivity pair = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        // Each banner is one child of this layout, so the child count equals the banners on
        // screen.
        LinearLayout banners = pair.findViewById(R.id.layoutNotificationContainer);

        failCameraScan(pair);
        assertEquals(1, banners.getChildCount());
        banners.getChildAt(0).findViewById(R.id.imageViewClose).performClick();
        assertEquals(0, banners.getChildCount());

        failCameraScan(pair);
        View banner = banners.getChildAt(0);
        assertEquals(app.getString(R.string.scan_barcode_error),
                ((TextView) banner.findViewById(R.id.textViewMessage)).getText().toString());
        // The error style sets a plain colour background; this cast fails if it becomes any other
        // drawable type.
        assertEquals(app.getColor(R.color.toastBackgroundError),
                ((ColorDrawable) banner.findViewById(R.id.layoutToastMessage).getBackground()).getColor());
        // 9900 ms falls short of the 10 s delay, so the banner stays; 100 ms more reaches exactly
        // 10 s and the removal runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(1, banners.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, banners.getChildCount());
    }

    /** Taps "Scan barcode"; the camera screen answers 13, its code for a camera that failed to start. */
    private void failCameraScan(PairDeviceActivity pair) {
        // The button is found by its visible label among all touchable views of the window, not by
        // id.
        for (View v : pair.findViewById(R.id.connect_button).getRootView().getTouchables()) {
            if (v instanceof Button && "Scan barcode".contentEquals(((Button) v).getText())) v.performClick();
        }
        // Each call consumes one started intent; those not for the camera screen are passed over.
        for (IntentForResult i; (i = shadowOf(pair).getNextStartedActivityForResult()) != null; ) {
            if (i.intent.getComponent() != null
                    && i.intent.getComponent().getClassName().equals(ScanCameraActivity.class.getName())) {
                // Delivers result code 13 with no data to the pairing screen, as if the camera
                // screen had returned it.
                shadowOf(pair).receiveResult(i.intent, 13, null);
                return;
            }
        }
        // Reached when no started intent named ScanCameraActivity, for example when the label
        // matched no button.
        throw new AssertionError("camera screen not started");
    }
}
