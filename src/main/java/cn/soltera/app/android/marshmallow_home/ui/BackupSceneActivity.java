/*
 * Screen that backs up the current place's scenes to a server, lists the existing backups, and
 * deletes, shares or restores a selected one. A backup asks the gateway over MQTT for the scene
 * list, fetches each scene's details one at a time, writes them as JSON files, zips them and
 * uploads the archive over HTTP. A restore downloads the selected archive, unpacks it into scene
 * objects and sends them to the gateway one by one, polling each task's status until it reports
 * completion before moving on. MQTT replies arrive through EventBus and are routed by matching
 * their sequence number against stored request ids, while HTTP callbacks are routed by the request
 * code each call was sent with. The selected backup decides which action buttons are enabled and
 * which file the delete, share and restore actions target.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ZipUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BackupSystemBean;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

/**
 * Holds the backup list, the current selection, and the queues and MQTT request ids for the backup
 * and restore sequences; pull-to-refresh reloads the list.
 */
public class BackupSceneActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * HTTP request codes passed with each request and read back in onHttpSuccess, onHttpFailure
     * and onHttpResponse to tell which operation a callback belongs to; each value must stay
     * distinct.
     */
    public final int uploadType = 1;       // 上传类型标识符
    public final int listType = 2;         // 文件列表类型标识符
    public final int deleteType = 3;       // 删除文件类型标识符
    public final int shareType = 4;        // 分享文件类型标识符
    public final int downloadType = 5;     // 下载文件类型标识符

    /**
     * Shared by reference with BackupAdapter, so it is cleared and refilled in place and
     * refreshView then notifies the adapter rather than replacing the list.
     */
    public final List<BackupSystemBean> backupList = new ArrayList<>();
    /**
     * Read once when the activity object is constructed; its env key scopes the list and upload
     * requests, and its name labels backups not marked as from another place.
     */
    public final PlaceInfoBean place;

    public Button shareButton;
    public Button backupButton;
    public Button restoreButton;
    public Button deleteButton;
    /**
     * Scenes still waiting for a detail request during a backup; filled by the list reply and
     * consumed from the end, one entry per detail reply.
     */
    public final List<SceneBean> pendingScenes;
    /**
     * Full scene details collected during a backup, in the order the replies arrive; uploadBackup
     * zips exactly these.
     */
    public final List<SceneBean> backupScenes;
    /**
     * Scenes unpacked from a downloaded backup, consumed from the end by restoreNextScene one at a
     * time.
     */
    public final List<SceneBean> restoreScenes;

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    /**
     * Backup the user tapped; null means nothing is selected, which disables restore, delete and
     * share.
     */
    public BackupSystemBean selectedBackup;
    public int listRequestId = -1;          // 场景列表mqtt请求id
    public int detailRequestId = -1;          // 场景详情mqtt请求id
    /**
     * restoreRequestId tracks the scene task send, restoreStatusRequestId the status query, and
     * restoreSessionId the random id that ties the status query to the task just sent; -1 means
     * nothing has been sent yet.
     */
    public int restoreRequestId = -1;
    public int restoreStatusRequestId = -1;
    public int restoreSessionId = -1;

    /**
     * Created on the first restore progress message and reused for later progress and the final
     * result, so one dialog updates in place; showRestoreError dismisses it.
     */
    public CommonDialog progressDialog;

    public BackupSceneActivity() {
        place = LoginUtils.getCurrentPlace();
        pendingScenes = new ArrayList<>();
        backupScenes = new ArrayList<>();
        restoreScenes = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_scene);

        // Views must be looked up before listeners are attached, since bindClickListeners
        // dereferences the buttons and the refresh layout.
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so MQTT replies that arrive while the
        // activity is stopped are not delivered to this screen.
        EventBus.getDefault().register(this);
        // refreshView runs before the list request so the adapter and empty view exist before any
        // data arrives.
        refreshView();
        loadBackupList();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent messageEvent) {
        int seq = messageEvent.getSeq();
        int ret = messageEvent.getRet();
        // List reply: on success the parser fills pendingScenes, then the last scene is popped and
        // its details requested, starting the one-at-a-time detail chain; for example scenes [A,
        // B, C] are fetched in the order C, B, A.
        if (seq == listRequestId) {
            if (!MqttResponseParser.loadSceneList(messageEvent, pendingScenes)) {
                showErrorByCode(3);
                return;
            }

            if (pendingScenes.size() == 0) {
                showErrorByCode(1);
            } else {
                // backupScenes is cleared only here, at the start of a new chain, so details from
                // an earlier backup are not uploaded again.
                backupScenes.clear();
                SceneBean scene = pendingScenes.get(pendingScenes.size() - 1);
                pendingScenes.remove(pendingScenes.size() - 1);
                requestSceneDetail(scene.getId());
            }
        } else if (seq == detailRequestId) {
            SceneBean scene = MqttResponseParser.parseScene(messageEvent);
            if (scene == null) {
                showErrorByCode(3);
                return;
            }
            backupScenes.add(scene);
            if (pendingScenes.size() > 0) {
                SceneBean s = pendingScenes.get(pendingScenes.size() - 1);
                pendingScenes.remove(pendingScenes.size() - 1);
                requestSceneDetail(s.getId());
            } else {
                uploadBackup();
            }
        } else if (seq == restoreRequestId) {
            if (ret != 0) {
                showRestoreError(null);
            } else {
                checkRestoreStatus(false);
            }
        } else if (seq == restoreStatusRequestId) {
            JSONObject data = messageEvent.getDataObject();
            if (ret != 0 || data == null) {
                showRestoreError(null);
                return;
            } else {
                if (data.optInt("completed") == 1) {
                    restoreNextScene();
                } else {
                    checkRestoreStatus(true);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Only timeouts for the scene list and scene detail requests become an error here; other
        // sequence numbers fall through with no action.
        int seq = event.getSeq();
        if (seq == listRequestId) {
            showErrorByCode(5);
        } else if (seq == detailRequestId) {
            showErrorByCode(5);
        }
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask task, Exception e) {
        // When the base class declines the callback, this returns false without any
        // screen-specific handling.
        if (!super.onHttpFailure(task, e)) {
            return false;
        }

        int type = task.getRequestCode();
        // An upload failure reuses the network message through showErrorByCode(5); the other types
        // pass null so each falls back to its own default text.
        if (type == uploadType) {
            showErrorByCode(5);
        } else if (type == listType) {
            showLoadError(null);
        } else if (type == deleteType) {
            showDeleteFail(null);
        } else if (type == shareType) {
            showShareError(null);
        } else if (type == downloadType) {
            showRestoreError(null);
        }

        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask task, Object respData) {
        if (!super.onHttpSuccess(task, respData)) {
            return false;
        }

        // Loading is dismissed for every request code before routing, so each branch only chooses
        // between success and error.
        dismissLoading();
        if (task.getRequestCode() == uploadType) {
            // Every response is first read into BaseBean; only code 200 counts as success,
            // otherwise the server's msg is shown.
            BaseBean baseBean = new Gson().fromJson(respData.toString(), BaseBean.class);
            if (baseBean.code == 200) {
                onBackupSuccess();
            } else {
                showBackupFail(getString(R.string.error), baseBean.msg);
            }
        } else if (task.getRequestCode() == listType) {
            BaseBean baseBean = new Gson().fromJson(respData.toString(), BaseBean.class);
            if (baseBean.code == 200) {
                backupList.clear();
                try {
                    // The list sits under data.list; if that path is missing the JSONException is
                    // only printed, backupList stays empty, and refreshView still runs so the
                    // empty view shows.
                    JSONArray array = new JSONObject(((JSONObject) respData).getJSONObject("data").toString()).getJSONArray("list");
                    backupList.addAll(new Gson().fromJson(array.toString(), new TypeToken<List<BackupSystemBean>>() {
                    }.getType()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshView();
            } else {
                showLoadError(baseBean.msg);
            }
        } else if (task.getRequestCode() == deleteType) {
            BaseBean baseBean = new Gson().fromJson(respData.toString(), BaseBean.class);
            if (baseBean.code == 200) {
                showShortToast(R.string.backup_scene_success);
                // The selection is cleared before reloading, since the removed backup can no
                // longer be the target of later actions.
                selectedBackup = null;
                loadBackupList();
            } else {
                showDeleteFail(baseBean.msg);
            }
        } else if (task.getRequestCode() == shareType) {
            BaseBean baseBean = new Gson().fromJson(respData.toString(), BaseBean.class);
            if (baseBean.code == 200) {
                showShortToast(R.string.backup_scene_success);
            } else {
                showShareError(baseBean.msg);
            }
        }

        return true;
    }

    @Override
    public boolean onHttpResponse(HttpRequest.HttpTask task, byte[] bytes, long contentLength, long downloadSize, boolean done) {
        if (!super.onHttpResponse(task, bytes, contentLength, downloadSize, done)) {
            return false;
        }

        // Download progress arrives in several callbacks; nothing is done until the final one,
        // where done is true.
        if (task.getRequestCode() == downloadType) {
            if (!done) {
                return false;
            }
            // Handling is posted to the main thread, where the dialogs, toasts and MQTT sends it
            // may trigger are run.
            ThreadUtils.runOnUiThread(() -> handleDownloadProgress(downloadSize, task));
        }
        return true;
    }

    /**
     * Treats the download as complete only if the received byte count equals the size recorded for
     * the selected backup; for example 2048 expected and 2048 received unpacks the file, while
     * 2000 received reports a restore error.
     */
    private void handleDownloadProgress(long downloadSize, HttpRequest.HttpTask task) {
        if (downloadSize == selectedBackup.getFileSize()) {
            parseRestoreArchive(task.getFilePath());
        } else {
            showRestoreError(null);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        int buttonBackup = R.id.btn_backup;
        int buttonDelete = R.id.btn_del;
        int buttonShare = R.id.btn_share;
        int buttonRestore = R.id.btn_restore;
        // Each action button only opens a confirmation or input dialog; the actual work starts
        // from that dialog's callback.
        if (id == buttonBackup) {
            showBackupConfirm();
        } else if (id == buttonDelete) {
            showDeleteConfirm();
        } else if (id == buttonShare) {
            showShareDialog();
        } else if (id == buttonRestore) {
            confirmRestore();
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.backup_scene);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        shareButton = findViewById(R.id.btn_share);
        backupButton = findViewById(R.id.btn_backup);
        deleteButton = findViewById(R.id.btn_del);
        restoreButton = findViewById(R.id.btn_restore);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        refreshLayout.setOnRefreshListener(this);
        shareButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
    }

    /**
     * 获取备份列表数据
     */
    public final void loadBackupList() {
        showLoading();
        HttpRequest httpRequest = new HttpRequest(this);
        // The reply comes back in onHttpSuccess under listType, which replaces the contents of
        // backupList.
        String url = ServerUrls.getDeviceFilePageUrl(place.getEnvKey(), 1, 1, 999);
        httpRequest.post(url, listType);
    }

    /**
     * 执行点击列表项响应
     *
     * @param adapter  列表适配器
     * @param view     被点击的视图
     * @param position 被点击的位置
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        BackupSystemBean backup = (BackupSystemBean) adapter.getItem(position);
        // Tapping the already selected backup (matched by id, not by object) clears the selection;
        // tapping any other one selects it.
        if (selectedBackup != null && selectedBackup.getId() == backup.getId()) {
            selectedBackup = null;
        } else {
            selectedBackup = backup;
        }
        refreshView();
    }

    /**
     * 刷新界面
     */
    public final void refreshView() {
        // The adapter is created on the first call and wired to backupList, item clicks and the
        // empty view; later calls only notify it. Button states are recomputed on every call.
        BackupAdapter adapter = (BackupAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new BackupAdapter(R.layout.item_backup_scene, backupList);
            adapter.setOnItemClickListener((adapter1, view, position) -> onItemClick(adapter1, view, position));
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }

        restoreButton.setEnabled(selectedBackup != null);
        deleteButton.setEnabled(selectedBackup != null);
        // Share needs a selection that is not marked as from another place; restore and delete
        // only need a selection.
        shareButton.setEnabled(!(selectedBackup == null || selectedBackup.isFromOtherPlace()));
    }

    /**
     * 显示备份确认对话框
     */
    public final void showBackupConfirm() {
        new CommonDialog(this).setTitle(getString(R.string.tips))
                .setMessage(R.string.backup_scene_backup_confirm).setOnPositiveListener(() -> BackupSceneActivity.this.startBackup())
                .show();
    }

    /**
     * 执行下载操作
     */
    private void downloadBackupFile() {
        // Every restore downloads to the same file name in internal storage; the path is read back
        // from the task in handleDownloadProgress.
        File file = new File(getFilesDir(), "restore-scene.zip");
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.download(selectedBackup.getFileUrl(), downloadType, file.getAbsolutePath());
    }

    /**
     * 启动执行备份任务
     */
    private void startBackup() {
        // Backup begins with the MQTT scene list request; the rest of the chain is driven by
        // onMqttMessageEvent.
        requestSceneList();
    }

    /**
     * 执行分享操作
     *
     * @param target 分享对象
     * @return 校验结果
     */
    private boolean shareBackup(String target) {
        HttpRequest httpRequest = new HttpRequest(this);
        String url = ServerUrls.getShareFileUrl(target, selectedBackup.getId());
        httpRequest.get(url, shareType);
        // Returns true whatever the request's outcome; the result is reported later in
        // onHttpSuccess or onHttpFailure under shareType.
        return true;

    }

    private void deleteBackup() {
        HttpRequest httpRequest = new HttpRequest(this);
        String url = ServerUrls.getDeleteFileUrl(selectedBackup.getId());
        httpRequest.get(url, deleteType);
    }

    /**
     * 显示错误码对应错误信息
     *
     * @param code 错误码
     */
    public final void showErrorByCode(int code) {
        // Codes used: 1 for an empty scene list (shown with the tips title), 2 for a local file or
        // zip failure, 3 for an unparseable gateway reply, 4 for the server message, and any other
        // value, such as 5 for a failed send or timeout, for the network message.
        String msgTitle = getString(R.string.error);
        String msgContent;
        if (code == 1) {
            msgTitle = getString(R.string.tips);
            msgContent = getString(R.string.backup_scene_backup_err_null);
        } else if (code == 2) {
            msgContent = getString(R.string.backup_scene_backup_err_perm);
        } else if (code == 3) {
            msgContent = getString(R.string.backup_scene_backup_err_gw);
        } else if (code == 4) {
            msgContent = getString(R.string.backup_scene_backup_err_net_server);
        } else {
            msgContent = getString(R.string.backup_scene_backup_err_net);
        }

        showBackupFail(msgTitle, msgContent);
    }

    public final void showBackupFail(String title, String content) {
        dismissLoading();
        // The message goes through StringResUtil.checkConnectivity before display, in a dialog
        // with a single button.
        new CommonDialog(this).setMessage(StringResUtil.checkConnectivity(this, content))
                .setTitle(title).setSingleButton(true).show();
    }

    public final void onBackupSuccess() {
        dismissLoading();
        showShortToast(R.string.backup_scene_success);
        loadBackupList();
    }

    /**
     * 执行上传操作
     */
    public final void uploadBackup() {
        List<File> backupFiles = new ArrayList<>();
        // The working folder is deleted and recreated first so files from an earlier backup are
        // not zipped again.
        File dir = new File(getFilesDir(), "backup-scene");
        FileUtils.delete(dir);
        FileUtils.createOrExistsDir(dir);
        File zipFile;
        try {
            for (SceneBean scene : backupScenes) {
                // Each scene goes to a file named by its id holding its JSON; for example scene 12
                // becomes backup-scene/12. The archive is written into the same folder but is not
                // in backupFiles, so it is not zipped into itself.
                File file = new File(dir, "" + scene.getId());
                FileIOUtils.writeFileFromString(file, scene.toJson().toString(), false);
                backupFiles.add(file);
            }
            zipFile = new File(dir, "backup-scene.zip");
            ZipUtils.zipFiles(backupFiles, zipFile);
        } catch (IOException e) {
            e.printStackTrace();
            // Any write or zip failure stops before the upload with error code 2.
            showErrorByCode(2);
            return;
        }

        // The archive is sent with the place's env key and a fileType of "1"; the reply is routed
        // under uploadType.
        Map<String, String> params = new HashMap<>();
        params.put("envKey", place.getEnvKey());
        params.put("fileType", "1");
        List<File> files = new ArrayList<>();
        files.add(zipFile);
        HttpRequest httpRequest = new HttpRequest(this);
        String url = ServerUrls.getUploadFileUrl();
        httpRequest.upload(url, files, params, uploadType);
    }

    /**
     * 显示删除确认对话框
     */
    public final void showDeleteConfirm() {
        new CommonDialog(this).setTitle(getString(R.string.tips))
                .setMessage(R.string.backup_scene_del_confirm).setOnPositiveListener(() -> BackupSceneActivity.this.deleteBackup())
                .show();
    }

    public final void showDeleteFail(String msg) {
        showLongToast(TextUtils.isEmpty(msg) ? StringResUtil.getMessage(this, R.string.backup_scene_del_err) : msg);
    }

    @Override
    public void onRefresh() {
        // The pull-down spinner is hidden at once; progress is shown by the loading indicator that
        // loadBackupList opens instead.
        refreshLayout.setRefreshing(false);
        loadBackupList();
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    public final void showLoadError(String msg) {
        dismissLoading();
        showLongToast(TextUtils.isEmpty(msg) ? StringResUtil.getMessage(this, R.string.backup_scene_load_backup_err) : msg);
    }

    /**
     * 发送备份场景请求
     */
    public final void requestSceneList() {
        showLoading();
        // queryAllScenes returns the sequence number used to match the reply, or -1 when the
        // request could not be sent.
        listRequestId = DeviceUpdateApi.queryAllScenes();
        if (listRequestId == -1) {
            showErrorByCode(5);
        }
    }

    /**
     * 请求场景详情
     *
     * @param id 场景id
     */
    public final void requestSceneDetail(int id) {
        // Only the newest detail id is kept, so only the reply to the latest detail request
        // advances the chain.
        detailRequestId = DeviceUpdateApi.executeScene(id);
        if (detailRequestId == -1) {
            showErrorByCode(5);
        }
    }

    public final void showRestoreSuccess(String msg) {
        // One dialog is reused so each progress update replaces the previous message instead of
        // stacking dialogs.
        if (progressDialog == null) {
            progressDialog = new CommonDialog(this);
        }
        progressDialog
                .setPositiveText(R.string.ok)
                .setSingleButton(true)
                .setTitle(getString(R.string.tips))
                .setMessage(msg)
                .show();
    }

    public final void restoreNextScene() {
        // An empty queue means every scene has been sent and confirmed complete, so the final
        // success message is shown.
        if (restoreScenes.size() == 0) {
            showRestoreSuccess(getString(R.string.backup_scene_restore_success));
            return;
        }

        SceneBean scene = restoreScenes.get(restoreScenes.size() - 1);
        // The progress message counts the scenes left including the one about to be sent; with 3
        // queued it shows 3, then 2, then 1.
        showRestoreSuccess(getString(R.string.backup_scene_restore_progress, restoreScenes.size()));
        restoreScenes.remove(restoreScenes.size() - 1);
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so adding 1 gives a session id
        // from 1 to MAX_VALUE - 1, never 0 or the initial -1.
        restoreSessionId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        restoreRequestId = DeviceUpdateApi.executeSceneTask(scene, restoreSessionId);
        if (restoreRequestId == -1) {
            showRestoreError(null);
        }
    }

    public final void checkRestoreStatus(boolean delayed) {
        if (delayed) {
            // The delayed path waits 2000 ms and then returns here through queryRestoreStatus with
            // delayed false, which sends the query and stores its id.
            ThreadUtils.runOnUiThreadDelayed(() -> BackupSceneActivity.this.queryRestoreStatus(), 2000);
        } else {
            restoreStatusRequestId = DeviceUpdateApi.queryTaskStatus(restoreSessionId);
        }
    }

    public final void confirmRestore() {
        new CommonDialog(this).setTitle(getString(R.string.tips))
                .setPositiveText(R.string.go_on)
                .setMessage(R.string.backup_scene_restore_confirm).setOnPositiveListener(() -> BackupSceneActivity.this.downloadBackupFile())
                .show();
    }

    private void queryRestoreStatus() {
        checkRestoreStatus(false);
    }

    public final void parseRestoreArchive(String filename) {
        // The extraction folder is cleared first so scenes from a previous restore are not mixed
        // in.
        File dir = new File(getFilesDir(), "/restore-scene");
        FileUtils.delete(dir);
        FileUtils.createOrExistsDir(dir);
        try {
            ZipUtils.unzipFile(filename, dir.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            showRestoreError(null);
            return;
        }

        // An archive that unpacks to nothing, or a folder that cannot be listed, aborts the
        // restore.
        if (dir.listFiles() == null || dir.listFiles().length == 0) {
            showRestoreError(null);
            return;
        }

        restoreScenes.clear();
        // Each extracted file is read as UTF-8 JSON into a SceneBean; queue order follows the
        // order listFiles returns, and restoreNextScene then sends from the end.
        for (File file : dir.listFiles()) {
            String content = FileIOUtils.readFile2String(file, StandardCharsets.UTF_8.toString());
            SceneBean scene = new Gson().fromJson(content, SceneBean.class);
            restoreScenes.add(scene);
        }

        restoreNextScene();
    }

    public final void showRestoreError(String msg) {
        // Dismisses the shared progress dialog so a failed restore does not leave a stale progress
        // message on screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        showLongToast(TextUtils.isEmpty(msg) ? StringResUtil.getMessage(this, R.string.backup_scene_restore_err) : msg);
    }

    public final void showShareError(String msg) {
        showLongToast(TextUtils.isEmpty(msg) ? StringResUtil.getMessage(this, R.string.backup_scene_share_err) : msg);
    }

    /**
     * 显示分享对话框
     */
    public final void showShareDialog() {
        // Input is limited to 16 characters and an empty entry shows the share error text; a
        // non-empty value is passed to shareBackup as the share target.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.backup_scene_share))
                .setMaxLength(16)
                .setHint(R.string.backup_scene_share_hint)
                .setEmptyError(R.string.backup_scene_share_err)
                .setConfirmListener(target -> BackupSceneActivity.this.shareBackup(target))
                .show();
    }

    /**
     * Binds each backup row; it reads the activity's selectedBackup and place, so refreshView must
     * notify it after the selection changes.
     */
    public class BackupAdapter extends BaseQuickAdapter<BackupSystemBean, BaseViewHolder> {

        public BackupAdapter(int layoutResId, List<BackupSystemBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder base, BackupSystemBean item) {
            // The view with id tv_date is a CheckBox: its text shows the creation time and its
            // checked state marks the selected backup, matched by id.
            CheckBox checkBox = base.findView(R.id.tv_date);
            base.setText(R.id.tv_date, TimeUtils.millis2String(item.getCreateTime()));
            checkBox.setChecked(selectedBackup != null && item.getId() == selectedBackup.getId());
            // Rows show the current place's name unless the backup is marked as from another
            // place, in which case the backup's own place is used; when that is null the place
            // text is not set.
            PlaceInfoBean place1 = place;
            if (item.isFromOtherPlace()) {
                place1 = item.getPlace();
            }
            if (place1 != null) {
                base.setText(R.id.tv_place, place1.getEnvName());
            }
            View root = base.findView(R.id.root);
            // The item's position and the total count are passed to setListItemBackground to
            // choose the row background.
            int position = getItemPosition(item);
            setListItemBackground(root, position, getItemCount());
        }
    }
}
