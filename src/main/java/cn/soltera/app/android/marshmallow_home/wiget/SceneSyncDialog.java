/*
 * Bottom-anchored dialog with a list and a cancel button, sharing the window setup style of the
 * other scene dialogs but with wrap-content height. onCreate sets the layout, then initWindow,
 * then bindClickListeners, because both look up views from that layout. show calls onShown right
 * after super.show.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * 场景同步对话框
 * 功能：显示场景同步选项对话框
 */
public class SceneSyncDialog extends BaseDialog {

    // 列表RecyclerView
    public RecyclerView recyclerView;

    protected SceneSyncDialog() {
        super(null, 0);
    }

    /**
     * 显示对话框
     */
    @Override
    public void show() {
        // super.show triggers onCreate on first display, so the views exist before onShown runs.
        super.show();
        onShown();
    }

    /**
     * 对话框显示时调用
     */
    public final void onShown() {
    }

    /**
     * 绑定点击事件监听器
     */
    public final void bindClickListeners() {
        int[] clickableIDs = {
                R.id.btn_cancel
        };
        for (int id : clickableIDs) {
            // Clicks go to the onClick handler inherited from BaseDialog.
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * 初始化窗口
     */
    public final void initWindow() {
        // 设置窗口大小和位置
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Unlike SceneDialog, the height wraps the content, so the sheet is only as tall as its
        // list and button.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.bottom_pop_anim;
        params.dimAmount = 0.7f;
        window.setAttributes(params);

        // 初始化列表
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // initWindow assigns recyclerView and its layout manager before any adapter is set.
        initWindow();
        bindClickListeners();
    }
}
