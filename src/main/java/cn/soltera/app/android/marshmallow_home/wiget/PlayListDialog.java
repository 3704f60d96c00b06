/*
 * Bottom dialog that lists a device's audio items and controls its play mode. setItems turns the
 * strings into SimpleProperty rows whose count is the list index. setDevice must be called before
 * the dialog is created, since initViews and every refresh read the device. Tapping a row stores
 * that index as the device's playing id, notifies the listener and redraws after 280 ms. The mode
 * button cycles the device's mode, tells the listener and redraws. The adapter checks a row only
 * while the device is playing and its index equals the playing id.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.SimpleProperty;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlayListDialog extends BottomDialog {

    public DeviceBean device;
    public TextView modeText;
    public ImageButton modeButton;
    //==================列表===========
    public RecyclerView recyclerView;
    /**
     * Cleared and refilled in place by setItems, so the adapter keeps pointing at the same list.
     */
    public List<SimpleProperty> items = new ArrayList<>();
    public PlayListAdapter adapter;

    //监听器
    public PlayListListener listener = null;

    public PlayListDialog(Context context) {
        super(context);
    }

    /**
     * Static accessor the inner adapter uses to reach the dialog's device.
     */
    public static DeviceBean getDevice(PlayListDialog dialog) {
        return dialog.device;
    }

    public final void refreshModeButton() {
        // Index 0 of the returned array is the button image resource and index 1 is the label text
        // resource.
        int[] resources = device.getPlayModeIcon();
        modeButton.setImageResource(resources[0]);
        modeText.setText(resources[1]);
    }

    @Override
    public void dismiss() {
        // The listener hears about the dismissal before the dialog closes; a null listener is
        // skipped.
        if (listener != null) {
            listener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();
        modeButton = findViewById(R.id.btn_play_mode);
        modeText = findViewById(R.id.tv_play_mode);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Reads device directly, so setDevice must come before the dialog is created.
        if (device.isOffline()) {
            //下线状态
            showToastRes(R.string.err_offline);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The icon and its label both toggle the mode.
        if (id == R.id.btn_play_mode || id == R.id.tv_play_mode) {
            toggleMode();
        } else if (id == R.id.tv_title) {
            scrollToCurrent();
        } else if (id == R.id.btn_cancel) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_play_list);

        initViews();
        bindClickListeners();
    }

    public final void bindClickListeners() {
        int[] ids = new int[]{
                R.id.btn_play_mode,
                R.id.tv_play_mode,
                R.id.tv_play_list,
                R.id.btn_cancel,
                R.id.tv_title
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

    }

    @Override
    public void show() {
        super.show();
        // Building or notifying the adapter comes first, so scrollToCurrent has rows to move to.
        updateAdapter();
        scrollToCurrent();
    }

    public final void selectItem(int position) {
        // The position equals the row's count, because setItems builds the rows in order.
        device.setPlayingId(position);
        if (listener != null) {
            listener.onSelect(position);
        }
        // Only the redraw is delayed; the device and listener are updated at once.
        ThreadUtils.runOnUiThreadDelayed(this::refreshAfterSelect, 280);
    }

    /**
     * 选择后延时更新UI
     */
    private void refreshAfterSelect() {
        updateAdapter();
    }

    public final void toggleMode() {
        // cyclePlayMode returns the new mode, which is passed to the listener.
        int mode = device.cyclePlayMode();

        if (listener != null) {
            listener.onModeChanged(mode);
        }
        updateAdapter();
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        selectItem(position);
    }

    public PlayListDialog setItems(List<String> messages) {
        items.clear();
        if (messages != null) {
            // Example: ["a", "b"] gives rows with count 0 and 1, shown as 1 and 2.
            for (int i = 0; i < messages.size(); i++) {
                SimpleProperty simpleProperty = new SimpleProperty();
                simpleProperty.count = i;
                simpleProperty.name = messages.get(i);

                items.add(simpleProperty);
            }
        }

        return this;
    }

    public PlayListDialog setListener(PlayListListener listener) {
        this.listener = listener;
        return this;
    }

    public PlayListDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    public void updateAdapter() {
        refreshModeButton();
        // The adapter is created on the first call; later calls only notify it.
        if (null == adapter) {
            adapter = new PlayListAdapter(R.layout.item_play_list, items);
            adapter.setOnItemClickListener(this::onItemClick);
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();

        }
    }

    public void scrollToCurrent() {
        int currentPlay = device.getPlayingId();
        // Bounds check: a playing id of -1 or past the end of the list causes no scroll.
        if (currentPlay >= 0 && currentPlay < items.size()) {
            recyclerView.smoothScrollToPosition(currentPlay);
        }
    }

    public interface PlayListListener {
        void onDismiss();

        void onSelect(int position);

        void onModeChanged(int mode);
    }

    /**
     * 音频列表的适配器
     */
    public class PlayListAdapter extends BaseQuickAdapter<SimpleProperty, BaseViewHolder> {

        public PlayListAdapter(int layouyResId, List<SimpleProperty> data) {
            super(layouyResId, data);
        }

        @Override
        public void convert(BaseViewHolder baseViewHolder, SimpleProperty simpleProperty) {
            // 不复用条目视图
            baseViewHolder.setIsRecyclable(false);
            int count = simpleProperty.count;
            // While the device is not playing, no row is checked, even the stored playing id.
            boolean isSelected = getDevice(PlayListDialog.this).isPlaying() &&
                    count == getDevice(PlayListDialog.this).getPlayingId();
            CheckedTextView tvName = baseViewHolder.findView(R.id.tv_name);

            tvName.setChecked(isSelected);
            tvName.setText(simpleProperty.name);

            CheckedTextView tvPos = baseViewHolder.findView(R.id.tv_seq);
            // count is zero-based, so one is added for display.
            tvPos.setText(String.valueOf(count + 1));
            tvPos.setChecked(isSelected);

            ImageView imageView = baseViewHolder.findView(R.id.iv_music);
            imageView.setEnabled(isSelected);
            // The music icon appears only on the checked row.
            imageView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
