/*
 * Runs a scene received as a JSON string extra and shows the result in QuickFragment. Each onStart
 * registers with EventBus and sends the scene through DeviceUpdateApi, keeping the returned
 * sequence number. MQTT replies and publish timeouts are delivered on the main thread and matched
 * against that number. A parsed reply replaces scene and swaps in the fragment. A failed send, a
 * matching timeout or an unparsable reply shows a dialog offering retry or leaving.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuickActivity extends BaseActivity {

    // sequence number of the pending scene request, -1 when sending failed
    public int pendingRequestId = -1;

    /**
     * Parsed from the intent in onCreate and replaced by the parsed reply each time one matches;
     * loadScene reads its id, so it must be non-null by onStart.
     */
    public SceneBean scene;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);

        scene = SceneBean.parse(getIntent().getStringExtra("scene"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering and loading here means every return to the activity runs the scene again
        // with a new sequence number.
        EventBus.getDefault().register(this);
        loadScene();
    }

    @Override
    public void onStop() {
        // Unregistered before super, so replies that arrive while stopped are not delivered here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Replies to any other request are ignored.
        if (event.getSeq() != pendingRequestId) {
            return;
        }

        final int ret = event.getRet();

        SceneBean parsed = MqttResponseParser.parseScene(event);
        // A reply that parseScene cannot turn into a scene is treated like a failed load.
        if (parsed == null) {
            showLoadError();
        } else {
            scene = parsed;
            showScene();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getSeq() == pendingRequestId) {
            showLoadError();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    public final void loadScene() {
        showLoading();
        pendingRequestId = DeviceUpdateApi.executeScene(scene.getId());
        // On -1 the error dialog shows at once instead of waiting for a timeout event.
        if (pendingRequestId == -1) {
            showLoadError();
        }
    }

    public final void showLoadError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_scene_add_get_config_message)
                .setTitle(getString(R.string.err_scene_add_get_config_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoad)
                .setOnNegativeListener(this::closeQuick)
                .show();
    }

    private void retryLoad() {
        loadScene();
    }

    private boolean closeQuick() {
        finish();
        return true;
    }

    public final void showScene() {
        dismissLoading();
        showQuickFragment();
    }

    public final void showQuickFragment() {
        Bundle args = new Bundle();
        // The fragment receives the scene as JSON text under the same key this activity read it
        // from.
        args.putString("scene", scene.toJson().toString());
        Fragment fragment = new QuickFragment();
        fragment.setArguments(args);
        // replace swaps out any fragment from an earlier load, so a retry or restart does not
        // stack fragments.
        getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, fragment).commit();
    }

}
