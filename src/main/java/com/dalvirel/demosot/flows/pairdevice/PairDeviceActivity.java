/*
 * Screen where the user enters or scans a stimulation device serial number to pair. When a device
 * is already stored, its serial is shown masked, and a text watcher keeps the connect button's
 * alpha and clickability in step with the field. Presenter calls are sent to one
 * PairDevicePresenter held in a static field and shared by every instance. Activity results from
 * the BLE scanner and barcode camera are routed to their handlers. Permission results either
 * continue the presenter's flow or raise a notification.
 */
package com.dalvirel.demosot.flows.pairdevice;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.models.Notification;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.SystemManager;

public class PairDeviceActivity extends BaseActivity {
    /**
     * Read once from the "navigate_back" intent extra in onCreate, and exposed through
     * isNavigateBack.
     */
    private boolean navigateBack;
    /**
     * Static, so it outlives any single activity instance. It is created on first use by
     * getPairDevicePresenter.
     */
    private static PairDevicePresenter pairDevicePresenter;
    private EditText enteredDeviceSerialNumber;
    private LinearLayout btnConnectToDevice;
    private ImageView helpButton;
    public static final String EXTRA_SHOW_INVALID_SERIAL = "show_invalid_serial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing, no layout is set and none of the view fields are
        // assigned.
        if (!isFinishing()) {
            setContentView(R.layout.activity_pair_device);

            navigateBack = getIntent().getBooleanExtra("navigate_back", false);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setLogo(R.drawable.ic_dalvirel_logo);
            }

            initActivity();

            // If requested by the intent, show the invalid serial alert once the view is ready
            if (getIntent().getBooleanExtra(EXTRA_SHOW_INVALID_SERIAL, false)) {
                // The extra is removed so the alert appears only once for this intent, and posting
                // waits until the field is attached.
                getIntent().removeExtra(EXTRA_SHOW_INVALID_SERIAL);
                enteredDeviceSerialNumber.post(new Runnable() {
                    @Override
                    public void run() {
                        PairDevicePresenter.showInvalidAlert(PairDeviceActivity.this);
                    }
                });
            }
        }
    }

    @Override
    public BasePresenter initPresenter() {
        return getPresenter();
    }

    public void initActivity() {
        String serialNumber = null;
        SystemManager.getInstance();
        StimDevice stimDevice = SystemManager.getStimDevice(this);
        if (stimDevice != null)
            serialNumber = stimDevice.getSerialNumber();

        helpButton = findViewById(R.id.helpButton);
        // The help button is hidden for clinical devices and whenever a stored device already has
        // a serial number.
        if (SystemManager.isClinicalDevice(this) || (stimDevice != null && stimDevice.getSerialNumber() != null))
            helpButton.setVisibility(View.GONE);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemManager.isConnectedToNetwork(PairDeviceActivity.this)) {
                    SystemManager.openLinkOutside(SystemManager.getAndroidHelpPairScreenUrl(), PairDeviceActivity.this);
                } else {
                    SystemManager.showAlert(PairDeviceActivity.this, getString(R.string.no_connection), getString(R.string.check_internet), null, null);
                }
            }
        });

        enteredDeviceSerialNumber = findViewById(R.id.edit_enter_device_serial_number);

        // AllCaps upper-cases typed or pasted letters as they enter the field.
        enteredDeviceSerialNumber.setFilters(new InputFilter[] {new InputFilter.AllCaps() });

        if (serialNumber != null) { // We have a storedStimDevice,
            // A stored serial is shown masked: all but the last four characters become '*'.
            // Example: "ABCDEF1234" (10 chars) gives "******1234".
            String masked = String.format("%" + (serialNumber.length() - 4) + "s", "").replace(' ', '*');
            String lastFourChars = serialNumber.substring(serialNumber.length() - 4);
            enteredDeviceSerialNumber.setText(masked + lastFourChars);
        }
        else
            enteredDeviceSerialNumber.setText("");

        // Registered after the masked text is set, so the initial setText does not trigger it.
        enteredDeviceSerialNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Editing a masked serial clears the whole field. The setText("") call runs this
                // listener again, and the empty-text check that follows leaves the button
                // disabled.
                if (enteredDeviceSerialNumber.getText().toString().contains("*")) {
                    // remove all text
                    enteredDeviceSerialNumber.setText("");
                    enableConnectButton(1.0f, true);
                }
                if (enteredDeviceSerialNumber.getText().toString().isEmpty())
                    enableConnectButton(0.5f, false);
                else
                    enableConnectButton(1.0f, true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Ten or more characters hides the soft keyboard.
                if (enteredDeviceSerialNumber.length() >= 10)
                    SystemManager.hideSoftKeyBoard(PairDeviceActivity.this, enteredDeviceSerialNumber);
            }
        });

        btnConnectToDevice = findViewById(R.id.connect_button);

        // The getter is never null here, since the field was just assigned. So the button starts
        // enabled only when a stored serial is shown masked.
        if (serialNumber != null && getEnteredDeviceSerialNumber() != null)
            enableConnectButton(1.0f, true);
        else
            enableConnectButton(0.5f, false);
    }

    /**
     * SUCCESS fills the field from the scanned barcode, which fires the text watcher and enables
     * connect. CANCELED does nothing. ERROR and any other result code show the same auto-hiding
     * scan error notification.
     */
    public void onActivityResultForCameraScanner(int requestCode, int resultCode, Intent intent) {
        Notification notification;

        switch (resultCode) {
            case CommonStatusCodes.SUCCESS:{getPresenter();
                if (requestCode == PairDevicePresenter.REQUEST_START_CAMERA) {
                    if (intent != null) {
                        Barcode barcode = intent.getParcelableExtra(ScanCameraPresenter.BARCODE);
                        enteredDeviceSerialNumber.setText(barcode.displayValue);
                    }
                }
                break;
            }
            case CommonStatusCodes.CANCELED:{
                break;
            }
            case CommonStatusCodes.ERROR:{
                notification = new Notification();
                notification.setType(1);
                notification.setTitle(getString(R.string.app_name));
                notification.setMessage(getString(R.string.scan_barcode_error));
                notification.setAutoHide(true);
                onReceiveNotification(notification);
                break;
            }
            default: {
                notification = new Notification();
                notification.setType(1);
                notification.setTitle(getString(R.string.app_name));
                notification.setMessage(getString(R.string.scan_barcode_error));
                notification.setAutoHide(true);
                onReceiveNotification(notification);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set action bar logo
        if (getSupportActionBar() != null) {
            getSupportActionBar().setLogo(R.drawable.ic_dalvirel_logo);
        }

        // The static flag is cleared before acting, so the demo reset and alert happen once per
        // time it is set.
        if (SystemManager.navigateBackDemo) {
            SystemManager.navigateBackDemo = false;
            SystemManager.resetInterfaceDemoMode(this);
            PairDevicePresenter.showDemoAlert(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("Pair Device", "On ACTIVITY RESULT!!!!");
        getPresenter();
        // Both BLE-related request codes share one handler, which takes resultCode before
        // requestCode, the reverse of the camera handler. A request code matching neither branch
        // is only logged.
        if (requestCode == BasePresenter.REQUEST_START_SCANNING || requestCode == BasePresenter.REQUEST_ENABLE_BT)
            onActivityResultForBleScanner(resultCode, requestCode);
        if (requestCode == PairDevicePresenter.REQUEST_START_CAMERA)
            onActivityResultForCameraScanner(requestCode, resultCode, data);
    }

    public void onClickConnectToDeviceButton(View view) {
        getPresenter().onClickConnectToDeviceButton(view);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A notification is built for every request code, but it is only delivered, at the end,
        // when permission was denied. The camera and scanner cases continue the presenter's flow
        // when permission is granted.
        boolean permissionAllowed = SystemManager.checkUserPermissions(grantResults);
        Notification notification = new Notification();

        switch (requestCode) {
            case BasePresenter.PERMISSION_REQUEST_COARSE_LOCATION: {
                notification.setType(1);
                notification.setTitle(getString(R.string.permission_denied));

                if (!permissionAllowed) {
                    notification.setMessage(getString(R.string.location_permission_message));
                }
                break;
            }
            case PairDevicePresenter.REQUEST_CAMERA_PERMISSION: {
                notification.setType(1);
                notification.setTitle(getString(R.string.permission_denied));

                if (permissionAllowed)
                {
                    getPresenter().initCamera();
                }
                else {

                    notification.setMessage(getString(R.string.camera_permission_message));
                    notification.setAutoHide(true);
                }
            break;
            }
            case PairDevicePresenter.PERMISSION_REQUEST_COARSE_LOCATION_INIT_SCANNER: {
                notification.setType(1);
                notification.setTitle(getString(R.string.permission_denied));

                if (permissionAllowed)
                    getPresenter().startConnectingWithDevice();
                else
                    notification.setMessage(getString(R.string.location_permission_message));
                break;
            }
            case BasePresenter.REQUEST_NOTIFICATION_PERMISSION: {
                notification.setType(1);
                notification.setTitle(getString(R.string.permission_denied));

                // This request never shows a notification
                if (!permissionAllowed) {
                    notification.setMessage(getString(R.string.notif_permission_message));
                    notification.setAutoHide(true);
                }
                // Returning here skips the shared delivery at the end of the method.
                return;
            }
            case BasePresenter.REQUEST_PHONE_PERMISSION: {
                notification.setType(1);
                notification.setTitle(getString(R.string.permission_denied));

                if (!permissionAllowed) {
                    notification.setMessage(getString(R.string.phone_permission_denied));
                    notification.setAutoHide(true);
                }
                break;
            }
            case BasePresenter.PERMISSION_REQUEST_BT: {
                notification.setType(1);
                notification.setTitle(getString(R.string.permission_denied));

                if (!permissionAllowed)
                    notification.setMessage(getString(R.string.ble_permission_message));
                break;
            }
            // Unknown request codes get a title but no message.
            default: {
                notification.setType(1);
                notification.setTitle(getString(R.string.permission_denied));
                break;
            }
        }

        if (!permissionAllowed)
            onReceiveNotification(notification);
    }

    public void scanDeviceBarcode(View view) {
        getPresenter().checkCameraPermissions();
    }

    public void clearEnteredSerialNumber(View view) {
        enteredDeviceSerialNumber.setText("");
        enableConnectButton(0.5f, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pair_device, menu);

        MenuItem cancelIcon = menu.findItem(R.id.action_cancel);
        View cancelIconView = cancelIcon.getActionView();

        // The cancel action is shown only when a device is already stored. Its action view closes
        // this screen directly, without going through onOptionsItemSelected.
        if(SystemManager.getStimDevice(this) == null) {
            menu.findItem(R.id.action_cancel).setVisible(false);
        } else {
            menu.findItem(R.id.action_cancel).setVisible(true);
            cancelIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection is passed to the presenter and reported as handled.
        getPresenter().onOptionsItemsSelected(item);
        return true;
    }

    public EditText getEnteredDeviceSerialNumber() {
        // Looked up lazily because the field may not be assigned yet.
        if (enteredDeviceSerialNumber == null)
            enteredDeviceSerialNumber = findViewById(R.id.edit_enter_device_serial_number);
        return enteredDeviceSerialNumber;
    }

    public void setEnteredDeviceSerialNumber(EditText enteredDeviceSerialNumber) {
        this.enteredDeviceSerialNumber = enteredDeviceSerialNumber;
    }

    /**
     * The callers pair 1.0f with clickable and 0.5f with not clickable. The button must already be
     * found, which initActivity does before its own first call.
     */
    public void enableConnectButton(float alpha, boolean clickable)
    {
        btnConnectToDevice.setAlpha(alpha);
        btnConnectToDevice.setClickable(clickable);
    }

    public PairDevicePresenter getPresenter() {
        // The base presenter field is filled from the shared static instance, so all instances of
        // this activity use one PairDevicePresenter.
        if (this.presenter == null)
            this.presenter = getPairDevicePresenter();
        return (PairDevicePresenter) this.presenter;
    }

    public static PairDevicePresenter getPairDevicePresenter() {
        if (pairDevicePresenter == null)
            pairDevicePresenter = new PairDevicePresenter();
        return pairDevicePresenter;
    }

    public void tapToHideKeyBoard(View view) {
        SystemManager.hideSoftKeyBoard(this, enteredDeviceSerialNumber);
    }

    public boolean isNavigateBack() {
        return navigateBack;
    }

}
