/*
 * Drives a room-based quick-control screen: the chosen room's devices sit at user-dragged
 * positions over an optional photo background, a tap selects devices of one type, and that type's
 * panel sends light, curtain, switch or AC commands to every selected device through
 * DeviceUpdateApi. Each outgoing request stores its sequence id in a field, and MQTT replies and
 * timeouts arriving over EventBus are routed by matching that id. A sync chain fetches place
 * settings, then paged light/switch/AC lists, then paged curtain lists, before redrawing. The
 * shown device set can be saved as a scene, confirmed by polling task status until it reports
 * completion.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.QuickDevicePosition;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean.Executer;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean.Instruct;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.IconCatalog;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberUtils;
import cn.soltera.app.android.marshmallow_home.util.ViewExpandUtils;
import cn.soltera.app.android.marshmallow_home.wiget.AcDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CropDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.LightDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RelayDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneIconChoiceDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import androidx.core.content.res.ResourcesCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the room, the shown and selected devices, and the unsaved scene edits as plain fields
 * shared by the UI handlers, the MQTT event handlers and the inner layout manager and adapter.
 */
public class QuickFragment extends BaseFragment {
    public View rootView;
    public Button roomButton;
    public RecyclerView recyclerView;
    public SeekBar levelSeekBar;
    public TextView levelText;
    public CheckedTextView lightOnCheck;
    public CheckedTextView lightDetailCheck;
    public SeekBar travelSeekBar;
    public TextView travelText;
    public CheckedTextView curtainOpenCheck;
    public CheckedTextView curtainDetailCheck;
    public SeekBar temperatureSeekBar;
    public TextView temperatureText;
    public CheckedTextView vacOnCheck;
    public CheckedTextView vacDetailCheck;
    public CheckedTextView switchDetailCheck;
    public DeviceAdapter deviceAdapter;
    /**
     * Each *RequestId field holds the sequence id returned by the last matching DeviceUpdateApi
     * call; -1 means no request yet or a publish that failed, and incoming events are routed by
     * comparing their seq against these fields.
     */
    public int temperatureRequestId = -1;
    public int lightRequestId = -1;
    public int curtainRequestId = -1;
    public int vacRequestId = -1;
    public int acRequestId = -1;
    public int switchRequestId = -1;
    public int placeSettingsRequestId = -1;
    public int lightDeviceListRequestId = -1;
    public int curtainDeviceListRequestId = -1;
    /**
     * Random task id chosen in saveScene and reused by every status query; unlike
     * sceneSaveRequestId and sceneReadRequestId it is never compared with an event's seq.
     */
    public int sceneRequestId;
    public int sceneSaveRequestId = -1;
    public int sceneReadRequestId = -1;
    /**
     * True only while an item is being dragged; it blocks the resync that event-topic messages
     * would start, so the layout isn't rebuilt under the finger.
     */
    public boolean ignoreCallbacks = false;
    /**
     * False while a slider is held, a device dialog is open or a sync chain is running;
     * event-topic messages start a new sync only when this is true.
     */
    public boolean canRefresh = true;
    /**
     * The "data synchronized" toast shows only on the first completed sync after the bus is
     * registered; unregistering sets this back to true.
     */
    public boolean firstSync = true;
    public PlaceSettingsBean placeSettings = null;
    /**
     * allDevices is the cached device list from AppStorage that syncs extend; pendingDevices
     * collects curtain pages until the chain ends and appends them.
     */
    public final List<DeviceBean> allDevices = new ArrayList<>();
    public final List<DeviceBean> pendingDevices = new ArrayList<>();
    /**
     * Adapter data list, rebuilt in refreshDeviceList as room devices minus removedDevices plus
     * addedDevices; after changing it refreshAllViews must run so the adapter and layout see it.
     */
    public final List<DeviceBean> quickDevices = new ArrayList<>();
    /**
     * toggleDeviceSelection keeps every entry of one dev type, so the type of the first entry is
     * the type of all, and all control methods act on this list.
     */
    public final List<DeviceBean> selectedDevices = new ArrayList<>();
    public final List<DeviceBean> addedDevices = new ArrayList<>();
    public final List<DeviceBean> removedDevices = new ArrayList<>();
    /**
     * Saved pixel positions keyed by sn for the current room only; reloaded from AppStorage
     * whenever the room changes.
     */
    public final List<QuickDevicePosition> devicePositions = new ArrayList<>();
    public SceneBean scene;
    /**
     * -1 marks "no room"; roomId starts there until loadInitialState reads the stored room.
     */
    public int noRoomId = -1;
    public int roomId = noRoomId;
    /**
     * Light transition in milliseconds written into scene light instructs; defaults to 3000 when
     * nothing is stored.
     */
    public int lightTransition = 0;
    /**
     * Throttle slots indexed by ctrlId, so ctrlId must be 0, 1 or 2; only slot 0, used by the
     * level slider, is touched in this class.
     */
    public final Number[] lastValues = new Number[3];
    public final long[] lastValueTimes = new long[3];
    public long lastCallbackTime = 0;
    /**
     * Kept so refreshConfigViews and onSceneSaved can reach the open dialog; both must only run
     * after showSaveSceneDialog has created it.
     */
    public ConfigDialog sceneConfigDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; rootView is stored because initViews and
        // refreshAllViews look up every view through it.
        return rootView = inflater.inflate(R.layout.fragment_quick, container, false);
    }

    @Override
    public void initViews() {
        super.initViews();
        roomButton = rootView.findViewById(R.id.btn_room);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // The custom layout manager places items at stored coordinates rather than list order,
        // reading quickDevices and devicePositions of this fragment.
        recyclerView.setLayoutManager(new CustomLayoutManager());
        levelSeekBar = rootView.findViewById(R.id.sb_level);
        levelText = rootView.findViewById(R.id.tv_level);
        lightOnCheck = rootView.findViewById(R.id.btn_light_on);
        lightDetailCheck = rootView.findViewById(R.id.btn_light_detail);
        travelSeekBar = rootView.findViewById(R.id.sb_travel);
        travelText = rootView.findViewById(R.id.tv_travel);
        curtainOpenCheck = rootView.findViewById(R.id.btn_curtain_open);
        curtainDetailCheck = rootView.findViewById(R.id.btn_curtain_detail);
        temperatureSeekBar = rootView.findViewById(R.id.sb_temperature);
        temperatureText = rootView.findViewById(R.id.tv_temperature);
        vacOnCheck = rootView.findViewById(R.id.btn_vac_on);
        vacDetailCheck = rootView.findViewById(R.id.btn_vac_detail);
        switchDetailCheck = rootView.findViewById(R.id.btn_switch_detail);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Every id here is routed to this fragment's onClick, which dispatches by id.
        int[] clickIds = {R.id.tv_save_scene,
                R.id.tv_add_device,
                R.id.tv_del_device,
                R.id.btn_photo,
                R.id.btn_room,
                R.id.btn_selected,
                R.id.btn_light_on,
                R.id.btn_light_detail,
                R.id.btn_curtain_open,
                R.id.btn_curtain_detail,
                R.id.btn_vac_on,
                R.id.btn_vac_detail,
                R.id.btn_switch_detail};
        for (int id : clickIds) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        // Slider progress is the raw light level minus one, so one is added back before
        // applyLightLevel; drag steps are non-immediate and may be throttled, while release sends
        // an immediate value.
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // the first change of a touch only marks the bar as being dragged
                    if (seekBar.getTag() == null) {
                        seekBar.setTag(progress);
                    } else {
                        // Later steps of the same drag send a non-immediate level, which
                        // throttleCallback may drop.
                        applyLightLevel(progress + 1, false);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the tag makes the next touch start marking again; release always sends
                // an immediate level, so the final position reaches the devices even if the last
                // drag steps were throttled.
                seekBar.setTag(null);
                applyLightLevel(seekBar.getProgress() + 1, true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
        // Progress is the curtain travel in percent; drag steps only update the local model and
        // label because setCurtainTravel sends nothing when not immediate, and release sends the
        // command.
        travelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setCurtainTravel(progress, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Blocks event-driven resyncs while the thumb is held so refreshed data can't move
                // the bar mid-drag.
                canRefresh = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setCurtainTravel(seekBar.getProgress(), true);
                canRefresh = true;
            }
        });
        // Progress is the target temperature minus 16, e.g. progress 10 sets 26; dragging updates
        // only the label and model, release sends CMD_AC_TEMPERATURE.
        temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setTemperature(progress + 16, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                canRefresh = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setTemperature(seekBar.getProgress() + 16, true);
                canRefresh = true;
            }
        });
        // Host activity forwards results here; request code 1 is the camera and 2 the album, as
        // started by launchCamera and pickFromAlbum.
        activity.activityResultListener = this::onActivityResultPhoto;
    }

    @Override
    public void onStart() {
        // Order matters: stored state first, views found next, listeners attached to those views,
        // and refreshUi last since it needs both; each start repeats the view lookups and listener
        // setup.
        super.onStart();
        loadInitialState();
        initViews();
        initListeners();
        refreshUi();
    }


    /**
     * Restores cached settings, devices, room and transition from AppStorage, then, when a scene
     * string was passed in the "scene" argument, rebuilds the added and removed lists so the shown
     * devices match that scene.
     */
    public void loadInitialState() {
        placeSettings = AppStorage.getPlaceSettings();
        AppStorage.getQuickDeviceList(allDevices);
        roomId = AppStorage.getQuickRoom(noRoomId);
        lightTransition = AppStorage.getQuickLightTrans(3000);
        // Only parsed while no scene is held; resetScene clears fields but keeps the object, so
        // later starts of the same fragment never re-parse the argument.
        if (scene == null && getArguments() != null) {
            scene = SceneBean.parse(getArguments().getString("scene"));
            if (scene != null) {
                // A scene room of 0 keeps the stored room.
                if (scene.getRoom() != 0) {
                    roomId = scene.getRoom();
                }
                List<DeviceBean> sceneDevices = new ArrayList<>();
                boolean getTransition = true;
                for (SceneBean.Executer executer : scene.getExecuters()) {
                    // Only executers with op 1 are read, the same op buildSceneFromDevices writes
                    // for each device.
                    if (executer.getOp() != 1) {
                        continue;
                    }
                    DeviceBean device = DeviceBean.findBySn(allDevices, executer.getSn());
                    if (device != null) {
                        sceneDevices.add(device);
                        // Scene devices outside the current room go into addedDevices so
                        // refreshDeviceList still shows them.
                        if (device.getRoom() != roomId) {
                            addedDevices.add(device);
                        }
                    }
                    // The transition comes from the first dev type 1 executer that has an op-4
                    // instruct; getTransition stops later lights from overriding it.
                    if (getTransition && executer.getDevType() == 1) {
                        for (SceneBean.Instruct instruct : executer.getInstructs()) {
                            if (instruct.getOp() == 4) {
                                lightTransition = instruct.getTransitionTime();
                                getTransition = false;
                                break;
                            }
                        }
                    }
                }
                // Room devices not in the scene become removedDevices. Example: room holds A, B, C
                // and the scene lists A plus D from another room, giving added D, removed B and C,
                // so quickDevices becomes A, D.
                for (DeviceBean device : DeviceBean.filterByRoom(allDevices, roomId)) {
                    if (DeviceBean.findBySn(sceneDevices, device.getSn()) == null) {
                        removedDevices.add(device);
                    }
                }
            }
        }
        if (scene == null) {
            // Guarantees a non-null scene for every later method when no argument scene was
            // parsed.
            scene = new SceneBean(3, 0);
        }
        // Positions load for the final roomId, after the scene may have changed it.
        AppStorage.getQuickDevicePositions(devicePositions, roomId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers only while visible; registerEventBus re-checks isHidden itself.
        registerEventBus(!isHidden());
    }

    public final void registerEventBus(boolean register) {
        // Each registration also calls requestPlaceSettings, so every resume or unhide starts a
        // full sync chain.
        if (!isHidden() && register) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            requestPlaceSettings();
        } else {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            // Unregistering resets canRefresh and firstSync, so the next visible start may resync
            // and shows the sync toast again.
            canRefresh = true;
            firstSync = true;
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        // Hiding a resumed fragment drops the selection and all unsaved scene edits.
        if (isHidden && isResumed()) {
            clearSelection();
            resetScene();
        }
        registerEventBus(!isHidden && isResumed());
    }

    /**
     * Clears the scene's id, name, icon and executers plus the three edit lists while keeping the
     * object, its room and lightTransition; the next refreshDeviceList then shows the room's plain
     * devices.
     */
    public final void resetScene() {
        scene.setId(0);
        scene.setName(null);
        scene.setIcon(0);
        scene.getExecuters().clear();
        selectedDevices.clear();
        removedDevices.clear();
        addedDevices.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        registerEventBus(false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_save_scene) {
            showSaveSceneDialog();
        } else if (id == R.id.tv_add_device) {
            showDeviceChooser();
        } else if (id == R.id.tv_del_device) {
            showRemoveDeviceDialog();
        } else if (id == R.id.btn_photo) {
            showPhotoChoices();
        } else if (id == R.id.btn_room) {
            showRoomChooser();
        } else if (id == R.id.btn_selected) {
            clearSelection();
        } else if (id == R.id.btn_light_on) {
            // The requested state is the inverse of the current check mark; refreshLightControls
            // then sets the mark from device state.
            setLightOn(!((CheckedTextView) v).isChecked());
        } else if (id == R.id.btn_light_detail) {
            showLightDialog();
        } else if (id == R.id.btn_curtain_open) {
            // refreshCurtainControls sets this checked when not all selected curtains have
            // positive travel, so a click opens all to 100; when all are open it closes them to 0.
            if (((CheckedTextView) v).isChecked()) {
                setCurtainTravel(100, true);
            } else {
                setCurtainTravel(0, true);
            }
        } else if (id == R.id.btn_curtain_detail) {
            showCurtainDialog();
        } else if (id == R.id.btn_vac_on) {
            setVacOn(!((CheckedTextView) v).isChecked());
        } else if (id == R.id.btn_vac_detail) {
            showVacDialog();
        } else if (id == R.id.btn_switch_detail) {
            showSwitchDialog();
        }
    }

    public final void clearSelection() {
        selectedDevices.clear();
        refreshAllViews();
    }

    /**
     * Builds "<files dir>/<user key>.background.room.<roomId>" plus the extension, e.g. room 5
     * with ".tmp" gives ".../<user key>.background.room.5.tmp"; each user and room has its own
     * file.
     */
    public final String getBackgroundPath(String extension) {
        String path = getContext().getFilesDir().getPath() + "/" + LoginUtils.getUserKey() + ".background.room."
                + roomId;
        if (extension != null) {
            path += extension;
        }
        return path;
    }

    /**
     * Opens with quickDevices preselected; canRefresh stays false until a selection or dismissal.
     */
    public final void showDeviceChooser() {
        canRefresh = false;
        new DeviceChoiceDialog(getContext())
                .setPlaceSettings(placeSettings)
                .setDevices(allDevices)
                .setSingleSelect(false)
                .setInitialDevices(quickDevices)
                .setSelectListener(this::addSelectedDevices)
                .setDismissListener(this::onDeviceSelectionCancelled).show();
    }

    /**
     * Chosen devices join quickDevices and addedDevices and leave removedDevices, so a later
     * refreshDeviceList rebuild keeps them; the parameter hides the selectedDevices field, which
     * is not touched here.
     */
    private void addSelectedDevices(List<DeviceBean> selectedDevices) {
        quickDevices.addAll(selectedDevices);
        addedDevices.addAll(selectedDevices);
        DeviceBean.removeAll(removedDevices, selectedDevices);
        refreshAllViews();
        canRefresh = true;
    }

    private void onDeviceSelectionCancelled() {
        canRefresh = true;
    }

    public final void showPhotoChoices() {
        // The background file is keyed by room id, so nothing can be set without a room.
        if (roomId == noRoomId) {
            showToastRes(R.string.quick_room_null);
            return;
        }

        List<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(0, getString(R.string.quick_photo_camera)));
        choices.add(new ChoiceItem(1, getString(R.string.quick_photo_album)));
        // Modify and delete are offered only when a background file exists; the data values 0 to 3
        // are dispatched in onPhotoChoiceSelected.
        if (FileUtils.isFileExists(getBackgroundPath(null))) {
            choices.add(new ChoiceItem(2, getString(R.string.quick_photo_modify)));
            choices.add(new ChoiceItem(3, getString(R.string.quick_photo_del)));
        }
        new ChoiceDialog(getContext())
                .setItems(choices)
                .setTitleText2(getString(R.string.quick_photo_title))
                .setSelectListener(this::onPhotoChoiceSelected).show();
    }

    private void onPhotoChoiceSelected(ChoiceItem choiceItem) {
        int item = (int) choiceItem.getData();
        if (item == 0) {
            launchCamera();
        } else if (item == 1) {
            pickFromAlbum();
        } else if (item == 2) {
            cropAndSetBackground(null);
        } else if (item == 3) {
            // After deletion refreshBackground falls back to the default drawable.
            deleteBackgroundFile(null);
            refreshBackground();
        }
    }

    public final void launchCamera() {
        // The old temp file is removed so the result handler decodes only the new capture; the
        // camera writes into it through a FileProvider URI granted for writing.
        File photoFile = new File(getBackgroundPath(".tmp"));
        if (photoFile.exists()) {
            photoFile.delete();
        }
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared for this package, or getUriForFile throws.
        String authority = getContext().getPackageName() + ".provider";
        Uri photoUri = FileProvider.getUriForFile(getContext(), authority, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 1);
    }

    public final void pickFromAlbum() {
        // Any image type from a content picker; request code 2 routes the result to the album
        // branch.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 2);
    }

    private void onActivityResultPhoto(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Decodes the file the camera wrote; if decoding yields null, cropAndSetBackground
                // falls back to the current background file.
                cropAndSetBackground(BitmapFactory.decodeFile(getBackgroundPath(".tmp")));
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Uri photoUri = data.getData();
                try {
                    // An IOException while reading the picked image is ignored, leaving the
                    // background unchanged.
                    cropAndSetBackground(MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), photoUri));
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * A null bitmap means "re-crop the current background", as used by choice 2; the crop target
     * is the recycler view's size so the result fills that area.
     */
    public final void cropAndSetBackground(Bitmap bitmap) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(getBackgroundPath(null));
        }
        new CropDialog(getContext()).setBitmap(bitmap, recyclerView.getWidth(), recyclerView.getHeight())
                .setOnCropListener(this::onCropped)
                .setOnCancelCallback(this::onCropCancelled).show();
    }

    private void onCropped(Bitmap bitmap) {
        // Saved as JPEG at the room path, replacing any earlier background, then the temp capture
        // is removed and the view refreshed.
        ImageUtils.save(bitmap, getBackgroundPath(null), Bitmap.CompressFormat.JPEG);
        deleteBackgroundFile(".tmp");
        refreshBackground();
    }

    private void onCropCancelled() {
        // Cancelling only discards the temp capture; the existing background stays.
        deleteBackgroundFile(".tmp");
    }

    public final void showRoomChooser() {
        // Collects each distinct room id among cached devices; devices in room 0 yield one entry
        // named by getRoomName's unknown-room text.
        HashSet<Integer> roomValues = new HashSet<>();
        for (DeviceBean device : allDevices) {
            int room = device.getRoom();
            if (!roomValues.contains(room)) {
                roomValues.add(room);
            }
        }
        List<RoomBean> rooms = new ArrayList<>();
        for (int value : roomValues) {
            rooms.add(new RoomBean(value, 0, getRoomName(value)));
        }
        // Rooms are listed by ascending id.
        Collections.sort(rooms, (o1, o2) -> o1.getId() - o2.getId());
        new RoomDialog(getContext()).setRooms(rooms).setListener(this::onRoomChosen).show();
    }

    private void onRoomChosen(RoomBean room) {
        switchRoom(room.getId());
    }

    public final void switchRoom(int roomId) {
        switchRoomId(roomId);
        refreshUi();
    }

    public final boolean switchRoomId(int roomId) {
        // Only a real change persists the room, reloads its positions and resets scene edits; the
        // boolean lets refreshDeviceList switch rooms without triggering another refresh.
        if (this.roomId != roomId) {
            this.roomId = roomId;
            AppStorage.saveQuickRoom(roomId);
            AppStorage.getQuickDevicePositions(devicePositions, this.roomId);
            resetScene();
            return true;
        }
        return false;
    }

    public final void deleteBackgroundFile(String extension) {
        FileUtils.delete(getBackgroundPath(extension));
    }

    public final void showRemoveDeviceDialog() {
        canRefresh = false;
        // Lists only the shown devices, with nothing preselected.
        new DeviceChoiceDialog(getContext())
                .setPlaceSettings(placeSettings)
                .setDevices(quickDevices)
                .setSingleSelect(false)
                .setSelectListener(this::addRemovedDevices)
                .setDismissListener(this::onDeviceRemovalCancelled).show();
    }

    /**
     * Removed devices leave quickDevices and addedDevices and are recorded in removedDevices so
     * they stay hidden when the list is rebuilt.
     */
    private void addRemovedDevices(List<DeviceBean> selectedDevices) {
        DeviceBean.removeAll(quickDevices, selectedDevices);
        DeviceBean.removeAll(addedDevices, selectedDevices);
        removedDevices.addAll(selectedDevices);
        refreshAllViews();
        canRefresh = true;
    }

    private void onDeviceRemovalCancelled() {
        canRefresh = true;
    }

    public final void showSaveSceneDialog() {
        // A scene is bound to a room, so saving needs one.
        if (roomId == noRoomId) {
            showToastRes(R.string.quick_room_null);
            return;
        }

        // The dialog edits lightTransition directly, so this copy is what Cancel restores.
        int oldLightTransition = lightTransition;
        (sceneConfigDialog = new ConfigDialog(getContext(), R.layout.dialog_quick_scene_config))
                .setTitle(getString(R.string.quick_save_scene))
                .setClickViews(R.id.tv_light_trans, R.id.tv_scene_icon, R.id.tv_scene_name)
                .setOnViewClickListener(v -> onConfigViewClicked(v))
                .setOnCancelCallback(() -> setLightTransition(oldLightTransition)).show();
        // Runs after show because it looks up the dialog's views.
        refreshConfigViews();
    }

    public final void refreshConfigViews() {
        TextView textView = sceneConfigDialog.findViewById(R.id.tv_scene_name);
        // A null name is shown as empty text; the icon label comes from IconCatalog and the
        // transition is formatted as milliseconds.
        textView.setText(scene.getName() == null ? "" : scene.getName());
        textView = sceneConfigDialog.findViewById(R.id.tv_scene_icon);
        textView.setText(IconCatalog.getSceneName(scene.getIcon()));
        textView = sceneConfigDialog.findViewById(R.id.tv_light_trans);
        textView.setText(getString(R.string.format_millisecond, lightTransition));
    }

    /**
     * Returns true; used only as the cancel callback to put back the transition saved on opening.
     */
    private boolean setLightTransition(int value) {
        this.lightTransition = value;
        return true;
    }

    /**
     * OK persists the transition as the new default and starts saveScene; the dialog is dismissed
     * by onSceneSaved after success.
     */
    private boolean onConfigViewClicked(View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            AppStorage.saveQuickLightTrans(lightTransition);
            saveScene();
        } else if (id == R.id.tv_light_trans) {
            showLightTransDialog();
        } else if (id == R.id.tv_scene_name) {
            showSceneNameDialog();
        } else if (id == R.id.tv_scene_icon) {
            showSceneIconPicker();
        }
        return false;
    }

    public final void showLightTransDialog() {
        // A zero transition is shown as empty text so the hint appears; empty input maps back to 0
        // in onLightTransInput.
        String curTransition = lightTransition != 0 ? ("" + lightTransition) : "";
        new CommonEditTextDialog<Integer>(getContext())
                .setTitleText(getString(R.string.quick_light_trans))
                .setHint(R.string.quick_light_trans_hint)
                .setMaxLength(5)
                .setText(curTransition)
                .setNumberInput()
                .setRange(R.string.quick_light_trans_err, 0, 65535)
                .setConfirmListener(this::onLightTransInput).show();
    }

    private boolean onLightTransInput(String value) {
        if (TextUtils.isEmpty(value)) {
            lightTransition = 0;
        } else {
            // The dialog is configured for number input of at most five digits within 0 to 65535
            // before this runs.
            lightTransition = Integer.parseInt(value);
        }
        refreshConfigViews();
        return true;
    }

    public final void showSceneNameDialog() {
        // Name limited to 32 characters and configured with the empty-name error.
        new CommonEditTextDialog<String>(getContext())
                .setTitleText(getString(R.string.quick_scene_name))
                .setMaxLength(32)
                .setText(scene.getName())
                .setEmptyError(R.string.err_scene_add_null_name)
                .setConfirmListener(this::onSceneNameInput).show();
    }

    private boolean onSceneNameInput(String value) {
        scene.setName(value);
        refreshConfigViews();
        return true;
    }

    public final void showSceneIconPicker() {
        new SceneIconChoiceDialog(getContext(), IconCatalog.getSceneList())
                .setIconChosenListener(this::onSceneIconPicked)
                .show();
    }

    private void onSceneIconPicked(IconCatalog.CatalogItem icon) {
        // The scene stores the catalog item's value as its icon.
        scene.setIcon(icon.getValue());
        refreshConfigViews();
    }

    /**
     * Builds first so each retry rebuilds from the current devices; the name check comes after
     * because building never touches the name.
     */
    public final void saveScene() {
        buildSceneFromDevices();
        if (TextUtils.isEmpty(scene.getName())) {
            showToastRes(R.string.err_scene_add_null_name);
            return;
        }
        showLoading();
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so adding one gives a task id
        // from 1 to MAX_VALUE - 1, never 0 or negative.
        sceneRequestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        sceneSaveRequestId
                = DeviceUpdateApi.executeSceneTask(scene, sceneRequestId);
        // A failed publish takes the failure path with lastRequest 1, which offers a retry.
        if (sceneSaveRequestId == -1) {
            onSceneSaveFailed(1, null);
        }
    }

    /**
     * Rebuilds every executer from quickDevices, grouped switches, lights, curtains, then vacs;
     * each executer uses op 1 with the device's type, sn, subgroup and room, the form
     * loadInitialState reads back.
     */
    public final void buildSceneFromDevices() {
        scene.setEnable(true);
        scene.setRoom(roomId);
        scene.getExecuters().clear();
        // switches
        for (DeviceBean device : DeviceBean.filterByDevType(quickDevices, 2)) {
            Executer executer = new Executer(1,
                    device.getDevType(), device.getSn(),
                    device.getSubgroup(), device.getRoom());
            // One instruct per relay, e.g. three relays give buttons 0, 1 and 2, each with that
            // relay's current state.
            for (int i = 0; i < device.getRelayCount(); i++) {
                Instruct switchInstruct = new Instruct(device.getDevType());
                switchInstruct.setOp(3);
                switchInstruct.setButton(i);
                switchInstruct.setState(device.getRelayState(i));
                executer.getInstructs().add(switchInstruct);
            }
            scene.getExecuters().add(executer);
        }
        // lights
        for (DeviceBean device : DeviceBean.filterByDevType(quickDevices, 1)) {
            Executer executer = new Executer(1,
                    device.getDevType(), device.getSn(),
                    device.getSubgroup(), device.getRoom());
            // The op-4 instruct always carries the on flag and transition; the level, kelvin and
            // rgb instructs are added only when the light is on.
            Instruct lightInstruct = new Instruct(device.getDevType());
            lightInstruct.setOp(4);
            lightInstruct.setOn(device.getOn());
            lightInstruct.setTransitionTime(lightTransition);
            executer.getInstructs().add(lightInstruct);
            // dim gives the first extra instruct a delay of 100 and later ones 0. Example: level,
            // kelvin and rgb get 100, 0, 0; a light with only kelvin gets 100.
            int dim;
            if (device.isOn()) {
                dim = 100;
                if (device.hasLevel()) {
                    Instruct levelInstruct = new Instruct(device.getDevType());
                    levelInstruct.setOp(5);
                    levelInstruct.setLevel(LightLevelUtils.percentToLevel(device.getLevel()));
                    levelInstruct.setTransitionTime(lightTransition);
                    levelInstruct.setDelay(dim);
                    dim = 0;
                    executer.getInstructs().add(levelInstruct);
                }
                if (device.hasColorTemperature()) {
                    Instruct temperatureInstruct = new Instruct(device.getDevType());
                    temperatureInstruct.setOp(6);
                    temperatureInstruct.setKelvin(device.getKelvin());
                    temperatureInstruct.setTransitionTime(lightTransition);
                    temperatureInstruct.setDelay(dim);
                    dim = 0;
                    executer.getInstructs().add(temperatureInstruct);
                }
                if (device.hasRgbLight()) {
                    Instruct motorspeedInstruct = new Instruct(device.getDevType());
                    motorspeedInstruct.setOp(7);
                    motorspeedInstruct.setRgb(device.getRgb());
                    motorspeedInstruct.setTransitionTime(lightTransition);
                    motorspeedInstruct.setDelay(dim);
                    executer.getInstructs().add(motorspeedInstruct);
                }
            }
            scene.getExecuters().add(executer);
        }
        // curtains
        for (DeviceBean device : DeviceBean.filterByDevType(quickDevices, 3)) {
            Executer executer = new Executer(1,
                    device.getDevType(), device.getSn(),
                    device.getSubgroup(), device.getRoom());
            Instruct curtainInstruct = new Instruct(device.getDevType());
            curtainInstruct.setOp(8);
            // Curtain travel is stored as a fraction and converted to a percent for the instruct,
            // the same conversion refreshCurtainControls uses for the slider.
            curtainInstruct.setOpenedPercent(NumberUtils.toPercent(device.getTravel()));
            executer.getInstructs().add(curtainInstruct);
            // Curtains with an open angle also get an op-24 instruct carrying their ratio as a
            // float.
            if (device.isCurtainOpenAngle()) {
                Instruct curtainRatioInstruct = new Instruct(device.getDevType());
                curtainRatioInstruct.setOp(24);
                curtainRatioInstruct.setFloatValue((float) device.getRatio());
                executer.getInstructs().add(curtainRatioInstruct);
            }
            scene.getExecuters().add(executer);
        }
        // vacs
        for (DeviceBean device : DeviceBean.filterByDevType(quickDevices, 11)) {
            Executer executer = new Executer(1,
                    device.getDevType(), device.getSn(),
                    device.getSubgroup(), device.getRoom());
            Instruct vacInstruct = new Instruct(device.getDevType());
            vacInstruct.setOp(17);
            // Power is always sent; the three op 19, 20 and 18 instructs follow only when switched
            // on, each delayed by 500.
            vacInstruct.setPowerValue(device.getSwitchState());
            executer.getInstructs().add(vacInstruct);
            if (device.isSwitchOn()) {
                Instruct mode = new Instruct(device.getDevType());
                mode.setOp(19);
                mode.setEnumValue(device.getStepCount());
                mode.setDelay(500);
                executer.getInstructs().add(mode);
                Instruct wind = new Instruct(device.getDevType());
                wind.setOp(20);
                wind.setEnumValue(device.getPollCount());
                wind.setDelay(500);
                executer.getInstructs().add(wind);
                Instruct temperature = new Instruct(device.getDevType());
                temperature.setOp(18);
                temperature.setTemperatureValue(device.getTargetTemperature());
                temperature.setDelay(500);
                executer.getInstructs().add(temperature);
            }
            scene.getExecuters().add(executer);
        }
    }

    /**
     * Stores the id from the completed task on the scene and closes the config dialog opened by
     * showSaveSceneDialog.
     */
    public final void onSceneSaved(int sceneId) {
        hideLoading();
        showSuccessToast(R.string.scene_add_save_success);
        scene.setId(sceneId);
        sceneConfigDialog.dismiss();
    }

    private void onSceneSaveRetry() {
        saveScene();
    }

    /**
     * lastRequest is 1 for publish failures and timeouts, otherwise the server's ret code; 2 shows
     * the name-exists text with a single button, an exceptions array lists the failing devices,
     * anything else shows the generic text with Retry.
     */
    public final void onSceneSaveFailed(int lastRequest, JSONObject data) {
        hideLoading();
        JSONArray exceptionInstalls = null;
        if (data != null) {
            try {
                // A missing "exceptions" key throws, is logged, and leaves the array null, so the
                // generic message is shown.
                exceptionInstalls = data.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (lastRequest == 1) {
                try {
                    // With lastRequest 1 and data present, the id in the reply is stored on the
                    // scene.
                    scene.setId(data.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String tip;
        StringBuilder message = new StringBuilder();
        if (lastRequest == 2) {
            tip = getString(R.string.err_scene_add_save_config_title);
            message.append(getString(R.string.err_scene_add_exist_name));
        } else if (exceptionInstalls != null) {
            tip = getString(R.string.err_scene_add_install_config_title);
            message.append(getString(R.string.err_scene_add_install_config_message));
            int index = 0;
            try {
                while (index < exceptionInstalls.length()) {
                    // Each failing sn is shown by name on its own numbered line, counting from 1,
                    // e.g. "1. <name>" then "2. <name>".
                    message.append((index + 1) + ". "
                            + DeviceBean.findShownName(allDevices, exceptionInstalls.getString(index)) + "\n");
                    index++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            message.append(getString(R.string.err_scene_add_save_config_message));
            tip = getString(R.string.err_scene_add_save_config_title);
        }
        CommonDialog tipDialog = new CommonDialog(getContext());
        tipDialog.setMessage(message.toString())
                .setTitle(tip);
        // Retry reruns saveScene, which rebuilds the scene and picks a new random task id.
        if (lastRequest != 2) {
            tipDialog.setOnPositiveListener(this::onSceneSaveRetry);
            tipDialog.setPositiveText(R.string.retry);
        } else {
            tipDialog.setSingleButton(true);
        }
        tipDialog.show();
    }

    /**
     * Adds a position in memory only; it reaches storage on the next moveDevicePosition save.
     */
    public final void addDevicePosition(DeviceBean device, int x, int y) {
        QuickDevicePosition pos = new QuickDevicePosition(device.getSn(), x, y);
        devicePositions.add(pos);
    }

    /**
     * Updates the entry with the same sn or adds one, then persists the whole list for the current
     * room.
     */
    public final void moveDevicePosition(DeviceBean device, int x, int y) {
        QuickDevicePosition pos = null;
        for (QuickDevicePosition position : devicePositions) {
            if (position.getSn().equals(device.getSn())) {
                pos = position;
                break;
            }
        }
        if (pos == null) {
            addDevicePosition(device, x, y);
        } else {
            pos.setLeft(x);
            pos.setTop(y);
        }
        AppStorage.saveQuickDevicePositions(devicePositions, roomId);
    }

    public final void refreshAllViews() {
        // The adapter and touch helper are created on the first call only; later calls just notify
        // the adapter.
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(R.layout.item_quick_device, quickDevices);
            // Drag is used to move items freely, not to reorder: onMove returns false so list
            // order never changes, no swipe direction is enabled, and the drop point comes from
            // the drag offset.
            new ItemTouchHelper(new ItemTouchHelper.Callback() {
                RecyclerView.ViewHolder item;
                int position;
                float x;
                float y;

                @Override
                public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                    return makeMovementFlags(dragFlags, 0);
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return true;
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        item = viewHolder;
                        // Remembers the holder and its adapter position at drag start and blocks
                        // resyncs until the drop.
                        position = viewHolder.getBindingAdapterPosition();
                        ignoreCallbacks = true;
                    } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                        // The drop point is the view's laid-out left/top plus the last drawn
                        // offset, e.g. left 40 and top 200 with dX 120 and dY -50 gives (160,
                        // 150); notifyDataSetChanged then lays the item out at its stored
                        // position.
                        int newX = (int) (item.itemView.getLeft() + x);
                        int newY = (int) (item.itemView.getTop() + y);
                        // This local hides the holder field; the device is looked up with the
                        // position captured at drag start.
                        DeviceBean item = quickDevices.get(position);
                        moveDevicePosition(item, newX, newY);
                        deviceAdapter.notifyDataSetChanged();
                        ignoreCallbacks = false;
                    }
                }

                @Override
                public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    // Records the latest drag translation on every frame so the drop handler can
                    // use the final one.
                    x = dX;
                    y = dY;
                }
            }).attachToRecyclerView(recyclerView);
            deviceAdapter.setOnItemClickListener((adapter, view, position) -> onDeviceItemClicked(adapter, view, position));
            recyclerView.setAdapter(deviceAdapter);
            deviceAdapter.setUseEmpty(true);
            // Shown when quickDevices is empty.
            deviceAdapter.setEmptyView(R.layout.item_no_data2);
        } else {
            deviceAdapter.notifyDataSetChanged();
        }

        Button selectButton = rootView.findViewById(R.id.btn_selected);
        if (selectedDevices.isEmpty()) {
            selectButton.setVisibility(View.GONE);
        } else {
            // The label uses the first selected device's type, the selection size and how many
            // shown devices share that type, e.g. 2 of 5.
            int selectedType = selectedDevices.get(0).getDevType();
            String typeName = DeviceCatalog.getAppTypeName(selectedType);
            int count = selectedDevices.size();
            int total = 0;
            for (int i = 0; i < quickDevices.size(); i++) {
                if (quickDevices.get(i).getDevType() == selectedType) {
                    total++;
                }
            }
            selectButton.setText(getString(R.string.quick_selected, typeName, count, total));
            selectButton.setVisibility(View.VISIBLE);
        }

        // Only the panel for the current type is refreshed and expanded; other visible panels
        // collapse with animation when nothing is selected, and are hidden instantly when another
        // type takes over.
        int deviceType = getCurrentDeviceType();
        View lightPart = rootView.findViewById(R.id.layout_light);
        if (deviceType == 1) {
            refreshLightControls();
            if (lightPart.getVisibility() == View.GONE) {
                ViewExpandUtils.expand(lightPart);
            }
        } else if (lightPart.getVisibility() == View.VISIBLE) {
            if (deviceType == -1) {
                ViewExpandUtils.collapse(lightPart);
            } else {
                lightPart.setVisibility(View.GONE);
            }
        }

        View curtainPart = rootView.findViewById(R.id.layout_curtain);
        if (deviceType == 3) {
            refreshCurtainControls();
            if (curtainPart.getVisibility() == View.GONE) {
                ViewExpandUtils.expand(curtainPart);
            }
        } else if (curtainPart.getVisibility() == View.VISIBLE) {
            if (deviceType == -1) {
                ViewExpandUtils.collapse(curtainPart);
            } else {
                curtainPart.setVisibility(View.GONE);
            }
        }

        View switchPart = rootView.findViewById(R.id.layout_switch);
        // The switch panel has no inline controls to refresh; its detail button opens RelayDialog.
        if (deviceType == 2) {
            if (switchPart.getVisibility() == View.GONE) {
                ViewExpandUtils.expand(switchPart);
            }
        } else if (switchPart.getVisibility() == View.VISIBLE) {
            if (deviceType == -1) {
                ViewExpandUtils.collapse(switchPart);
            } else {
                switchPart.setVisibility(View.GONE);
            }
        }

        View vacPart = rootView.findViewById(R.id.layout_vac);
        if (deviceType == 11) {
            refreshVacControls();
            if (vacPart.getVisibility() == View.GONE) {
                ViewExpandUtils.expand(vacPart);
            }
        } else if (vacPart.getVisibility() == View.VISIBLE) {
            if (deviceType == -1) {
                ViewExpandUtils.collapse(vacPart);
            } else {
                vacPart.setVisibility(View.GONE);
            }
        }
    }

    private void onDeviceItemClicked(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        DeviceBean device = deviceAdapter.getItem(position);
        // Copies the room name from placeSettings onto the device before toggling.
        device.setRoomName(placeSettings.getRoomName(device.getRoom()));
        toggleDeviceSelection(device);
    }

    public final void toggleDeviceSelection(DeviceBean device) {
        if (isSelected(device)) {
            removeSelected(device);
        } else {
            // Choosing a device of another type clears the selection first, e.g. with two lights
            // selected, tapping a curtain leaves only that curtain.
            if (!selectedDevices.isEmpty()
                    && selectedDevices.get(0).getDevType() != device.getDevType()) {
                selectedDevices.clear();
            }
            selectedDevices.add(device);
        }
        refreshAllViews();
    }

    public final void removeSelected(DeviceBean device) {
        // Removes the first entry for which isSameDevice matches; isSelected checks membership
        // with contains.
        int size = selectedDevices.size();
        for (int i = 0; i < size; i++) {
            if (selectedDevices.get(i).isSameDevice(device)) {
                selectedDevices.remove(i);
                return;
            }
        }
    }

    public final boolean isSelected(DeviceBean device) {
        return selectedDevices.contains(device);
    }

    public final int getCurrentDeviceType() {
        // -1 means no selection; otherwise the first entry's type, which is the type of every
        // entry.
        if (selectedDevices.isEmpty()) {
            return -1;
        }
        return selectedDevices.get(0).getDevType();
    }

    public final void refreshUi() {
        // The list is rebuilt first because it can change roomId; the room button, background and
        // panels then use the final room.
        refreshDeviceList();
        // With no room the button is disabled and blank.
        roomButton.setEnabled(roomId != noRoomId);
        roomButton.setText(roomId == noRoomId ? "" : (getRoomName(roomId)));
        refreshBackground();
        refreshAllViews();
    }

    public final void refreshDeviceList() {
        List<DeviceBean> devices = DeviceBean.filterByRoom(allDevices, roomId);
        // If the current room has no cached devices but the cache has some, switch to the first
        // cached device's room, which also resets scene edits; with an empty cache the room stays
        // and the list is empty.
        if (devices.isEmpty() && !allDevices.isEmpty()) {
            switchRoomId(allDevices.get(0).getRoom());
            devices = DeviceBean.filterByRoom(allDevices, roomId);
        }
        // E.g. room devices A, B, C with removed B and added D yield A, C, D.
        DeviceBean.removeAll(devices, removedDevices);
        devices.addAll(addedDevices);
        quickDevices.clear();
        quickDevices.addAll(devices);
        // Keeps only selected devices still shown, in list order, so devices dropped by a sync or
        // room change leave the selection.
        if (!selectedDevices.isEmpty()) {
            List<DeviceBean> reSelectedDevices = new ArrayList<>();
            for (DeviceBean device : quickDevices) {
                if (selectedDevices.contains(device)) {
                    reSelectedDevices.add(device);
                }
            }
            selectedDevices.clear();
            selectedDevices.addAll(reSelectedDevices);
        }
    }

    public final void refreshBackground() {
        // A missing or unreadable file decodes to null, so the default shape drawable is used.
        Bitmap bg = BitmapFactory.decodeFile(getBackgroundPath(null));
        Drawable bgDraw;
        if (bg != null) {
            bgDraw = new BitmapDrawable(getResources(), bg);
        } else {
            bgDraw = ResourcesCompat.getDrawable(getResources(), R.drawable.shape_layout_under, getContext().getTheme());
        }
        recyclerView.setBackground(bgDraw);
    }

    public final void showLightDialog() {
        // The dialog acts on selectedDevices; its dismissal starts a resync, which leaves
        // canRefresh false until the chain ends.
        canRefresh = false;
        new LightDialog(getActivity())
                .setDevices(selectedDevices)
                .setDismissListener(this::onLightDialogDone)
                .show();
    }

    private void onLightDialogDone() {
        requestPlaceSettings();
    }

    public final void refreshLightControls() {
        // on means every selected light is on; level is the lowest level, starting from 1, e.g.
        // levels 0.8 and 0.3 show 0.3; if any light is off the slider is disabled and half
        // transparent.
        boolean on = true;
        double level = 1;
        for (DeviceBean device : selectedDevices) {
            if (!device.isOn()) {
                on = false;
            }
            if (device.getLevel() < level) {
                level = device.getLevel();
            }
        }
        levelSeekBar.setEnabled(on);
        levelSeekBar.setAlpha(on ? 1.0f : 0.5f);
        // Subtracts one from the raw level, mirroring the +1 in the slider listener.
        levelSeekBar.setProgress(LightLevelUtils.fractionToRaw(level) - 1);
        levelText.setText(LightLevelUtils.formatPercent(level));
        lightOnCheck.setChecked(on);
        lightDetailCheck.setChecked(on);
    }

    public final void showCurtainDialog() {
        canRefresh = false;
        new CurtainDialog(getActivity())
                .setDevices(selectedDevices)
                .setOnDismissListener(this::onCurtainDialogDone)
                .show();
    }

    private void onCurtainDialogDone() {
        requestPlaceSettings();
    }

    public final void refreshCurtainControls() {
        boolean isOpen = true;
        // Shows the lowest travel of the selection, starting from 1; isOpen means every curtain
        // has positive travel, and the open button's check is its inverse.
        double travel = 1;
        for (DeviceBean device : selectedDevices) {
            if (!device.isTravelPositive()) {
                isOpen = false;
            }
            if (device.getTravel() < travel) {
                travel = device.getTravel();
            }
        }
        int progress = NumberUtils.toPercent(travel);
        // Sets progress only when it differs from the computed percent.
        if (travelSeekBar.getProgress() != progress) {
            travelSeekBar.setProgress(progress);
        }
        travelText.setText(progress + "%");
        curtainOpenCheck.setChecked(!isOpen);
        // The detail button is always shown checked.
        curtainDetailCheck.setChecked(true);
    }

    public final void showVacDialog() {
        canRefresh = false;
        new AcDialog(getActivity())
                .setDevices(selectedDevices)
                .setDismissListener(this::onAcDialogDone)
                .show();
    }

    private void onAcDialogDone() {
        requestPlaceSettings();
    }

    public final void refreshVacControls() {
        boolean power = true;
        // Shows the lowest target temperature, capped at 30, e.g. 24 and 26 show 24, a lone 32
        // shows 30; power means every selected unit is on.
        float temperature = 30;
        for (DeviceBean device : selectedDevices) {
            if (!device.isSwitchOn()) {
                power = false;
            }
            if (device.getTargetTemperature() < temperature) {
                temperature = device.getTargetTemperature();
            }
        }
        temperatureSeekBar.setEnabled(power);
        temperatureSeekBar.setAlpha(power ? 1.0f : 0.5f);
        // The int cast drops the fraction, so 24.5 puts the slider at 8 while the label shows
        // 24.5.
        temperatureSeekBar.setProgress((int) temperature - 16);
        temperatureText.setText(NumberUtils.format(temperature, 1));
        vacOnCheck.setChecked(power);
        vacDetailCheck.setChecked(power);
    }

    /**
     * Updates the local model and views first, then sends one command with 1 or 0 to every
     * selected sn.
     */
    public final void setVacOn(boolean on) {
        for (DeviceBean device : selectedDevices) {
            device.setSwitchOn(on);
        }
        refreshAllViews();
        sendControl(DeviceBean.CMD_AC_ON_OFF, on ? 1 : 0);
    }

    public final void showSwitchDialog() {
        canRefresh = false;
        new RelayDialog(getActivity())
                .setDevices(selectedDevices)
                .setOnDismissListener(this::onRelayDialogDone)
                .show();
    }

    private void onRelayDialogDone() {
        requestPlaceSettings();
    }

    public final void setLightOn(boolean on) {
        for (DeviceBean device : selectedDevices) {
            device.setOnFlag(on);
        }
        refreshAllViews();
        // Passes -1 for the level, temperature and motor speed, the same value applyLightLevel
        // passes for the arguments it does not set.
        sendLightCommand(on ? DeviceBean.ON : DeviceBean.OFF,
                -1, -1, -1, false);
    }

    public final void applyLightLevel(int progress, boolean immediate) {
        // Converts the raw slider level to a fraction, stores it on every selected light and
        // updates the label on each step, even when sending is throttled.
        double level = LightLevelUtils.rawToFraction(progress);
        for (DeviceBean device : selectedDevices) {
            device.setLevel(level);
        }
        levelText.setText(LightLevelUtils.formatPercent(level));
        if (immediate) {
            // On release the slider is moved to the sent value when it differs.
            if (levelSeekBar.getProgress() != progress - 1) {
                levelSeekBar.setProgress(progress - 1);
            }
        }
        if (throttleCallback(0, level, immediate)) {
            return;
        }

        sendLightCommand(-1, level, -1, -1, immediate);
    }

    public final void setCurtainTravel(int progress, boolean immediate) {
        // Progress is converted to a fraction, e.g. 40 gives 0.4; only the immediate call sends.
        double travel = progress * 0.01;
        for (DeviceBean device : selectedDevices) {
            device.setTravel(travel);
        }
        refreshCurtainControls();
        if (immediate) {
            sendCurtainTravel(DeviceBean.CMD_CURTAIN_TRAVEL, travel);
        }
    }

    public final void setTemperature(int value, boolean immediate) {
        float temperature = value;
        for (DeviceBean device : selectedDevices) {
            device.setTargetTemperature(temperature);
        }
        temperatureText.setText(NumberUtils.format(temperature, 1));
        if (immediate) {
            sendControl(DeviceBean.CMD_AC_TEMPERATURE, temperature);
        }
    }

    /**
     * Sends one property to all selected sns and stores the id in acRequestId so replies and
     * timeouts are routed; -1 means the publish failed.
     */
    public final <T> void sendControl(int ctrlId, T value) {
        acRequestId = DeviceUpdateApi.setDevicesProperty(
                DeviceBean.toSnList(selectedDevices), ctrlId, value);
        if (acRequestId == -1) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    public final void sendCurtainTravel(int ctrlId, double value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        // new BigDecimal(double) keeps the exact binary value, so rounding HALF_UP to two places
        // sends clean hundredths, e.g. a value just above 0.57 is sent as 0.57.
        double travel = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        curtainRequestId = DeviceUpdateApi.setCurtainActionList(
                DeviceBean.toSnList(selectedDevices), ctrlId, travel);
        if (curtainRequestId == -1) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    // returns true when a non-final value comes too soon after the last one or repeats it
    public final boolean throttleCallback(int ctrlId, Number value, boolean immediate) {
        // Example: a non-immediate 0.5 at t=1000 is stored and sent; 0.6 at t=1300 is dropped as
        // under 500 ms; 0.6 at t=1600 is sent; a second 0.6 at t=2200 is dropped as a repeat.
        // Immediate calls always send and are recorded.
        long now = System.currentTimeMillis();
        this.lastCallbackTime = now;
        if (!immediate && lastValues[ctrlId] != null &&
                (now - lastValueTimes[ctrlId] < 500 || value.doubleValue() == lastValues[ctrlId].doubleValue())) {
            return true;
        }
        lastValueTimes[ctrlId] = now;
        lastValues[ctrlId] = value;
        return false;
    }

    public final void sendLightCommand(int action, double level, int temperature, int motorSpeed,
                                       boolean immediate) {
        // Stores the id for routing replies and timeouts; immediate passes through to the API.
        lightRequestId = DeviceUpdateApi.sendLightCommands(
                DeviceBean.toSnList(selectedDevices), action, level,
                temperature, motorSpeed, immediate);
        if (lightRequestId == -1) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getSeq();
        int errorCode = event.getRet();
        // A message on an event topic triggers a resync only when none is blocked and no item is
        // being dragged.
        if (DeviceUpdateApi.isTopicOfEvent(event.getTopic())) {
            if (canRefresh && !ignoreCallbacks) {
                requestPlaceSettings();
            }
        } else {
            if (requestId == lightRequestId
                    || requestId == curtainRequestId
                    || requestId == temperatureRequestId
                    || requestId == acRequestId
                    || requestId == switchRequestId) {
                // Control replies matter only on a non-zero ret; on success the local model was
                // already updated.
                if (errorCode != 0) {
                    showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
                }
            } else if (requestId == placeSettingsRequestId) {
                // A reply that parses to null counts as a failure.
                PlaceSettingsBean settings = MqttResponseParser.parsePlaceSettings(event);
                if (settings == null) {
                    onPlaceSettingsFailed();
                } else {
                    placeSettings = settings;
                    onPlaceSettingsLoaded();
                }
            } else if (requestId == lightDeviceListRequestId) {
                // Light, switch and AC pages: an invalid range fails the chain, the last page
                // moves on to curtains, otherwise the next page is requested from the returned
                // end.
                PosInfo<DeviceBean> ret = MqttResponseParser.parseDevicePage(event, allDevices);
                if (!ret.isRangeValid()) {
                    onLightDeviceListFailed();
                } else {
                    if (ret.isLastPage()) {
                        onNoDevicesFound();
                    } else {
                        requestLightDevices(ret.getEnd());
                    }
                }
            } else if (requestId == curtainDeviceListRequestId) {
                // Curtain pages go into pendingDevices until the last page, which finishes the
                // sync.
                PosInfo<DeviceBean> ret = MqttResponseParser.parseDevicePage(event, pendingDevices);
                if (!ret.isRangeValid()) {
                    onCurtainDeviceListFailed();
                } else {
                    if (ret.isLastPage()) {
                        onDevicesSynced();
                    } else {
                        requestCurtainDevices(ret.getEnd());
                    }
                }
            } else if (requestId == sceneSaveRequestId) {
                // Acknowledgement of the scene task: a non-zero ret fails with that ret as
                // lastRequest; otherwise the task status is queried.
                if (errorCode != 0) {
                    onSceneSaveFailed(errorCode, null);
                } else {
                    scheduleSceneRead(false);
                }
            } else if (requestId == sceneReadRequestId) {
                JSONObject data = event.getDataObject();
                // A non-zero ret or no data fails with the data passed on for exceptions and id;
                // completed equal to 1 finishes with the returned id; otherwise status is polled
                // again after two seconds.
                if (errorCode != 0 || data == null) {
                    onSceneSaveFailed(errorCode, data);
                } else {
                    if (event.getDataInt("completed", 0) == 1) {
                        onSceneSaved(event.getDataInt("id", 0));
                    } else {
                        scheduleSceneRead(true);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Timeouts use the same id routing as replies; a control timeout always reports an error.
        int requestId = event.getSeq();
        if (requestId == lightRequestId
                || requestId == curtainRequestId
                || requestId == temperatureRequestId
                || requestId == acRequestId
                || requestId == switchRequestId) {
            showMessage(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        } else if (requestId == placeSettingsRequestId) {
            onPlaceSettingsFailed();
        } else if (requestId == lightDeviceListRequestId) {
            onLightDeviceListFailed();
        } else if (requestId == curtainDeviceListRequestId) {
            onCurtainDeviceListFailed();
        } else if (requestId == sceneSaveRequestId) {
            // A save timeout is reported as lastRequest 1, which offers a retry.
            onSceneSaveFailed(1, null);
        } else if (requestId == sceneReadRequestId) {
            // A status-query timeout re-queries at once, without the two-second delay.
            scheduleSceneRead(false);
        }
    }

    public final void scheduleSceneRead(boolean delay) {
        if (delay) {
            // Runs retrySceneRead on the UI thread 2000 ms later.
            ThreadUtils.runOnUiThreadDelayed(this::retrySceneRead, 2000L);
        } else {
            // Always queries the task id chosen in saveScene; the new seq is stored for routing
            // the reply.
            sceneReadRequestId = DeviceUpdateApi.queryTaskStatus(sceneRequestId);
        }
    }

    private void retrySceneRead() {
        scheduleSceneRead(false);
    }

    public final void onDevicesSynced() {
        // Appends the curtain pages to the cache, persists it and redraws; setting canRefresh true
        // ends the sync chain.
        allDevices.addAll(pendingDevices);
        pendingDevices.clear();
        AppStorage.saveQuickDeviceList(allDevices);
        refreshUi();
        if (firstSync) {
            firstSync = false;
            showSuccessToast(R.string.data_synchronized);
        }
        canRefresh = true;
    }

    public final void requestLightDevices(int page) {
        // Dev types 1, 2 and 11 with page size 999; curtains, type 3, follow in a second chain.
        List<Integer> deviceTypes = new ArrayList<>();
        deviceTypes.add(1);
        deviceTypes.add(2);
        deviceTypes.add(11);
        lightDeviceListRequestId = DeviceUpdateApi.queryDevicePage(
                page, 999, null,
                deviceTypes, null, DeviceUpdateApi.typeTwoList);
        if (lightDeviceListRequestId == -1) {
            onLightDeviceListFailed();
        }
    }

    public final void requestCurtainDevices(int page) {
        List<Integer> deviceTypes = new ArrayList<>();
        deviceTypes.add(3);
        curtainDeviceListRequestId = DeviceUpdateApi.queryDevicePage(
                page, 999, null,
                deviceTypes, null, DeviceUpdateApi.typeTwoThreeList);
        if (curtainDeviceListRequestId == -1) {
            onCurtainDeviceListFailed();
        }
    }

    public final void onNoDevicesFound() {
        // Called when the last light/switch/AC page arrives; starts the curtain phase at page 0.
        requestCurtainDevices(0);
    }

    /**
     * A failure stops the chain and unblocks refreshes; hideLoading also ends a loading state from
     * a scene save.
     */
    public final void onLightDeviceListFailed() {
        canRefresh = true;
        hideLoading();
        showMessage(StringResUtil.getMessage(getContext(), R.string.err_get_device));
    }

    public final void onCurtainDeviceListFailed() {
        canRefresh = true;
        hideLoading();
        showMessage(StringResUtil.getMessage(getContext(), R.string.err_get_device));
    }

    public final void requestPlaceSettings() {
        // Blocks event-driven resyncs for the whole chain until onDevicesSynced or a failure
        // handler sets canRefresh back.
        canRefresh = false;
        placeSettingsRequestId = DeviceUpdateApi.syncPlaceInfo();
        if (placeSettingsRequestId == -1) {
            onPlaceSettingsFailed();
        }
    }

    public final void onPlaceSettingsLoaded() {
        // Caches the settings, then starts device paging from page 0.
        AppStorage.savePlaceSettings(placeSettings);
        requestLightDevices(0);
    }

    public final void onPlaceSettingsFailed() {
        canRefresh = true;
        hideLoading();
        showMessage(StringResUtil.getMessage(getContext(), R.string.err_get_place_settings));
    }

    public final String getRoomName(int roomId) {
        // Room 0 or missing settings give the unknown-room text.
        if (roomId == 0 || placeSettings == null) {
            return getString(R.string.room_unknown);
        }
        return placeSettings.getRoomName(roomId);
    }

    /**
     * Lays out every item at its saved coordinates, flowing items without a saved spot left to
     * right in rows and recording where they land.
     */
    public class CustomLayoutManager extends RecyclerView.LayoutManager {
        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
            // Each pass scraps all attached views and re-adds every item, so every layout
            // recomputes all positions.
            detachAndScrapAttachedViews(recycler);
            int usedWidth = 0;
            int usedHeight = 0;
            for (int i = 0; i < getItemCount(); i++) {
                View child = recycler.getViewForPosition(i);
                addView(child);
                measureChildWithMargins(child, 0, 0);
                int w = getDecoratedMeasuredWidth(child);
                int h = getDecoratedMeasuredHeight(child);
                QuickDevicePosition pos = null;
                // The index is checked against quickDevices because the adapter item count is not
                // bound to it here; the adapter can also show an empty view.
                if (i < quickDevices.size()) {
                    pos = QuickDevicePosition.findBySn(devicePositions,
                            quickDevices.get(i).getSn());
                }
                int left, top;
                if (pos != null) {
                    left = pos.getLeft();
                    top = pos.getTop();
                    // Saved spots are pulled back inside the right and bottom edges, e.g. width
                    // 1000 with a 200 wide item at 900 moves it to 800.
                    if (left + w > getWidth()) {
                        left = getWidth() - w;
                    }
                    if (top + h > getHeight()) {
                        top = getHeight() - h;
                    }
                } else {
                    // Flow: with width 1000 and items 300 wide, lefts are 0, 300, 600; the fourth
                    // would end at 1200, so it wraps to left 0 one item height lower, and the row
                    // top is capped at the view height.
                    if (usedWidth + w > getWidth()) {
                        usedWidth = 0;
                        usedHeight += h;
                        if (usedHeight > getHeight()) {
                            usedHeight = getHeight();
                        }
                    }
                    left = usedWidth;
                    top = usedHeight;
                    usedWidth += w;
                    if (i < quickDevices.size()) {
                        // The flowed spot is stored in memory so the item stays there on later
                        // passes; it reaches storage only when some item is dragged.
                        addDevicePosition(quickDevices.get(i), left, top);
                    }
                }
                // Negative coordinates, e.g. from an item wider or taller than the view, are
                // clamped to 0.
                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }
                layoutDecorated(child, left, top, left + w, top + h);
            }
        }
    }

    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {
        public DeviceAdapter(int layoutResId, List<DeviceBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder holder, DeviceBean item) {
            // Binds one device cell: faded when another type is selected, name colour by selection
            // and online state, icon and check by type.
            int icon = 0;
            boolean iconState = false;
            holder.setIsRecyclable(false);
            // With a selection, items of other types are drawn at 25% opacity, showing they can't
            // join it.
            holder.itemView.setAlpha(getCurrentDeviceType() != -1 &&
                    getCurrentDeviceType() != item.getDevType() ? 0.25f : 1.0f);
            CheckedTextView nameView = holder.findView(R.id.tv_name);
            // Selected names use the accent colour, online ones the normal colour, and the rest
            // the fail colour.
            int textColor = R.color.textColorFail;
            if (isSelected(item)) {
                textColor = R.color.colorAccent;
            } else if (item.isOnline()) {
                textColor = R.color.textColorNormal;
            }
            nameView.setTextColor(getContext().getColor(textColor));
            nameView.setText(DeviceBean.getShownName(item));
            CheckedTextView checkedTextView = holder.findView(R.id.tv_icon);
            // Each known type gets its icon and on state; a light counts as on only when also
            // online, and for other types icon stays 0, so no drawable is set while the check
            // state is still applied.
            if (item.getDevType() == 1) {
                icon = R.drawable.quick_light;
                iconState = item.isOn() && item.isOnline();
            } else if (item.getDevType() == 2) {
                icon = R.drawable.quick_switch;
                iconState = item.isSwitchOn();
            } else if (item.getDevType() == 3) {
                icon = R.drawable.quick_curtain;
                iconState = item.isTravelPositive();
            } else if (item.getDevType() == 11) {
                icon = R.drawable.quick_vac;
                iconState = item.isSwitchOn();
            }
            checkedTextView.setChecked(iconState);
            if (icon != 0) {
                checkedTextView.setCheckMarkDrawable(icon);
            }
        }
    }
}
