/*
 * Hosts the main screen with a bottom navigation bar and Settings/Done action buttons, forwarding
 * navigation, menu and permission events to a MainPresenter kept in a static field across
 * instances. onCreate sets the layout and derives SystemManager.isoCode from the device locale and
 * the saved country. It then fetches encryption keys or warns when offline, configures the tabs,
 * and shows a wait dialog until Bluetooth is connected. Finally it starts the rating, survey,
 * popup and terms checks. Other components switch the calendar tab through methods that hop to the
 * UI thread.
 */
package com.dalvirel.demosot.flows.main;

import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.pairdevice.PairDevicePresenter;
import com.dalvirel.demosot.flows.privacypolicy.PrivacyPolicyActivity;
import com.dalvirel.demosot.flows.settings.SettingsActivity;
import com.dalvirel.demosot.models.Notification;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.utility.BleService;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TermsManager;
import com.dalvirel.demosot.utility.UploadDataToServer;

import java.util.Locale;

public class MainActivity extends BaseActivity {
    protected BleService bleService;
    public static View action_settings;
    private View actionButtonDone;
    private BottomNavigationView navigation;
    /**
     * Survives activity recreation and can be swapped with setMainPresenter; the Done button reads
     * this field directly.
     */
    private static MainPresenter mainPresenter = null;
    private boolean isPause;
    /**
     * Set only inside the delayed rating runnable, so in onCreate of a new instance it is still
     * false.
     */
    private Boolean rateAlertShown = false;
    /**
     * Each selection goes to the presenter; following BottomNavigationView's contract, returning
     * true shows the item as selected.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            return getPresenter().onNavigationItemSelected(item);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If the activity is already finishing, no layout, presenter or network setup runs.
        if (isFinishing()){
            return;
        }
        setContentView(R.layout.activity_main);
        // Called after setContentView, so the layout exists when the presenter is told the content
        // is ready.
        getPresenter().onContentViewReady();

        final Locale locale = Locale.getDefault();
        // For example, a device set to French in France yields "fr-FR".
        SystemManager.isoCode = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toUpperCase();
        String prefCountry = SystemManager.getPreferenceValue(MainActivity.this, "countryCode");
        // Only four codes are accepted. Any other code falls back to the saved country: "fr-FR"
        // with countryCode "CA" becomes "en-CA", and with any other or missing value it becomes
        // "en-US".
        if (!SystemManager.isoCode.equals("en-CA") && !SystemManager.isoCode.equals("fr-CA") &&
            !SystemManager.isoCode.equals("en-US") && !SystemManager.isoCode.equals("es-US")) {
            SystemManager.isoCode = "CA".equals(prefCountry) ? "en-CA" : "en-US";
        }
        //CA content in en-US must be en-CA
        if ("CA".equals(prefCountry) && SystemManager.isoCode.equals("en-US")) {
            SystemManager.isoCode = "en-CA";
        }

        // Online, keys are fetched with no callback. Offline with no stored "bgtServerEncrypt"
        // value, the alert's OK button finishes the activity. Offline with a stored value, OK only
        // closes the progress dialog.
        if (SystemManager.isConnectedToNetwork(this)) {
            UploadDataToServer.getEncryptionKeys(this);
        } else if (SystemManager.getPreferenceValue(this,"bgtServerEncrypt") == null) {
            SystemManager.showAlert(MainActivity.this,
                    getString(R.string.no_connection), getString(R.string.check_internet_encryption),
                    getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
        } else {
            SystemManager.showAlert(MainActivity.this,
                    getString(R.string.no_connection), getString(R.string.check_internet),
                    getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            closeProgressDialog();
                        }
                    });
        }

        //init firebase Config
        SystemManager.initFirebaseConfig();

        //Init the navigation bar
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // A null tint list makes the icons draw in their own colors instead of a tinted state
        // color.
        navigation.setItemIconTintList(null);

        // The wait dialog appears when the device is not connected or a caller forced it; the
        // force flag is cleared so it applies to one creation only.
        if (SystemManager.getCurrent_status() != BluetoothProfile.STATE_CONNECTED || SystemManager.isForceShowProgressDialog()) {
            showProgressDialogWithCancelOnBack(getString(R.string.msg_wait), onProgressDialogCancel(), true);
            SystemManager.setForceShowProgressDialog(false);
        }
        getPresenter().checkFirstTimeAppHasBeenLaunched();
        checkIfPromTabShouldBeVisible();
        checkIfTrackerTabShouldBeVisible();
        maybeShowInvalidSerialAlert(getIntent());

        // On first run, with no "lastRateDisplayed" value yet, "0" is stored and no rating check
        // is scheduled; on later launches the check is scheduled.
        if (SystemManager.getPreferenceValue(MainActivity.this,"lastRateDisplayed") != null && !rateAlertShown) {
            checkAppRate();
        } else {
            SystemManager.savePreferenceValue(MainActivity.this,"lastRateDisplayed", "0");
        }

        SystemManager.synchronizeSurveyData(this);
        SystemManager.synchronizeACHC(this);
        SystemManager.getPopup(this);
        // If the terms changed, the continue button opens the privacy-policy screen.
        if(TermsManager.INSTANCE.isTermsUpdated(this))
        {
            SystemManager.showAlert(MainActivity.this,
                    "", getString(R.string.updated_terms),
                    getString(R.string.continue_txt), (dialog, which) -> {
                        Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                        startActivity(intent);
                    });
        }
    }

    public  void checkAppRate() {
        // A no-argument Handler posts to the current thread's looper, here the main thread; the
        // destroyed check covers the delay outlasting the activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.this != null && !MainActivity.this.isDestroyed()) {
                    rateAlertShown = true;
                    SystemManager.checkRateApp(MainActivity.this);
                }
            }
        }, SystemManager.getAppRatingWaitingTime());
    }

    @Override
    public BasePresenter initPresenter() {
        return getMainPresenter();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The static action_settings holds the Settings view from the most recently inflated menu.
        action_settings = menu.findItem(R.id.action_settings).getActionView();
        actionButtonDone = menu.findItem(R.id.action_done).getActionView();
        action_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        // Done refreshes the resource fragment and swaps back to the Settings button.
        actionButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPresenter != null) {
                    mainPresenter.refreshResourceFragment();
                }
                MainActivity.this.setButtonDoneVisible(false);
            }
        });

        setButtonDoneVisible(false);

        // Hides Done again after 100 ms, overriding any call that made it visible in between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setButtonDoneVisible(false);
            }
        }, 100);

        return true;
    }

    /**
     * Done and Settings are shown one at a time. Both fields stay null until onCreateOptionsMenu
     * runs, hence the null checks.
     */
    public void setButtonDoneVisible(boolean bool) {
        if (bool) {
            if (actionButtonDone != null) actionButtonDone.setVisibility(View.VISIBLE);
            if (action_settings != null) action_settings.setVisibility(View.GONE);
        } else {
            if (actionButtonDone != null) actionButtonDone.setVisibility(View.GONE);
            if (action_settings != null) action_settings.setVisibility(View.VISIBLE);
        }
    }

    public void checkIfPromTabShouldBeVisible() {
        SystemManager sm = SystemManager.getInstance();
        boolean enablePromTab = sm.enablePromTab(this);
        String device = sm.getLastModelNumberConnected(this);
        // Depends on menu order: the item at index 2 is visible per enablePromTab and enabled only
        // once a last connected model number is stored.
        navigation.getMenu().getItem(2).setEnabled(device != null);
        navigation.getMenu().getItem(2).setVisible(enablePromTab);
    }

    public void checkIfTrackerTabShouldBeVisible() {
        // Looked up by id rather than by index, so a menu without this item is simply ignored.
        MenuItem item = navigation.getMenu().findItem(R.id.navigation_health_tracker);
        if (item != null) {
            item.setVisible(SystemManager.getShowTrackerTab());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getPresenter().onOptionsItemsSelected(item);
        return true;
    }

    public void forceToUpdateCalendarUI(STIMCharacteristic stimCharac) {
        getPresenter().forceToUpdateCalendarUI(stimCharac);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        maybeShowInvalidSerialAlert(intent);
    }

    private void maybeShowInvalidSerialAlert(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("show_invalid_serial", false)) {
            return;
        }
        // Removing the flag means a second check of this same Intent object does not repeat the
        // alert.
        intent.removeExtra("show_invalid_serial");
        View root = navigation != null ? navigation : findViewById(android.R.id.content);
        if (root != null) {
            // Posting defers the alert through the view's message queue instead of showing it
            // during creation.
            root.post(() -> PairDevicePresenter.showInvalidAlert(MainActivity.this));
        } else {
            PairDevicePresenter.showInvalidAlert(MainActivity.this);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Exposed through isPause for callers that must know whether the screen is in the
        // foreground.
        isPause = false;
        SystemManager.setReadAginComplianceOnCorruptData(0);
        checkIfPromTabShouldBeVisible();

        // Copied from the presenter on each resume; the wait dialog closes only once the device
        // data has loaded.
        bleService = getPresenter().getBleService();
        if (bleService != null && getBleService().isDataLoadedFromStimDevice()) {
            closeProgressDialog();
        }

        getPresenter().onActivityResume();
        SystemManager.verifyIfIsCloseToMidNight(this);
    }

    @Override
    public MainPresenter getPresenter() {
        if (presenter == null) {
            presenter = getMainPresenter();
        }

        return (MainPresenter) presenter;
    }

    public static MainPresenter getMainPresenter() {

        if(mainPresenter==null){
            mainPresenter = new MainPresenter();
        }

        return mainPresenter;
    }

    public static void setMainPresenter(MainPresenter mainPresenter) {
        MainActivity.mainPresenter = mainPresenter;
    }

    /**
     * Callable from any thread. Index 1 is the calendar tab, which is disabled with a greyed icon
     * while a reconnect dialog shows.
     */
    public void disableCalendarNavigationTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemManager.isLoading = true;
                showProgressDialogWithCancelOnBack(getString(R.string.msg_reconnected), onProgressDialogCancel(), true);
                navigation.getMenu().getItem(1).setEnabled(false);
                navigation.getMenu().getItem(1).setIcon(R.drawable.ic_menu_calendar_disabled);
            }
        });
    }

    public void goToCalendar() {
        navigation.setSelectedItemId(R.id.navigation_calendar);
    }

    /**
     * Re-enables the calendar tab, asks the presenter to add the calendar, and rechecks the tab at
     * index 2.
     */
    public void enableCalendarNavigationTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigation.getMenu().getItem(1).setEnabled(true);
                getPresenter().addCalendarToTheUI();

                checkIfPromTabShouldBeVisible();
                navigation.getMenu().getItem(1).setIcon(R.drawable.ic_menu_calendar_selector);
            }
        });
    }

    public BleService getBleService() {
        return bleService;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isPermissionGranted = SystemManager.checkUserPermissions(grantResults);

        // Only the phone permission is handled: a grant retries the call, and a denial shows an
        // auto-hiding notification of type 1.
        switch (requestCode) {

            case BasePresenter.REQUEST_PHONE_PERMISSION:

                if (isPermissionGranted) {
                    getPresenter().checkPhonePermissionsAndCall();
                } else {
                    Notification notification = new Notification();
                    notification.setType(1);
                    notification.setTitle(getString(R.string.permission_denied));
                    notification.setMessage(getString(R.string.phone_permission_denied));
                    notification.setAutoHide(true);
                    onReceiveNotification(notification);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog first keeps it from outliving the activity's window.
        closeProgressDialog();
        super.onDestroy();
    }
    public boolean isPause() { return isPause; }
}
