/*
 * Persists app state as SharedPreferences entries through SPUtils, mostly as Gson JSON strings. It
 * uses two stores. getCache returns a store named after the current place key and memoized in
 * appCache. getLocalCache returns one fixed store for data that outlives a place, such as the
 * login session, the selected place, the agreement flag and per-user ids. Save methods pair with
 * get or load methods on the same key and store, and the load methods fill a list the caller owns.
 * After the current place changes, clearCache must be called so that the next getCache opens the
 * store for the new place.
 */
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

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class AppStorage {

    /**
     * Memoized place store. It is null until the first getCache call and again after clearCache.
     * Because it is public and static, reassigning it redirects every later read and write.
     */
    public static SPUtils appCache;

    /**
     * Empties out first, then copies whatever parses from the sceneList key. A missing key gives
     * null from getString and so leaves out empty. The same list is returned so calls can be
     * chained. tmp is a fresh list from Gson, so clearing it after addAll leaves out untouched.
     */
    public static List<SceneBean> loadSceneList(List<SceneBean> out) {
        out.clear();
        List<SceneBean> tmp = getJsonType("sceneList", new TypeToken<List<SceneBean>>() {
        }.getType());
        if (tmp != null) {
            out.addAll(tmp);
            tmp.clear();
        }
        return out;
    }

    /**
     * Reads from the local store, not the place store, so the session survives place switches.
     */
    public static LoginSession getSession() {
        return fromJson(getLocalCache().getString("session"), LoginSession.class);
    }

    public static String getString(String key) {
        return getStringOrDefault(key, null);
    }

    public static String getStringOrDefault(String key, String defVal) {
        return getCache().getString(key, defVal);
    }

    /**
     * A null json short-circuits to null, which is how a missing key surfaces as a null object in
     * every get and load method.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, clazz);
    }

    public static <T> T fromJsonType(String json, Type type) {
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, type);
    }

    /**
     * The true flag makes SPUtils commit synchronously instead of applying in the background, so
     * the value is on disk when the call returns.
     */
    public static void saveInt(String key, int value) {
        getCache().put(key, value, true);
    }

    public static void saveObject(String key, Object value) {
        getCache().put(key, new Gson().toJson(value), true);
    }

    public static void saveString(String key, String value) {
        getCache().put(key, value, true);
    }

    public static void saveAgreementAccepted(boolean accepted) {
        getLocalCache().put("app.agreement", accepted);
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
        // A null place is written as an empty string instead of removing the key.
        String value = placeInfoBean == null ? "" : new Gson().toJson(placeInfoBean);
        getLocalCache().put("place", value, true);
    }

    /**
     * Stored per device serial, so serial AB gives key place.user.AB. A null name becomes an empty
     * string, which is also getPlaceUser's default.
     */
    public static void savePlaceUser(String deviceSn, String deviceName) {
        String key = "place.user." + deviceSn;
        String value = deviceName == null ? "" : deviceName;
        getLocalCache().put(key, value);
    }

    public static void savePlaceSettings(PlaceSettingsBean settings) {
        saveObject("placeSettings", settings);
    }

    /**
     * The key comes from deviceKeyWithSuffix, so serial AB gives device.AB.playlist, and
     * getPlayList reads the same key.
     */
    public static void savePlayList(String deviceSn, PlayList list) {
        saveObject(deviceKeyWithSuffix(deviceSn, ".playlist"), list);
    }

    public static void saveQuickDeviceList(List<DeviceBean> list) {
        saveDeviceList(list, "quickDeviceList");
    }

    /**
     * Positions are kept separately per dimension: dimension 4 uses key quickDevicePosition.4,
     * which getQuickDevicePositions reads back when given the same dimension.
     */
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

    /**
     * A null session overwrites the stored one with an empty string but leaves earlier mqttId
     * entries in place. Otherwise the MQTT id is stored under mqttId. plus the user identity
     * before the session JSON is written. getMqttId later reads that key, so its argument must be
     * the identity used here. session.getUserInfo() must not be null.
     */
    public static void saveSession(LoginSession session) {
        if (session == null) {
            getLocalCache().put("session", "", true);
            return;
        }
        String mqttKey = "mqttId." + session.getUserInfo().getIdentity();
        getLocalCache().put(mqttKey, session.getMqttId());
        getLocalCache().put("session", new Gson().toJson(session), true);
    }

    public static boolean isAgreementAccepted() {
        return getLocalCache().getBoolean("app.agreement");
    }


    /**
     * Only drops the memoized store. Stored data is kept, and the next getCache opens the store
     * for whatever place key is current at that time.
     */
    public static void clearCache() {
        appCache = null;
    }

    public static List<DeviceBean> loadDeviceList(List<DeviceBean> out, String key) {
        out.clear();
        List<DeviceBean> tmp = getJsonType(key, new TypeToken<List<DeviceBean>>() {
        }.getType());
        if (tmp != null) {
            out.addAll(tmp);
            tmp.clear();
        }
        return out;
    }

    public static List<GroupBean> loadGroupList(List<GroupBean> out) {
        out.clear();
        List<GroupBean> tmp = getJsonType("groupList", new TypeToken<List<GroupBean>>() {
        }.getType());
        if (tmp != null) {
            out.addAll(tmp);
            tmp.clear();
        }
        return out;
    }

    public static List<HomeCard> loadHomeCards(List<HomeCard> out) {
        out.clear();
        List<HomeCard> tmp = getJsonType("homeCard", new TypeToken<List<HomeCard>>() {
        }.getType());
        if (tmp != null) {
            out.addAll(tmp);
            tmp.clear();
        }
        return out;
    }

    /**
     * Returns an empty JSONObject rather than null when nothing is stored.
     */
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

    /**
     * defaultValue is returned only when the key is absent in the current place store.
     */
    public static int getHomeRoom(int defaultValue) {
        return getIntOrDefault("homeRoom", defaultValue);
    }

    // Cache scoped to the current place, created lazily.
    public static SPUtils getCache() {
        // The place key is read only on first use, so key P opens store P.cache. Later place
        // changes are not seen until clearCache runs.
        if (appCache == null) {
            appCache = SPUtils.getInstance(LoginUtils.getCurrentPlaceKey() + ".cache");
        }
        return appCache;
    }

    public static int getInt(String key) {
        return getIntOrDefault(key, 0);
    }

    public static int getIntOrDefault(String key, int defVal) {
        return getCache().getInt(key, defVal);
    }

    public static SPUtils getLocalCache() {
        return SPUtils.getInstance("local.cache");
    }

    public static WeatherUtils.Location getLocation() {
        return getJson("location", WeatherUtils.Location.class);
    }

    /**
     * Defaults to 0 when no id was saved under this key.
     */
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
        List<QuickDevicePosition> tmp = getJsonType(key, new TypeToken<List<QuickDevicePosition>>() {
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

    /**
     * All per-device keys share the device. prefix, so serial AB gives device.AB.
     */
    public static String deviceKey(String deviceSn) {
        return "device." + deviceSn;
    }

    public static String deviceKeyWithSuffix(String deviceSn, String suffix) {
        return deviceKey(deviceSn) + suffix;
    }
}
