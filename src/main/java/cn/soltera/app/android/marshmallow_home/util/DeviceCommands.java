package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device requests to the current place's gateway for the ILight add flow; each returns the request seq
 * (-1 = not sent).
 */
public class DeviceCommands {

    public static int addTaskId = -1;

    // Starts adding ILight lights (q8) as task taskId, on gateway gwMac or automatically.
    public static int addILight(int taskId, String gwMac, boolean auto, int roomId, int subgroupId) {
        String topic = DeviceUpdateApi.buildTopic("/center/q8");
        JSONObject request = DeviceUpdateApi.buildBaseRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            if (!TextUtils.isEmpty(gwMac)) {
                data.put("gw", gwMac);
            }
            data.put("phyType", 0);
            data.put("appType", 1);
            data.put("series", "ILight");
            data.put("method", auto ? 1 : 0);
            JSONObject config = new JSONObject();
            config.put("room", roomId);
            config.put("subgroup", subgroupId);
            data.put("config", config);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTaskId = taskId;
        return DeviceUpdateApi.sendRequest(topic, request, 5000L);
    }

    // Asks how far the add task has come (q4): the answer carries the lights found so far.
    public static int queryILightCount(int taskId) {
        return DeviceUpdateApi.queryTaskProgress(taskId);
    }

    // Stops the running add task (q9).
    public static void cancelAddILight() {
        if (addTaskId != -1) {
            DeviceUpdateApi.stopTask(addTaskId);
            addTaskId = -1;
        }
    }
}
