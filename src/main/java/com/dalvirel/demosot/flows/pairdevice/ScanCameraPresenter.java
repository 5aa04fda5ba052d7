/*
 * Drives the barcode scan for ScanCameraActivity. createCameraSource builds a barcode detector and
 * a camera source that starts once the preview surface exists. The detector's processor checks
 * each barcode with SystemManager.validateEnteredSerialNumber; the first valid one is returned to
 * the caller as a Barcode extra with CommonStatusCodes.SUCCESS and the activity finishes.
 * Otherwise the guide box turns red and is redrawn on the UI thread. The static camera source is
 * shared with the activity, which releases it on stop.
 */
package com.dalvirel.demosot.flows.pairdevice;

import android.content.Intent;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.utility.SystemManager;

import java.io.IOException;

public class ScanCameraPresenter extends BasePresenter {
    /**
     * Static and shared with ScanCameraActivity, which releases and clears it in onStop and checks
     * it in onResume.
     */
    private static CameraSource cameraSource;

    /**
     * Intent extra key under which the detected Barcode is returned.
     */
    public static final String BARCODE = "barcode";

    @Override
    public ScanCameraActivity getView() {
        return (ScanCameraActivity) view;
    }

    public void setView(ScanCameraActivity view) {
        this.view = view;
    }

    /**
     * On option item selected
     *
     * @param item MenuItem
     */
    public void onOptionsItemSelected(MenuItem item) {
        if (getView() == null) return;
        switch (item.getItemId()) {
            case R.id.action_cancel:
                getView().setResult(CommonStatusCodes.CANCELED);
                getView().finish();
                break;
        }
    }

    /**
     * Does nothing without a view; each call replaces the static camera source and adds another
     * surface callback to the view.
     */
    public void createCameraSource() {
        if(getView() == null) return;
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getView())
                .build();
        cameraSource = new CameraSource.Builder(getView(), barcodeDetector)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(1600, 1024)
                .build();
        getView().getCameraView().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Preview and detection start only once the surface exists; a start failure
                    // ends the activity with CommonStatusCodes.ERROR.
                    cameraSource.start(getView().getCameraView().getHolder());
                } catch (IOException ie) {
                    getView().setResult(CommonStatusCodes.ERROR);
                    getView().finish();
                    ie.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes != null) {
                    for (int index = 0; index < barcodes.size(); index++) {
                        Barcode barcode = barcodes.valueAt(index);
                        // The first valid barcode in a frame ends the scan; invalid ones before it
                        // only turn the box red.
                        boolean valid = SystemManager.validateEnteredSerialNumber(barcode.displayValue);
                        if (valid) {
                            getView().getGuideBox().setValidSerialNumber(true);
                            Intent intent = new Intent();
                            intent.putExtra(BARCODE, barcode);
                            getView().setResult(CommonStatusCodes.SUCCESS, intent);
                            getView().finish();
                            return;
                        } else {
                            getView().getGuideBox().setValidSerialNumber(false);
                        }
                    }
                    // Checked both before posting and inside the runnable, since the activity may
                    // finish between the two.
                    if(getView() == null || getView().isDestroyed() || getView().isFinishing()){
                        return;
                    }
                    getView().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getView() == null || getView().isDestroyed() || getView().isFinishing()){
                                return;
                            }
                            getView().getGuideBox().invalidate();
                        }
                    });
                }
            }
        });
    }

    public static CameraSource getCameraSource() {
        return cameraSource;
    }

    public static void setCameraSource(CameraSource cameraSource) {
        ScanCameraPresenter.cameraSource = cameraSource;
    }
}
