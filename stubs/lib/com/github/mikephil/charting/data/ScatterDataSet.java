// Stand-in for MPAndroidChart's ScatterDataSet (not served by any registry).
package com.github.mikephil.charting.data;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> {
    /**
     * This default differs from MPAndroidChart's ScatterDataSet, whose shape size starts at 15.
     */
    private float scatterShapeSize = 10f;

    public ScatterDataSet(List<? extends Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShapeSize(float scatterShapeSize) {
        this.scatterShapeSize = scatterShapeSize;
    }

    public float getScatterShapeSize() {
        return scatterShapeSize;
    }
}
