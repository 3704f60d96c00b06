/*
 * Bottom dialog for choosing the date period of an energy-savings filter, editing selectedFilter
 * in place. A spinner chooses the time unit, and refreshPickers then shows only the year, month,
 * day or hour picker that this unit uses, clamping each value between minFilter (a fixed earliest
 * date) and maxFilter (today). Changing the year re-bounds the month and day pickers, and changing
 * the month re-bounds the day picker. OK passes selectedFilter to dateCallback and closes without
 * firing dismissCallback. Cancel, back and outside taps close through dismiss, which does fire it.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.EnergyFilter;

import java.time.YearMonth;
import java.util.Calendar;
import java.util.Date;

public class EnergySavingDateDialog extends BottomDialog {

    /**
     * Working copy filled by setFilter. The same instance, not a copy, is passed to dateCallback
     * on confirm.
     */
    public final EnergyFilter selectedFilter = new EnergyFilter();

    public DismissCallback dismissCallback = null;
    public DateFilterCallback dateCallback = null;

    /**
     * Upper bound, set to today in initViews.
     */
    public final EnergyFilter maxFilter = new EnergyFilter();
    /**
     * Lower bound, a fixed date set in initViews.
     */
    public final EnergyFilter minFilter = new EnergyFilter();

    public EnergySavingDateDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();

        if (resId == R.id.btn_ok) {
            confirm();
        } else if (resId == R.id.btn_cancel) {
            dismiss();
        }

    }

    /**
     * index is 1-based (day 1 maps to array entry 0); values out of range give an empty label.
     */
    private String getDayName(int index) {
        String[] weekDaysArray = getContext().getResources().getStringArray(R.array.days_of_month);
        index--;
        return index >= 0 && index < weekDaysArray.length ? weekDaysArray[index]
                : "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_energy_saving_date);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // initViews runs first because bindButtons needs the inflated buttons.
        initViews();
        bindButtons();
    }

    private void onDayChanged(NumberPicker picker, int oldVal, int newVal) {
        selectedFilter.setDay(newVal);
    }

    @Override
    public void initViews() {
        super.initViews();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        maxFilter.setYear(cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the +1, so that months run from 1 to 12 as they do
        // in the pickers.
        maxFilter.setMonth(cal.get(Calendar.MONTH) + 1);
        maxFilter.setDay(cal.get(Calendar.DATE));

        minFilter.setYear(2025);
        minFilter.setMonth(8);
        minFilter.setDay(26);

        // Read before the spinner is set up, so that the initial position reflects the filter from
        // setFilter; setFilter must therefore be called before the first show.
        final int index = selectedFilter.indexOfTimeUnit();

        final Spinner spinner = findViewById(R.id.spinner);
        // The listener is cleared while the adapter and selection are applied, then attached
        // again.
        spinner.setOnItemSelectedListener(null);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.energy_savings_date, R.layout.spinner);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);

        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The spinner position becomes the filter's time unit, and all pickers are rebuilt
                // for that unit.
                selectedFilter.selectTimeUnit(position);
                refreshPickers();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Builds the pickers once directly, without waiting for any spinner callback.
        refreshPickers();
    }

    public final void bindButtons() {
        final int[] ids = new int[]{
                R.id.btn_ok,
                R.id.btn_cancel
        };

        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public final void confirm() {
        if (dateCallback != null) {
            dateCallback.onFilterSelected(selectedFilter);
        }
        // Calls the parent dismiss and bypasses this class's override, so dismissCallback fires
        // only on the closing paths that do not confirm.
        super.dismiss();
    }

    @Override
    public void dismiss() {
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
        super.dismiss();
    }

    public EnergySavingDateDialog setFilter(EnergyFilter filter) {
        // Copies into the working filter; call this before show, since initViews reads the filter.
        this.selectedFilter.copyFrom(filter);
        return this;
    }

    public EnergySavingDateDialog setDateCallback(DateFilterCallback dateCallback) {
        this.dateCallback = dateCallback;
        return this;
    }

    private String getYearLabel(int year) {
        return getContext().getString(R.string.date_time_picker_year, year);
    }

    private String getMonthName(int month) {
        String[] monthsArray = getContext().getResources().getStringArray(R.array.months);
        month--;
        // 1-based like getDayName; a value out of range falls back to the number itself, so 13
        // becomes "13".
        return month >= 0 && month < monthsArray.length ? monthsArray[month]
                : "" + (month + 1);
    }

    private String getRecentLabel(int hours) {
        // hours is ignored, so the single hour entry always shows the same text.
        return getContext().getString(R.string.energy_savings_recent);
    }

    private void onYearChanged(NumberPicker picker, int oldVal, int newVal) {
        selectedFilter.setYear(newVal);
        // Month bounds depend on the year, and day bounds depend on both year and month, so the
        // month is clamped first and then the day.
        updateMonthPicker();
        updateDayPicker();
    }

    private void onMonthChanged(NumberPicker picker, int oldVal, int newVal) {
        selectedFilter.setMonth(newVal);
        updateDayPicker();
    }

    public static void onHourChanged(NumberPicker picker, int oldVal, int newVal) {
        // 只有一个选项，无需处理
    }


    public final void refreshPickers() {
        updateYearPicker();
        updateMonthPicker();
        updateDayPicker();
        updateHourPicker();
    }

    public final void updateYearPicker() {
        // Time unit 5 uses only the hour picker; the year, month and day pickers all hide for it.
        if (selectedFilter.getTimeUnit() == 5) {
            findViewById(R.id.year).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.year).setVisibility(View.VISIBLE);

        int min = minFilter.getYear();
        int max = maxFilter.getYear();

        // Clamps the stored year into [min, max] before the picker is built, so the value handed
        // to setValue lies inside the picker's range.
        if (selectedFilter.getYear() > max) {
            selectedFilter.setYear(max);
        } else if (selectedFilter.getYear() < min) {
            selectedFilter.setYear(min);
        }

        setupPicker(R.id.year, max, min, selectedFilter.getYear(), this::getYearLabel, this::onYearChanged);
    }

    public final void setupPicker(int pickerId, int max, int min, int current, NumberPicker.Formatter formatter, NumberPicker.OnValueChangeListener changeListener) {
        NumberPicker picker = findViewById(pickerId);

        // One label per value in min..max, each made by the formatter; for example, min 8 and max
        // 12 give 5 labels, for 8 through 12.
        String[] nums = new String[max - min + 1];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = formatter.format(min + i);
        }

        //先setDisplayedValues 然后才能setMaxValue
        picker.setDisplayedValues(null);

        // The new label array, of length max - min + 1, is applied only after both bounds are set,
        // so its length matches the range.
        picker.setMaxValue(max);
        picker.setMinValue(min);
        picker.setDisplayedValues(nums);

        picker.setValue(current);
        picker.setOnValueChangedListener(changeListener);
    }

    public final void updateMonthPicker() {
        // The month picker appears only for time units 2 and 3.
        if (selectedFilter.getTimeUnit() != 2 &&
                selectedFilter.getTimeUnit() != 3
        ) {
            findViewById(R.id.month).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.month).setVisibility(View.VISIBLE);

        // The month range stops at today's month in the current year and starts at the minimum's
        // month in the earliest year; in any other year it runs from 1 to 12. For example, picking
        // the current year while today is in month 4 gives 1..4.
        int max = maxFilter.getYear() == selectedFilter.getYear() ? maxFilter.getMonth() : 12;
        int min = minFilter.getYear() == selectedFilter.getYear() ? minFilter.getMonth() : 1;

        if (selectedFilter.getMonth() > max) {
            selectedFilter.setMonth(max);
        } else if (selectedFilter.getMonth() < min) {
            selectedFilter.setMonth(min);
        }

        setupPicker(R.id.month, max, min, selectedFilter.getMonth(), this::getMonthName, this::onMonthChanged);
    }

    /**
     * Reads the selected year and month, so both must already be clamped; updateDayPicker runs
     * after updateMonthPicker for this reason.
     */
    public final int getDaysInMonth() {
        int year = selectedFilter.getYear();

        int month = selectedFilter.getMonth();
// 如果系统版本支持Java 8的YearMonth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            YearMonth yearMonth = YearMonth.of(year, month);
            return yearMonth.lengthOfMonth();
        } else
// 低版本Android的兼容实现
        {
            // 处理2月闰年逻辑
            if (month == 2) {
                // 简化闰年判断：能被4整除且不能被100整除，或能被400整除
                return ((year & 3) == 0 &&
                        (year % 100 != 0 || year % 400 == 0)) ? 29 : 28;
            }
            // 处理4,6,9,11月（30天）
            if (month == 4 || month == 6 || month == 9 || month == 11) {
                return 30;
            }
            // 其他月份均为31天
            return 31;
        }
    }

    public final void updateDayPicker() {
        // The day picker appears only for time unit 3.
        if (selectedFilter.getTimeUnit() != 3) {
            findViewById(R.id.day).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.day).setVisibility(View.VISIBLE);

        int maxDays = getDaysInMonth();

        // The upper bound is today's day only within the current month, and the lower bound is the
        // minimum's day only within the minimum's month; otherwise the range is 1 up to the
        // month's length. For example, on the 15th of the current month the range is 1..15.
        int max = selectedFilter.getYear() == maxFilter.getYear() &&
                selectedFilter.getMonth() == maxFilter.getMonth()
                ? maxFilter.getDay()
                : maxDays;
        int min = selectedFilter.getYear() == minFilter.getYear() &&
                selectedFilter.getMonth() == minFilter.getMonth()
                ? minFilter.getDay()
                : 1;

        // Clamping also trims a day carried over from a longer month, so 31 becomes 30 after
        // switching to a 30-day month.
        if (selectedFilter.getDay() > max) {
            selectedFilter.setDay(max);
        } else if (selectedFilter.getDay() < min) {
            selectedFilter.setDay(min);
        }

        setupPicker(R.id.day, max, min, selectedFilter.getDay(), this::getDayName, this::onDayChanged);
    }

    public final void updateHourPicker() {
        if (selectedFilter.getTimeUnit() != 5) {
            findViewById(R.id.hour).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.hour).setVisibility(View.VISIBLE);
        // A single-entry picker fixed at 0.
        int min = 0;
        int max = 0;

        setupPicker(R.id.hour, max, min, 0, this::getRecentLabel, EnergySavingDateDialog::onHourChanged);
    }


    public interface DateFilterCallback {
        public void onFilterSelected(EnergyFilter filter);
    }

    public interface DismissCallback {
        public void onDismiss();
    }

}
