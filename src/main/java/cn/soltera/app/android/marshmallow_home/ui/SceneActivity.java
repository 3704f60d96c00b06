/*
 * Shows a scrollable list of scene tasks drawn against a shared time scale, with buttons to zoom
 * the scale and to open a task dialog. The tasks are randomly generated sample data, each holding
 * segments with a start and a length. TimeScaleView holds the scale state: drags on the task list
 * are forwarded to it, and whenever it reports a change the list is redrawn, so each row's
 * SceneTaskView picks up the current unit width and start time in the adapter's convert. onCreate
 * must look up the views before binding listeners and building the list.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CommonChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneTaskDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneTaskView;
import cn.soltera.app.android.marshmallow_home.wiget.TimeScaleView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SceneActivity extends BaseActivity {
    // UI控件
    public View zoomInButton;
    public View zoomOutButton;
    public View addButton;
    public TimeScaleView timeScaleView;
    public RecyclerView taskList;

    /**
     * 显示添加任务对话框
     */
    public final void showTaskDialog() {
        // Each press creates a new SceneTaskDialog; nothing here reads a result from it.
        new SceneTaskDialog(this).show();
    }

    /**
     * Static helpers that the anonymous listeners and the adapter use to reach this activity's
     * refresh method and its time scale view.
     */
    public static void onTimeScaleChanged(SceneActivity activity) {
        activity.refreshTaskList();
    }

    public static TimeScaleView getTimeScale(SceneActivity activity) {
        return activity.timeScaleView;
    }

    /**
     * 刷新任务列表
     */
    public final void refreshTaskList() {
        // The adapter is created once; later calls use notifyDataSetChanged so convert runs again
        // for the rows and each redraws with the time scale's current values.
        TaskAdapter adapter = (TaskAdapter) taskList.getAdapter();
        List<SceneTask> list = createSampleTasks();
        if (adapter == null) {
            adapter = new TaskAdapter(R.layout.item_scene_task, list);
            adapter.addChildClickViewIds(R.id.sceneTaskView, R.id.tv_name);

            // Item点击事件
            adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                }
            });

            // 线性布局
            taskList.setLayoutManager(new LinearLayoutManager(this));

            // 适配器
            taskList.setAdapter(adapter);
        } else
            adapter.notifyDataSetChanged();
    }

    /**
     * 创建测试任务列表
     */
    public final List<SceneTask> createSampleTasks() {
        List<SceneTask> lists = new ArrayList<>();
        // Builds 15 tasks numbered 1 to 15, each with duration 120000 and between 0 and 14
        // segments.
        for (int i = 0; i < 15; i++) {
            SceneTask task = new SceneTask("任务" + (i + 1));
            task.sequence = i + 1;
            task.duration = 2 * 60 * 1000;
            // Because Math.random() is below 1 and the cast truncates, n ranges over 0 to 14 and r
            // over 0 to 7.
            int n = (int) (Math.random() * 15);
            for (int j = 0; j < n; j++) {
                int r = (int) (Math.random() * 8);

                // 1/4概率制造空档
                int k = j + r;
                int s = k % 4;
                // Segment start is r and length is ((j + r) % 4) * r * 100, so the length is zero
                // when r is 0 or j + r is a multiple of 4; j=2, r=3 gives 5 % 4 = 1 and length
                // 300, while j=1, r=3 gives 4 % 4 = 0 and an empty segment.
                k = (s * r) * 100;
                task.segments.add(new TaskSegment(r, k));
            }
            lists.add(task);
        }

        return lists;
    }

    /**
     * 缩小、放大
     */
    public final void zoomTimeScale(boolean zoomIn) {
        // At either zoom limit the method returns without changing or notifying the view; zooming
        // in passes -1 to zoomBy and zooming out passes +1, and notifyChanged follows each step.
        if (!zoomIn && timeScaleView.isFullyZoomedOut())
            return;
        if (zoomIn && timeScaleView.isFullyZoomedIn())
            return;
        timeScaleView.zoomBy(zoomIn ? -1 : 1);
        timeScaleView.notifyChanged();
    }

    /**
     * 按钮点击
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_zoom_in) {
            zoomTimeScale(true);
        } else if (id == R.id.btn_zoom_out)
            zoomTimeScale(false);
        else if (id == R.id.btn_add) {
            showTaskDialog();
        }
    }

    /**
     * 初始化界面
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        // Order matters: initTitleBarViews assigns the fields that bindClickListeners and
        // refreshTaskList use, so it has to run before them.
        initContentView();
        initTitleBarViews();
        bindClickListeners();
        refreshTaskList();
    }

    /**
     * 绑定按钮点击事件
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        timeScaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the time scale offers two fixed choices with IDs 0 and 1.
                List<CommonChoiceDialog.ChoiceItem2> list = new ArrayList<>();
                list.add(new CommonChoiceDialog.ChoiceItem2(0, "移动到起始", true, false));
                list.add(new CommonChoiceDialog.ChoiceItem2(1, "移动到结束", true, false));
                CommonChoiceDialog dialog = new CommonChoiceDialog(SceneActivity.this);
                dialog.setTitle("移动时间")
                        .setItems(list)
                        .setCallback(new CommonChoiceDialog.ChoiceCallback() {
                            @Override
                            public void onSelect(List<CommonChoiceDialog.ChoiceItem2> list) {
                                // The callback calls select on the first entry of the list it
                                // receives, then closes the dialog.
                                list.get(0).select();
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        // 监听时间轴变化
        timeScaleView.setOnTimeScaleChangeListener(new TimeScaleView.OnTimeScaleChangeListener() {
            @Override
            public void onTimeScaleChanged(int timeStart, int width) {
                // Any change of start or width redraws the whole list; the two values are not used
                // here, since rows read them back from the view in convert.
                SceneActivity.onTimeScaleChanged(SceneActivity.this);
            }
        });

        // 监听手指拖动事件
        taskList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // getRawX gives a screen coordinate, independent of which row is under the finger.
                int x = (int) e.getRawX();
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Down starts a drag at x, each move passes the new x to dragBy, and up
                        // asks whether the finger moved from the start.
                        getTimeScale(SceneActivity.this).startDrag(x);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        getTimeScale(SceneActivity.this).dragBy(x);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 抬起的时有移动过，屏蔽点击手势
                        if (getTimeScale(SceneActivity.this).hasMovedFrom(x)) {
                            // Returning true consumes the up event so a drag is not treated as a
                            // click; in every other case false lets normal touch handling
                            // continue.
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 初始化UI组件引用
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        zoomInButton = findViewById(R.id.btn_zoom_in);
        zoomOutButton = findViewById(R.id.btn_zoom_out);
        addButton = findViewById(R.id.btn_add);
        timeScaleView = findViewById(R.id.timeScaleView);
        // taskList gets its layout manager in refreshTaskList on the first call, not here.
        taskList = findViewById(R.id.recycler_view);
    }

    /**
     * 场景任务
     */
    public class SceneTask {
        public String name; // 任务名称
        public int sequence; // 任务序号
        public int duration; // 任务周期
        public List<TaskSegment> segments; // 任务段列表

        public SceneTask(String name) {
            this.name = name;
            // segments starts empty so callers can add to it directly.
            this.segments = new ArrayList<>();
        }

        public List<TaskSegment> getSegments() {
            return segments;
        }

        /**
         * 取一个或多个任务段（直到(遇到)下一个非空任务段）
         */
        public List<TaskSegment> takeSegments(int start) {
            // Collects segments from index start up to and including the first one with a positive
            // length, keeping any zero-length ones before it; for lengths [0, 0, 200, 100] and
            // start 0 it returns the first three, and a start at or past the end gives an empty
            // list.
            List<TaskSegment> list = new ArrayList<>();
            while (start < segments.size()) {
                TaskSegment segment = segments.get(start++);
                list.add(segment);

                // 直到非空的任务段
                if (segment.getLength() > 0)
                    break;
            }

            return list;
        }

        /**
         * 获取任务长度
         */
        public int getTotalLength() {
            // Adds up every segment's length, so empty segments add nothing and a task without
            // segments gives 0.
            int length = 0;
            for (int i = 0; i < segments.size(); i++) {
                TaskSegment seg = segments.get(i);
                length += seg.length;
            }
            return length;
        }
    }

    /**
     * 任务段
     */
    public class TaskSegment {
        public int start;
        public int length;

        public TaskSegment(int start, int length) {
            this.start = start;
            this.length = length;
        }

        public int getStart() {
            return start;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * 场景任务适配器(RecyclerView)
     */
    public class TaskAdapter extends BaseQuickAdapter<SceneTask, BaseViewHolder> {

        public TaskAdapter(int layoutResId, List<SceneTask> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneTask item) {
            // The task itself is the data provider for its SceneTaskView, and the scale's unit
            // width and start time are applied before the redraw.
            helper.setText(R.id.tv_seq, item.sequence + "");
            helper.setText(R.id.tv_name, item.name);

            SceneTaskView sceneTaskView = (SceneTaskView) helper.findView(R.id.sceneTaskView);
            sceneTaskView.setDataProvider(item)
                    .setPixelsPerHundred(getTimeScale(SceneActivity.this).getUnitWidth())
                    .setStartTime(getTimeScale(SceneActivity.this).getTimeStart())
                    .redraw();
        }
    }

}
