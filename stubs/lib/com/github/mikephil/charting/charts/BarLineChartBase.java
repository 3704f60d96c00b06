// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), which Maven Central does not serve:
// a chart with x and y axes, that can be dragged and scaled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean drawGridBackground;
    private boolean dragXEnabled = true;
    private boolean dragYEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom;
    private float visibleXMin;
    private float visibleXMax = Float.MAX_VALUE;
    private float viewX;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragXEnabled = enabled;
        dragYEnabled = enabled;
    }

    public void setDragXEnabled(boolean enabled) {
        dragXEnabled = enabled;
    }

    public void setDragYEnabled(boolean enabled) {
        dragYEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragXEnabled || dragYEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /** The fewest and the most x units shown at once. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXMin = minXRange;
        visibleXMax = maxXRange;
        invalidate();
    }

    /** Scrolls so that the left edge shows this x value. */
    public void moveViewToX(float xValue) {
        viewX = xValue;
        invalidate();
    }

    public float getLowestVisibleX() {
        return Math.max(super.xMin(), viewX);
    }

    @Override
    protected float xMin() {
        float min = super.xMin();
        float max = super.xMax();
        return max - min > visibleXMax ? Math.max(min, Math.min(viewX, max - visibleXMax)) : min;
    }

    @Override
    protected float xMax() {
        float max = super.xMax();
        return max - super.xMin() > visibleXMax ? Math.min(max, xMin() + visibleXMax) : max;
    }

    @Override
    protected float yMin() {
        return axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : super.yMin();
    }

    @Override
    protected float yMax() {
        return axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum() : super.yMax();
    }
}
