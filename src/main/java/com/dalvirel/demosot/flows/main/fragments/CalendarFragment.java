/*
 * Shows a stored device's treatment history as colored day circles on a month calendar, with a
 * totals panel and a detail panel for a tapped day. onCreateView starts a background read of the
 * sorted compliance records, and initView sets up the calendar. Painting waits for that read: a
 * separate thread polls the volatile dataHasBeenLoaded flag, then posts decorator work to the UI
 * thread. Tapping a day fills the detail panel from the matching record or, during instant
 * gratification on the last treatment day, from SystemManager's live progress values. Instant
 * gratification also adds a provisional "~" day to the totals and tints the last treatment day,
 * and these paths share fields such as complianceUsageColor and SystemManager's force flag.
 */
package com.dalvirel.demosot.flows.main.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.DayDetailRingView;
import com.dalvirel.demosot.flows.main.SingleDayDecorator;
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.ErrorLog;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.SystemManager;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Relies on currentView, isSafeForUi, runOnUiThreadIfAdded, runInBackground and getAppContext from
 * BaseMainFragment; most UI methods here return early when isSafeForUi() is false.
 */
public class CalendarFragment extends BaseMainFragment {
    /**
     * Request code passed to SystemManager.openLinkInApp when the help button opens the calendar
     * help page.
     */
    public static final int RESOURCES_WEB_ACTIVITY_RESULT = 9;
    private TextView lastUpdatedDate;
    private MaterialCalendarView calendarView;
    private RelativeLayout calendarDayDetailView;
    private RelativeLayout dayDetailRing;
    private DayDetailRingView dayDetailRingView;
    // Day detail
    private TextView dayDetailDate;
    private TextView dayDetailTimePrescribed;
    private TextView dayDetailTimeCompleted;
    private TextView dayDetailDailyCompliance;
    private Button closeDayDetailView;
    private DeviceInfo deviceInfo;
    /**
     * Compliance records of the stored device, ordered by day index; null until a background read
     * finds both the device and its DeviceInfo.
     */
    private List<ComplianceDetail> complianceDetailSorted;
    /**
     * Decorator of the currently selected day; it is re-added on the next tap or when the detail
     * panel closes, so that day is drawn again with its compliance circle.
     */
    private SingleDayDecorator dayColor;
    /**
     * Scratch values for the day being painted in paintUsageDatesCircle; complianceUsageColor is
     * also written by the instant gratification tint methods.
     */
    private int timeCompleted;
    private int timeprescribed;
    private int complianceUsageColor;
    /**
     * Set by the background read; while it is null, calculateComplianceColorBasedOnDevice returns
     * 0.
     */
    private String deviceModelNumber;
    private ImageView helpButton;
    private TextView valueDaysSinceTreatmentStart;
    private TextView valueTotalTreatmentDays;
    private TextView valueTotalCompliancePercentage;
    private TextView prescribedTimeLabel;

    private RelativeLayout layoutProgressBar;

    /**
     * One entry per painted calendar day from firstUsageDate onward; index i matches the
     * complianceDay counter in paintUsageDatesCircle.
     */
    ArrayList<CalendarDay> calendarDaysArray;
    private Date firstUsageDate;
    private Date deviceExpiredDate;
    /**
     * Counts read attempts for the current view and caps the retries after failed reads.
     */
    private int reReadComplianceData;

    /**
     * Written by the background read and polled by the thread in repaintCalendarView; volatile so
     * the polling loop sees the write.
     */
    private volatile boolean dataHasBeenLoaded;

    /**
     * True while a polling thread from repaintCalendarView is pending, so repeated paint calls
     * before loading ends do not start another thread.
     */
    private boolean repaintCalendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        currentView = view;
        // Reset for each new view, which allows three read attempts in all.
        reReadComplianceData = 0;
        layoutProgressBar = view.findViewById(R.id.layoutProgressBar);
        if (getActivity() != null)
            layoutProgressBar.setVisibility(View.VISIBLE);
        repaintCalendar = false;
        // Cleared before the read starts, so painting waits for this view's data.
        dataHasBeenLoaded = false;
        SystemManager.replaceFont(SystemManager.getFontBold(currentView.getContext()));
        // Calendar setup needs a stored device; without one, only the read below runs and it
        // leaves complianceDetailSorted as it is.
        if (SystemManager.getStimDevice(currentView.getContext()) != null)
            initView(view);
        // Runs in the background; the paint that initView triggers waits for it through
        // dataHasBeenLoaded.
        readComplianceDataFromDatabase();
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        if (!isSafeForUi())
            return;
        // initCalendarDates finds and bounds calendarView, which paintCalendarViewDates then
        // decorates; the detail views are looked up last, before any tap on a date can use them.
        initCalendarDates();
        paintCalendarViewDates();
        initCalendarBottomView();
        initDayDetailView();
    }

    /**
     * Starts a thread that checks dataHasBeenLoaded about once a second (1050 ms sleeps), then
     * posts paintCalendarViewDates to the UI thread.
     */
    public void repaintCalendarView() {
        Thread loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until the compliance data has been read in the background
                while (!dataHasBeenLoaded) {
                    try {
                        Thread.sleep(1050);
                    } catch (Exception e) {
                    }
                }
                if (isSafeForUi())
                    runOnUiThreadIfAdded(() -> { paintCalendarViewDates(); });
                // Cleared after the paint is posted; dataHasBeenLoaded is true by then, so later
                // paint calls draw directly and never start another thread.
                repaintCalendar = false;
            }
        });
        loadingThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isSafeForUi())
            return;
        // Refreshes dates on every resume and hides any open day detail. Without a stored device or
        // its DeviceInfo, the first usage date falls back to today.
        StimDevice stimDevice = SystemManager.getStimDevice(currentView.getContext());
        deviceInfo = stimDevice == null ? null : DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        if (deviceInfo != null){
            firstUsageDate = deviceInfo.getFirstUsageDate();
            deviceExpiredDate = deviceInfo.getExpireDate();
        } else {
            // deviceExpiredDate keeps its previous value in this case.
            firstUsageDate = SystemManager.getTodayDate();
        }
        if (calendarDayDetailView != null)
            calendarDayDetailView.setVisibility(View.GONE);
        // Each resume also pushes compliance data to the server through SystemManager.
        SystemManager.sendComplianceDataToTheServer(getActivity());
    }

    /**
     * Returns the device's first usage date, or today when DeviceInfo is missing or has no first
     * usage date, and refreshes deviceExpiredDate as a side effect. Expects a stored device,
     * because the serial number is read before the null checks.
     */
    private Date getFirstUsageDate() {
        Date firstIUsageLocalDate = null;
        StimDevice stimDevice = SystemManager.getStimDevice(currentView.getContext());
        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        if (stimDevice != null && deviceInfo != null) {
            if (deviceInfo != null) {
                firstIUsageLocalDate = deviceInfo.getFirstUsageDate();
                deviceExpiredDate = deviceInfo.getExpireDate();
            }
            if (firstIUsageLocalDate == null)
                firstIUsageLocalDate = SystemManager.getTodayDate();
        } else {
            firstIUsageLocalDate = SystemManager.getTodayDate();
        }
        return firstIUsageLocalDate;
    }

    public void initCalendarDates() {
        firstUsageDate = getFirstUsageDate();
        calendarView = currentView.findViewById(R.id.calenderView);
        // Bounds the calendar to the range from first usage through today.
        calendarView.state().edit()
                .setMinimumDate(firstUsageDate)
                .setMaximumDate(SystemManager.getTodayDate())
                .commit();

        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // Taps are ignored until compliance records exist, so the detail panel never opens
                // over an empty list.
                if (complianceDetailSorted == null || complianceDetailSorted.isEmpty())
                    return;
                // The previous selection's decorator already holds its compliance drawable;
                // re-adding it makes the widget draw that day again with its color.
                if (dayColor != null)
                    widget.addDecorators(dayColor);
                calendarDayDetailView.setVisibility(View.VISIBLE);
                SingleDayDecorator decorator = new SingleDayDecorator(currentView.getContext().getDrawable(R.drawable.circle_blue_background), Color.WHITE, widget.getSelectedDate());
                widget.addDecorators(decorator);
                dayColor = decorator;
                // The new decorator starts blue with white text, then gets black text and the
                // drawable for the color returned by populateDayDetailData; -1 (data not loaded)
                // maps to the green drawable.
                dayColor.setDateTextColor(Color.BLACK);
                int color = populateDayDetailData(date);
                dayColor.setDrawable(getDateBackgroundDrawable(color));
            }
        });
    }

    /**
     * Paints only after the background read: today gets a black circle, the usage circles are
     * posted to the UI thread, and the instant gratification tint is added. Before the data is
     * loaded, it starts one polling thread that calls back here once the data arrives.
     */
    private void paintCalendarViewDates() {
        if (!isSafeForUi())
            return;
        if (dataHasBeenLoaded) {
            calendarView.addDecorators(new SingleDayDecorator(currentView.getContext().getDrawable(R.drawable.circle_black_background), Color.WHITE, CalendarDay.today()));
            runOnUiThreadIfAdded((() -> {
                paintUsageDatesCircle();
            }));
            repaintForInstantGratificationCases();
            return;
        }
        if (!repaintCalendar) {
            repaintCalendar = true;
            repaintCalendarView();
        }
    }

    private void initDayDetailView() {
        calendarDayDetailView = currentView.findViewById(R.id.calendar_daydetail_view);
        dayDetailRing = currentView.findViewById(R.id.day_detail_ring);
        // The ring view is created in code and inserted at index 0, so the ring container draws it
        // beneath the children declared in the layout.
        dayDetailRingView = new DayDetailRingView(getContext());
        dayDetailDate = currentView.findViewById(R.id.dayDetail_Date);
        dayDetailTimeCompleted = currentView.findViewById(R.id.dayDetail_timeCompleted);
        dayDetailTimePrescribed = currentView.findViewById(R.id.dayDetail_timePrescribed);
        dayDetailDailyCompliance = currentView.findViewById(R.id.dayDetail_dailyCompliance);
        closeDayDetailView = currentView.findViewById(R.id.close_day_detail);
        dayDetailRing.addView(dayDetailRingView, 0);
    }

    /**
     * Wires the help button and fills the totals panel from DeviceInfo. The ACCEL model shows the
     * prescribed time in minutes and other models in hours, and each branch saves that text to
     * preferences. It is called again from paintUsageDatesCircle and
     * repaintForInstantGratificationCases, which rebinds the same views.
     */
    private void initCalendarBottomView() {
        StimDevice stimDevice = SystemManager.getStimDevice(currentView.getContext());
        valueTotalTreatmentDays = currentView.findViewById(R.id.valueTotalTreatmentDays);
        valueDaysSinceTreatmentStart = currentView.findViewById(R.id.valueDaysSinceTreatmentStart);
        valueTotalCompliancePercentage = currentView.findViewById(R.id.valueTotalCompliancePercentage);
        prescribedTimeLabel = currentView.findViewById(R.id.prescribedTreatmentTimeTV);
        lastUpdatedDate = currentView.findViewById(R.id.lastUpdatedDateTV);
        helpButton = currentView.findViewById(R.id.helpButton);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help page inside the app only when a network connection exists;
                // otherwise shows a no-connection alert.
                if (SystemManager.isConnectedToNetwork(getContext())) {
                    SystemManager.openLinkInApp(SystemManager.getCalendarHelpUrl(), (getActivity()), RESOURCES_WEB_ACTIVITY_RESULT);
                } else {
                    SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet), null, null);
                }
            }
        });
        int totalTreatmentDays = 0;
        int totalCalendarDays = 0;
        float compliancePercentage = 0;
        if (stimDevice != null)
            deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        // deviceInfo is the field, so a value set in onResume stays when no stored device is found
        // here.
        if (deviceInfo != null) {
            totalTreatmentDays = deviceInfo.getTotalTreatmentDays();
            totalCalendarDays = deviceInfo.getTotalCalendarUsage();
            compliancePercentage = deviceInfo.getOverallCompliance();
        }

        String instantGratification = "";
        // The "~" marks counts that include today's live session. This path never runs while the
        // force flag is set.
        if ((isInstant_gratification() && SystemManager.getInstance().getProgress_percent(getContext()) == 100) && !SystemManager.isForceInstantGratificationToFalse()){
            instantGratification = "~";
            totalTreatmentDays ++;
            totalCalendarDays ++;
            // Counts today's session, e.g. 9 treatment days out of 10 become 10 of 11, shown as
            // 90.9%; incrementing first keeps the divisor at least 1.
            compliancePercentage = totalTreatmentDays*100.0f/totalCalendarDays;
        }
        if (deviceInfo != null && deviceInfo.getModelNumber().equals(TreatmentFragment.ACCEL_STIM_MODEL)) {
            String preDuration = String.valueOf(stimDevice.getPrescribedTime())+ getString(R.string.minutes_lower);
            Object[] args = {SystemManager.getPreferenceValue(getContext(), getString(R.string.last_updated_day_key))};
            valueTotalTreatmentDays.setText(instantGratification + String.valueOf(totalTreatmentDays));
            valueDaysSinceTreatmentStart.setText(instantGratification + String.valueOf(totalCalendarDays));
            valueTotalCompliancePercentage.setText(instantGratification+String.format("%.1f",compliancePercentage)+ "%");
            prescribedTimeLabel.setText(preDuration);
            lastUpdatedDate.setText(getString(R.string.last_paired_date, args));
            // Saved so the branch without DeviceInfo can show the last known prescribed time.
            SystemManager.savePreferenceValue(getContext(), getString(R.string.precribed_time_key), preDuration);
        }else if (deviceInfo != null) {
            // Prescribed minutes are shown as hours with one decimal place. For example, 90 becomes
            // "1.5" followed by the hours suffix.
            String preDuration = String.format("%.1f", stimDevice.getPrescribedTime()/60.0)+getString(R.string.hours_lower);
            Object[] args = {SystemManager.getPreferenceValue(getContext(), getString(R.string.last_updated_day_key))};
            valueTotalTreatmentDays.setText(instantGratification + String.valueOf(totalTreatmentDays));
            valueDaysSinceTreatmentStart.setText(instantGratification + String.valueOf(totalCalendarDays));
            valueTotalCompliancePercentage.setText(instantGratification+String.format("%.1f",compliancePercentage)+ "%");
            prescribedTimeLabel.setText(preDuration);
            lastUpdatedDate.setText(getString(R.string.last_paired_date, args));
            SystemManager.savePreferenceValue(getContext(), getString(R.string.precribed_time_key), preDuration);
        } else{
            // Without DeviceInfo the counts show zero, and the labels use preference values saved
            // by an earlier run of the branches above.
            String prescribed_time = SystemManager.getPreferenceValue(getContext(), getString(R.string.precribed_time_key));
            String last_updated_day = SystemManager.getPreferenceValue(getContext(), getString(R.string.last_updated_day_key));
            valueTotalTreatmentDays.setText("0");
            valueDaysSinceTreatmentStart.setText("0");
            valueTotalCompliancePercentage.setText("0%");
            if (deviceInfo != null && deviceInfo.getModelNumber().equals(TreatmentFragment.ACCEL_STIM_MODEL)) {
                prescribed_time += getString(R.string.minutes_lower);
            }else {
                prescribed_time += getString(R.string.hours_lower);
            }
            prescribedTimeLabel.setText(prescribed_time);
            lastUpdatedDate.setText(getString(R.string.last_paired_date, last_updated_day));
        }
        // Runs after every branch, so the last-updated label ends up showing today's date in the
        // device's short date format, replacing the text set above.
        lastUpdatedDate.setText(getString(R.string.last_paired_date, new Object[]{DateFormat.getDateFormat(currentView.getContext()).format(new Date())}));
    }


    /**
     * Fills the detail panel for the tapped day and returns the color resource id for its circle,
     * or -1 before data is loaded. Values come from the matching record, from the device's
     * prescribed time for RC model days with no record, or from SystemManager's live progress for
     * the last treatment day during instant gratification.
     */
    private int populateDayDetailData(CalendarDay date) {
        if (!dataHasBeenLoaded || complianceDetailSorted.isEmpty()) {
            return -1;
        }
        // The month is handled as zero-based: convertMonthToString treats 0 as January, and the
        // month is compared with Calendar.MONTH below.
        String month = convertMonthToString(calendarView.getSelectedDate().getMonth());
        int monthNum = calendarView.getSelectedDate().getMonth();
        String day = String.valueOf(calendarView.getSelectedDate().getDay());
        dayDetailDate.setText(month + " " + day);
        int timeCompleted = 0;
        int timePrescribed = 0;
        int dailyCompliance = 0;
        boolean isTodayComplianceAvailable = false;
        int todayComplianceIndex = indexForDateSelected(date);
        if (todayComplianceIndex > -1) {
            timeCompleted = complianceDetailSorted.get(todayComplianceIndex).getUsedMinutes();
            timePrescribed = complianceDetailSorted.get(todayComplianceIndex).getPrescribedMinutes();
            dailyCompliance = (int) complianceDetailSorted.get(todayComplianceIndex).getCompliancePercentage();
        } else if ((deviceModelNumber != null) && (deviceModelNumber.equals(TreatmentFragment.RC_STIM_MODEL))) {
            timePrescribed = SystemManager.getStimDevice(currentView.getContext()).getPrescribedTime();
        }
        Calendar lastTreatmentCal = Calendar.getInstance();
        lastTreatmentCal.setTime(getLastTreatmentDate());
        int lastTreatMonth = lastTreatmentCal.get(Calendar.MONTH);
        int lastTreatDay = lastTreatmentCal.get(Calendar.DATE);
        int color = 0;
        // Matches the last treatment date by month and day of month only; on a match, live
        // progress replaces the record's values and the color is green at 100% and light yellow
        // below.
        if (isInstant_gratification() && day.equals(lastTreatDay + "") && (monthNum == lastTreatMonth)) {
            dailyCompliance = SystemManager.getInstance().getProgress_percent(getContext());
            timeCompleted = SystemManager.getInstance().getProgress_time(getContext());
            timePrescribed = SystemManager.getInstance().getPrescribed_time(getContext());
            color = dailyCompliance == 100 ? R.color.dalvirelGreenColor : R.color.dalvirelLightYellowColor;
            isTodayComplianceAvailable = true;
        }

        if (deviceInfo.getModelNumber().equals(TreatmentFragment.ACCEL_STIM_MODEL))
            dayDetailTimeCompleted.setText(String.format("%d", timeCompleted) + getString(R.string.minutes_upper) + getString(R.string.time_completed));
        else {
            // Other models show hours to one decimal place, and a nonzero time under 0.1 hour is
            // raised to 0.1. For example, 2 minutes gives 0.033 and shows as 0.1, while 0 minutes
            // shows 0.0.
            double timeCompletedHR = timeCompleted / 60.0;
            if (timeCompletedHR < 0.1 && timeCompleted > 0) {
                timeCompletedHR = 0.1;
                dayDetailTimeCompleted.setText(String.format("%.1f", timeCompletedHR) + getString(R.string.hours_upper) + getString(R.string.time_completed_fem));
                Log.d("Rounding", ".1 hit");
            } else {
                dayDetailTimeCompleted.setText(String.format("%.1f", timeCompletedHR) + getString(R.string.hours_upper) + getString(R.string.time_completed_fem));
                Log.d("Rounding", "regular hit");
            }
        }
        // A zero prescribed time leaves the label empty instead of showing 0.
        if ((timePrescribed != 0) && deviceInfo.getModelNumber().equals(TreatmentFragment.ACCEL_STIM_MODEL)) {
            dayDetailTimePrescribed.setText(String.format("%d", timePrescribed) + getString(R.string.minutes_upper) + getString(R.string.time_prescribed));
        } else if (timePrescribed != 0) {
            double timePrescribedHR = (double) timePrescribed / 60;
            dayDetailTimePrescribed.setText(String.format("%.1f", timePrescribedHR) + getString(R.string.hours_upper) + getString(R.string.time_prescribed_fem));
        } else {
            dayDetailTimePrescribed.setText("");
        }
        dayDetailDailyCompliance.setText(dailyCompliance+"%");
        // Days using live progress keep their green or light yellow; other days get the threshold
        // color for the device model.
        if (!isTodayComplianceAvailable)
            color = calculateComplianceColorBasedOnDevice(deviceModelNumber, timeCompleted, timePrescribed);
        dayDetailRingView.setDialArcColor(color);
        dayDetailRingView.setDailyRingProgressPercent(dailyCompliance);
        dayDetailRingView.invalidate();
        // The listener is set again on each tap. Closing hides the panel, re-adds the stored
        // decorator so the day shows its compliance circle, and clears dayColor so the next tap
        // does not re-add it.
        closeDayDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarDayDetailView.setVisibility(View.GONE);
                if ((dayColor != null) && (calendarView != null)) {
                    calendarView.addDecorators(dayColor);
                    dayColor = null;
                }
            }
        });
        return color;
    }

    /**
     * Linear scan that returns the first record whose usage date falls on the given day, or -1.
     */
    private int indexForDateSelected(CalendarDay date) {
        for (int index = 0; index < complianceDetailSorted.size(); index++) {
            if (CalendarDay.from(complianceDetailSorted.get(index).getUsageDate()).equals(date)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Maps minutes to a color resource id. The RC model uses fixed thresholds and ignores the
     * prescribed time: 90 or more is green, 69 to 89 yellow, below 69 red. Other models compare
     * with the prescribed time, e.g. with 60 prescribed, 0 is red, 45 yellow, and 60 or 75 green.
     * A null model gives 0, which getDateBackgroundDrawable maps to green.
     */
    private int calculateComplianceColorBasedOnDevice(String deviceModelNumber, int timeCompleted, int timePrescribed) {
        if (deviceModelNumber != null) {
            if (deviceModelNumber.equals(TreatmentFragment.RC_STIM_MODEL)) {
                if (timeCompleted > 89 || (timeCompleted == 90)) {
                    return R.color.dalvirelGreenColor;
                } else if (timeCompleted > 68 && timeCompleted < 90) {
                    return R.color.dalvirelYellowColor;
                } else {
                    return R.color.dalvirelRedColor;
                }
            } else {
                if (timeCompleted == 0) {
                    return R.color.dalvirelRedColor;
                } else if ((timeCompleted <= timePrescribed) && (timeCompleted != timePrescribed)) {
                    return R.color.dalvirelYellowColor;
                } else {
                    return R.color.dalvirelGreenColor;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Walks calendar days from firstUsageDate while stepping through the sorted records, painting
     * one circle per day. A day with the next record gets that record's color, and a day without
     * one is colored as a 0-minute day, which is red for a known model. Runs on the UI thread
     * through paintCalendarViewDates, and each circle is posted again through
     * paintSingleDayBackground.
     */
    private void paintUsageDatesCircle() {
        calendarDaysArray = new ArrayList<>();
        Calendar start = Calendar.getInstance();
        if (firstUsageDate != null)
            start.setTime(firstUsageDate);
        if ((complianceDetailSorted != null) && (complianceDetailSorted.size() > 0)) {
            Calendar today = Calendar.getInstance();
            int complianceDay = 0;
            int nextCount;
            // count only advances when a calendar day matches the next compliance record
            for (int count = 0; count < complianceDetailSorted.size(); count = nextCount){
                calendarDaysArray.add(CalendarDay.from(start.getTime()));
                // Date.compareTo returns -1 when now is before the new day's start, so future days
                // are never painted; records that never match a day end the walk here.
                if (today.getTime().compareTo(calendarDaysArray.get(complianceDay).getDate()) == -1) {
                    return;
                }
                // For example, first usage on the 1st with records on the 1st and 3rd: the 1st
                // matches (count 1), the 2nd is a gap painted from 0 minutes (count stays 1), and
                // the 3rd matches (count 2), which ends the loop.
                if (count < complianceDetailSorted.size() && CalendarDay.from(complianceDetailSorted.get(count).getUsageDate()).equals(calendarDaysArray.get(complianceDay))){
                    timeCompleted = complianceDetailSorted.get(count).getUsedMinutes();
                    timeprescribed = complianceDetailSorted.get(count).getPrescribedMinutes();
                    complianceUsageColor = calculateComplianceColorBasedOnDevice(deviceModelNumber, timeCompleted, timeprescribed);
                    nextCount = count + 1;
                }else {
                    timeCompleted = 0;
                    // Gap days compare 0 minutes with the device's current prescribed time.
                    timeprescribed = SystemManager.getStimDevice(currentView.getContext()).getPrescribedTime();
                    complianceUsageColor = calculateComplianceColorBasedOnDevice(deviceModelNumber, timeCompleted, timeprescribed);
                    nextCount = count;
                }
                // When the record at count is dated today, already meets its prescribed time and
                // live progress is under 100%, the force flag turns instant gratification off and
                // the totals are rebuilt without the "~" adjustment.
                if (SystemManager.getFormatedDate(complianceDetailSorted.get(count).getUsageDate()).equals(SystemManager.getFormatedDate(SystemManager.getTodayDate())) && (timeprescribed <= timeCompleted) && SystemManager.getInstance().getProgress_percent(getContext()) < 100){
                    SystemManager.setForceInstantGratificationToFalse(true);
                    initCalendarBottomView();
                }
                if (! isSafeForUi())
                    return;
                paintSingleDayBackground(complianceUsageColor, complianceDay);
                // complianceDay indexes calendarDaysArray and advances every day, while count
                // advances only on matches.
                complianceDay++;
                start.add(Calendar.DATE, 1);
            }
        }else if (getActivity() != null){
            layoutProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Posts one day's decorator to the UI thread; the day is read from calendarDaysArray when the
     * post runs. The progress bar hides once the day index reaches the record count minus one,
     * which with gap days happens before the final day.
     */
    public void paintSingleDayBackground(int color, int complianceDay){
        runOnUiThreadIfAdded(() -> {
            calendarView.addDecorators(new SingleDayDecorator(getDateBackgroundDrawable(color), Color.BLACK, calendarDaysArray.get(complianceDay)));
            if (complianceDay >= complianceDetailSorted.size() - 1)
                layoutProgressBar.setVisibility(View.GONE);
        });
    }

    /**
     * Zero-based month to its name string; values outside 0 to 11 return null, which the caller's
     * concatenation shows as "null".
     */
    private String convertMonthToString(int month) {
        switch (month) {
            case 0:
                return getString(R.string.jan);
            case 1:
                return getString(R.string.feb);
            case 2:
                return getString(R.string.march);
            case 3:
                return getString(R.string.april);
            case 4:
                return getString(R.string.may);
            case 5:
                return getString(R.string.june);
            case 6:
                return getString(R.string.july);
            case 7:
                return getString(R.string.aug);
            case 8:
                return getString(R.string.sept);
            case 9:
                return getString(R.string.oct);
            case 10:
                return getString(R.string.nov);
            case 11:
                return getString(R.string.dec);
            default:
                return null;
        }
    }

    /**
     * Loads the device model number and compliance records in the background using the application
     * context. A failed read is logged with code 1004 and retried while the counter is below 3.
     * dataHasBeenLoaded is set after every attempt, so waiting painters proceed with whatever list
     * is present, possibly null.
     */
    private void readComplianceDataFromDatabase(){
        Context appContext = getAppContext();
        if (appContext == null)
            return;
        reReadComplianceData ++;
        runInBackground(()->{
            try {
                StimDevice stimDevice = SystemManager.getStimDevice(appContext);
                if (stimDevice != null) {
                    DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
                    deviceModelNumber = stimDevice.getModelNumber();
                    if (deviceInfo != null)
                        complianceDetailSorted = deviceInfo.getComplianceDetailsOrderByDayIndex(stimDevice.getSerialNumber());
                }
            } catch (Exception e){
                writeErrorLogToDatabase(1004, e.getMessage());
                if (reReadComplianceData < 3)
                    readComplianceDataFromDatabase();
            }
            dataHasBeenLoaded = true;
        }, null);
    }

    /**
     * Returns the circle drawable for a color id; unknown ids such as 0 or -1 fall back to the
     * green circle, and null is returned when isSafeForUi() is false.
     */
    private Drawable getDateBackgroundDrawable(int color){
        if (! isSafeForUi())
            return null;
        if (color == R.color.dalvirelGreenColor){
            return currentView.getContext().getResources().getDrawable(R.drawable.circle_green_background, getContext().getTheme());
        } else if (color == R.color.dalvirelRedColor){
            return currentView.getContext().getResources().getDrawable(R.drawable.circle_red_background, getContext().getTheme());
        } else if (color == R.color.dalvirelYellowColor){
            return currentView.getContext().getResources().getDrawable(R.drawable.circle_yellow_background, getContext().getTheme());
        } else if (color == R.color.dalvirelLightYellowColor){
            return currentView.getContext().getResources().getDrawable(R.drawable.circle_light_yellow_background, getContext().getTheme());
        } else if (color == R.color.dalvirelLightGreenColor){
            return currentView.getContext().getResources().getDrawable(R.drawable.circle_light_green_background, getContext().getTheme());
        } else {
            return currentView.getContext().getResources().getDrawable(R.drawable.circle_green_background, getContext().getTheme());
        }
    }

    /**
     * The SystemManager flag counts only for non-clinical devices while the force flag is unset;
     * either condition makes this return false.
     */
    public boolean isInstant_gratification() {
        boolean instant_gratification = SystemManager.getInstance().isInstant_gratification(getContext());
        if (SystemManager.isClinicalDevice(getContext()) || SystemManager.isForceInstantGratificationToFalse())
            return false;
        return instant_gratification;
    }

    /**
     * Calendar.HOUR is the 12-hour field (0 to 11), so minutes count from the last midnight or
     * noon, e.g. 2:30 PM gives 150; returns true when that is at least the progress time.
     */
    public boolean isTreatingToday() {
        Date today = SystemManager.getTodayDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        int timeInMinutes = (cal.get(Calendar.HOUR) * 60) + (cal.get(Calendar.MINUTE));
        if (timeInMinutes < SystemManager.getInstance().getProgress_time(getContext()))
            return false;
        return true;
    }

    public Date getLastTreatmentDate() {
        return SystemManager.getRealLastTreatmentDate(getContext());
    }

    /**
     * Moves the stored last treatment day back one day when its 12-hour clock minutes are below
     * the progress time, e.g. 00:20 with 45 progress minutes moves to the day before. The result
     * is written back, so a later call starts from the shifted date.
     */
    public Date getAdjustedLastTreatmentDay() {
        Date today = SystemManager.getLastTreatmentDay(getContext());
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        int timeInMinutes = (cal.get(Calendar.HOUR) * 60) + (cal.get(Calendar.MINUTE));
        if (timeInMinutes < SystemManager.getInstance().getProgress_time(getContext()))
            cal.add(Calendar.DATE, -1);
        SystemManager.setLastTreatmentDay(getContext(), cal.getTime());
        return cal.getTime();
    }

    /**
     * Without instant gratification, today gets the plain black circle; with it, the last
     * treatment day is tinted light yellow below 100% progress and light green at 100%.
     */
    public void updateTodayDateBaseOnInstantGratificationStatus() {
        if (!isInstant_gratification()) {
            calendarView.addDecorators(new SingleDayDecorator(currentView.getContext().getDrawable(R.drawable.circle_black_background), Color.WHITE, CalendarDay.today()));
            return;
        }
        if (SystemManager.getInstance().getProgress_percent(getContext()) < 100) {
            complianceUsageColor = R.color.dalvirelLightYellowColor;
        } else {
            complianceUsageColor = R.color.dalvirelLightGreenColor;
        }
        calendarView.addDecorators(new SingleDayDecorator(getDateBackgroundDrawable(complianceUsageColor), Color.BLACK, CalendarDay.from(getLastTreatmentDate())));
    }

    /**
     * Applies the same tint only during instant gratification, and at 100% also rebuilds the
     * totals so they show the "~" counts. Called after each calendar paint and on live session
     * time updates.
     */
    public void repaintForInstantGratificationCases() {
        if (isInstant_gratification()) {
            if (SystemManager.getInstance().getProgress_percent(getContext()) < 100) {
                complianceUsageColor = R.color.dalvirelLightYellowColor;
            } else {
                complianceUsageColor = R.color.dalvirelLightGreenColor;
                initCalendarBottomView();
            }
            calendarView.addDecorators(new SingleDayDecorator(getDateBackgroundDrawable(complianceUsageColor), Color.BLACK, CalendarDay.from(getLastTreatmentDate())));
        }
    }

    /**
     * Reacts only to REMAINING_TREATMENT_SESSION_TIME, re-tinting the last treatment day on the UI
     * thread as the live session progresses; other characteristic types are ignored.
     */
    @Override
    public void populateDataInTheUI(STIMCharacteristic stimCharacteristic) {
        if (!isSafeForUi())
            return;
        if (stimCharacteristic != null) {
            if (stimCharacteristic.getTypeCharacteristic() != null) {
                switch (stimCharacteristic.getTypeCharacteristic()) {
                    case REMAINING_TREATMENT_SESSION_TIME:
                        runOnUiThreadIfAdded(() -> {
                            repaintForInstantGratificationCases();
                        });
                        break;
                }
            }
        }
    }

    /**
     * Saves an ErrorLog for the stored device with the message, the error code as text, today's
     * date and a link to its DeviceInfo. Expects a stored device, since its serial number is read
     * without a null check.
     */
    private void writeErrorLogToDatabase(int errorCode, String message){
        Context appContext = getAppContext();
        if (appContext == null)
            return;
        StimDevice device = SystemManager.getStimDevice(appContext);
        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(device.getSerialNumber());
        List<ErrorLog> errorLogList = DeviceInfo.getErrorLogs(device.getSerialNumber());
        ErrorLog.listAll(ErrorLog.class);
        ErrorLog errorLog;
        if (errorLogList == null)
            errorLog = new ErrorLog();
        else
            errorLog = new ErrorLog();
        errorLog.setMessage(message);
        errorLog.setSerialNumber(device.getSerialNumber());
        errorLog.setErrorCode(String.valueOf(errorCode));
        errorLog.setRecordedDate(SystemManager.getTodayDate());
        errorLog.setDeviceInfo(deviceInfo);
        errorLog.save();
    }
}
