// Stand-in for MPAndroidChart's LineDataSet (not served by any registry).
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    private boolean drawFilled;
    /**
     * This default differs from MPAndroidChart's LineDataSet, which starts its circle radius at 8.
     */
    private float circleRadius = 4f;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    // Empty until setCircleColor is called; the line colour is used meanwhile.
    private final List<Integer> circleColors = new ArrayList<>();
    private DashPathEffect dashPathEffect;

    public LineDataSet(List<? extends Entry> entries, String label) {
        super(entries, label);
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawCircleHole(boolean drawCircleHole) {
        this.drawCircleHole = drawCircleHole;
    }

    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    public void setCircleColor(int color) {
        circleColors.clear();
        circleColors.add(color);
    }

    /**
     * Here this falls back to the line colour and wraps the index, whereas MPAndroidChart keeps
     * its own default circle colour and indexes the list directly.
     */
    public int getCircleColor(int index) {
        if (circleColors.isEmpty()) {
            return getColor();
        }
        return circleColors.get(index % circleColors.size());
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public boolean isDashedLineEnabled() {
        return dashPathEffect != null;
    }

    public DashPathEffect getDashPathEffect() {
        return dashPathEffect;
    }
}
