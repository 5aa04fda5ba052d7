/*
 * Exercises MainActivity's Help tab with a stored StimDevice. pairedDevice stores the device and
 * its customer-care number before each test and pre-grants the start-up permissions. openHelpTab
 * builds the activity and switches to Help. The tests then follow what the activity starts through
 * the shadow's queues: the resources page, the messaging page, the phone-permission request and
 * the call. The remote-config values set in a test feed the video and guide URLs that the tab and
 * the resources page load.
 */
package com.dalvirel.demosot.flows.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.MessagingWebActivity;
import com.dalvirel.demosot.flows.main.ResourcesWebActivity;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.popups.AppAlertDialogFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Map;

/** The Help tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
    /**
     * The one application object that the stored device, the granted permissions and the system
     * broadcasts all go through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openHelpTab. nextStarted and nextStartedCall read this activity's queues, so
     * openHelpTab must run first.
     */
    private MainActivity main;

    @Before
    public void pairedDevice() {
        SystemManager.setFirstTimeConnect(app);
        StimDevice device = new StimDevice();
        device.setAddress("00:11:22:33:44:55");
        device.setSerialNumber("0A1B2C3D4E");
        device.setModelNumber("5212");
        // The number both the contacts row and the dialled tel: URI are expected to show.
        device.setCustomerCarePhoneNumber("1-800-555-0123");
        SystemManager.setStimDevice(app, device);
        // granted on an earlier run, so the start asks for none of them
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    }

    private View openHelpTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the root view, so every help view can be found by id from one view.
        return main.findViewById(R.id.contacts_button).getRootView();
    }

    private Intent nextStarted(String action) {
        // Each call consumes one entry from the queue. Intents skipped while searching for the
        // action are gone for later lookups.
        for (IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(i.intent.getAction())) return i.intent;
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void sectionsExpandAndAppGuideOpensInApp() {
        // The video id becomes the path of the embedded player URL asserted below.
        FirebaseRemoteConfig.setFetchedValueForTest("Pemf_Video", "246810");
        // The guide's link is later wrapped in a docs viewer URL with embedded=true.
        FirebaseRemoteConfig.setFetchedValueForTest("Link_PatientGuide", "https://guides.example/app.pdf");
        View help = openHelpTab();
        assertEquals("https://player.vimeo.com/video/246810",
                shadowOf((WebView) help.findViewById(R.id.vimeo_webview)).getLastLoadedUrl());

        View contacts = help.findViewById(R.id.contacts_layout);
        help.findViewById(R.id.contacts_button).performClick();
        assertEquals(View.VISIBLE, contacts.getVisibility());
        assertEquals("1-800-555-0123", ((TextView) help.findViewById(R.id.customerCarePhone)).getText().toString());
        // A second tap collapses the section again.
        help.findViewById(R.id.contacts_button).performClick();
        assertEquals(View.GONE, contacts.getVisibility());

        // Expands the app section so its guide row can be tapped.
        help.findViewById(R.id.using_the_app_button).performClick();
        help.findViewById(R.id.layoutAppGuide).performClick();
        // The guide page is started for a result, so it sits in the for-result queue.
        IntentForResult page = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ResourcesWebActivity.class.getName(), page.intent.getComponent().getClassName());
        ResourcesWebActivity web = Robolectric.buildActivity(ResourcesWebActivity.class, page.intent).setup().get();
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://guides.example/app.pdf",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** A clinical device's help keeps its videos and troubleshooting rows hidden as its sections open. */
    @Test
    public void clinicalDeviceSectionsKeepTheirHiddenRows() {
        // Sets a last-connected model of 5404 before the tab is built.
        SystemManager.getInstance().setLastModelNumberConnected(app, "5404");
        View help = openHelpTab();
        help.findViewById(R.id.using_the_device_button).performClick();
        help.findViewById(R.id.using_the_app_button).performClick();
        // The app guide row still shows, while the video and troubleshooting rows stay hidden.
        assertEquals(View.VISIBLE, help.findViewById(R.id.layoutAppGuide).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.layoutEducationVideos).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.layoutAppTroubleshooting).getVisibility());
    }

    @Test
    public void callAfterPhonePermissionGrantDialsTheNumberShown() {
        View help = openHelpTab();
        help.findViewById(R.id.contacts_button).performClick();
        // CALL_PHONE is not among the permissions granted in pairedDevice, so this tap has to ask
        // for it first.
        help.findViewById(R.id.callCustCare).performClick();

        // Android's permission screen, answered "allow", returns its result to the activity
        Intent request = nextStarted(PackageManager.ACTION_REQUEST_PERMISSIONS);
        // The request must ask for exactly one permission, CALL_PHONE.
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked);
        // Granted in the shadow before the result is delivered, so any permission check made after
        // the result passes.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));

        // The call uses the number stored with the device.
        assertEquals(Uri.parse("tel:1-800-555-0123"), nextStartedCall().getData());
    }

    @Test
    public void messagingPageStaysWhenAnImageOfItFails() {
        View help = openHelpTab();
        help.findViewById(R.id.contacts_button).performClick();
        help.findViewById(R.id.emailCustCare).performClick();
        IntentForResult page = shadowOf(main).getNextStartedActivityForResult();
        MessagingWebActivity web = Robolectric.buildActivity(MessagingWebActivity.class, page.intent).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        // A sub-resource under the page that was loaded.
        String image = shadowOf(webView).getLastLoadedUrl() + "/logo.png";
        shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(image); }
            // Marks the failure as one outside the main frame.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The page stays visible and open, with no alert fragment raised for the failed image.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(web.isFinishing());
        assertTrue(web.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof AppAlertDialogFragment));
    }

    private Intent nextStartedCall() {
        // Drains plain starts until a call intent appears.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        }
        throw new AssertionError("no call");
    }
}
