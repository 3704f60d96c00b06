/*
 * First step of creating a scene: the user enters a name and picks a room, and the next button
 * sends these on to SceneActivity with the place settings and edit state. Place settings arrive as
 * Gson JSON in the intent and are serialized again the same way for the next screen. The room
 * travels as its id and its name. SceneActivity opens only after the name is non-empty and a room
 * has been chosen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.google.gson.Gson;

import java.util.List;

import cn.soltera.app.android.marshmallow_home.util.RoomNames;

import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

public class SceneAdd1Activity extends BaseActivity {
    public Button nextButton;

    public EditText nameEdit;
    public TextView roomText;
    public TextView iconText;
    public TextView templateText;

    public PlaceSettingsBean placeSettings;
    public int editMode;
    public SceneBean scene;

    public RoomBean room;
    public int icon = -1;

    /**
     * Runs from onCreate before any room is picked, so it is first called with room null.
     */
    public final void updateRoomText() {
        roomText.setText(RoomNames.nameOf(room));
    }

    public List<SceneBean> scenes;

    @Override
    public void initData() {
        super.initData();

        String placeSettingsJson = getIntent().getStringExtra("placeSettings");
        placeSettings = new Gson().fromJson(placeSettingsJson, PlaceSettingsBean.class);

        // Defaults to 0 when the caller omits the extra, and is passed on unchanged to the next
        // screen.
        editMode = getIntent().getIntExtra("editMode", 0);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        // Needs the views found by initTitleBarViews, which onCreate calls first.
        roomText.setOnClickListener(this);
        iconText.setOnClickListener(this);
        templateText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.scene_add1_title);

        nameEdit = findViewById(R.id.et_name);
        roomText = findViewById(R.id.tv_room);
        iconText = findViewById(R.id.tv_icon);
        templateText = findViewById(R.id.tv_template);
        nextButton = findViewById(R.id.btn_next);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_room:
                showRoomPicker();
                break;

            case R.id.btn_next:
                goToSceneActivity();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add1);

        initData();
        initTitleBarViews();
        bindClickListeners();

        updateRoomText();
    }
    public final void showRoomPicker() {
        // Always passes true to getRoomsAll, whatever the scene.
        final List<RoomBean> rooms = placeSettings.getRoomsAll(true);
        RoomDialog dialog = new RoomDialog(this).setRooms(rooms);
        dialog.setSelectedRoom(room).setListener(new RoomDialog.OnRoomSelectListener() {
            @Override
            public void onSelected(RoomBean room) {
                dialog.dismiss();
                SceneAdd1Activity.this.room = room;
                updateRoomText();
            }
        }).show();
    }
    public final void goToSceneActivity() {
        // TextUtils.isEmpty rejects only zero-length text, so a name made of spaces passes.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            showShortToast(R.string.scene_add1_err_name);
            return;
        }
        if (null == room) {
            showShortToast(R.string.scene_add1_err_room);
            return;
        }

        Intent intent = new Intent(this, SceneActivity.class);
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        intent.putExtra("scenes", new Gson().toJson(scenes));
        intent.putExtra("editMode", editMode);
        // The scene id and its JSON are forwarded only when a scene is set.
        if (null != scene) {
            intent.putExtra("id", scene.getId());
            intent.putExtra("scene", new Gson().toJson(scene));
        }
        // room is non-null here because of the check above.
        intent.putExtra("room", room.getId());
        intent.putExtra("roomName", room.getName());
        intent.putExtra("icon", icon);
        startActivity(intent);
    }
}
