/*
 * Shows the web page named in the intent extra in a WebView, sending a header whose value is
 * decrypted from stored preferences. A progress dialog stays up until a page finishes with a title
 * that is not empty; an empty title triggers a reload instead. A main-frame load error hides the
 * page and shows an alert that closes the activity. The Done action asks for confirmation before
 * finishing. The inner chrome client plays full-screen content such as video by laying a view over
 * the window, hiding the system bars and restoring them afterwards.
 */
package com.dalvirel.demosot.flows.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.models.DecryptionException;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.HashMap;
import java.util.Map;

public class MessagingWebActivity extends BaseActivity {

    /**
     * Static, so every instance shares it, and each onCreate overwrites it.
     */
    private static String linkUrl;
    private WebView webView;

    @Override
    public BasePresenter initPresenter() {
        // No presenter; the activity drives the WebView itself.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resources_web);
        webView = findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);

        // Closed by onPageFinished once the page has a title, or by onStop.
        showProgressDialogWithCancelOnBackWeb(this.getString(R.string.msg_wait), onProgressDialogCancel(), true);
        Map<String, String> header = new HashMap<>();

        String initVector = "";
        try {
            // A decryption failure is rethrown unchecked, so it leaves onCreate instead of letting
            // the page load without the header.
            initVector = SystemManager.getAndDecryptPreferenceValue(getApplicationContext(), "initVectorAPI");
        } catch (DecryptionException e) {
            throw new RuntimeException(e);
        }
        // The header map is passed to loadUrl, so it goes with that first request.
        header.put("IV", initVector);

        linkUrl = getIntent().getStringExtra(SystemManager.INTENT_EXTRA_WEB);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Pinch zoom is turned on, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // This is the inner WebChromeClient below, not the android.webkit class it shadows.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d("Webview", "error\t" + error);
                // Only a failed page counts: a sub-resource (an image, an icon) failing leaves it
                // shown. The page is hidden behind the error alert, and confirming the alert closes
                // the activity.
                if (!request.isForMainFrame()) return;
                webView.setVisibility(View.INVISIBLE);
                SystemManager.showAlert(MessagingWebActivity.this, getString(R.string.error_title),
                        getString(R.string.error_loading_messaging),
                        null, (dialog, which)  -> {
                            dialog.dismiss();
                            finish();
                        });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A title that is present but empty causes a reload and keeps the dialog open. A
                // null title or any real title closes the dialog.
                if (view.getTitle() != null && view.getTitle().isEmpty()){
                    Log.d("webview","reload");
                    view.reload();
                } else {
                    closeProgressDialog();
                }
            }
        });

        // Passing true also clears the disk cache, so the page is fetched fresh.
        webView.clearCache(true);
        webView.loadUrl(linkUrl, header);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview, menu);
        MenuItem item = menu.findItem(R.id.action_done);
        View view = item.getActionView();
        TextView textView;
        if (view != null) {
            textView = view.findViewById(R.id.button_done);
            if (textView != null) {
                textView.setText(R.string.done);
            }
            // Tapping Done asks first: cancel only dismisses the dialog, and OK finishes without
            // setting a result.
            view.setOnClickListener(v -> {
                SystemManager.showAlert(MessagingWebActivity.this, getString(R.string.exit_messaging),
                        getString(R.string.exit_messaging_msg),
                        getString(R.string.cancel), (dialog, which) -> dialog.dismiss(),
                        getString(R.string.ok), ((dialog, which) -> {
                            finish();
                        }));
            });
        }

        // pauseHelp stays set while this screen's menu is in use.
        SystemManager.pauseHelp = true;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This path sets RESULT_OK before finishing. Every item returns true.
        if (id == R.id.action_done) {
            setResult(RESULT_OK);
            finish();
        }

        return true;
    }

    class WebChromeClient extends android.webkit.WebChromeClient {

        private View customView;
        private CustomViewCallback customViewCallback;
        private int initOrientation;
        private int initSystemVisibility;

        /**
         * A poster is returned only while a full-screen view is showing; at other times the result
         * is null.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            if (customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
        }

        /**
         * Undoes onShowCustomView: it removes the overlay, restores the saved orientation and the
         * system bars, and only then tells the WebView through its callback that the view is gone.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            setRequestedOrientation(initOrientation);
            // API 30 and above show the bars through the insets controller. Older versions restore
            // the flags saved in onShowCustomView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
                getWindow().getInsetsController().show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            } else {
                getWindow().getDecorView().setSystemUiVisibility(initSystemVisibility);
            }
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a view is already up hides the current one instead of
            // showing the new one.
            if (this.customView != null) {
                onHideCustomView();
            } else {
                this.customView = view;
                // Saved before the overlay is added, so onHideCustomView can put it back.
                initOrientation = getRequestedOrientation();
                customViewCallback = callback;

                ((FrameLayout) getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
                    getWindow().getInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    // The old flags are saved only on this pre-R path, which is also the only path
                    // that restores them.
                    initSystemVisibility = getWindow().getDecorView().getSystemUiVisibility();
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Closing the dialog here keeps it from outliving the visible activity.
        super.onStop();
        closeProgressDialog();
    }
}
