/*
 * Builds MQTT message bodies as JSON strings. Each wraps a "data" payload with a "seq" taken from
 * one shared static counter. buildConfigMessage assembles provisioning data from the current
 * place, the user key, cloud broker settings and optional Wi-Fi credentials. buildNetworkMessage
 * carries only network mode, serial and optional Wi-Fi, buildDataMessage wraps a caller's object,
 * and buildAckMessage holds just the seq. A JSONException while building is swallowed, and the
 * message built so far is returned.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MQTT消息构建器
 * 负责构建各类MQTT消息的JSON格式
 * 
 */
public class MessageBuilder {
    
    // 消息序列号
    public static int sequence = 1;
    
    /**
     * 构建配置设备消息
     * 用于初始化设备配网
     */
    public static String buildConfigMessage(
            int mode,
            int room,
            int network,
            String ssid,
            String password,
            int taskId) {
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject place = new JSONObject();
        JSONObject cloud = new JSONObject();
        JSONObject wifi = new JSONObject();
        // The sequence number is taken before the try, so it is used up even if building fails.
        int seq = nextSeq();
        // A current place must be selected, because placeBean is dereferenced below without a null
        // check.
        PlaceInfoBean placeBean = LoginUtils.getCurrentPlace();
        try {
            message.put("seq", seq);
            data.put("taskId", taskId);
            data.put("manu", "acme");
            data.put("mode", mode);
            data.put("room", room);
            data.put("network", network);

            place.put("id", placeBean.getEnvKey());
            place.put("admin", LoginUtils.getUserKey());
            place.put("name", placeBean.getEnvName());
            data.put("place", place);

            // addr carries the place's getMqttId value as a string.
            cloud.put("addr",""+ placeBean.getMqttId());
            String origin = "ssl://broker.example:8883";
            cloud.put("url", origin.replace("ssl://", "mqtts://")
                    .replace("tcp://", "mqtt://"));
            cloud.put("username", KeyProvider.getMqttUser2());
            cloud.put("password", KeyProvider.getMqttKey2());
            data.put("mqttCloud", cloud);

            // The wifi object is added only for a non-empty SSID. Otherwise the device gets no
            // Wi-Fi credentials.
            if (!TextUtils.isEmpty(ssid)) {
                wifi.put("ssid", ssid);
                wifi.put("pwd", password);
                data.put("wifi", wifi);
            }
            message.put("data", data);
        } catch (JSONException e) {
            // 忽略
        }
        return message.toString();
    }

    /**
     * 构建网络配置消息
     */
    public static String buildNetworkMessage(
            String sn,
            int network,
            String ssid,
            String password) {
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject place = new JSONObject();
        JSONObject cloud = new JSONObject();
        JSONObject wifi = new JSONObject();
        int seq = nextSeq();

        try {
            message.put("seq", seq);
            data.put("network", network);
            data.put("sn", sn);

            // Same rule as in buildConfigMessage: no wifi block without an SSID.
            if (!TextUtils.isEmpty(ssid)) {
                wifi.put("ssid", ssid);
                wifi.put("pwd", password);
                data.put("wifi", wifi);
            }
            message.put("data", data);
        } catch (JSONException e) {
            // 忽略
        }
        return message.toString();
    }
    
    /**
     * 构建数据消息
     * 
     * 用于构建标准格式的MQTT数据消息
     * @param data 数据内容对象
     * @return 构建的JSON字符串
     */
    public static String buildDataMessage(JSONObject data) {
        JSONObject message = new JSONObject();
        int seq = nextSeq();
        
        try {
            message.put("seq", seq);
            message.put("data", data);
        } catch (JSONException e) {
            // 忽略
        }
        return message.toString();
    }
    
    /**
     * 生成下一个序列号
     * 
     * @return 下一个序列号
     */
    public static int nextSeq() {
        // Increments before returning, and sequence starts at 1, so the first value handed out is
        // 2. Past Integer.MAX_VALUE the increment wraps negative and is reset to 1.
        sequence++;
        if (sequence <= 0) {
            sequence = 1;
        }
        return sequence;
    }

    public static String buildAckMessage() {
        JSONObject message = new JSONObject();
        try {
            // The ack carries no data, only a fresh sequence number.
            message.put("seq", nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message.toString();
    }
}
