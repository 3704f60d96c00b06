/*
 * Settings dialog for a ping run. Three rows show a PingConfig's count, interval and payload size,
 * and each row opens a numeric input dialog with its own length and range limits. Entered values
 * are written straight into the config and redrawn. OK passes that same config object to the
 * listener, if one is set, and dismisses. show sets the title and click handling before the base
 * show and turns off cancelling, so back presses and outside touches do not close the dialog.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PingConfig;

public class PingConfigDialog extends ConfigDialog {

    public interface OnConfirmListener {
        void onConfirm(PingConfig config);
    }

    /**
     * Defaults to a new PingConfig. setConfig replaces it with the caller's object, which the
     * entry handlers then change directly.
     */
    public PingConfig config = new PingConfig();
    public OnConfirmListener listener = null;

    public PingConfigDialog(Context context) {
        super(context, R.layout.dialog_ping_config);
    }

    public PingConfigDialog setConfig(PingConfig config) {
        this.config = config;
        return this;
    }

    public PingConfigDialog setListener(OnConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    private boolean onMenuClick(View v) {
        // Dispatches by view id, and the result is false for every id.
        int id = v.getId();
        if (id == R.id.tv_times) {
            showTimesDialog();
        } else if (id == R.id.tv_interval) {
            showIntervalDialog();
        } else if (id == R.id.tv_payload) {
            showPayloadDialog();
        } else if (id == R.id.tv_ok) {
            confirm();
        }
        return false;
    }

    public final void confirm() {
        // The listener is optional, and the dialog closes either way.
        if (listener != null)
            this.listener.onConfirm(config);
        dismiss();
    }

    public final void showTimesDialog() {
        // Count of pings: at most 4 digits, within the range 1 to 9999.
        new CommonEditTextDialog<>(context)
                .setTitleText(getContext().getString(R.string.ping_config_times))
                .setHint(
                        R.string.ping_config_times_hint
                )
                .setMaxLength(4)
                .setNumberInput()
                .setEmptyError(R.string.ping_config_times_hint)
                .setRange(
                        R.string.ping_config_times_hint,
                        1,
                        9999
                )
                .setConfirmListener(this::onTimesEntered)
                .show();
    }

    public final void showIntervalDialog() {
        // Interval, displayed with format_millisecond: at most 4 digits, within the range 0 to
        // 5000.
        new CommonEditTextDialog<>(context)
                .setTitleText(getContext().getString(R.string.ping_config_interval))
                .setHint(
                        R.string.ping_config_interval_hint
                )
                .setMaxLength(4)
                .setNumberInput()
                .setEmptyError(R.string.ping_config_interval_hint)
                .setRange(
                        R.string.ping_config_interval_hint,
                        0,
                        5000
                )
                .setConfirmListener(this::onIntervalEntered)
                .show();
    }

    public final void showPayloadDialog() {
        // Payload size, displayed as bytes: at most 2 digits, within the range 0 to 64.
        new CommonEditTextDialog<>(context)
                .setTitleText(getContext().getString(R.string.ping_config_payload))
                .setHint(
                        R.string.ping_config_payload_hint
                )
                .setMaxLength(2)
                .setNumberInput()
                .setEmptyError(R.string.ping_config_payload_hint)
                .setRange(
                        R.string.ping_config_payload_hint,
                        0,
                        64
                )
                .setConfirmListener(this::onPayloadEntered)
                .show();
    }

    private boolean onTimesEntered(String input) {
        config.setTimes(Integer.parseInt(input));
        updateViews();
        return true;
    }

    private boolean onIntervalEntered(String input) {
        // Parsed as a long to match setInterval; the count and payload handlers parse to int.
        config.setInterval(Long.parseLong(input));
        updateViews();
        return true;
    }

    private boolean onPayloadEntered(String input) {
        config.setPayload(Integer.parseInt(input));
        updateViews();
        return true;
    }

    private void bindMenuItems() {
        setClickViews(
                R.id.tv_times,
                R.id.tv_interval,
                R.id.tv_payload
        );
        setOnViewClickListener(
                this::onMenuClick
        );
    }

    @Override
    public void show() {
        setTitle(getContext().getString(R.string.ping_config_title));
        bindMenuItems();
        super.show();
        // Set after super.show. With cancelling off, confirm is this class's own path to dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Draws the current config values once the views exist.
        updateViews();
    }

    @Override
    public void updateViews() {
        super.updateViews();
        setText(
                R.id.tv_times,
                String.valueOf(config.getTimes())
        );
        setText(
                R.id.tv_interval,
                getContext().getString(R.string.format_millisecond, config.getInterval())
        );
        // The payload serves as both the plural quantity and the format argument, so the unit word
        // agrees with the number shown.
        setText(
                R.id.tv_payload,
                getContext().getResources().getQuantityString(R.plurals.format_byte ,config.getPayload(), config.getPayload())
        );
    }
}
