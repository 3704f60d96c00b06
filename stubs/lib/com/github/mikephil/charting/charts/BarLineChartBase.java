// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), which Maven Central does not serve:
// a chart with x and y axes that shows a window of its x range; its drag and scale settings are taken and ignored.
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
    private float visibleXMax = Float.MAX_VALUE;
    private float viewX;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDragXEnabled(boolean enabled) {
    }

    public void setDragYEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /** The fewest and the most x units shown at once. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXMax = maxXRange;
        invalidate();
    }

    /** Scrolls so that the left edge shows this x value. */
    public void moveViewToX(float xValue) {
        viewX = xValue;
        invalidate();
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
