/*
 * First screen of the flow that continues in AddIG103Step2Activity. Ticking the blink checkbox
 * enables Next, which forwards the "gateway" extra to the next step and closes this screen. The
 * reset button shows a cancelable tip dialog.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

public class AddIG103Step1Activity extends BaseActivity {


    public Button nextButton;
    public CheckBox blinkCheckBox;
    public Button resetButton;

    /**
     * Read from the "gateway" extra in initData, so it is null when the extra is absent, and
     * passed on unchanged.
     */
    public String mGatewayId;

    /**
     * 启动配置流程
     */
    public final void openStep2() {
        Intent intent = new Intent(this, AddIG103Step2Activity.class);
        intent.putExtra("gateway", mGatewayId);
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
            // Next follows the checkbox state on every click, so unticking disables it again.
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
        setContentView(R.layout.activity_add_ig1_03_step1);
        // initData runs before the views are found, so the id is ready before any click.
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

        nextButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.model_ig1_03);
        nextButton = findViewById(R.id.btn_next);
        resetButton = findViewById(R.id.btn_reset);
        blinkCheckBox = findViewById(R.id.cb_blink);
    }
}
