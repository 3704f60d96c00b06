// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), which Maven Central does not serve:
// a vertical axis (left or right).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    /**
     * The side is dropped here. MPAndroidChart keeps it for getAxisDependency().
     */
    public YAxis(AxisDependency dependency) {
    }
}
