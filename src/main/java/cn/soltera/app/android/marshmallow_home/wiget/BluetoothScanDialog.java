/*
 * Shows a full-screen Bluetooth scan screen whose tip text, buttons and radar animation follow an
 * integer state set by the caller. setState only stores the value, and the screen reflects it when
 * show runs updateState or when the caller calls updateState after creation. Back, next and scan
 * taps go to the matching listener if one is set, and otherwise dismiss the dialog. The setters
 * return the dialog, so calls can be chained before show.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;

public class BluetoothScanDialog extends Dialog {

    public Button nextButton;
    public Button scanButton;
    public RadarView radarView;
    // 0: scanning, 1: connected, other: scan failed
    public int state;

    /**
     * All listeners start null, and a null listener makes its button dismiss the dialog instead.
     */
    public ScanListener scanListener = null;
    public BackListener backListener = null;
    public NextListener nextListener = null;

    public BluetoothScanDialog(@NonNull Context context) {
        super(context, R.style.CommonDialog);
    }

    public BluetoothScanDialog setState(int state) {
        this.state = state;
        return this;
    }

    public BluetoothScanDialog setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
        return this;
    }

    public BluetoothScanDialog setBackListener(BackListener backListener) {
        this.backListener = backListener;
        return this;
    }

    public BluetoothScanDialog setNextListener(NextListener nextListener) {
        this.nextListener = nextListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bluetooth_scan);
        // Touching outside and the system back key cannot close the dialog, so closing depends on
        // the title-bar back view and the two buttons handled below.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    public final void initView() {
        Window window = this.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Matching the parent in both directions and making the status bar transparent makes the
        // dialog cover the whole screen.
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
        BarUtils.setStatusBarColor(window, Color.TRANSPARENT);

        TextView tvBack = findViewById(R.id.tv_title_bar_back);
        tvBack.setOnClickListener(v -> {
            onBackClick(v);
        });
        tvBack.setText(R.string.discard);
        TextView tvTitle = findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(R.string.add_IG1_03_step2_bluetooth_scan_title);

        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(v -> {
            onNextClick(v);
        });

        scanButton = findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(v -> {
            onScanClick(v);
        });
        radarView = findViewById(R.id.radarView);
    }

    @Override
    public void show() {
        // On the first show, super.show creates the dialog and runs onCreate, so the buttons and
        // radar exist before updateState uses them. Calling updateState before creation would hit
        // null fields.
        super.show();
        updateState();
    }

    public void updateState() {
        TextView tvTips = findViewById(R.id.tv_tips);
        if (state == 0) {
            tvTips.setText(R.string.add_IG1_03_step2_bluetooth_scanning);
            // While scanning, the next button is visible but disabled by the check below, since
            // only state 1 enables it.
            nextButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else if (state == 1) {
            tvTips.setText(R.string.add_IG1_03_step2_bluetooth_connected);
            nextButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else {
            // Any value other than 0 or 1, such as 2 or -1, counts as failure: next is hidden and
            // the scan button is shown instead.
            tvTips.setText(R.string.add_IG1_03_step2_bluetooth_scan_fail);
            nextButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);
        }

        nextButton.setEnabled(state == 1);

        // The radar animates only while scanning and is stopped in the connected and failed
        // states.
        if (state == 0) {
            radarView.start();
        } else {
            radarView.stop();
        }
    }

    private void onBackClick(View view) {
        handleBack();
    }

    private void onNextClick(View view) {
        handleNext();
    }

    private void onScanClick(View view) {
        handleScan();
    }

    public final void handleBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            this.dismiss();
        }
    }

    public final void handleNext() {
        if (nextListener != null) {
            nextListener.onNext();
        } else {
            this.dismiss();
        }
    }

    public final void handleScan() {
        if (scanListener != null) {
            scanListener.onScan();
        } else {
            this.dismiss();
        }
    }

    public interface BackListener {

        void onBack();
    }

    public interface NextListener {

        void onNext();
    }

    public interface ScanListener {

        void onScan();
    }
}
