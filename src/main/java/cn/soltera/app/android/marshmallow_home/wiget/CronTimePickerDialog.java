/*
 * Bottom dialog with four NumberPickers for a schedule: period type, day, hour and minute.
 * onCreate fills the pickers from the fields set through setTime, and each picker's change
 * listener writes back into those fields. When tv_ok is tapped, onClick reports the fields
 * straight to the listener, and both buttons then dismiss. updateDayPicker rebuilds the day picker
 * whenever the type changes. toDayIndex and fromDayIndex convert between a stored day and a picker
 * index, whose meaning depends on cronType.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;

/**
 * <pre>
 * 选择定时（AutomationBean.CronTime）的对话框：
 * 周期类型（每周 -2 / 每月 -1 / 某月 0~11）、日（-1 = 每天；每周时 0~6 为星期几，否则 1~31 为几号）、时、分
 * </pre>
 */
public class CronTimePickerDialog extends BottomDialog {

    public int cronType = AutomationBean.CronTime.CRON_TIME_PER_WEEK;
    public int day = -1;
    public int hour;
    public int minute;
    public OnTimeSetListener timeSetListener;

    public NumberPicker typePicker;
    public NumberPicker dayPicker;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;

    public CronTimePickerDialog(BaseActivity activity) {
        super(activity, R.style.CommonFloatingDialog);
    }

    /**
     * The fields are only read when onCreate builds the pickers, so this must be called before the
     * dialog is first shown for the pickers to show these values.
     */
    public void setTime(int cronType, int day, int hour, int minute) {
        this.cronType = cronType;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
    }

    public CronTimePickerDialog setOnTimeSetListener(OnTimeSetListener listener) {
        this.timeSetListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cron_time_picker);
        typePicker = findViewById(R.id.np_type);
        dayPicker = findViewById(R.id.np_day);
        hourPicker = findViewById(R.id.np_hour);
        minutePicker = findViewById(R.id.np_minute);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);

        // 类型: 0 = 每周, 1 = 每月, 2~13 = 1~12 月
        String[] months = getContext().getResources().getStringArray(R.array.months);
        String[] types = new String[2 + months.length];
        types[0] = getContext().getString(R.string.automation_add_per_week);
        types[1] = getContext().getString(R.string.automation_add_per_month);
        System.arraycopy(months, 0, types, 2, months.length);
        typePicker.setDisplayedValues(types);
        typePicker.setMinValue(0);
        typePicker.setMaxValue(types.length - 1);
        // Index n stands for cronType n - 2: index 0 gives -2, index 1 gives -1, and the month
        // entries follow from 0.
        typePicker.setValue(cronType + 2);
        typePicker.setOnValueChangedListener((p, o, n) -> {
            cronType = n - 2;
            // A stored day means a weekday for the weekly type and a date otherwise, so switching
            // type resets it to every day (-1).
            day = -1;
            updateDayPicker();
        });

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(hour);
        hourPicker.setOnValueChangedListener((p, o, n) -> hour = n);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(minute);
        minutePicker.setOnValueChangedListener((p, o, n) -> minute = n);
        updateDayPicker();
    }

    /**
     * 日选择器的第 0 项是“每天”(-1)；每周时其余为星期几 (0~6)，否则为几号 (1~31)
     */
    public void updateDayPicker() {
        String[] days;
        if (cronType == AutomationBean.CronTime.CRON_TIME_PER_WEEK) {
            String[] weekdays = getContext().getResources().getStringArray(R.array.weekday);
            days = new String[1 + weekdays.length];
            System.arraycopy(weekdays, 0, days, 1, weekdays.length);
        } else {
            days = new String[32];
            for (int i = 1; i <= 31; i++) {
                days[i] = getContext().getString(R.string.automation_add_day, i);
            }
        }
        days[0] = getContext().getString(R.string.automation_add_per_day);
        // The labels are cleared before the range changes and set again after it, so the labels
        // and the range never differ in length while switching between the weekly and monthly
        // lists.
        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(days.length - 1);
        dayPicker.setDisplayedValues(days);
        dayPicker.setValue(toDayIndex(day));
        // Replaces the previous listener, so the conversion always uses the cronType this list was
        // built for.
        dayPicker.setOnValueChangedListener((p, o, n) -> day = fromDayIndex(n));
    }

    public int toDayIndex(int day) {
        if (day < 0) {
            return 0;
        }
        // Weekly: day 3 gives index 4, and anything above 6 is clamped to index 7. Monthly: day 15
        // gives 15, and day 40 is clamped to 31.
        return cronType == AutomationBean.CronTime.CRON_TIME_PER_WEEK ? Math.min(day + 1, 7) : Math.min(day, 31);
    }

    public int fromDayIndex(int index) {
        if (index == 0) {
            return -1;
        }
        // Inverse of toDayIndex: weekly index 4 gives day 3, and monthly index 15 gives day 15.
        return cronType == AutomationBean.CronTime.CRON_TIME_PER_WEEK ? index - 1 : index;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok && timeSetListener != null) {
            timeSetListener.onTimeSet(cronType, day, hour, minute);
        }
        dismiss();
    }

    public interface OnTimeSetListener {
        void onTimeSet(int cronType, int day, int hour, int minute);
    }
}
