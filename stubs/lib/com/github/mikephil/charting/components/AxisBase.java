// Stand-in for MPAndroidChart's AxisBase (not served by any registry): keeps the granularity,
// value formatter and axis limits it is given.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Granularity always applies here, as there is no granularity switch.
 */
public abstract class AxisBase extends ComponentBase {
    // Used while no formatter is set: whole numbers without decimals, others with one.
    private static final IAxisValueFormatter PLAIN_FORMATTER = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            if (value == Math.rint(value)) {
                return String.valueOf((long) value);
            }
            return String.format(java.util.Locale.US, "%.1f", value);
        }
    };

    private float granularity = 1f;
    private IAxisValueFormatter valueFormatter;
    // NaN means not set: the chart then takes the limit from its data.
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : PLAIN_FORMATTER;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    /**
     * Returns NaN while unset, whereas MPAndroidChart returns the limit it computed.
     */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
