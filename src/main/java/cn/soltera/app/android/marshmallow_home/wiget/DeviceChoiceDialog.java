/*
 * Shows a full-screen, bottom-anchored dialog that lists devices and groups, filters them by room,
 * type and kind, and passes the checked entries to a listener. On show it registers with EventBus,
 * loads place settings and then devices through DeviceUpdateApi calls that each return a request
 * id. The MqttMessageEvent or timeout event carrying that id drives the next step. Devices arrive
 * in pages and groups are appended afterwards, then populateDevices builds both spinners. Each
 * filter change rebuilds visibleDevices, drops selections outside it and sorts selected entries
 * first; builder setters must run before show.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备选择对话框
 */
public class DeviceChoiceDialog extends BaseDialog {
    public RecyclerView recyclerView;
    public View cancelButton;
    public Button okButton;
    public View titleView;
    public CheckBox selectAllBox;

    /**
     * Null means place settings are requested on show; once set, rows read room and group names
     * from it.
     */
    public PlaceSettingsBean placeSettings = null;
    /**
     * Full candidate list; stays null until setDevices or the first page request, then page and
     * group responses fill it.
     */
    public List<DeviceBean> devices = null;
    /**
     * Pruned by filterDevices so it stays within visibleDevices; the same instance is handed to
     * onSelected.
     */
    public final List<DeviceBean> selectedDevices = new ArrayList<>();
    /**
     * Final because the adapter holds this exact list and sees each clear-and-refill done by
     * filterDevices.
     */
    public final List<DeviceBean> visibleDevices = new ArrayList<>();
    public List<DeviceBean> initialDevices = null;
    /**
     * 0 means all rooms; otherwise only entries whose room equals this id are shown.
     */
    public int roomFilter = 0;
    /**
     * 0 means all types; otherwise only entries with this type code are shown.
     */
    public int typeFilter = 0;
    /**
     * Allowed type codes; null or empty allows every type.
     */
    public List<Integer> filterIds = null;
    /**
     * 0 shows devices and groups, 1 only entries with a serial, 2 only entries with an empty
     * serial; it also decides whether pages, groups or both are fetched.
     */
    public int filterKind = 1;
    public boolean optionalSelection = false;
    public boolean singleSelect = false;
    public String confirmText = null;
    /**
     * Compared with the seq of incoming events; -1 means the request could not be sent.
     */
    public int placeRequestId = -1;
    public int deviceRequestId = -1;
    public int groupRequestId = -1;

    public OnDevicesSelectedListener selectListener = null;
    public OnDismissCallback dismissListener = null;

    public DeviceChoiceDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_device);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        initViews();
        bindClickListeners();
    }

    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The window fills the screen, slides in from the bottom and dims what lies behind it to
        // 0.7.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.bottom_pop_anim;
        params.dimAmount = 0.7f;
        window.setAttributes(params);

        okButton = findViewById(R.id.btn_ok);
        // Single selection confirms on the first tap, so the OK button and the select-all box are
        // hidden.
        okButton.setVisibility(singleSelect ? View.GONE : View.VISIBLE);

        cancelButton = findViewById(R.id.btn_cancel);
        titleView = findViewById(R.id.tv_title);
        selectAllBox = findViewById(R.id.cb_select_all);
        selectAllBox.setVisibility(singleSelect ? View.GONE : View.VISIBLE);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void bindClickListeners() {
        int[] viewIds = {
                cancelButton.getId(),
                okButton.getId(),
                titleView.getId(),
                selectAllBox.getId(),
        };
        // All four views share onClick, which tells them apart by id.
        for (int viewId : viewIds) {
            findViewById(viewId).setOnClickListener(this);
        }
    }

    @Override
    public void show() {
        super.show();
        // Registration happens before any request is sent so the response events can reach this
        // dialog; confirmSelection and dismiss unregister it.
        EventBus.getDefault().register(this);
        // Preset devices are drawn at once, before the place settings request completes.
        if (devices != null) {
            refreshSelectionUi();
        }
        loadPlaceSettings();
    }

    /**
     * 获取站点信息
     */
    public final void loadPlaceSettings() {
        // The loading indicator stays until refreshDeviceList or one of the failure handlers
        // dismisses it.
        activity.showLoading();
        // Settings given through setPlaceSettings skip the request and go straight to the device
        // pages.
        if (placeSettings != null) {
            fetchFirstDevicePage();
            return;
        }
        placeRequestId = DeviceUpdateApi.syncPlaceInfo();
        // -1 means nothing was sent, so no response will arrive; fail now instead of waiting.
        if (placeRequestId == -1) {
            onPlaceSettingsFailed();
        }
    }

    public final void onPlaceSettingsFailed() {
        Timber.e("getPlaceSettingsFail");
        activity.dismissLoading();
        showToast(StringResUtil.getMessage(getContext(), R.string.err_get_place_settings));
    }

    public final void fetchFirstDevicePage() {
        requestDevicePage(0);
    }

    /**
     * 分段获取设备
     */
    public final void requestDevicePage(int fromIndex) {
        // Only the first page decides whether to fetch: a list given through setDevices, even an
        // empty one, is shown as is without any request.
        if (fromIndex == 0) {
            if (devices != null) {
                refreshDeviceList();
                return;
            }
            devices = new ArrayList<>();
        }
        // Kind 2 lists only groups, so device paging is skipped and only the group list is
        // requested.
        if (filterKind == 2) {
            requestDevices();
            return;
        }
        // Asks for up to 999 entries restricted to filterIds; the response handler requests the
        // next page from where this one ended.
        deviceRequestId = DeviceUpdateApi.queryDevicePage(fromIndex, 999, null, filterIds, null, DeviceUpdateApi.emptyIntegerList);
        if (deviceRequestId == -1) {
            onDevicesFailed();
        }
    }

    public final void onDevicesFailed() {
        Timber.e("getDevicesFail");
        activity.dismissLoading();
        showToast(StringResUtil.getMessage(getContext(), R.string.err_get_device));
    }

    public final void retryRequestDevices() {
        requestDevices();
    }

    /**
     * Runs after the last device page: kind 1 needs no groups and shows the list, other kinds
     * request groups. If that request cannot be sent, the loaded devices are still shown.
     */
    public final void requestDevices() {
        if (filterKind == 1) {
            refreshDeviceList();
            return;
        }
        groupRequestId = DeviceUpdateApi.queryDefaultArray();
        if (groupRequestId == -1) {
            refreshDeviceList();
        }
    }

    public final void refreshDeviceList() {
        activity.dismissLoading();
        populateDevices();
    }

    /**
     * 填充设备信息
     */
    public final void populateDevices() {
        // Removing initialDevices first keeps already-present devices out of both spinners and the
        // list.
        DeviceBean.removeAll(devices, initialDevices);
        DeviceBean.sort(devices);
        // The room spinner goes first, then the type spinner, whose entries depend on roomFilter;
        // refreshSelectionUi applies all filters last.
        setupRoomSpinner();
        setupDeviceTypeSpinner();
        refreshSelectionUi();
    }

    public final void setupRoomSpinner() {
        List<RoomBean> roomItems = new ArrayList<>();
        // Id 0 is the all-rooms entry, matching roomFilter's meaning of no room filter.
        roomItems.add(new RoomBean(0, 0, getContext().getString(R.string.room_all)));
        if (placeSettings != null) {
            for (RoomBean room : placeSettings.getRooms()) {
                // A room is listed only if at least one candidate of an allowed type is in it;
                // break keeps the room from being added twice.
                for (DeviceBean device : devices) {
                    if (matchesFilterIds(device.getDevType()) && room.hasId(device.getRoom())) {
                        roomItems.add(room);
                        break;
                    }
                }
            }
        }

        Spinner roomSpinner = findViewById(R.id.sp_room);
        ArrayAdapter<RoomBean> roomAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner, roomItems);
        roomAdapter.setDropDownViewResource(R.layout.spinner_item);
        roomSpinner.setAdapter(roomAdapter);
        roomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Choosing a room rebuilds the list and the type spinner.
                applyRoomFilter(((RoomBean) roomAdapter.getItem(position)).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * 设置设备类型筛选
     */
    public final void setupDeviceTypeSpinner() {
        // Entries come only from candidates in the current room, so changing room can add or drop
        // types.
        List<FilterItem> typeItems = new ArrayList<>();

        // search product types
        for (DeviceCatalog.AppType type : DeviceCatalog.getAppTypes()) {
            if (!matchesFilterIds(type.getCode())) {
                continue;
            }
            for (DeviceBean device : devices) {
                // Product types count only entries with a serial and get kind 1.
                if (matchesRoomFilter(device.getRoom()) && type.getCode() == device.getDevType() && !device.isSnEmpty()) {
                    typeItems.add(new FilterItem(1, type.getCode(), type.getName()));
                    break;
                }
            }
        }

        // Type code 1 is checked again for entries with an empty serial, which form a single group
        // entry of kind 2.
        int[] groupTypes = {1};
        for (int groupType : groupTypes) {
            if (!matchesFilterIds(groupType)) {
                continue;
            }
            for (DeviceBean device : devices) {
                if (matchesRoomFilter(device.getRoom()) && groupType == device.getDevType() && device.isSnEmpty()) {
                    typeItems.add(new FilterItem(2, groupType, getContext().getString(R.string.ILight_group)));
                    break;
                }
            }
        }

        // 仅有一个类型时不添加"全部"选项
        if (typeItems.size() != 1) {
            // With no types the all entry is the only item; with two or more it is inserted first,
            // carrying kind 0 and type 0.
            typeItems.add(0, new FilterItem(0, 0, getContext().getString(R.string.device_choice_all_devType)));
        }

        Spinner deviceTypeSpinner = findViewById(R.id.sp_dev_type);
        deviceTypeSpinner.setOnItemSelectedListener(null);
        ArrayAdapter<FilterItem> typeAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner, typeItems);
        typeAdapter.setDropDownViewResource(R.layout.spinner_item);
        deviceTypeSpinner.setAdapter(typeAdapter);
        deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each reported selection sets both filterKind and typeFilter; a lone group entry,
                // for example, sets kind 2 and type 1.
                applyTypeFilter((FilterItem) adapterView.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Example: filterIds [3, 5] accepts type 5 and rejects type 4.
     */
    public final boolean matchesFilterIds(int devType) {
        if (filterIds == null || filterIds.isEmpty()) {
            return true;
        }
        for (int id : filterIds) {
            if (id == devType) {
                return true;
            }
        }
        return false;
    }

    public final boolean matchesTypeFilter(int devType) {
        return typeFilter == 0 || typeFilter == devType;
    }

    /**
     * Example: with kind 1 an entry with an empty serial is hidden, while kind 0 shows it.
     */
    public final boolean matchesFilterKind(boolean snEmpty) {
        return filterKind == 0 ||
                (filterKind == 1 && !snEmpty) ||
                (filterKind == 2 && snEmpty);
    }

    public final boolean matchesRoomFilter(int room) {
        return roomFilter == 0 || roomFilter == room;
    }

    public final void applyTypeFilter(FilterItem item) {
        // Refreshes only when kind or type actually changes, so repeated reports of the same entry
        // do no work.
        if (filterKind != item.kind || typeFilter != item.id) {
            filterKind = item.kind;
            typeFilter = item.id;
            refreshSelectionUi();
        }
    }

    public final void applyRoomFilter(int roomId) {
        if (roomFilter != roomId) {
            roomFilter = roomId;
            refreshSelectionUi();
            // The type spinner is rebuilt after the list because its entries depend on the new
            // room.
            setupDeviceTypeSpinner();
        }
    }

    public final boolean isSelected(DeviceBean device) {
        // Compares with isSameDevice instead of identity; each call scans the whole selection.
        for (DeviceBean selected : selectedDevices) {
            if (selected.isSameDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设备排序，选中的设备置前
     */
    private int compareDevices(DeviceBean lhs, DeviceBean rhs) {
        // Example: selected A and unselected B give -1, so A sorts first; two selected or two
        // unselected entries fall back to DeviceBean.compare.
        boolean lhsSelected = isSelected(lhs);
        boolean rhsSelected = isSelected(rhs);

        if (lhsSelected && !rhsSelected) {
            return -1;
        }
        if (rhsSelected && !lhsSelected) {
            return 1;
        }

        return DeviceBean.compare(lhs, rhs);
    }

    public final void sortDevices() {
        // Sorts in place, so the adapter bound to visibleDevices shows the new order after a
        // notify.
        Collections.sort(visibleDevices, this::compareDevices);
    }

    public final void refreshSelectionUi() {
        // Filtering comes before the adapter update and the select-all state, since both read the
        // rebuilt visibleDevices.
        filterDevices();
        refreshAdapter();
        // Example: 3 of 3 selected checks the box; 0 of 0 leaves it unchecked.
        selectAllBox.setChecked(!visibleDevices.isEmpty() && selectedDevices.size() == visibleDevices.size());
        selectAllBox.setText(getContext().getString(
                R.string.energy_savings_selected,
                selectedDevices.size(),
                visibleDevices.size()));
        // Custom confirm text is reapplied on each refresh; without it the layout's text stays.
        if (!TextUtils.isEmpty(confirmText)) {
            okButton.setText(confirmText);
        }
    }

    public final void refreshAdapter() {
        DeviceAdapter adapter = (DeviceAdapter) recyclerView.getAdapter();
        // The adapter is created once and keeps visibleDevices as its data; later calls only
        // notify it.
        if (adapter == null) {
            adapter = new DeviceAdapter(R.layout.item_choice_device, visibleDevices);
            // Taps on the find button go to onFindButtonClick; a tap elsewhere on the row toggles
            // selection.
            adapter.addChildClickViewIds(R.id.btn_find);
            adapter.setOnItemChildClickListener(this::onFindButtonClick);
            adapter.setOnItemClickListener(this::onItemCheckClick);
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void filterDevices() {
        // Clears and refills the same list the adapter holds.
        visibleDevices.clear();
        for (DeviceBean device : devices) {
            if (matchesTypeFilter(device.getDevType()) && matchesRoomFilter(device.getRoom()) && matchesFilterKind(device.isSnEmpty())) {
                visibleDevices.add(device);
            }
        }

        // 清除被过滤的已选设备
        for (int i = selectedDevices.size() - 1; i >= 0; --i) {
            DeviceBean selected = selectedDevices.get(i);
            boolean found = false;
            for (DeviceBean visible : visibleDevices) {
                if (visible.isSameDevice(selected)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                selectedDevices.remove(selected);
            }
        }
        // Sorting after pruning keeps the remaining selected entries at the top.
        sortDevices();
    }

    private void onFindButtonClick(BaseQuickAdapter adapter, View view, int position) {
        DeviceBean device = (DeviceBean) adapter.getItem(position);
        if (view.getId() == R.id.btn_find) {
            findDevice(device);
        }
    }

    private void onItemCheckClick(BaseQuickAdapter adapter, View view, int position) {
        DeviceBean device = (DeviceBean) adapter.getItem(position);
        toggleDevice(device);
        // Redraws every row so the check marks match; in single-select mode the dialog may already
        // be closed by then.
        adapter.notifyDataSetChanged();
    }

    public final void toggleDevice(DeviceBean device) {
        if (isSelected(device)) {
            selectedDevices.remove(device);
        } else {
            // Single selection replaces any earlier pick and confirms at once, closing the dialog.
            if (singleSelect) {
                selectedDevices.clear();
            }
            selectedDevices.add(device);
            if (singleSelect) {
                confirmSelection();
            }
        }
        // Only the select-all box is updated here, with no re-filter or re-sort; tapping the title
        // re-sorts.
        selectAllBox.setChecked(!visibleDevices.isEmpty() && selectedDevices.size() == visibleDevices.size());
        selectAllBox.setText(getContext().getString(
                R.string.select_all_count,
                selectedDevices.size(),
                visibleDevices.size()));
    }

    public final void selectAll(boolean checked) {
        // Checking copies every visible entry; unchecking leaves the selection empty, and the full
        // refresh then re-sorts.
        selectedDevices.clear();
        if (checked) {
            selectedDevices.addAll(visibleDevices);
        }
        refreshSelectionUi();
    }

    public final void confirmSelection() {
        // An empty selection is refused with a toast unless setOptional(true) was called, and the
        // dialog stays open.
        if (!optionalSelection && selectedDevices.isEmpty()) {
            showToastRes(R.string.err_choice_device_null);
            return;
        }
        if (selectListener != null) {
            // The listener gets the dialog's own selectedDevices list, not a copy.
            selectListener.onSelected(selectedDevices);
        }
        EventBus.getDefault().unregister(this);
        // Calls the base dismiss directly, so the dismiss listener is not notified after a
        // confirmed selection.
        super.dismiss();
    }

    public final void findDevice(DeviceBean device) {
        // Sends a locate request by serial, room and subgroup; the toast reports only whether the
        // request was sent, as no response is awaited.
        int result = DeviceUpdateApi.queryDevicesByFilter(
                device.getSn(), device.getRoom(), device.getSubgroup());
        if (result != -1) {
            showToastRes(R.string.device_mgmt_find_success);
        } else {
            showToast(StringResUtil.getMessage(getContext(), R.string.device_mgmt_find_fail));
        }
    }

    @Override
    public void dismiss() {
        // The cancel button and other dismiss paths notify the dismiss listener first;
        // confirmSelection skips this method.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == cancelButton.getId()) {
            dismiss();
        } else if (viewId == titleView.getId()) {
            // Tapping the title re-sorts so newly checked entries move to the top, then scrolls
            // up.
            sortDevices();
            refreshAdapter();
            if (!visibleDevices.isEmpty()) {
                recyclerView.smoothScrollToPosition(0);
            }
        } else if (viewId == selectAllBox.getId()) {
            selectAll(((CheckBox) view).isChecked());
        } else if (viewId == okButton.getId()) {
            confirmSelection();
        }
    }

    /**
     * 设置设备类型过滤
     */
    public DeviceChoiceDialog filterByIds(int... devTypes) {
        // Example: filterByIds(5, 7) allows types 5 and 7 and starts on type 5; filterByIds(0) or
        // no arguments leave every type open.
        if (devTypes != null && devTypes.length > 0) {
            if (devTypes.length == 1 && devTypes[0] == 0) {
                // 全部类型不过滤
                return this;
            }
            filterIds = new ArrayList<>();
            for (int devType : devTypes) {
                filterIds.add(devType);
            }
            typeFilter = devTypes[0];
        }
        return this;
    }

    /**
     * 设置可选的设备列表
     */
    public DeviceChoiceDialog setDevices(List<DeviceBean> devices) {
        // Copies the given list, and null becomes an empty list; either way show then skips the
        // device requests.
        this.devices = new ArrayList<>();
        if (devices != null) {
            this.devices.addAll(devices);
        }
        return this;
    }

    /**
     * 已存在的设备，禁止选择
     */
    public DeviceChoiceDialog setInitialDevices(List<DeviceBean> devices) {
        // Keeps the reference; matching entries are removed from the candidates when the list is
        // populated.
        this.initialDevices = devices;
        return this;
    }

    /**
     * 设置设备过滤类型，0-全部，1-设备，2-群组
     */
    public DeviceChoiceDialog setFilterKind(int kind) {
        // The kind also picks the fetch path: 2 skips the paged device query, 1 skips the group
        // query.
        this.filterKind = kind;
        return this;
    }

    /**
     * 是否允许空，即是否允许不选设备
     */
    public DeviceChoiceDialog setOptional(boolean optional) {
        this.optionalSelection = optional;
        return this;
    }

    /**
     * 设置对话框取消监听
     */
    public DeviceChoiceDialog setDismissListener(OnDismissCallback listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * 设置选择设备后的监听
     */
    public DeviceChoiceDialog setSelectListener(OnDevicesSelectedListener listener) {
        this.selectListener = listener;
        return this;
    }

    /**
     * 设置场所信息
     */
    public DeviceChoiceDialog setPlaceSettings(PlaceSettingsBean placeSettings) {
        this.placeSettings = placeSettings;
        return this;
    }

    /**
     * 设置确认按钮的文本
     */
    public DeviceChoiceDialog setConfirmText(int resId) {
        // The string is resolved now and applied to the OK button on each selection refresh.
        this.confirmText = getContext().getString(resId);
        return this;
    }

    /**
     * 设置是否为单选
     */
    public DeviceChoiceDialog setSingleSelect(boolean singleSelect) {
        // Must be set before the first show, since initViews reads it to hide the OK button and
        // the select-all box.
        this.singleSelect = singleSelect;
        return this;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Each branch handles the response whose seq matches one pending request id; other events
        // fall through untouched.
        int seq = event.getSeq();

        if (seq == placeRequestId) {
            // A null parse result counts as a failure; otherwise the device pages are requested
            // next.
            placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings == null) {
                onPlaceSettingsFailed();
                return;
            }
            fetchFirstDevicePage();
            return;
        }

        if (seq == deviceRequestId) {
            // The parser gets the devices list; the returned position tells whether the range was
            // valid and whether more pages follow.
            PosInfo<DeviceBean> pos = MqttResponseParser.parseDevicePage(event, devices);
            if (!pos.isRangeValid()) {
                onDevicesFailed();
                return;
            }
            // On the last page the list is sorted and the group step runs; otherwise the next page
            // starts at this page's end.
            if (pos.isLastPage()) {
                DeviceBean.sort(devices);
                retryRequestDevices();
            } else {
                requestDevicePage(pos.getEnd());
            }
            return;
        }

        if (seq == groupRequestId) {
            List<GroupBean> groups = MqttResponseParser.parseGroupList(event);
            // Groups are turned into device entries and appended; a null result still shows the
            // devices already loaded.
            if (groups != null) {
                ArrayList<DeviceBean> groupDevices = new ArrayList<>();
                GroupBean.copyToDevices(groups, groupDevices);
                devices.addAll(groupDevices);
            }
            refreshDeviceList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A place or device timeout ends in a failure toast; a group timeout just shows the list
        // without groups.
        int seq = event.getSeq();
        if (seq == placeRequestId) {
            onPlaceSettingsFailed();
        } else if (seq == deviceRequestId) {
            onDevicesFailed();
        } else if (seq == groupRequestId) {
            refreshDeviceList();
        }
    }


    /**
     * 过滤类型选项
     */
    public static class FilterItem {
        /**
         * Uses the same codes as filterKind: 0 all, 1 device, 2 group.
         */
        public int kind;
        /**
         * Type code copied into typeFilter; 0 means all types.
         */
        public int id;
        public String label;

        public FilterItem(int kind, int id, String label) {
            this.kind = kind;
            this.id = id;
            this.label = label;
        }

        /**
         * ArrayAdapter shows items through toString, so this is the spinner label.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * 设备选择adapter
     */
    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {

        public DeviceAdapter(int layoutResId, List<DeviceBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceBean item) {
            // placeSettings must be non-null whenever rows are bound.
            String roomName = placeSettings.getRoomName(item.getRoom());
            String deviceName = DeviceBean.getShownName(item);

            // Entries with an empty serial, the group entries, take their name from place settings
            // by type and subgroup.
            String displayName = item.isSnEmpty()
                    ? placeSettings.getItemName(item.getDevType(), item.getSubgroup())
                    : deviceName;

            helper.setText(R.id.tv_name, displayName);
            helper.setText(R.id.tv_room, roomName);
            // The room label is hidden while a single room is chosen, since every row would show
            // the same room.
            helper.setGone(R.id.tv_room, roomFilter > 0);

            CheckedTextView checkText = helper.findView(R.id.tv_check);
            checkText.setChecked(DeviceChoiceDialog.this.isSelected(item));

            CheckedTextView stateText = helper.findView(R.id.tv_state);
            // Groups always show the online state; devices show it unless they are offline.
            stateText.setChecked(!item.isOffline() || item.isSnEmpty());

            // Position and total count are passed so the background can depend on where the row
            // sits in the list.
            activity.setListItemBackground(helper.findView(R.id.root), getItemPosition(item), getItemCount());
        }
    }


    /**
     * 设备选择后监听
     */
    public interface OnDevicesSelectedListener {
        /**
         * Receives the dialog's live selection list; only confirmSelection calls it.
         */
        void onSelected(List<DeviceBean> list);
    }

    /**
     * 对话框无选择后的取消监听
     */
    public interface OnDismissCallback {
        /**
         * Called from dismiss, not after a confirmed selection.
         */
        void onDismiss();
    }
}
