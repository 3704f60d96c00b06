/*
 * Shows a full-screen energy dialog for one device: a bar chart of three series (rated, actual,
 * savings) built from pcSum, and three line charts of power, current and voltage averages, of
 * which only the one picked in the radio group is shown. Two GET requests, codes 1 and 2, are sent
 * on show, on pull-to-refresh and after a date filter change. Their replies fill the shared lists:
 * recentList drives the total and subtitle, and the three series lists drive every chart. The
 * x-axis formatter, shared by all four charts, reads the filter's time unit and the list sizes
 * each time it draws. setDevice must be called before show, because both requests call methods on
 * the device.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.EnergyBaseGacia;
import cn.soltera.app.android.marshmallow_home.bean.EnergyFilter;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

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

/**
 * Passes itself as the click listener for the radio buttons, subtitle and time button, and as the
 * pull-to-refresh listener; all clicks arrive in onClick.
 */
public class EnerySavingsGaciaDialog extends BaseDialog implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code of the summary request; onHttpSuccess and onHttpFailure send replies with this
     * code to recentList and the totals.
     */
    private final int typeOne = 1;
    /**
     * Request code of the chart-series request; replies with this code fill the rated, actual and
     * savings lists and redraw the charts.
     */
    private final int typeTwo = 2;

    /**
     * Set through setDevice; its name fills the header in initViews, and its getEventCount value
     * becomes the id string in both request URLs.
     */
    private DeviceBean device;

    private SwipeRefreshLayout refreshLayout;
    private TextView rangeView;
    private Button timeButton;

    private BarChart barChart;
    private RadioGroup radioGroup;
    private LineChart powerChart;
    private LineChart currentChart;
    private LineChart voltageChart;

    /**
     * Built in initViews before the four chart setup methods run, because each of them installs
     * this same instance on its x axis.
     */
    private ValueFormatter xAxisFormatter;

    /**
     * Final and changed only in place through copyFrom, so the x-axis formatter and both request
     * builders always see the current time unit and date.
     */
    private final EnergyFilter energyFilter;
    /**
     * Filled by the code-1 reply; updateTotals sums its pcSum values.
     */
    private final List<EnergyBaseGacia> recentList;
    /**
     * The three series lists are filled together by the code-2 reply. List index i becomes x
     * position i in every chart, so all three line up by time slot.
     */
    private final List<EnergyBaseGacia> ratedList;
    private final List<EnergyBaseGacia> actualList;
    private final List<EnergyBaseGacia> savingsList;

    /**
     * These three flags decide which series updateBarChart adds and how opaque each legend label
     * is; all start true.
     */
    private boolean ratedVisible;
    private boolean actualVisible;
    private boolean savedVisible;


    /**
     * Lists are created empty here so the formatter and the chart builders can read their sizes
     * before any reply arrives.
     */
    public EnerySavingsGaciaDialog(@NonNull Context context) {
        super(context, R.style.CommonDialog);

        // The filter starts from the current place key, and its env key is sent with every
        // request.
        energyFilter = EnergyFilter.create(LoginUtils.getCurrentPlaceKey());

        recentList = new ArrayList<>();
        ratedList = new ArrayList<>();
        actualList = new ArrayList<>();
        savingsList = new ArrayList<>();

        ratedVisible = true;
        actualVisible = true;
        savedVisible = true;
    }

    /**
     * Copies the picked filter into the existing instance instead of replacing it, then sends both
     * requests again so the totals and charts match the new period.
     */
    private void onFilterChanged(EnergyFilter filter){
        energyFilter.copyFrom(filter);
        requestRecentData();
        requestChartData();
    }

    private void onBackClicked(View view) {
        dismiss();
    }

    /**
     * Must run after initViews, since rangeView, timeButton and refreshLayout are assigned there;
     * every click ends up in onClick.
     */
    private void setListeners(){
        int[] ids = new int[]{
                R.id.rb_power,
                R.id.rb_current,
                R.id.rb_voltage,
        };

        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        rangeView.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Sets up the power line chart: horizontal drag without scaling, a tap marker, a bottom x axis
     * using the shared formatter, and a left y axis from zero with one-decimal labels. The right
     * axis and legend are hidden.
     */
    private void setupPowerChart() {
        powerChart = findViewById(R.id.powerLineChart);
        powerChart.setDrawGridBackground(false);

        powerChart.getDescription().setEnabled(false);
        powerChart.setTouchEnabled(true);
        powerChart.setDragEnabled(true);
        powerChart.setScaleEnabled(false);
        powerChart.setPinchZoom(false);

        //表格mark点击事件
        MarkerView markerView = new EnergySavingsPowerMarkerView(getContext(), powerChart);
        powerChart.setMarker(markerView);

        //x轴设置
        XAxis xAxis = powerChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps x labels on whole numbers, which match list indexes in the
        // formatter.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(xAxisFormatter);

        xAxis.setAvoidFirstLastClipping(true);//首尾label避免被裁剪
        xAxis.setCenterAxisLabels(false);
        xAxis.setTextColor(getContext().getColor(R.color.colorEnergyText));
        // Adds 0.1 units of padding at both ends so the first and last points are not drawn on the
        // chart edge.
        xAxis.setSpaceMin(0.1f);
        xAxis.setSpaceMax(0.1f);

        YAxis yAxis = powerChart.getAxisLeft();
        yAxis.setAxisMinimum(0f);
        // Asks for about five y labels without forcing the count, so the chart may pick rounder
        // steps.
        yAxis.setLabelCount(5 ,false);
        yAxis.setGranularity(0.3f);
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(getContext().getColor(R.color.colorEnergyNoData));
        yAxis.setGridLineWidth(0.5f);

        yAxis.setTextColor(getContext().getColor(R.color.colorEnergyText));
        yAxis.setValueFormatter(new ValueFormatter() {
            public String getFormattedValue(float value) {
                return TimeFormatter.formatNumber(value, 1);
            }
        });

        powerChart.getAxisRight().setEnabled(false);

        Legend l = powerChart.getLegend();
        l.setEnabled(false);

        // Shown when the data is null, which the update methods set when every series list is
        // empty.
        powerChart.setNoDataText(getContext().getString(R.string.data_null));
        powerChart.setNoDataTextColor(getContext().getColor(R.color.colorEnergyNoData));
    }


    /**
     * Makes the window full screen with a transparent status bar and a slide animation, binds the
     * header views, builds the shared x-axis formatter, and then sets up the four charts.
     */
    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        BarUtils.setStatusBarColor(window, Color.TRANSPARENT);
        window.setWindowAnimations(R.style.right_pop_anim);

        ((TextView) findViewById(R.id.tv_title_bar_back)).setOnClickListener(this::onBackClicked);
        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(R.string.energy_savings_title);
        // The subtitle view doubles as the date range; updateTotals writes the period into it, and
        // tapping it opens the date picker.
        this.rangeView = findSubtitleView();

        ((TextView) findViewById(R.id.tv_name)).setText(DeviceBean.getShownName(device));

        this.timeButton = setActionText(R.string.energy_savings_time);

        radioGroup = findViewById(R.id.radioGroup);

        refreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Created here rather than at field level because it needs getContext() resources and
        // reads the filter and lists, which exist only after construction.
        xAxisFormatter = new ValueFormatter() {
            private final String[] months = getContext().getResources().getStringArray(R.array.months);
            private final String[] daysOfMonth = getContext().getResources().getStringArray(R.array.days_of_month);
            private final String[] hours = getContext().getResources().getStringArray(R.array.hours);

            public String getFormattedValue(float value) {
                // Truncates the axis value, so 2.7 and 2.0 both map to slot 2.
                int index = (int) value;
                // num is the longest series. For example, with sizes 12, 12 and 0, num is 12, so
                // month or day labels at index 12 or more come back empty.
                int num = Math.max(Math.max(ratedList.size(), actualList.size()), savingsList.size());
                // Time unit 1 uses month names and 2 uses day-of-month names, each limited by the
                // array length and by num. Unit 3 uses hour names limited only by the array
                // length. Unit 4 and any other unit give an empty label.
                if ((energyFilter.getTimeUnit() == 1 && index >= 0 && index < months.length && index < num)) {
                    return months[index];
                }
                if ((energyFilter.getTimeUnit() == 2 && index >= 0 && index < daysOfMonth.length && index < num)) {
                    return daysOfMonth[index];
                }
                if ((energyFilter.getTimeUnit() == 3 && index >= 0 && index < hours.length)) {
                    return hours[index];
                }
                if ((energyFilter.getTimeUnit() == 4)) {
                    return "";
                }
                return "";
            }
        };

        // 初始化图表
        initBarChart();
        // The charts are set up after xAxisFormatter is assigned; moving these calls above it
        // would install a null formatter.
        setupPowerChart();
        initCurrentChart();
        setupVoltageChart();
    }




    /**
     * Same setup as the power chart, but with the rate marker view instead of the power marker
     * view.
     */
    private void setupVoltageChart() {
        voltageChart = findViewById(R.id.voltageLineChart);
        voltageChart.setDrawGridBackground(false);

        voltageChart.getDescription().setEnabled(false);
        voltageChart.setTouchEnabled(true);
        voltageChart.setDragEnabled(true);
        voltageChart.setScaleEnabled(false);
        voltageChart.setPinchZoom(false);

        //表格mark点击事件
        MarkerView markerView = new EnergySavingsRateMarkerView(getContext(), voltageChart);
        voltageChart.setMarker(markerView);

        //x轴设置
        XAxis xAxis = voltageChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setAvoidFirstLastClipping(true);//首尾label避免被裁剪
        xAxis.setCenterAxisLabels(false);
        xAxis.setTextColor(getContext().getColor(R.color.colorEnergyText));
        xAxis.setSpaceMin(0.1f);
        xAxis.setSpaceMax(0.1f);

        YAxis yAxis = voltageChart.getAxisLeft();
        yAxis.setAxisMinimum(0f);
        yAxis.setLabelCount(5 ,false);
        yAxis.setGranularity(0.3f);
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(getContext().getColor(R.color.colorEnergyNoData));
        yAxis.setGridLineWidth(0.5f);

        yAxis.setTextColor(getContext().getColor(R.color.colorEnergyText));
        yAxis.setValueFormatter(new ValueFormatter() {
            public String getFormattedValue(float value) {
                return TimeFormatter.formatNumber(value, 1);
            }
        });

        voltageChart.getAxisRight().setEnabled(false);

        Legend l = voltageChart.getLegend();
        l.setEnabled(false);

        voltageChart.setNoDataText(getContext().getString(R.string.data_null));
        voltageChart.setNoDataTextColor(getContext().getColor(R.color.colorEnergyNoData));
    }


    /**
     * Sets up the bar chart: horizontal drag only, no scaling, a hidden y axis pinned at zero,
     * centered x labels using the shared formatter, and no legend.
     */
    private void initBarChart() {
        // 基础样式设置
        barChart = findViewById(R.id.barChart);
        barChart.setDrawGridBackground(false);
        barChart.getDescription().setEnabled(false);
        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(true);
        barChart.setDragXEnabled(true);
        barChart.setDragYEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDrawBarShadow(false);
        // A tap highlights the whole bar stack at that x, so the marker gets the full entry.
        barChart.setHighlightFullBarEnabled(true);

        // 自定义标记视图
        MarkerView markerView = new EnergySavingsBarMarkerView(getContext(), barChart);
        // The marker is bound to the chart so it can place itself inside the chart bounds.
        markerView.setChartView(barChart);
        barChart.setMarker(markerView);

        // Y轴设置（左侧）
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setEnabled(false); // 隐藏左侧Y轴

        // 右侧Y轴（隐藏）
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        // X轴设置
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setTextColor(getContext().getColor(R.color.colorEnergyText));
        xAxis.setValueFormatter(xAxisFormatter);

        // 图例设置
        Legend legend = barChart.getLegend();
        legend.setEnabled(false);

        // 无数据提示
        barChart.setNoDataText(getContext().getString(R.string.data_null));
        barChart.setNoDataTextColor(getContext().getColor(R.color.colorEnergyNoData));
    }

    /**
     * Rebuilds the bar data from the three lists on every call. All three datasets are built, but
     * only those whose visibility flag is true are added, and the axis range and scroll position
     * are worked out from how many are shown.
     */
    private void updateBarChart() {
        // 1. 准备数据集
        // 额定能耗（A组数据）
        List<BarEntry> entriesA = new ArrayList<>();
        for (int i = 0; i < ratedList.size(); i++) {
            entriesA.add(new BarEntry(i, ratedList.get(i).getPcSum()));
        }
        BarDataSet dataSetBlue = new BarDataSet(entriesA, "listA");
        dataSetBlue.setColor(getContext().getColor(R.color.colorEnergyRated));
        dataSetBlue.setHighlightEnabled(true);

        // 实际能耗（B组数据）
        List<BarEntry> entriesB = new ArrayList<>();
        for (int i = 0; i < actualList.size(); i++) {
            entriesB.add(new BarEntry(i, actualList.get(i).getPcSum()));
        }
        BarDataSet dataSetRed = new BarDataSet(entriesB, "listB");
        dataSetRed.setColor(getContext().getColor(R.color.colorEnergyActual));
        dataSetRed.setHighlightEnabled(true);

        // 节省能耗（C组数据）
        List<BarEntry> entriesC = new ArrayList<>();
        for (int i = 0; i < savingsList.size(); i++) {
            entriesC.add(new BarEntry(i, savingsList.get(i).getPcSum()));
        }
        BarDataSet dataSetGreen = new BarDataSet(entriesC, "listC");
        dataSetGreen.setColor(getContext().getColor(R.color.colorEnergySavings));
        dataSetGreen.setHighlightEnabled(true);

        // 2. 准备数据数组
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        // The widest shown series sets the number of x slots; hidden series do not count.
        int xAxisCount = 0;

        // 3. 根据勾选状态添加数据
        if (ratedVisible) {
            dataSets.add(dataSetBlue);
            xAxisCount = Math.max(xAxisCount, ratedList.size());
        }
        if (actualVisible) {
            dataSets.add(dataSetRed);
            xAxisCount = Math.max(xAxisCount, actualList.size());
        }
        if (savedVisible) {
            dataSets.add(dataSetGreen);
            xAxisCount = Math.max(xAxisCount, savingsList.size());
        }

        // 4. 设置图表数据
        if (dataSets.isEmpty()) {
            barChart.setData(null); // 没有数据显示时清空
        } else {
            BarData data = new BarData(dataSets);
            barChart.setData(data);
            // Stores a reference to ratedList as the chart tag, so any reader of the tag sees the
            // list as later replies refill it.
            barChart.setTag(ratedList);

            float barSpace = 0.03f;      // 柱子间的间距
            float groupSpace = 0.2f;    // 组间距
            // Bar width shrinks as series are added, which keeps the group width at 1. With 3 sets
            // the width is 0.8/3 − 0.03 ≈ 0.237, and the group width is (0.237 + 0.03) × 3 + 0.2 ≈
            // 1.0. With 2 sets the width is 0.37, giving (0.37 + 0.03) × 2 + 0.2 = 1.0.
            data.setBarWidth(0.8f / dataSets.size() - barSpace);
            float groupWidth = data.getGroupWidth(groupSpace, barSpace); // 计算组宽度

            // 柱子上的数值格式
            data.setValueFormatter(new ValueFormatter() {
                public String getFormattedValue(float value) {
                    double doubleValue = value;
                    if (doubleValue < 0.005 && value > 0f) {
                        return ".00";
                    }
                    if (value < 1f) {
                        return TimeFormatter.formatNumber(doubleValue, 2).replace("0.", ".");
                    }
                    return TimeFormatter.formatNumber(doubleValue, value >= 10f ? 0 : 1);
                }
            });
            data.setValueTextColor(getContext().getColor(R.color.colorEnergyText));

            // 5. 配置分组柱状图（如果需要分组）
            XAxis xAxis = barChart.getXAxis();
            // With several series the axis runs from 0 to groupWidth × slots, for example 0 to 12
            // for 12 slots. groupBars then moves each group into [i, i+1) so the centered labels
            // fall under each group.
            if (dataSets.size() > 1) {
                // 分组柱状图配置
                xAxis.setCenterAxisLabels(true); // 标签居中
                xAxis.setAxisMinimum(0f);    // 起点
                xAxis.setAxisMaximum(0f + groupWidth * xAxisCount); // 终点
                // 开始分组
                barChart.groupBars(0f, groupSpace, barSpace);  // 起始位置、组间距、柱子间距
            } else {
                // 单组柱状图配置
                xAxis.setAxisMinimum(-0.5f);
                xAxis.setAxisMaximum(xAxisCount - 0.5f);
                xAxis.setCenterAxisLabels(false);
            }

            // Fewer series leave more room, so the visible slot count and value text size grow: 3
            // series show 6 slots at 7.8, 2 show 8 at 9, and 1 shows 12 at 10.
            float textSize = 7.8f;
            int defaultRange = 6;

            if (dataSets.size() == 2) {
                defaultRange = 8;
                textSize = 9;
            } else if (dataSets.size() == 1) {
                defaultRange = 12;
                textSize = 10;
            }

            // 设置柱状图值文本大小
            data.setValueTextSize(textSize);

            // 设置X轴可见范围
            barChart.setVisibleXRange(5, defaultRange);
            barChart.moveViewToX(xAxisCount * groupWidth - defaultRange);
        }
    }


    /**
     * Gives the picker the live filter, and its callback is onFilterChanged, which copies the
     * result and reloads.
     */
    private void showDateDialog() {
        new EnergySavingDateDialog(activity)
                .setFilter(energyFilter)
                .setDateCallback(this::onFilterChanged)
                .show();
    }

    /**
     * Returns this so it can be chained before show().
     */
    public EnerySavingsGaciaDialog setDevice(DeviceBean device){
        this.device = device;
        return this;
    }


    // 电流能耗图表
    private void initCurrentChart(){

        // Same setup as the power chart, using the rate marker view.
        currentChart = findViewById(R.id.currentLineChart);
        currentChart.setDrawGridBackground(false);

        currentChart.getDescription().setEnabled(false);
        currentChart.setTouchEnabled(true);
        currentChart.setDragEnabled(true);
        currentChart.setScaleEnabled(false);
        currentChart.setPinchZoom(false);

        //表格mark点击事件
        MarkerView markerView = new EnergySavingsRateMarkerView(getContext(), currentChart);
        currentChart.setMarker(markerView);

        //x轴设置
        XAxis xAxis = currentChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(xAxisFormatter);

        xAxis.setAvoidFirstLastClipping(true);//首尾label避免被裁剪
        xAxis.setCenterAxisLabels(false);
        xAxis.setTextColor(getContext().getColor(R.color.colorEnergyText));
        xAxis.setSpaceMin(0.1f);
        xAxis.setSpaceMax(0.1f);

        YAxis yAxis = currentChart.getAxisLeft();
        yAxis.setAxisMinimum(0f);
        yAxis.setLabelCount(5 ,false);
        yAxis.setGranularity(0.3f);
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(getContext().getColor(R.color.colorEnergyNoData));
        yAxis.setGridLineWidth(0.5f);

        yAxis.setTextColor(getContext().getColor(R.color.colorEnergyText));
        yAxis.setValueFormatter(new ValueFormatter() {
            public String getFormattedValue(float value) {
                return TimeFormatter.formatNumber(value, 1);
            }
        });

        currentChart.getAxisRight().setEnabled(false);

        Legend l = currentChart.getLegend();
        l.setEnabled(false);

        currentChart.setNoDataText(getContext().getString(R.string.data_null));
        currentChart.setNoDataTextColor(getContext().getColor(R.color.colorEnergyNoData));
    }



    /**
     * The spinner is stopped at once; progress is shown instead by activity.showLoading inside
     * each request method.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
        requestRecentData();
        requestChartData();
    }


    /**
     * By the time this listener runs, a tapped radio button is already checked, so
     * updateChartVisibility reads the new choice.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        int viewId = v.getId();
        if (viewId == timeButton.getId() || viewId == rangeView.getId()) {
            showDateDialog();
        } else if (viewId == R.id.rb_power || v.getId() == R.id.rb_current || v.getId() == R.id.rb_voltage) {
            updateChartVisibility();
        }
    }

    /**
     * Shows only the line chart whose radio button is checked and rebuilds only that one from the
     * current lists. The others are hidden and not rebuilt until picked. If no button is checked,
     * all three are hidden.
     */
    private void updateChartVisibility() {
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_power) {
            findViewById(R.id.powerLineChart).setVisibility(LinearLayout.VISIBLE);
            refreshPowerChart();
        } else {
            findViewById(R.id.powerLineChart).setVisibility(LinearLayout.GONE);
        }

        if (checkedId == R.id.rb_current) {
            findViewById(R.id.currentLineChart).setVisibility(LinearLayout.VISIBLE);
            refreshCurrentChart();
        } else {
            findViewById(R.id.currentLineChart).setVisibility(LinearLayout.GONE);
        }

        if (checkedId == R.id.rb_voltage) {
            findViewById(R.id.voltageLineChart).setVisibility(LinearLayout.VISIBLE);
            refreshVoltageChart();
        } else {
            findViewById(R.id.voltageLineChart).setVisibility(LinearLayout.GONE);
        }
    }


    /**
     * The layout must be set before initViews looks up views, and initViews before setListeners.
     * Back presses and outside taps do not close the dialog; the header back button dismisses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_energy_savings_gacia);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initViews();
        setListeners();
    }


    /**
     * When the base handler returns false, this returns false at once without dismissing the
     * loading view. Otherwise the request code picks which error toast to show.
     */
    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask info, Exception e) {
        if (!super.onHttpFailure(info, e)) {
            return false;
        }
        activity.dismissLoading();

        if (info.getRequestCode() == typeOne) {
            showRecentError();
        } else if (info.getRequestCode() == typeTwo) {
            showChartError();
        }
        return true;
    }


    /**
     * When the base handler returns false, this returns false. Otherwise code 1 fills recentList
     * and updates the totals, and code 2 fills the three series lists and redraws the charts. If
     * the parser returns false, an error toast is shown instead.
     */
    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask info, Object data) {
        if (!super.onHttpSuccess(info, data)) {
            return false;
        }
        activity.dismissLoading();

        if (info.getRequestCode() == typeOne) {
            if (ResponseParser.fillEnergyBaseGaciaList(data, recentList)) {
                updateTotals();
            } else {
                showRecentError();
            }
        } else if (info.getRequestCode() == typeTwo) {
            if (ResponseParser.fillEnergyBaseGaciaGroups(data, ratedList, actualList, savingsList)) {
                onChartLoaded();
            } else {
                showChartError();
            }
        }
        return true;
    }


    /**
     * super.show() runs first so the views exist, because Dialog.show runs onCreate on the first
     * show. Every show fetches fresh data.
     */
    @Override
    public void show() {
        super.show();
        requestRecentData();
        requestChartData();
    }

    /**
     * Builds the summary URL from the filter's env key, the device id string, the time unit, year,
     * month and day, and tags the request with typeOne so the reply is routed correctly.
     */
    private void requestRecentData() {
        activity.showLoading();
        String deviceId = String.valueOf(device.getEventCount());
        HttpRequest request = new HttpRequest(this);
        request.get(ServerUrls.getElectricityGroupTypeBaseUrl(energyFilter.getEnvKey() ,deviceId, energyFilter.getTimeUnit(), energyFilter.getYear(), energyFilter.getMonth(), energyFilter.getDay()), typeOne );
    }

    private void showRecentError() {
        showToastRes(R.string.err_get_device);
    }

    /**
     * Same URL parameters as the summary request, but uses the chart endpoint and is tagged
     * typeTwo.
     */
    private void requestChartData() {
        activity.showLoading();
        String deviceId = String.valueOf(device.getEventCount());
        HttpRequest request = new HttpRequest(this);
        request.get(ServerUrls.getElectricityGroupTypeChartUrl(energyFilter.getEnvKey() ,deviceId ,energyFilter.getTimeUnit(), energyFilter.getYear(), energyFilter.getMonth(), energyFilter.getDay()), typeTwo );
    }

    private void showChartError() {
        showToastRes(R.string.err_get_device);
    }


    /**
     * Runs after the series lists are refilled: it rebuilds the bar chart and the selected line
     * chart.
     */
    private void onChartLoaded() {
        refreshAll();
    }

    /**
     * Builds one filled line per series from getIAvg, all in the savings color. Only non-empty
     * lists are added, and with none added the data is set to null so the no-data text shows.
     */
    private void updateCurrentChart(){

        List<Entry> values1 = new ArrayList<>();
        for (int i = 0; i < ratedList.size(); i++) {
            values1.add(new Entry(i, ratedList.get(i).getIAvg()));
        }

        //第一个曲线
        LineDataSet set1 = new LineDataSet(values1, "aList");
        set1.setColor(getContext().getColor(R.color.colorEnergySavings));
        // Zero text size together with setDrawValues(false) keeps point labels off the lines.
        set1.setValueTextSize(0.0f);
        //折线宽度
        set1.setLineWidth(1.0f);
        //圆点颜色
        set1.setCircleColor(getContext().getColor(R.color.textColorPrimary));
        //圆点半径
        set1.setCircleRadius(2.0f);
        //是否绘画圆洞
        set1.setDrawCircleHole(false);
        set1.setDrawValues(false);

        //设置变成平滑曲线
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        //设置填充区
        set1.setDrawFilled(true);

        set1.setFillColor(getContext().getColor(R.color.colorEnergySavings));
        // 95 of 255 makes the fill about 37 percent opaque, so overlapping series stay visible.
        set1.setFillAlpha(95);

        List<Entry> values2 = new ArrayList<>();
        for (int i = 0; i < actualList.size(); i++) {
            values2.add(new Entry(i, actualList.get(i).getIAvg()));
        }

        //第二个曲线
        LineDataSet set2 = new LineDataSet(values2, "bList");
        set2.setColor(getContext().getColor(R.color.colorEnergySavings));
        set2.setValueTextSize(0.0f);
        set2.setLineWidth(1.0f);
        set2.setCircleColor(getContext().getColor(R.color.textColorPrimary));
        set2.setCircleRadius(2.0f);
        set2.setDrawCircleHole(false);
        set2.setDrawValues(false);
        set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set2.setDrawFilled(true);

        set2.setFillColor(getContext().getColor(R.color.colorEnergySavings));
        set2.setFillAlpha(95);


        List<Entry> values3 = new ArrayList<>();
        for (int i = 0; i < savingsList.size(); i++) {
            values3.add(new Entry(i, savingsList.get(i).getIAvg()));
        }

        //第三个曲线
        LineDataSet set3 = new LineDataSet(values3, "cList");
        set3.setColor(getContext().getColor(R.color.colorEnergySavings));
        set3.setValueTextSize(0.0f);
        set3.setLineWidth(1.0f);
        set3.setCircleColor(getContext().getColor(R.color.textColorPrimary));
        set3.setCircleRadius(2.0f);
        set3.setDrawCircleHole(false);
        set3.setDrawValues(false);
        set3.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set3.setDrawFilled(true);
        set3.setFillColor(getContext().getColor(R.color.colorEnergySavings));
        set3.setFillAlpha(95);

        LineData lineData = new LineData();

        if (!ratedList.isEmpty()) {
            lineData.addDataSet(set1);
        }
        if (!actualList.isEmpty()) {
            lineData.addDataSet(set2);
        }
        if (!savingsList.isEmpty()) {
            lineData.addDataSet(set3);
        }

        currentChart.setData(lineData);

        if (lineData.getDataSetCount() == 0) {
            currentChart.setData(null);
        }
    }

    /**
     * Builds one filled line per series from getPAvg. Rated uses its own color with horizontal
     * Bézier curves. Actual and savings share the actual color, with cubic Bézier curves and
     * smaller dots.
     */
    private void updatePowerChart() {

        List<Entry> values1 = new ArrayList<>();
        for (int i = 0; i < ratedList.size(); i++) {
            values1.add(new Entry(i, ratedList.get(i).getPAvg()*1));
        }

        //第一个曲线
        LineDataSet set1 = new LineDataSet(values1, "aList");
        set1.setColor(getContext().getColor(R.color.colorEnergyRated));
        set1.setValueTextSize(0.0f);
        //折线宽度
        set1.setLineWidth(1.0f);
        //圆点颜色
        set1.setCircleColor(getContext().getColor(R.color.colorEnergyRated));
        //圆点半径
        set1.setCircleRadius(2.5f);
        //是否绘画圆洞
        set1.setDrawCircleHole(false);
        set1.setDrawValues(false);

        //设置变成平滑曲线
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        //设置填充区
        set1.setDrawFilled(true);


        set1.setFillColor(getContext().getColor(R.color.colorEnergyRated));
        set1.setFillAlpha(95);

        List<Entry> values2 = new ArrayList<>();
        for (int i = 0; i < actualList.size(); i++) {
            values2.add(new Entry(i, actualList.get(i).getPAvg()*1));
        }

        //第二个曲线
        LineDataSet set2 = new LineDataSet(values2, "bList");
        set2.setColor(getContext().getColor(R.color.colorEnergyActual));
        set2.setValueTextSize(0.0f);
        set2.setLineWidth(1.0f);
        set2.setCircleColor(getContext().getColor(R.color.textColorPrimary));
        set2.setCircleRadius(1.8f);
        set2.setDrawCircleHole(false);
        set2.setDrawValues(false);
        set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set2.setDrawFilled(true);
        set2.setFillColor(getContext().getColor(R.color.colorEnergyActual));
        set2.setFillAlpha(95);

        List<Entry> values3 = new ArrayList<>();
        for (int i = 0; i < savingsList.size(); i++) {
            values3.add(new Entry(i, savingsList.get(i).getPAvg()*1));
        }

        //第三个曲线
        LineDataSet set3 = new LineDataSet(values3, "cList");
        set3.setColor(getContext().getColor(R.color.colorEnergyActual));
        set3.setValueTextSize(0.0f);
        set3.setLineWidth(1.0f);
        set3.setCircleColor(getContext().getColor(R.color.textColorPrimary));
        set3.setCircleRadius(1.8f);
        set3.setDrawCircleHole(false);
        set3.setDrawValues(false);
        set3.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set3.setDrawFilled(true);
        set3.setFillColor(getContext().getColor(R.color.colorEnergyActual));
        set3.setFillAlpha(95);

        LineData lineData = new LineData();

        if (!ratedList.isEmpty()) {
            lineData.addDataSet(set1);
        }
        if (!actualList.isEmpty()) {
            lineData.addDataSet(set2);
        }
        if (!savingsList.isEmpty()) {
            lineData.addDataSet(set3);
        }

        // Data is set first and then cleared if no series was added, so an empty period shows the
        // no-data text instead of blank axes.
        powerChart.setData(lineData);

        if (lineData.getDataSetCount() == 0) {
            powerChart.setData(null);
        }
    }


    /**
     * Builds one filled line per series from getUAvg, using the same styling as the current chart.
     */
    private void updateVoltageChart(){

        List<Entry> values1 = new ArrayList<>();
        for (int i = 0; i < ratedList.size(); i++) {
            values1.add(new Entry(i, ratedList.get(i).getUAvg()));
        }

        //第一个曲线
        LineDataSet set1 = new LineDataSet(values1, "aList");
        set1.setColor(getContext().getColor(R.color.colorEnergySavings));
        set1.setValueTextSize(0.0f);
        //折线宽度
        set1.setLineWidth(1.0f);
        //圆点颜色
        set1.setCircleColor(getContext().getColor(R.color.textColorPrimary));
        //圆点半径
        set1.setCircleRadius(2.0f);
        //是否绘画圆洞
        set1.setDrawCircleHole(false);
        set1.setDrawValues(false);

        //设置变成平滑曲线
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        //设置填充区
        set1.setDrawFilled(true);

        set1.setFillColor(getContext().getColor(R.color.colorEnergySavings));
        set1.setFillAlpha(95);

        List<Entry> values2 = new ArrayList<>();
        for (int i = 0; i < actualList.size(); i++) {
            values2.add(new Entry(i, actualList.get(i).getUAvg()));
        }

        //第二个曲线
        LineDataSet set2 = new LineDataSet(values2, "bList");
        set2.setColor(getContext().getColor(R.color.colorEnergySavings));
        set2.setValueTextSize(0.0f);
        set2.setLineWidth(1.0f);
        set2.setCircleColor(getContext().getColor(R.color.textColorPrimary));
        set2.setCircleRadius(2.0f);
        set2.setDrawCircleHole(false);
        set2.setDrawValues(false);
        set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set2.setDrawFilled(true);

        set2.setFillColor(getContext().getColor(R.color.colorEnergySavings));
        set2.setFillAlpha(95);


        List<Entry> values3 = new ArrayList<>();
        for (int i = 0; i < savingsList.size(); i++) {
            values3.add(new Entry(i, savingsList.get(i).getUAvg()));
        }

        //第三个曲线
        LineDataSet set3 = new LineDataSet(values3, "cList");
        set3.setColor(getContext().getColor(R.color.colorEnergySavings));
        set3.setValueTextSize(0.0f);
        set3.setLineWidth(1.0f);
        set3.setCircleColor(getContext().getColor(R.color.textColorPrimary));
        set3.setCircleRadius(2.0f);
        set3.setDrawCircleHole(false);
        set3.setDrawValues(false);
        set3.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set3.setDrawFilled(true);
        set3.setFillColor(getContext().getColor(R.color.colorEnergySavings));
        set3.setFillAlpha(95);

        LineData lineData = new LineData();

        if (!ratedList.isEmpty()) {
            lineData.addDataSet(set1);
        }
        if (!actualList.isEmpty()) {
            lineData.addDataSet(set2);
        }
        if (!savingsList.isEmpty()) {
            lineData.addDataSet(set3);
        }

        voltageChart.setData(lineData);

        if (lineData.getDataSetCount() == 0) {
            voltageChart.setData(null);
        }
    }


    /**
     * Rebuilds the bars and clears any highlight so the marker does not point at an old entry. It
     * then animates over 600 ms and dims the legend label of each hidden series to half opacity.
     */
    private void refreshBarChart(){
        updateBarChart();
        barChart.highlightValue(null);
        barChart.animateY(600);
        ((TextView) findViewById(R.id.tv_rated_consumption)).setAlpha(ratedVisible ? 1f : 0.5f);
        ((TextView) findViewById(R.id.tv_actual_consumption)).setAlpha(actualVisible ? 1f : 0.5f);
        ((TextView) findViewById(R.id.tv_saved)).setAlpha(savedVisible ? 1f : 0.5f);

    }

    /**
     * The three line refresh methods follow the same steps: rebuild from the lists, clear the
     * highlight, animate the y axis over 600 ms.
     */
    private void refreshPowerChart() {
        updatePowerChart();
        powerChart.highlightValue(null);
        powerChart.animateY(600);
    }

    private void refreshCurrentChart(){
        updateCurrentChart();
        currentChart.highlightValue(null);
        currentChart.animateY(600);
    }

    private void refreshVoltageChart() {
        updateVoltageChart();
        voltageChart.highlightValue(null);
        voltageChart.animateY(600);
    }

    /**
     * The bar chart is always rebuilt, while only the selected line chart is rebuilt, through
     * updateChartVisibility.
     */
    private void refreshAll(){
        refreshBarChart();
        updateChartVisibility();
    }

    /**
     * Sets the subtitle to the filter's period, formatted with the "recent" template. It then sums
     * pcSum over recentList as a float and shows the total with three decimals; an empty list
     * shows a total of 0.
     */
    private void updateTotals() {
        String date = energyFilter.formatDate(getContext().getString(R.string.energy_savings_recent));
        setSubtitle(date);
        float total = 0;
        for (EnergyBaseGacia esm : recentList) {
            total += esm.getPcSum();
        }
        ((TextView) findViewById(R.id.tv_total_actual)).setText(TimeFormatter.formatNumber(total, 3));
    }


}
