/*
 * A bottom dialog of NumberPickers for year, month, day, hour, minute and second, holding the
 * choice in int fields where year counts from 1900 and month starts at 0, as Calendar and Date use
 * them. Builder-style setters fill the fields before showing; onCreate inflates the layout and
 * initViews builds each picker through setupPicker, whose change listeners write straight back
 * into the fields. Changing year or month rebuilds the day picker so its range and value stay
 * valid. OK turns the fields into milliseconds for the listener, while cancel goes through dismiss
 * and its listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

import java.time.YearMonth;
import java.util.Calendar;
import java.util.Date;

/**
 * <pre>
 * 自定义的日期选择器
 * </pre>
 */
public class DateTimePickerDialog extends BottomDialog {

    /**
     * Years since 1900, as the Date constructor in confirm expects; formatYear adds 1900 back for
     * display.
     */
    public int year;
    /**
     * 0 for January through 11 for December, matching the Calendar month constants used in
     * daysInMonth.
     */
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public String title;
    /**
     * How far the year picker reaches around the current year; initYearPicker clamps year into
     * that range.
     */
    public int yearsBefore = 1;
    public int yearsAfter = 1;
    /**
     * When false the seconds picker is hidden, but second is still kept and passed on.
     */
    public boolean showSeconds = true;

    public OnDateTimeSetListener dateTimeSetListener = null;
    public OnDismissListener dismissListener = null;

    public DateTimePickerDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    private String formatDay(int day) {
        return getContext().getString(R.string.date_time_picker_day, day);
    }

    private void onDayChanged(NumberPicker picker, int oldVal, int newVal) {
        day = newVal;
    }

    private String formatHour(int hour) {
        return getContext().getString(R.string.date_time_picker_hour, hour);
    }

    private void onHourChanged(NumberPicker picker, int oldVal, int newVal) {
        hour = newVal;
    }

    private String formatMinute(int minute) {
        return getContext().getString(R.string.date_time_picker_minute, minute);
    }

    private void onMinuteChanged(NumberPicker picker, int oldVal, int newVal) {
        minute = newVal;
    }

    /**
     * Uses the months array by index, falling back to the bare number when the index is outside
     * it.
     */
    private String formatMonth(int mon) {
        String[] months = getContext().getResources().getStringArray(R.array.months);
        if (mon >= 0 && mon < months.length) {
            return months[mon];
        } else {
            return "" + mon;
        }
    }

    /**
     * A new month can have fewer days, so the day picker is rebuilt and day clamped.
     */
    private void onMonthChanged(NumberPicker picker, int oldVal, int newVal) {
        month = newVal;
        updateDayPicker();
    }

    private String formatSecond(int v) {
        return getContext().getString(R.string.date_time_picker_second, v);
    }

    private void onSecondChanged(NumberPicker picker, int oldVal, int newVal) {
        second = newVal;
    }

    private String formatYear(int n) {
        return getContext().getString(R.string.date_time_picker_year, n + 1900);
    }

    private void onYearChanged(NumberPicker picker, int oldVal, int newVal) {
        // The month range does not depend on the year; both pickers are simply rebuilt from the
        // fields.
        year = newVal;
        updateMonthPicker();
        //闰年变化会影响二月的天数
        updateDayPicker();
    }


    /**
     * From API 26 YearMonth gives the length; older devices start at 31, take one off for April,
     * June, September and November, and give February 28 plus one in Gregorian leap years, so a
     * year divisible by 400 gets 29 and one divisible by 100 but not 400 gets 28.
     */
    public final int daysInMonth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return YearMonth.of(year + 1900, month + 1).lengthOfMonth();
        }

        int days = 31;
        if (month == Calendar.FEBRUARY) {
            days = 28;
            int y = year + 1900;
            if ((y % 4 == 0) && ((y % 100 != 0) || (y % 400 == 0))) {
                days++;
            }
        } else if (month == Calendar.APRIL
                || month == Calendar.JUNE
                || month == Calendar.SEPTEMBER
                || month == Calendar.NOVEMBER) {
            days--;
        }

        return days;
    }

    /**
     * 根据月份更新日期选择器显示的天数
     */
    public final void updateDayPicker() {
        //注意日期的最小值为1号。日期选择器中最大显示值由日期决定。
        int maxDay = daysInMonth();
        // E.g. day 31 after switching to a 30-day month becomes 30; a day below 1 becomes 1.
        if (day > maxDay) day = maxDay;
        if (day < 1) day = 1;
        setupPicker(R.id.day, maxDay, 1, day, this::formatDay, this::onDayChanged);
    }

    public final void updateHourPicker() {
        //小时：0~23
        setupPicker(R.id.hour, 23, 0, hour, this::formatHour, this::onHourChanged);
    }

    /**
     * The dialog itself handles both clicks in onClick.
     */
    public final void bindButtons() {
        for (int id : new int[]{R.id.btn_ok, R.id.btn_cancel}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public final void updateMinutePicker() {
        //分钟：0~59
        setupPicker(R.id.minute, 59, 0, minute, this::formatMinute, this::onMinuteChanged);
    }

    /**
     * 更新月份选择器
     */
    public final void updateMonthPicker() {
        //月份：0~11
        setupPicker(R.id.month, 11, 0, month, this::formatMonth, this::onMonthChanged);
    }

    /**
     * 设置选择器
     *
     * @param id                选择器ID
     * @param max               最大值
     * @param min               最小值
     * @param current           当前值
     * @param formatter         格式处理方法
     * @param onValueChangeLstn 当值改变时回调的方法
     */
    public final void setupPicker(int id, int max, int min, int current, NumberPicker.Formatter formatter,
                                  NumberPicker.OnValueChangeListener onValueChangeLstn) {
        final NumberPicker picker = findViewById(id);//要先调用setDisplayedValues()在调用setMaxValue()和setMinValue()
        // One label per value from min to max: index i shows formatter(i + min), so days 1..30
        // give 30 labels with index 0 showing day 1.
        final String[] vals = new String[max - min + 1];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = formatter.format(i + min);
        }
        // Clearing the old labels first keeps the previous array from being matched against the
        // new range while max and min change.
        picker.setDisplayedValues(null);
        picker.setMaxValue(max);
        picker.setMinValue(min);
        picker.setDisplayedValues(vals);
        // Callers clamp day and year into min..max before getting here.
        picker.setValue(current);
        picker.setOnValueChangedListener(onValueChangeLstn);
    }

    /**
     * 更新秒选择器
     */
    public final void updateSecondPicker() {
        // Only hides the picker; it is still set up below so second keeps a valid value.
        if (!showSeconds) {
            findViewById(R.id.second).setVisibility(View.GONE);
        }
        //秒：0~59
        setupPicker(R.id.second, 59, 0, second, this::formatSecond, this::onSecondChanged);
    }

    /**
     * Range runs from the current year offset minus yearsBefore to plus yearsAfter, three years
     * with the defaults; a year set outside it is moved to the nearest end.
     */
    public final void initYearPicker() {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int y = now.get(Calendar.YEAR) - 1900;
        if (year < y - yearsBefore) year = y - yearsBefore;
        if (year > y + yearsAfter) year = y + yearsAfter;
        setupPicker(R.id.year, y + yearsAfter, y - yearsBefore, year, this::formatYear,
                this::onYearChanged);
    }

    /**
     * Builds local time through the deprecated Date constructor, which takes the same
     * year-from-1900 and 0-based month as the fields; closing through super.dismiss means the
     * dismiss listener is not notified on confirm.
     */
    public final void confirm() {
        if (dateTimeSetListener != null) {
            long timeMillis = new Date(year, month, day, hour, minute, second).getTime();
            dateTimeSetListener.onDateTimeSet(timeMillis, year, month, day, hour, minute, second);
        }

        super.dismiss();
    }

    public DateTimePickerDialog setDateTime(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        return this;
    }

    /**
     * Reads the fields in the default time zone and converts year and month to the form
     * setDateTime stores.
     */
    public DateTimePickerDialog setTimeMillis(long timeMillis) {
        final Calendar now = Calendar.getInstance();
        final Date date = new Date(timeMillis);
        now.setTime(date);
        return this.setDateTime(now.get(Calendar.YEAR) - 1900, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    /**
     * 日期选择回调的接口
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(long timeMillis, int year, int month, int day, int hour, int minute, int second);
    }

    public DateTimePickerDialog setOnDateTimeSetListener(OnDateTimeSetListener listener) {
        this.dateTimeSetListener = listener;
        return this;
    }

    public DateTimePickerDialog setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
        return this;
    }

    public DateTimePickerDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public DateTimePickerDialog setYearsAfter(int yearsAfter) {
        this.yearsAfter = yearsAfter;
        return this;
    }

    public DateTimePickerDialog setYearsBefore(int yearsBefore) {
        this.yearsBefore = yearsBefore;
        return this;
    }

    /**
     * Notifies the listener before closing; confirm bypasses this by calling super.dismiss
     * directly.
     */
    @Override
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    /**
     * Year and month pickers are built before the day picker because the day range depends on
     * them.
     */
    @Override
    public void initViews() {
        super.initViews();
        //设置标题
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.tv_title)).setText(title);
        }
        //年
        initYearPicker();
        //月
        updateMonthPicker();
        //日
        updateDayPicker();
        //时
        updateHourPicker();
        //分
        updateMinutePicker();
        //秒
        updateSecondPicker();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            confirm();
        } else if (id == R.id.btn_cancel) {
            dismiss();
        }
    }

    /**
     * Runs on the first show, so setters called before show decide the initial pickers and title;
     * later setter calls do not rebuild them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_time_picker);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        initViews();
        bindButtons();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

}
