/*
 * Shows a floating marker over a line chart with the first two data sets' values at the touched
 * index and that index's x-axis label. refreshContent fills the text and stores the highlight's
 * pixel position, which getOffset then reads to keep the marker inside the chart. Each refresh
 * restarts a five-second timer that clears the chart's highlight on the UI thread.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.widget.TextView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.Timer;
import java.util.TimerTask;

public class EnergySavingsPowerMarkerView extends MarkerView {
    public TextView actualConsumptionText;
    public TextView ratedConsumptionText;
    public TextView labelText;
    /**
     * Supplies the data sets, the axis formatter and the size; while null, no content is filled
     * and the offset stays zero.
     */
    public LineChart chart;
    /**
     * Replaced on every refresh; its own task sets it back to null after running.
     */
    public Timer hideTimer;
    public float highlightXPx;
    public float highlightYPx;

    public EnergySavingsPowerMarkerView(Context context, LineChart chart) {
        super(context, R.layout.energy_savings_power_marker_view);
        this.chart = chart;
        actualConsumptionText = findViewById(R.id.tv_actual_consumption);
        ratedConsumptionText = findViewById(R.id.tv_rated_consumption);
        labelText = findViewById(R.id.tv_label);
    }

    @Override
    public MPPointF getOffset() {
        if (chart == null) {
            return new MPPointF(0, 0);
        }
        // A point in the left half puts the marker to its right; otherwise the marker moves left
        // by its own width. With a 1000 px chart and a point at 700 px, offsetX is minus the
        // marker width. The vertical test works the same way.
        float offsetX = highlightXPx < chart.getWidth() / 2f ? 0 : -getWidth();
        float offsetY = highlightYPx < chart.getHeight() / 2f ? 0 : -getHeight();
        return new MPPointF(offsetX, offsetY);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (e == null || e.getX() < 0) {
            return;
        }
        if (chart != null && chart.getLineData() != null) {
            // The entry's x value is used as a position in each data set, so x values must match
            // entry indices.
            int index = (int) e.getX();
            try {
                ILineDataSet energySavingsDataSet = (ILineDataSet) chart.getLineData().getDataSetByIndex(0);
                Entry savingsEntry = energySavingsDataSet.getEntryForIndex(index);
                float savingsRate = savingsEntry.getY();
                ILineDataSet commonDataSet = (ILineDataSet) chart.getLineData().getDataSetByIndex(1);
                Entry commonEntry = commonDataSet.getEntryForIndex(index);
                float commonUse = commonEntry.getY();

                // One decimal count is shared by both numbers, so they show with the same
                // precision.
                int decimateNum = TimeFormatter.maxPrecisionFor(3, new double[] {savingsRate, commonUse});
                // The tv_actual_consumption view gets the second data set's value and
                // tv_rated_consumption gets the first.
                actualConsumptionText.setText(TimeFormatter.formatNumber(commonUse, decimateNum));
                ratedConsumptionText.setText(TimeFormatter.formatNumber(savingsRate, decimateNum));

                ValueFormatter xAxisFormatter = chart.getXAxis().getValueFormatter();
                labelText.setText(xAxisFormatter.getFormattedValue(index));

                // Cancelling the old timer makes the highlight clear five seconds after the latest
                // touch, not the first.
                if (hideTimer != null) {
                    hideTimer.cancel();
                }
                // Clear the highlight after five seconds.
                hideTimer = new Timer();
                hideTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on a background thread, so the chart change is posted to
                        // the UI thread.
                        ThreadUtils.runOnUiThread(() -> {
                            if (chart != null) {
                                chart.highlightValue(null);
                            }
                        });
                        hideTimer = null;
                    }
                }, 5000);
            } catch (Exception exception) {
            }

            // Runs even when reading the entries threw, so the marker is still placed at this
            // highlight.
            highlightXPx = highlight.getXPx();
            highlightYPx = highlight.getYPx();
            super.refreshContent(e, highlight);
        }
    }
}
