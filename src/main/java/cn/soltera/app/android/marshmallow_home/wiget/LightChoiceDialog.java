/*
 * Shows a full-screen picker that lays out the given DeviceAction list in a three-column grid and
 * reports the tapped item. The list from the constructor becomes the adapter's data when onCreate
 * builds the views. setSelected only decides which cell convert draws with the highlighted
 * background. Item taps go to onPositive and the back label goes to onNegative. Each hands off to
 * its listener if one is set and otherwise just dismisses, so a caller that sets a listener must
 * dismiss the dialog itself.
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
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class LightChoiceDialog extends Dialog {

    public static final String TAG = "LightChoiceDialog";
    /**
     * Compared with equals in convert to pick each cell's background. A null value matches no
     * cell, so nothing is highlighted.
     */
    private DeviceAction selected;

    public OnPositiveListener onPositiveListener = null;
    public OnNegativeListener onNegativeListener = null;

    /**
     * Kept by reference and given to the adapter in initView. An empty list gives an empty grid.
     */
    private List<DeviceAction> lights;

    public LightChoiceDialog(Context context,  List<DeviceAction>  devices) {
        super(context, R.style.CommonDialog);
        this.lights = devices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_light);
        setCanceledOnTouchOutside(false);
        // The back key and outside touches cannot close it, so it closes only through the item or
        // back handlers, or a direct dismiss().
        setCancelable(false);
        initView();
    }

    private void initView() {
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window
                .getAttributes();
        windowParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);
        // Slide animation style used when this window appears and goes away.
        window.setWindowAnimations(R.style.right_pop_anim);

        TextView back = findViewById(R.id.tv_title_bar_back);
        back.setOnClickListener(view -> onNegative());

        TextView title = findViewById(R.id.tv_title_bar_title);
        title.setText(R.string.choice_light);

        // Created here, so the list is read when onCreate runs on the first show(). A later
        // setSelected shows only on cells that bind again.
        ChoiceAdapter choiceAdapter = new ChoiceAdapter(R.layout.item_choice_light, lights);

        choiceAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Looks up the tapped cell's item in the adapter's data by its position.
            DeviceAction a = choiceAdapter.getItem(position);
            onPositive(a);
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Three cells per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(choiceAdapter);
    }

    private void onPositive(DeviceAction light) {
        // When a listener is set the dialog stays open, and the listener decides whether to
        // dismiss.
        if (onPositiveListener != null) {
            onPositiveListener.onPositive(light);
        }
        else {
            dismiss();
        }
    }

    private void onNegative() {
        // Same rule as onPositive: the listener replaces the default dismiss instead of adding to
        // it.
        if (onNegativeListener != null) {
            onNegativeListener.onNegative();
        }
        else {
            dismiss();
        }
    }

    public LightChoiceDialog setOnPositiveListener(OnPositiveListener onPositiveListener) {
        this.onPositiveListener = onPositiveListener;
        return this;
    }

    public LightChoiceDialog setOnNegativeListener(OnNegativeListener onNegativeListener) {
        this.onNegativeListener = onNegativeListener;
        return this;
    }

    /**
     * Returns this so calls chain. Best called before show() so the first binding already uses it.
     */
    public LightChoiceDialog setSelected(DeviceAction selected) {
        this.selected = selected;
        return this;
    }

    /**
     * Inner, non-static class so convert can read the dialog's selected field.
     */
    public class ChoiceAdapter extends BaseQuickAdapter<DeviceAction, BaseViewHolder> {

        ChoiceAdapter(int resId, List<DeviceAction> data) {
            super(resId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, DeviceAction device) {
            holder.setImageResource(R.id.iv_name, device.getImage());
            holder.setText(R.id.tv_name, device.getName());

            // The call is made on the bound item, so a null selected fails the test.
            // DeviceAction's equals decides what counts as the same light.
            if (device.equals(selected)) {
                holder.setBackgroundResource(R.id.container, R.drawable.shape_scene_item_selected);
            }
            else {
                holder.setBackgroundResource(R.id.container, R.drawable.shape_scene_item);
            }
        }

    }

    /**
     * Gets the tapped item. It is called instead of the dialog's own dismiss.
     */
    public interface OnPositiveListener {
        void onPositive(DeviceAction light);
    }

    public interface OnNegativeListener {
        void onNegative();
    }

}
