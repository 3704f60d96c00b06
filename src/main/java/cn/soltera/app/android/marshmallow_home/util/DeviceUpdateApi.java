/*
 * Builds JSON requests for place, room, device, scene, task, automation and voice operations, and
 * publishes them through MyMqttService, with one static method per operation. Most methods follow
 * the same path. buildTopic turns a path such as /center/q5 into P/<mqttId>/center/q5 for the
 * current place, and buildBaseRequest adds seq, usr and rspTo. The arguments go under a data key,
 * and sendRequest publishes the request and returns its seq, or -1 when publishing fails. The
 * shared static currentPlace is refreshed by each buildTopic call and read by buildBaseRequest, so
 * calling buildTopic first decides whether usr is sent. A few predicates at the end classify
 * incoming topics and messages.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import com.blankj.utilcode.util.JsonUtils;

import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.bean.VoiceBean;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 终端电气类接口
 */
public class DeviceUpdateApi {
    /**
     * Arrays.asList gives fixed-size lists, so add or remove on these throws
     * UnsupportedOperationException. typeTwoThreeList is the dAFs filter that queryDeviceTypesList
     * and queryDeviceWithTypes pass to queryDevicePage.
     */
    public static final List<Integer> typeTwoList = Arrays.asList(2);
    public static final List<Integer> typeThreeList = Arrays.asList(3);
    public static final List<Integer> typeTwoThreeList = Arrays.asList(2, 3);
    /**
     * Passed as dAFs by queryDevicePageFrom and queryDevicesByOneType. queryDevicePage skips dAFs
     * only when it is null, so this list makes those requests carry dAFs as an empty array. It is
     * one shared ArrayList, so it must stay empty for that to hold.
     */
    public static final List<Integer> emptyIntegerList = new ArrayList<>();

    /**
     * Reassigned from LoginUtils.getCurrentPlace() on every buildTopic call. buildBaseRequest
     * reads it to decide whether usr is sent, and createPlaceSetup reads its id, address and name.
     * Its value is whatever the most recent buildTopic call left.
     */
    public static PlaceInfoBean currentPlace;

    /**
     * Sends only the base fields with no data key; the method returns the published request's seq,
     * not a reply.
     */
    public static int queryPlaceList() {
        String topic = buildTopic("/center/q75");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 5000L);
    }

    /**
     * deviceSnArray is stored as one string value under sn, not as a JSONArray, so any joining of
     * several serial numbers is up to the caller.
     */
    public static int queryDeviceStatus(String deviceSnArray) {
        String topic = buildTopic("/center/q49");
        JSONObject request = buildBaseRequest();
        JSONObject payload = new JSONObject();
        try {
            payload.put("sn", deviceSnArray);
            request.put("data", payload);
        } catch (JSONException e) {
            // A JSONException is only printed. The request is still published, possibly without
            // its data key. The same pattern recurs in most builders below.
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryRoomList() {
        String topic = buildTopic("/center/q80");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 5000L);
    }

    public static int queryCenterStatus() {
        String topic = buildTopic("/center/q52");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Uses 8000 as the publish argument, like queryAutomations, queryDevicesWithSns, queryAllRooms
     * and executeScene, where most queries use 5000.
     */
    public static int queryPlaceSettings() {
        String topic = buildTopic("/center/q16");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 8000L);
    }

    public static int queryAutomations() {
        String topic = buildTopic("/center/q28");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 8000L);
    }

    /**
     * start and max are sent as given, so paging through records means the caller advances start,
     * for example 0, then 0 + max.
     */
    public static int queryDeviceRecords(String targetSn, int start, int max) {
        String topic = buildTopic("/center/q67");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", targetSn);
            data.put("start", start);
            data.put("max", max);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    /**
     * When sns is null or empty the data object is still attached, only empty, so the request
     * always carries a data key.
     */
    public static int queryDevicesWithSns(List<String> sns) {
        String topic = buildTopic("/center/q17");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            if (sns != null && !sns.isEmpty()) {
                JSONArray array = new JSONArray(sns);
                data.put("sns", array);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 8000L);
    }

    public static int queryDeviceTypesList(List<String> sns) {
        // Asks the q5 page endpoint for up to 999 devices from offset 0, filtered by sns and dAFs
        // [2, 3]. Rooms and devTypes are left out.
        return queryDevicePage(0, 999, null, null, sns, typeTwoThreeList);
    }

    public static int queryDevicesBySns(List<String> sns) {
        String topic = buildTopic("/center/q89");
        JSONObject obj = null;
        try {
            // If building the array throws, the exception is swallowed and obj stays null.
            // wrapDataRequest then publishes the base request with no data key.
            obj = buildKeyObject("sns", new JSONArray(sns));
        } catch (Exception e) {

        }

        return sendRequest(topic, wrapDataRequest(obj), 5000L);
    }

    public static int queryDeviceBySnTwo(String deviceSn) {
        String topic = buildTopic("/center/q87");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", deviceSn);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryDeviceSnStatus(String deviceSn) {
        String topic = buildTopic("/center/q81");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", deviceSn);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Wraps the single sn in a list and asks for one record (max 1) with dAFs [2, 3], so the
     * request is {start: 0, max: 1, sns: [sn], dAFs: [2, 3]}.
     */
    public static int queryDeviceWithTypes(String sn) {
        List<String> list = new ArrayList<>();
        list.add(sn);
        return queryDevicePage(0, 1, null, null, list, typeTwoThreeList);
    }

    /**
     * A value of -1 for locate or group, and an empty or null deviceSn, leave that key out. Any
     * other value, 0 included, is sent. queryAllDeviceList passes null, 0, 0 and so publishes data
     * {room: 0, subgroup: 0}.
     */
    public static int queryDevicesByFilter(String deviceSn, int locate, int group) {
        String topic = buildTopic("/center/q22");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(deviceSn)) {
                data.put("sn", deviceSn);
            }
            if (locate != -1) {
                data.put("room", locate);
            }
            if (group != -1) {
                data.put("subgroup", group);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryHomeStatus() {
        String topic = buildTopic("/center/q78");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Goes through queryDevices and queryDeviceFilter, so the request lands on topic q23 with data
     * {sns: [deviceSn]}.
     */
    public static int queryDeviceBySn(String deviceSn) {
        List<String> snArray = new ArrayList<>();
        snArray.add(deviceSn);

        return queryDevices(snArray);
    }

    public static int queryAllRooms() {
        String topic = buildTopic("/center/q18");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 8000L);
    }

    /**
     * The lists map crosswise to their names: lights is sent as rooms and switchs as devTypes.
     * Each is omitted when null or empty, while start and max are always present.
     */
    public static int queryDeviceTypesAndRooms(int start, int max, List<Integer> lights, List<Integer> switchs) {
        String topic = buildTopic("/center/q15");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("start", start);
            data.put("max", max);
            if (switchs != null && !switchs.isEmpty()) {
                data.put("devTypes", new JSONArray(switchs));
            }
            if (lights != null && !lights.isEmpty()) {
                data.put("rooms", new JSONArray(lights));
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 8000L);
    }

    public static int queryDevicePageFrom(int start) {
        // dAFs is emptyIntegerList here, so the request carries an empty dAFs array. Passing null
        // instead would drop the key.
        return queryDevicePage(start, 999, null, null, null, emptyIntegerList);
    }

    /**
     * Shared paging builder for the q5 topic. rooms, devTypes and sns are dropped when null or
     * empty, but dAFs is dropped only when null. For example, queryDevicesByOneType(10) sends
     * {start: 10, max: 999, devTypes: [1], dAFs: []}.
     */
    public static int queryDevicePage(int start, int max, List<Integer> rooms, List<Integer> devTypes, List<String> sns, List<Integer> dAFs) {
        String topic = buildTopic("/center/q5");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("start", start);
            data.put("max", max);
            if (rooms != null && !rooms.isEmpty()) {
                data.put("rooms", new JSONArray(rooms));
            }
            if (devTypes != null && !devTypes.isEmpty()) {
                data.put("devTypes", new JSONArray(devTypes));
            }
            if (sns != null && !sns.isEmpty()) {
                data.put("sns", new JSONArray(sns));
            }
            // Only null skips dAFs; an empty list still produces "dAFs": [].
            if (dAFs != null) {
                data.put("dAFs", new JSONArray(dAFs));
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryAllDeviceList() {
        // Passing 0 rather than -1 keeps room and subgroup in the request, each with value 0.
        return queryDevicesByFilter(null, 0, 0);
    }

    public static int queryDevices(List<String> list) {
        // The -1 arguments never reach the request, because queryDeviceFilter sends only sns
        // whenever the list is non-null.
        return queryDeviceFilter(list, -1, -1, -1);
    }

    public static int queryDefaultArray() {
        // Passing null makes wrapDataRequest leave out the data key entirely.
        return queryDeviceArray(null);
    }

    public static int queryDeviceBySnArray(String... sns) {

        // Arrays.asList wraps the varargs array without copying, and queryDevicesBySns serializes
        // it straight to the sns array.
        return queryDevicesBySns(Arrays.asList(sns));
    }

    public static int queryDevicesBySn(String deviceSn) {
        return queryDevicesByFilter(deviceSn, -1, -1);
    }

    public static int queryDevicesByOneType(int current) {
        // Fixes the devTypes filter to [1] and pages 999 at a time from the caller's offset.
        List<Integer> types = new ArrayList<>();
        types.add(1);
        return queryDevicePage(current, 999, null, types, null, emptyIntegerList);
    }

    public static int queryDeviceCount(int start) {
        String topic = buildTopic("/center/q62");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("start", start);
            // max is fixed at 999; only the start offset varies.
            data.put("max", 999);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    /**
     * Has two exclusive forms. A non-null list, even an empty one, sends only sns. A null list
     * sends devType, room and subgroup, all three, passing -1 through unchanged.
     */
    public static int queryDeviceFilter(List<String> local, int deviceType, int locate, int group) {
        String topic = buildTopic("/center/q23");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            if (local != null) {
                JSONArray jsonArray = new JSONArray(local);
                data.put("sns", jsonArray);
            } else {
                data.put("devType", deviceType);
                data.put("room", locate);
                data.put("subgroup", group);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int queryDeviceArray(JSONArray snArray) {
        String topic = buildTopic("/center/q82");
        JSONObject request = null;
        // snArray becomes the data value directly rather than being wrapped in an object. A null
        // array omits data.
        request = wrapDataRequest(snArray);

        return sendRequest(topic, request, 5000L);
    }

    public static int queryHistoryDefault(String deviceSn) {
        return queryHistoryBySn(deviceSn, -1);
    }

    /**
     * size is added only when num is positive. queryHistoryDefault passes -1 and so sends just
     * {sn}. num 20 gives {sn, size: 20}.
     */
    public static int queryHistoryBySn(String sn, int num) {
        String topic = buildTopic("/center/q88");
        JSONObject base = buildKeyObject("sn", sn);
        if (num > 0) {
            putOptional(base, "size", num);
        }
        return sendRequest(topic, wrapDataRequest(base), 5000L);
    }

    public static int queryLocalDevices() {
        String placeTopic = MyMqttService.getLocalPlace();
        // buildBaseRequest runs before buildTopic, which sits in the call's argument list. Whether
        // usr is included therefore depends on currentPlace as left by the previous buildTopic
        // call.
        JSONObject request = buildBaseRequest();

        // Published through publishByPlace with the local place from
        // MyMqttService.getLocalPlace(), with 10000 as the time argument.
        return sendMqttAndGetSeq(placeTopic, buildTopic("/local/q5"), request, 10000L);
    }

    public static int queryLocalStatus() {
        String topic = buildTopic("/local/q4");
        JSONObject request = buildBaseRequest();

        // Uses the /local/ path prefix instead of /center/, and 10000 as the publish argument.
        return sendRequest(topic, request, 10000L);
    }

    public static int queryGatewayTask(int taskId, String gw) {
        String topic = buildTopic("/center/q12");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            // gw is optional; a null or empty gateway leaves only taskId in data. queryTaskDetail
            // and updateTaskGateway use the same rule.
            if (!TextUtils.isEmpty(gw)) {
                data.put("gw", gw);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryTaskDetail(int taskId, String gw) {
        String topic = buildTopic("/center/q8");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            if (!TextUtils.isEmpty(gw)) {
                data.put("gw", gw);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryTaskProgress(int taskId) {
        String topic = buildTopic("/center/q4");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Passes 0 as the third publishAny argument, where most requests pass 5000.
        // stopGatewayTask, cancelTask and stopTask do the same.
        return sendRequest(topic, request, 0L);
    }

    public static int queryTaskResult(int take, int taskId) {
        String topic = buildTopic("/center/q25");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            // The take parameter is sent under the key id. The publish argument of 120000 matches
            // executeSceneTask.
            data.put("id", take);
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 120000L);
    }

    public static int queryTaskList() {
        String topic = buildTopic("/center/q77");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 5000L);
    }

    public static int queryTaskStatus(int taskId) {
        String topic = buildTopic("/center/q32");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryTimedTasks(int current, int count, int start, int end) {
        String topic = buildTopic("/center/q86");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("start", current);
            data.put("max", count);
            // The time window is sent only when both bounds are positive. start 0 with end 100
            // sends just start and max.
            if (start > 0 && end > 0) {
                data.put("time_start", start);
                data.put("time_end", end);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryDeviceList() {
        String topic = buildTopic("/center/q43");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 5000L);
    }

    public static int queryDeviceInfo(String deviceSn) {
        String topic = buildTopic("/center/q7");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", deviceSn);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryScene(int sceneId) {
        String topic = buildTopic("/center/q30");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", sceneId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryAllScenes() {
        String topic = buildTopic("/center/q71");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 5000L);
    }

    public static int queryHomeAutomation() {
        String topic = buildTopic("/center/q63");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 8000L);
    }

    public static int executeScene(int sceneId) {
        String topic = buildTopic("/center/q29");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", sceneId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs a stored scene by id only. executeSceneTask instead sends the whole scene body.
        return sendRequest(topic, request, 8000L);
    }

    public static int executeSceneTask(SceneBean scene, int taskId) {
        String topic = buildTopic("/center/q24");
        JSONObject request = buildBaseRequest();
        // setSubmit(true) must run before toJson so the flag is set when the data is serialized.
        // The caller's SceneBean keeps the flag afterwards.
        scene.setSubmit(true);
        JSONObject data = scene.toJson();
        try {
            // taskId is added onto the object returned by toJson, alongside the scene's own
            // fields.
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 120000L);
    }

    public static int deleteAutomation(int id) {
        String topic = buildTopic("/center/q72");
        // buildKeyObject plus wrapDataRequest is a compact form of the usual builder, producing
        // data {id}. deleteScene and others use it too.
        JSONObject obj = buildKeyObject("id", id);

        return sendRequest(topic, wrapDataRequest(obj), 5000L);
    }

    public static int deleteSubgroup(int id) {
        String topic = buildTopic("/center/q41");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int deleteScene(int sceneId) {
        String topic = buildTopic("/center/q70");
        JSONObject obj = buildKeyObject("id", sceneId);

        return sendRequest(topic, wrapDataRequest(obj), 5000L);
    }

    public static int deleteRoomById(int roomId) {
        String topic = buildTopic("/center/q35");
        JSONObject request = buildBaseRequest();
        JSONObject payload = new JSONObject();
        try {
            payload.put("id", roomId);
            request.put("data", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Sends the same {id, name, icon} body as addSubgroup, updateSubgroup and editSubgroup. Only
     * the topic differs: q42 here, and q40, q37 and q39 for those.
     */
    public static int removeSubgroup(SubgroupBean subgroup) {
        String topic = buildTopic("/center/q42");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subgroup.getId());
            data.put("name", subgroup.getName());
            data.put("icon", subgroup.getIcon());
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Builds a config object and hands it to setDeviceConfig, which nests it as data.config beside
     * sn on topic q6. The arguments map to keys as written: place to room, detectTime to
     * nobodyDelay, classification to a76, levelStep to a77, fanSpeed to a118, fireStatus to i276
     * and fireTime to i277.
     */
    public static int setSensorParams(String sn, int place, int detectTime, double levelStep, float classification, int fanSpeed, int fireStatus, int fireTime) {
        JSONObject request = new JSONObject();
        try {
            request.put("room", place);
            request.put("nobodyDelay", detectTime);
            request.put("a76", classification);
            // JSONObject.put rejects NaN and infinite doubles with JSONException. A non-finite
            // classification or levelStep stops filling at that key, and the partial config is
            // still sent.
            request.put("a77", levelStep);
            request.put("a118", fanSpeed);
            request.put("i276", fireStatus);
            request.put("i277", fireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setDeviceConfig(sn, request);
    }

    public static int addSubgroup(SubgroupBean subgroup) {
        String topic = buildTopic("/center/q40");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subgroup.getId());
            data.put("name", subgroup.getName());
            data.put("icon", subgroup.getIcon());
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int sendPlaceInfo(PlaceInfoBean placeInfo) {
        // Builds the topic from the given place's mqtt id via buildTopicPath rather than
        // buildTopic, so currentPlace is not refreshed. usr then follows the previous buildTopic
        // call.
        String topic = buildTopicPath(placeInfo.getMqttId(), "/center/q33");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            // The data object is always empty; the request carries no place fields beyond the
            // topic itself.
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Published through publishByPlace with the place's env key as its first argument.
        return sendMqttAndGetSeq(placeInfo.getEnvKey(), topic, request, 5000L);
    }

    public static int sendComment(String content) {
        String topic = buildTopic("/center/q76");
        JSONObject obj = buildKeyObject("comment", content);
        // starter is fixed at 2, so the data is {comment: content, starter: 2}.
        putOptional(obj, "starter", 2);

        return sendRequest(topic, wrapDataRequest(obj), 5000L);
    }

    /**
     * type is handed to publishOnChannel; requestSeqTypeOne and requestSeqTypeTwo pass 1 and 2.
     * Data is always an empty object.
     */
    public static int sendMqttRequest(int type) {
        String topic = buildTopic("/center/q0");
        JSONObject data = new JSONObject();
        JSONObject request = wrapDataRequest(data);
        // Unlike sendRequest, an empty topic (no current place) returns -1 here before anything is
        // published.
        if (TextUtils.isEmpty(topic)) {
            return -1;
        }
        if (!MyMqttService.publishOnChannel(topic, request, 5000L, type)) {
            return -1;
        } else {
            return request.optInt("seq", -1);
        }
    }

    public static int syncPlaceInfo() {
        PlaceInfoBean place = LoginUtils.getCurrentPlace();
        // Without a current place nothing is published and -1 is returned.
        if (place == null) {
            return -1;
        } else {
            return sendPlaceInfo(place);
        }
    }

    public static int requestSeqTypeTwo() {
        return sendMqttRequest(2);
    }

    public static int requestSeqTypeOne() {
        return sendMqttRequest(1);
    }

    public static int updateSubgroup(SubgroupBean subgroup) {
        String topic = buildTopic("/center/q37");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subgroup.getId());
            data.put("name", subgroup.getName());
            data.put("icon", subgroup.getIcon());
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int updateRoom(RoomBean room) {
        // Sends the same {id, name, icon} body as saveRoom, but on topic q34 rather than q36.
        String topic = buildTopic("/center/q34");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", room.getId());
            data.put("name", room.getName());
            data.put("icon", room.getIcon());
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Adds a device on topic q73 with devType 20. gw, matrix and devType sit at data level, while
     * name, room, a4 and a129 come from the arguments and go into data.config. a192 and a193 are
     * moto_cape multiplied by 1.1 and 1.2, each passed through TimeFormatter.round3. All other
     * config values are fixed.
     */
    public static int addLightDevice(String gw, String matrix, String name, int names, String on_off, float moto_cape) {
        String topic = buildTopic("/center/q73");
        JSONObject request = buildBaseRequest();

        JSONObject data = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            data.put("gw", gw);
            data.put("matrix", matrix);
            data.put("devType", 20);
            data.put("manu", "acmevendor");

            payload.put("a4", on_off);
            payload.put("name", name); //设备名
            payload.put("room", names); //房间
            payload.put("a129", moto_cape);
            payload.put("a185", 1);
            payload.put("a186", 1);
            payload.put("a187", TimeFormatter.round3(0.018));
            payload.put("a188", TimeFormatter.round3(0.024));
            payload.put("a190", 1);
            payload.put("a191", 1);
            // The products are computed in double. moto_cape 20 gives about 22 and 24 before
            // TimeFormatter.round3 is applied.
            payload.put("a192", TimeFormatter.round3(moto_cape*1.1));
            payload.put("a193", TimeFormatter.round3(moto_cape*1.2));
            payload.put("a194", 5);
            payload.put("a196", 1);
            payload.put("a197", 1);
            payload.put("a198", 1);
            payload.put("a199", 250);
            payload.put("a200", 275);
            payload.put("a201", 190);
            payload.put("a202", 175);
            payload.put("a203", 5);
            payload.put("a204", 30);
            payload.put("a205", 1);
            payload.put("a206", 1);
            payload.put("a208", 85);
            payload.put("a209", 95);
            payload.put("a210", 5);
            payload.put("a212", 1);
            payload.put("a213", 1);
            // The whole settings block is nested under data.config, beside the identity fields at
            // data level.
            data.put("config", payload);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Uses the same q73 topic as addLightDevice but devType 3. Fixed identity strings and the a83
     * value sit at data level, while name, room, subgroup and openWay go into data.config.
     */
    public static int addPanelDevice(String gw, String matrix, String name, int names, int subgroup, int openWay) {
        String topic = buildTopic("/center/q73");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            data.put("gw", gw);
            data.put("matrix", matrix);
            data.put("L2", 0);
            data.put("devType", 3);
            data.put("manu", "acmevendor");
            data.put("model", "IVEC-1");
            data.put("iModel", "IVEC-1");
            data.put("hw", "none");
            data.put("version", "0.0.0.0");
            data.put("a83", "2404");
            payload.put("name", name);
            payload.put("room", names);
            payload.put("subgroup", subgroup);
            payload.put("openWay", openWay);
            data.put("config", payload);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Also on q73 with devType 11. Here name, room, a70 and a71 sit directly in data with no
     * config object, unlike the light and panel variants.
     */
    public static int addCurtainDevice(String gw, String matrix, String name, int room, int releaseTime, int attractTime) {
        String topic = buildTopic("/center/q73");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("gw", gw);
            data.put("matrix", matrix);
            data.put("devType", 11);
            data.put("manu", "acmevendor");
            data.put("model", "IVAC-X1");
            data.put("iModel", "IVAC-X1");
            data.put("hw", "none");
            data.put("version", "0.0.0.0");
            data.put("name", name);
            data.put("room", room);
            data.put("a70", releaseTime);
            data.put("a71", attractTime);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int updateTaskGateway(int taskId, String gw) {
        String topic = buildTopic("/center/q53");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            if (!TextUtils.isEmpty(gw)) {
                data.put("gw", gw);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int stopGatewayTask(int taskId) {
        String topic = buildTopic("/center/q54");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 0L);
    }

    /**
     * Sends setup data on topic q3: taskId, mode from selectRoom, room from places, a place block,
     * and an optional wifi block. It is published through publishByPlace with
     * MyMqttService.getLocalPlace() and 10000.
     */
    public static int createPlaceSetup(int selectRoom, int places, String ssid, String pwd, int taskId) {
        String topic = buildTopic("/center/q3");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        JSONObject placeObj = new JSONObject();
        JSONObject objA = new JSONObject();
        try {
            data.put("taskId", taskId);
            data.put("manu", "acmevendor");
            data.put("mode", selectRoom);
            data.put("room", places);
            // Relies on buildTopic above having just set currentPlace. With no selected place it
            // is null and these reads throw.
            placeObj.put("id", currentPlace.getId());
            // The concatenation sends addr as a string rather than as a number.
            placeObj.put("addr", "" + currentPlace.getMqttId());
            placeObj.put("admin", LoginUtils.getUserName());
            placeObj.put("name", currentPlace.getEnvName());
            data.put("place", placeObj);
            // The wifi object is added only when ssid is non-empty, and pwd is copied as given.
            if (!TextUtils.isEmpty(ssid)) {
                objA.put("ssid", ssid);
                objA.put("pwd", pwd);
                data.put("wifi", objA);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int seq = sendMqttAndGetSeq(MyMqttService.getLocalPlace(), topic, request, 10000L);

        return seq;
    }

    public static int cancelTask(int taskId) {
        String topic = buildTopic("/center/q13");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 0L);
    }

    public static int stopTask(int taskId) {
        String topic = buildTopic("/center/q9");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 0L);
    }

    public static int setWifiConfig(String ssid, String pwd) {
        // Uses the /local/ prefix with 10000, the same as queryLocalStatus.
        String topic = buildTopic("/local/q3");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("ssid", ssid);
            data.put("pwd", pwd);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 10000L);
    }

    public static int sendCommTypeZero(String meshId, int duration) {
        // Fixes commType to 0. sendCommTypeFour fixes it to 4, and both forward the id as gw.
        return sendCommType(0, meshId, duration);
    }

    public static int sendCommTypeFour(String net_id, int time) {
        return sendCommType(4, net_id, time);
    }

    public static int sendCommType(int commType, String meshId, int duration) {
        String topic = buildTopic("/center/q61");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("commType", commType);
            data.put("gw", meshId);
            data.put("duration", duration);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int editSubgroup(SubgroupBean subgroup) {
        String topic = buildTopic("/center/q39");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subgroup.getId());
            data.put("name", subgroup.getName());
            data.put("icon", subgroup.getIcon());
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int querySubgroup(int selectRoom) {
        String topic = buildTopic("/center/q38");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            // selectRoom is sent under the key id.
            data.put("id", selectRoom);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Wraps one id so rejoinDevices can send it as a one-element sns array.
     */
    public static int rejoinDevice(String id) {
        List<String> devArray = new ArrayList<>();
        devArray.add(id);
        return rejoinDevices(devArray);
    }

    /**
     * Shares topic q23 with queryDeviceFilter but adds rejoin 1 beside sns.
     */
    public static int rejoinDevices(List<String> sns) {
        String topic = buildTopic("/center/q23");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray(sns);
            data.put("sns", jsonArray);
            data.put("rejoin", 1);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int removeDevice(String targetId) {
        List<String> devArray = new ArrayList<>();
        devArray.add(targetId);
        return removeDevices(devArray);
    }

    /**
     * Always sends an sns array. An empty list still publishes "sns": [].
     */
    public static int removeDevices(List<String> sns) {
        String topic = buildTopic("/center/q57");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray(sns);
            data.put("sns", jsonArray);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    /**
     * Both moveDeviceToRoom and assignDeviceRoom delegate unchanged to setDeviceRoom, so each
     * publishes config {room}.
     */
    public static int moveDeviceToRoom(String sn, int mode) {
        return setDeviceRoom(sn, mode);
    }

    public static int assignDeviceRoom(String sn, int room) {
        return setDeviceRoom(sn, room);
    }

    public static int renameDevice(String targetSn, String name) {
        String topic = buildTopic("/center/q14");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", targetSn);
            data.put("name", name);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    /**
     * Central config writer on topic q6. The helpers below build a config object and pass it here.
     * For example, setDeviceRoom("A1", 3) publishes data {sn: "A1", config: {room: 3}}.
     */
    public static int setDeviceConfig(String sn, JSONObject config) {
        String topic = buildTopic("/center/q6");
        JSONObject request = buildBaseRequest();
        JSONObject object = new JSONObject();
        try {
            object.put("sn", sn);
            object.put("config", config);
            request.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int resetDevice(String targetSn) {
        String topic = buildTopic("/center/q55");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", targetSn);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    /**
     * room comes from room, a79 from oneKey and a80 from devType.
     */
    public static int setDevicePlace(String sn, int room, int devType, int oneKey) {
        JSONObject request = new JSONObject();
        try {
            request.put("room", room);
            request.put("a79", oneKey);
            request.put("a80", devType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setDeviceConfig(sn, request);
    }

    public static int setDeviceRoom(String sn, int room) {
        JSONObject request = new JSONObject();
        try {
            request.put("room", room);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setDeviceConfig(sn, request);
    }

    public static int setDeviceRoomBinding(String sn, int room, int devType) {
        // Passes null for the a63 list, so only room and a80 are sent.
        return setDeviceRoomWithAttrs(sn, room, devType, null);
    }

    /**
     * siIds is serialized by Gson into JSON text and parsed back into a JSONArray, so a63 holds
     * the Gson field layout of DeviceBean.A63. A null list omits a63.
     */
    public static int setDeviceRoomWithAttrs(String sn, int room, int devType, List<DeviceBean.A63> siIds) {
        JSONObject request = new JSONObject();
        try {
            request.put("room", room);
            request.put("a80", devType);
            if (siIds != null) {
                Gson jsonUtil = new Gson();
                JSONArray array = new JSONArray(jsonUtil.toJson(siIds));
                request.put("a63", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setDeviceConfig(sn, request);
    }

    public static int sendRoomAttrs(String sn, int room, int devType, JSONObject curtainFullSwitch) {
        JSONObject request = new JSONObject();
        try {
            request.put("room", room);
            request.put("a80", devType);
            // a99 is sent only for a non-null object; setDeviceRoomAttr passes null.
            if (!(curtainFullSwitch == null)) {
                request.put("a99", curtainFullSwitch);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setDeviceConfig(sn, request);
    }

    public static int setDeviceRoomAttr(String deviceSn, int place, int devType) {
        return sendRoomAttrs(deviceSn, place, devType, null);
    }

    public static int setDeviceAddress(String sn, int address) {
        String topic = buildTopic("/center/q83");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("addr", address);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int setDeviceNameDesc(String sn, int id, String name, String desc) {
        String topic = buildTopic("/center/q64");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("id", id);
            // name and desc travel under the short keys n and d.
            data.put("n", name);
            data.put("d", desc);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int setAutomationTargets(int devId, List<String> slaves, List<String> RfMac) {
        String topic = buildTopic("/center/q79");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            // devId is sent as aim. devices and deviceSubs are omitted when their lists are null
            // or empty.
            data.put("aim", devId);
            if (slaves != null && !slaves.isEmpty()) {
                data.put("devices", new JSONArray(slaves));
            }
            if (RfMac != null && !RfMac.isEmpty()) {
                data.put("deviceSubs", new JSONArray(RfMac));
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    /**
     * 设备恢复：扫描可替换的新子设备，应答 data 为 [{devType, sn, model}]
     */
    public static int scanDevices() {
        String topic = buildTopic("/center/q85");
        JSONObject request = buildBaseRequest();

        return sendRequest(topic, request, 10000L);
    }

    /**
     * Wraps value under the key name and sends it as the p parameter of sendDeviceWithParam.
     */
    public static <T> int setDeviceTimedValue(String sn, int opt, int on_off, String name, T value) {
        return sendDeviceWithParam(sn, opt, on_off, buildKeyObject(name, value));
    }

    /**
     * Builds data {sn, w: opt, i: on_off, p: param}, leaving out p when param is null. The timeout
     * is derived from opt.
     */
    public static int sendDeviceWithParam(String sn, int opt, int on_off, JSONObject param) {
        String topic = buildTopic("/center/q84");
        JSONObject request = buildKeyObject("sn", sn);
        putOptional(request, "w", opt);
        putOptional(request, "i", on_off);
        if (param != null) {
            putOptional(request, "p", param);
        }
        JSONObject data = wrapDataRequest(request);
        // timeout grows with the wait value, but never below 5 seconds
        long delay = (opt + 1) * 1000L;
        if (delay < 5000L) {
            delay = 5000L;
        }
        return sendRequest(topic, data, delay);
    }

    /**
     * Sends sn and action, plus one extra field chosen by key. An unknown key sends only sn and
     * action.
     */
    public static int setDeviceAction(String targetSn, int key, Object count) {
        String topic = buildTopic("/center/q56");
        JSONObject request = buildBaseRequest();
        JSONObject object = new JSONObject();
        try {
            object.put("sn", targetSn);
            object.put("action", key);
            // These casts unbox an Object, so count must be an Integer for the int cases and a
            // Double for volume. Another boxed type throws ClassCastException, which the
            // JSONException handler does not catch.
            if (key == DeviceBean.CMD_MUSIC_PLAY_SPEC) {
                object.put("id", (int) count);
            } else if (key == DeviceBean.CMD_MUSIC_PLAY_PROGRESS) {
                object.put("time", (int) count);
            } else if (key == DeviceBean.CMD_MUSIC_VOLUME) {
                object.put("volume", (double) count);
            } else if (key == DeviceBean.CMD_MUSIC_VOLUME_MUTE) {
                object.put("silent", (int) count);
            } else if (key == DeviceBean.CMD_MUSIC_PLAY_MODE) {
                object.put("mode", (int) count);
            }
            request.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    /**
     * Shares topic q74 with setDeviceProperty. This one sends the value under p, setDeviceProperty
     * under v.
     */
    public static int setDeviceValue(String deviceSn, int positive, Object negative) {
        String topic = buildTopic("/center/q74");
        JSONObject request = buildBaseRequest();
        JSONObject object = new JSONObject();
        try {
            object.put("sn", deviceSn);
            object.put("i", positive);
            object.put("p", negative);
            request.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static <T> int setDeviceProperty(String deviceSn, int key, T value) {
        String topic = buildTopic("/center/q74");
        JSONObject request = buildBaseRequest();
        JSONObject object = new JSONObject();
        try {
            object.put("sn", deviceSn);
            object.put("i", key);
            object.put("v", value);
            request.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    /**
     * snArray must be non-null. A single entry is routed to setDeviceProperty with a plain sn
     * field. Any other size, including zero, sends an sns array.
     */
    public static <T> int setDevicesProperty(List<String> snArray, int key, T value) {
        String topic;
        if (snArray.size() == 1) {
            return setDeviceProperty(snArray.get(0), key, value);
        } else {
            topic = buildTopic("/center/q74");
        }
        JSONObject request = buildBaseRequest();
        JSONObject object = new JSONObject();
        try {
            object.put("sns", new JSONArray(snArray));
            object.put("i", key);
            object.put("v", value);
            request.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int setDeviceAttribute(String sn, int mode) {
        JSONObject obj = new JSONObject();
        putOptional(obj, "a41", mode);

        // Sends i 39 with p {a41: mode} through setDeviceValue.
        return setDeviceValue(sn, 39, obj);
    }

    public static int setDeviceEnabled(String sn, int isExit) {
        String topic = buildTopic("/center/q50");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            // The isExit argument is what is sent as enable.
            data.put("enable", isExit);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int queryVoiceCommands(String sn) {
        String topic = buildTopic("/center/q44");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int setVoiceScene(String car, int sceneId) {
        String topic = buildTopic("/center/q46");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", car);
            data.put("id", sceneId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int setVoiceCommands(String car, List<VoiceBean> cmds) {
        String topic = buildTopic("/center/q48");
        JSONObject request = buildBaseRequest();
        JSONObject object = new JSONObject();
        try {
            object.put("sn", car);
            // The commands are serialized by VoiceBean.toJsonArray.
            object.put("cmds", VoiceBean.toJsonArray(cmds));
            request.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int setExtConfigs(String car, List<ExtConfigBean> voiceBeans) {
        String topic = buildTopic("/center/q66");
        JSONObject request = buildBaseRequest();
        JSONObject object = new JSONObject();
        try {
            object.put("sn", car);
            // The list is serialized by ExtConfigBean.toJsonArray and sent under the key list.
            object.put("list", ExtConfigBean.toJsonArray(voiceBeans));
            request.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int setVoiceCommand(String sn, VoiceBean cmd) {
        String topic = buildTopic("/center/q47");
        JSONObject request = buildBaseRequest();
        JSONObject object = new JSONObject();
        try {
            object.put("sn", sn);
            object.put("cmd", cmd.toJson());
            request.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int setVoiceCommandDetail(String sn, VoiceBean voiceBean) {
        String topic = buildTopic("/center/q45");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        JSONObject cmd = new JSONObject();
        try {
            data.put("sn", sn);
            cmd.put("enable", voiceBean.getEnable());
            cmd.put("id", voiceBean.getId());
            cmd.put("text", voiceBean.getText());
            cmd.put("rspId", voiceBean.getRspId());
            cmd.put("rspText", voiceBean.getRspText());
            cmd.put("type", voiceBean.getType());
            // sceneId is attached only when the command type is 1.
            if (voiceBean.getType() == 1)
                cmd.put("sceneId", voiceBean.getSceneId());
            data.put("cmd", cmd);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int saveRoom(RoomBean room) {
        String topic = buildTopic("/center/q36");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", room.getId());
            data.put("name", room.getName());
            data.put("icon", room.getIcon());
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    public static int renameScene(int id, String name) {
        String topic = buildTopic("/center/q27");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            data.put("name", name);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000L);
    }

    /**
     * Three cases. attr CMD_TC_MODE is checked first, so it always sends {a109: value}, even for
     * AC. Otherwise, typeType TC_MODE_AC goes straight to setDeviceProperty. All other attrs map
     * to a113 through a117. For example, CMD_TC_FH_ON for a non-AC type calls setDeviceValue(sn,
     * attr, {a113: value}).
     */
    public static <T> int sendDeviceSetting(String deviceSn, int typeType, int attr, T value) {
        JSONObject obj = new JSONObject();
        try {
            if (attr == DeviceBean.CMD_TC_MODE) {
                obj.put("a109", value);
            } else if (typeType == DeviceBean.TC_MODE_AC) {
                return setDeviceProperty(deviceSn, attr, value);
            } else {
                // An attr that matches none of these branches leaves obj empty, and it is still
                // sent as p.
                if (attr == DeviceBean.CMD_TC_FH_ON) {
                    obj.put("a113", value);
                } else if (attr == DeviceBean.CMD_TC_FH_TEMPERATURE) {
                    obj.put("a114", value);
                } else if (attr == DeviceBean.CMD_TC_FA_ON) {
                    obj.put("a115", value);
                } else if (attr == DeviceBean.CMD_TC_FA_SPEED) {
                    obj.put("a116", value);
                } else if (attr == DeviceBean.CMD_TC_FA_MODE) {
                    obj.put("a117", value);
                }
            }
        } catch (JSONException ex) {
            // Unlike the other builders, a JSONException here is rethrown as a RuntimeException
            // instead of being printed.
            throw new RuntimeException(ex);
        }

        return setDeviceValue(deviceSn, attr, obj);
    }

    /**
     * mode is sent as room, startLevel as a77, startMode as a110, endLevel as a111 and isTurn as
     * a112.
     */
    public static int setDeviceLevelParams(String sn, int mode, double startLevel, int startMode, int endLevel, int isTurn) {
        JSONObject request = new JSONObject();
        try {
            request.put("room", mode);
            request.put("a77", startLevel);
            request.put("a110", startMode);
            request.put("a111", endLevel);
            request.put("a112", isTurn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setDeviceConfig(sn, request);
    }

    public static int setRelayState(String targetSn, int mode, int door_relay) {
        String topic = buildTopic("/center/q68");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", targetSn);
            // mode becomes relay and door_relay becomes state.
            data.put("relay", mode);
            data.put("state", door_relay);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int setRelayStates(List<String> snArray, int mode, int door_relay) {

        // The same one-versus-many split as setDevicesProperty: one entry goes through
        // setRelayState with sn, otherwise an sns array is sent. The list must be non-null.
        if (snArray.size() == 1) {
            return setRelayState(snArray.get(0), mode, door_relay);
        } else {
            String topic = buildTopic("/center/q68");
            JSONObject request = buildBaseRequest();
            JSONObject data = new JSONObject();
            try {
                data.put("sns", new JSONArray(snArray));
                data.put("relay", mode);
                data.put("state", door_relay);
                request.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sendRequest(topic, request, 5000L);
        }
    }

    /**
     * Writes room, subgroup and openWay into the device config through setDeviceConfig.
     */
    public static int setDeviceSubgroupWay(String sn, int room, int subgroup, int openWay) {
        JSONObject request = new JSONObject();
        try {
            request.put("room", room);
            request.put("subgroup", subgroup);
            request.put("openWay", openWay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setDeviceConfig(sn, request);
    }

    public static int setDeviceRoomSubgroup(String deviceSn, int place, int oneKey) {
        JSONObject request = new JSONObject();
        try {
            request.put("room", place);
            // oneKey is sent as subgroup.
            request.put("subgroup", oneKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setDeviceConfig(deviceSn, request);
    }

    public static int saveAutomation(AutomationBean automationBean) {
        String topic = buildTopic("/center/q69");
        // The automation's own toJson output becomes data unchanged.
        JSONObject obj = automationBean.toJson();

        return sendRequest(topic, wrapDataRequest(obj), 5000L);
    }

    public static int setButtonAction(String targetSn, int key, int which) {
        String topic = buildTopic("/center/q19");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", targetSn);
            data.put("button", key);
            data.put("action", which);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int setCurtainActionList(List<String> snArray, int motor_type, double str_num) {
        // The -1 subgroup and room never reach the request, because setCurtainAction prefers sns
        // or sn when either is present.
        if (snArray.size() == 1) {
            return setCurtainAction(snArray.get(0), null, -1, -1, motor_type, str_num);
        }

        return setCurtainAction(null, snArray, -1, -1, motor_type, str_num);
    }

    public static int setCurtainActionSn(String targetSn, int lib, int room, int motor_type, double str_num) {
        return setCurtainAction(targetSn, null, lib, room, motor_type, str_num);
    }

    /**
     * 窗帘控制
     */
    public static int setCurtainAction(String deviceSn, List<String> snArray, int subgroup, int room, int motor_type, double str_num) {
        // The target is chosen in order: a non-empty snArray, then a non-empty deviceSn, and only
        // then subgroup plus room. The action is always sent, and str_num is used only for the
        // travel and angle actions.
        String topic = buildTopic("/center/q21");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            if (snArray != null && !snArray.isEmpty()) {
                data.put("sns", new JSONArray(snArray));
            } else if (!TextUtils.isEmpty(deviceSn)) {
                data.put("sn", deviceSn);
            } else {
                data.put("subgroup", subgroup);
                data.put("room", room);
            }
            data.put("action", motor_type);
            if (motor_type == DeviceBean.CMD_CURTAIN_TRAVEL)//3.开到指定位置
                data.put("travel", str_num);
            if (motor_type == DeviceBean.CMD_CURTAIN_ANGLE)//11.切换到指定角度
                data.put("angle", str_num);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    /**
     * The target is chosen as in setCurtainAction. Only the first of on, level, kelvin, rgb,
     * levelStep and kelvinStep whose argument is not -1 is sent. For example, motor_type -1,
     * str_num 50 and kelvin 3000 send only level 50.
     */
    public static int setLightControl(String sn, List<String> snArray, int subgroup, int room, int motor_type, double str_num, int kelvin, int rgb, double timeStep, double listValue, int transTime, boolean residue) {
        String topic = buildTopic("/center/q20");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            if (snArray != null && !snArray.isEmpty()) {
                data.put("sns", new JSONArray(snArray));
            } else if (!TextUtils.isEmpty(sn)) {
                data.put("sn", sn);
            } else {
                data.put("subgroup", subgroup);
                data.put("room", room);
            }
            // residue adds over 1; false leaves the key out.
            if (residue) {
                data.put("over", 1);
            }
            if (motor_type != -1)//开关
                data.put("on", motor_type);
            else if (str_num != -1)//调整亮度
                data.put("level", str_num);
            else if (kelvin != -1)//色温
                data.put("kelvin", kelvin);
            else if (rgb != -1)//RGB
                data.put("rgb", rgb);
            else if (timeStep != -1)//调整亮度,持续调整
                data.put("levelStep", timeStep);
            else if (listValue != -1)//调整色温,持续调整
                data.put("kelvinStep", listValue);
            // transTime is independent of the value chain and is added whenever it is not -1.
            if (transTime != -1)
                data.put("transTime", transTime);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int sendLightControl(String sn, int subgroup, int room, int openWay, double str_num, int kelvin, int rgb, boolean residue) {
        // openWay fills the on slot. The step values and transTime are passed as -1, so they are
        // dropped.
        return setLightControl(sn, null, subgroup, room, openWay, str_num, kelvin, rgb, -1, -1, -1, residue);
    }

    public static int sendLightCommands(List<String> snArray, int motor_type, double str_num, int kelvin, int rgb, boolean residue) {
        // One entry is sent with a plain sn field, any other size as an sns array. The list must
        // be non-null.
        if (snArray.size() == 1) {
            return setLightControl(snArray.get(0), null, -1, -1, motor_type, str_num, kelvin, rgb, -1, -1, -1, residue);
        }
        return setLightControl(null, snArray, -1, -1, motor_type, str_num, kelvin, rgb, -1, -1, -1, residue);
    }

    public static int setTaskEnable(int id, int isEnable, int taskId) {
        String topic = buildTopic("/center/q26");
        JSONObject request = buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            // isEnable is sent as enable together with both ids.
            data.put("enable", isEnable);
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000L);
    }

    public static int bindDeviceId(String targetSn, int id) {
        String topic = buildTopic("/center/q65");
        JSONObject obj = buildKeyObject("sn", targetSn);
        // Produces data {sn: targetSn, id}.
        putOptional(obj, "id", id);

        return sendRequest(topic, wrapDataRequest(obj), 5000L);
    }

    /**
     * Matches on the suffix alone, so any prefix qualifies. topic must be non-null.
     */
    public static boolean isDeviceEventTopic(String topic) {
        String endTopic = "/event/3";
        return topic.endsWith(endTopic);
    }

    public static boolean isLightEventTopic(String topic) {
        String endTopic = "/event/5";
        return topic.endsWith(endTopic);
    }

    /**
     * True when either event suffix matches.
     */
    public static boolean isTopicOfEvent(String topic) {//事件
        return (isDeviceEventTopic(topic) || isLightEventTopic(topic));
    }

    /**
     * True only for an s/…/event/env topic whose data object has a sessionId other than this
     * login's token and whose type is transfer or delete. A missing data object gives false.
     */
    public static boolean isTransferOrDeleteEvent(String topic, JSONObject content) {
        if (topic.startsWith("s/") && topic.endsWith("/event/env")) {
            JSONObject envObj = JsonUtils.getJSONObject(content, "data", null);
            if (envObj == null) {
                return false;
            }
            String sessionId = JsonUtils.getString(envObj, "sessionId", "");
            // Events carrying this login's own session token are ignored.
            if (sessionId.equals(LoginUtils.getSessionToken())) {
                return false;
            }
            String type = JsonUtils.getString(envObj, "type", "");
            return type.equals("transfer") || type.equals("delete");
        } else {
            return false;
        }
    }

    /**
     * Requires both the A/ prefix, the same one used in rspTo, and the /center/logout suffix.
     */
    public static boolean isLogoutTopic(String topic) {
        String endTopic = "/center/logout";

        return topic.startsWith("A/") && topic.endsWith(endTopic);
    }

    /**
     * seq comes from MyMqttService.nextSeq() and is later read back as the method's result. usr is
     * added only when currentPlace is set, which depends on the last buildTopic call. rspTo is A/
     * plus the session timestamp.
     */
    public static JSONObject buildBaseRequest() {
        JSONObject object = new JSONObject();
        try {
            object.put("seq", MyMqttService.nextSeq());
            if (currentPlace != null) {
                object.put("usr", LoginUtils.getUserName());
            }
            object.put("rspTo", "A/" + LoginUtils.getSessionTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Unlike sendRequest, this goes through publishByPlace with a separate place argument. It
     * returns the request's seq on success and -1 otherwise.
     */
    public static int sendMqttAndGetSeq(String topic, String path, JSONObject param, long timeout) {
        if (MyMqttService.publishByPlace(topic, path, param, timeout)) {
            return param.optInt("seq", -1);
        }
        return -1;
    }

    /**
     * A null data leaves out the data key. Any other value is stored as is, whether a JSONObject,
     * a JSONArray or a plain value.
     */
    public static <T> JSONObject wrapDataRequest(T data) {
        JSONObject obj = buildBaseRequest();
        if (data != null) {
            try {
                obj.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * The generic value resolves to put(String, Object), so primitives are boxed. Any
     * JSONException is swallowed and the object comes back without the key.
     */
    public static <T> JSONObject buildKeyObject(String key, T value) {
        JSONObject data = new JSONObject();
        try {
            data.put(key, value);
        } catch (JSONException el) {
        }
        return data;
    }

    /**
     * Returns the same object so calls can be chained. Failures are swallowed, leaving obj
     * unchanged.
     */
    public static <T> JSONObject putOptional(JSONObject obj, String key, T value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
        }
        return obj;
    }

    public static String buildTopicPath(long placeId, String path) {
        // Place id 12 with path /center/q5 gives P/12/center/q5.
        return "P/" + placeId + path;
    }

    public static String buildTopic(String path) {
        // Refreshes the shared currentPlace as a side effect. With no current place it returns an
        // empty topic, which callers pass on to the publish call.
        currentPlace = LoginUtils.getCurrentPlace();
        if (currentPlace == null) {
            return "";
        }
        return buildTopicPath(currentPlace.getMqttId(), path);
    }

    /**
     * extra is passed through to publishAny unchanged. The result is the seq already stored in
     * data, or -1 when publishing reports failure or data has no seq.
     */
    public static int sendRequest(String topic, JSONObject data, long extra) {
        if (MyMqttService.publishAny(topic, data, extra)) {
            int seq = data.optInt("seq", -1);
            return seq;
        }
        return -1;
    }

}
