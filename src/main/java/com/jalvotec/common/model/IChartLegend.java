/*
 * Contract for an item shown in a chart legend, giving a color as an int and caption text.
 */
package com.jalvotec.common.model;

public interface IChartLegend {
    int getLegendColor();
    String getLegendCaption();
}
