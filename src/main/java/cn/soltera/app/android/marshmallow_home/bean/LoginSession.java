/*
 * Holds a login session (session id, user info and MQTT client id) stamped with a format version.
 * The constructor always records the current VERSION, and isVersionCurrent compares the stored
 * version with it, so raising VERSION makes any session object carrying an older version report
 * false.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class LoginSession {

    private static final int VERSION = 4;
    private String sessionId;
    private UserInfoBean userInfo;
    private long mqttId;
    private int version;

    public long getMqttId() {
        return mqttId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    public LoginSession(String sessionId, UserInfoBean userInfo ,long id) {
        this.sessionId = sessionId;
        this.userInfo = userInfo;
        this.mqttId = id;

        this.version = VERSION;
    }

    public boolean isVersionCurrent(){
        return version == VERSION;
    }
}
