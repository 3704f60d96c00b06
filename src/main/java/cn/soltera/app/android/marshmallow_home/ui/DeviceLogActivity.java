/*
 * Shows a paged device log whose message texts are rendered through a template fetched over HTTP
 * before any log data is asked for. onStart builds the adapter once and starts the chain: request
 * code 1 fetches the template's download address, and code 2 downloads the template into
 * responseData. queryLogs then sends an MQTT query whose sequence number is kept in requestId.
 * Only MQTT replies or timeouts carrying that number are handled; a good reply is parsed into
 * logList and paging, and the adapter over that same list is refreshed. The load-more footer and
 * the time filter dialog both reenter through queryLogs, the filter after clearing the list and
 * paging.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.chad.library.adapter.base.loadmore.SimpleLoadMoreView;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceLog;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DateTimePickerDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.chad.library.adapter.base.module.LoadMoreModule;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class DeviceLogActivity extends BaseActivity {

    public RecyclerView recyclerView;
    /**
     * Paging position from the last parsed reply; its end is the offset of the next query, and its
     * last-page flag stops load-more. It is created in the constructor so the first queryLogs can
     * read it before any reply.
     */
    public PosInfo<DeviceLog> paging;
    /**
     * Set only by setupAdapter; onStart calls that before any request is sent, so it is in place
     * by the time a reply can reach onLogsLoaded.
     */
    public BaseLoadMoreModule loadMoreHelper;
    public Button filterButton;

    /**
     * Sequence number of the pending MQTT query; it is -1 before any query and whenever queryLogs
     * could not send one.
     */
    public int requestId = -1;
    /**
     * Backs the adapter directly, so changes here show once the adapter is notified, and item
     * positions index into it.
     */
    public final List<DeviceLog> logList = new ArrayList<>();
    /**
     * Template downloaded by request code 2, handed to every DeviceLog.formatMessage call in the
     * list rows and the detail dialog.
     */
    public JSONObject responseData;
    /**
     * Filter window in milliseconds; 0 means no window has been chosen yet, which queryLogs sends
     * as 0 and the filter dialog replaces with today's bounds.
     */
    public long startTime = 0;
    public long endTime = 0;

    public DeviceLogActivity() {
        paging = new PosInfo<DeviceLog>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_log);
        // Must precede bindClickListeners, which uses the filterButton assigned here.
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // onStart runs again each time the screen returns to the foreground, so the template is
        // re-requested and, on success, a log query follows; setupAdapter then only notifies the
        // existing adapter.
        setupAdapter();
        // 请求模板，结果回来会自动请求数据
        requestFormatUrl();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        filterButton.setOnClickListener(this::onFilterClick);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.device_log_title);
        filterButton = showTitleBarActionText(R.string.device_log_filter);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        // recycleView回到顶部
        recyclerView.smoothScrollToPosition(0);
    }

    private void onFilterClick(View v) {
        showFilterDialog();
    }

    /**
     * Non-cancelable dialog for template failures: retry restarts from the template address
     * request, and back closes the activity.
     */
    public final void showRetryError(String msg) {
        new CommonDialog(this)
                .setMessage(StringResUtil.checkConnectivity(this, msg))
                .setTitle(getString(R.string.error))
                .setCancelable(false)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::requestFormatUrl)
                .setOnNegativeListener(this::finishOnCancel)
                .show();
    }

    private boolean finishOnCancel() {
        finish();
        return true;
    }

    private boolean finishOnFailure() {
        finish();
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask task, Exception e) {
        // When the base class returns false, this passes false on without handling the failure.
        if (!super.onHttpFailure(task, e)) {
            return false;
        }
        // Both request codes fail the same way and retry from code 1, since the download address
        // obtained by code 1 is not kept.
        if (task.getRequestCode() == 1) {
            // 无法请求到模板，无法显示日志，返回
            showRetryError(getString(R.string.data_timeout));
        } else if (task.getRequestCode() == 2) {
            // 无法请求到模板，无法显示日志，返回
            showRetryError(getString(R.string.data_timeout));
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask task, Object result) {
        if (!super.onHttpSuccess(task, result)) {
            return false;
        }
        final JSONObject jsonObject = (JSONObject) result;
        // Success with code 1 still needs a body code of 200 and a data object; otherwise the
        // body's message is shown with the retry dialog.
        if (task.getRequestCode() == 1) {
            // 获取格式化模板下载地址成功
            final int code = jsonObject.optInt("code");
            final JSONObject data = jsonObject.optJSONObject("data");
            if (code == 200 && data != null) {
                // 服务器已经返回模板下载地址，下载模板
                final String url = data.optString("url", "");
                requestFormats(url);
            } else {
                // 服务其可能异常了，显示错误，稍后重试
                showRetryError(jsonObject.optString("message"));
            }
        } else if (task.getRequestCode() == 2) {
            // 获取模板成功，开始获取数据
            responseData = jsonObject;
            queryLogs();
        }
        return true;
    }

    public final void requestFormatUrl() {
        // 结果在onHttpSuccess/onHttpFailure中处理
        final HttpRequest httpRequest = new HttpRequest(this);
        final String url = ServerUrls.getRecordTemplateUrl();
        // 请求模板下载地址
        httpRequest.get(url, 1);
    }

    public final void requestFormats(String url) {
        // 结果在onHttpSuccess/onHttpFailure中处理
        final HttpRequest httpRequest = new HttpRequest(this);
        // 下载模板
        httpRequest.get(url, 2);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Replies carrying any other sequence number are ignored.
        if (event.getSeq() == requestId) {
            if (event.isRetOk()) {
                // 解析数据到日志列表
                paging = MqttResponseParser.parseDeviceLogPage(event, logList);
                onLogsLoaded();
            } else {
                showLoadError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getSeq() == requestId) {
            showLoadError();
        }
    }

    public final void queryLogs() {
        // Queries from paging.getEnd() with 15 and the window converted from milliseconds to whole
        // seconds, for example 90,500 ms becomes 90; with no filter both bounds stay 0.
        requestId = DeviceUpdateApi.queryTimedTasks(paging.getEnd(), 15, (int) (startTime / 1000), (int) (endTime / 1000));
        if (requestId == -1) {
            // 请求不了，显示错误对话框
            showLoadError();
        }
    }

    public final void showLoadError() {
        // 关闭Loading状态
        if (loadMoreHelper != null && loadMoreHelper.isLoading()) {
            loadMoreHelper.loadMoreFail();
        }
        // 显示重试错误对话框
        new CommonDialog(this)
                .setMessage(StringResUtil.getMessage(this, R.string.device_log_data_fail))
                .setTitle(getString(R.string.error))
                .setCancelable(false)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::queryLogs)
                .setOnNegativeListener(this::finishOnFailure)
                .show();
    }

    public final void onLogsLoaded() {
        // 关闭Loading状态
        if (loadMoreHelper != null && loadMoreHelper.isLoading()) {
            loadMoreHelper.loadMoreComplete();
        }
        // 查看是否已经到头
        if (paging.isLastPage()) {
            loadMoreHelper.loadMoreEnd();
            showLongToast(R.string.data_end);
        }
        // 刷新适配器
        setupAdapter();
    }

    public final void showDateTimePicker(TextView textView, int title) {
        // The tag must hold a boxed Long or the cast throws; setDateTime stores the picked value
        // there, so reopening the picker starts from the last pick.
        long timeMillis = (long) textView.getTag();
        new DateTimePickerDialog(this)
                .setTitle(getString(title))
                .setShowSeconds(false)
                .setYearsAfter(0)
                .setOnDateTimeSetListener((timeMillis1, year, month, date, hour, minute, second) -> setDateTime(textView, timeMillis1, year, month, date, hour, minute, second))
                .setTimeMillis(timeMillis).show();
    }

    /**
     * Only timeMillis1 is used; the separate year-to-second fields are ignored.
     */
    public static void setDateTime(TextView text, long timeMillis1, int year, int month, int date, int hour, int minute, int second) {
        text.setText(TimeFormatter.formatDateTime(timeMillis1));
        text.setTag(timeMillis1);
    }

    private boolean onFilterDialogClick(ConfigDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            // getValue results are cast to long, so the two fields must hold Long values, as
            // showFilterDialog sets them.
            startTime = (long) dialog.getValue(R.id.tv_time_start);
            endTime = (long) dialog.getValue(R.id.tv_time_end);
            // 重置状态
            paging.reset();
            logList.clear();
            queryLogs();
            return true;
        } else if (id == R.id.tv_time_start) {
            showDateTimePicker((TextView) v, R.string.device_log_time_start);
        } else if (id == R.id.tv_time_end) {
            showDateTimePicker((TextView) v, R.string.device_log_time_end);
        }
        // Returns true only for the OK button; picking a start or end time returns false.
        return false;
    }

    public final void showFilterDialog() {
        final ConfigDialog dialog = new ConfigDialog(this, R.layout.dialog_device_log_filter);
        dialog.setTitle(getString(R.string.device_log_filter_title)).setClickViews(R.id.tv_time_start, R.id.tv_time_end)
                .setOnViewClickListener(v -> onFilterDialogClick(dialog, v))
                .show();
        long currentTimeMillis;
        long currentTimeMillis2;
        Calendar calendar = Calendar.getInstance();
        // The Date(int, int, int, ...) constructor counts years from 1900, so calendar year Y is
        // passed as Y - 1900; the month is zero-based in both.
        int year = calendar.get(Calendar.YEAR) - 1900;
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Without an earlier choice the window defaults to today, from 00:00:00 to 23:59:59 local
        // time; after OK, the dialog reopens with the last chosen window.
        if (startTime <= 0) {
            currentTimeMillis = new Date(year, month, dayOfMonth, 0, 0, 0).getTime();
        } else {
            currentTimeMillis = startTime;
        }
        if (endTime <= 0) {
            currentTimeMillis2 = new Date(year, month, dayOfMonth, 23, 59, 59).getTime();
        } else {
            currentTimeMillis2 = endTime;
        }
        // Text and value are set after show; the value is what onFilterDialogClick reads back, and
        // the text is only for display.
        dialog.setText(R.id.tv_time_start, TimeFormatter.formatDateTime(currentTimeMillis))
                .setValue(R.id.tv_time_start, currentTimeMillis)
                .setText(R.id.tv_time_end, TimeFormatter.formatDateTime(currentTimeMillis2))
                .setValue(R.id.tv_time_end, currentTimeMillis2);
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // position indexes logList directly, since the adapter holds that same list.
        showLogDetail(logList.get(position));
    }

    public final void showLogDetail(DeviceLog log) {
        final ConfigDialog dialog = new ConfigDialog(this, R.layout.dialog_device_log_detail);
        dialog.setTitle(getString(R.string.device_log_detail_title)).show();
        // The message text needs responseData; rows and details both render it through the
        // template.
        dialog.setText(R.id.tv_time, log.getTimeWithMicros())
                .setText(R.id.tv_priority, log.getPriorityText())
                .setText(R.id.tv_recorder, log.getOwnerNodeName())
                .setText(R.id.tv_src, log.getSrcNodeName())
                .setText(R.id.tv_dst, log.getDstNodeName())
                .setText(R.id.tv_prev, log.getPeerNodeName())
                .setText(R.id.tv_next, log.getRelayNodeName())
                .setText(R.id.tv_msg, log.formatMessage(responseData));
    }

    /**
     * Non-static inner class so convert can read the activity's responseData; implementing
     * LoadMoreModule is what lets getLoadMoreModule return a module.
     */
    public class DeviceLogAdapter extends BaseQuickAdapter<DeviceLog, BaseViewHolder>
            implements LoadMoreModule {

        public DeviceLogAdapter(int layoutResId, List<DeviceLog> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceLog item) {
            helper.setImageResource(R.id.iv_icon, item.getPriorityIcon());
            helper.setText(R.id.tv_time, item.getTimeText());
            helper.setText(R.id.tv_msg, item.formatMessage(responseData));
        }
    }

    public final void setupAdapter() {
        // Called from onStart and after every loaded page: the first call builds the adapter, and
        // later ones only notify it.
        DeviceLogAdapter adapter = (DeviceLogAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // 刷新
            adapter.notifyDataSetChanged();
            return;
        }
        // 创建适配器
        adapter = new DeviceLogAdapter(R.layout.item_device_log, logList);
        adapter.setOnItemClickListener(this::onItemClick);

        // 加载更多
        loadMoreHelper = adapter.getLoadMoreModule();
        loadMoreHelper.setLoadMoreView(new SimpleLoadMoreView());
        // Scrolling to the footer calls queryLogs, which continues from paging.getEnd().
        loadMoreHelper.setOnLoadMoreListener(this::queryLogs);

        recyclerView.setAdapter(adapter);
        adapter.setAnimationEnable(true);
        // 没有数据的空视图
        adapter.setEmptyView(R.layout.item_no_data);
    }

}
