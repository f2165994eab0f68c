// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry serves:
// an axis: its labels and its range, taken from the data unless set here.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private boolean drawLabels = true;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /**
     * The range shown: the set limits where there are any, otherwise the data's range with 10%
     * space above and below; an empty range is widened by 1 each way.
     */
    public float[] range(float dataMin, float dataMax) {
        float space = (dataMax - dataMin) * 0.1f;
        float min = axisMinimum != null ? axisMinimum : dataMin - space;
        float max = axisMaximum != null ? axisMaximum : dataMax + space;
        if (max - min == 0) {
            max += 1;
            min -= 1;
        }
        return new float[]{min, max};
    }
}
