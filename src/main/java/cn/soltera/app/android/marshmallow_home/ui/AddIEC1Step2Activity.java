/*
 * Second step of adding an EC1 device. On creation it sends a gateway task request tagged with a
 * random positive id and, if that send succeeds, starts a 60 s countdown. From 3 s in, the
 * countdown calls DeviceUpdateApi.cancelTask with the same id: every 5 s after a successful call
 * and every second after a failed one. When the countdown ends it shows the failure text. Cancel
 * queries the center status and closes the screen.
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
 * 添加 EC1 - 第二步：等待添加结果
 */
public class AddIEC1Step2Activity extends BaseActivity {


    public CountDownProgressBar countDownBar;
    public TextView cancelButton;
    public TextView resultTextView;

    public boolean success = false;

    /**
     * Seq of the task request; -1 means it could not be sent and no countdown starts.
     */
    public int addResultId = -1;

    /**
     * Random id shared by the task request and every cancelTask call.
     */
    public int stopResultId = -1;

    /**
     * Result of the latest cancelTask call; -1 until one succeeds, and again after any failed
     * call.
     */
    public int stopResult = -1;

    public String gatewayId = "";

    /**
     * 取消添加
     */
    public final void cancelAdd() {

        DeviceUpdateApi.queryCenterStatus();

        countDownBar.setLabel(null);

        finish();
    }

    /**
     * 添加EC1
     */
    public final void addDevice() {
        Random random = new Random();
        // nextInt(MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so adding 1 keeps the id in 1 to
        // MAX_VALUE - 1.
        stopResultId = random.nextInt(Integer.MAX_VALUE - 1) + 1;
        addResultId = DeviceUpdateApi.queryGatewayTask(stopResultId, gatewayId);

        if (addResultId == -1) {
            showShortToast(StringResUtil.getMessage(this, R.string.err_add_device));
        } else {
            setupCountdown();
        }
    }

    public final void setupCountdown() {
        countDownBar.start(60000, new CountDownProgressBar.CountDownListener() {

            // The first cancelTask call waits until 3 s after the countdown starts.
            long period = 3 * 1000;
            long addTime = System.currentTimeMillis() + period;
            long stopTime = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis > addTime) {
                    long offset = 1000;
                    // Limits calls to one per second. stopTime starts at 0, so the first eligible
                    // tick calls at once.
                    if (currentTimeMillis > offset + stopTime) {
                        stopResult = DeviceUpdateApi.cancelTask(stopResultId);
                        stopTime = currentTimeMillis;
                    }

                    // A successful call pushes the next window 5 s out. A failed call leaves
                    // addTime unchanged, so the retry comes on a tick one second later.
                    if (stopResult != -1) {
                        addTime = currentTimeMillis + 5000;
                    }
                }
            }

            @Override
            public void onFinish() {
                showFailure();
            }
        });
    }

    public final void showFailure() {
        // The toast is skipped once success is true, but the label and result text are set in
        // every case.
        if (!success) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_add_device));
        }
        countDownBar.setLabel(getString(R.string.complete));
        resultTextView.setText(R.string.err_add_device);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.tv_cancel) {
            cancelAdd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iec1_step2);
        initData();
        initTitleBarViews();
        bindClickListeners();
        // addDevice runs last because setupCountdown needs countDownBar, which initTitleBarViews
        // has found by then.
        addDevice();
    }


    @Override
    public void initData() {
        super.initData();
        gatewayId = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        countDownBar = findViewById(R.id.cpb_countdown);
        cancelButton = findViewById(R.id.tv_cancel);
        resultTextView = findViewById(R.id.tv_result);
    }
}
