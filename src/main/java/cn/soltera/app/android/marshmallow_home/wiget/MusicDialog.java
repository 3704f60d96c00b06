/*
 * Bottom-sheet remote control for one music device: buttons and the seek bar change the DeviceBean
 * locally, send control commands through DeviceUpdateApi, and redraw through refreshUi. Each
 * outgoing request stores its sequence number in one of three id fields, and the EventBus handlers
 * match replies and publish timeouts against those ids. While the dialog is shown, a status query
 * runs. Its reply replaces the device, and when the device reports a stale play list, a second
 * request fetches the list, which is cached in AppStorage and pushed into a PlayListDialog created
 * on first use. setDevice must be called before the dialog is first shown, because onCreate,
 * initViews and show all read device.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlayList;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicDialog extends BottomDialog {
    public DeviceBean device;
    /**
     * These hold the sequence numbers of the last control command, status query and play-list
     * request; -1 means none was sent or the send failed. Replies and timeouts are routed by
     * comparing their seq against these fields.
     */
    public int pendingControlId = -1;
    public int statusRequestId = -1;
    public int playListRequestId = -1;
    public SeekBar progressBar;
    public TextView playingView;
    public TextView durationView;
    public TextView endTimeView;

    public ImageButton playModeButton;
    public ImageButton playButton;
    public ImageButton volumeButton;
    public ImageView coverView;

    /**
     * Loaded from the local cache in onCreate and replaced by each parsed reply. It may be null,
     * and then the list dialog is given null items.
     */
    public PlayList playList;

    public PlayListDialog playListDialog;

    public DismissListener dismissListener = null;

    public MusicDialog(Context context) {
        super(context);
    }

    private void setVolume(double volume) {
        sendControlCommand(DeviceBean.CMD_MUSIC_VOLUME, volume);
    }

    public MusicDialog setOnDismissListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public MusicDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    /**
     * Only the latest command's sequence is kept, so a timeout for an earlier command no longer
     * matches and is ignored. A -1 return means nothing was sent and the error toast shows at
     * once; the same toast shows later if the publish times out.
     */
    public final void sendControlCommand(int cmdId1, Object cmdValue1) {
        this.pendingControlId = DeviceUpdateApi.setDeviceAction(device.getSn(), cmdId1, cmdValue1);
        if (pendingControlId == -1)
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
    }

    public final void refreshUi() {
        // Scrubbing is enabled only while a seekable track is playing. The bar's max and progress
        // come from the device's whole time and elapsed time.
        progressBar.setEnabled(device.isSeekable() && device.isPlaying());
        progressBar.setMax(device.getPlayingWholeTime());
        progressBar.setProgress(device.getPlayingTime());
        coverView.setEnabled(device.isPlaying());
        updatePlayModeIcon();
        durationView.setText(TimeFormatter.formatDuration(device.getPlayingTime()));
        endTimeView.setText(TimeFormatter.formatDuration(device.getPlayingWholeTime()));
        playingView.setText(device.getPlayingName(""));
        playButton.setImageResource(
                device.isPlaying() ?
                        R.drawable.ic_music_pause :
                        R.drawable.ic_music_play
        );
        // An open list dialog is refreshed in place, because showPlayListDialog sees that it is
        // showing and only updates its adapter.
        if (playListDialog != null && playListDialog.isShowing())
            showPlayListDialog();
    }

    public final void playPrevious() {
        // The local model is advanced before the command goes out, so the UI shows the change
        // without waiting for the next status reply; playNext follows the same order.
        device.playPrevious();
        sendControlCommand(DeviceBean.CMD_MUSIC_LAST, 0);
        refreshUi();
    }

    public final void togglePlayMode() {
        device.cyclePlayMode();
        updatePlayModeIcon();
        // Index 0 of getPlayModeIcon is the button icon used by updatePlayModeIcon, and index 1 is
        // the string resource shown in the toast.
        showToastRes(device.getPlayModeIcon()[1]);
        sendControlCommand(DeviceBean.CMD_MUSIC_PLAY_MODE, device.getPlayMode());
    }

    public final void playNext() {
        device.playNext();
        sendControlCommand(DeviceBean.CMD_MUSIC_NEXT, 0);
        refreshUi();
    }

    public final void showPlayListDialog() {
        // Created once; the same dialog and listener are reused on later calls.
        if (playListDialog == null) {
            this.playListDialog = new PlayListDialog(context);
            this.playListDialog.setListener(new PlayListDialog.PlayListListener() {
                @Override
                public void onDismiss() {
                    refreshUi();
                }

                @Override
                public void onSelect(int index) {
                    // A selected track or mode is sent as a command and then recorded on the local
                    // device, so the model matches what was requested.
                    sendControlCommand(DeviceBean.CMD_MUSIC_PLAY_SPEC, index);
                    device.setPlayingId(index);
                }

                @Override
                public void onModeChanged(int mode) {
                    sendControlCommand(DeviceBean.CMD_MUSIC_PLAY_MODE, mode);
                    device.setPlayMode(mode);
                }
            });
        }
        // Items are reset on every call, so a newly loaded list reaches a dialog that is already
        // open.
        playListDialog.setDevice(device)
                .setItems(playList == null ? null : playList.getNames());
        if (!playListDialog.isShowing())
            playListDialog.show();
        else
            playListDialog.updateAdapter();
    }

    public final void updatePlayModeIcon() {
        playModeButton.setImageResource(device.getPlayModeIcon()[0]);
    }

    public final void showVolumeDialog(View view) {
        // Each value the volume listener reports goes through setVolume, which sends it as
        // CMD_MUSIC_VOLUME.
        new VolumeDialog(getContext())
                .setVolume(device.getVolume())
                .setAnchorView(view)
                .setVolumeListener(this::setVolume)
                .show();
    }

    public final void togglePlayPause() {
        // togglePlay flips the local state and returns the command id to send. When that id is 7,
        // the seek bar position is written back into the device's playing time before redrawing.
        int cmdId = device.togglePlay();
        sendControlCommand(cmdId, 0);
        if (cmdId == 7)
            device.setPlayingTime(progressBar.getProgress());
        refreshUi();
    }

    @Override
    public void dismiss() {
        // Pairs with the registration in show, so replies stop arriving once the dialog is
        // dismissed.
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();
        progressBar = findViewById(R.id.sb_progress);
        playingView = findViewById(R.id.tv_playing);
        durationView = findViewById(R.id.tv_duration);
        endTimeView = findViewById(R.id.tv_time_end);

        playModeButton = findViewById(R.id.btn_play_mode);
        playButton = findViewById(R.id.btn_play);
        volumeButton = findViewById(R.id.btn_volume);

        coverView = findViewById(R.id.iv_cover);
        ((TextView) findViewById(R.id.tv_name)).setText(DeviceBean.getShownName(device));
        ((TextView) findViewById(R.id.tv_room)).setText(device.getRoomName());

        if (device.isOffline())
            showToastRes(R.string.err_offline);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_play_mode) {
            togglePlayMode();
        } else if (id == R.id.btn_last) {
            playPrevious();
        } else if (id == R.id.btn_play) {
            togglePlayPause();
        } else if (id == R.id.btn_next) {
            playNext();
        } else if (id == R.id.btn_play_list) {
            showPlayListDialog();
        } else if (id == R.id.btn_volume) {
            showVolumeDialog(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cached list loads first, views are looked up next, and listeners bind last because
        // bindListeners uses progressBar.
        setContentView(R.layout.dialog_music);
        loadLocalPlayList();
        initViews();
        bindListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        // A status reply replaces the device only when it describes the same device.
        // onDeviceUpdated then redraws or chains a play-list request.
        if (seq == statusRequestId) {
            DeviceBean refreshedDevice = MqttResponseParser.parseFirstDevice(event);
            if (device.isSameDevice(refreshedDevice)) {
                device = refreshedDevice;
                onDeviceUpdated();
            }
        } else if (seq == playListRequestId) {
            playList = MqttResponseParser.parsePlayList(event);
            if (playList != null) {
                onPlayListLoaded();
            } else {
                showPlayListError();
            }
        } else if (DeviceUpdateApi.isDeviceEventTopic(event.getTopic())) {
            requestPlayStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        // Only control and status timeouts are matched here, and each produces its own toast.
        if (seq == pendingControlId) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        } else if(seq == statusRequestId) {
            showGetDeviceError();
        }
    }

    public final void requestPlayStatus() {
        statusRequestId = DeviceUpdateApi.queryDeviceWithTypes(device.getSn());
    }

    @Override
    public void show() {
        // super.show runs onCreate on first display, so the views exist before refreshUi. The
        // device as given is drawn at once and then corrected by the status reply.
        super.show();
        EventBus.getDefault().register(MusicDialog.this);
        refreshUi();
        requestPlayStatus();
    }

    public final void showGetDeviceError() {
        showToast(StringResUtil.getMessage(getContext(), R.string.err_get_device));
    }

    public final void onDeviceUpdated() {
        requestPlayList();
    }

    public final void requestPlayList() {
        // When the device does not flag its list as stale, the cached list is kept and the UI is
        // only redrawn.
        if (!device.isPlayListStale()) {
            refreshUi();
            return;
        }
        // The list is requested through resetDevice; a -1 sequence means the request was not sent.
        playListRequestId = DeviceUpdateApi.resetDevice(device.getSn());
        if (playListRequestId == -1) {
            showPlayListError();
        }
    }

    public final void showPlayListError() {
        showToast(StringResUtil.getMessage(getContext(), R.string.dialog_music_get_play_list_err));
    }

    public final void onPlayListLoaded() {
        // Cached per device serial, so the next dialog for this device starts from it through
        // loadLocalPlayList.
        AppStorage.savePlayList(device.getSn(), playList);
        refreshUi();
    }

    public void loadLocalPlayList() {
        playList = AppStorage.getPlayList(device.getSn());
    }

    public final void bindListeners() {
        int[] ids = {
                R.id.btn_play_mode,
                R.id.btn_last,
                R.id.btn_play,
                R.id.btn_next,
                R.id.btn_play_list,
                R.id.btn_volume
        };
        // The dialog itself is the click listener, and onClick dispatches by view id.
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for programmatic progress updates, which keeps the elapsed label in
                // step with the bar.
                durationView.setText(TimeFormatter.formatDuration(progress));
            }

            // Dragging pauses the PlaySeekBar, and the cast requires sb_progress in the layout to
            // be that class. Releasing resumes it, sends the new position and stores it locally.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ((PlaySeekBar) seekBar).setPause(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((PlaySeekBar) seekBar).setPause(false);
                sendControlCommand(DeviceBean.CMD_MUSIC_PLAY_PROGRESS, seekBar.getProgress());
                device.setPlayingTime(seekBar.getProgress());
                durationView.setText(TimeFormatter.formatDuration(device.getPlayingTime()));
            }
        });
    }

    public interface DismissListener {
        void onDismiss();
    }

}
