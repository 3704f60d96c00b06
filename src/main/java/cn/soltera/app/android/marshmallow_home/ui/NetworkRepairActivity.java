/*
 * Network repair screen offering two options: one shows a tips dialog whose message is formatted
 * with a fixed string argument, and the other starts NetworkRepairBluetoothActivity and closes
 * this screen. onCreate sets the content view before initTitleBarViews and bindClickListeners, so
 * their view lookups can find the views.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

public class NetworkRepairActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_repair_1);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.network_repair_1_title);
    }



    public final void showRepairDialog(){
        new CommonDialog(this).setCancelable(true)
                .setTitle(getString(R.string.tips))
                .setMessage(getString(R.string.network_repair_1_ig102,"IoT_xxxx"))
                .setPositiveText(R.string.network_repair_1_known)
                .show();
    }

    public final void openBluetoothRepair(){
        Intent intent = new Intent(this,NetworkRepairBluetoothActivity.class);
        startActivity(intent);
        // Finishing here means pressing back on the Bluetooth screen does not return to this one.
        finish();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        int[] ids = {
                R.id.tv_IG1_02,
                R.id.tv_IG1_03,
        };
        for (int id : ids) {
            // Both ids must exist in the layout, since the findViewById result is used without a
            // null check.
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int bindId = v.getId();
        if (bindId == R.id.tv_IG1_02) {
            showRepairDialog();
        }else if (bindId == R.id.tv_IG1_03) {
            openBluetoothRepair();
        }
    }
}
