/*
 * Immutable pair of a room number and a subgroup number, set once in the constructor and read
 * through getters.
 */
package cn.soltera.app.android.marshmallow_home.bean;

// 设备分组：房间 + 分组
public class DeviceGroup {

    private final int room;
    private final int subgroup;

    public DeviceGroup(int room, int subgroup) {
        this.room = room;
        this.subgroup = subgroup;
    }

    public int getRoom() {
        return room;
    }

    public int getSubgroup() {
        return subgroup;
    }
}
