/*
 * Bottom sheet for a scene task, with a name field, a type label, an add-count label, add and OK
 * buttons, and a list. onCreate sets the layout and initWindow caches the views in public fields.
 * show then calls refreshContent, which reads defaultName and existingNames, so these fields
 * should be assigned before show. The soft keyboard pans the window so the name field stays in
 * view.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;

import java.util.List;

/**
 * 场景任务对话框
 * 功能：显示场景任务信息
 */
public class SceneTaskDialog extends Dialog {

    // 场景名称编辑框
    public EditText nameEdit;
    // 任务类型文本
    public TextView typeText;
    // 添加按钮
    public View addButton;
    // 任务数量文本
    public TextView addCountText;
    // 确认按钮
    public View okButton;
    // 列表RecyclerView
    public RecyclerView recyclerView;
    // 默认场景名称
    public String defaultName;
    // 现有任务名称列表
    public List<String> existingNames;

    /**
     * 构造函数
     */
    public SceneTaskDialog(Context context) {
        // Uses the same floating style as SceneDialog.
        super(context, R.style.CommonFloatingDialog);
    }

    /**
     * 绑定点击事件监听器
     */
    public final void bindListeners() {
    }

    /**
     * 初始化窗口
     */
    public final void initWindow() {
        // 设置窗口大小和位置
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width fills the screen and height wraps the content; gravity pins the sheet to the
        // bottom.
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        // Pan mode shifts the window when the keyboard opens instead of resizing it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setWindowAnimations(R.style.bottom_pop_anim);

        // 获取UI组件
        typeText = findViewById(R.id.tv_type);
        // These views are cached here for refreshContent and callers; they are null until onCreate
        // has run.
        addCountText = findViewById(R.id.tv_add_count);
        nameEdit = findViewById(R.id.et_name);
        addButton = findViewById(R.id.btn_add);
        okButton = findViewById(R.id.btn_ok);
        recyclerView = findViewById(R.id.recycler_view);
    }

    /**
     * 刷新内容
     */
    public void refreshContent() {
        // 设置默认场景名称
        if (!TextUtils.isEmpty(defaultName)) {
            // An empty or null defaultName leaves whatever the field already holds.
            nameEdit.setText(defaultName);
        }

        // 更新任务数量
        int cnt = existingNames == null ? 0 : existingNames.size();
        // The count is formatted into the resource string; a null list counts as 0, and three
        // names pass 3.
        addCountText.setText(String.format(getContext().getString(R.string.scene_task_add_count), cnt));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scene_task);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // initWindow must come after setContentView, since it looks up every view.
        initWindow();
        bindListeners();
    }

    /**
     * 显示对话框
     */
    @Override
    public void show() {
        super.show();
        // Runs after super.show so that the first show's onCreate has already filled the view
        // fields.
        refreshContent();
    }

}
