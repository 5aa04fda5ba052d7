/*
 * Drives MainActivity's Calendar tab under Robolectric with a paired StimulatorDevice that holds
 * one record for each past day, then reads back what the tab draws. standIn seeds the records so
 * that they end yesterday. openCalendar connects, taps the tab and waits until painting has
 * finished. dayColours and dayView walk the calendar's view tree: they tie each visible DayView
 * cell to its date through reflection and to a colour by comparing drawables. uploadedMinutes
 * reads what the backend holds for SERIAL, and every test here posts under that serial.
 */
package com.dalvirel.demosot.flows.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.DayDetailRingView;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.stubs.BackendServer;
import com.dalvirel.demosot.stubs.StimulatorDevice;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TestApp;
import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The Calendar tab of MainActivity, with a paired stand-in whose records span several days. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTabTest {
    /** Its own serial: the backend replacement keeps what every test posted. */
    private static final String SERIAL = "0A1B2C3D11";
    /**
     * Fixed once per test instance, so standIn's record dates and every expected date count back
     * from the same day.
     */
    private final LocalDate today = LocalDate.now();

    @Test
    public void daysAreColouredByComplianceTapShowsTheDayAndTheTabUploads() throws Exception {
        // With 120 minutes prescribed, the records fall on today-4 to today-1. The assertion
        // expects 120 to be green, 60 yellow, 0 red and 150 green, and today, which has no record,
        // black.
        StimulatorDevice device = standIn(120, 60, 0, 150);
        device.firmware = "1.0";   // phase-1 firmware sends no demo flag: a non-demo device, which uploads
        MainActivity main = openCalendar();

        assertEquals(Map.of(today.minusDays(4), "green", today.minusDays(3), "yellow", today.minusDays(2), "red",
                today.minusDays(1), "green", today, "black"), dayColours(main));
        // Two days meet the prescription (120 and 150) out of four days since the first record, so
        // the expected compliance is 2/4 = 50.0%.
        assertEquals("2", text(main, R.id.valueTotalTreatmentDays));
        assertEquals("4", text(main, R.id.valueDaysSinceTreatmentStart));
        assertEquals("50.0%", text(main, R.id.valueTotalCompliancePercentage));

        // This day holds 60 of 120 minutes, so its detail shows 1.0 of 2.0 hours, 50%, and a
        // yellow arc.
        LocalDate partial = today.minusDays(3);
        dayView(main, partial).performClick();
        // Runs the work the click posted, so the detail panel is filled in before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.calendar_daydetail_view).getVisibility());
        // Expected label: the full month name in US English, a space, then the day of the month.
        assertEquals(partial.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + " " + partial.getDayOfMonth(),
                text(main, R.id.dayDetail_Date));
        assertEquals("1.0 HRS completed", text(main, R.id.dayDetail_timeCompleted));
        assertEquals("2.0 HRS prescribed", text(main, R.id.dayDetail_timePrescribed));
        assertEquals("50%", text(main, R.id.dayDetail_dailyCompliance));
        // The ring view is the first child of the day_detail_ring container.
        DayDetailRingView ring = (DayDetailRingView) ((ViewGroup) main.findViewById(R.id.day_detail_ring)).getChildAt(0);
        assertEquals(50, ring.getDailyRingProgressPercent());
        assertEquals(ContextCompat.getColor(main, R.color.dalvirelYellowColor), ring.getDialArcColor());

        // The upload is asynchronous, so this polls for up to 10 s until four daily entries are
        // posted. They come back in record order, oldest first.
        Fixtures.idleUntil(() -> uploadedMinutes().size() == 4, 10000);
        assertEquals(List.of(120, 60, 0, 150), uploadedMinutes());
    }

    @Test
    public void model5404IsColouredByMinutesWhateverThePrescription() throws Exception {
        // 95 of 120 minutes is under 100% yet is expected green, so for this model the expected
        // colours follow the minutes rather than the 120-minute prescription.
        StimulatorDevice device = standIn(95, 75, 68, 120);
        device.model = "5404";
        MainActivity main = openCalendar();

        assertEquals(Map.of(today.minusDays(4), "green", today.minusDays(3), "yellow", today.minusDays(2), "red",
                today.minusDays(1), "green", today, "black"), dayColours(main));
    }

    /** Today's record already meets the prescription while the live session is below 100%: the counters take no extra day. */
    @Test
    public void todayMetWhileTheSessionRunsCountsNoExtraDay() throws Exception {
        // Records of 120 and 60 minutes fall on today-2 and today-1. Today's record of 130 of 120
        // already meets the prescription.
        StimulatorDevice device = standIn(120, 60);
        device.days.add(new StimulatorDevice.Day(today, 130, 120));
        // Time left and this infoCode make the device report the session that the doc comment
        // calls live.
        device.remainingSeconds = 3600;
        device.infoCode = 201;
        MainActivity main = openCalendar();

        // Two met days (today-2 and today, counted once) and three days since the start (today-2
        // through today).
        assertEquals("2", text(main, R.id.valueTotalTreatmentDays));
        assertEquals("3", text(main, R.id.valueDaysSinceTreatmentStart));
    }

    /** Back from a pairing scan, which clears the stored device, the main screen resumes with the tab built. */
    @Test
    public void resumesWithNoDeviceStored() {
        // Stores the paired device before the activity is built, so the main screen starts as
        // paired.
        Fixtures.storePairedDevice(SERIAL, "5212");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.navigation_calendar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the stored device, as a pairing scan does, before the pause and resume cycle.
        SystemManager.setStimDevice(RuntimeEnvironment.getApplication(), null);
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().findViewById(R.id.calenderView).isShown());
    }

    /** Records of the used minutes given (120 prescribed), one a day up to yesterday. */
    private StimulatorDevice standIn(int... usedMinutes) {
        // With n minutes given, index i lands on today minus (n - i). For n = 4 that is today-4 up
        // to today-1.
        StimulatorDevice device = Fixtures.pairedStandIn(SERIAL);
        for (int i = 0; i < usedMinutes.length; i++) {
            device.days.add(new StimulatorDevice.Day(today.minusDays(usedMinutes.length - i), usedMinutes[i], 120));
        }
        return device;
    }

    private static MainActivity openCalendar() {
        MainActivity main = Fixtures.connectedMain();
        // Lets the connection settle for 2 s of looper time before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the user looks, then taps
        main.findViewById(R.id.navigation_calendar).performClick();
        // The tab's calendar is shown once its fragment is (re)built; painting ends with its progress bar gone.
        Fixtures.idleUntil(() -> main.findViewById(R.id.calenderView).isShown()
                && main.findViewById(R.id.layoutProgressBar).getVisibility() == View.GONE, 15000);
        // Flushes work posted by the final painting step after the wait condition became true.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The used minutes of each day the backend holds for the serial. */
    private static List<Integer> uploadedMinutes() {
        List<Integer> minutes = new ArrayList<>();
        // Null until something is posted for SERIAL. The list then stays empty, which keeps
        // idleUntil polling.
        JsonObject posted = TestApp.backend().posted(BackendServer.COMPLIANCE, SERIAL);
        if (posted != null) {
            posted.getAsJsonArray("dailyCompliances").forEach(day -> minutes.add(day.getAsJsonObject().get("usedMinutes").getAsInt()));
        }
        return minutes;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The circle each selectable day of the calendar shows. */
    private static Map<LocalDate, String> dayColours(MainActivity main) throws Exception {
        // Maps a colour name to each circle drawable that a day cell may use as its background.
        Map<String, Integer> circles = Map.of("green", R.drawable.circle_green_background,
                "yellow", R.drawable.circle_yellow_background, "red", R.drawable.circle_red_background,
                "black", R.drawable.circle_black_background, "lightYellow", R.drawable.circle_light_yellow_background,
                "lightGreen", R.drawable.circle_light_green_background);
        // A TreeMap keeps the dates sorted, which makes a failed comparison with the expected
        // Map.of easy to read; map equality ignores order.
        Map<LocalDate, String> colours = new TreeMap<>();
        for (View day : dayViews(main)) {
            // Stays "none" when the background matches none of the circles.
            String colour = "none";
            for (Map.Entry<String, Integer> circle : circles.entrySet()) {
                // Drawables loaded from the same resource share a ConstantState, so comparing them
                // identifies the resource even though each getDrawable returns a new Drawable.
                if (day.getBackground().getConstantState() == main.getDrawable(circle.getValue()).getConstantState()) {
                    colour = circle.getKey();
                }
            }
            colours.put(dateOf(day), colour);
        }
        return colours;
    }

    private static View dayView(MainActivity main, LocalDate date) throws Exception {
        for (View day : dayViews(main)) {
            if (dateOf(day).equals(date)) return day;
        }
        // Only visible cells are searched, so a date outside the selectable range ends up here.
        throw new AssertionError("no day " + date);
    }

    /** The calendar's visible day cells (days outside the selectable range are hidden). */
    private static List<View> dayViews(MainActivity main) {
        List<View> days = new ArrayList<>();
        // Breadth-first walk that starts at the calendar view and queues every child of each
        // ViewGroup.
        List<View> pending = new ArrayList<>(List.of(main.findViewById(R.id.calenderView)));
        while (!pending.isEmpty()) {
            View v = pending.remove(0);
            if (v.getClass().getSimpleName().equals("DayView") && v.getVisibility() == View.VISIBLE) days.add(v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pending.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return days;
    }

    /** A day cell's date (DayView is the library's package-private class; getDate() is public). */
    private static LocalDate dateOf(View day) throws Exception {
        Method getDate = day.getClass().getMethod("getDate");
        // The method is public but its class is not, so a reflective call needs the access check
        // switched off.
        getDate.setAccessible(true);
        // CalendarDay's getDate gives a java.util.Date here. It is converted in the system zone so
        // it matches dates built from LocalDate.now().
        return ((CalendarDay) getDate.invoke(day)).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
