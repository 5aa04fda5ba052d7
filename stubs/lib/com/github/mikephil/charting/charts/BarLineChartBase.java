// Stand-in for MPAndroidChart's BarLineChartBase (not served by any registry): keeps the left
// and right y axes and draws every data set plainly (lines, bars or squares in the data set's
// colours) scaled to the view, with axis labels from the axes' formatters and a simple legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;

import java.util.List;

/**
 * Unlike MPAndroidChart, this stub has no touch, zoom, highlighting, animation or grid lines, and
 * both y axes share the left axis's range. In MPAndroidChart each y axis has its own range,
 * computed from the data sets that depend on it.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    /**
     * MPAndroidChart's axes default to six labels and let the count be set. This stub always draws
     * five evenly spaced y labels.
     */
    private static final int Y_LABEL_COUNT = 5;
    /**
     * MPAndroidChart's BarData sets the bar width, which defaults to 0.85. This stub always uses
     * 0.8 x units.
     */
    private static final float BAR_WIDTH = 0.8f;

    private final YAxis axisLeft = new YAxis();
    /**
     * The right axis's minimum and maximum are never read here, so its labels repeat the left
     * axis's values.
     */
    private final YAxis axisRight = new YAxis();

    // Data bounds and content area of the current drawing.
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void drawChart(Canvas canvas, T data) {
        List<? extends DataSet<? extends Entry>> sets = data.getDataSets();
        computeBounds(sets);

        Paint text = newTextPaint();
        float lineHeight = text.getFontSpacing();
        XAxis xAxis = getXAxis();
        Legend legend = getLegend();
        boolean xOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;

        left = getPaddingLeft() + dp(8) + yLabelWidth(axisLeft, text);
        right = getWidth() - getPaddingRight() - dp(8) - yLabelWidth(axisRight, text);
        top = getPaddingTop() + dp(8) + (xAxis.isEnabled() && xOnTop ? lineHeight : 0);
        bottom = getHeight() - getPaddingBottom() - dp(8) - dp(getExtraBottomOffset())
                - (xAxis.isEnabled() && !xOnTop ? lineHeight : 0)
                - (legend.isEnabled() ? lineHeight + dp(4) : 0);
        if (right <= left || bottom <= top) {
            return;
        }

        Paint axisLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisLine.setColor(Color.GRAY);
        axisLine.setStrokeWidth(dp(1));
        canvas.drawLine(left, bottom, right, bottom, axisLine);
        canvas.drawLine(left, top, left, bottom, axisLine);

        drawXLabels(canvas, xAxis, text, xOnTop);
        drawYLabels(canvas, axisLeft, text, true);
        drawYLabels(canvas, axisRight, text, false);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (DataSet<? extends Entry> set : sets) {
            if (set instanceof BarDataSet) {
                drawBars(canvas, set);
            } else if (set instanceof LineDataSet) {
                drawLine(canvas, (LineDataSet) set);
            } else if (set instanceof ScatterDataSet) {
                drawSquares(canvas, (ScatterDataSet) set);
            }
            if (set.isDrawValuesEnabled()) {
                drawValues(canvas, set);
            }
        }
        canvas.restore();

        if (legend.isEnabled()) {
            drawLegend(canvas, sets, legend, lineHeight);
        }
    }

    // x from the entries (half a unit wider for bars); y from the left axis limits where set,
    // else from the entries.
    private void computeBounds(List<? extends DataSet<? extends Entry>> sets) {
        // The x axis's minimum and maximum are ignored. Unlike MPAndroidChart, the x range always
        // comes from the entries.
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        boolean bars = false;
        for (DataSet<? extends Entry> set : sets) {
            bars |= set instanceof BarDataSet;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
            }
        }
        if (bars) {
            xMin -= 0.5f;
            xMax += 0.5f;
            yMin = Math.min(yMin, 0f);
        }
        if (!Float.isNaN(axisLeft.getAxisMinimum())) {
            yMin = axisLeft.getAxisMinimum();
        }
        if (!Float.isNaN(axisLeft.getAxisMaximum())) {
            yMax = axisLeft.getAxisMaximum();
        }
        if (xMax <= xMin) {
            xMin -= 1f;
            xMax += 1f;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
    }

    private float toPixelX(float x) {
        return left + (x - xMin) / (xMax - xMin) * (right - left);
    }

    private float toPixelY(float y) {
        return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
    }

    private float yLabelValue(int index) {
        return yMin + (yMax - yMin) * index / (Y_LABEL_COUNT - 1);
    }

    private float yLabelWidth(YAxis axis, Paint text) {
        if (!axis.isEnabled()) {
            return 0f;
        }
        text.setTypeface(axis.getTypeface());
        float width = 0f;
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            width = Math.max(width, text.measureText(formatted(axis, yLabelValue(i))));
        }
        return width + dp(4);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, Paint text, boolean onLeft) {
        if (!axis.isEnabled()) {
            return;
        }
        text.setTypeface(axis.getTypeface());
        text.setTextAlign(onLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = onLeft ? left - dp(4) : right + dp(4);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = yLabelValue(i);
            canvas.drawText(formatted(axis, value), x, toPixelY(value) + text.getTextSize() / 3f, text);
        }
    }

    // Labels every granularity step, widened so they stay about 60dp apart.
    private void drawXLabels(Canvas canvas, XAxis axis, Paint text, boolean onTop) {
        if (!axis.isEnabled()) {
            return;
        }
        text.setTypeface(axis.getTypeface());
        text.setTextAlign(Paint.Align.CENTER);
        float granularity = axis.getGranularity() > 0 ? axis.getGranularity() : 1f;
        int maxLabels = Math.max(1, (int) ((right - left) / dp(60)));
        float step = (float) Math.ceil((xMax - xMin) / maxLabels / granularity) * granularity;
        if (step <= 0) {
            step = granularity;
        }
        float y = onTop ? top - dp(4) : bottom + text.getFontSpacing();
        float value = (float) Math.ceil(xMin / step) * step;
        for (int i = 0; value <= xMax && i <= maxLabels + 1; i++, value += step) {
            canvas.drawText(formatted(axis, value), toPixelX(value), y, text);
        }
    }

    private String formatted(AxisBase axis, float value) {
        String label = axis.getValueFormatter().getFormattedValue(value, axis);
        return label != null ? label : "";
    }

    private void drawBars(Canvas canvas, DataSet<? extends Entry> set) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float base = toPixelY(Math.max(yMin, Math.min(0f, yMax)));
        List<Integer> colors = set.getColors();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            paint.setColor(colors.get(i % colors.size()));
            float y = toPixelY(entry.getY());
            canvas.drawRect(toPixelX(entry.getX() - BAR_WIDTH / 2), Math.min(y, base),
                    toPixelX(entry.getX() + BAR_WIDTH / 2), Math.max(y, base), paint);
        }
    }

    /**
     * Segments are always straight, so MPAndroidChart's cubic and stepped line modes are not
     * drawn.
     */
    private void drawLine(Canvas canvas, LineDataSet set) {
        if (set.getEntryCount() == 0) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            if (i == 0) {
                path.moveTo(toPixelX(entry.getX()), toPixelY(entry.getY()));
            } else {
                path.lineTo(toPixelX(entry.getX()), toPixelY(entry.getY()));
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(set.getColor());
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            Entry last = set.getEntryForIndex(set.getEntryCount() - 1);
            fill.lineTo(toPixelX(last.getX()), bottom);
            fill.lineTo(toPixelX(set.getEntryForIndex(0).getX()), bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(60);
            canvas.drawPath(fill, paint);
            paint.setAlpha(255);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(path, paint);

        if (!set.isDrawCirclesEnabled()) {
            return;
        }
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = dp(set.getCircleRadius());
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            float x = toPixelX(entry.getX());
            float y = toPixelY(entry.getY());
            circle.setColor(set.getCircleColor(i));
            canvas.drawCircle(x, y, radius, circle);
            if (set.isDrawCircleHoleEnabled()) {
                circle.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius / 2f, circle);
            }
        }
    }

    private void drawSquares(Canvas canvas, ScatterDataSet set) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float half = dp(set.getScatterShapeSize()) / 2f;
        List<Integer> colors = set.getColors();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            paint.setColor(colors.get(i % colors.size()));
            float x = toPixelX(entry.getX());
            float y = toPixelY(entry.getY());
            canvas.drawRect(x - half, y - half, x + half, y + half, paint);
        }
    }

    /**
     * MPAndroidChart formats drawn values with the data set's value formatter. This stub uses the
     * left axis's formatter instead.
     */
    private void drawValues(Canvas canvas, DataSet<? extends Entry> set) {
        Paint text = newTextPaint();
        text.setTypeface(set.getValueTypeface());
        text.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            canvas.drawText(formatted(axisLeft, entry.getY()), toPixelX(entry.getX()),
                    toPixelY(entry.getY()) - dp(4), text);
        }
    }

    // One row under the chart: a square in each data set's colour, then its label.
    private void drawLegend(Canvas canvas, List<? extends DataSet<? extends Entry>> sets,
                            Legend legend, float lineHeight) {
        Paint text = newTextPaint();
        text.setTypeface(legend.getTypeface());
        Paint square = new Paint(Paint.ANTI_ALIAS_FLAG);
        float size = dp(8);
        float x = left;
        float baseline = getHeight() - getPaddingBottom() - dp(8) - dp(getExtraBottomOffset());
        for (DataSet<? extends Entry> set : sets) {
            String label = set.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            square.setColor(set.getColor());
            canvas.drawRect(x, baseline - size, x + size, baseline, square);
            x += size + dp(4);
            canvas.drawText(label, x, baseline, text);
            x += text.measureText(label) + dp(12);
        }
    }
}
