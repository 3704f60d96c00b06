/*
 * Screen that adds lights to a place. The user picks a mode, a gateway (manual mode only), a room
 * and a light subgroup, then submits an add command over MQTT. A successful add reply, matched by
 * addSeq, carries a duration in seconds. A countdown bar then runs for that long and periodically
 * sends count queries tagged with requestSeq. Count replies, matched by countSeq, update
 * lightCount and may end the flow early when they report completion; otherwise the end of the
 * countdown decides between the success and error dialogs.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

import org.json.JSONObject;

import cn.soltera.app.android.marshmallow_home.util.DeviceCommands;
import cn.soltera.app.android.marshmallow_home.util.RoomNames;
import cn.soltera.app.android.marshmallow_home.util.SubgroupNames;

import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupDialog;

public class AddILightStep1Activity extends BaseActivity {
    /**
     * Replaced in initData by the gateways parsed from the "gateways" extra; the first one becomes
     * the default gateway.
     */
    public List<DeviceBean> devices = new ArrayList<>();
    public PlaceSettingsBean placeSettings;

    /**
     * In auto mode the add command goes out with an empty gateway serial, the gateway row is
     * hidden, and the room and subgroup pickers are given true.
     */
    public boolean modeAuto = true;
    public DeviceBean gateway;
    /**
     * Both stay null until picked, and startAdd refuses to send while either is null.
     */
    public RoomBean room = null;
    public SubgroupBean subgroup = null;

    public Button submitButton;
    public TextView gatewayText;
    public TextView roomText;
    public TextView modeText;
    public TextView lightText;
    public TextView cancelText;

    public TextView resultText;
    public TextView lightsText;
    public TextView linesText;
    public CountDownProgressBar countDownProgressBar;

    public int selectedIndex = -1;
    /**
     * Random id sent with the add command and with every count query, so each poll refers to the
     * same add request; it is replaced on every startAdd, including a retry.
     */
    public int requestSeq = -1;
    /**
     * Seq values returned by DeviceCommands; -1 is treated as a failed or absent send by startAdd
     * and by the polling tick.
     */
    public int addSeq = -1;
    public int countSeq = -1;
    /**
     * Lights found so far, taken from count replies; it alone decides between success and error
     * once polling reports completion or the countdown ends.
     */
    public int lightCount = 0;

    @Override
    public void initData() {
        super.initData();

        String placeSettingsJson = getIntent().getStringExtra("placeSettings");
        placeSettings = new Gson().fromJson(placeSettingsJson, PlaceSettingsBean.class);

        String gatewaysJson = getIntent().getStringExtra("gateways");
        java.lang.reflect.Type type = new TypeToken<List<DeviceBean>>() {}.getType();
        devices = new Gson().fromJson(gatewaysJson, type);
        // The gateways extra must hold at least one device; an empty list throws here.
        gateway = devices.get(0);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        // Uses the view fields, so initTitleBarViews must run first or these calls hit null.
        submitButton.setOnClickListener(this);
        lightText.setOnClickListener(this);
        gatewayText.setOnClickListener(this);
        roomText.setOnClickListener(this);
        modeText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.series_ilight);
        submitButton = findViewById(R.id.btn_submit);
        roomText = findViewById(R.id.tv_room);
        modeText = findViewById(R.id.tv_mode);
        lightText = findViewById(R.id.tv_light);
        gatewayText = findViewById(R.id.tv_gateway);
        resultText = findViewById(R.id.tv_result);
        lightsText = findViewById(R.id.tv_lights);
        linesText = findViewById(R.id.tv_lines);
        cancelText = findViewById(R.id.tv_cancel);
        countDownProgressBar = findViewById(R.id.cpb_countdown);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_cancel:
                cancelAdd();
                break;

            case R.id.btn_submit:
                startAdd();
                break;

            case R.id.tv_light:
                showSubgroupPicker();
                break;

            case R.id.tv_gateway:
                showGatewayPicker();
                break;

            case R.id.tv_room:
                showRoomPicker();
                break;

            case R.id.tv_mode:
                showModePicker();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ilight_step1);

        // Order matters: initData sets placeSettings and gateway, initTitleBarViews finds the
        // views, bindClickListeners needs those views, and refreshUi needs all of them.
        initData();
        initTitleBarViews();
        bindClickListeners();
        refreshUi();
    }

    public final void showGatewayPicker() {
        List<ChoiceItem> choices = new ArrayList<>();
        for (int i = 0; i < devices.size(); ++i) {
            DeviceBean device = devices.get(i);
            StringBuilder nameBuilder = new StringBuilder()
                    .append(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
            // Offline devices stay selectable but get an offline marker after their full name.
            if (device.isOffline()) nameBuilder.append("(" + getString(R.string.add_devices_offline) + ")");
            // Pre-checks the entry that isSameDevice matches to the current gateway.
            choices.add(new ChoiceItem(device, nameBuilder.toString(), device.isSameDevice(gateway)));
        }

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText2(getString(R.string.add_ILight_step1_gateway_title))
                .setItems(choices)
                .setFilterListener(new ChoiceDialog.ChoiceFilter() {
                    @Override
                    public boolean onFilter(List<ChoiceItem> chosen) {
                        // Reads only the first chosen item, so the dialog must pass at least one.
                        ChoiceItem chosenOne = chosen.get(0);
                        gateway = (DeviceBean)chosenOne.getData();
                        refreshUi();
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    public final void showSubgroupPicker() {
        // The offered subgroups depend on the current mode, so switching mode can change what this
        // picker shows.
        List<SubgroupBean> subgroups = placeSettings.getLightsSubgroupsAll(modeAuto);
        SubgroupDialog dialog = new SubgroupDialog(this).setSubgroups(subgroups);
        dialog.setSelected(subgroup)
                .setListener(new SubgroupDialog.SubgroupSelectListener() {
                    @Override
                    public void onSubgroupSelected(SubgroupBean subgroup) {
                        AddILightStep1Activity.this.subgroup = subgroup;
                        refreshUi();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void showModePicker() {
        List<ChoiceItem> choices = new ArrayList<>();
        // Each item carries its Boolean mode as data, which the filter casts back on selection.
        choices.add(new ChoiceItem(true, getString(R.string.add_ILight_step1_mode_auto), modeAuto));
        choices.add(new ChoiceItem(false, getString(R.string.add_ILight_step1_mode_manual), !modeAuto));

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText2(getString(R.string.add_ILight_step1_mode_title))
                .setItems(choices)
                .setFilterListener(new ChoiceDialog.ChoiceFilter() {
                    @Override
                    public boolean onFilter(List<ChoiceItem> chosen) {
                        ChoiceItem chosenOne = chosen.get(0);
                        modeAuto = (boolean)chosenOne.getData();
                        refreshUi();
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    public final void showRoomPicker() {
        List<RoomBean> rooms = placeSettings.getRoomsAll(modeAuto);
        RoomDialog dialog = new RoomDialog(this).setRooms(rooms);
        dialog.setSelectedRoom(room)
                .setListener(new RoomDialog.OnRoomSelectListener() {
                    @Override
                    public void onSelected(RoomBean room) {
                        AddILightStep1Activity.this.room = room;
                        refreshUi();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void cancelAdd() {
        // Sends the cancel command, stops the bar with no label and closes the screen.
        DeviceCommands.cancelAddILight();
        countDownProgressBar.stop(null);
        finish();
    }

    public final void startAdd() {
        if (null == room) {
            showShortToast(R.string.add_ILight_step1_room_null);
            return;
        }

        if (null == subgroup) {
            showShortToast(R.string.add_ILight_step1_subgroup_null);
            return;
        }

        showLoading();
        resultText.setText(R.string.add_devices_connecting);

        // nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE-2, so adding 1 yields 1 to MAX_VALUE-1 and
        // never 0 or -1.
        requestSeq = (new Random()).nextInt(Integer.MAX_VALUE - 1) + 1;
        // Auto mode sends an empty serial; manual mode sends the chosen gateway's serial.
        addSeq = DeviceCommands.addILight(requestSeq, modeAuto ? "" : gateway.getSn(), modeAuto, room.getId(), subgroup.getId());
        // A -1 result means no reply will arrive for this add, so the error dialog opens at once.
        if (addSeq == -1) {
            showError();
        }
    }

    public final void startCountdown(int durationInSeconds) {
        dismissLoading();

        // Swaps the configuration form for the progress layout.
        findViewById(R.id.ll_config).setVisibility(View.GONE);
        findViewById(R.id.cl_progress).setVisibility(View.VISIBLE);

        // The duration comes from the add reply in seconds; for example, 60 becomes 60000 ms.
        countDownProgressBar.start(durationInSeconds * 1000, new CountDownProgressBar.CountDownListener() {
            // First poll is allowed three seconds after the countdown starts.
            private long deadline = System.currentTimeMillis() + 3000;
            private long lastUpdate = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // Polling starts after three seconds; once a query was sent, the next waits five seconds
                long now = System.currentTimeMillis();
                if (now > deadline) {
                    // Example: start at 0 ms; a tick at 3100 ms sends a query and, if countSeq is
                    // not -1, moves the deadline to 8100. A failed send leaves the deadline, so
                    // later ticks retry at least 1000 ms apart.
                    if (now > lastUpdate + 1000) {
                        countSeq = DeviceCommands.queryILightCount(requestSeq);
                        lastUpdate = now;
                    }
                    if (countSeq != -1) deadline = now + 5000;
                }
            }

            @Override
            public void onFinish() {
                // Reached only when no count reply reported completion first; lightCount as known
                // now decides the result.
                countDownProgressBar.stop(getString(R.string.complete));
                resultText.setText("");
                if (lightCount > 0) {
                    showSuccess();
                } else {
                    showError();
                }
            }
        });
    }

    public final void showError() {
        // Clears both the loading state and any running countdown, so neither is still running
        // once the dialog appears.
        dismissLoading();
        countDownProgressBar.stop(null);

        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.err_add_device_message))
                .setTitle(getString(R.string.err_add_device))
                .setPositiveText(getString(R.string.retry))
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Retry runs validation again and sends a new add with a fresh requestSeq.
                        startAdd();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void showSuccess() {
        dismissLoading();
        countDownProgressBar.stop(null);

        final CommonDialog dialog = new CommonDialog(this);
        // The count is put in by plain "%s" replacement rather than String.format.
        dialog.setMessage(getString(R.string.add_devices_success_message_count).replace("%s", "" + lightCount))
                .setIcon(R.mipmap.ic_success)
                .setSingleButton(true)
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        goToMainActivity(AddILightStep1Activity.this);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void refreshUi() {
        if (modeAuto) {
            modeText.setText(String.format(getString(R.string.add_ILight_step1_mode),
                    getString(R.string.add_ILight_step1_mode_auto)));
            gatewayText.setVisibility(View.GONE);
            findViewById(R.id.iv_gateway).setVisibility(View.GONE);
        } else {
            modeText.setText(String.format(getString(R.string.add_ILight_step1_mode),
                    getString(R.string.add_ILight_step1_mode_manual)));
            // In manual mode, a room or subgroup with id 0 is replaced by the first entry of
            // getRooms() or getLightsSubgroups(), so those lists must not be empty then.
            if (null != room && room.hasId(0)) room = placeSettings.getRooms().get(0);
            if (null != subgroup && subgroup.hasId(0)) subgroup = placeSettings.getLightsSubgroups().get(0);
            gatewayText.setVisibility(View.VISIBLE);
            // gateway is non-null here because initData takes the first device.
            gatewayText.setText(String.format(getString(R.string.add_ILight_step1_gateway),
                    DeviceBean.getFullName(placeSettings.findRoom(gateway.getRoom()), gateway)));
            findViewById(R.id.iv_gateway).setVisibility(View.VISIBLE);
        }

        // room and subgroup can still be null here, for instance on the first refresh from
        // onCreate.
        roomText.setText(String.format(getString(R.string.add_ILight_step1_room), RoomNames.nameOf(room)));
        lightText.setText(String.format(getString(R.string.add_ILight_step1_light), SubgroupNames.nameOf(subgroup)));
    }

    @Override
    @SneakyThrows
    public boolean onMqttMessageArrived(int responseCode, String apCode, JSONObject response) {
        // Replies the base class rejects are returned as false and not handled here.
        if (!super.onMqttMessageArrived(responseCode, apCode, response)) return false;

        // @SneakyThrows lets a JSONException from getInt escape undeclared, so a reply without seq
        // throws.
        int seq = response.getInt("seq");
        // A missing ret counts as 1, which every branch below treats as failure.
        int ret = response.has("ret") ? response.getInt("ret") : 1;

        if (seq == addSeq) {
            if (ret == 0) {
                JSONObject obj = response.getJSONObject("data");

                // lanes is only displayed; duration sets the countdown length in seconds.
                int lanes = obj.getInt("lanes");
                int duration = obj.getInt("duration");

                startCountdown(duration);
                // Shows the current lightCount, which later count replies update.
                lightsText.setText(getString(R.string.add_ILight_step1_lights).replace("%s", "" + lightCount));
                linesText.setText(getString(R.string.add_ILight_step1_lines).replace("%s", "" + lanes));
            } else {
                showError();
            }
        } else if (seq == countSeq) {
            // data is read before ret is checked, so every count reply must carry a data object
            // with completed; count is used only when ret is 0.
            JSONObject obj = response.getJSONObject("data");

            if (ret == 0) {
                lightCount = obj.getInt("count");
                lightsText.setText(getString(R.string.add_ILight_step1_lights).replace("%s", "" + lightCount));
            }

            int completed = obj.getInt("completed");
            // completed == 1 ends the flow before the countdown does, using the same lightCount
            // rule as onFinish.
            if (completed == 1) {
                if (lightCount > 0) {
                    showSuccess();
                } else {
                    showError();
                }
            }
        }

        return true;
    }

    @Override
    public void onMqttPublishTimeout(int seq) {
        super.onMqttPublishTimeout(seq);
        // Only an add command timeout shows an error; a timed-out count query is left to later
        // polls.
        if (seq == addSeq) showError();
    }
}
