/*
 * Shows the live state of a connected Bluetooth treatment device: remaining time, battery level, a
 * coloured status ring with icon and text, and entry points to surveys and questionnaires. Device
 * values arrive as STIMCharacteristic objects through populateDataInTheUI, either passed in by the
 * caller or replayed from SystemManager's stored characteristic map in onResume. Device
 * information codes are routed to displayTreatmentStatus, which repaints the ring and records a
 * STATUS_* value in the status field. That field then decides which dialog the help button opens,
 * and a value of STATUS_ENTRY also stops the background loop that blinks the clock colon.
 * Connection changes come in through onConnectionStateChange, which either replays all stored
 * values or switches to the disconnected view.
 */
package com.dalvirel.demosot.flows.main.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.TreatmentRingView;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.flows.main.tutorial.TutorialFragment;
import com.dalvirel.demosot.models.CommandIssued;
import com.dalvirel.demosot.models.Phase1MultiplexedData;
import com.dalvirel.demosot.models.Phase2MultiplexedData;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.TreatmentSessionTime;
import com.dalvirel.demosot.models.TypeCharacteristic;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

/**
 * Shared UI state lives in fields: initView must run before any display method, since they all
 * dereference the views it looks up, and status and trackErrorInfo carry the latest rendered state
 * into the help button's click handler.
 */
public class TreatmentFragment extends TreatmentBaseFragment implements View.OnClickListener {

    private ImageView batteryLevelImageView;

    private TextView textViewStatus;

    private LinearLayout layoutAchcSurvey, layoutLowerBackDisability, layoutNeckDisability, layoutReportYourCondition, layoutUpperBodyDisability, layoutLowerBodyDisability,layoutPainDisabilityIndex;

    private ConstraintLayout layoutStatus,popupLayout,layoutTimeRemaining;

    private LinearLayout reportYourPain;

    private ImageView popupImage,popupExitButton;
    private ImageView reportCondition;
    private TextView textViewHours, textViewMinutes, textViewColon, textViewUnits, textDeviceName, textLowBatteryMessage, textStatus;

    private ImageView imageStatus, imageViewStatus, helpButton;
    private Context context;
    private TreatmentRingView treatmentRingView;
    private ImageView deviceImageView;
    /**
     * Set while a colon-blink thread is running; volatile because it is written by that background
     * thread and read by the next thread that starts.
     */
    private volatile boolean timerRunning;
    /**
     * Last STATUS_* value chosen by displayTreatmentStatus; it starts at 0, which matches no case
     * in the help button's switch and so falls to its default branch.
     */
    private int status = 0;
    /**
     * True from onCreateView until onDestroy; the blink thread polls it to decide when to exit.
     */
    private boolean isFragmentActive;
    /**
     * Countdown state for accel devices: minutes and seconds hold the last reported time, and
     * shownSeconds holds the value on screen during the local 15-second countdown.
     */
    int minutes;
    int seconds;
    int shownSeconds;
    /**
     * Last device information code received while Bluetooth was on; the help dialog shows it after
     * an E in its title, so code 110 gives a title ending in E110.
     */
    private int trackErrorInfo = 0;
    /**
     * Number dialled by the charger-invalid help dialog; the device-error dialog instead shows the
     * stored StimDevice's own number and leaves the call to the presenter.
     */
    private static final String CUSTOMER_CARE_PHONE = "1-800-555-0199";

    public static final String ACCEL_STIM_MODEL = "4301";
    public static final String RC_STIM_MODEL = "5404";

    public static final String CERVICAL_STIM_MODEL = "5505";

    public static final String SPINAL_STIM_MODEL = "5212";

    public static final String[] PHYSIO_STIM_MODEL = new String[]{"5303", "5313", "5314", "5315", "5302"};

    /**
     * Information codes accepted by displayTreatmentStatus and passed on to the ring view; they
     * form a separate number space from the STATUS_* values below.
     */
    public static final int DEVICE_DISCONNECTED = 0;
    public static final int TREATMENT_TERMINATED = 200;
    public static final int TREATMENT_IN_PROGRESS = 201;
    public static final int TREATMENT_COMPLETE = 202;
    public static final int BATTERY_CHARGING = 203;
    public static final int CHARGE_COMPLETE = 204;
    public static final int TREATMENT_PAUSED = 205;
    public static final int GEL_STATE = 206;
    public static final int TREATMENT_ENTRY = 207;
    public static final int CHARGER_INVALID = 208;

    /**
     * Codes inside the error ranges 100 to 124 and 300 to 324 that get their own handling: the
     * expired pair gets the expired view, and the low-battery pair is caught by its own case
     * before the range check is reached.
     */
    public static final int DEVICE_EXPIRED = 115;
    public static final int PEMF_BATTERY_LOW = 109;
    public static final int LIPUS_EXPIRED = 315;
    public static final int LIPUS_BATTERY_LOW = 309;
    /**
     * Values stored in status to select the help button's dialog; they never reach the ring view.
     */
    private static final int STATUS_BT_OFF = 50;
    private static final int STATUS_DISCONNECTED = 51;
    public static final int STATUS_ENTRY = 52;
    public static final int STATUS_GEL = 53;
    public static final int STATUS_PAUSE = 54;
    private static final int STATUS_TREATMENT = 55;
    private static final int STATUS_CHARGER_INVALID = 56;
    private static final int STATUS_EXPIRED = 57;
    private static final int STATUS_ERROR = 99;

    /**
     * currentView is kept because displayTreatmentStatus reads its context to reach MainActivity,
     * and isFragmentActive is set here so that later blink loops can run.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_treatment, container, false);
        currentView = view;
        isFragmentActive = true;
        initView(view);
        return view;
    }

    @Override
    public void initView(View currentView) {
        super.initView(currentView);
        helpButton = currentView.findViewById(R.id.helpButton);
        // Hidden until a case in displayTreatmentStatus shows it again.
        helpButton.setVisibility(View.GONE);
        textViewHours = currentView.findViewById(R.id.text_view_hours);
        textViewMinutes = currentView.findViewById(R.id.text_view_minutes);
        textViewColon = currentView.findViewById(R.id.text_view_colon);
        textViewUnits = currentView.findViewById(R.id.text_view_units);
        textDeviceName = currentView.findViewById(R.id.label_device_name);
        textLowBatteryMessage = currentView.findViewById(R.id.label_battery_low);
        batteryLevelImageView = currentView.findViewById(R.id.image_view_battery_level);
        layoutTimeRemaining = currentView.findViewById(R.id.layout_time_remaining);
        textStatus = currentView.findViewById(R.id.text_status);
        imageStatus = currentView.findViewById(R.id.image_status);
        reportYourPain = currentView.findViewById(R.id.reportYourPain);
        // This fragment is the listener for all the survey rows; onClick below tells them apart by
        // view id.
        reportYourPain.setOnClickListener(this);
        layoutAchcSurvey = currentView.findViewById(R.id.achcSurvey);
        layoutAchcSurvey.setOnClickListener(this);
        layoutLowerBackDisability = currentView.findViewById(R.id.layoutLowerBackDisability);
        layoutLowerBackDisability.setOnClickListener(this);
        layoutNeckDisability = currentView.findViewById(R.id.layoutNeckDisability);
        layoutNeckDisability.setOnClickListener(this);
        layoutReportYourCondition = currentView.findViewById(R.id.layoutReportYourCondition);
        layoutReportYourCondition.setOnClickListener(this);
        layoutUpperBodyDisability = currentView.findViewById(R.id.layoutUpperBodyDisability);
        layoutUpperBodyDisability.setOnClickListener(this);
        layoutLowerBodyDisability = currentView.findViewById(R.id.layoutLowerBodyDisability);
        layoutLowerBodyDisability.setOnClickListener(this);
        popupLayout = currentView.findViewById(R.id.popup_layout);
        popupExitButton = currentView.findViewById(R.id.popup_close);
        popupImage = currentView.findViewById(R.id.popup_image);
        layoutPainDisabilityIndex = currentView.findViewById(R.id.painDisabilityIndex);
        layoutPainDisabilityIndex.setOnClickListener(this);
        reportCondition = currentView.findViewById(R.id.reportCondition);
        // Needs the survey layouts looked up above, so it must stay after those findViewById
        // calls.
        updateQuestionaireVisibility();
        SystemManager.updateLogo(0);
        displayHeaderSection();
        layoutStatus = currentView.findViewById(R.id.layout_status);
        // The ring is created in code rather than inflated, and it must exist before
        // displayTreatmentStatus runs below, because that method paints it.
        treatmentRingView = new TreatmentRingView(getContext());
        // When already connected, only the time and status layouts are shown here; the time values
        // themselves are filled in later by onResume's replay.
        if (SystemManager.getCurrent_status() == BluetoothProfile.STATE_CONNECTED) {
            layoutTimeRemaining.setVisibility(View.VISIBLE);
            layoutStatus.setVisibility(View.VISIBLE);
        } else {
            displayTreatmentStatus(DEVICE_DISCONNECTED);
        }
        // Added at index 0, so it is drawn first and the status layout's other children appear on
        // top of it.
        layoutStatus.addView(treatmentRingView, 0);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatches on the status last recorded by displayTreatmentStatus, so the dialog
                // matches what the screen is currently showing.
                switch (status) {
                    case STATUS_BT_OFF:
                        showBluetoothAlert(getActivity());
                        break;
                    case STATUS_DISCONNECTED:
                        showDisconnectedAlert(getActivity());
                        break;
                    case STATUS_EXPIRED:
                    case STATUS_ERROR:
                        // The title joins the error title text with E and the last information
                        // code, for example E110.
                        String title = String.format(getView().getResources().getString(R.string.device_error_title_space)+"E" + trackErrorInfo);
                        String message = String.format(getView().getResources().getString(R.string.call_support_phone) + SystemManager.getStimDevice(getActivity()).
                                getCustomerCarePhoneNumber() + getString(R.string.error_call));
                        SystemManager.showAlert(getActivity(), title, message, getString(R.string.call),
                                (dialog, which) -> SystemManager.getBasePresenter().checkPhonePermissionsAndCall(),getString(R.string.cancel),null);
                        break;
                    case STATUS_GEL:
                        // The gel and entry dialogs only show an image and text; their button
                        // listeners do nothing.
                        SystemManager.showAlertImage(getActivity(), R.drawable.ic_status_continue, getString(R.string.gel_alert), getString(R.string.gel_alert_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        break;
                    case STATUS_ENTRY:
                        SystemManager.showAlertImage(getActivity(), R.drawable.ic_status_start, getString(R.string.entry_alert), getString(R.string.entry_alert_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        break;
                    case STATUS_CHARGER_INVALID:
                        SystemManager.showAlert(getActivity(), getString(R.string.status_charger_invalid), getString(R.string.charger_alert), getString(R.string.call), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Dials CUSTOMER_CARE_PHONE, or first asks for the CALL_PHONE
                                // permission if it is not yet held.
                                checkPhonePermissions();
                            }
                        },
                                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                        break;
                    default:
                        // Offline users get the no-connection alert instead of the link; request
                        // code 1 is passed to openLinkInApp.
                        if (SystemManager.isConnectedToNetwork(requireContext())) {
                            SystemManager.openLinkInApp(SystemManager.getCalendarHelpUrl(), getActivity(), 1);
                        } else {
                            SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet), null, null);
                        }
                        break;
                }
            }
        });

        popupExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
            }

        });
    }

    /**
     * When CALL_PHONE is missing, this only requests it under
     * BasePresenter.REQUEST_PHONE_PERMISSION and returns, so no call is placed on that tap. When
     * the permission is already held, it dials the fixed support number.
     */
    private void checkPhonePermissions() {
        String[] permissions = {Manifest.permission.CALL_PHONE};
        if (!SystemManager.hasPermission(getActivity(), permissions[0])) {

            ActivityCompat.requestPermissions(getActivity(), permissions, BasePresenter.REQUEST_PHONE_PERMISSION);
            return;
        }

        initPhoneCall(CUSTOMER_CARE_PHONE);
    }

    /**
     * ACTION_CALL dials immediately instead of opening the dialer, which is why CALL_PHONE must be
     * held first. A device reporting PHONE_TYPE_NONE returns silently, with no message to the
     * user.
     */
    private void initPhoneCall(String phoneNumber) {
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String uri = "tel:" + phoneNumber;

        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

            return;
        }

        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));

    }

    /**
     * Uses the same connectivity gate as the help button's default branch, but passes
     * CalendarFragment.RESOURCES_WEB_ACTIVITY_RESULT as the request code.
     */
    public void openHelpLink() {
        if (SystemManager.isConnectedToNetwork(getContext())) {
            SystemManager.openLinkInApp(SystemManager.getCalendarHelpUrl(), getActivity(), CalendarFragment.RESOURCES_WEB_ACTIVITY_RESULT);
        } else {
            SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet), null, null);
        }
    }

    /**
     * The More help button opens TutorialFragment through navigateTo; both buttons dismiss the
     * dialog afterwards.
     */
    public void showDisconnectedAlert(Activity activity) {
        SystemManager.showAlert(activity, activity.getString(R.string.status_not_connected),
                activity.getString(R.string.disconnected_issue_message),
                activity.getString(R.string.more_help), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TutorialFragment tutorialFragment = new TutorialFragment();
                        navigateTo(tutorialFragment);
                        dialog.dismiss();
                    }
                },
                activity.getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The More help button goes through openHelpLink, which shows its own no-connection alert when
     * the device is offline.
     */
    public void showBluetoothAlert(Activity activity) {
        SystemManager.showAlert(activity, activity.getString(R.string.ble_issue),
                activity.getString(R.string.ble_off_message),
                activity.getString(R.string.more_help), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openHelpLink();
                        dialog.dismiss();
                    }
                },
                activity.getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Always leaves only the ACHC survey entry visible and records ACHC as the current survey
     * type, whatever device is connected. The early return skips just the logo refresh when no
     * model number has been stored yet.
     */
    public void updateQuestionaireVisibility() {
        layoutAchcSurvey.setVisibility(View.VISIBLE);
        SystemManager.setCurrentSurveyType("ACHC");
        layoutLowerBackDisability.setVisibility(View.GONE);
        layoutNeckDisability.setVisibility(View.GONE);
        layoutReportYourCondition.setVisibility(View.GONE);
        layoutPainDisabilityIndex.setVisibility(View.GONE);
        if (SystemManager.getInstance().getLastModelNumberConnected(SystemManager.getCurrentActivity()) == null) {
            return;
        }

        SystemManager.updateLogo(0);
    }


    /**
     * Set once the countdown has taken a minute off during the current 15-second run; cleared for
     * each new reported value.
     */
    boolean updateMin;

    /**
     * Starts a background thread that toggles the colon's visibility once a second, making the
     * clock blink. The loop runs while the device stays connected, the fragment is alive and
     * status is not STATUS_ENTRY. When any of these fails, the thread exits and clears
     * timerRunning, so a later call can start a fresh loop.
     */
    public void updateTreatmentReminderRing() {
        if (!isSafeForUi()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // timerRunning keeps a second call from starting another blink loop while one is
                // already running, so repeated calls are harmless. Checked and set under one lock,
                // so two threads started together cannot both pass.
                synchronized (TreatmentFragment.this) {
                    if (timerRunning) {
                        return;
                    }
                    timerRunning = true;
                }
                Log.d("Ring", "connected: " + SystemManager.getCurrent_status());
                // Reads status and the connection state without locking, so a change to
                // STATUS_ENTRY is noticed on the next pass, up to about a second later.
                while (SystemManager.getCurrent_status() == BluetoothProfile.STATE_CONNECTED && isFragmentActive && status != STATUS_ENTRY) {
                    if (isFragmentActive) {
                        // Views may only be touched on the main thread, so each toggle is posted
                        // there instead of being applied from this thread.
                        runOnUiThreadIfAdded(() -> {
                            if (textViewColon != null) {
                                if (textViewColon.getVisibility() == View.VISIBLE)
                                    textViewColon.setVisibility(View.INVISIBLE);
                                else textViewColon.setVisibility(View.VISIBLE);
                            }
                        });
                        try {
                            // Interruptions are swallowed; the loop simply checks its conditions
                            // again.
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                    }
                }

                // Cleared after the loop so that the next updateTreatmentReminderRing call can
                // start a new one.
                timerRunning = false;
            }
        }).start();
    }

    /**
     * Local per-second countdown for accel devices. At most one runs at a time, because each new
     * value cancels the previous timer before starting another; the paused state and onDestroy
     * also cancel it.
     */
    CountDownTimer countDownTimer;

    /**
     * Maps an information code to the ring's colour and fill, the status image and text, and the
     * help button, and records the matching STATUS_* value in status. Codes that set no status
     * leave the previous one in place: complete, charging, charge complete, low battery and
     * unknown non-error codes. Every path ends by handing the raw code to the ring view and
     * redrawing it.
     */
    public void displayTreatmentStatus(int infoCode) {
        if (!isSafeForUi()) return;
        // The ring fill stays 0 in every case except complete, which fills it to 100.
        int fill = 0;
        // Hidden first, so the help button stays visible only in cases that show it again.
        helpButton.setVisibility(View.GONE);
        switch (infoCode) {
            case DEVICE_DISCONNECTED:
                SystemManager.closeProgressDialog();
                layoutTimeRemaining.setVisibility(View.INVISIBLE);
                textStatus.setVisibility(View.VISIBLE);
                imageStatus.setVisibility(View.VISIBLE);
                batteryLevelImageView.setVisibility(View.GONE);
                helpButton.setVisibility(View.VISIBLE);
                // Separates Bluetooth being switched off from a plain disconnect; each gets its
                // own status, text, icon and icon size (80 dp versus 100 dp).
                BluetoothAdapter bluetoothAdapter = getContext().getSystemService(BluetoothManager.class).getAdapter();
                // Clinical devices never show the help button here, overriding the line above.
                if (SystemManager.isClinicalDevice(getActivity())) helpButton.setVisibility(View.GONE);
                if (!bluetoothAdapter.isEnabled()) {
                    status = STATUS_BT_OFF;
                    layoutTimeRemaining.setVisibility(View.INVISIBLE);
                    textStatus.setText(R.string.status_bt_off);
                    treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dalvirelDarkGrayColor));
                    treatmentRingView.setRingProgressPercent(fill);
                    imageStatus.setImageResource(R.drawable.ic_status_bt_off);
                    imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 80);
                    imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 80);
                } else {
                    status = STATUS_DISCONNECTED;
                    layoutTimeRemaining.setVisibility(View.GONE);
                    textStatus.setText(getString(R.string.status_not_connected));
                    treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dalvirelDarkGrayColor));
                    treatmentRingView.setRingProgressPercent(fill);
                    imageStatus.setImageResource(R.drawable.ic_status_disconnected);
                    imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 100);
                    imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 100);
                }
                textLowBatteryMessage.setText(getResources().getString(R.string.empty));
                // The calendar tab is re-enabled only when the host is MainActivity; any other
                // host is skipped by the instanceof check.
                if (currentView.getContext() instanceof MainActivity)
                    ((MainActivity) currentView.getContext()).enableCalendarNavigationTab();
                break;
            // Renders exactly the same screens as DEVICE_DISCONNECTED, including the split between
            // Bluetooth off and a plain disconnect.
            case TREATMENT_TERMINATED:
                SystemManager.closeProgressDialog();
                layoutTimeRemaining.setVisibility(View.INVISIBLE);
                textStatus.setVisibility(View.VISIBLE);
                imageStatus.setVisibility(View.VISIBLE);
                batteryLevelImageView.setVisibility(View.GONE);
                helpButton.setVisibility(View.VISIBLE);
                BluetoothAdapter bluetoothAdapterTerminate = getContext().getSystemService(BluetoothManager.class).getAdapter();
                if (SystemManager.isClinicalDevice(getActivity())) helpButton.setVisibility(View.GONE);
                if (!bluetoothAdapterTerminate.isEnabled()) {
                    status = STATUS_BT_OFF;
                    layoutTimeRemaining.setVisibility(View.INVISIBLE);
                    textStatus.setText(R.string.status_bt_off);
                    treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dalvirelDarkGrayColor));
                    treatmentRingView.setRingProgressPercent(fill);
                    imageStatus.setImageResource(R.drawable.ic_status_bt_off);
                    imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 80);
                    imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 80);
                } else {
                    status = STATUS_DISCONNECTED;
                    layoutTimeRemaining.setVisibility(View.GONE);
                    textStatus.setText(getString(R.string.status_not_connected));
                    treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dalvirelDarkGrayColor));
                    treatmentRingView.setRingProgressPercent(fill);
                    imageStatus.setImageResource(R.drawable.ic_status_disconnected);
                    imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 100);
                    imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 100);
                }
                textLowBatteryMessage.setText(getResources().getString(R.string.empty));
                if (currentView.getContext() instanceof MainActivity)
                    ((MainActivity) currentView.getContext()).enableCalendarNavigationTab();
                break;
            case TREATMENT_ENTRY:
                // STATUS_ENTRY ends the colon blink loop at its next check, and the colon is
                // forced visible so it cannot stay hidden mid-blink.
                status = STATUS_ENTRY;
                layoutTimeRemaining.setVisibility(View.VISIBLE);
                textViewUnits.setText(R.string.time_units_mins);
                textViewColon.setVisibility(View.VISIBLE);
                imageStatus.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                textStatus.setText(R.string.status_entry);
                treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.whiteColor));
                // Re-renders the stored remaining time; with status now STATUS_ENTRY, no countdown
                // is started.
                populateDataInTheUI(SystemManager.getStimCharacteristicHashMap().get(TypeCharacteristic.REMAINING_TREATMENT_SESSION_TIME));
                break;
            case TREATMENT_PAUSED:
                status = STATUS_PAUSE;
                // Stops the local countdown so the time does not keep ticking while paused.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                layoutTimeRemaining.setVisibility(View.GONE);
                imageStatus.setVisibility(View.VISIBLE);
                imageStatus.setImageResource(R.drawable.ic_status_paused);
                imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 80);
                imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 80);
                treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dalvirelYellowColor));
                textStatus.setText(R.string.status_paused);
                break;
            // Leaves status unchanged; a full ring on a transparent background marks completion.
            case TREATMENT_COMPLETE:
                layoutTimeRemaining.setVisibility(View.GONE);
                imageStatus.setVisibility(View.VISIBLE);
                imageStatus.setImageResource(R.drawable.ic_status_complete);
                imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 80);
                imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 80);
                fill = 100;
                treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                treatmentRingView.setRingProgressPercent(fill);
                // Go back to the calendar after 5 seconds
                postDelayedIfAdded(() -> ((MainActivity) requireActivity()).goToCalendar(), 5000L);
                break;
            case TREATMENT_IN_PROGRESS:
                // Status must be STATUS_TREATMENT before populateDataInTheUI runs below, because
                // only then does it start the accel countdown.
                status = STATUS_TREATMENT;
                layoutTimeRemaining.setVisibility(View.VISIBLE);
                // Accel devices show minutes and seconds and other devices show hours and minutes,
                // matching the split in populateDataInTheUI.
                if (SystemManager.isAccelStimDevice(getContext())) {
                    textViewUnits.setText(R.string.time_units_mins);
                } else {
                    textViewUnits.setText(R.string.time_units_hrs);
                }
                imageStatus.setVisibility(View.INVISIBLE);
                layoutTimeRemaining.setVisibility(View.VISIBLE);
                textStatus.setText("");
                // Starts the colon blink; if a blink loop is already running, this call returns at
                // once.
                updateTreatmentReminderRing();

                populateDataInTheUI(SystemManager.getStimCharacteristicHashMap().get(TypeCharacteristic.REMAINING_TREATMENT_SESSION_TIME));
                break;
            case BATTERY_CHARGING:
                layoutTimeRemaining.setVisibility(View.GONE);
                // Charging is the only case here that also makes the status layout visible.
                layoutStatus.setVisibility(View.VISIBLE);
                textStatus.setText(getString(R.string.status_charging));
                imageStatus.setImageResource(R.drawable.ic_status_charging);
                imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 80);
                imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 80);
                treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dalvirelGreenColor));
                treatmentRingView.setRingProgressPercent(fill);
                textLowBatteryMessage.setText(getResources().getString(R.string.empty));
                batteryLevelImageView.setVisibility(View.GONE);
                break;
            case CHARGE_COMPLETE:
                layoutTimeRemaining.setVisibility(View.GONE);
                textStatus.setText(getString(R.string.status_charging_complete));
                imageStatus.setImageResource(R.drawable.ic_status_charging);
                imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 80);
                imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 80);
                treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dalvirelGreenColor));
                treatmentRingView.setRingProgressPercent(fill);
                textLowBatteryMessage.setText(getResources().getString(R.string.empty));
                batteryLevelImageView.setVisibility(View.GONE);
                break;
            case CHARGER_INVALID:
                status = STATUS_CHARGER_INVALID;
                layoutTimeRemaining.setVisibility(View.GONE);
                imageStatus.setImageResource(R.drawable.ic_status_charger_invalid);
                helpButton.setVisibility(View.VISIBLE);
                treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.whiteColor));
                treatmentRingView.setRingProgressPercent(fill);
                textStatus.setText(R.string.status_charger_invalid);
                batteryLevelImageView.setVisibility(View.GONE);
                break;
            case GEL_STATE:
                status = STATUS_GEL;
                layoutTimeRemaining.setVisibility(View.GONE);
                imageStatus.setImageResource(R.drawable.ic_status_gel);
                imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 80);
                imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 80);
                helpButton.setVisibility(View.VISIBLE);
                treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.whiteColor));
                treatmentRingView.setRingProgressPercent(fill);
                textStatus.setText(R.string.status_gel);
                break;
            // Low battery keeps the time visible and only adds the low-battery message; status is
            // left as it was.
            case PEMF_BATTERY_LOW:
            case LIPUS_BATTERY_LOW:
                layoutTimeRemaining.setVisibility(View.VISIBLE);
                imageStatus.setVisibility(View.GONE);
                textStatus.setText("");
                textLowBatteryMessage.setText(getResources().getString(R.string.low_battery_message));
                break;
            default:
                // Device error codes
                if (infoCode >= 100 && infoCode < 125 || infoCode >= 300 && infoCode < 325) {
                    layoutTimeRemaining.setVisibility(View.GONE);
                    // Generic error text formatted with the code; the expired codes overwrite it
                    // below.
                    textStatus.setText(getString(R.string.status_error, infoCode));
                    imageStatus.setVisibility(View.VISIBLE);
                    helpButton.setVisibility(View.VISIBLE);
                    if (infoCode == DEVICE_EXPIRED || infoCode == LIPUS_EXPIRED) {
                        status = STATUS_EXPIRED;
                        textStatus.setText(R.string.status_expired);
                        imageStatus.setImageResource(R.drawable.ic_status_expired);
                        imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 80);
                        imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 80);
                        treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dalvirelDarkGrayColor));
                    } else {
                        status = STATUS_ERROR;
                        imageStatus.setImageResource(R.drawable.ic_status_error);
                        treatmentRingView.setFillBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                        // The error icon is drawn larger, at 160 dp, over a transparent ring.
                        imageStatus.getLayoutParams().height = (int) SystemManager.pxFromDp(getActivity(), 160);
                        imageStatus.getLayoutParams().width = (int) SystemManager.pxFromDp(getActivity(), 160);
                    }
                    batteryLevelImageView.setVisibility(View.GONE);
                    treatmentRingView.setRingProgressPercent(fill);
                } else {
                    layoutTimeRemaining.setVisibility(View.VISIBLE);
                    batteryLevelImageView.setVisibility(View.GONE);
                }
                break;

        }
        // Every code reaches the ring, including codes that set no status, and invalidate forces a
        // redraw.
        treatmentRingView.setInfoCode(infoCode);
        treatmentRingView.invalidate();
    }

    /**
     * Dispatches on the characteristic type. A null characteristic means nothing is stored yet,
     * and it changes the screen only when the connection is known to be down.
     */
    @Override
    public void populateDataInTheUI(STIMCharacteristic stimCharacteristic) {
        if (!isSafeForUi()) return;
        if (stimCharacteristic == null) {
            if (SystemManager.getCurrent_status() == BluetoothProfile.STATE_DISCONNECTED) {
                displayTreatmentStatus(DEVICE_DISCONNECTED);
            }
        } else {
            TypeCharacteristic typeCharacteristic = stimCharacteristic.getTypeCharacteristic();
            if (typeCharacteristic != null) {
                switch (stimCharacteristic.getTypeCharacteristic()) {
                    case REMAINING_TREATMENT_SESSION_TIME:

                        // Skips rendering the time when the time views have not been looked up
                        // yet.
                        if (textViewHours == null || textViewMinutes == null)
                            break;
                        // The raw value is converted by SystemManager into separate hour, minute
                        // and second fields.
                        TreatmentSessionTime treatmentSessionTime = SystemManager.getTreatmentSessionTime((int) stimCharacteristic.getValue());

                        // Accel devices show minutes:seconds and, while the treatment is running,
                        // count down locally between reports.
                        if (SystemManager.isAccelStimDevice(getContext())) {
                            minutes = treatmentSessionTime.getMinute();
                            seconds = treatmentSessionTime.getSecond();
                            textViewHours.setText("" + minutes);
                            textViewMinutes.setText("" + String.format("%02d", seconds));
                            updateMin = false;

                            if (status == STATUS_TREATMENT) {
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }

                                // Restarted on every reported value, so each run gives at most 15
                                // one-second ticks and the count is re-based whenever a new value
                                // arrives.
                                countDownTimer = new CountDownTimer(15000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                        // The first tick arrives with millisUntilFinished just
                                        // under 15000, so the division gives 14 and the reported
                                        // seconds show unchanged; each later tick shows one less.
                                        // With 3 minutes 5 seconds reported, the ticks show 05
                                        // down to 00, then -1 wraps to 59 and minutes drops to 2.
                                        shownSeconds = (int) (seconds - 14 + millisUntilFinished / 1000);
                                        if (shownSeconds < 0) {
                                            shownSeconds = 60 + shownSeconds;
                                            // updateMin is reset to false for each reported value,
                                            // so the minute drops at most once per 15-second run,
                                            // even though every later tick is still negative
                                            // (only the clamp at zero below re-arms it).
                                            if (!updateMin) {
                                                updateMin = true;
                                                minutes--;
                                                // The display never goes below 0:00; at zero minutes
                                                // the wrapped seconds are forced to 0 as well, and the
                                                // drop is re-armed so every later tick is clamped too.
                                                if (minutes < 0) {
                                                    minutes = 0;
                                                    shownSeconds = 0;
                                                    updateMin = false;
                                                }
                                                textViewHours.setText("" + minutes);
                                            }
                                        }
                                        textViewMinutes.setText("" + String.format("%02d", shownSeconds));

                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                }.start();
                            }
                        } else {
                            // Other devices get hours and minutes straight from the value, with no
                            // local countdown.
                            textViewHours.setText("" + treatmentSessionTime.getHour());
                            textViewMinutes.setText("" + String.format("%02d", treatmentSessionTime.getMinute()));
                        }

                        StimDevice stimDevice = SystemManager.getStimDevice(getContext());
                        // The ring progress and the calendar update happen only when a positive
                        // prescribed time is known; otherwise the ring keeps its previous fill.
                        if (stimDevice != null && stimDevice.getPrescribedTime() > 0) {
                            // The prescribed time is in minutes, and multiplying by 60 gives
                            // seconds, so 30 minutes becomes 1800.
                            int prescribedTimeInSeconds = stimDevice.getPrescribedTime() * 60;
                            int fill = SystemManager.getProgressTreatmentSessionPercent((int) stimCharacteristic.getValue(), prescribedTimeInSeconds);
                            treatmentRingView.setRingProgressPercent(fill);
                            treatmentRingView.invalidate();
                            MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.forceToUpdateCalendarUI(stimCharacteristic);
                        }
                        break;
                    case BATTERY_SEGMENT_LEVEL:
                        displayBatteryLevel((int) stimCharacteristic.getValue());
                        break;
                    case PEMF_DEVICE_INFORMATION_CODE:
                        treatmentRingView.setInfoCode((int) stimCharacteristic.getValue());
                        treatmentRingView.invalidate();
                        // When Bluetooth is off, any device code is replaced by the disconnected
                        // view; when there is no adapter at all, the code is shown as usual.
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                            displayTreatmentStatus(DEVICE_DISCONNECTED);
                        } else {
                            // Saved before rendering so the help dialog can put the code in its
                            // title.
                            trackErrorInfo = (int) stimCharacteristic.getValue();
                            displayTreatmentStatus((int) stimCharacteristic.getValue());
                        }
                        break;
                    case STIM_DATA:
                        handleStimData(stimCharacteristic);
                        break;
                    case MODEL_NUMBER:
                        displayHeaderSection();
                        break;
                }
            }
        }
    }

    /**
     * The value is cast to CommandIssued to read its id and then to a phase-specific type, so it
     * must be an instance of both. Ids 80 and 81 re-render the stored remaining time when their
     * phase data carries a positive prescribed time; any other id is ignored.
     */
    public void handleStimData(STIMCharacteristic stimCharacteristic) {
        CommandIssued commandIssued = (CommandIssued) stimCharacteristic.getValue();
        switch (commandIssued.getId()) {
            case 81:
                int phase2PrescribedTime = ((Phase2MultiplexedData) stimCharacteristic.getValue()).getPrescribedTime();
                if (phase2PrescribedTime > 0) {
                    populateDataInTheUI(SystemManager.getStimCharacteristicHashMap().get(TypeCharacteristic.REMAINING_TREATMENT_SESSION_TIME));
                }
                break;
            case 80:
                int phase1PrescribedTime = ((Phase1MultiplexedData) stimCharacteristic.getValue()).getPrescribedTime();
                if (phase1PrescribedTime > 0) {
                    populateDataInTheUI(SystemManager.getStimCharacteristicHashMap().get(TypeCharacteristic.REMAINING_TREATMENT_SESSION_TIME));
                }
                break;
        }
    }

    /**
     * Replays the last stored value of four characteristics from SystemManager's map, so the
     * screen reflects the latest values. The information code goes last, so its
     * displayTreatmentStatus rendering is applied after the time and battery have been drawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        displayHeaderSection();
        populateDataInTheUI(SystemManager.getStimCharacteristicHashMap().get(TypeCharacteristic.REMAINING_TREATMENT_SESSION_TIME));
        populateDataInTheUI(SystemManager.getStimCharacteristicHashMap().get(TypeCharacteristic.BATTERY_SEGMENT_LEVEL));
        populateDataInTheUI(SystemManager.getStimCharacteristicHashMap().get(TypeCharacteristic.MODEL_NUMBER));
        populateDataInTheUI(SystemManager.getStimCharacteristicHashMap().get(TypeCharacteristic.PEMF_DEVICE_INFORMATION_CODE));

    }

    /**
     * Levels 0 to 4 pick a segment icon and make it visible, and levels 0 and 1 also show the
     * low-battery message. Any other level only clears the message and leaves the icon's image and
     * visibility as they were.
     */
    public void displayBatteryLevel(int level) {
        // Before initView has run the image view is null, so only the message is cleared, if that
        // view exists.
        if (batteryLevelImageView == null) {
            if (textLowBatteryMessage != null) {
                textLowBatteryMessage.setText(getResources().getString(R.string.empty));
            }
            return;
        }
        if (level >= 0 && level <= 4) {
            batteryLevelImageView.setVisibility(View.VISIBLE);
        }
        switch (level) {
            case 0:
                batteryLevelImageView.setImageResource(R.drawable.ic_battery_0);
                textLowBatteryMessage.setText(getResources().getString(R.string.low_battery_message));
                break;
            case 1:
                batteryLevelImageView.setImageResource(R.drawable.ic_battery_1);
                textLowBatteryMessage.setText(getResources().getString(R.string.low_battery_message));
                break;
            case 2:
                batteryLevelImageView.setImageResource(R.drawable.ic_battery_2);
                textLowBatteryMessage.setText(getResources().getString(R.string.empty));
                break;
            case 3:
                batteryLevelImageView.setImageResource(R.drawable.ic_battery_3);
                textLowBatteryMessage.setText(getResources().getString(R.string.empty));
                break;
            case 4:
                batteryLevelImageView.setImageResource(R.drawable.ic_battery_4);
                textLowBatteryMessage.setText(getResources().getString(R.string.empty));
                break;
            default:
                textLowBatteryMessage.setText(getResources().getString(R.string.empty));
                break;
        }
    }

    /**
     * Refreshes the questionnaire section only when a stored device with a name exists; otherwise
     * nothing changes.
     */
    public void displayHeaderSection() {
        StimDevice stimDevice = SystemManager.getStimDevice(getContext());
        if (stimDevice != null && stimDevice.getDeviceName() != null) {
            updateQuestionaireVisibility();
        }
    }

    /**
     * On connect, this shows the time area, starts the blink loop and reuses onResume to replay
     * the stored values; any other state shows the disconnected view.
     */
    @Override
    public void onConnectionStateChange(int state) {
        super.onConnectionStateChange(state);
        if (state == BluetoothProfile.STATE_CONNECTED) {
            layoutTimeRemaining.setVisibility(View.VISIBLE);
            updateTreatmentReminderRing();
            onResume();
        } else {
            displayTreatmentStatus(DEVICE_DISCONNECTED);
        }
        treatmentRingView.invalidate();
        // A second attempt two seconds later: it returns at once if a loop is already running, and
        // otherwise starts one if the loop conditions hold by then, so a loop that exited or never
        // began gets another chance.
        postDelayedIfAdded(this::updateTreatmentReminderRing,2000);
    }

    /**
     * Clearing isFragmentActive makes the blink thread exit at its next check, within about a
     * second, and cancelling the countdown stops further ticks from updating the views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isFragmentActive = false;
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * Routes taps on the survey and questionnaire rows by view id; most of them just call
     * navigateTo with a Constant destination.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.reportYourPain) {
            navigateTo(Constant.TREATMENT_REPORT_PAIN);
        } else if (view.getId() == R.id.achcSurvey) {
            Survey survey = SystemManager.getAchcSurvey(getContext());
            // A completed ACHC survey shows a thank-you alert instead of opening the survey again.
            if (survey != null && survey.isCompleted()) {
                SystemManager.showAlert(getContext(), getString(R.string.thank_you), getString(R.string.achc_recorded), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            } else {
                navigateTo(Constant.ACHC);
            }
        } else if (view.getId() == R.id.layoutReportYourCondition) {
            // The tag on the plus/minus image holds the expanded state. A tag equal to the plus
            // string expands the upper and lower body rows and switches the image to minus. Any
            // other tag, including none, collapses those rows and resets the tag to plus.
            if (getString(R.string.plus).equals(reportCondition.getTag())) {
                reportCondition.setTag("-");
                layoutUpperBodyDisability.setVisibility(View.VISIBLE);
                layoutLowerBodyDisability.setVisibility(View.VISIBLE);
                reportCondition.setImageResource(R.drawable.button_minus);
            } else {
                reportCondition.setTag(getString(R.string.plus));
                layoutUpperBodyDisability.setVisibility(View.GONE);
                layoutLowerBodyDisability.setVisibility(View.GONE);
                reportCondition.setImageResource(R.drawable.button_plus);
            }
        } else if (view.getId() == R.id.layoutLowerBackDisability) {
            navigateTo(Constant.TREATMENT_ODI);
        } else if (view.getId() == R.id.layoutNeckDisability) {
            navigateTo(Constant.TREATMENT_NDI);
        } else if (view.getId() == R.id.layoutUpperBodyDisability) {
            navigateTo(Constant.TREATMENT_UEFI);
        } else if (view.getId() == R.id.layoutLowerBodyDisability) {
            navigateTo(Constant.TREATMENT_LEFI);
        }
    }

}
