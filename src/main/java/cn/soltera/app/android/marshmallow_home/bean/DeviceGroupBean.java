/*
 * Holds a group's room id and the ids of the lights it contains.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class DeviceGroupBean {

    public int room; // 所属房间ID
    public int[] lights; // 相关设备(lightId[])

    public int getRoom() {
        return room;
    }

    public int[] getLights() {
        return lights;
    }
}
