/*
 * Shows a vertical list of embedded video players, one for each id in a comma-separated list read
 * through SystemManager, and adds a done menu action that removes the fragment. onCreateView
 * inflates the layout and calls initView, which finds the container and calls populateVideos.
 * populateVideos clears the container and calls addVimeoPlayerView for each id, which inflates a
 * player item, sets up its WebView and loads the player page for that id. The menu provider is
 * bound to the view lifecycle, so it is active only while the view is RESUMED and is dropped when
 * the view is destroyed.
 */
package com.dalvirel.demosot.flows.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.utility.SystemManager;

public class PatientEducationVideosFragment extends Fragment {

    private LinearLayout layoutVideoContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_patient_education_videos, container, false);

        initView(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
                // Items already placed in this menu are dropped before the webview menu is
                // inflated, so the done action does not sit beside them.
                menu.clear();
                inflater.inflate(R.menu.webview, menu);

                MenuItem doneItem = menu.findItem(R.id.action_done);
                // Clicks on an action view do not reach onMenuItemSelected, so the done item needs
                // its own listener here as well.
                if (doneItem != null && doneItem.getActionView() != null) {
                    doneItem.getActionView().setOnClickListener(v -> closeSelf());
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_done) {
                    closeSelf();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Removes whatever fragment sits in resource_fragment_container, and falls back to this
     * fragment when that container holds none; commit applies the removal asynchronously.
     */
    private void closeSelf() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        Fragment container = fm.findFragmentById(R.id.resource_fragment_container);
        fm.beginTransaction()
            .remove(container != null ? container : this)
            .commit();
    }

    public void initView(View view) {
        layoutVideoContainer = view.findViewById(R.id.layoutVideoContainer);

        populateVideos();
    }

    public void populateVideos() {
        // Clearing first means a second call rebuilds the list instead of appending duplicate
        // players.
        layoutVideoContainer.removeAllViews();

        String videoIds = SystemManager.getVideosIds(getActivity());
        // A null or empty id string leaves the container empty.
        if (videoIds != null && !videoIds.isEmpty()) {
            // Ids are used as they are, without trimming; split drops trailing empty parts, so
            // "12,34," gives two ids, while an empty middle part such as in "12,,34" is kept.
            String[] videoListIds = videoIds.split(",");
            if (videoListIds != null) {
                for (int i = 0; i < videoListIds.length; i++) {
                    addVimeoPlayerView(videoListIds[i]);
                }
            }
        }
    }

    public void addVimeoPlayerView(String videoId) {
        // Each call inflates a fresh player item, so every id gets its own WebView.
        View videoView = getLayoutInflater().inflate(R.layout.layout_vimeo_player, null);

        WebView webView = videoView.findViewById(R.id.vimeoPlayerItem);
        webView.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // LOAD_NO_CACHE makes every load fetch the player page again instead of reading it from
        // the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With a WebViewClient set, navigation inside the player stays in this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        String videoUrl = "https://player.vimeo.com/video/" + videoId;

        webView.loadUrl(videoUrl);

        layoutVideoContainer.addView(videoView);
    }
}
