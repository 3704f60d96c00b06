/*
 * Shows session history as a list that loads more pages on scroll, and adds a location name to
 * each IP. Pages come back under request code 1, whose parser is given the shared sessions list to
 * fill and returns the next PageInfo. After each page, code 2 posts the IPs still without a name
 * to a batch lookup that fills locationNames. The adapter reads both collections, so each useful
 * response ends in refreshAdapter. onCreate, load-more scrolling and the retry dialog all go
 * through requestSessionPage, which asks for pageInfo's next page.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.chad.library.adapter.base.loadmore.SimpleLoadMoreView;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.PageInfo;
import cn.soltera.app.android.marshmallow_home.bean.Session;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.chad.library.adapter.base.module.LoadMoreModule;

import org.json.JSONArray;

public class HistoryActivity extends BaseActivity {

    /**
     * Set when the adapter is first built; onSessionsLoaded and onSessionLoadFailed use it to end
     * a load that scrolling started.
     */
    public BaseLoadMoreModule loadMoreModule;
    public RecyclerView recyclerView;

    /**
     * Backing list of the adapter; it is handed over once, so responses must change this same list
     * and not replace it.
     */
    public final List<Session> sessions = new ArrayList<>();

    /**
     * Maps an IP to its location name; filled by the batch lookup, read in convert, and used to
     * skip IPs that already have a name.
     */
    public final HashMap<String, String> locationNames = new HashMap<>();
    /**
     * Replaced by each successful page response, so the next request asks for the page after the
     * last one received.
     */
    public PageInfo<Session> pageInfo = new PageInfo<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initTitleBarViews();
        bindClickListeners();

        // The adapter and its load-more module are created before the first request, so the
        // response callbacks find loadMoreModule already set.
        refreshAdapter();
        requestSessionPage();
    }

    @Override
    public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception exception) {
        if (!super.onHttpFailure(requestInfo, exception)) {
            return false;
        }

        // Only page failures open the retry dialog; a failed location lookup leaves rows showing
        // bare IPs.
        if (requestInfo.getRequestCode() == 1) {
            onSessionLoadFailed(getString(R.string.data_timeout));
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object result) {
        if (!super.onHttpSuccess(requestInfo, result)) {
            return false;
        }

        if (requestInfo.getRequestCode() == 1) {
            BaseBean baseBean = ResponseParser.parseBaseBean(result);
            if (baseBean.isSuccess()) {
                pageInfo = ResponseParser.parseSessionPage(result, sessions);
                onSessionsLoaded();
            } else {
                onSessionLoadFailed(baseBean.getMsg());
            }
        } else if (requestInfo.getRequestCode() == 2) {
            // The list is redrawn only when fillLocations returns true.
            if (ResponseParser.fillLocations(result, locationNames)) {
                refreshAdapter();
            }
        }

        return true;
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.session_history_title);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    public final void requestSessionPage() {
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.get(ServerUrls.getTerminalPageByNumUrl(pageInfo.getNextPage()), 1);
    }

    public final void refreshAdapter() {
        // The adapter is built once and later calls only notify it, so listeners and the empty
        // view are set up a single time.
        SessionAdapter adapter = (SessionAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new SessionAdapter(R.layout.item_session_history, sessions);
            adapter.setOnItemClickListener((baseQuickAdapter, view, i) -> onItemClick(baseQuickAdapter, view, i));
            loadMoreModule = adapter.getLoadMoreModule();
            loadMoreModule.setLoadMoreView(new SimpleLoadMoreView());
            // Reaching the end of the list requests the next page through the same path as the
            // first load.
            loadMoreModule.setOnLoadMoreListener(() -> requestSessionPage());

            recyclerView.setAdapter(adapter);
            adapter.setAnimationEnable(true);
            adapter.setEmptyView(R.layout.item_no_data);

        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public static void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {

    }

    public final void onSessionsLoaded() {
        if (loadMoreModule != null && loadMoreModule.isLoading()) {
            loadMoreModule.loadMoreComplete();
        }

        // After the last page, loadMoreEnd stops further load-more requests and a toast says the
        // history has ended.
        if (pageInfo.isLastPage()) {
            loadMoreModule.loadMoreEnd();
            showLongToast(R.string.session_history_end);
        }

        refreshAdapter();
        // Runs after every page, so IPs that first appear on that page get looked up.
        submitSessions();
    }

    public final void onSessionLoadFailed(String error) {
        if (loadMoreModule != null && loadMoreModule.isLoading()) {
            loadMoreModule.loadMoreComplete();
        }

        // Retry repeats the same page request, since pageInfo is not replaced on failure; Back
        // finishes the activity.
        new CommonDialog(this)
                .setMessage(StringResUtil.checkConnectivity(this, error))
                .setTitle(getString(R.string.error))
                .setCancelable(false)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(new CommonDialog.OnPositiveListener() {
                    @Override
                    public void onPositive() {
                        requestSessionPage();
                    }
                }).setOnNegativeListener(new CommonDialog.OnNegativeListener() {
                    @Override
                    public void onNegative() {
                        closeActivity();
                    }
                }).show();
    }

    private boolean closeActivity() {
        finish();
        return true;
    }

    public final void submitSessions() {
        // The IPs to look up come from Session.uniqueIpsExcluding over sessions and the known
        // names; an empty array sends no request.
        JSONArray addresses = Session.uniqueIpsExcluding(sessions, locationNames);
        if (addresses.length() == 0) {
            return;
        }
        HttpRequest httpRequest = new HttpRequest(this);
        // The array is posted as JSON under request code 2, which onHttpSuccess handles by filling
        // locationNames.
        httpRequest.postJson(ServerUrls.getIpApiBatchUrl(), addresses.toString(), 2, 2);
    }

    public class SessionAdapter extends BaseQuickAdapter<Session, BaseViewHolder> implements LoadMoreModule {

        public SessionAdapter(int item_terminal_detail_session, List<Session> sessionList) {
            super(item_terminal_detail_session, sessionList);
        }

        @Override
        public void convert(BaseViewHolder helper, Session item) {
            String ip = item.getIpAddr();
            String locationName;
            if (locationNames.containsKey(ip)) {
                locationName = locationNames.get(ip) + "/" + ip;
            } else {
                locationName = ip;
            }

            helper.setText(R.id.tv_time, TimeFormatter.formatDateTime(item.getLastTime()))
                    .setText(R.id.tv_location, locationName)
                    .setText(R.id.tv_device, item.getClientDescription());
        }
    }

}
