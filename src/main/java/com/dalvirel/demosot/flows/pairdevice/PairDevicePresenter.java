/*
 * Pairs the app with a stimulation device whose serial number the user types, reuses with "*", or
 * reads from a barcode through ScanCameraActivity. The connect button checks the serial, backs up
 * or clears the previous pairing, resets fitness and alert preferences when the device changes,
 * and stops any running BLE service. It then obtains permissions and an enabled adapter and starts
 * a low-latency LE scan behind a progress dialog with a timeout. The first advertisement whose
 * manufacturer data starts with the serial is stored as the new StimDevice, and MainActivity is
 * opened in a fresh task. The handler holds the timeout, which cancel, scan failure and connect
 * each remove; scannedSerialNumber carries the serial from the click to the scan callback.
 */
package com.dalvirel.demosot.flows.pairdevice;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.models.HeartRates;
import com.dalvirel.demosot.models.Notification;
import com.dalvirel.demosot.models.STIMTime;
import com.dalvirel.demosot.models.Steps;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.TypeService;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.List;

public class PairDevicePresenter extends BasePresenter {
    private final String DEFAULT_REMINDER_TIME = "12,00,PM";
    /**
     * Scan length in milliseconds (20 s); the delayed runnable posted in scanLeDevice stops the
     * scan and reports "device not found" when it runs out.
     */
    private static final long SCAN_PERIOD = 20000;
    /**
     * Request codes that come back to the view's result and permission callbacks and tell these
     * requests apart.
     */
    public static final int REQUEST_START_CAMERA = 6;
    public static final int REQUEST_CAMERA_PERMISSION = 3;
    public static final int PERMISSION_REQUEST_COARSE_LOCATION_INIT_SCANNER = 2;
    /**
     * Scanner, filters and settings are built by initScanner, and scanLeDevice uses them, so
     * scanLeDevice(true) needs initScanner to have run first.
     */
    private BluetoothLeScanner leScanner;
    private List<ScanFilter> filters;
    private ScanSettings settings;
    /**
     * Set in onClickConnectToDeviceButton; read by the scan callback for prefix matching and by
     * connectToDevice as the new device's serial.
     */
    private String scannedSerialNumber;

    /**
     * Receives results from the scan started in scanLeDevice(true) and hands the first match to
     * connectToDevice.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            getView().updateProgressMessage(getView().getString(R.string.scanning_device));
            SparseArray<byte[]> data = result.getScanRecord().getManufacturerSpecificData();
            // Advertisements with no manufacturer-specific data cannot be matched and are skipped.
            if (data == null || data.size() <= 0) return;
            // Only the first manufacturer entry is used, read as text in the platform default
            // charset.
            byte[] dataBytes = data.valueAt(0);
            String serialNumber = new String(dataBytes);
            // Prefix match: with "AB12" entered, an advertised "AB12XYZ" is accepted and "XB12" is
            // skipped.
            if (!serialNumber.startsWith(scannedSerialNumber)) return;
            StimDevice current = SystemManager.getStimDevice(getView());
            // A stored device with an address and a different serial (case ignored) is backed up
            // before it is replaced.
            if (current != null && current.getAddress() != null && current.getSerialNumber() != null && !current.getSerialNumber().equalsIgnoreCase(scannedSerialNumber)) {
                SystemManager.backupStimDeviceBeforePairAttempt(getView(), current);
            }
            SystemManager.getInstance();
            // The stored device is cleared here; connectToDevice stores the newly found one.
            SystemManager.setStimDevice(getView(), null);
            try {
                Thread.sleep(200);
            } catch (Exception err) {
            }
            // connectToDevice stops the scan, removes the timeout and leaves this screen, so later
            // results have no effect.
            connectToDevice(device);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // No scan runs, so neither its wait dialog nor its timeout stays.
            handler.removeCallbacksAndMessages(null);
            getView().closeProgressDialog();
            // Reports the failure through the view's notification display.
            Notification notification = new Notification();
            notification.setType(1);
            notification.setTitle(getView().getString(R.string.app_name));
            notification.setMessage(getView().getResources().getString(R.string.scan_failed_message));
            getView().onReceiveNotification(notification);
        }
    };

    /**
     * Passed only to stopLeScan in scanLeDevice(false).
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        }
    };
    /**
     * Created on the presenter's thread; it holds only the scan timeout, and
     * removeCallbacksAndMessages(null) drops it.
     */
    private final Handler handler = new Handler();

    /**
     * Casts the shared base view field, so any view set on this presenter must be a
     * PairDeviceActivity.
     */
    @Override
    public PairDeviceActivity getView() {
        return (PairDeviceActivity) view;
    }

    public void setView(PairDeviceActivity view) {
        this.view = view;
    }

    /**
     * On click to connect to device button
     *
     * @param view view
     */
    public void onClickConnectToDeviceButton(View view) {
        if (getView() == null) return;
        Activity currentActivity = SystemManager.getCurrentActivity();
        // Nothing more happens while location is off.
        if (!SystemManager.checkIfLocationIsEnable(currentActivity)) {
            return;
        }
        if (SystemManager.getStimDevice(getView()) != null) {
            // Resets the manual-disconnect flag so the stored device counts as eligible for
            // connection again.
            SystemManager.getStimDevice(getView()).setDisconnectedManually(false);
        }
        SystemManager.removeReminderNotification(getView());
        scannedSerialNumber = getView().getEnteredDeviceSerialNumber().getText().toString();
        String checkDuplicate = "*";
        // A "*" anywhere in the entered text means "reuse the stored serial number". With no
        // stored device the text stays as entered, and the validation below rejects it.
        boolean isDuplicate = scannedSerialNumber.contains(checkDuplicate);
        if (isDuplicate && SystemManager.getStimDevice(getView()) != null) {//checks for duplicate
            scannedSerialNumber = SystemManager.getStimDevice(getView()).getSerialNumber();
        }


        // Invalid input shows the alert that offers a phone call, and stops before any stored
        // state changes.
        if (!SystemManager.validateEnteredSerialNumber(scannedSerialNumber)) {
            showInvalidAlert(getView());
            return;
        }
        boolean changeDevice = false;
        StimDevice current = SystemManager.getStimDevice(getView());
        // changeDevice is true only if a stored serial exists and differs ignoring case: stored
        // "ab12" with entered "AB12" is the same device.
        if (current != null && current.getSerialNumber() != null && !current.getSerialNumber().equalsIgnoreCase(scannedSerialNumber)) {
            changeDevice = true;
        }
        // A change backs up the old device only when it has an address; keeping the same device
        // drops any earlier backup.
        if (changeDevice && current.getAddress() != null) {
            SystemManager.backupStimDeviceBeforePairAttempt(getView(), current);
        } else if (!changeDevice) {
            SystemManager.clearBackupStimDevice(getView());
        }
        // On a device change, stored heart rates and steps are deleted if the fitness link was on,
        // and the fitness link, alert flags and sales rep details are reset.
        if (changeDevice) {
            if (SystemManager.getPreferenceBooleanValue(getView().getApplicationContext(), "FITBIT_CONNECTED")) {
                HeartRates.deleteAll(HeartRates.class);
                Steps.deleteAll(Steps.class);
                Log.d("ATDisconnect", "Fit deregister");
            }
            Log.d("ATDisconnect", "Prefs cleared");
            SystemManager.savePreferenceValue(getView().getApplicationContext(), "FITBIT_CONNECTED", false);
            SystemManager.savePreferenceValue(getView().getApplicationContext(), "TRACKER_ALERT_SHOWN", false);
            SystemManager.savePreferenceValue(getView().getApplicationContext(), "HR_ALERT_SHOWN", false);
            SystemManager.savePreferenceValue(getView().getApplicationContext(), "STEPS_ALERT_SHOWN", false);

            SystemManager.savePreferenceValue(getView(), "salesRepName", null);
            SystemManager.savePreferenceValue(getView(), "salesRepPhone", null);
        }
        // The cached characteristic map is dropped when there is no stored device or the device
        // changes.
        if (SystemManager.getStimDevice(getView()) == null || changeDevice) {
            SystemManager.setStimCharacteristicHashMap(null);
        }
        // Any BLE service from an earlier connection is disconnected and stopped before scanning.
        if (bleService != null) {
            bleService.disconnect();
            stopBLEService();
            try {
                Thread.sleep(100);
            } catch (Exception err) {
            }
        }
        // Marks that the BLE service is to be started, then goes on to permissions and scanning.
        SystemManager.setStartBLEService(getView(), true);
        startConnectingWithDevice();
    }

    /**
     * Shows a one-button alert with the non-demo-device message.
     */
    public static void showDemoAlert(final Activity activity) {
        String message = activity.getString(R.string.message_non_demo_device);
        String okButton = activity.getString(R.string.ok);
        SystemManager.showAlert(activity, "", message, okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The call button asks the activity's presenter to check phone permissions and place a call,
     * but only when the activity is a BaseActivity with a presenter.
     */
    public static void showInvalidAlert(final Activity activity) {
        String title = activity.getString(R.string.invalid_serial_number);
        String message = activity.getString(R.string.invalid_serial_number_message);
        String okButton = activity.getString(R.string.call);
        String cancelButton = activity.getString(R.string.cancel);
        SystemManager.showAlert(activity, title, message, okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity instanceof BaseActivity) {
                    final BasePresenter presenter = ((BaseActivity) activity).getPresenter();
                    if (presenter != null) {
                        presenter.checkPhonePermissionsAndCall();
                    }
                }
                dialog.dismiss();
            }
        }, cancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Each call ends in one of three ways: a BLE permission request, a request to enable
     * Bluetooth, or initScanner.
     */
    public void startConnectingWithDevice() {
        String[] permissions = SystemManager.getBleRequiredPermissions();
        if (!SystemManager.hasPermissions(getView(), permissions)) {
            getView().requestPermissions(permissions, PERMISSION_REQUEST_COARSE_LOCATION_INIT_SCANNER);
            return;
        }

        if (bluetoothAdapter == null) {
            // Initializes Bluetooth adapter and scan to search for devices
            final BluetoothManager bluetoothManager = (BluetoothManager) getView().getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter is looked up once and cached; a null adapter leads to the
            // enable-Bluetooth request below.
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            initScanner();
        } else {
            // Ensures Bluetooth is enabled on the device.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getView().startActivityForResult(enableBtIntent, REQUEST_START_SCANNING);
        }
    }

    // Checks the camera permissions
    public void checkCameraPermissions() {
        String[] cameraPermission = new String[]{Manifest.permission.CAMERA};
        if (!SystemManager.hasPermission(getView(), cameraPermission[0])) {
            // Request camera permission
            getView().requestPermissions(cameraPermission, REQUEST_CAMERA_PERMISSION);
        } else {
            // Permission is granted, init camera
            initCamera();
        }
    }

    /**
     * Opens the barcode screen; its result carries the Barcode under ScanCameraPresenter.BARCODE.
     */
    public void initCamera() {
        Intent intent = new Intent(getView(), ScanCameraActivity.class);
        getView().startActivityForResult(intent, REQUEST_START_CAMERA);
    }

    /**
     * Expects bluetoothAdapter to be non-null and enabled, which startConnectingWithDevice checks
     * before calling.
     */
    @Override
    public void initScanner() {
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(TypeService.DEVICE_INFORMATION_SERVICE.getUuid()))
                .setServiceUuid(new ParcelUuid(TypeService.OFIX_STIM_DUPLICATE_DISPLAY_SERVICE_UUID.getUuid()))
                .setServiceUuid(new ParcelUuid(TypeService.OFIX_STIM_DATA_SERVICE_UUID.getUuid()))
                .build();
        // The scan returns only results that pass this service-UUID filter.
        filters.add(scanFilter);
        scanLeDevice(true);
    }

    /**
     * Cancelling the wait dialog drops the timeout, stops the scan and shows an auto-hiding
     * "scanning canceled" notification.
     */
    public DialogInterface.OnCancelListener onProgressDialogCancel() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.removeCallbacksAndMessages(null);
                scanLeDevice(false);
                Notification notification = new Notification();
                notification.setType(2);
                notification.setTitle(getView().getResources().getString(R.string.scanning_canceled));
                notification.setMessage(getView().getResources().getString(R.string.scanning_canceled_message));
                notification.setAutoHide(true);
                getView().onReceiveNotification(notification);
            }
        };
    }

    /**
     * Scan for BLE devices
     *
     * @param enable -
     */
    public void scanLeDevice(boolean enable) {
        // The dialog and timeout are set up before startScan; a match, a failure or a cancel
        // removes the timeout before it runs.
        if (enable) {
            // Stop scanning after SCAN_PERIOD milliseconds.
            view.showProgressDialog(getView().getString(R.string.scanning_device), onProgressDialogCancel());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Timeout path: stops the scan, closes the dialog and reports that no device
                    // was found.
                    leScanner.stopScan(scanCallback);
                    view.closeProgressDialog();
                    Notification notification = new Notification();
                    notification.setType(2);
                    notification.setTitle(getView().getResources().getString(R.string.device_not_found));
                    notification.setMessage(getView().getResources().getString(R.string.device_not_found_message));
                    notification.setAutoHide(true);
                    getView().onReceiveNotification(notification);
                }
            }, SCAN_PERIOD);
            leScanner.startScan(filters, settings, scanCallback);
        } else {
            // == Clean ==
            bluetoothAdapter.stopLeScan(leScanCallback);
            leScanner.stopScan(scanCallback);
            view.closeProgressDialog();
        }
    }

    /**
     * Connects to the device
     *
     * @param device - BluetoothDevice
     */
    public void connectToDevice(BluetoothDevice device) {
        // Stores the found device under the entered serial, sets the reminder to 12:00, stops
        // scanning and opens MainActivity with its progress dialog forced on.
        if(getView() == null) return;
        getView().updateProgressMessage("Connecting to device: "+device.getAddress()+"...");
        StimDevice current = SystemManager.getStimDevice(getView());
        // Same backup check as in the scan callback, for callers that reach here directly.
        if (current != null && current.getAddress() != null && current.getSerialNumber() != null && !current.getSerialNumber().equalsIgnoreCase(scannedSerialNumber)) {
            SystemManager.backupStimDeviceBeforePairAttempt(getView(), current);
        }
        StimDevice stimDevice = new StimDevice();
        stimDevice.setDeviceName(device.getName());
        stimDevice.setAddress(device.getAddress());
        stimDevice.setSerialNumber(scannedSerialNumber);
        // Flag read elsewhere through SystemManager after the new device is stored.
        SystemManager.readNewModel = true;
        SystemManager.getInstance();
        SystemManager.setStimDevice(getView(), stimDevice);
        SystemManager.setReminderTimeSelected(getView(), new STIMTime(12, 00));
        scanLeDevice(false);
        SystemManager.setForceShowProgressDialog(true);
        Intent data = new Intent(getView(), MainActivity.class);
        // CLEAR_TASK (which needs NEW_TASK) starts MainActivity in a cleared task.
        data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The pending timeout is removed so it cannot fire after this activity finishes.
        handler.removeCallbacksAndMessages(null);
        getView().startActivity(data);
        getView().finish();
    }

    /**
     * On option item selected
     *
     * @param item MenuItem
     */
    public void onOptionsItemsSelected(MenuItem item) {
        // The cancel menu item closes the pairing screen.
        if (view == null) return;
        switch (item.getItemId()) {
            case R.id.action_cancel:
                getView().finish();
                break;
        }
    }

    /**
     * Validate the entered device serial number
     *
     * @param serialNumber -
     * @return validated
     */
    public boolean validateEnteredSerialNumber(String serialNumber) {
        // An empty string is invalid; a null argument throws NullPointerException.
        return serialNumber.length() != 0;
    }
}
