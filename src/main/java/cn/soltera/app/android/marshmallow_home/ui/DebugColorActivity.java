/*
 * Debug screen for two dialogs. Tapping the color swatch or its hex label opens a color picker
 * seeded with the last picked color, and each pick updates the label, the swatch background and
 * pickedColor, so the next picker opens on that color. Tapping the seek bar row opens a
 * SeekBarDialog with a fixed type, range and step.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

import java.util.Locale;

import cn.soltera.app.android.marshmallow_home.wiget.ColorControlDialog;
import cn.soltera.app.android.marshmallow_home.dialog.SeekBarDialog;

public class DebugColorActivity extends BaseActivity {
    public TextView pickedColorView;
    public TextView colorHexText;
    public TextView seekBarView;

    public int pickedColor = 0xFEFDFC;

    public void showColorPicker(View view) {
        new ColorControlDialog(this)
                .setInitialColor(pickedColor)
                .setCallback(new ColorControlDialog.Callback() {
                    @Override
                    public void onColorPicked(int color, boolean primary) {
                        colorHexText.setText(toHex(color));
                        pickedColorView.setBackgroundColor(color);
                        pickedColor = color;
                    }
                }).show();
    }

    /**
     * Formats only the red, green and blue channels as six uppercase hex digits, so alpha never
     * appears; for example, 0x80112233 gives "112233".
     */
    public final String toHex(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return String.format(Locale.getDefault(), "%02X%02X%02X", r, g, b);
    }

    public final void showSeekBarDialog() {
        new SeekBarDialog(this).setType(3).setMin(50).setMax(100).setStep(8).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_color);

        pickedColorView = findViewById(R.id.pickedColor);
        colorHexText = findViewById(R.id.colorHex);

        // Both views go through onClick to the same picker.
        pickedColorView.setOnClickListener(this);
        colorHexText.setOnClickListener(this);

        seekBarView = findViewById(R.id.seekBar);
        seekBarView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pickedColor:
            case R.id.colorHex:
                showColorPicker(view);
                break;

            case R.id.seekBar:
                showSeekBarDialog();
                break;

            default:
                break;
        }
    }
}
