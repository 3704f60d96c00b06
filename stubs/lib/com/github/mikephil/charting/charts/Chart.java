// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), which Maven Central does not serve:
// a plain view that holds its data, its axes and its marker, draws the data sets plainly (or the no-data
// text), and on a tap picks the nearest entry of the first data set and shows the marker there.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * The description and legend only hold their settings in this stub; onDraw never draws them, while
 * the library draws both around the chart.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint noDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint renderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    private boolean drawMarkers = true;
    private IMarker marker;
    private Highlight highlighted;

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        noDataPaint.setColor(Color.rgb(247, 189, 51));
        noDataPaint.setTextAlign(Paint.Align.CENTER);
        noDataPaint.setTextSize(12f * context.getResources().getDisplayMetrics().density);
    }

    public void setData(T data) {
        mData = data;
        highlighted = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataPaint.setColor(color);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    /** Shows the marker at this entry; null takes the highlight away. */
    public void highlightValue(Highlight highlight) {
        highlighted = highlight;
        invalidate();
    }

    public void highlightValue(float x, int dataSetIndex) {
        Entry e = entryAt(dataSetIndex, x);
        highlightValue(e == null ? null : new Highlight(e.getX(), e.getY(), xToPixel(e.getX()), yToPixel(e.getY()), dataSetIndex));
    }

    /** Draws at once: this stand-in does not animate. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    protected boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    protected float xMin() {
        return mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : mData.getXMin() - mXAxis.getSpaceMin();
    }

    protected float xMax() {
        return mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : mData.getXMax() + mXAxis.getSpaceMax();
    }

    /**
     * The y range always takes in 0 and spans at least 1 unit here. The library's y axis instead
     * follows the data's own minimum and maximum, plus a space above and below.
     */
    protected float yMin() {
        return Math.min(0f, mData.getYMin());
    }

    protected float yMax() {
        return Math.max(yMin() + 1f, mData.getYMax());
    }

    public float xToPixel(float x) {
        float range = xMax() - xMin();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (range <= 0 ? width / 2f : (x - xMin()) / range * width);
    }

    public float yToPixel(float y) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + height - (y - yMin()) / (yMax() - yMin()) * height;
    }

    private Entry entryAt(int dataSetIndex, float x) {
        if (!hasData()) {
            return null;
        }
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(dataSetIndex);
        Entry nearest = null;
        if (set != null) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) {
                    nearest = e;
                }
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasData()) {
            return super.onTouchEvent(event);
        }
        // Only a lifted finger counts in this stub: it highlights the entry of data set 0 that is
        // nearest in x. There is no dragging, zooming or choosing among data sets, as the
        // library's line chart allows.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float range = xMax() - xMin();
            float width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
            highlightValue(xMin() + (event.getX() - getPaddingLeft()) / width * range, 0);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Draws the data sets. */
    protected abstract void drawData(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            if (noDataText != null) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, noDataPaint);
            }
            return;
        }
        drawData(canvas);
        // A Highlight built without pixel positions draws its marker at 0,0 here, since nothing
        // fills them in. The library's renderer sets the draw position itself.
        if (highlighted != null && marker != null && drawMarkers) {
            Entry e = entryAt(highlighted.getDataSetIndex(), highlighted.getX());
            if (e != null) {
                marker.refreshContent(e, highlighted);
                marker.draw(canvas, highlighted.getXPx(), highlighted.getYPx());
            }
        }
    }
}
