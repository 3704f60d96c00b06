/*
 * Shows a full-screen room picker: the RoomUtils.Room list from the constructor is bound into a
 * three-column grid when onCreate first runs, and a tap reports that room. setSelected marks one
 * room, and convert gives that cell the highlighted background by matching with equals. The back
 * label goes to onNegative. Both handlers use a listener if one is set and otherwise dismiss, so a
 * caller with listeners owns closing the dialog. Setters return this so the dialog can be set up
 * in one chain before show().
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.RoomUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class RoomChoiceDialog extends Dialog {

    public static final String TAG = "RoomChoiceDialog";
    /**
     * Room to highlight. Null means no cell gets the selected background, because equals with null
     * is false.
     */
    private RoomUtils.Room selected;

    public OnPositiveListener onPositiveListener = null;
    public OnNegativeListener onNegativeListener = null;

    /**
     * Held by reference and used as the adapter's data from initView onward. An empty list shows
     * no cells.
     */
    private List<RoomUtils.Room> rooms;

    public RoomChoiceDialog(Context context, List<RoomUtils.Room> rooms) {
        super(context, R.style.CommonDialog);
        this.rooms = rooms;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_room);
        setCanceledOnTouchOutside(false);
        // The back key and outside touches do nothing, so the back label is the wired way out.
        setCancelable(false);
        initView();
    }

    private void initView() {
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window
                .getAttributes();
        // Both set to MATCH_PARENT so the picker covers the whole screen instead of keeping the
        // theme's dialog size.
        windowParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);
        // Slide animation style used when the window appears and goes away.
        window.setWindowAnimations(R.style.right_pop_anim);

        TextView back = findViewById(R.id.tv_title_bar_back);
        back.setOnClickListener(view -> onNegative());

        TextView title = findViewById(R.id.tv_title_bar_title);
        title.setText(R.string.choice_room);

        // Item layout and data meet here. The data is the list from the constructor, read when
        // onCreate runs.
        ChoiceAdapter choiceAdapter = new ChoiceAdapter(R.layout.item_choice_room, rooms);

        choiceAdapter.setOnItemClickListener((adapter, view, position) -> {
            // position indexes the adapter's data, so the room passed on is the one drawn in that
            // cell.
            RoomUtils.Room room = choiceAdapter.getItem(position);
            onPositive(room);
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Three rooms per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(choiceAdapter);
    }

    private void onPositive(RoomUtils.Room room) {
        // With a listener set, the dialog is not dismissed here. The listener must call dismiss()
        // if it should close.
        if (onPositiveListener != null) {
            onPositiveListener.onPositive(room);
        }
        else {
            dismiss();
        }
    }

    private void onNegative() {
        // The listener takes the place of the default dismiss, just as in onPositive.
        if (onNegativeListener != null) {
            onNegativeListener.onNegative();
        }
        else {
            dismiss();
        }
    }

    public RoomChoiceDialog setOnPositiveListener(OnPositiveListener onPositiveListener) {
        this.onPositiveListener = onPositiveListener;
        return this;
    }

    public RoomChoiceDialog setOnNegativeListener(OnNegativeListener onNegativeListener) {
        this.onNegativeListener = onNegativeListener;
        return this;
    }

    /**
     * Read in convert, so setting it before show() lets the first binding use it. Setting it later
     * shows only on cells that bind again.
     */
    public RoomChoiceDialog setSelected(RoomUtils.Room selected) {
        this.selected = selected;
        return this;
    }

    /**
     * Non-static inner class so convert can reach the dialog's selected room.
     */
    public class ChoiceAdapter extends BaseQuickAdapter<RoomUtils.Room, BaseViewHolder> {

        ChoiceAdapter(int resId, List<RoomUtils.Room> data) {
            super(resId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, RoomUtils.Room room) {
            holder.setImageResource(R.id.iv_name, room.getImage());
            holder.setText(R.id.tv_name, room.getName());

            // Calling equals on the bound room keeps a null selected from matching.
            // RoomUtils.Room's equals decides what counts as the same room.
            if (room.equals(selected)) {
                holder.setBackgroundResource(R.id.container, R.drawable.shape_room_item_selected);
            }
            else {
                holder.setBackgroundResource(R.id.container, R.drawable.shape_room_item);
            }
        }

    }


    /**
     * Gets the tapped room in place of the dialog's default dismiss.
     */
    public interface OnPositiveListener {
        void onPositive(RoomUtils.Room room);
    }

    public interface OnNegativeListener {
        void onNegative();
    }
}
