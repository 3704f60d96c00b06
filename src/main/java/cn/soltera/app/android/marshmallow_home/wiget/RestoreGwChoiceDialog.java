/*
 * Shows a full-screen dialog that cannot be cancelled, in which the user picks the device whose
 * backup restores a gateway. The host fills it through setData and then calls show, which builds
 * the views on the first call and then binds the device list. Tapping a row stores selectedDevice
 * and rebinds every row, so each checkbox and the submit button follow the choice. The back,
 * submit and refresh buttons go to optional listeners, and back and submit simply dismiss when no
 * listener is set.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.blankj.utilcode.util.BarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 恢复网关备份选择盒子对话框
 */
public class RestoreGwChoiceDialog extends BaseDialog {

    public RecyclerView recyclerView;
    public Button submitButton;
    /**
     * Current pick, matched against each row with isSameDevice; setData does not reset it, and
     * submit stays disabled while it is null.
     */
    public DeviceBean selectedDevice = null;
    /**
     * Final so the list object handed to the adapter stays the same; setData only replaces its
     * contents.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * Read by the adapter's convert to look up each row's room name, so it must be set before rows
     * are bound.
     */
    public PlaceSettingsBean placeSettings;

    public DeviceSelectListener deviceSelectListener = null;
    public BackListener backListener = null;
    public RefreshListener refreshListener = null;

    public RestoreGwChoiceDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    /**
     * Copies the given devices into the dialog's own list, and a null argument leaves it empty;
     * the rows redraw only on the next refreshList, which show performs.
     */
    public RestoreGwChoiceDialog setData(List<DeviceBean> devices, PlaceSettingsBean placeSettings) {
        this.devices.clear();
        if (devices != null) {
            this.devices.addAll(devices);
        }
        this.placeSettings = placeSettings;
        return this;
    }

    public RestoreGwChoiceDialog setBackListener(BackListener backListener) {
        this.backListener = backListener;
        return this;
    }

    public RestoreGwChoiceDialog setDeviceSelectListener(DeviceSelectListener deviceSelectListener) {
        this.deviceSelectListener = deviceSelectListener;
        return this;
    }

    public RestoreGwChoiceDialog setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_restore_gw);
        setCanceledOnTouchOutside(false);
        // With both switched off, the title bar back button is the only way out, and it goes
        // through handleBack.
        setCancelable(false);
        initViews();
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first call, so recyclerView and submitButton exist
        // before refreshList uses them.
        super.show();
        refreshList();
    }

    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);
        TextView backButton = findViewById(R.id.tv_title_bar_back);
        backButton.setOnClickListener(v -> onBackClick(v));
        ((TextView)findViewById(R.id.tv_title_bar_title)).setText(R.string.dialog_choice_restore_gw_title);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(v -> onSubmitClick(v));
        findViewById(R.id.btn_refresh).setOnClickListener(v -> onRefreshClick(v));
    }

    private void onBackClick(View v) {
        handleBack();
    }

    private void onSubmitClick(View v) {
        handleSubmit();
    }

    private void onRefreshClick(View v) {
        refresh();
    }

    private void onItemClick(BaseQuickAdapter adapter, View v, int position) {
        // Rebinding all rows afterwards moves the checked box to the tapped row and enables
        // submit.
        selectedDevice = (DeviceBean)adapter.getItem(position);
        refreshList();
    }

    /**
     * A listener takes over completely, including any dismissal; without one the dialog just
     * closes.
     */
    public final void handleBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    /**
     * The listener receives selectedDevice, and the dialog stays open unless the listener closes
     * it.
     */
    public final void handleSubmit() {
        if (deviceSelectListener != null) {
            deviceSelectListener.onDeviceSelected(selectedDevice);
        } else {
            dismiss();
        }
    }

    /**
     * Only asks the listener to reload; new devices come back through setData followed by
     * refreshList.
     */
    public final void refresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public void refreshList() {
        DeviceAdapter adapter = (DeviceAdapter)recyclerView.getAdapter();
        // The adapter is created only on the first call, over the shared devices list and with an
        // empty-state layout; later calls just rebind every row.
        if (adapter == null) {
            adapter = new DeviceAdapter(R.layout.item_choice_restore_gw, devices);
            adapter.setOnItemClickListener((quickAdapter, view, position) -> onItemClick(quickAdapter, view, position));
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
        submitButton.setEnabled(selectedDevice != null);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface BackListener {
        void onBack();
    }

    public interface DeviceSelectListener {
        void onDeviceSelected(DeviceBean device);
    }

    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {

        public DeviceAdapter(int layoutResId, List<DeviceBean> devices) {
            super(layoutResId, devices);
        }

        @Override
        public void convert(BaseViewHolder holder, DeviceBean deviceBean) {
            holder.setText(R.id.tv_name, DeviceBean.getShownName(deviceBean));
            holder.setText(R.id.tv_room, placeSettings.getRoomName(deviceBean.getRoom()));
            CheckBox checkBox = holder.findView(R.id.checkbox);
            checkBox.setChecked(deviceBean.isSameDevice(selectedDevice));
            // Hides view_bottom only on the last row: with three devices, index 2 equals 3 - 1 and
            // is hidden, while indexes 0 and 1 keep it.
            holder.setGone(R.id.view_bottom, (getItemPosition(deviceBean) == getItemCount() - 1));
        }
    }
}
