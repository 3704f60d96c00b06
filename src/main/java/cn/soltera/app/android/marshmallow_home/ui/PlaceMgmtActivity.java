/*
 * Lists the user's places and lets the user add, rename, delete and hand one over, and pick which
 * place is current. Each server call shows a loading indicator and is sent through HttpRequest
 * with one of four task codes. The success and failure callbacks branch on that code. Each change
 * confirmed by the server ends with the list being fetched again. The list reply is filled into
 * placeList, which PlaceAdapter was built over, so later redraws only notify the adapter. The
 * current place is kept by LoginUtils and read again on every row bind, and back navigation is
 * held while the list is empty.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the swipe refresh listener and as the back interceptor in
 * bindClickListeners, so both callbacks below are live only after onCreate has wired them.
 */
public class PlaceMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, MyActivity.TitleBarBackInterceptor {

    /**
     * Inner class so that binding can use the activity's getString for the formatted key text.
     */
    public class PlaceAdapter extends BaseQuickAdapter<PlaceInfoBean, BaseViewHolder> {

        public PlaceAdapter(int layoutResId, List<PlaceInfoBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, PlaceInfoBean item) {
            holder.setText(R.id.tv_name, item.getEnvName());
            holder.setText(R.id.tv_key, getString(R.string.place_mgmt_key_format, item.getEnvKey()));

            // Read on every bind rather than cached, so after switchPlace a plain
            // notifyDataSetChanged is enough to move the current mark to another row.
            String current = LoginUtils.getCurrentPlaceKey();

            final CheckedTextView tvCurrent = holder.findView(R.id.tv_current);
            // A matching row shows checked with the current label; other rows show the set-current
            // prompt, and tapping that view goes to confirmSetCurrent.
            tvCurrent.setChecked(item.matchesEnvKey(current));
            tvCurrent.setText(item.matchesEnvKey(current) ? R.string.place_mgmt_current : R.string.place_mgmt_set_current_title);
        }
    }

    // task codes of the HTTP requests
    public final int requestList = 1;
    public final int requestAdd = 2;
    public final int requestDelete = 3;
    public final int requestRename = 4;

    /**
     * Set in confirmDelete when its dialog opens, and read in onHttpSuccess to clear the current
     * place after the server accepts the delete; a later confirmDelete overwrites it.
     */
    public boolean deletingCurrent;

    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public Button addButton;

    /**
     * Handed to PlaceAdapter on the first refreshAdapter call and filled by
     * ResponseParser.fillPlaceInfos on each list reply; interceptBack treats an empty list as
     * having no places.
     */
    public final List<PlaceInfoBean> placeList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_mgmt);

        // The title bar setup must run first because it assigns addButton and swipeRefreshLayout,
        // which bindClickListeners uses. The adapter is created before the first request so the
        // empty view shows while loading.
        initTitleBarViews();
        bindClickListeners();
        refreshAdapter();
        requestPlaceList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7878 is the request code handoverPlace starts with; after a handover the list is fetched
        // again whatever resultCode comes back.
        if (requestCode == 7878) {
            requestPlaceList();
        }
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask task, Exception e) {
        // When the base class returns false, loading is not dismissed and nothing is reported
        // here.
        if (!super.onHttpFailure(task, e)) {
            return false;
        }
        dismissLoading();
        if (task.getRequestCode() == requestList) {
            // A failed list load gets a dialog offering refresh or leaving, since the screen has
            // nothing reliable to show; the other failures only toast.
            showSyncFailedDialog();
        } else if (task.getRequestCode() == requestAdd) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_place_mgmt_add));
        } else if (task.getRequestCode() == requestDelete) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_place_mgmt_del));
        } else if (task.getRequestCode() == requestRename) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_place_mgmt_rename));
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask task, Object result) {
        if (!super.onHttpSuccess(task, result)) {
            return false;
        }
        dismissLoading();

        if (task.getRequestCode() == requestAdd) {
            BaseBean baseBean = ResponseParser.parseBaseBean(result);
            // On success showAddDevicesDialog both prompts the user and triggers the list reload.
            if (baseBean.code == 200) {
                showAddDevicesDialog();
            } else {
                showLongToast(baseBean.msg);
            }

        } else if (task.getRequestCode() == requestDelete) {
            BaseBean baseBean = ResponseParser.parseBaseBean(result);
            if (baseBean.code == 200) {
                // Clearing the current place with switchPlace(null) happens before the reload,
                // whose handler then passes the new list to chooseCurrentPlace.
                if (deletingCurrent) {
                    LoginUtils.switchPlace(null);
                }
                requestPlaceList();
            } else {
                showLongToast(baseBean.msg);
            }

        } else if (task.getRequestCode() == requestRename) {
            BaseBean baseBean = ResponseParser.parseBaseBean(result);
            if (baseBean.code == 200) {
                requestPlaceList();
            } else {
                showLongToast(baseBean.msg);
            }

        } else if (task.getRequestCode() == requestList) {
            BaseBean baseBean = ResponseParser.parseBaseBean(result);
            // Because of the short-circuit, fillPlaceInfos runs only on code 200; if it then
            // returns false, the toast shows the base bean's msg even though the code was 200.
            if (baseBean.code == 200 && ResponseParser.fillPlaceInfos(result, placeList)) {
                LoginUtils.chooseCurrentPlace(placeList);
            } else {
                showLongToast(baseBean.msg);
            }
            // Runs in both branches, so a rejected reload still redraws the rows and the current
            // mark.
            refreshAdapter();
        }

        return true;
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        addButton.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        setBackInterceptor(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.place_mgmt_title);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // The returned button is the one onClick compares by id to open the add dialog.
        addButton = showTitleBarActionText(R.string.add);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == addButton.getId()) {
            showAddDialog();
        }
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    public final void showAddDialog() {
        // The confirm listener is addPlace, which starts the request and always returns true;
        // empty names are stopped by the dialog's empty error.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.place_mgmt_add))
                .setHint(R.string.place_mgmt_add_hint)
                .setEmptyError(R.string.err_place_mgmt_null_name)
                .setConfirmListener(this::addPlace)
                .show();
    }

    public final void showAddDevicesDialog() {
        new CommonDialog(this)
                .setMessage(R.string.place_mgmt_add_devices_message)
                .setTitle(getString(R.string.place_mgmt_add_devices_title))
                .setCancelable(true)
                .show();
        // The reload is sent as soon as the dialog opens, not when it is dismissed.
        requestPlaceList();
    }

    public final void showRenameDialog(PlaceInfoBean place) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.rename))
                .setHint(R.string.place_mgmt_add_hint)
                .setText(place.getEnvName())
                .setEmptyError(R.string.err_place_mgmt_null_name)
                .setConfirmListener(name -> renamePlace(place, name))
                .show();
    }

    public final void confirmSetCurrent(final PlaceInfoBean place) {
        // Tapping the row that is already current does nothing.
        if (place.matchesEnvKey(LoginUtils.getCurrentPlaceKey())) {
            return;
        }
        new CommonDialog(this)
                .setMessage(getString(R.string.place_mgmt_set_current_message, place.getEnvName()))
                .setTitle(getString(R.string.place_mgmt_set_current_title))
                .setOnPositiveListener(() -> setCurrentPlace(place))
                .show();
    }

    private void setCurrentPlace(PlaceInfoBean place) {
        // Switching is local only: no request is sent, and the adapter is redrawn to move the
        // mark.
        LoginUtils.switchPlace(place);
        refreshAdapter();
    }

    private boolean addPlace(String name) {
        requestAddPlace(name);
        return true;
    }

    private void deletePlace(PlaceInfoBean place) {
        requestDeletePlace(place);
    }

    private boolean renamePlace(PlaceInfoBean place, String name) {
        requestRenamePlace(place.getEnvKey(), name);
        return true;
    }

    public final void confirmDelete(final PlaceInfoBean place) {
        // Evaluated when the dialog opens, not when the user confirms.
        deletingCurrent = LoginUtils.isCurrentPlace(place.getEnvKey());
        new CommonDialog(this)
                .setMessage(getString(R.string.place_del_message, place.getEnvName()))
                .setTitle(getString(R.string.warning))
                .setOnPositiveListener(() -> deletePlace(place))
                .show();
    }

    public final void handoverPlace(PlaceInfoBean place) {
        Intent intent = new Intent(this, PlaceHandoverActivity.class);
        // Key and name are passed so the handover screen needs no lookup; its result returns
        // through onActivityResult with code 7878.
        intent.putExtra("placeKey", place.getEnvKey());
        intent.putExtra("placeName", place.getEnvName());
        startActivityForResult(intent, 7878);
    }

    public final void showItemMenu(PlaceInfoBean place) {
        List<ChoiceItem> list = new ArrayList<>();
        // The ids 0, 1 and 2 set here are what onChoiceSelected matches after casting the item
        // data to int.
        list.add(new ChoiceItem(0, getString(R.string.rename)));
        list.add(new ChoiceItem(1, getString(R.string.del)));
        list.add(new ChoiceItem(2, getString(R.string.handover)));

        new ChoiceDialog(this)
                .setTitleText2(place.getEnvName())
                .setItems(list)
                .setSelectListener((ChoiceItem item) -> onChoiceSelected(place, item)).show();
    }

    private void onChoiceSelected(PlaceInfoBean place, ChoiceItem item) {
        // The cast relies on each item's data being the Integer set in showItemMenu.
        final int choice = (int) item.getData();
        if (choice == 0) {
            showRenameDialog(place);

        } else if (choice == 1) {
            confirmDelete(place);

        } else if (choice == 2) {
            handoverPlace(place);
        }
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Only the three child ids registered in refreshAdapter reach this method, and each routes
        // to its own action for the tapped row.
        PlaceInfoBean item = (PlaceInfoBean) adapter.getItem(position);
        if (view.getId() == R.id.tv_name) {
            showItemMenu(item);
        } else if (view.getId() == R.id.tv_current) {
            confirmSetCurrent(item);
        } else if (view.getId() == R.id.tv_copy) {
            copyKey(item.getEnvKey());
        }
    }

    public final void refreshAdapter() {
        PlaceAdapter adapter = (PlaceAdapter) recyclerView.getAdapter();
        // The adapter is built once, on the call from onCreate; every later call just notifies it
        // of changed data.
        if (adapter == null) {
            adapter = new PlaceAdapter(R.layout.item_place, placeList);

            adapter.addChildClickViewIds(R.id.tv_name, R.id.tv_copy, R.id.tv_current);
            adapter.setOnItemChildClickListener(this::onItemChildClick);
            recyclerView.setAdapter(adapter);

            // With the empty view set, an empty placeList shows item_no_data instead of a blank
            // list.
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);

        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void requestAddPlace(String envName) {
        showLoading();
        Map<String, String> params = new HashMap<>();
        // The server names the place itself with envName; the key is assigned by the server and
        // comes back in the next list.
        params.put("envName", envName);
        new HttpRequest(this).post(ServerUrls.getCreateEnvUrl(), params, requestAdd);
    }

    public final void requestDeletePlace(PlaceInfoBean item) {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("envKey", item.getEnvKey());
        new HttpRequest(this).post(ServerUrls.getDeleteEnvUrl(), params, requestDelete);
    }

    public final void requestRenamePlace(String envKey, String newName) {
        showLoading();
        Map<String, String> params = new HashMap<>();
        // The key identifies the place and envName carries the new name.
        params.put("envName", newName);
        params.put("envKey", envKey);
        new HttpRequest(this).post(ServerUrls.getEditEnvUrl(), params, requestRename);
    }

    public final void requestPlaceList() {
        showLoading();
        new HttpRequest(this).get(ServerUrls.getEnvListUrl(), requestList);
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once because requestPlaceList shows its own loading
        // indicator.
        swipeRefreshLayout.setRefreshing(false);
        requestPlaceList();
    }

    // Leaving is blocked while there is no place at all
    @Override
    public boolean interceptBack() {
        // placeList also starts empty, so back is held before the first list reply arrives and
        // after a failed list request.
        if (placeList.isEmpty()) {
            new CommonDialog(this)
                    .setCancelable(true)
                    .setTitle(getString(R.string.error))
                    .setMessage(R.string.err_place_mgmt_null)
                    .show();
            return true;

        } else {
            return false;
        }
    }

    public final void showSyncFailedDialog() {
        // Choosing back finishes the activity directly, since interceptBack would block ordinary
        // back navigation while the list is empty.
        new CommonDialog(this)
                .setMessage(R.string.place_mgmt_sync_message)
                .setTitle(getString(R.string.place_mgmt_sync_title))
                .setNegativeText(R.string.back)
                .setPositiveText(R.string.refresh)
                .setOnPositiveListener(this::requestPlaceList)
                .setOnNegativeListener(this::closeActivity)
                .show();
    }

    private boolean closeActivity() {
        finish();
        return true;
    }

    public final void copyKey(String key) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is empty; only the key text is copied.
        ClipData cd = ClipData.newPlainText("", key);
        cm.setPrimaryClip(cd);
        showLongToast(R.string.place_mgmt_key_copy);
    }

}
