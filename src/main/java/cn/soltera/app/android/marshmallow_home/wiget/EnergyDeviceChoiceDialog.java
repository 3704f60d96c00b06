/*
 * Shows a bottom dialog in which the user picks energy devices from a list, several at once or one
 * at a time depending on the mode. The caller sets the full device list, any preselection and the
 * mode. show then filters allDevices into visibleDevices by each device's isCc flag, drops
 * selections that are no longer visible, sorts selected items first and refreshes the list. Item
 * taps, the select-all box and the mode spinner each change selectedDevices and then call
 * updateSummary to redraw. OK hands the selection to selectionCallback and closes, but refuses an
 * empty selection.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.EnergyDevice;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnergyDeviceChoiceDialog extends BaseDialog {

    public RecyclerView recyclerView;

    //状态
    public boolean showSavings;

    /**
     * Copy of the list given to setDevices; it must be set before show, because filterDevices
     * iterates it without a null check.
     */
    public List<EnergyDevice> allDevices = null;
    /**
     * Membership is tested with isSameAddr rather than by reference; see isSelected.
     */
    public final List<EnergyDevice> selectedDevices = new ArrayList<>();
    /**
     * Subset of allDevices for the current mode. It is refilled in place and handed to the
     * adapter, so the filter and the list view work on this one list.
     */
    public final List<EnergyDevice> visibleDevices = new ArrayList<>();

    /**
     * Optional OK label, applied only when it is non-empty.
     */
    public String buttonText = null;

    public Button okButton;
    public View cancelButton;
    public View titleView;
    public CheckBox selectAllBox;

    /**
     * When true, a new pick replaces the previous one. It is set only through setShowSavings, as
     * the inverse of showSavings.
     */
    public boolean singleSelect;

    public EnergyDeviceChoiceDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();

        if (vid == cancelButton.getId()) {
            dismiss();
        } else if (vid == titleView.getId()) {
            // Tapping the title re-sorts so that items selected since the last sort move to the
            // top, then scrolls there; the scroll is skipped when the list is empty.
            sortDevices();
            refreshAdapter();
            if(!visibleDevices.isEmpty()){
                recyclerView.smoothScrollToPosition(0);
            }
        } else if (vid == okButton.getId()) {
            confirm();
        } else if(vid == selectAllBox.getId()){
            // The box has already toggled when the click arrives, so its new checked state is
            // passed straight to selectAll.
            selectAll(((CheckBox) v).isChecked());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_energy_device);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // initViews must run before bindClickListeners, which reads the view fields that initViews
        // assigns.
        initViews();
        bindClickListeners();
    }

    public void bindClickListeners() {
        int[] ids = new int[]{
                cancelButton.getId(), okButton.getId(), titleView.getId(),selectAllBox.getId()
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public class DeviceAdapter extends BaseQuickAdapter<EnergyDevice, BaseViewHolder> {

        public DeviceAdapter(int layoutResId, List<EnergyDevice> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder vh, EnergyDevice device) {
            vh.setText(R.id.tv_name, device.getName());
            vh.setText(R.id.tv_saved, TimeFormatter.formatNumber(device.getSpcSum(),3));
            vh.setText(R.id.tv_rate, TimeFormatter.formatNumber(device.getFesAvg()*100.0,2));

            // The three savings views are hidden outside savings mode.
            vh.setGone(R.id.tv_saved, !showSavings);
            vh.setGone(R.id.tv_saved_label, !showSavings);
            vh.setGone(R.id.tv_saved_unit, !showSavings);

            CheckedTextView checkedTextView = vh.findView(R.id.tv_check);
            // The check mark is recomputed from isSelected on every bind, so it stays correct
            // after notifyDataSetChanged.
            checkedTextView.setChecked(isSelected(device));

            // The row background depends on the row's position and the total item count, both
            // passed to setListItemBackground.
            activity.setListItemBackground(vh.findView(R.id.root), getItemPosition(device), getItemCount());
        }
    }

    private void setupPickerViews() {
        final Spinner spinner = findViewById(R.id.sp_cc);
        // The listener is removed while the adapter and initial selection are applied. Position 0
        // stands for savings mode and position 1 for the other mode.
        spinner.setOnItemSelectedListener(null);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.energy_savings_cc, R.layout.spinner);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);

        spinner.setSelection(showSavings ? 0 : 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // switchMode ignores a position that matches the current mode, so a selection
                // event for the initial position changes nothing.
                switchMode(position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    public final void initViews() {
        // Makes the dialog window fill the screen, anchored at the bottom, with the
        // bottom_pop_anim animation and a 0.7 dim behind it.
        Window dialogWindow = getWindow();

        // 获取对话框的布局参数并设置大小
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 设置宽度为充满屏幕
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        // 设置高度为充满屏幕
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        lp.gravity = Gravity.BOTTOM;

        lp.windowAnimations = R.style.bottom_pop_anim;

        lp.dimAmount = 0.7f;

        dialogWindow.setAttributes(lp);

        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);
        titleView = findViewById(R.id.tv_title);
        selectAllBox = findViewById(R.id.cb_select_all);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        setupPickerViews();
    }

    @Override
    public void show() {
        // super.show creates the dialog on first use and so runs onCreate, which means the views
        // exist before the list is filtered and drawn.
        super.show();
        filterDevices();
        updateSummary();
    }

    /**
     * Linear scan comparing by isSameAddr, so a different object with the same address counts as
     * selected. compareDevices calls this twice per comparison.
     */
    public final boolean isSelected(EnergyDevice device) {
        for (EnergyDevice selectedDevice : selectedDevices) {
            if (selectedDevice.isSameAddr(device)) {
                return true;
            }
        }
        return false;
    }

    public final void filterDevices() {
        visibleDevices.clear();

        for (EnergyDevice device : allDevices) {
            if (device.isCc() != showSavings) { //都是false or 都是true 才行
                continue;
            }
            visibleDevices.add(device);
        }

        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited. Any selected device with no isSameAddr match among visibleDevices is dropped,
        // which keeps the selection inside the visible list.
        for (int i = selectedDevices.size() - 1; i >= 0; i--) {
            EnergyDevice selectedDevice = selectedDevices.get(i);
            boolean found = false;
            for (EnergyDevice device : visibleDevices) {
                if (device.isSameAddr(selectedDevice)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                selectedDevices.remove(selectedDevice);
            }
        }

        // Sorting after pruning lets compareDevices see the final selection.
        sortDevices();

    }

    /**
     * Selected devices sort before unselected ones, and ties are ordered by name. For example, a
     * selected "Pump" comes before an unselected "Fan", while two unselected devices order as
     * "Fan" then "Pump".
     */
    private int compareDevices(@NonNull EnergyDevice o1, @NonNull EnergyDevice o2) {
        boolean selected1 = isSelected(o1);
        boolean selected2 = isSelected(o2);

        if (selected1 && !selected2) {
            return -1;
        }
        if (selected2 && !selected1) {
            return 1;
        }

        return o1.getName().compareTo(o2.getName());
    }

    public final void sortDevices() {
        Collections.sort(visibleDevices, this::compareDevices);
    }

    public final void refreshAdapter() {
        // The adapter is created on the first call and reused after that. It is built on
        // visibleDevices itself, so later calls only notify it after that list has been refilled.
        DeviceAdapter deviceAdapter = (DeviceAdapter) (recyclerView.getAdapter());
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(R.layout.item_choice_energy_device, visibleDevices);
            deviceAdapter.setOnItemClickListener((adapter, view, position) -> onItemClicked(adapter, view, position));
            recyclerView.setAdapter(deviceAdapter);
            // An empty list shows the item_no_data layout instead of rows.
            deviceAdapter.setUseEmpty(true);

            deviceAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    public final void switchMode(boolean showSavings) {
        // Does nothing when the mode is unchanged, so the selection survives a repeated pick of
        // the same spinner entry.
        if (this.showSavings == showSavings) {
            return;
        }

        setShowSavings(showSavings);

        // The selection is cleared because the two modes filter on opposite isCc values and share
        // no devices.
        selectedDevices.clear();
        filterDevices();
        updateSummary();
    }

    public final void confirm() {
        // An empty selection shows an error toast and leaves the dialog open.
        if (selectedDevices.isEmpty()) {
            showToastRes(R.string.err_choice_device_null);
            return;
        }

        if (selectionCallback != null) {
            // The flag is true when the counts match, that is, when every visible device is
            // selected. The live selectedDevices list is passed, not a copy.
            selectionCallback.onSelectionChanged(selectedDevices, selectedDevices.size() == visibleDevices.size());
        }

        super.dismiss();

    }

    public final void updateSummary() {
        refreshAdapter();

        if (!TextUtils.isEmpty(buttonText)) {
            okButton.setText(buttonText);
        }

        selectAllBox.setVisibility(showSavings ? View.VISIBLE : View.GONE);
        // Checked only when the list is non-empty and every visible device is selected: 3 of 3
        // checks it, 0 of 0 does not. The label shows the selected count and the visible count.
        selectAllBox.setChecked(!visibleDevices.isEmpty() && selectedDevices.size() == visibleDevices.size());
        selectAllBox.setText(getContext().getString(R.string.energy_savings_selected, selectedDevices.size(), visibleDevices.size()));
    }

    private void onItemClicked(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        EnergyDevice device = (EnergyDevice) adapter.getItem(position);
        toggleDevice(device);
    }

    public final void toggleDevice(EnergyDevice device) {
        if (isSelected(device)) {
            selectedDevices.remove(device);
        } else {


            // In single-select mode the previous pick is dropped first, so at most one device
            // stays selected.
            if (singleSelect) {
                selectedDevices.clear();
            }


            selectedDevices.add(device);
        }

        // Every toggle redraws the list, the select-all box and the counts.
        updateSummary();
    }


    public EnergyDeviceChoiceDialog setShowSavings(boolean showSavings) {
        this.showSavings = showSavings;
        // Mode and selection style are tied: savings mode allows several picks, the other mode
        // allows one.
        this.singleSelect = !showSavings;
        return this;
    }

    public EnergyDeviceChoiceDialog setDevices(List<EnergyDevice> allDevices) {
        // Copies into a new list; a null argument gives an empty list rather than null.
        this.allDevices = new ArrayList<>();
        if (allDevices != null) {
            this.allDevices.addAll(allDevices);
        }
        return this;
    }

    public EnergyDeviceChoiceDialog setSelectedDevices(List<EnergyDevice> devices) {
        // Replaces the selection. Entries that are not visible in the current mode are pruned by
        // filterDevices on the next show.
        selectedDevices.clear();
        if (devices != null) {
            selectedDevices.addAll(devices);
        }
        return this;
    }

    public interface ChoiceListener {
    }

    public ChoiceListener choiceListener = null;
    public SelectionCallback selectionCallback = null;

    public interface SelectionCallback {
        void onSelectionChanged(List<EnergyDevice> devices, boolean selectAll);
    }

    public EnergyDeviceChoiceDialog setSelectionCallback(SelectionCallback callback) {
        this.selectionCallback = callback;
        return this;
    }

    public final void selectAll(boolean checked) {
        // Unchecking clears everything; checking selects exactly the visible devices and replaces
        // any earlier selection.
        selectedDevices.clear();
        if(checked){
            selectedDevices.addAll(visibleDevices);
        }
        updateSummary();
    }

}
