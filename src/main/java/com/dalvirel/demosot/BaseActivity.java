/*
 * Base activity whose subclasses supply a presenter through initPresenter. On a fresh create it
 * registers a Bluetooth state receiver, stores a new encrypted init vector, gives the presenter
 * this activity as its view and asks it to check permissions. Lifecycle methods keep
 * SystemManager's current activity pointed here, point the BLE service back at the presenter on
 * resume, and unbind the presenter on stop and destroy. In-app notifications are inflated views
 * pushed to the top of a container, styled by type and optionally removed after ten seconds.
 * Progress dialogs and permission-denial alerts are handed to SystemManager.
 */
package com.dalvirel.demosot;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvirel.demosot.interfaces.ISTIMCommunication;
import com.dalvirel.demosot.models.Notification;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.utility.AESEncryption;
import com.dalvirel.demosot.utility.BluetoothStatusReceiver;
import com.dalvirel.demosot.utility.SystemManager;

/**
 * Base class for the app's activities: presenter wiring, in-app notifications,
 * progress dialogs and permission handling.
 */
public abstract class BaseActivity extends AppCompatActivity implements ISTIMCommunication {
	/**
	 * Set only on a fresh onCreate, so it stays null after the restore path; onDestroy checks for
	 * null before unregistering.
	 */
	private BluetoothStatusReceiver bluetoothStatusReceiver;
	protected BasePresenter presenter;
	/**
	 * Set true in onStop and false in onStart, so other code can ask through isActivityOnStoped
	 * whether the activity is currently stopped.
	 */
	protected boolean activityOnStoped;

	/**
	 * onCreate
	 *
	 * @param savedInstanceState saved state, if the activity is being recreated
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// activity is being recreated from saved state: restart from the splash screen
			super.onCreate(null);
			Intent intent = new Intent(this, SplashActivity.class);
			// CLEAR_TASK together with NEW_TASK drops every activity in the current task, so the
			// splash screen starts a fresh one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			// Returning here leaves both bluetoothStatusReceiver and presenter null, so onDestroy
			// skips unbinding and unregistering.
			return;
		}

		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		bluetoothStatusReceiver = new BluetoothStatusReceiver();
		this.registerReceiver(bluetoothStatusReceiver, filter);
		SystemManager.setCurrentActivity(this);
		// A new init vector is generated and stored encrypted under initVectorAPI on every fresh
		// onCreate.
		SystemManager.encryptAndSavePreferenceValue(this, "initVectorAPI", AESEncryption.newInitVector());
		// The subclass may return null; every later use of presenter in this class checks for
		// that.
		this.presenter = this.initPresenter();
		SystemManager.replaceFont(SystemManager.getFontMedium(this));

		if (getSupportActionBar() != null) {
			getSupportActionBar().setLogo(R.drawable.ic_dalvirel_logo);
			getSupportActionBar().setTitle(null);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
		}

		if (presenter != null) {
			presenter.setView(this);
			presenter.checkPermissions();
		}
	}

	/**
	 * getPresenter
	 *
	 * @return the presenter
	 */
	public BasePresenter getPresenter() {
		return presenter;
	}

	/**
	 * setPresenter
	 *
	 * @param presenter to set
	 */
	public void setPresenter(BasePresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * onReceiveNotification
	 *
	 * @param notification to set
	 */
	public void onReceiveNotification(Notification notification) {
		// Activities whose layout lacks layoutNotificationContainer drop the notification without
		// showing it. Index 0 places the newest notification above the older ones.
		LinearLayout notificationContainer = this.findViewById(R.id.layoutNotificationContainer);
		if (notificationContainer != null) {
			notificationContainer.addView(this.createNewNotification(notification), 0);
		}
	}

	/**
	 * createNewNotification
	 *
	 * @param notification to set
	 */
	public View createNewNotification(final Notification notification) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the view stays detached until onReceiveNotification adds
		// it.
		final LinearLayout notificationView = (LinearLayout) inflater.inflate(R.layout.dialog_toast_message, null, false);

		// Array order is foreground, background, icon; for example, type 2 gives a black
		// foreground on the alert background with the warning icon.
		int[] notificationColor = notificationStyleColor(notification);
		int background = notificationColor[1];
		int foreground = notificationColor[0];
		int icon = notificationColor[2];

		ImageView imageViewToastMessageIcon = notificationView.findViewById(R.id.imageViewIcon);
		imageViewToastMessageIcon.setImageResource(icon);
		imageViewToastMessageIcon.setColorFilter(foreground);

		TextView textViewToastMessageTitle = notificationView.findViewById(R.id.textViewTitle);
		textViewToastMessageTitle.setTextColor(foreground);
		textViewToastMessageTitle.setText(notification.getTitle());

		TextView textViewToastMessageMessage = notificationView.findViewById(R.id.textViewMessage);
		textViewToastMessageMessage.setText(notification.getMessage());
		textViewToastMessageMessage.setTextColor(foreground);

		// Tapping either the message body or the close icon removes the view from whatever parent
		// currently holds it.
		LinearLayout linearLayoutToastMessage = notificationView.findViewById(R.id.layoutToastMessage);
		linearLayoutToastMessage.setBackgroundColor(background);
		// set listeners
		linearLayoutToastMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewManager) notificationView.getParent()).removeView(notificationView);
			}
		});

		ImageView imageViewClose = notificationView.findViewById(R.id.imageViewClose);
		imageViewClose.setColorFilter(foreground);
		imageViewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewManager) notificationView.getParent()).removeView(notificationView);
			}
		});

		// Auto-hide schedules removal after 10 000 ms on SystemManager's handler. The parent check
		// skips a view that a tap has already removed, because its parent is then null.
		if (notification.isAutoHide()) {
			SystemManager.getHandler().postDelayed(new Runnable() {
				public void run() {
					try {
						if (notificationView != null && notificationView.getVisibility() == View.VISIBLE && notificationView.getParent() != null) {
							((ViewManager) notificationView.getParent()).removeView(notificationView);
						}
					} catch (NullPointerException e) {
						Log.e("Error", e.getMessage());
						e.printStackTrace();
					}
				}
			}, 1000 * 10);
		}
		return notificationView;
	}

	/**
	 * notificationStyleColor
	 *
	 * @param notification to set
	 * @return foreground color, background color and icon resource
	 */
	public int[] notificationStyleColor(Notification notification) {
		int foreground, background, icon;
		// Type 1 selects the error colours, 2 the alert colours and 3 the info colours. Any other
		// value gets the same styling as 3.
		switch (notification.getType()) {
			case 1:
				foreground = getResources().getColor(android.R.color.white, null);
				background = getResources().getColor(R.color.toastBackgroundError, null);
				icon = R.drawable.ic_error_outline_black_24dp;
				break;
			case 2:
				foreground = getResources().getColor(android.R.color.black, null);
				background = getResources().getColor(R.color.toastBackgroundAlert, null);
				icon = R.drawable.ic_warning_black_24dp;
				break;
			case 3:
				foreground = getResources().getColor(android.R.color.white, null);
				background = getResources().getColor(R.color.toastBackgroundInfo, null);
				icon = R.drawable.ic_info_outline_black_24dp;
				break;
			default:
				foreground = getResources().getColor(android.R.color.white, null);
				background = getResources().getColor(R.color.toastBackgroundInfo, null);
				icon = R.drawable.ic_info_outline_black_24dp;
				break;
		}
		return new int[]{foreground, background, icon};
	}

	/**
	 * closeProgressDialog
	 */
	public void closeProgressDialog() {
		SystemManager.closeProgressDialog();
	}

	/**
	 * showProgressDialog
	 *
	 * @param message               to set
	 * @param onProgressDialogCance to set
	 */
	public void showProgressDialog(String message, DialogInterface.OnCancelListener onProgressDialogCance) {
		// Same as the three-argument variant with cancel-on-back turned off.
		showProgressDialogWithCancelOnBack(message, onProgressDialogCance, false);
	}

	/**
	 * showProgressDialogWithCancelOnBack inside web activity
	 *
	 * @param message               to set
	 * @param onProgressDialogCance to set
	 */
	public void showProgressDialogWithCancelOnBackWeb(String message, DialogInterface.OnCancelListener onProgressDialogCance, boolean isCancelOnBack) {
		// Differs from showProgressDialogWithCancelOnBack only in the last two arguments it
		// passes, -1 and false instead of 10 000 ms and true.
		SystemManager.showProgressDialogInternal(this, message, onProgressDialogCance, isCancelOnBack, -1, false);
	}

	/**
	 * showProgressDialogWithCancelOnBack
	 *
	 * @param message               to set
	 * @param onProgressDialogCance to set
	 */
	public void showProgressDialogWithCancelOnBack(String message, DialogInterface.OnCancelListener onProgressDialogCance, boolean isCancelOnBack) {
		SystemManager.showProgressDialogInternal(this, message, onProgressDialogCance, isCancelOnBack, 1000 * 10, true);
	}

	/**
	 * onProgressDialogCancel
	 *
	 * @return listener that closes the dialog and finishes the activity
	 */
	public DialogInterface.OnCancelListener onProgressDialogCancel() {
		// When the dialog is cancelled, this listener closes it, reports RESULT_OK to the caller
		// and then finishes the activity.
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				closeProgressDialog();
				setResult(Activity.RESULT_OK);
				finish();
			}
		};
	}

	/**
	 * showProgressDialog
	 *
	 * @param message to set
	 */
	public void showProgressDialog(String message) {
		// Shows the dialog with no cancel listener.
		showProgressDialog(message, null);
	}

	/**
	 * updateProgressMessage
	 *
	 * @param message to set
	 */
	public void updateProgressMessage(String message) {
		SystemManager.updateProgressMessage(message);
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The return value is discarded, so the presenter field keeps the instance set in
		// onCreate; only the subclass's side effects take place here.
		initPresenter();
		if (this.presenter != null) {
			// Each resume points the BLE service back at this activity's presenter.
			if (this.presenter.getBleService() != null) {
				this.presenter.getBleService().setBasePresenter(this.presenter);
			}

			// Permissions are checked again on resume only when initBLService reports a stored
			// STIM device and the start-service setting.
			if (initBLService()) {
				this.presenter.checkPermissions();
			}
		}
		SystemManager.setCurrentActivity(this);
	}

	/**
	 * onPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// onPause also records this activity as current, the same as onResume.
		SystemManager.setCurrentActivity(this);
	}

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		// Tears down in this order: the progress dialog is closed, then the presenter is unbound
		// and the receiver unregistered.
		closeProgressDialog();
		super.onDestroy();
		if (presenter != null) {
			// onStop also unbinds, so a normal stop followed by destroy calls unbindService twice.
			presenter.unbindService();
		}
		if (bluetoothStatusReceiver != null)
			this.unregisterReceiver(bluetoothStatusReceiver);
	}

	/**
	 * initPresenter
	 *
	 * @return the presenter for this activity
	 */
	public abstract BasePresenter initPresenter();


	/**
	 * initBLService
	 *
	 * @return true if a STIM device is stored and the BLE service should be started
	 */
	public boolean initBLService() {
		// The device check runs first and short-circuits, so the start-service setting is read
		// only when a device is stored.
		return SystemManager.getStimDevice(this) != null && SystemManager.isStartBLEService(this);
	}

	/**
	 * onConnectionStateChange
	 *
	 * @param state to set
	 */
	@Override
	public void onConnectionStateChange(int state) {

	}

	/**
	 * onError
	 */
	@Override
	public void onError() {

	}

	/**
	 * populateDataInTheUI
	 *
	 * @param sTIMCharacteristic to set
	 */
	@Override
	public void populateDataInTheUI(STIMCharacteristic sTIMCharacteristic) {

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The flag is set before unbinding, and onResume reconnects the presenter to the BLE
		// service when one exists.
		activityOnStoped = true;
		if (presenter != null) {
			presenter.unbindService();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		activityOnStoped = false;
	}

	public boolean isActivityOnStoped() {
		return activityOnStoped;
	}

	public void setActivityOnStoped(boolean activityOnStoped) {
		this.activityOnStoped = activityOnStoped;
	}

	/**
	 * Handles the result of a request to enable Bluetooth. A refusal shows a type-1 notification
	 * and stops there. Acceptance re-initialises Bluetooth through the presenter, if there is one.
	 */
	public void onActivityResultForBleScanner(int result, int oldState) {
		// User chose not to enable Bluetooth.
		if (result != Activity.RESULT_OK) {
			Notification notif = new Notification();
			notif.setType(1);
			notif.setTitle(getString(R.string.app_name));
			notif.setMessage(getString(R.string.ble_off_message));
			this.onReceiveNotification(notif);
			return;
		} else {
			if (getPresenter() != null) {
				// For example, oldState REQUEST_ENABLE_BT runs initBluetooth only, while
				// REQUEST_START_SCANNING runs initBluetooth and then initScanner. Any other value
				// does nothing.
				if (oldState == BasePresenter.REQUEST_START_SCANNING || oldState == BasePresenter.REQUEST_ENABLE_BT) {
					getPresenter().initBluetooth();
				}
				if (oldState == BasePresenter.REQUEST_START_SCANNING) {
					getPresenter().initScanner();
				}
			}
		}
	}


	/**
	 * onRequestPermissionsResult
	 *
	 * @param requestCode  to set
	 * @param permissions  to set
	 * @param grantResults to set
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If request is cancelled, the result arrays are empty.
		boolean isPermitted = SystemManager.checkUserPermissions(grantResults);
		// Location and Bluetooth denials show the same two-button alert with different text. The
		// settings button opens this app's details page and the quit button finishes the activity.
		// Granted results and unknown request codes do nothing.
		switch (requestCode) {
			case BasePresenter.PERMISSION_REQUEST_COARSE_LOCATION:
				if (!isPermitted) {
					SystemManager.showAlert(this,
							getString(R.string.location_permission),
							getString(R.string.location_permission_denial_message),
							getString(R.string.app_settings),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									//Open Settings to allow permission
									launchSettings();
								}
							},
							getString(R.string.quit),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//Close the activity
									finish();
								}
							});
				}
				break;
			case BasePresenter.PERMISSION_REQUEST_BT:
				if (!isPermitted) {
					SystemManager.showAlert(this,
							getString(R.string.bt_permission),
							getString(R.string.ble_permission_denial_message),
							getString(R.string.app_settings),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									//Open Settings to allow permission
									launchSettings();
								}
							},
							getString(R.string.quit),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//Close the activity
									finish();
								}
							});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * launchSettings
	 */
	public void launchSettings() {
		// The package-scheme URI opens the details page for this app rather than the general
		// settings list.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		this.startActivity(intent);
	}
}
