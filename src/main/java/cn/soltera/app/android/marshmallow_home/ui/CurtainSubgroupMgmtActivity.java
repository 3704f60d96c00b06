/*
 * Shows a place's curtain subgroups in a swipe-refresh list and lets the user add, modify and
 * delete them through device requests sent by DeviceUpdateApi. Each request returns a sequence
 * number, which is stored in one of four request-code fields. Replies and timeouts arrive later as
 * EventBus events on the main thread and are matched against those fields to pick the handler. A
 * successful add, modify or delete starts a fresh sync, and a successful sync replaces the shared
 * subgroups list that the adapter shows. Add and modify go through a ConfigDialog that edits a
 * copy held in editingBean, with separate text dialogs for the id and the name.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.KeyboardUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 分组管理界面
 */
public class CurtainSubgroupMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Its spinner is switched on by loadSubgroups and off by refreshList and showSyncError, so it
     * shows while a sync request is outstanding.
     */
    public SwipeRefreshLayout refreshLayout;

    /**
     * 列表界面
     */
    public RecyclerView recyclerView;

    /**
     * 添加按钮
     */
    public Button addButton;

    /**
     * 显示列表数量
     */
    public TextView countView;

    /**
     * 数据同步操作
     */
    public int syncRequestCode = -1;

    /**
     * 删除操作
     */
    public int deleteRequestCode = -1;

    /**
     * 添加操作
     */
    public int addRequestCode = -1;

    /**
     * 修改操作
     */
    public int modifyRequestCode = -1;

    /**
     * 所有分组
     */
    public final List<SubgroupBean> subgroups = new ArrayList<>();

    /**
     * 正在配置的分组Bean
     */
    public SubgroupBean editingBean;

    /**
     * 配置对话框
     */
    public ConfigDialog configDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curtain_subgroup_mgmt);
        // The views must be found before bindClickListeners runs, because it attaches listeners to
        // addButton and refreshLayout, which initTitleBarViews assigns.
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * Matches a reply's sequence number against the pending request codes. The chain tests sync
     * first, then delete, add and modify, so a number equal to more than one code is handled only
     * by the first match. A ret of 0 counts as success. For a sync, the parsed settings and their
     * curtain subgroup list must also be non-null, or the error dialog is shown instead. Replies
     * whose number matches no code are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == syncRequestCode) {
            PlaceSettingsBean placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (ret == 0 && placeSettings != null && placeSettings.getCurtainsSubgroups() != null) {
                // Clearing and refilling the same list object keeps the adapter, which was built
                // over this list, in step before refreshList notifies it.
                subgroups.clear();
                subgroups.addAll(placeSettings.getCurtainsSubgroups());
                refreshList();
            } else {
                showSyncError();
            }
        } else if (seq == deleteRequestCode) {
            if (ret == 0) {
                onDeleteSuccess();
            } else {
                showDeleteResult(ret);
            }
        } else if (seq == addRequestCode) {
            if (ret == 0) {
                onAddSuccess();
            } else {
                showAddResult(ret);
            }
        } else if (seq == modifyRequestCode) {
            if (ret == 0) {
                onModifySuccess();
            } else {
                showModifyResult(ret);
            }
        }
    }

    /**
     * A publish timeout goes down the same result paths with ret -1, which falls to the generic
     * failure message in showAddResult and showModifyResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == syncRequestCode) {
            showSyncError();
        } else if (seq == addRequestCode) {
            showAddResult(-1);
        } else if (seq == deleteRequestCode) {
            showDeleteResult(-1);
        } else if (seq == modifyRequestCode) {
            showModifyResult(-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limit event delivery to the period between
        // the two callbacks.
        EventBus.getDefault().register(this);
        // refreshList runs before loadSubgroups because it turns the spinner off. In the reverse
        // order, the spinner started by the sync would be hidden at once.
        refreshList();
        loadSubgroups();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Clicks go to onClick, which opens the config dialog in add mode for the title bar action
        // id.
        addButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.curtain_subgroup_mgmt_title);
        addButton = showTitleBarActionText(R.string.add);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        countView = findViewById(R.id.tv_count);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Binds each SubgroupBean to a row showing its id and name. It is built over the activity's
     * subgroups list itself, so refilling that list and calling notifyDataSetChanged is enough to
     * redraw.
     */
    public class SubgroupAdapter extends BaseQuickAdapter<SubgroupBean, BaseViewHolder> {

        public SubgroupAdapter(int layoutResId, List<SubgroupBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SubgroupBean item) {
            helper.setText(R.id.tv_seq, "" + item.getId());
            helper.setText(R.id.tv_name, item.getName());

            setListItemBackground(helper.findView(R.id.root), getItemPosition(item), getItemCount());
        }
    }

    /**
     * Stops the spinner and offers retry, which calls loadSubgroups again, or back, which finishes
     * the activity. It is used both when the sync cannot be sent and when its reply fails or times
     * out.
     */
    public final void showSyncError() {
        refreshLayout.setRefreshing(false);
        new CommonDialog(this)
                .setMessage(StringResUtil.getMessage(this, R.string.curtain_subgroup_mgmt_sync_message))
                .setTitle(getString(R.string.curtain_subgroup_mgmt_sync_title))
                .setSingleButton(false)
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setOnPositiveListener(this::retrySync)
                .setOnNegativeListener(this::exitActivity)
                .show();
    }

    @Override
    public void onRefresh() {
        loadSubgroups();
    }

    private boolean retrySync() {
        loadSubgroups();
        return true;
    }

    private boolean exitActivity() {
        finish();
        return true;
    }

    /**
     * 同步数据
     */
    public final void loadSubgroups() {
        // The spinner turns on before sending. A request code of -1 means the request was not
        // sent, so the error dialog appears at once and turns the spinner off again. Otherwise the
        // spinner stays on until the reply or timeout event arrives.
        refreshLayout.setRefreshing(true);
        syncRequestCode = DeviceUpdateApi.syncPlaceInfo();
        if (syncRequestCode == -1) {
            showSyncError();
        }
    }

    /**
     * 刷新列表
     */
    public final void refreshList() {
        refreshLayout.setRefreshing(false);
        // On the first call it creates the adapter, wiring the delete and modify buttons to
        // onItemChildClick and adding an empty-state layout. On later calls it only notifies the
        // adapter.
        SubgroupAdapter adapter = (SubgroupAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new SubgroupAdapter(R.layout.item_curtain_subgroup_mgmt, subgroups);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener((quickAdapter, view, i) -> onItemChildClick(quickAdapter, view, i));
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The plural resource takes the size as both quantity and format argument. With 3
        // subgroups, the form for 3 is chosen and 3 is inserted.
        countView.setText(getResources().getQuantityString(R.plurals.curtain_subgroup_mgmt_count, subgroups.size(), subgroups.size()));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Passing null selects add mode.
        if (view.getId() == R.id.btn_title_bar_action) {
            showConfigDialog(null);
        }
    }

    /**
     * 显示配置对话框
     *
     * @param subgroupBean null表示添加，否则表示修改该Bean
     */
    public final void showConfigDialog(SubgroupBean subgroupBean) {
        // The dialog edits a copy in editingBean, so the list entry stays unchanged until a
        // successful request triggers a reload. A new subgroup starts with the id from
        // SubgroupBean.nextFreeId over the current list, icon 1 and an empty name.
        int titleResId = R.string.add;
        if (subgroupBean != null) {
            titleResId = R.string.modify;
            editingBean = new SubgroupBean(subgroupBean.getId(), subgroupBean.getIcon(), subgroupBean.getName());
        } else {
            editingBean = new SubgroupBean(SubgroupBean.nextFreeId(subgroups), 1, "");
        }
        // Each call builds a new dialog and overwrites configDialog, which onAddSuccess and
        // onModifySuccess dismiss.
        configDialog = new ConfigDialog(this, R.layout.dialog_curtain_subgroup_config);
        configDialog.setTitle(getString(titleResId))
                .setClickViews(R.id.tv_name, R.id.tv_id)
                .setOnViewClickListener(view -> onConfigViewClick(subgroupBean, view))
                .show();

        // In modify mode the id field is disabled, so the modify request carries the existing id.
        if (subgroupBean != null) {
            configDialog.setEnabled(R.id.tv_id, false);
        }
        // Filling happens after show and writes the copy's id and name into the dialog's fields.
        fillConfigDialog(editingBean);
    }

    /**
     * The captured original bean decides the action on OK: null means add, otherwise modify. If
     * editingBean.isValid() fails, nothing is sent and the dialog stays open. The id and name
     * fields open their own input dialogs on the same editing copy.
     */
    private boolean onConfigViewClick(SubgroupBean subgroupBean, View view) {
        int id = view.getId();
        if (id == R.id.tv_ok) {
            if (editingBean.isValid()) {
                if (subgroupBean == null) {
                    addSubgroup(editingBean);
                } else {
                    requestModify(editingBean);
                }
            }
        } else if (id == R.id.tv_id) {
            showIdDialog(editingBean);
        } else if (id == R.id.tv_name) {
            showNameDialog(editingBean);
        }
        return false;
    }

    /**
     * 显示名称对话框
     */
    public final void showNameDialog(SubgroupBean subgroupBean) {
        // Accepts up to 32 characters and rejects empty input with a message. On confirm,
        // saveNameInput writes the text into the editing copy.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.curtain_subgroup_mgmt_name))
                .setHint(R.string.curtain_subgroup_mgmt_name_hint)
                .setMaxLength(32)
                .setText(subgroupBean.getName())
                .setEmptyError(R.string.curtain_subgroup_mgmt_name_null)
                .setConfirmListener(contentText -> saveNameInput(subgroupBean, contentText))
                .show();
    }

    public final void showIdDialog(SubgroupBean subgroupBean) {
        CommonEditTextDialog dialog = new CommonEditTextDialog<>(this);
        // Numeric input of at most 5 characters, with a range of 1 to 65535. Five digits are just
        // enough for the top value, 65535.
        dialog.setTitleText(getString(R.string.curtain_subgroup_mgmt_id))
                .setHint(R.string.curtain_subgroup_mgmt_id_hint)
                .setMaxLength(5)
                .setNumberInput()
                .setText(subgroupBean.getId() + "")
                .setEmptyError(R.string.curtain_subgroup_mgmt_id_invalid)
                .setRange(R.string.curtain_subgroup_mgmt_id_invalid, 1, 65535)
                .setConfirmListener(contentText -> saveIdInput(subgroupBean, dialog, contentText))
                .show();
    }

    private boolean saveIdInput(SubgroupBean subgroupBean, CommonEditTextDialog dialog, String contentText) {
        // Hides the keyboard, parses the dialog's input text as an int into the copy's id, then
        // redraws the config dialog so its id field shows the new value.
        KeyboardUtils.hideSoftInput(this);
        // get id
        subgroupBean.setId(Integer.parseInt(dialog.getInputText()));
        // re-init config dialog
        fillConfigDialog(subgroupBean);
        return true;
    }

    private boolean saveNameInput(SubgroupBean subgroupBean, String contentText) {
        // Hides the keyboard, stores the confirmed text as the copy's name and redraws the config
        // dialog fields.
        KeyboardUtils.hideSoftInput(this);
        // 取得名称内容
        subgroupBean.setName(contentText);
        // 重新初始化配置对话框
        fillConfigDialog(subgroupBean);
        return true;
    }

    public final void fillConfigDialog(SubgroupBean subgroupBean) {
        // Callers pass editingBean, so the dialog mirrors the copy being edited.
        configDialog.setText(R.id.tv_id, subgroupBean.getId() + "");
        configDialog.setText(R.id.tv_name, subgroupBean.getName());
    }

    /**
     * 提交删除请求
     *
     * @param subgroupBean 被删除的对象
     */
    public final void requestDelete(SubgroupBean subgroupBean) {
        // The loading indicator stays until a reply, a timeout or an immediate send failure (-1)
        // reaches showDeleteResult or onDeleteSuccess, and each of these dismisses it.
        showLoading();
        deleteRequestCode = DeviceUpdateApi.deleteSubgroup(subgroupBean.getId());
        if (deleteRequestCode == -1) {
            showDeleteResult(-1);
        }
    }

    /**
     * 提交修改操作
     *
     * @param addedBean 此次修改提交的分组bean
     */
    public final void requestModify(SubgroupBean addedBean) {
        showLoading();
        // Sends the edited copy through DeviceUpdateApi and keeps the returned sequence for
        // matching. A value of -1 means it could not be sent and is shown as a generic failure.
        modifyRequestCode = DeviceUpdateApi.removeSubgroup(addedBean);
        if (modifyRequestCode == -1) {
            showModifyResult(-1);
        }
    }

    /**
     * 显示修改结果
     *
     * @param ret 修改返回码
     */
    public final void showModifyResult(int ret) {
        dismissLoading();
        String message;
        // Codes 101 and 102 have their own messages. Any other code, including -1 from a send
        // failure or timeout, gets the generic one. The config dialog is left open so the user can
        // correct the entry.
        if (ret == 101) {
            message = getString(R.string.curtain_subgroup_mgmt_modify_message_101);
        } else if (ret == 102) {
            message = getString(R.string.curtain_subgroup_mgmt_modify_message_102);
        } else {
            message = getString(R.string.curtain_subgroup_mgmt_modify_message);
        }

        CommonDialog dialog = new CommonDialog(this)
                .setMessage(message)
                .setTitle(getString(R.string.curtain_subgroup_mgmt_modify_title))
                .setSingleButton(true);
        dialog.show();
    }

    public final void onModifySuccess() {
        // The config dialog closes only on success. The list is then synced again so the modified
        // values appear.
        configDialog.dismiss();
        dismissLoading();
        showShortToast(R.string.curtain_subgroup_mgmt_modify_success);
        loadSubgroups();
    }

    /**
     * 提交添加操作
     *
     * @param addedBean 此次添加提交的分组bean
     */
    public final void addSubgroup(SubgroupBean addedBean) {
        showLoading();
        // Same pattern as requestModify: the returned sequence is matched in onMqttMessageEvent,
        // and -1 goes straight to the failure dialog.
        addRequestCode = DeviceUpdateApi.addSubgroup(addedBean);
        if (addRequestCode == -1) {
            showAddResult(-1);
        }
    }

    /**
     * 删除分组操作
     *
     * @param subgroupBean 被删除的对象
     */
    private void deleteSubgroup(SubgroupBean subgroupBean) {
        requestDelete(subgroupBean);
    }

    /**
     * 列表项按钮点击回调
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int i) {
        // The position comes from the adapter, so the bean is the row whose delete or modify
        // button was tapped.
        SubgroupBean bean = (SubgroupBean) adapter.getItem(i);
        int id = view.getId();
        if (id == R.id.btn_delete) {
            showDeleteConfirm(bean);
        } else if (id == R.id.btn_modify) {
            showConfigDialog(bean);
        }
    }

    /**
     * 显示删除确认对话框
     *
     * @param subgroupBean 被删除的对象
     */
    public final void showDeleteConfirm(SubgroupBean subgroupBean) {
        // show confirm dialog
        new CommonDialog(this)
                .setMessage(getString(R.string.curtain_subgroup_mgmt_del_confirm, subgroupBean.getName()))
                .setTitle(getString(R.string.tips))
                .setSingleButton(false)
                .setOnPositiveListener(() -> deleteSubgroup(subgroupBean)).show();
    }

    /**
     * 删除成功时的逻辑流程
     */
    public final void onDeleteSuccess() {
        // Deleting opens no config dialog, so only the loading indicator is dismissed before the
        // toast and the resync.
        dismissLoading();
        showShortToast(R.string.curtain_subgroup_mgmt_del_success);
        loadSubgroups();
    }

    /**
     * 显示添加结果
     *
     * @param ret 添加错误码
     */
    public final void showAddResult(int ret) {
        dismissLoading();
        String message;
        // Mirrors showModifyResult with the add messages, and also leaves the config dialog open
        // on failure.
        if (ret == 101) {
            message = getString(R.string.curtain_subgroup_mgmt_add_message_101);
        } else if (ret == 102) {
            message = getString(R.string.curtain_subgroup_mgmt_add_message_102);
        } else {
            message = getString(R.string.curtain_subgroup_mgmt_add_message);
        }
        CommonDialog dialog = new CommonDialog(this)
                .setMessage(message)
                .setTitle(getString(R.string.curtain_subgroup_mgmt_add_title))
                .setSingleButton(true);
        dialog.show();
    }

    public final void onAddSuccess() {
        // Dismisses the config dialog opened for adding. The resync then brings the new subgroup
        // into the list.
        configDialog.dismiss();
        dismissLoading();
        showShortToast(R.string.curtain_subgroup_mgmt_add_message_success);
        loadSubgroups();
    }

    /**
     * 显示删除结果
     *
     * @param ret 删除返回码
     */
    public final void showDeleteResult(int ret) {
        // After hiding the loading indicator, it shows the same single-button message whatever the
        // code.
        dismissLoading();

        CommonDialog dialog = new CommonDialog(this)
                .setMessage(R.string.curtain_subgroup_mgmt_del_message)
                .setTitle(getString(R.string.curtain_subgroup_mgmt_del_title))
                .setSingleButton(true);
        dialog.show();
    }
}
