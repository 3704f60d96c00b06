/*
 * Holds one place's identifiers, admin and delete flags, MQTT client id and token. getEnvKey and
 * getToken return "" in place of null.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class PlaceInfoBean {

    public String envName;
    public String envKey;
    public int id;
    public  long createTime;
    public  long updateTime;
    public  boolean isAdmin;
    public boolean isDelete;
    public String userKey;

    public  long mqttId;//mqtt客户端id
    public  String token;

    public boolean matchesEnvKey(String envKey){

        // Calls equals on the stored envKey, so it needs envKey to be non-null, unlike getEnvKey.
        // A null argument gives false.
        return this.envKey.equals(envKey);
    }

    public int getId() {
        return id;
    }

    public String getEnvKey() {
        return envKey == null ? "" : envKey;
    }

    public long getMqttId() {
        return mqttId;
    }

    public String getEnvName() {
        return envName;
    }

    public String getToken() {

        return token == null ? "" : token;
    }
}
