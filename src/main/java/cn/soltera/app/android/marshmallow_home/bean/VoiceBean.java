/*
 * Describes one voice command: the spoken text, the reply, an optional scene trigger and an enable
 * flag. isValid checks the fields needed before use. toJson writes the fields under fixed keys,
 * and toJsonArray and toString build on it.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 语音
public class VoiceBean {
    public final static int ID_MIN = 1;
    public final static int ID_MAX = 128;

    // 语音id， [1-128]
    public int id = 0;
    // 语音命令文本
    public String text = "";

    // 语音回复文本 id
    public int rspId = 0;
    // 语音回复文本
    public String rspText = "";

    // 命令类别，1:调用指定场景id
    public int type = 0;

    // 场景id
    public int sceneId = 0;
    // 场景文本
    public String sceneName = "";

    // 使能语音命令
    public int enable = 1;

    public VoiceBean() {

    }

    public int getEnable() {
        return enable;
    }

    public int getId() {
        return id;
    }

    public int getRspId() {
        return rspId;
    }

    public String getRspText() {
        return rspText;
    }

    public int getSceneId() {
        return sceneId;
    }

    public String getSceneName() {
        return sceneName;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled(){
        // Only exactly 1 counts as enabled, so 0 or any other value means disabled.
        return this.enable == 1;
    }

    public boolean isValid(){
        // Only lower bounds are checked here: id and rspId must be at least 1 and text must be
        // non-empty.
        if (id < 1) {
            return false;
        }
        if (rspId < 1) {
            return false;
        }
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // 类型检查
        if (type == 1) {
            // 需要有效的场景id
            if (sceneId < 1) {
                return false;
            }
        }
        return true;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRspId(int rspId) {
        this.rspId = rspId;
    }

    public void setRspText(String rspText) {
        this.rspText = rspText;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static JSONArray toJsonArray(List<VoiceBean> list) {
        JSONArray json_array = new JSONArray();
        // The list must be non-null, and the output keeps the list's order.
        for (VoiceBean voice : list) {
            json_array.put(voice.toJson());
        }
        return json_array;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // sceneName is never written, so only the scene id travels in the JSON.
            json.put("enable", getEnable());
            json.put("id", getId());
            json.put("text", getText());
            json.put("rspId", getRspId());
            json.put("rspText", getRspText());
            json.put("type", getType());
            // Commands of any type other than 1 carry no sceneId key at all.
            if (getType() == 1)
                json.put("sceneId", getSceneId());
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public String toString() {
        // Gives the same compact JSON text that toJson builds.
        JSONObject json = toJson();
        return json.toString();
    }
}
