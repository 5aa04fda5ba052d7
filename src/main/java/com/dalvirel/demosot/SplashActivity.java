package com.dalvirel.demosot;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dalvirel.demosot.flows.disclaimer.DisclaimerActivity;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.pairdevice.PairDeviceActivity;
import com.dalvirel.demosot.models.DecryptionException;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.SystemManager;

/**
 * Launch screen. It records app data, then either blocks on a forced upgrade or routes onward
 * after SPLASH_TIME.
 */
public class SplashActivity extends BaseActivity {
	/**
	 * Routing delay in milliseconds, here 2 seconds.
	 */
	private static final int SPLASH_TIME = 2000;

	@Override
	public BasePresenter initPresenter() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If super.onCreate already finished this activity, the rest of the setup is skipped.
		if(isFinishing()) return;
		setContentView(R.layout.activity_splash);
		SystemManager.updatePushNotificationToken(this);
		SystemManager.replaceFont(SystemManager.getFontMedium(this));

		// Initialize Remote Config
		SystemManager.initFirebaseConfig();

		initSplash();
	}

	public void initSplash() {
		//record the current app info date
		SystemManager.getInstance().verifyDateInfoWasRecorded(this);

		// check if the app version was changed & keep the current version
		SystemManager.checkIfAppVersionChanged(this);

		// Save phone, network & app data
		SystemManager.saveRepInfoPhoneDataInDB(this);

		//check if a forced upgrade of the app is needed
		boolean forceUpgrade = SystemManager.forceUpdateIsNeeded();
		// With a forced upgrade no route is taken. Only the Upgrade button leaves, opening the
		// store and finishing.
		if (forceUpgrade) {
			//show our popup
			SystemManager.showAlert(SplashActivity.this, getString(R.string.alert),
					getString(R.string.app_upgrade_alert_title),
					getString(R.string.upgrade), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SystemManager.openStimOnTrackOnPlayStore(SplashActivity.this);
							finish();
						}
					});
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Left with Back, or recreated, during the delay: this instance routes nowhere.
					if (isFinishing() || isDestroyed()) return;
					StimDevice stimDeviceObj;
					try {
						stimDeviceObj = SystemManager.getInstance().getStimDeviceObj(SplashActivity.this);
					} catch (DecryptionException e) {
						//problem occurred trying to access S.T.I.M device data/address,
						// take user to pair device screen
						SystemManager.showAlert(SplashActivity.this
								,getString(R.string.alert)
									,SystemManager.getUpdateEncryptionPairPopup()
									,null
									,(dialog, which) -> {
										//pass null here to go to the PairDeviceActivity
										initializeLaunchActivity(null);
									});

						// Routing waits until the user taps the alert, which then sends them to
						// pairing.
						return;
					}

					initializeLaunchActivity(stimDeviceObj);
				}
			}, SPLASH_TIME);
		}
	}

	public void initializeLaunchActivity(StimDevice stimDeviceObj) {
		//check if the user already accepted the disclaimer
		String disclaimer = SystemManager.getFirstTimeConnect(SplashActivity.this);
		Intent i;
		// The disclaimer check comes first. Only then does a stored device with an address lead to
		// MainActivity, and otherwise to pairing.
		if(disclaimer == null) {
			i = new Intent(SplashActivity.this, DisclaimerActivity.class);
		} else {
			if(stimDeviceObj != null && stimDeviceObj.getAddress() != null) {
				//user has a paired Stim device go to the Home Screen
				i = new Intent(SplashActivity.this, MainActivity.class);
			} else {
				i = new Intent(SplashActivity.this, PairDeviceActivity.class);
			}
		}
		startActivity(i);
		// Finished so Back does not return to the splash screen.
		finish();
	}
}
