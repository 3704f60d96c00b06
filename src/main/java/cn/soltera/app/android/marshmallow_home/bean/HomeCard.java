/*
 * Holds the data for one card, which can be a single device, a subgroup of a device type or a
 * scene, and writes it as JSON. The kind is not stored but derived: devType 99 marks a scene,
 * otherwise an empty sn marks a subgroup, otherwise the card is one device identified by sn.
 * toJson, getKey and isReachable all branch on that same classification, so changing sn, devType
 * or scene changes which fields are written and which key finds the card. updateFromDevice and
 * updateFromScene refresh the live fields from a DeviceBean or SceneBean, and the static helpers
 * serialize lists and look cards up by key.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCard {
    private static final String TAG = HomeCard.class.getSimpleName();

    public boolean on;
    public int room;
    public int devType;
    public int subgroup;
    public int scene;
    public int icon;
    public String sn;
    public String name;
    public String roomName;
    public int state;
    public double level;
    public double travel;
    public boolean small;
    public float power;
    public float temperature;
    public int tcMode;
    public int lx;
    public String playingName;
    public String model;

    public double getLevel() {
        return level;
    }

    public void setLevel(double level) {
        this.level = level;
    }

    public double getTravel() {
        return travel;
    }

    public void setTravel(double travel) {
        this.travel = travel;
    }

    public int getDevType() {
        return devType;
    }

    public boolean isOn() {
        return on;
    }

    public String getName() {
        return name;
    }

    public String getSn(){
        return sn;
    }

    public int getSubgroup() {
        return subgroup;
    }

    public int getRoom() {
        return room;
    }


    public int getScene() {
        return scene;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * Base constructor. on, level, travel and the other live values keep their Java defaults until
     * a setter or updateFromDevice runs, and sn stays null, so a card built only through this
     * constructor counts as a subgroup unless devType is 99.
     */
    public HomeCard(int room, int devType, int state, String name, String roomName) {
        this.room = room;
        this.devType = devType;
        this.name = name;
        this.roomName = roomName;
        this.state = state;
    }

    public HomeCard(int room, int devType, int state, String name, String roomName, String sn) {
        this(room, devType, state, name, roomName);
        this.sn = sn;
    }

    /**
     * Passes state 1 and no sn, so the card is a subgroup for any devType other than 99.
     */
    public HomeCard(int room, int devType, String name, String roomName, int subgroup) {
        this(room, devType, 1, name, roomName);
        this.subgroup = subgroup;
    }

    /**
     * Fixes devType to 99, the value isScene tests, so cards built here are always scenes.
     */
    public HomeCard(int room, String name,String roomName, int scene, int icon) {
        this(room, 99, 1, name,roomName);
        this.scene = scene;
        this.icon = icon;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRoom(int room){
        this.room = room;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public boolean isSmall() {
        return small;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getTcMode() {
        return tcMode;
    }

    public void setTcMode(int tcMode) {
        this.tcMode = tcMode;
    }

    public int getLx() {
        return lx;
    }

    public void setLx(int lx) {
        this.lx = lx;
    }

    public String getPlayingName() {
        return playingName;
    }

    public void setPlayingName(String playingName) {
        this.playingName = playingName;
    }

    /**
     * Writes the common fields, then exactly one identity group (scene and icon, or subgroup, or
     * sn), then at most one value field chosen by devType. A devType not listed below, such as 2
     * or 99, adds no value field. On JSONException the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room", room);
            jsonObject.put("small", small);
            jsonObject.put("name", name);
            jsonObject.put("roomName", roomName);
            jsonObject.put("devType", devType);
            jsonObject.put("on", on);
            jsonObject.put("state", state);
            // Scene is tested first, so a scene with an empty sn is written as a scene and not as
            // a subgroup.
            if (isScene()) {
                jsonObject.put("scene", scene);
                jsonObject.put("icon", icon);
            } else if (isSubgroup()) {
                jsonObject.put("subgroup", subgroup);
            } else {
                jsonObject.put("sn", sn);
            }
            if (devType == 1) {
                jsonObject.put("level", level);
            } else if (devType == 3) {
                jsonObject.put("travel", travel);
            } else if(devType == 11){
                jsonObject.put("temperature", temperature);
            } else if(devType == 5){
                jsonObject.put("playingName", playingName);
            } else if(devType == 9){
                jsonObject.put("tcMode", tcMode);
            } else if(devType == 7){
                jsonObject.put("lx", lx);
            } else if(devType == 20){
                jsonObject.put("model", model);
                jsonObject.put("power", power);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * 状态切换
     */
    public void toggleOn() {
        on = !on;
    }

    /**
     * 本地设备与手机存储的HomeCard保持同步
     */
    public void updateFromDevice(DeviceBean db) {

        // Only a device with a non-empty sn overwrites state, name and room. Otherwise those keep
        // their old values, while the type-specific values below are still copied.
        if (!db.isSnEmpty()) {//判断sn是否为空

            setState(db.getState());//状态
            setName(DeviceBean.getShownName(db));//名称
            setRoom(db.getRoom());//房间

        }
        // Branches on this card's own devType, not on the device's. For a type not listed here, on
        // and the value fields stay unchanged.
        if (devType == 1) {
            setLevel(db.getLevel());
            setOn(db.isOn());
        } else if (devType == 3) {
            setTravel(db.getTravel());
            setOn(db.isTravelPositive());
        } else if (devType == 2) {
            setOn(db.isAnyRelayOn());
        } else if (devType == 5) {
            setPlayingName(db.getPlayingName(""));
            setOn(db.isPlaying());
        } else if (devType == 20) {
            setModel(db.getModel());
            setOn(db.isAlternate41());
            setPower(db.getMetric164());
        } else if (devType == 11) {
            setOn(db.isSwitchOn());
            setTemperature(db.getTargetTemperature());
        } else if (devType == 9) {
            setOn(db.isControlOn());
            setTcMode(db.getControlType());
        } else if (devType == 7) {
            setOn(db.isOccupied());
            setLx(db.getPriority());
        }

    }

    /**
     * Returns true only when icon or room differ. A changed name alone returns false, although it
     * is still copied. on is always forced to true.
     */
    public boolean updateFromScene(SceneBean scene) {

        boolean change = icon != scene.getIcon() || room != scene.getRoom();

        icon = scene.getIcon();
        room = scene.getRoom();
        name = scene.getName();
        setOn(true);

        return change;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean isSubgroup() {
        // TextUtils.isEmpty treats null and "" alike, so a card with no sn is a subgroup unless it
        // is a scene.
        return !isScene() && TextUtils.isEmpty(sn);
    }

    public boolean isScene() {
        return devType == 99;
    }

    public boolean isReachable() {

        //subgroup and scene are never reported as reachable
        if (isSubgroup() || isScene()) {
            return false;
        }

        // For a single device, reachability is decided by DeviceBean.isZeroValue on the stored
        // state.
        return DeviceBean.isZeroValue(state);
    }

    /**
     * Examples: a scene 5 in room 2 gives "2:5", light subgroup 3 (devType 1) in room 2 gives
     * "2:1:3", and device sn "A1" in room 0 gives "0:A1". Because room is part of the key, moving
     * a card to another room changes its key.
     */
    public String getKey() {
        //hc key连接符 房间号：设备type：subgroup/sn
        String key = room + ":";

        if (isScene()) {//如果是场景 就拿到创建得时候的情景号
            key += scene;
        } else if (isSubgroup()) {//查询是否是分组，如果是，就拿到对应的组号、
            key += devType + ":" + subgroup;
        } else {
            key += sn;
        }
        return key;
    }


    public static String toJsonString(List<HomeCard> list) {
        return toJsonArray(list).toString();
    }

    /**
     * list must not be null. The array keeps the list order.
     */
    public static JSONArray toJsonArray(List<HomeCard> list) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            jsonArray.put(list.get(i).toJson());
        }
        return jsonArray;
    }

    /**
     * Matches by key, not by identity, so any card with the same room, kind and id counts as
     * contained.
     */
    public static boolean containsCard(List<HomeCard> list, HomeCard hc) {
        String key = hc.getKey();
        return findByKey(list, key) != null;
    }

    /**
     * Linear scan that recomputes each card's key and returns the first match, or null when none
     * matches.
     */
    public static HomeCard findByKey(List<HomeCard> list, String key) {
        for (HomeCard hc : list) {
            if (hc.getKey().equals(key)) {
                return hc;
            }
        }
        return null;
    }
}
