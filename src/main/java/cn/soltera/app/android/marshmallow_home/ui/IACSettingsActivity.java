/*
 * Lets the user edit one device's settings and send them to the device: its room, a value from 0
 * to 100 held as travel ratio, a three-way mode held in the locked field, and two on/off flags
 * held as hidden and selected. onCreate reads the place settings and device from intent JSON,
 * binds the views and renders them. onStart registers on the EventBus and, until a reply has been
 * loaded, asks for the device's current values. Each dialog changes only the in-memory device and
 * re-renders. Submitting publishes all values, and the reply or publish timeout is matched to its
 * request by sequence number.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IACSettingsActivity extends BaseActivity {
    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    public TextView roomView;
    public TextView irView;
    public TextView acView;
    public TextView fhView;
    public TextView faView;

    /**
     * Sequence numbers of the last save and query requests, compared with each event's seq. -1
     * means no request was sent, or the API could not send it.
     */
    public int saveRequestId = -1;
    public int queryRequestId = -1;
    /**
     * Set once a query reply has been parsed, so later onStart calls do not query again and
     * overwrite the user's edits.
     */
    private boolean configLoaded = false;

    /**
     * Only the room id is stored on the device. refreshViews looks the room up again by id for the
     * title and the room label.
     */
    private void onRoomChosen(RoomBean room) {
        device.setRoom(room.getId());
        refreshViews();
    }

    public final void showRoomDialog() {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(this::onRoomChosen)
                .show();
    }

    /**
     * Returning true accepts the input. The dialog is set to at most 3 characters and a 0 to 100
     * range, so values such as 150 are rejected there.
     */
    private boolean onIrCodeEntered(String text) {
        device.setTravelRatio(TimeFormatter.parseInt(text));
        refreshViews();
        return true;
    }

    public final void showIrDialog() {
        new CommonEditTextDialog<String>(this)
                .setTitleText(getString(R.string.iac_settings_ir))
                .setMaxLength(3)
                .setHint(R.string.iac_settings_ir_hint)
                .setSingleLine()
                .setRange(R.string.iac_settings_ir_err, 0, 100)
                .setConfirmListener(this::onIrCodeEntered)
                .show();
    }

    /**
     * The item data is the Integer code built in showAcDialog, stored as is in the locked field.
     */
    private void onAcModeChosen(ChoiceItem item) {
        device.setLocked((Integer) item.getData());
        refreshViews();
    }

    /**
     * Codes 0 (disabled), 1 (VRV) and 2 (water) must match the mapping in refreshViews, which
     * shows any other code as disabled.
     */
    public final void showAcDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.disable)));
        items.add(new ChoiceItem(1, getString(R.string.iac_settings_ac_vrv)));
        items.add(new ChoiceItem(2, getString(R.string.iac_settings_ac_water)));
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.iac_settings_ac))
                .setItems(items)
                .setSelectListener(this::onAcModeChosen)
                .show();
    }

    /**
     * Stores 0 or 1 in the selected field, which refreshViews reads back through isSelected.
     */
    private void onFaChosen(ChoiceItem item) {
        device.setSelected((Integer) item.getData());
        refreshViews();
    }

    public final void showFaDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.disable)));
        items.add(new ChoiceItem(1, getString(R.string.enable)));
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.iac_settings_fa))
                .setItems(items)
                .setSelectListener(this::onFaChosen)
                .show();
    }

    /**
     * Stores 0 or 1 in the hidden field, which refreshViews reads back through isHidden.
     */
    private void onFhChosen(ChoiceItem item) {
        device.setHidden((Integer) item.getData());
        refreshViews();
    }

    public final void showFhDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.disable)));
        items.add(new ChoiceItem(1, getString(R.string.enable)));
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.iac_settings_fh))
                .setItems(items)
                .setSelectListener(this::onFhChosen)
                .show();
    }

    private void retryQuery() {
        queryDevice();
    }

    /**
     * Hides any loading indicator before showing the dialog, and the retry button sends the query
     * again.
     */
    public final void showConfigError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.iac_settings_err_config_message)
                .setTitle(getString(R.string.iac_settings_err_config_title))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::retryQuery)
                .show();
    }

    /**
     * Renders every field from the current device and place settings. It runs after each edit,
     * after a load and once in onCreate, so the intent's values show until the query reply
     * replaces them.
     */
    public final void refreshViews() {
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        roomView.setText(placeSettings.getRoomName(device.getRoom()));
        irView.setText(TimeFormatter.format(device.getTravelRatio()));
        // Example: locked 2 shows the water label, while 0 or an unknown code such as 5 shows
        // disabled.
        if(device.getLocked() == 1){
            acView.setText(R.string.iac_settings_ac_vrv);
        }else if(device.getLocked() == 2){
            acView.setText(R.string.iac_settings_ac_water);
        }else{
            acView.setText(R.string.disable);
        }
        fhView.setText(device.isHidden() ? R.string.enable : R.string.disable);
        faView.setText(device.isSelected() ? R.string.enable : R.string.disable);
    }

    /**
     * A -1 id means nothing was sent, so the error dialog appears at once instead of waiting for
     * an event that will never come.
     */
    public final void queryDevice() {
        queryRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (queryRequestId == -1) {
            showConfigError();
        }
    }

    public final void onDeviceLoaded() {
        configLoaded = true;
        dismissLoading();
        refreshViews();
    }

    /**
     * Edits made in the dialogs reach the device only here, where all six values go out in one
     * request.
     */
    public final void submitSettings() {
        showLoading();
        saveRequestId = DeviceUpdateApi.setDeviceLevelParams(
                device.getSn(),
                device.getRoom(),
                device.getTravelRatio(),
                device.getLocked(),
                device.getHiddenFlag(),
                device.getSelectedFlag());
        // A save that could not be sent reports failure at once and clears the loading indicator
        // that showLoading set.
        if (saveRequestId == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showShortToast(R.string.save_success);
            refreshViews();
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.err_save));
        }
    }

    /**
     * Each view id listed here is given this activity as its listener in bindClickListeners.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tv_room:
                showRoomDialog();
                break;
            case R.id.tv_ir:
                showIrDialog();
                break;

            case R.id.tv_ac:
                showAcDialog();
                break;

            case R.id.tv_fh:
                showFhDialog();
                break;

            case R.id.tv_fa:
                showFaDialog();
                break;

            case R.id.btn_submit:
                submitSettings();
                break;
        }
    }

    /**
     * initData must run before refreshViews, which reads device and placeSettings.
     * initTitleBarViews must also run first, because it assigns the TextViews that refreshViews
     * writes to.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iac_settings);

        initData();
        initTitleBarViews();
        bindClickListeners();
        refreshViews();
    }

    /**
     * Registers before querying so that the reply cannot arrive before this activity is
     * subscribed.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (!configLoaded) {
            queryDevice();
        }
    }

    /**
     * Replies that arrive while stopped are not delivered. If the query reply is lost this way,
     * configLoaded stays false and the next onStart queries again.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread so that views and dialogs can be updated directly. A ret of 0
     * means success. For example, with saveRequestId 7, an event with seq 7 and ret 0 shows the
     * saved toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        final int requestId = event.getSeq();
        final int errorCode = event.getRet();

        if (requestId == saveRequestId) {
            onSaveResult(errorCode == 0);
        } else if (requestId == queryRequestId) {
            // An unparsable reply keeps the current device so that a retry can query it again
            DeviceBean parsed = MqttResponseParser.parseDevice(event);
            if (parsed == null) {
                showConfigError();
            } else {
                // The parsed device replaces the whole object, so any edit made before the reply
                // arrived is discarded.
                device = parsed;
                onDeviceLoaded();
            }
        }
    }

    /**
     * A publish timeout for the save counts as a failed save. A timeout for the query offers a
     * retry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        final int requestId = event.getSeq();
        if (requestId == saveRequestId) {
            onSaveResult(false);
        } else if (requestId == queryRequestId) {
            showConfigError();
        }
    }

    @Override
    public void initData() {
        super.initData();
        // Both objects come from JSON string extras under the keys "placeSettings" and "device",
        // which the caller must supply.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.tv_ir).setOnClickListener(this);
        findViewById(R.id.tv_ac).setOnClickListener(this);
        findViewById(R.id.tv_fh).setOnClickListener(this);
        findViewById(R.id.tv_fa).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        roomView = findViewById(R.id.tv_room);
        irView = findViewById(R.id.tv_ir);
        acView = findViewById(R.id.tv_ac);
        fhView = findViewById(R.id.tv_fh);
        faView = findViewById(R.id.tv_fa);
    }
}
