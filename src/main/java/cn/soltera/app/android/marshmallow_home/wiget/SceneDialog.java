/*
 * Shows a full-screen, bottom-anchored dialog for picking one scene, with a room spinner that
 * filters the list. On show it registers with EventBus, draws whatever data it already has, and
 * then loads the place settings followed by the scene list. Each load either reuses a value given
 * through setPlaceSettings/setScenes or publishes an MQTT request. The request's sequence number
 * is kept in placeRequestId or sceneRequestId and matched against incoming message and timeout
 * events. Every refresh rebuilds rooms and roomScenes, and the spinner and list adapters hold
 * those same list objects. Both closing paths unregister from EventBus.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 场景选择对话框
 * 功能：从MQTT服务器获取场景列表并显示，支持按房间过滤
 */
public class SceneDialog extends BaseDialog {

    // 场景列表
    public List<SceneBean> scenes = null;
    // 当前房间的场景列表
    public final List<SceneBean> roomScenes = new ArrayList<>();
    // 场所设置信息
    public PlaceSettingsBean place = null;
    // 场所设置请求序列号
    public int placeRequestId = -1;
    // 场景列表请求序列号
    public int sceneRequestId = -1;
    // 拥有的房间列表
    public final List<RoomBean> rooms = new ArrayList<>();
    // 当前选中的房间ID
    public int currentRoomId = 0;
    // 是否允许不选择场景
    public boolean allowNoneSelected = false;
    // 选中的场景
    public SceneBean selectedScene;
    // 场景选择监听器
    public OnSceneSelectedListener sceneListener = null;
    // 关闭监听器
    public OnSceneDialogDismissListener dismissListener = null;
    // 场景列表RecyclerView
    public RecyclerView recyclerView;

    /**
     * 构造函数
     */
    public SceneDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    /**
     * 设置关闭监听器
     */
    public SceneDialog setDismissListener(OnSceneDialogDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * 设置场景选择监听器
     */
    public SceneDialog setSceneListener(OnSceneSelectedListener listener) {
        this.sceneListener = listener;
        return this;
    }

    /**
     * 设置场所配置信息
     */
    public SceneDialog setPlaceSettings(PlaceSettingsBean settings) {
        // A non-null value set before show makes loadPlaceSettings skip the place request and go
        // straight to the scene list.
        this.place = settings;
        return this;
    }

    /**
     * 设置场景列表
     */
    public SceneDialog setScenes(List<SceneBean> list) {
        // A non-null list set before show makes requestSceneList skip the query; the list is used
        // as given and passed to SceneBean.sortScenes.
        this.scenes = list;
        return this;
    }

    /**
     * 刷新房间下拉框
     */
    public final void refreshRoomSpinner() {
        Spinner spinner = findViewById(R.id.sp_room);
        // The adapter is created once and wraps the rooms field itself, so later calls only need
        // notifyDataSetChanged after buildRoomAndScenes has refilled rooms.
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        if (adapter == null) {
            // 创建新适配器
            adapter = new ArrayAdapter<RoomBean>(getContext(), R.layout.spinner, rooms);
            // 设置下拉列表样式
            adapter.setDropDownViewResource(R.layout.spinner_item);
            // 应用适配器
            spinner.setAdapter(adapter);
            // 设置选择监听器
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    RoomBean item = (RoomBean) adapterView.getAdapter().getItem(position);
                    // changeRoom ignores an id that is already current, so reselecting the same
                    // room neither clears selectedScene nor rebuilds the list.
                    changeRoom(item.getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } else {
            // 更新适配器数据
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 对话框关闭时调用
     */
    @Override
    public void dismiss() {
        // The listener is told before unregistering and closing; confirmSelection closes through
        // super.dismiss, so a confirmed choice does not reach this listener.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        // Pairs with the register call in show; without it a dismissed dialog would keep receiving
        // MQTT events.
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            // 取消按钮点击
            dismiss();
        } else if (id == R.id.tv_title) {
            // 标题点击回到顶部
            if (roomScenes.size() > 0) {
                // Guarded by the size check above, so an empty room never scrolls.
                recyclerView.smoothScrollToPosition(0);
            }
        } else if (id == R.id.btn_ok) {
            // 确定按钮点击
            confirmSelection(selectedScene);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scene);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // Both calls look up views, so they must run after setContentView; initWindow also creates
        // the layout manager that refreshList relies on.
        initWindow();
        bindClickListeners();
    }

    /**
     * 处理MQTT消息事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int messageSequence = event.getSeq();
        // Only events whose sequence matches a pending request are handled; replies to other
        // requests fall through untouched.
        if (messageSequence == placeRequestId) {
            // 场所设置响应
            place = MqttResponseParser.parsePlaceSettings(event);
            // A null parse result counts as failure and leaves place null, so the next show will
            // request it again.
            if (place == null) {
                showPlaceError();
            } else {
                onPlaceSettingsLoaded();
            }
        } else if (messageSequence == sceneRequestId) {
            // 场景列表响应
            if (MqttResponseParser.loadSceneList(event, scenes)) {
                onSceneListLoaded();
            } else {
                showSceneError();
            }
        }
    }

    /**
     * 消息发送超时事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int messageSequence = event.getSeq();
        // A timeout for either pending request ends in the same error path as a failed reply.
        if (messageSequence == placeRequestId) {
            showPlaceError();
        } else if (messageSequence == sceneRequestId) {
            showSceneError();
        }
    }

    // 切换房间
    public final void changeRoom(int id) {
        // Switching rooms drops the current selection, because it belongs to the previous room's
        // list.
        if (currentRoomId != id) {
            currentRoomId = id;
            selectedScene = null;
            refreshList();
        }
    }

    /**
     * 构建房间和场景映射关系
     */
    public final void buildRoomAndScenes() {
        // Rebuilds rooms from the scenes, then roomScenes from currentRoomId. Example: scenes in
        // rooms 5, 5, 7 with currentRoomId 0 gives rooms [5, 7], moves currentRoomId to 5 and
        // fills roomScenes with the two room-5 scenes.
        rooms.clear();

        // 按房间分组场景
        boolean containsCurrentRoom = false;
        for (int i = 0; i < (scenes == null ? 0 : scenes.size()); i++) {
            SceneBean scene = scenes.get(i);
            RoomBean room = place == null ? null : place.findRoom(scene.getRoom());
            if (room == null) {
                // A scene whose room is not found in place (or when place is null) gets a
                // placeholder room with the unknown-room label; dedup below relies on
                // RoomBean.equals.
                room = new RoomBean(scene.getRoom(), 0, getContext().getString(R.string.room_unknown));
            }
            if (!rooms.contains(room)) {
                rooms.add(room);
            }
            if (currentRoomId == scene.getRoom()) {
                containsCurrentRoom = true;
            }
        }

        // 处理当前房间切换
        if (!containsCurrentRoom) {
            // When the current room has no scenes, the first room in scene order becomes current.
            if (!rooms.isEmpty()) {
                currentRoomId = rooms.get(0).getId();
            }
        }

        // With no scenes at all, a single id-0 entry keeps the spinner non-empty; currentRoomId is
        // left as it was.
        if (rooms.isEmpty()) {
            rooms.add(new RoomBean(0, 0, getContext().getString(R.string.room0)));
        }

        // roomScenes is the list the SceneAdapter holds, so it is cleared and refilled rather than
        // replaced.
        roomScenes.clear();
        // 添加当前房间的场景
        for (int i = 0; i < (scenes == null ? 0 : scenes.size()); i++) {
            SceneBean scene = scenes.get(i);
            if (currentRoomId == scene.getRoom()) {
                roomScenes.add(scene);
            }
        }
    }

    /**
     * 加载场所设置信息
     */
    public final void loadPlaceSettings() {
        // 显示加载中
        activity.showLoading();

        if (place != null) {
            onPlaceSettingsLoaded();
            return;
        }

        // 发送获取场所设置请求
        placeRequestId = DeviceUpdateApi.syncPlaceInfo();
        // A sequence of -1 is treated as a failure to send, since no reply will ever match it.
        if (placeRequestId == -1) {
            showPlaceError();
        }
    }

    /**
     * 显示场所设置错误
     */
    public final void showPlaceError() {
        // Hides the loading indicator shown in loadPlaceSettings, on both the send-failure and the
        // reply-failure path.
        activity.dismissLoading();
        String message = StringResUtil.getMessage(getContext(), R.string.err_get_place_settings);
        showToast(message);
    }

    /**
     * 场所设置加载完成后的处理
     */
    public final void onPlaceSettingsLoaded() {
        // The scene list is requested only after place is available, so buildRoomAndScenes can
        // resolve room names.
        requestSceneList();
    }

    /**
     * 显示对话框
     */
    @Override
    public void show() {
        super.show();
        // Registering after super.show means onCreate has already built the views that the event
        // handlers refresh; refreshList then renders any cached data before the loads finish.
        EventBus.getDefault().register(this);
        refreshList();
        loadPlaceSettings();
    }

    /**
     * 请求场景列表
     */
    public final void requestSceneList() {
        // Non-null means the list was either injected or already created by an earlier request, so
        // no new query is sent.
        if (scenes != null) {
            onSceneListLoaded();
            return;
        }

        // The empty list is created before sending so that loadSceneList has a target when the
        // reply arrives.
        scenes = new ArrayList<>();
        sceneRequestId = DeviceUpdateApi.queryAutomations();
        if (sceneRequestId == -1) {
            showSceneError();
        }
    }

    /**
     * 显示场景加载错误
     */
    public final void showSceneError() {
        activity.dismissLoading();
        String message = StringResUtil.getMessage(getContext(), R.string.err_get_scene);
        showToast(message);
    }

    /**
     * 场景列表加载完成后的处理
     */
    public final void onSceneListLoaded() {
        // Sorting happens before refreshList so that both the room order and the item order follow
        // the sorted list.
        activity.dismissLoading();

        // 准备场景数据
        SceneBean.sortScenes(scenes);

        // 刷新UI
        refreshList();
    }

    /**
     * 绑定点击事件监听器
     */
    public void bindClickListeners() {
        // Each id routes to onClick below, which is inherited as the click listener through
        // BaseDialog.
        int[] clickableIDs = {
                R.id.btn_ok, R.id.btn_cancel, R.id.tv_title
        };
        for (int id : clickableIDs) {
            findViewById(id).setOnClickListener(this);
        }
    }

    // 初始化窗口
    public final void initWindow() {
        // 设置窗口大小和位置
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full-screen window pinned to the bottom, with a slide animation and the background
        // dimmed to 0.7.
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.bottom_pop_anim;
        params.dimAmount = 0.7f;
        window.setAttributes(params);

        // 初始化列表
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    // 刷新列表
    public final void refreshList() {
        // buildRoomAndScenes must run first, because both adapters only read rooms and roomScenes.
        buildRoomAndScenes();
        refreshRoomSpinner();

        SceneAdapter adapter = (SceneAdapter) recyclerView.getAdapter();
        // The list adapter is created once over roomScenes; afterwards a notify is enough.
        if (adapter == null) {
            adapter = new SceneAdapter(R.layout.item_scene, roomScenes);
            adapter.setOnItemClickListener((itemAdapter, view, position) -> onItemClick(itemAdapter, view, position));
            recyclerView.setAdapter(adapter);

            // Shows a no-data item when the current room has no scenes.
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 场景列表项点击事件
     * @param adapter 适配器
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A tap both records the scene and confirms it at once, so the OK button matters only for
        // a preset or null selection.
        selectedScene = (SceneBean) adapter.getItem(position);
        confirmSelection(selectedScene);
    }

    // 确认选择
    public final void confirmSelection(SceneBean selectedScene) {
        // A null choice is rejected with a toast unless allowNoneSelected is set, and the dialog
        // stays open.
        if (!allowNoneSelected && selectedScene == null) {
            showToastRes(R.string.err_choice_scene_null);
            return;
        }
        if (sceneListener != null) {
            sceneListener.onSceneSelected(selectedScene);
        }
        // Closes through super.dismiss, skipping this class's dismiss and therefore the
        // dismissListener.
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    /**
     * 场景适配器
     */
    public class SceneAdapter extends BaseQuickAdapter<SceneBean, BaseViewHolder> {
        public SceneAdapter(int layoutResId, List<SceneBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneBean item) {
            // A row is checked when its scene matches selectedScene by id; its background depends
            // on its position and the item count.
            CheckedTextView tv = helper.findView(R.id.tv_name);
            tv.setText(item.getName());
            tv.setChecked(selectedScene != null && item.matchesId(selectedScene.getId()));
            activity.setListItemBackground(tv, getItemPosition(item), getItemCount());
        }
    }

    /**
     * 场景选择监听器接口
     */
    public interface OnSceneSelectedListener {
        void onSceneSelected(SceneBean scene);
    }

    /**
     * 关闭对话框监听器接口
     */
    public interface OnSceneDialogDismissListener {
        void onDismissed();
    }
}
