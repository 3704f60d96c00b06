/*
 * First step of adding an EC1 device. The user confirms that the indicator blinks by ticking a
 * checkbox, which enables Next. Next forwards the gateway id received in the "gateway" extra to
 * the second step and closes this screen. A separate link opens a cancelable factory-reset hint.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

/**
 * 添加 EC1 - 第一步：确认指示灯闪烁
 */
public class AddIEC1Step1Activity extends BaseActivity {


    public Button btnNext;
    public CheckBox cbBlink;
    public TextView tvOther;

    /**
     * Overwritten in initData by the "gateway" extra, which is null when the extra is absent, and
     * forwarded unchanged to step two.
     */
    public String mGatewayId = "";

    /**
     * 进入第二步
     */
    public final void openStep2() {
        Intent intent = new Intent(this, AddIEC1Step2Activity.class);
        intent.putExtra("gateway", mGatewayId);
        startActivity(intent);
        finish();
    }

    /**
     * 其它 - 重置 EC1
     */
    public final void onReset() {
        new CommonDialog(this)
                .setMessage(getString(R.string.add_IEC1_step1_reset_message))
                .setTitle(getString(R.string.reset_factory))
                .setCancelable(true)
                .show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.cb_blink) {
            // Re-evaluated on every click, so unticking the box disables Next again.
            btnNext.setEnabled(cbBlink.isChecked());
        } else if (id == R.id.tv_other) {
            onReset();
        } else if (id == R.id.btn_next) {
            openStep2();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iec1_step1);
        // initData runs before the views are bound, so mGatewayId is set before any click can
        // forward it.
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void initData() {
        super.initData();
        mGatewayId = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        btnNext.setOnClickListener(this);
        cbBlink.setOnClickListener(this);
        tvOther.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.add_IEC1_step1_title);
        btnNext = findViewById(R.id.btn_next);
        cbBlink = findViewById(R.id.cb_blink);
        tvOther = findViewById(R.id.tv_other);
    }
}
