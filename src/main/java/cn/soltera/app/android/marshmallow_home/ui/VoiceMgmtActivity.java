/*
 * Shows and edits the voice commands of the device whose serial arrives in the sn intent extra.
 * Loads and saves go out as MQTT requests through DeviceUpdateApi, which return a seq that is kept
 * in getRequestId or saveRequestId. Replies and timeouts arrive as EventBus events on the main
 * thread and are routed by comparing their seq with those two fields. Edits are made on a copy, so
 * the shown list changes only when a successful save triggers a reload. Events are received only
 * between onStart and onStop, which is why onStart reloads.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.VoiceBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音命令管理：一个语音设备（sn）的命令列表，命令的启用和命令文本
 * 读取 q44 (queryVoiceCommands)，保存单条命令 q45 (setVoiceCommandDetail)
 */
public class VoiceMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public TextView countText;

    public String sn;
    /**
     * -1 means no request was sent; otherwise this holds the seq of the latest load, so replies to
     * older loads match nothing and are ignored.
     */
    public int getRequestId = -1;
    public int saveRequestId = -1;

    /**
     * The adapter's backing list, passed to MqttResponseParser.loadVoiceList and then redrawn, so
     * the adapter keeps the same list instance.
     */
    public final List<VoiceBean> voices = new ArrayList<>();

    private boolean exitPage() {
        finish();
        return true;
    }

    private boolean retryLoad() {
        requestVoiceList();
        return true;
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        VoiceBean voice = (VoiceBean) adapter.getItem(position);
        // Opens a text editor limited to 64 characters and prefilled with the command text; the
        // entered text goes to onTextEntered together with this row's bean.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.voice_mgmt_text))
                .setMaxLength(64)
                .setText(voice.getText())
                .setConfirmListener(text -> onTextEntered(voice, text))
                .show();
    }

    private boolean onTextEntered(VoiceBean voice, String text) {
        // Empty text shows a hint, returns false and sends nothing.
        if (TextUtils.isEmpty(text)) {
            showShortToast(R.string.voice_mgmt_text_null);
            return false;
        }
        // Edits a copy so that the shown row keeps its old text until the reload after a
        // successful save.
        VoiceBean edited = copyOf(voice);
        edited.setText(text);
        requestSave(edited);
        return true;
    }

    private void onSwitchChanged(BaseQuickAdapter adapter, View view, int position) {
        VoiceBean voice = (VoiceBean) adapter.getItem(position);
        // Only the enable switch is registered as a child click view; by the time this runs the
        // switch has already toggled, so its new checked state becomes enable 1 or 0.
        if (view.getId() == R.id.sw_enable) {
            VoiceBean edited = copyOf(voice);
            edited.setEnable(((Switch) view).isChecked() ? 1 : 0);
            requestSave(edited);
        }
    }

    /**
     * Copies the eight properties from id through enable; any property not listed here is not
     * carried into the copy that is saved.
     */
    public static VoiceBean copyOf(VoiceBean voice) {
        VoiceBean copy = new VoiceBean();
        copy.setId(voice.getId());
        copy.setText(voice.getText());
        copy.setRspId(voice.getRspId());
        copy.setRspText(voice.getRspText());
        copy.setType(voice.getType());
        copy.setSceneId(voice.getSceneId());
        copy.setSceneName(voice.getSceneName());
        copy.setEnable(voice.getEnable());
        return copy;
    }

    /**
     * Inner class so that rows can call the activity's setListItemBackground with their position
     * and the total count.
     */
    public class VoiceAdapter extends BaseQuickAdapter<VoiceBean, BaseViewHolder> {

        public VoiceAdapter(int layoutId, List<VoiceBean> voices) {
            super(layoutId, voices);
        }

        @Override
        public void convert(BaseViewHolder helper, VoiceBean voice) {
            helper.setText(R.id.tv_name, voice.getText());
            helper.setText(R.id.tv_rsp, voice.getRspText());
            ((Switch) helper.findView(R.id.sw_enable)).setChecked(voice.isEnabled());
            VoiceMgmtActivity.this.setListItemBackground(helper.findView(R.id.root),
                    getItemPosition(voice), getItemCount());
        }
    }

    public final void requestSave(VoiceBean voice) {
        showLoading();
        saveRequestId = DeviceUpdateApi.setVoiceCommandDetail(sn, voice);
        // A -1 seq means the request was not sent, so the failure is reported at once instead of
        // waiting for a timeout event.
        if (saveRequestId == -1) {
            showSaveFailed();
        }
    }

    public final void showSaveFailed() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.voice_mgmt_save_fail));
        // Redraws the unchanged list, so a switch the user toggled goes back to its stored state.
        refreshList();
    }

    public final void onSaveSuccess() {
        dismissLoading();
        showShortToast(R.string.voice_mgmt_save_success);
        // Reloads from the device instead of patching the list locally.
        requestVoiceList();
    }

    public final void requestVoiceList() {
        showLoading();
        getRequestId = DeviceUpdateApi.queryVoiceCommands(sn);
        if (getRequestId == -1) {
            showLoadError();
        }
    }

    public final void showLoadError() {
        dismissLoading();
        // Retry sends the load again and Back finishes the activity; both listener lambdas return
        // true.
        new CommonDialog(this).setMessage(StringResUtil.getMessage(this, R.string.voice_mgmt_get_message))
                .setTitle(getString(R.string.voice_mgmt_get_title)).setSingleButton(false)
                .setPositiveText(getString(R.string.retry)).setNegativeText(getString(R.string.back))
                .setOnPositiveListener(() -> retryLoad()).setOnNegativeListener(() -> exitPage()).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_mgmt);
        sn = getIntent().getStringExtra("sn");
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.voice_mgmt_title);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        countText = findViewById(R.id.tv_count);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Draws whatever voices already holds, building the adapter on the first start, before
        // asking for fresh data.
        refreshList();
        requestVoiceList();
    }

    public final void refreshList() {
        dismissLoading();
        VoiceAdapter adapter = (VoiceAdapter) recyclerView.getAdapter();
        // The adapter is built once; later calls only rebind the rows from voices.
        if (adapter == null) {
            VoiceAdapter voiceAdapter = new VoiceAdapter(R.layout.item_voice_mgmt, voices);
            voiceAdapter.addChildClickViewIds(R.id.sw_enable);
            voiceAdapter.setOnItemChildClickListener((adapter1, view, position) -> onSwitchChanged(adapter1, view, position));
            voiceAdapter.setOnItemClickListener((adapter12, view, position) -> onItemClick(adapter12, view, position));
            recyclerView.setAdapter(voiceAdapter);
            voiceAdapter.setUseEmpty(true);
            voiceAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
        // The list size is both the plural selector and the number put into the text.
        countText.setText(getResources().getQuantityString(R.plurals.voice_mgmt_count, voices.size(), voices.size()));
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once, and progress is shown by the loading dialog instead.
        refreshLayout.setRefreshing(false);
        requestVoiceList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        // A timeout is matched against the load seq first and then the save seq; any other seq is
        // ignored.
        if (seq == getRequestId) {
            showLoadError();
        } else if (seq == saveRequestId) {
            showSaveFailed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == getRequestId) {
            // For a load reply the parser decides success; ret is used only for save replies,
            // where 0 means success.
            if (MqttResponseParser.loadVoiceList(event, voices)) {
                refreshList();
            } else {
                showLoadError();
            }
        } else if (seq == saveRequestId) {
            if (ret == 0) {
                onSaveSuccess();
            } else {
                showSaveFailed();
            }
        }
    }
}
