/*
 * Bottom dialog for picking cards (devices, device groups and scenes) to add, leaving out any that
 * match the supplied existing cards. Callers fill the source lists and placeSettings through the
 * chained setters before the dialog is created. onCreate runs initViews and then refreshViews.
 * refreshViews calls buildCards to filter the sources, derive the room and type options and fill
 * cards, then binds the two spinners and the list. Changing either spinner stores the new roomId
 * or deviceType and rebuilds everything. Tapping a row toggles it in checkedCards, and confirm
 * hands that set to the confirm listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeCard;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 卡片对话框
 */
public class CardDialog extends BottomDialog {
    /**
     * Source lists filled by the setters. buildCards removes entries that match existingCards from
     * these lists in place, so the removal persists across later rebuilds.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    public final List<DeviceBean> groupDevices = new ArrayList<>();
    public final List<SceneBean> scenes = new ArrayList<>();
    public final List<HomeCard> existingCards = new ArrayList<>();
    /**
     * Rows shown in the list. CardAdapter is built on this same instance, so buildCards clears and
     * refills it rather than replacing it, and notifyDataSetChanged then shows the new contents.
     */
    public final List<HomeCard> cards = new ArrayList<>();
    /**
     * Selected cards, matched through HomeCard's equals and hashCode. buildCards clears this set
     * on every run, so changing room or type drops the current selection.
     */
    public final HashSet<HomeCard> checkedCards = new HashSet<>();
    /**
     * Spinner options, bound to their adapters by instance like cards. Rooms are sorted by id and
     * types by code.
     */
    public final List<RoomBean> rooms = new ArrayList<>();
    public final List<DeviceCatalog.AppType> deviceTypes = new ArrayList<>();

    /**
     * Currently selected room id and type code. A deviceType of 0 means no type filter, and
     * buildCards moves either value to one the current data offers.
     */
    public int roomId = 0;
    public int deviceType;
    public RecyclerView recyclerView;
    public Spinner roomSpinner;
    public Spinner deviceTypeSpinner;

    public CardDismissListener dismissListener = null;
    public CardConfirmListener confirmListener = null;
    /**
     * Must be set before the dialog is created, because buildCards dereferences it for room
     * lookups and names.
     */
    public PlaceSettingsBean placeSettings;

    public interface CardDismissListener {
        void onDismiss();
    }

    public interface CardConfirmListener {
        void onConfirm(HashSet<HomeCard> checkedCards);
    }

    /**
     * 筛选列表显示
     */
    public final void buildCards() {
        // This local set shadows the rooms field and gathers distinct room ids; the local
        // deviceTypes maps each room id to its type codes.
        HashSet<Integer> rooms = new HashSet<>(); // 房间id集合
        HashMap<Integer, HashSet<Integer>> deviceTypes = new HashMap<>(); // 每个房间有的设备类型（房间-设备类型）
        checkedCards.clear();

        // 过滤掉 对应路由器 + mac 已经存在于栏目列表的设备卡片
        for (int i = devices.size() - 1; i >= 0; i--) {
            DeviceBean device = devices.get(i);
            HomeCard card = new HomeCard(device.getRoom(), device.getDevType(), device.getState(), "name", "roomName", device.getSn());
            if (HomeCard.containsCard(existingCards, card)) devices.remove(i);
        }

        // 过滤掉 对应路由器 + iconName 已经存在于栏目列表的 组合设备卡片
        for (int i = groupDevices.size() - 1; i >= 0; i--) {
            DeviceBean device = groupDevices.get(i);
            HomeCard card = new HomeCard(device.getRoom(), device.getDevType(), "name", "roomName", device.getSubgroup());
            if (HomeCard.containsCard(existingCards, card)) groupDevices.remove(i);
        }

        // 过滤掉 对应路由器 + sceneName 已经存在于栏目列表的场景卡片
        for (int i = scenes.size() - 1; i >= 0; i--) {
            SceneBean scene = scenes.get(i);
            HomeCard card = new HomeCard(scene.getRoom(), scene.getName(), "roomName", scene.getId(), scene.getIcon());
            if (HomeCard.containsCard(existingCards, card)) scenes.remove(i);
        }

        // 收集可选的房间卡片、设备类型
        collectDevices(devices, rooms, deviceTypes);
        collectDevices(groupDevices, rooms, deviceTypes);
        collectScenes(scenes, rooms, deviceTypes);

        // 房间卡片
        if (rooms.isEmpty()) rooms.add(0);
        this.rooms.clear();
        for (Integer id : rooms) {
            RoomBean room = placeSettings.findRoom(id);
            if (room == null) room = new RoomBean(id, 0, getContext().getString(R.string.room_unknown));
            this.rooms.add(room);
        }
        Collections.sort(this.rooms, (r1, r2) -> compareRooms(r1, r2));
        // Keeps the chosen room when it still has items, otherwise falls back to the lowest id.
        // For example, rooms {5, 3} with roomId 0 sort to [3, 5], and roomId becomes 3.
        if (!rooms.contains(roomId)) roomId = this.rooms.get(0).getId();

        // 设备类型卡片
        HashSet<Integer> types = deviceTypes.get(roomId);
        if (types == null) {
            types = new HashSet<>();
            types.add(0);
        }
        if (!types.contains(deviceType)) deviceType = 0;

        // 设备类型对象集合
        this.deviceTypes.clear();
        for (Integer t : types) this.deviceTypes.add(new DeviceCatalog.AppType(t));
        Collections.sort(this.deviceTypes, (t1, t2) -> compareDeviceTypes(t1, t2));

        // 设备卡片
        cards.clear();
        for (DeviceBean device : devices) {
            if (roomId != device.getRoom()) continue;
            if (deviceType != 0 && deviceType != device.getDevType()) continue;
            cards.add(new HomeCard(device.getRoom(), device.getDevType(), device.getState(), DeviceBean.getShownName(device), placeSettings.getRoomName(device.getRoom()), device.getSn()));
        }

        // 组合设备的虚拟卡片
        for (DeviceBean device : groupDevices) {
            if (roomId != device.getRoom()) continue;
            if (deviceType != 0 && deviceType != device.getDevType()) continue;
            String name = placeSettings.getItemName(device.getDevType(), device.getSubgroup());
            cards.add(new HomeCard(device.getRoom(), device.getDevType(), name, placeSettings.getRoomName(device.getRoom()), device.getSubgroup()));
        }

        // 场景卡片
        for (SceneBean scene : scenes) {
            if (roomId != scene.getRoom()) continue;
            // Scenes carry no device type here, so they appear only under the unfiltered 0 or the
            // scene code 99.
            if (deviceType != 0 && deviceType != 99) continue;
            cards.add(new HomeCard(scene.getRoom(), scene.getName(), placeSettings.getRoomName(scene.getRoom()), scene.getId(), scene.getIcon()));
        }

        // Checked cards would sort first, but checkedCards was just cleared, so this orders the
        // cards by room, then type, then name.
        sortCards();
    }

    /**
     * Each setter copies into the dialog's own list, treats null as empty and returns this for
     * chaining. The new data only takes effect at the next buildCards.
     */
    public CardDialog setDevices(List<DeviceBean> devices) {
        this.devices.clear();
        if (devices != null) this.devices.addAll(devices);
        return this;
    }

    public CardDialog(Context context) {
        super(context);
    }

    /**
     * GroupBean.copyToDevices turns the groups into DeviceBean entries, so they go through the
     * same filtering and type collection as devices.
     */
    public CardDialog setGroups(List<GroupBean> groups) {
        groupDevices.clear();
        if (groups != null) GroupBean.copyToDevices(groups, groupDevices);
        return this;
    }

    public CardDialog setScenes(List<SceneBean> scenes) {
        this.scenes.clear();
        if (scenes != null) this.scenes.addAll(scenes);
        return this;
    }

    public CardDialog setExistingCards(List<HomeCard> cards) {
        existingCards.clear();
        if (cards != null) existingCards.addAll(cards);
        return this;
    }

    public CardDialog setConfirmListener(CardConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    public CardDialog setDismissListener(CardDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public CardDialog setPlaceSettings(PlaceSettingsBean placeSettings) {
        this.placeSettings = placeSettings;
        return this;
    }

    @Override
    public void dismiss() {
        if (dismissListener != null) dismissListener.onDismiss();
        super.dismiss();
    }

    /**
     * 收集可选的房间卡片、设备类型
     */
    public final void collectDevices(List<DeviceBean> devices,
                                     HashSet<Integer> rooms,
                                     HashMap<Integer, HashSet<Integer>> deviceTypes) {
        for (DeviceBean device : devices) {
            int roomId = device.getRoom();
            if (!rooms.contains(roomId)) rooms.add(roomId);

            int deviceType = device.getDevType();
            HashSet<Integer> types = deviceTypes.get(roomId);
            if (types == null) {
                types = new HashSet<>();
                types.add(0);
                deviceTypes.put(roomId, types);
            }
            if (!types.contains(deviceType)) types.add(deviceType);
        }
    }

    /**
     * 收集可选的房间卡片、设备类型
     */
    public final void collectScenes(List<SceneBean> scenes,
                                    HashSet<Integer> rooms,
                                    HashMap<Integer, HashSet<Integer>> deviceTypes) {
        for (SceneBean scene : scenes) {
            int roomId = scene.getRoom();
            if (!rooms.contains(roomId)) rooms.add(roomId);

            int deviceType = 99;
            HashSet<Integer> types = deviceTypes.get(roomId);
            if (types == null) {
                types = new HashSet<>();
                types.add(0);
                deviceTypes.put(roomId, types);
            }
            if (!types.contains(deviceType)) types.add(deviceType);
        }
    }

    /**
     * Hands the dialog's own checkedCards set, not a copy, to the listener. An empty set is still
     * passed on.
     */
    public final void confirm() {
        if (checkedCards == null) {
            showToastRes(R.string.err_choice_null);
            return;
        }

        if (confirmListener != null) confirmListener.onConfirm(checkedCards);
        super.dismiss();
    }

    public final boolean isChecked(HomeCard card) {
        return checkedCards.contains(card);
    }

    public static void notifyAdapter(BaseQuickAdapter adapter) {
        adapter.notifyDataSetChanged();
    }

    /**
     * 选中/反选卡片
     */
    private void toggleCard(BaseQuickAdapter adapter, View view, int position) {
        HomeCard card = (HomeCard) adapter.getItem(position);
        if (isChecked(card)) {
            checkedCards.remove(card);
        } else {
            checkedCards.add(card);
        }
        ThreadUtils.runOnUiThreadDelayed(() -> notifyAdapter(adapter), 280);
    }

    /**
     * Static accessors used by the anonymous spinner listeners and CardAdapter. They only store
     * the value, so callers must trigger refreshViews themselves.
     */
    public static int setRoomId(CardDialog dialog, int roomId) {
        dialog.roomId = roomId;
        return roomId;
    }

    public static int getDeviceType(CardDialog dialog) {
        return dialog.deviceType;
    }

    public static int setDeviceType(CardDialog dialog, int deviceType) {
        dialog.deviceType = deviceType;
        return deviceType;
    }

    public static void refreshAll(CardDialog dialog) {
        dialog.refreshViews();
    }

    public static boolean isCardChecked(CardDialog dialog, HomeCard card) {
        return dialog.isChecked(card);
    }

    /**
     * Ascending by id, which sets the order of the room spinner.
     */
    public static int compareRooms(RoomBean r1, RoomBean r2) {
        return r1.getId() - r2.getId();
    }

    public static int compareDeviceTypes(DeviceCatalog.AppType t1, DeviceCatalog.AppType t2) {
        return t1.getCode() - t2.getCode();
    }

    @Override
    public void initViews() {
        super.initViews();

        getWindow().setDimAmount(0.6f);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        roomSpinner = findViewById(R.id.sp_room);
        deviceTypeSpinner = findViewById(R.id.sp_dev_type);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_ok) {
            confirm();
        } else if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.tv_title) { // 重新排序/置顶 - 选中的卡片
            // Re-sorts so checked cards move to the top, then scrolls there. The scroll is skipped
            // when the list is empty.
            sortCards();
            refreshCards();
            if (cards.size() > 0) recyclerView.smoothScrollToPosition(0);
        }

    }

    /**
     * Binds one HomeCard row: its name, an optional type label, and a check mark taken from
     * checkedCards.
     */
    public class CardAdapter extends BaseQuickAdapter<HomeCard, BaseViewHolder> {

        public CardAdapter(int layoutResId, List<HomeCard> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, HomeCard card) {
            holder.setText(R.id.tv_name, card.getName());

            // The type label only appears in the unfiltered view (deviceType 0); with a specific
            // type selected, the label is hidden.
            if (getDeviceType(CardDialog.this) == 0) {
                int type = card.getDevType();

                if (card.isSubgroup()) { // 组合设备
                    if (type == 1) { // 电机（卷帘门）
                        type = 98; // 卷帘门
                    } else if (type == 3) { // 电机（窗帘）
                        type = 97; // 窗帘
                    }
                }

                holder.setText(R.id.tv_devType, DeviceCatalog.getAppTypeName(type));
            }
            holder.setGone(R.id.tv_devType, getDeviceType(CardDialog.this) != 0);

            CheckedTextView ctvCheck = holder.findView(R.id.tv_check);
            ctvCheck.setChecked(isCardChecked(CardDialog.this, card));

            activity.setListItemBackground(holder.findView(R.id.root), getItemPosition(card), getItemCount());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_card);

        initViews();
        bindClickListeners();
        refreshViews();
    }

    public final void bindClickListeners() {
        final int[] ids = new int[]{
                R.id.btn_ok, R.id.btn_cancel, R.id.tv_title,
        };
        for (int id : ids) findViewById(id).setOnClickListener(this);
    }

    public final void sortCards() {
        Collections.sort(cards, this::compareCards);
    }

    /**
     * Order is checked before unchecked, then room id ascending, then type code, then name.
     * Example: an unchecked card (room 1, type 3) precedes an unchecked one (room 2, type 1), and
     * a checked card in room 9 precedes both.
     */
    private int compareCards(HomeCard c1, HomeCard c2) {
        boolean b1 = isChecked(c1);
        boolean b2 = isChecked(c2);

        if (b1 && !b2) { // 选中的在前
            return -1;
        } else if (b2 && !b1) {
            return 1;
        }

        if (c1.getRoom() != c2.getRoom()) { // 房间id
            return c1.getRoom() - c2.getRoom();
        }

        if (c1.getDevType() != c2.getDevType()) { // 设备类型
            return c1.getDevType() - c2.getDevType();
        }

        return c1.getName().compareTo(c2.getName()); // 自定义名称
    }

    /**
     * buildCards must run first, because the spinners and the list render the lists it refills.
     */
    public final void refreshViews() {
        buildCards();
        refreshRoomSpinner();
        refreshDeviceTypeSpinner();
        refreshCards();
    }

    public final void refreshCards() {
        // The first call creates the adapter over cards and wires taps to toggleCard; later calls
        // only redraw the shared list. The empty view appears when the filter leaves no cards.
        CardAdapter adapter = (CardAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new CardAdapter(R.layout.item_dialog_card, cards);
            adapter.setOnItemClickListener((a, v, p) -> toggleCard(a, v, p));
            recyclerView.setAdapter(adapter);

            adapter.setUseEmpty(true); // 打开加载动画
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 房间选择列表
     */
    public final void refreshRoomSpinner() {
        ArrayAdapter<RoomBean> adapter = (ArrayAdapter<RoomBean>) roomSpinner.getAdapter();
        if (adapter == null) {
            adapter = new ArrayAdapter<>(getContext(), R.layout.spinner, rooms);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            roomSpinner.setAdapter(adapter);

            roomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                    RoomBean room = (RoomBean) spinner.getItemAtPosition(position);
                    // Switching room resets the type to 0 because the old type may not exist in
                    // the new room. refreshAll then rebuilds the lists and both spinners.
                    setRoomId(CardDialog.this, room.getId());
                    setDeviceType(CardDialog.this, 0);
                    refreshAll(CardDialog.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> spinner) {

                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void refreshDeviceTypeSpinner() {
        ArrayAdapter<DeviceCatalog.AppType> adapter = (ArrayAdapter<DeviceCatalog.AppType>) deviceTypeSpinner.getAdapter();
        if (adapter == null) {
            adapter = new ArrayAdapter<>(getContext(), R.layout.spinner, deviceTypes);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            deviceTypeSpinner.setAdapter(adapter);

            deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                    DeviceCatalog.AppType t = (DeviceCatalog.AppType) spinner.getItemAtPosition(position);
                    setDeviceType(CardDialog.this, t.getCode());
                    refreshAll(CardDialog.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> spinner) {

                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }

        // Finds the position of the current deviceType among the sorted options, defaulting to
        // position 0.
        int pos = 0;
        final int size = deviceTypes.size();
        for (int i = 0; i < size; i++) {
            if (deviceTypes.get(i).matchesCode(deviceType)) {
                pos = i;
                break;
            }
        }

        // Calls setSelection only on a real change. The listener then calls refreshViews;
        // deviceType now matches the selected option, so the second pass does not select again.
        if (pos != deviceTypeSpinner.getSelectedItemPosition()) {
            deviceTypeSpinner.setSelection(pos);
        }
    }
}
