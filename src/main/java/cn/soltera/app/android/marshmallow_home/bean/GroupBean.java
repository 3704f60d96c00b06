/*
 * Models a device group keyed by a7, a8 and a9, and moves it between JSON, group lists and
 * DeviceBean objects. a7 decides which extra fields matter: the value 1 uses a10 to a13 and a132,
 * and 3 uses a18, a40 and a108. Any other value carries only the key. fromJson reads every field
 * with defaults, while toJson and toDeviceBean copy only the set a7 selects, so the other fields
 * never reach JSON or the device.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBean {
    public int a7;              // 主类型
    public int a8;              // 房间号
    public int a9;              // 子分组号

    /** 以下为a7=1时使用 */
    public int a10;             // 有没有绑定设备
    public double a11;          // 分组灯目标亮度（百分比）
    public int a12;             // 分组灯目标色温
    public int a13;             // 色温偏移


    /** 以下为a7=3时使用 */
    public double a18;          // 开合百分比
    public int a40;             // 开合模式
    public double a108;         // 开合比例

    public int a132;

    /**
     * Only the three key values are set; the other fields keep Java's zero defaults until fromJson
     * or a caller fills them.
     */
    public GroupBean(int a7, int a8, int a9) {
        this.a7 = a7;
        this.a8 = a8;
        this.a9 = a9;
    }

    /**
     * Linear search that returns the first group matching all three keys, or null when none does.
     */
    public static GroupBean find(List<GroupBean> groupBeans, int type, int room, int subGroup) {
        for(GroupBean item : groupBeans) {
            if(item.a7 == type && item.a8 == room && item.a9 == subGroup) {
                return item;
            }
        }
        return null;
    }

    public static GroupBean fromJson(JSONObject groupJson) {
        GroupBean group = null;
        // An object missing any of a7, a8 or a9, or a null object, yields null instead of a group.
        if (groupJson != null && groupJson.has("a7") && groupJson.has("a8") && groupJson.has("a9")) {
            group = new GroupBean(groupJson.optInt("a7"), groupJson.optInt("a8"),
                    groupJson.optInt("a9"));
            // Absent keys default to 0, except a12 and a13, which default to -1, and a40, which
            // defaults to 1.
            group.a10 = groupJson.optInt("a10");
            group.a11 = groupJson.optDouble("a11", 0);
            group.a12 = groupJson.optInt("a12", -1);
            group.a13 = groupJson.optInt("a13", -1);
            group.a132 = groupJson.optInt("a132", 0);
            group.a18 = groupJson.optDouble("a18", 0);
            group.a40 = groupJson.optInt("a40", 1);
            group.a108 = groupJson.optDouble("a108", 0);
        }

        return group;
    }

    public static List<GroupBean> listFromJson(JSONArray json) {
        if(json == null) {
            return null;
        }
        List<GroupBean> list = new ArrayList<>();
        // An element that is not an object is logged and skipped. An object lacking a key field
        // still adds a null entry, because fromJson returns null for it.
        for (int i = 0, size = json.length(); i < size; i++) {
            try {
                GroupBean group = fromJson(json.getJSONObject(i));
                list.add(group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * devices is cleared first, so it ends with one DeviceBean per group, in group order.
     */
    public static void copyToDevices(List<GroupBean> groups, List<DeviceBean> devices) {
        devices.clear();
        for(GroupBean item : groups) {
            devices.add(item.toDeviceBean());
        }
    }


    /**
     * A null list gives "[]".
     */
    public static String toJsonString(List<GroupBean> groups) {
        JSONArray ary = new JSONArray();
        if(groups != null) {
            for (GroupBean item : groups) {
                ary.put(item.toJson());
            }
        }
        return ary.toString();
    }

    // a7: 1,2,3
    public DeviceBean toDeviceBean() {
        DeviceBean bean = new DeviceBean(a7, a8, a9);

        // a7 = 2 and any value other than 1 and 3 get only the key passed to the constructor.
        if(a7 == 1) {
            bean.setSetting(this.a10);
            bean.setLevel(this.a11);
            // The on flag comes from a11 being above 0, e.g. 0 gives off and 35.5 gives on.
            bean.setOnFlag(this.a11 > 0);
            bean.setKelvin(a12);
            bean.setOffset(a13);
            bean.setFlags(this.a132);

        } else if(a7 == 3) {
            bean.setTravel(this.a18);
            bean.setOpenWay(this.a40);
            bean.setRatio(this.a108);
        }
        return bean;
    }


    /**
     * The key fields are always written, and the extra fields follow the same a7 split as
     * toDeviceBean. A JSONException is logged and the partly built object is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("a7", a7);
            json.put("a8", a8);
            json.put("a9", a9);
            if(a7 == 1) {
                json.put("a10", a10);
                json.put("a11", a11);
                json.put("a12", a12);
                json.put("a13", a13);
                json.put("a132", a132);

            } else if(a7 == 3) {
                json.put("a18", a18);
                json.put("a40", a40);
                json.put("a108", a108);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        return "DeviceGroup(type:" + a7 + ",room:" + a8 + ",subgroup:" + a9 + ")";
    }
}
