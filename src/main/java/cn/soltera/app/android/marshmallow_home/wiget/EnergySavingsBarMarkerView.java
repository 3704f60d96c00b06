/*
 * Shows a tooltip over a bar chart with the actual, rated and saved consumption of the touched
 * bar. The chart's tag must hold the list of EnergyBase records the bars were drawn from. Each
 * entry's x value indexes that list, and the x-axis formatter supplies the title. Each refresh
 * restarts a 5-second timer that clears the chart highlight, which removes the marker, and records
 * the touch position that getOffset uses to place the marker on the other side of the chart.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.EnergyBase;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ViewConstructor")
public class EnergySavingsBarMarkerView extends MarkerView {

    /**
     * May be null; both getOffset and refreshContent check for it.
     */
    public final BarChart chart;

    // 用来确定MarkerView在图表中的位置
    public float lastX;
    public float lastY;

    //标签
    public final TextView labelText;
    //展示实际消耗
    public final TextView actualText;
    //展示标准消耗
    public final TextView ratedText;
    //展示节省信息
    public final TextView savedText;

    /**
     * Pending timer that clears the highlight; it is replaced on each refresh and set to null once
     * it has run.
     */
    public Timer hideTimer;


    public EnergySavingsBarMarkerView(Context context, BarChart chart) {
        super(context, R.layout.energy_savings_bar_marker_view);

        this.chart = chart;

        savedText = findViewById(R.id.tv_saved);
        actualText = findViewById(R.id.tv_actual_consumption);
        ratedText = findViewById(R.id.tv_rated_consumption);

        labelText = findViewById(R.id.tv_label);
    }

    // 确定MarkerView相对于图表中数据点的偏移位置
    @Override
    public MPPointF getOffset() {
        // 若chart为null，则返回(0, 0)
        if (chart == null) {
            return new MPPointF(0, 0);
        } else {
            // 点击位置在图表左半边时向右偏移图表宽度，否则向左偏移图表宽度
            float dx = lastX < (chart.getWidth() / 2f) ? chart.getWidth() : -chart.getWidth();
            // 减去图表高度
            float dy = -chart.getHeight();
            // 返回坐标
            return new MPPointF(dx, dy);
        }
    }

    @Override
    public void refreshContent(final Entry e, Highlight highlight) {
        // Nothing is updated unless there is an entry, chart data and a tag to read records from.
        if (e == null || chart == null || chart.getData() == null || chart.getTag() == null) {
            return;
        }

        // Bar x values are used directly as list indexes, so the bars must sit at x = 0, 1, 2, and
        // so on, in list order.
        int index = (int) e.getX();

        List<EnergyBase> savingList = (List<EnergyBase>) chart.getTag();

        if (index < 0 || index > savingList.size()) {
            return;
        }

        try {
            // One precision value, from maxPrecisionFor over all three sums, is shared by the
            // three values so that they format alike.
            int tu = TimeFormatter.maxPrecisionFor(4, ((EnergyBase) savingList.get(
                    index)).getMpSum(), ((EnergyBase) savingList.get(index)).getMpcSum(), ((EnergyBase) savingList.get(
                    index)).getSpcSum());
            actualText.setText(TimeFormatter.formatNumber(((EnergyBase) savingList.get(
                    index)).getMpSum(), tu));
            ratedText.setText(TimeFormatter.formatNumber(((EnergyBase) savingList.get(
                    index)).getMpcSum(), tu));
            savedText.setText(TimeFormatter.formatNumber(((EnergyBase) savingList.get(
                    index)).getSpcSum(), tu));

            ValueFormatter xAxisValueFormatter = chart.getXAxis().getValueFormatter();
            // The title reuses the x-axis formatter, so the tooltip title matches the axis text
            // for this bar.
            labelText.setText(xAxisValueFormatter.getFormattedValue((int) index));

            if (hideTimer != null) {
                // Cancelling the previous timer makes each new highlight restart the 5000 ms
                // countdown.
                hideTimer.cancel();
            }

            hideTimer = new Timer();
            hideTimer.schedule(new TimerTask() {
                private void clearHighlight() {
                    if (chart != null) {
                        chart.highlightValue((Highlight) null);
                    }
                }

                @Override
                public void run() {
                    // Timer runs on its own background thread, so the chart call is posted to the
                    // UI thread.
                    ThreadUtils.runOnUiThread(this::clearHighlight);
                    hideTimer = null;
                }
            }, 5000);
        } catch (Exception err) {
        }

        // Stored for getOffset, which picks the side of the chart from lastX.
        lastX = highlight.getXPx();
        lastY = highlight.getYPx();

        super.refreshContent(e, highlight);
    }


}
