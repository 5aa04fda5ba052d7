// Stand-in for MPAndroidChart's Legend (not served by any registry).
package com.github.mikephil.charting.components;

/**
 * Only the enabled flag and typeface here, whereas MPAndroidChart's Legend also carries its
 * entries and layout.
 */
public class Legend extends ComponentBase {
}
