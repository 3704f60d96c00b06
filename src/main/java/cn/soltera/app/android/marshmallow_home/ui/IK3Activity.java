/*
 * Drives the screen for an eight-key wall panel: it loads each key's configuration over MQTT,
 * labels the keys, polls the panel's lux, occupancy and button states, and sends press and release
 * events when a key is touched. onCreate runs initData, initTitleBarViews, bindClickListeners and
 * then getConfig, in that order. Each MqttApi call returns a sequence number, which is kept in a
 * flag field. onMqttMessageArrived and onMqttPublishTimeout match replies and timeouts against
 * those fields. A successful config load starts a polling loop that asks for device info again one
 * second after each reply.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseMqttBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DevicesUtils;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttApi;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ProductUtils;
import cn.soltera.app.android.marshmallow_home.util.RoomUtils;
import cn.soltera.app.android.marshmallow_home.util.SceneUtils;
import cn.soltera.app.android.marshmallow_home.util.SwitchUtils;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IK3Activity extends BaseActivity implements View.OnTouchListener {
    public static final String TAG = "IK3Activity";

    private DeviceBean device;
    /**
     * Read when the activity object is built, before onCreate, so every later request goes to the
     * place that was current at that moment.
     */
    private PlaceInfoBean currentPlace = LoginUtils.getCurrentPlace();

    /**
     * These four fields hold the sequence numbers of the latest config, scene, info and control
     * requests. The code treats -1 as a publish that failed at once, and replies are routed by
     * comparing their "seq" with these values.
     */
    private int flagGetConfig;
    private int flagGetScene;
    private int flagGetInfo;
    private int flagCtrl;

    /**
     * Sets the size of every per-key array. getConfigSuccess reads exactly this many entries from
     * each JSON array, so a shorter array in the reply throws JSONException.
     */
    private static final int KEYS_MAX = 8;
    private TextView[] keysTv;
    private TextView brightnessTv;
    private TextView irTv;

    /**
     * These parallel arrays are all indexed by key number 0..7 and are filled by getConfigSuccess.
     */
    private SwitchUtils.KeyType[] keysType;
    private SceneBean[] keysScene;
    private DeviceAction[] keysSpec;
    private DeviceAction[] keysSubtype;
    private RoomUtils.Room[] keysRoom;
    /**
     * True while a finger is down on that key, so the key shows as on before the device reports
     * its state.
     */
    private boolean[] keysAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ik3);
        initData();
        initTitleBarViews();
        bindClickListeners();
        // This order is required. keysTv is created in initTitleBarViews and read by
        // bindClickListeners, and getConfig needs device from initData.
        getConfig();
    }

    @Override
    public void initData() {
        super.initData();
        // The device must be found for this "sn" extra, because later methods call device methods
        // without a null check.
        device = DevicesUtils.getDevice(currentPlace.getEnvKey(), getIntent().getStringExtra("sn"));
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(ProductUtils.getRoomName(device));
        keysTv = new TextView[KEYS_MAX];
        keysType = new SwitchUtils.KeyType[KEYS_MAX];
        keysScene = new SceneBean[KEYS_MAX];
        keysSpec = new DeviceAction[KEYS_MAX];
        keysSubtype = new DeviceAction[KEYS_MAX];
        keysRoom = new RoomUtils.Room[KEYS_MAX];
        keysAction = new boolean[KEYS_MAX];

        keysTv[0] = findViewById(R.id.btn1);
        keysTv[1] = findViewById(R.id.btn2);
        keysTv[2] = findViewById(R.id.btn3);
        keysTv[3] = findViewById(R.id.btn4);
        keysTv[4] = findViewById(R.id.btn5);
        keysTv[5] = findViewById(R.id.btn6);
        keysTv[6] = findViewById(R.id.btn7);
        keysTv[7] = findViewById(R.id.btn8);
        irTv = findViewById(R.id.tv_ir);
        brightnessTv = findViewById(R.id.tv_level);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        int[] ids = new int[]{R.id.iv_settings, R.id.btn_back_home};
        for (int i = 0; i < ids.length; i++) {
            findViewById(ids[i]).setOnClickListener(this);
        }
        for (int i = 0; i < keysTv.length; i++) {
            // The tag holds the key index, and onTouch casts it back to an int to address the
            // arrays and the MQTT key number.
            keysTv[i].setTag(i);
            keysTv[i].setOnTouchListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back_home:
                finish();
                break;
            case R.id.iv_settings:
                Intent intent = new Intent(IK3Activity.this, AddIK3Step3Activity.class);
                intent.putExtra("sn", device.getSn());
                intent.putExtra("iModel", device.getIModel());
                intent.putExtra("isModify", true);
                // Request code 7878 is matched in onActivityResult so the configuration is
                // reloaded after the settings screen closes.
                startActivityForResult(intent, 7878);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Only ACTION_DOWN and ACTION_UP send commands. Other actions such as move or cancel do
        // nothing, yet the method still returns true and consumes them.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                int key = (int) v.getTag();
                // For example, pressing key 2 sets keysAction[2] to true, repaints it as on, and
                // sends ctrlIK3 with key 2 and value 1. Releasing it clears the flag and sends
                // value 0.
                keysAction[key] = action == MotionEvent.ACTION_DOWN;
                showDeviceInfo();
                int value = action == MotionEvent.ACTION_DOWN ? 1 : 0;
                flagCtrl = MqttApi.ctrlIK3(currentPlace, device.getSn(), key, value);
                // This catches only an immediate publish failure. A control reply that never
                // arrives is reported by onMqttPublishTimeout instead.
                if (flagCtrl == -1) showToast(StringResUtil.getMessage(this, R.string.err_ctrl_device), Gravity.CENTER, 0);
                break;
        }
        return true;
    }

    private void getConfig() {
        showLoading();
        // The loading indicator stays up until a matching reply arrives, a timeout occurs, or the
        // publish fails right away.
        flagGetConfig = MqttApi.getConfig(currentPlace, device.getSn());
        if (flagGetConfig == -1) {
            getConfigFail();
        }
    }

    private void getConfigFail() {
        dismissLoading();
        Log.e(TAG, "getConfigFail");
        CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setMessage(getString(R.string.err_add_ik3_get_config_message))
                .setTitle(getString(R.string.err_add_ik3_get_config_title))
                .setPositiveText(getString(R.string.retry))
                .setSingleButton(false)
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        commonDialog.dismiss();
                        // A retry starts a new request and overwrites flagGetConfig. The negative
                        // button only closes the dialog and leaves the key labels as they were.
                        getConfig();
                    }

                    @Override
                    public void onNegativeClick() {
                        commonDialog.dismiss();
                    }
                }).show();
    }

    private void getConfigSuccess(JSONObject data) throws JSONException {
        dismissLoading();
        // Expects data to contain "room" and a "keys" object with "types", "subtypes", "rooms" and
        // "specs" arrays. A missing entry throws JSONException out of onMqttMessageArrived.
        Log.i(TAG, "getConfigSuccess: room=" + data.getInt("room"));
        JSONObject keys = data.getJSONObject("keys");
        JSONArray typeArr = keys.getJSONArray("types");
        JSONArray subtypeArr = keys.getJSONArray("subtypes");
        JSONArray roomArr = keys.getJSONArray("rooms");
        JSONArray specArr = keys.getJSONArray("specs");

        for (int i = 0; i < KEYS_MAX; i++) {
            keysType[i] = SwitchUtils.getKeyType(device.getIModel(), i, typeArr.getInt(i));
            keysRoom[i] = RoomUtils.getRoom(roomArr.getInt(i));
            keysSpec[i] = SwitchUtils.getAction(device.getIModel(), i, keysType[i], specArr.getInt(i));
            // The same spec value is read in two ways: as an action code for the key type and as a
            // scene id in the current place. showKeyConfig decides which one is shown.
            keysScene[i] = SceneUtils.getScene(currentPlace.getEnvKey(), specArr.getInt(i));
            keysSubtype[i] = SwitchUtils.getSubAction(device.getIModel(), i, keysType[i], subtypeArr.getInt(i));
            showKeyConfig(i);
        }
        showDeviceInfo();
        // After the labels are set, this starts the info polling chain.
        getDeviceInfo(false);
    }

    /**
     * Builds the label from the key type code. Code -1 shows the type name. Code 6 shows an
     * optional room prefix plus open, close or stop, picked by subtype 1, 2 or other, with a door
     * (16), sheer (17) or plain variant picked by spec. Code 4 shows the scene's room and name, or
     * an unknown-scene text. Other types show an optional room and the spec's text. For example,
     * type 6, room "Hall", subtype 2 and spec 17 gives "Hall/" followed by the close-sheer string.
     */
    private boolean showKeyConfig(int index) {
        StringBuilder keyConfig = new StringBuilder();
        if (keysType[index].equals(-1)) {
            keyConfig.append(keysType[index].getName());
        } else if (keysType[index].equals(6)) {
            if (keysRoom[index] != null) keyConfig.append(keysRoom[index].getName() + "/");
            if (keysSubtype[index].equals(1)) {
                if (keysSpec[index].equals(16)) {
                    keyConfig.append(getString(R.string.add_IK3_step3_curtain_open_door));
                } else if (keysSpec[index].equals(17)) {
                    keyConfig.append(getString(R.string.add_IK3_step3_curtain_open_sheer));
                } else {
                    keyConfig.append(getString(R.string.add_IK3_step3_curtain_open));
                }
            } else if (keysSubtype[index].equals(2)) {
                if (keysSpec[index].equals(16)) {
                    keyConfig.append(getString(R.string.add_IK3_step3_curtain_close_door));
                } else if (keysSpec[index].equals(17)) {
                    keyConfig.append(getString(R.string.add_IK3_step3_curtain_close_sheer));
                } else {
                    keyConfig.append(getString(R.string.add_IK3_step3_curtain_close));
                }
            } else {
                if (keysSpec[index].equals(16)) {
                    keyConfig.append(getString(R.string.add_IK3_step3_curtain_stop_door));
                } else if (keysSpec[index].equals(17)) {
                    keyConfig.append(getString(R.string.add_IK3_step3_curtain_stop_sheer));
                } else {
                    keyConfig.append(getString(R.string.add_IK3_step3_curtain_stop));
                }
            }
        } else if (keysType[index].equals(4)) {
            if (keysScene[index] != null) {
                RoomUtils.Room room = RoomUtils.getRoom(keysScene[index].getRoom());
                if (room != null) keyConfig.append(room.getName() + "/");
                keyConfig.append(keysScene[index].getName());
            } else {
                keyConfig.append(getString(R.string.IK3_unknown_scene));
            }
        } else {
            // The room prefix appears only when the key type requires a room and a room was
            // resolved.
            if (keysType[index].isRoomRequired() && keysRoom[index] != null) keyConfig.append(keysRoom[index].getName() + "/");
            keyConfig.append(keysSpec[index].toString());
        }
        keysTv[index].setText(keyConfig.toString());
        return true;
    }

    private void getDeviceInfo(boolean isDelay) {
        Log.d(TAG, "getDeviceInfo: delay=" + isDelay);
        // The delayed path re-enters this method on the UI thread after 1000 ms. A publish that
        // fails at once is retried this way, so polling continues at a one-second pace.
        if (isDelay) {
            ThreadUtils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    getDeviceInfo(false);
                }
            }, 1000);
        } else {
            flagGetInfo = MqttApi.getDevice(currentPlace, device.getSn());
            if (flagGetInfo == -1) {
                getDeviceInfo(true);
            }
        }
    }

    private void showDeviceInfo() {
        brightnessTv.setText(device.getLux() + " Lux");
        if (device.isOccupied()) {
            irTv.setText(R.string.IK3_ir_trigger);
        } else {
            irTv.setText(R.string.IK3_ir_normal);
        }
        // Loops over the button states the device reports, not KEYS_MAX. A key is shown as on if
        // the device reports state 1 or the user is holding it.
        for (int i = 0; i < device.getButtons().states.length; i++) {
            if (device.getButtons().states[i] == 1 || keysAction[i]) {
                keysTv[i].setTextColor(ColorUtils.getColor(R.color.textColorPrimary));
                keysTv[i].setBackgroundResource(R.drawable.shape_button_accent_3dp);
                keysTv[i].setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.ik3_button_on), null, null, null);
            } else {
                keysTv[i].setTextColor(ColorUtils.getColor(R.color.textColorNormal));
                keysTv[i].setBackgroundResource(R.drawable.shape_button_ik3_3dp);
                keysTv[i].setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.ik3_button_off), null, null, null);
            }
        }
    }

    @Override
    public boolean onMqttMessageArrived(int ret, String requestTopic, JSONObject response) throws JSONException {
        // When the base class returns false, the message is not handled here.
        if (!super.onMqttMessageArrived(ret, requestTopic, response)) return false;
        if (response.getInt("seq") == flagGetConfig) {
            if (response.getInt("ret") != 0) {
                getConfigFail();
            } else {
                getConfigSuccess(response.getJSONObject("data"));
            }
        } else if (response.getInt("seq") == flagGetInfo) {
            // Only ret is read through BaseMqttBean. The device list is parsed from the raw "data"
            // array, and its first entry replaces device.
            BaseMqttBean baseMqttBean = new Gson().fromJson(response.toString(), BaseMqttBean.class);
            if (baseMqttBean.ret == 0) {
                List<DeviceBean> deviceBeans = new Gson().fromJson(response.getJSONArray("data").toString(), new TypeToken<List<DeviceBean>>() {
                }.getType());
                if (deviceBeans != null && deviceBeans.size() > 0) {
                    device = deviceBeans.get(0);
                    showDeviceInfo();
                }
            }
            // The next poll is scheduled whether or not the reply succeeded, which keeps the
            // one-second loop running. Replies to control requests fall through and are only
            // acknowledged.
            getDeviceInfo(true);
        }
        return true;
    }

    @Override
    public void onMqttPublishTimeout(int seq) {
        super.onMqttPublishTimeout(seq);
        if (seq == flagGetConfig) {
            getConfigFail();
        } else if (seq == flagGetInfo) {
            // A timed-out info request is re-sent at once rather than after the one-second delay.
            getDeviceInfo(false);
        } else if (seq == flagCtrl) {
            showToast(StringResUtil.getMessage(this, R.string.err_ctrl_device), Gravity.CENTER, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The config is reloaded for any result code, including when the settings screen was
        // cancelled.
        if (requestCode == 7878) {
            getConfig();
        }
    }
}
