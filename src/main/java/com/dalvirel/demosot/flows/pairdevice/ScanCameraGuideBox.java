/*
 * Transparent overlay that draws a stroked rectangle marking where the barcode should be placed,
 * green while the last result was valid and red otherwise. The presenter sets the flag and calls
 * invalidate to redraw it.
 */
package com.dalvirel.demosot.flows.pairdevice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ScanCameraGuideBox extends View {
    /**
     * Starts true, so the box shows green until an invalid barcode is read.
     */
    private boolean isValidSerialNumber = true;
    public ScanCameraGuideBox(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        if (isValidSerialNumber){
            paint.setColor(Color.GREEN);
        }else{
            paint.setColor(Color.RED);
        }
        // A box 20 px from each side, spanning a fifth of the height around the centre: a
        // 1080x1920 canvas gives left 20, top 768, right 1060, bottom 1152.
        int width = canvas.getWidth();
        int centerY = canvas.getHeight() / 2;
        int heightOffset = canvas.getHeight() / 10;
        int leftPadding = 20;
        int topPadding = centerY - heightOffset;
        int rightPadding = width - 20;
        int bottomPadding = centerY + heightOffset;
        canvas.drawRect(leftPadding, topPadding, rightPadding, bottomPadding, paint);
        super.onDraw(canvas);
    }

    public boolean isValidSerialNumber() {
        return isValidSerialNumber;
    }

    public void setValidSerialNumber(boolean validSerialNumber) {
        isValidSerialNumber = validSerialNumber;
    }
}
