/*
 * Shows a centred, non-cancelable dialog with a percentage, a progress bar the user cannot move,
 * and a "downloaded/total" text. Callers set byte counts through the chained setters, and the
 * views are redrawn from them by updateProgress on create and on each show().
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.ByteFormatter;

/**
 * 下载进度对话框
 */
public class DownloadDialog extends Dialog {
    public TextView detailText;
    public TextView percentText;
    public SeekBar progressBar;

    /**
     * Starts at 1 so that updateProgress can divide by it before setTotal is called.
     */
    public long totalBytes = 1L;
    public long downloadedBytes = 0L;

    public DownloadDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        params.windowAnimations = R.style.bottom_pop_anim;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        detailText = findViewById(R.id.tv_progress_detail);
        percentText = findViewById(R.id.tv_progress_percent);
        progressBar = findViewById(R.id.seekBar);
        progressBar.setClickable(false);
        progressBar.setEnabled(false);
        progressBar.setSelected(false);
        progressBar.setFocusable(false);
    }

    public final void updateProgress() {
        // Integer percent with the multiply first; for example, 512 of 2048 bytes gives 51200 /
        // 2048 = 25.
        int percent = (int) (downloadedBytes * 100L / totalBytes);
        percentText.setText(percent + "%");
        progressBar.setProgress(percent);
        // Both sizes are formatted with the same arguments so the two halves of the text match.
        String downloaded = ByteFormatter.formatSizeWithUnit(downloadedBytes, 2, 2);
        String total = ByteFormatter.formatSizeWithUnit(totalBytes, 2, 2);
        detailText.setText(downloaded + "/" + total);
    }

    public final void onReady() {

    }

    /**
     * download size currently
     */
    public DownloadDialog setDownloaded(long downloaded) {
        // Only stores the value; the views change on the next updateProgress or show().
        this.downloadedBytes = downloaded;
        return this;
    }

    /**
     * total download size
     */
    public DownloadDialog setTotal(long total) {
        this.totalBytes = total;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);
        setCanceledOnTouchOutside(false);
        // The user cannot dismiss it by back or outside touch, so the caller must close it.
        setCancelable(false);

        initViews();
        updateProgress();
        onReady();
    }

    @Override
    public void show() {
        super.show();
        updateProgress();
    }
}
