// Stand-in for MPAndroidChart's ChartData (not served by any registry): the data sets one chart
// shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<T> dataSets = new ArrayList<>();

    @SafeVarargs
    protected ChartData(T... dataSets) {
        for (T set : dataSets) {
            this.dataSets.add(set);
        }
    }

    /**
     * A read-only view here, whereas MPAndroidChart's getDataSets returns its own list, which
     * callers can change.
     */
    public List<T> getDataSets() {
        return Collections.unmodifiableList(dataSets);
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : getDataSets()) {
            count += set.getEntryCount();
        }
        return count;
    }
}
