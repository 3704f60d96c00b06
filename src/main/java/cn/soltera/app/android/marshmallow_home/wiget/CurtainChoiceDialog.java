/*
 * Shows a list of ChoiceItem entries in a RecyclerView that the user cannot dismiss by the back
 * key or by tapping outside. Tapping an entry makes it the checked one, and a confirm control
 * hands the checked entries to a listener. The list comes from setData before showing. The click
 * handler sets checked flags on the item objects themselves, so the confirm step, which scans
 * choiceList, sees the user's choice. Each show() builds a new adapter over that list, so the
 * checked states the caller put on the items are what the user first sees.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.blankj.utilcode.util.ColorUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择对话框
 */
public class CurtainChoiceDialog extends Dialog {
    public static final String TAG = "BottomChoiceDialog";
    private boolean isSingle = true;//是否是单选
    private List<ChoiceItem> choiceList;//选择项列表
    private TextView positiveBtn;//确定按钮控件
    /**
     * Public and also settable through setOnPositiveListener; when null, confirming with at least
     * one item checked just dismisses.
     */
    public CurtainChoiceDialog.OnPositiveListener onPositiveListener = null;//积极的监听对象，外界获取选择结果


    public CurtainChoiceDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_curtain_choice);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initView();
        // refreshView runs here and again from show(); since onCreate runs inside the first
        // super.show(), the adapter is built twice on first display, the second replacing the
        // first.
        refreshView();
        initEvent();
    }

    /**
     * 初始化事件，为确定按钮设置监听
     */
    private void initEvent() {
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositive();
            }
        });
    }

    /**
     * 刷新视图，初始化选择项列表
     */
    private void refreshView() {
        //初始化选择项列表的适配器
        ChoiceAdapter choiceAdapter = new ChoiceAdapter(R.layout.item_curtain_choice, choiceList);
        //设置选择项监听，当选择某项时：
        //1.将所有选项设置为未选中，当前项设置为选中
        //2.刷新视图
        choiceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                ChoiceItem curtainChoiceItem = choiceAdapter.getItem(position);
                //打印日志
                Log.e(TAG, curtainChoiceItem.getText());

                // Clears the list through ChoiceItem.uncheckAll before checking the tapped item,
                // so a tap moves the selection instead of adding to it; notifyDataSetChanged then
                // rebinds every row so both the old and new rows repaint.
                ChoiceItem.uncheckAll(choiceList);
                curtainChoiceItem.setChecked(true);
                //刷新视图
                choiceAdapter.notifyDataSetChanged();
            }
        });
        //设置选择项列表
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each call installs a fresh adapter over choiceList, discarding any previous one along
        // with its click listener.
        recyclerView.setAdapter(choiceAdapter);
    }


    /**
     * 显示时刷新
     */
    @Override
    public void show() {
        super.show();
        refreshView();
    }

    /**
     * 初始化视图，获取确定按钮控件
     */
    private void initView() {
        positiveBtn = findViewById(R.id.positive);
    }

    /**
     * 积极的回调，遍历选择项列表，找出所有选中的项
     */
    private void onPositive() {
        List<ChoiceItem> list = new ArrayList<>();
        // Scans choiceList in order, so the listener receives checked items in list order.
        for (ChoiceItem item : choiceList) {
            if (item.isChecked()) {
                list.add(item);
            }
        }
        // With nothing checked, the method logs a warning and returns; the dialog stays open and
        // no callback runs.
        if (list.size() == 0) {
            Log.w(TAG, "onPositive: list.size=0");
            return;
        }

        //如果有积极的监听对象，执行该对象里的方法
        if (onPositiveListener != null) {
            // The listener gets only the checked items, and the dialog stays open; dismissing is
            // up to the listener.
            onPositiveListener.onPositive(list);
        } else {//否则关闭当前对话框
            dismiss();
        }
    }

    /**
     * 设置积极的监听对象
     */
    public CurtainChoiceDialog setOnPositiveListener(CurtainChoiceDialog.OnPositiveListener onPositiveListener) {
        this.onPositiveListener = onPositiveListener;
        return this;
    }

    /**
     * 积极的监听抽象类
     */
    public interface OnPositiveListener {
        void onPositive(List<ChoiceItem> list);
    }

    /**
     * 消极的监听抽象类
     */
    public interface OnNegativeListener {
        void onNegative();
    }

    /**
     * 设置选择项列表
     */
    public CurtainChoiceDialog setData(List<ChoiceItem> list) {
        // Must be called before show(), since refreshView hands this list to the adapter and
        // onPositive iterates it.
        this.choiceList = list;
        return this;
    }

    public class ChoiceAdapter extends BaseQuickAdapter<ChoiceItem, BaseViewHolder> {

        ChoiceAdapter(int layoutResId, @Nullable List<ChoiceItem> data) {
            super(layoutResId, data);
        }

        /**
         * Binds one row's text and colors.
         */
        @Override
        protected void convert(@NonNull BaseViewHolder helper, ChoiceItem item) {
            TextView tvName = helper.findView(R.id.tv_name);
            tvName.setText(item.getText());
            // Both branches set text color and background, so a recycled row never keeps the look
            // of the item it showed before.
            if (item.isChecked()) {
                tvName.setTextColor(ColorUtils.getColor(R.color.textColorPrimary));
                tvName.setBackgroundResource(R.drawable.shape_button_accent_10dp);
            } else {
                tvName.setTextColor(ColorUtils.getColor(R.color.textColorNormal));
                tvName.setBackgroundResource(R.drawable.shape_button_normal_10dp);
            }

        }

    }
}
