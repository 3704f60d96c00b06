/*
 * Turns MQTT reply events into beans using Gson. Every parse method first checks event.getRet()
 * and treats any non-zero value as failure. It then reads a data object, a data array or a named
 * array field. Object and list parsers return null on failure. The load methods wrap them through
 * copyList, so the caller's list is replaced only on success and the outcome is reported as a
 * boolean. Paged replies go through parsePage, which appends into a caller list across calls and
 * restarts it when a page starting at 0 arrives.
 */
package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceLog;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PlayList;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.UpdateInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.VoiceBean;
import cn.soltera.app.android.marshmallow_home.bean.VoiceDeviceBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

public class MqttResponseParser {

    public static SceneBean parseScene(MqttMessageEvent event) {
        return parseEventObject(event, SceneBean.class);
    }

    public static List<SceneBean> parseSceneList(MqttMessageEvent event) {
        return parseEventList(event, new TypeToken<List<SceneBean>>() {
        }.getType());
    }

    /**
     * Returns false and keeps out unchanged when the reply fails or has no data array.
     */
    public static boolean loadSceneList(MqttMessageEvent event, List<SceneBean> out) {
        return copyList(out, parseSceneList(event));
    }

    /**
     * globalState must have at least one slot. Slot 0 is set from the event (to -1 when the field
     * is absent) before the page is parsed and whatever the page outcome.
     */
    public static PosInfo<UpdateInfoBean> parseUpdateInfoPage(MqttMessageEvent event, List<UpdateInfoBean> out, int[] globalState) {
        globalState[0] = event.getDataInt("globalState", -1);
        return parsePage(event, out, new TypeToken<List<UpdateInfoBean>>() {
        }.getType());
    }

    /**
     * Reads the array under the VAC field of the data rather than the data itself.
     */
    public static List<DeviceBean.Vac> parseVacList(MqttMessageEvent event) {
        return parseNamedList(event, new TypeToken<List<DeviceBean.Vac>>() {
        }.getType(), "VAC");
    }

    /**
     * Reads the cmds array field of the data.
     */
    public static List<VoiceBean> parseVoiceList(MqttMessageEvent event) {
        return parseNamedList(event, new TypeToken<List<VoiceBean>>() {
        }.getType(), "cmds");
    }

    public static boolean loadVoiceList(MqttMessageEvent event, List<VoiceBean> out) {
        return copyList(out, parseVoiceList(event));
    }

    public static List<VoiceDeviceBean> parseVoiceDeviceList(MqttMessageEvent event) {
        return parseEventList(event, new TypeToken<List<VoiceDeviceBean>>() {
        }.getType());
    }

    public static boolean loadVoiceDeviceList(MqttMessageEvent event, List<VoiceDeviceBean> out) {
        return copyList(out, parseVoiceDeviceList(event));
    }

    /**
     * A null in means the parse failed, so out is left as it was and false is returned. An empty
     * list still clears out and returns true.
     */
    public static <T> boolean copyList(List<T> out, List<T> in) {
        if (in == null) {
            return false;
        }
        out.clear();
        out.addAll(in);
        return true;
    }

    // Lenient number deserializers: anything that is not a numeric primitive becomes 0.
    public static Integer asInteger(JsonElement elem, Type type, JsonDeserializationContext context) {
        // A numeric string such as "5" is a string primitive, not a number, so it also yields 0.
        if (elem.isJsonPrimitive() && elem.getAsJsonPrimitive().isNumber()) {
            return elem.getAsInt();
        } else {
            return 0;
        }
    }

    public static Long asLong(JsonElement elem, Type type, JsonDeserializationContext context) {
        if (elem.isJsonPrimitive() && elem.getAsJsonPrimitive().isNumber()) {
            return elem.getAsLong();
        } else {
            return 0L;
        }
    }

    public static Float asFloat(JsonElement elem, Type type, JsonDeserializationContext context) {
        if (elem.isJsonPrimitive() && elem.getAsJsonPrimitive().isNumber()) {
            return elem.getAsFloat();
        } else {
            return 0f;
        }
    }

    public static Double asDouble(JsonElement elem, Type type, JsonDeserializationContext context) {
        if (elem.isJsonPrimitive() && elem.getAsJsonPrimitive().isNumber()) {
            return elem.getAsDouble();
        } else {
            return 0.0;
        }
    }

    public static AutomationBean parseAutomation(MqttMessageEvent event) {
        return parseEventObject(event, AutomationBean.class);
    }

    public static List<AutomationBean> parseAutomationList(MqttMessageEvent event) {
        return parseEventList(event, new TypeToken<List<AutomationBean>>() {
        }.getType());
    }

    public static boolean loadAutomationList(MqttMessageEvent event, List<AutomationBean> out) {
        return copyList(out, parseAutomationList(event));
    }

    /**
     * Returns null when ret is non-zero or the data object is missing. The Gson built here routes
     * fields of primitive int, long, float and double through the lenient helpers above, so a
     * value like "abc" or an object in such a field decodes as 0 instead of throwing.
     */
    public static <T> T parseEventObject(MqttMessageEvent event, Class<T> clazz) {
        int errno = event.getRet();
        JSONObject jsonData = event.getDataObject();
        if (errno != 0 || jsonData == null) {
            return null;
        }
        Gson parser = new GsonBuilder()
                .registerTypeAdapter(int.class, (JsonDeserializer<Integer>) (elem, type, context) -> asInteger(elem, type, context))
                .registerTypeAdapter(long.class, (JsonDeserializer<Long>) (elem, type, context) -> asLong(elem, type, context))
                .registerTypeAdapter(float.class, (JsonDeserializer<Float>) (elem, type, context) -> asFloat(elem, type, context))
                .registerTypeAdapter(double.class, (JsonDeserializer<Double>) (elem, type, context) -> asDouble(elem, type, context))
                .create();
        // The org.json object is turned back into text so Gson can decode it.
        return parser.fromJson(jsonData.toString(), clazz);
    }

    /**
     * Unlike parseEventObject, this path uses a default Gson, so list items get no lenient number
     * handling.
     */
    public static <T> List<T> parseEventList(MqttMessageEvent event, Type type) {
        if (event.getRet() != 0) {
            return null;
        }
        JSONArray jsonData = event.getDataArray();
        return parseJsonArray(jsonData, type);
    }

    public static <T> List<T> parseJsonArray(JSONArray jsonData, Type type) {
        if (jsonData == null) {
            return null;
        }
        return new Gson().fromJson(jsonData.toString(), type);
    }

    /**
     * The result's start is -1 on a non-zero ret. When the data object is missing, the page keeps
     * its constructed values and out is untouched. out changes only when start, count and total
     * are all present and a list array exists.
     */
    public static <T> PosInfo<T> parsePage(MqttMessageEvent event, List<T> out, Type type) {
        PosInfo<T> page = new PosInfo<>();
        if (event.getRet() != 0) {
            page.setStart(-1);
            return page;
        }
        JSONObject jsonData = event.getDataObject();
        if (jsonData == null) {
            return page;
        }

        page.setStart(jsonData.optInt("start", -1));
        page.setCount(jsonData.optInt("count", -1));
        page.setTotal(jsonData.optInt("total", -1));
        JSONArray jsonArray = jsonData.optJSONArray("list");
        // Example: start 0, count 20, total 45 clears out and adds 20 items. The next reply with
        // start 20 appends its items after those.
        if (page.getStart() != -1 &&
                page.getCount() != -1 &&
                page.getTotal() != -1 &&
                jsonArray != null) {
            // The first page replaces the previous content.
            if (page.getStart() == 0) {
                out.clear();
            }
            page.setList(new Gson().fromJson(jsonArray.toString(), type));
            out.addAll(page.getList());
        }
        return page;
    }

    public static <T> List<T> parseNamedList(MqttMessageEvent event, Type type, String key) {
        if (event.getRet() != 0) {
            return null;
        }
        JSONArray jsonArray = event.getDataArrayField(key);
        return parseJsonArray(jsonArray, type);
    }

    public static DeviceBean parseDevice(MqttMessageEvent event) {
        return parseEventObject(event, DeviceBean.class);
    }

    /**
     * Decodes a whole device page into a throwaway list and returns its first item. It returns
     * null when isRangeValid is false or the page holds no item, and it touches no caller list.
     */
    public static DeviceBean parseFirstDevice(MqttMessageEvent event) {
        List<DeviceBean> list = new ArrayList<>();
        PosInfo<DeviceBean> page = parseDevicePage(event, list);
        if (!page.isRangeValid() || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Paged like parseDevicePage, so a page with start 0 replaces out's log entries.
     */
    public static PosInfo<DeviceLog> parseDeviceLogPage(MqttMessageEvent event, List<DeviceLog> out) {
        return parsePage(event, out, new TypeToken<List<DeviceLog>>() {
        }.getType());
    }

    public static PosInfo<DeviceBean> parseDevicePage(MqttMessageEvent event, List<DeviceBean> out) {
        return parsePage(event, out, new TypeToken<List<DeviceBean>>() {
        }.getType());
    }

    public static PosInfo<ExtConfigBean> parseExtConfigPage(MqttMessageEvent event, List<ExtConfigBean> out) {
        return parsePage(event, out, new TypeToken<List<ExtConfigBean>>() {
        }.getType());
    }

    /**
     * Decoding is left to GroupBean.listFromJson rather than Gson.
     */
    public static List<GroupBean> parseGroupList(MqttMessageEvent event) {
        if (event.getRet() != 0) {
            return null;
        }
        JSONArray jsonData = event.getDataArray();
        return GroupBean.listFromJson(jsonData);
    }

    /**
     * Same contract as copyList: out changes only when parseGroupList returns a list.
     */
    public static boolean loadGroupList(MqttMessageEvent event, List<GroupBean> out) {
        List<GroupBean> tmp = parseGroupList(event);
        if (tmp != null) {
            out.clear();
            out.addAll(tmp);
            return true;
        }
        return false;
    }

    public static PlaceSettingsBean parsePlaceSettings(MqttMessageEvent event) {
        return parseEventObject(event, PlaceSettingsBean.class);
    }

    public static PlayList parsePlayList(MqttMessageEvent event) {
        return parseEventObject(event, PlayList.class);
    }
}
