/*
 * Runs the main screen's bottom-tab navigation and passes device data to the tab that is showing.
 * setView reads the tracker-tab flag and builds the fragment list. onContentViewReady then
 * attaches the first fragment hidden and shows it. The other tabs are attached only when the user
 * first moves to one of them. Each menu selection is turned into a list index, and
 * setCurrentFragment hides the old fragment and shows the new one, retrying once on the main
 * looper if the transaction throws. Remaining-session-time readings update progress values and a
 * ComplianceDetail kept through SystemManager, which also holds static flags read and written
 * here.
 */
package com.dalvirel.demosot.flows.main;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.BaseMainFragment;
import com.dalvirel.demosot.flows.main.fragments.CalendarFragment;
import com.dalvirel.demosot.flows.main.fragments.ChartsContainerFragment;
import com.dalvirel.demosot.flows.main.fragments.HealthTrackerFragment;
import com.dalvirel.demosot.flows.main.fragments.HelpFragment;
import com.dalvirel.demosot.flows.main.fragments.TreatmentContainerFragment;
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.models.STIMTime;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Presenter for MainActivity. tabFragments holds one fragment per bottom tab, indexed by tab, and
 * position is the index of the tab currently shown.
 */
public class MainPresenter extends BasePresenter {

    private static final String TAG = "MainPresenter";

    private List<BaseMainFragment> tabFragments;

    private int position = 0;
    /**
     * Set true by setView and cleared by the first tab switch that gets through. While it is true,
     * the newly shown fragment does not get onResume called on it.
     */
    private boolean isFirstTime;
    /**
     * Read once in setView. When true, HealthTrackerFragment sits at index 3 and help moves to
     * index 4; when false, help is at 3. Every index-based branch below depends on this layout.
     */
    private boolean showTrackerTab;

    @Override
    public void onConnectionStateChange(int deviceStatus) {
        // Only the visible tab receives the state. When the list is missing or the position is out
        // of range, the super call and the tab-visibility check are skipped too.
        if (tabFragments != null && position >= 0 && position < tabFragments.size()) {
            tabFragments.get(position).onConnectionStateChange(deviceStatus);
            super.onConnectionStateChange(deviceStatus);
            if (view != null) {
                getView().checkIfPromTabShouldBeVisible();
            }
        }
    }

    @Override
    public void onError() {
        super.onError();
    }

    @Override
    public MainActivity getView() {
        return (MainActivity) super.getView();
    }

    @Override
    public void setView(BaseActivity view) {
        // The tracker flag must be read before prepareFragmentList, because it decides how many
        // tabs are built and where help lands.
        super.setView(view);
        isFirstTime = true;
        SystemManager.initFirebaseConfig();
        showTrackerTab = SystemManager.getShowTrackerTab();
        prepareFragmentList();
    }

    /**
     * Needs the content container to exist, because the first fragment is added into R.id.content.
     * It is added hidden, and updateUI then shows the tab at position, which prepareFragmentList
     * reset to 0.
     */
    public void onContentViewReady() {
        attachInitialFragment();
        updateUI();
    }

    public void updateUI() {
        if (tabFragments != null && (!tabFragments.isEmpty())) {
            setCurrentFragment(tabFragments.get(this.position));
        }
    }

    @Override
    public void populateDataInTheUI(STIMCharacteristic stimCharacteristic) {
        // processData runs before the visible tab renders, so the tab sees the progress values
        // just stored.
        super.populateDataInTheUI(stimCharacteristic);
        processData(stimCharacteristic);
        if (tabFragments != null && position >= 0 && position < tabFragments.size()) {
            tabFragments.get(this.position).populateDataInTheUI(stimCharacteristic);
        }
    }

    /**
     * Only REMAINING_TREATMENT_SESSION_TIME is acted on, and its value is treated as seconds left.
     * Example: with 30 prescribed minutes (1800 s) and 600 s remaining, progress_time becomes 30 -
     * 600/60 = 20 minutes used. Integer division means 659 s also gives 10 minutes.
     */
    public void processData(STIMCharacteristic characteristic) {
        MainActivity activity = getView();
        if (activity == null || characteristic == null || characteristic.getTypeCharacteristic() == null) return;
        switch (characteristic.getTypeCharacteristic()) {
            case REMAINING_TREATMENT_SESSION_TIME:
                StimDevice deviceStim = SystemManager.getStimDevice(activity);
                // Nothing is recorded when no device is stored or the prescribed time is 0 or
                // less.
                if (deviceStim != null && deviceStim.getPrescribedTime() > 0) {
                    int prescribedTimeInSeconds = deviceStim.getPrescribedTime() * 60;
                    int progressPercent = SystemManager.getProgressTreatmentSessionPercent((Integer) characteristic.getValue(), prescribedTimeInSeconds);
                    String lastTreatmentDateFormattedActual = "";
                    int previous_progress_time;
                    boolean isSameDate;
                    previous_progress_time = SystemManager.getInstance().getProgress_time(activity);
                    // isSameDate compares the formatted last-treatment date from the device with
                    // the one stored on the previous reading. It is false when the device has no
                    // date.
                    if (deviceStim.getLastTreatmentDate() != null) {
                        lastTreatmentDateFormattedActual = SystemManager.getFormatedDate(deviceStim.getLastTreatmentDate());
                        String lastTreatmentDateFormattedPrev = SystemManager.getFormatedDate(SystemManager.getProgressLastTreatmentDate(getView()));
                        isSameDate = lastTreatmentDateFormattedActual.equals(lastTreatmentDateFormattedPrev);
                    } else
                        isSameDate = false;

                    SystemManager.getInstance().setDate_progress_info_was_recorded(activity);
                    SystemManager.getInstance().setProgress_percent(activity,  progressPercent);
                    SystemManager.getInstance().setPrescribed_time(activity, deviceStim.getPrescribedTime() );
                    SystemManager.getInstance().setProgress_time(activity,  SystemManager.getInstance().getPrescribed_time(activity) - ((int) characteristic.getValue() / 60));
                    // Must come after setProgress_time, because updateComplianceDetail reads the
                    // stored progress time.
                    if (SystemManager.isCanReadInstantGratification()) updateComplianceDetail();

                    // The stored date is replaced only after the comparison above, so the next
                    // reading compares against this one.
                    if (deviceStim.getLastTreatmentDate() != null)
                        SystemManager.setProgressLastTreatmentDate(getView(), deviceStim.getLastTreatmentDate());


                    // With the force flag set, an unchanged progress time or a new date uses up
                    // the flag without setting instant gratification. In every other case,
                    // including when the flag is false, instant gratification is set to true.
                    if (SystemManager.force_to_update_calendar && (SystemManager.getInstance().getProgress_time(activity) == previous_progress_time || !isSameDate)) {
                        SystemManager.force_to_update_calendar = false;
                    } else
                        SystemManager.getInstance().setInstant_gratification(activity, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Index layout: 0 treatment, 1 calendar, 2 charts, then tracker (if shown) and help. Each
     * fragment is given its own index because setCurrentFragment reads position from the fragment.
     */
    public void prepareFragmentList() {
        this.position = 0;
        tabFragments = new ArrayList<>();
        tabFragments.add(new TreatmentContainerFragment());
        tabFragments.add(new CalendarFragment());
        tabFragments.add(new ChartsContainerFragment());
        if (showTrackerTab)
            tabFragments.add(new HealthTrackerFragment());
        tabFragments.add(new HelpFragment());

        for (int i = 0; i < tabFragments.size(); i++) {
            tabFragments.get(i).setPosition(i);
        }
    }

    /**
     * Only index 0 is attached here, and it is hidden so that setCurrentFragment's show reveals
     * it. The isAdded check stops a second add when this is called again. Allowing state loss
     * keeps the commit from throwing after state is saved.
     */
    private void attachInitialFragment() {
        if (tabFragments != null && !tabFragments.isEmpty() && getView() != null) {
            if (!tabFragments.get(0).isAdded())
                getView().getSupportFragmentManager().beginTransaction().add(R.id.content, tabFragments.get(0)).hide(tabFragments.get(0)).commitAllowingStateLoss();
        }
    }

    /**
     * Rebuilds every tab and reattaches the first one. getMainFragment uses this when the list or
     * a slot is missing.
     */
    public void initFragmentList() {
        prepareFragmentList();
        attachInitialFragment();
    }

    /**
     * Pushes data to the calendar slot (index 1) whichever tab is visible.
     */
    public void forceToUpdateCalendarUI(STIMCharacteristic stimCharacteristic) {
        if (tabFragments != null && tabFragments.size() > 1) {
            if (tabFragments.get(1) != null) {
                tabFragments.get(1).populateDataInTheUI(stimCharacteristic);
            }
        }
    }

    /**
     * Debounce flag: set after tabs are attached and cleared 1000 ms later, so repeat calls within
     * that second return at once.
     */
    private boolean quickAccess = false;

    public void addCalendarToTheUI() {
        if (quickAccess || getView().isPause()) return;

        // After a reconnect, tabs 1 and up are detached and replaced with new instances before
        // being attached again.
        if (SystemManager.isReconnecting) {
            removeOnReconnect(null);
            SystemManager.isReconnecting = false;
        }
        // Starts at 1 because index 0 is attached by attachInitialFragment. Each unattached tab is
        // added in one transaction and hidden in a second one. The second transaction is committed
        // only when the tab is not the current position.
        for (int i = 1; i < tabFragments.size(); i++) {
            if (!tabFragments.get(i).isAdded()) {
                getView().getSupportFragmentManager().beginTransaction().add(R.id.content, tabFragments.get(i)).commit();
                FragmentTransaction transaction = getView().getSupportFragmentManager().beginTransaction();
                if (this.position != i) transaction.hide(tabFragments.get(i)).commit();
            }
        }

        quickAccess = true;
        // A Handler made with no looper posts to the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                quickAccess = false;
            }
        }, 1000);


    }

    /**
     * Keeps the existing treatment instance at index 0 and rebuilds the rest with the same layout
     * as prepareFragmentList. The position field is left as it is.
     */
    public void removeOnReconnect(FragmentTransaction transaction) {
        for (int i = 1; i < tabFragments.size(); i++) {
            if (tabFragments.get(i).isAdded()) {
                getView().getSupportFragmentManager().beginTransaction().remove(tabFragments.get(i)).commit();
            }
        }
        TreatmentContainerFragment fragment = (TreatmentContainerFragment) tabFragments.get(0);
        tabFragments = new ArrayList<>();
        tabFragments.add(fragment);

        tabFragments.add(new CalendarFragment());
        tabFragments.add(new ChartsContainerFragment());

        if (showTrackerTab)
            tabFragments.add(new HealthTrackerFragment());

        tabFragments.add(new HelpFragment());

        // Index 0 keeps the position it already has, so only the new fragments are numbered.
        for (int i = 1; i < tabFragments.size(); i++) {
            tabFragments.get(i).setPosition(i);
        }
    }

    /**
     * Example: with the tracker hidden, tapping help gives index 3 and takes the else branch of
     * case 3. An unknown id stays -1, and the method returns false after updateLogo has still been
     * called with -1.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemMenuNavigation = -1;
        int id = item.getItemId();
        if (id == R.id.navigation_treatment) {
            itemMenuNavigation = 0;
        } else if (id == R.id.navigation_calendar) {
            itemMenuNavigation = 1;
        } else if (id == R.id.navigation_charts) {
            itemMenuNavigation = 2;
        } else if (id == R.id.navigation_health_tracker) {
            itemMenuNavigation = 3;
        } else if (id == R.id.navigation_help) {
            itemMenuNavigation = (showTrackerTab) ? 4 : 3;
        }
        // pauseHelp is cleared on every selection and set again only by the help branches.
        SystemManager.pauseHelp = false;
        SystemManager.updateLogo(itemMenuNavigation);
        switch (itemMenuNavigation) {
            case 0:
                setCurrentFragment(getMainFragment(0));
                return true;
            case 1:
                // Tabs 1 and up are attached before the switch, because setCurrentFragment only
                // hides and shows.
                addCalendarToTheUI();
                setCurrentFragment(getMainFragment(1));
                return true;
            case 2:
                addCalendarToTheUI();
                setCurrentFragment(getMainFragment(2));
                // Choosing charts also sends compliance data to the server.
                SystemManager.sendComplianceDataToTheServer(getView());
                return true;
            case 3:
                if (showTrackerTab) {
                    addCalendarToTheUI();
                    setCurrentFragment(getMainFragment(3));
                } else {
                    SystemManager.pauseHelp = true;
                    addCalendarToTheUI();
                    // The help tab sets the action bar logo directly after updateLogo.
                    SystemManager.getCurrentActivity().getSupportActionBar().setLogo(R.drawable.ic_dalvirel_logo);
                    setCurrentFragment(getMainFragment(3));
                }
                return true;
            case 4:
                SystemManager.pauseHelp = true;
                addCalendarToTheUI();
                SystemManager.getCurrentActivity().getSupportActionBar().setLogo(R.drawable.ic_dalvirel_logo);
                setCurrentFragment(getMainFragment(4));
                return true;
        }
        return false;
    }

    /**
     * Reshows help at its index. If help is already current, the position does not change, so
     * onResume is not called again.
     */
    public void refreshResourceFragment() {
        if (showTrackerTab)
            setCurrentFragment(getMainFragment(4));
        else
            setCurrentFragment(getMainFragment(3));
    }

    /**
     * Does nothing when there is no view, the activity is paused or the list is missing. The
     * previous fragment is hidden only when the position changes and lies within the list. Showing
     * a hidden fragment does not resume it, so onResume is called by hand, but only after the
     * first switch and only on a real tab change.
     */
    public void setCurrentFragment(BaseMainFragment newFragment) {
        MainActivity view = getView();
        if (view == null || view.isPause() || tabFragments == null) return;
        boolean hasPositionChanged = this.position != newFragment.getPosition();
        BaseMainFragment previous_fragment =
                hasPositionChanged && position >= 0 && position < tabFragments.size() ? tabFragments.get(this.position) : null;
        try {
            FragmentTransaction transaction = view.getSupportFragmentManager().beginTransaction();
            if (previous_fragment != null) transaction.hide(previous_fragment);
            transaction.show(newFragment).commitAllowingStateLoss();

            this.position = newFragment.getPosition();
            if (!isFirstTime && hasPositionChanged) newFragment.onResume();
            getView().setButtonDoneVisible(false);
            this.isFirstTime = false;
        } catch (IllegalStateException e) {
            Log.w(TAG, "setCurrentFragment deferred after state loss", e);
            new Handler(Looper.getMainLooper()).post(() -> {
                MainActivity retryView = getView();
                if (retryView == null || retryView.isFinishing() || tabFragments == null) return;
                try {
                    FragmentTransaction retryTransaction = retryView.getSupportFragmentManager().beginTransaction();
                    for (BaseMainFragment fragment : tabFragments) {
                        if (fragment != null && fragment != newFragment && fragment.isAdded()) {
                            retryTransaction.hide(fragment);
                        }
                    }
                    retryTransaction.show(newFragment).commitAllowingStateLoss();
                    this.position = newFragment.getPosition();
                    // hasPositionChanged keeps the value worked out on the first attempt.
                    if (!isFirstTime && hasPositionChanged) newFragment.onResume();
                    getView().setButtonDoneVisible(false);
                    isFirstTime = false;
                } catch (IllegalStateException retryException) {
                    Log.e(TAG, "setCurrentFragment retry failed", retryException);
                }
            });
        }

    }

    /**
     * Rebuilds the list when it or the requested slot is null. An index greater than the list size
     * falls back to 0; for example, 6 on a five-tab list returns treatment.
     */
    private BaseMainFragment getMainFragment(int position) {
        if (tabFragments == null || null == tabFragments.get(position)) {
            initFragmentList();
        }

        int pos = position > tabFragments.size() ? 0 : position;
        return tabFragments.get(pos);

    }


    public void onOptionsItemsSelected(MenuItem item) {
        if (null == getView()) return;

        int id = item.getItemId();

        if (id == R.id.action_settings) {

        }
    }

    /**
     * The go-to-treatment flag is cleared on every resume, so only one resume acts on it.
     */
    public void onActivityResume() {
        if (SystemManager.isGoToTreatment()) {
            setCurrentFragment(getMainFragment(0));
        }
        SystemManager.setGoToTreatment(false);
    }

    /**
     * Runs once per install: it marks the app as launched, stores a default STIMTime as the
     * reminder, and on API 33 or higher asks for notification permission.
     */
    public void checkFirstTimeAppHasBeenLaunched() {
        MainActivity activity = getView();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (!SystemManager.appHasBeenLaunched(activity)) {
            SystemManager.setAppHasBeenLaunched(activity.getApplicationContext());
            SystemManager.setReminderTimeSelected(activity.getApplicationContext(), new STIMTime());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                checkNotificationPermissions(REQUEST_NOTIFICATION_PERMISSION);
            }
        }
    }


    public Date getLastRecordDate(StimDevice stimDevice) {
        return SystemManager.getRealLastTreatmentDate(getView());
    }

    /**
     * Finds the device's record for the last treatment date, or creates one with day index one
     * past the last record and a session count of 1. Used minutes are raised to the current
     * progress time only while below prescribed. Nothing is saved when used minutes are 0 or less.
     * Example: 20 used of 30 gives round(66.67) = 67; 35 of 30 gives 117, which is capped at 100.
     */
    public void updateComplianceDetail() {
        StimDevice stimDevice = SystemManager.getStimDevice(getView());
        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        ComplianceDetail complianceDetail = deviceInfo.getComplianceDetailsForGivenDate(stimDevice.getSerialNumber(), getLastRecordDate(stimDevice));
        if (complianceDetail == null) {
            complianceDetail = new ComplianceDetail();
            complianceDetail.setCommandIssued("8");
            complianceDetail.setDayIndex(deviceInfo.getLastRecord(stimDevice.getSerialNumber()) + 1);
            complianceDetail.setUsageDate(getLastRecordDate(stimDevice));
            complianceDetail.setSessionCount(1);
            complianceDetail.setDeviceInfo(deviceInfo);
            complianceDetail.setPrescribedMinutes(stimDevice.getPrescribedTime());
        }
        if (complianceDetail.getUsedMinutes() < complianceDetail.getPrescribedMinutes()) {
            int progressTime = SystemManager.getInstance().getProgress_time(getView());
            complianceDetail.setUsedMinutes(progressTime);
        }
        if (complianceDetail.getUsedMinutes() <= 0) return;
        complianceDetail.setPrescribedMinutes(stimDevice.getPrescribedTime());
        int compliancePercentage = Math.round(complianceDetail.getUsedMinutes() * 100f / complianceDetail.getPrescribedMinutes());
        complianceDetail.setCompliancePercentage(compliancePercentage > 100 ? 100 : compliancePercentage);
        complianceDetail.setCreationDate(SystemManager.getTodayDate());
        complianceDetail.save();
    }



}
