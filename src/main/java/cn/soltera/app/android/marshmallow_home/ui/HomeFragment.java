/*
 * Drives the home screen: a tab strip of rooms, a row of device-type filter buttons and a
 * two-column staggered grid of cards for devices, device groups and scenes. Cached data from
 * AppStorage is drawn first in onStart. While the fragment is resumed and not hidden, it listens
 * on EventBus and runs a chained MQTT sync: place settings, then device pages, then groups, then
 * scenes. Each step is started from the previous step's reply and matched to it by a sequence
 * number held in a pending field. Every finished or failed chain ends in refreshAllViews, which
 * rebuilds roomList and visibleCards from the shared lists and rebinds tabs, buttons, tips and
 * grid. Card taps send control commands or open device dialogs, and long presses edit the
 * persisted whole-home card list.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import cn.soltera.app.android.marshmallow_home.popup.ConfirmPopup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.blankj.utilcode.util.VibrateUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeCard;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.IconCatalog;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.util.WeatherUtils;
import cn.soltera.app.android.marshmallow_home.wiget.AcDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CardDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainDialog;
import cn.soltera.app.android.marshmallow_home.wiget.GaciaDialog;
import cn.soltera.app.android.marshmallow_home.wiget.LightDialog;
import cn.soltera.app.android.marshmallow_home.wiget.LocationDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MusicDialog;
import cn.soltera.app.android.marshmallow_home.wiget.NetworkDiagnosisDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SwitchDialog;
import cn.soltera.app.android.marshmallow_home.wiget.TcDialog;

import com.blankj.utilcode.util.NetworkUtils;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import com.chad.library.adapter.base.module.BaseDraggableModule;
import com.chad.library.adapter.base.module.DraggableModule;

import timber.log.Timber;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
    public WeatherUtils.Location location = WeatherUtils.getLocation();
    /**
     * Sequence numbers of the latest command of each kind, as returned by DeviceUpdateApi. The
     * reply and timeout handlers route an event by comparing its seq with these fields. -1 is the
     * idle value set in the constructor, and the send helpers also treat it as a publish that
     * could not be sent.
     */
    public int pendingCtrlId;
    public int pendingDimId;
    public int pendingSetId;
    public int pendingPowerId;
    public int pendingModeId;
    public int pendingExtraId;
    public int pendingAcId;
    public int pendingSceneExecId;
    /**
     * The four sync steps keep their own seq. Only the latest request of each step is recognised,
     * so a reply to an older request of the same step falls through every branch and is ignored.
     */
    public int pendingSceneListId;
    public int pendingPlaceId;
    public int pendingDeviceListId;
    public int pendingGroupListId;
    /**
     * True when an MQTT connect or device-event message may start a new sync. requestPlaceSettings
     * clears it for the whole chain, and each device dialog clears it while open. Every chain end
     * (success or failure) sets it back, and so does going out of view.
     */
    public boolean autoRefresh;
    /**
     * Seeded from the service's connection state at construction and forced true on every resume;
     * onVisibilityChanged starts a sync on becoming visible only when it is set.
     */
    public boolean mqttReady;
    /**
     * Makes onScenesLoaded show the synchronized toast once per visible period; it is cleared
     * there and set again whenever the fragment leaves view.
     */
    public boolean firstSyncPending;
    /**
     * Last place settings from cache or sync. It can be null until one is available, and
     * showCardDialog refuses to open while it is.
     */
    public PlaceSettingsBean placeSettings;
    public final List<DeviceBean> deviceList;
    public final List<GroupBean> groupList;
    public final List<SceneBean> sceneList;
    /**
     * JSON map from a card key to its small-size flag, used only for cards built in room views;
     * whole-home cards carry their own flag and are saved inside cardList.
     */
    public JSONObject cardStates;
    /**
     * The persisted whole-home cards in display order; each method that edits it also calls
     * AppStorage.saveHomeCards.
     */
    public final List<HomeCard> cardList;
    public final List<RoomBean> roomList;
    /**
     * Types present in the selected room. It is rebuilt only when a specific room is selected and
     * decides which filter buttons are shown.
     */
    public final HashSet<Integer> availableTypes;
    /**
     * The exact list instance handed to CardAdapter, so rebuilds clear and refill it in place and
     * never replace it. In the whole-home view it may end with a null entry that the adapter draws
     * as the add-card tile.
     */
    public final List<HomeCard> visibleCards;

    //----------------------------------------------------------------------------------------------

    public int selectedRoom;
    /**
     * Filter value set by the type buttons, e.g. 1 from the light button or 99 from the scene
     * button, which switches to scene cards. A rebuild may replace it with a type the room
     * actually has.
     */
    public int selectedType;

    /**
     * Drag-to-reorder state of the whole-home grid. While set, the add tile is left out, long
     * presses open no menu and MQTT-triggered syncs are skipped.
     */
    public boolean sortMode;

    // 标题栏控件
    public TabLayout roomTabs;
    public TextView placeText;
    public RecyclerView cardRecycler;
    public CheckedTextView lightButton;
    public CheckedTextView curtainButton;
    public CheckedTextView switchButton;
    public CheckedTextView musicButton;
    public CheckedTextView giaciaButton;
    public CheckedTextView sceneButton;
    public CheckedTextView sensorButton;
    public CheckedTextView acButton;
    public CheckedTextView tcButton;
    public TextView weatherText;
    public Button sortDoneButton;
    public Button networkButton;
    public TextView tipsText;

    /**
     * Created lazily by the first refreshCardAdapter call and kept afterwards; later refreshes
     * only notify it.
     */
    public CardAdapter cardAdapter;

    public View rootView;

    /**
     * Only plain state is set here. Views stay null until onCreateView runs, and the lists are
     * final, so every later load or rebuild must mutate them in place.
     */
    public HomeFragment() {
        rootView = null;

        pendingCtrlId = -1;
        pendingDimId = -1;
        pendingSetId = -1;
        pendingPowerId = -1;
        pendingModeId = -1;
        pendingExtraId = -1;
        pendingAcId = -1;
        pendingSceneExecId = -1;

        pendingSceneListId = -1;
        pendingPlaceId = -1;
        pendingDeviceListId = -1;
        pendingGroupListId = -1;
        autoRefresh = true;
        mqttReady = MyMqttService.isConnected();
        firstSyncPending = true;

        placeSettings = null;
        deviceList = new ArrayList<>();
        groupList = new ArrayList<>();
        sceneList = new ArrayList<>();
        cardList = new ArrayList<>();
        roomList = new ArrayList<>();
        availableTypes = new HashSet<>();
        visibleCards = new ArrayList<>();
    }

    // 初始化加载本地缓存
    public void loadLocalData() {
        // Restores cached state so refreshAllViews can draw before any MQTT reply arrives; -2 is
        // passed for the room, the whole-home id. The list loaders fill the existing fields
        // instead of returning new lists, which keeps the adapter's list reference valid.
        placeSettings = AppStorage.getPlaceSettings();
        selectedRoom = AppStorage.getHomeRoom(-2);
        selectedType = AppStorage.getHomeDevType();

        AppStorage.getHomeDeviceList(deviceList);
        AppStorage.loadSceneList(sceneList);
        AppStorage.loadGroupList(groupList);
        AppStorage.loadHomeCards(cardList);
        cardStates = AppStorage.getHomeCardSmallEnable();
    }

    /**
     * Every id below is routed to onClick. rootView must already be inflated, so this can run only
     * after onCreateView, which is why onStart calls it.
     */
    @Override
    public void initListeners() {
        int[] ids = new int[]{
                // 标题栏点击事件
                R.id.tv_place,
                R.id.rl_title_bar,
                R.id.btn_room,
                R.id.btn_light,
                R.id.btn_curtain,
                R.id.btn_switch,
                R.id.btn_music,
                R.id.btn_gacia,
                R.id.btn_scene,
                R.id.btn_sensor,
                R.id.btn_ac,
                R.id.btn_tc,
                R.id.btn_tips,
                R.id.btn_network,
                R.id.tv_weather,
        };
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(this);
        }

        // 列表
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Two vertical columns; a new manager is set on every onStart, replacing the previous one.
        cardRecycler.setLayoutManager(layoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and caches view references; listeners, data and the adapter are set up in
        // onStart.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // 标题栏
        roomTabs = rootView.findViewById(R.id.tab_room);
        placeText = rootView.findViewById(R.id.tv_place);
        cardRecycler = rootView.findViewById(R.id.recycler_view);

        lightButton = rootView.findViewById(R.id.btn_light);
        curtainButton = rootView.findViewById(R.id.btn_curtain);
        switchButton = rootView.findViewById(R.id.btn_switch);
        musicButton = rootView.findViewById(R.id.btn_music);
        giaciaButton = rootView.findViewById(R.id.btn_gacia);
        sceneButton = rootView.findViewById(R.id.btn_scene);
        sensorButton = rootView.findViewById(R.id.btn_sensor);
        acButton = rootView.findViewById(R.id.btn_ac);
        tcButton = rootView.findViewById(R.id.btn_tc);
        weatherText = rootView.findViewById(R.id.tv_weather);

        // The tips button doubles as the done button of sort mode; a click on it leaves sort mode.
        sortDoneButton = rootView.findViewById(R.id.btn_tips);
        networkButton = rootView.findViewById(R.id.btn_network);
        tipsText = rootView.findViewById(R.id.tv_tips);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Order matters: cached lists must be loaded before refreshAllViews reads them, and
        // initListeners needs the views found in onCreateView.
        loadLocalData();
        initListeners();
        refreshAllViews();
        loadWeather();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visible only if not hidden. onVisibilityChanged runs before mqttReady is forced true, so
        // on the first resume a sync starts only if the service was connected at construction;
        // later resumes always find it true.
        onVisibilityChanged(!isHidden());
        mqttReady = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A paused fragment counts as invisible, so EventBus is unregistered and sort mode is left
        // while it is not in front.
        onVisibilityChanged(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Visible only when both unhidden and resumed, so unhiding a paused fragment does not
        // register for events yet.
        onVisibilityChanged(!hidden && isResumed());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        Timber.d("onClick:%d", id);
        // Each type button maps to a fixed type value read by rebuildRoomsAndCards and
        // updateEmptyViews; the same numbers drive the card branches below, so they must stay in
        // step. A tap on the title bar scrolls the grid back to its first card.
        if (id == R.id.tv_place) {
            startActivity(new Intent(getContext(), PlaceMgmtActivity.class));
        } else if (id == R.id.tv_weather) {
            showLocationDialog();
        } else if (id == R.id.rl_title_bar) {
            scrollRecycler(0);
        } else if (id == R.id.btn_room) {
            showRoomDialog();
        } else if (id == R.id.btn_light) {
            selectTypeFilter(1);
        } else if (id == R.id.btn_curtain) {
            selectTypeFilter(3);
        } else if (id == R.id.btn_switch) {
            selectTypeFilter(2);
        } else if (id == R.id.btn_music) {
            selectTypeFilter(5);
        } else if (id == R.id.btn_gacia) {
            selectTypeFilter(20);
        } else if (id == R.id.btn_scene) {
            selectTypeFilter(99);
        } else if (id == R.id.btn_sensor) {
            selectTypeFilter(7);
        } else if (id == R.id.btn_ac) {
            selectTypeFilter(11);
        } else if (id == R.id.btn_tc) {
            selectTypeFilter(9);
        } else if (id == R.id.btn_tips) {
            setSortMode(false);
        } else if (id == R.id.btn_network) {
            new NetworkDiagnosisDialog(getActivity()).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionEvent(MqttConnectionEvent event) {
        // On reconnect a full sync starts unless one is running, a dialog has paused syncs or the
        // user is sorting; on disconnect only the tips line changes.
        if (event.isConnected()) { // 连接
            if (autoRefresh && !sortMode) {
                requestPlaceSettings();
            }
        } else {
            updateTipsText();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) { // 命令回包
        int seq = event.getSeq();
        int ret = event.getRet();
        String topic = event.getTopic();
        // Device event topics are checked first and start a sync whatever their seq. Other events
        // are compared with the pending fields in order, and the first match wins. Control replies
        // only report failures (non-zero ret), while scene execution also reports success.
        if (DeviceUpdateApi.isDeviceEventTopic(topic)) {
            if (autoRefresh && !sortMode) {
                requestPlaceSettings();
            }
        } else if (seq == pendingDimId ||
                seq == pendingSetId || seq == pendingCtrlId ||
                seq == pendingModeId || seq == pendingAcId) { // 控制返回
            if (ret != 0) {
                showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
            }
        } else if (seq == pendingSceneExecId) {
            if (ret == 0) {
                showMessageLong(StringResUtil.getMessage(getContext(), R.string.home_scene_exec_success));
            } else {
                showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
            }
        } else if (seq == pendingPlaceId) {
            // A null parse counts as failure and ends the chain; otherwise the new settings
            // replace the old before being saved and device paging begins.
            PlaceSettingsBean place = MqttResponseParser.parsePlaceSettings(event);
            if (place == null) {
                onPlaceSettingsFail();
            } else {
                placeSettings = place;
                onPlaceSettingsLoaded();
            }
        } else if (seq == pendingDeviceListId) {
            // Each reply carries one page merged into deviceList by the parser. An invalid range
            // aborts the chain, the last page moves on to groups, and otherwise the next page is
            // requested from pos.getEnd(), so the chain loops here until isLastPage.
            PosInfo<DeviceBean> pos = MqttResponseParser.parseDevicePage(event, deviceList);
            if (!pos.isRangeValid()) {
                onDevicesFail();
            } else if (pos.isLastPage()) {
                saveDevicesAndRequestGroups();
            } else {
                requestDevices(pos.getEnd());
            }
        } else if (seq == pendingGroupListId) {
            // A group reply is never treated as failure here; whatever loadGroupList produced is
            // saved and the chain continues with scenes.
            MqttResponseParser.loadGroupList(event, groupList);
            saveGroupsAndRequestScenes();
        } else if (seq == pendingSceneListId) {
            // Scenes are sorted before onScenesLoaded saves and draws them; a failed parse still
            // redraws from the data already held.
            if (MqttResponseParser.loadSceneList(event, sceneList)) {
                SceneBean.sortScenes(sceneList);
                onScenesLoaded();
            } else {
                onScenesFail();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Timeouts mirror the reply handling. Control commands, scene execution included, show one
        // error. A place or device timeout ends the chain with an error, a group timeout skips on
        // to scenes, and a scene timeout just redraws.
        int seq = event.getSeq();
        if (seq == pendingDimId ||
                seq == pendingSetId || seq == pendingCtrlId ||
                seq == pendingSceneExecId ||
                seq == pendingModeId || seq == pendingAcId) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        } else if (seq == pendingPlaceId) {
            onPlaceSettingsFail();
        } else if (seq == pendingDeviceListId) {
            onDevicesFail();
        } else if (seq == pendingGroupListId) {
            saveGroupsAndRequestScenes();
        } else if (seq == pendingSceneListId) {
            onScenesFail();
        }
    }

    //----------------------------------------------------------------------------------------------

    public final void refreshAllViews() {
        // The rebuild runs first because refreshRoomTabs, updateEmptyViews and the adapter all
        // read roomList, availableTypes and visibleCards, and the rebuild may reset selectedRoom
        // and selectedType.
        placeText.setText(LoginUtils.getCurrentPlaceName());

        rebuildRoomsAndCards();
        refreshRoomTabs();
        updateEmptyViews();

        updateTipsText();

        refreshCardAdapter();
    }

    /**
     * Dismiss target of AcDialog and the resume path; it starts the same full sync as
     * requestPlaceSettings.
     */
    private void requestPlaceRefresh() {
        requestPlaceSettings();
    }

    /**
     * Dismiss target of CardDialog: it allows automatic syncs again without starting one.
     */
    private void enableAutoRefresh() {
        autoRefresh = true;
    }

    /**
     * The first matching condition wins: sort mode, no network, no MQTT connection, no devices or
     * groups, no cards, then the normal hint. The diagnosis button is hidden first and shown again
     * only for the two connection cases.
     */
    @SuppressLint("NonConstantResourceId")
    public final void updateTipsText() {
        sortDoneButton.setVisibility(sortMode ? View.VISIBLE : View.GONE);
        networkButton.setVisibility(View.GONE);
        if (sortMode) {
            tipsText.setText(R.string.home_tips_sort);
        } else if (!NetworkUtils.isConnected()) {
            tipsText.setText(R.string.home_tips_network);
            networkButton.setVisibility(View.VISIBLE);
        } else if (!MyMqttService.isConnected()) {
            tipsText.setText(R.string.home_tips_mqtt);
            // 将这里的网络故障诊断改成按钮
            networkButton.setVisibility(View.VISIBLE);
        } else if (deviceList.isEmpty() && groupList.isEmpty()) {
            tipsText.setText(R.string.home_tips_device);
        } else if (cardList.isEmpty()) {
            tipsText.setText(R.string.home_tips_card);
        } else {
            tipsText.setText(R.string.home_tips_normal);
        }
    }

    // 全屋显示提示，其他房间显示设备类型按钮
    public final void updateEmptyViews() {
        // In the whole-home view the type buttons' scroll view is hidden and the tips block shown.
        // In a room, each button is shown only when availableTypes has its type and checked when
        // it equals selectedType. For example, a room with types 1 and 7 shows just the light and
        // sensor buttons.
        if (selectedRoom == -2) {
            rootView.findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.layout_tips).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_tips).setVisibility(View.INVISIBLE);
            lightButton.setVisibility(availableTypes.contains(1) ? View.VISIBLE : View.GONE);
            lightButton.setChecked(selectedType == 1);
            curtainButton.setVisibility(availableTypes.contains(3) ? View.VISIBLE : View.GONE);
            curtainButton.setChecked(selectedType == 3);
            switchButton.setVisibility(availableTypes.contains(2) ? View.VISIBLE : View.GONE);
            switchButton.setChecked(selectedType == 2);
            musicButton.setVisibility(availableTypes.contains(5) ? View.VISIBLE : View.GONE);
            musicButton.setChecked(selectedType == 5);
            giaciaButton.setVisibility(availableTypes.contains(20) ? View.VISIBLE : View.GONE);
            giaciaButton.setChecked(selectedType == 20);
            sceneButton.setVisibility(availableTypes.contains(99) ? View.VISIBLE : View.GONE);
            sceneButton.setChecked(selectedType == 99);
            sensorButton.setVisibility(availableTypes.contains(7) ? View.VISIBLE : View.GONE);
            sensorButton.setChecked(selectedType == 7);
            acButton.setVisibility(availableTypes.contains(11) ? View.VISIBLE : View.GONE);
            acButton.setChecked(selectedType == 11);
            tcButton.setVisibility(availableTypes.contains(9) ? View.VISIBLE : View.GONE);
            tcButton.setChecked(selectedType == 9);
        }
    }

    //----------------------------------------------------------------------------------------------

    @SuppressLint("NotifyDataSetChanged")
    public final void rebuildRoomsAndCards() {
        // 全屋房间，用于生成Tabs
        final HashSet<Integer> roomIdList = new HashSet<>();
        // 房间所有设备类型，用于生成顶栏按钮显隐
        final HashMap<Integer, HashSet<Integer>> roomTypeList = new HashMap<>();

        // Rebuilds roomList and visibleCards from the device, group and scene lists and the
        // current selection. Groups are first turned into virtual DeviceBean entries so rooms,
        // types and cards can treat them like devices; they are not added to deviceList.
        final List<DeviceBean> virtualDevices = new ArrayList<>();
        GroupBean.copyToDevices(groupList, virtualDevices);

        // 收集房间
        {
            // -2 is always added, so the whole-home tab exists even with no data. A stored room
            // that no longer appears in any device, group or scene falls back to it.
            roomIdList.add(-2);
            collectDeviceRooms(deviceList, roomIdList, roomTypeList);
            collectDeviceRooms(virtualDevices, roomIdList, roomTypeList);
            collectSceneRooms(sceneList, roomIdList, roomTypeList);
            if (!roomIdList.contains(selectedRoom)) {
                selectedRoom = -2;
            }

            // selectedName keeps the selected room's label for card subtitles; it stays empty in
            // the whole-home view because no card there uses it.
            String selectedName = "";
            roomList.clear();
            for (int roomId : roomIdList) {
                RoomBean room;
                if (roomId == -2) {
                    room = new RoomBean(roomId,
                            0, getString(R.string.home_custom_room));
                } else if (roomId == 0) {
                    room = new RoomBean(roomId,
                            0, getString(R.string.room0));
                } else {
                    // Real room names come from placeSettings. When the settings are missing or do
                    // not know the id, a RoomBean with the invalid-room label is used so the tab
                    // still appears.
                    if (placeSettings != null) {
                        room = placeSettings.findRoom(roomId);
                    } else {
                        room = null;
                    }
                    if (room == null) {
                        room = new RoomBean(roomId,
                                0, getString(R.string.room_invalid));
                    }
                }

                roomList.add(room);
                if (roomId == selectedRoom) {
                    selectedName = room.getName();
                }
            }
            {
                // Ascending id puts -2 ahead of room 0 and positive ids; refreshRoomTabs relies on
                // this when it gives index 0 the whole-home icon.
                Collections.sort(roomList, (o1, o2) -> {
                    return compareRooms(o1, o2);
                });
            }

            visibleCards.clear();
            if (selectedRoom != -2) {
                // availableTypes is rebuilt from this room's types. If the stored type is absent,
                // whatever element the HashSet yields first is taken, so insertion order does not
                // decide the fallback. An empty set leaves selectedType as is and yields no cards.
                final HashSet<Integer> roomTypes = roomTypeList.get(selectedRoom);
                availableTypes.clear();
                if (roomTypes != null) {
                    availableTypes.addAll(roomTypes);
                }
                if (!availableTypes.isEmpty() && !availableTypes.contains(selectedType)) {
                    selectedType = availableTypes.iterator().next();
                }

                // Type 99 builds one card per scene in this room, always drawn as on.
                if (selectedType == 99) {
                    for (SceneBean scene : sceneList) {
                        if (scene.getRoom() != selectedRoom) {
                            continue;
                        }

                        HomeCard card = new HomeCard(
                                scene.getRoom(), scene.getName(), selectedName,
                                scene.getId(), scene.getIcon());
                        card.setOn(true);
                        card.setSmall(isCardChecked(card));
                        visibleCards.add(card);
                    }
                } else {
                    // Real devices and virtual group devices of the selected type in this room are
                    // merged, then sorted by name so the order is stable between rebuilds.
                    List<DeviceBean> deviceList1 = DeviceBean.filterByDevType(deviceList, selectedType);
                    List<DeviceBean> filterRooms = DeviceBean.filterByRoom(deviceList1, selectedRoom);

                    // 合并分组设备
                    List<DeviceBean> deviceList2 = DeviceBean.filterByDevType(virtualDevices, selectedType);
                    filterRooms.addAll(DeviceBean.filterByRoom(deviceList2, selectedRoom));
                    {
                        Collections.sort(filterRooms, (o1, o2) -> {
                            return compareDevices(o1, o2);
                        });
                    }

                    for (DeviceBean deviceBean : filterRooms) {
                        HomeCard card;
                        // Devices with an empty SN get a subgroup card named from placeSettings by
                        // type and subgroup; the others get an SN card with their shown name and
                        // state.
                        if (deviceBean.isSnEmpty()) {
                            String itemName = placeSettings.getItemName(
                                    deviceBean.getDevType(), deviceBean.getSubgroup());
                            card = new HomeCard(
                                    selectedRoom, deviceBean.getDevType(),
                                    itemName, selectedName,
                                    deviceBean.getSubgroup());
                        } else {
                            String shownName = DeviceBean.getShownName(deviceBean);
                            card = new HomeCard(
                                    selectedRoom, deviceBean.getDevType(),
                                    deviceBean.getState(), shownName, selectedName, deviceBean.getSn());
                        }
                        card.updateFromDevice(deviceBean);
                        // Room-view cards are created fresh on every rebuild, so their size comes
                        // from cardStates through isCardChecked.
                        card.setSmall(isCardChecked(card));
                        visibleCards.add(card);
                    }
                }
            } else {
                // Whole-home shows the stored cards themselves, refreshed from the latest scene,
                // device or group data; a card whose target is gone is drawn as off, not removed.
                // modified turns true when a scene card changes or any device card is found, and
                // triggers one save at the end.
                boolean modified = false;
                for (HomeCard card : cardList) {
                    if (card.isScene()) {
                        SceneBean scene = findSceneOfCard(card);
                        if (scene == null) {
                            card.setOn(false);
                        } else {
                            if (card.updateFromScene(scene)) {
                                card.setRoomName(placeSettings.getRoomName(scene.getRoom()));
                                modified = true;
                            }
                        }
                    } else {
                        DeviceBean device = findDeviceOfCard(card);
                        if (device == null) {
                            card.setOn(false);
                        } else {
                            card.updateFromDevice(device);
                            modified = true;
                        }
                    }

                    visibleCards.add(card);
                }
                // The trailing null is the add tile. Sort mode leaves it out, so adapter positions
                // equal cardList indices while dragging.
                if (!sortMode) { // 末尾增加添加卡牌按钮
                    visibleCards.add(null);
                }
                if (modified) {
                    AppStorage.saveHomeCards(cardList);
                }
            }
        }
    }

    /**
     * Subgroup cards are resolved through groupList by type, room and subgroup and converted with
     * toDeviceBean; SN cards search deviceList. Null means nothing matches, which callers report
     * as an invalid card.
     */
    @Nullable
    public final DeviceBean findDeviceOfCard(HomeCard card) {
        DeviceBean device;
        if (card.isSubgroup()) {
            GroupBean group = GroupBean.find(groupList,
                    card.getDevType(), card.getRoom(), card.getSubgroup());
            device = group != null ? group.toDeviceBean() : null;
        } else {
            device = DeviceBean.findBySn(deviceList, card.getSn());
        }
        return device;
    }

    /**
     * Scene cards are looked up by scene id; null when the scene was removed from sceneList.
     */
    @Nullable
    public final SceneBean findSceneOfCard(HomeCard card) {
        return SceneBean.findById(sceneList, card.getScene());
    }

    /**
     * The first call builds and wires the adapter over visibleCards; later calls only notify,
     * since the same list stays bound.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void refreshCardAdapter() {
        if (cardAdapter == null) {
            cardAdapter = new CardAdapter(R.layout.item_home_card, visibleCards);

            BaseDraggableModule module = cardAdapter.getDraggableModule();
            // Dragging starts off and is switched on only by setSortMode; swiping stays off.
            module.setDragEnabled(false);
            module.setSwipeEnabled(false);

            // All four directions are needed so a card can move across both columns of the grid.
            module.getItemTouchHelperCallback().setDragMoveFlags(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN
                            | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            module.setOnItemDragListener(new OnItemDragListener() {

                @Override
                public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int position) {
                    // The held card is shrunk as drag feedback and restored in onItemDragEnd.
                    viewHolder.itemView.setScaleX(0.8f);
                    viewHolder.itemView.setScaleY(0.8f);
                }

                @Override
                public void onItemDragMoving(RecyclerView.ViewHolder source, int from,
                                             RecyclerView.ViewHolder target, int to) {
                    // Each drag step is mirrored into cardList. from and to are adapter positions,
                    // which match cardList indices only because sort mode runs in the whole-home
                    // view without the add tile. E.g. moving 3 to 1 removes the card at 3 and
                    // inserts it at 1, shifting the old 1 and 2 down one place.
                    HomeCard card = cardList.get(from);
                    cardList.remove(from);
                    cardList.add(to, card);
                }

                @Override
                public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                    viewHolder.itemView.setScaleX(1.0f);
                    viewHolder.itemView.setScaleY(1.0f);
                    // The new order is saved once, when the drag ends, not on every step.
                    AppStorage.saveHomeCards(cardList);
                }
            });

            // Only the toggle views of the normal and small layouts produce child clicks.
            cardAdapter.addChildClickViewIds(
                    R.id.tv_enable,
                    R.id.tv_enable_small
            );

            cardAdapter.setOnItemChildClickListener((adapter, view, position) -> {
                // The add tile has no toggle view, so a null card here cannot come from a real
                // click.
                HomeCard card = cardAdapter.getItem(position);
                if (card == null) {
                    showToastRes(R.string.err_impossible);
                    return;
                }

                // The card's target must still exist; otherwise the toggle is refused before the
                // card changes.
                DeviceBean device = findDeviceOfCard(card);
                if (device == null) {
                    showToastRes(R.string.home_card_invalid);
                    return;
                }

                int id = view.getId();
                if (id == R.id.tv_enable || id == R.id.tv_enable_small) {
                    // The card is flipped first, then its new state is written into the device
                    // object and the matching command sent. Each send helper stores its seq in its
                    // own pending field for the reply handler.
                    VibrateUtils.vibrate(120L);
                    card.toggleOn();

                    // 设备状态变更
                    if (card.getDevType() == 1) {
                        device.setOnFlag(card.isOn());
                        sendLightControl(device, device.getOn(), -1, -1, -1, false);
                    } else if (card.getDevType() == 3) {
                        // Turning a curtain card off sends close and turning it on sends open,
                        // both with the device's current travel, which the card also copies for
                        // the redraw.
                        device.setOnFlag(card.isOn());
                        card.setTravel(device.getTravel());

                        setDeviceValue(device, !card.isOn() ? DeviceBean.CMD_CURTAIN_CLOSE : DeviceBean.CMD_CURTAIN_OPEN, device.getTravel());
                    } else if (card.getDevType() == 2) {
                        // All relays get the same state, then each relay command is sent in turn
                        // on a background thread.
                        device.setAllRelays(card.isOn());
                        sendRelayStatesAsync(device);
                    } else if (card.getDevType() == 5) {
                        device.setPlayState(card.isOn());
                        sendPlayStateCommand(device);
                    } else if (card.getDevType() == 20) {
                        // Type 20 has no quick toggle: the second toggleOn undoes the first, and
                        // the device dialog opens instead.
                        card.toggleOn();
                        device.setRoomName(card.getRoomName());
                        device.setName(card.getName());
                        showGaciaDialog(device);
                    } else if (card.getDevType() == 11) {
                        device.setSwitchOn(card.isOn());
                        setDeviceControl(device, DeviceBean.CMD_AC_ON_OFF, device.getSwitchState());
                    } else if (card.getDevType() == 9) {
                        device.setTcControlState(card.isOn());
                        // The register depends on control mode: FH and FA have their own on
                        // registers, and any other mode uses the AC on/off register. The value is
                        // the device's control value after setTcControlState.
                        int tcReg;
                        if (device.getControlType() == DeviceBean.TC_MODE_FH) {
                            tcReg = DeviceBean.CMD_TC_FH_ON;
                        } else if (device.getControlType() == DeviceBean.TC_MODE_FA) {
                            tcReg = DeviceBean.CMD_TC_FA_ON;
                        } else {
                            tcReg = DeviceBean.CMD_AC_ON_OFF;
                        }
                        setDeviceAttribute(device, tcReg, device.getControlValue());
                    }

                    // Redraws every card so the toggle and background colour show the new state at
                    // once.
                    adapter.notifyDataSetChanged();
                }
            });

            cardAdapter.setOnItemClickListener((adapter, view, position) -> {
                HomeCard card = cardAdapter.getItem(position);
                // Null is the add tile, which opens the card picker. Scene cards ask for
                // confirmation in a popup anchored at the card.
                if (card == null) { // 添加卡牌按钮
                    showCardDialog();
                    return;
                }

                if (card.isScene()) {
                    showSceneExecConfirm(view, card.getScene());
                    return;
                }

                DeviceBean device = findDeviceOfCard(card);
                if (device == null) {
                    showToastRes(R.string.home_card_invalid);
                    return;
                }

                // The device receives the card's room and name so the dialog shows the labels the
                // card shows. Types without a branch, such as 7, open nothing.
                device.setRoomName(card.getRoomName());
                device.setName(card.getName());
                if (card.getDevType() == 1) {
                    showLightDialog(device);
                } else if (card.getDevType() == 3) {
                    showCurtainDialog(device);
                } else if (card.getDevType() == 2) {
                    showSwitchDialog(device);
                } else if (card.getDevType() == 11) {
                    showAcDialog(device);
                } else if (card.getDevType() == 9) {
                    showTcDialog(device);
                } else if (card.getDevType() == 5) {
                    showMusicDialog(device);
                } else if (card.getDevType() == 20) {
                    showGaciaDialog(device);
                }
            });

            cardAdapter.setOnItemLongClickListener((adapter, view, position) -> {
                // In sort mode the press is consumed with no menu, leaving the gesture to the drag
                // helper; the add tile returns false and shows nothing.
                if (sortMode) {
                    return true;
                }

                HomeCard card = cardAdapter.getItem(position);
                if (card == null) { // 新增卡牌按钮
                    return false;
                }

                // Menu keys: 0/1 resize this card, 3 top, 4 manual sort, 5 sort by type, 6 delete,
                // 7 clear, 8 add to whole-home, 9/10 all large or small. Sorting, deleting and
                // clearing appear only in the whole-home view because they act on cardList
                // positions.
                List<ChoiceItem> items = new ArrayList<>();
                {
                    if (card.isSmall()) {
                        items.add(new ChoiceItem(0, getString(R.string.home_card_large)));
                    } else {
                        items.add(new ChoiceItem(1, getString(R.string.home_card_small)));
                    }

                    if (selectedRoom == -2) {
                        // 排序
                        if (cardList.size() > 1) {
                            // Move-to-top is offered only to cards not already first; with two
                            // cards only the second offers it.
                            if (position != 0) { // 非首位
                                items.add(new ChoiceItem(3, getString(R.string.home_card_sort_top)));
                            }
                            items.add(new ChoiceItem(4, getString(R.string.home_card_sort_manual)));
                            items.add(new ChoiceItem(5, getString(R.string.home_card_sort_auto)));
                        }
                    }

                    if (selectedRoom == -2) {
                        // 删除
                        items.add(new ChoiceItem(6, getString(R.string.home_card_del)));
                        // 清空
                        if (cardList.size() > 1) {
                            items.add(new ChoiceItem(7, getString(R.string.home_card_clear)));
                        }
                    } else {
                        // 收藏
                        if (!HomeCard.containsCard(cardList, card)) {
                            items.add(new ChoiceItem(8, getString(R.string.home_card_favorite)));
                        }
                    }

                    // Bulk resizing needs more than two cards: cardList is counted in the
                    // whole-home view and visibleCards in a room.
                    if ((selectedRoom == -2 && cardList.size() > 2) ||
                            (selectedRoom != -2 && visibleCards.size() > 2)) {
                        items.add(new ChoiceItem(9, getString(R.string.home_card_all_large)));
                        items.add(new ChoiceItem(10, getString(R.string.home_card_all_small)));
                    }
                }

                new ChoiceDialog(getActivity())
                        .setItems(items).setTitleText2(card.getName())
                        .setManualConfirm(true)
                        .setSelectListener(item -> {
                            // The chosen key comes back from the item's data. position was
                            // captured at the press and serves as the cardList index for keys 3
                            // and 6.
                            int key = (int) item.getData();
                            if (key == 0 || key == 1) {
                                setCardChecked(card, key == 1);
                            } else if (key == 3) {
                                moveCardToTop(card, position);
                            } else if (key == 4) {
                                setSortMode(true);
                            } else if (key == 5) {
                                sortCardsByType();
                            } else if (key == 6) {
                                removeCardAt(position);
                            } else if (key == 7) {
                                clearCards();
                            } else if (key == 8) {
                                addCard(card);
                            } else if (key == 9 || key == 10) {
                                setCardsChecked(card, key == 10);
                            }
                        }).show();
                return true;
            });

            cardRecycler.setAdapter(cardAdapter);
            cardAdapter.setUseEmpty(true);
            cardAdapter.setEmptyView(R.layout.item_no_data2);
        } else {
            cardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches dragging on the existing adapter, so cardAdapter must already exist. Only the
     * whole-home view is redrawn, which adds or drops the add tile and the sort hint.
     */
    public final void setSortMode(boolean mode) {
        sortMode = mode;
        cardAdapter.getDraggableModule().setDragEnabled(mode);
        if (selectedRoom == -2) {
            refreshAllViews();
        }
    }

    public final void sortCardsByType() {
        // Orders cardList by room, then type, then name via compareCards, then redraws and saves.
        Collections.sort(cardList, (o1, o2) -> {
            return compareCards(o1, o2);
        });
        refreshAllViews();
        AppStorage.saveHomeCards(cardList);
    }

    /**
     * position is the adapter position, which equals the cardList index in the whole-home view
     * because the add tile sits last.
     */
    public final void removeCardAt(int position) {
        cardList.remove(position);
        refreshAllViews();
        AppStorage.saveHomeCards(cardList);
    }

    /**
     * Removes at position and reinserts the same card at 0, so the cards that were before it each
     * move down one place.
     */
    public final void moveCardToTop(HomeCard card, int position) {
        {
            cardList.remove(position);
            cardList.add(0, card);
        }
        refreshAllViews();
        AppStorage.saveHomeCards(cardList);
    }

    /**
     * Empties the whole-home list; the redraw then shows only the add tile and the no-card hint.
     */
    public final void clearCards() {
        cardList.clear();
        refreshAllViews();
        AppStorage.saveHomeCards(cardList);
    }

    /**
     * Called from a room view, so no redraw: the card appears when the whole-home view is next
     * rebuilt. The list is saved immediately.
     */
    public final void addCard(HomeCard card) {
        cardList.add(card);
        AppStorage.saveHomeCards(cardList);
    }

    /**
     * The whole-home view sets the flag on every stored card and saves cardList. A room view
     * records the flag under each visible card's key in cardStates and saves that map. A JSON
     * error on one key is printed and the loop goes on.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void setCardsChecked(HomeCard card, boolean small) {
        if (selectedRoom == -2) {
            for (HomeCard item : cardList) {
                item.setSmall(small);
            }
            AppStorage.saveHomeCards(cardList);
        } else {
            for (HomeCard item : visibleCards) {
                item.setSmall(small);

                try {
                    cardStates.put(item.getKey(), small);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            AppStorage.saveHomeCardSmallEnable(cardStates);
        }
        refreshCardAdapter();
    }

    /**
     * Reads from the same place setCardChecked writes: the card's own flag in the whole-home view,
     * cardStates (false when the key is absent) in rooms.
     */
    public final boolean isCardChecked(HomeCard card) {
        if (selectedRoom == -2) {
            return card.isSmall();
        } else {
            return cardStates.optBoolean(card.getKey());
        }
    }

    /**
     * The card's flag is set in both views so the redraw uses it at once; only the persistence
     * target differs, as in setCardsChecked.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void setCardChecked(HomeCard card, boolean small) {
        card.setSmall(small);
        if (selectedRoom == -2) {
            AppStorage.saveHomeCards(cardList);
        } else {
            try {
                cardStates.put(card.getKey(), small);
                AppStorage.saveHomeCardSmallEnable(cardStates);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refreshCardAdapter();
    }

    /**
     * New cards are appended in HashSet iteration order, so their order among themselves is not
     * defined; then the list is redrawn and saved.
     */
    public final void addCardsFromSet(HashSet<HomeCard> cardSet) {
        for (HomeCard card : cardSet) {
            cardList.add(card);
        }
        refreshAllViews();
        AppStorage.saveHomeCards(cardList);
    }

    /**
     * Binds a HomeCard, or null for the add tile, to one grid cell; implementing DraggableModule
     * makes getDraggableModule available to refreshCardAdapter.
     */
    public class CardAdapter extends BaseQuickAdapter<HomeCard, BaseViewHolder>
            implements DraggableModule {

        public CardAdapter(int layoutResId, @Nullable List<HomeCard> deviceList) {
            super(layoutResId, deviceList);
        }

        @Override
        public void convert(@NonNull BaseViewHolder holder, HomeCard card) {
            // Keeping the holder out of the recycled pool means a bound view is not handed to
            // another card.
            holder.setIsRecyclable(false);

            // The add tile hides both card layouts and shows only the placeholder image on the
            // neutral background.
            if (card == null) {
                holder.setGone(R.id.layout_normal, true);
                holder.setGone(R.id.layout_small, true);
                holder.setGone(R.id.iv_null, false);
                holder.setBackgroundResource(R.id.root, R.drawable.shape_card_0);
            } else {
                holder.setGone(R.id.iv_null, true);

                CheckedTextView nameText;
                TextView roomText;
                TextView valueText;
                CheckedTextView iconText;
                ImageView nameIcon;
                ImageView sceneIcon;
                CheckedTextView enableText;

                // Both layouts share tv_room, tv_icon and iv_scene_icon; the small layout uses
                // iv_name_icon and the normal one iv_room_icon.
                if (card.isSmall()) {
                    holder.setGone(R.id.layout_normal, true);
                    holder.setGone(R.id.layout_small, false);

                    nameText = holder.findView(R.id.tv_name_small);
                    roomText = holder.findView(R.id.tv_room);
                    valueText = holder.findView(R.id.tv_value_small);
                    iconText = holder.findView(R.id.tv_icon);
                    nameIcon = holder.findView(R.id.iv_name_icon);
                    sceneIcon = holder.findView(R.id.iv_scene_icon);
                    enableText = holder.findView(R.id.tv_enable_small);
                } else {
                    holder.setGone(R.id.layout_normal, false);
                    holder.setGone(R.id.layout_small, true);

                    nameText = holder.findView(R.id.tv_name);
                    roomText = holder.findView(R.id.tv_room);
                    valueText = holder.findView(R.id.tv_value);
                    iconText = holder.findView(R.id.tv_icon);
                    nameIcon = holder.findView(R.id.iv_room_icon);
                    sceneIcon = holder.findView(R.id.iv_scene_icon);
                    enableText = holder.findView(R.id.tv_enable);
                }

                // Seven backgrounds for cards in the on state. The index comes from hashBucket
                // over the array length and the card key rather than the position; off cards use
                // the neutral shape.
                int[] rootRes = new int[]{
                        R.drawable.shape_card_1,
                        R.drawable.shape_card_2,
                        R.drawable.shape_card_3,
                        R.drawable.shape_card_4,
                        R.drawable.shape_card_5,
                        R.drawable.shape_card_6,
                        R.drawable.shape_card_7,
                };
                String name = card.getName();
                String room = card.getRoomName();
                if (card.isOn()) {
                    holder.setBackgroundResource(R.id.root,
                            rootRes[TimeFormatter.hashBucket(rootRes.length, card.getKey())]);
                } else {
                    holder.setBackgroundResource(R.id.root, R.drawable.shape_card_0);
                }

                // Each type chooses an image, a check-mark drawable and a value text. Unknown
                // types get no image and an empty value.
                int imageRes, stateRes;
                String stateText;
                if (card.getDevType() == 1) {
                    imageRes = R.drawable.lights_state;
                    stateRes = R.drawable.ic_switch_vert;
                    stateText = LightLevelUtils.formatPercent(card.getLevel());
                } else if (card.getDevType() == 3) {
                    imageRes = R.drawable.curtains_state;
                    stateRes = R.drawable.ic_switch_vert;
                    // Curtain travel is formatted by formatPercent with a percent sign appended.
                    stateText = TimeFormatter.formatPercent(card.getTravel()) + "%";
                } else if (card.getDevType() == 2) {
                    imageRes = R.drawable.switch_state;
                    stateRes = R.drawable.ic_switch_vert;
                    stateText = "";
                } else if (card.getDevType() == 11) {
                    imageRes = R.drawable.ac_state;
                    stateRes = R.drawable.ic_switch_vert;
                    if (card.isOn()) {
                        // AC cards show the temperature with one decimal, and only while on.
                        stateText = TimeFormatter.formatNumber(card.getTemperature(), 1) + "℃";
                    } else {
                        stateText = "";
                    }
                } else if (card.getDevType() == 9) {
                    imageRes = R.drawable.tc_state;
                    stateRes = R.drawable.ic_switch_vert;
                    if (card.getTcMode() == DeviceBean.TC_MODE_AC) {
                        stateText = getString(R.string.tc_mode_ac);
                    } else if (card.getTcMode() == DeviceBean.TC_MODE_FA) {
                        stateText = getString(R.string.tc_mode_fa);
                    } else if (card.getTcMode() == DeviceBean.TC_MODE_FH) {
                        stateText = getString(R.string.tc_mode_fh);
                    } else {
                        stateText = "";
                    }
                } else if (card.getDevType() == 5) {
                    imageRes = R.drawable.music_state;
                    stateRes = R.drawable.ic_play_check;
                    // The playing name replaces the title on small music cards and the room line
                    // on normal ones.
                    if (card.isSmall()) {
                        name = card.getPlayingName();
                    } else {
                        room = card.getPlayingName();
                    }
                    stateText = "";
                } else if (card.getDevType() == 20) {
                    imageRes = DeviceBean.getDeviceImage(card.getModel());
                    stateRes = R.drawable.ic_switch_vert;
                    if (card.isOn()) {
                        // Power is shown with three decimals in kW, only while on.
                        stateText = TimeFormatter.formatNumber(card.getPower(), 3) + " kW";
                    } else {
                        stateText = "";
                    }
                } else if (card.getDevType() == 7) {
                    imageRes = R.drawable.sensor_state;
                    stateRes = R.drawable.ic_switch_vert;
                    // Sensor cards show occupancy from the on flag followed by the lux value.
                    stateText = (card.isOn() ? getString(R.string.attr_occupy_true) : getString(R.string.attr_occupy_false))
                            + " | " + getString(R.string.attr_lux_value, card.getLx());
                } else if (card.getDevType() == 99) {
                    // Scene images come from IconCatalog, falling back by scene id when the icon
                    // is not known.
                    imageRes = IconCatalog.getIconOrFallback(card.getIcon(), card.getScene());
                    stateRes = R.drawable.ic_switch_vert;
                    stateText = "";
                } else {
                    imageRes = 0;
                    stateRes = R.drawable.ic_switch_vert;
                    stateText = "";
                }

                nameText.setText(name);
                // The name's checked state follows isReachable.
                nameText.setChecked(card.isReachable());
                valueText.setText(stateText);
                roomText.setText(room);
                // Music cards always show the room line, which may hold the playing name. Other
                // cards show the room only in the whole-home view; INVISIBLE keeps its space in
                // room views.
                if (card.getDevType() == 5) {
                    roomText.setVisibility(View.VISIBLE);
                    nameIcon.setVisibility(View.VISIBLE);
                } else {
                    roomText.setVisibility(selectedRoom == -2 ?
                            View.VISIBLE : View.INVISIBLE);
                    nameIcon.setVisibility(View.GONE);
                }

                // The scene picture has its own view only in the small layout; normal cards draw
                // it as the background of iconText below.
                if (card.isScene() && card.isSmall()) {
                    sceneIcon.setImageResource(imageRes);
                    sceneIcon.setVisibility(View.VISIBLE);
                } else {
                    sceneIcon.setVisibility(View.GONE);
                }

                if (!card.isSmall()) {
                    iconText.setChecked(card.isOn());
                    iconText.setBackgroundResource(imageRes);
                }
                // Scene and sensor cards get no toggle, so the child-click handler never receives
                // them.
                if (card.isScene() || card.getDevType() == 7) {
                    enableText.setVisibility(View.GONE);
                } else {
                    enableText.setChecked(card.isOn());
                    enableText.setCheckMarkDrawable(stateRes);
                    enableText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    // 弹窗

    @SuppressLint("NonConstantResourceId")
    public final void showRoomDialog() {
        // Offers roomList in a dialog; a choice goes through selectRoom like a tab selection.
        new RoomDialog(getContext())
                .setRooms(roomList)
                .setListener(room -> {
                    selectRoomBean(room);
                }).show();
    }

    private void selectRoomBean(RoomBean room) {
        selectRoom(room.getId());
    }

    /**
     * Re-selecting the current room does nothing. Otherwise the room is saved and redrawn, and
     * leaving the whole-home view also ends sort mode, after the redraw.
     */
    public final void selectRoom(int roomId) {
        if (selectedRoom != roomId) { // 防止重复刷新
            selectedRoom = roomId;
            AppStorage.saveHomeRoom(selectedRoom);
            refreshAllViews();
            if (sortMode && selectedRoom != -2) {
                setSortMode(false);
            }
        }
    }

    /**
     * Saved and redrawn even when unchanged; the rebuild may still replace it if the room lacks
     * this type.
     */
    @SuppressLint("NonConstantResourceId")
    public final void selectTypeFilter(int devType) {
        selectedType = devType;
        AppStorage.saveHomeDevType(devType);
        refreshAllViews();
    }

    /**
     * Each device dialog pauses automatic syncs while open; its dismiss listener starts one full
     * sync, which keeps autoRefresh false until that chain ends.
     */
    public final void showSwitchDialog(DeviceBean device) {
        autoRefresh = false;
        new SwitchDialog(getActivity()).setDevice(device)
                .setPlaceSettings(placeSettings)
                .setScenes(sceneList)
                .setDismissListener(this::requestPlaceAfterSwitch).show();
    }

    public final void showLightDialog(DeviceBean device) {
        autoRefresh = false;
        new LightDialog(getActivity()).setDevice(device)
                .setDismissListener(this::requestPlaceAfterLight).show();
    }

    public final void showMusicDialog(DeviceBean device) {
        autoRefresh = false;
        new MusicDialog(getActivity()).setDevice(device)
                .setOnDismissListener(this::requestPlaceAfterMusic).show();
    }

    public final void showGaciaDialog(DeviceBean device) {
        autoRefresh = false;
        new GaciaDialog(getActivity()).withDevice(device)
                .setDismissListener(this::requestPlaceAfterGacia).show();
    }

    public final void showCurtainDialog(DeviceBean device) {
        autoRefresh = false;
        new CurtainDialog(getActivity()).setDevice(device)
                .setOnDismissListener(this::requestPlaceAfterCurtain).show();
    }

    public final void showAcDialog(DeviceBean device) {
        autoRefresh = false;
        new AcDialog(getActivity()).setDevice(device)
                .setDismissListener(this::requestPlaceRefresh).show();
    }

    public final void showTcDialog(DeviceBean device) {
        autoRefresh = false;
        new TcDialog(getActivity()).setDevice(device)
                .setDismissListener(this::requestPlaceAfterTc).show();
    }

    /**
     * The chosen location is applied in onLocationChosen, which also reloads the weather.
     */
    public final void showLocationDialog() {
        new LocationDialog(getActivity())
                .setSelectListener(this::onLocationChosen).show();
    }

    /**
     * Needs place settings and at least one device, group or scene. Syncs pause while the picker
     * is open. Confirming adds the chosen cards and starts a sync, while dismissing only
     * re-enables syncs.
     */
    public final void showCardDialog() {
        if (placeSettings == null) {
            showToastRes(R.string.home_gw_null);
            return;
        }
        if (deviceList.isEmpty() && groupList.isEmpty() && sceneList.isEmpty()) {
            showToastRes(R.string.home_device_null);
            return;
        }

        autoRefresh = false;
        new CardDialog(getContext()).setPlaceSettings(placeSettings)
                .setDevices(deviceList).setGroups(groupList)
                .setScenes(sceneList).setExistingCards(cardList)
                .setDismissListener(this::enableAutoRefresh)
                .setConfirmListener(cardSet -> {
                    onCardSetSelected(cardSet);
                }).show();
    }

    /**
     * Confirming the popup anchored on the tapped card executes the scene by id.
     */
    @SuppressLint("NonConstantResourceId")
    public final void showSceneExecConfirm(View view, int scene) {
        new ConfirmPopup(R.layout.item_home_scene_exec_confirm, view)
                .setConfirmListener(v -> {
                    onSceneExecConfirmed(scene, v);
                }).show();
    }

    /**
     * Stores the location and shows the preparing text with its city until loadWeather's callback
     * replaces it.
     */
    private void onLocationChosen(WeatherUtils.Location location) {
        this.location = location;
        weatherText.setText(getString(R.string.home_weather_prepare, location.getCity()));
        loadWeather();
    }

    /**
     * autoRefresh is set true here, and requestPlaceSettings clears it again right away for the
     * chain it starts.
     */
    private void onCardSetSelected(HashSet<HomeCard> cardSet) {
        autoRefresh = true;
        addCardsFromSet(cardSet);
        requestPlaceSettings();
    }


    private void onSceneExecConfirmed(int scene, View view) {
        executeScene(scene);
    }

    /**
     * Smooth scroll, so the grid animates to the position rather than jumping.
     */
    public final void scrollRecycler(int position) {
        cardRecycler.smoothScrollToPosition(position);
    }

    //----------------------------------------------------------------------------------------------

    public final void collectSceneRooms(List<SceneBean> sceneList,
                                        final HashSet<Integer> roomIdList,
                                        final HashMap<Integer, HashSet<Integer>> roomTypeList) {
        // Adds each scene's room to the room set and marks type 99 for it, which makes the scene
        // button appear in that room.
        for (SceneBean scene : sceneList) {
            int roomId = scene.getRoom();
            if (!roomIdList.contains(roomId)) { // 显示所有房间
                roomIdList.add(roomId);
            }

            HashSet<Integer> roomTypes = roomTypeList.get(roomId);
            if (roomTypes == null) {
                roomTypes = new HashSet<>();
                roomTypeList.put(roomId, roomTypes);
            }
            if (!roomTypes.contains(99)) {
                roomTypes.add(99);
            }
        }
    }

    public final void collectDeviceRooms(List<DeviceBean> deviceList,
                                         final HashSet<Integer> roomIdList,
                                         final HashMap<Integer, HashSet<Integer>> roomTypeList) {
        // Records each device's room and type; e.g. devices of types 1 and 7 in room 4 give
        // roomTypeList {4: {1, 7}}.
        for (DeviceBean device : deviceList) {
            int roomId = device.getRoom();
            if (!roomIdList.contains(roomId)) { // 显示所有房间
                roomIdList.add(roomId);
            }

            int devType = device.getDevType();
            HashSet<Integer> roomTypes = roomTypeList.get(roomId);
            if (roomTypes == null) {
                roomTypes = new HashSet<>();
                roomTypeList.put(roomId, roomTypes);
            }
            if (!roomTypes.contains(devType)) {
                roomTypes.add(devType);
            }
        }
    }

    /**
     * The listener is removed first, so the selection made below does not call selectRoom. Surplus
     * tabs are trimmed and existing tabs reused, with text set only when it changed; the listener
     * is added back at the end.
     */
    public final void refreshRoomTabs() {
        roomTabs.clearOnTabSelectedListeners();
        // Removal runs from the last index down, so it never shifts an index still to be removed;
        // 5 tabs and 3 rooms remove index 4, then 3.
        for (int i = roomTabs.getTabCount() - 1; i >= roomList.size(); i--) {
            roomTabs.removeTabAt(i);
        }

        int index = 0;
        for (int i = 0; i < roomList.size(); i++) {
            RoomBean item = roomList.get(i);

            TabLayout.Tab tab = roomTabs.getTabAt(i);
            if (tab == null) {
                roomTabs.addTab(tab = roomTabs.newTab());
            }

            tab.setTag(item);
            if (!item.getName().equals(tab.getText())) {
                tab.setText(item.getName());
            }
            // Index 0 always holds the whole-home room because roomList is sorted by ascending id.
            if (i == 0) { // 全屋
                tab.setIcon(R.drawable.ic_room_custom);
            }
            // index stays 0, the whole-home tab, unless a room matches selectedRoom through hasId.
            if (item.hasId(selectedRoom)) {
                index = i;
            }
        }

        // Selects only when the position differs, so an unchanged selection is left alone.
        if (index != roomTabs.getSelectedTabPosition()) {
            TabLayout.Tab tab = roomTabs.getTabAt(index);
            roomTabs.selectTab(tab, true);
        }
        roomTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag set above holds the RoomBean for this tab.
                RoomBean room = (RoomBean) tab.getTag();
                selectRoom(room.getId());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        setTabMargins();
    }

    /**
     * Reaches into TabLayout's child views: child 0 is the tab strip, its first child the first
     * tab, whose first child gets a right margin of dp_3. The casts rely on that hierarchy; with
     * no tabs it returns early.
     */
    public final void setTabMargins() {
        // 标签条
        LinearLayout tabLayout = (LinearLayout) roomTabs.getChildAt(0);
        // 第一个tab
        LinearLayout tabContainer = (LinearLayout) tabLayout.getChildAt(0);
        if (tabContainer == null) {
            return;
        }
        // 第一个子控件右边距
        LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewLayout.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dp_3), 0);
        View tabIcon = tabContainer.getChildAt(0);
        tabIcon.setLayoutParams(textViewLayout);
    }

    /**
     * The seq lets the reply handler show the success or error message; -1 means the publish could
     * not be sent.
     */
    public final void executeScene(int scene) {
        Timber.d("sceneExec: scene=%d", scene);
        pendingSceneExecId = DeviceUpdateApi.queryScene(scene);
        if (pendingSceneExecId == -1) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * A new WeatherUtils is used per call. A failure leaves the current text unchanged, and a
     * formatting error is only logged.
     */
    public final void loadWeather() {
        WeatherUtils utils = new WeatherUtils();
        utils.getWeather(new WeatherUtils.Callback() {
            @Override
            public void onWeatherSuccess(WeatherUtils.Location location, WeatherUtils.Forecast forecastData) {
                // 页面存在时才更新
                if (!isAdded() || getActivity() == null || getView() == null) {
                    return;
                }
                try {
                    weatherText.setText(getString(R.string.home_weather_format,
                            location.getCity(), forecastData.getWeather(), forecastData.getTemp()));
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            @Override
            public void onWeatherFail(WeatherUtils.Location location) {
            }
        });
    }

    /**
     * Room ids compare first, then types, both by subtraction, then names; e.g. a room 2 card
     * sorts before any room 5 card.
     */
    private int compareCards(HomeCard o1, HomeCard o2) {
        if (o1.getRoom() != o2.getRoom()) {
            return o1.getRoom() - o2.getRoom();
        } else if (o1.getDevType() != o2.getDevType()) {
            return o1.getDevType() - o2.getDevType();
        } else {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Ascending room id, which puts -2 before 0 and positive ids.
     */
    private int compareRooms(RoomBean o1, RoomBean o2) {
        return o1.getId() - o2.getId();
    }

    /**
     * Case-sensitive name order as String.compareTo gives it.
     */
    private int compareDevices(DeviceBean o1, DeviceBean o2) {
        return o1.getName().compareTo(o2.getName());
    }

    /**
     * Runs on a thread, so the 25 ms pauses between relay commands do not block the UI. Each
     * command overwrites pendingDimId, so only a reply whose seq equals the value held when it
     * arrives is reported. Sending stops at the first failed publish.
     */
    public final void sendRelayStatesAsync(DeviceBean device) {
        new Thread(() -> {
            for (int i = 0; i < device.getRelayCount(); i++) {
                pendingDimId = DeviceUpdateApi.setRelayState(device.getSn(), i, device.getRelayState(i));
                if (pendingDimId == -1) {
                    showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
                    break;
                }
                SystemClock.sleep(25);
            }
        }).start();
    }

    /**
     * Play or pause follows isPlaying, which the caller has just set from the card.
     */
    public final void sendPlayStateCommand(DeviceBean device) {
        int action;
        if (device.isPlaying()) {
            action = DeviceBean.CMD_MUSIC_PLAY;
        } else {
            action = DeviceBean.CMD_MUSIC_PAUSE;
        }

        pendingPowerId = DeviceUpdateApi.setDeviceAction(device.getSn(), action, null);
        if (pendingPowerId == -1) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * The SN, subgroup and room all go to the curtain call; index selects the command, such as
     * open or close.
     */
    public final void setDeviceValue(DeviceBean device, int index, double value) {
        pendingSetId = DeviceUpdateApi.setCurtainActionSn(
                device.getSn(), device.getSubgroup(), device.getRoom(), index, value);
        if (pendingSetId == -1) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * The device's control type goes with the attribute so the setting is addressed for that mode;
     * the seq is kept in pendingAcId.
     */
    public final <T> void setDeviceAttribute(DeviceBean device, int attribute, T value) {
        pendingAcId = DeviceUpdateApi.sendDeviceSetting(
                device.getSn(), device.getControlType(), attribute, value);
        if (pendingAcId == -1) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Sets one identified property by SN; the seq is kept in pendingModeId.
     */
    public final <T> void setDeviceControl(DeviceBean device, int identifier, T value) {
        pendingModeId = DeviceUpdateApi.setDeviceProperty(device.getSn(), identifier, value);
        if (pendingModeId == -1) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * The toggle path passes -1 for dimming, temperature and colour with keepDimming false,
     * changing only powerOn.
     */
    public final void sendLightControl(DeviceBean device, int powerOn, double dimming,
                                       int temperature, int colour, boolean keepDimming) {
        pendingCtrlId = DeviceUpdateApi.sendLightControl(
                device.getSn(), device.getSubgroup(), device.getRoom(),
                powerOn, dimming,
                temperature, colour, keepDimming);
        if (pendingCtrlId == -1) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    // 只请求数据,并不会清空
    public final void requestScenes() {
        // Fourth and last step of the chain; a publish that cannot be sent goes straight to
        // onScenesFail.
        pendingSceneListId = DeviceUpdateApi.queryAutomations();
        if (pendingSceneListId == -1) {
            onScenesFail();
        }
    }

    // 加载最新数据
    public final void requestPlaceSettings() {
        // Starts the sync chain. autoRefresh is cleared first, so connect or device events that
        // arrive while it runs do not start a second chain.
        autoRefresh = false;

        pendingPlaceId = DeviceUpdateApi.syncPlaceInfo();
        if (pendingPlaceId == -1) {
            onPlaceSettingsFail();
        }
    }

    /**
     * Requests one page from begin with page size 999 and a fixed type list; begin is 0 for the
     * first page and the previous page's end afterwards.
     */
    public final void requestDevices(int begin) {
        List<Integer> typeList = new ArrayList<>();
        {
            typeList.add(2);
            typeList.add(11);
            typeList.add(9);
            typeList.add(5);
            typeList.add(20);
            typeList.add(7);
        }
        pendingDeviceListId = DeviceUpdateApi.queryDevicePage(begin, 999, null, typeList, null, DeviceUpdateApi.typeTwoList);
        if (pendingDeviceListId == -1) {
            onDevicesFail();
        }
    }

    /**
     * Saves the new settings, then starts device paging from 0.
     */
    public final void onPlaceSettingsLoaded() {
        AppStorage.savePlaceSettings(placeSettings);
        requestDevices(0);
    }

    /**
     * Ends the chain on a place failure: syncs are allowed again, loading is hidden, tips updated
     * and an error shown, and the cached data stays on screen.
     */
    public final void onPlaceSettingsFail() {
        autoRefresh = true;
        Timber.e("getPlaceSettingsFail");
        hideLoading();
        updateTipsText();
        showMessage(StringResUtil.getMessage(getContext(), R.string.err_get_place_settings));
    }

    /**
     * The class filter is an empty array. If the publish fails, groups are skipped and the chain
     * moves on to scenes.
     */
    public final void requestGroups() {
        JSONArray classes = new JSONArray();

        pendingGroupListId = DeviceUpdateApi.queryDeviceArray(classes);
        if (pendingGroupListId == -1) {
            saveGroupsAndRequestScenes();
        }
    }

    /**
     * Ends the chain like a place failure but leaves the tips line as is; groups and scenes are
     * not requested.
     */
    public final void onDevicesFail() {
        autoRefresh = true;
        Timber.e("getDevicesFail");
        hideLoading();
        showMessage(StringResUtil.getMessage(getContext(), R.string.err_get_device));
    }

    /**
     * Final success step: scenes are saved, everything redrawn, the toast shown once per visible
     * period, and syncs allowed again.
     */
    public final void onScenesLoaded() {
        AppStorage.saveSceneList(sceneList);

        refreshAllViews();
        hideLoading();

        if (firstSyncPending) {
            firstSyncPending = false;
            showSuccessToast(R.string.data_synchronized);
        }

        autoRefresh = true;
    }

    /**
     * Devices are saved before groups are requested, so a later failure keeps the new device list
     * in the cache.
     */
    public final void saveDevicesAndRequestGroups() {
        AppStorage.saveHomeDeviceList(deviceList);
        requestGroups();
    }

    private void requestPlaceAfterLight() {
        requestPlaceSettings();
    }

    private void requestPlaceAfterMusic() {
        requestPlaceSettings();
    }

    private void requestPlaceAfterSwitch() {
        requestPlaceSettings();
    }

    private void requestPlaceAfterGacia() {
        requestPlaceSettings();
    }

    private void requestPlaceAfterCurtain() {
        requestPlaceSettings();
    }

    private void requestPlaceAfterTc() {
        requestPlaceSettings();
    }

    /**
     * Groups are saved even after a timeout or failed publish, and scenes are requested next.
     */
    public final void saveGroupsAndRequestScenes() {
        AppStorage.saveGroupList(groupList);
        requestScenes();
    }

    /**
     * Ends the chain without an error message; sceneList keeps the data it already held.
     */
    public final void onScenesFail() {
        // 拿到了设备不计较场景的事
        refreshAllViews();
        hideLoading();
        autoRefresh = true;
    }

    /**
     * On becoming visible it registers with EventBus once, starts a sync if mqttReady and reloads
     * the weather. Going out of view unregisters, leaves sort mode, re-enables syncs and re-arms
     * the first-sync toast for the next appearance.
     */
    public final void onVisibilityChanged(boolean visibled) {
        if (!isHidden() && visibled) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            if (mqttReady) {
                requestPlaceRefresh();
            }
            loadWeather();
        } else {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if (sortMode) {
                setSortMode(false);
            }
            autoRefresh = true;
            firstSyncPending = true;
        }
    }
}
