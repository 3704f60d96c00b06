/*
 * Bottom-anchored dialog that collects a set of weekdays plus an hour and minute in 24-hour form.
 * The time picker writes straight into the hour and minute fields as it moves. Tapping the weekday
 * row hides this dialog and opens a multi-choice BottomChoiceDialog seeded from selectedDays;
 * confirming there stores the picked day codes and shows this dialog again. updateViews repaints
 * the title, button labels and weekday summary from the fields, and runs both at creation and on
 * every show. The ok and cancel buttons hand off to their listeners, or simply dismiss when none
 * is set.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择星期和时间（时分）的弹窗
 */
public class WeekdayTimePickerDialog extends Dialog {
    private TextView cancelView;
    private TextView okView;
    private TextView titleView;
    private TimePicker timePicker;
    private TextView weekView;

    /**
     * Chosen day codes, 0 for Sunday and 1 to 6 for Monday to Saturday; null until the weekday
     * chooser is first confirmed, and possibly empty since that chooser allows an empty result.
     */
    private int[] selectedDays;

    /**
     * Current time selection, copied into the picker in initViews and kept in step by the picker's
     * change listener, then passed to ConfirmListener.
     */
    private int hour;
    private int minute;
    /**
     * Optional label overrides; updateViews applies them only when non-empty, so otherwise the
     * layout's own text stays.
     */
    private String title;
    private String cancelText;
    private String okText;

    private ConfirmListener confirmListener;
    private CancelListener cancelListener;

    protected WeekdayTimePickerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_weekday_time_picker);
        // With both flags off, neither an outside touch nor the back key closes the dialog; only
        // the ok and cancel handlers do.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // initViews must run first because updateViews and bindListeners dereference the view
        // fields it looks up.
        initViews();
        updateViews();
        bindListeners();
    }

    @Override
    public void show() {
        super.show();
        // Repaints after every show, including the return from the weekday chooser, so the summary
        // reflects newly stored days.
        updateViews();
    }

    private void bindListeners() {
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyConfirm();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                hour = hourOfDay;
                // Qualified because the parameter shadows the field of the same name.
                WeekdayTimePickerDialog.this.minute = minute;
            }
        });

        weekView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden rather than dismissed so this dialog's views and fields survive while the
                // chooser is up; the chooser's confirm handler brings it back with show().
                hide();
                List<ChoiceItem> items = new ArrayList<>();
                // Items list Monday first and Sunday last, but Sunday keeps code 0 to match the
                // encoding read by updateViews; each item is pre-checked when its code is already
                // in selectedDays.
                items.add(new ChoiceItem(1, getContext().getString(R.string.monday), containsDay(1)));
                items.add(new ChoiceItem(2, getContext().getString(R.string.tuesday), containsDay(2)));
                items.add(new ChoiceItem(3, getContext().getString(R.string.wednesday), containsDay(3)));
                items.add(new ChoiceItem(4, getContext().getString(R.string.thursday), containsDay(4)));
                items.add(new ChoiceItem(5, getContext().getString(R.string.friday), containsDay(5)));
                items.add(new ChoiceItem(6, getContext().getString(R.string.saturday), containsDay(6)));
                items.add(new ChoiceItem(0, getContext().getString(R.string.sunday), containsDay(0)));
                BottomChoiceDialog dialog = new BottomChoiceDialog(getContext());
                dialog.setTitleText(getContext().getString(R.string.scene_add_trigger_repeat_time))
                        .setItems(items).setSingleChoice(false).setAllowEmpty(true)
                        .setConfirmListener(new BottomChoiceDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(List<ChoiceItem> result) {
                                // Replaces the whole array with the confirmed items' codes in
                                // result order; an empty result yields a zero-length array, which
                                // shows as no repeat.
                                selectedDays = new int[result.size()];
                                for (int i = 0; i < result.size(); i++) {
                                    selectedDays[i] = (int) result.get(i).getData();
                                }
                                dialog.dismiss();
                                show();
                            }
                        }).show();
            }
        });
    }

    private void initViews() {
        Window window = getWindow();
        // Pins the window to the bottom at full width and content height, with the bottom pop
        // animation.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams winAttrs = window.getAttributes();
        winAttrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        winAttrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(winAttrs);
        window.setWindowAnimations(R.style.bottom_pop_anim);

        cancelView = findViewById(R.id.tv_cancel);
        okView = findViewById(R.id.tv_ok);
        titleView = findViewById(R.id.tv_title);
        timePicker = findViewById(R.id.timePicker);
        // Seeds the picker before its change listener is attached in bindListeners, so this
        // initial set does not pass through onTimeChanged.
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        timePicker.setIs24HourView(true);
        // Keeps focus from reaching the picker's child fields.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        weekView = findViewById(R.id.tv_week);

    }

    /**
     * Linear scan of selectedDays; a null array counts as containing nothing.
     */
    private boolean containsDay(int day) {
        if (selectedDays == null) {
            return false;
        }
        for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i] == day) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same split as notifyConfirm: a listener takes over entirely, otherwise the dialog just
     * dismisses.
     */
    private void notifyCancel() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    /**
     * With a listener set the dialog stays open and closing it is left to the listener; the array
     * passed is null if days were never chosen.
     */
    private void notifyConfirm() {
        if (confirmListener != null) {
            confirmListener.onConfirm(selectedDays, hour, minute);
        } else {
            dismiss();
        }
    }

    private void updateViews() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(okText)) {
            okView.setText(okText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }
        // Null or empty shows no repeat, exactly seven entries shows every day, anything else is
        // spelled out.
        if (selectedDays == null || selectedDays.length == 0) {
            weekView.setText(R.string.no_repeat);
        } else if (selectedDays.length == 7) {
            weekView.setText(R.string.repeat_everyday);
        } else {
            // Joins day names in array order with commas and no spaces; e.g. {1, 3, 5} gives the
            // monday, wednesday and friday strings with two commas between them. A code outside 0
            // to 6 adds no name but still gets its comma.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < selectedDays.length; i++) {
                int day = selectedDays[i];
                if (day == 0) {
                    builder.append(getContext().getString(R.string.sunday));
                } else if (day == 1) {
                    builder.append(getContext().getString(R.string.monday));
                } else if (day == 2) {
                    builder.append(getContext().getString(R.string.tuesday));
                } else if (day == 3) {
                    builder.append(getContext().getString(R.string.wednesday));
                } else if (day == 4) {
                    builder.append(getContext().getString(R.string.thursday));
                } else if (day == 5) {
                    builder.append(getContext().getString(R.string.friday));
                } else if (day == 6) {
                    builder.append(getContext().getString(R.string.saturday));
                }
                if (i != selectedDays.length - 1) {
                    builder.append(",");
                }
            }
            weekView.setText(builder.toString());
        }
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface ConfirmListener {
        /**
         * Receives the day codes, possibly null or empty, and the 24-hour hour and minute.
         */
        void onConfirm(int[] selected, int hour, int minute);
    }

}
