/*
 * Shows the sessions returned by the terminal page URL and lets the user log out any session other
 * than the current one. onCreate installs the adapter, then loads the list with request code 1. A
 * successful load fills the shared sessions list, redraws it, and asks for the locations of its
 * IPs with code 2; those results fill the locations map and trigger another redraw. A confirmed
 * logout sends a delete with code 3, and a successful one reloads the list. Tapping a row switches
 * every row between showing the location and showing the raw IP.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.Session;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 会话管理
 */
public class SessionActivity extends BaseActivity {

    /** 当前会话 id */
    public final String currentSessionId = LoginUtils.getSessionToken();
    /** 会话列表 */
    public final List<Session> sessions = new ArrayList<>();
    /** IP 对应地址 */
    public final HashMap<String, String> locations = new HashMap<>();

    /** 适配器 */
    public class SessionAdapter extends BaseQuickAdapter<Session, BaseViewHolder> {

        public SessionAdapter(int resId, List<Session> data) {
            super(resId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, Session item) {
            String ip = item.getIpAddr();
            // The location is shown only while the toggle is on and the IP has a resolved entry in
            // the map. Before the code 2 response arrives, the map has no entry, so the raw IP is
            // shown.
            String location = locationEnabled && locations.containsKey(item.getIpAddr()) ? locations.get(item.getIpAddr()) : ip;

            holder.setText(R.id.tv_time, TimeFormatter.formatDateTime(item.getLastTime()));
            holder.setText(R.id.tv_location, location);
            holder.setText(R.id.tv_device, item.getClientDescription());

            // The current session is matched by session id against the token captured when the
            // activity was constructed. Its button is disabled and checked, so it cannot trigger a
            // logout of this device.
            boolean isCurrentSession = item.getSessionId().equals(currentSessionId);
            CheckedTextView textView = holder.findView(R.id.btn_delete);
            textView.setEnabled(!isCurrentSession);
            textView.setChecked(isCurrentSession);
            textView.setText(isCurrentSession ? R.string.session_current : R.string.session_logout);
        }

    }

    public Button historyButton;
    public RecyclerView recyclerView;

    public boolean locationEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session);
        initTitleBarViews();
        bindClickListeners();

        // Installing the adapter first means the empty view shows during loading, and later calls
        // only need to notify it.
        refreshList();
        requestSessions();
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        setTitle(R.string.session_title);
        // historyButton must be assigned here, because bindClickListeners, which onCreate calls
        // next, dereferences it.
        historyButton = showTitleBarActionText(R.string.session_history);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        historyButton.setOnClickListener(this::onHistoryClick);
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
        // Handling continues only when the base handler returns true.
        if (!super.onHttpFailure(requestInfo, e)) return false;

        // A failed location lookup (code 2) shows nothing, and the list keeps its raw IPs.
        if (requestInfo.getRequestCode() == 1) {
            showErrorDialog(getString(R.string.data_timeout));
        } else if (requestInfo.getRequestCode() == 3) {
            showErrorDialog(getString(R.string.timeout));
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object data) {
        if (!super.onHttpSuccess(requestInfo, data)) return false;

        if (requestInfo.getRequestCode() == 1) {
            BaseBean bean = ResponseParser.parseBaseBean(data);
            // The shared sessions list is filled inside the parse. The error dialog appears when
            // either the base result fails or the page is invalid.
            if (bean.isSuccess() && ResponseParser.parseSessionPage(data, sessions).isPageValid()) {
                refreshList();
                // Locations are requested only after a list has loaded, because the IPs to look up
                // come from the sessions.
                requestLocations();
            } else {
                showErrorDialog(bean.getMsg());
            }
        } else if (requestInfo.getRequestCode() == 2) {
            // The list is redrawn only when fillLocations reports true.
            if (ResponseParser.fillLocations(data, locations)) refreshList();
        } else if (requestInfo.getRequestCode() == 3) {
            BaseBean bean = ResponseParser.parseBaseBean(data);
            showLongToast(bean.getMsg());

            // The toast shows the message even on failure, but only a successful logout reloads
            // the list so the removed session disappears.
            if (bean.isSuccess()) {
                requestSessions();
            }
        }
        return true;
    }

    /** 重新请求会话列表 */
    public final void requestSessions() {
        new HttpRequest(this).get(ServerUrls.getTerminalPageUrl(), 1);
    }

    /** 请求会话地址列表 */
    public final void requestLocations() {
        JSONArray jsonArray = Session.uniqueIpsExcluding(sessions, locations);
        // An empty array means there are no IPs to look up, so no request is sent.
        if (jsonArray.length() == 0) return;
        String url = ServerUrls.getIpApiBatchUrl();
        // Request code 2 routes the reply to the location branch of onHttpSuccess.
        new HttpRequest(this).postJson(url, jsonArray.toString(), 2, 2);
    }

    /** 显示错误信息对话框 */
    public final void showErrorDialog(String error) {
        // The dialog cannot be cancelled, so the user must either retry the list load or close the
        // screen.
        new CommonDialog(this)
                .setMessage(StringResUtil.checkConnectivity(this, error))
                .setTitle(getString(R.string.error))
                .setCancelable(false)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::requestSessions)
                .setOnNegativeListener(this::closeActivity)
                .show();
    }

    private void onHistoryClick(View view) {
        openHistory();
    }

    /** 打开登录/退出历史界面 */
    public final void openHistory() {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    /** 注销会话 */
    private void onDeleteClick(BaseQuickAdapter adapter, View view, int position) {
        Session session = (Session) adapter.getItem(position);
        // Child clicks are registered only for btn_delete. The current session's button is
        // disabled, so it does not reach here.
        if (view.getId() == R.id.btn_delete) confirmLogout(session);
    }

    /** 确认注销 */
    public final void confirmLogout(final Session session) {
        new CommonDialog(this)
                .setMessage(getString(R.string.session_logout_confirm, session.getClientDescription()))
                .setTitle(getString(R.string.tips))
                .setCancelable(false)
                .setOnPositiveListener(() -> onLogoutConfirmed(session))
                .show();
    }

    /** 注销会话确认 */
    private void onLogoutConfirmed(Session session) {
        requestLogout(session);
    }

    /** 请求注销 */
    public final void requestLogout(final Session session) {
        // 注销终端
        String url = ServerUrls.getTerminalLogoutUrl(session.getId());
        // Request code 3 routes the reply to the logout branch of onHttpSuccess.
        new HttpRequest(this).delete(url, 3);
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // 切换显示方式
        locationEnabled = !locationEnabled;
        refreshList();
    }

    /** 关闭当前界面 */
    private boolean closeActivity() {
        finish();
        return true;
    }

    public final void refreshList() {
        // The adapter is created on the first call and holds the sessions list itself, so later
        // changes to that list only need notifyDataSetChanged to appear on screen.
        SessionAdapter adapter = (SessionAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new SessionAdapter(R.layout.item_session, sessions);
            adapter.addChildClickViewIds(R.id.btn_delete);
            adapter.setOnItemChildClickListener(this::onDeleteClick);
            adapter.setOnItemClickListener(this::onItemClick);
            recyclerView.setAdapter(adapter);

            // The empty view is set after setAdapter and shows while sessions is empty.
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

}
