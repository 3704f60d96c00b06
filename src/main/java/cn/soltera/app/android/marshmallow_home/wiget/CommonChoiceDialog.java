/*
 * Lists choice items as radio buttons and, when OK is pressed, hands the checked ones to a
 * callback. Title, items and callback must be set before the dialog is first shown, because
 * onCreate builds the buttons from them. Each button carries its item as a tag, so onClick can
 * write the checked state back into the items. Cancel always dismisses. OK dismisses only when
 * there is no callback or nothing is checked; otherwise the dialog stays open for the callback to
 * handle.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * <pre>
 * 单选列表对话框：点确定时把选中的项交给回调
 * </pre>
 */
public class CommonChoiceDialog extends Dialog implements View.OnClickListener {

    public String title;
    /**
     * Holds a copy of the caller's list, so later changes to that list do not reach the dialog.
     * The item objects themselves are shared, and their checked flags are updated when OK is
     * pressed.
     */
    public final List<ChoiceItem2> items = new ArrayList<>();
    public ChoiceCallback callback;
    public RadioGroup itemGroup;

    public CommonChoiceDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    public CommonChoiceDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonChoiceDialog setItems(List<ChoiceItem2> items) {
        this.items.clear();
        this.items.addAll(items);
        return this;
    }

    public CommonChoiceDialog setCallback(ChoiceCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_choice);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        itemGroup = findViewById(R.id.rg_items);
        for (int i = 0; i < items.size(); i++) {
            ChoiceItem2 item = items.get(i);
            RadioButton rb = new RadioButton(getContext());
            rb.setId(View.generateViewId());
            rb.setText(item.name);
            rb.setEnabled(item.enabled);
            rb.setTag(item);
            itemGroup.addView(rb);
            if (item.checked) {
                // A RadioGroup keeps one checked button, so if several items arrive checked, the
                // last of them ends up checked.
                itemGroup.check(rb.getId());
            }
        }
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            List<ChoiceItem2> selected = new ArrayList<>();
            for (int i = 0; i < itemGroup.getChildCount(); i++) {
                RadioButton rb = (RadioButton) itemGroup.getChildAt(i);
                ChoiceItem2 item = (ChoiceItem2) rb.getTag();
                // Every item's flag is rewritten, so an item that was checked on entry but is no
                // longer selected ends with checked set to false.
                item.checked = rb.isChecked();
                if (item.checked) {
                    selected.add(item);
                }
            }
            // Because the radios are exclusive, selected holds at most one item.
            if (callback != null && !selected.isEmpty()) {
                callback.onSelect(selected);
                return;
            }
        }
        dismiss();
    }

    public static class ChoiceItem2 {
        public int pos;
        public String name;
        public boolean enabled;
        public boolean checked;

        public ChoiceItem2(int pos, String name, boolean enabled, boolean checked) {
            this.pos = pos;
            this.name = name;
            this.enabled = enabled;
            this.checked = checked;
        }

        public int getPos() {
            return pos;
        }

        public void select() {
            checked = true;
        }
    }

    public interface ChoiceCallback {
        void onSelect(List<ChoiceItem2> list);
    }
}
