/*
 * Wraps a received MQTT topic with its JSON payload and reads common fields from it. The getData*
 * accessors look inside the payload's "data" object and fall back to the given default, or null,
 * when "data" is missing or is not an object. getRet and getSeq read the top-level "ret" and "seq"
 * and give -1 when absent. payload must not be null, since every accessor dereferences it.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MqttMessageEvent {
    public String topic;
    public JSONObject payload;

    public MqttMessageEvent(String topic,  JSONObject payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public JSONArray getDataArray() {
        // Reads the same "data" key as getDataObject but as an array, so for a given payload at
        // most one of the two returns non-null.
        return payload.optJSONArray("data");
    }

    public JSONArray getDataArrayField(String key) {

        JSONObject data = getDataObject();

        if (data == null) {
            return null;
        }

        return data.optJSONArray(key);
    }

    public double getDataDouble(String key, double defValue) {

        JSONObject data = getDataObject();

        if (data == null) {
            return defValue;
        }

        return data.optDouble(key, defValue);
    }


    /**
     * optInt coerces numbers, so for example 3.7 under the key gives 3.
     */
    public int getDataInt(String key, int defValue) {

        JSONObject data = getDataObject();

        if (data == null) {
            return defValue;
        }

        return data.optInt(key, defValue);
    }

    public String getDataString(String key) {
        return getDataStringOrDefault(key, null);
    }

    /**
     * Non-string values come back as their text, for example the number 5 becomes "5". defValue is
     * returned when "data" or the key is absent.
     */
    public String getDataStringOrDefault(String key, String defValue) {

        JSONObject data = getDataObject();

        if (data == null) {
            return defValue;
        }

        return data.optString(key, defValue);
    }

    public JSONObject getDataObject() {
        return payload.optJSONObject("data");
    }

    public JSONObject getPayload() {
        return payload;
    }

    public int getRet() {
        return payload.optInt("ret", -1);
    }

    public int getSeq() {
        return payload.optInt("seq", -1);
    }

    public String getTopic() {
        return topic;
    }

    public boolean isRetOk() {
        // A missing "ret" reads as -1, so such a message is not OK.
        int ret = getRet();
        return ret == 0;
    }

    @Override
    public String toString() {
        return "topic:" + topic + ",payload:" + payload;
    }
}
