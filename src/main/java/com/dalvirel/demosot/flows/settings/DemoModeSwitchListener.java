/*
 * Relays a switch's checked state to SystemManager as the demo-mode setting, passing the owning
 * SettingsActivity along with the value.
 */
package com.dalvirel.demosot.flows.settings;

import android.widget.CompoundButton;

import com.dalvirel.demosot.utility.SystemManager;

class DemoModeSwitchListener implements CompoundButton.OnCheckedChangeListener{
    final SettingsActivity settingsActivity;

    DemoModeSwitchListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SystemManager.getInstance().setSettingsDemoMode(settingsActivity, isChecked);
    }
}
