/*
 * Reacts to Bluetooth adapter on/off broadcasts by recording whether the BLE service should run
 * and asking the current activity's presenter to set up Bluetooth again.
 */
package com.dalvirel.demosot.utility;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvirel.demosot.BaseActivity;

public class BluetoothStatusReceiver extends BroadcastReceiver {

    /**
     * Receives broadcasted intents.
     * Starts or stops the BLE service according to the change of the Bluetooth adapter state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Bluetooth Status Receiver", "BT status changed");
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra yields BluetoothAdapter.ERROR, which matches neither case below.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            BaseActivity baseActivity = SystemManager.getCurrentActivity();

            // With no current activity or presenter, the broadcast is ignored and the stored flag
            // stays as it was.
            if (baseActivity != null && baseActivity.getPresenter() != null) {
                // Transitional states such as turning on or turning off match no case but still
                // reach the pause below.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        SystemManager.setStartBLEService(context.getApplicationContext(), true);
                        baseActivity.getPresenter().initBluetooth();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        SystemManager.setStartBLEService(context.getApplicationContext(), false);
                        baseActivity.getPresenter().initBluetooth();
                        break;
                }

                try {
                    // Blocks the receiving thread for 250 ms after every handled broadcast; an
                    // interrupt is rethrown as an unchecked exception.
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }
}
