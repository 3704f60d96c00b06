/*
 * Wraps a Dialog holding a single-line input, a title, an optional subtitle and prefix, and an
 * optional find button, all configured by chained setters before show. Setters record validation
 * rules (emptiness, numeric range, character length) and input filters. On the positive button,
 * checkInput applies the rules in a fixed order and toasts the first failure. Once the input
 * passes, the combined click listener is notified, then the confirm listener receives the text and
 * decides by its return value whether the dialog closes. Cancel closes the dialog and then
 * notifies; the find button passes its stored value and leaves the dialog open.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * <pre>
 * 常用的单行输入对话框：标题、提示、默认文字、输入类型限制，
 * 确定时检查是否为空、数值范围和长度，通过后把输入的文字交给监听器，
 * 监听器返回 true 时关闭对话框。
 * </pre>
 */
public class CommonEditTextDialog<T> implements View.OnClickListener {

    public final Context context;
    public final Dialog dialog;
    public TextView titleView;
    public TextView subtitleView;
    public TextView prefixView;
    public EditText editText;
    public Button negativeButton;
    public Button positiveButton;
    public Button findButton;

    public String emptyError;
    public String rangeError;
    public boolean integerRange;
    /**
     * These bounds are inclusive. integerRange decides whether the input is parsed as an int or a
     * double before comparing.
     */
    public double rangeMin, rangeMax;
    public boolean hasRange;
    public String lengthError;
    public int lengthMin, lengthMax;
    public boolean hasLengthRule;
    /**
     * Removed from the text only for the emptiness check; the length and range checks see the full
     * text.
     */
    public String separator;
    public boolean decimal;
    public boolean negative;
    /**
     * setMaxLength and setMaxByte add to this list and reapply it whole each time, so both limits
     * can act at once. Calling a setter twice adds a second filter instead of replacing the first.
     */
    public final List<InputFilter> filters = new ArrayList<>();

    public TextConfirmListener confirmListener;
    public OnClickListener clickListener;
    public OnFindListener findListener;
    public String findValue;

    public CommonEditTextDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.CommonDialog);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_common_edit_text, null);
        dialog.setContentView(root);
        titleView = root.findViewById(R.id.tv_dialog_title);
        subtitleView = root.findViewById(R.id.tv_dialog_subtitle);
        prefixView = root.findViewById(R.id.tv_dialog_prefix);
        editText = root.findViewById(R.id.et_dialog_input);
        negativeButton = root.findViewById(R.id.btn_dialog_negative);
        positiveButton = root.findViewById(R.id.btn_dialog_positive);
        findButton = root.findViewById(R.id.btn_dialog_find);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        findButton.setOnClickListener(this);
        editText.setSingleLine(true);
    }

    public Context getContext() {
        return context;
    }

    public CommonEditTextDialog<T> setTitleText(String title) {
        titleView.setText(title);
        return this;
    }

    public CommonEditTextDialog<T> setSubtitle(int textRes) {
        subtitleView.setText(textRes);
        subtitleView.setVisibility(View.VISIBLE);
        return this;
    }

    public CommonEditTextDialog<T> setText(String text) {
        editText.setText(text);
        if (text != null) {
            // Places the cursor after the text. The length is read back from the widget, so the
            // position stays valid even if filters shortened the text.
            editText.setSelection(editText.getText().length());
        }
        return this;
    }

    public CommonEditTextDialog<T> setPrefix(String prefix) {
        prefixView.setText(prefix);
        prefixView.setVisibility(TextUtils.isEmpty(prefix) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * 多字节（如十六进制）输入时字节之间的分隔符，检查是否为空时不计入
     */
    public CommonEditTextDialog<T> setSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    public CommonEditTextDialog<T> setHint(int hintRes) {
        editText.setHint(hintRes);
        return this;
    }

    public CommonEditTextDialog<T> setHint(String hint) {
        editText.setHint(hint);
        return this;
    }

    public CommonEditTextDialog<T> setMaxLength(int maxLength) {
        filters.add(new InputFilter.LengthFilter(maxLength));
        // setFilters replaces the whole array, which is why the full list is passed each time.
        editText.setFilters(filters.toArray(new InputFilter[0]));
        return this;
    }

    /**
     * 按 UTF-8 编码的字节数限制输入长度
     */
    public CommonEditTextDialog<T> setMaxByte(int maxBytes) {
        filters.add((CharSequence source, int start, int end, Spanned dest, int dstart, int dend) -> {
            // Builds the text as it would be after the edit: the part before the replaced range,
            // then the new characters, then the part after.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            // Returning "" rejects the whole edit and null accepts it unchanged. For example, with
            // a 6-byte limit, "ab" plus one 3-byte CJK character makes 5 bytes and is accepted,
            // but a second such character would make 8 bytes and is refused.
            return result.getBytes(StandardCharsets.UTF_8).length > maxBytes ? "" : null;
        });
        editText.setFilters(filters.toArray(new InputFilter[0]));
        return this;
    }

    public CommonEditTextDialog<T> setMinLines(int lines) {
        editText.setSingleLine(false);
        editText.setMinLines(lines);
        return this;
    }

    public CommonEditTextDialog<T> setSingleLine() {
        editText.setSingleLine(true);
        return this;
    }

    public CommonEditTextDialog<T> setInputType(int type) {
        // Replaces any number flags set by setNumberInput, allowDecimal or allowNegative, and a
        // later call to any of those replaces this type in turn.
        editText.setInputType(type);
        return this;
    }

    /**
     * 只能输入整数
     */
    public CommonEditTextDialog<T> setNumberInput() {
        decimal = false;
        return updateNumberInput();
    }

    /**
     * 允许输入小数
     */
    public CommonEditTextDialog<T> allowDecimal() {
        decimal = true;
        return updateNumberInput();
    }

    /**
     * 允许输入负数
     */
    public CommonEditTextDialog<T> allowNegative() {
        negative = true;
        return updateNumberInput();
    }

    /**
     * Rebuilds the type from both flags, so allowDecimal and allowNegative combine in either
     * order; calling both gives the number class with the decimal and signed flags.
     */
    private CommonEditTextDialog<T> updateNumberInput() {
        int type = InputType.TYPE_CLASS_NUMBER;
        if (decimal) {
            type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if (negative) {
            type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        editText.setInputType(type);
        return this;
    }

    /**
     * 只能输入给定的字符（为空时不限制）
     */
    public CommonEditTextDialog<T> digits(String digits) {
        if (!TextUtils.isEmpty(digits)) {
            // Setting a key listener also sets the input type from that listener, so the order of
            // this call relative to the number setters matters.
            editText.setKeyListener(DigitsKeyListener.getInstance(digits));
        }
        return this;
    }

    public CommonEditTextDialog<T> setEmptyError(int errorRes) {
        return setEmptyError(context.getString(errorRes));
    }

    public CommonEditTextDialog<T> setEmptyError(String error) {
        this.emptyError = error;
        return this;
    }

    /**
     * 输入的整数须在 [min, max] 之内，否则提示 errorRes
     */
    public CommonEditTextDialog<T> setRange(int errorRes, int min, int max) {
        return setRange(context.getString(errorRes), min, max);
    }

    public CommonEditTextDialog<T> setRange(String error, int min, int max) {
        this.rangeError = error;
        // An integer range parses with Integer.parseInt, so decimal input such as "1.5" fails to
        // parse and shows the range error.
        this.integerRange = true;
        this.rangeMin = min;
        this.rangeMax = max;
        this.hasRange = true;
        return this;
    }

    /**
     * 输入的数值（可带小数）须在 [min, max] 之内，否则提示 errorRes
     */
    public CommonEditTextDialog<T> setRange(int errorRes, double min, double max) {
        this.rangeError = context.getString(errorRes);
        // A double range parses "1.5" and compares it directly; for example, a range of 0.5 to 2
        // accepts 1.5 and rejects 2.5.
        this.integerRange = false;
        this.rangeMin = min;
        this.rangeMax = max;
        this.hasRange = true;
        return this;
    }

    /**
     * 输入的字符数须在 [min, max] 之内，否则提示 errorRes
     */
    public CommonEditTextDialog<T> setLengthRule(int errorRes, int min, int max) {
        this.lengthError = context.getString(errorRes);
        this.lengthMin = min;
        this.lengthMax = max;
        this.hasLengthRule = true;
        return this;
    }

    public CommonEditTextDialog<T> setConfirmText(int textRes) {
        positiveButton.setText(textRes);
        return this;
    }

    public CommonEditTextDialog<T> setConfirmListener(TextConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    public CommonEditTextDialog<T> setCallback(OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    /**
     * 额外显示一个按钮（如“查找设备”），点击时把 value 交给监听器，不关闭对话框
     */
    public CommonEditTextDialog<T> setFindAction(String label, String value, OnFindListener listener) {
        this.findValue = value;
        this.findListener = listener;
        findButton.setText(label);
        findButton.setVisibility(View.VISIBLE);
        return this;
    }

    public String getInputText() {
        return editText.getText().toString();
    }

    public void show() {
        dialog.show();
        editText.requestFocus();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void showError(String error) {
        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return 输入是否通过检查
     */
    public boolean checkInput(String text) {
        // The separator is removed only for this emptiness test; for example, with separator ":",
        // the input "::" counts as empty.
        String content = separator == null || separator.isEmpty() ? text : text.replace(separator, "");
        // Blank input fails with the empty error if one is set, otherwise with the range error if
        // a range is set, and otherwise passes without the length rule being checked.
        if (content.trim().isEmpty()) {
            if (emptyError != null) {
                showError(emptyError);
                return false;
            }
            if (hasRange) {
                showError(rangeError);
                return false;
            }
            return true;
        }
        // Length counts the UTF-16 chars of the untrimmed text, separators included; for example,
        // a rule of 2 to 4 rejects "abcde".
        if (hasLengthRule && (text.length() < lengthMin || text.length() > lengthMax)) {
            showError(lengthError);
            return false;
        }
        if (hasRange) {
            try {
                // The trimmed text is parsed, so surrounding spaces do not fail a range check.
                // Text that does not parse, such as a lone "-", also shows the range error.
                double v = integerRange ? Integer.parseInt(text.trim()) : Double.parseDouble(text.trim());
                if (v < rangeMin || v > rangeMax) {
                    showError(rangeError);
                    return false;
                }
            } catch (NumberFormatException e) {
                showError(rangeError);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == positiveButton) {
            String text = getInputText();
            if (!checkInput(text)) {
                return;
            }
            // Notified before the confirm listener, and notified even when the confirm listener
            // then keeps the dialog open.
            if (clickListener != null) {
                clickListener.onPositiveClick();
            }
            if (confirmListener == null || confirmListener.onConfirm(text)) {
                dismiss();
            }
        } else if (v == negativeButton) {
            // Unlike the positive path, cancel closes the dialog before notifying, and no input
            // check runs.
            dismiss();
            if (clickListener != null) {
                clickListener.onNegativeClick();
            }
        } else if (v == findButton) {
            if (findListener != null) {
                // The dialog stays open and the typed text is not passed; the listener receives
                // only the value given to setFindAction.
                findListener.onFind(findValue);
            }
        }
    }

    /*********** 内部接口 ************/

    public interface TextConfirmListener {
        /**
         * @return true = 接受输入并关闭对话框
         */
        boolean onConfirm(String text);
    }

    public interface OnClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    public interface OnFindListener {
        void onFind(String value);
    }
}
