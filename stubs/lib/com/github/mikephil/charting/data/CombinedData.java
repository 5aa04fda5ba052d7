// Stand-in for MPAndroidChart's CombinedData (not served by any registry): the line and scatter
// data of a CombinedChart; getDataSets() lists the line data sets, then the scatter ones.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only line and scatter data here, whereas MPAndroidChart's CombinedData also takes bar,
 * candle and bubble data.
 */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {
    private LineData lineData;
    private ScatterData scatterData;

    public CombinedData() {
        super();
    }

    public void setData(LineData lineData) {
        this.lineData = lineData;
    }

    public void setData(ScatterData scatterData) {
        this.scatterData = scatterData;
    }

    public LineData getLineData() {
        return lineData;
    }

    public ScatterData getScatterData() {
        return scatterData;
    }

    @Override
    public List<DataSet<? extends Entry>> getDataSets() {
        List<DataSet<? extends Entry>> all = new ArrayList<>();
        if (lineData != null) {
            all.addAll(lineData.getDataSets());
        }
        if (scatterData != null) {
            all.addAll(scatterData.getDataSets());
        }
        return Collections.unmodifiableList(all);
    }
}
