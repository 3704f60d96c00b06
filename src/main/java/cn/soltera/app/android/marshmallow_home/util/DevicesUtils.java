/*
 * Answers device look-ups for a place from a device list that is parsed once per place key and
 * then kept in a static map. loadDevices reads the JSON stored under "homeDeviceList" in the
 * preference file named after the key, and each public look-up scans that cached list. sync()
 * empties the map, so the next look-up parses the stored JSON again. Until sync() runs, later
 * changes to the stored JSON are not seen.
 */
package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Look-ups in the device list cached for a place (the home device list AppStorage keeps per place).
 */
public class DevicesUtils {

    /**
     * Maps a place key to the parsed list that every look-up for that place shares.
     */
    private static final Map<String, List<DeviceBean>> devicesByPlace = new HashMap<>();

    private static synchronized List<DeviceBean> loadDevices(String placeKey) {
        List<DeviceBean> devices = devicesByPlace.get(placeKey);
        if (devices == null) {
            String json = SPUtils.getInstance(placeKey + ".cache").getString("homeDeviceList", null);
            devices = json == null ? null : new Gson().fromJson(json, new TypeToken<List<DeviceBean>>() {
            }.getType());
            // A missing entry gives null JSON, and Gson can also give null. Both fall back to an
            // empty list, and that empty list is cached too, so an empty place is not re-read on
            // every call.
            if (devices == null) {
                devices = new ArrayList<>();
            }
            devicesByPlace.put(placeKey, devices);
        }
        return devices;
    }

    public static DeviceBean getDevice(String placeKey, String sn) {
        for (DeviceBean device : loadDevices(placeKey)) {
            // Returns the first device whose sn equals the argument. Devices without an sn are
            // skipped, and a null sn argument matches nothing.
            if (device.getSn() != null && device.getSn().equals(sn)) {
                return device;
            }
        }
        return null;
    }

    public static List<DeviceBean> getDevices(String placeKey, int devType) {
        // A new list is built on each call, so callers may change it without touching the cache.
        // The devices in it are still the cached objects.
        List<DeviceBean> devices = new ArrayList<>();
        for (DeviceBean device : loadDevices(placeKey)) {
            if (device.getDevType() == devType) {
                devices.add(device);
            }
        }
        return devices;
    }

    // the lights of the place in the same group (type, room and subgroup) as device, device included
    public static List<DeviceBean> getILightGroup(String placeKey, DeviceBean device) {
        List<DeviceBean> group = new ArrayList<>();
        for (DeviceBean other : loadDevices(placeKey)) {
            if (iLightGroupEquals(other, device)) {
                group.add(other);
            }
        }
        return group;
    }

    public static boolean iLightGroupEquals(DeviceBean a, DeviceBean b) {
        return a.getDevType() == b.getDevType()
                && a.getRoom() == b.getRoom()
                && a.getSubgroup() == b.getSubgroup();
    }

    // forget the cached lists so the next look-up reads them again
    public static synchronized void sync() {
        devicesByPlace.clear();
    }
}
