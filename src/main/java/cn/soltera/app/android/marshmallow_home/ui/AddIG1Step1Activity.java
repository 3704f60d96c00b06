/*
 * First step of gateway setup. Ticking the blink checkbox enables Next, and the reset button shows
 * a cancelable tip. Two extras pass through: the gateway id string, and the place settings, which
 * arrive as JSON, are parsed into a PlaceSettingsBean, and are serialized again with Gson when
 * forwarded to step two.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import com.google.gson.Gson;

/**
 * 添加网关第一步 - 启动网关并点击复选框
 */
public class AddIG1Step1Activity extends BaseActivity {


    public Button nextButton;
    public Button resetButton;
    public CheckBox blinkCheckBox;

    public String mGatewayId;
    /**
     * Parsed from the "placeSettings" extra. openStep2 serializes it again so that the next step
     * can parse it the same way.
     */
    public PlaceSettingsBean placeSettings;

    /**
     * 启动配置流程
     */
    public final void openStep2() {
        Intent intent = new Intent(this, AddIG1Step2Activity.class);
        intent.putExtra("gateway", mGatewayId);
        // Gson round trip: the bean is turned back into the JSON string form that the next step
        // reads with PlaceSettingsBean.fromJson.
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

    /**
     * 重置设备
     */
    public final void onReset() {
        new CommonDialog(this)
                .setCancelable(true)
                .setTitle(getString(R.string.tips))
                .setMessage(R.string.add_IG1_step1_reset_message)
                .show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.cb_blink) {
            // Next is re-enabled or disabled on every checkbox click, so it always matches the
            // tick.
            nextButton.setEnabled(blinkCheckBox.isChecked());
        } else if (id == R.id.btn_reset) {
            onReset();
        } else if (id == R.id.btn_next) {
            openStep2();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_step1);
        // initData runs before the views are found, so both extras are loaded before any click can
        // forward them.
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void initData() {
        super.initData();
        mGatewayId = getIntent().getStringExtra("gateway");
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        nextButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.series_ig1);
        nextButton = findViewById(R.id.btn_next);
        resetButton = findViewById(R.id.btn_reset);
        blinkCheckBox = findViewById(R.id.cb_blink);
    }
}
