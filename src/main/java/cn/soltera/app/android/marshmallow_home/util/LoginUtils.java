/*
 * Keeps saved login credentials and tracks the session and current place of the signed-in user.
 * Saved logins form a most-recent-first list, stored as Gson JSON under "record" in the "login"
 * preference store. Every change loads the list, edits it and writes it back. Session, selected
 * place and the per-user place key are delegated to AppStorage. switchPlace clears AppStorage's
 * cache and resets MQTT subscriptions whenever the place actually changes.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.bean.LoginRecord;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class LoginUtils {

    public static List<LoginRecord> addLoginRecord(String loginName, String password) {
        List<LoginRecord> recordList = loadLoginRecords();

        if (recordList.size() > 0) {
            LoginRecord last = recordList.get(0);
            // If the newest record already has this name and password, the list is returned
            // unchanged and nothing is written.
            if (last.getLoginName().equals(loginName) && last.decryptPassword().equals(password)) {
                return recordList;
            }
        }
        for (LoginRecord record : recordList) {
            if (record.getLoginName().equals(loginName)) {
                // 如果记录中已经有这个用户名，则先删除
                recordList.remove(record);
                break;
            }
        }
        LoginRecord newRecord = new LoginRecord(loginName, password);
        // The login moves to the front. For example, [b, a, c] becomes [c, b, a] after logging in
        // as c with a new password.
        recordList.add(0, newRecord);
        // 保存到缓存中
        saveLoginRecords(recordList);
        return recordList;
    }

    public static void chooseCurrentPlace(List<PlaceInfoBean> places) {
        String currentPlaceKey = getCurrentPlaceKey();
        // Defaults to the first place, or null for a null or empty list.
        PlaceInfoBean newPlace = places != null && !places.isEmpty() ? places.get(0) : null;
        if (currentPlaceKey != null && places != null && !places.isEmpty()) {
            for (PlaceInfoBean place : places) {
                // The place remembered for this user wins when it is still in the list; otherwise
                // the first place stays.
                if (place.matchesEnvKey(currentPlaceKey)) {
                    newPlace = place;
                    break;
                }
            }
        }
        // With null, switchPlace stores an empty key and clears the cache.
        switchPlace(newPlace);
    }

    public static SPUtils getCacheStore() {
        return SPUtils.getInstance("login");
    }

    public static LoginSession getLoginSession() {
        return AppStorage.getSession();
    }

    public static long getSessionTimestamp() {
        LoginSession session = getLoginSession();
        if (session == null) {
            return 0L;
        }
        // Returns 0 without a session; otherwise the session's getMqttId value.
        return session.getMqttId();
    }

    public static long getStoredLong(String key) {
        return AppStorage.getMqttId(key);
    }

    public static PlaceInfoBean getCurrentPlace() {
        return AppStorage.getPlace();
    }

    public static String getCurrentPlaceKey() {
        return AppStorage.getPlaceUser(getUserKey());
    }

    public static String getCurrentPlaceName() {
        PlaceInfoBean place = getCurrentPlace();
        return place == null ? "" : place.getEnvName();
    }

    public static UserInfoBean getUserInfo() {
        LoginSession session = getLoginSession();
        return session == null ? null : session.getUserInfo();
    }

    public static String getUserKey() {
        UserInfoBean userInfo = getUserInfo();
        return userInfo == null ? "" : userInfo.userKey;
    }

    public static String getUserName() {
        UserInfoBean userInfo = getUserInfo();
        return userInfo == null ? "" : userInfo.getNickName();
    }

    public static boolean isCurrentPlace(String key) {
        // key must be non-null. When no place key is stored, the result is false.
        return key.equals(getCurrentPlaceKey());
    }

    public static boolean isLoggedIn() {
        LoginSession session = getLoginSession();
        // Requires three things: a session exists, it passes isVersionCurrent, and a place is
        // selected.
        return session != null && session.isVersionCurrent() && getCurrentPlace() != null;
    }

    public static List<LoginRecord> removeLoginRecord(String loginName) {
        List<LoginRecord> recordList = loadLoginRecords();
        for (LoginRecord record : recordList) {
            if (record.getLoginName().equals(loginName)) {
                // 如果记录中已经有这个用户名，则删除
                recordList.remove(record);
                break;
            }
        }
        saveLoginRecords(recordList);
        return recordList;
    }

    public static String getSessionToken() {
        LoginSession session = getLoginSession();
        return session != null ? session.getSessionId() : null;
    }

    /**
     * Synchronized on the class together with saveLoginRecords, so a read never overlaps a write.
     */
    public synchronized static List<LoginRecord> loadLoginRecords() {
        Gson parser = new Gson();
        List<LoginRecord> recordList = (List<LoginRecord>) parser.fromJson(getCacheStore().getString("record"), new TypeToken<List<LoginRecord>>() {
        }.getType());

        // An absent or empty stored value parses to null, which becomes an empty list.
        if (recordList == null) {
            recordList = new ArrayList<>();
        }

        Iterator<LoginRecord> iterator = recordList.iterator();
        while (iterator.hasNext()) {
            LoginRecord record = iterator.next();
            // Records with an empty name or password are left out of the returned list and vanish
            // from storage at the next save.
            if (TextUtils.isEmpty(record.getLoginName()) || TextUtils.isEmpty(record.getPassword())) {
                // 移除用户名或密码为空的无效记录
                iterator.remove();
            }
        }
        return recordList;
    }

    public synchronized static void saveLoginRecords(List<LoginRecord> recordList) {

        Gson parser = new Gson();
        getCacheStore().put("record", parser.toJson(recordList));
    }

    public static void saveLoginSession(LoginSession session) {
        AppStorage.saveSession(session);
    }

    public static void switchPlace(PlaceInfoBean newPlace) {
        PlaceInfoBean oldPlace = getCurrentPlace();
        // The place key is saved per user key, and an empty string is stored when there is no
        // place.
        AppStorage.savePlaceUser(getUserKey(), newPlace == null ? "" : newPlace.getEnvKey());
        AppStorage.savePlace(newPlace);
        // Cache and subscriptions are reset when either place is null or the keys differ.
        // Selecting the same place again keeps them.
        if (newPlace == null || oldPlace == null || !newPlace.matchesEnvKey(oldPlace.getEnvKey())) {
            AppStorage.clearCache();
            MyMqttService.resetSubscriptions();
        }
    }
}
