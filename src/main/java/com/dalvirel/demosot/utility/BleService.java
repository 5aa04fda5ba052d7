/*
 * Keeps a Bluetooth LE GATT connection to the paired stimulation device, reads its
 * device-information and data-interface characteristics one at a time, and stores what it parses
 * in SystemManager, DeviceInfo and ComplianceDetail records, while pushing progress and values to
 * the bound presenter's activity. After service discovery, characteristics are queued and drained
 * as a chain: each read, notification-descriptor write or command write ends in a GATT callback
 * that issues the next request. When the ultrasound characteristic is present, an AES handshake
 * must finish before any data command; after that, every data-interface read or notification is
 * decrypted with the session IV. Data commands follow a fixed order: support phone, multiplexed
 * summary, an optional time-zone write, then daily compliance records until an invalid date ends
 * the loop. Failures lead to re-reads, reconnects or a return to pairing.
 */
package com.dalvirel.demosot.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.pairdevice.PairDevicePresenter;
import com.dalvirel.demosot.flows.settings.SettingsPresenter;
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.models.DataCommandTable;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.ErrorLog;
import com.dalvirel.demosot.models.LastStatusData;
import com.dalvirel.demosot.models.Phase1MultiplexedData;
import com.dalvirel.demosot.models.Phase2MultiplexedData;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.SupportPhoneData;
import com.dalvirel.demosot.models.TypeCharacteristic;
import com.dalvirel.demosot.models.TypeService;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BleService extends Service {

    public static int serverResponse = 0;
    private final static String TAG = "BleService";
    private final IBinder binder = new LocalBinder();
    private final int SCAN_PERIOD = 5000;
    /**
     * The standard Client Characteristic Configuration descriptor UUID; registerForNotification
     * writes ENABLE_NOTIFICATION_VALUE to it so the device pushes changes through
     * onCharacteristicChanged.
     */
    private final UUID CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private boolean dataSentToCloudToday;
    /**
     * Callers set this before updatePrescribedTime; readStatusOfLastOperation shows the result
     * alert only while it is true, then clears it.
     */
    private boolean updatePrescribedTimeFlag = false;
    /**
     * Device time-zone offset in minutes, taken from the last valid multiplexed summary and
     * compared with the phone's offset in shouldUpdateDeviceTimeZone.
     */
    private int timeZoneOffset;
    /**
     * True from the moment a time-zone command is written until a multiplexed summary is parsed
     * again. While it is true, the echoed 0x25 reply triggers a last-status request, a 0xCC status
     * starts the compliance download, and no second time-zone write is sent.
     */
    private boolean updateTimeZoneOnDeviceFlag;
    /**
     * Day index just before the first compliance record to fetch; 0 means start from the first
     * record with DAILY_USAGE_RECORD.
     */
    private int startIndex = 0;
    /**
     * Filled from the summary's calendar-usage value and used only as the denominator of the
     * download percentage in moveToNextUsageRecord.
     */
    private int totalTreatmentDays = 0;
    private boolean dataLoadedFromStimDevice;
    private final int startBleServiceResponse = 0;
    /**
     * Characteristics waiting to be requested. requestCharacteristics polls one per GATT round
     * trip because the Android GATT stack handles one outstanding operation at a time. The
     * ultrasound characteristic goes to the head so the handshake runs first.
     */
    private Deque<BluetoothGattCharacteristic> queueGattCharacteristics;
    /**
     * DeviceInfo row for the connected serial number, loaded or created by the multiplexed-data
     * parsers and shared with the compliance-record code.
     */
    private DeviceInfo deviceInfo;
    /**
     * Local compliance records ordered by day index, refreshed by readLocalComplianceFromPhone
     * before each validation.
     */
    private List<ComplianceDetail> complianceDetailSorted;
    /**
     * Counts consecutive invalid replies in onCharacteristicRead; the fourth in a row forces a
     * reconnect. It is reset whenever a new characteristic is requested or a reply is parsed.
     */
    private int reReadStimDataCounter;
    private String customerCarePhone;
    /**
     * Cached first three characters of the firmware revision, e.g. "1.0" for "1.0.4"; the value
     * "1.0" selects the phase 1 command set.
     */
    private String firmwareRevision;
    /**
     * The bytes last written to STIM_DATA, encrypted when requiresEncryption is set.
     */
    private byte[] sendingCommand;
    /**
     * Plaintext of the last command, kept so checkValidData can compare it with the decrypted
     * reply; in encrypted mode it is padded to 16 bytes.
     */
    private byte[] sendingCommandUnencrypted;

    /**
     * Presenter whose activity receives UI updates. Binding code sets it and
     * resetBluetoothComponents clears it, so every use checks for null.
     */
    private BasePresenter basePresenter;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private final int loop = 0;

    /**
     * Set when discovery finds the ultrasound characteristic; it turns on the handshake and AES
     * for every data-interface read, write and notification.
     */
    private boolean requiresEncryption = false;
    /**
     * True until the handshake confirmation matches. While it is true, data-interface reads go to
     * processHandshake instead of the data parsers; cleanHandshake sets it back to true.
     */
    private boolean isProcessingHandshake = true;
    /**
     * IV from the first handshake reply; non-null means the token was written and the confirmation
     * is awaited.
     */
    private byte[] tempIV = null;
    /**
     * IV from the confirmation reply; it decrypts and encrypts all later data traffic.
     */
    private byte[] sessionIV = null;
    /**
     * Key decoded from the "bgtPrivate" preference each time processHandshake runs.
     */
    private byte[] privateKey = null;
    /**
     * Index of the last requested compliance record, used by the 2-second watchdog in
     * moveToNextUsageRecord; disconnect resets it to 0.
     */
    private int lastIndex = 0;
    /**
     * Runs on the main looper so the timeout and the failure handling can touch activities.
     */
    private final Handler handshakeHandler = new Handler(Looper.getMainLooper());
    private static final long HANDSHAKE_TIMEOUT_MS = 15000; // 15 seconds timeout
    private boolean handshakeFailureHandled = false; // Flag to prevent multiple calls

    /**
     * Fires HANDSHAKE_TIMEOUT_MS after the unlock token is written. The guards make it do nothing
     * once the handshake has finished, failed or been cleaned up, or once the adapter has been
     * dropped.
     */
    private final Runnable handshakeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Check if handshake failure already handled or invalid state
            if (handshakeFailureHandled || bluetoothAdapter == null || !requiresEncryption || !isProcessingHandshake || tempIV == null) {
                return;
            }
            // Timeout occurred while waiting for the confirmation
            Log.e(TAG, "Handshake timeout waiting for ASUnlock confirmation");
            handleHandshakeFailure();
        }
    };

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Every state change first clears all callbacks on the shared SystemManager handler, which
        // also drops the 25-second reconnect check and the compliance watchdog.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            StimDevice stimDevice = SystemManager.getStimDevice(getApplicationContext());
            SystemManager.getHandler().removeCallbacksAndMessages(null);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // A fresh connection allows a new handshake failure to be handled.
                    handshakeFailureHandled = false;
                    // Services are discovered only while the app has asked the BLE service to run.
                    if (SystemManager.isStartBLEService(getApplicationContext())) {
                        gatt.discoverServices();
                        updateProgressDialogMessage(R.string.msg_reconnected);
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Cancel any pending handshake timeout
                    cancelHandshakeTimeout();
                    
                    // If handshake failure already handled, skip reconnection logic
                    if (handshakeFailureHandled) {
                        // handleHandshakeFailure has already disconnected and chosen where to
                        // navigate, so this path only releases the GATT client and records the
                        // state. Returning here skips the presenter notification and the automatic
                        // reconnect.
                        if (requiresEncryption) {
                            cleanHandshake();
                        }
                        try {
                            gatt.close();
                        } catch (Exception ignored) {
                        }
                        SystemManager.setBleServiceRunning(getApplicationContext(), false);
                        SystemManager.setCurrent_status(BluetoothProfile.STATE_DISCONNECTED);
                        return;
                    }
                    
                    // Check if handshake was in progress before resetting
                    boolean wasProcessingHandshake = requiresEncryption && isProcessingHandshake && tempIV != null;
                    if (requiresEncryption) {
                        cleanHandshake();
                    }
                    gatt.close();
                    SystemManager.setBleServiceRunning(getApplicationContext(), false);
                    disconnect();
                    // Clearing the cached characteristic values forces a fresh read on the next
                    // connection.
                    SystemManager.setStimCharacteristicHashMap(null);
                    
                    // If disconnected during handshake, treat it as handshake failure
                    if (wasProcessingHandshake) {
                        Log.e(TAG, "Disconnected during handshake - treating as handshake failure");
                        SystemManager.setCurrent_status(BluetoothProfile.STATE_DISCONNECTED);
                        handleHandshakeFailure();
                        return;
                    }
                    
                    // Reconnects after a 5-second sleep on the callback thread, and only while an
                    // activity is showing and the device was not manually disconnected. connect
                    // builds a new GATT client because disconnect above nulled bluetoothGatt.
                    if (canItryToReconnect()) {
                        try {
                            Thread.sleep(5000);
                            if (SystemManager.getCurrentActivity() != null) {
                                if (stimDevice != null && stimDevice.getAddress() != null) {
                                    connect(stimDevice.getAddress());
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                default:
                    // Other states, such as connecting or disconnecting, also call
                    // discoverServices.
                    gatt.discoverServices();
                    break;
            }
            // Reached on the connected and reconnect paths; the failure paths above return earlier
            // and set the status themselves.
            SystemManager.setCurrent_status(newState);
            notifyOnConnectionStateChange(newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery does nothing, so the connection stays idle until a timeout or
            // disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // Cleared before queueing so that addServiceCharacteristicsToQueue alone
                    // decides whether this device needs the handshake.
                    requiresEncryption = false;
                    SystemManager.verifyIfAppWasUpdated(BleService.this);
                    discoverCharacteristicForServices(gatt);
                    // Resets the UI state so the calendar is rebuilt and instant gratification is
                    // not read until the compliance download ends; readComplianceData sets it true
                    // again.
                    SystemManager.setLastTreatmentDay(BleService.this, SystemManager.getTodayDate());
                    SystemManager.getInstance().setInstant_gratification(BleService.this, false);
                    SystemManager.force_to_update_calendar = true;
                    SystemManager.setForceInstantGratificationToFalse(false);
                    SystemManager.setCanReadInstantGratification(false);
                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage());
                }
            }
        }

        // Runs twice per handshake on the ultrasound characteristic. On the first reply it
        // decrypts with initialIV and keeps the first 16 bytes as tempIV. It then encrypts
        // ASUnlock with tempIV, builds a token of tempIV followed by the 16 encrypted bytes,
        // encrypts the token with initialIV and writes it. The write callback reads the
        // characteristic back, which brings the second reply: its first 16 decrypted bytes become
        // sessionIV, and bytes 16 to 31 must decrypt to ASUnlockConfirm. Any other characteristic
        // is ignored.
        public void processHandshake(BluetoothGattCharacteristic characteristic) throws Exception {

            privateKey = UploadDataToServer.decodeStringToByte(SystemManager.getPreferenceValue(getBaseContext(), "bgtPrivate"), false);

            if (characteristic.getUuid().equals(TypeCharacteristic.STIM_DATA_ULTRASOUND.getUuid())) {

                final byte[] response = characteristic.getValue();
                byte[] asUnlock = UploadDataToServer.decodeStringToByte(SystemManager.getPreferenceValue(getBaseContext(), "ASUnlock"), false);
                byte[] initialIv = UploadDataToServer.decodeStringToByte(SystemManager.getPreferenceValue(getBaseContext(), "initialIV"), false);
                byte[] asUnlockConfirm = UploadDataToServer.decodeStringToByte(SystemManager.getPreferenceValue(getBaseContext(), "ASUnlockConfirm"), false);
                byte[] pairingIV = AESHelper.decryptData(privateKey, response, initialIv);


                // A null tempIV means no token has been sent yet on this connection.
                if (tempIV == null) {
                    tempIV = Arrays.copyOfRange(pairingIV, 0, 16);
                    byte[] unlockIV = tempIV;
                    asUnlock = AESHelper.encryptData(privateKey, asUnlock, unlockIV);
                    // The token takes the decrypted reply's length but only its first 32 bytes are
                    // filled, so the reply must be at least 32 bytes long.
                    byte[] fullToken = new byte[pairingIV.length];
                    System.arraycopy(tempIV, 0, fullToken, 0, 16);
                    System.arraycopy(asUnlock, 0, fullToken, 16, 16);
                    byte[] encryptedFullToken = AESHelper.encryptData(privateKey, fullToken, initialIv);
                    boolean writeSuccess = writeStimCharacteristic(characteristic, encryptedFullToken);
                    // A failed write gets no callback, so the failure is handled at once instead
                    // of waiting for the timeout.
                    if (!writeSuccess) {
                        // Write failed - trigger handshake failure handling
                        handleHandshakeFailure();
                    } else {
                        // Write succeeded - set timeout and wait for ASUnlock CONFIRM response
                        startHandshakeTimeout();
                    }
                } else {
                    // This is the ASUnlock CONFIRM response
                    try {
                        // The IV at the front of the reply decrypts the confirmation block that
                        // follows it.
                        sessionIV = Arrays.copyOfRange(pairingIV, 0, 16);
                        byte[] confirmIV = sessionIV;
                        byte[] encryptedConfirm = Arrays.copyOfRange(pairingIV, 16, 32);
                        byte[] decryptConfirm = AESHelper.decryptData(privateKey, encryptedConfirm, confirmIV);
                        
                        // A null on either side also counts as a mismatch.
                        if (decryptConfirm == null || asUnlockConfirm == null || !Arrays.equals(decryptConfirm, asUnlockConfirm)) {
                            // Confirmation mismatch - treat as handshake failure
                            Log.e(TAG, "Handshake confirmation mismatch - treating as handshake failure");
                            handleHandshakeFailure();
                        } else {
                            // Handshake confirmed successfully
                            cancelHandshakeTimeout();
                            // From here on, data-interface traffic is encrypted with sessionIV and
                            // reads go to the data parsers.
                            isProcessingHandshake = false;
                            tempIV = null;
                            // The backup device is kept only to be restored if the handshake
                            // fails, so a confirmed handshake discards it.
                            SystemManager.clearBackupStimDevice(getApplicationContext());
                            try {
                                Thread.sleep(250);
                            } catch (Exception e) {
                            }
                            // After the cache refresh, the next queued characteristic is polled,
                            // which resumes the chain the handshake paused.
                            refreshDeviceCache(bluetoothGatt);
                            requestCharacteristics(bluetoothGatt);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Handshake confirmation failed: " + e.getMessage());
                        // Handshake confirmation failed - treat as failure
                        handleHandshakeFailure();
                    }
                }
            }
        }

        // Handles every read result and every write echo, since onCharacteristicWrite reads back
        // what it wrote. The order matters: handshake replies first, then the time-zone echo, then
        // decryption, then the validity check. Only valid data reaches the parsers and the next
        // request.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.e("ReadingNOW", "   ++++READ: " + characteristic.getUuid().toString());
            Log.e("ReadingNOW", "   ++++READ STATUS: " + status);

            try {

                byte[] data = characteristic.getValue();

                if (requiresEncryption && isProcessingHandshake && characteristic.getUuid().equals(TypeCharacteristic.STIM_DATA_ULTRASOUND.getUuid())) {

                    processHandshake(characteristic);
                    return;
                }

                if (characteristic.getService().getUuid().equals(TypeService.DUPLICATE_DISPLAY_SERVICE.getUuid()) || characteristic.getService().getUuid().equals(TypeService.STIM_DATA_INTERFACE_SERVICE.getUuid())) {

                    // The echo of a time-zone command is answered by asking for the last operation
                    // status; the 0xCC reply then starts the compliance download. This test runs
                    // on the raw bytes, before decryption.
                    if (updateTimeZoneOnDeviceFlag && data[0] == 0x25 && data[1] == 0x02) {
                        writeStimCharacteristic(DataCommandTable.LAST_OPERATION_STATUS.getBytes());
                        return;
                    }

                    // Replaces the value in place so that checkValidData and the parsers read
                    // plaintext.
                    if (requiresEncryption && !isProcessingHandshake) {
                        characteristic.setValue(AESHelper.decryptData(privateKey, data, sessionIV));
                    }
                }

                // An invalid reply is read again up to three times; on the fourth the connection
                // is restarted. With encryption, reconnectBLEAS is used, which also shows an
                // alert; without it, reconnectBLE reconnects silently.
                if (!checkValidData(characteristic)) {

                    reReadStimDataCounter++;
                    convertSignedAtOffset(characteristic, 2);

                    int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    if (reReadStimDataCounter >= 4) {

                        reReadStimDataCounter = 0;
                        byte[] valueChar = characteristic.getValue();

                        if (requiresEncryption && (value == 0x85 || value == 0x51 || value == 0x8) && sendingCommandUnencrypted[0] == valueChar[0] && sendingCommandUnencrypted[1] == valueChar[1] && sendingCommandUnencrypted[2] == valueChar[2] && sendingCommandUnencrypted[3] == valueChar[3]) {
                            reconnectBLEAS();
                        } else if (requiresEncryption) {
                            reconnectBLEAS();
                        } else {
                            reconnectBLE();
                        }

                    } else {
                        gatt.readCharacteristic(characteristic);
                    }
                    return;
                }
                // A valid value is stored and shown, then notifications are requested. The
                // descriptor write callback, or registerForNotification itself when there is no
                // descriptor, moves on to the next characteristic.
                updateCharacteristicData(characteristic);
                registerForNotification(characteristic);
            } catch (Exception ex) {
                Log.e("ERROR", ex.getMessage());
            }
        }

        // Notifications carry the same data as reads, so they are decrypted the same way and
        // passed to updateCharacteristicData, but without the validity check or the re-read
        // counter. A decryption failure is rethrown unchecked.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (characteristic.getService().getUuid().equals(TypeService.DUPLICATE_DISPLAY_SERVICE.getUuid()) || characteristic.getService().getUuid().equals(TypeService.STIM_DATA_INTERFACE_SERVICE.getUuid())) {
                if (requiresEncryption && !isProcessingHandshake) {
                    final byte[] response = characteristic.getValue();
                    byte[] data;

                    try {
                        data = AESHelper.decryptData(privateKey, response, sessionIV);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    characteristic.setValue(data);
                }
            }
            updateCharacteristicData(characteristic);
        }

        // Enabling notifications ends the round trip for this characteristic, so the next queued
        // one is requested.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            requestCharacteristics(gatt);
        }

        // Every write, including the handshake token, is followed by a read of the same
        // characteristic after 40 ms; the reply arrives through onCharacteristicRead.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                Thread.sleep(40);
            } catch (Exception ignored) {
            }
            gatt.readCharacteristic(characteristic);
        }
    };

    /**
     * Sets up the application context in SystemManager before anything else reads it, then removes
     * alarms left for the old receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SystemManager.ensureAppContext(this);
        cancelLegacyBackgroundSyncAlarm();
    }

    /**
     * Starts a connection only once: the running flag set below makes later start requests return
     * at once. With no stored device, no address or a manual disconnect, the service is stopped
     * instead. START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("onStartCommand", "<< Starting the Service...>>");
        // Cleared on every start; readComplianceData sets it after the last compliance record.
        setDataLoadedFromStimDevice(false);

        StimDevice stimDevice = SystemManager.getInstance().getStimDevice(this);

        if (SystemManager.isBleServiceRunning(getApplicationContext())) {
            return START_NOT_STICKY;
        }

        if (stimDevice == null || stimDevice.getAddress() == null || stimDevice.isDisconnectedManually()) {
            stopService(intent);
            return START_NOT_STICKY;
        }

        initBleConnection();
        SystemManager.setBleServiceRunning(this, true);
        return START_NOT_STICKY;
    }

    /**
     * Cancels any pending alarms targeting the legacy AlarmReceiver component.
     */
    private void cancelLegacyBackgroundSyncAlarm() {
        try {
            AlarmManager alarmManager =
                    (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }

            // Legacy receiver component, addressed by class name.
            Intent legacyReceiver = new Intent();
            legacyReceiver.setClassName(getPackageName(), "com.dalvirel.stimontrack.utility.AlarmReceiver");

            // Every pair of request code and flag set is tried. FLAG_NO_CREATE returns only an
            // alarm intent that already exists and null otherwise, so the loop never registers a
            // new one. A combination the platform rejects throws and is skipped.
            int[] requestCodes = {102, 0};
            int[] pendingFlags = {
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE,
                    PendingIntent.FLAG_NO_CREATE
            };

            for (int requestCode : requestCodes) {
                for (int flags : pendingFlags) {
                    try {
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, legacyReceiver, flags);
                        if (pendingIntent != null) {
                            alarmManager.cancel(pendingIntent);
                            pendingIntent.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to cancel legacy AlarmReceiver", e);
        }
    }

    /**
     * Retries every 5 seconds, by sleeping and calling itself, until the adapter exists and
     * connect succeeds. Each attempt also schedules reconnectOnConnectTimeout, so a connection not
     * set up within 25 seconds is torn down and started again. A stored device must exist when
     * this runs.
     */
    public void initBleConnection() {

        StimDevice stimDevice = SystemManager.getInstance().getStimDevice(this);
        String deviceAddress = stimDevice.getAddress();
        if (initBluetoothManager()) {
            reconnectOnConnectTimeout(deviceAddress);
            if (connect(deviceAddress)) {
                return;
            }
        }
        try {

            Thread.sleep(5000);
            initBleConnection();
        } catch (Exception e) {
        }
    }

    /**
     * Posts on the shared SystemManager handler, so any connection state change cancels it through
     * removeCallbacksAndMessages. If the state is still not connected after 25 seconds, the GATT
     * client is closed and initBleConnection starts over, which posts another check.
     */
    public void reconnectOnConnectTimeout(String deviceAddress) {

        SystemManager.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SystemManager.getCurrent_status() != BluetoothGatt.STATE_CONNECTED) {
                    Log.e("reconnect", "_+_+_+_+_+_+_+_+_+_+ RECONNECTING_+_+_+_+_+_+_+_+_++_");
                    disconnect();
                    try {
                        Thread.sleep(200);
                        initBleConnection();
                    } catch (Exception e) {
                    }
                }
            }
        }, 25000);
    }

    /**
     * Caches the manager but reads the adapter again each time; a null adapter means Bluetooth is
     * not available.
     */
    public boolean initBluetoothManager() {

        if (bluetoothManager == null) {
            if ((bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
                return false;
            }
        }
        return (bluetoothAdapter = bluetoothManager.getAdapter()) != null;
    }

    /**
     * Creates a GATT client only when none exists, with autoConnect off and the LE transport. When
     * one exists, it returns true without reconnecting, so callers that want a new connection call
     * disconnect first, which nulls bluetoothGatt. Results arrive later in gattCallback.
     */
    public boolean connect(String address) {

        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            return false;
        }

        if (bluetoothGatt == null) {
            bluetoothGatt = device.connectGatt(getApplicationContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            // Asks the stack to drop cached services so that discovery reads the device's current
            // table.
            refreshDeviceCache(bluetoothGatt);

        }
        return true;
    }

    /**
     * Resetting lastIndex stops a pending compliance watchdog from restarting the download, and
     * clearing isLoading marks the download as ended. The GATT client is closed and nulled, so
     * connect builds a new one.
     */
    public void disconnect() {
        lastIndex = 0;
        SystemManager.isLoading = false;
        if (bluetoothAdapter != null && bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            close();
        }
    }

    /**
     * After the first call, repeated calls return at once.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Returns the handshake state to its start, so the next connection begins with a fresh token
     * exchange.
     */
    public void cleanHandshake() {
        cancelHandshakeTimeout();
        isProcessingHandshake = true;
        sessionIV = null;
        tempIV = null;
    }
    
    /**
     * Starts the handshake timeout. If the device doesn't respond with ASUnlock CONFIRM
     * within HANDSHAKE_TIMEOUT_MS milliseconds, the handshake is considered failed.
     */
    private void startHandshakeTimeout() {
        cancelHandshakeTimeout();
        handshakeHandler.postDelayed(handshakeTimeoutRunnable, HANDSHAKE_TIMEOUT_MS);
    }
    
    /**
     * Cancels any pending handshake timeout.
     */
    private void cancelHandshakeTimeout() {
        handshakeHandler.removeCallbacks(handshakeTimeoutRunnable);
    }

    /**
     * Drops the connection, resets the handshake and reconnects to the stored address after 200
     * ms, without involving the UI.
     */
    public void reconnectBLE() {
        disconnect();
        cleanHandshake();
        SystemManager.setCurrent_status(BluetoothGatt.STATE_DISCONNECTED);
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
        connect(SystemManager.getStimDevice(getBaseContext()).getAddress());
    }

    /**
     * Runs on the presenter's UI thread and, unlike reconnectBLE, does not reconnect: it
     * disconnects, resets the handshake and shows the AS2 alert. A presenter with a view must be
     * bound when this is called.
     */
    public void reconnectBLEAS() {

        getBasePresenter().getView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bluetoothGatt.disconnect();
                disconnect();
                cleanHandshake();
                SystemManager.setCurrent_status(BluetoothGatt.STATE_DISCONNECTED);
                getBasePresenter().showAS2Alert();
            }
        });
    }
    
    /**
     * Runs once per connection attempt: the flag is cleared only on STATE_CONNECTED and set for
     * good in onDestroy. The work is posted to the main thread. It marks the device manually
     * disconnected so that onConnectionStateChange and canItryToReconnect do not reconnect, and
     * tears down the connection. Then it either restores the backup device and restarts through
     * MainActivity, or resets and returns to pairing.
     */
    public void handleHandshakeFailure() {
        // Prevent multiple calls
        if (handshakeFailureHandled) {
            return;
        }
        handshakeFailureHandled = true;
        
        // Cancel any pending handshake timeout
        cancelHandshakeTimeout();
        
        // Find the MainActivity - check current activity or use presenter view
        com.dalvirel.demosot.BasePresenter presenter = getBasePresenter();
        com.dalvirel.demosot.BaseActivity baseActivity = null;
        if (presenter != null) {
            baseActivity = presenter.getView();
        }
        final com.dalvirel.demosot.BaseActivity baseActivityRef = baseActivity;
        
        Runnable handshakeFailureRunnable = new Runnable() {
            @Override
            public void run() {
                // Mark device as manually disconnected to prevent reconnection attempts
                StimDevice stimDevice = SystemManager.getStimDevice(getApplicationContext());
                if (stimDevice != null) {
                    stimDevice.setDisconnectedManually(true);
                    SystemManager.setStimDevice(getApplicationContext(), stimDevice);
                }
                
                // Disconnect and cleanup
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                }
                disconnect();
                cleanHandshake();
                SystemManager.setCurrent_status(BluetoothGatt.STATE_DISCONNECTED);
                
                // Close progress dialog if showing
                if (baseActivityRef != null) {
                    baseActivityRef.closeProgressDialog();
                }
                
                // Get current activity to navigate back to pair screen
                com.dalvirel.demosot.BaseActivity currentActivity = SystemManager.getCurrentActivity();
                
                // Try to restore backup device if available
                if (SystemManager.hasBackupStimDevice(getApplicationContext())
                        && SystemManager.restoreBackupStimDevice(getApplicationContext()) != null) {
                    // Restoring succeeded, so the stored device is now the backup; both branches
                    // below re-enable it.
                    StimDevice restoredDevice = SystemManager.getStimDevice(getApplicationContext());
                    com.dalvirel.demosot.flows.main.MainActivity mainActivity = null;
                    if (currentActivity instanceof com.dalvirel.demosot.flows.main.MainActivity) {
                        mainActivity = (com.dalvirel.demosot.flows.main.MainActivity) currentActivity;
                    } else if (baseActivityRef instanceof com.dalvirel.demosot.flows.main.MainActivity) {
                        mainActivity = (com.dalvirel.demosot.flows.main.MainActivity) baseActivityRef;
                    }
                    
                    if (mainActivity != null) {
                        // Read presenter before the service components are reset
                        com.dalvirel.demosot.BasePresenter presenterOnRebind = mainActivity.getPresenter();
                        
                        // Clear the disconnected manually flag so we can connect
                        if (restoredDevice != null) {
                            restoredDevice.setDisconnectedManually(false);
                            SystemManager.setStimDevice(mainActivity, restoredDevice);
                        }
                        
                        // Show progress dialog
                        SystemManager.setStartBLEService(mainActivity, true);
                        SystemManager.setForceShowProgressDialog(true);
                        SystemManager.setBleServiceRunning(mainActivity, false);
                        mainActivity.showProgressDialogWithCancelOnBack(
                                mainActivity.getString(R.string.msg_wait),
                                mainActivity.onProgressDialogCancel(),
                                true
                        );

                        // The old service is unbound and stopped before the restart, and its GATT
                        // and presenter references are cleared next.
                        if (presenterOnRebind != null) {
                            presenterOnRebind.stopBLEService();
                        }

                        resetBluetoothComponents();
                        stopSelf();

                        final com.dalvirel.demosot.flows.main.MainActivity mainFinal = mainActivity;
                        final com.dalvirel.demosot.BasePresenter presenterOnRebindFinal = presenterOnRebind;
                        // After 400 ms, and only if MainActivity is still alive and a device with
                        // an address is stored, the device is re-enabled, checkPermissions
                        // restarts the flow and the invalid-pairing alert is shown.
                        handshakeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mainFinal.isFinishing() || mainFinal.isDestroyed()) {
                                    return;
                                }
                                StimDevice storedDevice = SystemManager.getStimDevice(mainFinal);
                                if (storedDevice == null || storedDevice.getAddress() == null) {
                                    return;
                                }
                                storedDevice.setDisconnectedManually(false);
                                SystemManager.setStimDevice(mainFinal, storedDevice);
                                SystemManager.setStartBLEService(mainFinal, true);
                                SystemManager.setBleServiceRunning(mainFinal, false);
                                if (presenterOnRebindFinal != null) {
                                    presenterOnRebindFinal.checkPermissions();
                                }

                                PairDevicePresenter.showInvalidAlert(mainFinal);
                            }
                        }, 400L);
                    } else {
                        // No MainActivity available
                        if (restoredDevice != null) {
                            // Without MainActivity, the restored device is re-enabled and the
                            // current screen is sent to main before this service stops.
                            restoredDevice.setDisconnectedManually(false);
                            SystemManager.setStimDevice(getApplicationContext(), restoredDevice);
                        }
                        
                        // Navigate to MainActivity since we have a valid backup device
                        if (currentActivity != null) {
                            SystemManager.navigateToMainAfterFailedHandshakeRestore(currentActivity);
                        }
                        stopBleService();
                    }
                    return;
                }
                
                // No backup device - reset and go back to pairing
                SystemManager.resetInterfaceFailedHandshake(getApplicationContext());
                if (currentActivity != null) {
                    SystemManager.navigateToPairDeviceAfterFailedHandshake(currentActivity);
                }
                stopBleService();
            }
        };
        
        // Run on UI thread
        if (baseActivityRef != null) {
            // Either way the runnable runs on the main thread, where activity and dialog calls are
            // allowed.
            baseActivityRef.runOnUiThread(handshakeFailureRunnable);
        } else {
            // If activity is null, run on main thread anyway
            handshakeHandler.post(handshakeFailureRunnable);
        }
    }

    public void updateProgressDialogMessage(int message) {
        updateProgressDialogMessage(message, -1);
    }

    /**
     * A completionPercentage of -1 shows only the message; any other value is appended, e.g. 25
     * gives "<message> 25%". Nothing happens when no presenter view is bound.
     */
    public void updateProgressDialogMessage(final int message, final int completionPercentage) {

        if (getBasePresenter() == null || getBasePresenter().getView() == null) {
            return;
        }

        getBasePresenter().getView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (completionPercentage == -1) {
                    getBasePresenter().getView().updateProgressMessage(getString(message));
                } else {
                    getBasePresenter().getView().updateProgressMessage(getString(message) + " " + completionPercentage + "%");
                }
            }
        });
    }

    /**
     * A stopped activity blocks reconnection. Otherwise a bound, not destroyed view is required,
     * and the device must not be marked manually disconnected; a null stored device does not block
     * it.
     */
    public boolean canItryToReconnect() {
        StimDevice stimDevice = SystemManager.getStimDevice(getApplicationContext());
        if (getBasePresenter() != null && getBasePresenter().getView() != null && getBasePresenter().getView().isActivityOnStoped()) {
            return false;
        }
        return getBasePresenter() != null && getBasePresenter().getView() != null && !getBasePresenter().getView().isDestroyed() && (stimDevice == null || !stimDevice.isDisconnectedManually());
    }

    /**
     * On disconnect with no visible activity (stopped, destroyed or unbound), the service shuts
     * itself down instead of notifying. Otherwise the state goes to the presenter on the UI
     * thread. The presenter is fetched again there because resetBluetoothComponents may clear it
     * in the meantime.
     */
    public void notifyOnConnectionStateChange(final int newState) {

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (getBasePresenter() != null && getBasePresenter().getView() != null && getBasePresenter().getView().isActivityOnStoped()) {
                disconnect();
                stopBleService();
                return;
            }
            if (getBasePresenter() == null || getBasePresenter().getView() == null || (getBasePresenter().getView().isDestroyed())) {
                disconnect();
                stopBleService();
                return;
            }
        }

        final BasePresenter presenter = getBasePresenter();
        final BaseActivity activity = presenter != null ? presenter.getView() : null;

        if (presenter == null || activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BasePresenter current = getBasePresenter();
                if (current == null) {
                    return;
                }
                current.onConnectionStateChange(newState);
            }
        });
    }

    /**
     * Builds a fresh queue from the services listed in TypeService only and starts the request
     * chain. If getServices returns null, the queue stays as it was and nothing is requested.
     */
    public void discoverCharacteristicForServices(BluetoothGatt gatt) {

        List<BluetoothGattService> services = gatt.getServices();

        if (services != null) {

            queueGattCharacteristics = new LinkedList<>();

            for (BluetoothGattService service : services) {
                if (TypeService.containsUuid(service.getUuid())) {
                    addServiceCharacteristicsToQueue(service);
                }
            }
            requestCharacteristics(gatt);
        }
    }

    /**
     * Every characteristic of the service is queued in discovery order. Only the ultrasound one
     * goes to the front and turns on encryption, so its handshake read is the first request.
     */
    public void addServiceCharacteristicsToQueue(BluetoothGattService service) {
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            Log.e("Characteristic", "               Characteristic UUID: " + characteristic.getUuid().toString());

            if (characteristic.getUuid().equals(TypeCharacteristic.STIM_DATA_ULTRASOUND.getUuid())) {
                requiresEncryption = true;
                queueGattCharacteristics.addFirst(characteristic);
            } else {
                queueGattCharacteristics.add(characteristic);
            }
        }
    }

    /**
     * Takes the next characteristic and clears per-command state so the re-read counter and the
     * echo comparison start fresh; an empty queue ends the chain. Device-information and display
     * characteristics are read directly. A data-interface characteristic is read during the
     * handshake and otherwise starts the data command sequence, with the calendar tab disabled
     * while data loads. A characteristic of any other service gets no request, which also ends the
     * chain.
     */
    public void requestCharacteristics(final BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = queueGattCharacteristics.poll();
        sendingCommand = null;
        sendingCommandUnencrypted = null;
        reReadStimDataCounter = 0;

        if (characteristic != null) {

            try {

                UUID serviceUuid = characteristic.getService().getUuid();
                if (serviceUuid.equals(TypeService.DEVICE_INFORMATION_SERVICE.getUuid())) {
                    gatt.readCharacteristic(characteristic);
                } else if (serviceUuid.equals(TypeService.DUPLICATE_DISPLAY_SERVICE.getUuid())) {
                    gatt.readCharacteristic(characteristic);
                } else if (serviceUuid.equals(TypeService.STIM_DATA_INTERFACE_SERVICE.getUuid())) {

                    if (getBasePresenter() != null && getBasePresenter().getView() != null && getBasePresenter().getView() instanceof MainActivity) {
                        ((MainActivity) getBasePresenter().getView()).disableCalendarNavigationTab();
                    }

                    if (requiresEncryption && isProcessingHandshake) {
                        gatt.readCharacteristic(characteristic);
                        return;
                    }

                    processFirmwareVersionLogic();
                }

            } catch (Exception ex) {
                Log.e("ERROR", ex.getMessage());
            }
        }
    }

    /**
     * Firmware "1.0" uses the single phase 1 summary command. Any other revision that passes the
     * check starts the phase 2 sequence with the support-phone command; otherwise the user is
     * asked to upgrade the app.
     */
    private void processFirmwareVersionLogic() {

        if (firmwareVersionSupported()) {
            if (getFirmwareRevision().equals("1.0")) {
                phase1StimDataReadWriteActions();
            } else {
                phase2StimDataReadWriteActions();
            }
        } else {
            showFirmwareUpdateAlert();
        }
    }

    /**
     * The Upgrade button opens the store listing, finishes the current activity and ends the
     * process with System.exit.
     */
    public void showFirmwareUpdateAlert() {
        getBasePresenter().getView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemManager.showAlert(
                        SystemManager.getCurrentActivity(),
                        getString(R.string.alert),
                        getString(R.string.app_upgrade_alert_title),
                        getString(R.string.upgrade),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SystemManager.openStimOnTrackOnPlayStore(getApplicationContext());
                                SystemManager.getCurrentActivity().finish();
                                System.exit(0);
                            }
                        });
            }
        });
    }

    public boolean firmwareVersionSupported() {
        return !SystemManager.getSupportedFirmwareVersion().contains(getFirmwareRevision());
    }

    /**
     * Returns false, meaning read again, when the reply still repeats the sent command. For
     * replies starting 0x85 or 0x51, that is when the first four bytes equal the command. For a
     * 0x08 reply to a 0x08 request, the reply is valid only when its bytes 0 to 2 match command
     * bytes 0, 2 and 3, the record index: request {0x08,0x01,0x00,0x05} needs a reply starting
     * 0x08,0x00,0x05. With no command pending or an empty value, the data is accepted.
     */
    public boolean checkValidData(BluetoothGattCharacteristic characteristic) {

        final byte[] data = characteristic.getValue();
        if (sendingCommandUnencrypted != null && data.length > 0) {
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            if (value == 0x85 || value == 0x51) {
                if (sendingCommandUnencrypted[0] == data[0] && sendingCommandUnencrypted[1] == data[1] && sendingCommandUnencrypted[2] == data[2] && sendingCommandUnencrypted[3] == data[3]) {
                    return false;
                }
            } else if (sendingCommandUnencrypted[0] == 0x08 && value == 0x08) {
                return sendingCommandUnencrypted[0] == data[0] && sendingCommandUnencrypted[2] == data[1] && sendingCommandUnencrypted[3] == data[2];
            }
        }
        return true;
    }

    /**
     * Unknown characteristics and those with format 0 become strings; the others are read as an
     * integer of their format at offset 0. For STIM_DATA that integer is the reply id, which picks
     * the parser and the next command: 0x08 compliance record, 0x32 asks for last status, 0x85
     * support phone, 0xCC last status, 0x50 and 0x51 summaries.
     */
    public void updateCharacteristicData(BluetoothGattCharacteristic characteristic) {

        TypeCharacteristic typeCharacteristic = TypeCharacteristic.findByUuid(characteristic.getUuid());
        STIMCharacteristic stimCharacteristic;

        if (typeCharacteristic == null || typeCharacteristic.getFormat() == 0x0) {
            byte[] value = characteristic.getValue();
            stimCharacteristic = new STIMCharacteristic<>(typeCharacteristic, new String(value));
        } else {
            int value = characteristic.getIntValue(typeCharacteristic.getFormat(), 0);
            stimCharacteristic = new STIMCharacteristic<>(typeCharacteristic, value);
            if (stimCharacteristic.getTypeCharacteristic() == TypeCharacteristic.STIM_DATA) {

                switch (value) {
                    case 0x08:
                        readComplianceData(characteristic);
                        break;
                    case 0x25:
                        break;
                    case 0x32:
                        writeStimCharacteristic(DataCommandTable.LAST_OPERATION_STATUS.getBytes());
                        break;
                    case 0x85:
                        stimCharacteristic.setValue(readPatientServicesPhoneNumber(characteristic));
                        break;
                    case 0xCC:
                        stimCharacteristic.setValue(readStatusOfLastOperation(characteristic));
                        if (updateTimeZoneOnDeviceFlag) {
                            startWriteActionComplianceRecords();
                        }
                        break;
                    case 0x50:
                        stimCharacteristic.setValue(readPhase1MultiplexedData(characteristic));
                        break;
                    case 0x51:
                        Phase2MultiplexedData phase2 = readPhase2MultiplexedData(characteristic);
                        if (phase2 != null) {
                            stimCharacteristic.setValue(phase2);
                        }
                        break;
                    default:
                        // An unknown reply in encrypted mode restarts the phase 2 sequence while a
                        // download is running, and otherwise reconnects with the AS2 alert.
                        if (requiresEncryption) {
                            if (SystemManager.isLoading) {
                                phase2StimDataReadWriteActions();
                            } else {
                                reconnectBLEAS();
                            }
                        }
                        break;
                }
            }
        }

        // Data transfer characteristics are not saved or shown here
        if (!(stimCharacteristic.getTypeCharacteristic() == TypeCharacteristic.STIM_DATA || stimCharacteristic.getTypeCharacteristic() == TypeCharacteristic.STIM_DATA_ULTRASOUND)) {
            // The value's toString is what gets stored, so string characteristics keep their text
            // and integer ones their decimal form.
            saveDeviceCharateristicsValues(typeCharacteristic, stimCharacteristic.getValue().toString());
            populateDataInTheUI(stimCharacteristic);
        }
    }

    /**
     * The firmware revision is cut to its first three characters, so the value must be at least
     * three characters long. A model number is stored, and the first one read while readNewModel
     * is set also triggers ACHC and survey synchronization. Every known characteristic then
     * refreshes the stored device info.
     */
    public void saveDeviceCharateristicsValues(TypeCharacteristic typeCharacteristic, String value) {
        StimDevice stimDevice = SystemManager.getInstance().getStimDevice(BleService.this);
        if (typeCharacteristic != null) {
            switch (typeCharacteristic) {
                case FIRMWARE_REVISION:
                    firmwareRevision = value.substring(0, 3);
                    stimDevice.setFirmwareVersion(firmwareRevision);
                    SystemManager.getInstance().setStimDevice(BleService.this, stimDevice);
                    break;
                case MODEL_NUMBER:
                    SystemManager.getInstance().setLastModelNumberConnected(BleService.this, value);
                    stimDevice.setModelNumber(value);
                    SystemManager.getInstance().setStimDevice(BleService.this, stimDevice);
                    if (SystemManager.readNewModel) {
                        SystemManager.readNewModel = false;
                        SystemManager.synchronizeACHC(this);
                        SystemManager.synchronizeSurveyData(this);
                    }
                    break;
            }

            SystemManager.getInstance().updateStimDeviceInfoFromBle(stimDevice, getApplicationContext());
        }
    }

    /**
     * Stores the value first, then hands it to the presenter on the UI thread if one is bound.
     */
    public void populateDataInTheUI(final STIMCharacteristic stimCharacteristic) {

        persistData(stimCharacteristic);

        if (getBasePresenter() != null && getBasePresenter().getView() != null) {
            getBasePresenter().getView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getBasePresenter() != null && stimCharacteristic != null) {
                        getBasePresenter().populateDataInTheUI(stimCharacteristic);
                    }
                }
            });
        }
    }

    /**
     * The value replaces any earlier one of the same type in SystemManager's map. A
     * device-information code of 0 makes the service reconnect to the stored address after 200 ms.
     */
    public void persistData(STIMCharacteristic stimCharacteristic) {

        SystemManager.getStimCharacteristicHashMap().put(stimCharacteristic.getTypeCharacteristic(), stimCharacteristic);

        if (stimCharacteristic.getTypeCharacteristic() == TypeCharacteristic.PEMF_DEVICE_INFORMATION_CODE) {

            int data = (Integer) SystemManager.getStimCharacteristicHashMap().get(TypeCharacteristic.PEMF_DEVICE_INFORMATION_CODE).getValue();

            if ((Integer) stimCharacteristic.getValue() == 0) {
                disconnect();
                SystemManager.setCurrent_status(BluetoothGatt.STATE_DISCONNECTED);
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                connect(SystemManager.getStimDevice(getBaseContext()).getAddress());
            }
        }
    }

    /**
     * Turns on local notification delivery and writes the descriptor, after which
     * onDescriptorWrite requests the next characteristic. Without a descriptor the next one is
     * requested here, so the chain continues either way.
     */
    public void registerForNotification(BluetoothGattCharacteristic characteristic) {

        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor configDescriptor = characteristic.getDescriptor(CONFIGURATION_DESCRIPTOR);

        if (configDescriptor != null) {
            configDescriptor.setValue(
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(configDescriptor);
        } else {
            requestCharacteristics(bluetoothGatt);
        }
    }

    /**
     * Calls BluetoothGatt's non-public refresh method through reflection; any failure, including
     * the method's absence, yields false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get LocalBinder and call getService for direct access to this instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        cancelHandshakeTimeout();
        // Setting this makes a disconnect callback that arrives after destruction take the short
        // cleanup path instead of reconnecting or navigating.
        handshakeFailureHandled = true; // Prevent any further handshake failure handling
        disconnect();
        super.onDestroy();
        SystemManager.setBleServiceRunning(this, false);
    }

    public void setBasePresenter(BasePresenter basePresenter) {
        this.basePresenter = basePresenter;
    }

    public BasePresenter getBasePresenter() {
        return basePresenter;
    }

    private void phase1StimDataReadWriteActions() {
        // A single command whose 0x50 reply readPhase1MultiplexedData parses.
        writeStimCharacteristic(DataCommandTable.MULTIPLXED_DATA_PHASE_1.getBytes());
    }

    /**
     * Pauses 150 ms, then starts the phase 2 chain: support phone (0x85 reply), phase 2 summary
     * (0x51), an optional time zone, then compliance records.
     */
    private void phase2StimDataReadWriteActions() {
        try {
            Thread.sleep(150);
        } catch (Exception e) {
        }
        writeStimCharacteristic(DataCommandTable.CUSTOMER_SERVICE_PHONE.getBytes());
    }

    /**
     * Takes 14 characters from byte 1 onward; a value without digits or starting with "0" is
     * replaced by a fallback chosen by model number. The phone is stored on the device whatever
     * the reply id, and the phase 2 summary is requested next, so this step always advances the
     * chain.
     */
    private SupportPhoneData readPatientServicesPhoneNumber(BluetoothGattCharacteristic characteristic) {

        StimDevice stimDevice = SystemManager.getInstance().getStimDevice(BleService.this);
        SupportPhoneData supportPhoneData = new SupportPhoneData();
        reReadStimDataCounter = 0;
        int id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if (id == 0x85) {
            customerCarePhone = characteristic.getStringValue(1).substring(0, 14);
            if (customerCarePhone == null || !customerCarePhone.matches(".*\\d+.*") || customerCarePhone.startsWith("0")) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                // Fallback number depends on the device model
                if (stimDevice != null && stimDevice.getModelNumber().equals("5404")) {
                    customerCarePhone = "1-800-555-0100";
                } else {
                    customerCarePhone = "1-800-555-0199";
                }
            }
            supportPhoneData.setId(id);
            supportPhoneData.setSupportPhoneNumber(customerCarePhone);
        }
        stimDevice.setCustomerCarePhoneNumber(customerCarePhone);
        SystemManager.getInstance().setStimDevice(BleService.this, stimDevice);
        writeStimCharacteristic(DataCommandTable.MULTIPLXED_DATA_PHASE_2.getBytes());

        return supportPhoneData;
    }

    /**
     * Parses the 0x51 summary. Byte 0 is the id; big-endian 16-bit fields sit at 1 min, 3 max, 5
     * prescribed, 7 calendar usage, 9 treatment days and 11 time-zone minutes; five characters of
     * compliance text start at byte 13, and a flag sits at byte 19. A flag other than 1 leaves for
     * the demo pairing screen and returns null. Valid data updates DeviceInfo; invalid data is
     * logged and the connection restarted. Then either a time-zone write or the compliance
     * download follows.
     */
    private Phase2MultiplexedData readPhase2MultiplexedData(BluetoothGattCharacteristic characteristic) {

        StimDevice stimDevice = SystemManager.getInstance().getStimDevice(BleService.this);
        reReadStimDataCounter = 0;
        Phase2MultiplexedData phase2MultiplexedData = new Phase2MultiplexedData();
        // Cleared so that a time-zone mismatch found below can send a new write.
        updateTimeZoneOnDeviceFlag = false;

        byte[] valueBytes = characteristic.getValue();
        // Signed decimal bytes separated by spaces, e.g. "81 0 30 ", kept only for error logs and
        // analytics.
        String bleDataStr = "";
        for (int k = 0; k < valueBytes.length; k++) {
            bleDataStr += valueBytes[k] + " ";
        }

        // Creates a DeviceInfo for a serial number seen for the first time; it is saved only after
        // a 0x51 reply is parsed.
        deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());

        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            deviceInfo.setSerialNumber(stimDevice.getSerialNumber());
            deviceInfo.setModelNumber(stimDevice.getModelNumber());
            deviceInfo.setDeviceName(stimDevice.getDeviceName());
            deviceInfo.setCreationDate(SystemManager.getTodayDate());
            deviceInfo.setPhoneModel(Build.MODEL);
            deviceInfo.setPhoneOS(Build.VERSION.RELEASE);
            deviceInfo.setMobileDeviceType("Android");
            deviceInfo.setAppSoftwareVersion("4.1.0");
            deviceInfo.setDeviceTokenFCM(SystemManager.getPreferenceValue(getApplicationContext(), "deviceTokenFCM"));
            deviceInfo.setDeviceToken(SystemManager.getPreferenceValue(getApplicationContext(), "deviceTokenFCM"));
            deviceInfo.setSendPushNotification(true);
            deviceInfo.setCountryCode(SystemManager.getPreferenceValue(getApplicationContext(), "countryCode"));
            try {
                Log.e("ONE UI VERSION","****************** "+ SystemManager.getOneUiVersion(getApplicationContext())+"  **************");
                deviceInfo.setMobileVendorOS(SystemManager.getOneUiVersion(getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (id == 0x51) {
            int offSet = 0;
            phase2MultiplexedData.setId(id);
            // convertSignedAtOffset reads two bytes, high byte first; the prefix ++ and the += 2
            // steps move offSet through 1, 3, 5, 7, 9 and 11.
            phase2MultiplexedData.setMinPrescribedTime(convertSignedAtOffset(characteristic, ++offSet));
            phase2MultiplexedData.setMaxPrescribedTime(convertSignedAtOffset(characteristic, offSet += 2));
            phase2MultiplexedData.setPrescribedTime(convertSignedAtOffset(characteristic, offSet += 2));
            phase2MultiplexedData.setTotalCalendarUsage(convertSignedAtOffset(characteristic, offSet += 2));
            phase2MultiplexedData.setTotalTreatmentDays(convertSignedAtOffset(characteristic, offSet += 2));
            phase2MultiplexedData.setTimeZoneOffset(convertSignedAtOffset(characteristic, offSet += 2));

            // offSet is 11 here, so the text starts at byte 13; getStringValue runs to the end of
            // the value, and the first five characters, e.g. "87.50", are parsed.
            String compliancePercentageString = characteristic.getStringValue(offSet + 2).substring(0, 5);

            float compliancePercentage = 0;
            try {
                // Non-numeric text leaves compliancePercentage at 0 and queues a re-read, but
                // parsing goes on with 0.
                compliancePercentage = Float.parseFloat(compliancePercentageString);
            } catch (NumberFormatException pe) {
                bluetoothGatt.readCharacteristic(characteristic);
            }

            phase2MultiplexedData.setCompliancePercentage(compliancePercentageString);
            int isDemo = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 19);
            // Any flag value except 1 closes the progress dialog, resets demo state, sends the
            // user to the demo pairing screen and stops the service; the caller skips the null
            // result.
            if (isDemo != 1) {
                phase2MultiplexedData.setIsDemo(false);
                BaseActivity baseActivity = getBasePresenter().getView();
                baseActivity.closeProgressDialog();
                SystemManager.resetInterfaceDemoMode(baseActivity);
                SystemManager.navigateBackDemo = true;
                SystemManager.navigateToPairDeviceForDemoMode(SystemManager.getCurrentActivity());
                baseActivity.finish();
                stopBleService();
                return null;
            } else {
                phase2MultiplexedData.setIsDemo(true);
            }

            // The prescription values are copied to the in-memory device object before validation.
            stimDevice.setMinPrescribedTime(phase2MultiplexedData.getMinPrescribedTime());
            stimDevice.setMaxPrescribedTime(phase2MultiplexedData.getMaxPrescribedTime());
            stimDevice.setPrescribedTime(phase2MultiplexedData.getPrescribedTime());

            // Valid data replaces the DeviceInfo summary and sets the fields that drive download
            // progress and the time-zone check; demo data also fills trend data.
            if (validateBLEMux2Data(phase2MultiplexedData, compliancePercentage)) {
                Log.e("Validate", "**********BLE MUX Valid*********");
                deviceInfo.setTotalCalendarUsage(phase2MultiplexedData.getTotalCalendarUsage());
                deviceInfo.setTotalTreatmentDays(phase2MultiplexedData.getTotalTreatmentDays());
                // The progress denominator is the calendar usage, not the treatment days.
                totalTreatmentDays = phase2MultiplexedData.getTotalCalendarUsage();
                timeZoneOffset = phase2MultiplexedData.getTimeZoneOffset();
                deviceInfo.setTimeOffset(timeZoneOffset);
                deviceInfo.setOverallCompliance(compliancePercentage);
                deviceInfo.setDemo(phase2MultiplexedData.getIsDemo());
                if (deviceInfo.isDemo()) {

                    SystemManager.populateTrendData(this);
                }
            } else {
                // An invalid summary is written to the error log and to analytics with its raw
                // bytes, then the connection is dropped and set up again after 200 ms.
                writeCharacteristicToErrorLog(totalTreatmentDays, bleDataStr, stimDevice);
                try {
                    Bundle params = new Bundle();
                    params.putString("raw_data", bleDataStr);
                    params.putString("min_prescribed_time", "" + phase2MultiplexedData.getMinPrescribedTime());
                    params.putString("max_prescribed_time", "" + phase2MultiplexedData.getMaxPrescribedTime());
                    params.putString("prescribed_time", "" + phase2MultiplexedData.getPrescribedTime());
                    params.putString("total_calendar_usage", "" + phase2MultiplexedData.getTotalCalendarUsage());
                    params.putString("total_treatment_days", "" + phase2MultiplexedData.getTotalTreatmentDays());
                    params.putString("total_calendar_usage", "" + phase2MultiplexedData.getTotalCalendarUsage());
                    params.putString("time_zone_offset", "" + phase2MultiplexedData.getTimeZoneOffset());
                    params.putString("overall_compliance", "" + compliancePercentageString);
                    SystemManager.logEvent("readMultiplexedDataPhase2", params);
                    logBundle(params);
                } catch (Exception exception) {
                    Log.e("ERROR", exception.getMessage());
                    exception.printStackTrace();
                }
                disconnect();
                SystemManager.setCurrent_status(BluetoothGatt.STATE_DISCONNECTED);
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                connect(SystemManager.getStimDevice(getBaseContext()).getAddress());
            }
            try {
                deviceInfo.save();
            } catch (Exception e) {
            }
        }

        // The time zone is checked even after invalid or non-0x51 data, using the last stored
        // offset. With no change, compliance records are requested at once; with a change, they
        // wait for the status reply.
        if (!shouldUpdateDeviceTimeZone(timeZoneOffset)) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }
            startWriteActionComplianceRecords();
        }
        return phase2MultiplexedData;
    }

    /**
     * Logs every bundle entry as JSON; a key that cannot be wrapped is logged and skipped.
     */
    public void logBundle(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
                e.printStackTrace();
            }
        }
        Log.e("Bundle", "SpecialTrack: " + jsonObject.toString());
    }

    /**
     * Parses the 0x50 summary: prescribed time at bytes 1-2, a compliance byte at 3, calendar
     * usage at 4-5, treatment days at 6-7 and time-zone minutes at 8-9, each 16-bit field
     * big-endian. Validation, error logging, reconnect and the next step follow the same rules as
     * the phase 2 parser.
     */
    private Phase1MultiplexedData readPhase1MultiplexedData(BluetoothGattCharacteristic characteristic) {

        StimDevice stimDevice = SystemManager.getInstance().getStimDevice(BleService.this);
        Phase1MultiplexedData phase1MultiplexedData = new Phase1MultiplexedData();
        updateTimeZoneOnDeviceFlag = false;
        reReadStimDataCounter = 0;
        deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());

        byte[] valueBytes = characteristic.getValue();
        String bleDataStr = "";

        for (int k = 0; k < valueBytes.length; k++) {
            bleDataStr += valueBytes[k] + " ";
        }

        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            deviceInfo.setSerialNumber(stimDevice.getSerialNumber());
            deviceInfo.setModelNumber(stimDevice.getModelNumber());
            deviceInfo.setCreationDate(SystemManager.getTodayDate());
            deviceInfo.setDeviceName(stimDevice.getDeviceName());
            deviceInfo.setCreationDate(SystemManager.getTodayDate());
            deviceInfo.setPhoneModel(Build.MODEL);
            deviceInfo.setPhoneOS(Build.VERSION.RELEASE);
            deviceInfo.setMobileDeviceType("Android");
            deviceInfo.setAppSoftwareVersion("4.1.0");
            deviceInfo.setDeviceTokenFCM(SystemManager.getPreferenceValue(getApplicationContext(), "deviceTokenFCM"));
            deviceInfo.setDeviceToken(SystemManager.getPreferenceValue(getApplicationContext(), "deviceTokenFCM"));
            deviceInfo.setSendPushNotification(true);
        }

        int id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (id == 0x50) {
            int offSet = 0;
            phase1MultiplexedData.setId(id);
            // offSet stays 1 after the increment, so the following offsets are fixed at 3, 4, 6
            // and 8.
            phase1MultiplexedData.setPrescribedTime(convertSignedAtOffset(characteristic, ++offSet));
            phase1MultiplexedData.setCompliancePercentage(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offSet + 2));
            phase1MultiplexedData.setTotalCalendarUsage(convertSignedAtOffset(characteristic, offSet + 3));
            phase1MultiplexedData.setTotalTreatmentDays(convertSignedAtOffset(characteristic, offSet + 5));
            phase1MultiplexedData.setTimeZoneOffset(convertSignedAtOffset(characteristic, offSet + 7));

            stimDevice.setPrescribedTime(phase1MultiplexedData.getPrescribedTime());

            if (validateBLEMux1Data(phase1MultiplexedData)) {
                deviceInfo.setOverallCompliance(phase1MultiplexedData.getCompliancePercentage());
                deviceInfo.setTotalCalendarUsage(phase1MultiplexedData.getTotalCalendarUsage());
                deviceInfo.setTotalTreatmentDays(phase1MultiplexedData.getTotalTreatmentDays());
                totalTreatmentDays = phase1MultiplexedData.getTotalCalendarUsage();
                timeZoneOffset = phase1MultiplexedData.getTimeZoneOffset();
                deviceInfo.setTimeOffset(timeZoneOffset);
            } else {
                writeCharacteristicToErrorLog(totalTreatmentDays, bleDataStr, stimDevice);
                try {
                    Bundle params = new Bundle();
                    params.putString("raw_data", bleDataStr);
                    params.putString("prescribed_time", "" + phase1MultiplexedData.getPrescribedTime());
                    params.putString("total_calendar_usage", "" + phase1MultiplexedData.getTotalCalendarUsage());
                    params.putString("total_treatment_days", "" + phase1MultiplexedData.getTotalTreatmentDays());
                    params.putString("total_calendar_usage", "" + phase1MultiplexedData.getTotalCalendarUsage());
                    params.putString("time_zone_offset", "" + phase1MultiplexedData.getTimeZoneOffset());
                    SystemManager.logEvent("readMultiplexedDataPhase1", params);
                    logBundle(params);
                } catch (Exception exception) {
                    Log.e("ERROR", exception.getMessage());
                    exception.printStackTrace();
                }

                disconnect();
                SystemManager.setCurrent_status(BluetoothGatt.STATE_DISCONNECTED);
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                connect(SystemManager.getStimDevice(getBaseContext()).getAddress());
            }
            try {
                deviceInfo.save();
            } catch (Exception e) {
            }
        }

        if (!shouldUpdateDeviceTimeZone(timeZoneOffset)) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }
            startWriteActionComplianceRecords();
        }

        return phase1MultiplexedData;
    }

    /**
     * Parses one 0x08 daily record: day index at bytes 1-2 (big-endian), month at 3, day at 4,
     * year at 5-6 read as UINT16 (little-endian on Android), sessions at 7, used minutes at 8-9,
     * prescribed minutes at 10-11 and motion count at 12-13. A valid date saves the record and
     * requests the next index; an invalid date is the end marker and runs the final checks.
     */
    private void readComplianceData(BluetoothGattCharacteristic characteristic) {

        StimDevice stimDevice = SystemManager.getInstance().getStimDevice(BleService.this);
        UploadDataToServer uploadDataToServer = new UploadDataToServer();
        ComplianceDetail compliance = new ComplianceDetail();
        reReadStimDataCounter = 0;
        int id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if (id == 0x08) {
            int offSet = 0;
            short dayIndex = convertSignedAtOffset(characteristic, ++offSet);

            int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offSet + 2);
            int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offSet + 3);
            int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offSet + 4);

            // Calendar months start at 0, hence month - 1.
            Calendar calendar = new GregorianCalendar(year, month - 1, day);

            if (deviceInfo != null) {
                // An existing record for the same day index is updated instead of duplicated,
                // which matters because each download reads the last stored day again.
                compliance = deviceInfo.getComplianceDetailsContainsDayIndex(stimDevice.getSerialNumber(), dayIndex);

                if (compliance == null) {
                    compliance = new ComplianceDetail();
                }
            }

            compliance.setCommandIssued("" + id);
            compliance.setDayIndex(dayIndex);
            compliance.setUsageDate(calendar.getTime());
            int numberOfSessions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offSet + 6);
            compliance.setSessionCount(numberOfSessions);
            compliance.setUsedMinutes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offSet + 7));
            compliance.setPrescribedMinutes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offSet + 9));
            compliance.setMotionCount(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offSet + 11));

            // Float division, rounded and capped at 100: 20 of 30 minutes gives 67, and 45 of 30
            // gives 150, then 100. Zero prescribed minutes gives infinity and so 100, or 0 when
            // used minutes are also 0.
            int percentage = Math.round((float) compliance.getUsedMinutes() * 100 / compliance.getPrescribedMinutes());

            if (percentage > 100) {
                percentage = 100;
            }

            compliance.setCompliancePercentage(percentage);
            compliance.setCompliancePercentage(percentage);

            compliance.setCreationDate(SystemManager.getTodayDate());

            if (isDateValid(year, month, day)) {
                if (deviceInfo != null) {
                    compliance.setDeviceInfo(deviceInfo);
                    // Day index 0 marks the first treatment day, and the expiry date is set 365
                    // days after it.
                    if (compliance.getDayIndex() == 0) {
                        deviceInfo.setFirstUsageDate(compliance.getUsageDate());
                        stimDevice.setFirstTreatmentDate(compliance.getUsageDate());
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(deviceInfo.getFirstUsageDate());
                        cal.add(Calendar.DATE, 365);
                        deviceInfo.setExpireDate(cal.getTime());
                        deviceInfo.save();
                    }
                    stimDevice.setLastTreatmentDate(compliance.getUsageDate());
                    SystemManager.getInstance().setStimDevice(this, stimDevice);
                    try {
                        compliance.save();
                    } catch (Exception e) {
                        Log.e(" Save exception: ", e.getMessage());
                        writeErrorLogToDatabase(1001, e.getMessage(), stimDevice);
                    }

                }
                // Runs even without a DeviceInfo, so the download continues although nothing is
                // saved.
                moveToNextUsageRecord(compliance.getDayIndex());
            } else {
                // An invalid date ends the download: the record count and the treatment days are
                // checked, the completion date is stored and the calendar is enabled again. Either
                // check may delete the stored records and restart the connection.
                logErrorOnIndexNumberError(dayIndex);
                validateTotalTreatmentDays();
                Log.e("Validate TreatmentDays", "Validating Day Index and TotalTreatmentDays is Done");
                SystemManager.isLoading = false;
                SystemManager.savePreferenceValue(getApplicationContext(), getString(R.string.last_updated_day_key), new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date()));
                setDataLoadedFromStimDevice(true);
                SystemManager.isReconnecting = true;
                uploadDataToServer.getSalesRepData(this);
                if (getBasePresenter() != null && getBasePresenter().getView() != null && getBasePresenter().getView() instanceof MainActivity) {
                    ((MainActivity) getBasePresenter().getView()).enableCalendarNavigationTab();
                    getBasePresenter().getView().closeProgressDialog();
                    SystemManager.setCanReadInstantGratification(true);
                }
            }
        }
    }

    /**
     * Valid when no local list exists, or when the ending index equals the record count or the
     * count minus one; records for days 0-9 accept 9 or 10 and reject 12.
     */
    private boolean validateDayIndexNumbers(int dayIndex) {
        readLocalComplianceFromPhone();

        if (complianceDetailSorted == null || complianceDetailSorted.size() == dayIndex || complianceDetailSorted.size() - 1 == dayIndex) {
            return true;
        }
        return false;
    }

    /**
     * The first mismatch deletes the local records, waits 5 seconds and reconnects so the full
     * history is read again. The retry counter in SystemManager allows one such retry; after that,
     * the records are deleted and the app exits.
     */
    private void logErrorOnIndexNumberError(int calendarDays) {
        if (!validateDayIndexNumbers(calendarDays)) {

            StimDevice stimDevice = SystemManager.getInstance().getStimDevice(BleService.this);
            int retryCounter = SystemManager.getReadAginComplianceOnCorruptData();

            if (retryCounter < 1) {
                SystemManager.setReadAginComplianceOnCorruptData(SystemManager.getReadAginComplianceOnCorruptData() + 1);
                writeErrorLogToDatabase(1002, "Incorrect Number of Compliance records with comparison to Day Index", stimDevice);
                deviceInfo.deleteAllCompliances(stimDevice.getSerialNumber());
                disconnect();
                try {
                    Thread.sleep(5000);
                    initBleConnection();
                } catch (Exception e) {
                }
            } else {
                Log.e("VAlUE", "****************finish()*****" + retryCounter);
                writeErrorLogToDatabase(1003, "unable to read compliance data when day index and number of records don't match., closed the App", stimDevice);
                deviceInfo.deleteAllCompliances(stimDevice.getSerialNumber());
                getBasePresenter().getView().closeProgressDialog();
                SystemManager.getCurrentActivity().finish();
                System.exit(0);
            }
        }
    }


    /**
     * Leaves complianceDetailSorted unchanged when no device or DeviceInfo is found.
     */
    private void readLocalComplianceFromPhone() {
        try {
            StimDevice stimDevice = SystemManager.getInstance().getStimDevice(BleService.this);

            if(stimDevice == null){
                return;
            }

            DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
            if(deviceInfo != null){
                complianceDetailSorted = deviceInfo.getComplianceDetailsOrderByDayIndex(stimDevice.getSerialNumber());
            }
        } catch (Exception e) {
            Log.e(" Save exception: ", e.getMessage());
        }
    }

    /**
     * Counts local days whose used minutes reached the prescription, excluding today, and compares
     * the count with the summary's treatment days. A difference over 1 deletes the records and
     * reconnects after 5 seconds: 20 against 18 restarts, 20 against 19 passes. Every index from 0
     * up to the list size must have a record.
     */
    private void validateTotalTreatmentDays() {
        readLocalComplianceFromPhone();
        int complianceDay = 0;
        StimDevice stimDevice = SystemManager.getInstance().getStimDevice(BleService.this);
        if (complianceDetailSorted != null) {
            for (int i = 0; i < complianceDetailSorted.size(); i++) {
                ComplianceDetail compliance = deviceInfo.getComplianceDetailsContainsDayIndex(stimDevice.getSerialNumber(), i);
                if (compliance.getUsedMinutes() >= compliance.getPrescribedMinutes() && !SystemManager.getFormatedDate(compliance.getUsageDate()).equals(SystemManager.getFormatedDate(SystemManager.getTodayDate()))) {
                    complianceDay++;
                }
            }
        }
        int totalTreatmentDays = deviceInfo.getTotalTreatmentDays();
        int validValue = totalTreatmentDays - complianceDay;
        if (Math.abs(validValue) > 1) {
            Log.e("TreatmentDays", "############### Validating Total Treatment Days ######## MUX Data : " + totalTreatmentDays + "## compliance data : " + complianceDay);
            writeErrorLogToDatabase(1006, "Validation fail for total treatment days", stimDevice);
            deviceInfo.deleteAllCompliances(SystemManager.getStimDevice(BleService.this).getSerialNumber());
            disconnect();
            try {
                Thread.sleep(5000);
                initBleConnection();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses a 0xCC reply, whose status is byte 1. When a prescribed-time update is pending, its
     * alert is shown with that status and the pending flag is cleared.
     */
    private LastStatusData readStatusOfLastOperation(BluetoothGattCharacteristic characteristic) {

        LastStatusData lastStatusData = new LastStatusData();
        reReadStimDataCounter = 0;

        SettingsPresenter settingsPresenter = new SettingsPresenter();
        int id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (id == 0xCC) {
            int offSet = 0;
            lastStatusData.setId(id);
            lastStatusData.setLastStatus(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ++offSet));
        }

        if (isUpdatePrescribedTimeFlag()) {
            if (lastStatusData.getLastStatus() == 1) {
                // 1 for success
                showPrescribedTimeUpdateAlert(lastStatusData.getLastStatus());
            } else {
                showPrescribedTimeUpdateAlert(lastStatusData.getLastStatus());
            }
            setUpdatePrescribedTimeFlag(false);
        }
        return lastStatusData;
    }

    /**
     * Returns a number-byte array that starts with from and is filled with random bytes after it;
     * from must not be longer than number. A 4-byte command padded to 16 gets 12 random bytes.
     */
    private byte[] initializeAndCopyArray(byte[] from, int number) {
        byte[] byteArray = new byte[number];
        SecureRandom random = new SecureRandom();
        for (int idx = from.length; idx < byteArray.length; idx++)
            byteArray[idx] = (byte) random.nextInt();
        for (int idx = 0; idx < from.length; idx++)
            byteArray[idx] = from[idx];
        return byteArray;
    }

    /**
     * Always writes to STIM_DATA in the data-interface service and returns false when not
     * connected or when either is missing. In encrypted mode the command is padded to the 16-byte
     * AES block with random bytes and encrypted with sessionIV, and the plaintext is kept for
     * checkValidData. The write result arrives in onCharacteristicWrite, which reads the reply
     * back.
     */
    private boolean writeStimCharacteristic(final byte[] DataCommand) {

        if (SystemManager.getCurrent_status() == BluetoothGatt.STATE_CONNECTED) {

            if (bluetoothGatt == null) {
                return false;
            }

            BluetoothGattService service = bluetoothGatt.getService(TypeService.STIM_DATA_INTERFACE_SERVICE.getUuid());

            if (service == null) {
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(TypeCharacteristic.STIM_DATA.getUuid());

            if (characteristic == null) {
                return false;
            }

            if (requiresEncryption) {
                sendingCommandUnencrypted = initializeAndCopyArray(DataCommand, 16);
                sendingCommand = sendingCommandUnencrypted;
                try {
                    sendingCommand = AESHelper.encryptData(privateKey, sendingCommand, sessionIV);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            } else {
                sendingCommand = DataCommand;
                sendingCommandUnencrypted = DataCommand;
            }

            characteristic.setValue(sendingCommand);
            return bluetoothGatt.writeCharacteristic(characteristic);
        } else {
            return false;
        }
    }
    
    /**
     * Writes the bytes as given to the chosen characteristic with acknowledged writes. The
     * handshake uses it because its token is already encrypted and must not be padded.
     */
    private boolean writeStimCharacteristic(BluetoothGattCharacteristic characteristic, final byte[] DataCommand) {
        
        if (SystemManager.getCurrent_status() == BluetoothGatt.STATE_CONNECTED && bluetoothGatt != null) {
            
            if (characteristic == null) {
                return false;
            }
            characteristic.setValue(DataCommand);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return bluetoothGatt.writeCharacteristic(characteristic);
        } else {
            return false;
        }
    }

    /**
     * Joins the byte at offSet (high) and the next byte (low) into a signed 16-bit value:
     * 0x01,0x2C gives 300 and 0xFF,0xD4 gives -44. offSet + 1 must lie inside the value.
     */
    private short convertSignedAtOffset(BluetoothGattCharacteristic characteristic, int offSet) {
        Integer signedInt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offSet);
        byte highByte = signedInt.byteValue();
        signedInt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, offSet + 1);
        byte lowByte = signedInt.byteValue();
        return (short) ((highByte & 0xFF) << 8 | (lowByte & 0xFF));
    }

    /**
     * Compares the phone's current UTC offset in minutes, daylight saving included, with the
     * device's. On a difference it writes the time-zone command once and returns true, so callers
     * hold the compliance download until the status reply. A phone at -300 against a device at 0
     * writes {0x25,0x02,0xFE,0xD4}.
     */
    private boolean shouldUpdateDeviceTimeZone(int timeZoneOffset) {
        Calendar c = Calendar.getInstance();
        TimeZone tz = c.getTimeZone();
        long gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000L;
        if ((gmtOffset != (timeZoneOffset)) & !updateTimeZoneOnDeviceFlag) {
            updateTimeZoneOnDeviceFlag = true;
            writeStimCharacteristic(timeZoneWriteCommandData((int) gmtOffset));
            try {
                Thread.sleep(75);
            } catch (Exception e) {
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a 0x32 command only while connected; its reply asks for the last status, and that 0xCC
     * reply reports the result. Set updatePrescribedTimeFlag first to get the alert.
     */
    public void updatePrescribedTime(int prescribedTime) {
        if (SystemManager.getCurrent_status() == BluetoothGatt.STATE_CONNECTED) {
            writeStimCharacteristic(updatePrescribedTimeWriteCommandData(prescribedTime));
        }
    }

    /**
     * Finds where to resume: the last stored record index minus one, so the newest stored day is
     * read again and updated; a last record of 10 resumes by requesting 10. With no device, no
     * serial or no records, the download starts from the beginning. A serial number that differs
     * from the previous one also triggers survey and ACHC synchronization.
     */
    public void startWriteActionComplianceRecords() {
        StimDevice stimDevice = SystemManager.getInstance().getStimDevice(BleService.this);

        if ((stimDevice == null) || (stimDevice.getSerialNumber() == null)) {
            startIndex = 0;
        } else {
            deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
            List<ComplianceDetail> complianceList = null;

            if (deviceInfo != null) {
                complianceList = deviceInfo.getDailyCompliances();

                if ((stimDevice.getSerialNumber() == null || stimDevice.getSerialNumber().isEmpty()) || (!stimDevice.getSerialNumber().equals(SystemManager.getPreviousSerialNumber()))) {

                    SystemManager.updateSurveyStimDeviceInfo(stimDevice.getSerialNumber());
                    SystemManager.synchronizeSurveyData(this);
                    SystemManager.synchronizeACHC(this);
                    SystemManager.setPreviousSerialNumber(stimDevice.getSerialNumber());
                }
            }

            if (complianceList != null && complianceList.size() > 0) {
                startIndex = deviceInfo.getLastRecord(stimDevice.getSerialNumber());
                if (startIndex > 0) {
                    startIndex--;
                } else {
                    startIndex = 0;
                }
            } else {
                startIndex = 0;
            }
        }

        if (startIndex == 0) {
            writeStimCharacteristic(DataCommandTable.DAILY_USAGE_RECORD.getBytes());
        } else {
            moveToNextUsageRecord(startIndex);
        }
    }

    /**
     * Shows the percentage record*100/totalTreatmentDays only between 1 and 93, e.g. record 30 of
     * 120 gives 25%; outside that range, or with 0 days, a plain message is shown. The next index
     * is then requested. In encrypted mode, a 2-second check restarts from the stored records if
     * no newer record was requested and the download is still loading.
     */
    private void moveToNextUsageRecord(int record) {
        int complianceRecord = 0;
        if (totalTreatmentDays == 0) {
            complianceRecord = -1;
        } else {
            complianceRecord = (record * 100) / totalTreatmentDays;
        }

        if (complianceRecord > 0 && complianceRecord < 94) {
            updateProgressDialogMessage(R.string.msg_reading_compliance_record, complianceRecord);
            lastIndex = record;
            if(requiresEncryption){
                // Restart reading if no further record arrives within the delay
                final int currentRecordIndex = record;

                SystemManager.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(lastIndex == currentRecordIndex && SystemManager.isLoading){
                            startWriteActionComplianceRecords();
                        }
                    }
                }, 2000);
            }
        } else {
            updateProgressDialogMessage(R.string.msg_reading_compliance_no_percent);
        }
        writeStimCharacteristic(getNextRecordCommand((record + 1)));
    }

    /**
     * Builds the four-byte request for a record, with the index split into high and low bytes: 300
     * gives {0x08,0x01,1,44}.
     */
    public byte[] getNextRecordCommand(int nextRecord) {
        return new byte[]{0x08, 0x01, numberToByte(nextRecord / 256), numberToByte(nextRecord % 256)};
    }

    /**
     * Zero in any field rejects the date, as does a date the strict parser refuses, such as
     * February 30; that case is also reported and written to the error log with code 1005.
     */
    private boolean isDateValid(int year, int month, int day) {
        if ((year == 0) | (month == 0) | (day == 0)) {
            return false;
        } else if (month > 13 | month < 0) {
            return false;
        } else {
            String date = String.format("%d%02d%02d", year, month, day);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            df.setLenient(false);
            try {
                df.parse(date);
                return true;
            } catch (java.text.ParseException ex) {
                SystemManager.reportError(ex.getMessage());
                Log.e("Date Validation ERROR ", ex.getMessage());
                String error = ex.getMessage();
                StimDevice stimDevice = SystemManager.getInstance().getStimDevice(this);
                writeErrorLogToDatabase(1005, error, stimDevice);
                return false;
            }
        }
    }

    /**
     * Encodes the prescribed time as a big-endian 16-bit value: 90 gives {0x32,0x02,0x00,0x5A},
     * and values above 65535 lose their upper bits.
     */
    public static byte[] updatePrescribedTimeWriteCommandData(int prescribedTime) {
        byte[] DataCommand = new byte[4];
        DataCommand[0] = 0x32;
        DataCommand[1] = 0x2;
        DataCommand[2] = (byte) ((prescribedTime >> 8) & 0xFF);
        DataCommand[3] = (byte) (prescribedTime & 0xFF);

        return DataCommand;
    }

    /**
     * Uses two's complement in 16 bits: -300 minutes gives 0xFE,0xD4 and 60 gives 0x00,0x3C.
     */
    public static byte[] timeZoneWriteCommandData(int gmtTimeZoneInMinutes) {

        byte[] DataCommand = new byte[4];
        //Time Zone  is a signed value, representing time zone in minutes as an offset from UTC0
        DataCommand[0] = 0x25;
        DataCommand[1] = 0x2;
        DataCommand[2] = (byte) ((gmtTimeZoneInMinutes >> 8) & 0xFF);
        DataCommand[3] = (byte) (gmtTimeZoneInMinutes & 0xFF);
        return DataCommand;
    }

    public boolean isUpdatePrescribedTimeFlag() {
        return updatePrescribedTimeFlag;
    }

    public void setUpdatePrescribedTimeFlag(boolean updatePrescribedTimeFlag) {
        this.updatePrescribedTimeFlag = updatePrescribedTimeFlag;
    }

    /**
     * Status 1 shows the success alert and any other code shows the failure alert, both on the
     * current activity.
     */
    public void showPrescribedTimeUpdateAlert(final int code) {
        getBasePresenter().getView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1 means the operation succeeded
                if (code == 1) {
                    SystemManager.showAlert(
                            SystemManager.getCurrentActivity(),
                            getString(R.string.success_write_prescribed_time_title),
                            getString(R.string.success_write_prescribed_time_message),
                            null,
                            null
                    );

                } else {
                    SystemManager.showAlert(
                            SystemManager.getCurrentActivity(),
                            getString(R.string.fail_write_prescribed_time_title),
                            getString(R.string.fail_write_prescribed_time_message),
                            null,
                            null
                    );
                }
            }
        });
    }

    /**
     * Prefers the cached value and falls back to the stored device's firmware version; returns
     * null when no device is stored.
     */
    public String getFirmwareRevision() {
        if (firmwareRevision != null) {
            return firmwareRevision;
        }

        if (SystemManager.getStimDevice(this) == null) {
            return null;
        }

        firmwareRevision = SystemManager.getStimDevice(this).getFirmwareVersion();
        return firmwareRevision;
    }

    public boolean isDataLoadedFromStimDevice() {
        return dataLoadedFromStimDevice;
    }

    public void setDataLoadedFromStimDevice(boolean dataLoadedFromStimDevice) {
        this.dataLoadedFromStimDevice = dataLoadedFromStimDevice;
    }

    /**
     * Clears references, unbinds the presenter's connection and stops the service.
     */
    public void stopBleService() {
        resetBluetoothComponents();
        if (getBasePresenter() != null) {
            getBasePresenter().unbindService();
        }
        stopSelf();
    }

    /**
     * Drops the GATT, adapter, queue and presenter references, so later callbacks find nothing to
     * act on and updates stop reaching the UI.
     */
    public void resetBluetoothComponents() {
        cancelHandshakeTimeout();
        bluetoothManager = null;
        bluetoothAdapter = null;
        bluetoothGatt = null;
        queueGattCharacteristics = null;
        basePresenter = null;
        deviceInfo = null;
        sendingCommand = null;
    }

    /**
     * Adds one error row with the code and message for the device's serial number; a DeviceInfo
     * for that serial must exist.
     */
    private void writeErrorLogToDatabase(int value, String message, StimDevice stimDevice) {
        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        List<ErrorLog> errorLog = DeviceInfo.getErrorLogs(deviceInfo.getSerialNumber());
        ErrorLog.listAll(ErrorLog.class);

        errorLog = (errorLog == null) ? new ArrayList<ErrorLog>() : new ArrayList<ErrorLog>();

        errorLog.add(new ErrorLog());
        errorLog.get(errorLog.size() - 1).setMessage(message);
        errorLog.get(errorLog.size() - 1).setSerialNumber(stimDevice.getSerialNumber());
        errorLog.get(errorLog.size() - 1).setErrorCode(String.valueOf(value));
        errorLog.get(errorLog.size() - 1).setRecordedDate(SystemManager.getTodayDate());
        errorLog.get(errorLog.size() - 1).setDeviceInfo(deviceInfo);
        errorLog.get(errorLog.size() - 1).save();
    }

    /**
     * Works like writeErrorLogToDatabase, but the message carries the raw reply and the code field
     * carries the stored day counts.
     */
    private void writeCharacteristicToErrorLog(int totalTreatmentDays, String hexValue, StimDevice stimDevice) {

        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        List<ErrorLog> errorLog = DeviceInfo.getErrorLogs(deviceInfo.getSerialNumber());
        ErrorLog.listAll(ErrorLog.class);

        errorLog = (errorLog == null) ? new ArrayList<ErrorLog>() : new ArrayList<ErrorLog>();
        errorLog.add(new ErrorLog());
        errorLog.get(errorLog.size() - 1).setMessage("Raw Data = " + hexValue);
        errorLog.get(errorLog.size() - 1).setSerialNumber(stimDevice.getSerialNumber());
        errorLog.get(errorLog.size() - 1).setErrorCode("TotalTreatmentDays = " + deviceInfo.getTotalTreatmentDays() + ", TotalCalendarDays = " + deviceInfo.getTotalCalendarUsage() + "Validation Failure in loop" + loop);
        errorLog.get(errorLog.size() - 1).setRecordedDate(SystemManager.getTodayDate());
        errorLog.get(errorLog.size() - 1).setDeviceInfo(deviceInfo);
        errorLog.get(errorLog.size() - 1).save();
    }

    private void writeRetryToErrorLog(int retryCount, String hexValue, StimDevice stimDevice) {

        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        List<ErrorLog> errorLog = DeviceInfo.getErrorLogs(deviceInfo.getSerialNumber());
        ErrorLog.listAll(ErrorLog.class);

        errorLog = (errorLog == null) ? new ArrayList<ErrorLog>() : new ArrayList<ErrorLog>();
        errorLog.add(new ErrorLog());
        errorLog.get(errorLog.size() - 1).setMessage("Raw Data = " + hexValue);
        errorLog.get(errorLog.size() - 1).setSerialNumber(stimDevice.getSerialNumber());
        errorLog.get(errorLog.size() - 1).setErrorCode("retry Count = " + retryCount + "Loop " + loop);
        errorLog.get(errorLog.size() - 1).setRecordedDate(SystemManager.getTodayDate());
        errorLog.get(errorLog.size() - 1).setDeviceInfo(deviceInfo);
        errorLog.get(errorLog.size() - 1).save();
    }

    private Boolean prevalidateBLEMux2Data(final Phase2MultiplexedData phase2MultiplexedData) {
        Boolean isValidData = true;
        if (phase2MultiplexedData.getTotalCalendarUsage() > 365
                || phase2MultiplexedData.getTotalCalendarUsage() < 0
                || phase2MultiplexedData.getTotalTreatmentDays() > 365
                || phase2MultiplexedData.getTotalTreatmentDays() < 0
                || phase2MultiplexedData.getTimeZoneOffset() > 840
                || phase2MultiplexedData.getTimeZoneOffset() < -720) {
            isValidData = false;
        }

        return isValidData;
    }

    /**
     * Applies the same ranges as the phase 1 check: day counts 0-365, time zone -720 to 840
     * minutes and compliance 0-100.
     */
    private Boolean validateBLEMux2Data(final Phase2MultiplexedData phase2MultiplexedData, Float compliance) {
        Boolean isValidData = true;
        if (phase2MultiplexedData.getTotalCalendarUsage() > 365
                || phase2MultiplexedData.getTotalCalendarUsage() < 0
                || phase2MultiplexedData.getTotalTreatmentDays() > 365
                || phase2MultiplexedData.getTotalTreatmentDays() < 0
                || phase2MultiplexedData.getTimeZoneOffset() > 840
                || phase2MultiplexedData.getTimeZoneOffset() < -720) {
            isValidData = false;
        }

        if (!(compliance <= 100 && compliance >= 0)) {
            isValidData = false;
        }

        return isValidData;
    }

    private Boolean validateBLEMux1Data(final Phase1MultiplexedData phase1MultiplexedData) {
        Boolean isValidData = true;

        if (phase1MultiplexedData.getTotalCalendarUsage() > 365
                || phase1MultiplexedData.getTotalCalendarUsage() < 0
                || phase1MultiplexedData.getTotalTreatmentDays() > 365
                || phase1MultiplexedData.getTotalTreatmentDays() < 0
                || phase1MultiplexedData.getTimeZoneOffset() > 840
                || phase1MultiplexedData.getTimeZoneOffset() < -720) {
            isValidData = false;
        }

        if (phase1MultiplexedData.getCompliancePercentage() > 100 ||
                phase1MultiplexedData.getCompliancePercentage() < 0) {
            isValidData = false;
        }

        return isValidData;
    }

    /**
     * Counts up one byte at a time, so the result is number modulo 256 as a signed byte: 44 for
     * 300 and -56 for 200; zero or negative input gives 0.
     */
    public static byte numberToByte(int number) {
        byte value = 0;
        for (int index = 0; index < number; index++) {
            value++;
        }
        return value;
    }

    /**
     * Returned by onBind so that callers in the same process reach the service object.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }
}
