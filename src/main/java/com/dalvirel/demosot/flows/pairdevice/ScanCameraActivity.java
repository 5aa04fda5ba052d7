/*
 * Full-screen barcode scanner that shows the camera preview in a SurfaceView with a
 * ScanCameraGuideBox drawn over it. Camera setup, barcode detection and the activity result are
 * handled by a ScanCameraPresenter that is shared statically. The static camera source is built in
 * onCreate, released and cleared in onStop, and built again in onResume after a stop. Cancel, from
 * the action view or the menu, finishes with CommonStatusCodes.CANCELED.
 */
package com.dalvirel.demosot.flows.pairdevice;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;

public class ScanCameraActivity extends BaseActivity {

    /**
     * Static, so every instance of this activity uses the same presenter.
     */
    private static ScanCameraPresenter scanCameraPresenter;
    private SurfaceView cameraView;
    private ScanCameraGuideBox guideBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_camera);
        cameraView = findViewById(R.id.cameraView);
        guideBox = new ScanCameraGuideBox(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The guide box is added over the inflated layout at full size, above the camera preview.
        ScanCameraActivity.this.addContentView(guideBox, params);

        // Needs cameraView found first, because the presenter attaches its surface callback to it.
        getPresenter().createCameraSource();
    }

    @Override
    public BasePresenter initPresenter() {
        return getPresenter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan_camera, menu);
        // The cancel item's action view handles its own clicks; they do not go through
        // onOptionsItemSelected.
        MenuItem cancel = menu.findItem(R.id.action_cancel);
        cancel.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(CommonStatusCodes.CANCELED);
                finish();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getPresenter().onOptionsItemSelected(item);
        return true;
    }

    @Override
    public ScanCameraPresenter getPresenter() {
        // Lazily fills the base presenter field from the shared static instance.
        if (presenter == null) {
            presenter = ScanCameraActivity.getScanCameraPresenter();
        }
        return (ScanCameraPresenter) presenter;
    }

    public static ScanCameraPresenter getScanCameraPresenter() {
        if (scanCameraPresenter == null) {
            scanCameraPresenter = new ScanCameraPresenter();
        }
        return scanCameraPresenter;
    }

    public SurfaceView getCameraView() {
        return cameraView;
    }

    public void setCameraView(SurfaceView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Builds the camera source again only after onStop has released and cleared it; on first
        // launch onCreate has already built it.
        if (ScanCameraPresenter.getCameraSource() == null) {
            getPresenter().createCameraSource();
        }
    }

    @Override
    protected void onStop() {
        // Releases the camera and its detector, and clears the shared reference so the next
        // onResume builds a new camera source.
        super.onStop();
        if (ScanCameraPresenter.getCameraSource() != null){
            ScanCameraPresenter.getCameraSource().release();
            ScanCameraPresenter.setCameraSource(null);
        }
    }

    public ScanCameraGuideBox getGuideBox() {
        return guideBox;
    }
}
