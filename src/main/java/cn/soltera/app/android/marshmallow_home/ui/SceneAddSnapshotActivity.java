/*
 * Edits or creates a snapshot-style scene and saves it through a request/response exchange over
 * MQTT. On start it registers for bus events, loads the scene (when it has an id) and then the
 * device list page by page; each reply is matched to its request by the sequence number stored
 * when that request was sent. Saving sends a task with a random serial, then polls that task's
 * status until it reports completion. savedSceneJson holds the last loaded or saved state, and the
 * back-press check compares the edited scene against it. The executer list is shown by an inner
 * adapter that reads the loaded devices and room settings.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.IconCatalog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneIconChoiceDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the back interceptor in bindClickListeners, so each back press first goes
 * through interceptBack.
 */
public class SceneAddSnapshotActivity extends BaseActivity implements MyActivity.TitleBarBackInterceptor {
    public int sceneEditMode;
    public SceneBean scene;
    public PlaceSettingsBean placeSettings;
    public TextView tvName, tvRoom, tvTime, tvIcon;
    public JSONObject savedSceneJson;
    /**
     * Sequence numbers of the latest request of each kind; replies and timeouts are routed by
     * comparing against them, and events whose seq matches none of them are ignored. -1 is both
     * the initial value and what the send calls return when the request could not be sent.
     */
    public int getSceneSeq = -1, getDeviceSeq = -1, saveSceneSeq = -1, queryTaskSeq = -1;
    /**
     * Serial of the latest save task; queryUpdateTaskStatus polls with it, so it must stay
     * unchanged until that task completes or a new save starts.
     */
    public int taskSn = -1;
    public final List<DeviceBean> devices = new ArrayList<>();
    public RecyclerView rvExecuter = null;

    /**
     * Static accessors let the inner ExecuterAdapter reach the devices and place settings of its
     * owning activity.
     */
    public static List getDevices(SceneAddSnapshotActivity activity) {
        return activity.devices;
    }

    public static PlaceSettingsBean getPlaceSettings(SceneAddSnapshotActivity activity) {
        return activity.placeSettings;
    }

    @Override
    public boolean interceptBack() {
        // Returning true consumes the back press; false lets normal back handling go ahead.
        return confirmLeaveIfNotSaved();
    }

    /**
     * When the edited scene differs from the last loaded or saved JSON, shows a dialog whose
     * positive button leaves without saving, and consumes the back press. Otherwise the caller may
     * leave at once.
     */
    public final boolean confirmLeaveIfNotSaved() {
        if (!scene.isSameAsJson(savedSceneJson)) {
            new CommonDialog(this).setTitle(getString(R.string.scene_add_not_saved_title))
                .setMessage(getString(R.string.scene_add_not_saved_message))
                .setPositiveText(getString(R.string.no_save))
                .setOnPositiveListener(this::onBackClicked)
                .show();
            return true;
        }
        return false;
    }

    private boolean onBackClicked() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_name) {
            showSceneNameDialog();
        } else if (id == R.id.tv_time) {
            showSceneTimeDialog();
        } else if (id == R.id.tv_icon) {
            showSceneIconDialog();
        } else if (id == R.id.btn_executer_add) {
            showDeviceGroupDialog(null, -1);
        } else if (id == R.id.btn_title_bar_action) {
            onSaveSceneClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene_add_snapshot);

        initData();

        initTitleBarViews();

        bindClickListeners();

        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        // Scene load reply: a parsed scene replaces the one from the intent; a null parse is
        // treated like a failed request.
        if (seq == getSceneSeq) {
            SceneBean parsedScene = MqttResponseParser.parseScene(event);
            if (parsedScene != null) {
                scene = parsedScene;
                onExecuteSceneSuccess();
            } else {
                showExecuteSceneFail();
            }
        } else if (seq == getDeviceSeq) {
            // Device page reply: parseDevicePage appends to devices. While pages remain, the next
            // page is requested from posInfo.getEnd(), so the success path runs only after the
            // last page arrives.
            PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, devices);
            if (posInfo.isRangeValid()) {
                if (posInfo.isLastPage()) {
                    onGetDeviceSuccess();
                } else {
                    getDevice(posInfo.getEnd());
                }
            } else {
                showGetDeviceFail();
            }
        } else if (seq == saveSceneSeq) {
            // A 0 ret only means the save task was accepted; completion is then polled at once
            // through queryTaskSeq.
            if (0 == ret) {
                queryUpdateTaskStatus(false);
            } else {
                showSaveConfigFail(ret, null);
            }
        } else if (seq == queryTaskSeq) {
            JSONObject data = event.getDataObject();
            if (0 == ret && data != null) {
                // A completed value other than 1 means the task is still running, so it is polled
                // again after a delay; the reply's id becomes the scene id on completion.
                int completed = event.getDataInt("completed", 0);
                if (1 == completed) {
                    onSaveConfigSuccess(event.getDataInt("id", 0));
                } else {
                    queryUpdateTaskStatus(true);
                }
            } else {
                // Passes the reply data along so showSaveConfigFail can list the devices named
                // under "exceptions".
                showSaveConfigFail(ret, data);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == getSceneSeq) {
            showExecuteSceneFail();
        } else if (seq == getDeviceSeq) {
            showGetDeviceFail();
        } else if (seq == saveSceneSeq) {
            // A save timeout is reported with reason 1, the same value used when the save request
            // cannot be sent.
            showSaveConfigFail(1, null);
        } else if (seq == queryTaskSeq) {
            // A timed-out status query is simply resent without delay, so polling continues until
            // a reply arrives.
            queryUpdateTaskStatus(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop means replies arriving while the
        // activity is stopped are not delivered here.
        EventBus.getDefault().register(this);

        // Loading runs only until a baseline exists. Returning to the activity after a load or
        // save does not reload and discard the edits.
        if (savedSceneJson == null) {
            getScene();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();

        // The editMode extra defaults to 0 when absent. A scene built here, without a scene extra,
        // starts enabled and has no valid id, so getScene skips the scene request.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        if (getIntent().hasExtra("scene")) {
            scene = SceneBean.parse(getIntent().getStringExtra("scene"));
            sceneEditMode = getIntent().getIntExtra("editMode", 0);
        } else {
            scene = new SceneBean(1, 0);
            scene.setEnable(true);
        }
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        findViewById(R.id.btn_title_bar_action).setOnClickListener(this);
        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.tv_time).setOnClickListener(this);
        findViewById(R.id.tv_icon).setOnClickListener(this);
        findViewById(R.id.tv_name).setOnClickListener(this);
        findViewById(R.id.btn_executer_add).setOnClickListener(this);
        setBackInterceptor(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        setTitle(R.string.scene_add2_title);
        showTitleBarActionText(R.string.save);
        tvName = findViewById(R.id.tv_name);
        tvRoom = findViewById(R.id.tv_room);
        tvTime = findViewById(R.id.tv_time);
        tvIcon = findViewById(R.id.tv_icon);
        refreshSceneIcon();

        rvExecuter = findViewById(R.id.rv_executer);
        rvExecuter.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        rvExecuter.smoothScrollToPosition(0);
    }

    /**
     * For a scene with an id, the device list is fetched only after the scene reply arrives (in
     * onExecuteSceneSuccess). For a new scene, devices are fetched at once and the current scene
     * becomes the unsaved-changes baseline.
     */
    public final void getScene() {
        if (scene.hasValidId()) {
            showLoading();
            getSceneSeq = DeviceUpdateApi.executeScene(scene.getId());
            if (getSceneSeq == -1) {
                showExecuteSceneFail();
            }
        } else {
            getDevice(0);
            savedSceneJson = scene.toJson();
        }
    }

    public final void showExecuteSceneFail() {
        dismissLoading();

        // Retry repeats the whole load; Back closes the activity, because the scene cannot be
        // edited without its configuration.
        new CommonDialog(this).setMessage(getString(R.string.err_scene_add_get_config_message))
            .setTitle(getString(R.string.err_scene_add_get_config_title))
            .setPositiveText(getString(R.string.retry))
            .setNegativeText(getString(R.string.back))
            .setOnPositiveListener(() -> {
                getScene();
            })
            .setOnNegativeListener(() -> {
                finish();
            })
            .show();
    }

    public final void onExecuteSceneSuccess() {
        dismissLoading();

        // In edit mode 2 the loaded scene is reused as a template: with id 0 and an empty name,
        // saving it takes the path for a scene without an id, and saving needs a new name.
        if (sceneEditMode == 2) { // 编辑模式为 2 时清空场景ID和名称
            scene.setId(0);
            scene.setName("");
            tvName.setText(scene.getName());
        }

        // Normalizing before taking the baseline means changes made only by normalize do not count
        // as unsaved edits.
        scene.normalize();

        savedSceneJson = scene.toJson();

        getDevice(0);
    }

    public final void getDevice(int begin) {
        showLoading();

        // Only a request from position 0 clears the list, so later pages append to the earlier
        // ones. A retry after failure always restarts from 0.
        if (begin == 0) {
            devices.clear();
        }

        List<Integer> appTypes = new ArrayList<>();
        for (DeviceCatalog.AppType deviceType : DeviceCatalog.getFilteredAppTypes()) {
            appTypes.add(deviceType.getCode());
        }
        // Requests up to 999 devices per page, limited to the app types returned by
        // DeviceCatalog.getFilteredAppTypes.
        getDeviceSeq = DeviceUpdateApi.queryDevicePage(begin, 999, null, appTypes, null, DeviceUpdateApi.emptyIntegerList);
        if (getDeviceSeq == -1) {
            showGetDeviceFail();
        }
    }

    public final void showGetDeviceFail() {
        dismissLoading();

        new CommonDialog(this).setMessage(getString(R.string.err_scene_add_get_device_groups_message))
            .setTitle(getString(R.string.err_scene_add_get_device_groups_title))
            .setPositiveText(getString(R.string.retry))
            .setOnPositiveListener(() -> {
                getDevice(0);
            })
            .show();
    }

    public final void onGetDeviceSuccess() {
        dismissLoading();

        refreshViews();
    }

    /**
     * reason is the reply's ret, or 1 when the request failed or timed out; exception is the reply
     * data, if any. When the data holds an "id" and reason is 1, that id is set on the scene, so a
     * retry sends the scene with that id.
     */
    public final void showSaveConfigFail(int reason, JSONObject exception) {
        dismissLoading();

        JSONArray invalidSnArray = null;
        if (null != exception) {
            try {
                invalidSnArray = exception.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (reason == 1) {
                try {
                    int sceneId = exception.getInt("id");
                    scene.setId(sceneId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        StringBuilder message = new StringBuilder();
        String title;

        // Reason 2 is a duplicate name: it gets a single-button dialog and no retry. Otherwise an
        // "exceptions" array produces a numbered list of failed devices, and anything else falls
        // back to a generic message.
        if (reason == 2) {
            title = getString(R.string.err_scene_add_save_config_title);
            message.append(getString(R.string.err_scene_add_exist_name));
        } else if (invalidSnArray != null) {
            title = getString(R.string.err_scene_add_install_config_title);
            message.append(getString(R.string.err_scene_add_install_config_message));

            try {
                // Each serial is shown as the device's full name with its room when found in the
                // loaded devices, or as the raw serial otherwise. For example, two entries, where
                // only the first is known, give "1. <full name>" and "2. <serial>", each on its
                // own line.
                for (int i = 0; i < invalidSnArray.length(); i++) {
                    String invalidSn = invalidSnArray.getString(i);
                    DeviceBean sceneExecuterDevice = DeviceBean.findBySn(devices, invalidSn);
                    message.append((i + 1) + ". " + (sceneExecuterDevice == null ? invalidSn : DeviceBean.getFullName(placeSettings.findRoom(sceneExecuterDevice.getRoom()), sceneExecuterDevice)) + "\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            message.append(getString(R.string.err_scene_add_save_config_message));
            title = getString(R.string.err_scene_add_save_config_title);
        }

        CommonDialog sdd = new CommonDialog(this);
        sdd.setMessage(message.toString())
            .setTitle(title);

        if (reason != 2) {
            sdd.setOnPositiveListener(() -> {
                onSaveSceneClicked();
            });
            sdd.setPositiveText(getString(R.string.retry));
        } else {
            sdd.setSingleButton(true);
        }

        sdd.show();
    }

    public final void onSaveSceneClicked() {
        if (TextUtils.isEmpty(scene.getName())) {
            showLongToast(R.string.err_scene_add_null_name);
        } else {
            showLoading();

            // nextInt(0x7ffffffe) yields 0 to 0x7ffffffd; adding 1 gives a serial from 1 to
            // 0x7ffffffe, so it is never 0 or negative.
            int sn = new Random().nextInt(0x7fffffff - 1) + 1;
            taskSn = sn;
            saveSceneSeq = DeviceUpdateApi.executeSceneTask(scene, sn);
            if (saveSceneSeq == -1) {
                showSaveConfigFail(1, null);
            }
        }
    }

    /**
     * Once the id is stored and the baseline is updated, the back check stops prompting, and a
     * later save carries this id.
     */
    public final void onSaveConfigSuccess(int sceneId) {
        dismissLoading();

        showShortToast(R.string.scene_add_save_success);
        scene.setId(sceneId);

        savedSceneJson = scene.toJson();
    }

    /**
     * now=true defers the query by 2000 ms on the UI thread. now=false sends it at once and
     * updates queryTaskSeq, so only the newest query's reply is matched.
     */
    public final void queryUpdateTaskStatus(boolean now) {
        if (now) {
            ThreadUtils.runOnUiThreadDelayed(() -> queryUpdateTaskStatus(false), 2000L);
        } else {
            queryTaskSeq = DeviceUpdateApi.queryTaskStatus(taskSn);
        }
    }

    public final void refreshViews() {
        tvName.setText(scene.getName());
        tvRoom.setText(placeSettings.getRoomName(scene.getRoom()));
        tvTime.setText(String.valueOf(scene.getSnapshotTime()));

        refreshSceneIcon();

        refreshSceneExecuters();
    }

    public final void refreshSceneExecuters() {
        // The adapter is created once and shares the scene's executer list, so the delete handler
        // removes the item from the scene itself. When scene has been replaced by a loaded one,
        // its list is a different object and is swapped in with setNewInstance.
        ExecuterAdapter adapter = (ExecuterAdapter) rvExecuter.getAdapter();
        if (null == adapter) {
            adapter = new ExecuterAdapter(R.layout.item_scene_add2_executer, scene.getExecuters());
            adapter.addChildClickViewIds(R.id.btn_delete);
            adapter.setOnItemChildClickListener((adapter1, view, pos) -> {
                SceneBean.Executer item = (SceneBean.Executer) adapter1.getItem(pos);
                scene.getExecuters().remove(item);
                refreshSceneExecuters();
            });
            rvExecuter.setAdapter(adapter);

            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            if (adapter.getData() != scene.getExecuters()) {
                adapter.setNewInstance(scene.getExecuters());
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public final void refreshSceneIcon() {
        tvIcon.setText(IconCatalog.getSceneName(scene.getIcon()));
    }

    private boolean onSceneNameChanged(String newValue) {
        scene.setName(newValue);
        refreshViews();
        return true;
    }

    public final void showSceneNameDialog() {
        // Names are limited to 32 characters and may not be empty; saving also rejects an empty
        // name, which covers the mode-2 cleared name.
        new CommonEditTextDialog<>(this).setTitleText(getString(R.string.scene_add_name))
            .setMaxLength(32)
            .setEmptyError(getString(R.string.err_scene_add_null_name))
            .setText(scene.getName())
            .setConfirmListener(this::onSceneNameChanged)
            .show();
    }

    public final void showSceneTimeDialog() {
        // The dialog limits input to 5 characters within 0 to 65535, and the confirmed text is
        // parsed as an int for the snapshot time.
        new CommonEditTextDialog<>(this).setTitleText(getString(R.string.scene_add2_time))
            .setHint(getString(R.string.scene_add2_time_range))
            .setMaxLength(5)
            .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
            .setEmptyError(getString(R.string.scene_add2_time_range))
            .setRange(getString(R.string.scene_add2_time_range), 0, 65535)
            .setConfirmListener(newValue -> {
                scene.getSnapshot().setTime(Integer.parseInt(newValue));
                refreshViews();
                return true;
            })
            .show();
    }

    public final void showRoomDialog() {
        new RoomDialog(this).setRooms(placeSettings.getRoomsAll(true))
            .setSelectedRoom(placeSettings.findRoom(scene.getRoom()))
            .setListener(room -> {
                scene.setRoom(room.getId());
                refreshViews();
            })
            .show();
    }

    private void onSceneNewExecuterSelected(SceneIconChoiceDialog d, IconCatalog.CatalogItem value) {
        scene.setIcon(value.getValue());
        refreshSceneIcon();
        d.dismiss();
    }

    public final void showSceneIconDialog() {
        SceneIconChoiceDialog d = new SceneIconChoiceDialog(this, IconCatalog.getSceneList());
        d.setIconChosenListener(value -> onSceneNewExecuterSelected(d, value)).show();
    }

    /**
     * executer null adds new executers; non-null edits that executer in place with single
     * selection. Executers already in the scene are passed as initial devices, built only from
     * their serials.
     */
    public final void showDeviceGroupDialog(SceneBean.Executer executer, int targetIndex) {
        boolean editMode = false;
        List<DeviceBean> existingDevices = new ArrayList<>();
        if (executer != null) {
            existingDevices.add(new DeviceBean(executer.getSn()));
            editMode = true;
        }
        for (SceneBean.Executer ee : scene.getExecuters()) {
            existingDevices.add(new DeviceBean(ee.getSn()));
        }

        new DeviceChoiceDialog(this).setPlaceSettings(placeSettings)
            .setDevices(devices)
            .setInitialDevices(existingDevices)
            .setFilterKind(1)
            .setOptional(false)
            .setSingleSelect(editMode)
            .setSelectListener(selectedDevices -> {
                // With targetIndex -1 new executers are appended. Otherwise they are inserted one
                // after another in selection order: targetIndex 2 with two devices puts them at 2
                // and 3, then scrolls to 4.
                int index = targetIndex;
                if (executer == null) { // new
                    for (DeviceBean device : selectedDevices) {
                        SceneBean.Executer newExecuter = new SceneBean.Executer(1, device.getDevType(), device.getSn(), device.getSubgroup(), device.getRoom());
                        if (index == -1) {
                            scene.getExecuters().add(newExecuter);
                        } else {
                            scene.getExecuters().add(index, newExecuter);
                            index++;
                        }
                    }
                } else { // edit
                    DeviceBean newDevice = selectedDevices.get(0);
                    executer.setSn(newDevice.getSn());
                    executer.setSubgroup(newDevice.getSubgroup());
                    executer.setDevType(newDevice.getDevType());
                    executer.setRoom(newDevice.getRoom());
                }
                refreshSceneExecuters();
                // An index of -1 scrolls to the last executer, which is the newest one after
                // appending.
                if (index == -1) {
                    rvExecuter.scrollToPosition(scene.getExecuters().size() - 1);
                } else {
                    rvExecuter.scrollToPosition(index);
                }
            })
            .show();
    }

    /**
     * Binds each executer row from the activity's loaded devices, so rows can only show names
     * after the device list has arrived.
     */
    public class ExecuterAdapter extends BaseQuickAdapter<SceneBean.Executer, BaseViewHolder> {
        public ExecuterAdapter(int layoutResId, List<SceneBean.Executer> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneBean.Executer item) {
            // Only executers with op 1 are bound; rows for other ops keep whatever their recycled
            // view last showed.
            if (item.getOp() != 1) {
                return;
            }

            int pos = getItemPosition(item);
            DeviceBean targetDevice = DeviceBean.findBySn(getDevices(SceneAddSnapshotActivity.this), item.getSn());
            helper.setText(R.id.tv_seq, "" + (pos + 1));
            // A serial that matches no loaded device is shown as an invalid device, with the
            // serial in the room field.
            if (null == targetDevice) {
                helper.setText(R.id.tv_name, R.string.device_invalid);
                helper.setText(R.id.tv_room, item.getSn());
            } else {
                helper.setText(R.id.tv_name, DeviceBean.getShownName(targetDevice));
                helper.setText(R.id.tv_room, getPlaceSettings(SceneAddSnapshotActivity.this).getRoomName(targetDevice.getRoom()));
            }

            setListItemBackground(helper.findView(R.id.root), pos, getItemCount());
        }
    }
}
