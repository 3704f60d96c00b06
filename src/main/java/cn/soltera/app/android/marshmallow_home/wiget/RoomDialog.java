/*
 * Room picker built on ChoiceDialog: show turns rooms into choice rows, marks the one that
 * isSameAs selectedRoom, and then shows the dialog. rooms must be set before show, and the select
 * callback is attached only if a listener is already set at that point. A pick updates
 * selectedRoom before the listener is told about it.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class RoomDialog extends ChoiceDialog {
    public OnRoomSelectListener listener;
    public List<RoomBean> rooms;
    public RoomBean selectedRoom;

    public RoomDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        //build ChoiceItem List
        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (RoomBean room : rooms) {
            ChoiceItem choiceItem = new ChoiceItem(room, room.getName(), room.isSameAs(selectedRoom));
            choiceItems.add(choiceItem);
        }

        setTitleText2(getContext().getString(R.string.choice_room));
        setItems(choiceItems);
        if (listener != null) {
            // A listener set after show has run is not wired to this dialog.
            setSelectListener(item -> onRoomSelected(item));
        }

        super.show();
    }

    private void onRoomSelected(ChoiceItem item) {
        Timber.d("Selected:%s", item.getText());
        // Each row's data is the RoomBean it was built from, so the cast recovers that room.
        selectedRoom = (RoomBean) item.getData();
        listener.onSelected(selectedRoom);
    }

    public RoomDialog setListener(OnRoomSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public RoomDialog setRooms(List<RoomBean> rooms) {
        this.rooms = rooms;
        return this;
    }

    public RoomDialog setSelectedRoom(RoomBean selectedRoom) {
        this.selectedRoom = selectedRoom;
        return this;
    }

    public interface OnRoomSelectListener {
        void onSelected(RoomBean room);
    }
}
