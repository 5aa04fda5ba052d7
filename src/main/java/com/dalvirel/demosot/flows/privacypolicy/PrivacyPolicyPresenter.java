/*
 * Decides where the privacy policy screen goes after Next. When TermsManager.showUpdatedTerms is
 * set it opens MainActivity, otherwise TutorialActivity. In both cases it finishes the policy
 * activity so that screen leaves the back stack. getView casts the view held by BasePresenter to
 * the policy activity.
 */
package com.dalvirel.demosot.flows.privacypolicy;

import android.content.Intent;
import android.view.View;

import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.tutorial.TutorialActivity;
import com.dalvirel.demosot.utility.TermsManager;

public class PrivacyPolicyPresenter extends BasePresenter {
    @Override
    public PrivacyPolicyActivity getView() {
        return (PrivacyPolicyActivity) view;
    }

    public void setView(PrivacyPolicyActivity view) {
        this.view = view;
    }

    public void onClickNext(View view) {
        // A null view means there is no click to act on, so it returns before any navigation.
        if (view == null) return;

        if(TermsManager.showUpdatedTerms) {
            Intent nextIntent = new Intent(getView(), MainActivity.class);
            getView().startActivity(nextIntent);
            getView().finish();
        } else {
            Intent i = new Intent(getView(), TutorialActivity.class);
            getView().startActivity(i);
            getView().finish();
        }
    }
}
