/*
 * Shows a fitness-tracker screen that switches between a "connect tracker" state and a
 * stats-and-charts state, driven by the FITBIT_CONNECTED preference. It also derives a heart-rate
 * range and an average step count from the locally stored HeartRates and Steps records.
 * onCreateView inflates the binding and runs initView, and onResume runs setupActivityTracker,
 * which may ask SystemManager to fetch data and then calls populateActivityData either at once or
 * after fixed delays. populateActivityData keeps only non-zero readings not dated today and
 * summarizes the most recent N of them, with N taken from SystemManager. A two-page tabbed pager
 * holds the step and heart-rate chart fragments, and the isSteps flag follows the selected tab so
 * the details button opens the matching chart activity.
 */
package com.dalvirel.demosot.flows.main.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.databinding.FragmentHealthTrackerBinding;
import com.dalvirel.demosot.flows.main.fragments.charts.chartFragments.HeartRatesChartFragment;
import com.dalvirel.demosot.flows.main.fragments.charts.chartFragments.StepsChartFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.flows.main.healthtracker.HeartRatesChartActivity;
import com.dalvirel.demosot.flows.main.healthtracker.StepsChartActivity;
import com.dalvirel.demosot.flows.main.healthtracker.TrackerLoginActivity;
import com.dalvirel.demosot.models.HeartRates;
import com.dalvirel.demosot.models.Steps;
import com.dalvirel.demosot.utility.SystemManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HealthTrackerFragment extends TreatmentBaseFragment {

    /**
     * Set in onCreateView and cleared in onDestroyView, so every method that touches it must run
     * only while the view exists.
     */
    private FragmentHealthTrackerBinding binding;

    // Fitbit login request code
    private final int Fitbit_REQUEST_LOGIN = 209;

    // region ActivityTracker variables
    private int maxHR;
    /**
     * Starts at 10000 so that any real reading is lower; populateActivityData resets both extremes
     * to these starting values before each scan.
     */
    private int minHR = 10000;
    /**
     * Last computed average, kept after populateActivityData returns; it is set to 0 when no
     * summed day remains.
     */
    private int avgSteps;
    private int totalSteps;
    /**
     * Written by initPairTrackerButton from the stored preference; setupActivityTracker reads the
     * preference into its own local of the same name instead.
     */
    private boolean fitbitConnected;
    private TrackerPagerAdapter trackerPagerAdapter; // View adapter
    /**
     * True while tab 0 (steps) is selected, which is also the pager's first page.
     * showChartElements reads it to pick the label, and the details button reads it to pick the
     * chart activity.
     */
    private boolean isSteps = true;
    /**
     * Cached from requireContext at the start of setupActivityTracker on every resume, and used
     * for the "no data" and help alerts.
     */
    private Context context;
    // endregion

    private final SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:SS aa");
    /**
     * Day-only pattern used to turn dates into strings, so two moments compare equal exactly when
     * they fall on the same calendar day.
     */
    private final SimpleDateFormat dateCheckFormat = new SimpleDateFormat("MM/dd/yyyy");

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment returns the root itself and the framework
        // adds it to the container.
        binding = FragmentHealthTrackerBinding.inflate(inflater, container, false);  // Setup ViewBinding
        // currentView is the inherited root reference; populateActivityData later uses its context
        // to get the locale's date format.
        currentView = binding.getRoot();
        // Runs before the view is returned, so listeners and the pager adapter exist by the time
        // the view is first shown.
        initView();
        return currentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * Shows the demo state. initPairTrackerButton may hide the charts when the preference is
     * false, so showChartElements is called after it to force them visible. initCharts builds a
     * fresh adapter, and generateData then replaces the stored records and refreshes the stats.
     */
    public void initDemoView() {
        initPairTrackerButton();
        showChartElements();
        initCharts();
        binding.textTrackerName.setText("Fitbit");
        String dateNow = dateCheckFormat.format(new Date());
        binding.textLastSyncDate.setText(getString(R.string.last_synced_tracker_date) + " " + dateNow);
        generateData();

    }

    /**
     * Wipes both record tables, saves 45 days of random readings dated at local midnight, and
     * finally recomputes the displayed stats.
     */
    private void generateData() {
        ZoneId zoneId = ZoneId.systemDefault();
        Random rand = new Random();
        String pattern = "MM/dd/yyyy HH:mm:ss a";

        List<HeartRates> allHeartRates = HeartRates.listAll(HeartRates.class);
        List<Steps> allSteps = Steps.listAll(Steps.class);

        // deleteAll is called only when listAll returned a list; an empty list still leads to a
        // delete call.
        if (allHeartRates != null) {
            HeartRates.deleteAll(HeartRates.class);
        }
        if (allSteps != null) {
            Steps.deleteAll(Steps.class);
        }

        // i = 0 is 44 days ago and i = 44 is today, so records are saved oldest first. Today's
        // entry is filtered out later by populateActivityData, leaving 44 usable days.
        for (int i = 0; i < 45; i++) {
            LocalDate currentDate = LocalDate.now();
            currentDate = currentDate.minusDays(44 - i);
            ZonedDateTime zonedDateTime = currentDate.atStartOfDay(zoneId);
            // US locale fixes the AM/PM marker text. Only the day part of this string matters
            // downstream, because populateActivityData normalizes each parsed date to midnight.
            String formattedDateTime = zonedDateTime.format(DateTimeFormatter.ofPattern(pattern, Locale.US));

            // nextInt(20) yields 0 to 19, so heart rates fall in 60 to 79. Steps are nextInt(4000)
            // + 2000, which gives 2000 to 5999.
            HeartRates heartRates = new HeartRates(formattedDateTime, rand.nextInt(20) + 60);
            Steps stepsData = new Steps(formattedDateTime, rand.nextInt(4000) + 2000);

            heartRates.save();
            stepsData.save();
        }
        populateActivityData();
    }

    /**
     * Order matters: the server-data check first, then button wiring and visibility, then the
     * chart pager, which the visibility methods toggle.
     */
    private void initView() {
        checkForPreviousActivityTrackerData();
        initPairTrackerButton();
        initCharts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the tracker login activity, so the
        // connection state and stats are re-read each time.
        setupActivityTracker();
    }

    /**
     * Rebuilds the heart-rate range, average steps and last-sync label from every stored record. A
     * record is kept only if its date parses with one of three patterns, its value is non-zero,
     * and its day is not today. The summaries cover the last N kept entries of each list, with N
     * clamped to the list size.
     */
    public void populateActivityData() {

        // Leaves the labels untouched when isSafeForUi reports false, since every later step
        // writes to the binding.
        if(!isSafeForUi()) return;

        // Once-only flags: each "no data" alert is shown only while its flag is false, and the
        // flag is stored as true right after the alert.
        boolean hrNoAlert = SystemManager.getPreferenceBooleanValue(requireContext(), "HR_ALERT_SHOWN");
        boolean stepsNoAlert = SystemManager.getPreferenceBooleanValue(requireContext(), "STEPS_ALERT_SHOWN");

        List<HeartRates> hrData = HeartRates.listAll(HeartRates.class);
        List<Steps> stepsData = Steps.listAll(Steps.class);

        // Create separate lists for non-zero heart rates and steps with valid dates
        List<HeartRates> nonZeroHrData = new ArrayList<>();
        List<Steps> nonZeroStepsData = new ArrayList<>();

        Date dateNow = new Date();
        // Builds today's midnight with the same calendar steps used for each record, so both sides
        // of the "is today" string comparison are made the same way.
        Calendar midnight = Calendar.getInstance();
        midnight.setTime(dateNow);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Date dateToday = midnight.getTime();
        String today = dateCheckFormat.format(dateToday);

        // Today's date in the user's preferred date format
        String dateFormatString = android.text.format.DateFormat.getDateFormat(currentView.getContext()).format(dateToday);
        
        // Create multiple date formatters to handle different possible formats
        SimpleDateFormat[] possibleFormats = {
            new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa"),  // Original format
            new SimpleDateFormat("MM/dd/yyyy"),              // Simple date format
            new SimpleDateFormat("M/d/yy")                   // Common US format
        };

        // Process heart rate data
        if(!hrData.isEmpty()) {
            for (int i = 0; i < hrData.size(); i++) {
                try {
                    // Try each possible date format
                    Date date = null;
                    String dateStr = hrData.get(i).getDate();
                    
                    // parse throws instead of returning null on a mismatch, so date stays null
                    // only when all three patterns fail.
                    for (SimpleDateFormat formatter : possibleFormats) {
                        try {
                            date = formatter.parse(dateStr);
                            if (date != null) {
                                break; // Successfully parsed
                            }
                        } catch (ParseException ignored) {
                            // Try next format
                        }
                    }
                    
                    // A heart-rate record whose date never parsed is dropped without a log line;
                    // the steps loop below logs such entries.
                    if (date != null) {
                        // Normalize time to midnight for date comparison
                        Calendar recordDate = Calendar.getInstance();
                        recordDate.setTime(date);
                        recordDate.set(Calendar.HOUR_OF_DAY, 0);
                        recordDate.set(Calendar.MINUTE, 0);
                        recordDate.set(Calendar.SECOND, 0);
                        recordDate.set(Calendar.MILLISECOND, 0);
                        Date recordDateMidnight = recordDate.getTime();
                        String recordDay = dateCheckFormat.format(recordDateMidnight);
                        
                        // Drops zero readings and anything dated today, so the range reflects
                        // finished days only.
                        if(hrData.get(i).getHeartRate() != 0 && !recordDay.equals(today)) {
                            nonZeroHrData.add(hrData.get(i));
                        }
                    }
                } catch (Exception e) {
                    // Any other failure for this record is logged with its raw date string, and
                    // processing continues with the next record.
                    Log.e("ACTIVITY_DATA_HR", "Error parsing date: " + hrData.get(i).getDate(), e);
                }
            }
        }

        // Process steps data
        if(!stepsData.isEmpty()){
            Log.d("ACTIVITY_DATA", "Steps: ");
            for (int i = 0; i < stepsData.size(); i++){
                try {
                    Log.d("ACTIVITY_DATA", "Steps: " + stepsData.get(i).getDate());
                    
                    // Try each possible date format
                    Date date = null;
                    String dateStr = stepsData.get(i).getDate();
                    
                    for (SimpleDateFormat formatter : possibleFormats) {
                        try {
                            date = formatter.parse(dateStr);
                            if (date != null) {
                                break; // Successfully parsed
                            }
                        } catch (ParseException ignored) {
                            // Try next format
                        }
                    }
                    
                    if (date != null) {
                        // Normalize time to midnight for date comparison
                        Calendar recordDate = Calendar.getInstance();
                        recordDate.setTime(date);
                        recordDate.set(Calendar.HOUR_OF_DAY, 0);
                        recordDate.set(Calendar.MINUTE, 0);
                        recordDate.set(Calendar.SECOND, 0);
                        recordDate.set(Calendar.MILLISECOND, 0);
                        Date recordDateMidnight = recordDate.getTime();
                        String recordDay = dateCheckFormat.format(recordDateMidnight);
                        
                        // Same rule as heart rate: non-zero step counts on days other than today.
                        if(stepsData.get(i).getNumOfSteps() != 0 && !recordDay.equals(today)) {
                            nonZeroStepsData.add(stepsData.get(i));
                        }
                    } else {
                        // If all formats failed, log the error and skip this entry
                        Log.d("ACTIVITY_DATA_STEPS", "Skipping invalid date: " + dateStr);
                    }
                } catch (Exception e){
                    Log.e("ACTIVITY_DATA_STEPS", "Error parsing date: " + stepsData.get(i).getDate(), e);
                }
            }
        }

        // Guard against index out of bounds when fewer records than requested days
        int daysToShowHr = SystemManager.getDaysHRDisplay();
        int daysToShowSteps = SystemManager.getDaysStepsDisplay();

        if (daysToShowHr > nonZeroHrData.size()) {
            daysToShowHr = nonZeroHrData.size();
        }

        if (daysToShowSteps > nonZeroStepsData.size()) {
            daysToShowSteps = nonZeroStepsData.size();
        }

        // With no kept heart-rate records, the alert appears only on the first such call; every
        // call shows "N/A".
        if(nonZeroHrData.size() == 0) {
            Log.d("populate", "hr alert shown: " + hrNoAlert);
            if(!hrNoAlert){
                SystemManager.showAlert(context, getString(R.string.noHRDataTitle), getString(R.string.noHRDataMessage), null, null);
                SystemManager.savePreferenceValue(getContext(), "HR_ALERT_SHOWN", true);
            }
            // The range and average labels keep their previous text unless one of these branches
            // or the summaries below overwrite them.
            binding.textHrRange.setText("N/A");
        }

        if(nonZeroStepsData.size() == 0){
            Log.d("populate", "steps alert shown: " + stepsNoAlert);
            if(!stepsNoAlert){
                SystemManager.showAlert(context, getString(R.string.noStepsDataTitle), getString(R.string.noStepsDataMessage), null, null);
                SystemManager.savePreferenceValue(getContext(), "STEPS_ALERT_SHOWN", true);
            }
            binding.textAvgSteps.setText("N/A");
        }

        // Heart rate range over the most recent days
        if (nonZeroHrData.size() != 0) {
            // Reset before each scan so values from an earlier call cannot leak into this one.
            maxHR = 0;
            minHR = 10000;
            // i = 1 reads the last element, so the window is the newest entries only if the stored
            // list is ordered oldest first, as generateData saves it. Readings 62, 75 and 70 would
            // show "62 - 75".
            for (int i = 1; i <= daysToShowHr; i++) {
                HeartRates heartRates = nonZeroHrData.get(nonZeroHrData.size() - i);
                if (heartRates.getHeartRate() > maxHR) {
                    maxHR = heartRates.getHeartRate();
                }
                if (heartRates.getHeartRate() < minHR && heartRates.getHeartRate() != 0) {
                    minHR = heartRates.getHeartRate();
                }
            }
            binding.textHrRange.setText(minHR + " - " + maxHR);
        }

        // Average steps over the most recent days
        int daysWithData = 0;
        if (nonZeroStepsData.size() != 0) {
            totalSteps = 0;
            for (int i = 1; i <= daysToShowSteps; i++) {
                if (nonZeroStepsData.get(nonZeroStepsData.size() - i).getNumOfSteps() != 0) {
                    Steps steps = nonZeroStepsData.get(nonZeroStepsData.size() - i);
                    totalSteps += steps.getNumOfSteps();
                    daysWithData++;
                    Log.d("populate", "steps num" + steps.getNumOfSteps());
                    Log.d("populate", "count " + daysWithData);
                }
            }

            // Reached with 0 only when the configured day count is zero or less, since the list is
            // non-empty here.
            if(daysWithData != 0) {
                // Integer division truncates: 10000 steps over 3 days shows 3333.
                avgSteps = totalSteps / daysWithData;
                binding.textAvgSteps.setText(avgSteps + "");
            } else {
                avgSteps = 0;
                binding.textAvgSteps.setText("N/A");
            }
        }

        // Use the most recent non-zero dataset to display the last sync date
        Date mostRecentDate = null;
        
        // Check heart rate dates
        for (HeartRates heartRate : nonZeroHrData) {
            Date date = null;
            for (SimpleDateFormat formatter : possibleFormats) {
                try {
                    date = formatter.parse(heartRate.getDate());
                    if (date != null) {
                        break; // Successfully parsed
                    }
                } catch (ParseException ignored) {
                    // Try next format
                }
            }
            
            // Strict after, so on equal dates the first one met stays.
            if (date != null && (mostRecentDate == null || date.after(mostRecentDate))) {
                mostRecentDate = date;
            }
        }
        
        // Check steps dates
        for (Steps step : nonZeroStepsData) {
            Date date = null;
            for (SimpleDateFormat formatter : possibleFormats) {
                try {
                    date = formatter.parse(step.getDate());
                    if (date != null) {
                        break; // Successfully parsed
                    }
                } catch (ParseException ignored) {
                    // Try next format
                }
            }
            
            if (date != null && (mostRecentDate == null || date.after(mostRecentDate))) {
                mostRecentDate = date;
            }
        }
        
        // If we have a valid date, format it according to user's preferences
        if (mostRecentDate != null) {
            String formattedDate = android.text.format.DateFormat.getDateFormat(currentView.getContext()).format(mostRecentDate);
            binding.textLastSyncDate.setText(getString(R.string.last_synced_tracker_date) + " " + formattedDate);
        } else {
            // With no kept records, the label falls back to today's date rather than a blank.
            binding.textLastSyncDate.setText(getString(R.string.last_synced_tracker_date) + " " + dateFormatString);
        }
    }

    // Checks whether Fitbit is connected, fetches its data and populates UI elements
    public void setupActivityTracker() {
        // Refreshed on every resume; the alerts in populateActivityData use this cached value.
        context = requireContext();
        boolean fitbitConnected = SystemManager.getPreferenceBooleanValue(context, "FITBIT_CONNECTED");
        boolean firstActivityConnect = SystemManager.getPreferenceBooleanValue(context, "FIRST_ACTIVITY_CONNECT");

        if (fitbitConnected) {
            showChartElements();

            // First resume after the connect button set FIRST_ACTIVITY_CONNECT. It shows a
            // progress dialog and placeholder text, requests the data after 10 seconds, and
            // recomputes the stats after 15 seconds. It then clears the flag, so later resumes
            // take the else branch.
            if(firstActivityConnect && fitbitConnected){
                SystemManager.showProgressDialogWithCancelOnBack(getString(R.string.msg_wait), SystemManager.onProgressDialogCancel(), true);
                binding.textTrackerName.setText(R.string.fitbit);
                binding.trackerLogo.setImageResource(R.drawable.fitbit);
                binding.textLastSyncDate.setText(R.string.fetching_tracker_data);
                binding.textHrRange.setText("- -");
                binding.textAvgSteps.setText("- - - -");

                // Each delayed task takes a fresh application context and skips its work when none
                // is available.
                postDelayedIfAdded(() -> {
                    Context safeContext = getAppContext();
                    if(safeContext != null){
                        SystemManager.getFitbitData(safeContext);
                    }
                }, 10000);

                // Scheduled 5 seconds after the fetch request; populateActivityData still guards
                // itself with isSafeForUi.
                postDelayedIfAdded(() -> {
                    populateActivityData();

                    Context safeContext = getAppContext();
                    if(safeContext != null){
                        SystemManager.savePreferenceValue(safeContext, "FIRST_ACTIVITY_CONNECT", false);
                    }
                }, 15000);
            } else {
                // Refreshes the token and requests new data only when the network is reachable.
                // populateActivityData runs right away with whatever records are already stored.
                if(fitbitConnected && SystemManager.isConnectedToNetwork(context)) {
                    SystemManager.refreshTokenCheck(context);
                    SystemManager.getFitbitData(context);
                }
                populateActivityData();
            }
        } else {
            // Not connected, so the connect prompt, disclaimer and help button are shown instead
            // of the charts.
            hideChartElements();
        }
    }

    // region Button listeners
    // Initializes button listeners and sets/resets UI elements
    private void initPairTrackerButton() {

        // Sets the field and the initial visibility before any listener is attached.
        fitbitConnected = SystemManager.getPreferenceBooleanValue(requireContext(), "FITBIT_CONNECTED");

        if (fitbitConnected) {
            showChartElements();
            binding.trackerLogo.setImageResource(R.drawable.fitbit);
            binding.textTrackerName.setText(getString(R.string.fitbit));
        } else {
            hideChartElements();
        }

        binding.layoutConnectTracker.setOnClickListener(new View.OnClickListener() {    // Click to connect a tracker
            @Override
            public void onClick(View view) {
                // Saved before the login activity starts, so the next onResume takes the
                // first-connect branch in setupActivityTracker.
                SystemManager.savePreferenceValue(requireContext(), "FIRST_ACTIVITY_CONNECT", true);
                Intent intent = new Intent(requireActivity(), TrackerLoginActivity.class);
                intent.putExtra("navigate_back", true);
                requireActivity().startActivity(intent);
            }
        });

        binding.buttonUnpairTracker.setOnClickListener(new View.OnClickListener() { // Click to disconnect a tracker
            @Override
            public void onClick(View view) {
                // On confirmation it hides the charts, deregisters only if the preference still
                // says connected, and then stores false. Stored records are not deleted here.
                SystemManager.showAlert(getContext(), getString(R.string.tracker_disconnect_title), getString(R.string.tracker_disconnect_message),
                        getString(R.string.continue_txt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideChartElements();

                                if (SystemManager.getPreferenceBooleanValue(requireContext(), "FITBIT_CONNECTED")) {
                                    SystemManager.deregisterFitbit(getContext());
                                }

                                SystemManager.savePreferenceValue(requireContext(), "FITBIT_CONNECTED", false);
                            }
                        }, getString(R.string.cancel), null);
            }
        });

        // Click to open privacy information
        binding.textTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the network before opening the privacy page in the app; otherwise it
                // shows a no-connection alert.
                if (SystemManager.isConnectedToNetwork(getContext())) {
                    SystemManager.openLinkInApp(SystemManager.getPrivacyUrl(), getActivity(), CalendarFragment.RESOURCES_WEB_ACTIVITY_RESULT);
                } else {
                    SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet), null, null);
                }
            }
        });

        // Opens the detailed chart for the selected tab
        binding.buttonDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isSteps picks the chart activity. Each branch launches only if its table has at
                // least one record, and shows a warning alert otherwise.
                if (isSteps) { // Steps chart

                    List<Steps> allSteps = Steps.listAll(Steps.class);
                    if (allSteps != null && !allSteps.isEmpty()) {
                        Intent intent = new Intent(requireActivity(), StepsChartActivity.class);
                        requireActivity().startActivity(intent);
                    } else {
                        SystemManager.showAlert(getContext(), getString(R.string.warning), getString(R.string.no_data_available), null, null);
                    }

                } else { // Heart rates chart

                    List<HeartRates> allHeartRates = HeartRates.listAll(HeartRates.class);
                    if (allHeartRates != null && !allHeartRates.isEmpty()) {
                        Intent intent = new Intent(requireActivity(), HeartRatesChartActivity.class);
                        requireActivity().startActivity(intent);
                    } else {
                        SystemManager.showAlert(getContext(), getString(R.string.warning), getString(R.string.no_data_available), null, null);
                    }
                }
            }
        });

        binding.buttonHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The "more help" button leads to openTrackerHelpLink; the "done" button only
                // closes the alert.
                SystemManager.showAlert(context, getString(R.string.tracker_help_title),
                        getString(R.string.tracker_help_message), getString(R.string.more_help), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openTrackerHelpLink();
                            }
                        }, getString(R.string.done), null);
            }
        });

        binding.helpConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTrackerHelpLink();
            }
        });
    }

    // Opens tracker help information in the app
    public void openTrackerHelpLink() {
        // Same network check as the privacy link: open the tracker help page in the app, or alert
        // when offline.
        if (SystemManager.isConnectedToNetwork(requireContext())) {
            SystemManager.openLinkInApp(SystemManager.getTrackerHelpUrl(), getActivity(), CalendarFragment.RESOURCES_WEB_ACTIVITY_RESULT);
        } else {
            SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet), null, null);
        }
    }

    /**
     * Also sets the chart label to the selected chart, steps or heart rate.
     */
    private void showChartElements() {
        // The connect-side views become GONE here, while hideChartElements makes the chart views
        // INVISIBLE, so the hidden charts still keep their layout space.
        binding.layoutDisconnectTracker.setVisibility(View.VISIBLE);
        binding.layoutConnectTracker.setVisibility(View.GONE);
        binding.disclaimerScroll.setVisibility(View.GONE);
        binding.textTerms.setVisibility(View.GONE);
        binding.helpConnectButton.setVisibility(View.GONE);
        binding.layoutTrackerStats.setVisibility(View.VISIBLE);
        binding.layoutTrackerData.setVisibility(View.VISIBLE);
        binding.pagerTrackerCharts.setVisibility(View.VISIBLE);
        // Set from isSteps so the label matches the current tab even when this runs after a tab
        // change.
        binding.textChartLabel.setText(isSteps ? R.string.steps : R.string.heart_rate);
        binding.textChartLabel.setVisibility(View.VISIBLE);
        binding.buttonDetails.setVisibility(View.VISIBLE);
        binding.tabsHealthTracker.setVisibility(View.VISIBLE);
        binding.buttonNext.setVisibility(View.VISIBLE);
        binding.buttonBack.setVisibility(View.VISIBLE);
    }

    private void hideChartElements() {
        binding.layoutDisconnectTracker.setVisibility(View.GONE);
        binding.layoutConnectTracker.setVisibility(View.VISIBLE);
        binding.disclaimerScroll.setVisibility(View.VISIBLE);
        binding.textTerms.setVisibility(View.VISIBLE);
        binding.helpConnectButton.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the stats area's space, so the layout does not shift
        // when the charts come back.
        binding.layoutTrackerStats.setVisibility(View.INVISIBLE);
        binding.layoutTrackerData.setVisibility(View.INVISIBLE);
        binding.pagerTrackerCharts.setVisibility(View.INVISIBLE);
        binding.textChartLabel.setVisibility(View.INVISIBLE);
        binding.buttonDetails.setVisibility(View.INVISIBLE);
        binding.tabsHealthTracker.setVisibility(View.INVISIBLE);
        binding.buttonNext.setVisibility(View.INVISIBLE);
        binding.buttonBack.setVisibility(View.INVISIBLE);
    }
    // endregion


    // region Graphs and data related code
    // Initializes graphs, their values and necessary listeners
    private void initCharts() {
        // Built on the child fragment manager and the view's lifecycle, so the chart pages belong
        // to the current view. A new adapter is attached on every call.
        trackerPagerAdapter = new TrackerPagerAdapter(getChildFragmentManager(), getViewLifecycleOwner().getLifecycle());
        binding.pagerTrackerCharts.setAdapter(trackerPagerAdapter);

        // Tabs are labelled by position plus one, giving "1" and "2".
        new TabLayoutMediator(binding.tabsHealthTracker, binding.pagerTrackerCharts, (tab, position) -> {
            tab.setText(Integer.toString(position + 1));
        }).attach();

        binding.tabsHealthTracker.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is steps and 1 is heart rate, matching createFragment; other
                // positions change nothing.
                if (tab.getPosition() == 0) { // Steps tab
                    isSteps = true;
                    binding.textChartLabel.setText(R.string.steps);
                } else if (tab.getPosition() == 1) { // Heart Rates tab
                    isSteps = false;
                    binding.textChartLabel.setText(R.string.heart_rate);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        binding.buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamps to the last tab: with 2 tabs, Next on tab 1 stays on 1. With no tab
                // selected the position is -1, so Next selects tab 0.
                binding.tabsHealthTracker.selectTab(binding.tabsHealthTracker.getTabAt(Math.min(binding.tabsHealthTracker.getSelectedTabPosition() + 1, binding.tabsHealthTracker.getTabCount() - 1)));
            }
        });

        binding.buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamps at 0: Back on tab 0, or with no tab selected (position -1), selects tab
                // 0.
                binding.tabsHealthTracker.selectTab(binding.tabsHealthTracker.getTabAt(Math.max(binding.tabsHealthTracker.getSelectedTabPosition() - 1, 0)));
            }
        });
    }


    /**
     * Runs only while no tracker is connected. It asks SystemManager to check for server data, and
     * after 5 seconds reads ACTIVITY_DATA_ON_SERVER. If that is true and TRACKER_ALERT_SHOWN was
     * false, it shows one alert and stores the flag, so the alert is not repeated.
     */
    public void checkForPreviousActivityTrackerData() {
        Context safeContext = getAppContext();
        if(safeContext != null) {
            boolean fitbitConnected = SystemManager.getPreferenceBooleanValue(safeContext, "FITBIT_CONNECTED");
            boolean alertShown = SystemManager.getPreferenceBooleanValue(safeContext, "TRACKER_ALERT_SHOWN");

            Log.d("activityCheck", "Alert shown: " + alertShown);

            if (!fitbitConnected) {
                SystemManager.checkTrackerData(safeContext);

                if (!alertShown) {
                    postDelayedIfAdded(() -> {
                        Context trackerContext = getAppContext();
                        if(trackerContext != null) {
                            boolean dataOnServer = SystemManager.getPreferenceBooleanValue(trackerContext, "ACTIVITY_DATA_ON_SERVER");

                            Log.d("activityCheck", "Data on server: " + dataOnServer);

                            if (dataOnServer) {
                                SystemManager.showAlert(requireContext(), getString(R.string.activity_data_detected_title),
                                        getString(R.string.activity_data_detected_message), null, null);
                                SystemManager.savePreferenceValue(trackerContext, "TRACKER_ALERT_SHOWN", true);

                                // Reads the flag back right after saving it, to log the stored
                                // value.
                                Log.d("activityCheck", "Alert set: " + SystemManager.getPreferenceBooleanValue(trackerContext, "TRACKER_ALERT_SHOWN"));
                            }
                        }
                    }, 5000L);
                }
            }
        }
    }

    // Class that displays graphs on the UI
    private class TrackerPagerAdapter extends FragmentStateAdapter {
        /**
         * Position 0 creates the steps chart and every other position creates the heart-rate
         * chart, with exactly two pages.
         */
        public TrackerPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment  = null;

            if (position == 0) {
                fragment = new StepsChartFragment();
            } else {
                fragment = new HeartRatesChartFragment();
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, which matches the default containsItem check that accepts ids
            // from 0 to getItemCount minus one.
            return position;
        }
    }
    // endregion
}
