/*
 * Shows and controls a device backup from one screen: the current state comes through MQTT
 * commands and the list of past backups through HTTP. onStart registers for EventBus and sends
 * both queries. MQTT replies come back through onMqttMessageEvent, matched by sequence number
 * against currentCmdId, startCmdId and stopCmdId; HTTP replies come back through onHttpSuccess and
 * onHttpFailure, matched by request code. applyStatusMessage turns a status reply into labels and
 * button visibility. For the scheduled and running states it arms a CountDownTimer that queries
 * again, so the page keeps polling until the backup leaves those states. Start, stop, retry and
 * delete each send one request and rely on the later reply to refresh the view.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.TimeUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BackupSystemBean;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.NumberUtils;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统备份.
 */
public class BackupSystemActivity extends BaseActivity {

    /*mqtt cmd*/
    public int currentCmdId = -1;//状态查询指令
    /**
     * Each command id holds the sequence number of the last command of that kind, or -1 when
     * sending failed or nothing was sent; MQTT events are routed by comparing their seq with these
     * three fields.
     */
    public int startCmdId = -1;//开始备份指令
    public int stopCmdId = -1;//停止备份指令

    /*http request*/
    public final int listRequestType = 1;
    /**
     * Request codes given to HttpRequest.get and read back from task.getRequestCode(); they tell
     * list replies (1) from delete replies (2).
     */
    public final int deleteRequestType = 2;

    /**
     * Only one timer is live at a time: startCountdown cancels the previous one, and onDestroy
     * cancels the last one.
     */
    public CountDownTimer countDownTimer;//备份中的倒计时

    /**
     * 备份记录列表是否已加载.
     */
    public boolean listLoaded = false;

    /**
     * All view references are assigned in initTitleBarViews and stay null until onCreate has run
     * it.
     */
    public TextView methodView;
    public TextView statusView;
    public TextView progressView;
    public TextView commentView;
    public Button stopButton;
    public Button retryButton;
    public Button addButton;
    public RecyclerView recyclerView;

    /**
     * Filled only by a successful list reply, which clears it first; updateListView builds the
     * adapter over this list.
     */
    public final List<BackupSystemBean> backupItems = new ArrayList<>();//备份记录列表

    /**
     * 上次备份的comment.
     */
    public String lastComment = "";

    /**
     * 查询当前备份状态.
     */
    public final void fetchCurrentBackup() {
        // Loading is shown before sending and is dismissed by applyStatusMessage or onCurrentError
        // when the reply, error or publish timeout arrives. An id of -1 means the command was not
        // sent, so the error is raised at once instead of waiting for an event.
        showLoading();
        currentCmdId = DeviceUpdateApi.queryPlaceList();
        if (currentCmdId == -1) {
            onCurrentError(StringResUtil.getMessage(this, R.string.backup_system_current_get_err));
        }
    }

    /**
     * list项子控件点击处理.
     *
     * @param position
     */
    private void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // Reached through the child click listener set in updateListView; only tv_comment and
        // btn_del are registered there, so only those two ids arrive here.
        final BackupSystemBean bean = (BackupSystemBean) adapter.getItem(position);
        int viewId = view.getId();
        if (viewId == R.id.btn_del) {
            showDeleteDialog(bean);
        } else if (viewId == R.id.tv_comment) {
            showLongToast(bean.getComment());
        }
    }

    //备份记录列表adapter
    public class BackupSystemAdapter extends BaseQuickAdapter<BackupSystemBean, BaseViewHolder> {

        public BackupSystemAdapter(int layoutResId, List<BackupSystemBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, BackupSystemBean bean) {
            holder.setText(R.id.tv_time, TimeUtils.millis2String(bean.getTime()));
            // Type 1 rows are labelled automatic, and every other type is labelled manual.
            if (bean.getType() == 1) {
                holder.setText(R.id.tv_method, R.string.backup_system_method_auto);
            } else {
                holder.setText(R.id.tv_method, R.string.backup_system_method_manual);
            }
            holder.setText(R.id.tv_comment, bean.getComment());
        }
    }

    /**
     * 开始倒计时，结束后查询状态.
     */
    public final void startCountdown(int seconds){
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The interval equals the total and onTick is empty, so only onFinish matters:
        // startCountdown(2) waits 2000 ms and then queries the status again. The product is
        // computed as a long so the milliseconds cannot overflow an int.
        countDownTimer = new CountDownTimer(seconds * 1000L, seconds * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The status reply may call startCountdown again, which keeps states 1 and 2
                // polling.
                fetchCurrentBackup();
            }
        };
        countDownTimer.start();
    }

    /**
     * 显示删除确认对话框.
     *
     * @param bean
     */
    public final void showDeleteDialog(final BackupSystemBean bean) {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(getString(R.string.tips))
                .setMessage(getString(R.string.backup_system_del_confirm, TimeUtils.millis2String(bean.getTime())))
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // The result is routed by deleteRequestType to onHttpSuccess or
                        // onHttpFailure; the dialog closes without waiting for it.
                        new HttpRequest(BackupSystemActivity.this)
                                .get(ServerUrls.getDeleteBackupFileUrl(bean.getId()), deleteRequestType);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 备份记录请求.
     */
    public final void requestBackupList() {
        // The list is scoped to the place key of the current login, and the reply is handled under
        // listRequestType. No loading view is shown for this request.
        String url = ServerUrls.getBackupFileListUrl(LoginUtils.getCurrentPlaceKey());
        new HttpRequest(this).get(url, listRequestType);
    }

    /**
     * list数据请求失败.
     */
    public final void onListError(String err) {
        // Null or empty text falls back to the generic list error string; onHttpFailure passes
        // null, while a server reply passes its msg.
        showLongToast(TextUtils.isEmpty(err) ? StringResUtil.getMessage(this, R.string.backup_system_record_get_err) : err);
    }

    /**
     * list数据刷新.
     */
    public final void updateListView() {
        // The first call creates the adapter over backupItems and wires child clicks for
        // tv_comment and btn_del; later calls only signal that the data changed.
        BackupSystemAdapter adapter = (BackupSystemAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new BackupSystemAdapter(R.layout.item_backup_system, backupItems);
            adapter.addChildClickViewIds(R.id.tv_comment, R.id.btn_del);
            adapter.setOnItemChildClickListener((baseAdapter, view, position) -> onItemChildClick(baseAdapter, view, position));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 显示当前备份状态.
     */
    public final void applyStatusMessage(JSONObject obj) {
        // The fields are read in order inside one try, so a missing or mistyped key stops parsing
        // at that key. Earlier fields keep their parsed values, and later ones keep the defaults
        // below (starter 1, progress 0, state 0, countdown 0). lastComment is overwritten only if
        // starter parsed.
        dismissLoading();
        int starter = 1;
        double progress = 0;
        int state = 0;
        int countdown = 0;
        try {
            starter = obj.getInt("starter");
            lastComment = obj.getString("comment");
            progress = obj.getDouble("progress");
            state = obj.getInt("state");
            countdown = obj.getInt("countdown");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //开始方式
        methodView.setText(starter == 1 ? R.string.backup_system_method_auto : R.string.backup_system_method_manual);
        //描述
        commentView.setText(lastComment);
        //进度
        progressView.setText(NumberUtils.formatNumber(progress) + "%");
        //其他状态默认隐藏（和事件相关按钮）
        stopButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        // These are the defaults for every state, including values outside 0 to 6: stop and retry
        // hidden, add shown. The branches below change only what differs.
        addButton.setVisibility(View.VISIBLE);
        //状态
        if (state == 0) {
            statusView.setText(R.string.backup_system_status_0);
        } else if (state == 1) {
            // State 1 shows when the countdown ends, formatted with a pattern taken from a string
            // resource. With countdown 30 the label reads now plus 30 s, and the status is queried
            // again after those 30 s.
            @SuppressLint("SimpleDateFormat")
            DateFormat dateFormat = new SimpleDateFormat(getString(R.string.backup_system_status_1));
            String date = dateFormat.format(new Date(System.currentTimeMillis() + countdown * 1000));
            statusView.setText(date);
            startCountdown(countdown);
        } else if (state == 2) {
            statusView.setText(R.string.backup_system_status_2);
            // While the backup is running, stop is offered, add is hidden and the status is polled
            // every 2 seconds.
            stopButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            startCountdown(2);
        } else if (state == 3) {
            statusView.setText(R.string.backup_system_status_3);
        } else if (state == 4) {
            statusView.setText(R.string.backup_system_status_4);
            // Reaching state 4 requests the list only while listLoaded is false; a successful
            // start resets the flag, so the finished backup's record gets fetched.
            if (!listLoaded) {
                requestBackupList();
            }
        } else if (state == 5) {
            statusView.setText(R.string.backup_system_status_5);
            // Retry, offered in states 5 and 6, starts a backup again with lastComment taken from
            // this reply.
            retryButton.setVisibility(View.VISIBLE);
        } else if (state == 6) {
            statusView.setText(R.string.backup_system_status_6);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 请求开始备份.
     */
    public final void requestStartBackup(String comment) {
        // A successful reply for startCmdId leads to a fresh status query. An id of -1 means the
        // command was not sent, so the error is shown now with code -1.
        showLoading();
        startCmdId = DeviceUpdateApi.sendComment(comment);
        if (startCmdId == -1) {
            onStartError(-1);
        }
    }

    /**
     * 显示开始备份对话框.
     */
    public final void showStartDialog() {
        final CommonEditTextDialog<BackupSystemActivity> dialog = new CommonEditTextDialog<>(this);
        dialog.setTitleText(getString(R.string.backup_system_start))
                .setMaxLength(100)
                .setHint(getString(R.string.backup_system_comment))
                .setCallback(new CommonEditTextDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // The entered text, capped at 100 characters by setMaxLength, becomes the
                        // backup comment; the keyboard is hidden before the loading view appears.
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(BackupSystemActivity.this);
                        requestStartBackup(dialog.getInputText());
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 请求开始备份失败处理.
     */
    public final void onStartError(int ret) {
        // ret is the device's reply code, or -1 when the command was not sent or its publish timed
        // out.
        dismissLoading();
        if (ret == 101) {
            showLongToast(R.string.backup_system_start_err);
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.backup_system_start_err));
        }
    }

    /**
     * 请求停止备份.
     */
    public final void requestStopBackup() {
        // A successful reply for stopCmdId triggers fetchCurrentBackup, which then shows the new
        // state; -1 reports the stop error at once.
        showLoading();
        stopCmdId = DeviceUpdateApi.queryTaskList();
        if (stopCmdId == -1) {
            onStopError(StringResUtil.getMessage(this, R.string.backup_system_stop_err));
        }
    }

    /**
     * 显示停止确认对话框.
     */
    public final void showStopDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(getString(R.string.tips))
                .setMessage(getString(R.string.backup_system_stop_confirm))
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        requestStopBackup();
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 停止请求失败.
     */
    public final void onStopError(String msg) {
        // Each error handler clears the loading view opened by its matching request before showing
        // the message.
        dismissLoading();
        showLongToast(msg);
    }

    /**
     * 请求查看状态失败.
     */
    public final void onCurrentError(String msg) {
        dismissLoading();
        showLongToast(msg);
    }

    @Override
    public void onClick(View v) {
        // The add button comes from the title bar rather than the layout, so it is matched by its
        // runtime id; retry reuses the comment from the last status reply.
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.btn_stop) {
            showStopDialog();
        } else if (viewId == R.id.btn_retry) {
            requestStartBackup(lastComment);
        } else if (viewId == addButton.getId()) {
            showStartDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_system);

        // initTitleBarViews must run before bindClickListeners, because bindClickListeners reads
        // addButton, which is assigned there.
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a pending onFinish from sending a status query after the activity is
        // gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * HTTP请求失败.
     */
    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask task, Exception e) {
        // Only failures that the base class accepts are handled here. Both error handlers get
        // null, so their default message is shown. Status and command requests go over MQTT and
        // never arrive here.
        if (super.onHttpFailure(task, e)) {
            if (task.getRequestCode() == listRequestType) {
                onListError(null);
            } else if (task.getRequestCode() == deleteRequestType) {
                onDeleteError(null);
            }
            return true;
        }
        return false;
    }

    /**
     * 删除请求失败.
     */
    public final void onDeleteError(String err) {
        // Null or empty text falls back to the generic delete error string.
        showLongToast(TextUtils.isEmpty(err) ? StringResUtil.getMessage(this, R.string.backup_system_del_err) : err);
    }

    /**
     * HTTP请求成功.
     */
    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask task, Object result) {
        // Loading is dismissed for every accepted reply, including list requests, which never
        // showed it.
        if (super.onHttpSuccess(task, result)) {
            dismissLoading();
            if (task.getRequestCode() == listRequestType) {
                // The envelope is parsed first for code and msg; only code 200 counts as success.
                BaseBean bean = new Gson().fromJson(result.toString(), BaseBean.class);
                if (bean.code == 200) {
                    backupItems.clear();
                    JSONObject obj = (JSONObject) result;
                    // If data is missing or unreadable, the list stays cleared, yet listLoaded is
                    // still set and the view is refreshed empty.
                    try {
                        backupItems.addAll(new Gson().fromJson(obj.getJSONArray("data").toString(), new TypeToken<List<BackupSystemBean>>() {
                        }.getType()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listLoaded = true;
                    updateListView();
                } else {
                    onListError(bean.msg);
                }
            } else if (task.getRequestCode() == deleteRequestType) {
                BaseBean bean = new Gson().fromJson(result.toString(), BaseBean.class);
                if (bean.code == 200) {
                    // After a delete, the whole list is fetched again instead of the row being
                    // removed locally.
                    showShortToast(R.string.backup_system_del_success);
                    //刷新页面数据
                    requestBackupList();
                } else {
                    onDeleteError(bean.msg);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 收到MQTT异步消息.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Replies are matched by seq against the three command ids; ret 0 means success, and any
        // other value goes to the matching error handler. Events with any other seq are ignored.
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == currentCmdId) {//查询状态
            if (ret != 0) {
                onCurrentError(getString(R.string.backup_system_current_get_err));
            } else {
                applyStatusMessage(event.getDataObject());
            }
        } else if (seq == stopCmdId) {//停止指令
            if (ret != 0) {
                onStopError(getString(R.string.backup_system_stop_err));
            } else {
                //停止成功后，刷新当前状态
                fetchCurrentBackup();
            }
        } else if (seq == startCmdId) {//开始备份指令
            // Start failures pass the device's ret code through to onStartError.
            if (ret != 0) {
                onStartError(ret);
            } else {
                //开始备份成功后，刷新当前状态
                fetchCurrentBackup();
                //设置为false，这样备份完成后可以重新请求一遍列表
                listLoaded = false;
            }
        }
    }

    /**
     * 收到发布超时事件.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish that times out gets the same handling as a failed reply; start timeouts use
        // code -1.
        int seq = event.getSeq();
        if (seq == currentCmdId) {
            onCurrentError(StringResUtil.getMessage(this, R.string.backup_system_current_get_err));
        } else if (seq == stopCmdId) {
            onStopError(StringResUtil.getMessage(this, R.string.backup_system_stop_err));
        } else if (seq == startCmdId) {
            onStartError(-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before both requests so the status reply cannot arrive unsubscribed.
        // Each return to the foreground reloads both the list and the status.
        EventBus.getDefault().register(this);
        //备份list
        requestBackupList();
        //查询当前状态
        fetchCurrentBackup();
    }

    @Override
    public void onStop() {
        // Replies that arrive while the activity is stopped are not received; onStart sends fresh
        // queries.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * 点击事件绑定.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Stop and retry are looked up in the layout; add is the title bar action and is bound
        // separately.
        int[] ids = {R.id.btn_stop, R.id.btn_retry};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        addButton.setOnClickListener(this);
    }

    /**
     * 界面元素初始化.
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.backup_system_title);
        methodView = findViewById(R.id.tv_method);
        statusView = findViewById(R.id.tv_status);
        progressView = findViewById(R.id.tv_progress);
        commentView = findViewById(R.id.tv_comment);
        stopButton = findViewById(R.id.btn_stop);
        retryButton = findViewById(R.id.btn_retry);

        // The add action stays hidden until applyStatusMessage processes a status reply.
        addButton = showTitleBarActionText(R.string.add);
        addButton.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }
}
