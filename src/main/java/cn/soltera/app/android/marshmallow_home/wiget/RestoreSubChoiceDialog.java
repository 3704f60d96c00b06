/*
 * Shows a full-screen list of scanned sub-devices and lets the user pair each one with an existing
 * device of the same type, which the scanned device is to replace. setData copies the scan and
 * device lists and merges them into the RestoreItem rows, keeping any pairing already chosen for a
 * serial that is still scanned. show and each later change call refreshAdapter, which redraws the
 * rows and enables submit only while at least one row is paired. Pairings are picked through
 * showReplaceDialog, scan lists can be copied to or pasted from the clipboard as JSON, and confirm
 * hands the paired serials to the confirm listener before dismissing.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceScanBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.blankj.utilcode.util.BarUtils;

import java.util.ArrayList;
import java.util.List;

public class RestoreSubChoiceDialog extends BaseDialog {
    /**
     * Copies of the lists passed to setData; the list objects belong to the dialog, so later edits
     * to the caller's lists do not reach them, though the elements themselves are shared.
     */
    public final List<DeviceScanBean> scanList = new ArrayList<>();
    public final List<DeviceBean> deviceList = new ArrayList<>();
    /**
     * Turns a device's room into a room name for the replace choices, so it must be set before
     * showReplaceDialog runs.
     */
    public PlaceSettingsBean place;
    /**
     * Rows shown by the adapter, one per scanned serial; the adapter is built over this same list
     * object, so refreshAdapter only has to notify it after items is edited in place.
     */
    public final List<RestoreItem> items = new ArrayList<>();
    public RecyclerView recyclerView;
    public ImageButton moreButton;
    public Button submitButton;

    public OnConfirmListener confirmListener = null;
    public OnCancelListener cancelListener = null;
    public OnRefreshListener refreshListener = null;
    public OnFindListener findListener = null;

    public RestoreSubChoiceDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    /**
     * Can be called again, for example after a refresh or a paste, without losing pairings: rows
     * whose serial is no longer scanned are dropped, new serials get an unpaired row, and rows for
     * serials still present keep their oldSn. It does not redraw, so callers follow it with show
     * or refreshAdapter.
     */
    public RestoreSubChoiceDialog setData(List<DeviceScanBean> devices, List<DeviceBean> deviceList, PlaceSettingsBean place) {
        this.scanList.clear();
        this.scanList.addAll(devices != null ? devices : new ArrayList<>());
        this.deviceList.clear();
        this.deviceList.addAll(deviceList != null ? deviceList : new ArrayList<>());
        this.place = place;

        // 合并列表
        for (int i = items.size() - 1; i >= 0; i--) {
            // Walks backwards so removing index i does not shift rows not yet checked. Example:
            // rows A, B, C with only B scanned removes C, then A, leaving B at index 0.
            if (!DeviceScanBean.containsSn(devices, items.get(i).sn)) {
                items.remove(i);
            }
        }
        // Adds rows in scan order and skips serials that already have a row, so a serial listed
        // twice in devices still yields one row.
        for (DeviceScanBean d : devices) {
            if (RestoreItem.findBySn(items, d.getSn()) != null) {
                continue;
            }
            // New rows start unpaired, with the "no room" string as their room label.
            items.add(new RestoreItem(d.getSn(), d.getDevType(), getContext().getString(R.string.dialog_choice_restore_sub_room_none)));
        }

        return this;
    }

    public RestoreSubChoiceDialog setFindListener(OnFindListener findListener) {
        this.findListener = findListener;
        return this;
    }

    public RestoreSubChoiceDialog setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public RestoreSubChoiceDialog setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public RestoreSubChoiceDialog setRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_restore_sub);
        // With both flags off, back presses and outside taps do nothing; the dialog closes through
        // the title bar back button or the submit button.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initView();
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show because recyclerView is assigned in initView, which onCreate runs
        // during the first show.
        refreshAdapter();
    }

    /**
     * A set cancel listener takes over completely, and the dialog stays open unless that listener
     * dismisses it; without one the dialog just dismisses.
     */
    public final void cancelDialog() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    /**
     * Collects only paired rows, in row order, into two parallel lists, so oldSnList[i] is
     * replaced by snList[i]. Example: rows (S1 paired with O1), (S2 unpaired), (S3 paired with O3)
     * give [O1, O3] and [S1, S3]. The dialog dismisses whether or not a listener is set.
     */
    public final void confirm() {
        if (confirmListener != null) {
            List<String> oldSnList = new ArrayList<>();
            List<String> snList = new ArrayList<>();
            for (RestoreItem item : items) {
                if (item.hasOldSn()) {
                    oldSnList.add(item.oldSn);
                    snList.add(item.sn);
                }
            }
            confirmListener.onConfirm(oldSnList, snList);
        }
        dismiss();
    }

    public final void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public final void notifyFind(String sn) {
        if (findListener != null) {
            findListener.onFind(sn);
        }
    }

    /**
     * 复制分机列表到剪贴板
     */
    public final void copyToClipboard() {
        // Copies the raw scan list, not the rows, so pairings are not included; an empty list
        // shows the failure toast and leaves the clipboard as it was.
        if (scanList == null || scanList.size() == 0) {
            showToastRes(R.string.dialog_choice_restore_sub_copy_fail);
            return;
        }

        ClipboardManager cManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Gson writes the list as a JSON array of DeviceScanBean, the form pasteFromClipboard
        // parses back.
        cManager.setPrimaryClip(ClipData.newPlainText("", new Gson().toJson(scanList)));
        showToastRes(R.string.dialog_choice_restore_sub_copy_success);
    }

    /**
     * 从剪贴板粘贴分机列表
     */
    public final void pasteFromClipboard() {
        // Pasted data counts as valid only when the clip is plain text, parses as a JSON list of
        // DeviceScanBean, is non-empty and every entry passes isValid; every other case ends in
        // the error dialog.
        boolean validData = false;
        // This local hides the scanList field, so parsing never touches the dialog's own list
        // until the user accepts the paste.
        List<DeviceScanBean> scanList = null;
        ClipboardManager cManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cManager.hasPrimaryClip()) {
            ClipDescription mClipDescription = cManager.getPrimaryClipDescription();
            if (mClipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                //获取mClipData对象
                ClipData mClipData = cManager.getPrimaryClip();
                //取出ClipData中黏贴的数据
                ClipData.Item item = mClipData.getItemAt(0);
                CharSequence expression = item.getText();
                if (expression != null && !TextUtils.isEmpty(expression.toString())) {
                    try {
                        //将剪切板上的数据转JavaBeanList
                        scanList = new Gson().fromJson(expression.toString(), new TypeToken<List<DeviceScanBean>>() {
                        }.getType());
                    } catch (Exception e) {
                        // A parse error is only logged; scanList stays null and the data is
                        // treated as invalid.
                        e.printStackTrace();
                    }

                    if (scanList != null && scanList.size() != 0) {
                        validData = true;
                        //判断每一项是否有效
                        for (DeviceScanBean scan : scanList) {
                            if (!scan.isValid()) {
                                validData = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!validData) {
            new CommonDialog(activity)
                    .setSingleButton(true)
                    .setMessage(R.string.dialog_choice_restore_sub_paste_fail)
                    .setTitle(getContext().getString(R.string.error))
                    .show();
        } else {
            // The lambda below needs an effectively final variable, and scanList is reassigned
            // above.
            List<DeviceScanBean> finalScanList = scanList;
            // Nothing is applied until the user presses the positive button of this confirmation.
            new CommonDialog(activity)
                    .setMessage(R.string.dialog_choice_restore_sub_paste_success)
                    .setTitle(getContext().getString(R.string.tips))
                    .setPositiveText(R.string.go_on)
                    .setOnPositiveListener(() -> applyPastedScans(finalScanList))
                    .show();
        }
    }

    private void applyPastedScans(List<DeviceScanBean> scanList) {
        // Keeps the current device list and place, so only the scanned side changes; rows whose
        // serial appears in the pasted list keep their pairing through the merge in setData.
        setData(scanList, deviceList, place);
        refreshAdapter();
    }

    /**
     * Stretches the window to full screen, sets the status bar color to 0, which as an ARGB value
     * is fully transparent, and wires the back, more, submit and refresh buttons.
     */
    public final void initView() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);

        findBackButton().setOnClickListener(this::onBackClick);
        setTitleRes(R.string.dialog_choice_restore_sub_title);
        // The action image opens the copy and paste menu from showMoreMenu.
        moreButton = setActionImage(R.drawable.ic_more_vert);
        moreButton.setOnClickListener(this::onMoreClick);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this::onSubmitClick);
        findViewById(R.id.btn_refresh).setOnClickListener(this::onRefreshClick);
    }

    private void onBackClick(View view) {
        cancelDialog();
    }

    private void onMoreClick(View view) {
        showMoreMenu();
    }

    private void onSubmitClick(View view) {
        confirm();
    }

    private void onRefreshClick(View view) {
        notifyRefresh();
    }

    /**
     * Builds the adapter on the first call and afterwards only notifies it; the submit button
     * state is recomputed on every call so it follows each pairing change.
     */
    public void refreshAdapter() {
        RestoreSubAdapter adapter = (RestoreSubAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new RestoreSubAdapter(R.layout.item_choice_restore_sub, items);

            // These child ids must be registered, or the child click listener below never fires
            // for those buttons.
            adapter.addChildClickViewIds(R.id.btn_find, R.id.btn_replace);
            adapter.setOnItemChildClickListener((quickAdapter, view, position) -> {
                RestoreItem item = (RestoreItem) quickAdapter.getItem(position);
                int id = view.getId();
                if (id == R.id.btn_find) {
                    notifyFind(item.sn);
                } else if (id == R.id.btn_replace) {
                    showReplaceDialog(item);
                }
            });

            recyclerView.setAdapter(adapter);
            // The empty view appears when items is empty, for example after setData with an empty
            // scan list.
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
        submitButton.setEnabled(RestoreItem.hasOldDevice(items));
    }

    /**
     * Offers "none" plus each known device of the row's type that no other row has already taken
     * as its old device; this row's own pairing stays in the list and is preselected. Choice
     * position -1 means none, and any other position is an index into filteredDevices, which the
     * select callback uses to find the device again.
     */
    public final void showReplaceDialog(RestoreItem item) {
        List<ChoiceItem> choiceList = new ArrayList<>();
        //第一个选项，为无
        choiceList.add(new ChoiceItem("", getContext().getString(R.string.dialog_choice_restore_sub_replace_none), -1, !item.hasOldSn()));
        //筛选出与scan同类型的设备
        List<DeviceBean> filteredDevices = DeviceBean.filterByDevType(deviceList, item.type);
        //移除已被用过的sn
        for (int i = filteredDevices.size() - 1; i >= 0; i--) {
            DeviceBean deviceBean = filteredDevices.get(i);
            RestoreItem repeatedItem = RestoreItem.findByOldSn(items, deviceBean.getSn());
            // A device held by another row is removed from the choices, while one held by this
            // same row is kept so it can show as selected.
            if (repeatedItem != null && !repeatedItem.sn.equals(item.sn)) {
                filteredDevices.remove(i);
            }
        }
        //其他选项
        for (int i = 0; i < filteredDevices.size(); i++) {
            DeviceBean deviceBean = filteredDevices.get(i);
            String desc = deviceBean.getSn() + " | " + deviceBean.getName() + " | " + place.getRoomName(deviceBean.getRoom());
            boolean selected = deviceBean.matchesSn(item.oldSn);
            choiceList.add(new ChoiceItem("", desc, i, selected));
        }
        new ChoiceDialog(activity)
                .setTitleText2(getContext().getString(R.string.dialog_choice_restore_sub_replace_title))
                .setItems(choiceList)
                .setSelectListener(selected -> {
                    // Choosing "none" clears oldSn, so hasOldSn turns false and the row is no
                    // longer sent on confirm.
                    if (selected.getPos() == -1) {
                        item.setOld(null, -1, null);
                    } else {
                        // filteredDevices is captured by the lambda, so the position indexes the
                        // same filtered list the choices were built from.
                        DeviceBean deviceBean = filteredDevices.get(selected.getPos());
                        item.setOld(deviceBean.getSn(), deviceBean.getDevType(), place.getRoomName(deviceBean.getRoom()));
                    }
                    refreshAdapter();
                })
                .show();
    }

    /**
     * The menu order is fixed: index 0 copies and index 1 pastes, matching the checks in
     * onPasteMenuSelected.
     */
    public final void showMoreMenu() {
        List<String> data = new ArrayList<>();
        data.add(getContext().getString(R.string.dialog_choice_restore_sub_copy));
        data.add(getContext().getString(R.string.dialog_choice_restore_sub_paste));
        new DropdownWindow(activity, data)
                .setItemSelectListener((pos, t) -> onPasteMenuSelected(pos, t))
                .showAsDropDown(moreButton);
    }

    /**
     * Handles both menu entries; any other position does nothing.
     */
    private void onPasteMenuSelected(int pos, Object item) {
        if (pos == 0) {
            copyToClipboard();
        } else if (pos == 1) {
            pasteFromClipboard();

        }
    }

    /**
     * One row: the scanned sub-device (sn, type, room label) and the optional existing device it
     * replaces (oldSn, oldType, oldRoom). A row counts as paired only when oldSn is non-empty.
     */
    public static class RestoreItem {
        public String sn;
        public String room;
        public int type;
        public String oldSn;
        public int oldType;
        public String oldRoom;


        public RestoreItem(String sn, int type, String room) {
            this.sn = sn;
            this.room = room;
            this.type = type;
        }

        /**
         * Returns the first row whose sn equals the given serial, or null when nothing matches or
         * either argument is null; it calls equals on each row's sn, so rows need a non-null sn.
         */
        public static RestoreItem findBySn(List<RestoreItem> list, String sn) {
            if (list == null || sn == null) return null;
            for (RestoreItem item : list) {
                if (item.sn.equals(sn)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Unpaired rows are skipped, so a row with a null oldSn is never compared.
         */
        public static RestoreItem findByOldSn(List<RestoreItem> list, String oldSn) {
            if (list == null || oldSn == null) return null;
            for (RestoreItem item : list) {
                if (item.hasOldSn() && item.oldSn.equals(oldSn)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * True as soon as any row is paired; an empty list gives false, which keeps submit
         * disabled.
         */
        public static boolean hasOldDevice(List<RestoreItem> list) {
            for (RestoreItem item : list) {
                if (item.hasOldSn()) return true;
            }
            return false;
        }

        public void setOld(String oldSn, int oldType, String oldRoom) {
            this.oldSn = oldSn;
            this.oldType = oldType;
            this.oldRoom = oldRoom;
        }

        public boolean hasOldSn() {
            // TextUtils.isEmpty treats both null and a zero-length string as unpaired.
            return !TextUtils.isEmpty(oldSn);
        }
    }

    public class RestoreSubAdapter extends BaseQuickAdapter<RestoreItem, BaseViewHolder> {

        public RestoreSubAdapter(int layoutResId, List<RestoreItem> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, RestoreItem item) {
            holder.setText(R.id.tv_sn, item.sn);
            holder.setText(R.id.tv_room, item.room);
            holder.setText(R.id.tv_type, DeviceCatalog.getAppTypeName(item.type));
            // Unpaired rows hide the old serial view; paired rows show it together with the old
            // room and the old type name.
            if (TextUtils.isEmpty(item.oldSn)) {
                holder.setGone(R.id.tv_sn_old, true);
            } else {
                holder.setGone(R.id.tv_sn_old, false);
                holder.setText(R.id.tv_sn_old, item.oldSn);
                holder.setText(R.id.tv_room_old, item.oldRoom);
                holder.setText(R.id.tv_type_old, DeviceCatalog.getAppTypeName(item.oldType));
            }
        }
    }

    /**
     * oldSnList and snList always have the same length, and entries at the same index form one
     * pair.
     */
    public interface OnConfirmListener {
        void onConfirm(List<String> oldSnList, List<String> snList);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnFindListener {
        void onFind(String sn);
    }
}
