/*
 * Backup menu page that shows the current place's name and key and opens the scene backup, system
 * backup and restore pages. The place is read from LoginUtils once, when the activity object is
 * created. Tapping the place row copies its key to the clipboard. The other three rows simply
 * start their activities without expecting a result.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

public class BackupActivity extends BaseActivity {

    /**
     * Read at construction, before onCreate, so a place change made after this page opens is not
     * reflected here. The value may be null, and both initTitleBarViews and copyPlaceKey check for
     * that.
     */
    public PlaceInfoBean place = LoginUtils.getCurrentPlace();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_backup);
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        findViewById(R.id.tv_place).setOnClickListener(this);
        findViewById(R.id.tv_scene).setOnClickListener(this);
        findViewById(R.id.tv_backup).setOnClickListener(this);
        findViewById(R.id.tv_restore).setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.mgmt_backup);

        // With no current place, the row keeps whatever text the layout gives it.
        if (place != null) {
            TextView placeView = findViewById(R.id.tv_place);
            placeView.setText(getString(R.string.backup_place_key, place.getEnvName(), place.getEnvKey()));
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_place) {
            copyPlaceKey();
            return;
        }
        if (id == R.id.tv_scene) {
            openSceneBackup();
            return;
        }
        if (id == R.id.tv_backup) {
            openSystemBackup();
            return;
        }
        if (id == R.id.tv_restore) {
            openRestore();
        }
    }

    public final void openSceneBackup() {
        Intent intent = new Intent(this, BackupSceneActivity.class);
        startActivity(intent);
    }

    public final void openSystemBackup() {
        Intent intent = new Intent(this, BackupSystemActivity.class);
        startActivity(intent);
    }

    public final void openRestore() {
        Intent intent = new Intent(this, RestoreActivity.class);
        startActivity(intent);
    }

    /**
     * With no current place, a failure toast is shown and nothing is copied. Otherwise, only the
     * place key is put on the clipboard as plain text.
     */
    public final void copyPlaceKey() {
        if (place == null) {
            showShortToast(R.string.backup_place_key_copy_fail);
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", place.getEnvKey()));
        showShortToast(R.string.backup_place_key_copy_success);
    }
}
