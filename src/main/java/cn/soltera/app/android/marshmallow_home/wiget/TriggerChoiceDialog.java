/*
 * Full-screen dialog for editing one automation trigger, either a time condition (one time, or a
 * start and end pair) or a device condition made of device, attribute, operator and threshold. The
 * constructor fills a Trigger instance owned by the dialog, and each click handler opens a child
 * picker whose callback writes into that instance and calls refresh, which repaints the visible
 * fields from it. The radio group chooses the mode, which sets the trigger type and which panel is
 * shown. confirm checks device conditions, passes the edited trigger to the OnSelectListener and
 * dismisses; setPrimaryType must be called before the first show because onCreate reads it.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择触发条件的对话框，既可选择明确设备的条件，也可选择未明确设备的条件
 */
public class TriggerChoiceDialog extends Dialog {
    /**
     * Used to open the child dialogs and show toasts; the constructor casts the context to
     * BaseActivity, so passing any other Context throws ClassCastException.
     */
    public final BaseActivity activity;
    /**
     * Devices the user may choose from and the list that attribute and operator matching are
     * checked against; never null, empty when none were passed.
     */
    public final List<DeviceBean> devices;
    public final PlaceSettingsBean placeSettings;
    /**
     * Selects the title texts, which time radio button is shown and whether the device picker is
     * filtered; only read in initViews and onDeviceClick.
     */
    public boolean primaryType = true;
    /**
     * The object every picker callback edits and the one handed to the select listener on confirm.
     */
    public AutomationBean.Trigger trigger;
    public TextView deviceView;
    public TextView attrView;
    public TextView opView;
    public TextView thresholdView;
    public TextView timeView;
    public TextView timeStartView;
    public TextView timeEndView;
    public OnSelectListener selectListener = null;
    /**
     * Only consulted by goBack; when null, back simply dismisses.
     */
    public OnBackListener backListener = null;

    public TriggerChoiceDialog(Context context, AutomationBean.Trigger trigger, List<DeviceBean> devices, PlaceSettingsBean placeSettings) {
        super(context, R.style.CommonDialog);

        this.activity = (BaseActivity) context;
        // The field points to a new Trigger built with 3 and filled through copyFrom, so edits go
        // to this dialog-owned object rather than to the reference the caller passed in.
        this.trigger = new AutomationBean.Trigger(3);
        this.trigger.copyFrom(trigger);
        this.devices = new ArrayList<>();
        // A null or empty argument leaves an empty list, so later lookups never see null.
        if (devices != null && devices.size() > 0) {
            this.devices.addAll(devices);
        }
        this.placeSettings = placeSettings;
    }

    /**
     * Returns this so the setters can be chained before show.
     */
    public TriggerChoiceDialog setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    /**
     * Has effect only if called before the first show, since initViews runs once from onCreate.
     */
    public TriggerChoiceDialog setPrimaryType(boolean primaryType) {
        this.primaryType = primaryType;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_trigger);
        // 禁止点击外部取消对话框
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initViews();
    }

    @Override
    public void show() {
        // The first super.show runs onCreate, so the views exist before refresh fills them.
        super.show();

        refresh();
    }

    /**
     * Builds the display text for a cron time from a month part, a day part and an hour:minute
     * part. Examples: cronType 5, day 10 gives months[5] and the day-of-month string, joined with
     * the month/day/time format; cronType -2, day 3 leaves month empty and uses weekday[3], so
     * only the day/time format is used; cronType -1 with day -1 uses the per-day string and also
     * falls back to the day/time format. Null gives an empty string.
     */
    public String formatCronTime(AutomationBean.CronTime cronTime) {
        if (cronTime == null) {
            return "";
        }

        String month = "";
        // For cronType -2 no month text is built, which later forces the shorter day/time format.
        if (cronTime.getCronType() != -2) {
            if (cronTime.getCronType() == -1) {
                month = getContext().getString(R.string.automation_add_per_month);
            } else {
                String[] months = getContext().getResources().getStringArray(R.array.months);
                // Out-of-range indices do not throw; they fall back to a raw "Month:" label.
                if (cronTime.getCronType() >= 0 && cronTime.getCronType() < months.length) {
                    month = months[cronTime.getCronType()];
                } else {
                    month = "Month:" + cronTime.getCronType();
                }
            }
        }

        String day = "";
        // Day -1 takes priority over the weekly and monthly interpretations.
        if (cronTime.getDay() == -1) {
            day = getContext().getString(R.string.automation_add_per_day);
        } else if (cronTime.getCronType() == -2) {
            // 周
            String[] days = getContext().getResources().getStringArray(R.array.weekday);
            if (cronTime.getDay() >= 0 && cronTime.getDay() < days.length) {
                day = days[cronTime.getDay()];
            } else {
                day = "Day:" + cronTime.getDay();
            }
        } else {
            // 月
            day = getContext().getString(R.string.automation_add_day, cronTime.getDay());
        }

        String time = getContext().getString(R.string.automation_add_time, cronTime.getHour(), cronTime.getMinute());
        // Month is dropped from the output when the day is -1 under a negative cronType or when no
        // month text was produced.
        if ((cronTime.getDay() == -1 && cronTime.getCronType() < 0) || TextUtils.isEmpty(month)) {
            return getContext().getString(R.string.automation_add_day_time, day, time);
        }

        return getContext().getString(R.string.automation_add_month_day_time, month, day, time);
    }

    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // MATCH_PARENT on both sides makes the dialog cover the whole screen; the status bar
        // colour is set to 0.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);

        // 返回按钮
        TextView vBack = findViewById(R.id.tv_title_bar_back);
        vBack.setOnClickListener(this::onBackClick);

        // 标题栏
        TextView vTitle = findViewById(R.id.tv_title_bar_title);
        TextView vType = findViewById(R.id.tv_type);
        // Title and type texts differ between primary and secondary mode.
        if (primaryType) {
            vTitle.setText(R.string.trigger_choice_title);
            vType.setText(R.string.trigger_choice_type);
        } else {
            vTitle.setText(R.string.trigger_choice_title2);
            vType.setText(R.string.trigger_choice_type2);
        }
        Button vAction = findViewById(R.id.btn_title_bar_action);
        vAction.setText(R.string.ok);
        vAction.setVisibility(View.VISIBLE);
        vAction.setOnClickListener(this::onOkClick);

        // Exactly one of the two time radio buttons is visible, depending on primaryType.
        findViewById(R.id.rb_cron_time).setVisibility(primaryType ? View.VISIBLE : View.GONE);
        findViewById(R.id.rb_cron_time2).setVisibility(primaryType ? View.GONE : View.VISIBLE);

        // 设备
        deviceView = findViewById(R.id.tv_device);
        deviceView.setOnClickListener(this::onDeviceClick);
        // 属性
        attrView = findViewById(R.id.tv_attr);
        attrView.setOnClickListener(this::onAttrClick);
        // 运算符
        opView = findViewById(R.id.tv_op);
        opView.setOnClickListener(this::onOpClick);
        // 阈值
        thresholdView = findViewById(R.id.tv_threshold);
        thresholdView.setOnClickListener(this::showValueChoice);
        // 时间
        timeView = findViewById(R.id.tv_time);
        timeView.setOnClickListener(this::onTimeClick);
        timeStartView = findViewById(R.id.tv_time_start);
        timeStartView.setOnClickListener(this::onStartTimeClick);
        timeEndView = findViewById(R.id.tv_time_end);
        timeEndView.setOnClickListener(this::onEndTimeClick);

        // 模式
        RadioGroup rgMode = findViewById(R.id.radioGroup);
        // The listener is attached before check so that the initial selection runs onModeChanged
        // when it changes the checked button, which sets the trigger type, panel visibility and
        // the first refresh.
        rgMode.setOnCheckedChangeListener(this::onModeChanged);
        // Type 1 maps to the single-time button, 2 to the start/end button, and anything else,
        // including 3 and 4, to the device button.
        if (trigger.getType() == 1) {
            rgMode.check(R.id.rb_cron_time);
        } else if (trigger.getType() == 2) {
            rgMode.check(R.id.rb_cron_time2);
        } else {
            rgMode.check(R.id.rb_devices);
        }
    }

    /**
     * Keeps the trigger type in step with the chosen mode and shows only the matching panel.
     */
    private void onModeChanged(RadioGroup radioGroup, int i) {
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_devices) {
            // Type 4 is kept so that a device condition without a serial number is not turned into
            // type 3 when the mode is reselected.
            if (trigger.getType() != 4) {
                trigger.setType(3);
            }
        } else if (checkedId == R.id.rb_cron_time) {
            trigger.setType(1);
        } else if (checkedId == R.id.rb_cron_time2) {
            trigger.setType(2);
        }
        // Each panel is visible only for its own radio button, so exactly one of the three is
        // shown for a checked button.
        findViewById(R.id.cl_dev).setVisibility(checkedId == R.id.rb_devices ? View.VISIBLE : View.GONE);
        findViewById(R.id.cl_time).setVisibility(checkedId == R.id.rb_cron_time ? View.VISIBLE : View.GONE);
        findViewById(R.id.cl_time2).setVisibility(checkedId == R.id.rb_cron_time2 ? View.VISIBLE : View.GONE);
        refresh();
    }

    /**
     * Single-time mode edits the start time, the same field timeView shows in refresh.
     */
    private void onTimeClick(View v) {
        AutomationBean.CronTime cronTime = trigger.getStartTime();
        CronTimePickerDialog dialog = new CronTimePickerDialog(activity);
        if (cronTime != null) {
            // Prefills the picker only when a time exists; otherwise the picker shows its own
            // defaults.
            dialog.setTime(cronTime.getCronType(), cronTime.getDay(), cronTime.getHour(), cronTime.getMinute());
        }
        dialog.setOnTimeSetListener(this::setCronTime).show();
    }

    private void setCronTime(int cronType, int day, int hour, int minute) {
        // Creates the CronTime lazily so a trigger that had no time can receive one.
        if (trigger.getStartTime() == null) {
            trigger.setStartTime(new AutomationBean.CronTime());
        }
        AutomationBean.CronTime cronTime = trigger.getStartTime();
        cronTime.setCronType(cronType);
        cronTime.setDay(day);
        cronTime.setHour(hour);
        cronTime.setMinute(minute);
        refresh();
    }

    /**
     * Start-time picker for the start/end mode; it writes to the same start time as onTimeClick.
     */
    private void onStartTimeClick(View v) {
        AutomationBean.CronTime cronTime = trigger.getStartTime();
        CronTimePickerDialog dialog = new CronTimePickerDialog(activity);
        if (cronTime != null) {
            dialog.setTime(cronTime.getCronType(), cronTime.getDay(), cronTime.getHour(), cronTime.getMinute());
        }
        dialog.setOnTimeSetListener(this::setStartTime).show();
    }

    private void setStartTime(int cronType, int day, int hour, int minute) {
        if (trigger.getStartTime() == null) {
            trigger.setStartTime(new AutomationBean.CronTime());
        }
        AutomationBean.CronTime cronTime = trigger.getStartTime();
        cronTime.setCronType(cronType);
        cronTime.setDay(day);
        cronTime.setHour(hour);
        cronTime.setMinute(minute);
        refresh();
    }

    private void onEndTimeClick(View v) {
        AutomationBean.CronTime cronTime = trigger.getEndTime();
        CronTimePickerDialog dialog = new CronTimePickerDialog(activity);
        if (cronTime != null) {
            dialog.setTime(cronTime.getCronType(), cronTime.getDay(), cronTime.getHour(), cronTime.getMinute());
        }
        dialog.setOnTimeSetListener(this::setEndTime).show();
    }

    /**
     * Mirrors setStartTime for the end time, creating it on first use.
     */
    private void setEndTime(int cronType, int day, int hour, int minute) {
        if (trigger.getEndTime() == null) {
            trigger.setEndTime(new AutomationBean.CronTime());
        }
        AutomationBean.CronTime cronTime = trigger.getEndTime();
        cronTime.setCronType(cronType);
        cronTime.setDay(day);
        cronTime.setHour(hour);
        cronTime.setMinute(minute);
        refresh();
    }

    private void onDeviceClick(View v) {
        DeviceChoiceDialog dialog = new DeviceChoiceDialog(activity);
        // Only primary mode restricts the picker with the filter ids; secondary mode offers every
        // device.
        if (primaryType) {
            // 过滤
            dialog.filterByIds(7, 2, 16);
        }
        // Single select and not optional, so the callback expects at least one device.
        dialog.setPlaceSettings(placeSettings).setDevices(devices).setOptional(false).setSingleSelect(true).setSelectListener(this::onDeviceChosen).show();
    }

    /**
     * Turns the picked device into the trigger's device fields and preselects attribute and
     * operator when there is only one choice.
     */
    private void onDeviceChosen(List<DeviceBean> devices) {
        DeviceBean device = devices.get(0);
        // A device without a serial number becomes a type 4 trigger with the serial cleared; one
        // with a serial becomes type 3 and records it.
        if (device.isSnEmpty()) {
            trigger.setType(4);
            trigger.setSerialNumber(null);
        } else {
            // 如果设备有序列号，则默认使用它
            trigger.setType(3);
            trigger.setSerialNumber(device.getSn());
        }

        // The device type goes to deviceId, the device's room to rangeId and its subgroup to
        // roomId; refresh reads them back in the same pairing for type 4 names.
        trigger.setDeviceId(device.getDevType());
        trigger.setRangeId(device.getRoom());
        trigger.setRoomId(device.getSubgroup());

        // With a single available attribute it is set directly, and then a single operator is set
        // as well, saving two extra pickers.
        int[] attributes = trigger.getAvailableAttributes(devices);
        if (attributes.length == 1) {
            trigger.setAttribute(attributes[0]);
            int[] operators = trigger.getOperators();
            if (operators.length == 1) {
                trigger.setOperator(operators[0]);
            }
        }
        refresh();
    }

    private void onAttrClick(View v) {

        // 获取可用的属性
        int[] attributes = trigger.getAvailableAttributes(devices);
        if (attributes.length == 0) {
            activity.showLongToast(R.string.trigger_choice_dev_null);
            return;
        }

        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (int attribute : attributes) {
            // Each item carries the attribute code as its data so onAttrChosen can cast it back to
            // int.
            choiceItems.add(new ChoiceItem(attribute, AutomationBean.Trigger.attributeName(activity, attribute)));
        }

        ChoiceDialog dialog = new ChoiceDialog(activity);
        dialog.setTitleText2(activity.getString(R.string.trigger_choice_attr)).setItems(choiceItems).setFilterListener(this::onAttrChosen).show();
    }

    /**
     * Reads the first chosen item, stores its attribute and, as in onDeviceChosen, auto-selects
     * the operator when only one is allowed.
     */
    private boolean onAttrChosen(List<ChoiceItem> items) {
        trigger.setAttribute((int) items.get(0).getData());
        int[] operators = trigger.getOperators();
        if (operators.length == 1) {
            trigger.setOperator(operators[0]);
        }
        refresh();
        return true;
    }

    private void onOpClick(View v) {
        // Operators depend on the chosen attribute; an empty list means no attribute is set yet.
        int[] ops = trigger.getOperators();
        if (ops.length == 0) {
            activity.showLongToast(R.string.trigger_choice_attr_null);
            return;
        }

        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (int op : ops) {
            choiceItems.add(new ChoiceItem(op, AutomationBean.Trigger.operatorName(activity, op)));
        }
        ChoiceDialog dialog = new ChoiceDialog(activity);
        dialog.setTitleText2(activity.getString(R.string.trigger_choice_op)).setItems(choiceItems).setFilterListener(this::onOpChosen).show();
    }

    private boolean onOpChosen(List<ChoiceItem> items) {
        trigger.setOperator((int) items.get(0).getData());
        refresh();
        return true;
    }

    /**
     * Opens a value picker that depends on the attribute; for any attribute not listed here a
     * click does nothing.
     */
    private void showValueChoice(View v) {
        if (trigger.getAttribute() == 10) {
            // 开关
            List<ChoiceItem> choiceItems = new ArrayList<>();
            // The on item stores 1 and the off item 0 as the trigger value.
            choiceItems.add(new ChoiceItem(1, activity.getString(R.string.light_on)));
            choiceItems.add(new ChoiceItem(0, activity.getString(R.string.light_off)));

            ChoiceDialog dialog = new ChoiceDialog(activity);
            dialog.setTitleText2(activity.getString(R.string.attr_on)).setItems(choiceItems).setFilterListener(this::onValueChosen).show();
        } else if (trigger.getAttribute() == 15) {
            // 占用
            List<ChoiceItem> choiceItems = new ArrayList<>();
            choiceItems.add(new ChoiceItem(1, activity.getString(R.string.automation_add_occupy_true)));
            choiceItems.add(new ChoiceItem(0, activity.getString(R.string.automation_add_occupy_false)));

            ChoiceDialog dialog = new ChoiceDialog(activity);
            dialog.setTitleText2(activity.getString(R.string.attr_occupy)).setItems(choiceItems).setFilterListener(this::onOccupyChosen).show();
        } else if (trigger.getAttribute() == 11) {
            // 亮度
            CommonEditTextDialog<Float> dialog = new CommonEditTextDialog<>(activity);
            // Accepts a decimal percentage from 0.01 to 100 with at most 6 characters;
            // onLevelInput stores it as a fraction.
            dialog.setTitleText(activity.getString(R.string.ILight_level)).setHint(R.string.level_percent_range).setMaxLength(6).allowDecimal().setHint(R.string.level_percent_range).setRange(R.string.level_percent_range, 0.01f, 100f).setConfirmListener(this::onLevelInput).show();
        } else if (trigger.getAttribute() == 100 || trigger.getAttribute() == 101 || trigger.getAttribute() == 102 || trigger.getAttribute() == 103 || trigger.getAttribute() == 104 || trigger.getAttribute() == 105 || trigger.getAttribute() == 106 || trigger.getAttribute() == 107) {
            // A100
            List<ChoiceItem> choiceItems = new ArrayList<>();
            choiceItems.add(new ChoiceItem(1, activity.getString(R.string.attr_a100_true)));
            choiceItems.add(new ChoiceItem(0, activity.getString(R.string.attr_a100_false)));

            ChoiceDialog choiceDialog = new ChoiceDialog(activity);
            // Unlike the other branches this uses a single-item select listener instead of a
            // filter listener.
            choiceDialog.setTitleText2(activity.getString(R.string.attr_a100)).setItems(choiceItems).setSelectListener(this::onStateChosen).show();
        }
    }

    private void onStateChosen(ChoiceItem item) {
        int validity = (int) item.getData();
        trigger.setValue(validity);
        refresh();
    }

    private boolean onValueChosen(List<ChoiceItem> items) {
        int state = (int) items.get(0).getData();
        trigger.setValue(state);
        refresh();
        return true;
    }

    private boolean onOccupyChosen(List<ChoiceItem> items) {
        int state = (int) items.get(0).getData();
        trigger.setValue(state);

        refresh();
        return true;
    }

    /**
     * Converts a percentage to a fraction: input "50" stores 0.5, "0.01" stores 0.0001.
     */
    private boolean onLevelInput(String value) {
        trigger.setValue(Double.parseDouble(value) / 100);
        refresh();
        return true;
    }

    private void onBackClick(View v) {
        goBack();
    }

    /**
     * With a back listener, closing is left to that listener; without one the dialog dismisses
     * itself and nothing is reported.
     */
    public final void goBack() {
        // 返回
        if (backListener != null) {
            backListener.onCancel();
        } else {
            dismiss();
        }
    }

    private void onOkClick(View v) {
        confirm();
    }

    /**
     * Only device conditions (types 3 and 4) are checked; time conditions pass straight to the
     * listener.
     */
    public final void confirm() {
        if (trigger.getType() == 3 || trigger.getType() == 4) {
            // 校验设备
            if (trigger.getType() == 3 && TextUtils.isEmpty(trigger.getSerialNumber())) {
                activity.showLongToast(R.string.trigger_choice_dev_null);
                return;
            }

            // 校验属性
            if (!trigger.matchesAttribute(devices)) {
                activity.showLongToast(R.string.trigger_choice_attr_null);
                return;
            }

            // 校验操作符
            if (!trigger.matchesOperator(devices)) {
                activity.showLongToast(R.string.trigger_choice_op_null);
                return;
            }

            // 校验阈值
            String threshold = trigger.describeValue(getContext());
            if (TextUtils.isEmpty(threshold)) {
                activity.showLongToast(R.string.trigger_choice_threshold_null);
                return;
            }
        }

        if (selectListener != null) {
            // The listener receives the dialog's own trigger object, and the dialog dismisses
            // whether or not a listener is set.
            selectListener.onSelect(trigger);
        }
        dismiss();
    }

    /**
     * Needs the views bound in initViews, which is why show calls it after super.show; time modes
     * update the time fields and device modes update device, attribute, operator and threshold.
     */
    public final void refresh() {
        if (trigger == null) {
            return;
        }

        if (trigger.getType() == 1 || trigger.getType() == 2) {
            // 时间
            if (trigger.getType() == 1) {
                timeView.setText(formatCronTime(trigger.getStartTime()));
            } else {
                timeStartView.setText(formatCronTime(trigger.getStartTime()));
                timeEndView.setText(formatCronTime(trigger.getEndTime()));
            }
        } else {
            // 设备
            if (trigger.getType() == 3) {
                // If the stored serial matches no device in the list, the device field is left
                // blank.
                DeviceBean device = DeviceBean.findBySn(devices, trigger.getSerialNumber());
                if (device == null) {
                    deviceView.setText("");
                } else {
                    RoomBean room = placeSettings.findRoom(device.getRoom());
                    deviceView.setText(DeviceBean.getFullName(room, device));
                }
            } else {
                // Type 4 has no device object, so its name is built from the stored room and item
                // ids through placeSettings.
                String roomName = placeSettings.getRoomName(trigger.getRoomId());
                String itemName = placeSettings.getItemName(trigger.getDeviceId(), trigger.getRangeId());
                deviceView.setText(DeviceBean.joinNames(roomName, itemName));
            }

            // 属性
            if (trigger.matchesAttribute(devices)) {
                attrView.setText(AutomationBean.Trigger.attributeName(getContext(), trigger.getAttribute()));

                // 操作符
                if (trigger.matchesOperator(devices)) {
                    opView.setText(AutomationBean.Trigger.operatorName(getContext(), trigger.getOperator()));
                } else {
                    opView.setText("");
                }
            } else {
                attrView.setText("");
                opView.setText("");
            }

            // 阈值
            thresholdView.setText(trigger.describeValue(getContext()));
        }
    }

    // 选择条件的回调
    public interface OnSelectListener {
        // 触发条件被选择时
        void onSelect(AutomationBean.Trigger trigger);
    }

    // 点击返回按钮的回调
    public interface OnBackListener {
        // 用户取消选择
        void onCancel();
    }
}
