package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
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
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.IconCatalog;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneIconChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 普通场景（格式 0）的创建与编辑：名称、房间、图标，以及执行设备（每台设备带一条默认指令）
 */
public class SceneAddActivity extends BaseActivity implements MyActivity.TitleBarBackInterceptor {
    /**
     * 2 means copy: the loaded scene loses its id and name, so saving creates a new scene; 0 when
     * not passed.
     */
    public int sceneEditMode;
    public SceneBean scene;
    public PlaceSettingsBean placeSettings;
    public TextView tvName, tvRoom, tvIcon;
    public JSONObject savedSceneJson;
    /**
     * Sequence numbers of the pending MQTT requests. Replies and timeouts are matched on these, so
     * a reply to an older, overwritten request is ignored. -1 means nothing was sent.
     */
    public int getSceneSeq = -1, getDeviceSeq = -1, saveSceneSeq = -1, queryTaskSeq = -1;
    /**
     * Task number sent with the save request and reused to poll its status; 1..2147483646 once
     * set.
     */
    public int taskSn = -1;
    /**
     * All devices of the place, filled page by page; executers are shown against this list by
     * serial number.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    public RecyclerView rvExecuter = null;

    /**
     * Warns before leaving when the scene differs from the last loaded or saved snapshot.
     * Returning true keeps the activity open until the user chooses not to save.
     */
    @Override
    public boolean interceptBack() {
        if (!scene.isSameAsJson(savedSceneJson)) {
            new CommonDialog(this).setTitle(getString(R.string.scene_add_not_saved_title))
                .setMessage(getString(R.string.scene_add_not_saved_message))
                .setPositiveText(getString(R.string.no_save))
                .setOnPositiveListener(this::finish)
                .show();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_name) {
            showSceneNameDialog();
        } else if (id == R.id.tv_icon) {
            showSceneIconDialog();
        } else if (id == R.id.btn_executer_add) {
            showDeviceDialog();
        } else if (id == R.id.btn_title_bar_action) {
            onSaveSceneClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene_add);

        initData();

        initTitleBarViews();

        bindClickListeners();

        refreshViews();
    }

    /**
     * Replies arrive on the main thread. Each is routed by its sequence number to the request
     * still pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        if (seq == getSceneSeq) {
            SceneBean parsedScene = MqttResponseParser.parseScene(event);
            if (parsedScene != null) {
                scene = parsedScene;
                onGetSceneSuccess();
            } else {
                showGetSceneFail();
            }
        } else if (seq == getDeviceSeq) {
            // Each page is appended to devices. The next page starts at this page's end until the
            // last page ends loading.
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
            if (0 == ret) {
                // ret 0 only means the save task was accepted; the outcome comes from polling the
                // task.
                queryUpdateTaskStatus(false);
            } else {
                showSaveFail(ret);
            }
        } else if (seq == queryTaskSeq) {
            if (0 == ret && event.getDataObject() != null) {
                // If not completed yet, ask again in 2 s. The finished task carries the scene id.
                if (1 == event.getDataInt("completed", 0)) {
                    onSaveSuccess(event.getDataInt("id", 0));
                } else {
                    queryUpdateTaskStatus(true);
                }
            } else {
                showSaveFail(ret);
            }
        }
    }

    /**
     * A timeout is handled like a failed reply, except that a timed-out status query is sent again
     * at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == getSceneSeq) {
            showGetSceneFail();
        } else if (seq == getDeviceSeq) {
            showGetDeviceFail();
        } else if (seq == saveSceneSeq) {
            // 1 selects the generic retry dialog; only 2 has its own message.
            showSaveFail(1);
        } else if (seq == queryTaskSeq) {
            queryUpdateTaskStatus(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        // Loads only once: savedSceneJson is set after a load succeeds, so coming back from
        // another screen keeps unsaved edits. A failed load is tried again on the next start.
        if (savedSceneJson == null) {
            getScene();
        }
    }

    @Override
    public void onStop() {
        // Replies that arrive while stopped are not delivered; their sequence numbers stay
        // pending.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();

        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        // A passed scene is edited or copied. Otherwise a new enabled custom scene is built whose
        // only given field is the id.
        if (getIntent().hasExtra("scene")) {
            scene = SceneBean.parse(getIntent().getStringExtra("scene"));
            sceneEditMode = getIntent().getIntExtra("editMode", 0);
        } else {
            scene = new SceneBean(SceneBean.CODE_FORMAT_CUSTOM, 0);
            scene.setEnable(true);
            //场景页面只传递场景编号
            scene.setId(getIntent().getIntExtra("id", 0));
        }
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        findViewById(R.id.btn_title_bar_action).setOnClickListener(this);
        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.tv_icon).setOnClickListener(this);
        findViewById(R.id.tv_name).setOnClickListener(this);
        findViewById(R.id.btn_executer_add).setOnClickListener(this);
        // Routes the title-bar back press through interceptBack.
        setBackInterceptor(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        setTitle(R.string.scene_add_title);
        showTitleBarActionText(R.string.save);
        tvName = findViewById(R.id.tv_name);
        tvRoom = findViewById(R.id.tv_room);
        tvIcon = findViewById(R.id.tv_icon);

        rvExecuter = findViewById(R.id.rv_executer);
        rvExecuter.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        rvExecuter.smoothScrollToPosition(0);
    }

    public final void getScene() {
        // A scene with an id is fetched first. A new one only needs the device list and is
        // snapshotted at once, so leaving it untouched does not warn.
        if (scene.hasValidId()) {
            showLoading();
            getSceneSeq = DeviceUpdateApi.executeScene(scene.getId());
            // -1 means the request could not be sent.
            if (getSceneSeq == -1) {
                showGetSceneFail();
            }
        } else {
            getDevice(0);
            savedSceneJson = scene.toJson();
        }
    }

    public final void showGetSceneFail() {
        dismissLoading();

        new CommonDialog(this).setMessage(getString(R.string.err_scene_add_get_config_message))
            .setTitle(getString(R.string.err_scene_add_get_config_title))
            .setPositiveText(getString(R.string.retry))
            .setNegativeText(getString(R.string.back))
            .setOnPositiveListener(this::getScene)
            .setOnNegativeListener(this::finish)
            .show();
    }

    /**
     * The snapshot is taken after a copy is stripped, so an unchanged copy can be closed without a
     * warning. It still cannot be saved until named.
     */
    public final void onGetSceneSuccess() {
        dismissLoading();

        if (sceneEditMode == 2) { // 编辑模式为 2 时（复制）清空场景ID和名称
            scene.setId(0);
            scene.setName("");
        }

        savedSceneJson = scene.toJson();

        getDevice(0);
    }

    public final void getDevice(int begin) {
        showLoading();

        // Page 0 restarts the list, so a retry does not duplicate devices already fetched.
        if (begin == 0) {
            devices.clear();
        }

        getDeviceSeq = DeviceUpdateApi.queryDevicePageFrom(begin);
        if (getDeviceSeq == -1) {
            showGetDeviceFail();
        }
    }

    public final void showGetDeviceFail() {
        dismissLoading();

        new CommonDialog(this).setMessage(getString(R.string.err_scene_add_get_device_groups_message))
            .setTitle(getString(R.string.err_scene_add_get_device_groups_title))
            .setPositiveText(getString(R.string.retry))
            .setOnPositiveListener(() -> getDevice(0))
            .show();
    }

    public final void onGetDeviceSuccess() {
        dismissLoading();

        refreshViews();
    }

    /**
     * reason is the save reply code, and 1 stands for local failures and timeouts. Retrying cannot
     * fix a duplicate name, so that dialog offers no retry.
     */
    public final void showSaveFail(int reason) {
        dismissLoading();

        CommonDialog dialog = new CommonDialog(this);
        if (reason == 2) { // 名称已存在
            dialog.setTitle(getString(R.string.err_scene_add_save_config_title))
                .setMessage(getString(R.string.err_scene_add_exist_name))
                .setSingleButton(true);
        } else {
            dialog.setTitle(getString(R.string.err_scene_add_save_config_title))
                .setMessage(getString(R.string.err_scene_add_save_config_message))
                .setPositiveText(getString(R.string.retry))
                .setOnPositiveListener(this::onSaveSceneClicked);
        }
        dialog.show();
    }

    public final void onSaveSceneClicked() {
        if (TextUtils.isEmpty(scene.getName())) {
            showLongToast(R.string.err_scene_add_null_name);
        } else {
            showLoading();

            // nextInt(0x7fffffff - 1) gives 0..2147483645, so taskSn is 1..2147483646: never 0 and
            // never the unset -1. Each attempt, including a retry, gets a new number.
            taskSn = new Random().nextInt(0x7fffffff - 1) + 1;
            saveSceneSeq = DeviceUpdateApi.executeSceneTask(scene, taskSn);
            if (saveSceneSeq == -1) {
                showSaveFail(1);
            }
        }
    }

    public final void onSaveSuccess(int sceneId) {
        dismissLoading();

        showShortToast(R.string.scene_add_save_success);
        // Keeping the returned id makes the next save update this scene, also after a copy.
        scene.setId(sceneId);

        // New snapshot, so back no longer warns.
        savedSceneJson = scene.toJson();
    }

    public final void queryUpdateTaskStatus(boolean later) {
        if (later) {
            // Posted on the UI thread after 2000 ms; the reply is matched by queryTaskSeq.
            ThreadUtils.runOnUiThreadDelayed(() -> queryUpdateTaskStatus(false), 2000L);
        } else {
            queryTaskSeq = DeviceUpdateApi.queryTaskStatus(taskSn);
        }
    }

    /**
     * Needs the views found in initTitleBarViews, so it may only run after that.
     */
    public final void refreshViews() {
        tvName.setText(scene.getName());
        tvRoom.setText(placeSettings.getRoomName(scene.getRoom()));
        tvIcon.setText(IconCatalog.getSceneName(scene.getIcon()));

        refreshSceneExecuters();
    }

    public final void refreshSceneExecuters() {
        // The adapter holds the scene's own executer list, so removing from it is enough. After a
        // loaded scene replaces scene, the list is a different object and is handed over again.
        ExecuterAdapter adapter = (ExecuterAdapter) rvExecuter.getAdapter();
        if (null == adapter) {
            adapter = new ExecuterAdapter(R.layout.item_scene_add_executer, scene.getExecuters());
            adapter.addChildClickViewIds(R.id.btn_delete);
            adapter.setOnItemChildClickListener((adapter1, view, pos) -> {
                scene.getExecuters().remove((SceneBean.Executer) adapter1.getItem(pos));
                refreshSceneExecuters();
            });
            rvExecuter.setAdapter(adapter);

            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else if (adapter.getData() != scene.getExecuters()) {
            adapter.setNewInstance(scene.getExecuters());
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void showSceneNameDialog() {
        new CommonEditTextDialog<>(this).setTitleText(getString(R.string.scene_add_name))
            .setMaxLength(32)
            .setEmptyError(getString(R.string.err_scene_add_null_name))
            .setText(scene.getName())
            .setConfirmListener(newValue -> {
                scene.setName(newValue);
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

    public final void showSceneIconDialog() {
        SceneIconChoiceDialog d = new SceneIconChoiceDialog(this, IconCatalog.getSceneList());
        d.setIconChosenListener(value -> {
            scene.setIcon(value.getValue());
            refreshViews();
            d.dismiss();
        }).show();
    }

    public final void showDeviceDialog() {
        List<DeviceBean> existingDevices = new ArrayList<>();
        for (SceneBean.Executer e : scene.getExecuters()) {
            // Preselects the devices already in the scene by serial number.
            existingDevices.add(new DeviceBean(e.getSn()));
        }

        new DeviceChoiceDialog(this).setPlaceSettings(placeSettings)
            .setDevices(devices)
            .setInitialDevices(existingDevices)
            .setFilterKind(1)
            .setOptional(false)
            .setSingleSelect(false)
            .setSelectListener(selectedDevices -> {
                for (DeviceBean device : selectedDevices) {
                    SceneBean.Executer executer = new SceneBean.Executer(SceneBean.Executer.EXECUTER_OP_DEV, device.getDevType(), device.getSn(), device.getSubgroup(), device.getRoom());
                    //设备的默认指令
                    executer.getInstructs().add(new SceneBean.Instruct(device.getDevType()));
                    scene.getExecuters().add(executer);
                }
                refreshSceneExecuters();
                // Shows the executer added last.
                rvExecuter.scrollToPosition(scene.getExecuters().size() - 1);
            })
            .show();
    }

    public class ExecuterAdapter extends BaseQuickAdapter<SceneBean.Executer, BaseViewHolder> {
        public ExecuterAdapter(int layoutResId, List<SceneBean.Executer> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneBean.Executer item) {
            // Numbering is 1-based. A serial number not found in devices is shown as invalid, with
            // the number itself in the room field.
            int pos = getItemPosition(item);
            DeviceBean device = DeviceBean.findBySn(devices, item.getSn());
            helper.setText(R.id.tv_seq, "" + (pos + 1));
            if (null == device) {
                helper.setText(R.id.tv_name, R.string.device_invalid);
                helper.setText(R.id.tv_room, item.getSn());
            } else {
                helper.setText(R.id.tv_name, DeviceBean.getShownName(device));
                helper.setText(R.id.tv_room, placeSettings.getRoomName(device.getRoom()));
            }

            setListItemBackground(helper.findView(R.id.root), pos, getItemCount());
        }
    }
}
