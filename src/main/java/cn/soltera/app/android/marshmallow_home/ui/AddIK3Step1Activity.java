/*
 * Shows the first IK3 adding step. Ticking the blink checkbox sets the next button's enabled
 * state, and next passes the gateway extra on to step 2 and closes this screen.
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
 * 添加 - IK3设备（第1步）
 */
public class AddIK3Step1Activity extends BaseActivity {

    public Button nextButton;
    public CheckBox blinkCheckBox;
    public TextView otherView;

    /**
     * Read from the intent and only passed on to step 2.
     */
    public String gateway = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ik3_step1);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void initData() {
        super.initData();
        gateway = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        nextButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
        otherView.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.series_ik3);
        nextButton = findViewById(R.id.btn_next);
        blinkCheckBox = findViewById(R.id.cb_blink);
        otherView = findViewById(R.id.tv_other);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.cb_blink) {
            // Follows the checkbox on every click, so unchecking disables next again.
            nextButton.setEnabled(blinkCheckBox.isChecked());
        } else if (id == R.id.tv_other) {
            // Shows factory-reset instructions with a single button only.
            showResetDialog();
        } else if (id == R.id.btn_next) {
            openStep2();
        }
    }

    public final void showResetDialog() {
        new CommonDialog(this).setMessage(getString(R.string.add_IK3_step1_reset_message))
                .setTitle(getString(R.string.reset_factory))
                .setSingleButton(true).show();
    }

    public final void openStep2() {
        Intent intent = new Intent(this, AddIK3Step2Activity.class);
        intent.putExtra("gateway", gateway);
        startActivity(intent);
        // Finished so that back from step 2 does not return here.
        finish();//移除当前页
    }
}
