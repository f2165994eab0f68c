// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry serves:
// the project only keeps a reference of this type and never hands it to a chart, so it needs
// no methods here.
package com.github.mikephil.charting.listener;

public interface OnChartValueSelectedListener {
}
