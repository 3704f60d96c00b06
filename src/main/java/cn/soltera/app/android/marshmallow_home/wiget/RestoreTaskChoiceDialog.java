/*
 * Full-screen dialog for picking one restore task out of five fixed choices, each identified by a
 * numeric code. hasSubDevice decides which choices are enabled: the first two only when it is
 * false, the last three only when it is true. Clicking an enabled row stores its code in
 * selectedAim and redraws the list so the check mark follows. Next is enabled whenever selectedAim
 * is not -1, and it passes the code to the select listener before dismissing.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务类型选择
 */
public class RestoreTaskChoiceDialog extends BaseDialog {

    public RecyclerView recyclerView;
    public Button nextButton;

    /**
     * Read by loadChoices, so it must be set before show to take effect.
     */
    public boolean hasSubDevice;
    /**
     * Holds the chosen task code; a row is checked when its code equals this value, and -1
     * disables Next.
     */
    public int selectedAim;
    public OnAimSelectListener selectListener;
    public OnTaskCancelListener cancelListener;

    protected RestoreTaskChoiceDialog() {
        super(null, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_choice_restore_task);
        setCanceledOnTouchOutside(false);
        // With both flags off, closing goes only through the back text or the Next button.
        setCancelable(false);

        initView();
    }

    @Override
    public void show() {
        super.show();
        // Built after super.show because recyclerView and nextButton are assigned in initView,
        // which onCreate runs during the first show.
        loadChoices();
    }

    public final void initView() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_to_left_anim);

        ((TextView) findViewById(R.id.tv_title_bar_back)).setOnClickListener(this::onBackClick);
        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(R.string.dialog_choice_restore_task_title);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this::onNextClick);
    }

    private void onBackClick(View view) {
        cancelDialog();
    }

    private void onNextClick(View view) {
        confirm();
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ChoiceItem choiceItem = (ChoiceItem) adapter.getItem(position);
        // Clicks on disabled rows leave the selection unchanged.
        if (!choiceItem.isEnabled()) return;
        this.selectedAim = choiceItem.getPos();
        loadChoices();
    }


    /**
     * Builds the five choices on every call, but only the first call hands them to a new adapter;
     * later calls only notify the existing adapter, which redraws the check marks from
     * selectedAim.
     */
    public final void loadChoices() {
        String[] taskNames = {
                getContext().getString(R.string.restore_aim_11),
                getContext().getString(R.string.restore_aim_13),
                getContext().getString(R.string.restore_aim_23),
                getContext().getString(R.string.restore_aim_33),
                getContext().getString(R.string.restore_aim_41)
        };

        // Parallel to taskNames and taskDescs by index; each code becomes the row's pos and is
        // what gets returned as the selection.
        int[] taskCodes = {11, 13, 23, 33, 41};
        String[] taskDescs = {
                getContext().getString(R.string.dialog_choice_restore_task_11),
                getContext().getString(R.string.dialog_choice_restore_task_13),
                getContext().getString(R.string.dialog_choice_restore_task_23),
                getContext().getString(R.string.dialog_choice_restore_task_33),
                getContext().getString(R.string.dialog_choice_restore_task_41)
        };

        List<ChoiceItem<String>> choiceItems = new ArrayList<>();
        // With hasSubDevice true, the first two rows get false as their last argument and the
        // other three get true; with it false, the reverse.
        choiceItems.add(new ChoiceItem(taskNames[0], taskDescs[0], taskCodes[0], false, !hasSubDevice));
        choiceItems.add(new ChoiceItem(taskNames[1], taskDescs[1], taskCodes[1], false, !hasSubDevice));
        choiceItems.add(new ChoiceItem(taskNames[2], taskDescs[2], taskCodes[2], false, hasSubDevice));
        choiceItems.add(new ChoiceItem(taskNames[3], taskDescs[3], taskCodes[3], false, hasSubDevice));
        choiceItems.add(new ChoiceItem(taskNames[4], taskDescs[4], taskCodes[4], false, hasSubDevice));

        TaskAdapter adapter = (TaskAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TaskAdapter(R.layout.item_choice_restore_task, choiceItems);

            adapter.setOnItemClickListener((quickAdapter, view, position) -> onItemClick(quickAdapter, view, position));

            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Example: after tapping the row with code 23, selectedAim is 23 and Next becomes enabled.
        nextButton.setEnabled(selectedAim != -1);
    }

    /**
     * A set cancel listener replaces the default dismiss, and the dialog stays open unless that
     * listener closes it.
     */
    public final void cancelDialog() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    /**
     * The listener receives selectedAim as it stands, and the dialog dismisses whether or not a
     * listener is set.
     */
    public final void confirm() {
        if (selectListener != null) {
            selectListener.onSelect(selectedAim);
        }
        dismiss();
    }

    public static int getSelected(RestoreTaskChoiceDialog dialog) {
        return dialog.selectedAim;
    }

    public class TaskAdapter extends BaseQuickAdapter<ChoiceItem<String>, BaseViewHolder> {

        public TaskAdapter(int r, List<ChoiceItem<String>> data) {
            super(r, data);
        }

        @Override
        public void convert(BaseViewHolder holder, ChoiceItem<String> item) {
            holder.setText(R.id.tv_name, item.getData());
            holder.setText(R.id.tv_comment, item.getText());

            CheckedTextView checkbox = holder.findView(R.id.checkbox);
            // Codes are distinct, so at most one row is checked at a time.
            checkbox.setChecked(item.getPos() == getSelected(RestoreTaskChoiceDialog.this));
        }
    }

    public interface OnAimSelectListener {
        void onSelect(int aim);
    }

    public interface OnTaskCancelListener {
        void onCancel();
    }
}
