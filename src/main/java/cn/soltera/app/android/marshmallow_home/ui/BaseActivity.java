/*
 * Activity base that calls startService for MyMqttService on every resume, after MyActivity's own
 * onResume has run.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;

import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

public class BaseActivity extends MyActivity {

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(this,MyMqttService.class);
        startService(intent);
    }
}
