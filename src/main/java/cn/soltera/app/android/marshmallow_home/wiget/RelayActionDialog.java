/*
 * Bottom sheet that loads one relay device over MQTT and lets the user pick an on or off action
 * for one of up to four relays. It hands the choice to a listener instead of sending it. The
 * caller sets the device with setDevice before show. show creates the views, registers for
 * EventBus events and publishes a query whose sequence number is kept in requestId. A reply or
 * timeout carrying that number either updates, caches and redraws the device or opens a retry
 * dialog. Picking an action or cancelling dismisses the dialog, which unregisters from EventBus
 * and calls the dismiss listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class RelayActionDialog extends BottomDialog {

    /**
     * Must be set before show, since onCreate and requestDevice read its serial number; it is
     * replaced by the parsed device when a matching reply arrives.
     */
    public DeviceBean bean;

    /**
     * Parallel arrays of size four indexed by relay position 0 to 3, filled in initViews;
     * offButtons only supplies the loop bound in updateRelayViews.
     */
    public Button[] onButtons;
    public Button[] offButtons;
    public View[] rowLayouts;
    public TextView[] nameViews;

    /**
     * Sequence number of the pending device query; -1 means the publish failed or none was sent.
     * Incoming events are matched against it so replies to other requests are ignored.
     */
    public int requestId = -1;

    /**
     * Called from dismiss on every close, whether by cancel or by a relay pick.
     */
    public DismissListener dismissListener = null;
    public RelayClickListener relayClickListener = null;

    /**
     * 关闭回调接口
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * 点击回调接口
     */
    public interface RelayClickListener {
        /**
         * relayIndex is 0 to 3 and isOn is true for the on button; it is called just before the
         * dialog dismisses itself.
         */
        void onRelaySelected(int relayIndex, boolean isOn);
    }

    public RelayActionDialog(Context context) {
        super(context);
    }

    private void retryLoad() {
        requestDevice();
    }

    private void handleClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_relay1_on || id == R.id.tv_relay1_off
                || id == R.id.tv_relay2_on || id == R.id.tv_relay2_off
                || id == R.id.tv_relay3_on || id == R.id.tv_relay3_off
                || id == R.id.tv_relay4_on || id == R.id.tv_relay4_off) {
            // Tags come from bindClickListeners in on/off pairs: tag 5 is relay3_off, giving relay
            // index 5 / 2 = 2 and off because 5 % 2 is 1.
            int index = (int) v.getTag();
            toggleRelay(index / 2, index % 2 == 0);
        } else if (id == R.id.btn_cancel) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Pairs with the register in show, so events stop reaching this instance once it is
        // closed.
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        // The listener runs before the window is actually closed.
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        onButtons = new Button[4];
        offButtons = new Button[4];
        rowLayouts = new View[4];
        nameViews = new TextView[4];
        onButtons[0] = findViewById(R.id.tv_relay1_on);
        onButtons[1] = findViewById(R.id.tv_relay2_on);
        onButtons[2] = findViewById(R.id.tv_relay3_on);
        onButtons[3] = findViewById(R.id.tv_relay4_on);

        offButtons[0] = findViewById(R.id.tv_relay1_off);
        offButtons[1] = findViewById(R.id.tv_relay2_off);
        offButtons[2] = findViewById(R.id.tv_relay3_off);
        offButtons[3] = findViewById(R.id.tv_relay4_off);

        rowLayouts[0] = findViewById(R.id.layout_L1);
        rowLayouts[1] = findViewById(R.id.layout_L2);
        rowLayouts[2] = findViewById(R.id.layout_L3);
        rowLayouts[3] = findViewById(R.id.layout_L4);

        nameViews[0] = findViewById(R.id.tv_relay1_name);
        nameViews[1] = findViewById(R.id.tv_relay2_name);
        nameViews[2] = findViewById(R.id.tv_relay3_name);
        nameViews[3] = findViewById(R.id.tv_relay4_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_relay_action);

        // Runs before the views exist and merges relay names and buttons from the cached copy into
        // bean.
        fillMissingInfo();

        initViews();
        bindClickListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent e) {
        // Replies with another sequence number are ignored; a matching reply that yields no device
        // counts as a load failure.
        if (e.getSeq() == requestId) {
            DeviceBean parsed = MqttResponseParser.parseFirstDevice(e);
            if (parsed == null) {
                showLoadError();
            } else {
                bean = parsed;
                onDeviceLoaded();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent e) {
        if (e.getSeq() == requestId) {
            showLoadError();
        }
    }

    /**
     * 请求设备信息
     */
    public final void requestDevice() {
        activity.showLoading();
        // Keeps the new sequence number for matching; -1 signals the query could not be published
        // and is reported as a load error at once.
        requestId = DeviceUpdateApi.queryDeviceWithTypes(bean.getSn());
        if (requestId == -1) {
            showLoadError();
        }
    }

    public final void showLoadError() {
        activity.dismissLoading();
        // Retry reissues requestDevice through retryLoad; Back runs an empty listener, so nothing
        // further happens in this sheet.
        new CommonDialog(activity)
                .setTitle(getContext().getString(R.string.error))
                .setMessage(StringResUtil.getMessage(getContext(), R.string.err_get_device))
                .setPositiveText(getContext().getString(R.string.retry))
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoad)
                .setOnNegativeListener(new CommonDialog.OnNegativeListener() {
                    @Override
                    public void onNegative() {
                    }
                })
                .show();
    }

    public final void onDeviceLoaded() {
        activity.dismissLoading();

        // Caching under the device key lets fillMissingInfo restore names and buttons the next
        // time the dialog opens with a bean lacking them.
        AppStorage.saveObject(AppStorage.deviceKey(bean.getSn()), bean);
        updateRelayViews();
    }
    /**
     * 填补设备缺失数据
     */
    public void fillMissingInfo() {
        DeviceBean cachedDevice = AppStorage.getJson(AppStorage.deviceKey(bean.getSn()), DeviceBean.class);
        // Only fields that are null on the passed bean are taken from the cache; present values
        // win, and a missing cache entry changes nothing.
        if (cachedDevice != null && bean.getRelaysNames() == null) {
            bean.setRelaysNames(cachedDevice.getRelaysNames());
        }
        if (cachedDevice != null && bean.getRelaysButtons() == null) {
            bean.setRelaysButtons(cachedDevice.getRelaysButtons());
        }
    }

    @Override
    public void show() {

        // super.show creates the dialog on first show, so the views from onCreate exist before the
        // query is sent and any reply can be drawn into them.
        super.show();
        EventBus.getDefault().register(this); // 注册事件总线，开始监听 MQTT 消息

        requestDevice();
    }

    public final void bindClickListeners() {
        View.OnClickListener listener = v -> handleClick(v);
        int[] ids = new int[] {R.id.tv_relay1_on, R.id.tv_relay1_off,
                               R.id.tv_relay2_on, R.id.tv_relay2_off,
                               R.id.tv_relay3_on, R.id.tv_relay3_off,
                               R.id.tv_relay4_on, R.id.tv_relay4_off,
                               R.id.btn_cancel};
        // The tag is the position in ids, so on buttons get even tags and off buttons odd ones;
        // cancel gets 8 but is recognised by its id instead.
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            view.setOnClickListener(listener);
            view.setTag(i);
        }
    }

    /**
     * Only reports the choice; with no listener set the dialog simply closes.
     */
    public final void toggleRelay(int index, boolean isOn) {
        if (relayClickListener != null) {
            relayClickListener.onRelaySelected(index, isOn);
        }
        dismiss();
    }

    public final void updateRelayViews() {
        for (int i = 0; i < offButtons.length; i++) {
            // Rows past the device's relay count are hidden: a count of 2 shows rows 0 and 1 and
            // hides 2 and 3.
            if (i < bean.getRelayCount()) {
                rowLayouts[i].setVisibility(View.VISIBLE);
            } else {
                rowLayouts[i].setVisibility(View.GONE);
            }
        }
        // Names are set for all four rows, hidden or not, with null shown as empty text.
        for (int i = 0; i < nameViews.length; i++) {
            String name = bean.getRelayName(i);
            if (name == null) {
                name = "";
            }
            nameViews[i].setText(name);
        }
        ((TextView) findViewById(R.id.tv_title)).setText(DeviceBean.getShownName(bean));
    }

    public RelayActionDialog setOnRelayClickListener(RelayClickListener relayClickListener) {
        this.relayClickListener = relayClickListener;
        return this;
    }

    public RelayActionDialog setDevice(DeviceBean bean) {
        this.bean = bean;
        return this;
    }
}
