/*
 * Shows a web page named in the launching intent in a WebView and sends a decrypted "IV" value as
 * an extra request header. A wait dialog stays up until a load finishes with a title. onCreate
 * reads the header value, then changes the current activity's action bar logo depending on which
 * known link is opened. After that it sets up the WebView and starts the load. The done action in
 * the menu finishes the activity.
 */
package com.dalvirel.demosot.flows.main;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.models.DecryptionException;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.HashMap;
import java.util.Map;

public class ResourcesWebActivity extends BaseActivity {

    /**
     * linkUrl is static, so every instance of this activity shares it; each has its own WebView.
     */
    private WebView webView;
    private static String linkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resources_web);

        webView = findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);

        // The dialog opened here is closed in onPageFinished or in onStop, whichever comes first.
        showProgressDialogWithCancelOnBackWeb(getString(R.string.msg_wait), onProgressDialogCancel(), true);

        Map<String, String> extraHeaders = new HashMap<>();

        String IV = "";
        // A failed decryption aborts creation with an unchecked exception, so the page is never
        // requested without the header.
        try {
            IV = SystemManager.getAndDecryptPreferenceValue(getApplicationContext(), "initVectorAPI");
        } catch (DecryptionException e) {
            throw new RuntimeException(e);
        }

        extraHeaders.put("IV", IV);

        // The intent must carry INTENT_EXTRA_WEB, because the link is compared with equals below
        // and then passed to loadUrl.
        linkUrl = getIntent().getStringExtra(SystemManager.INTENT_EXTRA_WEB);
        if (SystemManager.getCurrentActivity() != null && SystemManager.getCurrentActivity().getSupportActionBar() != null){
            // The logo is blanked for every link except the patient guide (the GOOGLE_DOCS prefix
            // plus the guide link), the privacy URL and the Android help resource URL.
            if (!linkUrl.equals(SystemManager.GOOGLE_DOCS + SystemManager.getPatientGuideWebLink()) &&
                !linkUrl.equals(SystemManager.getPrivacyUrl()) && !linkUrl.equals(SystemManager.getAndroidHelpResourceUrl()))
                SystemManager.getCurrentActivity().getSupportActionBar().setLogo(R.drawable.blank);

            // The tracker help URL also triggers updateLogo(-1), after the blanking check above
            // has already run.
            if (linkUrl.equals(SystemManager.getTrackerHelpUrl())) {
                SystemManager.updateLogo(-1);
            }
        }

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        // Each finished load with an empty title starts another reload. The dialog closes once a
        // page finishes with a title, or with none.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // An empty title means the page did not render yet, so try again
                if ("".equals(view.getTitle())) {
                    Log.d("webview", "reload");
                    view.reload();
                } else {
                    closeProgressDialog();
                }
            }
        });

        //Now to load the website with our header
        webView.loadUrl(linkUrl, extraHeaders);
    }

    /**
     * No presenter is used by this activity, so null is returned.
     */
    @Override public BasePresenter initPresenter() { return null;}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview, menu);

        // This click path finishes without setting a result, while the menu item path below sets
        // RESULT_OK first.
        menu.findItem(R.id.action_done).getActionView().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            setResult(RESULT_OK);
            finish();
        }

        // True is returned for every item, so items other than done are consumed here too.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closing here keeps the dialog from outliving the screen when no load ever ended with a
        // title.
        closeProgressDialog();
    }
}
