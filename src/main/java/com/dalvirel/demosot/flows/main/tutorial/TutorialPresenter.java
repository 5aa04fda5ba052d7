/*
 * Presenter for the tutorial activity: continuing records the first-time connect, starts the
 * pair-device screen and finishes the tutorial activity.
 */
package com.dalvirel.demosot.flows.main.tutorial;

import android.content.Intent;
import android.view.View;

import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.flows.pairdevice.PairDeviceActivity;
import com.dalvirel.demosot.utility.SystemManager;

public class TutorialPresenter extends BasePresenter {

    @Override
    public TutorialActivity getView() {
        // The inherited view field is cast here, so setView must get a TutorialActivity first.
        return (TutorialActivity) view;
    }

    public void setView(TutorialActivity view) {
        this.view = view;
    }


    public void onClickContinue(View view) {
        // A null view leaves the flag unset and stays on the tutorial.
        if (view == null)
            return;

        SystemManager.setFirstTimeConnect(getView());

        Intent intent = new Intent(getView(), PairDeviceActivity.class);
        getView().startActivity(intent);
        getView().finish();
    }
}
