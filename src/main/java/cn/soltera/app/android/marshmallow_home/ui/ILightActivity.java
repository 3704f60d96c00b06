/*
 * Controls one light group, chosen by the "sn" extra and defined by that device's room and
 * subgroup, or a single member picked from its grid. Device state is polled over MQTT in pages.
 * Replies and publish timeouts are matched to requests through the sequence numbers kept in the
 * flag fields. When the last page arrives, the list is filtered to the group, the UI is redrawn
 * and another poll is queued one second later while autoRefresh is set. On/off, level, kelvin and
 * color commands all go through MqttApi.ctrlILight, with -1 in the slots left unchanged. Slider
 * and color changes are throttled so each sendDelay window sends one value right away and only the
 * last later value by Timer. Rename, delete and settings actions per device run through dialogs
 * and finish in the MQTT reply or timeout handlers.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseMqttBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.DevicesUtils;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.LightsUtils;
import cn.soltera.app.android.marshmallow_home.util.MqttApi;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ProductUtils;
import cn.soltera.app.android.marshmallow_home.util.RoomUtils;
import cn.soltera.app.android.marshmallow_home.wiget.ColorControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ILightKelvinDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ILightLevelDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ILightOnOffDialog;

import com.blankj.utilcode.util.ThreadUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ILightActivity extends BaseActivity {
    public static final String TAG = "ILightActivity";
    /**
     * Read when the activity object is constructed, before onCreate, so the current place must
     * already be set by then.
     */
    private PlaceInfoBean currentPlace = LoginUtils.getCurrentPlace();
    private DeviceBean fromDevice;
    /**
     * Null means the whole group is controlled; a non-null bean makes isOn, getLevel, getKelvin,
     * getColor and getSn answer for that one device.
     */
    private DeviceBean device;
    private List<DeviceBean> deviceGroup;
    /**
     * Collects paged getDevices results until a reply reports completion, then replaces
     * deviceGroup in one step.
     */
    private List<DeviceBean> deviceGroup2;
    private TextView nameTv;
    private TextView onTv;
    private TextView levelTv;
    private TextView kelvinTv;
    private TextView colorTv;
    private View colorIndicateView;
    private RadioGroup radioGroup;
    private TextView valueTv;
    private RecyclerView recyclerView; //子设备List
    private boolean autoRefresh = true;
    /**
     * Each holds the sequence number returned by the last MqttApi call of its kind;
     * onMqttMessageArrived and onMqttPublishTimeout compare incoming seq values against them, and
     * a return of -1 is handled as a publish that failed at once.
     */
    private int flagGetInfo, flagDelDevice = -1, flagRenameDevice = -1, flagCtrl;
    /**
     * Throttle window in milliseconds; showTab sets it to 500 for the group and 200 for a single
     * device.
     */
    private int sendDelay = 500;
    /**
     * For each of level, kelvin and color, the cached field holds the latest value waiting for its
     * Timer (-1 means nothing pending), and the timeout field holds the end of the current send
     * window in epoch milliseconds.
     */
    private int levelCached = -1;
    private long levelTimeout = 0;
    private int kelvinCached = -1;
    private long kelvinTimeout = 0;
    private int colorCached = -1;
    private long colorTimeout = 0;
    private Timer levelTimer;
    private Timer kelvinTimer;
    private Timer colorTimer;
    /**
     * Copied from fromDevice and passed with every control command, whichever device is selected.
     */
    private int room;
    private int subgroup;
    /**
     * Last action row toggled open, kept so a touch anywhere can close it.
     */
    private LinearLayout deviceActionLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ilight);
        initData();
        initTitleBarViews();
        bindClickListeners();

        // First fetch runs immediately from offset 0; later polls chain themselves from the MQTT
        // reply handler.
        getDeviceInfo(false, 0);
    }

    @Override
    public void initData() {
        super.initData();
        // No null check follows, so the "sn" extra must name a device known for the current place.
        fromDevice = DevicesUtils.getDevice(currentPlace.getEnvKey(), getIntent().getStringExtra("sn"));
        // Starting member list; it is replaced by the filtered MQTT results once the first poll
        // completes.
        deviceGroup = DevicesUtils.getILightGroup(currentPlace.getEnvKey(), fromDevice);
        room = fromDevice.getRoom();
        subgroup = fromDevice.getSubgroup();
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(ProductUtils.getRoomGroup(fromDevice));

        nameTv = findViewById(R.id.tv_name);
        valueTv = findViewById(R.id.tv_value);
        radioGroup = findViewById(R.id.radioGroup);
        recyclerView = findViewById(R.id.recycler_view);

        onTv = findViewById(R.id.tv_on);
        levelTv = findViewById(R.id.tv_level);
        kelvinTv = findViewById(R.id.tv_kelvin);
        colorTv = findViewById(R.id.tv_color);
        colorIndicateView = findViewById(R.id.tv_color_indicate);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // The activity itself handles these clicks in onClick; each id must exist in
        // activity_ilight or findViewById returns null here.
        int[] listenerIds = new int[]{R.id.tv_name, R.id.cl_on, R.id.cl_level, R.id.cl_kelvin, R.id.cl_color,
                R.id.rb_group, R.id.rb_detail};
        for (int id : listenerIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_name:
                // Unlike the rb_detail case, device is not cleared, so a selected device keeps its
                // 200 ms send window.
                showTab(R.id.rb_detail, false);
                break;
            case R.id.cl_on:
                doOn();
                break;
            case R.id.cl_level:
                doLevel();
                break;
            case R.id.cl_kelvin:
                doKelvin();
                break;
            case R.id.cl_color:
                doColor();
                break;
            case R.id.rb_group:
                // Clearing the selection switches control back to the whole group before the tab
                // is redrawn.
                device = null;
                showTab(v.getId(), true);
                break;
            case R.id.rb_detail:
                device = null;
                showTab(v.getId(), false);
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Super runs first so views get the event, then any press anywhere closes an open action
        // row.
        boolean b = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchTouchEvent: actionDown, ret=" + b);
            hideDeviceAction();
        }
        return b;
    }

    /**
     * The group counts as on when at least one member is on; an empty group reads as off.
     */
    private boolean isOn() {
        if (device != null)
            return device.isOn();
        for (DeviceBean bean : deviceGroup)
            if (bean.isOn())
                return true;
        return false;
    }

    /**
     * The sum covers only members that are on but is divided by the full group size, e.g. one
     * member on at 3000 and one off gives 3000 / 2 = 1500; the group must be non-empty because its
     * size is the divisor.
     */
    public int getLevel() {
        if (device != null)
            return (int) device.getLevel();
        int transferredLevel = 0;
        for (DeviceBean bean : deviceGroup)
            if (bean.isOn())
                transferredLevel += bean.getLevel();
        transferredLevel /= deviceGroup.size();
        return transferredLevel;
    }

    /**
     * Averages only the members that are on, e.g. 3000 and 4000 give 3500, and returns 0 when none
     * is on.
     */
    private int getKelvin() {
        if (device != null)
            return device.getKelvin();
        int kelvin = 0, n = 0;
        for (DeviceBean bean : deviceGroup)
            if (bean.isOn()) {
                kelvin += bean.getKelvin();
                n++;
            }
        if (n > 0)
            kelvin = kelvin / n;
        return kelvin;
    }

    /**
     * Group mode shows the color of the first member that is on, or 0 when all are off.
     */
    private int getColor() {
        if (device != null)
            return device.getRgb();
        for (DeviceBean bean : deviceGroup)
            if (bean.isOn())
                return bean.getRgb();
        return 0;
    }

    /**
     * Null in group mode; the value goes unchanged into every ctrlILight call.
     */
    private String getSn() {
        if (device != null)
            return device.getSn();
        return null;
    }

    private void doOn() {
        Log.i(TAG, "doOn: ");
        new ILightOnOffDialog(this).setTitleRes(R.string.ILight_on_off_title)
                .setOnOff(isOn()).setCallback(new ILightOnOffDialog.Callback() {
            @Override
            public void onOffChanged(boolean on) {
                // The new state is the inverse of isOn() when the callback runs; the dialog's on
                // argument is not used.
                boolean mOn = !isOn();

                // Only the on/off slot carries a value; level, kelvin and color get -1, the same
                // pattern setLevel, setKelvin and setColor use for the slots they leave alone.
                flagCtrl = MqttApi.ctrlILight(currentPlace, getSn(), room, subgroup,
                        mOn ? 1 : 0, -1, -1, -1);
                // The redraw uses the cached beans, which change only after the next poll reply.
                showDeviceInfo();
            }
        }).show();
    }

    private void showOnWarning() {
        new CommonDialog(this)
                .setTitle(getString(R.string.ILight_on_warning))
                .setMessage(getString(R.string.ILight_on_warning))
                .setSingleButton(true).show();
    }

    /**
     * Level, kelvin and color dialogs open only while isOn() is true; otherwise a warning dialog
     * is shown instead.
     */
    private void doLevel() {
        if (!isOn()) {
            showOnWarning();
            return;
        }
        // The raw level runs from 6 to 0xffff and is shown as a percent through LightLevelUtils.
        new ILightLevelDialog(this).setTitleRes(R.string.ILight_level_title)
                .setMin(6).setMax(0xffff).setProgress(getLevel())
                .setOnProgressChangedCallback(new ILightLevelDialog.OnProgressChangedCallback() {
                    @Override
                    public void onProgressChanged(TextView textView, int value, boolean fromUser) {
                        textView.setText(LightLevelUtils.formatRawPercent(value));
                        Log.d(TAG, "onProgressChanged: value=" + value);
                        long currentTimeMillis = System.currentTimeMillis();
                        // Throttle trace with a 500 ms window: a user change at t=0 sends at once
                        // and sets levelTimeout=500; a change at t=120 is cached and a timer set
                        // for 380 ms; a change at t=300 cancels that timer, caches and waits 200
                        // ms; at t=500 the last cached value is sent; a change at t=600 falls
                        // outside the window and sends directly.
                        if (fromUser && currentTimeMillis < levelTimeout) {
                            levelCached = value;
                            Log.i(TAG, "onProgressChanged: schedule");
                            if (levelTimer != null)
                                levelTimer.cancel();
                            levelTimer = new Timer();
                            // The task runs on the Timer's own thread; setLevel reaches the UI
                            // only through showDeviceInfo, which posts to the UI thread.
                            levelTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (levelCached == -1)
                                        return;
                                    setLevel(levelCached);
                                    levelCached = -1;
                                }
                            }, levelTimeout - currentTimeMillis);
                            return;
                        }

                        // Changes not made by the user, such as the initial setProgress, only
                        // update the label.
                        if (!fromUser)
                            return;

                        // Clearing the cache turns any timer still pending from an earlier window
                        // into a no-op.
                        levelCached = -1;
                        levelTimeout = currentTimeMillis + sendDelay;
                        setLevel(value);
                    }
                }).show();
    }

    private void setLevel(int value) {
        Log.i(TAG, "setLevel: level=" + value);
        flagCtrl = MqttApi.ctrlILight(currentPlace, getSn(), room, subgroup, -1, value, -1, -1);
        showDeviceInfo();
    }

    private void doKelvin() {
        if (!isOn()) {
            showOnWarning();
            return;
        }
        // The slider holds kelvin minus the 2700 base, e.g. a light at 4000K opens at progress
        // 1300.
        new ILightKelvinDialog(this).setTitleRes(R.string.ILight_kelvin_title)
                .setBase(2700).setMin(0).setMax(3800).setProgress(getKelvin() - 2700) //基数2700，最大3800
                .setOnProgressChangedCallback(new ILightKelvinDialog.OnProgressChangedCallback() {
                    @Override
                    public void onProgressChanged(TextView textView, int value, boolean fromUser) {
                        textView.setText(value + "K");
                        Log.i(TAG, "onProgressChanged: value=" + value);
                        long time = System.currentTimeMillis();
                        // Same windowed throttle as the level dialog, using the kelvin cache,
                        // timer and timeout fields.
                        if (fromUser && time < kelvinTimeout) {
                            kelvinCached = value;
                            Log.i(TAG, "onProgressChanged: kelvin schedule");
                            if (kelvinTimer != null)
                                kelvinTimer.cancel();
                            kelvinTimer = new Timer();
                            kelvinTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (kelvinCached == -1) //没有cache
                                        return;
                                    setKelvin(kelvinCached);
                                    kelvinCached = -1;
                                }
                            }, kelvinTimeout - time);
                            return;
                        }
                        // Only user moves that open a new window reach setKelvin directly.
                        if (!fromUser)
                            return;
                        kelvinCached = -1;
                        kelvinTimeout = time + sendDelay;
                        setKelvin(value);
                    }
                }).show();
    }

    private void setKelvin(int value) {
        Log.d(TAG, "setKelvin: kelvin=" + value);
        flagCtrl = MqttApi.ctrlILight(currentPlace, getSn(), room, subgroup, -1, -1, value, -1);
        showDeviceInfo();
    }

    private void doColor() {
        if (!isOn()) {
            showOnWarning();
            return;
        }
        new ColorControlDialog(this).setInitialColor(getColor())
                .setCallback(new ColorControlDialog.Callback() {
            @Override
            public void onColorPicked(int color, boolean fromUser) {
                Log.i(TAG, "onColorPicked:" + ColorControlDialog.colorHex(color));
                long current = System.currentTimeMillis();
                // No fromUser check here, so every picked color is sent, throttled by the same
                // window scheme as level and kelvin.
                if (current < colorTimeout) {
                    colorCached = color;
                    Log.i(TAG, "onProgressChanged: color schedule");
                    if (colorTimer != null)
                        colorTimer.cancel();
                    colorTimer = new Timer();
                    colorTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (colorCached == -1)
                                return;
                            setColor(colorCached);
                            colorCached = -1;
                        }
                    }, colorTimeout - current);
                    return;
                }
                colorCached = -1;
                colorTimeout = current + sendDelay;
                setColor(color);
            }
        }).show();
    }

    private void setColor(int value) {
        Log.d(TAG, "setColor: color=" + ColorControlDialog.colorHex(value));
        flagCtrl = MqttApi.ctrlILight(currentPlace, getSn(), room, subgroup, -1, -1, -1, value);
        showDeviceInfo();
    }

    private void getDeviceInfo(boolean needDelay, int start) {
        Log.d(TAG, "getDeviceInfo: delay=" + needDelay + ", autoRefresh=" + autoRefresh);
        // Polling stops while autoRefresh is false (the list view); a later showTab into control
        // mode restarts it.
        if (!autoRefresh)
            return;

        if (needDelay) {
            // Waits one second on the UI thread, then re-enters with needDelay false, so
            // autoRefresh is checked again before sending.
            ThreadUtils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    getDeviceInfo(false, start);
                }
            }, 1000);
            return;
        }

        getDeviceInfo(start);

    }

    /**
     * Sends one page request without checking autoRefresh; rename, delete and settings results use
     * it to force a refresh.
     */
    private void getDeviceInfo(int start) {
        List<String> snList = new ArrayList<>();
        for (DeviceBean bean : deviceGroup)
            snList.add(bean.getSn());
        // Offset 0 starts a new accumulation; later pages append to the same deviceGroup2.
        if (start == 0)
            deviceGroup2 = new ArrayList<>();
        // Asks for up to 999 devices from the given offset for the serial numbers currently in the
        // group; the reply is matched by flagGetInfo.
        flagGetInfo = MqttApi.getDevices(currentPlace, snList, start, 999);
        // A publish that failed at once is retried after one second from the same offset, but only
        // while autoRefresh is set.
        if (flagGetInfo == -1)
            getDeviceInfo(true, start);
    }

    /**
     * Toggles the action row inside the tapped item and remembers it so hideDeviceAction can close
     * it on the next press.
     */
    private void showDeviceAction(ConstraintLayout constraintLayout) {
        LinearLayout linearLayout = constraintLayout.findViewById(R.id.ll_action);
        if (linearLayout.getVisibility() == View.VISIBLE)
            linearLayout.setVisibility(View.GONE);
        else
            linearLayout.setVisibility(View.VISIBLE);

        deviceActionLayout = linearLayout;
    }

    private void hideDeviceAction() {
        if (deviceActionLayout != null && deviceActionLayout.getVisibility() == View.VISIBLE)
            deviceActionLayout.setVisibility(View.GONE);
    }

    private void configDevice(DeviceBean device) {
        Intent intent = new Intent(this, ILightSettingsActivity.class);
        intent.putExtra("sn", device.getSn());
        // Request code 7878 is matched in onActivityResult to refetch device state when the
        // settings screen returns.
        startActivityForResult(intent, 7878);
    }

    private void renameDevice(DeviceBean device) {
        CommonEditTextDialog dialog = new CommonEditTextDialog(this);
        // The dialog limits the new name to 31 bytes; the input is trimmed before being sent.
        dialog.setText(ProductUtils.getDeviceName(device)).setTitleText(getString(R.string.rename))
                .setMaxByte(31)
                .setCallback(new CommonEditTextDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        mqttRenameDevice(device, dialog.getInputText().trim());
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
        // Sent as soon as the dialog is shown; its sequence number is not kept, so no reply is
        // handled for it.
        MqttApi.findDevice(currentPlace, device.getSn(), -1, -1);

    }

    private void mqttRenameDevice(DeviceBean device, String name) {
        // Loading stays up until the rename reply, a publish timeout, or an immediate -1 return
        // calls renameDeviceFail or renameDeviceSuccess.
        showLoading();
        flagRenameDevice = MqttApi.renameDevice(currentPlace, device.getSn(), name);
        if (flagRenameDevice == -1) {
            renameDeviceFail();
        }
    }

    public void renameDeviceFail() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_rename_device));

    }

    public void renameDeviceSuccess() {
        dismissLoading();
        showShortToast(StringResUtil.getMessage(this, R.string.rename_device_success));
        // Refetches from offset 0 without checking autoRefresh, so the new name shows even in list
        // mode.
        getDeviceInfo(0);

    }

    private void delDevice(DeviceBean device) {
        CommonDialog dialog = new CommonDialog(this);
        // The first "%s" in the message text is replaced with the device's display name.
        dialog.setMessage(getString(R.string.del_device_message).replace("%s", ProductUtils.getDeviceName(device)))
                .setTitle(getString(R.string.del_device_title))
                .setSingleButton(false)
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        List<String> delDeviceSnArray = new ArrayList<>();
                        delDeviceSnArray.add(device.getSn());
                        showLoading();
                        flagDelDevice = MqttApi.delDevice(currentPlace, delDeviceSnArray);
                        if (flagDelDevice == -1) {
                            delDeviceFail();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();

    }

    public void delDeviceFail() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_del_device));

    }

    public void delDeviceSuccess() {
        dismissLoading();
        // The group size is checked before any refetch, so it still counts the deleted device; a
        // size of 1 means the last device is gone and the screen shows the empty dialog instead.
        if (deviceGroup.size() == 1) {
            noDevices();
            return;
        }
        showShortToast(StringResUtil.getMessage(this, R.string.del_device_success));
        getDeviceInfo(0);

    }

    /**
     * The positive button closes both the dialog and the activity; the negative button closes only
     * the dialog.
     */
    private void noDevices() {
        dismissLoading();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(getString(R.string.ILight_null_title))
                .setMessage(getString(R.string.ILight_null_message))
                .setSingleButton(true)
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The tab id only chooses which radio button gets the underline; ctrl chooses between the
     * control rows and the device grid.
     */
    private void showTab(int i, boolean ctrl) {
        Log.i(TAG, "group=" + (i == R.id.rb_group) + ", ctrl=" + ctrl);
        RadioButton groupRb = findViewById(R.id.rb_group);
        RadioButton detailRb = findViewById(R.id.rb_detail);
        if (i == R.id.rb_group) {
            groupRb.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getDrawable(R.drawable.shape_ilight_tab));
            detailRb.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else { //detail
            groupRb.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            detailRb.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getDrawable(R.drawable.shape_ilight_tab));
        }
        recyclerView.setVisibility(ctrl ? View.GONE : View.VISIBLE);
        int[] clid = new int[]{R.id.cl_on, R.id.cl_level, R.id.cl_kelvin, R.id.cl_color};
        for (int id : clid) {
            findViewById(id).setVisibility(ctrl ? View.VISIBLE : View.GONE);
        }
        // The device name is shown only when a single device is being controlled.
        if (ctrl && device != null) {
            nameTv.setText(ProductUtils.getDeviceName(device));
            nameTv.setVisibility(View.VISIBLE);
        } else {
            nameTv.setVisibility(View.GONE);
        }
        if (device == null)
            sendDelay = 500;
        else sendDelay = 200;
        // Coming back to control mode after polling stopped starts a fresh fetch; the reply
        // handler then queues further polls because autoRefresh is set to true just below, before
        // any reply arrives.
        if (!autoRefresh && ctrl) {
            getDeviceInfo(0);
        }
        // Polling runs only while a control view is shown.
        autoRefresh = ctrl;
        showDeviceInfo();
    }

    private void showDeviceInfo() {
        Log.d(TAG, "showDeviceInfo");
        // Called from Timer threads and the MQTT handler as well as UI code, so all view work is
        // posted to the UI thread.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RoomUtils.getRoom(room);
                LightsUtils.getLight(subgroup);
                String level = LightLevelUtils.formatRawPercent(getLevel());
                String kelvin = getKelvin() + "K";
                // colorHex output gets a '#' prefix because Color.parseColor below accepts only
                // #RRGGBB or #AARRGGBB forms.
                String color = "#" + ColorControlDialog.colorHex(getColor());
                String info = getString(R.string.ILight_level) + " " + level;
                info += " | ";
                info += getString(R.string.ILight_kelvin) + " " + kelvin;
                info += " | ";
                info += getString(R.string.ILight_color) + " " + color;
                valueTv.setText(info);

                levelTv.setText(level);
                kelvinTv.setText(kelvin);
                colorTv.setText(color);
                colorIndicateView.setBackgroundColor(Color.parseColor(color));
                if (isOn())
                    onTv.setText(R.string.ILight_on);
                else onTv.setText(R.string.ILight_off);

                List<DeviceBean> deviceGroup = ILightActivity.this.deviceGroup;
                // A new adapter with fresh listeners is built over the current deviceGroup list on
                // every redraw.
                DeviceAdapter deviceAdapter = new DeviceAdapter(R.layout.item_ilight_dev, deviceGroup);
                deviceAdapter.addChildClickViewIds(R.id.iv_more, R.id.tv_rename, R.id.tv_delete, R.id.tv_settings);
                deviceAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                        // Tapping an item selects that device and opens its control view under the
                        // currently checked tab.
                        device = (DeviceBean) adapter.getItem(position);
                        showTab(radioGroup.getCheckedRadioButtonId(), true);
                    }
                });
                deviceAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                        // The tapped device becomes the selected one before any action, so rename,
                        // delete or settings also change which device is controlled.
                        device = (DeviceBean) adapter.getItem(position);

                        switch (view.getId()) {
                            case R.id.iv_more:
                                // The parent of iv_more must be a ConstraintLayout that contains
                                // ll_action.
                                showDeviceAction((ConstraintLayout) view.getParent());
                                break;
                            case R.id.tv_rename:
                                renameDevice(device);
                                break;
                            case R.id.tv_delete:
                                delDevice(device);
                                break;
                            case R.id.tv_settings:
                                configDevice(device);
                                break;
                        }
                    }
                });
                recyclerView.setLayoutManager(new GridLayoutManager(ILightActivity.this, 2));
                recyclerView.setAdapter(deviceAdapter);
            }
        });
    }

    @Override
    public boolean onMqttMessageArrived(int type, String topic, JSONObject payload) throws JSONException {
        // When the base class rejects the message, handling stops here.
        if (!super.onMqttMessageArrived(type, topic, payload))
            return false;
        // getInt throws JSONException when seq or ret is missing, and the exception propagates to
        // the caller.
        int seq = payload.getInt("seq");
        int ret = payload.getInt("ret");
        if (seq == flagGetInfo) {
            BaseMqttBean bean = new Gson().fromJson(payload.toString(), BaseMqttBean.class);
            if (bean.ret != 0)
                return false;
            List<DeviceBean> devices = new Gson().fromJson(payload.getJSONArray("data").toString()
                    , new TypeToken<List<DeviceBean>>() {
                    }.getType());
            if (devices == null)
                return false;
            // Pages are appended until the reply reports completion.
            deviceGroup2.addAll(devices);
            if (bean.isCompleted()) {
                // The accumulated list replaces the group, and a new accumulator is started for
                // the next poll.
                deviceGroup = deviceGroup2;
                deviceGroup2 = new ArrayList<>();
                // Walking backwards keeps indices valid while members that iLightGroupEquals no
                // longer matches with fromDevice are removed.
                for (int i = deviceGroup.size() - 1; i >= 0; i--) {
                    if (!DevicesUtils.iLightGroupEquals(deviceGroup.get(i), fromDevice)) {
                        deviceGroup.remove(i);
                    }
                }
                if (deviceGroup.size() == 0) {
                    noDevices();
                    return false;
                }
                // Points device at the refreshed bean with the same sn so the getters read new
                // state; if no match is found, the old bean is kept.
                for (DeviceBean bean1 : deviceGroup) {
                    if (device != null) {
                        if (device.getSn().equals(bean1.getSn())) {
                            device = bean1;
                            break;
                        }
                    } else break;
                }
                showDeviceInfo();
                // Queues the next full poll one second later from offset 0, subject to
                // autoRefresh.
                getDeviceInfo(true, 0);
            } else
                getDeviceInfo(false, bean.start + bean.count);
        } else if (seq == flagDelDevice) {
            if (ret == 0) {
                delDeviceSuccess();
            } else
                delDeviceFail();

        } else if (seq == flagRenameDevice) {
            if (ret == 0)
                renameDeviceSuccess();
            else
                renameDeviceFail();
        }
        return true;
    }

    @Override
    public void onMqttPublishTimeout(int seq) {
        super.onMqttPublishTimeout(seq);
        // A timed-out status request restarts at offset 0 without delay, still subject to
        // autoRefresh.
        if (seq == flagGetInfo)
            getDeviceInfo(false, 0);
        else if (seq == flagCtrl)
            showToast(StringResUtil.getMessage(this, R.string.err_ctrl_device), Gravity.CENTER, 0);
        else if (seq == flagDelDevice)
            delDeviceFail();
        else if (seq == flagRenameDevice)
            renameDeviceFail();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7878) {
            getDeviceInfo(0);
        }
    }


    /**
     * Binds each group member's display name and the same series icon into the two-column grid.
     */
    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {
        DeviceAdapter(int layoutResId, List<DeviceBean> data) {
            super(layoutResId, data);
        }
        @Override
        protected void convert(BaseViewHolder holder, DeviceBean device) {
            holder.setText(R.id.tv_name, ProductUtils.getDeviceName(device));
            holder.setImageResource(R.id.iv_icon, R.mipmap.ilight_series);
        }
    }
}
