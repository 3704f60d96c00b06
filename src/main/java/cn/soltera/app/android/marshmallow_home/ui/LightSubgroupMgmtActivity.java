/*
 * Lists the light subgroups of a place and lets the user add, edit and delete them by sending
 * requests through DeviceUpdateApi and matching MQTT replies that arrive over EventBus. Each
 * request method stores the sequence number the API returns in its own field. onMqttMessageEvent
 * and onMqttPublishTimeoutEvent compare an incoming seq against these fields and hand the reply to
 * the matching success or error handler. Adds and edits go through a ConfigDialog that works on a
 * copy held in editingBean. Every successful change reloads the whole list, which refills the
 * shared subgroups list that the adapter displays.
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
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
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

public class LightSubgroupMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    public Button addButton;
    public SwipeRefreshLayout refreshLayout;
    public TextView countView;
    public RecyclerView recyclerView;
    /**
     * Sequence numbers of the last query, delete, add and modify requests. A value of -1 means
     * nothing has been sent yet or the send failed, and the request methods treat a returned -1 as
     * an immediate error.
     */
    public int queryRequestId = -1;
    public int deleteRequestId = -1;
    public int addRequestId = -1;
    public int modifyRequestId = -1;
    /**
     * The adapter is built on this same instance, so it is final and only ever cleared and
     * refilled in place; replacing it would leave the adapter showing the old list.
     */
    public final List<SubgroupBean> subgroups = new ArrayList<>();
    /**
     * Cleared after the long-list tip is shown, so each activity instance shows it once.
     */
    public boolean largeListTipPending = true;

    /**
     * Working copy edited by the config dialog, so list entries stay unchanged until the server
     * confirms a change and the list is reloaded.
     */
    public SubgroupBean editingBean;
    public ConfigDialog configDialog;

    private void performDelete(SubgroupBean subgroupBean) {
        requestDelete(subgroupBean);
    }

    /**
     * Negative action of the sync error dialog: leaves the screen rather than retrying.
     */
    private boolean cancelSync() {
        finish();
        return true;
    }

    /**
     * Integer.parseInt throws on non-digit text; the id dialog is set up with number input, at
     * most 5 characters and a range of 1 to 65535. After the change the config dialog fields are
     * redrawn from the bean.
     */
    private boolean applyIdChange(SubgroupBean subgroupBean, String newIdText) {
        subgroupBean.setId(Integer.parseInt(newIdText));
        fillConfigFields(subgroupBean);
        return true;
    }

    private boolean applyNameChange(SubgroupBean subgroupBean, String newName) {
        subgroupBean.setName(newName);
        fillConfigFields(subgroupBean);
        return true;
    }

    /**
     * Routes the row buttons registered in refreshList: delete asks for confirmation first, modify
     * opens the config dialog on that row's bean.
     */
    private void onItemChildClick(BaseQuickAdapter adapter,
                                  View view, int position) {
        SubgroupBean subgroupBean = (SubgroupBean) adapter.getItem(position);
        int viewId = view.getId();
        if (viewId == R.id.btn_delete) {
            confirmDelete(subgroupBean);
        } else if (viewId == R.id.btn_modify) {
            showConfigDialog(subgroupBean);
        }
    }

    /**
     * subgroupBean is the original row, or null when adding, and picks between add and modify; the
     * values sent always come from editingBean. An invalid bean with an empty name gets a toast,
     * and any other invalid bean is left without a message.
     */
    private boolean onConfigAction(SubgroupBean subgroupBean, View view) {
        int viewId = view.getId();
        if (viewId == R.id.tv_ok) {
            if (editingBean.isValid()) {
                if (subgroupBean == null) {
                    requestAdd(editingBean);
                } else {
                    requestModify(editingBean);
                }
            } else {
                if (TextUtils.isEmpty(editingBean.getName())) {
                    showLongToast(R.string.light_subgroup_mgmt_name_null);
                }
            }
        } else if (viewId == R.id.tv_id) {
            showIdDialog(editingBean);
        } else if (viewId == R.id.tv_name) {
            showNameDialog(editingBean);
        }
        return false;
    }

    /**
     * The send result is stored so the reply can be matched; -1 shows the generic add error at
     * once.
     */
    public final void requestAdd(SubgroupBean subgroupBean) {
        showLoading();
        addRequestId = DeviceUpdateApi.updateSubgroup(subgroupBean);
        if (addRequestId == -1) {
            showAddError(-1);
        }
    }

    /**
     * Codes 101 and 102 get their own messages; any other code, including -1 for a send failure or
     * timeout, gets the generic one.
     */
    public final void showAddError(int ret) {
        dismissLoading();
        String message;
        if (ret == 101) {
            message = getString(R.string.light_subgroup_mgmt_add_message_101);
        } else {
            if (ret == 102) {
                message = getString(R.string.light_subgroup_mgmt_add_message_102);
            } else {
                message = getString(R.string.light_subgroup_mgmt_add_message);
            }
        }
        new CommonDialog(this)
                .setMessage(message)
                .setTitle(getString(R.string.light_subgroup_mgmt_add_title))
                .setSingleButton(true)
                .show();
    }

    /**
     * Closes the edit dialog, then reloads so the list shows the server's state.
     */
    public final void onAddSuccess() {
        configDialog.dismiss();
        dismissLoading();
        showShortToast(R.string.light_subgroup_mgmt_add_message_success);
        loadSubgroups();
    }

    /**
     * Only the id of the row is passed, and the returned sequence number is what
     * onMqttMessageEvent matches as the delete reply.
     */
    public final void requestDelete(SubgroupBean subgroupBean) {
        showLoading();
        deleteRequestId = DeviceUpdateApi.querySubgroup(subgroupBean.getId());
        if (deleteRequestId == -1) {
            showDeleteError(-1);
        }
    }

    /**
     * The message is the same for every ret value.
     */
    public final void showDeleteError(int ret) {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.light_subgroup_mgmt_del_message)
                .setTitle(getString(R.string.light_subgroup_mgmt_del_title))
                .setSingleButton(true)
                .show();
    }

    /**
     * Deletion starts only from the positive button; the subgroup name is inserted into the
     * confirmation text.
     */
    public final void confirmDelete(SubgroupBean subgroupBean) {
        new CommonDialog(this)
                .setMessage(getString(R.string.light_subgroup_mgmt_del_confirm, subgroupBean.getName()))
                .setTitle(getString(R.string.tips))
                .setSingleButton(false)
                .setOnPositiveListener(() -> this.performDelete(subgroupBean))
                .show();
    }

    /**
     * No dialog is open for a delete, so only the loading state is cleared before the reload.
     */
    public final void onDeleteSuccess() {
        dismissLoading();
        showShortToast(R.string.light_subgroup_mgmt_del_success);
        loadSubgroups();
    }

    /**
     * Shows the refresh spinner until refreshList or showSyncError stops it; a -1 send result
     * fails at once.
     */
    public final void loadSubgroups() {
        refreshLayout.setRefreshing(true);
        queryRequestId = DeviceUpdateApi.syncPlaceInfo();
        if (queryRequestId == -1) {
            showSyncError();
        }
    }

    /**
     * Offers retry, which calls loadSubgroups again, or back, which finishes the activity.
     */
    public final void showSyncError() {
        refreshLayout.setRefreshing(false);
        new CommonDialog(this)
                .setMessage(StringResUtil.getMessage(this, R.string.light_subgroup_mgmt_sync_message))
                .setTitle(getString(R.string.light_subgroup_mgmt_sync_title))
                .setSingleButton(false)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::loadSubgroups)
                .setOnNegativeListener(this::cancelSync)
                .show();
    }

    @Override
    public void onRefresh() {
        loadSubgroups();
    }

    /**
     * Inner class so convert can call the activity's setListItemBackground with the row's position
     * and the total item count.
     */
    public class SubgroupAdapter extends BaseQuickAdapter<SubgroupBean, BaseViewHolder> {
        public SubgroupAdapter(int layoutResId, List<SubgroupBean> list) {
            super(layoutResId, list);
        }

        @Override
        public void convert(BaseViewHolder holder, SubgroupBean subgroupBean) {
            holder.setText(R.id.tv_seq, "" + subgroupBean.getId());
            holder.setText(R.id.tv_name, subgroupBean.getName());
            setListItemBackground(holder.findView(R.id.root), getItemPosition(subgroupBean), getItemCount());
        }
    }

    /**
     * Same pattern as requestAdd, with the sequence number kept in modifyRequestId.
     */
    public final void requestModify(SubgroupBean subgroupBean) {
        showLoading();
        modifyRequestId = DeviceUpdateApi.editSubgroup(subgroupBean);
        if (modifyRequestId == -1) {
            showModifyError(-1);
        }
    }

    /**
     * Mirrors showAddError: 101 and 102 get specific messages, everything else the generic one.
     */
    public final void showModifyError(int ret) {
        dismissLoading();
        String message;
        if (ret == 101) {
            message = getString(R.string.light_subgroup_mgmt_modify_message_101);
        } else {
            if (ret == 102) {
                message = getString(R.string.light_subgroup_mgmt_modify_message_102);
            } else {
                message = getString(R.string.light_subgroup_mgmt_modify_message);
            }
        }
        new CommonDialog(this)
                .setMessage(message)
                .setTitle(getString(R.string.light_subgroup_mgmt_modify_title))
                .setSingleButton(true)
                .show();
    }

    public final void onModifySuccess() {
        configDialog.dismiss();
        dismissLoading();
        showShortToast(R.string.light_subgroup_mgmt_modify_success);
        loadSubgroups();
    }

    /**
     * Writes the bean's id and name into the open config dialog, so configDialog must already
     * exist.
     */
    public final void fillConfigFields(SubgroupBean subgroupBean) {
        configDialog.setText(R.id.tv_id, "" + subgroupBean.getId());
        configDialog.setText(R.id.tv_name, subgroupBean.getName());
    }

    /**
     * Works on editingBean; the new id is applied only through applyIdChange when the dialog
     * confirms.
     */
    public final void showIdDialog(SubgroupBean subgroupBean) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.light_subgroup_mgmt_id))

                .setHint(R.string.light_subgroup_mgmt_id_hint)
                .setMaxLength(5)
                .setNumberInput()
                .setText("" + subgroupBean.getId())
                .setEmptyError(R.string.light_subgroup_mgmt_id_invalid)
                .setRange(R.string.light_subgroup_mgmt_id_invalid, 1, 65535)
                .setConfirmListener(newIdText -> this.applyIdChange(subgroupBean, newIdText))
                .show();
    }

    /**
     * Name input is capped at 32 characters and an empty entry shows the name-null error.
     */
    public final void showNameDialog(SubgroupBean subgroupBean) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.light_subgroup_mgmt_name))
                .setHint(R.string.light_subgroup_mgmt_name_hint)
                .setMaxLength(32)
                .setText(subgroupBean.getName())
                .setEmptyError(R.string.light_subgroup_mgmt_name_null)
                .setConfirmListener(newName -> this.applyNameChange(subgroupBean, newName))
                .show();
    }

    /**
     * The first call creates the adapter over the subgroups list with an empty-state view; later
     * calls only notify it, because the list object it holds was refilled in place.
     */
    public final void refreshList() {
        refreshLayout.setRefreshing(false);
        SubgroupAdapter subgroupAdapter = (SubgroupAdapter) recyclerView.getAdapter();
        if (subgroupAdapter == null) {
            subgroupAdapter = new SubgroupAdapter(R.layout.item_light_subgroup_mgmt, subgroups);
            subgroupAdapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            subgroupAdapter.setOnItemChildClickListener(
                    (adapter, view, position) -> onItemChildClick(adapter, view, position)
            );
            recyclerView.setAdapter(subgroupAdapter);
            subgroupAdapter.setUseEmpty(true);
            subgroupAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            subgroupAdapter.notifyDataSetChanged();
        }
        // Plural form and count come from the list size, e.g. 1 picks the singular form and 9 the
        // plural form.
        countView.setText(getResources().getQuantityString(R.plurals.light_subgroup_mgmt_count, subgroups.size(), subgroups.size()));
        // The tip for long lists is shown only once per activity instance
        if (subgroups.size() > 8 && largeListTipPending) {
            showLongToast(R.string.light_subgroup_mgmt_tips);
            largeListTipPending = false;
        }
    }

    /**
     * Null means adding: the copy gets an id from SubgroupBean.nextFreeId, icon 1 and an empty
     * name. For an existing row the copy keeps its id, icon and name.
     */
    public final void showConfigDialog(SubgroupBean subgroupBean) {
        int titleRes;
        if (subgroupBean != null) {
            titleRes = R.string.modify;
            editingBean = new SubgroupBean(subgroupBean.getId(), subgroupBean.getIcon(), subgroupBean.getName());
        } else {
            editingBean = new SubgroupBean(SubgroupBean.nextFreeId(subgroups), 1, "");
            titleRes = R.string.add;
        }

        // A new dialog is created on each call, and the success handlers dismiss this latest
        // instance.
        configDialog = new ConfigDialog(this, R.layout.dialog_light_subgroup_config);
        configDialog.setTitle(getString(titleRes))
                .setClickViews(R.id.tv_name, R.id.tv_id)
                .setOnViewClickListener(view -> this.onConfigAction(subgroupBean, view))
                .show();
        // The id field is locked when editing, so only a new subgroup can have its id chosen.
        if (subgroupBean != null) {
            configDialog.setEnabled(R.id.tv_id, false);
        }
        // Runs after show so the dialog views exist when their text is set.
        fillConfigFields(editingBean);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_title_bar_action) {
            showConfigDialog(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_subgroup_mgmt);
        initTitleBarViews();
        bindClickListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == queryRequestId) {
            PlaceSettingsBean placeSettingsBean = MqttResponseParser.parsePlaceSettings(event);
            if (ret != 0 || placeSettingsBean == null || placeSettingsBean.getLightsSubgroups() == null) {
                showSyncError();
                return;
            } else {
                subgroups.clear();
                subgroups.addAll(placeSettingsBean.getLightsSubgroups());
                refreshList();
                return;
            }
        }
        if (seq == deleteRequestId) {
            if (ret == 0) {
                onDeleteSuccess();
                return;
            } else {
                showDeleteError(ret);
                return;
            }
        }
        if (seq == addRequestId) {
            if (ret == 0) {
                onAddSuccess();
                return;
            } else {
                showAddError(ret);
                return;
            }
        }
        if (seq == modifyRequestId) {
            if (ret == 0) {
                onModifySuccess();
            } else {
                showModifyError(ret);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent mqttPublishTimeoutEvent) {
        int seq = mqttPublishTimeoutEvent.getSeq();
        if (seq == queryRequestId) {
            showSyncError();
        } else if (seq == addRequestId) {
            showAddError(-1);
        } else if (seq == deleteRequestId) {
            showDeleteError(-1);
        } else if (seq == modifyRequestId) {
            showModifyError(-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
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
        addButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.light_subgroup_mgmt_title);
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
}
