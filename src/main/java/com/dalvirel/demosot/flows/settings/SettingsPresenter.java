/*
 * Drives the settings screen: it shows the prescribed treatment time, manages the daily reminder
 * switch and time, and gates a management section behind a password. That section holds the rep
 * name and phone fields and a spinner for changing the prescribed time. setView must run first,
 * because it calls initView to bind every widget field and read the device's prescribed time
 * limits. Picks made on screen are only staged: the reminder time is stored when it is picked, but
 * the switch state, the reminder schedule and any new prescribed time are applied when the done
 * menu action runs. The prescribed time is sent to the device only if it changed and the device is
 * connected.
 */
package com.dalvirel.demosot.flows.settings;

import android.app.TimePickerDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.pairdevice.PairDeviceActivity;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.models.STIMTime;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.StimResources;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.Calendar;

public class SettingsPresenter extends BasePresenter {

    /**
     * Tag values stored on the management button. DOWN marks the section as open and UP as closed,
     * so onClickManagementMode reads the tag to decide whether to hide the section or ask for the
     * password.
     */
    private final String DOWN = "down";
    private final String UP = "up";

    private ScrollView scrollView;
    private LinearLayout managementSection;
    private StimResources stimResources;
    private EditText repNameValue, repPhoneValue;
    private TextView setPrescribedTimeValue, changePrescribedTimeLabel;

    private TextView reminderTimeText, reminderChangeLabel;
    private SwitchCompat reminderSwitch;
    private View reminderSection;
    private Spinner spinnerChangePrescribedTime;
    private LinearLayout layoutSpinnerChangePrescribedTime;

    /**
     * The device's limits and current value, as read from StimDevice in minutes. They stay 0 when
     * no device is stored, which gives a zero range and keeps the change-time controls inert.
     */
    private int minPrescribedTime;
    private int maxPrescribedTime;
    private int currentPrescribedTime;
    /**
     * The prescribed time picked in the spinner, in hours, not minutes. It stays null until a
     * non-demo device gets a selection, and onOptionsItemsSelected uses the null to tell that
     * nothing was picked.
     */
    private Integer newPrescribedTime;

    /**
     * Binds every widget field and shows the current prescribed time. Every other method here
     * reads these fields, so this must run before any of them; setView guarantees that.
     */
    public void initView() {
        reminderSwitch = getView().findViewById(R.id.reminderswitch);
        reminderSection = getView().findViewById(R.id.reminder_section);
        managementSection = getView().findViewById(R.id.management_section);
        scrollView = getView().findViewById(R.id.scrollView);
        reminderTimeText = getView().findViewById(R.id.reminder_time_label);
        reminderChangeLabel = getView().findViewById(R.id.reminder_change_label);

        repNameValue = getView().findViewById(R.id.rep_name_value);
        repPhoneValue = getView().findViewById(R.id.rep_phone_value);
        setPrescribedTimeValue = getView().findViewById(R.id.set_prescribed_time_value);
        changePrescribedTimeLabel = getView().findViewById(R.id.change_prescribed_time_lbl);

        // Accel-stim devices show the stored minutes as they are. Other devices convert to hours
        // as a double, so 150 minutes shows as 2.5 followed by the hours string.
        if (SystemManager.isAccelStimDevice(getView()) && setPrescribedTimeValue != null) {
            setPrescribedTimeValue.setText(SystemManager.getStimDevice(getView()).getPrescribedTime() +
                    getView().getString(R.string.minutes_lower));
        } else if (setPrescribedTimeValue != null) {
            setPrescribedTimeValue.setText((((double) SystemManager.getStimDevice(getView()).getPrescribedTime()) / 60.0) +
                    getView().getString(R.string.hours_lower));
        }

        spinnerChangePrescribedTime = getView().findViewById(R.id.spinner);
        layoutSpinnerChangePrescribedTime = getView().findViewById(R.id.layout_change_prescribedTime_spinner);
        // The spinner row starts hidden and is only revealed by populateChangePrescribedTimeWheel
        // while the device is connected.
        if (layoutSpinnerChangePrescribedTime != null) {
            layoutSpinnerChangePrescribedTime.setVisibility(View.GONE);
        }

        readSavedPrescribedTimeinformation();
    }

    /**
     * Snapshots the limits once at setup. Later range checks and the changed-value test in
     * onOptionsItemsSelected compare against this snapshot, not against live device data.
     */
    private void readSavedPrescribedTimeinformation() {
        StimDevice stimDevice = SystemManager.getStimDevice(getView());
        if (stimDevice != null) {
            minPrescribedTime = stimDevice.getMinPrescribedTime();
            maxPrescribedTime = stimDevice.getMaxPrescribedTime();
            currentPrescribedTime = stimDevice.getPrescribedTime();
        }
    }

    /**
     * Fills the spinner with whole-hour choices and preselects the current value, but only while
     * the Bluetooth status is connected; in any other state the row stays hidden.
     */
    private void populateChangePrescribedTimeWheel() {
        // 2 = connected
        if (SystemManager.getCurrent_status() == BluetoothProfile.STATE_CONNECTED) {
            layoutSpinnerChangePrescribedTime.setVisibility(View.VISIBLE);

            ArrayList<String> presTimeNumberList = new ArrayList<>();
            // Integer division truncates both ends. A min of 90 and a max of 240 minutes gives the
            // choices 1, 2, 3 and 4.
            for (int prescibedTime = minPrescribedTime / 60; prescibedTime <= maxPrescribedTime / 60; prescibedTime++) {
                presTimeNumberList.add(Integer.toString(prescibedTime));
            }

            // A current value that is not a whole hour truncates, so 150 minutes preselects "2".
            // If the string is not in the list, getPosition returns -1.
            String selectedPrescribedTime = String.valueOf(currentPrescribedTime / 60);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getView(),
                    android.R.layout.simple_spinner_item, presTimeNumberList);

            if (spinnerChangePrescribedTime != null) {
                spinnerChangePrescribedTime.setAdapter(spinnerAdapter);
                if(!selectedPrescribedTime.equals(null)) {
                    int spinnerPosition = spinnerAdapter.getPosition(selectedPrescribedTime);
                    spinnerChangePrescribedTime.setSelection(spinnerPosition);
                }
                spinnerChangePrescribedTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Demo devices cannot change the prescribed time. Selecting an item only
                        // shows an alert and leaves newPrescribedTime untouched, so nothing is
                        // sent on done.
                        if (DeviceInfo.findDeviceBySerialNumber(SystemManager.getStimDevice(getView()).getSerialNumber()).isDemo()) {
                            SystemManager.showAlert(getView(), getView().getString(R.string.alert), getView().getString(R.string.demo_error_prescribe_time), null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                        } else {
                            // Stages the pick: the label shows the hours as a float (for example
                            // "3.0" plus the hours string), and the service flag is set. The
                            // device is only written later, in onOptionsItemsSelected.
                            String selectedValue = (String) parent.getItemAtPosition(position);
                            newPrescribedTime = Integer.parseInt(selectedValue);
                            float hours = (float) newPrescribedTime;
                            setPrescribedTimeValue.setText(hours + getView().getString(R.string.hours_lower));
                            bleService.setUpdatePrescribedTimeFlag(true);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }
    }

    /**
     * Reads the stored reminder time and renders it into the reminder label.
     */
    public void readAndDisplaySetReminderTime() {
        STIMTime stimTime = SystemManager.getReminderTimeSelected(getView());
        displayReminderTreatmentTime(stimTime);
    }

    /**
     * Restores the saved switch state, and then keeps the section's clickability and the time
     * labels' visibility in step with the switch as it is toggled. Nothing is persisted here.
     */
    public void initializeDailyTreatmentReminder() {
        boolean isReminderSwitchOn = SystemManager.isReminderSwitchOn(getView());
        reminderSwitch.setChecked(isReminderSwitchOn);
        reminderSection.setClickable(isReminderSwitchOn);
        readAndDisplaySetReminderTime();
        if (isReminderSwitchOn) {
            reminderTimeText.setVisibility(View.VISIBLE);
            reminderChangeLabel.setVisibility(View.VISIBLE);
        }
        else{
            reminderTimeText.setVisibility(View.INVISIBLE);
            reminderChangeLabel.setVisibility(View.INVISIBLE);
        }
        // On Android 13 and later, any toggle without notification permission forces the switch
        // back off and returns before the section and labels are updated.
        reminderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!checkNotificationPermissions(REQUEST_NOTIFICATION_PERMISSION)) {
                    reminderSwitch.setChecked(false);
                    return;
                }
            }
            reminderSection.setClickable(isChecked);
            if (isChecked) {
                reminderTimeText.setVisibility(View.VISIBLE);
                reminderChangeLabel.setVisibility(View.VISIBLE);
            }
            else{
                reminderTimeText.setVisibility(View.INVISIBLE);
                reminderChangeLabel.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Opens the time picker only when notifications are allowed, since the reminder depends on
     * them on Android 13 and later.
     */
    public void onClickChangeReminderTime(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!checkNotificationPermissions(REQUEST_NOTIFICATION_PERMISSION)) {
                return;
            }
        }
        showReminderTimePicker();
    }

    /**
     * Opens a 12-hour picker preset to the stored reminder. The chosen time is stored right away
     * so that onOptionsItemsSelected can read it back, but the reminder is only rescheduled on
     * done.
     */
    public void showReminderTimePicker() {
        STIMTime stimTime = SystemManager.getReminderTimeSelected(getView());
        TimePickerDialog mTimePicker = new TimePickerDialog(getView(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

                Log.e("SettingPresenter", "ReminderTroubleshooting: SelectedHour: "+selectedHour+", SelectedMinute: "+selectedMinute );

                STIMTime selectedTime = new STIMTime(selectedHour, selectedMinute);
                displayReminderTreatmentTime(selectedTime);
                SystemManager.setReminderTimeSelected(getView(), selectedTime);
            }
        }, stimTime.getHour24(), stimTime.getMinute(), false);

        mTimePicker.setTitle(getView().getResources().getString(R.string.reminder_title));
        mTimePicker.show();

    }

    /**
     * Formats as hour, a colon, the minute padded to two digits, then the AM/PM text. A minute of
     * 5 therefore renders as ":05".
     */
    public void displayReminderTreatmentTime(STIMTime stimTime) {
        reminderTimeText.setText(stimTime.getHour()
                + ":" + String.format("%02d", stimTime.getMinute())
                + " " + stimTime.getAmPM());
    }

    /**
     * Any click on the management button first hides the prescribed-time spinner, so the spinner
     * never stays open across an open or close of the section.
     */
    public void onClickManagementMode(View view) {

        layoutSpinnerChangePrescribedTime.setVisibility(View.GONE);

        // Tag "down" means the section is open -> hide it; otherwise ask for the admin password
        if (view.getTag() == DOWN) {
            hideManagementSection();
        } else {
            showPasswordDialog();
        }
    }

    /**
     * When the section is visible, it hides the section, scrolls back to the top and resets the
     * tag to UP, so the next click asks for the password again.
     */
    private void hideManagementSection() {
        toggleManagementModeImageButton(true);
        if (managementSection.getVisibility() == View.VISIBLE) {
            managementSection.setVisibility(View.INVISIBLE);
            scrollView.scrollTo(0, 0);
            toggleManagementModeImageButton(false);
        }
    }

    /**
     * A correct password opens the section. A wrong one keeps the section invisible and dismisses
     * the dialog.
     */
    protected void showPasswordDialog() {
        SystemManager.showAlertWithInput(getView(), getView().getString(R.string.admin_mode),
                getView().getString(R.string.enter_pw), getView().getString(R.string.cancel), getView().getString(R.string.ok), (input, dialog) -> {
                    if (onvalidatedPassword(input) || managementSection == null) {
                        expandManagementSection(managementSection);
                    } else {
                        managementSection.setVisibility(View.INVISIBLE);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Scrolls to the section, shows it, loads the stored rep data and sets the tag to DOWN so the
     * next click closes it. It then refreshes whether the prescribed time can be changed.
     */
    private void expandManagementSection(LinearLayout managementSection) {
        scrollView.scrollTo(0, managementSection.getTop());
        managementSection.setVisibility(View.VISIBLE);
        getManagementModeData();
        toggleManagementModeImageButton(true);
        toggleSetPrescribedTimeButton();
    }

    /**
     * The change button is clickable only when the device is connected and max is greater than
     * min. Statuses other than connected or disconnected leave the label and the clickability as
     * they were.
     */
    private void toggleSetPrescribedTimeButton() {
        LinearLayout changePrescribedTimeButton = getView().findViewById(R.id.change_prescribed_time_btn);
        // 0 = disconnected, 2 = connected
        switch (SystemManager.getCurrent_status()) {
            case BluetoothProfile.STATE_DISCONNECTED:
                changePrescribedTimeLabel.setText(getView().getResources().getString(R.string.prescribed_treatment_time));
                changePrescribedTimeButton.setClickable(false);
                break;
            case BluetoothProfile.STATE_CONNECTED:
                if ((maxPrescribedTime - minPrescribedTime) > 0) {
                    changePrescribedTimeLabel.setText(getView().getResources().getString(R.string.change_prescribedtime_label));
                    changePrescribedTimeButton.setClickable(true);
                } else {
                    changePrescribedTimeLabel.setText(getView().getResources().getString(R.string.prescribed_treatment_time));
                    changePrescribedTimeButton.setClickable(false);
                }
                break;
        }
    }

    /**
     * A zero range means there is only one possible value, so the spinner is never built.
     * populateChangePrescribedTimeWheel also requires a connection.
     */
    public void onClickChangePrescribedTime(View view) {
        if (maxPrescribedTime - minPrescribedTime > 0) {
            populateChangePrescribedTimeWheel();
        }
    }

    /**
     * Sets both the arrow image and the tag together, because onClickManagementMode trusts the tag
     * to reflect whether the section is open.
     */
    public void toggleManagementModeImageButton(boolean down) {
        ImageButton mgmtButton = getView().findViewById(R.id.management_button);
        Drawable imageButtonUp = getView().getResources().getDrawable(R.drawable.ic_mgmt_up);
        Drawable imageButtonDown = getView().getResources().getDrawable(R.drawable.ic_mgmt_down);

        if (down) {
            mgmtButton.setBackground(imageButtonDown);
            mgmtButton.setTag(DOWN);
        } else {
            mgmtButton.setBackground(imageButtonUp);
            mgmtButton.setTag(UP);
        }
    }

    @Override
    public void populateDataInTheUI(STIMCharacteristic stimCharacteristic) {
        super.populateDataInTheUI(stimCharacteristic);
    }

    /**
     * Uses the global status from SystemManager rather than the status argument. Connected shows
     * unpair and removes pair from the layout, disconnected shows pair. Other states change
     * nothing.
     */
    @Override
    public void onConnectionStateChange(int status) {
        // 0 = disconnected, 2 = connected
        switch (SystemManager.getCurrent_status()) {
            case BluetoothProfile.STATE_CONNECTED:
                getView().getUnpairButton().setVisibility(View.VISIBLE);
                getView().getPairButton().setVisibility(View.GONE);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                getView().getUnpairButton().setVisibility(View.INVISIBLE);
                getView().getPairButton().setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onError() {
        super.onError();
    }

    @Override
    public SettingsActivity getView() {
        return (SettingsActivity) view;
    }

    /**
     * Every time a view is attached, the widgets are bound again and the prescribed time data is
     * reread through initView.
     */
    @Override
    public void setView(BaseActivity view) {
        super.setView(view);
        initView();
    }

    // save the settings and close the screen
    public void onOptionsItemsSelected(MenuItem item) {
        // On done: persists the switch, schedules the reminder, validates the phone number,
        // optionally sends a new prescribed time, and then closes the screen unless the phone
        // number is invalid.
        if (view != null) {
            switch (item.getItemId()) {
                case R.id.action_done:
                    Log.e("SettingsPresenter", "ReminderTroubleshooting: action_done");
                    boolean isReminderSwitchChecked = reminderSwitch.isChecked();
                    SystemManager.setIsReminderSwitchOn(getView(), isReminderSwitchChecked);

                    STIMTime selectedReminderTime = SystemManager.getReminderTimeSelected(getView());
                    Calendar calendarTime = Calendar.getInstance();

                    // Picks the next occurrence of the reminder. With the time now 14:30, a
                    // reminder at 14:15 or 09:00 moves to tomorrow, while one at 14:30 or 16:00
                    // stays today, because only a strictly earlier time advances the day.
                    if (selectedReminderTime.getHour24() < calendarTime.get(Calendar.HOUR_OF_DAY)) {
                        calendarTime.add(Calendar.DAY_OF_MONTH, 1);
                    } else if (selectedReminderTime.getHour24() == calendarTime.get(Calendar.HOUR_OF_DAY)) {
                        if (selectedReminderTime.getMinute() < calendarTime.get(Calendar.MINUTE)) {
                            calendarTime.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    }
                    calendarTime.set(Calendar.HOUR_OF_DAY, selectedReminderTime.getHour24());
                    calendarTime.set(Calendar.MINUTE, selectedReminderTime.getMinute());
                    Log.e("SettingsPresenter", "ReminderTroubleshooting: STIMTime.. Hour24: "+selectedReminderTime.getHour24()+" Minute: "+selectedReminderTime.getMinute());

                    // Passes the switch state along with the date, so the same call handles a
                    // switched-off reminder.
                    SystemManager.updateReminderTime(isReminderSwitchChecked, calendarTime.getTime(), getView());
                    calendarTime.clear();

                    // An empty phone field is accepted. A non-empty phone number that fails
                    // validation keeps the screen open and shows an alert.
                    boolean shouldGoBack = true;
                    if(!repPhoneValue.getText().toString().equals("")){
                        shouldGoBack = validateRepPhoneNumber(repPhoneValue.getText().toString());
                    }

                    layoutSpinnerChangePrescribedTime.setVisibility(View.GONE);

                    if (newPrescribedTime != null) {
                        // For a demo device the screen closes here, and shouldGoBack is cleared so
                        // finish is not called a second time below. This happens even if the phone
                        // number failed validation.
                        if(DeviceInfo.findDeviceBySerialNumber(SystemManager.getStimDevice(getView()).getSerialNumber()).isDemo()){
                            view.finish();
                            shouldGoBack = false;
                        }else {
                            // The stored value is in minutes and the pick is in hours, so a pick
                            // of 3 is compared to 180. Reselecting the current hour therefore
                            // sends nothing.
                            boolean valueChanged = (currentPrescribedTime != (newPrescribedTime * 60));

                            // The write goes out only when connected. In any other state the
                            // picked value is dropped when the screen closes.
                            if (valueChanged && bleService.isUpdatePrescribedTimeFlag()) {
                                switch (SystemManager.getCurrent_status()) {
                                    case BluetoothProfile.STATE_CONNECTED:
                                        bleService.updatePrescribedTime(newPrescribedTime * 60);
                                        break;
                                }
                            }
                        }
                    }

                    if (shouldGoBack) {
                        view.finish();
                    }
                    break;
            }
        }
    }

    /**
     * Stores the text under the rep name or the rep phone, depending on which field's id matches.
     * Any other EditText is ignored.
     */
    public void saveManagementModeData(EditText editText) {
        stimResources = new StimResources();
        String value = editText.getText().toString();

        if (editText.getId() == repNameValue.getId()) {
            stimResources.setSalesRepName(getView(), value);
        }

        if (editText.getId() == repPhoneValue.getId()) {
            stimResources.setSalesRepPhone(getView(), value);
        }
    }

    /**
     * Fills the rep fields only when a device is stored and the saved value is non-null. Otherwise
     * the fields keep their current text.
     */
    public void getManagementModeData() {
        stimResources = new StimResources();

        if (SystemManager.getStimDevice(getView()) != null) {
            if (stimResources.getSalesRepName(getView()) != null) {
                repNameValue.setText(stimResources.getSalesRepName(getView()));
            }
            if (stimResources.getSalesRepPhone(getView()) != null) {
                repPhoneValue.setText(stimResources.getSalesRepPhone(getView()));
            }
        }
    }

    /**
     * The navigate_back extra is passed to the pairing screen, and settings is closed so that it
     * is not left on the back stack.
     */
    public void onClickPairWithOtherDevice(View view) {
        Intent pairDevicesIntent = new Intent(this.view, PairDeviceActivity.class);
        pairDevicesIntent.putExtra("navigate_back", true);
        this.view.startActivity(pairDevicesIntent);
        this.view.finish();
    }

    /**
     * The demo lookup happens before the teardown. The order runs: disconnect, mark the device as
     * manually disconnected and save it, set the global status to disconnected, clear the cached
     * characteristics, then stop the service.
     */
    public void onClickDisconnectPairing(View view) {
        StimDevice stimDevice = SystemManager.getStimDevice(getView());
        DeviceInfo device = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        bleService.disconnect();
        stimDevice.setDisconnectedManually(true);
        SystemManager.setStimDevice(getView(), stimDevice);
        SystemManager.setCurrent_status(BluetoothProfile.STATE_DISCONNECTED);
        SystemManager.setStimCharacteristicHashMap(null);
        stopBLEService();

        // Only demo devices reset the demo interface and leave for pairing. A real device stays on
        // this screen in the disconnected state.
        if (device != null && device.isDemo()) {
            SystemManager.resetInterfaceDemoMode(getView());
            SystemManager.navigateToPairDeviceForDemoMode(getView());
            getView().finish();
        }
    }

    // The admin password is the device serial number from index 6 on.
    public boolean onvalidatedPassword(String password) {
        // Only a 4-character input can match, so the check succeeds only for serial numbers
        // exactly 10 characters long; for example, "ABC1234567" accepts "4567".
        if (password.length() == 4) {
            StimDevice stimDevice = SystemManager.getStimDevice(getView());
            if (stimDevice != null) {
                return stimDevice.getSerialNumber().substring(6).equals(password) ? true : false;
            }
        }
        return false;
    }

    /**
     * Accepts three digits, optionally in parentheses, then an optional dash or space, three
     * digits, another optional dash or space, and four digits. "(555) 123-4567" and "5551234567"
     * pass, while "(055)123-4567" is rejected by the "(0" check.
     */
    public boolean validateRepPhoneNumber(String phoneNumber){
        boolean isPhoneNumberValid = phoneNumber.matches("(?:\\(\\d{3}\\)|\\d{3})[- ]?\\d{3}[- ]?\\d{4}")&&!phoneNumber.startsWith("(0");
        if(!isPhoneNumberValid){
            SystemManager.showAlert(getView(), getView().getString(R.string.invalid_phone), getView().getString(R.string.invalid_phone_msg),
                    null, null);
        }
        return isPhoneNumberValid;
    }
}
