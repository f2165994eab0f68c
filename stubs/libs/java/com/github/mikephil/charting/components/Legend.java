// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry serves:
// the legend under the chart: a colour mark and the label of each data set.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
