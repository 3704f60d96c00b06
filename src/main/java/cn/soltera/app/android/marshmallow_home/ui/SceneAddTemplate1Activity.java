/*
 * Edits one scene built on a speed-and-loop template and saves it to the device over MQTT. The
 * scene holds a name, room, icon, speed, loop count, loop interval and an ordered list of device
 * executers. onStart calls loadConfig: a scene with a valid id first fetches its config, then
 * devices are fetched page by page into the shared devices list. Saving sends the scene with a
 * random token, then polls the task status with that token every two seconds until the reply
 * reports completed. Each request's sequence id is kept in a field so EventBus replies can be
 * routed, and savedConfig is the snapshot that back presses compare against.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.IconCatalog;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneIconChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneAddTemplate1Activity extends BaseActivity implements MyActivity.TitleBarBackInterceptor {

	/**
	 * The scene being edited. It is replaced by a new object when the server config arrives, which
	 * is why refreshExecuterList checks list identity.
	 */
	public SceneBean scene;
	/**
	 * Read from the intent. The value 2 makes onConfigLoaded clear the id and name, so the loaded
	 * config is saved as a new scene.
	 */
	public int editMode;
	/**
	 * JSON snapshot of the last loaded or saved state. While it is null, onStart (re)starts
	 * loading, and confirmExit compares the current scene to it.
	 */
	public JSONObject savedConfig;

	public TextView nameView;
	public TextView roomView;
	public TextView speedView;
	public TextView loopView;
	public TextView intervalView;
	public TextView iconView;
	public RecyclerView executerList;

	/**
	 * Sequence ids returned by DeviceUpdateApi, matched against each event's seq. -1 marks a
	 * request that could not be sent.
	 */
	public int getConfigRequestId = -1;
	public int getDevicesRequestId = -1;
	public int saveRequestId = -1;
	public int queryRequestId = -1;
	/**
	 * Random token sent with the save and reused by every status query for that save.
	 */
	public int saveToken = -1;

	public PlaceSettingsBean placeSettings;
	/**
	 * Devices collected across paged replies and cleared when paging restarts at 0. The adapter
	 * and failure dialog use it to turn serial numbers into names.
	 */
	public final List<DeviceBean> devices = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: initData must set scene and placeSettings before initTitleBarViews
		// reads scene.getIcon. The views must also exist before listeners are bound and
		// refreshViews runs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_add_template1);

		// 1. 初始化数据
		initData();

		// 2. 初始化标题栏和视图
		initTitleBarViews();
		// 3. 绑定点击事件
		bindClickListeners();
		// 4. 刷新显示
		refreshViews();

	}

	@Override
	public void onStart() {
		// Registration is paired with unregister in onStop. Loading only happens while savedConfig
		// is null, so returning to the screen after a successful load keeps the user's edits.
		super.onStart();
		// 5. 注册EventBus
		EventBus.getDefault().register(this);

		// 加载旧的场景配置
		if (null == savedConfig) {
			loadConfig();
		}
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMqttMessageEvent(MqttMessageEvent event) {
		// Each reply is routed by its sequence number to whichever request is waiting for it.
		// Replies to older, replaced requests match nothing and are dropped.
		final int msgId = event.getSeq();
		final int msgResult = event.getRet();
		if (msgId == getConfigRequestId) {
			// 获取场景配置
			SceneBean parsed = MqttResponseParser.parseScene(event);
			if (null != parsed) {
				scene = parsed;
				onConfigLoaded();
			} else {
				showGetConfigFailure();
			}
		} else if (msgId == getDevicesRequestId) {
			// 获取设备列表的结果
			PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, devices);
			if (!posInfo.isRangeValid()) {
				showDeviceGroupsFailure();
			} else if (posInfo.isLastPage()) {
				// 设备都查询完毕了
				onDevicesLoaded();
			} else {
				// 查询下组
				loadDeviceGroups(posInfo.getEnd());
			}
		} else if (msgId == saveRequestId) {
			// 保存的结果，启动查询
			if (msgResult != 0) {
				showSaveFailure(msgResult, null);
			} else {
				scheduleQuery(false);
			}
		} else if (msgId == queryRequestId) {
			// 查询结果
			JSONObject payload = event.getDataObject();
			if (msgResult == 0 && null != payload) {
				// completed == 1 means the device finished and the reply carries the scene id. Any
				// other value polls again after a two-second delay.
				int completed = event.getDataInt("completed", 0);
				if (completed == 1) {
					int id = event.getDataInt("id", 0);
					onSaveSuccess(id);
				} else {
					// 如果没有完成则2秒后再次发起查询
					scheduleQuery(true);
				}
			} else {
				// 保存失败
				showSaveFailure(msgResult, payload);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
		// A timed-out save is reported as errno 1. A timed-out status query is re-sent at once
		// rather than after the delay.
		int msgId = event.getSeq();
		if (msgId == getConfigRequestId) {
			showGetConfigFailure();
		} else if (msgId == getDevicesRequestId) {
			showDeviceGroupsFailure();
		} else if (msgId == saveRequestId) {
			showSaveFailure(1, null);
		} else if (msgId == queryRequestId) {
			scheduleQuery(false);
		}
	}


	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public boolean interceptBack() {
		return confirmExit();
	}

	/**
	 * Returns true when the back press is consumed because the unsaved-changes dialog is shown.
	 * Its positive button finishes without saving, and closing the dialog otherwise leaves the
	 * user editing.
	 */
	public final boolean confirmExit() {
		if (scene.isSameAsJson(savedConfig)) {
			return false;
		}
		new CommonDialog(this)
				.setTitle(getString(R.string.scene_add_not_saved_title))
				.setMessage(getString(R.string.scene_add_not_saved_message))
				.setPositiveText(getString(R.string.no_save))
				.setOnPositiveListener(this::exitWithoutSaving)
				.show();
		return true;
	}

	// 1. 初始化数据
	@Override
	public void initData() {
		super.initData();
		// placeSettings comes from a JSON string extra. Rows, room names and the room dialog all
		// read it.
		placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
		if (getIntent().hasExtra("scene")) {
			// A scene extra means an existing scene is being edited; editMode defaults to 0 when
			// absent.
			scene = SceneBean.parse(getIntent().getStringExtra("scene"));
			editMode = getIntent().getIntExtra("editMode", 0);
		} else {
			// 如果没有场景配置的参数，说明是新增的
			scene = new SceneBean(2, 1);
			scene.setEnable(true);
		}
	}

	// 3. 绑定点击事件
	@Override
	public void bindClickListeners() {
		super.bindClickListeners();
		// Every listed view routes to onClick, where the title bar action button means save.
		int[] viewIDs = new int[] {
			// 统一绑定
			R.id.btn_title_bar_action,
			R.id.tv_name,
			R.id.tv_room,
			R.id.tv_speed,
			R.id.tv_interval,
			R.id.tv_loop,
			R.id.tv_icon,
			R.id.btn_executer_add
		};
		for (int id : viewIDs) {
			findViewById(id).setOnClickListener(this);
		}
		// Registers interceptBack so the title bar back button goes through confirmExit.
		setBackInterceptor(this);

	}

	// 2. 初始化标题栏
	@Override
	public void initTitleBarViews() {
		super.initTitleBarViews();
		setTitle(R.string.scene_add1_title);
		showTitleBarActionText(R.string.save);

		// 初始化视图
		nameView = findViewById(R.id.tv_name);
		roomView = findViewById(R.id.tv_room);
		speedView = findViewById(R.id.tv_speed);
		loopView = findViewById(R.id.tv_loop);
		intervalView = findViewById(R.id.tv_interval);
		iconView = findViewById(R.id.tv_icon);
		refreshIconView();
		executerList = findViewById(R.id.rv_executer);
		executerList.setLayoutManager(new LinearLayoutManager(this));
	}


	@Override
	public void onTitleBarClick() {
		// 点击标题栏时回到顶部
		executerList.smoothScrollToPosition(0);
	}

	/**
	 * Shows scene.getExecuters() directly, so edits to that list appear after a notify.
	 */
	public class ExecuterAdapter extends BaseQuickAdapter<SceneBean.Executer, BaseViewHolder> {

		public ExecuterAdapter(int layoutResId, List<SceneBean.Executer> data) {
			super(layoutResId, data);
		}

		@Override
		public void convert(BaseViewHolder helper, SceneBean.Executer item) {
			// Rows whose op is not 1 are left unfilled.
			if (item.getOp() != 1) {
				return;
			}
			int position = getItemPosition(item);
			final DeviceBean device = DeviceBean.findBySn(devices, item.getSn());
			// The sequence label is 1-based: position 0 shows "1".
			helper.setText(R.id.tv_seq, position + 1 + "");
			// An executer whose serial number is no longer in devices shows the invalid-device
			// label and its raw serial number.
			if (null == device) {
				// 设备不存在时显示设备ID
				helper.setText(R.id.tv_name, R.string.device_invalid);
				helper.setText(R.id.tv_room, item.getSn());
			} else {
				helper.setText(R.id.tv_name, DeviceBean.getShownName(device));
				PlaceSettingsBean localPlaceSettings = placeSettings;
				helper.setText(R.id.tv_room, localPlaceSettings.getRoomName(device.getRoom()));
			}
			// The up button is disabled on the first row and the down button on the last, so
			// moveExecuter never swaps outside the list. With 3 rows, row 2 has no working down
			// button.
			helper.setEnabled(R.id.btn_upward, position != 0);
			helper.setEnabled(R.id.btn_downward, position != getData().size() - 1);
			setListItemBackground(helper.findView(R.id.root), position, getItemCount());
		}
	}

	/**
	 * With later=true, queryResultNow runs after 2000 ms and sends the query. Each query stores a
	 * new queryRequestId, so only the latest reply is handled.
	 */
	public final void scheduleQuery(boolean later) {
		if (later) {
			ThreadUtils.runOnUiThreadDelayed(this::queryResultNow, 2000L);
		} else {
			queryRequestId = DeviceUpdateApi.queryTaskStatus(saveToken);
		}
	}

	private void queryResultNow() {
		scheduleQuery(false);
	}

	/**
	 * With no executer, one new executer with op 1 is added per chosen device. With insertPos -1
	 * they are appended; otherwise they go in order from insertPos. For example, insertPos 2 with
	 * devices A and B puts A at 2 and B at 3, leaving insertPos at 4.
	 */
	private void applyDeviceChoice(int insertPos, SceneBean.Executer executer, List<DeviceBean> data) {
		if (null == executer) {
			// 新加入的设备，未指定位置时追加到尾部
			for (DeviceBean device : data) {
				SceneBean.Executer item = new SceneBean.Executer(
					1,
					device.getDevType(),
					device.getSn(),
					device.getSubgroup(),
					device.getRoom());
				if (insertPos == -1) {
					scene.getExecuters().add(item);
				} else {
					scene.getExecuters().add(insertPos, item);
					// 插入位置递增
					++insertPos;
				}
			}
		} else {
			// 更新原有的项
			DeviceBean first = data.get(0);
			executer.setDevType(first.getDevType());
			executer.setSubgroup(first.getSubgroup());
			executer.setSn(first.getSn());
			executer.setRoom(first.getRoom());
		}
		refreshExecuterList();
		// 滚动到对应的位置
		if (insertPos == -1) {
			executerList.scrollToPosition(scene.getExecuters().size() - 1);
		} else {
			executerList.scrollToPosition(insertPos);
		}

	}

	private boolean retryGetConfig() {
		// 重新开始获取配置
		loadConfig();
		return true;
	}

	private boolean exitActivity() {
		finish();
		return true;
	}

	private boolean retryGetDeviceGroups() {
		loadDeviceGroups(0);
		return true;
	}

	// 不保存，直接退出
	private boolean exitWithoutSaving() {
		finish();
		return true;
	}

	private boolean retrySave() {
		saveScene();
		return true;
	}

	// 保存的后续查询结果
	public final void onSaveSuccess(int id) {
		dismissLoading();
		showShortToast(R.string.scene_add_save_success);
		// 更新场景ID
		scene.setId(id);
		savedConfig = scene.toJson();
	}

	/**
	 * The dialog is passed in because the choice listener has no other reference to dismiss it.
	 */
	private void applyIconChoice(SceneIconChoiceDialog dialog, IconCatalog.CatalogItem item) {
		scene.setIcon(item.getValue());
		refreshIconView();
		dialog.dismiss();
	}

	private void applyRoomChoice(RoomBean room) {
		scene.setRoom(room.getId());
		refreshViews();
	}

	private boolean applySpeedChoice(List<ChoiceItem> data) {
		// Only the first selected item is used. Its data holds the speed value set in
		// showSpeedChoice.
		ChoiceItem choiceItem = data.get(0);
		scene.getTemplate().setSpeed(((int) choiceItem.getData()));
		refreshViews();
		return true;
	}

	private boolean onExecuterChoice(SceneBean.Executer executer, List<ChoiceItem> data) {
		ChoiceItem choiceItem = data.get(0);
		// Commands 0 to 3 are the menu items built in showExecuterMenu. For an executer at index
		// 1, "insert before" opens the chooser at position 1 and "insert after" at position 2.
		int command = (int) choiceItem.getData();
		if (command == 0) {
			// 删除这个设备
			scene.getExecuters().remove(executer);
			refreshExecuterList();
		} else if (command == 1) {
			// 替换当前设备
			showDeviceChoice(executer, indexOfExecuter(executer));
		} else if (command == 2) {
			// 从当前设备前插入一个
			showDeviceChoice(null, indexOfExecuter(executer));
		} else if (command == 3) {
			// 从当前设备后插入一个
			showDeviceChoice(null, indexOfExecuter(executer) + 1);
		}
		return true;
	}

	private void moveExecuter(BaseQuickAdapter adapter, View view, int position) {
		// Any view other than the down button counts as the up button. Only those two child ids
		// are registered.
		int neighbor = -1;
		if (view.getId() == R.id.btn_downward) {
			// 向下移动
			neighbor = position + 1;
		} else {
			// 向上移动，默认
			neighbor = position - 1;
		}
		Collections.swap(scene.getExecuters(), position, neighbor);
		refreshExecuterList();

	}

	private void showExecuterMenu(BaseQuickAdapter adapter, View view, int position) {
		// 显示设备菜单
		SceneBean.Executer executer = (SceneBean.Executer) adapter.getItem(position);
		List<ChoiceItem> items = new ArrayList<>();
		items.add(new ChoiceItem(0, getString(R.string.del)));
		items.add(new ChoiceItem(1, getString(R.string.replace)));
		items.add(new ChoiceItem(2, getString(R.string.insert_before)));
		items.add(new ChoiceItem(3, getString(R.string.insert_after)));
		new ChoiceDialog(SceneAddTemplate1Activity.this)
				.setTitleText2(describeExecuter(executer))
				.setItems(items)
				.setFilterListener((selectedItems) -> onExecuterChoice(executer, selectedItems))
				.show();

	}

	public final void refreshViews() {
		nameView.setText(scene.getName());
		refreshIconView();
		roomView.setText(placeSettings.getRoomName(scene.getRoom()));
		// A loop count of 0 is displayed as infinite.
		if (scene.getTemplate().getLoopTimes() == 0) {
			loopView.setText(R.string.scene_add1_loop_infinite);
		} else {
			loopView.setText(String.valueOf(scene.getTemplate().getLoopTimes()));
		}
		intervalView.setText(getString(R.string.scene_add1_interval_value, scene.getTemplate().getLoopInterval()));
		// When the scene plays exactly once, the interval field is disabled.
		if (scene.getTemplate().getLoopTimes() == 1) {
			intervalView.setEnabled(false);
		} else {
			intervalView.setEnabled(true);
		}
		// Speeds from -5 to 5 have labels; any other value leaves the previous text in place.
		switch (scene.getTemplate().getSpeed()) {
			case 0:
				speedView.setText(R.string.scene_add1_speed0);
				break;
			case 1:
				speedView.setText(R.string.scene_add1_speed1);
				break;
			case 2:
				speedView.setText(R.string.scene_add1_speed2);
				break;
			case 3:
				speedView.setText(R.string.scene_add1_speed3);
				break;
			case 4:
				speedView.setText(R.string.scene_add1_speed4);
				break;
			case 5:
				speedView.setText(R.string.scene_add1_speed5);
				break;
			case -1:
				speedView.setText(R.string.scene_add1_speed_1);
				break;
			case -2:
				speedView.setText(R.string.scene_add1_speed_2);
				break;
			case -3:
				speedView.setText(R.string.scene_add1_speed_3);
				break;
			case -4:
				speedView.setText(R.string.scene_add1_speed_4);
				break;
			case -5:
				speedView.setText(R.string.scene_add1_speed_5);
				break;
		}
		refreshExecuterList();
	}

	public final void refreshIconView() {
		iconView.setText(IconCatalog.getSceneName(scene.getIcon()));
	}

	public final void refreshExecuterList() {
		// The adapter is created on the first call. Later, a replaced executer list (after a
		// config load) is swapped in with setNewInstance, and the same list is simply redrawn.
		ExecuterAdapter adapter = (ExecuterAdapter) executerList.getAdapter();
		if (null == adapter) {
			adapter = new ExecuterAdapter(R.layout.item_scene_add1_executer, scene.getExecuters());
			adapter.setOnItemClickListener(this::showExecuterMenu);
			adapter.addChildClickViewIds(R.id.btn_upward, R.id.btn_downward);
			adapter.setOnItemChildClickListener(this::moveExecuter);
			executerList.setAdapter(adapter);
			adapter.setUseEmpty(true);
			adapter.setEmptyView(R.layout.item_no_data);
		} else if (adapter.getData() != scene.getExecuters()) {
			adapter.setNewInstance(scene.getExecuters());
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.tv_name) {
			showNameDialog();
		} else if (id == R.id.tv_room) {
			showRoomChoice();
		} else if (id == R.id.tv_speed) {
			showSpeedChoice();
		} else if (id == R.id.tv_loop) {
			showLoopDialog();
		} else if (id == R.id.tv_interval) {
			showIntervalDialog();
		} else if (id == R.id.tv_icon) {
			showIconChoice();
		} else if (id == R.id.btn_executer_add) {
			showDeviceChoice(null, -1);
		} else if (id == R.id.btn_title_bar_action) {
			saveScene();
		}
	}

	public final void saveScene() {
		// An empty name is rejected before anything is sent.
		if (TextUtils.isEmpty(scene.getName())) {
			showLongToast(R.string.err_scene_add_null_name);
			return;
		}
		showLoading();
		// nextInt(0x7FFFFFFE) gives 0 to 0x7FFFFFFD, so the token falls in 1 to 0x7FFFFFFE and
		// never equals the initial -1 or 0.
		saveToken = new Random().nextInt(0x7FFFFFFE) + 1;

		saveRequestId = DeviceUpdateApi.executeSceneTask(scene, saveToken);
		// -1 means the request could not be sent, and this is shown like a failed save.
		if (saveRequestId == -1) {
			showSaveFailure(1, null);
		}
	}

	public final void showSaveFailure(int errno, JSONObject status) {
		dismissLoading();
		// 安装场景失败或设备不在线无法安装
		StringBuilder contentBuilder;
		String title;
		JSONArray exceptionsJsonArray = null;
		// When a status payload is present, its exceptions array lists the serial numbers of
		// devices the scene could not be installed on.
		if (null != status) {
			try {
				exceptionsJsonArray = status.getJSONArray("exceptions");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// For errno 1, the id in the status is kept so a retry saves under the same scene id.
			if (errno == 1) {
				// 更新场景ID
				try {
					int id = status.getInt("id");
					scene.setId(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		contentBuilder = new StringBuilder();
		// errno 2 gets the duplicate-name message and only one button. Other errors offer a retry
		// through retrySave.
		if (errno == 2) {
			title = getString(R.string.err_scene_add_save_config_title);
			contentBuilder.append(getString(R.string.err_scene_add_exist_name));
		} else if (null != exceptionsJsonArray) {
			title = getString(R.string.err_scene_add_install_config_title);
			contentBuilder.append(getString(R.string.err_scene_add_install_config_message));
			try {
				// Each device becomes a numbered line such as "1. <full name>". An unknown serial
				// number is printed as it is.
				for (int i = 0; i < exceptionsJsonArray.length(); ++i) {
					String deviceDuid = exceptionsJsonArray.getString(i);
					DeviceBean e = DeviceBean.findBySn(devices, deviceDuid);
					contentBuilder.append(new StringBuilder().append(i + 1).append(". ").toString());
					// 设备已不存在时显示设备ID
					contentBuilder.append((null != e
							? DeviceBean.getFullName(placeSettings.findRoom(e.getRoom()), e)
							: deviceDuid)
							+ "\n");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			contentBuilder.append(getString(R.string.err_scene_add_save_config_message));
			title = getString(R.string.err_scene_add_save_config_title);
		}
		CommonDialog dialog = new CommonDialog(this);
		dialog.setMessage(contentBuilder.toString())
			.setTitle(title);
		if (errno != 2) {
			dialog.setOnPositiveListener(this::retrySave);
			dialog.setPositiveText(getString(R.string.retry));
		} else {
			// 只显示一个按钮
			dialog.setSingleButton(true);
		}
		dialog.show();
	}

	public final void showSpeedChoice() {

		// Options are listed from 5 down to -5, and the scene's current speed is marked selected.
		List<ChoiceItem> items = new ArrayList<>();
		items.add(new ChoiceItem(5, getString(R.string.scene_add1_speed5), scene.getTemplate().getSpeed() == 5));
		items.add(new ChoiceItem(4, getString(R.string.scene_add1_speed4), scene.getTemplate().getSpeed() == 4));
		items.add(new ChoiceItem(3, getString(R.string.scene_add1_speed3), scene.getTemplate().getSpeed() == 3));
		items.add(new ChoiceItem(2, getString(R.string.scene_add1_speed2), scene.getTemplate().getSpeed() == 2));
		items.add(new ChoiceItem(1, getString(R.string.scene_add1_speed1), scene.getTemplate().getSpeed() == 1));
		items.add(new ChoiceItem(0, getString(R.string.scene_add1_speed0), scene.getTemplate().getSpeed() == 0));
		items.add(new ChoiceItem(-1, getString(R.string.scene_add1_speed_1), scene.getTemplate().getSpeed() == -1));
		items.add(new ChoiceItem(-2, getString(R.string.scene_add1_speed_2), scene.getTemplate().getSpeed() == -2));
		items.add(new ChoiceItem(-3, getString(R.string.scene_add1_speed_3), scene.getTemplate().getSpeed() == -3));
		items.add(new ChoiceItem(-4, getString(R.string.scene_add1_speed_4), scene.getTemplate().getSpeed() == -4));
		items.add(new ChoiceItem(-5, getString(R.string.scene_add1_speed_5), scene.getTemplate().getSpeed() == -5));
		new ChoiceDialog(SceneAddTemplate1Activity.this)
			.setTitleText2(getString(R.string.scene_add1_speed))
			.setItems(items)
			.setFilterListener(this::applySpeedChoice)
			.show();
	}

	public final void showRoomChoice() {

		new RoomDialog(this)
			.setRooms(placeSettings.getRoomsAll(true))
			.setSelectedRoom(placeSettings.findRoom(scene.getRoom()))
			.setListener(this::applyRoomChoice)
			.show();
	}

	public final void loadConfig() {
		// A valid id fetches the stored config, whose reply is handled under getConfigRequestId.
		// Otherwise devices are loaded directly, and the untouched scene is snapshotted so leaving
		// without changes asks nothing.
		if (scene.hasValidId()) {
			showLoading();
			getConfigRequestId = DeviceUpdateApi.executeScene(scene.getId());
			if (getConfigRequestId == -1) {
				showGetConfigFailure();
			}
		} else {
			loadDeviceGroups(0);
			savedConfig = scene.toJson();
		}
	}

	public final void showGetConfigFailure() {
		dismissLoading();
		new CommonDialog(SceneAddTemplate1Activity.this)
				.setMessage(getString(R.string.err_scene_add_get_config_message))
				.setTitle(getString(R.string.err_scene_add_get_config_title))
				.setPositiveText(getString(R.string.retry))
				.setNegativeText(getString(R.string.back))
				.setOnPositiveListener(this::retryGetConfig)
				.setOnNegativeListener(this::exitActivity)
				.show();
	}

	public final void onConfigLoaded() {
		// In editMode 2 the id is set to 0 and the name cleared, so the loaded scene is saved as a
		// new one. normalize runs before the snapshot, so changes it makes do not count as unsaved
		// edits.
		dismissLoading();

		if (editMode == 2) {
			// 从模板导入新增的，清空id和名称
			scene.setId(0);
			scene.setName("");
			nameView.setText(scene.getName());
		}

		scene.normalize();
		savedConfig = scene.toJson();
		loadDeviceGroups(0);
	}

	public final void loadDeviceGroups(int start) {
		// The loading indicator is shown for every page and dismissed only on the last page or on
		// failure.
		showLoading();
		if (start == 0) {
			// 从头获取，先清空旧的
			devices.clear();
		}
		getDevicesRequestId = DeviceUpdateApi.queryDevicesByOneType(start);
		if (getDevicesRequestId == -1) {
			showDeviceGroupsFailure();
		}
	}

	public final void showDeviceGroupsFailure() {
		dismissLoading();
		// The only action is to retry, and retrying restarts paging from 0.
		new CommonDialog(this)
				.setMessage(getString(R.string.err_scene_add_get_device_groups_message))
				.setTitle(getString(R.string.err_scene_add_get_device_groups_title))
				.setPositiveText(getString(R.string.retry))
				.setOnPositiveListener(this::retryGetDeviceGroups)
				.show();
	}

	public final void onDevicesLoaded() {
		dismissLoading();
		refreshViews();
	}

	public final void showIconChoice() {
		SceneIconChoiceDialog dialog = new SceneIconChoiceDialog(this, IconCatalog.getSceneList());
		dialog.setIconChosenListener((item) -> applyIconChoice(dialog, item))
				.show();
	}

	public final void showDeviceChoice(final SceneBean.Executer executer, int insertPos) {
		// When replacing, the replaced executer's serial number is listed first and single-select
		// is turned on. Every executer already in the scene is also passed as initially selected.
		List<DeviceBean> selectedDevice = new ArrayList<>();
		boolean singleSelect = false;
		if (null != executer) {
			// 变更
			selectedDevice.add(new DeviceBean(executer.getSn()));
			singleSelect = true;
		}
		for (SceneBean.Executer item : scene.getExecuters()) {
			selectedDevice.add(new DeviceBean(item.getSn()));
		}
		new DeviceChoiceDialog(this)
				.setPlaceSettings(placeSettings)
				.setDevices(devices)
				.setInitialDevices(selectedDevice)
				.filterByIds(1)
				.setFilterKind(1)
				.setOptional(false)
				.setSingleSelect(singleSelect)
				.setSelectListener((data) -> applyDeviceChoice(insertPos, executer, (List<DeviceBean>) data))
				.show();
	}

	/**
	 * Linear search using matchesExecuter. If nothing matches, it returns the list size, so an
	 * insert lands at the end; with 3 executers that value is 3.
	 */
	public int indexOfExecuter(SceneBean.Executer executer) {
		int index = 0;
		for (SceneBean.Executer item : scene.getExecuters()) {
			if (executer.matchesExecuter(item)) {
				return index;
			}
			++index;
		}
		return index;
	}


	/**
	 * Executers whose op is not 1 get an empty menu title.
	 */
	public final String describeExecuter(SceneBean.Executer executer) {
		if (executer.getOp() == 1) {
			return DeviceBean.findShownName(devices, executer.getSn());
		}
		return "";
	}

	public final void showNameDialog() {
		// Names are capped at 32 characters, and the dialog uses the given message for empty
		// input.
		new CommonEditTextDialog<>(this)
				.setTitleText(getString(R.string.scene_add_name))
				.setMaxLength(32)
				.setText(scene.getName())
				.setEmptyError(getString(R.string.err_scene_add_null_name))
				.setConfirmListener(this::setNameFromText)
				.show();
	}

	private boolean setNameFromText(String value) {
		scene.setName(value);
		refreshViews();
		return true;
	}

	public final void showIntervalDialog() {
		// Numeric input of at most 5 digits keeps the parsed value within int range.
		new CommonEditTextDialog<>(this)
				.setTitleText(getString(R.string.scene_add1_interval))
				.setHint(R.string.scene_add1_interval_hint)
				.setMaxLength(5)
				.setText(scene.getTemplate().getLoopInterval() + "")
				.setEmptyError(R.string.err_scene_add1_interval)
				.setInputType(InputType.TYPE_CLASS_NUMBER)
				.setConfirmListener(this::setIntervalFromText)
				.show();

	}

	/**
	 * The value is parsed as is, with no range check beyond the dialog's limits.
	 */
	private boolean setIntervalFromText(String value) {
		scene.getTemplate().setLoopInterval(Integer.parseInt(value));
		refreshViews();
		return true;
	}

	public final void showLoopDialog() {
		String text;
		// A loop count of 0 (infinite) is shown as an empty field rather than "0".
		if (scene.getTemplate().getLoopTimes() != 0) {
			text = scene.getTemplate().getLoopTimes() + "";
		} else {
			text = "";
		}
		new CommonEditTextDialog<>(this)
				.setTitleText(getString(R.string.scene_add1_loop))
				.setHint(getString(R.string.scene_add1_loop_hint))
				.setMaxLength(5)
				.setText(text)
				.setEmptyError(R.string.err_scene_add1_loop)
				.setInputType(InputType.TYPE_CLASS_NUMBER)
				.setConfirmListener(this::setLoopFromText)
				.show();
	}

	/**
	 * Entering 0 sets infinite looping, and entering 1 disables the interval field on refresh.
	 */
	private boolean setLoopFromText(String value) {
		scene.getTemplate().setLoopTimes((Integer.parseInt(value)));
		refreshViews();
		return true;
	}
}
