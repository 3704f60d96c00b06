/*
 * Shows energy-savings statistics for the current place: a summary panel, a grouped bar chart of
 * rated, actual and saved consumption, and a power or savings-rate line chart. Data arrives in
 * three GET requests, told apart by request code. loadData asks for the device list (code 1); once
 * that list is parsed, onDeviceLoaded settles the filter type and the selected devices, then sends
 * the summary (code 2) and trend (code 3) requests, which onHttpSuccess routes to showSummary and
 * refreshCharts. The filter, the device lists and energyBases are shared state: the date and
 * device dialogs write into them through applyFilter and applyDevices, and every request URL and
 * chart is built from them. The type sets the layout: type one, matched against EnergyDevice.isCc,
 * shows consumption, bars and the power trend, while any other type shows only the voltage block
 * and the rate trend.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.EnergyBase;
import cn.soltera.app.android.marshmallow_home.bean.EnergyDevice;
import cn.soltera.app.android.marshmallow_home.bean.EnergyFilter;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.EnergyDeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.EnergySavingDateDialog;
import cn.soltera.app.android.marshmallow_home.wiget.EnergySavingsBarMarkerView;
import cn.soltera.app.android.marshmallow_home.wiget.EnergySavingsPowerMarkerView;
import cn.soltera.app.android.marshmallow_home.wiget.EnergySavingsRateMarkerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

import cn.soltera.app.android.marshmallow_home.flavor.FlavorConfig;
import com.google.gson.Gson;

/**
 * 节能统计
 */
public class EnergySavingsActivity extends BaseActivity
    implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Time-unit codes that the x-axis formatter compares with filter.getTimeUnit(); unit 5 is also
     * handled there, without a named field.
     */
    public final int yearPeriod = 1;
    public final int monthPeriod = 2;
    public final int dayPeriod = 3;
    /**
     * Built once from the current place key; applyFilter copies into this instance rather than
     * replacing it, so the formatter and the request builders always read the same object.
     */
    public final EnergyFilter filter = EnergyFilter.create(LoginUtils.getCurrentPlaceKey());
    /**
     * Filled from the code-1 response; selectedDevices is rebuilt from this list or from the
     * device dialog's choice.
     */
    public final List<EnergyDevice> allDevices = new ArrayList<>();
    public final List<EnergyDevice> selectedDevices = new ArrayList<>();
    /**
     * When true, each device reload reselects every device of the current type instead of pruning
     * the previous selection; it starts true, so the first load selects all.
     */
    public boolean selectAllDevices = true;
    /**
     * Per-period trend rows from the code-3 response; row index i is the x value in every chart,
     * and the x-axis formatter reads its size and entries directly.
     */
    public final List<EnergyBase> energyBases = new ArrayList<>();
    /**
     * Last parsed summary; it is assigned even when the reply is rejected, so it may be null, but
     * showSummary only runs after a non-null check.
     */
    public EnergyBase summary;
    public ImageButton shareButton;
    public Button timeButton;
    public BarChart barChart;
    public LineChart powerChart;
    public LineChart rateChart;
    public RadioGroup radioGroup;
    public SwipeRefreshLayout refreshLayout;
    /**
     * One formatter shared by all three charts so their labels agree; it is created in
     * initTitleBarViews before the chart setup that installs it.
     */
    public ValueFormatter xAxisFormatter;

    //图表上展示的内容
    public boolean showRated = true;
    /**
     * Toggled by tapping the matching legend labels; drawBarChart leaves out each series whose
     * flag is false.
     */
    public boolean showActual = true;
    public boolean showSaved = true;

    /**
     * Copies the dialog's choice into the shared filter and restarts from the device request, so
     * the type and selection are rechecked in onDeviceLoaded.
     */
    private void applyFilter(final EnergyFilter theFilter) {
        filter.copyFrom(theFilter);
        loadData();
    }

    /**
     * Precondition: devices is non-empty, because the first device's isCc sets the type. This
     * skips the device request and goes straight to summary and trend; selectDevices then keeps
     * only devices of that kind, so a mixed list is trimmed to the first device's kind.
     */
    private void applyDevices(final List<EnergyDevice> devices, final boolean selectAllDevices) {
        this.selectAllDevices = selectAllDevices;
        filter.setTypeByFlag(devices.get(0).isCc());
        selectDevices(devices);

        loadSummary();
        loadTrend();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // shareButton, timeButton and refreshLayout must already be set by initTitleBarViews, or
        // the calls below fail on a null reference.
        for (final int id : new int[] {R.id.tv_rated_consumption, R.id.tv_actual_consumption, R.id.tv_saved,
            R.id.rb_power_trend, R.id.rb_saving_rate, R.id.layout_total}) {
            findViewById(id).setOnClickListener(this);
        }
        shareButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.energy_savings_title);
        timeButton = showTitleBarActionText(R.string.energy_savings_time);
        shareButton = showTitleBarAction1Image(R.drawable.ic_share);
        // The share button and its label stay visible only when FlavorConfig reports the specific
        // version.
        if (!FlavorConfig.isSpecificVersion()) {
            shareButton.setVisibility(View.GONE);
            findViewById(R.id.tv_share).setVisibility(View.GONE);
        }
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        radioGroup = findViewById(R.id.radioGroup);

        // Turns an x value into a label by truncating it to an index. It gives months for unit 1
        // and days for unit 2 (both also bounded by energyBases' size), hours for unit 3, and the
        // row's hour and zero-padded minute for unit 5, e.g. 9 and 5 become "9:05". Any other unit
        // or an out-of-range index gives an empty label. Example: with unit 1 and twelve rows, 3.5
        // truncates to 3 and returns mMonths[3].
        xAxisFormatter = new ValueFormatter() {

            // Read once, when the formatter is built.
            public final String[] mMonths = getResources().getStringArray(R.array.months);
            public final String[] mDays = getResources().getStringArray(R.array.days_of_month);
            public final String[] mHours = getResources().getStringArray(R.array.hours);

            @Override
            public String getFormattedValue(final float value) {
                final int intValue = (int) value;
                if (filter.getTimeUnit() == yearPeriod && intValue >= 0 && intValue < mMonths.length
                    && intValue < energyBases.size()) {
                    return mMonths[intValue];
                }
                else if (filter.getTimeUnit() == monthPeriod && intValue >= 0 && intValue < mDays.length
                    && intValue < energyBases.size()) {
                    return mDays[intValue];
                }
                else if (filter.getTimeUnit() == dayPeriod && intValue >= 0 && intValue < mHours.length) {
                    return mHours[intValue];
                }
                else if (filter.getTimeUnit() == 5 && intValue >= 0 && intValue < energyBases.size()) {
                    return String.format("%d:%02d", energyBases.get(intValue).getHour(), energyBases.get(intValue).getMinute());
                }
                return "";
            }
        };

        // The formatter must exist before these run, because each chart's x axis installs it.
        initBarChart();
        initPowerChart();
        initRateChart();
    }

    @Override
    public void onTitleBarClick() {
        // Tapping the title opens the same date dialog as timeButton.
        showDateDialog();
    }

    /**
     * The dialog receives the live filter and reports the chosen date through applyFilter.
     */
    public final void showDateDialog() {
        new EnergySavingDateDialog(this)
            .setFilter(filter)
            .setDateCallback(this::applyFilter)
            .show();
    }

    /**
     * The dialog starts from the full device list and the current selection; setShowSavings
     * follows whether the filter is type one.
     */
    public final void showDeviceDialog() {
        new EnergyDeviceChoiceDialog(this)
            .setShowSavings(filter.isTypeOne())
            .setDevices(allDevices)
            .setSelectedDevices(selectedDevices)
            .setSelectionCallback(this::applyDevices)
            .show();
    }

    /**
     * Starts each reload: the code-1 reply is parsed as the device list, and the summary and trend
     * requests follow only if it parses.
     */
    public final void loadData() {
        showLoading();

        final HttpRequest request = new HttpRequest(this);
        request.get(ServerUrls.getEnergySavingGroupUrl(filter.getEnvKey(), filter.getTimeUnit(), filter.getYear(),
                filter.getMonth(), filter.getDay()),
            1);
    }

    /**
     * Stops the pull-to-refresh spinner and shows the error; summary and trend are not requested,
     * so the panels and charts keep their old data.
     */
    public final void onDeviceLoadFailure() {
        refreshLayout.setRefreshing(false);
        showLongToast(R.string.err_get_device);
    }

    /**
     * Runs after allDevices is refilled and settles the type, then the selection, then requests
     * summary and trend; the type must be set first because selectDevices filters on it.
     */
    public final void onDeviceLoaded() {
        refreshLayout.setRefreshing(false);

        //如果设备有空调，类型定为1，否则定为2
        boolean hasCC = false;
        boolean hasNotCC = false;
        for (final EnergyDevice device : allDevices) {
            if (device.isCc()) {
                hasCC = true;
            }
            else {
                hasNotCC = true;
            }
        }

        // A type is chosen here only when the filter holds neither 1 nor 2. It becomes 1 if any
        // device has isCc, else 2 if any device lacks it, and 1 again for an empty list. A type
        // already set is kept even if no device of that kind remains.
        if (!filter.isTypeOneOrTwo()) {
            if (hasCC) {
                filter.setType(1);
            }
            else if (hasNotCC) {
                filter.setType(2);
            }
            else {
                filter.setType(1);
            }
        }

        // With nothing selected yet, or select-all on, the selection is rebuilt from every device
        // of the current type.
        if (selectedDevices.isEmpty() || selectAllDevices) {
            selectedDevices.clear();
            selectDevices(allDevices);
        }
        else { //过滤掉过期选中
            // Otherwise this drops selections whose address no longer appears in the fresh list,
            // compared with isSameAddr. Walking from the end keeps remove(i) from shifting entries
            // not yet visited. Nothing is re-added, so the selection can shrink to empty.
            for (int i = selectedDevices.size() - 1; i >= 0; i--) {
                final EnergyDevice selected = selectedDevices.get(i);
                boolean found = false;
                for (final EnergyDevice device : allDevices) {
                    if (device.isSameAddr(selected)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    selectedDevices.remove(i);
                }
            }
        }

        // Both requests go out back to back; each reply carries its own code, so they can be
        // handled in either order.
        loadSummary();
        loadTrend();
    }

    /**
     * Sends the type, the joined addresses of the selected devices and the date fields; the reply
     * is handled under code 2.
     */
    public final void loadSummary() {
        showLoading();

        final String addrs = EnergyDevice.joinAddrs(selectedDevices);

        final HttpRequest request = new HttpRequest(this);
        request.get(
            ServerUrls.getEnergySavingBaseUrl(filter.getEnvKey(), filter.getType(), addrs, filter.getTimeUnit(),
                filter.getYear(), filter.getMonth(), filter.getDay()),
            2);
    }

    /**
     * Shows the device error string; the panel keeps its previous values.
     */
    public final void onSummaryFailure() {
        showLongToast(R.string.err_get_device);
    }

    /**
     * Fills the panel from summary, which must be non-null. Type one shows the device count, the
     * consumption and power rows and the bar chart. Any other type shows only the voltage block,
     * with the first selected device's name and the average savings rate.
     */
    public final void showSummary() {
        setSubtitle(filter.formatDate(getString(R.string.energy_savings_recent)));

        if (filter.isTypeOne()) {
            findViewById(R.id.layout_current).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_real_power).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_barChart).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_voltage).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.tv_total_count)).setText(
                getResources().getQuantityString(R.plurals.energy_savings_current_title, selectedDevices.size(),
                    selectedDevices.size()));

            // One precision is computed from all three sums and used for each, so actual, saved
            // and rated consumption show the same number of decimals.
            final int digits =
                TimeFormatter.maxPrecisionFor(3, summary.getPcSum(), summary.getSpcSum(), summary.getMpcSum());

            ((TextView) findViewById(R.id.tv_total_actual)).setText(
                TimeFormatter.formatNumber(summary.getPcSum(), digits));
            ((TextView) findViewById(R.id.tv_total_savings)).setText(
                TimeFormatter.formatNumber(summary.getSpcSum(), digits));
            ((TextView) findViewById(R.id.tv_percent_savings)).setText(
                TimeFormatter.formatPercentDigits(summary.getFesAvg(), 2));
            ((TextView) findViewById(R.id.tv_total_rated)).setText(
                getString(R.string.energy_savings_total_rated,
                    TimeFormatter.formatNumber(summary.getMpcSum(), digits)));

            final TextView powerRatedView = findViewById(R.id.tv_power_rated);
            final TextView powerActiveView = findViewById(R.id.tv_power_active);
            // Power is shown in kW with three decimals when either sum exceeds 1; otherwise it is
            // scaled by 1000 and shown in W with one decimal. For example, sums of 0.25 and 0.4
            // become 250.0 and 400.0, and a sum of exactly 1 takes the W branch as 1000.0.
            if (summary.getPSum() > 1 || summary.getMpSum() > 1) {
                powerRatedView.setText(getString(R.string.energy_savings_power_kw,
                    TimeFormatter.formatNumber(summary.getPSum(), 3)));
                powerActiveView.setText(getString(R.string.energy_savings_power_kw,
                    TimeFormatter.formatNumber(summary.getMpSum(), 3)));
            }
            else {
                powerRatedView.setText(getString(R.string.energy_savings_power_w,
                    TimeFormatter.formatNumber(summary.getPSum() * 1000, 1)));
                powerActiveView.setText(getString(R.string.energy_savings_power_w,
                    TimeFormatter.formatNumber(summary.getMpSum() * 1000, 1)));
            }
        }
        else {
            findViewById(R.id.layout_current).setVisibility(View.GONE);
            findViewById(R.id.layout_real_power).setVisibility(View.GONE);
            findViewById(R.id.layout_barChart).setVisibility(View.GONE);
            findViewById(R.id.layout_voltage).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.tv_total_count)).setText(
                getString(R.string.energy_savings_voltage_title,
                    selectedDevices.isEmpty() ? "" : selectedDevices.get(0).getName()));
            ((TextView) findViewById(R.id.tv_percent_savings_voltage)).setText(
                TimeFormatter.formatPercentDigits(summary.getFesAvg(), 2));
        }
    }

    /**
     * The trend error reuses the device error string; the charts keep their previous data.
     */
    public final void onTrendFailure() {
        showLongToast(R.string.err_get_device);
    }

    /**
     * Uses the same parameters as loadSummary against the chart URL; the reply fills energyBases
     * under code 3.
     */
    public final void loadTrend() {
        showLoading();

        final String addrs = EnergyDevice.joinAddrs(selectedDevices);

        final HttpRequest request = new HttpRequest(this);
        request.get(
            ServerUrls.getEnergySavingChartUrl(filter.getEnvKey(), filter.getType(), addrs, filter.getTimeUnit(),
                filter.getYear(), filter.getMonth(), filter.getDay()), 3);
    }

    public final void onTrendLoaded() {
        refreshCharts();
    }

    /**
     * The bar chart drags along x only, has no zoom and no legend, and hides both y axes, so
     * values are read from the labels drawn on the bars.
     */
    public final void initBarChart() {
        barChart = findViewById(R.id.barChart);
        barChart.setDrawGridBackground(false);
        barChart.getDescription().setEnabled(false);
        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(true);
        barChart.setDragXEnabled(true);
        barChart.setDragYEnabled(false);
        barChart.setScaleEnabled(false);

        // scaling can now only be done on x- and y-axis separately
        barChart.setPinchZoom(false);

        barChart.setDrawBarShadow(false);
        barChart.setHighlightFullBarEnabled(true);

        final MarkerView marker = new EnergySavingsBarMarkerView(this, barChart);
        marker.setChartView(barChart); // For bounds control
        barChart.setMarker(marker); // Set the marker to the chart

        // axis
        final XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1
        // Centred labels suit grouped bars, whose groups span [i, i+1]; drawBarChart switches this
        // off for a single series.
        xAxis.setCenterAxisLabels(true);
        xAxis.setTextColor(getColor(R.color.colorEnergyText));
        xAxis.setValueFormatter(xAxisFormatter);

        YAxis leftAxis = barChart.getAxisLeft();
        // Bars start at zero even though the axis itself is hidden.
        leftAxis.setAxisMinimum(0);
        leftAxis.setEnabled(false);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        final Legend legend = barChart.getLegend();
        legend.setEnabled(false);

        // This text shows when drawBarChart clears the data because every series is switched off.
        barChart.setNoDataText(getString(R.string.data_null));
        barChart.setNoDataTextColor(getColor(R.color.colorEnergyNoData));
    }

    /**
     * The power line chart drags without zoom or legend; its left axis starts at zero, with grid
     * lines and one-decimal labels.
     */
    public final void initPowerChart() {
        powerChart = findViewById(R.id.powerLineChart);
        powerChart.setDrawGridBackground(false);
        powerChart.getDescription().setEnabled(false);
        powerChart.setTouchEnabled(true);
        powerChart.setDragEnabled(true);
        powerChart.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        powerChart.setPinchZoom(false);

        final MarkerView marker = new EnergySavingsPowerMarkerView(this, powerChart);
        powerChart.setMarker(marker);

        // axis
        final XAxis xAxis = powerChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1
        xAxis.setValueFormatter(xAxisFormatter);
        // Labels sit on integer x values, matching the line points at each row index; the 0.1
        // padding at both ends keeps the first and last points off the edges.
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setCenterAxisLabels(false);
        xAxis.setTextColor(getColor(R.color.colorEnergyText));
        xAxis.setSpaceMin(0.1f);
        xAxis.setSpaceMax(0.1f);

        YAxis leftAxis = powerChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        // Requests up to five left-axis labels, with steps no finer than 0.3.
        leftAxis.setLabelCount(5, false);
        leftAxis.setGranularity(0.3f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(getColor(R.color.colorEnergyNoData));
        leftAxis.setGridLineWidth(0.5f);
        leftAxis.setTextColor(getColor(R.color.colorEnergyText));
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(final float value) {
                return TimeFormatter.formatNumber(value, 1);
            }
        });

        YAxis rightAxis = powerChart.getAxisRight();
        rightAxis.setEnabled(false);

        final Legend legend = powerChart.getLegend();
        legend.setEnabled(false);

        powerChart.setNoDataText(getString(R.string.data_null));
        powerChart.setNoDataTextColor(getColor(R.color.colorEnergyNoData));
    }

    /**
     * Set up the same way as the power chart; its left axis reads in percent because drawRateChart
     * multiplies each rate by 100.
     */
    public final void initRateChart() {
        rateChart = findViewById(R.id.rateLineChart);
        rateChart.setDrawGridBackground(false);
        rateChart.getDescription().setEnabled(false);
        rateChart.setTouchEnabled(true);
        rateChart.setDragEnabled(true);
        rateChart.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        rateChart.setPinchZoom(false);

        final MarkerView marker = new EnergySavingsRateMarkerView(this, rateChart);
        rateChart.setMarker(marker);

        // axis
        final XAxis xAxis = rateChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setCenterAxisLabels(false);
        xAxis.setTextColor(getColor(R.color.colorEnergyText));
        xAxis.setSpaceMin(0.1f);
        xAxis.setSpaceMax(0.1f);

        YAxis leftAxis = rateChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(5, false);
        leftAxis.setGranularity(0.3f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(getColor(R.color.colorEnergyNoData));
        leftAxis.setGridLineWidth(0.5f);
        leftAxis.setTextColor(getColor(R.color.colorEnergyText));
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(final float value) {
                return TimeFormatter.formatNumber(value, 1);
            }
        });

        YAxis rightAxis = rateChart.getAxisRight();
        rightAxis.setEnabled(false);

        final Legend legend = rateChart.getLegend();
        legend.setEnabled(false);

        rateChart.setNoDataText(getString(R.string.data_null));
        rateChart.setNoDataTextColor(getColor(R.color.colorEnergyNoData));
    }

    /**
     * Builds three bar series of equal length from energyBases (rated mpcSum, actual pcSum, saved
     * spcSum), then keeps only those whose show flag is set.
     */
    public final void drawBarChart() {
        final int count = energyBases.size();

        final List<BarEntry> entries1 = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries1.add(new BarEntry(i, energyBases.get(i).getMpcSum()));
        }
        final BarDataSet barDataSet1 = new BarDataSet(entries1, "rated");
        barDataSet1.setColor(getColor(R.color.colorEnergyRated));
        barDataSet1.setHighlightEnabled(true);

        final List<BarEntry> entries2 = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries2.add(new BarEntry(i, energyBases.get(i).getPcSum()));
        }
        final BarDataSet barDataSet2 = new BarDataSet(entries2, "actual");
        barDataSet2.setColor(getColor(R.color.colorEnergyActual));
        barDataSet2.setHighlightEnabled(true);

        final List<BarEntry> entries3 = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries3.add(new BarEntry(i, energyBases.get(i).getSpcSum()));
        }
        final BarDataSet barDataSet3 = new BarDataSet(entries3, "savings");
        barDataSet3.setColor(getColor(R.color.colorEnergySavings));
        barDataSet3.setHighlightEnabled(true);

        final List<IBarDataSet> dataSets = new ArrayList<>();
        if (showRated) {
            dataSets.add(barDataSet1);
        }
        if (showActual) {
            dataSets.add(barDataSet2);
        }
        if (showSaved) {
            dataSets.add(barDataSet3);
        }

        // With every series hidden, the data is cleared so the no-data text shows.
        if (dataSets.isEmpty()) {
            barChart.setData(null);
        }
        else {
            final BarData data = new BarData(dataSets);
            barChart.setData(data);
            // The tag is the same energyBases list object, not a copy, so it holds whatever that
            // list later holds.
            barChart.setTag(energyBases);

            final int barCount = dataSets.size(); //柱子数量
            // specify the width each bar should have
            final float groupSpace = 0.2F; //组与组之间的空隙
            final float barSpace = 0.03F; //每条柱子之间的空隙
            // The width keeps each group exactly one x unit wide, since MPAndroidChart's group
            // width is series count × (barWidth + barSpace) + groupSpace. Three series give 0.8/3
            // − 0.03 ≈ 0.237 and 3 × 0.267 + 0.2 = 1.0; two give 2 × 0.4 + 0.2 = 1.0; one gives
            // 0.77 + 0.03 + 0.2 = 1.0.
            final float barWidth =
                0.8F / barCount - barSpace; //每条线的粗细

            data.setBarWidth(barWidth); //每条线的粗细

            // By the formula above this is 1.0 (up to float rounding), so group i covers x from i
            // to i + 1; its centred label falls at i + 0.5, which the formatter truncates to index
            // i.
            final float groupWidth = data.getGroupWidth(groupSpace, barSpace);

            data.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(final float value) {
                    // Positive values under 0.005 show ".00"; values under 1 get two decimals with
                    // "0." dropped, so 0.42 shows as ".42"; values from 1 up to 10 get one
                    // decimal; 10 or more get none.
                    if (value < 0.005 && value > 0) {
                        return ".00";
                    }
                    else if (value < 1) {
                        return TimeFormatter.formatNumber(value, 2).replace("0.",
                            ".");
                    }
                    else {
                        return TimeFormatter.formatNumber(value, value >= 10 ? 0 : 1);
                    }
                }
            });
            data.setValueTextColor(getColor(R.color.colorEnergyText));

            final XAxis xAxis = barChart.getXAxis();
            // With several series, the axis spans 0 to count, and groupBars lays out each group
            // from x = 0 in steps of groupWidth.
            if (barCount > 1) {
                xAxis.setCenterAxisLabels(true);
                xAxis.setAxisMinimum(0);
                xAxis.setAxisMaximum(0 + groupWidth * count);
                barChart.groupBars(0, groupSpace, barSpace); // perform the
                // "explicit"
                // grouping
            }
            else {
                // A single series needs no grouping: each bar stays centred on its index, so the
                // axis runs half a unit past the first and last bars, e.g. −0.5 to 11.5 for twelve
                // rows.
                xAxis.setAxisMinimum(-0.5f);
                xAxis.setAxisMaximum(count - 0.5f);
                xAxis.setCenterAxisLabels(false);
            }

            // Fewer series per group let more groups fit on screen: six groups for three series,
            // eight for two and twelve for one, with larger value text as the bars widen.
            int visibleCount = 6; //默认6根柱子
            float valueSize = 7.8f; //默认柱子上方值的大小
            if (barCount == 2) {
                visibleCount = 8;
                valueSize = 9f;
            }
            else if (barCount == 1) {
                visibleCount = 12;
                valueSize = 10f;
            }

            data.setValueTextSize(valueSize); //柱子上方值的大小
            barChart.setVisibleXRange(5, visibleCount);
            // For twelve rows and three series this is 12 − 6 = 6, which leaves the last six
            // groups in view.
            barChart.moveViewToX(groupWidth * count - visibleCount); // 移动到最后
        }
    }

    /**
     * Draws rated power (pSum) and actual power (mpSum) as two filled lines over the row indexes.
     */
    public final void drawPowerChart() {
        final int count = energyBases.size();

        //判断单位是kw还是w
        int base = 1000; //默认w
        // If any row has either sum at 1 or more, the whole chart uses the raw values (factor 1)
        // and the kW label; otherwise every value is multiplied by 1000 and the other label is
        // used.
        for (int i = 0; i < count; i++) {
            final EnergyBase bean = energyBases.get(i);
            if (bean.getPSum() >= 1 || bean.getMpSum() >= 1) {
                base = 1;
                break;
            }
        }
        final RadioButton radioButton = findViewById(R.id.rb_power_trend);
        if (base == 1) {
            radioButton.setText(R.string.energy_savings_power_trend_kw);
        }
        else {
            radioButton.setText(R.string.energy_savings_power_trend);
        }

        final List<Entry> entries1 = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries1.add(new Entry(i, energyBases.get(i).getPSum() * base));
        }
        final LineDataSet lineDataSet1 = new LineDataSet(entries1, "powerList");
        lineDataSet1.setColor(getColor(R.color.colorEnergyRated));
        lineDataSet1.setValueTextSize(0f);
        lineDataSet1.setLineWidth(1f);
        lineDataSet1.setCircleColor(getColor(R.color.colorEnergyRated));
        lineDataSet1.setCircleRadius(2.5f);
        lineDataSet1.setDrawCircleHole(false);
        lineDataSet1.setDrawValues(false);
        lineDataSet1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        lineDataSet1.setDrawFilled(true);
        lineDataSet1.setFillColor(getColor(R.color.colorEnergyRated));
        lineDataSet1.setFillAlpha(95);

        final List<Entry> entries2 = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries2.add(new Entry(i, energyBases.get(i).getMpSum() * base));
        }
        final LineDataSet lineDataSet2 = new LineDataSet(entries2, "actual");
        lineDataSet2.setColor(getColor(R.color.colorEnergyActual));
        lineDataSet2.setValueTextSize(0f);
        lineDataSet2.setLineWidth(1f);
        lineDataSet2.setCircleColor(getColor(R.color.textColorPrimary));
        lineDataSet2.setCircleRadius(1.8f);
        lineDataSet2.setDrawCircleHole(false);
        lineDataSet2.setDrawValues(false);
        lineDataSet2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet2.setDrawFilled(true);
        lineDataSet2.setFillColor(getColor(R.color.colorEnergyActual));
        lineDataSet2.setFillAlpha(95);

        final LineData data = new LineData(lineDataSet1, lineDataSet2);

        // With zero rows, the empty data is replaced with null so the no-data text shows instead
        // of an empty plot.
        powerChart.setData(data);
        if (count == 0) {
            powerChart.setData(null);
        }
    }

    /**
     * Plots fesAvg × 100 so the y axis reads in percent; for example, 0.125 becomes 12.5.
     */
    public final void drawRateChart() {
        final int count = energyBases.size();

        final List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(i, energyBases.get(i).getFesAvg() * 100));
        }
        final LineDataSet lineDataSet = new LineDataSet(entries, "rateList");
        lineDataSet.setColor(getColor(R.color.colorEnergySavings));
        lineDataSet.setValueTextSize(0f);
        lineDataSet.setLineWidth(1f);
        lineDataSet.setCircleColor(getColor(R.color.textColorPrimary));
        lineDataSet.setCircleRadius(2f);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFillColor(getColor(R.color.colorEnergySavings));
        lineDataSet.setFillAlpha(95);

        final LineData data = new LineData(lineDataSet);

        rateChart.setData(data);
        if (count == 0) {
            rateChart.setData(null);
        }
    }

    /**
     * Keeps the devices whose isCc equals whether the filter is type one: type one keeps isCc
     * devices and any other type keeps the rest. Callers must set the type before calling this.
     */
    public final void selectDevices(final List<EnergyDevice> srcDevices) {
        selectedDevices.clear();

        for (final EnergyDevice device : srcDevices) {
            if (filter.isTypeOne() == device.isCc()) { //过滤空调，其它设备
                selectedDevices.add(device);
            }
        }
    }

    /**
     * Opens EnergyShareActivity with no extras.
     */
    public final void openShare() {
        startActivity(new Intent(this, EnergyShareActivity.class));
    }

    /**
     * Redraws the bars, clears any highlight left from the earlier data, and dims the legend label
     * of each hidden series to half opacity.
     */
    public final void refreshBarChart() {
        drawBarChart();
        barChart.highlightValue(null); // de-highlight
        barChart.animateY(600);

        ((TextView) findViewById(R.id.tv_rated_consumption)).setAlpha(showRated ? 1 : 0.5f);
        ((TextView) findViewById(R.id.tv_actual_consumption)).setAlpha(showActual ? 1 : 0.5f);
        ((TextView) findViewById(R.id.tv_saved)).setAlpha(showSaved ? 1 : 0.5f);
    }

    /**
     * Type one shows the bar chart and the selected line chart. For other types the power option
     * is hidden and the rate button is checked in code, so showSelectedChart lands on the rate
     * chart.
     */
    public final void refreshCharts() {
        findViewById(R.id.rb_power_trend).setVisibility(filter.isTypeOne() ? View.VISIBLE : View.GONE);

        if (filter.isTypeOne()) { //显示柱状图和当前选中的图表
            refreshBarChart();
            showSelectedChart();
        }
        else { //显示当前选中的图表
            radioGroup.check(R.id.rb_saving_rate);
            showSelectedChart();
        }
    }

    /**
     * Any checked state other than the power button, including none, shows the rate chart.
     */
    public final void showSelectedChart() {
        if (radioGroup.getCheckedRadioButtonId() == R.id.rb_power_trend) { //功率趋势
            findViewById(R.id.layout_power_lineChart).setVisibility(View.VISIBLE);
            findViewById(R.id.powerLineChart).setVisibility(View.VISIBLE);
            findViewById(R.id.rateLineChart).setVisibility(View.GONE);
            refreshPowerChart();
        }
        else { //节能率趋势
            findViewById(R.id.layout_power_lineChart).setVisibility(View.GONE);
            findViewById(R.id.powerLineChart).setVisibility(View.GONE);
            findViewById(R.id.rateLineChart).setVisibility(View.VISIBLE);
            refreshRateChart();
        }
    }

    /**
     * Each line-chart refresh redraws, clears the old highlight and replays the vertical
     * animation.
     */
    public final void refreshPowerChart() {
        drawPowerChart();
        powerChart.highlightValue(null); // de-highlight
        powerChart.animateY(600);
    }

    public final void refreshRateChart() {
        drawRateChart();
        rateChart.highlightValue(null); // de-highlight
        rateChart.animateY(600);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_savings);

        initTitleBarViews();
        bindClickListeners();

        loadData();
    }

    @Override
    public boolean onHttpFailure(final HttpRequest.RequestInfo requestInfo, final Exception ex) {
        // When the base class declines, this returns false and leaves the loading indicator alone;
        // otherwise it routes by request code, and codes outside 1–3 still return true.
        if (!super.onHttpFailure(requestInfo, ex)) {
            return false;
        }

        dismissLoading();

        if (requestInfo.getRequestCode() == 1) { //获取设备
            onDeviceLoadFailure();
        }
        else if (requestInfo.getRequestCode() == 2) {
            onSummaryFailure();
        }
        else if (requestInfo.getRequestCode() == 3) {
            onTrendFailure();
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(final HttpRequest.RequestInfo requestInfo, final Object result) {
        if (!super.onHttpSuccess(requestInfo, result)) {
            return false;
        }

        dismissLoading();

        if (requestInfo.getRequestCode() == 1) { //获取设备
            // On success the device list is parsed straight into allDevices.
            if (ResponseParser.fillEnergyDevices(result, allDevices)) {
                onDeviceLoaded();
            }
            else {
                onDeviceLoadFailure();
            }
        }
        else if (requestInfo.getRequestCode() == 2) {
            // The reply's status code and the summary are parsed separately from the same result;
            // summary is stored before the check, so a rejected reply can still replace it.
            final BaseBean baseBean = new Gson().fromJson(result.toString(), BaseBean.class);
            final EnergyBase energyBase = ResponseParser.parseEnergyBase(result);
            this.summary = energyBase;
            if (baseBean.code == 200 && energyBase != null) {
                showSummary();
            }
            else {
                onSummaryFailure();
            }
        }
        else if (requestInfo.getRequestCode() == 3) {
            // Trend rows are parsed into energyBases, and the charts redraw only when parsing
            // succeeds.
            if (ResponseParser.fillEnergyBaseList(result, energyBases)) {
                onTrendLoaded();
            }
            else {
                onTrendFailure();
            }
        }
        return true;
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        final int id = v.getId();

        if (id == shareButton.getId()) {
            openShare();
        }
        else if (id == timeButton.getId()) {
            showDateDialog();
        }
        else if (id == R.id.tv_rated_consumption) {
            showRated = !showRated;
            refreshBarChart();
        }
        else if (id == R.id.tv_actual_consumption) {
            showActual = !showActual;
            refreshBarChart();
        }
        else if (id == R.id.tv_saved) {
            showSaved = !showSaved;
            refreshBarChart();
        }
        else if (id == R.id.rb_power_trend || id == R.id.rb_saving_rate) {
            showSelectedChart();
        }
        else if (id == R.id.layout_total) {
            showDeviceDialog();
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once, and loadData's own loading indicator covers the reload.
        refreshLayout.setRefreshing(false);
        loadData();
    }
}
