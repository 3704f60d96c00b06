/*
 * Lists the home's automations in a pull-to-refresh list and lets the user add, edit or delete
 * them through MQTT requests. Each request stores the sequence number returned by DeviceUpdateApi
 * in listRequestId or deleteRequestId. Replies and publish timeouts arrive as EventBus events on
 * the main thread and are routed by comparing their seq with those two fields. The automations
 * list backs the adapter and is handed to MqttResponseParser.loadAutomationList, so after a good
 * reply showList only has to notify the adapter. Adding or editing opens AutomationAddActivity
 * with request code 7878, and coming back from it reloads the list.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.gson.Gson;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class AutomationMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public Button addButton;

    /**
     * Sequence numbers of the latest list and delete requests. DeviceUpdateApi returns -1 when a
     * request cannot be published, and each send path treats that value as an immediate failure.
     */
    public int listRequestId = -1;
    public int deleteRequestId = -1;

    /**
     * Final because the adapter keeps this exact list, so its contents must be changed in place
     * rather than the field being reassigned.
     */
    public final List<AutomationBean> automations = new ArrayList<>();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_automation_mgmt);
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * For the list request, success is the parser's boolean result. For the delete request, ret 0
     * means success and any other value means failure. Events whose seq matches neither id are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        if (seq == listRequestId) {
            handleListResult(MqttResponseParser.loadAutomationList(event, automations));
        } else if (seq == deleteRequestId) {
            if (ret == 0) {
                onDeleteSuccess();
            } else {
                onDeleteFailed();
            }
        }
    }

    /**
     * A timed-out list request is handled like a failed parse, and a timed-out delete like a
     * rejected one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == listRequestId) {
            handleListResult(false);
        } else if (seq == deleteRequestId) {
            onDeleteFailed();
        }
    }

    /**
     * Registering here means events are only received while the page is visible. showList runs
     * before requestList so the adapter and its empty view are attached before any reply comes in.
     * Because this runs on every start, the list is re-queried each time the page comes back into
     * view.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        showList();
        requestList();
    }

    /**
     * Pairs with the register call in onStart. A reply that arrives while the page is stopped is
     * lost, and the stored id is left unmatched.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * refreshLayout and addButton are only assigned in initTitleBarViews, so onCreate must call
     * that method first.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        refreshLayout.setOnRefreshListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        setTitle(R.string.automation_mgmt_title);
        addButton = showTitleBarActionText(R.string.add);

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * On the first call this creates and attaches the adapter, registers its delete and modify
     * child clicks, and sets the no-data empty view. Later calls only notify it, because the
     * adapter already reads the shared automations list. The cast assumes that AutomationAdapter
     * is the only adapter ever set on this RecyclerView.
     */
    public final void showList() {
        AutomationAdapter itemAdapter = (AutomationAdapter) recyclerView.getAdapter();
        if (itemAdapter == null) {
            itemAdapter = new AutomationAdapter(R.layout.item_automation_mgmt, automations);
            itemAdapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);

            itemAdapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));

            recyclerView.setAdapter(itemAdapter);

            itemAdapter.setUseEmpty(true);
            itemAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Overwrites the previous id, so a late reply to an earlier list request no longer matches and
     * is dropped.
     */
    public final void requestList() {
        listRequestId = DeviceUpdateApi.queryHomeAutomation();

        if (listRequestId == -1) {
            handleListResult(false);
        }
    }

    /**
     * On failure the current list stays on screen and a long error toast is shown.
     */
    public final void handleListResult(boolean success) {
        if (!success) {
            showLongToast(StringResUtil.getMessage(this, R.string.automation_mgmt_get_err));
        } else {
            showList();
        }
    }

    /**
     * The refresh spinner is hidden at once instead of waiting for the reply.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
        requestList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7878 is the request code used when opening the automation editor
        if (requestCode == 7878) {
            requestList();
        }
    }

    /**
     * Only the title-bar add button is handled here. Passing null to openEditor opens an empty
     * editor for a new automation.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == addButton.getId()) {
            openEditor(null);
        }
    }

    /**
     * The tapped item is fetched from the adapter by position. Delete first asks for confirmation,
     * while modify opens the editor straight away.
     */
    private void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        int id = view.getId();
        AutomationBean automation = (AutomationBean) adapter.getItem(position);
        if (id == R.id.btn_delete) {
            showDeleteDialog(automation);
        } else if (id == R.id.btn_modify) {
            openEditor(automation);
        }
    }

    /**
     * The confirmation message is formatted with the automation's name, and the delete request is
     * only sent when the positive button is pressed.
     */
    public final void showDeleteDialog(AutomationBean automation) {
        new CommonDialog(this)
            .setMessage(getString(R.string.automation_mgmt_del_message, automation.getName()))
            .setTitle(getString(R.string.automation_mgmt_del_title))
            .setOnPositiveListener(() -> confirmDelete(automation))
            .show();
    }

    /**
     * Always returns true once the delete request has been handed off.
     */
    private boolean confirmDelete(AutomationBean automation) {
        sendDelete(automation);
        return true;
    }

    /**
     * The request is keyed by the automation's id. A -1 id means the publish failed, which is
     * reported at once.
     */
    public final void sendDelete(AutomationBean automation) {
        deleteRequestId = DeviceUpdateApi.deleteScene(automation.getId());

        if (deleteRequestId == -1) {
            onDeleteFailed();
        }
    }

    public final void onDeleteFailed() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.automation_mgmt_del_err));
    }

    /**
     * Reloads the list so the deleted entry disappears once the new list reply has been parsed.
     */
    public final void onDeleteSuccess() {
        dismissLoading();
        showShortToast(R.string.automation_mgmt_del_success);
        requestList();
    }

    /**
     * When editing, the automation is serialized with Gson into the "automation" extra. The
     * request code 7878 is the one onActivityResult checks for.
     */
    public final void openEditor(AutomationBean automation) {
        Intent intent = new Intent(this, AutomationAddActivity.class);
        if (automation != null) {
            intent.putExtra("automation", new Gson().toJson(automation));
        }
        startActivityForResult(intent, 7878);
    }

    /**
     * Binds each row to the automation's name. It also passes the row's position and the total
     * item count to setListItemBackground, which styles the row's root view.
     */
    public class AutomationAdapter extends BaseQuickAdapter<AutomationBean, BaseViewHolder> {

        public AutomationAdapter(int layoutResId, List<AutomationBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, AutomationBean automation) {
            holder.setText(R.id.tv_name, automation.getName());
            setListItemBackground(holder.findView(R.id.root), getItemPosition(automation), getItemCount());
        }
    }
}
