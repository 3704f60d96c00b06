/*
 * Shows the icon catalog in a two-column grid inside a full-screen dialog that cannot be cancelled
 * by the back key or by touching outside. Tapping an icon hands the item to iconChosenListener and
 * closes the dialog. The title-bar back control calls backListener and closes it instead. Both
 * listeners are optional: the icon listener is set through a chaining setter, while backListener
 * is a public field.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.IconCatalog.CatalogItem;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * 场景图标选择对话框
 * 功能：允许用户选择场景图标
 */
public class SceneIconChoiceDialog extends Dialog {

    // 图标列表
    public List<CatalogItem> icons = null;
    // 图标选择监听器
    public OnIconChosenListener iconChosenListener = null;
    // 返回监听器
    public OnBackListener backListener = null;

    /**
     * 构造函数
     */
    public SceneIconChoiceDialog(Context context, List<CatalogItem> icons) {
        // The list is kept as given and becomes the adapter's data when initWindow runs during
        // onCreate.
        super(context, R.style.CommonDialog);
        this.icons = icons;
    }

    /**
     * 设置图标选择监听器
     */
    public SceneIconChoiceDialog setIconChosenListener(OnIconChosenListener listener) {
        this.iconChosenListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_scene_icon);
        // With both cancel paths off, the dialog closes itself only through handleBack or
        // onIconChosen.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // 初始化窗口
        initWindow();
    }

    /**
     * 初始化窗口
     */
    public final void initWindow() {
        // 设置窗口大小和位置
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Fills the whole screen; the status bar colour is cleared and the dialog slides in from
        // the right.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        // 设置窗口标志
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);

        // 设置标题栏
        findViewById(R.id.tv_title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(R.string.dialog_choice_scene_icon_title);

        // 初始化列表
        IconAdapter adapter = new IconAdapter(R.layout.item_choice_scene_icon, icons);
        // The item is read from the local IconAdapter captured here rather than from the
        // callback's adapter argument.
        adapter.setOnItemClickListener((quickAdapter, itemView, position) -> onItemClick(adapter, quickAdapter, itemView, position));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(adapter);
    }

    // 处理返回操作
    public final void handleBack() {
        // The listener runs before dismiss, while the dialog is still showing.
        if (backListener != null) {
            backListener.onBack();
        }
        dismiss();
    }

    /**
     * 图标项点击事件
     */
    private void onItemClick(IconAdapter adapter, BaseQuickAdapter quickAdapter, View view, int position) {
        // The position comes from the adapter's click callback and is resolved against the same
        // adapter's data.
        onIconChosen(adapter.getItem(position));
    }

    /**
     * 处理图标选择
     * @param item 选择的图标项
     */
    public final void onIconChosen(CatalogItem item) {
        // A null listener still closes the dialog, with the choice discarded.
        if (iconChosenListener != null) {
            iconChosenListener.onIconChosen(item);
        }
        dismiss();
    }

    /**
     * 图标选择监听器接口
     */
    public interface OnIconChosenListener {
        void onIconChosen(CatalogItem icon);
    }

    /**
     * 图标适配器
     */
    public class IconAdapter extends BaseQuickAdapter<CatalogItem, BaseViewHolder> {
        public IconAdapter(int layoutResId, List<CatalogItem> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, CatalogItem item) {
            // Each cell shows the item's icon resource and its name.
            helper.setImageResource(R.id.iv_name, item.getIconRes());
            helper.setText(R.id.tv_name, item.getName());
        }
    }
    
    /**
     * 返回监听器接口
     */
    public interface OnBackListener {
        void onBack();
    }
}
