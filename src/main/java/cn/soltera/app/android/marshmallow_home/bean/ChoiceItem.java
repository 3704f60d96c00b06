/*
 * Wraps a value for a selectable list, pairing it with display text, a checked flag, an enabled
 * flag that defaults to true and a position that defaults to -1. The constructors chain into one
 * another, so each adds only its own fields on top of data and text.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

public class ChoiceItem<T> {
    public boolean checked;
    public T data;
    public String text;
    public boolean enabled = true;
    public int pos = -1;

    /**
     * The text comes from data.toString(), so data must not be null for this constructor.
     */
    public ChoiceItem(T data, int pos) {
        this(data, data.toString(), pos);
    }

    public ChoiceItem(T data, String text) {
        this.data = data;
        this.text = text;
    }

    public ChoiceItem(T data, String text, int pos) {
        this(data, text);
        this.pos = pos;
    }

    public ChoiceItem(T data, String text, boolean checked) {
        this(data, text);
        this.checked = checked;
    }

    public ChoiceItem(T data, String text, boolean checked, boolean enabled) {
        this(data, text, checked);
        this.enabled = enabled;
    }

    public ChoiceItem(T data, String text, int pos, boolean checked) {
        this(data, text, pos);
        this.checked = checked;
    }

    public ChoiceItem(T data, String text, int pos, boolean checked, boolean enabled) {
        this(data, text, pos, checked);
        this.enabled = enabled;
    }

    /**
     * Clears the checked flag on every item in place; the enabled flag and the position stay as
     * they are.
     */
    public static void uncheckAll(List<ChoiceItem> choiceItem) {
        for (ChoiceItem item : choiceItem) {
            item.setChecked(false);
        }
    }

    public T getData() {
        return data;
    }

    public int getPos() {
        return pos;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
