/*
 * Shows the disclaimer layout and records which country the user picks. Each country handler first
 * passes the tapped view to the presenter's onClickCountry and then stores "US" or "CA" under the
 * "countryCode" preference. The presenter lives in a static field that is created on first
 * request, so every later instance of this activity reuses the same object.
 */
package com.dalvirel.demosot.flows.disclaimer;

import android.os.Bundle;
import android.view.View;

import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.utility.SystemManager;

public class DisclaimerActivity extends BaseActivity {

    /**
     * Static, so it outlives any one activity instance; it is filled lazily by
     * getDisclaimerPresenter and never cleared here.
     */
    public static DisclaimerPresenter disclaimerPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
    }

    @Override
    public BasePresenter initPresenter() {
        return getPresenter();
    }

    @Override
    public DisclaimerPresenter getPresenter() {
        // The inherited presenter field is filled once from the shared static instance, so
        // initPresenter and getPresenter both return that object.
        if  (presenter == null) {
            presenter = getDisclaimerPresenter();
        }

        return (DisclaimerPresenter) presenter;
    }
    public static DisclaimerPresenter getDisclaimerPresenter() {
        if (disclaimerPresenter == null) {
            disclaimerPresenter = new DisclaimerPresenter();
        }

        return disclaimerPresenter;
    }

    public void onClickUS(View view) {
        getPresenter().onClickCountry(view);
        // MainActivity reads this "countryCode" value to choose between en-CA and en-US content.
        SystemManager.savePreferenceValue(getApplicationContext(),"countryCode", "US");
    }

    public void onClickCanada(View view) {
        getPresenter().onClickCountry(view);
        SystemManager.savePreferenceValue(getApplicationContext(),"countryCode", "CA");
    }
}
