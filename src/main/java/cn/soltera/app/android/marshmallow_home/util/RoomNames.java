package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

public class RoomNames {

    // the room's name, "" when no room is chosen
    public static String nameOf(RoomBean room) {
        return room == null ? "" : room.getName();
    }
}
