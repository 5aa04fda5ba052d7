/*
 * Draws a round status widget: the whole canvas is filled gray, then a white disc of radius 80dp
 * is drawn, then an inner disc of radius 67dp whose color depends on the Bluetooth state and the
 * info code, and last a ring of 90 short arcs around the centre. Arcs count as progress, and are
 * drawn green, only while the Bluetooth state is connected. Callers set the progress percent, fill
 * color and info code through the setters, which only store the values and do not trigger a
 * redraw.
 */
package com.dalvirel.demosot.flows.main;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.utility.SystemManager;

public class TreatmentRingView extends View {
    /**
     * Info codes that getInfoCode() is compared against in onDraw to choose the inner disc color.
     */
    public static final int TREATMENT_IN_PROGRESS = 201;
    public static final int PEMF_BATTERY_LOW = 109;
    public static final int LIPUS_BATTERY_LOW = 309;
    final float SCALE = getContext().getResources().getDisplayMetrics().density;
    private final Context context;
    Paint paint = null;
    private int ringProgressPercent;
    private int fillBackgroundColor;
    private int infoCode;

    public TreatmentRingView(Context context){
        super(context);
        this.context = context;
        paint = new Paint();
        this.ringProgressPercent=0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = this.getWidth();
        int h = this.getHeight();

        int bcolor = ResourcesCompat.getColor(getResources(), R.color.circle_background, null);
        int gColor = ResourcesCompat.getColor(getResources(), R.color.gray_background, null);
        int fillColor = getFillBackgroundColor();

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(gColor);
        // drawPaint covers the entire canvas, so the gray background has to be drawn before the
        // circles are drawn over it.
        canvas.drawPaint(paint);

        paint.setColor(Color.WHITE);
        int outerRadius = (int) SystemManager.pxFromDp(context, 80);
        canvas.drawCircle(w / 2, h / 2, outerRadius, paint);
        int innerRadius = (int) SystemManager.pxFromDp(context, 67);

        // Because of how the operators group, LIPUS_BATTERY_LOW makes the inner disc gray whatever
        // the connection state. TREATMENT_IN_PROGRESS and PEMF_BATTERY_LOW do so only while
        // connected. Every other case uses the color from setFillBackgroundColor.
        if((SystemManager.getCurrent_status() == BluetoothProfile.STATE_CONNECTED && (getInfoCode() == TREATMENT_IN_PROGRESS
                        || getInfoCode() == PEMF_BATTERY_LOW))||
                getInfoCode() == LIPUS_BATTERY_LOW)
            paint.setColor(gColor);
        else {
            paint.setColor(fillColor);
        }

        canvas.drawCircle(w / 2, h / 2, innerRadius, paint);

        drawRingState(canvas);

    }

    /**
     * Draw the segmented progress ring around the circle
     *
     * @param canvas
     */
    public void drawRingState(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();

        int ringRadius = (int) SystemManager.pxFromDp(context, 80);
        int color = ResourcesCompat.getColor(getResources(), R.color.dalvirelGreenColor, null);
        int bcolor = ResourcesCompat.getColor(getResources(), R.color.circle_background, null);

        Paint ringPaint = new Paint();

        RectF rect = new RectF();
        // The bounds form a square of side 160dp centred on the view, and the ring is stroked
        // along that 80dp circle. The 20dp stroke is centred on the path, so the band runs from
        // 70dp to 90dp from the centre.
        rect.set((w / 2) - (ringRadius), (h / 2) - (ringRadius),
                (w / 2) + (ringRadius), (h / 2) + (ringRadius));

        ringPaint.setColor(color);
        ringPaint.setStrokeWidth((int) SystemManager.pxFromDp(context, 20));
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeCap(Paint.Cap.BUTT);
        ringPaint.setStyle(Paint.Style.STROKE);

        int startAngle = 270;


        // progress segments are only filled while status is 2
        boolean fillProgress = SystemManager.getCurrent_status() == BluetoothProfile.STATE_CONNECTED;

        // Each arc adds 1.1111 to steps, and 90 arcs bring the total to about 100, so steps gives
        // the percent that an arc stands for. Example: with progress 50, steps takes the values 0,
        // 1.11, up to 48.89 for the first 45 arcs, so those 45 are green and the other 45 use the
        // background color.
        float percentStep = 1.1111F;
        float steps = 0;


        // Angles start at 270 (the top) and grow by 4: 270 to 358 gives 23 arcs, then 362 wraps to
        // 2, and 2 to 266 gives 67 more. The loop stops when the angle lands exactly on 270 again.
        // If the start angle, the step or the wrap value changes so that 270 is never hit, the
        // loop never ends.
        while (true) {
            if(steps< getRingProgressPercent() && fillProgress) {
                ringPaint.setColor(color);
            } else {
                ringPaint.setColor(bcolor);
            }

            //wrap around past a full turn
            if (startAngle >= 360)
                startAngle = 2;

            // Each arc sweeps 2 degrees of the 4-degree step, which leaves a 2-degree gap between
            // segments.
            canvas.drawArc(rect, startAngle, 2, false, ringPaint);
            startAngle = startAngle + 4;
            steps= steps+percentStep;

            if (startAngle == 270)
                break;
        }



    }

    public int getRingProgressPercent() {
        return ringProgressPercent;
    }

    /**
     * The value is compared with the fractional steps. 0 leaves every arc gray, and 100 fills all
     * 90 arcs, because the last step is about 98.9. Values above 100 draw the same as 100.
     */
    public void setRingProgressPercent(int ringProgressPercent) {
        this.ringProgressPercent = ringProgressPercent;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public int getFillBackgroundColor() {
        return fillBackgroundColor;
    }

    public void setFillBackgroundColor(int fillBackgroundColor) {
        this.fillBackgroundColor = fillBackgroundColor;
    }

    public int getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(int infoCode) {
        this.infoCode = infoCode;
    }
}
