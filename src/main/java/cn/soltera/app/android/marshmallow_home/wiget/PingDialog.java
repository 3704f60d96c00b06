/*
 * Runs a repeating ping against one device and shows the results live. show() draws the counters,
 * registers for EventBus events and sends the first ping. Each ping adds a pending PingRecord at
 * the head of records and stores the request id in pingId. A matching reply or timeout event
 * closes that record, updates the shared counters and the list, and schedules the next ping 2
 * seconds later. setDevice must be called before show, because sendPing reads the device's serial
 * number.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PingRecord;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class PingDialog extends BottomDialog {

    /**
     * Shown in the title and pinged by serial number. Reply handling also reads it, so it has to
     * be set before show.
     */
    public DeviceBean device;

    public TextView titleView;

    //=================ping=======================
    public int pingId = -1;
    /**
     * Includes the ping still in flight, so refreshUi subtracts one while currentRecord is
     * pending.
     */
    public int sentCount = 0;
    public int replyCount = 0;
    public int timeoutCount = 0;
    public long totalRtt = 0;
    /**
     * Local sequence number shown in each row. pingId holds the request id returned by the API,
     * and that id is what events are matched against.
     */
    public int seq = 0;

    public TextView sentView;
    public TextView rttView;
    public TextView lossView;

    public RecyclerView recyclerView;
    /**
     * Newest first: sendPing adds at the head and scheduleNextPing trims the tail. The adapter
     * shares this list, so notifyDataSetChanged shows changes without copying.
     */
    public final LinkedList<PingRecord> records = new LinkedList<>();
    /**
     * Record for the ping in flight; it stays null until the first sendPing.
     */
    public PingRecord currentRecord;

    public PingDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        // Unregistering before closing stops late replies or timeouts from updating a dismissed
        // dialog.
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();
        titleView = findViewById(R.id.tv_title);
        if (device != null) {
            titleView.setText(DeviceBean.getShownName(device));
        }
        sentView = findViewById(R.id.tv_sent);
        rttView = findViewById(R.id.tv_rtt);
        lossView = findViewById(R.id.tv_loss);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.tv_title) {
            scrollToTop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ping);
        initViews();
        bindClickListeners();
    }

    public final void bindClickListeners() {
        int[] ids = new int[]{
                R.id.btn_cancel,
                R.id.tv_title,
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A timeout for an older request id is ignored, so a stale event cannot fail the current
        // ping.
        if (pingId == event.getSeq()) {
            // 确保是当前持有的 seqNumber 才处理!!
            onPingTimeout();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        // A record that is no longer pending is skipped, so a late reply after a timeout cannot
        // count the same ping twice.
        if (seq != pingId || !currentRecord.isPending()) {
            return;
        }

        // For a placement-manager device, a nonzero ret does not count as a failure; it falls
        // through and is treated as a reply.
        if (ret != 0 && !device.isPlacementManager()) {
            // 处理ping超时, ret==0, 表示ping到通, 否则 ping不到
            onPingTimeout();
            return;
        }

        // 此时表示ping到通
        int hops = event.getDataInt("hops", -1);
        currentRecord.setHops(hops);

        double delay = event.getDataDouble("delay", -1);
        // delay arrives in seconds, and -1 means it was absent. Without it, or for a placement
        // manager, the RTT is measured from the local send time.
        if (device.isPlacementManager() || delay < 0) {
            // 本地计时的设备或者数据不对, 则按本地时间计算
            currentRecord.measureRtt();
        } else {
            // Example: a delay of 0.0456 s becomes 45.6 and is truncated to 45 ms.
            int rtt = (int) (delay * 1000);
            //防止出现小数
            currentRecord.setRtt(rtt);
        }
        onPingReply();

    }

    @Override
    public void show() {
        super.show();
        refreshUi();
        // Registering before sendPing lets the first request's reply be received.
        EventBus.getDefault().register(this);
        sendPing();
    }

    public final void onPingTimeout() {
        timeoutCount++;
        currentRecord.markTimeout();
        refreshUi();
        scheduleNextPing();
    }

    public final void scheduleNextPing() {
        // One record is added per ping and one is trimmed per schedule, so the list levels off at
        // about 501 entries.
        if (records.size() > 500) {
            // 去掉旧的记录
            records.pollLast();
        }
        // The next ping is queued only after the current one finishes, so two pings are never in
        // flight at once.
        ThreadUtils.runOnUiThreadDelayed(this::sendPing, 2000);
    }

    public final void onPingReply() {
        replyCount++;
        totalRtt += currentRecord.getRtt();
        // Integer average. Example: totalRtt 250 over 3 replies shows 83.
        rttView.setText(getContext().getString(R.string.ping_result, totalRtt / replyCount));

        refreshUi();
        scheduleNextPing();
    }

    public final void refreshUi() {
        sentView.setText(String.valueOf(sentCount));
        // Example: 10 sent with one pending and 2 timeouts gives ping = 9 and loss = 2/9 ≈ 0.222.
        int ping = sentCount;
        if (currentRecord != null && currentRecord.isPending()) {
            //正在ping body
            //需要去掉
            ping--;
        }
        // With zero finished pings, such as while the first is pending, the loss text is left
        // unchanged to avoid dividing by zero.
        if (ping > 0) {
            double loss = timeoutCount / (double) ping;
            lossView.setText(TimeFormatter.formatPercentDigits(loss, 3) + "%");
        }

        //适配器
        PingAdapter adapter = (PingAdapter) recyclerView.getAdapter();
        if (null == adapter) {
            adapter = new PingAdapter(R.layout.item_ping, records);
            adapter.setOnItemClickListener(PingDialog::onItemClick);
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public PingDialog setDevice(DeviceBean device) {
        this.device = device;

        return this;
    }

    public void scrollToTop() {
        if (!records.isEmpty()) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    public static void onItemClick(BaseQuickAdapter adapter, View view, int position) {
    }

    public final void sendPing() {
        seq++;
        sentCount++;
        // The record is created and listed before the request, so it shows as pending while the
        // reply is awaited.
        currentRecord = new PingRecord(seq);

        records.offerFirst(currentRecord);
        refreshUi();
        pingId = DeviceUpdateApi.queryHistoryDefault(device.getSn());
        // -1 means no request went out. It is counted as a timeout at once, which also schedules
        // the next attempt.
        if (pingId == -1) {
            // 请求未能发出
            onPingTimeout();
        }
    }

    public class PingAdapter extends BaseQuickAdapter<PingRecord, BaseViewHolder> {

        public PingAdapter(int layouyResId, List<PingRecord> data) {
            super(layouyResId, data);
        }

        @Override
        public void convert(BaseViewHolder baseViewHolder, PingRecord pingRecord) {
            baseViewHolder.setText(R.id.tv_seq, String.valueOf(pingRecord.getSeq()));
            baseViewHolder.setText(R.id.tv_time, pingRecord.getSentTimeText());
            // Hops are hidden when zero or negative; -1 is the default when the reply carries no
            // hops value.
            baseViewHolder.setGone(R.id.tv_hops, pingRecord.getHops() <= 0);
            baseViewHolder.setText(R.id.tv_hops,
                    getContext().getResources().getQuantityString(R.plurals.ping_hops,
                            pingRecord.getHops(),
                            pingRecord.getHops()));

            TextView tvResult = ((TextView) baseViewHolder.findView(R.id.tv_result));
            // Timeout is checked before pending, and any other record shows its RTT.
            if (pingRecord.isTimeout()) {
                tvResult.setText(R.string.ping_timeout);
                tvResult.setTextColor(getContext().getColor(R.color.textColorFail));
            } else if (pingRecord.isPending()) {
                tvResult.setText(R.string.ping_detecting);
                tvResult.setTextColor(getContext().getColor(R.color.textColorPrimary));
            } else {
                tvResult.setText(getContext().getString(R.string.ping_result, pingRecord.getRtt()));
                tvResult.setTextColor(getContext().getColor(R.color.textColorSuccess));
            }

        }
    }
}
