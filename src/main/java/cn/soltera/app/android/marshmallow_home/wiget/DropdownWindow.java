/*
 * A pop-up list that shows any list of items as text rows in a vertical RecyclerView, using each
 * item's toString. A tap on a row passes its position and item to the optional ItemSelectListener
 * and then closes the window. The listener is kept in a field, so it can be set or replaced after
 * construction and is read at the moment of each click.
 */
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

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class DropdownWindow extends PopupWindow {
    private ItemSelectListener listener;

    public DropdownWindow(Context context, List<?> list) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The inflated layout's root must be a RecyclerView, or this cast fails.
        RecyclerView rv = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.window_dropdown, null);
        rv.setLayoutManager(new LinearLayoutManager(context));
        BaseQuickAdapter<?, BaseViewHolder> adapter =
                new DropdownAdapter<>(R.layout.item_dropdown_window, list);
        adapter.setOnItemClickListener(this::onItemClicked);
        rv.setAdapter(adapter);
        setContentView(rv);
        setAnimationStyle(R.style.dropdown_anim);
        setFocusable(true);
        // Gives the window a fully transparent background, so only the list's own layout is
        // visible; together with focusable and outside-touchable, a touch outside the list
        // dismisses the window.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        update();
    }

    /**
     * Binds each item's toString to the name text; it accepts any element type.
     */
    private class DropdownAdapter<T> extends BaseQuickAdapter<T , BaseViewHolder> {

        public DropdownAdapter(int layoutResId, List<T> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder baseViewHolder, T t) {
            baseViewHolder.setText(R.id.tv_name, t.toString());
            // Finds the row's index from the item, so the divider is hidden for the last row only.
            int position = getItemPosition(t);
            // 最后一项不显示底部分隔线
            baseViewHolder.setGone(R.id.view_bottom, position == getItemCount() - 1);
        }

    }

    /**
     * Reads the item from the adapter before dismissing; the listener is optional and the window
     * closes either way.
     */
    private void onItemClicked(BaseQuickAdapter<?,?> adapter, View view, int position) {
        Object data = adapter.getItem(position);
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
