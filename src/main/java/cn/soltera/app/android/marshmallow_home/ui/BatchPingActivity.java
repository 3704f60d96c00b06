/*
 * Runs a ping sweep over a device list passed in the intent, sending a configured number of
 * history queries to each device in turn and keeping one PingRecord per query. The configuration
 * dialog starts a run through resetState, which calls sendNextPing. The two EventBus handlers
 * match each event against pendingMessageId and end in onPingReply or onPingTimeout. Both of those
 * go through scheduleNext, which sends the next ping or, once every ping has been sent, builds the
 * statistics. The records list is shared with the adapter, so changes to it are followed by
 * refreshDisplay.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PingConfig;
import cn.soltera.app.android.marshmallow_home.bean.PingRecord;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.PingConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.PingDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps the run's counters, current device and current record in fields that resetState clears
 * together; the view fields are only set after initTitleBarViews.
 */
public class BatchPingActivity extends BaseActivity {

    // newest record first
    public final LinkedList<PingRecord> records = new LinkedList<>();
    public RecyclerView recyclerView;

    public TextView progressText;
    public TextView rttText;
    public TextView lossText;

    public Button startButton;

    // sequence of the outstanding ping request, -1 if none
    public int pendingMessageId = -1;
    /**
     * Pings issued in this run, including the one still waiting for a reply.
     */
    public int sentCount = 0;
    /**
     * Pings that ended without a successful reply, including requests that could not be sent at
     * all.
     */
    public int timeoutCount = 0;
    /**
     * Sum of the RTTs of successful replies, divided by receivedCount for the average shown in
     * rttText.
     */
    public long totalRtt = 0;
    /**
     * 1-based number of the latest ping; it is shown in each row and decides when to move on to
     * the next device.
     */
    public int seqCounter = 0;

    /**
     * The same instance is handed to the config dialog and read for times and interval throughout
     * a run.
     */
    public final PingConfig pingConfig = new PingConfig();

    public PlaceSettingsBean placeSettings;
    public List<DeviceBean> devices;
    /**
     * Index into devices for the next ping; it advances after every getTimes() pings.
     */
    public int deviceIndex;
    /**
     * Latest record, the one the reply and timeout handlers update.
     */
    public PingRecord currentRecord;
    public DeviceBean currentDevice;
    public int receivedCount = 0;

    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.ping_title);

        progressText = findViewById(R.id.tv_progress);
        rttText = findViewById(R.id.tv_rtt);
        lossText = findViewById(R.id.tv_loss);

        startButton = showTitleBarActionText(R.string.start);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        // scroll to the next timed-out record below the visible range
        LinkedList<PingRecord> list = records;
        int fvp = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lvp = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        // If no timed-out record lies below the visible rows, p stays 0 and the list scrolls back
        // to the top.
        int p = 0;
        if (lvp >= 0 && lvp < list.size() - 1) {
            for (int i = lvp + 1; i < list.size(); i++) {
                if (list.get(i).isTimeout()) {
                    // Adding the visible span moves the target past the found row, so the
                    // timed-out row ends up near the top instead of at the bottom edge; e.g. fvp
                    // 3, lvp 10 and a timeout at 14 give p 21.
                    p = i + (lvp - fvp);
                    break;
                }
            }
        }

        // Clamps the target, e.g. p 21 with 18 records becomes 17; with an empty list it becomes
        // -1 and the check below skips scrolling.
        if (p > list.size() - 1) {
            p = list.size() - 1;
        }

        if (p >= 0) {
            recyclerView.smoothScrollToPosition(p);
        }
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // startButton comes from showTitleBarActionText, so this must run after initTitleBarViews.
        int[] ids = new int[]{R.id.btn_statistics, R.id.btn_detail, startButton.getId()};
        for (int i : ids) {
            findViewById(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.btn_statistics) {
            showStatisticsPanel();
        } else if (viewId == R.id.btn_detail) {
            refreshDisplay();
        } else if (viewId == startButton.getId()) {
            showConfigDialog();
        }
    }

    /**
     * Expected pings are devices × times; e.g. 4 devices at 5 times each are all sent once
     * sentCount reaches 20.
     */
    public final boolean isAllSent() {
        return sentCount >= devices.size() * pingConfig.getTimes();
    }

    public final void showStatisticsPanel() {
        findViewById(R.id.layout_detail).setVisibility(View.GONE);
        findViewById(R.id.layout_statistics).setVisibility(View.VISIBLE);
    }

    /**
     * Splits the records into per-device groups and counts each group into loss, RTT, hop and
     * hop-range buckets, then writes those device counts into the statistics views without
     * switching panels.
     */
    public final void updateStatistics() {

        // Shows the buttons that resetState hid, so the statistics panel and a new run become
        // available at the end of a run.
        findViewById(R.id.btn_statistics).setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);

        final int[] lossDistribution = new int[5]; // 0%, 1-20%, 21-50%, 51-99%, 100%
        final int[] rttDistribution = new int[5];    // 100, 300, 500, 1000, >1000
        final int[] hopsDistribution = new int[8];   // hop count 0..7
        final int[] rangeDistribution = new int[8];  // max - min hops, 0..7
        int count = records.size();
        // records are grouped per device; a group ends when the device changes or after getTimes() records
        for (int startIndex = 0; startIndex < count; ) {
            int successCount = 0;
            int timeoutCount = 0;
            int totalRtt = 0;
            int maxHops = -1;
            int minHops = Integer.MAX_VALUE;
            int hops = -1;

            // i ends as the number of records this group used: getTimes() normally, fewer when the
            // list ends or the device changes. Each pass uses at least one record as long as
            // getTimes() is positive.
            int i = 0;
            for (; i < pingConfig.getTimes(); i++) {
                if (startIndex + i >= count) {
                    break;
                }
                PingRecord record = records.get(startIndex + i);
                if (record.isTimeout()) {
                    timeoutCount++;
                } else {
                    successCount++;
                    totalRtt += record.getRtt();
                    hops = record.getHops();
                    if (hops > maxHops) {
                        maxHops = hops;
                    }
                    if (hops < minHops) {
                        minHops = hops;
                    }
                }
                // When the next record belongs to another device, the current record still counts
                // in this group and the next pass starts at the new device; e.g. with times 5 and
                // only 3 records left for a device, i ends at 3.
                if (startIndex + i + 1 < count
                        && records.get(startIndex + i + 1).getPos()
                        != record.getPos()) {
                    i++;
                    break;
                }
            }
            startIndex += i;

            // E.g. 5 records with 1 timeout give 0.2, which goes in the 1-20% bucket; 5 timeouts
            // give 1.0 and go in the 100% bucket.
            double lossRate = (double) timeoutCount / i;
            if (lossRate == 0) {
                lossDistribution[0]++;
            } else if (lossRate > 0 && lossRate <= 0.2) {
                lossDistribution[1]++;
            } else if (lossRate > 0.2 && lossRate <= 0.5) {
                lossDistribution[2]++;
            } else if (lossRate > 0.5 && lossRate <= 0.99) {
                lossDistribution[3]++;
            } else if (lossRate > 0.99) { // 100%
                lossDistribution[4]++;
            }

            // Integer average of the successful RTTs; a group with no successes gets
            // Integer.MAX_VALUE and so lands in the >1s bucket.
            int rtt = (successCount > 0) ? (totalRtt / successCount) : Integer.MAX_VALUE;
            if (rtt <= 100) {
                rttDistribution[0]++;
            } else if (rtt <= 300) {
                rttDistribution[1]++;
            } else if (rtt <= 500) {
                rttDistribution[2]++;
            } else if (rtt <= 1000) {
                rttDistribution[3]++;
            } else { // >1s
                rttDistribution[4]++;
            }

            // hops holds the value from the last success in list order, which is the oldest one
            // because the list is newest first; it stays -1 for an all-timeout group, which is
            // then not counted.
            if (hops >= 0 && hops < 8) {
                hopsDistribution[hops]++;
            }
            // With no successes maxHops is -1 and minHops is Integer.MAX_VALUE, so the difference
            // is Integer.MIN_VALUE and the group is skipped; hops ranging from 2 to 4 go in slot
            // 2.
            int rangeIndex = maxHops - minHops;
            if (rangeIndex >= 0 && rangeIndex < 8) {
                rangeDistribution[rangeIndex]++;
            }
        }

        setCounterText(R.id.tv_rtt_0, rttDistribution[0]);
        setCounterText(R.id.tv_rtt_1, rttDistribution[1]);
        setCounterText(R.id.tv_rtt_2, rttDistribution[2]);
        setCounterText(R.id.tv_rtt_3, rttDistribution[3]);
        setCounterText(R.id.tv_rtt_4, rttDistribution[4]);

        setCounterText(R.id.tv_loss_0, lossDistribution[0]);
        setCounterText(R.id.tv_loss_1, lossDistribution[1]);
        setCounterText(R.id.tv_loss_2, lossDistribution[2]);
        setCounterText(R.id.tv_loss_3, lossDistribution[3]);
        setCounterText(R.id.tv_loss_4, lossDistribution[4]);

        setCounterText(R.id.tv_mesh_0, hopsDistribution[0]);
        setCounterText(R.id.tv_mesh_1, hopsDistribution[1]);
        setCounterText(R.id.tv_mesh_2, hopsDistribution[2]);
        setCounterText(R.id.tv_mesh_3, hopsDistribution[3]);
        setCounterText(R.id.tv_mesh_4, hopsDistribution[4]);
        setCounterText(R.id.tv_mesh_5, hopsDistribution[5]);
        setCounterText(R.id.tv_mesh_6, hopsDistribution[6]);
        setCounterText(R.id.tv_mesh_7, hopsDistribution[7]);

        setCounterText(R.id.tv_mesh_range_0, rangeDistribution[0]);
        setCounterText(R.id.tv_mesh_range_1, rangeDistribution[1]);
        setCounterText(R.id.tv_mesh_range_2, rangeDistribution[2]);
        setCounterText(R.id.tv_mesh_range_3, rangeDistribution[3]);
        setCounterText(R.id.tv_mesh_range_4, rangeDistribution[4]);
        setCounterText(R.id.tv_mesh_range_5, rangeDistribution[5]);
        setCounterText(R.id.tv_mesh_range_6, rangeDistribution[6]);
        setCounterText(R.id.tv_mesh_range_7, rangeDistribution[7]);
    }

    public final void setCounterText(int tvId, int value) {
        TextView tv = findViewById(tvId);
        // The value selects the plural form and also fills the number in the format.
        String text = getResources().getQuantityString(R.plurals.format_counter_devices, value, value);
        tv.setText(text);
    }

    public final void showPingDialog(DeviceBean device) {
        new PingDialog(this)
                .setDevice(device)
                .show();
    }

    /**
     * Called back by the config dialog; the run reads its settings from the shared pingConfig
     * field.
     */
    private void resetState(PingConfig config) {
        sentCount = 0;
        receivedCount = 0;
        timeoutCount = 0;
        totalRtt = 0;
        seqCounter = 0;
        currentRecord = null;
        deviceIndex = 0;
        currentDevice = null;
        records.clear();

        progressText.setText("--");
        rttText.setText("--");
        lossText.setText("--");
        // Hiding the start and statistics buttons keeps a new run from starting until
        // updateStatistics shows them again.
        startButton.setVisibility(View.GONE);

        findViewById(R.id.btn_statistics).setVisibility(View.GONE);

        sendNextPing();
    }

    public final void showConfigDialog() {
        // On confirm the dialog calls resetState, which starts a new run.
        new PingConfigDialog(this)
                .setConfig(pingConfig)
                .setListener(this::resetState)
                .show();
    }

    public final void refreshDisplay() {

        findViewById(R.id.layout_statistics).setVisibility(View.GONE);
        findViewById(R.id.layout_detail).setVisibility(View.VISIBLE);

        // a record still waiting for its reply is not counted yet
        int displayCount = sentCount;
        if (currentRecord != null && currentRecord.isPending()) {
            displayCount--;
        }
        // E.g. 2 devices × 5 times, with sentCount 4 and the current ping pending, gives 3
        // finished pings shown as 30.00%; loss is timeoutCount over those same 3. Before any ping
        // displayCount is 0, so progress shows 0% and lossText is left as it is.
        if (displayCount >= 0) {
            double progress = (double) displayCount / (devices.size() * pingConfig.getTimes());
            progressText.setText(TimeFormatter.formatNumber(progress * 100, 2) + "%");

            if (displayCount > 0) {
                lossText.setText(TimeFormatter.formatNumber(100.0 * timeoutCount / displayCount, 2) + "%");
            }
        }

        // The adapter is built on the first call and wraps the records list itself, so later calls
        // only need notifyDataSetChanged to show new or updated records.
        PingRecordAdapter adapter = (PingRecordAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PingRecordAdapter(R.layout.item_batch_ping, records);
            adapter.setOnItemClickListener(this::onRecordClick);
            // A long press opens a ping dialog for the row's device, but only once the run has
            // sent every ping.
            adapter.setOnItemLongClickListener((adapter1, v, position) -> {
                if (isAllSent()) {
                    showPingDialog(devices.get(records.get(position).getPos()));
                }
                return true;
            });
            recyclerView.setAdapter(adapter);

            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);

        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void onRecordClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        PingRecord record = records.get(position);
        // getPos is the index into devices that the record was created for.
        DeviceBean name = devices.get(record.getPos());
        showLongToast(DeviceBean.getFullNameInPlace(placeSettings, name));
    }

    /**
     * The record takes deviceIndex before it advances; with times 3, pings 1-3 go to device 0 and
     * ping 4 to device 1. refreshDisplay runs first, so the pending row appears before the request
     * is sent.
     */
    public final void sendNextPing() {

        seqCounter++;
        sentCount++;

        currentRecord = new PingRecord(seqCounter, deviceIndex);
        records.offerFirst(currentRecord);

        refreshDisplay();

        currentDevice = devices.get(deviceIndex);
        if (seqCounter % pingConfig.getTimes() == 0) {
            deviceIndex++;
        }

        pendingMessageId = DeviceUpdateApi.queryHistoryDefault(currentDevice.getSn());
        // -1 means no request went out; it counts as a timeout at once, which can send the next
        // ping from inside this call.
        if (pendingMessageId == -1) {
            onPingTimeout();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        // Only the reply to the outstanding request is handled; clearing pendingMessageId makes
        // any later event with the same seq be ignored.
        if (seq == pendingMessageId) {
            pendingMessageId = -1;
            // A placement manager counts as replying whatever ret is.
            if (ret == 0 || currentDevice.isPlacementManager()) {
                int hops = event.getDataInt("hops", -1);
                currentRecord.setHops(hops);
                double delay = event.getDataDouble("delay", -1);
                // With no reported delay, or for a placement manager, the record measures its own
                // RTT; otherwise a delay of 0.256 becomes 256.
                if (currentDevice.isPlacementManager() || delay < 0) {
                    currentRecord.measureRtt();
                } else {
                    // delay is reported in seconds
                    currentRecord.setRtt((int) (delay * 1000));
                }
                onPingReply();
            } else {
                onPingTimeout();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish timeout for the outstanding request counts as a lost ping.
        if (event.getSeq() == pendingMessageId) {
            pendingMessageId = -1;
            onPingTimeout();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription lasts only while the activity is started; events posted while it is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void scheduleNext() {
        // Ends the run with statistics; otherwise the next ping goes out after interval
        // milliseconds on the UI thread, or at once when the interval is 0.
        if (isAllSent()) {
            updateStatistics();
            return;
        }

        if (pingConfig.getInterval() > 0) {
            ThreadUtils.runOnUiThreadDelayed(() -> sendNextPing(), pingConfig.getInterval());
        } else {
            sendNextPing();
        }
    }

    public final void onPingTimeout() {
        timeoutCount++;
        currentRecord.markTimeout();
        refreshDisplay();
        scheduleNext();
    }

    public final void onPingReply() {
        receivedCount++;
        // Running average by integer division, e.g. replies of 250 and 301 show 275.
        totalRtt += currentRecord.getRtt();
        long avgRtt = totalRtt / receivedCount;
        rttText.setText(getString(R.string.ping_result, avgRtt));
        refreshDisplay();
        scheduleNext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must come first because later steps read devices; setContentView must precede
        // initTitleBarViews, which finds the views; bindClickListeners needs startButton.
        // refreshDisplay installs the adapter and empty view before the dialog starts the first
        // run.
        initData();
        setContentView(R.layout.activity_batch_ping);
        initTitleBarViews();
        bindClickListeners();

        refreshDisplay();
        showConfigDialog();
    }

    /**
     * An inner class so that convert can reach devices and the activity's resources.
     */
    public class PingRecordAdapter extends BaseQuickAdapter<PingRecord, BaseViewHolder> {

        public PingRecordAdapter(int layoutResId, List<PingRecord> records) {
            super(layoutResId, records);
        }

        @Override
        public void convert(BaseViewHolder holder, PingRecord record) {
            holder.setText(R.id.tv_seq, String.valueOf(record.getSeq()));
            holder.setText(R.id.tv_time, record.getSentTimeText());

            holder.setText(R.id.tv_name, DeviceBean.getShownName(devices.get(record.getPos())));

            final TextView tvHops = holder.findView(R.id.tv_hops);
            // Hops of zero or below, including the -1 default, hide the hop text.
            tvHops.setVisibility(record.getHops() <= 0 ? View.GONE : View.VISIBLE);
            tvHops.setText(getResources().getQuantityString(R.plurals.ping_hops, record.getHops(), record.getHops()));

            TextView tvResult = holder.findView(R.id.tv_result);
            // Timeout is checked first, then pending, and any other record shows its RTT in the
            // success colour.
            if (record.isTimeout()) {
                tvResult.setText(R.string.ping_timeout);
                tvResult.setTextColor(getContext().getColor(R.color.textColorFail));
            } else if (record.isPending()) {
                tvResult.setText(R.string.ping_detecting);
                tvResult.setTextColor(getContext().getColor(R.color.textColorPrimary));
            } else {
                tvResult.setText(getContext().getString(R.string.ping_result, record.getRtt()));
                tvResult.setTextColor(getContext().getColor(R.color.textColorSuccess));
            }
        }
    }
}
