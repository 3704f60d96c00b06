/*
 * Runs the third step of adding an IG1 device. The user picks a room, a network mode and, in mode
 * 1, a Wi-Fi SSID and password, and the screen then starts setup over MQTT. Each DeviceUpdateApi
 * call returns a sequence id that is stored in a field, or -1 if the send failed. Replies arrive
 * as EventBus events on the main thread and are matched against those ids to choose the next step.
 * onStart scans Wi-Fi; a successful scan reply requests place settings; the add button sends
 * createPlaceSetup; an accepted reply starts a countdown that polls task status; a completed
 * status ends in a success or error dialog.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.WifiUtils;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DelayDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 添加 - 添加设备（IG1-第3步）
 */
public class AddIG1Step3Activity extends BaseActivity {
	/**
	 * Intent extra keys. Any non-empty gateway value switches to slave mode, and only in slave
	 * mode is the placeSettings extra parsed as JSON.
	 */
	private static final String EXTRA_GATEWAY = "gateway";
	private static final String EXTRA_PLACE = "placeSettings";

	public String gateway;

	public Button addButton;
	public TextView roomView;
	public TextView networkView;
	public TextView ssidView;
	public TextView passwordView;

	/**
	 * Defaults to 0. Slave mode hides network mode 2, skips the place-settings request and syncs
	 * center status when the countdown is cancelled.
	 */
	public int slaveFlag;          // 0=主机模式, 1=副机模式
	public int networkMode = 1; // 网络模式, 1=主机和设备同一网络, 2=使用设备网络
	public RoomBean room;          // 房间
	public PlaceSettingsBean placeSettings; // 产品的房间、常用地址等设置

	public String ssid = "";       // SSID
	public String password = "";   // 密码

	/**
	 * Kept so a scan reply can rebuild the SSID dialog while it is open.
	 */
	public List<String> ssidList;  // wifi SSID列表
	public ChoiceDialog ssidDialog;       // wifi ssid选择对话框
	/**
	 * Kept so the success and error dialogs can dismiss it first.
	 */
	public CountDownDialog countDownDialog; // 添加的卡片, 倒计时对话框

	// 请求ID
	public int requestId; // 添加的requestId
	/**
	 * -1 means no request is pending and is also the failed-send return, so a reply is only
	 * handled while its stored id matches its seq.
	 */
	public int addRequestId = -1;          // 添加设备请求ID
	public int addCompletedRequestId = -1; // 添加设备请求, 查询完成的请求ID
	public int scanWifiRequestId = -1;     // 扫描wifi请求ID
	public int placeSettingsRequestId = -1;// 网关房间、常用地址、常用属性请求ID

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initData must run before initTitleBarViews, which reads slaveFlag. refreshViews needs
		// both room and the found views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_ig1_step3);
		initData();
		initTitleBarViews();
		bindClickListeners();
		refreshViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered before scanWifi so that the scan reply can be delivered. It is unregistered
		// in onStop, so replies that arrive while stopped are dropped.
		EventBus.getDefault().register(this);

		scanWifi();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		gateway = intent.getStringExtra(EXTRA_GATEWAY);
		if (!TextUtils.isEmpty(gateway)) {
			slaveFlag = 1;
		}

		// 获取场景属性
		if (slaveFlag == 1) {
			placeSettings = PlaceSettingsBean.fromJson(intent.getStringExtra(EXTRA_PLACE));
		}
		// The default room is the first one in the place settings; without settings, a locally
		// built room is used.
		if (placeSettings != null && placeSettings.getRooms().size() > 0) {
			room = placeSettings.getRooms().get(0);
		} else {
			room = new RoomBean(1, 1, getString(R.string.room1));
		}
	}

	@Override
	public void bindClickListeners() {
		super.bindClickListeners();
		addButton.setOnClickListener(this);
		roomView.setOnClickListener(this);
		networkView.setOnClickListener(this);
		ssidView.setOnClickListener(this);
		passwordView.setOnClickListener(this);
	}

	@Override
	public void initTitleBarViews() {
		super.initTitleBarViews();
		setTitle(R.string.add_IG1_step3_title);

		addButton = findViewById(R.id.btn_add);
		roomView = findViewById(R.id.tv_room);
		networkView = findViewById(R.id.tv_network);
		passwordView = findViewById(R.id.tv_password);
		ssidView = findViewById(R.id.tv_ssid);

		TextView modeView = findViewById(R.id.tv_mode);
		TextView tipsView = findViewById(R.id.tv_tips);
		// In slave mode a note dialog opens as soon as the screen is created.
		if (slaveFlag == 1) {
			modeView.setText(R.string.IG1_mode_slave);
			// 提示，当前是副机模式
			new CommonDialog(this).setTitle(getString(R.string.tips))
					.setMessage(R.string.add_IG1_step3_note)
					.setPositiveText(R.string.go_on)
					.setSingleButton(true).show();
			tipsView.setText(R.string.add_IG1_step3_tips2);
		} else {
			modeView.setText(R.string.IG1_mode_master);
			tipsView.setVisibility(View.GONE);
		}
	}

	public final void refreshViews() {
		roomView.setText(room.getName());

		// This tips view is the same one hidden in master mode by initTitleBarViews, so text set
		// here only shows when it is visible.
		TextView tvTips = findViewById(R.id.tv_tips);
		if (networkMode == 1) {
			networkView.setText(R.string.add_IG1_step3_network_mode_1);
			tvTips.setText("");
		} else if (networkMode == 2) {
			networkView.setText(R.string.add_IG1_step3_network_mode_2);
			tvTips.setText(R.string.add_IG1_step3_tips1);
		}

		// Only mode 1 sends Wi-Fi credentials, so the SSID and password rows are hidden in mode 2.
		if (networkMode == 1) {
			ssidView.setText(ssid);
			passwordView.setText(password);
			ssidView.setVisibility(View.VISIBLE);
			passwordView.setVisibility(View.VISIBLE);
		} else {
			ssidView.setVisibility(View.GONE);
			passwordView.setVisibility(View.GONE);
		}
	}

	public final void startAddDevice() {
		// The phone's current SSID must be empty or contain "IoT_". For example, "HomeNet" stops
		// here and "IoT_1234" passes.
		String phoneSsid = WifiUtils.getSsid(this);
		if (!TextUtils.isEmpty(phoneSsid) && !phoneSsid.contains("IoT_")) {
			new CommonDialog(this).setTitle(getString(R.string.error))
					.setMessage(getString(R.string.add_IG1_step3_err_phone_wifi, "IoT_xxxx"))
					.setSingleButton(true).show();
			return;
		}

		// Mode 1 needs an SSID; the password may stay empty.
		if (networkMode == 1 && TextUtils.isEmpty(ssid)) {
			showShortToast(R.string.add_IG1_step3_wifi_null);
			return;
		}

		showLoading();

		// nextInt(MAX_VALUE - 1) gives 0..MAX_VALUE-2, so adding 1 yields 1..MAX_VALUE-1, never 0
		// or the -1 marker. The countdown polls with this same id.
		requestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
		if (networkMode == 1) { // 主机网络
			// wifi参数
			addRequestId = DeviceUpdateApi.createPlaceSetup(
					slaveFlag, room.getId(), ssid, password, requestId);
		} else {
			// Mode 2 sends no Wi-Fi credentials.
			addRequestId = DeviceUpdateApi.createPlaceSetup(
					slaveFlag, room.getId(), null, null, requestId);
		}
		if (addRequestId == -1) {
			showErrorDialog(-1);
		}
	}

	/**
	 * status is a reply ret code, or -1 for a failed or timed-out send, or -2 when the countdown
	 * expires. Loading and any countdown are cleared first so dialogs do not stack.
	 */
	public final void showErrorDialog(int status) {
		dismissLoading();

		if (countDownDialog != null && countDownDialog.isShowing()) {
			countDownDialog.dismiss();
		}

		CommonDialog dialog = new CommonDialog(this);
		dialog.setTitle(getString(R.string.err_add_device));
		if (status == 101) {
			// 101 is the only code that closes the screen on confirm.
			dialog.setSingleButton(true).setMessage(R.string.err_add_ig1_exists).setOnPositiveListener(() -> closeScreen());
		} else if (status == 103) {
			dialog.setSingleButton(true).setMessage(R.string.err_add_ig1_wifi_ssid).setPositiveText(R.string.cancel);
		} else if (status == 104) {
			dialog.setSingleButton(true).setMessage(R.string.err_add_ig1_wifi_password).setPositiveText(R.string.cancel);
		} else if (status == 105) {
			dialog.setSingleButton(true).setMessage(R.string.err_add_ig1_wifi_connect).setPositiveText(R.string.cancel);
		} else {
			// Every other code offers retry, which reruns startAddDevice with a fresh requestId.
			dialog.setMessage(getString(R.string.err_add_ig1_network, "IoT_xxxx"))
					.setPositiveText(R.string.retry)
					.setOnPositiveListener(() -> retryAdd());
		}
		dialog.show();
	}

	public final void showRoomDialog() {
		// Without settings, this only asks for them and returns, so the user has to tap again
		// after the reply. In slave mode that request does nothing.
		if (placeSettings == null) {
			requestPlaceSettings();
			return;
		}
		new RoomDialog(this)
				.setRooms(placeSettings.getRooms())
				.setSelectedRoom(room)
				.setListener(bean -> {
					room = bean;
					refreshViews();
				}).show();
	}

	public final void showNetworkModeDialog() {
		List<ChoiceItem> choiceList = new ArrayList<>();
		choiceList.add(new ChoiceItem(
				1, getString(R.string.add_IG1_step3_network_mode_1), networkMode == 1));
		// Mode 2 is offered only in master mode.
		if (slaveFlag == 0) {
			choiceList.add(new ChoiceItem(
					2, getString(R.string.add_IG1_step3_network_mode_2), networkMode == 2));
		}
		new ChoiceDialog(this).setTitleText2(getString(R.string.add_IG1_step3_network_mode))
				.setItems(choiceList)
				.setSelectListener(choiceItem -> {
					// The item data is the mode number given when the item was built.
					networkMode = (int) choiceItem.getData();
					refreshViews();
				}).show();
	}

	public final void showSsidDialog() {
		List<ChoiceItem> list = new ArrayList<>();
		// The manual-entry item has pos -1. Scanned SSIDs use their list index as pos, empty names
		// are skipped, and the current ssid is pre-selected.
		list.add(new ChoiceItem("", getString(R.string.add_IG1_step3_ssid_manual), -1, false));
		for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
			String ssid = ssidList.get(i);
			if (!TextUtils.isEmpty(ssid)) {
				list.add(new ChoiceItem("", ssid, i, ssid.equals(this.ssid)));
			}
		}

		// The dialog is rebuilt rather than updated, so an open one is closed first.
		if (ssidDialog != null && ssidDialog.isShowing()) {
			ssidDialog.dismiss();
		}

		ssidDialog = new ChoiceDialog(this);
		ssidDialog.setTitleText2(getString(R.string.wifi_ssid))
				.setItems(list).setMode(2)
				.setSelectListener(choiceItem -> {
					// 第一项为手动输入
					if (choiceItem.getPos() == -1) {
						showSsidInputDialog();
					} else {
						ssid = choiceItem.getText();
						refreshViews();
					}
				}).setRefreshListener(() -> {
					// Rescans; the scan reply calls this method again if the dialog is still
					// showing.
					scanWifi();
				}).show();
	}

	public final void showSsidInputDialog() {
		// SSID length is capped at 32 characters, and empty input is rejected through
		// setEmptyError.
		new CommonEditTextDialog<>(this).setTitleText(getString(R.string.wifi_ssid))
				.setMaxLength(32).setHint(R.string.wifi_2G)
				.setText(ssid).setEmptyError(R.string.add_IG1_step3_wifi_null)
				.setConfirmListener(txt -> {
					ssid = txt;
					refreshViews();
					return true;
				}).show();
	}

	public final void showPasswordInputDialog() {
		new CommonEditTextDialog<>(this).setText(password)
				.setTitleText(getString(R.string.add_IG1_step3_wifi_password))
				.setInputType(144).setMaxLength(31).setHint(R.string.password_hint_wifi)
				.setConfirmListener(txt -> {
					password = txt;
					refreshViews();
					return true;
				}).show();
	}

	private void closeScreen() {
		finish();
	}

	private void retryAdd() {
		startAddDevice();
	}

	// 添加设备, 开始计时
	public final void startCountDown() {
		// The countdown runs 60 s, first polls after 3 s and then every second.
		dismissLoading();
		countDownDialog = new CountDownDialog(this);
		countDownDialog
				.setDuration(60 * 1000)
				.setStartDelay(3 * 1000)
				.setTickInterval(1 * 1000)
				.setInterval(1000)
				.setListener(new CountDownDialog.CountDownTickListener() {
					@Override
					public boolean onTick(long duration) {
						// Each tick sends a new status poll, and its seq replaces the stored one,
						// so only the reply to the latest poll is matched. The return value is
						// whether that send failed.
						addCompletedRequestId = DeviceUpdateApi.queryTaskStatus(requestId);
						return addCompletedRequestId == -1;
					}

					@Override
					public void onFinish() {
						// A timeout goes through the generic error with retry.
						showErrorDialog(-2);
					}

					@Override
					public void onCancel() {
						countDownDialog.dismiss();
						// Slave mode syncs device info at once on cancel.
						if (slaveFlag == 1) {// 如果是副机模式,马上进行设备信息同步
							DeviceUpdateApi.queryCenterStatus();
						}
					}
				}).show();
	}

	public final void showSuccessDialog(int status) {
		dismissLoading();

		if (countDownDialog != null && countDownDialog.isShowing()) {
			countDownDialog.dismiss();
		}

		DelayDialog dialog = new DelayDialog(this);
		dialog.setTitle(getString(R.string.add_devices_success));
		// 102 is also a success, but with a different message.
		if (status == 102) {
			dialog.setMessage(R.string.add_IG1_step3_success_message_password);
		} else {
			dialog.setMessage(R.string.add_IG1_step3_success_message);
		}
		// In mode 1 the OK button unlocks after 5 s.
		if (networkMode == 1) {
			dialog.setOkSeconds(5)
					.setOkText(getString(R.string.format_ok_delay))
					.setPositiveText(R.string.ok);
		}

		dialog.setOnOkListener(() -> onSuccessConfirmed())
				.show();
	}

	private void onSuccessConfirmed() {
		// 进入首页
		goToMainActivity(this);
	}

	// 请求房间
	public final void requestPlaceSettings() {
		// Runs only in master mode and only until settings are loaded. It is called after every
		// successful scan, so a failed load is retried by the next scan.
		if (slaveFlag == 0 && placeSettings == null) {
			placeSettingsRequestId = DeviceUpdateApi.syncPlaceInfo();
			if (placeSettingsRequestId == -1) {
				showPlaceSettingsError();
			}
		}
	}

	public final void showPlaceSettingsError() {
		// 获取场景设置失败!
		showLongToast(StringResUtil.getMessage(this, R.string.err_add_ig1_place_settings_get));
	}

	public final void scanWifi() {
		scanWifiRequestId = DeviceUpdateApi.queryLocalDevices();
		if (scanWifiRequestId == -1) {
			showLongToast(StringResUtil.getMessage(this, R.string.err_scan_wifi));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.btn_add) {
			startAddDevice();
		} else if (id == R.id.tv_room) {
			showRoomDialog();
		} else if (id == R.id.tv_network) {
			showNetworkModeDialog();
		} else if (id == R.id.tv_ssid) {
			showSsidDialog();
		} else if (id == R.id.tv_password) {
			showPasswordInputDialog();
		}
	}

	/**
	 * EventBus处理：事件采用subscriber(订阅)和publisher(发布)模式
	 *
	 * @param event 消息事件
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMqttMessageEvent(MqttMessageEvent event) {
		int seq = event.getSeq();
		int ret = event.getRet();
		// Replies are dispatched by seq against the stored request ids.
		if (seq == scanWifiRequestId) { // 扫描wifi的回复
			if (ret == 0) {
				// Each successful scan replaces the list. Entries that fail to read as strings are
				// skipped.
				ssidList = new ArrayList<>();
				JSONArray array = event.getDataArray();
				for (int i = 0; i < array.length(); i++) {
					try {
						ssidList.add(array.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (ssidDialog != null && ssidDialog.isShowing()) {
					showSsidDialog();
				}
				requestPlaceSettings();
			}
		} else if (seq == placeSettingsRequestId) { // 获取房间、常用地址、常用属性
			// ret is not checked here; a parse result of null shows the error and leaves
			// showRoomDialog to request the settings again.
			placeSettings = MqttResponseParser.parsePlaceSettings(event);
			if (placeSettings == null) {
				showPlaceSettingsError();
			}
		} else if (seq == addRequestId) {
			// ret 0 means the setup request was accepted. Completion is then polled by the
			// countdown.
			if (ret == 0) { // 添加设备完成!
				startCountDown();
			} else {// 添加设备失败！
				showErrorDialog(ret);
			}
		} else if (seq == addCompletedRequestId) {
			// Until completed is 1, nothing happens and polling goes on.
			boolean completed = event.getDataInt("completed", 0) == 1;
			if (completed) {
				if (ret == 0 || ret == 102) {
					showSuccessDialog(ret);
				} else {
					showErrorDialog(ret);
				}
			}
		}
	}

	/**
	 * EventBus处理
	 *
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
		int seq = event.getSeq();
		if (seq == scanWifiRequestId) {
			showLongToast(StringResUtil.getMessage(this, R.string.err_scan_wifi));
		} else if (seq == addRequestId) {
			showErrorDialog(-1);
			// Reset so a late reply to the timed-out request no longer matches.
			addRequestId = -1;
		}
	}
}
