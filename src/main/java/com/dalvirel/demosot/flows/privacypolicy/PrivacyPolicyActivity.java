/*
 * Shows the privacy policy in a WebView behind a progress overlay, and gates a Next button on a
 * radio button the user must check. Checking it tints and enables the button and sets
 * hasReadPolicy. Tapping Next then hands off to the PrivacyPolicyPresenter, which opens the next
 * screen, and records the terms version through TermsManager. The presenter lives in a static,
 * lazily created field, so every instance of this activity reuses the same one.
 */
package com.dalvirel.demosot.flows.privacypolicy;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TermsManager;

public class PrivacyPolicyActivity extends BaseActivity {
    /**
     * Mirrors the radio button's checked state. The Next click handler checks it again, so a click
     * does nothing until the box is checked.
     */
    private boolean hasReadPolicy = false;
    private WebView webView;
    private RadioButton privacyPolicyReadRadioBtn;
    private Button privacyNextBtn;
    private RelativeLayout layoutProgressBar;
    public static PrivacyPolicyPresenter privacyPolicyPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Do not continue creating this activity if it is, in fact, finishing.
        if (isFinishing()) return;
        setContentView(R.layout.activity_privacy_policy);

        layoutProgressBar= findViewById(R.id.layoutProgressBar);
        layoutProgressBar.setVisibility(View.VISIBLE);//to show progress bar till it loads, on page finished it gets hidden
        webView = findViewById(R.id.privacyWV);
        webView.setWebViewClient(new PrivacyBrowser());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // The page URL comes from SystemManager. Loading starts here, before the page-finished
        // client below is installed.
        webView.loadUrl(SystemManager.getPrivacyUrl());
        // A WebView holds a single WebViewClient, so this one takes the place of PrivacyBrowser.
        // Its job is to hide the progress overlay once a page finishes.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
               layoutProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        privacyPolicyReadRadioBtn = findViewById(R.id.hasReadPolicyRB);
        privacyNextBtn = findViewById(R.id.privacyNextBtn);

        privacyPolicyReadRadioBtn.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked gives a black tint and an enabled button; unchecked gives a light gray
                // tint and a disabled one, so the colour always matches whether Next can be used.
                if(isChecked) {
                    privacyNextBtn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(PrivacyPolicyActivity.this, android.R.color.black)));
                } else {
                    privacyNextBtn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(PrivacyPolicyActivity.this, R.color.dalvirelLightGrayColor)));
                }
                privacyNextBtn.setEnabled(isChecked);
                privacyNextBtn.setClickable(isChecked);
                hasReadPolicy = isChecked;
            }
        });
        privacyNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasReadPolicy) {
                    onClickNext(view);
                    // finish() in the presenter only schedules the close, so this still runs after
                    // navigation and saves the terms version.
                    TermsManager.INSTANCE.saveTermsVersion(PrivacyPolicyActivity.this);
                }
            }
        });
    }

    public void onClickNext(View view){
        getPresenter().onClickNext(view);
    }

    @Override
    public BasePresenter initPresenter() {
        return getPresenter();
    }

    /**
     * Creates the presenter on the first call and keeps it in the static field, so later activity
     * instances get that same object instead of a new one.
     */
    public static PrivacyPolicyPresenter getPrivacyPolicyPresenter() {
        if(privacyPolicyPresenter == null) {
            privacyPolicyPresenter = new PrivacyPolicyPresenter();
        }
        return privacyPolicyPresenter;
    }

    @Override
    public PrivacyPolicyPresenter getPresenter() {
        if(presenter == null){
            presenter = getPrivacyPolicyPresenter();
        }
        return (PrivacyPolicyPresenter) presenter;
    }

    /**
     * Keeps link navigation inside the WebView by loading the URL itself and returning true. It
     * has effect only while it is the installed client.
     */
    private class PrivacyBrowser extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
