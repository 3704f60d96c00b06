/*
 * A dialog that shows catalog mode items in a three-column grid under a title and marks the item
 * matching the current mode. The constructor stores the list and title, and setMode sets the
 * current mode before showing. onCreate inflates the layout and calls initViews, which sizes the
 * window to its content, sets the animation and binds the adapter. A tap goes from onItemClick to
 * onModeSelected, which hands the item to the listener or, with none set, just dismisses.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.IconCatalog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class AcModeChoiceDialog extends Dialog {

    public class ModeAdapter extends BaseQuickAdapter<IconCatalog.CatalogItem, BaseViewHolder> {

        public ModeAdapter(int layoutId, List<IconCatalog.CatalogItem> items) {
            super(layoutId, items);
        }

        @Override
        public void convert(BaseViewHolder helper, IconCatalog.CatalogItem item) {
            helper.setImageResource(R.id.iv_name, item.getIconRes());
            // Only the item matching the current mode gets an enabled icon and a checked label;
            // all the others render disabled and unchecked.
            helper.setEnabled(R.id.iv_name, item.matches(AcModeChoiceDialog.this.mode));

            CheckedTextView mode = (CheckedTextView) helper.findView(R.id.tv_name);
            mode.setText(item.getName());
            mode.setChecked(item.matches(AcModeChoiceDialog.this.mode));
        }
    }

    public String title;
    public int mode;
    public List<IconCatalog.CatalogItem> modes;

    public OnModeSelectedListener modeSelectedListener = null;

    public interface OnModeSelectedListener {
        void onSelected(IconCatalog.CatalogItem mode);
    }

    public AcModeChoiceDialog setModeSelectedListener(OnModeSelectedListener listener) {
        this.modeSelectedListener = listener;
        return this;
    }

    public OnCloseListener closeListener = null;

    public interface OnCloseListener {
    }

    public AcModeChoiceDialog(Context context, List<IconCatalog.CatalogItem> modes, String title) {
        super(context, R.style.CommonDialog);

        this.modes = modes;
        this.title = title;
    }

    /**
     * Rows read this field when they are bound, and nothing here notifies the adapter, so set it
     * before showing.
     */
    public AcModeChoiceDialog setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public final void initViews() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(params);

        // Status bar color 0 is passed for the dialog window.
        BarUtils.setStatusBarColor(dialogWindow, 0);
        dialogWindow.setWindowAnimations(R.style.bottom_pop_anim);

        ((TextView) findViewById(R.id.title)).setText(this.title);

        // setup the recycler view for mode list displaying
        ModeAdapter adapter = new ModeAdapter(R.layout.item_choice_ac_mode, modes);
        adapter.setOnItemClickListener(this::onItemClick);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        onModeSelected((IconCatalog.CatalogItem) adapter.getItem(position));
    }

    /**
     * When a listener is set, the dialog stays open and closing is left to the listener; without
     * one, a tap only dismisses.
     */
    public final void onModeSelected(IconCatalog.CatalogItem mode) {
        if (modeSelectedListener != null) {
            modeSelectedListener.onSelected(mode);
        } else {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_choice_ac_mode);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // Runs after setContentView, because it looks up the title and recycler views.
        initViews();
    }
}
