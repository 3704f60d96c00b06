/*
 * Lists the rooms of a place and lets the user add, modify and delete them, with every change sent
 * as a request through DeviceUpdateApi. Each call's returned ID is stored in one of four
 * request-ID fields. The MQTT result or timeout arrives later through EventBus, and the handler
 * picks the operation by matching the event's sequence number against those fields. After any
 * successful change the list is synced again, and a sync response replaces mList and redraws the
 * adapter. EventBus is registered only between onStart and onStop, and onStart always starts a
 * fresh sync.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 房间设置界面
 */
public class RoomMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Each field holds the value returned by the DeviceUpdateApi call that started that operation,
     * and MQTT events are matched against them; the code treats -1 as a request that was not sent.
     */
    public int mSyncRequestId = -1; // 同步请求ID
    public int mDeleteRequestId = -1; // 删除请求ID
    public int mAddRequestId = -1; // 添加请求ID
    public int mModifyRequestId = -1; // 修改请求ID
    /**
     * This is the same list object handed to RoomAdapter, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    public final List<RoomBean> mList = new ArrayList<>(); // 房间列表
    /**
     * A working copy built by showConfigDialog, so editing the ID or name never changes the list
     * row; the list changes only after a successful request is followed by a sync.
     */
    public RoomBean mRoom; // 房间临时对象（用于配置界面）
    public ConfigDialog mDialog; // 配置对话框
    /**
     * Cleared after the first tip, so the tip for more than 5 rooms appears at most once per
     * activity instance.
     */
    public boolean mTips = true; // 显示tips标志

    // UI控件
    public Button mAdd;
    /**
     * Shows the room count text set in refreshList.
     */
    public TextView mRoom3;
    public SwipeRefreshLayout mRefresh;
    public RecyclerView mRecycler;

    /**
     * 退出界面
     */
    private boolean closeActivity() {
        // Used as the negative action of the sync error dialog, so choosing back after a failed
        // sync leaves the screen.
        finish();
        return true;
    }

    /**
     * 删除房间
     */
    private void deleteRoom(RoomBean room) {
        // Reached only from the positive button of the confirmation dialog in confirmDelete.
        requestDelete(room);
    }

    /**
     * 房间适配器(RecyclerView)
     */
    public class RoomAdapter extends BaseQuickAdapter<RoomBean, BaseViewHolder> {

        public RoomAdapter(int layoutResId, List<RoomBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, RoomBean item) {
            // The int ID is concatenated with "" so the text overload is used; a bare int would
            // select the string-resource overload.
            helper.setText(R.id.tv_seq, item.getId() + "");
            helper.setText(R.id.tv_name, item.getName());
            View root = helper.findView(R.id.root);
            // Passes the row's position and the total row count, so the background can depend on
            // where the row sits in the list.
            setListItemBackground(root, getItemPosition(item), getItemCount());
        }
    }

    /**
     * 设置房间ID（ConfigDialog）
     */
    private boolean updateRoomId(RoomBean room, String result) {
        // The edit dialog is set for numeric input of at most 5 characters in the range 1 to
        // 65535, so the parsed value fits an int, e.g. "65535".
        room.setId(Integer.parseInt(result));
        // Rewrites both dialog fields from the changed copy.
        showRoomInfo(room);
        return true;
    }

    /**
     * 设置房间名称（ConfigDialog）
     */
    private boolean updateRoomName(RoomBean room, String result) {
        room.setName(result);
        showRoomInfo(room);
        return true;
    }

    /**
     * 列表选项点击
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        RoomBean room = (RoomBean) adapter.getItem(position);
        int id = view.getId();
        // Both child views are registered with addChildClickViewIds in refreshList; any other view
        // ID is ignored.
        if (id == R.id.btn_delete) {
            confirmDelete(room);
        } else if (id == R.id.btn_modify) {
            showConfigDialog(room);
        }
    }

    /**
     * 配置对话框点击
     * 确认添加/修改房间、编辑ID和名称
     */
    private boolean onConfigClick(RoomBean item, View view) {
        int id = view.getId();
        if (id == R.id.tv_ok) {
            // item is null in add mode and holds the original row in modify mode, but the copy in
            // mRoom is what is sent. When the copy is invalid, a message appears only for an empty
            // name; any other invalid state shows nothing.
            if (mRoom.isValid()) {
                if (item == null)
                    requestAdd(mRoom);
                else
                    requestModify(mRoom);
            } else if (TextUtils.isEmpty(mRoom.getName()))
                showLongToast(R.string.room_mgmt_name_null);
        } else if (id == R.id.tv_id)
            editRoomId(mRoom);
        else if (id == R.id.tv_name)
            editRoomName(mRoom);
        // Returns false for every view; this screen closes the dialog itself in onAddSuccess and
        // onModifySuccess.
        return false;
    }

    /**
     * 执行添加房间请求
     */
    public final void requestAdd(RoomBean room) {
        showLoading();
        // Stores the ID so onMqttMessageEvent can route the reply here; dismissing the loading
        // view is left to showAddResult or onAddSuccess.
        mAddRequestId = DeviceUpdateApi.updateRoom(room);
        if (mAddRequestId == -1)
            showAddResult(-1);
    }

    /**
     * 显示添加房间结果
     */
    public final void showAddResult(int ret) {
        dismissLoading();

        // 提示信息
        String text = null;
        // Codes 101 and 102 get their own messages; any other value, including -1 from an unsent
        // request or a timeout, gets the generic one. For example, ret 102 shows
        // room_mgmt_add_message_102.
        switch (ret) {
            case 101:
                text = getString(R.string.room_mgmt_add_message_101);
                break;
            case 102:
                text = getString(R.string.room_mgmt_add_message_102);
                break;
            default:
                text = getString(R.string.room_mgmt_add_message);
                break;
        }

        // The config dialog is not dismissed on failure, so the user can correct the values and
        // confirm again.
        new CommonDialog(this)
                .setMessage(text)
                .setTitle(getString(R.string.room_mgmt_add_title))
                .setCancelable(true)
                .show();
    }

    /**
     * 执行添加房间成功后的操作
     */
    public final void onAddSuccess() {
        // 关闭对话框
        mDialog.dismiss();
        // The new room shows in the list only after the sync started below returns.
        dismissLoading();

        // 显示添加结果
        showShortToast(R.string.room_mgmt_add_message_success);

        // 刷新列表
        requestSync();
    }

    /**
     * 选择房间并确认删除
     */
    public final void confirmDelete(RoomBean room) {
        // 删除确认框
        new CommonDialog(this)
                .setMessage(getString(R.string.room_mgmt_del_confirm, room.getName()))
                .setTitle(getString(R.string.tips))
                .setCancelable(false)
                .setOnPositiveListener(() -> {
                    // The request is sent only after the user confirms, and the dialog cannot be
                    // cancelled by touching outside it.
                    deleteRoom(room);
                })
                .show();
    }

    /**
     * 执行删除房间请求
     */
    public final void requestDelete(RoomBean room) {
        showLoading();
        // Only the room ID is sent.
        mDeleteRequestId = DeviceUpdateApi.deleteRoomById(room.getId());
        if (mDeleteRequestId == -1)
            showDeleteResult(-1);
    }

    /**
     * 显示删除房间结果
     */
    public final void showDeleteResult(int ret) {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.room_mgmt_del_message)
                .setTitle(getString(R.string.room_mgmt_del_title))
                .setCancelable(true)
                .show();
    }

    /**
     * 执行删除房间成功后的操作
     */
    public final void onDeleteSuccess() {
        dismissLoading();

        // 显示删除成功
        showShortToast(R.string.room_mgmt_del_success);

        // 刷新列表
        requestSync();
    }

    /**
     * 处理标题栏添加按钮点击
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A null item opens the config dialog in add mode.
        if (v.getId() == R.id.btn_title_bar_action)
            showConfigDialog(null);
    }

    /**
     * 打开房间配置界面（对话框），item为空时，显示“添加”界面，否则显示“修改”界面
     *
     * @param item 要修改的对象，为空时表示要添加
     */
    public final void showConfigDialog(RoomBean item) {
        int title;
        if (item != null) {
            title = R.string.modify;
            // A copy, so edits stay out of mList until the server confirms.
            mRoom = new RoomBean(item.getId(), item.getIcon(), item.getName());
        } else {
            // The ID is taken from nextAvailableId over the current list, with icon 1 and an empty
            // name, so a name must be entered before confirming.
            mRoom = new RoomBean(RoomBean.nextAvailableId(mList), 1, "");
            title = R.string.add;
        }

        // mDialog is replaced on each open, and the success handlers dismiss whichever dialog is
        // current.
        mDialog = new ConfigDialog(this, R.layout.dialog_room_config);
        mDialog.setTitle(getString(title))
                .setClickViews(R.id.tv_name,R.id.tv_id)
                .setOnViewClickListener((dialogView) -> {
                    // item is captured here and decides in onConfigClick between an add request
                    // and a modify request.
                    return onConfigClick(item, dialogView);
                })
                .show();

        // 修改房间ID不可用
        if (item != null) {
            // In modify mode the ID stays fixed and only the name can change.
            mDialog.setEditable(R.id.tv_id, false);
        }

        // 显示房间信息
        showRoomInfo(mRoom);
    }

    /**
     * 显示房间信息（配置界面的ID号和名称显示）
     */
    public final void showRoomInfo(RoomBean room) {
        // The ID goes through "" concatenation so the text overload is used, as in the adapter.
        mDialog.setText(R.id.tv_id, room.getId() + "");
        mDialog.setText(R.id.tv_name, room.getName());
    }

    /**
     * 初始化界面
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_mgmt);
        // initTitleBarViews assigns mAdd and mRefresh, which bindClickListeners uses, so the order
        // matters.
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * 执行修改房间成功后的操作
     */
    public final void onModifySuccess() {
        // 关闭配置对话框
        mDialog.dismiss();
        dismissLoading();

        // 显示修改成功
        showShortToast(R.string.room_mgmt_modify_success);

        // 刷新列表
        requestSync();
    }

    /**
     * MQTT消息
     * 处理MQTT指令返回的结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getSeq();
        int ret = event.getRet();
        // The IDs are checked in order and the first match wins; an event matching none of them is
        // ignored.
        if (requestId == mSyncRequestId) {
            // 同步请求
            PlaceSettingsBean data = MqttResponseParser.parsePlaceSettings(event);
            // Success needs ret 0, parsed settings and a non-null room list. An empty list still
            // counts as success and shows the empty view.
            if (ret == 0 && data != null && data.getRooms() != null) {
                // The list is refilled in place because the adapter holds this same list.
                mList.clear();
                mList.addAll(data.getRooms());
                refreshList();
            } else {
                showSyncError();
            }
        } else if (requestId == mDeleteRequestId) {
            // 删除请求
            if (ret == 0) {
                // 删除房间成功
                onDeleteSuccess();
            } else {
                showDeleteResult(ret);
            }
        } else if (requestId == mAddRequestId) {
            if (ret == 0) {
                // 添加房间成功
                onAddSuccess();
            } else {
                showAddResult(ret);
            }
        } else if (requestId == mModifyRequestId) {
            // Non-zero codes go to showModifyResult, which maps 101 and 102 to their own messages.
            if (ret == 0) {
                // 修改房间成功
                onModifySuccess();
            } else {
                showModifyResult(ret);
            }
        }
    }

    /**
     * MQTT消息
     * 处理MQTT指令发布超时的消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getSeq();
        // A timeout is reported like an unsent request: -1 selects the generic message in each
        // result dialog.
        if (requestId == mSyncRequestId) {
            // 同步请求
            showSyncError();
        } else if (requestId == mAddRequestId)
            showAddResult(-1);
        else if (requestId == mDeleteRequestId)
            showDeleteResult(-1);
        else if (requestId == mModifyRequestId)
            showModifyResult(-1);
    }

    /**
     * 绑定MQTT事件、启动自动同步
     */
    @Override
    public void onStart() {
        super.onStart();
        // Replies that arrive while stopped are not delivered; the sync below reloads the list on
        // return.
        EventBus.getDefault().register(this);
        // Installs the adapter and empty view before the first sync reply, so the screen has a
        // list at once.
        refreshList();
        requestSync();
    }

    /**
     * 关闭MQTT事件
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * 绑定按钮点击事件
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        mAdd.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);
    }

    /**
     * 初始化UI组件引用
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.room_mgmt_title);
        mAdd = showTitleBarActionText(R.string.add);
        mRefresh = findViewById(R.id.swipeRefreshLayout);
        mRoom3 = findViewById(R.id.tv_room);
        mRecycler = findViewById(R.id.recycler_view);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * 标题栏点击
     * 滚动到顶部
     */
    @Override
    public void onTitleBarClick() {
        mRecycler.smoothScrollToPosition(0);
    }

    /**
     * 列表下拉刷新触发处理
     */
    @Override
    public void onRefresh() {
        requestSync();
    }

    /**
     * 同步房间
     */
    public final void requestSync() {
        // The spinner is turned off by refreshList on success or by showSyncError.
        mRefresh.setRefreshing(true);
        mSyncRequestId = DeviceUpdateApi.syncPlaceInfo();
        if (mSyncRequestId == -1) {
            showSyncError();
        }
    }

    /**
     * 显示同步错误信息
     */
    public final void showSyncError() {
        mRefresh.setRefreshing(false);
        // The dialog cannot be cancelled, so the user must choose retry, which syncs again, or
        // back, which closes the screen.
        new CommonDialog(this)
                .setMessage(StringResUtil.getMessage(this, R.string.room_mgmt_sync_message))
                .setTitle(getString(R.string.room_mgmt_sync_title))
                .setCancelable(false)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(() -> {
                    requestSync();
                })
                .setOnNegativeListener(() -> closeActivity())
                .show();
    }

    /**
     * 列表显示数据
     * 1、当房间数量超过5个时，显示温馨提示
     */
    public final void refreshList() {
        mRefresh.setRefreshing(false);
        // The adapter is created on the first call, from onStart; later calls only notify it of
        // changes to mList.
        RoomAdapter adapter = (RoomAdapter) mRecycler.getAdapter();
        if (adapter == null) {
            adapter = new RoomAdapter(R.layout.item_room_mgmt, mList);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);

            // Item点击事件
            adapter.setOnItemChildClickListener((adapter1, view, position) -> {
                onItemChildClick(adapter1, view, position);
            });

            // 适配器
            mRecycler.setAdapter(adapter);

            // 默认空的View
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else
            adapter.notifyDataSetChanged();

        // 显示房间数量
        mRoom3.setText(getResources().getQuantityString(R.plurals.room_mgmt_count, mList.size(), mList.size()));

        // 房间数量超过5个，提醒
        if (mList.size() > 5 && mTips) {
            showLongToast(R.string.room_mgmt_tips);
            mTips = false; // 提醒一次后取消提醒
        }
    }

    /**
     * 编辑房间ID
     */
    public final void editRoomId(RoomBean room) {
        // Input is limited to digits and at most 5 characters. Empty or out-of-range values (1 to
        // 65535) are rejected with room_mgmt_id_invalid before updateRoomId runs.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.room_mgmt_id))
                .setHint(R.string.room_mgmt_id_hint)
                .setMaxLength(5)
                .setNumberInput()
                .setText(room.getId() + "")
                .setEmptyError(R.string.room_mgmt_id_invalid)
                .setRange(R.string.room_mgmt_id_invalid, 1, 65535)
                .setConfirmListener((result) -> {
                    return updateRoomId(room, result);
                })
                .show();
    }

    /**
     * 编辑房间名称
     */
    public final void editRoomName(RoomBean room) {
        // Names are limited to 32 characters, and an empty name is rejected with
        // room_mgmt_name_null before updateRoomName runs.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.room_mgmt_name))
                .setHint(R.string.room_mgmt_name_hint)
                .setMaxLength(32)
                .setText(room.getName())
                .setEmptyError(R.string.room_mgmt_name_null)
                .setConfirmListener((result) -> {
                    return updateRoomName(room, result);
                })
                .show();
    }

    /**
     * 请求修改房间
     * @param room 房间信息
     */
    public final void requestModify(RoomBean room) {
        showLoading();
        // Modify uses saveRoom and add uses updateRoom, and each has its own request-ID field for
        // routing the reply.
        mModifyRequestId = DeviceUpdateApi.saveRoom(room);
        if (mModifyRequestId == -1) {
            showModifyResult(-1);
        }
    }

    /**
     * 显示修改房间结果
     */
    public final void showModifyResult(int ret) {
        dismissLoading();
        String message = null;
        // The same mapping as for add: 101 and 102 get their own messages, and any other value,
        // including -1, gets the generic message.
        switch (ret) {
            case 101:
                message = getString(R.string.room_mgmt_modify_message_101);
                break;
            case 102:
                message = getString(R.string.room_mgmt_modify_message_102);
                break;
            default:
                message = getString(R.string.room_mgmt_modify_message);
        }
        new CommonDialog(this)
                .setMessage(message)
                .setTitle(getString(R.string.room_mgmt_modify_title))
                .setCancelable(true)
                .show();
    }
}
