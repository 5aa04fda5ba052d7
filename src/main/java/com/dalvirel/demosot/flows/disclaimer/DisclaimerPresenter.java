/*
 * Handles the country tap. When a network connection exists, it requests encryption keys and, in
 * the completion callback, opens the privacy-policy screen and finishes the disclaimer. Without a
 * connection it shows a no-connection alert instead. The host activity comes from getView, which
 * casts whatever setView stored, so setView must have been called with the activity first.
 */
package com.dalvirel.demosot.flows.disclaimer;

import android.content.Intent;
import android.view.View;

import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.privacypolicy.PrivacyPolicyActivity;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.UploadDataToServer;

public class DisclaimerPresenter extends BasePresenter {

    private String firstTimeConnect;

    public void setView(DisclaimerActivity disclaimerActivity) {
        view = disclaimerActivity;
    }

    @Override
    public DisclaimerActivity getView() {
        return (DisclaimerActivity) view;
    }

    public void onClickCountry(View view) {
        // Both the network check and the key request need the view's Context, so a null view does
        // nothing.
        if (view == null) return;
        if (SystemManager.isConnectedToNetwork(view.getContext())) {
            UploadDataToServer.getEncryptionKeys(view.getContext(), ()->{
                // The callback can run after the user has left or the activity was destroyed;
                // starting an activity from a finished host is skipped.
                if (getView() == null || getView().isFinishing() || getView().isDestroyed()) {
                    return;
                }
                getView().startActivity(new Intent(getView(), PrivacyPolicyActivity.class));
                getView().finish();
            });
        } else {
            // The alert gets no button label and no listener, so the user stays on the disclaimer
            // and can tap a country again once online.
            SystemManager.showAlert(getView(),
                    getView().getString(R.string.no_connection), getView().getString(R.string.check_internet),
                    null,null);
        }
    }
}
