/*
 * Measures and charts ping throughput to one or more devices while shown as a bottom dialog. show
 * registers for EventBus events, builds the chart, opens the first record and sends a ping through
 * DeviceUpdateApi. Each reply or publish timeout whose sequence matches pingTargetIndex updates
 * the current record and sends the next ping at once, so pings run back to back. A 3-second Timer
 * closes the current record, starts a new one, flags a device rotation and retries if no ping is
 * outstanding. Records are kept newest first, capped at 60, and drawn as a filled line with the
 * current and average rates.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.ThroughputRecord;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

public class ThroughputDialog extends BottomDialog {

    /**
     * Sequence number of the ping in flight, which incoming events are matched against. A value of
     * -1 means no ping is outstanding, so the next timer tick tries again.
     */
    public int pingTargetIndex = -1;
    public Timer timer;
    public com.github.mikephil.charting.formatter.ValueFormatter xFormatter;
    public LineChart lineChart;
    public final List<DeviceBean> devices = new ArrayList<>();
    public int deviceIndex = 0;
    public TextView qpsView;
    /**
     * Set on each timer tick. The next refreshTarget call then moves to the next device, so
     * devices rotate at most once per 3-second period.
     */
    public boolean pendingAdvance;
    public ThroughputRecord currentRecord;
    /**
     * Newest record first. The timer keeps at most 60 records, which matches the x-axis range
     * 0..59.
     */
    public final LinkedList<ThroughputRecord> records = new LinkedList<>();
    public TextView avgView;
    /**
     * Payload size sent with each ping, taken from the spinner. It stays 64 until a selection is
     * made.
     */
    public int payloadSize = 64;

    public ThroughputDialog(Context context) {
        super(context);
    }

    public final void refresh() {
        updateChart();
    }


    public ThroughputDialog setDevice(DeviceBean device) {
        devices.clear();
        devices.add(device);
        return this;
    }

    public ThroughputDialog setDevices(List<DeviceBean> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        return this;
    }

    /**
     * Plots records by list index, so x=0 is the newest period and older periods lie to the right.
     * One text shows the current record's rate and the other the mean over all records; for
     * example, rates 2 and 4 give 3.00. With no records a single zero point is plotted and both
     * texts show "--".
     */
    public final void updateChart() {
        int c = records.size();

        List<Entry> values = new ArrayList<>();
        float sum = 0;
        for (int i = 0; i < c; i++) {
            ThroughputRecord record = records.get(i);
            float y = record.getRate();
            values.add(new Entry(i, y));
            sum += y;
        }
        if (c == 0) {
            // 确保一个空的图表
            values.add(new Entry(0, 0));
            qpsView.setText("--");
            avgView.setText("--");
        } else {
            qpsView.setText(TimeFormatter.formatNumber(currentRecord.getRate(), 2));
            avgView.setText(TimeFormatter.formatNumber(sum / c, 2));
        }
        LineDataSet dataSet = new LineDataSet(values, "list");
        dataSet.setColor(getContext().getColor(R.color.colorAccent));

        dataSet.setValueTextSize(0);
        dataSet.setLineWidth(1);
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(getContext().getColor(R.color.colorAccent));
        dataSet.setFillAlpha(50);

        LineData data = new LineData(dataSet);

        lineChart.setData(data);
        lineChart.invalidate();
    }

    public final DeviceBean getCurrentDevice() {
        return devices.get(deviceIndex);
    }

    /**
     * Rotates round robin through the devices; for example, index 2 of 3 wraps to 0, and with a
     * single device the index stays 0. The list must hold at least one device. Clearing the flag
     * limits this to one step per timer period.
     */
    public final void advanceDevice() {
        deviceIndex = (deviceIndex + 1) % devices.size();
        pendingAdvance = false;
    }

    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        timer.cancel();
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        TextView tvTitle = findViewById(R.id.tv_title);
        // A single device is named in the title; several devices get the generic throughput title.
        if (devices.size() == 1) {
            tvTitle.setText(DeviceBean.getShownName(devices.get(0)));
        } else {
            tvTitle.setText(R.string.ping_throughput_title);
        }
        qpsView = findViewById(R.id.tv_qps);
        avgView = findViewById(R.id.tv_avg);

        Spinner spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(null);

        //建立数据源
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter
                .createFromResource(getContext(), R.array.ping_payload,
                        R.layout.spinner);
        //绑定
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(arrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Spinner positions map to these payload sizes in order. A position outside the
                // table leaves the previous size in place.
                final int[] values = new int[]{64, 32, 16, 8, 4, 0};
                if (position >= 0 && position < values.length) {
                    payloadSize = values[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Produces blank x-axis labels. This runs from onCreate during the first super.show(),
        // before initChart attaches the formatter to the x axis.
        xFormatter = new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {

                return "";
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_throughput);
        initViews();
        bindClickListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        // Only the reply to the awaited ping counts, and replies with other sequence numbers are
        // ignored. A nonzero ret still counts as success when the current device reports
        // isPlacementManager.
        if (seq == pingTargetIndex) {
            if (ret == 0 || getCurrentDevice().isPlacementManager()) {
                onPingSucceeded();
            } else {
                onPingFailed();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish timeout for the awaited ping is treated as a failure, which moves on to the
        // next ping.
        if (event.getSeq() == pingTargetIndex) {
            onPingFailed();
        }
    }

    @Override
    public void show() {
        // super.show() triggers onCreate, so the views exist before the chart is set up. initChart
        // must run before beginRecord because beginRecord redraws the chart.
        super.show();
        EventBus.getDefault().register(this);

        initChart();

        beginRecord();

        timer = new Timer();
        // Fires every 3000 ms after an initial 3000 ms delay. The work is posted to the UI thread
        // because it touches records, views and the fields that the main-thread event handlers
        // also use.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadUtils.runOnUiThread(() -> {
                    // 结束当前周期的记录并开始新的记录
                    currentRecord.refresh();
                    refresh();
                    pendingAdvance = true;
                    currentRecord = new ThroughputRecord();
                    records.offerFirst(currentRecord);
                    // Dropping the oldest record keeps 60 periods, which is three minutes of
                    // history.
                    if (records.size() > 60) {
                        records.pollLast();
                    }
                    // When the last query returned -1, no ping is in flight and no event will
                    // arrive, so this tick retries.
                    if (pingTargetIndex == -1) {
                        refreshTarget();
                    }
                });
            }
        }, 3000, 3000);
    }

    public final void initChart() {
        lineChart = findViewById(R.id.lineChart);
        lineChart.setDrawGridBackground(false);
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(false);

        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        // if disabled, scaling can be done on x- and y-axis separately
        lineChart.setPinchZoom(false);
        lineChart.setDrawMarkers(false);

        XAxis x = lineChart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);
        x.setGranularity(1);
        x.setValueFormatter(xFormatter);
        x.setAvoidFirstLastClipping(true);
        x.setCenterAxisLabels(false);

        x.setTextColor(getContext().getColor(R.color.textColorPrimary));

        // The fixed range matches the 60-record cap, so the chart does not rescale as records
        // accumulate.
        x.setAxisMaximum(59);
        x.setAxisMinimum(0);

        x.setSpaceMin(0.1f);

        x.setSpaceMax(0.1f);


        YAxis y = lineChart.getAxisLeft();

        y.setAxisMinimum(0f); // this replaces setStartAtZero(true)
        y.setLabelCount(5, false);
        y.setGranularity(0.3f);

        y.setDrawGridLines(true);

        y.setGridColor(getContext().getColor(R.color.colorLineChartGrid));
        y.setGridLineWidth(0.5f);
        y.setTextColor(getContext().getColor(R.color.textColorPrimary));
        y.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return TimeFormatter.formatNumber(value, 1);
            }
        });


        lineChart.getAxisRight().setEnabled(false);

        lineChart.getLegend().setEnabled(false);

        lineChart.setNoDataText(getContext().getString(R.string.data_null));

        lineChart.setNoDataTextColor(getContext().getColor(R.color.textColorHint));
    }

    public final void bindClickListeners() {
        // Clicks on the title also reach onClick, which acts only on the cancel button.
        int[] a = {R.id.btn_cancel, R.id.tv_title};
        for(int i:a){
            findViewById(i).setOnClickListener(this);
        }
    }

    public final void resolveTargetIndex() {
        // Sends the next ping for the current device with the chosen payload and keeps its
        // sequence number for matching.
        pingTargetIndex = DeviceUpdateApi.queryHistoryBySn(getCurrentDevice().getSn(),payloadSize);
        if (pingTargetIndex == -1) {
            // 设备不可用时记录失败，由定时器在下个周期重试
            currentRecord.refresh();
        }
    }

    public final void onPingFailed() {
        currentRecord.refresh();
        refreshTarget();
    }

    /**
     * Queries for the current device first and only then advances. After a timer tick, the ping
     * just sent therefore targets the previous device, and the rotation applies from the following
     * ping.
     */
    public final void refreshTarget() {
        resolveTargetIndex();
        if (pendingAdvance) {
            advanceDevice();
        }
    }

    /**
     * Opens the first record, sends the first ping and draws the initial state.
     */
    public final void beginRecord() {
        currentRecord = new ThroughputRecord();
        records.offerFirst(currentRecord);
        resolveTargetIndex();
        refresh();
    }

    /**
     * A matched reply counts toward the current record before the next ping is sent.
     */
    public final void onPingSucceeded() {
        currentRecord.increment();
        currentRecord.refresh();
        refreshTarget();
    }
}
