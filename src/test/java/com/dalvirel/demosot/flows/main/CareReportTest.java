package com.dalvirel.demosot.flows.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.stubs.BackendServer;
import com.dalvirel.demosot.stubs.ShadowPdfRenderer;
import com.dalvirel.demosot.stubs.StimulatorDevice;
import com.dalvirel.demosot.utility.PdfRendererView;
import com.dalvirel.demosot.utility.TestApp;
import com.dalvirel.demosot.utility.TestProvider;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.time.LocalDate;

/** The care report opened from the Charts tab, shown in PdfRendererView and shared. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class CareReportTest {
    /** Its own serial: the backend replacement keeps what every test posted. */
    private static final String SERIAL = "0A1B2C3D13";

    @Test
    public void downloadedReportIsShownAndShared() throws Exception {
        // 50 days before today plus today gives 51 records, the count openCareReport waits to see
        // posted.
        StimulatorDevice device = standIn(50);
        device.firmware = "1.0";   // phase-1 firmware sends no demo flag: a non-demo device
        // true makes openCareReport wait for the Charts tab's compliance upload before tapping the
        // button, since the shared bytes are compared with what was posted.
        CareReportWebActivity report = openCareReport(true);

        // The report server makes the report from the uploaded 51 days: 2 pages of 45 lines.
        ViewGroup pages = pages(report);
        assertEquals(2, pages.getChildCount());
        // A blank white page has red 255 everywhere and would count 0 here.
        assertTrue(darkPixels(pages) > 100);   // text drawn on the white page
        // The shared URI is the cached PDF named after the serial, and its bytes must equal what
        // the backend replacement renders from this serial's posted compliance, so the file shared
        // is that report unchanged.
        byte[] shared = share(report, Uri.parse("content://com.dalvirel.demosot.provider/cache/" + SERIAL + "_CareReport.pdf"));
        assertArrayEquals(BackendServer.report(TestApp.backend().posted(BackendServer.COMPLIANCE, SERIAL)), shared);
    }

    @Test
    @Config(qualifiers = "es-rUS")
    public void demoDeviceShowsTheDemoReportOfItsModelAndLanguage() throws Exception {
        // Only today and two days back, three records; no upload wait follows, as the report
        // compared below comes from the app's assets.
        StimulatorDevice device = standIn(2);
        device.model = "5505";
        CareReportWebActivity report = openCareReport(false);

        // The demo asset expected for model 5505 under the es-rUS qualifier.
        String asset = "demoSample_CareReport_CervicalStim_es.pdf";
        assertTrue(new File(report.getCacheDir(), asset).exists());   // the copy PdfRendererView shows
        // One page, where the server report above had two.
        assertEquals(1, pages(report).getChildCount());
        byte[] bytes;
        try (InputStream in = report.getAssets().open(asset)) {
            bytes = in.readAllBytes();
        }
        // This share goes through the sharefile authority rather than provider/cache, and its
        // bytes equal the asset read straight from assets.
        assertArrayEquals(bytes, share(report, Uri.parse("content://com.dalvirel.demosot.sharefile/" + asset)));
    }

    /** A paired stand-in with a record for each of the last days through today (every third partial). */
    private static StimulatorDevice standIn(int daysBeforeToday) {
        // Counts down, so records are added oldest first; daysAgo 0, 3, 6 and so on get 60 instead
        // of 120 as the second value, which with 50 means 17 partial days out of 51.
        StimulatorDevice device = Fixtures.pairedStandIn(SERIAL);
        for (int daysAgo = daysBeforeToday; daysAgo >= 0; daysAgo--) {
            device.days.add(new StimulatorDevice.Day(LocalDate.now().minusDays(daysAgo), daysAgo % 3 == 0 ? 60 : 120, 120));
        }
        return device;
    }

    /** MainActivity, Charts tab, Care report; the report screen once its pages are shown. */
    private static CareReportWebActivity openCareReport(boolean uploads) {
        // Android creates the manifest's providers with the app.
        Robolectric.setupContentProvider(FileProvider.class);
        // Both are registered before MainActivity starts, so the share URIs of either authority
        // resolve when share reads them back.
        Robolectric.setupContentProvider(TestProvider.class);
        MainActivity main = Fixtures.connectedMain();
        // Runs two seconds of posted start-up work on the main looper before the tab is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.navigation_charts).performClick();
        // The button exists only once the Charts fragment is built, so the wait lasts up to 10
        // seconds.
        Fixtures.idleUntil(() -> main.findViewById(R.id.care_report_btn) != null, 10000);
        if (uploads) {   // the tab uploads the compliance the report server reports on
            Fixtures.idleUntil(() -> {
                JsonObject posted = TestApp.backend().posted(BackendServer.COMPLIANCE, SERIAL);
                // 51 is standIn(50)'s record count; a partially posted body would differ from the
                // one compared in the first test.
                return posted != null && posted.getAsJsonArray("dailyCompliances").size() == 51;
            }, 10000);
        }
        main.findViewById(R.id.care_report_btn).performClick();
        // Under Robolectric the click only records the intent; the report activity is built from
        // it by hand below.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CareReportWebActivity.class.getName(), opened.getComponent().getClassName());
        CareReportWebActivity report = Robolectric.buildActivity(CareReportWebActivity.class, opened).setup().get();
        // Returns once the first page view is in the container, waiting up to 10 seconds.
        Fixtures.idleUntil(() -> pages(report).getChildCount() > 0, 10000);
        return report;
    }

    private static ViewGroup pages(CareReportWebActivity report) {
        // The PdfRendererView's first child is the container holding one child view per page.
        return (ViewGroup) ((PdfRendererView) report.findViewById(R.id.pdfView)).getChildAt(0);
    }

    private static int darkPixels(ViewGroup pages) {
        // Only the first page is sampled, pixel by pixel.
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        int dark = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (Color.red(page.getPixel(x, y)) < 128) dark++;
            }
        }
        return dark;
    }

    /** Share, then I understand: the chooser's PDF, read back through its provider. */
    private static byte[] share(CareReportWebActivity report, Uri expected) throws Exception {
        // The share button first shows an alert; its positive button is what leads on to the
        // chooser.
        report.findViewById(R.id.shareButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity is the chooser; the actual send intent rides in its EXTRA_INTENT.
        Intent send = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(expected, uri);
        // Reading through the resolver proves the URI resolves to content, not only that its text
        // matches.
        try (InputStream in = report.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
