/*
 * Runs the settings screen: device pairing status, the rep name and phone fields, and the reminder
 * and management controls. Nearly every action is forwarded to a SettingsPresenter kept in a
 * static field and shared across instances. onCreate sets the layout and lets the presenter
 * initialise the view. It then wires the pairing buttons, text watchers and touch and editor
 * listeners before the presenter sets up the daily reminder. Edits to the rep fields are saved
 * through the presenter and flag SystemManager, so onPause uploads them. Back is blocked while a
 * non-empty phone number fails validation.
 */
package com.dalvirel.demosot.flows.settings;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.pairdevice.PairDeviceActivity;
import com.dalvirel.demosot.models.Notification;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.UploadDataToServer;

public class SettingsActivity extends BaseActivity {
    private TextView deviceNameText;
    private LinearLayout pairButton;
    private LinearLayout unpairButton;
    private ConstraintLayout unpairSection;
    private LinearLayout managementSection;

    private EditText repPhoneValue;
    private EditText repNameValue;
    private View unpairText;

    /**
     * Static so every SettingsActivity instance reuses one presenter; getSettingsPresenter creates
     * it lazily.
     */
    private static SettingsPresenter settingsPresenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Do not continue creating this activity if it is, in fact, finishing.
        if (isFinishing()) return;

        setContentView(R.layout.activity_settings);
        // Runs once the layout is inflated and before this method's own view lookups and listener
        // wiring.
        getPresenter().initView();

        managementSection = findViewById(R.id.management_section);
        repPhoneValue = findViewById(R.id.rep_phone_value);
        repNameValue = findViewById(R.id.rep_name_value);

        // Formats the number as the user types. Both this watcher and the saving watcher added
        // below see each edit.
        repPhoneValue.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        initDemoMode();
        initPairWithDeviceButton();

        initOnTextChanged(repNameValue);
        initOnTextChanged(repPhoneValue);

        managementSection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editTextClearFocus();
                return true;
            }
        });
        // This listener replaces the one above, so it clears a rep field's focus too. Returning
        // false lets touches pass on to the section's child views.
        managementSection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (getCurrentFocus() != null) editTextClearFocus();
                return false;
            }
        });
        repPhoneValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // On the keyboard's Done action, the fields lose focus only if the number
                // validates, so an invalid number keeps the field focused. Returning false lets
                // the default IME handling continue.
                if(id == EditorInfo.IME_ACTION_DONE) {
                    if(getPresenter().validateRepPhoneNumber(textView.getText().toString())) {
                        editTextClearFocus();
                    }
                }
                return false;
            }
        });
        // Reminder setup and turning the management-mode image button off are the last steps of
        // creation.
        getPresenter().initializeDailyTreatmentReminder();
        getPresenter().toggleManagementModeImageButton(false);
    }

    public void initDemoMode() {
        LinearLayout layoutDemoMode = findViewById(R.id.layout_demo_mode);

        // The demo-mode row is hidden on every creation of this screen.
        layoutDemoMode.setVisibility(View.GONE);
    }

    private void initPairWithDeviceButton(){
        pairButton = findViewById(R.id.pair_button);
        unpairButton = findViewById(R.id.unpair_device_button);

        unpairSection = findViewById(R.id.unpair_section);
        unpairText = findViewById(R.id.unpair_device_text);
        deviceNameText = findViewById(R.id.device_name_text);

        // Falls back to the generic label when there is no stored device or it has no name. For
        // example, a null device shows R.string.stim_device.
        StimDevice device = SystemManager.getStimDevice(this);
        if(device == null || device.getDeviceName() == null) {
            deviceNameText.setText(getString(R.string.stim_device));
        } else {
            String deviceName = device.getDeviceName();
            deviceNameText.setText(deviceName);
        }

        // status 2: a device is paired
        if(SystemManager.getCurrent_status() == BluetoothProfile.STATE_CONNECTED) {
            unpairSection.setVisibility(View.VISIBLE);
            pairButton.setVisibility(View.GONE);
        } else {
            unpairSection.setVisibility(View.GONE);
            pairButton.setVisibility(View.VISIBLE);
        }

        // Each button swaps the two sections before calling the presenter, so the layout shows the
        // target state at once, ahead of the presenter's pairing or disconnect work.
        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unpairSection.setVisibility(View.VISIBLE);
                pairButton.setVisibility(View.GONE);
                onClickPairWithOtherDevice(pairButton);
            }
        });

        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unpairSection.setVisibility(View.GONE);
                pairButton.setVisibility(View.VISIBLE);
                onClickDisconnectPairing(unpairButton);
            }
        });
    }

    @Override
    public BasePresenter initPresenter() {
        return getPresenter();
    }

    /**
     * Every change to the given field saves it through the presenter and sets the rep-info flag
     * that onPause reads to decide on an upload. The before and on callbacks are empty.
     */
    public void initOnTextChanged(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                getPresenter().saveManagementModeData(editText);
                SystemManager.setRepInfoChanged(true);
            }
        });
    }

    public void onClickPairWithOtherDevice(View view){
        getPresenter().onClickPairWithOtherDevice(view);
    }

    public void onClickDisconnectPairing(View view) {
        getPresenter().onClickDisconnectPairing(view);
    }

    public void onClickChangeReminderTime(View view) {
        getPresenter().onClickChangeReminderTime(view);
    }

    public void onClickManagementMode(View view) {
        getPresenter().onClickManagementMode(view);
    }

    public void onClickChangePrescribedTime(View view) {
        getPresenter().onClickChangePrescribedTime(view);
    }

    /**
     * Hides the soft keyboard using the focused view's window token, then clears focus from both
     * rep fields, whichever one held it.
     */
    public void editTextClearFocus() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        repNameValue.clearFocus();
        repPhoneValue.clearFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uploads only when a rep field changed. The flag is read from SystemManager, so anything
        // else that sets it also triggers the upload.
        if(SystemManager.isRepInfoChanged()) {
            new UploadDataToServer().uploadData(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips resetting the logo with -1 when the current activity is PairDeviceActivity.
        if (!(SystemManager.getCurrentActivity() instanceof PairDeviceActivity)) {
            SystemManager.updateLogo(-1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        // The done item uses a custom action view, whose taps do not reach onOptionsItemSelected,
        // so this listener forwards the item to the presenter itself.
        View v = menu.findItem(R.id.action_done).getActionView();
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().onOptionsItemsSelected(menu.findItem(R.id.action_done));
            }
        });
        Log.d("menuTest", "Button name: " + v);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item goes to the presenter first, then to the default handling, whose
        // result is returned.
        getPresenter().onOptionsItemsSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public SettingsPresenter getPresenter() {
        if(presenter == null) {
            presenter = getSettingsPresenter();
        }

        return (SettingsPresenter) presenter;
    }

    @Override
    public void onBackPressed() {
        //Check if the phone number form is empty, if so skip the validate
        if(repPhoneValue != null && !repPhoneValue.getText().toString().isEmpty()) {
            // Returning here consumes the back press, so the user stays on this screen until the
            // number validates or is cleared.
            if (!getPresenter().validateRepPhoneNumber(repPhoneValue.getText().toString()))
                return;
        }

        super.onBackPressed();
    }

    /**
     * Lazily creates the static presenter; getPresenter stores the result in the inherited
     * presenter field.
     */
    public SettingsPresenter getSettingsPresenter() {
        if(settingsPresenter == null) {
            settingsPresenter = new SettingsPresenter();
        }

        return settingsPresenter;
    }

    public LinearLayout getPairButton() {
        return pairButton;
    }

    /**
     * Returns the whole unpair section layout, not the unpair button view.
     */
    public ConstraintLayout getUnpairButton() {
        return unpairSection;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reduces the grant array to one flag via SystemManager before branching on which request
        // produced it.
        boolean permissionsGranted = SystemManager.checkUserPermissions(grantResults);

        switch (requestCode) {
            // phone permission request
            case BasePresenter.REQUEST_PHONE_PERMISSION:
                // If granted, the presenter retries the phone check and call. If denied, the user
                // gets an auto-hiding notification built from the denial strings.
                if (permissionsGranted) {
                    getPresenter().checkPhonePermissionsAndCall();
                } else {
                    Notification n = new Notification();
                    n.setType(1);
                    n.setTitle(getString(R.string.permission_denied));
                    n.setMessage(getString(R.string.phone_permission_denied));
                    n.setAutoHide(true);
                    onReceiveNotification(n);
                }
                break;
            // notification permission request
            case BasePresenter.REQUEST_NOTIFICATION_PERMISSION:
                // Only a denial shows the alert. Its first button dismisses it and opens app
                // settings through launchSettings, and the second only dismisses it. A grant needs
                // no action here.
                if (!permissionsGranted)
                    SystemManager.showAlert(this,
                            getString(R.string.warning),
                            getString(R.string.notif_permission_message),
                            getString(R.string.app_settings),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    launchSettings();
                                }
                            },
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                break;
        }
    }
}
