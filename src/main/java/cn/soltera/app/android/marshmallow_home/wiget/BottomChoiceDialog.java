/*
 * Presents a list of ChoiceItem entries in a bottom sheet where the user toggles items and then
 * confirms or cancels. The caller sets the items, title, single or multiple choice and whether an
 * empty selection is allowed through chained setters, then shows the dialog. onCreate builds the
 * views, fills them and wires the clicks, and every show refreshes the texts and the list again.
 * Taps flip the checked flag on the item objects themselves, and notifyConfirm later collects the
 * checked ones from items.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ColorUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class BottomChoiceDialog extends Dialog {

    public RecyclerView recyclerView;
    public List<ChoiceItem> items;
    /**
     * okText and cancelText have no setters here. While they are null or empty, the layout's own
     * button texts stay.
     */
    public String okText = null;
    public String cancelText = null;
    public String title;
    public TextView titleView;
    public TextView okView;
    public TextView cancelView;
    public boolean singleChoice = true;
    /**
     * When false, confirm is ignored until at least one item is checked.
     */
    public boolean allowEmpty = false;

    /**
     * cancelListener can only be set through this public field. While it is null, cancel just
     * dismisses.
     */
    public ConfirmListener confirmListener = null;
    public CancelListener cancelListener = null;

    public BottomChoiceDialog(@NonNull Context context) {
        super(context, R.style.CommonDialog);
    }

    /**
     * 设置数据
     */
    public BottomChoiceDialog setItems(List<ChoiceItem> items) {
        // Items must be set before the dialog is created, because scrollToChecked and
        // notifyConfirm iterate the list without a null check.
        this.items = items;
        return this;
    }

    /**
     * 设置标题
     */
    public BottomChoiceDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    /**
     * 设置是否单选
     */
    public BottomChoiceDialog setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
        return this;
    }

    public BottomChoiceDialog setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        return this;
    }

    public BottomChoiceDialog setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom_choice);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
        // updateView runs here and again from show. The second run finds the adapter already
        // attached and only refreshes it.
        updateView();
        bindListeners();
    }

    public final void initView() {
        Window window = this.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Full width, content height and bottom gravity pin the dialog to the bottom edge, with
        // the bottom_pop_anim style as its window animation.
        attributes.gravity = Gravity.BOTTOM;
        attributes.windowAnimations =  R.style.bottom_pop_anim;
        window.setAttributes(attributes);

        cancelView = findViewById(R.id.tv_cancel);
        okView = findViewById(R.id.tv_ok);
        titleView = findViewById(R.id.tv_title);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public final void bindListeners() {
        okView.setOnClickListener(v -> {
            onOkClick(v);
        });

        cancelView.setOnClickListener(v -> {
            onCancelClick(v);
        });

        titleView.setOnClickListener(v -> {
            onTitleClick(v);
        });
    }

    @Override
    public void show() {
        super.show();
        updateView();
    }

    public final void updateView() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (!TextUtils.isEmpty(okText)) {
            okView.setText(okText);
        }

        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }

        // The adapter is built once from the items list passed at that time, and later calls only
        // notify it of changes.
        ChoiceAdapter adapter = (ChoiceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new ChoiceAdapter(R.layout.item_bottom_choice, items);
            adapter.setOnItemClickListener((quickAdapter, view, position) -> {
                onItemClick(quickAdapter, view, position);
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        scrollToChecked();
    }

    private void onOkClick(View view) {
        notifyConfirm();
    }

    private void onCancelClick(View view) {
        notifyCancel();
    }

    private void onTitleClick(View view) {
        scrollToChecked();
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ChoiceItem item = (ChoiceItem) adapter.getItem(position);
        // The tapped item is flipped first. Tapping an unchecked item makes it checked and enters
        // the single-choice branch, which calls uncheckAll on the list and then checks the tapped
        // item again so it stays selected. Tapping a checked item makes it unchecked and skips the
        // branch, leaving nothing selected.
        boolean isChecked = !item.isChecked();
        item.setChecked(isChecked);
        if (singleChoice && item.isChecked()) {
            ChoiceItem.uncheckAll(items);
            item.setChecked(true);
        }
        adapter.notifyDataSetChanged();
    }

    public final void scrollToChecked() {
        // Scrolls to the first checked item only, and does nothing when none is checked.
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isChecked()) {
                recyclerView.smoothScrollToPosition(i);
                break;
            }
        }
    }

    public final void notifyCancel() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            this.dismiss();
        }
    }

    public final void notifyConfirm() {
        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (ChoiceItem item : items) {
            if (item.isChecked()) {
                choiceItems.add(item);
            }
        }

        // With allowEmpty false and nothing checked, the tap is ignored and the dialog stays open.
        // With allowEmpty true, an empty list is passed on.
        if (choiceItems.size() == 0 && !allowEmpty) {
            return;
        }
        // When a listener is set, the dialog is not dismissed here, so closing it is up to the
        // listener.
        if (confirmListener != null) {
            confirmListener.onConfirm(choiceItems);
        } else {
            this.dismiss();
        }
    }

    public interface ConfirmListener {

        void onConfirm(List<ChoiceItem> items);
    }

    public interface CancelListener {

        void onCancel();
    }

    public class ChoiceAdapter extends BaseQuickAdapter<ChoiceItem, BaseViewHolder> {

        public ChoiceAdapter(int layoutResId, @Nullable List<ChoiceItem> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, ChoiceItem item) {
            TextView name = helper.findView(R.id.tv_name);
            name.setText(item.getText());
            // Checked rows use the accent color and show the check icon, while unchecked rows use
            // the normal text color with the icon hidden.
            if (item.isChecked()) {
                name.setTextColor(ColorUtils.getColor(R.color.colorAccent));
            } else {
                name.setTextColor(ColorUtils.getColor(R.color.textColorNormal));
            }

            helper.setVisible(R.id.iv_checked, item.isChecked());
        }
    }
}
