/*
 * Keeps login state in the "login" SPUtils store: the current session (user info plus an MQTT id),
 * per-user MQTT ids, remembered logins with AES-encrypted passwords, and the app version code at
 * which the guide was last dismissed. The session lives in a static field and is persisted as Gson
 * JSON; getSession rebuilds it from storage on demand. setSession(null) wipes the stored session
 * and calls sync, which also makes PlaceUtils and DevicesUtils drop their caches. MqttApi and
 * PlaceUtils read the current user through getUser.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;
import android.util.Log;

import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginUtil {
    private static final String TAG = "LoginUtil";
    private static volatile SPUtils spUtils;
    /**
     * Returns spUtils when it is set; otherwise it asks SPUtils for the "login" store on each call
     * without writing it back to the field.
     */
    private static SPUtils getInstance() {
        if (spUtils == null) {
            return SPUtils.getInstance("login");
        } else {
            return spUtils;
        }
    }

    public static boolean checkGuide() {
        int guideVersion = getInstance().getInt("guideVersion", 0);
        // With nothing stored the default 0 is compared, so the guide shows until removeGuide
        // records the running version code, and shows again after the version code changes.
        if (guideVersion != AppUtils.getAppVersionCode()) {
            return true;
        }

        return false;
    }

    public static void removeGuide() {
        getInstance().put("guideVersion", AppUtils.getAppVersionCode());
        return;
    }

    /**
     * Gson serializes this from its two fields; its mqttId is what LoginUtil.getMqttId hands to
     * MqttApi for the "A/<id>" reply topic.
     */
    public static class LoginSession {
        private UserInfoBean userInfo;
        private long mqttId;

        public LoginSession(UserInfoBean userInfo, long mqttId) {
            super();
            this.userInfo = userInfo;
            this.mqttId = mqttId;
        }

        public long getMqttId() {
            return mqttId;
        }

        public UserInfoBean getUserInfo() {
            return userInfo;
        }
    };

    private static volatile LoginSession loginSession;
    /**
     * The in-memory session is set before storage is touched; a null session also deletes the
     * stored copy and runs sync, which clears loginSession again and drops the place and device
     * caches so they reload on next use.
     */
    public static void setSession(LoginSession session) {
        loginSession = session;

        if (session != null) {
            getInstance().put("session", new Gson().toJson(session));
        } else {
            getInstance().remove("session");
            LoginUtil.sync();
        }
    }

    public static LoginSession getSession() {
        // With no stored "session" string Gson returns null, so loginSession stays null and the
        // lookup repeats on every call until a session is set.
        if (loginSession == null) {
            loginSession = new Gson().fromJson(getInstance().getString("session", null), LoginSession.class);
        }
        return loginSession;
    }

    /**
     * Forgets both cached handles here and has PlaceUtils and DevicesUtils drop theirs, so later
     * reads go back to storage.
     */
    public static void sync() {
        spUtils = null;
        loginSession = null;

        PlaceUtils.sync();
        DevicesUtils.sync();
    }

    public static UserInfoBean getUserInfo() {
        LoginSession session = getSession();
        return session == null ? null : session.userInfo;
    }

    public static String getUser() {
        UserInfoBean userInfo = getUserInfo();
        return userInfo == null ? null : userInfo.userKey;
    }

    public static long getMqttId() {
        LoginSession session = getSession();
        // 0 is returned when there is no session; MqttApi then builds the reply topic "A/0".
        return session == null ? 0 : session.getMqttId();
    }

    public static long getMqttId(String user) {
        // Example: user "u1" reads key "u1.mqttId"; 0 when nothing was saved.
        return getInstance().getLong(user + ".mqttId", 0);
    }

    public static void saveMqttId(String user, long mqttId) {
        getInstance().put(user + ".mqttId", mqttId);
    }

    /**
     * Gson stores the raw fields, so the saved JSON holds the password as hex ciphertext, and
     * getPassword decrypts it on each read.
     */
    public static class LoginRecord {
        private String password;
        private String loginName;

        LoginRecord(String loginName, String password) {
            super();
            // loginName must be assigned before setPassword, because the AES key is derived from
            // it.
            this.loginName = loginName;
            this.setPassword(password);
        }

        public String getLoginName() {
            return loginName;
        }

        public String getPassword() {
            Log.d(TAG, "name=" + this.loginName);
            // Reverses setPassword: hex to bytes, AES/ECB/PKCS5Padding decryption with the
            // name-derived key, then decoding as UTF-8.
            return ConvertUtils.bytes2String(EncryptUtils.decryptAES(ConvertUtils.hexString2Bytes(this.password),
                    getKey(this.loginName), "AES/ECB/PKCS5Padding", null), "UTF-8");
        }

        public void setPassword(String password) {
            this.password = ConvertUtils.bytes2HexString(EncryptUtils.encryptAES(password.getBytes(),
                    getKey(this.loginName), "AES/ECB/PKCS5Padding", null));
        }

        /**
         * Builds a 16-byte key from the name's first 16 bytes and fills any remaining position
         * with its own index. Example: "bob" gives 'b','o','b',3,4,…,15, and a name of 16 or more
         * bytes uses only its first 16.
         */
        private byte[] getKey(String name) {
            byte[] key = new byte[16];
            byte[] nameBytes = name.getBytes();
            for (int i = 0; i < key.length; i++) {
                if (i < nameBytes.length) {
                    key[i] = nameBytes[i];
                } else {
                    key[i] = (byte) i;
                }
            }

            return key;
        }
    }

    /**
     * Keeps the latest login first. If the head record already has this name and password, the
     * list comes back unsaved; otherwise any record with this name is dropped, and a new record is
     * inserted at index 0 and saved.
     */
    public static List<LoginRecord> addLoginRecord(String loginName, String password) {
        List<LoginRecord> loginRecords = loadLoginRecord();

        if (loginRecords.size() > 0) {
            LoginRecord record = loginRecords.get(0);
            if (record.getLoginName().equals(loginName) && record.getPassword().equals(password)) {
                return loginRecords;
            }
        }

        Iterator<LoginUtil.LoginRecord> iterator = loginRecords.iterator();
        while (iterator.hasNext()) {
            LoginUtil.LoginRecord r = iterator.next();
            if (r.getLoginName().equals(loginName)) {
                // Removing through the list rather than the iterator only works because the loop
                // breaks at once; another next() would throw ConcurrentModificationException.
                loginRecords.remove(r);
                break;
            }
        }

        loginRecords.add(0, new LoginRecord(loginName, password));

        saveLoginRecord(loginRecords);

        return loginRecords;
    }

    private static synchronized void saveLoginRecord(List<LoginRecord> loginRecords) {
        getInstance().put("record", new Gson().toJson(loginRecords));
    }

    /**
     * Removes at most one record with this name, saves even when nothing matched, and returns the
     * updated list.
     */
    public static List<LoginRecord> delLoginRecord(String loginName) {
        List<LoginRecord> loginRecords = loadLoginRecord();

        Iterator<LoginUtil.LoginRecord> iterator = loginRecords.iterator();
        while (iterator.hasNext()) {
            LoginUtil.LoginRecord r = iterator.next();
            if (r.getLoginName().equals(loginName)) {
                loginRecords.remove(r);
                break;
            }
        }

        saveLoginRecord(loginRecords);

        return loginRecords;
    }

    public static void dumpLoginRecord(String prefix, List<LoginRecord> loginRecords) {
        Log.d(TAG, "dumpLoginRecord: " + prefix + ": size=" + loginRecords.size());
    }

    public static synchronized List<LoginRecord> loadLoginRecord() {
        // Gson fills the fields without running the constructor, so password keeps its hex
        // ciphertext; when parsing yields null, an empty list is used.
        List<LoginRecord> loginRecords = new Gson().fromJson(getInstance().getString("record"),
                new TypeToken<List<LoginRecord>>(){}.getType());

        if (loginRecords == null) {
            loginRecords = new ArrayList<LoginRecord>();
        }

        // Drop records missing a login name or password.
        Iterator<LoginRecord> iterator = loginRecords.iterator();
        while (iterator.hasNext()) {
            LoginRecord record = iterator.next();
            // The raw fields are checked rather than getPassword, so nothing is decrypted while
            // filtering.
            if (TextUtils.isEmpty(record.loginName) || TextUtils.isEmpty(record.password))
                iterator.remove();
        }

        Log.d(TAG, "loadLoginRecord: records=" + loginRecords.size());

        return loginRecords;
    }
}
