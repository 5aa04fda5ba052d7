/*
 * Draws a circular daily-progress ring. onDraw fills the canvas with the background color and
 * paints a 40dp disc. drawRingState then strokes a 14dp-wide ring on a 34dp radius. Finally a 34dp
 * background disc is painted over the centre. Callers set the percent and the arc color before the
 * view draws.
 */
package com.dalvirel.demosot.flows.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.utility.SystemManager;

public class DayDetailRingView extends View {

    private int dailyRingProgressPercent;
    private final Context context;
    private int dialArcColor = 0;

    /**
     * Shared by every draw and replaceable through setPaint; onDraw changes its style and color on
     * each pass.
     */
    Paint paint = null;

    public DayDetailRingView(Context context) {
        super(context);
        this.context = context;
        paint = new Paint();
        dailyRingProgressPercent = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        Resources res = getResources();
        int dayDetail_circle_backgroundColor = ResourcesCompat.getColor(res, R.color.circle_background, null);
        int dayDetail_circle_zero_backgroundColor = ResourcesCompat.getColor(res, R.color.gray_background, null);
        int dayDetail_backgroundColor = ResourcesCompat.getColor(res, R.color.dayDetail_background, null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dayDetail_backgroundColor);
        // drawPaint fills the whole canvas, clearing whatever the previous frame left.
        canvas.drawPaint(paint);
        paint.setColor(dayDetail_backgroundColor);
        int radius = (int) SystemManager.pxFromDp(context, 40);
        canvas.drawCircle(width / 2, height / 2, radius, paint);
        drawRingState(canvas);

        // The ring stroke is centred on a 34dp radius and is 14dp wide, so it spans about 27dp to
        // 41dp; this disc hides the inner half, leaving only the outer band visible.
        paint.setColor(dayDetail_backgroundColor);
        radius = (int) SystemManager.pxFromDp(context, 34);
        canvas.drawCircle(width / 2, height / 2, radius, paint);
    }

    /**
     * Draws either the segmented progress ring or, when the percent is 0, a solid ring in
     * dalvirelRedColor.
     */
    public void drawRingState(Canvas canvas) {
        paint.setColor(Color.WHITE);
        final int width = getWidth();
        final int height = getHeight();
        int radius = (int) SystemManager.pxFromDp(context, 34);

        int ringColor = ResourcesCompat.getColor(getResources(), R.color.dalvirelRedColor, null);
        int ringColorGreen = ResourcesCompat.getColor(getResources(), R.color.dalvirelGreenColor, null);
        int ringColorSeporator = ResourcesCompat.getColor(getResources(), R.color.circle_background, null);

        final Paint paintUp = new Paint();
        final RectF rect = new RectF();

        rect.set(
                (width / 2) - radius, (height / 2) - radius,
                (width / 2) + radius, (height / 2) + radius
        );
        // sets the color
        paintUp.setColor(ringColorGreen);
        // sets the stroke width
        paintUp.setStrokeWidth((int) SystemManager.pxFromDp(context, 14));
        // sets the stroke and fill style
        paintUp.setAntiAlias(true);
        paintUp.setStrokeCap(Paint.Cap.SQUARE);
        paintUp.setStyle(Paint.Style.STROKE);

        // Segments start at 270 degrees, which is the top of the circle in drawArc's clockwise
        // coordinates.
        int start = 270;
        float progress = 0;
        // Each pass draws a 2-degree arc and then advances 4 degrees, so 90 segments cover the
        // circle. Progress grows by about 1.11 per segment, so 90 segments represent 100 percent.
        // For example, at 50 percent roughly the first 45 segments, clockwise from the top, get
        // the arc color and the rest get the separator color. A negative percent still enters the
        // loop, and every segment gets the separator color.
        while (getDailyRingProgressPercent() != 0) {
            if (progress < getDailyRingProgressPercent()) {
                paintUp.setColor(getDialArcColor());
            } else {
                paintUp.setColor(ringColorSeporator);
            }
            // After the arc at 358, start becomes 362; resetting to 2 equals 362 minus 360, so the
            // 4-degree spacing holds across the wrap.
            if (start >= 360) {
                start = 2;
            }
            canvas.drawArc(rect, start, 2, false, paintUp);
            start += 4;
            progress += 1.1111f;
            // Counting 2, 6, and so on through 266 lands on 270 after the last segment, which ends
            // the loop and skips the red full ring below.
            if (start == 270) {
                return;
            }
        }
        // No progress: full ring in red
        paintUp.setColor(ringColor);
        canvas.drawArc(rect, 0, 360, false, paintUp);
    }

    public int getDailyRingProgressPercent() {
        return dailyRingProgressPercent;
    }

    public void setDailyRingProgressPercent(int dailyRingProgressPercent) {
        this.dailyRingProgressPercent = dailyRingProgressPercent;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * A positive value is treated as a color resource id, resolved, and stored back. An opaque
     * resolved color has its top bit set and is therefore negative, so later calls return it as
     * is. The default 0 is returned unchanged.
     */
    public int getDialArcColor() {
        if (dialArcColor > 0) {
            dialArcColor = ResourcesCompat.getColor(getResources(), dialArcColor, null);
        }
        return dialArcColor;
    }

    public void setDialArcColor(int dialArcColor) {
        this.dialArcColor = dialArcColor;
    }
}
