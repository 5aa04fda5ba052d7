package com.dalvirel.demosot.flows.main.fragments.charts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.SurveyPainChartActivity;
import com.dalvirel.demosot.flows.main.SurveyScreens;
import com.dalvirel.demosot.flows.main.TreatmentHistoryChartActivity;
import com.dalvirel.demosot.stubs.StimulatorDevice;
import com.dalvirel.demosot.utility.SystemManager;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The Charts tab's previews and the chart screens their Details buttons open. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTabTest {

    @Test
    public void previewsAndDetailScreensChartTheDaysAndThisSerialsPainScores() {
        StimulatorDevice device = Fixtures.pairedStandIn("0A1B2C3D15");
        LocalDate today = LocalDate.now();
        // Days are added oldest first, four days ago to yesterday, so index order matches the
        // lists asserted below. The zero-use day lands at index 2, where the expected list still
        // holds 0.
        device.days.add(new StimulatorDevice.Day(today.minusDays(4), 120, 120));
        device.days.add(new StimulatorDevice.Day(today.minusDays(3), 60, 120));
        device.days.add(new StimulatorDevice.Day(today.minusDays(2), 0, 120));
        device.days.add(new StimulatorDevice.Day(today.minusDays(1), 150, 120));
        // A score of an earlier paired device; this demo device brings the app's demo VAS scores.
        SystemManager.generateSurvey("9Z8Y7X6W5V", 2, 0, 20, "VAS", false).save();
        MainActivity main = Fixtures.connectedMain();
        // Advances the main looper's clock two seconds, running whatever was posted with a delay
        // up to then, before the tab is switched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.navigation_charts).performClick();
        // chartIn returns null while the frame is hidden, so this waits up to 10000 ms for the
        // frame to be shown and for its chart to hold data.
        Fixtures.idleUntil(() -> chartIn(main, R.id.treatmentHistoryChartFrame) != null
                && chartIn(main, R.id.treatmentHistoryChartFrame).getData() != null, 10000);

        // Used minutes, prescribed minutes and the least-squares trend of use (slope 3, 78 on day 1).
        List<List<Float>> history = List.of(List.of(120f, 60f, 0f, 150f), List.of(120f, 120f, 120f, 120f),
                List.of(78f, 81f, 84f, 87f));
        // Trend check with x = 1..4: the mean use of 82.5 sits at x = 2.5, and the slope is 15 / 5
        // = 3, so day 1 gives 82.5 − 1.5·3 = 78.
        assertEquals(history, values(chartIn(main, R.id.treatmentHistoryChartFrame).getData()));
        // Demo scores 60, 45, 30 and 15 days ago (the first the baseline), and their trend.
        List<List<Float>> pain = List.of(List.of(10f, 8f, 4f, 5f), List.of(9.6f, 7.7f, 5.8f, 3.9f), List.of(10f));
        // The trend through 10, 8, 4, 5 has mean 6.75 and slope −9.5 / 5 = −1.9, giving 9.6 on the
        // first point. The third set holds the baseline alone. The score saved for the other
        // serial appears in none of these sets.
        assertEquals(pain, values(chartIn(main, R.id.painChartFrame).getData()));

        // open asserts that the started intent names this class, then builds the screen from that
        // same intent so its extras reach the screen.
        TreatmentHistoryChartActivity historyScreen = open(main, R.id.treatmentHistoryDetailsBtn, TreatmentHistoryChartActivity.class);
        // The history screen's chart is polled for data before it is read, whereas the pain
        // screen's chart is read straight after setup.
        Fixtures.idleUntil(() -> ((Chart<?>) historyScreen.findViewById(R.id.lineChart)).getData() != null, 10000);
        assertEquals(history, values(((Chart<?>) historyScreen.findViewById(R.id.lineChart)).getData()));
        SurveyPainChartActivity painScreen = open(main, R.id.painChartDetailsBtn, SurveyPainChartActivity.class);
        assertEquals(pain, values(((Chart<?>) painScreen.findViewById(R.id.lineChart)).getData()));
    }

    /** The second page's chart is replaced, not added again, each time the page's view is made. */
    @Test
    public void secondPageKeepsOneChartWhenItsViewIsMadeAgain() {
        MainActivity main = SurveyScreens.start("0A1B2C3D16", false);
        // Stores an Oswestry survey for the same serial before the page is made, so the page has a
        // survey of this device to chart.
        SurveyScreens.stored("survey_ostwestry_low_back_pain.json", "0A1B2C3D16", new Date(), 10, 20, true, "2");
        ChartsPageTwoFragment page = new ChartsPageTwoFragment();
        FragmentManager manager = main.getSupportFragmentManager();
        // Each transaction is committed with commitNow, so the page's view is made, destroyed and
        // made again synchronously before the count.
        manager.beginTransaction().add(android.R.id.content, page).commitNow();
        manager.beginTransaction().detach(page).commitNow();
        manager.beginTransaction().attach(page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // A count above 1 would mean the second view creation added another chart fragment beside
        // the first.
        assertEquals(1, page.getChildFragmentManager().getFragments().size());
    }

    /** The chart in a preview frame of the shown Charts tab. */
    private static Chart<?> chartIn(MainActivity main, int frame) {
        View view = main.findViewById(frame);
        // isShown is true only when the view and all its ancestors are visible, so a frame inside
        // a hidden tab counts as absent.
        return view != null && view.isShown() ? view.findViewById(R.id.lineChart) : null;
    }

    private static <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
        main.findViewById(button).performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Each data set's y values, rounded to 0.01. */
    private static List<List<Float>> values(ChartData<?> data) {
        List<List<Float>> sets = new ArrayList<>();
        for (DataSet<?> set : data.getDataSets()) {
            List<Float> values = new ArrayList<>();
            // Scaling by 100, rounding and dividing by 100f makes float trend values equal the
            // literals, e.g. 9.6000004 becomes 960 and then 9.6.
            for (int i = 0; i < set.getEntryCount(); i++) values.add(Math.round(set.getEntryForIndex(i).getY() * 100) / 100f);
            sets.add(values);
        }
        return sets;
    }
}
