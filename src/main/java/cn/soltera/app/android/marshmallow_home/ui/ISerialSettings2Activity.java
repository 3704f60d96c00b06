/*
 * Shows and edits the extended configuration entries of one device, which is identified by the
 * serial passed in the launching intent. Each request to the device goes through DeviceUpdateApi
 * and returns a sequence id, which is stored in one of five request-id fields. Replies and
 * timeouts arrive later as EventBus events, and their sequence number picks the matching success
 * or failure handler. Entries are read page by page into configList, and the adapter shows that
 * same list. Add and modify work on a copy, editingBean, whose desc holds a hex value under tag 1
 * and another under tag 2; chains of choice and input dialogs build protocol packets into tag 1.
 * The whole list can also be copied to the clipboard as JSON and pasted back.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ProtocolPacketBuilder;
import cn.soltera.app.android.marshmallow_home.util.ExtConfigCodec;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DropdownWindow;
import cn.soltera.app.android.marshmallow_home.wiget.RelayActionDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

/**
 * The activity registers for events only between onStart and onStop, so replies that arrive while
 * it is stopped do not reach its handlers.
 */
public class ISerialSettings2Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Parsed from the "placeSettings" intent extra and handed to the scene and device pickers.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Device serial sent with every list, add, modify, delete and import request.
     */
    public String sn;

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public TextView countView;
    public ImageButton addButton, moreButton;

    public ConfigDialog configDialog;

    /**
     * Each field holds the sequence id from the latest request of its kind, or -1 if that request
     * could not be sent. The event handlers compare incoming sequence numbers against these
     * fields, so starting a new request of a kind means a late reply to the previous one of that
     * kind is ignored.
     */
    public int listRequestId = -1;
    public int deleteRequestId = -1;
    public int addRequestId = -1;
    public int modifyRequestId = -1;
    public int importRequestId = -1;

    /**
     * The list object is final because the adapter keeps a reference to it; reloads clear it and
     * refill it in place instead of replacing it.
     */
    public final List<ExtConfigBean> configList = new ArrayList<>();
    public SettingsAdapter adapter = null;

    /**
     * The working copy edited by the config dialog. The row bean stays unchanged until the list is
     * reloaded after a successful save.
     */
    public ExtConfigBean editingBean;

    /**
     * Devices parsed from the "devices" intent extra; they are the choices for target kind 1 and,
     * filtered by type 2, for relay targets.
     */
    public List<DeviceBean> devices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData runs first so the intent values are ready. initTitleBarViews creates addButton
        // and moreButton, which bindClickListeners needs, so their order matters too.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iserial_settings2);

        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // refreshList builds the adapter and count before any reply arrives. Then every onStart
        // reloads the list from offset 0.
        EventBus.getDefault().register(this);
        refreshList();
        loadConfigs(0);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Action 2 opens the config dialog with a null bean, which means add mode; action 1 opens
        // the copy/paste menu.
        if (id == R.id.btn_title_bar_action2) {
            showConfigDialog(null);
        } else if (id == R.id.btn_title_bar_action1) {
            showMenu();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // A return code of 0 means success. Any other value goes to the failure handler of the
        // request kind whose stored id matches the sequence number.
        int id = event.getSeq();
        int result = event.getRet();
        if (id == listRequestId) {
            if (result != 0) {
                // list request failed
                showLoadFail();
            } else {
                // handle list result
                PosInfo<ExtConfigBean> posInfo = MqttResponseParser.parseExtConfigPage(event, configList);
                // An invalid range aborts the load with the retry dialog. The last page finishes
                // the load and redraws the list, and onLoadEmpty is called here whether or not any
                // rows came back. Otherwise the next request starts at the reported end; because
                // that offset is nonzero, loadConfigs keeps the rows gathered so far.
                if (!posInfo.isRangeValid()) {
                    showLoadFail();
                } else if (posInfo.isLastPage()) {
                    onLoadEmpty();
                } else {
                    loadConfigs(posInfo.getEnd());
                }
            }
        } else if (id == deleteRequestId) {
            if (result == 0) {
                // success
                onDeleteSuccess();
            } else {
                // fail
                showDeleteFail(result);
            }
        } else if (id == addRequestId) {
            if (result == 0) {
                // success
                onAddSuccess();
            } else {
                // fail
                showAddFail(result);
            }
        } else if (id == modifyRequestId) {
            if (result == 0) {
                // success
                onModifySuccess();
            } else {
                // fail
                showModifyFail(result);
            }
        } else if (id == importRequestId) {
            if (result == 0) {
                // success
                onPasteSuccess();
            } else {
                // fail
                showPasteFail(result);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Timeouts reach the same failure handlers with code -1, which the add and modify messages
        // treat as their generic timeout case.
        int id = event.getSeq();
        if (id == listRequestId) {
            showLoadFail();
        } else if (id == addRequestId) {
            showAddFail(-1);
        } else if (id == deleteRequestId) {
            showDeleteFail(-1);
        } else if (id == modifyRequestId) {
            showModifyFail(-1);
        } else if (id == importRequestId) {
            showPasteFail(-1);
        }
    }

    @Override
    public void initData() {
        super.initData();
        // All three values come from string extras passed by the launching screen.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        sn = getIntent().getStringExtra("sn");
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.ISerial_Settings2_title);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        countView =  findViewById(R.id.tv_count);

        // Both title-bar buttons are kept so that click listeners can be attached and the menu can
        // be anchored to moreButton.
        addButton = showTitleBarAction2Image(R.drawable.ic_add);
        moreButton = showTitleBarAction1Image(R.drawable.ic_more_vert);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        addButton.setOnClickListener(this);

        moreButton.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is hidden at once; showLoading covers the reload instead.
        refreshLayout.setRefreshing(false);

        loadConfigs(0);
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * An offset of 0 starts a full reload by emptying the shared list first. Later pages keep it.
     * Each request asks for up to 999 entries from the offset, and a -1 id means nothing was sent,
     * so the failure dialog appears at once.
     */
    public final void loadConfigs(int offset) {
        if (offset == 0) {
            configList.clear();
        }

        showLoading();
        if ((listRequestId = DeviceUpdateApi.queryDeviceRecords(sn, offset, 999)) == -1) {
            showLoadFail();
        }
    }

    /**
     * Retry always restarts from offset 0, whichever page failed.
     */
    public final void showLoadFail() {
        dismissLoading();
        new CommonDialog(this).setMessage(StringResUtil.getMessage(this, R.string.err_get_ext_config))
                .setTitle(getString(R.string.error)).setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> reloadAfterRetry()).show();
    }

    /**
     * Called once the final page has arrived; refreshList notifies the adapter and updates the
     * count for the new contents of configList.
     */
    public final void onLoadEmpty() {
        dismissLoading();
        refreshList();
    }

    /**
     * The clip must be plain text whose first item is a JSON array of entries, the same format
     * copyToClipboard writes. Parse errors are swallowed and leave the list null. Only a non-empty
     * list whose entries all pass isValid is offered for import, and one bad entry rejects the
     * whole clip.
     */
    public final void pasteFromClipboard() {
        boolean valid = false;
        List<ExtConfigBean> importConfigList = null;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        boolean hasData = clipboard.hasPrimaryClip();
        // hasPrimaryClip is checked first, so the clip description is read only when a clip
        // exists.
        if (hasData && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData clipData = clipboard.getPrimaryClip();
            ClipData.Item item = clipData.getItemAt(0);
            CharSequence rawData = item.getText();
            if (rawData != null && !TextUtils.isEmpty(rawData.toString())) {
                try {
                    importConfigList = (List<ExtConfigBean>) new Gson().fromJson(rawData.toString(),
                            new TypeToken<List<ExtConfigBean>>() {
                            }.getType());
                } catch (Exception ignored) {
                }
                if (importConfigList != null && !importConfigList.isEmpty()) {
                    valid = true;
                    for (ExtConfigBean bean : importConfigList) {
                        if (!bean.isValid()) {
                            valid = false;
                            break;
                        }

                        // Each entry that passes gets status 0 before it is sent; the loop stops
                        // at the first invalid entry.
                        bean.setStatus(0);
                    }
                }
            }
        }

        if (!valid) {
            new CommonDialog(this).setCancelable(true).setMessage(R.string.ISerial_Settings2_paste_fail_message_1)
                    .setTitle(getString(R.string.ISerial_Settings2_paste_fail_title)).show();
        } else {
            // A final copy is needed because the lambda cannot capture importConfigList, which is
            // reassigned above.
            final List<ExtConfigBean> pasteList = importConfigList;
            new CommonDialog(this).setMessage(R.string.ISerial_Settings2_paste_confirm_message)
                    .setTitle(getString(R.string.tips)).setPositiveText(R.string.go_on)
                    .setOnPositiveListener(() -> pasteConfigs(pasteList)).show();
        }
    }

    /**
     * Add and modify send the same call; only the field the sequence id lands in decides whether
     * the reply goes to the add or the modify handlers.
     */
    public final void saveNewConfig(ExtConfigBean bean) {
        showLoading();
        if ((addRequestId = DeviceUpdateApi.setDeviceNameDesc(sn, bean.getId(), bean.getName(), bean.getDesc())) == -1) {
            showAddFail(-1);
        }
    }

    public final void saveModifiedConfig(ExtConfigBean bean) {
        showLoading();
        if ((modifyRequestId = DeviceUpdateApi.setDeviceNameDesc(sn, bean.getId(), bean.getName(), bean.getDesc())) == -1) {
            showModifyFail(-1);
        }
    }

    /**
     * Deletion waits for the user's confirmation; the message shows the entry's name.
     */
    public final void confirmDelete(final ExtConfigBean bean) {
        new CommonDialog(this)
                .setMessage(getString(R.string.ISerial_Settings2_del_confirm, bean.getName())).setTitle(getString(R.string.tips))
                .setOnPositiveListener(() -> deleteConfig(bean)).show();
    }

    private void deleteConfig(ExtConfigBean bean) {
        deleteConfigRequest(bean);
    }

    /**
     * The delete request sends only the entry id; its reply is matched through deleteRequestId.
     */
    public final void deleteConfigRequest(ExtConfigBean bean) {
        showLoading();
        if ((deleteRequestId = DeviceUpdateApi.bindDeviceId(sn, bean.getId())) == -1) {
            showDeleteFail(-1);
        }
    }

    /**
     * The code is not used; every delete failure shows the same message.
     */
    public final void showDeleteFail(int code) {
        dismissLoading();
        showLongToast(R.string.ISerial_Settings2_del_message);
    }

    /**
     * Codes 101, 102 and 103 get their own messages. Any other code, including -1 from a send
     * failure or a timeout, shows the timeout message; for example, a reply with ret 104 shows the
     * timeout text.
     */
    public final void showAddFail(int code) {
        dismissLoading();
        showLongToast(code == 101 ? getString(R.string.ISerial_Settings2_add_fail_101)
                : code == 102 ? getString(R.string.ISerial_Settings2_add_fail_102)
                : code == 103 ? getString(R.string.ISerial_Settings2_add_fail_103)
                : StringResUtil.getMessage(this, R.string.ISerial_Settings2_add_fail_timeout));
    }

    /**
     * Shares the add messages for codes 101 to 103 and falls back to the modify timeout message.
     */
    public final void showModifyFail(int code) {
        dismissLoading();
        showLongToast(code == 101 ? getString(R.string.ISerial_Settings2_add_fail_101)
                : code == 102 ? getString(R.string.ISerial_Settings2_add_fail_102)
                : code == 103 ? getString(R.string.ISerial_Settings2_add_fail_103)
                : StringResUtil.getMessage(this, R.string.ISerial_Settings2_modify_fail_timeout));
    }

    public final void onAddSuccess() {
        // configDialog is not null-checked here. An add reply only follows a save from the dialog
        // that showConfigDialog created.
        configDialog.dismiss();

        dismissLoading();
        showShortToast(R.string.ISerial_Settings2_add_success);

        // The list reloads at once and again after 3 seconds. The delayed call stores a new list
        // id, so an earlier list reply still in flight is then ignored.
        loadConfigs(0);
        ThreadUtils.runOnUiThreadDelayed(this::reloadAfterAdd, 3 * 1000);
    }

    public final void onModifySuccess() {
        if (configDialog != null) {
            configDialog.dismiss();
        }

        dismissLoading();
        showShortToast(R.string.ISerial_Settings2_modify_success);

        loadConfigs(0);
        ThreadUtils.runOnUiThreadDelayed(this::reloadAfterModify, 3 * 1000);
    }

    /**
     * Unlike add, modify and paste, a delete triggers a single reload with no delayed second one.
     */
    public final void onDeleteSuccess() {
        dismissLoading();
        showShortToast(R.string.ISerial_Settings2_del_success);

        loadConfigs(0);
    }

    private void reloadAfterRetry() {
        loadConfigs(0);
    }

    private void reloadAfterAdd() {
        loadConfigs(0);
    }

    private void reloadAfterModify() {
        loadConfigs(0);
    }

    /**
     * The order of the menu items must match the positions tested in onMenuAction: 0 copies and 1
     * pastes.
     */
    public final void showMenu() {
        List<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.copy_to_clipboard));
        menuItems.add(getString(R.string.paste_from_clipboard));
        new DropdownWindow(this, menuItems).setItemSelectListener(this::onMenuAction).showAsDropDown(moreButton);
    }

    private void onMenuAction(int position, Object o) {
        if (position == 0) {
            copyToClipboard();
        } else if (position == 1) {
            pasteFromClipboard();
        }
    }

    /**
     * Copies the loaded rows as a plain-text JSON array, which pasteFromClipboard can read back.
     */
    public final void copyToClipboard() {
        if (configList == null || configList.isEmpty()) {
            showLongToast(R.string.ISerial_Settings2_copy_fail);
        } else {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("", ExtConfigBean.toJsonArray(configList).toString());
            clipboard.setPrimaryClip(clipData);
            showLongToast(R.string.ISerial_Settings2_copy_success);
        }
    }

    /**
     * In modify mode the id, name, desc and enabled flag are copied into a new bean, so edits do
     * not touch the row until it is saved. Add mode starts from id 0, which refreshDialogFields
     * shows as blank.
     */
    public final void showConfigDialog(ExtConfigBean bean) {
        int titleId;
        if (bean != null) {
            titleId = R.string.modify;
            editingBean = new ExtConfigBean(bean.getId(), bean.getName(), bean.getDesc(), bean.isEnabled() ? 1 : 0);
        } else {
            editingBean = new ExtConfigBean(0, "", "", 0);
            titleId = R.string.add;
        }

        configDialog = new ConfigDialog(this, R.layout.dialog_iserial_settings_config);
        configDialog.setTitle(getString(titleId))
                .setClickViews(R.id.tv_name, R.id.tv_id, R.id.tv_wireless, R.id.tv_wireless_label, R.id.tv_serial)
                .setOnViewClickListener(view -> onConfigButtonClick(bean, view)).show();
        // When modifying, the id field cannot be clicked, so an existing entry's id cannot be
        // changed from the dialog.
        if (bean != null) {
            configDialog.setViewClickable(R.id.tv_id, false);
        }

        refreshDialogFields(editingBean);
    }

    /**
     * Ids of 0 or below show as empty. Tags 1 and 2 of desc are shown as hex bytes separated by
     * spaces.
     */
    public final void refreshDialogFields(ExtConfigBean bean) {
        if (bean.getId() > 0) {
            configDialog.setText(R.id.tv_id, String.valueOf(bean.getId()));
        } else {
            configDialog.setText(R.id.tv_id, "");
        }
        configDialog.setText(R.id.tv_name, bean.getName());
        configDialog.setText(R.id.tv_wireless, ExtConfigCodec.getValueHex(bean.getDesc(), (byte) 1, " "));
        configDialog.setText(R.id.tv_serial, ExtConfigCodec.getValueHex(bean.getDesc(), (byte)2, " "));
    }

    /**
     * The original bean decides the save path: null means add, anything else means modify. OK does
     * nothing while editingBean fails isValid. tv_wireless builds tag 1 through the target
     * pickers, while tv_wireless_label edits the same tag 1 as raw hex.
     */
    private boolean onConfigButtonClick(ExtConfigBean bean, View view) {
        int id = view.getId();
        if (id == R.id.tv_ok) {
            if (editingBean.isValid()) {
                if (bean == null) {
                    saveNewConfig(editingBean);
                } else {
                    saveModifiedConfig(editingBean);
                }
            }
        } else if (id == R.id.tv_id) {
            editId(editingBean);
        } else if (id == R.id.tv_name) {
            editName(editingBean);
        } else if (id == R.id.tv_wireless) {
            showTargetChoice(editingBean);
        } else if (id == R.id.tv_wireless_label) {
            editWireless(editingBean);
        } else if (id == R.id.tv_serial) {
            editSerial(editingBean);
        }

        return false;
    }

    /**
     * Each choice's data is its index in the string array, so the array order must match the
     * switch: 0 scene, 1 device of kind 1 chosen from the intent devices, 2 kind 2 with no list
     * supplied, 3 relay.
     */
    public final void showTargetChoice(final ExtConfigBean bean) {
        String[] items = getResources().getStringArray(R.array.ISerial_Settings2_choice_target);
        List<ChoiceItem> choiceList = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            choiceList.add(new ChoiceItem(i, items[i]));
        }

        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ISerial_Settings2_choice_target)).setItems(choiceList)
                .setSelectListener(item -> {
                    switch ((int) item.getData()) {
                        case 0: {
                            showSceneChoice(bean);
                            break;
                        }

                        case 1: {
                            showDeviceChoice(bean, 1, devices);
                            break;
                        }

                        case 2: {
                            showDeviceChoice(bean, 2, null);
                            break;
                        }

                        case 3: {
                            showRelayChoice(bean);
                            break;
                        }
                    }
                }).show();
    }

    /**
     * Single-select, so the first item is the pick. A device with an empty sn is addressed by room
     * and subgroup. Each is narrowed to byte and widened to short, so it sign-extends; for
     * example, room 200 becomes (byte) -56 and then short -56. A device with an sn is addressed by
     * sn, with -1 for unit and line.
     */
    private void selectDeviceForLightAction(ExtConfigBean bean, List<DeviceBean> list) {
        DeviceBean deviceBean = list.get(0);
        if (deviceBean.isSnEmpty()) {
            showLightActionChoice(bean, null, (short) (byte) deviceBean.getRoom(), (short) (byte) deviceBean.getSubgroup());
        } else {
            showLightActionChoice(bean, deviceBean.getSn(), (short) -1, (short) -1);
        }
    }

    /**
     * Only devices of type 2 are offered, one at a time, and a choice is required.
     */
    public final void showRelayChoice(final ExtConfigBean bean) {
        new DeviceChoiceDialog(this).setPlaceSettings(placeSettings)
                .setDevices(DeviceBean.filterByDevType(devices, 2)).filterByIds(2)
                .setFilterKind(1).setOptional(false).setSingleSelect(true)
                .setSelectListener(list -> chooseRelayDevice(bean, list)).show();
    }

    private void chooseRelayDevice(ExtConfigBean bean, List<DeviceBean> list) {
        DeviceBean deviceBean = list.get(0);
        new RelayActionDialog(this).setDevice(list.get(0)).setOnRelayClickListener((position, swit) -> applyRelayAction(bean, deviceBean, position, swit)).show();
    }

    /**
     * Replaces tag 1 with a set-level packet for the chosen relay position and on/off state, then
     * redraws the dialog fields.
     */
    private void applyRelayAction(ExtConfigBean bean, DeviceBean deviceBean, int position, boolean switchOn) {
        bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1,
                ProtocolPacketBuilder.buildSetLevelPacket(deviceBean.getSn(), position, switchOn)));
        refreshDialogFields(bean);
    }

    public final void showSceneChoice(final ExtConfigBean bean) {
        new SceneDialog(this).setPlaceSettings(placeSettings).setSceneListener(scene -> applySceneAction(bean, scene)).show();
    }

    /**
     * Tag 1 becomes a raw command built from the chosen scene's id.
     */
    private void applySceneAction(ExtConfigBean bean, SceneBean scene) {
        bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(),
                (byte) 1, ProtocolPacketBuilder.buildRawCommand(scene.getId())));
        refreshDialogFields(bean);
    }

    public final void showDeviceChoice(final ExtConfigBean bean, int deviceKind, List<DeviceBean> otherChoiceList) {
        new DeviceChoiceDialog(this).setPlaceSettings(placeSettings)
                .setDevices(otherChoiceList).filterByIds(1).setFilterKind(deviceKind)
                .setOptional(false).setSingleSelect(true)
                .setSelectListener(list -> selectDeviceForLightAction(bean, list)).show();
    }

    /**
     * The index of the chosen action in the array is the action code that applyLightAction
     * switches on.
     */
    public final void showLightActionChoice(final ExtConfigBean bean, final String deviceId, final short unit, final short line) {
        String[] items = getResources().getStringArray(R.array.ISerial_Settings1_cmd_light_action);
        List<ChoiceItem> choiceList = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            choiceList.add(new ChoiceItem(i, items[i]));
        }

        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ISerial_Settings1_cmd_light_action))
                .setItems(choiceList)
                .setSelectListener(data -> {
                    applyLightAction(bean, deviceId, unit, line, data);
                })
                .show();
    }

    /**
     * Cases 0, 1, 5 and 11 write tag 1 at once. The others open a follow-up dialog and pass it a
     * routing index that later handlers test. Cases 3 and 4 use index 6, which writes directly.
     * Cases 6 and 7 use index 7, which then asks for a transition time. Cases 9 and 10 use index
     * 10, which writes directly. Cases 12 and 13 use index 11, which then asks for a transition
     * time. The paired cases differ only in the sub value, 0 or 1.
     */
    private void applyLightAction(ExtConfigBean bean, String deviceId, short unit, short line, ChoiceItem data) {
        switch ((int) data.getData()) {
            case 0: {
                bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1, ProtocolPacketBuilder.buildModeCommand(deviceId, unit, line, true)));
                refreshDialogFields(bean);
                break;
            }

            case 1: {
                bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1, ProtocolPacketBuilder.buildModeCommand(deviceId, unit, line, false)));
                refreshDialogFields(bean);
                break;
            }

            case 2: {
                showLevelInputDialog(bean, deviceId, unit, line);
                break;
            }

            case 3: {
                showPercentSpeedDialog(bean, deviceId, unit, line, 6, (short) 0);
                break;
            }

            case 4: {
                showPercentSpeedDialog(bean, deviceId, unit, line, 6, (short) 1);
                break;
            }

            case 5: {
                bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1, ProtocolPacketBuilder.buildQueryCommand(deviceId, unit, line)));
                refreshDialogFields(bean);
                break;
            }

            case 6: {
                showPercentSpeedDialog(bean, deviceId, unit, line, 7, (short) 0);
                break;
            }

            case 7: {
                showPercentSpeedDialog(bean, deviceId, unit, line, 7, (short) 1);
                break;
            }

            case 8: {
                showKelvinDialog(bean, deviceId, unit, line);
                break;
            }

            case 9: {
                showSpeedInputDialog(bean, deviceId, unit, line, 10, (short) 0);
                break;
            }

            case 10: {
                showSpeedInputDialog(bean, deviceId, unit, line, 10, (short) 1);
                break;
            }

            case 11: {
                bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1, ProtocolPacketBuilder.buildSimpleCommand(deviceId, unit, line)));
                refreshDialogFields(bean);
                break;
            }

            case 12: {
                showSpeedInputDialog(bean, deviceId, unit, line, 11, (short) 0);
                break;
            }

            case 13: {
                showSpeedInputDialog(bean, deviceId, unit, line, 11, (short) 1);
                break;
            }
        }
    }

    /**
     * The dialog itself enforces 2700 to 6500 with at most 4 characters; applyDelayInput then
     * receives the entered text.
     */
    public final void showKelvinDialog(final ExtConfigBean bean, final String deviceId, final short unit, final short line) {
        new CommonEditTextDialog<>(this).setTitleText(getString(R.string.ILight_kelvin))
                .setHint(R.string.kelvin_range).setMaxLength(4).setSingleLine()
                .setConfirmText(R.string.next).setRange(R.string.kelvin_range, 2700, 6500)
                .setConfirmListener(s -> applyDelayInput(bean, deviceId, unit, line, s)).show();
    }

    private boolean applyDelayInput(final ExtConfigBean bean, final String deviceId, final short unit, final short line, String s) {
        // The dialog's range check is what makes this parse safe, and a value of at most 6500 fits
        // in a short. It goes on to the transition-time step with routing index 9, which leads to
        // buildTimedCommand.
        short mired = (short) Integer.parseInt(s);
        KeyboardUtils.hideSoftInput(getWindow());
        showTransTimeDialog(bean, deviceId, unit, line, 9, mired);
        return true;
    }

    public final void showLevelInputDialog(final ExtConfigBean bean, final String deviceId, final short unit, final short line) {
        // Decimal input is allowed, with up to 6 characters.
        new CommonEditTextDialog<>(this).setTitleText(getString(R.string.ILight_level))
                .setHint(getString(R.string.level_percent_range)).setMaxLength(6)
                .allowDecimal().setConfirmText(R.string.next)
                .setConfirmListener(s -> applyLevelInput(bean, deviceId, unit, line, s)).show();
    }

    /**
     * Invalid level text shows the range toast and returns false. Valid text is converted from a
     * percentage to the raw level, then continues with routing index 5, which leads to
     * buildRangeCommand.
     */
    private boolean applyLevelInput(final ExtConfigBean bean, final String deviceId, final short unit, final short line, String s) {
        if (!LightLevelUtils.isValidLevelText(s)) {
            showLongToast(getString(R.string.level_percent_range));
            return false;
        }

        double value = Double.parseDouble(s);
        short level = (short) LightLevelUtils.percentToRaw(value);
        showTransTimeDialog(bean, deviceId, unit, line, 5, level);
        return true;
    }

    public final void showPercentSpeedDialog(final ExtConfigBean bean, final String deviceId, final short unit, final short line, final int index, final short speedOrDelay) {
        new CommonEditTextDialog<>(this).setTitleText(getString(R.string.ISerial_Settings1_speed))
                .setHint(R.string.level_percent_range).setMaxLength(5).allowDecimal()
                .setConfirmListener(s -> applyPercentSpeedInput(index, bean, deviceId, unit, line, speedOrDelay, s)).show();
    }

    /**
     * Index 6 writes a level-state command straight into tag 1, with the flag true when sub is 0.
     * Index 7 asks for a transition time, using 1792 for sub 0 and 1793 for sub 1; the parsed
     * value is carried into that step.
     */
    private boolean applyPercentSpeedInput(int index, final ExtConfigBean bean, String deviceId, short unit, short line, short speedOrDelaySub, String s) {
        if (!LightLevelUtils.isValidLevelText(s)) {
            showLongToast(getString(R.string.level_percent_range));
            return false;
        }

        final short percentSpeed = (short) LightLevelUtils.parseLevel(s);
        KeyboardUtils.hideSoftInput(getWindow());

        if (index == 6) {
            bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1,
                    ProtocolPacketBuilder.buildLevelStateCommand(deviceId, unit, line, speedOrDelaySub == 0, percentSpeed)));
            refreshDialogFields(bean);
        } else if (index == 7) {
            if (speedOrDelaySub == 0) {
                showTransTimeDialog(bean, deviceId, unit, line, 1792, percentSpeed);
            } else {
                showTransTimeDialog(bean, deviceId, unit, line, 1793, percentSpeed);
            }
        }

        return true;
    }

    public final void showSpeedInputDialog(final ExtConfigBean bean, final String deviceId, final short unit, final short line, final int index, final short speedOrDelaySub) {
        // Accepts up to 4 characters and rejects empty input, so any number that parses is at most
        // 9999 and fits in a short.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings1_speed))
                .setHint(R.string.ISerial_Settings1_speed_kelvin_range).setMaxLength(4)
                .setSingleLine().setEmptyError(R.string.ISerial_Settings1_speed_kelvin_range)
                .setConfirmListener(s -> applySpeedInput(index, bean, deviceId, unit, line, speedOrDelaySub, s)).show();
    }

    /**
     * Text that does not parse, such as a minus sign alone, shows the range toast and returns
     * false. Index 10 writes a state command directly, with the flag true when sub is 0. Index 11
     * asks for a transition time, using 2816 for sub 0 and 2817 for sub 1.
     */
    private boolean applySpeedInput(int index, final ExtConfigBean bean, String deviceId, short unit, short line, short sub, String s) {
        final short speed;
        try {
            speed = (short) Integer.parseInt(s);
        } catch (NumberFormatException e) {
            showLongToast(R.string.ISerial_Settings1_speed_kelvin_range);
            return false;
        }
        if (index == 10) {
            bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1,
                    ProtocolPacketBuilder.buildStateCommand(deviceId, unit, line, sub == 0, speed)));
            refreshDialogFields(bean);
        } else if (index == 11) {
            if (sub == 0) {
                showTransTimeDialog(bean, deviceId, unit, line, 2816, speed);
            } else {
                showTransTimeDialog(bean, deviceId, unit, line, 2817, speed);
            }
        }

        return true;
    }

    public final void showTransTimeDialog(final ExtConfigBean bean, final String deviceId, final short unit, final short line, final int index, final short speedOrDelaySub) {
        new CommonEditTextDialog<>(this).setTitleText(getString(R.string.trans_time))
                .setHint(R.string.ISerial_Settings1_trans_time_hint).setMaxLength(5)
                .setSingleLine().setConfirmListener(s -> applyTransTimeInput(index, bean, deviceId, unit, line, speedOrDelaySub, s)).show();
    }

    /**
     * Here sub is the value carried from the previous step, such as a level, percentage, speed or
     * kelvin value. The routing index chooses the packet builder. For 1792/2816 versus 1793/2817,
     * the builder's boolean is true for the lower index of each pair.
     */
    private boolean applyTransTimeInput(int index, final ExtConfigBean bean, String deviceId, short unit, short line, short sub, String s) {
        if (!LightLevelUtils.isValidTransTime(s)) {
            showLongToast(getString(R.string.ISerial_Settings1_trans_time_range));
            return false;
        }

        // The entered time is divided by 100 with integer division, so 1250 becomes 12 and 99
        // becomes 0.
        final short time = (short) (Integer.parseInt(s) / 100);
        KeyboardUtils.hideSoftInput(getWindow());
        if (index == 5) {
            bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1,
                    ProtocolPacketBuilder.buildRangeCommand(deviceId, unit, line, sub, time)));
            refreshDialogFields(bean);
        } else if (index == 1792 || index == 1793) {
            bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1,
                    ProtocolPacketBuilder.buildSwitchCommand(deviceId, unit, line, index == 1792, sub, time)));
            refreshDialogFields(bean);
        } else if (index == 9) {
            bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1,
                    ProtocolPacketBuilder.buildTimedCommand(deviceId, unit, line, sub, time)));
            refreshDialogFields(bean);
        } else if (index == 2816 || index == 2817) {
            bean.setDesc(ExtConfigCodec.setTlvValue(bean.getDesc(), (byte) 1,
                    ProtocolPacketBuilder.buildFlaggedCommand(deviceId, unit, line,
                            index == 2816, sub, time)));
            refreshDialogFields(bean);
        }

        return true;
    }

    public final void editName(ExtConfigBean bean) {
        // Names are limited to 30 characters, and empty input is rejected with its own message.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings2_name)).setMaxLength(30)
                .setText(bean.getName()).setEmptyError(R.string.ISerial_Settings2_name_null)
                .setConfirmListener(s -> applyNameInput(bean, s))
                .show();
    }

    private boolean applyNameInput(final ExtConfigBean bean, String s) {
        bean.setName(s);
        refreshDialogFields(bean);
        return true;
    }

    /**
     * The current id is prefilled only when positive. The dialog limits input to 3 characters in
     * the range 1 to 400.
     */
    public final void editId(ExtConfigBean bean) {
        String content = "";
        if (bean.getId() > 0) {
            content += bean.getId();
        }

        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings2_id)).setHint(R.string.ISerial_Settings2_id_hint)
                .setMaxLength(3).setSingleLine().setText(content)
                .setRange(R.string.ISerial_Settings2_id_invalid, 1, 400)
                .setConfirmListener(s -> applyIdInput(bean, s)).show();
    }

    /**
     * Rejects an id that is already present in the loaded list; this check is the only one against
     * duplicates before sending.
     */
    private boolean applyIdInput(ExtConfigBean bean, String s) {
        int id = Integer.parseInt(s);
        boolean idExists = ExtConfigBean.containsId(configList, id);
        if (idExists) {
            showLongToast(R.string.ISerial_Settings2_id_exists);
            return false;
        }

        bean.setId(Integer.parseInt(s));
        refreshDialogFields(bean);
        return true;
    }

    public final void editWireless(ExtConfigBean bean) {
        // Raw hex editing of tag 1, up to 256 characters, with bytes separated by spaces.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings2_wireless))
                .setMaxLength(256).setText(ExtConfigCodec.getValueHex(bean.getDesc(), (byte) 1, " ")).setHint(R.string.hexadecimal).setMinLines(5).setSeparator(" ")
                .setEmptyError(R.string.ISerial_Settings2_wireless_null)
                .setConfirmListener(s -> applyWirelessInput(bean, s))
                .show();
    }

    /**
     * setValueHex replaces only tag 1 and leaves the serial value under tag 2 in place.
     */
    private boolean applyWirelessInput(final ExtConfigBean bean, String s) {
        bean.setDesc(ExtConfigCodec.setValueHex(bean.getDesc(), (byte) 1, s));
        refreshDialogFields(bean);
        return true;
    }

    public final void editSerial(ExtConfigBean bean) {
        // Same as editWireless but for tag 2.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings2_serial))
                .setMaxLength(256).setText(ExtConfigCodec.getValueHex(bean.getDesc(), (byte) 2, " ")).setHint(R.string.hexadecimal).setMinLines(5)
                .setSeparator(" ").setEmptyError(R.string.ISerial_Settings2_serial_null)
                .setConfirmListener(s -> applySerialInput(bean, s))
                .show();
    }

    private boolean applySerialInput(final ExtConfigBean bean, String s) {
        bean.setDesc(ExtConfigCodec.setValueHex(bean.getDesc(), (byte) 2, s));
        refreshDialogFields(bean);
        return true;
    }

    /**
     * The first call creates the adapter over configList itself, so later calls only need to
     * notify it after the list has been refilled in place. The empty view shows when no rows are
     * loaded. The count line uses a plural resource keyed on the list size.
     */
    public final void refreshList() {
        if (adapter == null) {
            adapter = new SettingsAdapter(R.layout.item_iserial_settings2, configList);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener(this::onItemChildClick);
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }

        countView.setText(getResources().getQuantityString(R.plurals.ISerial_Settings2_count,
                configList.size(), configList.size()));
    }

    private void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // The position indexes the adapter's data, which is configList.
        ExtConfigBean bean = (ExtConfigBean) adapter.getItem(position);
        int id = view.getId();
        if (id == R.id.btn_delete) {
            confirmDelete(bean);
        } else if (id == R.id.btn_modify) {
            showConfigDialog(bean);
        }
    }

    private void pasteConfigs(List<ExtConfigBean> importConfigList) {
        importConfigs(importConfigList);
    }

    /**
     * The whole pasted list goes out in one request; its reply is matched through importRequestId.
     */
    public final void importConfigs(List<ExtConfigBean> importConfigList) {
        showLoading();
        if ((importRequestId = DeviceUpdateApi.setExtConfigs(sn, importConfigList))
                == -1) {
            showPasteFail(-1);
        }
    }

    /**
     * The code is not used; every paste failure shows the same message.
     */
    public final void showPasteFail(int code) {
        dismissLoading();

        showLongToast(StringResUtil.getMessage(this, R.string.ISerial_Settings2_paste_fail_message_2));
    }

    /**
     * Like a successful add, this reloads at once and again after 3 seconds.
     */
    public final void onPasteSuccess() {
        dismissLoading();
        showShortToast(R.string.ISerial_Settings2_paste_success);

        loadConfigs(0);
        ThreadUtils.runOnUiThreadDelayed(this::reloadAfterPaste, 3 * 1000);
    }

    private void reloadAfterPaste() {
        loadConfigs(0);
    }

    /**
     * It is an inner class so convert can call the activity's setListItemBackground.
     */
    public class SettingsAdapter extends BaseQuickAdapter<ExtConfigBean, BaseViewHolder> {
        public SettingsAdapter(int resId, List<ExtConfigBean> list) {
            super(resId, list);
        }

        @Override
        public void convert(BaseViewHolder helper, ExtConfigBean data) {
            helper.setText(R.id.tv_id, data.getId() + "");
            helper.setText(R.id.tv_text, data.getName());
            // setGone with true hides the view, so the tv_sync marker is visible only for entries
            // that are not enabled.
            helper.setGone(R.id.tv_sync, data.isEnabled());
            // The background is chosen from the row's position and the total item count.
            setListItemBackground(helper.findView(R.id.root), getItemPosition(data), getItemCount());
        }
    }
}
