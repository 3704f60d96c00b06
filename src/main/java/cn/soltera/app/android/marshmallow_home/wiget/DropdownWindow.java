package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import e2.f_2;

import java.util.List;

public class DropdownWindow extends PopupWindow {
    private ItemSelectListener listener;

    public DropdownWindow(Context context, List<?> list) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RecyclerView rv = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.window_dropdown, null);
        rv.setLayoutManager(new LinearLayoutManager(context));
        f_2<?, BaseViewHolder> adapter =
                new DropdownAdapter<>(R.layout.item_dropdown_window, list);
        adapter.G0(this::onItemClicked);
        rv.setAdapter(adapter);
        setContentView(rv);
        setAnimationStyle(R.style.dropdown_anim);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        update();
    }

    private class DropdownAdapter<T> extends f_2<T , BaseViewHolder> {

        public DropdownAdapter(int layoutResId, List<T> data) {
            super(layoutResId, data);
        }

        @Override
        public void R(BaseViewHolder baseViewHolder, T t) {
            baseViewHolder.setText(R.id.tv_name, t.toString());
            int position = j0(t);
            // 最后一项不显示底部分隔线
            baseViewHolder.setGone(R.id.view_bottom, position == g() - 1);
        }

    }

    private void onItemClicked(f_2<?,?> adapter, View view, int position) {
        Object data = adapter.i0(position);
        if (listener != null) {
            listener.onItemSelected(position, data);
        }
        dismiss();
    }

    public DropdownWindow setItemSelectListener(ItemSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public interface ItemSelectListener {
        void onItemSelected(int position, Object item);

    }
}
