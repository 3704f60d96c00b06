package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeCard;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PlayList;
import cn.soltera.app.android.marshmallow_home.bean.QuickDevicePosition;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

import json.JsonParser;
import reflect.TypeReference;
import storage.KeyValueStore;

public class AppStorage {

    public static KeyValueStore appCache;

    public static List<SceneBean> loadSceneList(List<SceneBean> out) {
        out.clear();
        List<SceneBean> tmp = getJsonType("sceneList", new TypeReference<List<SceneBean>>() {
        }.getType());
        if (tmp != null) {
            out.addAll(tmp);
            tmp.clear();
        }
        return out;
    }

    public static LoginSession getSession() {
        return fromJson(getLocalCache().getString("session"), LoginSession.class);
    }

    public static String getString(String key) {
        return getStringOrDefault(key, null);
    }

    public static String getStringOrDefault(String key, String defVal) {
        return getCache().getString(key, defVal);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        return new JsonParser().fromJson(json, clazz);
    }

    public static <T> T fromJsonType(String json, Type type) {
        if (json == null) {
            return null;
        }
        return new JsonParser().fromJson(json, type);
    }

    public static void saveInt(String key, int value) {
        getCache().putInt(key, value, true);
    }

    public static void saveObject(String key, Object value) {
        getCache().putString(key, new JsonParser().toJson(value), true);
    }

    public static void saveString(String key, String value) {
        getCache().putString(key, value, true);
    }

    public static void saveAgreementAccepted(boolean accepted) {
        getLocalCache().putBoolean("app.agreement", accepted);
    }

    public static void saveDeviceList(List<DeviceBean> list, String key) {
        saveString(key, DeviceBean.toJsonArray(list).toString());
    }

    public static void saveGroupList(List<GroupBean> list) {
        saveString("groupList", GroupBean.toJsonString(list));
    }

    public static void saveHomeCards(List<HomeCard> cards) {
        saveString("homeCard", HomeCard.toJsonString(cards));
    }

    public static void saveHomeCardSmallEnable(JSONObject enable) {
        saveObject("homeCardSmallEnable", enable);
    }

    public static void saveHomeDevType(int devType) {
        saveInt("homeDevType", devType);
    }

    public static void saveHomeDeviceList(List<DeviceBean> list) {
        saveDeviceList(list, "homeDeviceList");
    }

    public static void saveHomeRoom(int room) {
        saveInt("homeRoom", room);
    }

    public static void saveLocation(WeatherUtils.Location location) {
        saveObject("location", location);
    }

    public static void savePlace(PlaceInfoBean placeInfoBean) {
        String value = placeInfoBean == null ? "" : new JsonParser().toJson(placeInfoBean);
        getLocalCache().putString("place", value, true);
    }

    public static void savePlaceUser(String deviceSn, String deviceName) {
        String key = "place.user." + deviceSn;
        String value = deviceName == null ? "" : deviceName;
        getLocalCache().putString(key, value);
    }

    public static void savePlaceSettings(PlaceSettingsBean settings) {
        saveObject("placeSettings", settings);
    }

    public static void savePlayList(String deviceSn, PlayList list) {
        saveObject(deviceKeyWithSuffix(deviceSn, ".playlist"), list);
    }

    public static void saveQuickDeviceList(List<DeviceBean> list) {
        saveDeviceList(list, "quickDeviceList");
    }

    public static void saveQuickDevicePositions(List<QuickDevicePosition> positions, int dimension) {
        saveString("quickDevicePosition." + dimension, QuickDevicePosition.toJsonString(positions));
    }

    public static void saveQuickLightTrans(int trans) {
        saveInt("quickLightTrans", trans);
    }

    public static void saveQuickRoom(int room) {
        saveInt("quickRoom", room);
    }

    public static void saveSceneList(List<SceneBean> list) {
        saveString("sceneList", SceneBean.toJsonArray(list).toString());
    }

    public static void saveSession(LoginSession session) {
        if (session == null) {
            getLocalCache().putString("session", "", true);
            return;
        }
        String mqttKey = "mqttId." + session.getUserInfo().getIdentity();
        getLocalCache().putLong(mqttKey, session.getMqttId());
        getLocalCache().putString("session", new JsonParser().toJson(session), true);
    }

    public static boolean isAgreementAccepted() {
        return getLocalCache().getBoolean("app.agreement");
    }


    public static void clearCache() {
        appCache = null;
    }

    public static List<DeviceBean> loadDeviceList(List<DeviceBean> out, String key) {
        out.clear();
        List<DeviceBean> tmp = getJsonType(key, new TypeReference<List<DeviceBean>>() {
        }.getType());
        if (tmp != null) {
            out.addAll(tmp);
            tmp.clear();
        }
        return out;
    }

    public static List<GroupBean> loadGroupList(List<GroupBean> out) {
        out.clear();
        List<GroupBean> tmp = getJsonType("groupList", new TypeReference<List<GroupBean>>() {
        }.getType());
        if (tmp != null) {
            out.addAll(tmp);
            tmp.clear();
        }
        return out;
    }

    public static List<HomeCard> loadHomeCards(List<HomeCard> out) {
        out.clear();
        List<HomeCard> tmp = getJsonType("homeCard", new TypeReference<List<HomeCard>>() {
        }.getType());
        if (tmp != null) {
            out.addAll(tmp);
            tmp.clear();
        }
        return out;
    }

    public static JSONObject getHomeCardSmallEnable() {
        JSONObject tmp = AppStorage.getJson("homeCardSmallEnable", JSONObject.class);
        return tmp == null ? new JSONObject() : tmp;
    }

    public static int getHomeDevType() {
        return getInt("homeDevType");
    }

    public static List<DeviceBean> getHomeDeviceList(List<DeviceBean> out) {
        return loadDeviceList(out, "homeDeviceList");
    }

    public static int getHomeRoom(int defaultValue) {
        return getIntOrDefault("homeRoom", defaultValue);
    }

    // Cache scoped to the current place, created lazily.
    public static KeyValueStore getCache() {
        if (appCache == null) {
            appCache = KeyValueStore.getInstance(LoginUtils.getCurrentPlaceKey() + ".cache");
        }
        return appCache;
    }

    public static int getInt(String key) {
        return getIntOrDefault(key, 0);
    }

    public static int getIntOrDefault(String key, int defVal) {
        return getCache().getInt(key, defVal);
    }

    public static KeyValueStore getLocalCache() {
        return KeyValueStore.getInstance("local.cache");
    }

    public static WeatherUtils.Location getLocation() {
        return getJson("location", WeatherUtils.Location.class);
    }

    public static long getMqttId(String deviceSn) {
        String key = "mqttId." + deviceSn;
        return getLocalCache().getLong(key, 0L);
    }

    public static <T> T getJson(String key, Class<T> clazz) {
        return fromJson(getString(key), clazz);
    }

    public static <T> T getJsonType(String key, Type type) {
        return fromJsonType(getString(key), type);
    }

    public static PlaceInfoBean getPlace() {
        return fromJson(getLocalCache().getString("place"), PlaceInfoBean.class);
    }

    public static String getPlaceUser(String deviceSn) {
        String key = "place.user." + deviceSn;
        return getLocalCache().getString(key, "");
    }

    public static PlaceSettingsBean getPlaceSettings() {
        return AppStorage.getJson("placeSettings", PlaceSettingsBean.class);
    }

    public static PlayList getPlayList(String deviceSn) {
        return AppStorage.getJson(AppStorage.deviceKeyWithSuffix(deviceSn, ".playlist"), PlayList.class);
    }

    public static List<DeviceBean> getQuickDeviceList(List<DeviceBean> out) {
        return loadDeviceList(out, "quickDeviceList");
    }

    public static List<QuickDevicePosition> getQuickDevicePositions(List<QuickDevicePosition> out, int dimension) {
        String key = "quickDevicePosition." + dimension;
        out.clear();
        List<QuickDevicePosition> tmp = getJsonType(key, new TypeReference<List<QuickDevicePosition>>() {
        }.getType());
        if (tmp != null) {
            out.addAll(tmp);
            tmp.clear();
        }
        return out;
    }

    public static int getQuickLightTrans(int defaultValue) {
        return getIntOrDefault("quickLightTrans", defaultValue);
    }

    public static int getQuickRoom(int defaultValue) {
        return getIntOrDefault("quickRoom", defaultValue);
    }

    public static String deviceKey(String deviceSn) {
        return "device." + deviceSn;
    }

    public static String deviceKeyWithSuffix(String deviceSn, String suffix) {
        return deviceKey(deviceSn) + suffix;
    }
}
