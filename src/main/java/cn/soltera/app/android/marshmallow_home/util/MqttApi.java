/*
 * Builds JSON request messages for a place's devices and hands them to
 * MyMqttService.publishByPlace. Each public method starts from commonPayload, which stamps a new
 * sequence number, the current user and a reply topic, then adds its own fields and picks a topic
 * "P/<place mqttId><suffix>" through getPlaceTopic. publish sends with the place's env key and a
 * per-request timeout, and returns the stamped sequence number or -1 on failure. JSON errors while
 * adding fields are swallowed, so a request goes out without that field instead of failing.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttApi {
    /**
     * Timeout handed to publishByPlace for most queries and controls.
     */
    private static final long TIMEOUT_DEFAULT = 5000;
    /**
     * 60 * 1000 gives 60000; used for renaming and deleting devices and for saving, deleting and
     * enabling scenes.
     */
    private static final long TIMEOUT_SCENE = 60 * 1000;

    /**
     * Shared header for every request. With no session, LoginUtil.getUser is null, so Android's
     * JSONObject.put drops "usr", and the reply topic becomes "A/0".
     */
    private static JSONObject commonPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("seq", MyMqttService.nextSeq());
            payload.put("usr", LoginUtil.getUser());
            payload.put("rspTo", "A/" + LoginUtil.getMqttId());
        } catch (JSONException e) {
        }

        return payload;
    }

    /**
     * Returns -1 when publishByPlace reports failure; otherwise reads back the "seq" that
     * commonPayload stamped, so the caller gets the number carried by this request. A missing seq
     * also yields -1.
     */
    private static int publish(String key, String topic, JSONObject payload, long timeout) {
        if (!MyMqttService.publishByPlace(key, topic, payload, timeout)) {
            return -1;
        }

        int seq;
        try {
            seq = payload.getInt("seq");
        } catch (JSONException e) {
            return -1;
        }

        return seq;
    }

    public static String getPlaceTopic(PlaceInfoBean placeInfoBean, String suffix) {
        // Example: a place whose getMqttId is 42, with suffix "/centre/q3", gives
        // "P/42/centre/q3".
        return "P/" + placeInfoBean.getMqttId() + suffix;
    }

    public static int renamePlace(PlaceInfoBean placeInfoBean, String name) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q3");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("name", name);
        } catch (JSONException e) {
        }

        // A timeout of 0 is passed through unchanged, as in checkTask and findDevice.
        return publish(placeInfoBean.getEnvKey(), topic, payload, 0);
    }

    public static int getDevices(PlaceInfoBean placeInfoBean, int start, int max) {
        // Same as the list form with no serial filter, so "sns" is left out of the payload.
        return getDevices(placeInfoBean, null, start, max);
    }

    public static int getDevices(PlaceInfoBean placeInfoBean, List<String> sns, int start, int max) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q10");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("start", start);
            payload.put("max", max);
            // start and max are always sent; "sns" is added only when a serial list is given.
            if (sns != null) {
                payload.put("sns", new JSONArray(sns));
            }
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * Queries one device through the list form: a one-element sns list, start 0 and max 1.
     */
    public static int getDevice(PlaceInfoBean placeInfoBean, String sn) {
        List<String> sns = new ArrayList<>();
        sns.add(sn);
        return getDevices(placeInfoBean, sns, 0, 1);
    }

    public static int renameDevice(PlaceInfoBean placeInfoBean, String sn, String name) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q14");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("sn", sn);
            payload.put("name", name);
        } catch (JSONException e) {
        }

        // Uses the 60000 scene timeout rather than the default.
        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_SCENE);
    }

    public static int delDevice(PlaceInfoBean placeInfoBean, List<String> sns) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q9");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("sns", new JSONArray(sns));
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_SCENE);
    }

    /**
     * ctrlIK3, ctrlILight and ctrlIEC1 share topic /centre/q19 and differ in the appType they
     * send: 2, 1 and 3.
     */
    public static int ctrlIK3(PlaceInfoBean placeInfoBean, String sn, int button, int action) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q19");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("appType", 2);
            payload.put("sn", sn);
            payload.put("button", button);
            payload.put("action", action);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * room and subgroup are always sent, and sn only when non-empty.
     */
    public static int ctrlILight(PlaceInfoBean placeInfoBean, String sn, int room, int subgroup, int on, int level, int kelvin, int rgb) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q19");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("appType", 1);
            if (!TextUtils.isEmpty(sn))
                payload.put("sn", sn);
            payload.put("room", room);
            payload.put("subgroup", subgroup);

            // -1 marks an unused setting, and only the first one set, in the order on, level,
            // kelvin, rgb, is sent. Example: on -1, level 80, kelvin 3000 sends only level 80.
            if (on != -1) {
                payload.put("on", on);
            } else if (level != -1) {
                payload.put("level", level);
            } else if (kelvin != -1) {
                payload.put("kelvin", kelvin);
            } else if (rgb != -1) {
                payload.put("rgb", rgb);
            }
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * Every field is sent as given, including sn, with no empty check.
     */
    public static int ctrlIEC1(PlaceInfoBean placeInfoBean, String sn, int room, int subgroup, int action, int openedPercent) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q19");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("appType", 3);
            payload.put("sn", sn);
            payload.put("room", room);
            payload.put("subgroup", subgroup);
            payload.put("action", action);
            payload.put("openedPercent", openedPercent);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    public static int getWifi(PlaceInfoBean placeInfoBean, String sn) {
        String topic = getPlaceTopic(placeInfoBean, "/dev/q2");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("sn", sn);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * ssid is always sent; pwd is left out when empty.
     */
    public static int setWifi(PlaceInfoBean placeInfoBean, String ssid, String pwd) {
        String topic = getPlaceTopic(placeInfoBean, "/dev/q3");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("ssid", ssid);
            if (!TextUtils.isEmpty(pwd))
                payload.put("pwd", pwd);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * Sends only the common header; scanWifi below does the same but waits 10 * 1000, which is
     * 10000.
     */
    public static int unsetWifi(PlaceInfoBean placeInfoBean) {
        String topic = getPlaceTopic(placeInfoBean, "/dev/q4");

        JSONObject payload = MqttApi.commonPayload();

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    public static int scanWifi(PlaceInfoBean placeInfoBean) {
        String topic = getPlaceTopic(placeInfoBean, "/dev/q5");

        JSONObject payload = MqttApi.commonPayload();

        return publish(placeInfoBean.getEnvKey(), topic, payload, 10 * 1000);
    }

    /**
     * The payload describes the place itself: id is the env key, addr is the place MQTT id turned
     * into a string, admin is the current user, name is the env name. config always has room; ssid
     * and pwd are added only when ssid is non-null, and a null pwd is then dropped by put.
     */
    public static int addIG1(PlaceInfoBean placeInfoBean, int room, String ssid, String pwd, int taskId) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q1");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("id", placeInfoBean.getEnvKey());
            payload.put("addr", placeInfoBean.getMqttId() + "");
            payload.put("admin", LoginUtil.getUser());
            payload.put("name", placeInfoBean.getEnvName());
            payload.put("taskId", taskId);

            JSONObject config = new JSONObject();
            config.put("room", room);
            if (ssid != null) {
                config.put("ssid", ssid);
                config.put("pwd", pwd);
            }

            payload.put("config", config);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, 10 * 1000);
    }

    /**
     * Generic add on /centre/q8: taskId, phyType, appType and num are always sent, gw and series
     * are left out when empty, and config is left out when null.
     */
    public static int addDevice(PlaceInfoBean placeInfoBean, int taskId, String gw, int phyType, int appType, String series, int num, JSONObject config) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q8");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("taskId", taskId);
            if (!TextUtils.isEmpty(gw))
                payload.put("gw", gw);
            payload.put("phyType", phyType);
            payload.put("appType", appType);
            if (!TextUtils.isEmpty(series))
                payload.put("series", series);

            payload.put("num", num);
            if (config != null)
                payload.put("config", config);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * Fixed-value form of the /centre/q8 add: phyType 0, appType 1, series "ILight", method 1 for
     * auto and 0 otherwise, with room and subgroup nested in config. Unlike addDevice, it sends no
     * num.
     */
    public static int addILight(PlaceInfoBean placeInfoBean, int taskId, String gw, boolean auto, int room, int subgroup) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q8");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("taskId", taskId);
            if (!TextUtils.isEmpty(gw))
                payload.put("gw", gw);
            payload.put("phyType", 0);
            payload.put("appType", 1);
            payload.put("series", "ILight");
            payload.put("method", auto ? 1 : 0);

            JSONObject config = new JSONObject();
            config.put("room", room);
            config.put("subgroup", subgroup);

            payload.put("config", config);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    public static int setConfig(PlaceInfoBean placeInfoBean, String sn, JSONObject config) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q11");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("sn", sn);
            // putOpt skips the key when config is null, so only sn goes out.
            payload.putOpt("config", config);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    public static int getConfig(PlaceInfoBean placeInfoBean, String sn) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q12");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("sn", sn);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * The task id is sent as "id", with timeout 0.
     */
    public static int checkTask(PlaceInfoBean placeInfoBean, int id) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q13");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("id", id);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, 0);
    }

    /**
     * start and max are always sent, as in the device list query.
     */
    public static int getUpdateInfo(PlaceInfoBean placeInfoBean, int start, int max) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q15");

        JSONObject payload = MqttApi.commonPayload();
        try {
            payload.put("start", start);
            payload.put("max", max);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * checkUpdate and startUpdate send only the common header, on /centre/q16 and /centre/q17.
     */
    public static int checkUpdate(PlaceInfoBean placeInfoBean) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q16");

        JSONObject payload = MqttApi.commonPayload();

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    public static int startUpdate(PlaceInfoBean placeInfoBean) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q17");

        JSONObject payload = MqttApi.commonPayload();

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    public static int saveScene(PlaceInfoBean placeInfoBean, SceneBean sceneBean) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q20");

        JSONObject payload = MqttApi.commonPayload();
        try {
            // Sets enable on the caller's own bean before serializing, so the bean stays enabled
            // even when publishing fails.
            sceneBean.setEnable(true); // Save and enable.
            payload.put("data", sceneBean.toJson());
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_SCENE);
    }

    public static int delScene(PlaceInfoBean placeInfoBean, SceneBean sceneBean) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q21");

        JSONObject payload = MqttApi.commonPayload();
        try {
            JSONObject data = new JSONObject();
            // Only the scene id goes under "data".
            data.put("id", sceneBean.getId());
            payload.put("data", data);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_SCENE);
    }

    public static int enableScene(PlaceInfoBean placeInfoBean, SceneBean sceneBean, int enable) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q22");

        JSONObject payload = MqttApi.commonPayload();
        try {
            JSONObject data = new JSONObject();
            // enable is forwarded unchanged, with no range check.
            data.put("enable", enable);
            data.put("id", sceneBean.getId());
            payload.put("data", data);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_SCENE);
    }

    public static int renameScene(PlaceInfoBean placeInfoBean, SceneBean sceneBean, String name) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q23");

        JSONObject payload = MqttApi.commonPayload();
        try {
            JSONObject data = new JSONObject();
            data.put("id", sceneBean.getId());
            data.put("name", name);
            payload.put("data", data);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * getScene and getScenes share /centre/q24 and differ in data.type: 1 carries a scene id, and
     * 0 carries start and max.
     */
    public static int getScene(PlaceInfoBean placeInfoBean, SceneBean sceneBean) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q24");

        JSONObject payload = MqttApi.commonPayload();
        JSONObject data = new JSONObject();
        try {
            data.put("type", 1);
            data.put("id", sceneBean.getId());
            payload.put("data", data);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    public static int getScenes(PlaceInfoBean placeInfoBean, int start, int max) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q24");

        JSONObject payload = MqttApi.commonPayload();
        JSONObject data = new JSONObject();
        try {
            data.put("type", 0);
            data.put("start", start);
            data.put("max", max);
            payload.put("data", data);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * initScene and getGroups send only the common header.
     */
    public static int initScene(PlaceInfoBean placeInfoBean) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q25");

        JSONObject payload = MqttApi.commonPayload();
        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    public static int execScene(PlaceInfoBean placeInfoBean, SceneBean sceneBean) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q26");

        JSONObject payload = MqttApi.commonPayload();
        try {
            JSONObject data = new JSONObject();
            // Only the scene id goes under "data", with the default timeout.
            data.put("id", sceneBean.getId());
            payload.put("data", data);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    public static int getGroups(PlaceInfoBean placeInfoBean) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q27");

        JSONObject payload = MqttApi.commonPayload();
        return publish(placeInfoBean.getEnvKey(), topic, payload, TIMEOUT_DEFAULT);
    }

    /**
     * A non-null sn sends only sn; with sn null, room and subgroup are sent instead. Unlike the
     * control calls, this tests for null rather than empty, so an empty sn is still sent. Timeout
     * is 0.
     */
    public static int findDevice(PlaceInfoBean placeInfoBean, String sn, int room, int subgroup) {
        String topic = getPlaceTopic(placeInfoBean, "/centre/q28");

        JSONObject payload = MqttApi.commonPayload();
        JSONObject data = new JSONObject();
        try {
            if (sn != null)
                data.put("sn", sn);
            else {
                data.put("room", room);
                data.put("subgroup", subgroup);
            }
            payload.put("data", data);
        } catch (JSONException e) {
        }

        return publish(placeInfoBean.getEnvKey(), topic, payload, 0);
    }
}
