/*
 * Bottom-anchored list dialog in which the user checks one or several ChoiceItem entries. The
 * caller sets items and options through chained setters before showing it. onCreate sizes the
 * window and looks up the views, fills the list, then wires the buttons. Taps flip isChecked on
 * the items themselves, and confirm passes the checked ones to the select listener in single
 * choice or to the filter otherwise; every other close goes through cancelAndDismiss and the
 * cancel listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChoiceDialog extends BaseDialog {
    /**
     * mode picks which header button is visible: MODE_CANCEL shows the cancel button and
     * MODE_REFRESH shows the refresh button. Any other value hides both.
     */
    private static final int MODE_CANCEL = 1; // 有取消按钮（默认）
    public static final int MODE_REFRESH = 2; // 有刷新按钮

    public RecyclerView recyclerView;
    public Button okButton;
    public String title;
    public ImageButton cancelButton, refreshButton;
    public TextView titleView;
    /**
     * Held by reference, so check states are written into the caller's own items. Must be set
     * before show, since confirm and scrollToSelected iterate it.
     */
    public List<ChoiceItem> items;
    public String okText = null;
    public int mode = MODE_CANCEL;
    public boolean singleChoice = true;
    public boolean manualConfirm = false;
    public boolean allowEmpty = false;

    public ChoiceFilter filterListener = null;
    public ChoiceCancelListener cancelListener = null;
    public ChoiceSelectListener selectListener = null;
    public ChoiceRefreshListener refreshListener = null;

    public static interface ChoiceFilter {
        boolean onFilter(List<ChoiceItem> choiceItems);// 要继续需要返回true
    }

    public static interface ChoiceCancelListener {
        void onCancel();
    }

    public static interface ChoiceSelectListener {
        void onSelect(ChoiceItem choiceItem);
    }

    public static interface ChoiceRefreshListener {
        void onRefresh();
    }

    public ChoiceDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public ChoiceDialog setItems(List<ChoiceItem> items) {
        this.items = items;
        return this;
    }

    public ChoiceDialog setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public ChoiceDialog setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        return this;
    }

    public ChoiceDialog setCancelListener(ChoiceCancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public ChoiceDialog setFilterListener(ChoiceFilter filter) {
        this.filterListener = filter;
        return this;
    }

    public ChoiceDialog setSelectListener(ChoiceSelectListener listener) {
        this.selectListener = listener;
        return this;
    }

    public ChoiceDialog setRefreshListener(ChoiceRefreshListener listener) {
        this.refreshListener = listener;
        return this;
    }

    public ChoiceDialog setSingleChoice(boolean single) {
        this.singleChoice = single;
        return this;
    }

    public ChoiceDialog setManualConfirm(boolean manual) {
        this.manualConfirm = manual;
        return this;
    }

    public ChoiceDialog setTitleText2(String title) {
        this.title = title;
        return this;
    }

    public final void refresh() {
        if (refreshListener != null) refreshListener.onRefresh();
    }

    @Override
    public void dismiss() {
        cancelAndDismiss();
    }

    public final void cancelAndDismiss() {
        if (cancelListener != null) cancelListener.onCancel();
        super.dismiss();
    }

    /**
     * An empty selection shows a toast and keeps the dialog open unless allowEmpty is set. Single
     * choice with a select listener gets the first checked item, or null when empty is allowed.
     * Otherwise the filter may return false to keep the dialog open, and with neither listener set
     * the dialog just closes.
     */
    public final void confirm() {
        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (ChoiceItem item : items) {
            if (item.isChecked()) choiceItems.add(item);
        }

        if (choiceItems.size() == 0 && !allowEmpty) {
            showToastRes(R.string.err_choice_null);
            return;
        }

        if (singleChoice && selectListener != null) { // 单例模式，选中一个就确定
            ChoiceItem choiceItem = choiceItems.size() > 0 ? choiceItems.get(0) : null;
            selectListener.onSelect(choiceItem);
        } else if (filterListener != null) {
            if (!filterListener.onFilter(choiceItems)) return;
        }

        super.dismiss();
    }

    /**
     * Must run after setupWindow, which assigns the views. An empty title or OK text leaves the
     * layout's own text in place.
     */
    public final void refreshView() {
        if (!TextUtils.isEmpty(title)) titleView.setText(title);
        if (!TextUtils.isEmpty(okText)) okButton.setText(okText);
        cancelButton.setVisibility(mode == MODE_CANCEL ? View.VISIBLE : View.GONE);
        refreshButton.setVisibility(mode == MODE_REFRESH ? View.VISIBLE : View.GONE);

        ChoiceAdapter adapter = (ChoiceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new ChoiceAdapter(R.layout.item_choice, items);
            adapter.setOnItemClickListener((a, v, p) -> onItemClick(a, v, p));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        scrollToSelected();
    }

    public static void notifyAdapter(BaseQuickAdapter adapter) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Disabled items only show an alert. In single choice, checking an item clears all others and,
     * without manualConfirm, confirms at once; unchecking leaves nothing checked. Every other case
     * redraws after 280 ms.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ChoiceItem item = (ChoiceItem) adapter.getItem(position);
        if (!item.isEnabled()) {
            showAlertRes(R.string.choice_disabled);
            return;
        }

        item.setChecked(!item.isChecked());

        if (singleChoice && item.isChecked()) {
            ChoiceItem.uncheckAll(items); // 单例模式，选中就取消选中其他的
            item.setChecked(true);

            if (!manualConfirm) {
                confirm(); // 单例模式，选中就确定
                return;
            }
        }

        ThreadUtils.runOnUiThreadDelayed(() -> notifyAdapter(adapter), 280);
    }

    /**
     * Scrolls to the first checked item. Nothing happens when no item is checked.
     */
    public final void scrollToSelected() {
        for (int i = 0; i < items.size(); i++) {
            ChoiceItem item = items.get(i);
            if (item.isChecked()) {
                recyclerView.smoothScrollToPosition(i);
                break;
            }
        }
    }

    private void onOkClick(View view) {
        confirm();
    }

    private void onCancelClick(View view) {
        cancelAndDismiss();
    }

    private void onRefreshClick(View view) {
        refresh();
    }

    private void onTitleClick(View view) {
        scrollToSelected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: setupWindow assigns the views that refreshView and bindListeners
        // use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice);

        setCanceledOnTouchOutside(true);
        setCancelable(true);

        setupWindow();
        refreshView();
        bindListeners();
    }

    public final void bindListeners() {
        okButton.setOnClickListener(v -> onOkClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        refreshButton.setOnClickListener(v -> onRefreshClick(v));
        titleView.setOnClickListener(v -> onTitleClick(v));
    }


    @Override
    public void show() {
        // Refreshing after super.show picks up any title, items or mode changed between shows.
        super.show();
        refreshView();
    }

    public final void setupWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams pos = window.getAttributes();
        pos.width = ViewGroup.LayoutParams.MATCH_PARENT;
        pos.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        pos.gravity = Gravity.BOTTOM;
        pos.windowAnimations = R.style.bottom_pop_anim;
        pos.dimAmount = 0.7f;
        window.setAttributes(pos);

        okButton = findViewById(R.id.btn_ok);
        // Decided once here from singleChoice and manualConfirm, so those setters must be called
        // before the first show.
        okButton.setVisibility(singleChoice && !manualConfirm ? View.GONE : View.VISIBLE);

        cancelButton = findViewById(R.id.btn_cancel);
        refreshButton = findViewById(R.id.btn_refresh);
        titleView = findViewById(R.id.tv_title);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public class ChoiceAdapter extends BaseQuickAdapter<ChoiceItem, BaseViewHolder> {

        public ChoiceAdapter(int layoutResId, List<ChoiceItem> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, ChoiceItem item) {
            CheckedTextView v = helper.findView(R.id.tv_name);
            v.setText(item.getText());
            v.setChecked(item.isChecked());
            // Disabled items are drawn at half opacity, and onItemClick rejects taps on them.
            v.setAlpha(item.isEnabled() ? 1 : 0.5f);

            activity.setListItemBackground(v, getItemPosition(item), getItemCount());
        }
    }
}
