/*
 * Builds and edits one automation, made of triggers, conditions, an AND/OR expression and a target
 * scene, then saves it over MQTT. On start it runs a chain of requests: device pages, then detail
 * device pages, then place settings, then the scene list, then the automation's own config if it
 * is already persisted. Each request stores its sequence id in a field. onMqttMessageEvent and
 * onMqttPublishTimeoutEvent match replies by that id and move to the next step or show a retry
 * dialog. A JSON snapshot of the automation is the baseline that back navigation compares against
 * to warn about unsaved edits.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneDialog;
import cn.soltera.app.android.marshmallow_home.wiget.TriggerChoiceDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.gson.Gson;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Also acts as its own back interceptor, so the title-bar back action goes through interceptBack
 * before leaving.
 */
public class AutomationAddActivity extends BaseActivity implements MyActivity.TitleBarBackInterceptor {

    public EditText nameView;
    public RecyclerView triggerList;
    public RecyclerView conditionList;
    public Spinner expressionSpinner;

    public TextView sceneView;

    /**
     * The automation being edited; every view reads from it and save() writes the name and
     * expression back into it before sending.
     */
    public AutomationBean automation;
    /**
     * Baseline for unsaved-change detection; stays null until the load chain ends or a save
     * succeeds, and onStart uses that null to decide whether to run the load chain again.
     */
    public JSONObject originalJson;

    /**
     * Scene list for the scene picker and for turning the stored scene id back into a name.
     */
    public final List<SceneBean> scenes = new ArrayList<>();
    public final List<DeviceGroupBean> deviceGroups = new ArrayList<>();
    /**
     * Devices offered in trigger dialogs; after loading it also holds the detail devices, merged
     * in and sorted.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * Holds detail pages only while they are being fetched; emptied again once merged into
     * devices.
     */
    public final List<DeviceBean> detailDevices = new ArrayList<>();
    public PlaceSettingsBean placeSettings;

    /**
     * Sequence ids of outstanding requests, -1 when none has been sent or the send failed; a reply
     * whose seq matches none of them is ignored.
     */
    public int automationRequestId = -1;
    public int deviceRequestId = -1;
    public int detailRequestId = -1;
    public int saveRequestId = -1;
    public int placeRequestId = -1;
    public int sceneRequestId = -1;

    /**
     * Static accessors used by the inner TriggerAdapter to reach the loaded device list and place
     * settings.
     */
    public static List getDevices(AutomationAddActivity activity) {
        return activity.devices;
    }

    public static PlaceSettingsBean getPlaceSettings(AutomationAddActivity activity) {
        return activity.placeSettings;
    }

    /**
     * initData must run before initTitleBarViews, because the name field is filled from
     * automation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automation_add);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void initData() {
        super.initData();
        // An existing automation arrives as a JSON extra; without it a blank AutomationBean is
        // edited.
        if (getIntent().hasExtra("automation")) {
            automation = new Gson().fromJson(getIntent().getStringExtra("automation"), AutomationBean.class);
        } else {
            automation = new AutomationBean();
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.automation_add_title);
        showTitleBarActionText(R.string.save);
        nameView = findViewById(R.id.et_name);
        nameView.setText(automation.getName());

        triggerList = findViewById(R.id.rv_trigger);
        triggerList.setLayoutManager(new LinearLayoutManager(this));

        conditionList = findViewById(R.id.rv_condition);
        conditionList.setLayoutManager(new LinearLayoutManager(this));

        // Spinner position 0 is written as "&" and any other position as "|", so the entries of
        // R.array.automation_add_expression must keep that order.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.automation_add_expression, R.layout.spinner);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        expressionSpinner = findViewById(R.id.sp_expression);
        expressionSpinner.setAdapter(adapter);

        sceneView = findViewById(R.id.tv_scene);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Save, add-trigger, add-condition and scene-label clicks all go to onClick.
        final int[] ids = {
                R.id.btn_title_bar_action,
                R.id.btn_trigger_add,
                R.id.btn_condition_add,
                R.id.tv_scene,
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        setBackInterceptor(this);
    }

    /**
     * Registration happens here and is undone in onStop, so replies that arrive while stopped are
     * not received.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The full load chain runs only while no snapshot exists, so returning to a loaded or
        // saved screen does not reload.
        if (originalJson == null) {
            loadDevices(0);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        final int id = view.getId();
        if (id == R.id.tv_scene) {
            showSceneDialog();
        } else if (id == R.id.btn_trigger_add) {
            showTriggerDialog(true, null);
        } else if (id == R.id.btn_condition_add) {
            showTriggerDialog(false, null);
        } else if (id == R.id.btn_title_bar_action) {
            save();
        }
    }

    /**
     * Requests one page of devices of types 1, 2 and 7, up to 999 per page, starting at pos; the
     * reply handler calls this again with the page end until the last page arrives.
     */
    public final void loadDevices(int pos) {
        showLoading();
        // Position 0 starts a fresh load, so earlier results are cleared to avoid duplicates on
        // retry.
        if (pos == 0) {
            devices.clear();
        }
        final List<Integer> typeOneTwoSeven = new ArrayList<>();
        typeOneTwoSeven.add(1);
        typeOneTwoSeven.add(2);
        typeOneTwoSeven.add(7);
        deviceRequestId = DeviceUpdateApi.queryDevicePage(pos,
                999,
                null,
                typeOneTwoSeven,
                null,
                DeviceUpdateApi.emptyIntegerList);
        // A -1 id means the request could not be sent, so the error dialog appears at once instead
        // of waiting for a timeout.
        if (deviceRequestId == -1) {
            showDeviceError();
        }
    }

    /**
     * Same paging scheme as loadDevices, but for type 16 with DeviceUpdateApi.typeTwoThreeList as
     * the last filter, collecting into detailDevices.
     */
    public final void loadDetails(int pos) {
        showLoading();
        if (pos == 0) {
            detailDevices.clear();
        }
        final List<Integer> typeSixteen = new ArrayList<>();
        typeSixteen.add(16);
        detailRequestId = DeviceUpdateApi.queryDevicePage(pos,
                999,
                null,
                typeSixteen,
                null,
                DeviceUpdateApi.typeTwoThreeList);
        if (detailRequestId == -1) {
            showDeviceError();
        }
    }

    /**
     * Third step of the chain; its reply leads to onPlaceSettingsLoaded.
     */
    public final void loadPlaceSettings() {
        showLoading();
        placeRequestId = DeviceUpdateApi.syncPlaceInfo();
        if (placeRequestId == -1) {
            showPlaceError();
        }
    }

    /**
     * Fourth step; the reply is parsed into scenes by MqttResponseParser.loadSceneList.
     */
    public final void loadScenes() {
        showLoading();
        sceneRequestId = DeviceUpdateApi.queryAutomations();
        if (sceneRequestId == -1) {
            showSceneError();
        }
    }

    /**
     * Each load step has its own error dialog: retry re-issues the same step, and back finishes
     * the activity, since editing needs the loaded data.
     */
    public final void showSceneError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_get_scene)
                .setTitle(getString(R.string.error))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoadScenes)
                .setOnNegativeListener(this::cancelSceneLoad)
                .show();
    }

    private void retryLoadScenes() {
        loadScenes();
    }

    private boolean cancelSceneLoad() {
        finish();
        return true;
    }

    public final void showDeviceError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.automation_add_get_device_err_message)
                .setTitle(getString(R.string.automation_add_get_device_err_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoadDevices)
                .setOnNegativeListener(this::cancelDeviceLoad)
                .show();
    }

    private void retryLoadDevices() {
        loadDevices(0);
    }

    private boolean cancelDeviceLoad() {
        finish();
        return true;
    }

    public final void showPlaceError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_get_place_settings)
                .setTitle(getString(R.string.error))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoadPlaceSettings)
                .setOnNegativeListener(this::cancelPlaceLoad)
                .show();
    }

    private void retryLoadPlaceSettings() {
        loadPlaceSettings();
    }

    private boolean cancelPlaceLoad() {
        finish();
        return true;
    }

    public final void showDetailError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.automation_add_get_device_err_message)
                .setTitle(getString(R.string.automation_add_get_device_err_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoadDetails)
                .setOnNegativeListener(this::cancelDetailLoad)
                .show();
    }

    private void retryLoadDetails() {
        loadDetails(0);
    }

    private boolean cancelDetailLoad() {
        finish();
        return true;
    }

    /**
     * Runs on the main thread so handlers can touch views; the chain of if-else picks exactly one
     * request type by comparing the event's seq with the stored ids.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        final int id = event.getSeq();
        final int code = event.getRet();

        if (id == placeRequestId) {
            placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings != null) {
                onPlaceSettingsLoaded();
            } else {
                showPlaceError();
            }
        } else if (id == deviceRequestId) {
            // The parser is given the devices list to fill, and the returned PosInfo tells whether
            // the page range was valid and whether more pages remain.
            final PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, devices);
            if (!posInfo.isRangeValid()) {
                showDeviceError();
            } else if (posInfo.isLastPage()) {
                onDevicesLoaded();
            } else {
                // Not the last page yet, so the next request starts at the end of this one; for
                // example, a page ending at 999 leads to loadDevices(999).
                loadDevices(posInfo.getEnd());
            }
        } else if (id == detailRequestId) {
            final PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, detailDevices);
            if (!posInfo.isRangeValid()) {
                showDetailError();
            } else if (posInfo.isLastPage()) {
                onDetailsLoaded();
            } else {
                loadDetails(posInfo.getEnd());
            }
        } else if (id == sceneRequestId) {
            final boolean result = MqttResponseParser.loadSceneList(event, scenes);
            if (result) {
                onScenesLoaded();
            } else {
                showSceneError();
            }
        } else if (id == automationRequestId) {
            // A parsed config replaces the whole automation object; a null result counts as a
            // failure.
            final AutomationBean loaded = MqttResponseParser.parseAutomation(event);
            if (loaded != null) {
                automation = loaded;
                onConfigLoaded();
            } else {
                showConfigError();
            }
        } else if (id == saveRequestId) {
            // A save succeeds only on return code 0; the new id is read from the reply data,
            // falling back to 0.
            if (code == 0) {
                onSaveSuccess(event.getDataInt("id", 0));
            } else {
                showSaveError();
            }
        }
    }

    /**
     * Each timed-out request shows the same dialog as a failed reply for that step, so the user
     * can retry it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        final int id = event.getSeq();
        if (id == automationRequestId) {
            showConfigError();
        } else if (id == deviceRequestId) {
            showDeviceError();
        } else if (id == detailRequestId) {
            showDetailError();
        } else if (id == saveRequestId) {
            showSaveError();
        } else if (id == placeRequestId) {
            showPlaceError();
        } else if (id == sceneRequestId) {
            showSceneError();
        }
    }

    /**
     * Last step of the chain. A persisted automation sends DeviceUpdateApi.deleteAutomation with
     * its id and waits for a reply handled under automationRequestId; an unsaved one only takes
     * its snapshot here.
     */
    public final void removeOrSnapshot() {
        if (automation.isPersisted()) {
            showLoading();
            automationRequestId = DeviceUpdateApi.deleteAutomation(automation.getId());
            if (automationRequestId == -1) {
                showConfigError();
            }
        } else {
            originalJson = automation.toJson();
        }
    }

    /**
     * Devices done; loading moves on to the detail devices.
     */
    public final void onDevicesLoaded() {
        dismissLoading();
        loadDetails(0);
    }

    public final void onScenesLoaded() {
        dismissLoading();
        removeOrSnapshot();
    }

    public final void showSceneDialog() {
        new SceneDialog(this)
                .setScenes(scenes)
                .setPlaceSettings(placeSettings)
                .setSceneListener(this::onSceneSelected)
                .show();
    }

    /**
     * Merges detail devices into the main list and sorts the result, so trigger dialogs and name
     * lookups see a single list; then it continues with place settings.
     */
    public final void onDetailsLoaded() {
        dismissLoading();
        devices.addAll(detailDevices);
        detailDevices.clear();
        DeviceBean.sort(devices);
        loadPlaceSettings();
    }

    public final void onPlaceSettingsLoaded() {
        dismissLoading();
        loadScenes();
    }

    /**
     * With a null trigger a new one is created: a trigger of type 3 when devices exist, else type
     * 1, and a condition of type 2. Otherwise the given trigger is edited.
     */
    public final void showTriggerDialog(boolean isTriggers, AutomationBean.Trigger trigger) {
        AutomationBean.Trigger realTrigger;
        if (trigger == null) {
            // New triggers default to a device trigger (or a time trigger without devices), conditions to a time range
            if (isTriggers) {
                realTrigger = devices.size() > 0 ?
                        new AutomationBean.Trigger(3) :
                        new AutomationBean.Trigger(1);
            } else {
                realTrigger = new AutomationBean.Trigger(2);
            }
        } else {
            realTrigger = trigger;
        }
        // The listener gets the original trigger, possibly null, not realTrigger; applyTrigger
        // uses that null to choose between adding and updating in place.
        new TriggerChoiceDialog(this, realTrigger, devices, placeSettings)
                .setPrimaryType(isTriggers)
                .setSelectListener(item -> applyTrigger(trigger, isTriggers, item))
                .show();
    }

    /**
     * Config reply handled: the snapshot is taken from the loaded automation so that no change is
     * reported yet, and the views are filled.
     */
    public final void onConfigLoaded() {
        dismissLoading();
        originalJson = automation.toJson();
        refreshViews();
    }

    /**
     * The automation's status field stores the chosen scene's id; refreshViews turns it back into
     * a name.
     */
    private void onSceneSelected(SceneBean scene) {
        automation.setStatus(scene.getId());
        refreshViews();
    }

    /**
     * The name field is only filled when empty, so text the user has already typed is not
     * overwritten on a refresh.
     */
    public final void refreshViews() {
        if (TextUtils.isEmpty(nameView.getText())) {
            nameView.setText(automation.getName());
        }
        refreshTriggers();
        refreshConditions();
        // Any expression other than "&" shows as the second spinner entry.
        if (automation.getExpression().equals("&")) {
            expressionSpinner.setSelection(0);
        } else {
            expressionSpinner.setSelection(1);
        }
        sceneView.setText(SceneBean.getNameById(scenes, automation.getStatus()));
    }

    /**
     * The adapter is created once and bound straight to the automation's trigger list; later calls
     * only notify it, since edits change that same list.
     */
    public final void refreshTriggers() {
        TriggerAdapter adapter = (TriggerAdapter)triggerList.getAdapter();
        if (adapter == null) {
            adapter = new TriggerAdapter(R.layout.item_automation_add_trigger, automation.getTriggers());
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener(this::onTriggerItemAction);
            triggerList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // INVISIBLE rather than GONE keeps the list's layout space when it is empty.
        triggerList.setVisibility(automation.getTriggerCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Delete removes the trigger object from the conditions list and redraws; modify reopens the
     * dialog in condition mode with that object.
     */
    private void onConditionItemAction(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        final AutomationBean.Trigger trigger = (AutomationBean.Trigger)adapter.getItem(position);
        if (view.getId() == R.id.btn_delete) {
            automation.getConditions().remove(trigger);
            refreshConditions();
        } else if (view.getId() == R.id.btn_modify) {
            showTriggerDialog(false, trigger);
        }
    }

    /**
     * Condition counterpart of refreshTriggers, bound to the automation's conditions list.
     */
    public final void refreshConditions() {
        TriggerAdapter adapter = (TriggerAdapter)conditionList.getAdapter();
        if (adapter == null) {
            adapter = new TriggerAdapter(R.layout.item_automation_add_trigger, automation.getConditions());
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener(this::onConditionItemAction);
            conditionList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        conditionList.setVisibility(automation.getConditionCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Same as onConditionItemAction, but acting on the triggers list and opening the dialog in
     * trigger mode.
     */
    private void onTriggerItemAction(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        final AutomationBean.Trigger trigger = (AutomationBean.Trigger)adapter.getItem(position);
        if (view.getId() == R.id.btn_delete) {
            automation.getTriggers().remove(trigger);
            refreshTriggers();
        } else if (view.getId() == R.id.btn_modify) {
            showTriggerDialog(true, trigger);
        }
    }

    /**
     * Storing the returned id and taking a new snapshot after a save means leaving right away
     * gives no unsaved-changes warning.
     */
    public final void onSaveSuccess(int newId) {
        dismissLoading();
        showShortToast(R.string.automation_add_save_success);
        automation.setId(newId);
        originalJson = automation.toJson();
    }

    /**
     * An empty name stops the save before any request is sent; the name and the spinner's
     * expression are copied into the automation before it is serialized.
     */
    public final void save() {
        if (TextUtils.isEmpty(nameView.getText().toString())) {
            showLongToast(R.string.automation_add_name_null);
            return;
        }
        automation.setName(nameView.getText().toString());
        if (expressionSpinner.getSelectedItemPosition() == 0) {
            automation.setExpression("&");
        } else {
            automation.setExpression("|");
        }
        showLoading();
        saveRequestId = DeviceUpdateApi.saveAutomation(automation);
        if (saveRequestId == -1) {
            showSaveError();
        }
    }

    /**
     * Only a retry button is set here, so dismissing keeps the user on the editor with their
     * edits.
     */
    public final void showSaveError() {
        dismissLoading();
        String message = StringResUtil.getMessage(this, R.string.automation_add_save_err_message);
        new CommonDialog(this)
                .setMessage(message)
                .setTitle(getString(R.string.automation_add_save_err_title))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::retrySave)
                .show();
    }

    private void retrySave() {
        save();
    }

    public final void showConfigError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.automation_add_get_config_err_message)
                .setTitle(getString(R.string.automation_add_get_config_err_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoadConfig)
                .setOnNegativeListener(this::cancelConfigLoad)
                .show();
    }

    /**
     * Retrying the config step reruns removeOrSnapshot, which sends the request again for a
     * persisted automation.
     */
    private void retryLoadConfig() {
        removeOrSnapshot();
    }

    private boolean cancelConfigLoad() {
        finish();
        return true;
    }

    /**
     * A null original trigger appends newTrigger to the chosen list. An existing one copies
     * newTrigger's fields into itself, so its place in the list and the adapter's item stay the
     * same; only the list that was edited is refreshed.
     */
    private void applyTrigger(AutomationBean.Trigger trigger, boolean isTriggers, AutomationBean.Trigger newTrigger) {
        if (trigger == null) {
            if (isTriggers) {
                automation.getTriggers().add(newTrigger);
            } else {
                automation.getConditions().add(newTrigger);
            }
        } else {
            trigger.copyFrom(newTrigger);
        }
        if (isTriggers) {
            refreshTriggers();
        } else {
            refreshConditions();
        }
    }

    /**
     * Returning true consumes the back action; hasUnsavedChanges decides this and shows the
     * warning as a side effect.
     */
    @Override
    public boolean interceptBack() {
        return hasUnsavedChanges();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Compares the current automation with the snapshot. On a difference it shows a dialog whose
     * positive button finishes without saving, and it returns true to block the pending back.
     */
    public final boolean hasUnsavedChanges() {
        if (!automation.matchesJson(originalJson)) {
            new CommonDialog(this)
                    .setTitle(getString(R.string.automation_add_not_saved_title))
                    .setMessage(R.string.automation_add_not_saved_message)
                    .setPositiveText(R.string.no_save)
                    .setOnPositiveListener(this::finishActivity)
                    .show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renders triggers and conditions alike, because both lists hold AutomationBean.Trigger items;
     * the text depends on the trigger type.
     */
    public class TriggerAdapter extends BaseQuickAdapter<AutomationBean.Trigger, BaseViewHolder> {

        public TriggerAdapter(int layoutResId, List<AutomationBean.Trigger> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, AutomationBean.Trigger item) {
            // Trigger types: 1 = time, 2 = time range, 3 = device, 4 = room
            String name = "";
            if (item.getType() == 1) {
                name = formatCronTime(item.getStartTime());
            } else if (item.getType() == 3) {
                name = describeDeviceTrigger(item);
            } else if (item.getType() == 2) {
                name = formatCronTime(item.getStartTime()) + " - " + formatCronTime(item.getEndTime());
            } else if (item.getType() == 4) {
                name = describeRoomTrigger(item);
            }
            holder.setText(R.id.tv_name, name);

            final View rootView = holder.findView(R.id.root);
            // Position and count let the activity style the first, middle and last rows
            // differently.
            final int itemPosition = getItemPosition(item);
            final int itemCount = getItemCount();
            AutomationAddActivity.this.setListItemBackground(rootView, itemPosition, itemCount);
        }

        /**
         * Condition text, then the device's shown name found by serial number in the merged device
         * list, joined by " | ".
         */
        public final String describeDeviceTrigger(AutomationBean.Trigger trigger) {
            return describeCondition(trigger.getAttribute(), trigger.getOperator(), trigger.getValue())
                    + " | " + DeviceBean.findShownName(getDevices(AutomationAddActivity.this), trigger.getSerialNumber());
        }

        /**
         * Relies on placeSettings having been loaded earlier in the chain; the room label is
         * looked up by device id and room id.
         */
        public final String describeRoomTrigger(AutomationBean.Trigger trigger) {
            return describeCondition(trigger.getAttribute(), trigger.getOperator(), trigger.getValue())
                    + " | " + getPlaceSettings(AutomationAddActivity.this).getItemName(trigger.getDeviceId(), trigger.getRoomId());
        }

        /**
         * Chooses the text by attribute type. Types 15 and 10 map the value to a true/false string
         * pair. Types 100 to 107 share one pair after the attribute name. Type 11 shows attribute,
         * operator and a percent of the value. Any other type falls back to raw numbers, for
         * example type 12, operator 3 and value 0.5 give "12/3/0.5".
         */
        public final String describeCondition(int smartType, int subValueId, double value) {
            String result;
            if (smartType == 15) {
                result = AutomationBean.Trigger.isTrue(value) ? getString(R.string.automation_add_occupy_true) : getString(R.string.automation_add_occupy_false);
            } else if (smartType == 10) {
                result = AutomationBean.Trigger.isTrue(value) ? getString(R.string.automation_add_on_true) : getString(R.string.automation_add_on_false);
            } else if (smartType == 100
                    || smartType == 101
                    || smartType == 102
                    || smartType == 103
                    || smartType == 104
                    || smartType == 105
                    || smartType == 106
                    || smartType == 107) {
                final String attrName = AutomationBean.Trigger.attributeName(getContext(), smartType);
                result = AutomationBean.Trigger.isTrue(value) ? (attrName + " | "
                        + getString(R.string.attr_a100_true)) : (attrName + " | "
                        + getString(R.string.attr_a100_false));
            } else if (smartType == 11) {
                final String attrName = AutomationBean.Trigger.attributeName(getContext(), smartType);

                result = attrName + " | " + AutomationBean.Trigger.operatorName(getContext(), subValueId) + " | " + LightLevelUtils.formatPercent(value);
            } else {
                result = smartType + "/" + subValueId + "/" + value;
            }
            return result;
        }

        public final String formatCronTime(AutomationBean.CronTime cronTime) {
            if (cronTime == null) {
                return "";
            }
            // Month -2 means no month (day is a weekday), -1 means every month
            String month;
            // Month text: cronType -2 gives none, -1 the per-month string, 0 up to the array size
            // an entry of R.array.months, and anything else a raw "Month:" label, so a bad value
            // cannot index out of range.
            if (cronTime.getCronType() == -2) {
                month = "";
            } else if (cronTime.getCronType() == -1) {
                month = getString(R.string.automation_add_per_month);
            } else {
                final String[] months = getResources().getStringArray(R.array.months);
                if (cronTime.getCronType() >= 0 && cronTime.getCronType() < months.length) {
                    month = months[cronTime.getCronType()];
                } else {
                    month = "Month:" + cronTime.getCronType();
                }
            }

            // Day -1 means every day. When cronType is -2 the day indexes R.array.weekday, for
            // example day 1 gives weekdays[1]. Otherwise it is formatted as a day of the month.
            String day;
            if (cronTime.getDay() == -1) {
                day = getString(R.string.automation_add_per_day);
            } else if (cronTime.getCronType() == -2) {
                final String[] weekdays = getResources().getStringArray(R.array.weekday);
                if (cronTime.getDay() >= 0 && cronTime.getDay() < weekdays.length) {
                    day = weekdays[cronTime.getDay()];
                } else {
                    day = "Day:" + cronTime.getDay();
                }
            } else {
                day = getString(R.string.automation_add_day, cronTime.getDay());
            }

            final String time = getString(R.string.automation_add_time, cronTime.getHour(), cronTime.getMinute());

            // The month is left out when it is empty or when both day and month are repeating. For
            // example, cronType -1 with day -1 gives only the per-day text and the time, while
            // cronType 3 with day 15 gives months[3], the day and the time.
            if ((cronTime.getDay() == -1
                    && cronTime.getCronType() < 0)
                    || TextUtils.isEmpty(month)) {
                return getString(R.string.automation_add_day_time, day, time);
            } else {
                return getString(R.string.automation_add_month_day_time, month, day, time);
            }
        }
    }
}
