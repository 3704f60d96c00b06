/*
 * Starts adding an IK3 device as soon as the screen opens. It sends a task request carrying the
 * gateway id, then runs a 60 s progress bar whose ticks send repeated stopTask requests. The class
 * subscribes to no events, so the bar runs until cancelled or finished, and finishing shows the
 * add-failure text. Cancel syncs device state, stops the bar and closes.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownProgressBar;

import java.util.Random;

/**
 * 添加 - 正在添加（第2步）
 */
public class AddIK3Step2Activity extends BaseActivity {

    public CountDownProgressBar countDownBar;
    public TextView cancelView;
    public TextView resultView;

    public int requestId;
    public int addRequestId = -1;          // 添加设备请求ID
    public int addCompletedRequestId = -1; // 添加设备请求, 查询完成的请求ID

    public String gateway = "";// 主机ID

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ik3_step2);
        initData();
        initTitleBarViews();
        bindClickListeners();
        startAddDevice();
    }

    @Override
    public void initData() {
        super.initData();
        gateway = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        cancelView.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        countDownBar = findViewById(R.id.cpb_countdown);
        cancelView = findViewById(R.id.tv_cancel);
        resultView = findViewById(R.id.tv_result);
    }

    public final void startAddDevice() {
        // Gives 1..MAX_VALUE-1 and never -1. The same id is reused by every stopTask call.
        requestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;

        addRequestId = DeviceUpdateApi.queryTaskDetail(requestId, gateway);
        // If the send fails, a toast is shown and the bar is never started.
        if (addRequestId == -1) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_add_device));
        } else {
            startCountDown();
        }
    }

    public final void startCountDown() {
        countDownBar.start(60 * 1000, new CountDownProgressBar.CountDownListener() {
            // Ticks are throttled by these fields: deadline delays the first send by 3 s, and
            // lastQueryTime keeps sends at least 1 s apart.
            public long deadline = System.currentTimeMillis() + 3 * 1000;
            public long lastQueryTime = 0;

            @Override
            public void onFinish() {
                showAddResult();
            }

            @Override
            public void onTick(long duration) {
                // 定时查询
                long now = System.currentTimeMillis();
                // For example, starting at t=0, a tick at 3100 ms sends, sets lastQueryTime to
                // 3100, and success moves the deadline to 8100. A failed send keeps the deadline,
                // so the next try comes after 1 s.
                if (now > deadline) {
                    if (now > (lastQueryTime + 1000)) {
                        addCompletedRequestId = DeviceUpdateApi.stopTask(requestId);
                        lastQueryTime = now;
                    }
                    if (addCompletedRequestId != -1) {
                        deadline = now + 5 * 1000;
                    }
                }
            }
        });
    }

    public final void showAddResult() {
        // The bar's label changes to the "complete" text.
        countDownBar.stop(getString(R.string.complete)); // 把"取消"改为"完成"
        resultView.setText(R.string.err_add_device);
    }

    public final void cancelAdd() {
        // 马上设备信息同步
        DeviceUpdateApi.queryCenterStatus();
        countDownBar.stop(null);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            cancelAdd();
        }
    }
}
