/*
 * Presents a full-screen form that cannot be cancelled, in which the user chooses how a restored
 * gateway connects: local or remote mode, and for remote either Wi-Fi or wired, with an SSID and
 * password for Wi-Fi. The fields networkMode, networkType, ssid and password hold this state. Each
 * handler changes one of them and then calls updateView, which shows or hides rows and enables
 * Next through isInputValid. SSID, password and network type are edited in child dialogs, and
 * choiceDialog tracks the open choice dialog so that a new SSID list from the host can rebuild it.
 * Next passes the four values to the ConfirmListener and dismisses.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 恢复网关网络选择对话框
 */
public class RestoreGwNetworkDialog extends BaseDialog {

    /**
     * 0 means local mode and 1 remote mode; taps on tv_local and tv_remote are what switch it.
     */
    public int networkMode = 0;
    /**
     * 1 shows the Wi-Fi rows; any other value, such as the 4 offered for the wired choice, hides
     * them.
     */
    public int networkType = 1;
    public String ssid = "";
    public String password = "";

    public CheckedTextView localModeView;
    public CheckedTextView remoteModeView;
    public TextView networkModeText;
    public TextView ssidText;
    public TextView passwordText;
    public Button nextButton;
    /**
     * Latest choice dialog opened, for network type or SSID; it is kept so it can be dismissed
     * before a replacement opens and rebuilt by setSsidList.
     */
    public ChoiceDialog choiceDialog;

    /**
     * Scan results from the host; setSsidList can make this null, and showSsidChoice allows for
     * that.
     */
    public List<String> ssidList = new ArrayList<>();

    public ConfirmListener confirmListener = null;
    public BackListener backListener = null;
    public ScanListener scanListener = null;

    public RestoreGwNetworkDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public RestoreGwNetworkDialog setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public RestoreGwNetworkDialog setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_restore_network);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
        // Runs after initViews so all six views exist when this dialog registers as their click
        // handler.
        bindClickListeners();
    }

    @Override
    public void show() {
        super.show();
        // super.show triggers onCreate on first use, so the view fields are bound before
        // updateView touches them.
        updateView();
    }

    @Override
    public void onClick(View v) {
        // All six views registered in bindClickListeners arrive here and are told apart by id; the
        // title bar back button has its own lambda instead.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_next) {
            handleConfirm();
        } else if (id == R.id.tv_local) {
            networkMode = 0;
            updateView();
        } else if (id == R.id.tv_remote) {
            networkMode = 1;
            updateView();
        } else if (id == R.id.tv_ssid) {
            showSsidChoice();
        } else if (id == R.id.tv_network) {
            showNetworkModeDialog();
        } else if (id == R.id.tv_password) {
            showPasswordDialog();
        }
    }

    private void onBackClick(View v) {
        handleBack();
    }

    private boolean onPasswordInput(String content) {
        // Trims before storing, so " home " becomes "home", and an entry of only spaces becomes
        // empty and keeps Next disabled for remote Wi-Fi.
        password = content.trim();
        updateView();
        return true;
    }

    private boolean onSsidInput(String content) {
        ssid = content.trim();
        updateView();
        return true;
    }

    private void onNetworkTypeSelected(ChoiceItem choiceItem) {
        networkType = (int)choiceItem.getData();
        updateView();
    }

    private void onSsidSelected(ChoiceItem choiceItem) {
        // Data is -1 for the manual-entry row and otherwise the SSID's index in ssidList; the row
        // text, not the index, is what gets stored.
        int index = (Integer)choiceItem.getData();
        if (index == -1) {
            showSsidDialog();
        } else {
            ssid = choiceItem.getText();
            updateView();
        }
    }

    private void onScanRequest() {
        requestScan();
    }

    public final void handleBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    /**
     * Unlike handleBack, the dialog closes whether or not a listener is set, after the listener
     * has received the values.
     */
    public final void handleConfirm() {
        if (confirmListener != null) {
            confirmListener.onConfirm(networkMode, networkType, ssid, password);
        }
        dismiss();
    }

    public final void requestScan() {
        if (scanListener != null) {
            scanListener.onScan();
        }
    }

    public void setSsidList(List<String> ssidList) {
        // Replaces the reference, and if a choice dialog is open, swaps it for a fresh SSID choice
        // built from this list, which is how scan results reach the user.
        this.ssidList = ssidList;
        if (choiceDialog != null && choiceDialog.isShowing()) {
            showSsidChoice();
        }
    }

    public final void updateView() {
        // Local mode hides every remote row; remote mode shows the network type and, only for type
        // 1, the SSID and password.
        if (networkMode == 0) {
            networkModeText.setVisibility(View.GONE);
            ssidText.setVisibility(View.GONE);
            passwordText.setVisibility(View.GONE);
            localModeView.setChecked(true);
            remoteModeView.setChecked(false);
        } else {
            networkModeText.setVisibility(View.VISIBLE);
            networkModeText.setText(networkType == 1 ? R.string.dialog_choice_restore_network_mode_wifi : R.string.dialog_choice_restore_network_mode_eth);
            localModeView.setChecked(false);
            remoteModeView.setChecked(true);
            if (networkType == 1) {
                ssidText.setVisibility(View.VISIBLE);
                ssidText.setText(ssid);
                passwordText.setVisibility(View.VISIBLE);
                passwordText.setText(password);
            } else {
                ssidText.setVisibility(View.GONE);
                passwordText.setVisibility(View.GONE);
            }
        }
        // Re-evaluated after each state change, so Next matches the current fields.
        nextButton.setEnabled(isInputValid());
    }

    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_to_left_anim);
        View backButton = findBackButton();
        backButton.setOnClickListener(v -> onBackClick(v));
        setTitleRes(R.string.dialog_choice_restore_network_title);
        localModeView = findViewById(R.id.tv_local);
        remoteModeView = findViewById(R.id.tv_remote);
        networkModeText = findViewById(R.id.tv_network);
        ssidText = findViewById(R.id.tv_ssid);
        passwordText = findViewById(R.id.tv_password);
        nextButton = findViewById(R.id.btn_next);
    }

    public final void bindClickListeners() {
        int[] clickIds = new int[] {
                R.id.btn_next,
                R.id.tv_local,
                R.id.tv_remote,
                R.id.tv_ssid,
                R.id.tv_network,
                R.id.tv_password
        };
        for (int clickId : clickIds) {
            findViewById(clickId).setOnClickListener(this);
        }
    }

    /**
     * Only remote Wi-Fi needs input: mode 1 with type 1, ssid "lab" and an empty password gives
     * false, while mode 0 or type 4 gives true whatever the strings hold.
     */
    public final boolean isInputValid() {
        if (networkMode != 1) {
            return true;
        }
        if (networkType != 1) {
            return true;
        }
        return !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password);
    }

    public final void showNetworkModeDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, getContext().getString(R.string.dialog_choice_restore_network_mode_wifi)));
        items.add(new ChoiceItem(4, getContext().getString(R.string.dialog_choice_restore_network_mode_eth)));
        // Closes any open choice dialog first, so choiceDialog refers to the one that is visible.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(activity);
        choiceDialog.setTitleText2(getContext().getString(R.string.dialog_choice_restore_network_mode))
                .setItems(items).setSelectListener(choiceItem -> onNetworkTypeSelected(choiceItem))
                .show();
    }

    public final void showSsidDialog() {
        // Prefilled with the current SSID and limited to 31 characters; the confirmed text goes
        // through onSsidInput, which trims it.
        new CommonEditTextDialog<>(activity)
                .setTitleText(getContext().getString(R.string.wifi_ssid))
                .setHint(R.string.case_sensitive)
                .setText(ssid)
                .setMaxLength(31)
                .setEmptyError(R.string.dialog_choice_restore_network_mode_wifi_ssid_null)
                .setConfirmListener(content -> onSsidInput(content))
                .show();
    }

    public final void showPasswordDialog() {
        new CommonEditTextDialog<>(activity)
                .setTitleText(getContext().getString(R.string.wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setText(password)
                .setMaxLength(31)
                .setEmptyError(R.string.dialog_choice_restore_network_mode_wifi_ssid_null)
                .setConfirmListener(content -> onPasswordInput(content))
                .show();
    }

    public final void showSsidChoice() {
        // An empty or null list triggers a scan, but the dialog is still built at once with only
        // the manual row; results arrive through setSsidList, which rebuilds it.
        if (ssidList == null || ssidList.isEmpty()) {
            requestScan();
        }
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(-1, getContext().getString(R.string.dialog_choice_restore_network_mode_wifi_manual), false));
        // Empty names are skipped but keep their original index as data, so ["a", "", "b"] gives
        // data 0 and 2; the row equal to the current ssid is marked.
        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String ssid = ssidList.get(i);
            if (!TextUtils.isEmpty(ssid)) {
                items.add(new ChoiceItem(i, ssid, ssid.equals(this.ssid)));
            }
        }
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(activity);
        // The choice dialog's refresh action asks the host for a new scan through onScanRequest.
        choiceDialog.setTitleText2(getContext().getString(R.string.wifi_ssid))
                .setItems(items).setMode(2).setSelectListener(choiceItem -> onSsidSelected(choiceItem))
                .setRefreshListener(() -> onScanRequest())
                .show();
    }

    public interface ConfirmListener {
        /**
         * Receives networkMode, networkType, ssid and password in that order.
         */
        void onConfirm(int boxNetworkType, int boxNetworkIface, String ssid, String password);
    }

    public interface ScanListener {
        void onScan();
    }

    public interface BackListener {
        void onBack();
    }
}
