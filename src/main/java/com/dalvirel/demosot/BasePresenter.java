/*
 * Shared presenter logic for the app's activities. It starts, binds, unbinds and stops the BLE
 * background service, and it turns characteristic updates from that service into low-battery or
 * device-error alerts. It also runs the permission checks, Bluetooth enabling and support phone
 * calls. The usual path is checkPermissions, then initBluetooth, then checkStartBleService, then
 * startBLEService; after that, onServiceConnected registers this presenter with SystemManager and
 * the service. bleService and isBind are shared between the binding methods and the connection
 * callbacks. The two display flags are re-armed by startBLEService and cleared once an alert is
 * shown. setView must be called first, since nearly every method dereferences getView().
 */
package com.dalvirel.demosot;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dalvirel.demosot.interfaces.ISTIMCommunication;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.ErrorLog;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.BleService;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.Arrays;
import java.util.List;

/**
 * Implements the service's callback interface, so BleService can push characteristic values into
 * populateDataInTheUI once it has been bound.
 */
public class BasePresenter implements ISTIMCommunication {
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    public static final int PERMISSION_REQUEST_BT = 15;
    public static final int REQUEST_PHONE_PERMISSION = 8;
    public static final int REQUEST_NOTIFICATION_PERMISSION = 11;
    /**
     * Device information codes that mean low battery. They lie inside the error ranges tested in
     * populateDataInTheUI, but they are checked first, so they show the battery alert instead of
     * the error dialog.
     */
    public static final int PEMF_BATTERY_LOW = 109;
    public static final int LIPUS_BATTERY_LOW = 309;


    private final String PM = "PM";
    /**
     * Activity that receives every UI call. It stays null until setView is called.
     */
    protected BaseActivity view;

    public static final int REQUEST_ENABLE_BT = 4;
    public static final int REQUEST_START_SCANNING = 5;

    protected BleService bleService;
    /**
     * Becomes true as soon as bindService is requested, before onServiceConnected runs, so
     * bleService can still be null while this is true.
     */
    private boolean isBind;

    protected BluetoothAdapter bluetoothAdapter;

    /**
     * Public one-shot switches: each alert type shows at most once until startBLEService sets them
     * back to true.
     */
    public boolean displayAlertFlag, displayErrorAlertFlag;

    // Code to manage Service lifecycle.
    protected final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works for the in-process LocalBinder that BleService returns.
            bleService = ((BleService.LocalBinder) service).getService();

            isBind = true;
            // Registering with both SystemManager and the service lets service-side events reach
            // this presenter.
            SystemManager.setBasePresenter(BasePresenter.this);
            bleService.setBasePresenter(BasePresenter.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing isBind here lets the next startBLEService bind again.
            bleService = null;
            isBind = false;
        }
    };


    public BasePresenter() {

    }

    public void initScanner() {

    }

    /**
     * Shows a 5-second countdown dialog, then a progress dialog, then asks the bound service to
     * reconnect.
     */
    public void showAS2Alert() {
        // count down before reconnecting to the found device
        SystemManager.showAlertCountdown(getView(), getView().getString(R.string.device_found),
                getView().getString(R.string.please_wait), 5, () -> {
                    getView().showProgressDialog(getView().getString(R.string.please_wait));
                    getBleService().reconnectBLE();
                });
    }

    public void startBLEService() {
        // Nothing is started while the activity is stopped. Starting a service from the background
        // can throw IllegalStateException, which is caught below and only logged.
        if (getView() != null && !view.isActivityOnStoped()) {
            try {
                // start BLE service
                Intent i = new Intent(getView(), BleService.class);

                // check if the service is already running or not (app killed to file manager, but Service is running)
                boolean isBleServiceRunning = SystemManager.isBleServiceRunning(getView());
                // startService is skipped when SystemManager reports the service as already
                // running; binding still goes ahead.
                if (!isBleServiceRunning) {
                    getView().startService(i);
                }

                // A bind that was requested but never delivered a connection is dropped and
                // redone. An IllegalArgumentException means the binding no longer exists; it is
                // only logged.
                if (isBind && bleService == null) {
                    try {
                        getView().unbindService(serviceConnection);
                    } catch (IllegalArgumentException ex) {
                        android.util.Log.w("BasePresenter", "Stale service binding already cleared", ex);
                    }
                    isBind = false;
                }

                // bind... this will allow app to communicate with Service
                if (!isBind) {
                    getView().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                    isBind = true;
                }
                // Re-arms both alert types for this service session.
                displayAlertFlag = true;
                displayErrorAlertFlag = true;
            } catch (IllegalStateException e) {
                Log.e("Exception", "IllegalStateException: The app is running in background, we are not going to launch the service.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Unbinds before stopping. stopService is called only when SystemManager's running flag is
     * set, and that flag is cleared afterwards.
     */
    public void stopBLEService() {
        if (getView() != null) {
            // unbind it from the BaseActivity
            unbindService();

            // Stop BLE service!
            Intent serviceIntent = new Intent(getView(), BleService.class);
            if (SystemManager.isBleServiceRunning(getView())) {
                getView().stopService(serviceIntent);
                SystemManager.setBleServiceRunning(getView(), false);
            }
        }
    }

    public void unbindService() {
        if (getView() != null && isBind) {
            try {
                getView().unbindService(serviceConnection);
            } catch (IllegalArgumentException ex) {
                android.util.Log.w("BasePresenter", "Service was not bound", ex);
            }
            // Both fields are cleared here because Android does not call onServiceDisconnected for
            // an unbind the client starts itself.
            isBind = false;
            bleService = null;
        }
    }

    @Override
    public void onConnectionStateChange(int newState) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void populateDataInTheUI(STIMCharacteristic stimCharacteristic) {
        // Updates with no type, or with no attached view, are ignored.
        if (stimCharacteristic != null && getView() != null && stimCharacteristic.getTypeCharacteristic() != null) {
            switch (stimCharacteristic.getTypeCharacteristic()) {
                case PEMF_DEVICE_INFORMATION_CODE:
                    int errorCode = (int) stimCharacteristic.getValue();
                    // Example: 109 or 309 shows the battery alert. 115 or 312 opens the error
                    // dialog after 5000 ms. 125 or 200 does nothing.
                    if(errorCode == PEMF_BATTERY_LOW || errorCode == LIPUS_BATTERY_LOW){
                        showBatteryLowAlert();
                    }else if ((errorCode >= 100 && errorCode < 125) || (errorCode >= 300 && errorCode < 325)) {
                        // wait 5 seconds, display the alert with the recent device error code
                        postDelayedIfViewActive(() -> showErrorDialog(errorCode), 5000);
                    }
                    break;

                case BATTERY_SEGMENT_LEVEL:
                    int batteryPercentage = (int) stimCharacteristic.getValue();
                    // Only segment values 0 and 1 trigger the alert.
                    if (batteryPercentage == 0 || batteryPercentage == 1) {
                        showBatteryLowAlert();
                    }
                    break;
            }
        }
    }

    protected boolean isViewActive() {
        BaseActivity activity = getView();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Posts to the main looper, so the runnable runs on the UI thread even when called from a BLE
     * callback thread. The activity check happens when it runs, not when it is posted.
     */
    protected void postDelayedIfViewActive(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isViewActive()) r.run();
        }, delayMs);
    }

    protected void showErrorDialog(int errorCode) {
        // Shows only while the one-shot flag is set and a stored StimDevice exists. The flag is
        // cleared right after the dialog is built.
        if(displayErrorAlertFlag && isViewActive()) {
            StimDevice stimDeviceConfig = SystemManager.getStimDevice(getView());
            if (stimDeviceConfig != null) {

                Context applicationContext = getView().getApplicationContext();

                // The dialog's message combines string resources with the stored device's customer
                // care number. Call leads to the permission check and phone call.
                SystemManager.showAlert(applicationContext,
                        String.format(getView().getResources().getString(R.string.device_error_title_space) + "E" + errorCode),
                        String.format(getView().getResources().getString(R.string.call_support_phone)
                                + stimDeviceConfig.getCustomerCarePhoneNumber()
                                + getView().getResources().getString(R.string.error_call)),
                        applicationContext.getString(R.string.call),
                        (dialog, which) -> {
                            checkPhonePermissionsAndCall();
                        },
                        applicationContext.getString(R.string.cancel), null);
                displayErrorAlertFlag = false;
                DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDeviceConfig.getSerialNumber());
                // The log is written only when a DeviceInfo row matches the serial number;
                // writeErrorLogToDatabase dereferences that row without checking it.
                if (deviceInfo != null) {
                    writeErrorLogToDatabase(errorCode);
                }
            }
        }
    }

    /**
     * Saves one ErrorLog per shown error dialog. For code 115 the message is "Error Code : 115"
     * and the error code is "115", with the serial number, today's date and the matching
     * DeviceInfo link.
     */
    private void writeErrorLogToDatabase(int errorCode) {
        StimDevice stimDeviceConfig = SystemManager.getStimDevice(getView());
        //get the deviceinfo using stimDeviceConfig serial number
        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDeviceConfig.getSerialNumber());

        //retrieve the error logs that have the same serial number
        List<ErrorLog> errorLogList = DeviceInfo.getErrorLogs(deviceInfo.getSerialNumber());
        ErrorLog.listAll(ErrorLog.class);
        ErrorLog errorLog;
        if (errorLogList != null) {
            errorLog = new ErrorLog();
        } else {
            errorLog = new ErrorLog();
        }
        errorLog.setMessage("Error Code : " + errorCode);
        errorLog.setSerialNumber(stimDeviceConfig.getSerialNumber());
        errorLog.setErrorCode(String.valueOf(errorCode));
        errorLog.setRecordedDate(SystemManager.getTodayDate());
        errorLog.setDeviceInfo(deviceInfo); //make the error has connection to deviceinfoid(device)
        errorLog.save();
    }

    public void checkPhonePermissionsAndCall() {
        String[] permissions = {Manifest.permission.CALL_PHONE};
        // When CALL_PHONE is missing, this only requests it with REQUEST_PHONE_PERMISSION. The
        // call is placed here only when the permission is already granted.
        if (!SystemManager.hasPermission(getView(), permissions[0])) getView().requestPermissions(permissions, REQUEST_PHONE_PERMISSION);
        else initPhoneCall();
    }

    public void initPhoneCall() {
        // The care number of the stored device, which the device error dialog shows.
        StimDevice stimDevice = SystemManager.getStimDevice(getView());
        // Falls back to SystemManager's default number when no device is stored.
        String number = stimDevice != null ? stimDevice.getCustomerCarePhoneNumber() : SystemManager.CUSTOMER_CARE_PHONE;
        // ACTION_CALL dials immediately instead of opening the dialer, which is why CALL_PHONE is
        // needed.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        getView().startActivity(intent);
    }

    public BaseActivity getView() {
        return view;
    }

    public void setView(BaseActivity view) {
        this.view = view;
    }

    public BleService getBleService() {
        return bleService;
    }

    public void showBatteryLowAlert() {
        // Uses the same lifecycle checks as isViewActive, plus the battery one-shot flag.
        if (displayAlertFlag && getView() != null && !getView().isFinishing() && !getView().isDestroyed()) {
            displayAlertFlag = false;
            String title = getView().getResources().getString(R.string.low_battery_alert_title);
            String message = getView().getResources().getString(R.string.low_battery_alert_message);
            SystemManager.showAlertImage(getView(), R.drawable.ic_battery_low, title, message, null);
        }
    }

    public void checkPermissions() {
        String[] permissions = SystemManager.getBleRequiredPermissions();
        // Entries 0–1 are requested first with code 1. Once they are granted, entries 2–3 are
        // requested with code 15, but only if the array has more than three entries. Example: with
        // four entries and all granted, initBluetooth runs; with two entries, initBluetooth runs
        // as soon as the first pair is granted.
        if (!SystemManager.hasPermissions(getView(), Arrays.copyOfRange(permissions, 0,2))){
            getView().requestPermissions(Arrays.copyOfRange(permissions, 0,2), PERMISSION_REQUEST_COARSE_LOCATION);
        } else {
            if(permissions.length > 3 && !SystemManager.hasPermissions(getView(), Arrays.copyOfRange(permissions, 2,4))){
                getView().requestPermissions(Arrays.copyOfRange(permissions, 2,4), PERMISSION_REQUEST_BT);
                // Returning here skips the notification check below, so it runs only after the
                // first request or after initBluetooth.
                return;
            } else {
                initBluetooth();
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkNotificationPermissions(REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    /**
     * Returns true when notifications are already allowed. Otherwise it requests them with the
     * given code and returns false.
     */
    public boolean checkNotificationPermissions(int requestNotificationPermission) {
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        if (!SystemManager.hasPermissions(getView(), permissions)) {
            getView().requestPermissions(permissions, requestNotificationPermission);
            return false;
        }
        return true;
    }

    public void initBluetooth() {
        if (!getView().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            SystemManager.showAlert(getView(), getView().getString(R.string.app_name),
                    getView().getString(R.string.bluetooth_not_supported_message), null, closeApp);
        }

        // Get a reference to BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getView().getSystemService(Context.BLUETOOTH_SERVICE);
        // bluetoothAdapter is stored for later use. When it is null or disabled, the branch below
        // handles it.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // Marks the service as not to be started, asks the user to enable Bluetooth (result
            // code 4), and stops any running service.
            SystemManager.setStartBLEService(getView(), false);

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getView().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            stopBLEService();
        } else {
            // Marks the service as allowed to start, then lets the activity decide whether it
            // actually starts.
            SystemManager.setStartBLEService(getView(), true);
            checkStartBleService();
        }
    }

    public void checkStartBleService() {
        // The activity's initBLService() acts as the final gate before the service is started and
        // bound.
        if (getView().initBLService())
            startBLEService();
    }

    /**
     * Used as the button action of the Bluetooth-not-supported alert; it finishes the current
     * activity.
     */
    public DialogInterface.OnClickListener closeApp = (dialogInterface, i) -> getView().finish();
}
