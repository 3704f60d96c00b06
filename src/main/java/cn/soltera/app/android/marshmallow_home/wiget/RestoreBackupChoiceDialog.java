/*
 * Full-screen, non-cancelable dialog that fetches the current place's backup list over HTTP and
 * lets the user pick one for restore. onCreate sizes the window, wires the back, refresh and
 * submit buttons and starts the request. show then builds the list adapter over the shared backups
 * list. A successful reply refills that list and notifies the adapter, and tapping a row stores it
 * as selectedBackup, redraws the check marks and enables submit. Submit and back hand off to the
 * chosen and cancel listeners, and close the dialog themselves only when no listener is set.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.TimeUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BackupSystemBean;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * 备份列表选择弹窗
 */
public class RestoreBackupChoiceDialog extends BaseDialog {

    /**
     * Request code sent with the list request and checked in both HTTP callbacks to pick out its
     * reply.
     */
    private final int TASK_ID_GET_BACKUPS = 1;

    public RecyclerView recyclerView;

    /**
     * Raw JSON of the tapped backup; it stays null until a row is tapped, and submit stays
     * disabled while it is null.
     */
    public JSONObject selectedBackup = null;
    public Button refreshButton;
    public Button submitButton;

    public interface BackupChosenListener {
        void onChosen(JSONObject backup);
    }

    public interface CancelListener {
        void onCancel();
    }

    public final int defaultType;
    /**
     * The adapter is built on this list, which is cleared and refilled on each successful load.
     */
    public final List<JSONObject> backups;

    /**
     * Both listeners default to null, in which case submit and back simply dismiss the dialog.
     */
    public BackupChosenListener chooseListener = null;
    public CancelListener cancelListener = null;

    public RestoreBackupChoiceDialog(Context context) {
        super(context, R.style.CommonDialog);
        defaultType = 1;
        backups = new ArrayList<>();
    }

    private void onCancelClick(View v) {
        handleCancel();
    }

    private void onSubmitClick(View v) {
        handleSubmit();
    }

    private void onRefreshClick(View v) {
        loadBackups();
    }

    private void onItemClick(BaseQuickAdapter adapter1, View view, int pos) {
        // Stores the tapped item and redraws the rows so that only the matching one is checked.
        selectedBackup = (JSONObject) adapter1.getItem(pos);
        updateAdapter();
    }

    /**
     * 刷新列表
     */
    public final void updateAdapter() {
        BackupAdapter adapter = (BackupAdapter) recyclerView.getAdapter();
        // The first call, normally from show, creates the adapter over backups; later calls only
        // notify it that the data changed.
        if (adapter == null) {
            BackupAdapter newAdapter = new BackupAdapter(R.layout.item_choice_restore_backup, backups);
            newAdapter.setOnItemClickListener((adapter1, view, pos) -> onItemClick(adapter1, view, pos));
            recyclerView.setAdapter(newAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Enabled only once something is selected, so handleSubmit passes a non-null backup.
        submitButton.setEnabled(selectedBackup != null);
    }

    /**
     * 设置监听
     */
    public RestoreBackupChoiceDialog setOnBackupChosenListener(BackupChosenListener chooseListener) {
        this.chooseListener = chooseListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_restore_backup);
        // Neither an outside touch nor the system back key closes the dialog; leaving goes through
        // the title back button and handleCancel.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Must follow setContentView, because it looks up views in the layout.
        setupWindow();
        loadBackups();
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask info, Exception e) {
        // When the base handler returns false, the failure is not handled any further here.
        if (!super.onHttpFailure(info, e)) {
            return false;
        }
        // A failed list request shows the default message through showError(null), which also
        // clears the loading indicator.
        if (info.getRequestCode() == TASK_ID_GET_BACKUPS) {
            // 网络连接错误
            showError(null);

        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask info, Object data) {
        if (!super.onHttpSuccess(info, data)) {
            return false;
        }

        // Loading is cleared before parsing, so it ends whether or not the code is 200.
        activity.dismissLoading();
        if (info.getRequestCode() == TASK_ID_GET_BACKUPS) {
            Gson gson = new Gson();
            // Gson reads only the status fields; the list itself is read from the raw data, which
            // must be a JSONObject.
            BaseBean result = gson.fromJson(data.toString(), BaseBean.class);
            if (result.code == 200) {
                backups.clear();
                try {
                    // A missing or malformed data array raises JSONException, which is caught and
                    // logged while keeping any items already added; the adapter is refreshed
                    // either way.
                    JSONArray array = ((JSONObject) data).getJSONArray("data");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject backup = array.getJSONObject(i);
                        backups.add(backup);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateAdapter();
            } else {
                // 查询备份数据失败
                showError(result.msg);
            }
        }
        return true;
    }

    /**
     * 加载备份列表
     */
    public final void loadBackups() {
        activity.showLoading();
        HttpRequest httpRequest = new HttpRequest(this);
        // The URL is keyed by the current place, and the response comes back in onHttpSuccess or
        // onHttpFailure tagged with TASK_ID_GET_BACKUPS.
        httpRequest.get(ServerUrls.getBackupFileListUrl(LoginUtils.getCurrentPlaceKey()), TASK_ID_GET_BACKUPS);
    }

    public final void showError(String msg) {
        activity.dismissLoading();

        // A null or empty message, from a failed request or a reply without msg, falls back to the
        // default error text.
        if (TextUtils.isEmpty(msg)) {
            msg = StringResUtil.getMessage(getContext(), R.string.restore_record_get_err);
        }
        showToast(msg);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show, which calls onCreate on first show, so recyclerView and
        // submitButton already exist.
        updateAdapter();
    }

    /**
     * 设置弹窗样式
     */
    public final void setupWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The window fills the screen, its status bar colour is set to 0 (fully transparent ARGB),
        // and it uses the right_pop_anim animation style.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);

        // 标题
        findBackButton().setOnClickListener(this::onCancelClick);
        setTitleRes(R.string.dialog_choice_restore_backup_title);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // 确认按钮
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this::onSubmitClick);
        refreshButton = findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(this::onRefreshClick);
    }

    /**
     * 点击取消
     */
    public final void handleCancel() {
        // A cancel listener replaces the default close, so the listener must dismiss the dialog
        // itself if needed.
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    /**
     * 点击提交
     */
    public final void handleSubmit() {
        // The same rule as cancel: with a listener set, the dialog stays open unless the listener
        // closes it.
        if (chooseListener != null) {
            chooseListener.onChosen(selectedBackup);
        } else {
            dismiss();
        }
    }

    /**
     * 适配器
     */
    public class BackupAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {

        public BackupAdapter(int layoutId, List<JSONObject> data) {
            super(layoutId, data);
        }

        @Override
        public void convert(BaseViewHolder viewHolder, JSONObject item) {
            Gson gson = new Gson();
            // Each row parses its JSON into BackupSystemBean on every bind, and the time is
            // formatted as milliseconds.
            BackupSystemBean backup = gson.fromJson(item.toString(), BackupSystemBean.class);

            // 日期
            viewHolder.setText(R.id.tv_time, TimeUtils.millis2String(backup.getTime()));

            // 方式
            if (backup.getType() == 1) {
                // Type 1 is labelled automatic; any other value is labelled manual.
                viewHolder.setText(R.id.tv_method, R.string.backup_system_method_auto);
            } else {
                viewHolder.setText(R.id.tv_method, R.string.backup_system_method_manual);
            }

            // 备注
            viewHolder.setText(R.id.tv_comment, backup.getComment());

            // 选择
            CheckedTextView checkedTextView = viewHolder.findView(R.id.checkbox);
            // The check mark follows selectedBackup, so every row is unchecked while nothing is
            // selected.
            checkedTextView.setChecked(item.equals(selectedBackup));
        }
    }
}
