/*
 * Lists the scenes of one room, filters them by format or by pending-sync state, and lets the user
 * add, edit, copy, rename, delete, enable, disable, run and sync them. Each remote operation is a
 * DeviceUpdateApi call that returns a sequence number, or -1 when nothing was sent. That number is
 * kept in a per-operation field, and the matching reply or timeout event, delivered on the main
 * thread through EventBus, is routed back by comparing seq values. Start-up loads place settings
 * first, then the scene list, then refreshView redraws everything from scenes.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;

/**
 * All screen state lives in public fields. The list adapter is bound once to the filteredScenes
 * object, so that list must only be refilled in place and never replaced.
 */
public class SceneMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /* 场景编辑页面的请求码 */
    private static final int SCENE_EDITOR_REQ = 7878;

    /// UI ///
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * These views are assigned in initTitleBarViews, so every method that touches them relies on
     * onCreate having run first.
     */
    public RecyclerView recyclerView;
    public Button addButton;
    public TabLayout roomTabLayout;
    public TextView countText;
    public TextView formatText;

    /// 输入数据 ///
    public PlaceSettingsBean placeSettings;

    /// 内部数据 ///
    /* 所有场景 */
    public final List<SceneBean> scenes = new ArrayList<>();
    /* 已过滤的场景列表 */
    public final List<SceneBean> filteredScenes = new ArrayList<>();
    /* 当前房间内各格式的场景数量（-1 全部，-2 待同步） */
    public final Map<Integer, Integer> roomCounts = new HashMap<>();

    /* 请求发送后保存的消息号 */
    public int placeSettingsRequest = -1;
    /* 请求发送后保存的消息号 */
    public int sceneListRequest = -1;
    /* 请求发送后保存的消息号 */
    public int deleteRequest = -1;
    /* 请求发送后保存的消息号 */
    public int renameRequest = -1;
    /* 请求发送后保存的消息号 */
    public int enableRequest = -1;
    /* 请求发送后保存的消息号 */
    public int execRequest = -1;
    /* 请求发送后保存的消息号 */
    public int syncRequest = -1;
    /* 查询启用状态后保存的消息号 */
    public int enableStatusRequest = -1;
    /* 查询删除状态后保存的消息号 */
    public int deleteStatusRequest = -1;

    /* 当前删除或启用/禁用请求的请求编号 */
    public int requestId = -1;

    /* 当前场景格式的过滤设置:
     *   -1 所有格式，
     *   -2 离线待同步（未提交）
     *   其它：具体的格式（0,1,2,3）
     */
    public int formatFilter = -1;

    /* 当前房间标签过滤设置 */
    public int selectedRoomId = 0;
    /* 已刷新的有场景数据的房间 */
    public final List<RoomBean> rooms = new ArrayList<>();


    /** 刷新视图数据
     */
    public final void refreshView() {
        //从场景数据开始，构建过滤的数据
        rebuildScenes();

        //刷新房间切换
        updateRoomTabs();

        //刷新场景数量统计
        formatText.setText(getFormatLabel(formatFilter));
        // The plural form is chosen from the number of visible scenes after filtering, not from
        // the room total.
        countText.setText(getResources().getQuantityString(R.plurals.scene_mgmt_count_format, filteredScenes.size(), filteredScenes.size()));

        //刷新列表
        SceneAdapter adapter = (SceneAdapter) recyclerView.getAdapter();
        // The adapter is created only on the first call and keeps the filteredScenes list itself.
        // Later calls therefore only need notifyDataSetChanged once rebuildScenes has refilled
        // that list.
        if(adapter == null) {
            adapter = new SceneAdapter(R.layout.item_scene_mgmt, filteredScenes);
            // Child clicks reach onSceneChildClick only for view ids registered here, so a new
            // button in item_scene_mgmt needs its id added to this call.
            adapter.addChildClickViewIds(
                    R.id.btn_exec, //立即执行
                    R.id.btn_sync); //同步

            /* 点击操作按钮 */
            adapter.setOnItemChildClickListener((baseQuickAdapter, view, i) ->
                    onSceneChildClick(baseQuickAdapter, view, i));

            /* 长按显示操作菜单 */
            adapter.setOnItemLongClickListener((baseQuickAdapter, view, i) ->
                    onSceneLongClick(baseQuickAdapter, view, i));

            /* 点击编辑场景 */
            adapter.setOnItemClickListener((baseQuickAdapter, view, i) ->
                    onSceneClick(baseQuickAdapter, view, i));

            recyclerView.setAdapter(adapter);

            //设置空数据
            adapter.setUseEmpty(true);
            // The empty layout appears whenever filteredScenes is empty, for example when a format
            // filter matches nothing in the selected room.
            adapter.setEmptyView(R.layout.item_no_data);

        }else {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Rebuilds the room tab row from rooms, reusing tab views by position, then reselects the tab
     * for selectedRoomId. All listeners are removed first, so removeTabAt, addTab and selectTab
     * cannot call setRoomTab and start a nested refreshView while the row is being rewritten.
     */
    public final void updateRoomTabs() {
        roomTabLayout.clearOnTabSelectedListeners();

        //删除多余标签
        for (int i = roomTabLayout.getTabCount() - 1; i >= rooms.size(); i--) {
            // Tabs are trimmed from the end so that indexes below rooms.size() stay valid for
            // reuse. With 4 tabs and 2 rooms, index 3 is removed and then index 2.
            roomTabLayout.removeTabAt(i);
        }

        int index = -1;
        int pick = -1;
        for (RoomBean item : rooms) {
            index++;
            // getTabAt returns null past the last tab, and that is how the loop tells that a new
            // tab is needed.
            TabLayout.Tab tab = roomTabLayout.getTabAt(index);

            if (tab == null) { //添加新标签
                tab = roomTabLayout.newTab();
                // The tag holds the room id, which roomTabListener reads back as an Integer.
                tab.setTag(item.getId());
                tab.setText(item.getName());

                roomTabLayout.addTab(tab);

            } else { //否则刷新标签数据（名称可能变化）
                tab.setTag(item.getId());
                tab.setText(item.getName());
            }

            //检索该选定的房间
            if(item.hasId(selectedRoomId))
                pick = index;
        }

        //如果选定的房间找不到了（没有场景），选定0号房间
        int select = 0;
        // When no tab matched, selection falls back to room 0 and the data is rebuilt with that
        // id. rebuildScenes may itself move the selection to the first scene's room if room 0 has
        // no scenes.
        if(pick == -1) {
            selectedRoomId = 0;
            rebuildScenes();
        } else {
            select = pick;
        }

        // The tab is selected only when its position differs. Because the listener is detached,
        // this moves the highlight without calling setRoomTab.
        if(select != roomTabLayout.getSelectedTabPosition()) {
            TabLayout.Tab tab = roomTabLayout.getTabAt(select);
            roomTabLayout.selectTab(tab, true);
        }

        // The listener is reattached last, so only selections made after this point reach
        // setRoomTab.
        roomTabLayout.addOnTabSelectedListener(roomTabListener);

        // The first tab view may be new or reused, so its margin is applied again on every update.
        fixTabMargin();
    }
    /**
     * A tap on a room tab switches the room filter. Reselect and unselect events are ignored.
     */
    public final TabLayout.OnTabSelectedListener roomTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            //标签的 tag 为房间编号
            int roomId = (Integer) tab.getTag();
            // setRoomTab does nothing when the id already matches, so no rebuild runs for the
            // current room.
            setRoomTab(roomId);
        }
    };


    /** 刷新场景列表
     */
    public final void refreshScenes() {
        // The reply is matched against sceneListRequest in onMqttMessageEvent. A return value of
        // -1 means the query was never sent, so the failure is reported at once.
        sceneListRequest = DeviceUpdateApi.queryAutomations();

        if(sceneListRequest == -1) {
            onLoadFailed();
        }
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The three views bound in bindClickListeners are dispatched here by view id.
        int vid = view.getId();

        if(vid == addButton.getId()) {
            showAddModeDialog();
        }
        /* 房间信息点击 */
        else if(vid == R.id.btn_room) {
            showRoomDialog();
        }
        /* 场景数量点击 */
        else if(vid == R.id.tv_count) {
            showCountFilterDialog();
        }
    }

    /**
     * Each choice carries the scene format later passed to startSceneEditor, not its list
     * position: the second entry opens format 2 and the third opens format 1.
     */
    public final void showAddModeDialog() {
        List<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem(0, getString(R.string.scene_mgmt_add0)));
        list.add(new ChoiceItem(2, getString(R.string.scene_mgmt_add1)));
        list.add(new ChoiceItem(1, getString(R.string.scene_mgmt_add2)));

        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.scene_mgmt_add_mode))
                .setItems(list)
                .setFilterListener(selectedList ->
                        onAddModeSelected(selectedList))
                .show();
    }

//添加模式选择
    private boolean onAddModeSelected(List<ChoiceItem> selectedList) {
        ChoiceItem selected = selectedList.get(0);
        // Only the first selected item is used. Mode 0 with no scene opens the editor for a new
        // scene of this format.
        int format = (int) selected.getData();

        //按选择的格式打开新增场景页面
        startSceneEditor(null, format, 0);
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_mgmt);

        // initTitleBarViews must run before bindClickListeners, which attaches listeners to the
        // views it looks up.
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        //标题
        setTitle(R.string.scene_mgmt_title);

        // The returned button is kept so that onClick can recognise it by id.
        addButton = showTitleBarActionText(R.string.add);
        // fixTabMargin at the end of this method needs roomTabLayout found here, with its strip
        // already holding a first tab view.
        roomTabLayout = findViewById(R.id.tab_room);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        //初始化列表
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        countText = findViewById(R.id.tv_count);
        formatText = findViewById(R.id.tv_format);

        //房间标签设置边距
        fixTabMargin();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        addButton.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);

        findViewById(R.id.btn_room).setOnClickListener(this);
        findViewById(R.id.tv_count).setOnClickListener(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //刷新列表
        if (requestCode == SCENE_EDITOR_REQ) {
            // Any return from an editor started with SCENE_EDITOR_REQ reloads the list, whatever
            // the resultCode.
            refreshScenes();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registration happens before any request is sent, so no reply is missed. onStop
        // unregisters, so replies that arrive while stopped are dropped, and each onStart reloads
        // place settings and then scenes.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // The view is drawn at once from whatever scenes holds. On the first start scenes is
        // empty, so rebuildScenes falls back to a single default room without consulting
        // placeSettings.
        refreshView();
        loadPlaceSettings();
    }

    @Override
    public void onStop() {
        //解绑定 EventBus
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        super.onStop();
    }

//刷新成功
    public final void onScenesLoaded() {
        refreshView();
    }
//刷新失败
    public final void onLoadFailed() {
        // On failure the current list stays on screen and only a toast is shown.
        showLongToast(StringResUtil.getMessage(this, R.string.err_get_scene));
    }


    /**
     * The spinner is stopped immediately and is not tied to the reply, which arrives later through
     * onScenesLoaded or onLoadFailed.
     */
    @Override
    public void onRefresh() {
        //停止动画
        swipeRefreshLayout.setRefreshing(false);

        //加载场景
        refreshScenes();
    }


    /** RecyclerView 子视图点击 */
    private void onSceneChildClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
        // getItem reads the adapter's data, filteredScenes, so i is a position in the filtered
        // list.
        SceneBean scene = (SceneBean) baseQuickAdapter.getItem(i);

        int vid = view.getId();
        /* 立即执行 */
        if(vid == R.id.btn_exec) {
            confirmExec(scene);
        }
        /* 同步 */
        else if(vid == R.id.btn_sync) {
            syncScene(scene);
        }
    }
    
    /** RecyclerView 点击菜单 */
    private boolean onSceneMenuSelected(SceneBean scene, List<ChoiceItem> selectedList) {
        final ChoiceItem selected = selectedList.get(0);
        // The command values are the ones assigned in onSceneLongClick, so they do not depend on
        // where an entry appears in the menu.
        final int cmd = (int) selected.getData();

        //重命名
        if(cmd == 0) {
            showRenameDialog(scene);
        }
        //删除
        else if(cmd == 1) {
            confirmDelete(scene);
        }
        //禁用
        else if(cmd == 2) {
            enableScene(scene, false);
        }
        //启用
        else if(cmd == 3) {
            enableScene(scene, true);
        }
        //以编辑模式 2 打开场景编辑
        else if(cmd == 4) {
            // Mode 2 hands the scene's data to the editor for its format; onSceneLongClick labels
            // this entry as copy.
            startSceneEditor(scene, scene.getCodeFormat(), 2);
        }
        //同步
        else if(cmd == 5) {
            syncScene(scene);
        }

        return true;
    }
//子视图长按(场景的重命名、删除等)
    private boolean onSceneLongClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
        // The menu offers either disable (2) or enable (3) according to the current state, copy
        // (4) only for formats 0 to 2, and sync (5) only for scenes that have unsynced entries.
        SceneBean scene = (SceneBean) baseQuickAdapter.getItem(i);

        List<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem(0, getString(R.string.rename)));
        list.add(new ChoiceItem(1, getString(R.string.del)));
        list.add(scene.isEnabled() ? new ChoiceItem(2, getString(R.string.disable)) : new ChoiceItem(3, getString(R.string.enable)));

        //编辑器以模式 2 打开时另存为新场景
        if(scene.getCodeFormat() >= 0 && scene.getCodeFormat() <= 2) {
            // Format 3 is left out; startSceneEditor sends neither editMode nor the scene list for
            // that format.
            list.add(new ChoiceItem(4, getString(R.string.scene_mgmt_copy)));
        }

        //待同步的场景可发起同步
        if(scene.hasUnsynced()) {
            list.add(new ChoiceItem(5, getString(R.string.scene_mgmt_start_sync)));
        }

        new ChoiceDialog(this)
                .setTitleText2(scene.getName())
                .setItems(list)
                .setFilterListener(selectedList ->
                        onSceneMenuSelected(scene, selectedList))
                .show();

        return true;
    }
//点击场景卡片
    private void onSceneClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
        SceneBean scene = (SceneBean) baseQuickAdapter.getItem(i);
        // Mode 1 opens the existing scene for editing. An unknown format ends in showFormatMessage
        // instead of a page.
        startSceneEditor(scene, scene.getCodeFormat(), 1);
    }


    /** 启用场景
     * @param scene 要修改状态的场景
     * @param enable 启用/禁用
     */
    public final void enableScene(SceneBean scene, boolean enable) {
        //临时设置状态
        scene.setEnable(enable);

        // The new state is set on the scene object before the request, so it shows at once. Every
        // failure path reloads the list through refreshScenes.
        showLoading();

        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE-2, so adding 1 gives 1 to
        // MAX_VALUE-1, never 0 or -1. requestDelete shares this field, so a newer enable or delete
        // overwrites it, and status polling always queries the latest value.
        requestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        // A reply with ret 0 for this seq starts status polling at once through
        // pollEnableStatus(false).
        enableRequest = DeviceUpdateApi.setTaskEnable(scene.getId(), scene.getEnable(), requestId);

        if(enableRequest == -1) {
            onEnableFailed();
        }
    }
//结果错误回调(显示错误,刷新场景列表)
    public void onEnableFailed() {
        dismissLoading();

        //刷新列表
        showLongToast(StringResUtil.getMessage(this, R.string.err_scene_fragment_enable));
        refreshScenes();
    }
//结果成功,发起请求查询
    public final void pollEnableStatus(boolean delay) {
        // When delay is true, retryEnableStatus runs on the UI thread after 2000 ms and calls this
        // method again with false. When it is false, queryTaskStatus is sent for requestId and its
        // seq is stored in enableStatusRequest. A status reply with completed 1 or a non-zero ret
        // ends the loop, while a timeout re-sends the query at once.
        if (delay) {
            ThreadUtils.runOnUiThreadDelayed(this::retryEnableStatus, 2000L);
        } else {
            enableStatusRequest = DeviceUpdateApi.queryTaskStatus(requestId);
        }
    }
//轮询是否成功启用回调
    public void onEnableSuccess() {
        dismissLoading();

        showShortToast(StringResUtil.getMessage(this, R.string.scene_mgmt_enable_success));
        refreshScenes();
    }




//请求删除场景
    public final void requestDelete(int sceneId) {
        showLoading();

        // The range is the same as in enableScene: 1 to MAX_VALUE-1.
        requestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        // queryTaskResult carries the scene id and requestId. An accepted reply starts status
        // polling only after the 2000 ms delay, unlike enable, which polls at once.
        deleteRequest = DeviceUpdateApi.queryTaskResult(sceneId, requestId);

        if(deleteRequest == -1) {
            onDeleteFailed();
        }
    }
//删除错误回调
    public void onDeleteFailed() {
        dismissLoading();

        //刷新列表
        showLongToast(StringResUtil.getMessage(this, R.string.err_del_scene));
        refreshScenes();
    }
//轮询是否删除成功
    public final void pollDeleteStatus(boolean delay) {
        // This uses the same delayed or immediate scheme as pollEnableStatus, with
        // retryDeleteStatus and deleteStatusRequest.
        if (delay)
            ThreadUtils.runOnUiThreadDelayed(this::retryDeleteStatus, 2000L);
        else
            deleteStatusRequest = DeviceUpdateApi.queryTaskStatus(requestId);
    }
//轮询删除成功回调
    public void onDeleteSuccess() {
        dismissLoading();

        showShortToast(StringResUtil.getMessage(this, R.string.scene_mgmt_del_success));
        refreshScenes();
    }
 //删除确认弹窗
    public final void confirmDelete(SceneBean scene) {
        // Only the positive button sends the request. The listener captures the scene and passes
        // just its id.
        new CommonDialog(this)
                .setMessage(getString(R.string.scene_mgmt_del_message, scene.getName()))
                .setTitle(getString(R.string.scene_mgmt_del_title))
                .setOnPositiveListener(new CommonDialog.OnPositiveListener() {
                    @Override
                    public void onPositive() {
                        //请求删除
                        requestDelete(scene.getId());
                    }
                }).show();
    }


//重命名回调(重命名成功回调或失败回调)
    public void onRenameSuccess() {
        dismissLoading();

        showShortToast(R.string.scene_mgmt_rename_success);
        refreshScenes();
    }
    /**
     * Unlike delete and enable failures, a rename failure does not reload the list, because the
     * name was never changed locally.
     */
    public void onRenameFailed() {
        dismissLoading();

        //显示错误
        showLongToast(StringResUtil.getMessage(this, R.string.err_rename_scene));
    }
//重命名弹窗(校验输入,发起请求)
    public final void showRenameDialog(SceneBean scene) {
        // The dialog is prefilled with the current name, capped at 31 characters, and given the
        // message to show for empty input.
        new CommonEditTextDialog<>(this)
                .setText(scene.getName())
                .setTitleText(getString(R.string.rename))
                .setMaxLength(31)
                .setEmptyError(getString(R.string.err_rename_null))
                .setConfirmListener(value ->
                        onRenameConfirmed(scene, value))
                .show();
    }
    private boolean onRenameConfirmed(SceneBean scene, String value) {
        // Surrounding spaces are dropped, so "  Night " is sent as "Night".
        renameScene(scene, value.trim());
        return true;
    }
//请求重命名场景
    public final void renameScene(SceneBean scene, String name) {
        // The reply is matched by renameRequest: ret 0 leads to onRenameSuccess, and anything
        // else, or a -1 here, leads to onRenameFailed.
        showLoading();

        //请求
        renameRequest = DeviceUpdateApi.renameScene(scene.getId(), name);

        if(renameRequest == -1) {
            onRenameFailed();
        }
    }


//同步按钮(点击发起同步请求)
    public final void syncScene(SceneBean scene) {
        showLoading();

        // This sends the scene's unsynced collection. On success a dialog is shown, but the list
        // is not reloaded.
        syncRequest = DeviceUpdateApi.queryDevicesBySns(scene.getUnsynced());

        if(syncRequest == -1) {
            onSyncFailed();
        }
    }
//同步回调(同步失败回调或成功回调)
    public void onSyncFailed() {
        dismissLoading();

        showLongToast(StringResUtil.getMessage(this, R.string.scene_mgmt_sync_fail));
    }
    public void onSyncSuccess() {
        dismissLoading();

        new CommonDialog(this)
                .setTitle(getString(R.string.tips))
                .setMessage(R.string.scene_mgmt_sync_success)
                .setSingleButton(true)
                .show();
    }
//从列表中跳转到编辑场景页面(传递场景当前数据)
    public final void startSceneEditor(SceneBean scene, int defFormat, int mode) {
        // The format picks the editor: 0 SceneAddActivity, 1 SceneAddSnapshotActivity, 2
        // SceneAddTemplate1Activity, 3 QuickActivity; any other value shows showFormatMessage and
        // starts nothing. Modes used here are 0 for a new scene with null, 1 for edit and 2 for
        // the copy menu entry.
        Intent intent;

        switch(defFormat) {
            case 2:
                intent = new Intent(this, SceneAddTemplate1Activity.class);
                break;

            case 1:
                intent = new Intent(this, SceneAddSnapshotActivity.class);
                break;

            case 0:
                intent = new Intent(this, SceneAddActivity.class);
                break;

            case 3:
                intent = new Intent(this, QuickActivity.class);
                break;

            default:
                //异常的格式
                showFormatMessage();
                return;
        }

        /* 设置基本数据 */
        intent.putExtra("placeSettings", new com.google.gson.Gson().toJson(placeSettings));

        //一键配置的不传
        if(defFormat != 3) {
            // Formats 0 to 2 receive the full unfiltered scenes list and editMode as JSON; format
            // 3 gets only placeSettings and, when given, the scene.
            intent.putExtra("scenes", new com.google.gson.Gson().toJson(scenes));
            intent.putExtra("editMode", mode);
        }

        // A null scene, as in add mode, sends no id and no scene extra.
        if(scene != null) {
            intent.putExtra("id", scene.getId());
            intent.putExtra("scene", new com.google.gson.Gson().toJson(scene));
        }

        //统一请求码
        startActivityForResult(intent, SCENE_EDITOR_REQ);
    }
//构建选项列表，添加一些筛选选项
    public final void showCountFilterDialog() {
         // A missing key means the selected room has no scene of that kind, shown as 0. For
         // example, two format-0 scenes (one pending) and one format-2 scene give {-1:3, -2:1,
         // 0:2, 2:1}, so formats 1 and 3 show (0).
         final int format0 = roomCounts.get(0) != null ? roomCounts.get(0) : 0;
         final int format1 = roomCounts.get(1) != null ? roomCounts.get(1) : 0;
         final int format2 = roomCounts.get(2) != null ? roomCounts.get(2) : 0;
         final int format3 = roomCounts.get(3) != null ? roomCounts.get(3) : 0;

        final int countAll = roomCounts.get(-1) != null ? roomCounts.get(-1) : 0;
        final int count2 = roomCounts.get(-2) != null ? roomCounts.get(-2) : 0;

        final String label_all = getFormatLabel(-1) + " (" + countAll + ")";
        final String label_pending = getFormatLabel(-2) + " (" + count2 + ")";

        final String label0 = getFormatLabel(0) + " (" + format0 + ")";
        final String label1 = getFormatLabel(1) + " (" + format1 + ")";
        final String label2 = getFormatLabel(2) + " (" + format2 + ")";
        final String label3 = getFormatLabel(3) + " (" + format3 + ")";

        List<ChoiceItem> items = new ArrayList<>();
        // The first value of each item is the filter passed to setFormatFilter through
        // onFormatSelected.
        items.add(new ChoiceItem(-1, label_all, countAll));
        items.add(new ChoiceItem(-2, label_pending, countAll));
        items.add(new ChoiceItem(0, label0, format0));
        items.add(new ChoiceItem(1, label1, format1));
        items.add(new ChoiceItem(2, label2, format2));
        items.add(new ChoiceItem(3, label3, format3));

        new ChoiceDialog(this)
                .setItems(items)
                .setTitleText2(getString(R.string.choice_hint))
                .setSelectListener(this::onFormatSelected)
                .show();
    }

    private void onFormatSelected(final ChoiceItem selected) {
        int format = (int) selected.getData();
        setFormatFilter(format);
    }

    /**
     * RoomDialog shows the same rooms list used for the tabs, and the pick goes through
     * setRoomTab.
     */
    public final void showRoomDialog() {
        new RoomDialog(this)
                .setRooms(rooms)
                .setListener(this::onRoomSelected)
                .show();
    }

    private void onRoomSelected(final RoomBean selected) {
        setRoomTab(selected.getId());
    }


    /** 显示非预期的格式
     */
    public final void showFormatMessage() {
        new CommonDialog(this)
                .setTitle(getString(R.string.tips))
                .setMessage(R.string.scene_mgmt_format_message)
                .setSingleButton(true)
                .show();
    }


    /**
     * Only a real change triggers refreshView, so picking the current filter again skips the
     * rebuild.
     */
    public final void setFormatFilter(final int format) {
        if(formatFilter != format) {
            formatFilter = format;
            refreshView();
        }
    }

    public final void setRoomTab(final int roomId) {
        if(selectedRoomId != roomId) {
            selectedRoomId = roomId;
            refreshView();
        }
    }


    //刷新场景_列表_适配器
    public class SceneAdapter extends BaseQuickAdapter<SceneBean, BaseViewHolder> {

        public SceneAdapter(int layoutResId, List<SceneBean> data) {
            super(layoutResId, data);
        }


        /**
         * The format tag appears only in the all-formats view and only for scenes that are not
         * pending. Pending rows instead show the sync button with the unsynced count. The divider
         * is visible whenever either of the two is visible.
         */
        @Override
        public void convert(BaseViewHolder holder, SceneBean scene) {
            //是否待同步
            boolean pending = scene.hasUnsynced();

            /* 是否在选择“所有情景”栏 */
            boolean showTagBar = formatFilter == -1 && !pending;

            if (showTagBar)
                holder.setText(R.id.tv_format, getFormatLabel(scene.getCodeFormat()));
            // Text is set only when the tag shows. A recycled row may keep old text, but that view
            // is hidden.
            holder.setGone(R.id.tv_format, !showTagBar);

            //分隔线
            holder.setGone(R.id.view_div, !showTagBar && !pending);

            //仅待同步的场景显示 sync 按钮
            holder.setGone(R.id.btn_sync, !pending);

            holder.setText(R.id.btn_sync, String.valueOf(scene.getUnsyncedCount()));

            holder.setText(R.id.tv_id, SceneMgmtActivity.this.getString(R.string.scene_mgmt_id, scene.getId()));
            holder.setText(R.id.tv_name, scene.getName());
            // The run button is disabled for disabled scenes, while the row itself still opens the
            // editor and the long-press menu.
            holder.setEnabled(R.id.btn_exec, scene.isEnabled());
        }
    }


    @Override
    public void onTitleBarClick() {
        // A title bar tap scrolls the list back to the top.
        recyclerView.smoothScrollToPosition(0);
    }


    /**
     * Relies on the TabLayout's first child being a LinearLayout strip that holds at least one tab
     * view. Only the first child of the first tab gets wrap-content params with a right margin of
     * dp_3; other tabs are left as they are.
     */
    public final void fixTabMargin() {
        //*** 设置间距 ***//
        LinearLayout tabStrip = (LinearLayout) roomTabLayout.getChildAt(0);

        ViewGroup tab0 = (LinearLayout) tabStrip.getChildAt(0);

        //设置边距
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dp_3), 0);
        tab0.getChildAt(0).setLayoutParams(params); //第一个标签的子视图
    }


    /**
     * Maps filter and format values to labels: -1 all, -2 pending sync, 0 to 3 their format names,
     * and any other value the unknown label.
     */
    public final String getFormatLabel(final int format) {
        String label;

        if(format == -1) {
            label = getString(R.string.scene_mgmt_format_all);

        }else if(format == -2) {
            label = getString(R.string.scene_mgmt_pending_sync);

        }else if(format == 0) {
            label = getString(R.string.scene_mgmt_format_0);

        }else if(format == 1) {
            label = getString(R.string.scene_mgmt_format_1);

        }else if(format == 2) {
            label = getString(R.string.scene_mgmt_format_2);

        }else if(format == 3) {
            label = getString(R.string.scene_mgmt_format_3);

        }else {
            label = getString(R.string.scene_mgmt_format_unknown);
        }

        return label;
    }


    /** 创建过滤的场景视图数据 */
    public void rebuildScenes() {
        // Refills filteredScenes, roomCounts and rooms in place from scenes, selectedRoomId and
        // formatFilter. The adapter and the tabs read these lists, so this must run before they
        // are redrawn.
        filteredScenes.clear();
        roomCounts.clear();

        //验证更新房间后，已选中的房间是否还有数据
        boolean has = false;
        // If the selected room no longer has any scene, selection moves to the first scene's room
        // in list order, or to 0 when there are no scenes. With scenes in rooms 3 and 1 (3 listed
        // first), a selection of 5 becomes 3.
        for (SceneBean item : scenes) {
            if (item.getRoom() == selectedRoomId) {
                has = true;
                break;
            }
        }

        //已选中的房间，变更为默认选择（第一个场景的房间）
        if (!has) {
            if(!scenes.isEmpty())
                selectedRoomId = scenes.get(0).getRoom();
            else
                selectedRoomId = 0;
        }

        //重置已有场景数据的房间列表
        Map<Integer, Integer> availableRooms = new HashMap<>();

        //按房间加载筛选的场景
        for (SceneBean scene : scenes) {
            // availableRooms acts as a set of every room id that has at least one scene, across
            // all rooms, not just the selected one.
            int room = scene.getRoom();

            //仅记录已有场景的房间
            if (availableRooms.get(room) == null)
                availableRooms.put(room, room);

            //筛选房间
            if (selectedRoomId != room) {
                // Counting and filtering below apply only to the selected room, so roomCounts
                // describes that room alone.
                continue;
            }

            //所有场景计数
            if (roomCounts.get(-1) == null)
                roomCounts.put(-1, 1);
            else {
                // -1 counts every scene in the room, -2 those with unsynced entries, and each
                // format key its own scenes. A pending format-0 scene therefore adds 1 to -1, -2
                // and 0.
                int countAll = roomCounts.get(-1);
                roomCounts.put(-1, countAll + 1);
            }

            /* 等待同步的计数 */
            if(scene.hasUnsynced()) {
                if (roomCounts.get(-2) == null)
                    roomCounts.put(-2, 1);
                else {
                    int count2 = roomCounts.get(-2);
                    roomCounts.put(-2, count2 + 1);
                }
            }

            int format = scene.getCodeFormat();

            if (roomCounts.get(format) == null)
                roomCounts.put(format, 1);
            else {
                int count = roomCounts.get(format);
                roomCounts.put(format, count + 1);
            }

            //过滤筛选的格式
            if(formatFilter == -2) {
                // Filter -2 keeps only pending scenes of any format, -1 keeps all, and any other
                // value keeps only scenes of exactly that format.
                if(!scene.hasUnsynced()) {
                    continue;
                }

            }else if (formatFilter != -1 && formatFilter != format) {
                continue;
            }

            //该场景未被过滤
            filteredScenes.add(scene);
        }

        //排序
        Collections.sort(filteredScenes, (s1, s2) -> compareScenesByName(s1, s2));

        //重置已有场景的房间列表
        rooms.clear();

        //设置已刷新出场景的房间列表
        for (Integer item : availableRooms.keySet()) {
            //查看该房间的名称
            RoomBean room = placeSettings.findRoom(item);
            //找不到的房间显示为无效房间
            if (room == null)
                room = new RoomBean(item, 0, getString(R.string.room_invalid));

            // This loop calls placeSettings.findRoom, so placeSettings must already be set
            // whenever scenes holds data; the settings-then-scenes load order provides that. A
            // room missing from the settings still gets an entry, labelled room_invalid, so its
            // scenes stay reachable.
            rooms.add(room);
        }

        //没有场景时，添加默认房间
        if (rooms.isEmpty()) {
            //0|全局房间
            PlaceSettingsBean placeSettings = this.placeSettings;
            // With no scenes exactly one room remains: room 0 from the settings, or a locally
            // built room0 entry before the settings have loaded.
            if (placeSettings == null)
                rooms.add(new RoomBean(0, 0, getString(R.string.room0)));
            else
                rooms.add(placeSettings.findRoom(0));
        }

        //排序
        Collections.sort(rooms, (RoomBean t1, RoomBean t2) -> compareRoomsByOrder(t1, t2));
    }


    /* ----------------- */
    /* + 以下为消息交互 + */
    /* ----------------- */
    /* 加载位置设置 */
    public final void loadPlaceSettings() {
        // The loading indicator stays up through the settings request. onPlaceSettingsLoaded
        // dismisses it and then starts the scene query, which runs without it.
        showLoading();

        placeSettingsRequest = DeviceUpdateApi.syncPlaceInfo();

        if(placeSettingsRequest == -1)
            showPlaceSettingsError();
    }
//请求错误回调(提示,点击重试则重新请求位置设置)
    public final void showPlaceSettingsError() {
        dismissLoading();

        // Retry runs loadPlaceSettings again, and Back closes the screen through exitOnError.
        new CommonDialog(this)
                .setMessage(getString(R.string.err_get_place_settings))
                .setTitle(getString(R.string.error))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setOnPositiveListener(this::retryPlaceSettings)
                .setOnNegativeListener(this::exitOnError)
                .show();
    }
    private boolean retryPlaceSettings() {
        loadPlaceSettings();
        return true;
    }
//位置设置请求回调
    public final void onPlaceSettingsLoaded() {
        dismissLoading();
        refreshScenes();
    }
//对话框点击返回
    private boolean exitOnError() {
        finish();
        return true;
    }


    /** 立即执行场景 */
    private boolean onExecConfirmed(SceneBean scene) {
        requestExec(scene);
        return true;
    }
//立即执行请求
    public final void requestExec(SceneBean scene) {
        showLoading();

        // queryScene runs the scene with this id, and its seq is stored in execRequest for the
        // reply.
        execRequest = DeviceUpdateApi.queryScene(scene.getId());

        if(execRequest == -1) {
            onExecFailed();
        }
    }
//请求错误回调(隐藏加载框,展示错误提示)
    public void onExecFailed() {
        dismissLoading();

        showLongToast(StringResUtil.getMessage(this, R.string.scene_mgmt_exec_fail));
    }
//请求成功回调(隐藏加载框,显示提示)
    public void onExecSuccess() {
        dismissLoading();

        showShortToast(R.string.scene_mgmt_exec_success);
    }
//立即执行确认弹窗
    public final void confirmExec(SceneBean scene) {
        new CommonDialog(this)
                .setMessage(getString(R.string.scene_mgmt_exec_message, scene.getName()))
                .setTitle(getString(R.string.scene_mgmt_exec))
                .setOnPositiveListener(() -> onExecConfirmed(scene))
                .show();
    }
//场景按名称排序
    public static int compareScenesByName(SceneBean b1, SceneBean b2) {
        // Names compare as String.compareTo does, by UTF-16 code units and case-sensitive, so "B"
        // sorts before "a".
        return b1.getName().compareTo(b2.getName());
    }

    //房间排序
    public static int compareRoomsByOrder(RoomBean r1, RoomBean r2) {
        // Rooms sort by ascending id: ids 3 and 1 give 2, so room 1 comes first.
        return r1.getId() - r2.getId();
    }

    /**
     * Each reply's seq is compared against the stored request numbers in a fixed order; the first
     * match wins, and replies that match none are ignored. ret 0 means the device side accepted
     * the request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        final int seq = event.getSeq();
        final int ret = event.getRet();
        // --- 设置信息消息 ---//
        if(seq == placeSettingsRequest) {
            // A null result from the parser leads to the retry dialog, and the next scene load
            // waits for a successful retry.
            placeSettings = MqttResponseParser.parsePlaceSettings(event);

            if(placeSettings != null) {
                onPlaceSettingsLoaded();
            }
            //解析出错
            else {
                showPlaceSettingsError();
            }

            //--- 场景列表获得 ---//
        }else if (seq == sceneListRequest) {

            // loadSceneList fills scenes and reports success, and only success triggers a redraw.
            if(MqttResponseParser.loadSceneList(event, scenes)) {
                //成功则处理场景数据
                onScenesLoaded();
            } else {
                onLoadFailed();
            }

        }// --- 交互式启用/禁用结果消息 ---//
        else if (seq == enableRequest) {
            if(ret == 0) {
                //成功则继续轮询结果
                pollEnableStatus(false);

            } else {
                onEnableFailed();
            }

            //--- 交互式启用/禁用轮询结果消息 ---//
        }else if (seq == enableStatusRequest) {
            if(ret != 0) {
                onEnableFailed();
                //成功
            } else {
                // completed defaults to 0, so a missing field counts as unfinished and the query
                // is sent again after 2000 ms.
                int status = event.getDataInt("completed", 0);

                if (status == 1) {
                    onEnableSuccess();
                } else {
                    pollEnableStatus(true);
                }
            }

            //--- 交互式删除:请求结果消息 ---//
        }else if (seq == deleteRequest) {

            // An accepted delete waits 2000 ms before the first status query.
            if(ret == 0) {
                //成功则继续轮询结果
                pollDeleteStatus(true);

            } else {
                onDeleteFailed();
            }

            //--- 交互式删除：轮询结果消息 ---//
        }else if (seq == deleteStatusRequest) {

            if(ret != 0) {
                onDeleteFailed();

            } else {
                int status = event.getDataInt("completed", 0);

                if (status == 1)
                    onDeleteSuccess();
                else
                    pollDeleteStatus(true);
            }

            //--- 重命名结果消息 ---//
        }else if (seq == renameRequest) {
            if(ret == 0) {
                onRenameSuccess();

            } else {
                onRenameFailed();
            }

            //--- 立即执行 ---//
        }else if (seq == execRequest) {
            if(ret == 0) {
                onExecSuccess();

            } else {
                onExecFailed();
            }

            //--- 同步编排结果消息 ---//
        }else if (seq == syncRequest) {
            if(ret == 0) {
                onSyncSuccess();

            } else {
                onSyncFailed();
            }
        }
    }


    /**
     * Timeouts end most operations as failures, but a timed-out status query for enable or delete
     * is sent again at once, so polling continues.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        final int seq = event.getSeq();
        //--- 场景列表 ---//
        if(seq == sceneListRequest) {
            onLoadFailed();

            //--- 交互式启用/禁用 ---//
        }else if (seq == enableRequest) {
            onEnableFailed();

            //--- 交互式启用/禁用轮询结果消息 ---//
        }else if (seq == enableStatusRequest) {
            pollEnableStatus(false);

            //--- 交互式删除 ---//
        }else if (seq == deleteRequest) {
            onDeleteFailed();

            //--- 交互式删除：轮询结果消息 ---//
        }else if (seq == deleteStatusRequest) {
            pollDeleteStatus(false);

            //--- 重命名结果消息 ---//
        }else if (seq == renameRequest) {
            onRenameFailed();

            //--- 设置信息消息 ---//
        }else if (seq == placeSettingsRequest) {
            showPlaceSettingsError();

            //--- 立即执行 ---//
        }else if (seq == execRequest) {
            onExecFailed();
            
            //--- 同步编排结果消息 ---//
        }else if (seq == syncRequest) {
            onSyncFailed();
        }
    }

    /**
     * Used as method references by runOnUiThreadDelayed, these send the status query without a
     * further delay.
     */
    private void retryDeleteStatus() {
        pollDeleteStatus(false);
    }

    private void retryEnableStatus() {
        pollEnableStatus(false);
    }


}
