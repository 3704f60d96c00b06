/*
 * Keeps an in-memory list of rooms for the current place, with their lights, curtains, switches,
 * music players, scenes, power figures, sensors and AC units, and moves that list to and from
 * JSON. Incoming arrays go through mergeFromJson, which marks every cached room and section as
 * deleted, updates or creates whatever the JSON names, removes what stayed marked and then
 * re-sorts. saveToPrefs writes the result under a key built from the current place's id, and
 * loadRooms reads it back when the list is empty. The nested classes serialize themselves with
 * toJson in the shape mergeFromJson reads, so a saved list can be merged back. The setters for
 * expand, favorite and focus device save at once, and buildRoomSummaries builds a reduced request
 * for the expanded room.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import com.blankj.utilcode.util.SPUtils;

//房间对象
public class HomeRoomBean {
    private static final String TAG = "HomeRoomBean";
    /**
     * The one shared store of rooms; every static method reads or changes this list. Only clearAll
     * empties it, and loadRooms skips reading storage while the list holds anything.
     */
    private static final List<HomeRoomBean> list = new ArrayList<>();
    /**
     * Created lazily by getSpUtils, so the named preference store is opened on first use.
     */
    private static SPUtils spUtils = null;
    /**
     * Device-type codes used by focusDevice, hasDeviceType and getFocusDeviceType. The values are
     * not contiguous, so code must compare against these constants rather than assume a range.
     */
    public static final int FOCUS_DEVICE_LIGHT = 1;
    public static final int FOCUS_DEVICE_CURTAIN = 2;
    public static final int FOCUS_DEVICE_SWITCH = 3;
    public static final int FOCUS_DEVICE_MUSIC = 4;
    public static final int FOCUS_DEVICE_AC = 8;
    public static final int FOCUS_DEVICE_SENSOR = 7;
    public static final int FOCUS_DEVICE_SCENE = 99;
    /**
     * hasDeviceType matches FOCUS_DEVICE_POWER against the Green section, so a room that has power
     * figures can be focused on it.
     */
    public static final int FOCUS_DEVICE_POWER = 98;
    public int id;
    public int icon;
    public String name;
    /**
     * isFavorite treats any positive value as favorited, and compareRooms orders favorites by this
     * value ascending.
     */
    public long favoriteTime;//收藏时间, 0表示未收藏
    public boolean expand;//是否展开
    /**
     * May name a type the room no longer has. Read it through getFocusDeviceType, which falls back
     * to the first type that is present.
     */
    public int focusDevice;//优先展示的设备类型
    public boolean deleted;//合并时标记, 合并后仍为true的会被移除
    public Lights lights;
    public Switches switches;
    public Musics musics;
    public Scenes scenes;
    public Green green;
    public Sensors sensors;
    public AC ac;
    public Curtains curtains;
    /**
     * A new room starts collapsed and unfavorited, with focusDevice 0 and no device sections;
     * mergeFromJson fills in the rest.
     */
    public HomeRoomBean(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }
    /**
     * Serializes rooms in the current list order, which after mergeFromJson is the sortAll order.
     * Each entry is the room's own toJson.
     */
    public static JSONArray toJsonArray() {
        JSONArray rooms = new JSONArray();
        for(int i = 0; i < list.size(); i++) {
            JSONObject json = list.get(i).toJson();
            rooms.put(json);
        }
        return rooms;
    }

    /**
     * Merges first so that saveToPrefs stores the merged, sorted list rather than the raw input. A
     * null array leaves the list unchanged but still saves it.
     */
    public static void applyJsonAndSave(JSONArray rooms) {
        mergeFromJson(rooms);
        saveToPrefs();
    }
    /**
     * Linear scan by id that returns the first match or null. mergeFromJson uses it to decide
     * between updating a room and creating one.
     */
    public static HomeRoomBean findRoomById(int id) {
        for(HomeRoomBean inst : list) {
            if(inst.matchesId(id)) {
                return inst;
            }
        }
        return null;
    }
    /**
     * Gives the position of the room with the same id, compared through isSameRoom. When no room
     * matches, the result is 0, the same value a match at the first position gives.
     */
    public static int indexOfRoom(HomeRoomBean inst) {
        int count = list.size();
        for (int i = 0; i < count; i++) {
            if (list.get(i).isSameRoom(inst)) {
                return i;
            }
        }
        return 0;
    }
    /**
     * Returns null when the room is unknown, has no switches section, or has no switch with the
     * given sn. Otherwise it returns the first switch whose sn equals it.
     */
    public static Switch findSwitch(int roomId, String sn) {
        HomeRoomBean inst = findRoomById(roomId);
        if(inst == null || !inst.isSwitchesReady(true)) {
            return null;
        }
        for(Switch sw : inst.getSwitchList()) {
            if(sw.matchesSn(sn)) {
                return sw;
            }
        }
        return null;
    }
    public static void dumpData(String prefix) {
        String message = "dumpData:" + prefix + toJsonString();
    }
    /**
     * Always writes the room's own fields, and writes each device section only when it is present,
     * so a room with no lights has no "lights" key. AC goes under the upper-case key "AC", which
     * is the key mergeFromJson reads. On a JSONException the trace is printed and the partly
     * filled object is returned.
     */
    public  JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("icon", icon);
            json.put("name", name);
            json.put("favoriteTime", favoriteTime);
            json.put("expand", expand);
            json.put("focusDevice", focusDevice);
            if(hasLights()) {
                json.put("lights", lights.toJson());
            }
            if(hasCurtains()) {
                json.put("curtains", curtains.toJson());
            }
            if(hasSwitches()) {
                json.put("switches", switches.toJson());
            }
            if(hasMusics()) {
                json.put("musics", musics.toJson());
            }
            if(hasScenes()) {
                json.put("scenes", scenes.toJson());
            }
            if(hasGreen()) {
                json.put("green", green.toJson());
            }
            if(hasSensors()) {
                json.put("sensors", sensors.toJson());
            }
            if(hasAc()) {
                json.put("AC", ac.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Builds a compact array for only those rooms that are expanded or whose focus is music. Each
     * entry holds the room id plus one keyed object for the focus type. Returns null when the list
     * is empty. For lights and curtains, only the id of the first expanded subgroup is sent; other
     * types get an empty devices or list array. A focus of FOCUS_DEVICE_POWER, or 0 when the room
     * has no sections, gives an object with only the id.
     */
    public static JSONArray buildRoomSummaries() {
        if (list == null || list.size() == 0) {
            return null;
        }
        JSONArray rooms = new JSONArray();
        int i = 0;
        try {
            for (HomeRoomBean inst : list) {
                // Example: of three rooms, one expanded with focus on lights and one collapsed
                // with focus on music both produce entries, while a collapsed room focused on
                // switches is skipped.
                if (!inst.isExpand() && inst.getFocusDeviceType() != FOCUS_DEVICE_MUSIC) { //!expend 且不在音乐面板
                    continue;
                }
                JSONObject room = new JSONObject();        // room
                room.put("id", inst.getId());
                if (inst.getFocusDeviceType() == FOCUS_DEVICE_LIGHT) {//灯
                    JSONObject lights = new JSONObject();    // - lights
                    JSONArray subgroups = new JSONArray();    // - subgroups:array
                    // getFocusDeviceType returns FOCUS_DEVICE_LIGHT only when lights exist, so
                    // this list is never null inside this branch.
                    if (inst.getLightsSubgroups() != null) {//灯分组
                        for (LightsSubgroup subgroup : inst.getLightsSubgroups()) {//第一个展开的分组
                            if (!subgroup.isExpand()) {
                                continue;
                            }
                            JSONObject subgroupJson = new JSONObject();
                            subgroupJson.put("id", subgroup.getId());
                            // Putting at index 0 and then breaking keeps at most one subgroup in
                            // the array; with no subgroup expanded the array stays empty.
                            subgroups.put(0, subgroupJson);
                            break;
                        }
                    }
                    lights.put("subgroups", subgroups);
                    room.put("lights", lights);//content
                } else if (inst.getFocusDeviceType() == FOCUS_DEVICE_CURTAIN) {//窗帘
                    JSONObject curtains = new JSONObject();    // - curtains
                    JSONArray subgroups = new JSONArray();    // - subgroups:array
                    // No null check is needed: the curtain focus is returned only when the
                    // curtains section exists, so getCurtainsSubgroups gives that section's list.
                    for (CurtainsSubgroup subgroup : inst.getCurtainsSubgroups()) {
                        if (!subgroup.isExpand()) {
                            continue;
                        }
                        JSONObject subgroupJson = new JSONObject();
                        subgroupJson.put("id", subgroup.getId());
                        subgroups.put(0, subgroupJson);
                        break;
                    }
                    curtains.put("subgroups", subgroups);
                    room.put("curtains", curtains);
                } else if (inst.getFocusDeviceType() == FOCUS_DEVICE_SWITCH) {//开关
                    // Parsing a fresh JSONObject from a literal gives each room its own empty
                    // devices array instead of a shared one.
                    JSONObject switchesJson = new JSONObject("{\"devices\":[]}");// devices:array
                    room.put("switches", switchesJson);

                } else if (inst.getFocusDeviceType() == FOCUS_DEVICE_MUSIC) {//音乐
                    JSONObject musicsJson = new JSONObject("{\"devices\":[]}");// devices:array
                    room.put("musics", musicsJson);
                } else if (inst.getFocusDeviceType() == FOCUS_DEVICE_SCENE) {//场景
                    JSONObject sceneJson = new JSONObject("{\"list\":[]}");// list:array
                    room.put("scenes", sceneJson);
                } else if (inst.getFocusDeviceType() == FOCUS_DEVICE_SENSOR) {//传感器
                    JSONObject sceneJson = new JSONObject("{\"devices\":[]}");// devices:array
                    room.put("sensors", sceneJson);
                } else if (inst.getFocusDeviceType() == FOCUS_DEVICE_AC) {//AC
                    JSONObject acJson = new JSONObject("{\"devices\":[]}");// devices:array
                    room.put("AC", acJson);
                }
                // The counter advances only for rooms that are emitted, so the output array has no
                // gaps.
                rooms.put(i++, room);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rooms;
    }
    /**
     * Orders lights by name, placing an empty or null name before the other side, and falls back
     * to sn when names are equal. Example: two lights named "Desk" with sn "B2" and "A1" put A1
     * first, and a light named "" comes before "Desk". When names tie, both sns must be non-null.
     */
    public static int compareLights(Light lhs, Light rhs) {
        if (TextUtils.isEmpty(lhs.getName())) {
            return -1;
        }
        if (TextUtils.isEmpty(rhs.getName())) {
            return 1;
        }
        int result = lhs.getName().compareTo(rhs.getName());
        return result != 0 ? result : lhs.getSn().compareTo(rhs.getSn());
    }
    /**
     * Plain name order for scenes; both names must be non-null.
     */
    public static int compareScenes(Scene lhs, Scene rhs) {
	return lhs.getName().compareTo(rhs.getName());
    }
    /**
     * Same lookup pattern as findSwitch: returns null for an unknown room, a room with no AC
     * section, or no sn match.
     */
    public static ACDevice findAcDevice(int roomId, String ACSn) {
        HomeRoomBean inst = findRoomById(roomId);
        if(inst == null || !inst.isAcReady(true)) {
            return null;
        }
        for(ACDevice ac : inst.getAcDevices()) {
            if(ac.matchesSn(ACSn)) {
               return ac;
            }
        }
        return null;
    }
    /**
     * Room order used by sortAll. The room with id 0 comes first, then favorites before the rest,
     * favorites by favoriteTime ascending so the earliest favorited comes first, and non-favorites
     * by id ascending. Example: rooms 0, 5 (favorited at 200), 3 (favorited at 100) and 2 sort as
     * 0, 3, 5, 2.
     */
    public static int compareRooms(HomeRoomBean lhs, HomeRoomBean rhs) {
        // id为0的房间放第一位
        if (lhs.getId() == 0) {
            return -1;
        } else if (rhs.getId() == 0) {
            return 1;
        }
        // 收藏的排到前面
        if (lhs.isFavorite() && !rhs.isFavorite()) {
            return -1;
        }
        if (!lhs.isFavorite() && rhs.isFavorite()) {
            return 1;
        }
        // 按收藏时间正向排序
        if (lhs.isFavorite() && rhs.isFavorite()) {
            return lhs.getFavoriteTime() > rhs.getFavoriteTime() ? 1 : -1;
        }
        // 按id排序
        if (lhs.isSameRoom(rhs)) {
            return 0;
        }
        return lhs.getId() > rhs.getId() ? 1 : -1;
    }

    // 合并json到房间列表
    public static void mergeFromJson(JSONArray rooms) {
        // A null array returns before the marking pass and leaves the list untouched. An empty
        // array, by contrast, ends with every room removed, because nothing clears their flags.
        if(rooms == null)
            return;
        // 1.循环标记旧数据
        for (HomeRoomBean oldRoom : list) {
            // Only the top-level sections are flagged here. Subgroups and music devices are
            // flagged inside step 2, and only when the JSON brings a non-empty list for them.
            oldRoom.deleted = true;
            if(oldRoom.hasLights()) {
                oldRoom.getLights().deleted = true;
            }
            if(oldRoom.hasCurtains()) {
                oldRoom.getCurtains().deleted = true;
            }
            if(oldRoom.hasSwitches()) {
                oldRoom.getSwitches().deleted = true;
            }
            if(oldRoom.hasMusics()) {
                oldRoom.getMusics().deleted = true;
            }
            if(oldRoom.hasScenes()) {
                oldRoom.getScenes().deleted = true;
            }
            if(oldRoom.hasGreen()) {
                oldRoom.getGreen().deleted = true;
            }
            if(oldRoom.hasSensors()) {
                oldRoom.getSensors().deleted = true;
            }
            if(oldRoom.hasAc()) {
                oldRoom.getAc().deleted = true;
            }
        }

        // 2.循环json来新增或更新room,lights,switch,music,scene
        int roomCount = rooms.length();
        for (int i = 0; i < roomCount; i++) {
            try {
                JSONObject roomJson = rooms.getJSONObject(i);
                // getInt and getString throw when id, name or icon is missing. The catch below
                // then skips this entry, and a cached room that only this entry named stays
                // flagged and is removed in step 3.
                int roomId = roomJson.getInt("id");
                String roomName = roomJson.getString("name");
                int roomIcon = roomJson.getInt("icon");
                HomeRoomBean room = findRoomById(roomId);
                if (room == null) {
                    room = new HomeRoomBean(roomId, roomIcon, roomName);
                    list.add(room);
                } else {
                    // 更新名称
                    room.updateIconAndName(roomIcon, roomName);
                    // The flag is cleared only after the lookups above succeed. If a later section
                    // throws, the room survives, but the sections not yet reached keep their
                    // deleted flag and are dropped in step 3.
                    room.deleted = false;
                }
                // These optional keys leave the cached value alone when absent, so a payload
                // without expand, favoriteTime or focusDevice does not reset the local values.
                if(roomJson.has("favoriteTime"))room.favoriteTime = roomJson.getLong("favoriteTime");
                if(roomJson.has("expand"))room.expand = roomJson.getBoolean("expand");
                if(roomJson.has("focusDevice"))room.focusDevice = roomJson.getInt("focusDevice");
                if (roomJson.has("lights")) {
                    JSONObject lightsJson = roomJson.getJSONObject("lights");
                    // "on" is required for a lights section; level, kelvin and rgb default to -1
                    // when missing.
                    int on = lightsJson.getInt("on");
                    double level = -1;
                    if (lightsJson.has("level"))
                        level = lightsJson.getDouble("level");
                    int kelvin = -1;
                    if (lightsJson.has("kelvin"))
                        kelvin = lightsJson.getInt("kelvin");
                    int rgb = -1;
                    if (lightsJson.has("rgb"))
                        rgb = lightsJson.getInt("rgb");
                    //lights
                    Lights lights = room.getLights();
                    if (lights == null) {
                        lights = new Lights(on, level, kelvin, rgb);
                        room.setLights(lights);
                    } else {
                        lights.updateFields(on, level, kelvin, rgb);
                        lights.deleted = false;
                    }
                    //subgroups
                    JSONArray subgroupsArray = null;
                    if (lightsJson.has("subgroups"))
                        subgroupsArray = lightsJson.getJSONArray("subgroups");
                    // Subgroups are reconciled only when a non-empty list arrives. Existing ones
                    // are flagged, and those listed are unflagged or added, so unlisted subgroups
                    // are removed in step 3. A missing or empty list keeps the cached subgroups,
                    // unless this room is expanded with focus on lights, in which case all of them
                    // are cleared.
                    if (subgroupsArray != null && subgroupsArray.length() != 0) {
                        for (LightsSubgroup subgroup : lights.getSubgroups()) {
                            subgroup.deleted = true;
                        }
                        int subgroupCount = subgroupsArray.length();
                        for (int j = 0; j < subgroupCount; j++) {
                            JSONObject subgroupObject = subgroupsArray.getJSONObject(j);
                            // main
                            int subgroupId = subgroupObject.getInt("id");
                            String subgroupName = subgroupObject.getString("name");
                            int subgroupIcon = subgroupObject.getInt("icon");
                            // Counts default to 0 and on defaults to -1 when absent. level is
                            // reset to -1 on each pass because the same variable held the
                            // section-level value.
                            int subOnline = subgroupObject.has("online") ? subgroupObject.getInt("online") : 0;
                            int subOffline = subgroupObject.has("offline") ? subgroupObject.getInt("offline") : 0;
                            int powerdown = subgroupObject.has("powerdown") ? subgroupObject.getInt("powerdown") : 0;
                            int subOn = subgroupObject.has("on") ? subgroupObject.getInt("on") : -1;
                            level = -1;
                            if (subgroupObject.has("level")) level = subgroupObject.getDouble("level");
                            int subKelvin = -1;
                            if (subgroupObject.has("kelvin")) subKelvin = subgroupObject.getInt("kelvin");
                            int subRgb = -1;
                            if (subgroupObject.has("rgb")) subRgb = subgroupObject.getInt("rgb");
                            // A subgroup that is found is updated in place, which keeps its expand
                            // flag and device list unless the code below changes them. expand is
                            // copied from the JSON only when that key is present.
                            LightsSubgroup subgroup = lights.findSubgroupById(subgroupId);
                            if (subgroup == null) {
                                subgroup = new LightsSubgroup(subgroupId, subgroupName, subgroupIcon, subOnline, subOffline, powerdown, subOn, level, subKelvin, subRgb);
                                lights.addSubgroup(subgroup);
                            } else {
                                subgroup.updateFields(subgroupName, subgroupIcon, subOnline, subOffline, powerdown, subOn, level, subKelvin, subRgb);
                                subgroup.deleted = false;
                            }
                            // expand
                            if (subgroupObject.has("expand")) {subgroup.expand = subgroupObject.getBoolean("expand");}
                            // devices
                            JSONArray subDeviceArray = null;
                            if (subgroupObject.has("devices"))
                                subDeviceArray = subgroupObject.getJSONArray("devices");
                            // A non-empty devices list replaces the subgroup's lights entirely.
                            // Devices are rebuilt rather than matched by sn, so Light objects from
                            // earlier merges are discarded.
                            if (subDeviceArray != null && subDeviceArray.length() != 0) {
                                subgroup.clearDevices();
                                int subDeviceCount = subDeviceArray.length();
                                for (int k = 0; k < subDeviceCount; k++) {
                                    JSONObject subDeviceObject = subDeviceArray.getJSONObject(k);
                                    String subDeviceSn = subDeviceObject.getString("sn");
                                    String subDeviceName = subDeviceObject.getString("name");
                                    String subDeviceModel = subDeviceObject.has("model") ? subDeviceObject.getString("model") : "";
                                    int subDeviceState = subDeviceObject.has("state") ? subDeviceObject.getInt("state") : 0;
                                    int subDeviceOn = subDeviceObject.has("on") ? subDeviceObject.getInt("on") : -1;
                                    double subDeviceLevel = -1;
                                    if (subDeviceObject.has("level"))
                                        subDeviceLevel = subDeviceObject.getDouble("level");
                                    int subDeviceKelvin = subDeviceObject.has("kelvin") ? subDeviceObject.getInt("kelvin") : -1;
                                    int subDeviceRgb = subDeviceObject.has("rgb") ? subDeviceObject.getInt("rgb") : -1;
                                    Light light = new Light(subDeviceSn, subDeviceName, subDeviceModel, subDeviceState, subDeviceOn, subDeviceLevel, subDeviceKelvin, subDeviceRgb);
                                    // addDevice also sets the light's back-reference to this
                                    // subgroup.
                                    subgroup.addDevice(light);
                                }
                            } else {
                                // Without a devices list, only the expanded subgroup of the
                                // expanded, light-focused room is emptied; other subgroups keep
                                // their cached devices.
                                if(room.isExpand()
                                && room.getFocusDeviceType() == FOCUS_DEVICE_LIGHT
                                && subgroup.isExpand()) {
                                    subgroup.clearDevices();
                                }
                            }
                        }
                    } else {
                        if(room.isExpand()
                                && room.getFocusDeviceType() == FOCUS_DEVICE_LIGHT) {
                            lights.clearSubgroups();
                        }
                    }
                }

                if (roomJson.has("curtains")) {
                    JSONObject curtainObj = roomJson.getJSONObject("curtains");
                    // Curtain travel defaults to 0 rather than -1, at the section, subgroup and
                    // device levels.
                    double travel = 0;
                    if (curtainObj.has("travel"))
                        travel = curtainObj.getDouble("travel");
                    //curtains
                    Curtains curtains = room.getCurtains();
                    if (curtains == null) {
                        curtains = new Curtains(travel);
                        room.setCurtains(curtains);
                    } else {
                        curtains.setTravel(travel);
                        curtains.deleted = false;
                    }
                    //subgroups
                    JSONArray subgroupsArray = null;
                    if (curtainObj.has("subgroups"))
                        subgroupsArray = curtainObj.getJSONArray("subgroups");
                    // Same reconciliation as for light subgroups: flag, then unflag or add by id,
                    // and the sweep removes the rest. An absent or empty list clears subgroups
                    // only for the expanded, curtain-focused room.
                    if (subgroupsArray != null && subgroupsArray.length() != 0) {
                        for (CurtainsSubgroup subgroup : curtains.getSubgroups()) {
                            subgroup.deleted = true;
                        }
                        int subgroupCount = subgroupsArray.length();
                        for (int j = 0; j < subgroupCount; j++) {
                            JSONObject subgroupObject = subgroupsArray.getJSONObject(j);
                            // main
                            int subgroupId = subgroupObject.getInt("id");
                            String subgroupName = subgroupObject.getString("name");
                            int subgroupIcon = subgroupObject.getInt("icon");
                            int subOnline = subgroupObject.has("online") ? subgroupObject.getInt("online") : 0;
                            int subOffline = subgroupObject.has("offline") ? subgroupObject.getInt("offline") : 0;
                            travel = 0;
                            if (subgroupObject.has("travel")) travel = subgroupObject.getDouble("travel");
                            // The merge never reads an expand key for curtain subgroups, so a
                            // found subgroup keeps its in-memory flag and a newly created one
                            // starts collapsed.
                            CurtainsSubgroup subgroup = curtains.findSubgroupById(subgroupId);
                            if (subgroup == null) {
                                subgroup = new CurtainsSubgroup(subgroupId, subgroupName, subgroupIcon, subOnline, subOffline, travel);
                                curtains.addSubgroup(subgroup);
                            } else {
                                subgroup.updateFields(subgroupName, subgroupIcon, subOnline, subOffline, travel);
                                subgroup.deleted = false;
                            }
                            // devices
                            JSONArray subDeviceArray = null;
                            if (subgroupObject.has("devices"))
                                subDeviceArray = subgroupObject.getJSONArray("devices");
                            // A non-empty devices list rebuilds the curtain list, and addDevice
                            // links each curtain back to its subgroup.
                            if (subDeviceArray != null && subDeviceArray.length() != 0) {
                                subgroup.clearDevices();
                                int subDeviceCount = subDeviceArray.length();
                                for (int k = 0; k < subDeviceCount; k++) {
                                    JSONObject subDeviceObject = subDeviceArray.getJSONObject(k);
                                    String subDeviceSn = subDeviceObject.getString("sn");
                                    String subDeviceName = subDeviceObject.getString("name");
                                    String subDeviceModel = subDeviceObject.has("model") ? subDeviceObject.getString("model") : "";
                                    int subDeviceState = subDeviceObject.has("state") ? subDeviceObject.getInt("state") : 0;
                                    double value = subDeviceObject.has("travel") ? subDeviceObject.getDouble("travel") : 0;
                                    Curtain curtain = new Curtain(subDeviceSn, subDeviceName, subDeviceModel, subDeviceState, value);
                                    subgroup.addDevice(curtain);
                                }
                            } else {
                                if(room.isExpand() && room.getFocusDeviceType() == FOCUS_DEVICE_CURTAIN
                                        && subgroup.isExpand()) {
                                    subgroup.clearDevices();
                                }
                            }
                        }
                    } else {
                        if(room.isExpand() && room.getFocusDeviceType() == FOCUS_DEVICE_CURTAIN) {
                            curtains.clearSubgroups();
                        }
                    }
                }

                if (roomJson.has("switches")) {
                    JSONObject switchObj = roomJson.getJSONObject("switches");
                    // count is required and is stored as given; it does not depend on how many
                    // devices arrive.
                    int count = switchObj.getInt("count");
                    //switch
                    Switches roomSwitches = room.getSwitches();
                    if (roomSwitches == null) {
                        roomSwitches = new Switches(count);
                        room.setSwitches(roomSwitches);
                    } else {
                        roomSwitches.setCount(count);
                        roomSwitches.deleted = false;
                    }
                    //devices
                    JSONArray deviceArray = null;
                    if (switchObj.has("devices"))
                        deviceArray = switchObj.getJSONArray("devices");
                    // Switch devices have no per-device reconciliation: a non-empty list clears
                    // and rebuilds them, and Switch has no deleted flag.
                    if (deviceArray != null && deviceArray.length() != 0) {
                        roomSwitches.clearDevices();
                        int deviceCount = deviceArray.length();
                        for (int j = 0; j < deviceCount; j++) {
                            JSONObject deviceObj = deviceArray.getJSONObject(j);
                            String subDeviceSn = deviceObj.getString("sn");
                            String subDeviceName = deviceObj.getString("name");
                            String subDeviceModel = deviceObj.has("model") ? deviceObj.getString("model") : "";
                            int subDeviceState = deviceObj.has("state") ? deviceObj.getInt("state") : 0;
                            Switch roomSwitch = new Switch(subDeviceSn, subDeviceName, subDeviceModel, subDeviceState);

                            //switches buttons
                            List<SwitchButton> switchButtonList = new ArrayList<>();
                            JSONObject buttonsObj = null;
                            if (deviceObj.has("buttons"))
                                buttonsObj = deviceObj.getJSONObject("buttons");
                            if (buttonsObj != null) {
                                JSONArray buttonRooms = null;
                                if (buttonsObj.has("rooms")) buttonRooms = buttonsObj.getJSONArray("rooms");
                                // names, types and states are read with getJSONArray, which throws
                                // when a key is missing; that aborts the rest of this room entry
                                // through the outer catch. The optional rooms array may be shorter
                                // than the others: with three names and one room, buttons 1 and 2
                                // get an empty room string.
                                JSONArray names = buttonsObj.getJSONArray("names");
                                JSONArray types = buttonsObj.getJSONArray("types");
                                JSONArray states = buttonsObj.getJSONArray("states");
                                // Buttons are built only when the three parallel arrays have equal
                                // length; otherwise the switch keeps an empty button list. Each
                                // button's index is its position k.
                                if (names != null && types != null && states != null
                                        && names.length() == types.length() && types.length() == states.length()) {
                                    int buttonCount = names.length();
                                    for (int k = 0; k < buttonCount; k++) {
                                        String inner_room = "";
                                        if (buttonRooms != null && k < buttonRooms.length()) inner_room = buttonRooms.getString(k);
                                        String name = names.getString(k);
                                        int type = types.getInt(k);
                                        int state = states.getInt(k);
                                        SwitchButton button = new SwitchButton(k, inner_room, name, type, state);
                                        switchButtonList.add(button);
                                    }
                                }
                            }
                            roomSwitch.setButtons(switchButtonList);
                            // Gson turns the JSON arrays into typed lists through TypeToken. When
                            // a key is absent, the switch keeps the empty lists its constructor
                            // made.
                            if (deviceObj.has("relays"))
                                roomSwitch.setRelays((new Gson()).fromJson(deviceObj.getJSONArray("relays").toString(), new TypeToken<List<Integer>>() {
                                }.getType()));
                            if (deviceObj.has("relaysNames"))
                                roomSwitch.setRelaysNames((new Gson()).fromJson(deviceObj.getJSONArray("relaysNames").toString(), new TypeToken<List<String>>() {
                                }.getType()));

                            roomSwitches.addDevice(roomSwitch);
                        }
                    } else {
                        if(room.isExpand() && room.getFocusDeviceType() == FOCUS_DEVICE_SWITCH) {
                            roomSwitches.clearDevices();
                        }
                    }
                }

                if (roomJson.has("musics")) {
                    JSONObject musicObj = roomJson.getJSONObject("musics");
                    int count = musicObj.getInt("count");
                    //music
                    Musics room_music = room.getMusics();
                    if (room_music == null) {
                        room_music = new Musics(count);
                        room.setMusics(room_music);
                    } else {
                        room_music.setCount(count);
                        room_music.deleted = false;
                    }
                    //devices
                    JSONArray deviceArray = null;
                    if (musicObj.has("devices"))
                        deviceArray = musicObj.getJSONArray("devices");
                    // Music devices are reconciled by sn instead of being rebuilt. Existing
                    // players are flagged, those in the JSON are unflagged and updated, new sns
                    // are added, and step 3 removes the rest.
                    if (deviceArray != null && deviceArray.length() != 0) {
                        for (Music _music : room_music.getDevices()) {
                            _music.deleted = true;//标记需要删除的
                        }
                        int deviceCount = deviceArray.length();
                        for (int j = 0; j < deviceCount; j++) {
                            JSONObject deviceObj = deviceArray.getJSONObject(j);
                            String subDeviceSn = deviceObj.getString("sn");
                            String subDeviceName = deviceObj.getString("name");
                            String subDeviceModel = deviceObj.has("model") ? deviceObj.getString("model") : "";
                            int state = deviceObj.has("state") ? deviceObj.getInt("state") : 0;
                            double volume = deviceObj.has("volume") ? deviceObj.getDouble("volume") : 0.0;
                            int playState = deviceObj.has("playState") ? deviceObj.getInt("playState") : 0;
                            int playMode = deviceObj.has("playMode") ? deviceObj.getInt("playMode") : 0;
                            int playingId = deviceObj.has("playingId") ? deviceObj.getInt("playingId") : 0;
                            int playingTime = deviceObj.has("playingTime") ? deviceObj.getInt("playingTime") : 0;
                            int playingWholeTime = deviceObj.has("playingWholeTime") ? deviceObj.getInt("playingWholeTime") : 0;
                            int avNum = deviceObj.has("avNum") ? deviceObj.getInt("avNum") : 0;
                            int avAllNamesCrc = deviceObj.has("avAllNamesCrc") ? deviceObj.getInt("avAllNamesCrc") : 0;
                            // avAllNamesCrc2 defaults to -1 and is used only when a player is
                            // created. updateFields changes neither it nor avNames, so an existing
                            // player keeps its name list while avAllNamesCrc follows the JSON.
                            // That makes hasNamesChanged report a difference until updateAvNames
                            // is called.
                            int avAllNamesCrc2 = deviceObj.has("avAllNamesCrc2") ? deviceObj.getInt("avAllNamesCrc2") : -1;
                            List<String> avNames = null;
                            if (deviceObj.has("avNames")) {
                                JSONArray objNames = deviceObj.getJSONArray("avNames");
                                avNames = new ArrayList<>();
                                int avNumList = 0;
                                // Copies the names in order, so an empty array gives an empty
                                // list. A missing key leaves avNames null, and the Music
                                // constructor then substitutes an empty list.
                                while (objNames != null && avNumList < objNames.length()) {
                                    String avName = objNames.getString(avNumList);
                                    avNames.add(avName);
                                    avNumList++;
                                }
                            }
                            Music inst = room_music.findBySn(subDeviceSn);
                            if (inst == null) {
                                Music music = new Music(subDeviceSn, subDeviceName, subDeviceModel, state, volume, playState, playMode, playingId, playingTime, playingWholeTime, avNum, avAllNamesCrc, avAllNamesCrc2, avNames);
                                room_music.addDevice(music);
                            } else {
                                inst.updateFields(subDeviceSn, subDeviceName, subDeviceModel, state, volume, playState, playMode, playingId, playingTime, playingWholeTime, avNum, avAllNamesCrc);
                                inst.deleted = false;
                            }
                        }
                    } else {
                        if(room.isExpand() && room.getFocusDeviceType() == FOCUS_DEVICE_MUSIC) {
                            room_music.clearDevices();
                        }
                    }
                }

                if (roomJson.has("scenes")) {
                    JSONObject sceneObj = roomJson.getJSONObject("scenes");
                    int count = sceneObj.getInt("count");
                    //scenes
                    Scenes _scenes = room.getScenes();
                    if (_scenes == null) {
                        _scenes = new Scenes(count);
                        room.setScenes(_scenes);
                    } else {
                        _scenes.setCount(count);
                        _scenes.deleted = false;
                    }
                    //list
                    JSONArray listArray = null;
                    if (sceneObj.has("list"))
                        listArray = sceneObj.getJSONArray("list");
                    // Scenes are replaced wholesale when a non-empty list arrives. count is stored
                    // as given even when it differs from the list length, and icon defaults to 0.
                    if (listArray != null && listArray.length() != 0) {
                        if (listArray.length() != count) {
                            String message = "Invalid Scene: count=" + count + ", list.size=" + listArray.length();
                        }
                        _scenes.clearScenes();
                        int listCount = listArray.length();
                        for (int j = 0; j < listCount; j++) {
                            JSONObject listObj = listArray.getJSONObject(j);
                            int id = listObj.getInt("id");
                            String name = listObj.getString("name");
                            int icon = listObj.has("icon") ? listObj.getInt("icon") : 0;
                            Scene scene = new Scene(id, name, icon);
                            _scenes.addScene(scene);
                        }
                    } else {
                        if(room.isExpand() && room.getFocusDeviceType() == FOCUS_DEVICE_SCENE) {
                            _scenes.clearScenes();
                        }
                    }
                }

                if (roomJson.has("green")) {
                    JSONObject greenObj = roomJson.getJSONObject("green");
                    // Both power values are required; a missing key throws and skips the rest of
                    // this room.
                    double power = greenObj.getDouble("lightsPower");
                    double lightsPowerSavings = greenObj.getDouble("lightsPowerSavings");
                    //green
                    Green green = room.getGreen();
                    if (green == null) {
                        green = new Green(power, lightsPowerSavings);
                        room.setGreen(green);
                    } else {
                        green.setPowerValues(power, lightsPowerSavings);
                        green.deleted = false;
                    }
                }

                if (roomJson.has("sensors")) {
                    JSONObject sensorObj = roomJson.getJSONObject("sensors");
                    int count = sensorObj.getInt("count");
                    //sensors
                    Sensors _sensors = room.getSensors();
                    if (_sensors == null) {
                        _sensors = new Sensors(count);
                        room.setSensors(_sensors);
                    } else {
                        _sensors.setCount(count);
                        _sensors.deleted = false;
                    }
                    //devices
                    JSONArray deviceArray = null;
                    if (sensorObj.has("devices"))
                        deviceArray = sensorObj.getJSONArray("devices");
                    // Sensors are rebuilt from a non-empty list. occupy is set only when present;
                    // otherwise it stays -1 and hasOccupy reports false.
                    if (deviceArray != null && deviceArray.length() != 0) {
                        _sensors.clearDevices();
                        int listCount = deviceArray.length();
                        for (int j = 0; j < listCount; j++) {
                            JSONObject listObj = deviceArray.getJSONObject(j);
                            String sn = listObj.getString("sn");
                            String name = listObj.getString("name");
                            String model = listObj.has("model") ? listObj.getString("model") : "";
                            int state = listObj.has("state") ? listObj.getInt("state") : 0;
                            Sensor sensor = new Sensor(sn, name, model, state);
                            if (listObj.has("occupy"))
                                sensor.setOccupy(listObj.getInt("occupy"));
                            _sensors.addDevice(sensor);
                        }
                    } else {
                        if(room.isExpand() && room.getFocusDeviceType() == FOCUS_DEVICE_SENSOR) {
                            _sensors.clearDevices();
                        }
                    }
                }

                if (roomJson.has("AC")) {
                    JSONObject acObj = roomJson.getJSONObject("AC");
                    int count = acObj.getInt("count");
                    //ac
                    AC _ac = room.getAc();
                    if (_ac == null) {
                        _ac = new AC(count);
                        room.setAc(_ac);
                    } else {
                        _ac.setCount(count);
                        _ac.deleted = false;
                    }
                    //devices
                    JSONArray deviceArray = null;
                    if (acObj.has("devices"))
                        deviceArray = acObj.getJSONArray("devices");
                    // AC devices are rebuilt from a non-empty list, and each optional a-key is
                    // applied through its setter. setTemperature clamps the a65 value into 16..30
                    // at load time, so a 12 is stored as 16.
                    if (deviceArray != null && deviceArray.length() != 0) {
                        _ac.clearDevices();
                        int listCount = deviceArray.length();
                        for (int j = 0; j < listCount; j++) {
                            JSONObject listObj = deviceArray.getJSONObject(j);
                            String sn = listObj.getString("sn");
                            String name = listObj.getString("name");
                            String model = listObj.has("model") ? listObj.getString("model") : "";
                            int state = listObj.has("state") ? listObj.getInt("state") : 0;
                            ACDevice device = new ACDevice(sn, name, model, state);
                            if (listObj.has("a19"))
                                device.setReading((float) listObj.getDouble("a19"));
                            if (listObj.has("a64"))
                                device.setPower(listObj.getInt("a64"));
                            if (listObj.has("a65"))
                                device.setTemperature((float) listObj.getDouble("a65"));
                            if (listObj.has("a66"))
                                device.setFanSpeed(listObj.getInt("a66"));
                            if (listObj.has("a67"))
                                device.setWindMode(listObj.getInt("a67"));
                            _ac.addDevice(device);
                        }
                    } else {
                        if(room.isExpand() && room.getFocusDeviceType() == FOCUS_DEVICE_AC) {
                            _ac.clearDevices();
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception, whether a JSON error or a runtime error, is printed and the loop
                // moves on to the next room; nothing already applied for that room is rolled back.
                e.printStackTrace();
            }
        }

        // 3.循环标记已删除的room,device,并清除
        for (int i = list.size() - 1; i >= 0; i--) {
            // Walking backwards lets list.remove(i) run without shifting entries not yet visited;
            // subgroups and music devices below are swept in the same reverse order.
            HomeRoomBean inst = list.get(i);
            // A removed room's sections are not inspected any further.
            if (inst.deleted) {
                String message = "Remove old room: id=" + list.get(i).getId() + ",name=" + list.get(i).getName();
                list.remove(i);
            } else {
                if (inst.hasLights()) {
                    if (inst.getLights().deleted) {
                        inst.setLights(null);
                        String message = "Remove old lights: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName();
                    } else {
                        // The list is non-null here because the lights section exists and its
                        // constructor made the list.
                        List<LightsSubgroup> subgroups = inst.getLightsSubgroups();
                        for (int j = subgroups.size() - 1; j >= 0; j--) {
                            if (subgroups.get(j).deleted) {
                                String message = "dRemove old's lights-subgroups: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName() + ",subgroup=" + subgroups.get(j).getName();
                                subgroups.remove(j);
                            }
                        }
                    }
                }
                if (inst.hasCurtains()) {
                    if (inst.getCurtains().deleted) {
                        String message = "Remove old curtains: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName();
                        inst.setCurtains(null);
                    } else {
                        List<CurtainsSubgroup> subgroups = inst.getCurtainsSubgroups();
                        // count becomes -1 when there is no list, so the loop body never runs.
                        int count = subgroups != null ? subgroups.size() : -1;
                        for (int j = count - 1; j >= 0; j--) {
                            if (subgroups.get(j).deleted) {
                                String message = "Remove old curtains-subgroups: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName() + ",subgroup=" + subgroups.get(j).getName();
                                subgroups.remove(j);
                            }
                        }
                    }
                }
                // Switches, scenes, green, sensors and AC have no inner flags, so the whole
                // section is dropped only when it stayed marked.
                if (inst.hasSwitches()) {
                    if (inst.getSwitches().deleted) {
                        String message = "Remove old switches: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName();
                        inst.setSwitches(null);
                    }
                }
                if (inst.hasMusics()) {
                    if (inst.getMusics().deleted) {
                        String message = "Remove old musics: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName();
                        inst.setMusics(null);
                    } else {
                        List<Music> playlist = inst.getMusicList();
                        int count = playlist != null ? playlist.size() : -1;
                        for (int j = count - 1; j >= 0; j--) {
                            if (playlist.get(j).deleted) {
                                String message = "dRemove old's music: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName() + ",music=" + playlist.get(j).getSn();
                                playlist.remove(j);
                            }
                        }
                    }
                }
                if (inst.hasScenes()) {
                    if (inst.getScenes().deleted) {
                        String message = "Remove old scenes: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName();
                        inst.setScenes(null);
                    }
                }
                if (inst.hasGreen()) {
                    if (inst.getGreen().deleted) {
                        String message = "Remove old Green: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName();
                        inst.setGreen(null);
                    }
                }
                if (inst.hasSensors()) {
                    if (inst.getSensors().deleted) {
                        String message = "Remove old sensors: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName();
                        inst.setSensors(null);
                    }
                }
                if (inst.hasAc()) {
                    if (inst.getAc().deleted) {
                        String message = "Remove old AC: roomId=" + list.get(i).getId() + ",roomName=" + list.get(i).getName();
                        inst.setAc(null);
                    }
                }
            }
        }
        // 4.对所有room进行排序
        sortAll();
    }
    /**
     * Stores the whole list as one JSON string under "list." plus the current place's id, so each
     * place keeps its own copy; with no current place nothing is written. Every setter that
     * changes user state calls this, so each call rewrites the full list.
     */
    public static void saveToPrefs() {
        PlaceInfoBean place = LoginUtils.getCurrentPlace();
        if(place != null) {
            String key = "list." + place.getId();
            String jsonStr = toJsonString();
            getSpUtils().put(key, jsonStr);
        }
        dumpData("saveData:");
    }

    /**
     * Returns the live shared list, not a copy. Storage is read only when the list is empty.
     * Stored text that is not a JSON array raises a JSONException, which is caught and leaves the
     * list empty. A reload goes through mergeFromJson, so the result comes back sorted.
     */
    public static List<HomeRoomBean> loadRooms() {
        if(list.size() == 0) {
            PlaceInfoBean place = LoginUtils.getCurrentPlace();
            if(place != null) {
                String key = "list." + place.getId();
                String jsonStr = getSpUtils().getString(key);
                try {
                    JSONArray rooms = new JSONArray(jsonStr);
                    mergeFromJson(rooms);
                    dumpData("getData:");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
    /**
     * Opens the preference store named "homeRoomBean" on first use and reuses it afterwards.
     */
    public static SPUtils getSpUtils() {
        if(spUtils == null) {
            spUtils = SPUtils.getInstance("homeRoomBean");
        }
        return spUtils;
    }
    /**
     * Only the first expanded room in list order gets its light devices and scenes sorted, because
     * the loop breaks after it; setExpand keeps at most one room expanded. The room list itself is
     * always sorted afterwards with compareRooms.
     */
    public static void sortAll() {
        for(HomeRoomBean inst : list) {
            if (!inst.isExpand()) {
                continue;
            }
            // room - Lights
            if(inst.hasLights()) {
                for (LightsSubgroup subgroup : inst.getLightsSubgroups()) {
                    // Each subgroup's device list is sorted in place, so anything holding that
                    // list sees the new order.
                    Collections.sort(subgroup.getDevices(), (Light lhs, Light rhs) -> compareLights(lhs, rhs));
                }
            }
            // room - Scenes
            if(inst.hasScenes()) {
                Collections.sort(inst.getSceneList(), (Scene lhs, Scene rhs) -> compareScenes(lhs, rhs));
            }
            // 只处理第一个展开的room
            break;
        }
        // rooms
        Collections.sort(list, (HomeRoomBean lhs, HomeRoomBean rhs) -> compareRooms(lhs, rhs));
    }
    /**
     * Emptying the list makes the next loadRooms call read storage again.
     */
    public static void clearAll() {
        list.clear();
    }

    public static String toJsonString() {
        JSONArray rooms = HomeRoomBean.toJsonArray();
        return rooms.toString();
    }
    public boolean hasCurtains() {
        return this.curtains != null;
    }
    public boolean hasGreen() {
        return this.green != null;
    }
    public boolean isSwitchesReady(boolean seq) {
        return hasSwitches();
    }
    public boolean hasMusics() {
        return this.musics != null;
    }
    public boolean matchesId(int id) {
        return this.id == id;
    }
    public boolean hasScenes() {
        return this.scenes != null;
    }
    public boolean hasSwitches() {
        return this.switches != null;
    }
    public boolean hasSensors() {
        return this.sensors != null;
    }
    public boolean hasAc() {
        return this.ac != null;
    }
    public boolean isAcReady(boolean seq) {
        return hasAc();
    }
    public boolean isCurtainsReady(boolean seq) {
        return hasCurtains();
    }
    /**
     * Rooms count as the same by id alone; name and icon are not compared.
     */
    public boolean isSameRoom(HomeRoomBean room) {
        return matchesId(room.getId());
    }
    /**
     * A favoriteTime of 0 or any negative value counts as not favorited.
     */
    public boolean isFavorite() {
        return favoriteTime > 0L;
    }
    public boolean isExpand() {
        return expand;
    }
    public boolean hasLights() {return this.lights != null;}
    /**
     * Maps each focus code to whether its section is present, with FOCUS_DEVICE_POWER checking
     * Green. Unknown codes, including 0, return false.
     */
    public boolean hasDeviceType(int type) {
        return (type == FOCUS_DEVICE_LIGHT && hasLights())
                || (type == FOCUS_DEVICE_CURTAIN && hasCurtains())
                || (type == FOCUS_DEVICE_SWITCH && hasSwitches())
                || (type == FOCUS_DEVICE_MUSIC && hasMusics())
                || (type == FOCUS_DEVICE_SCENE && hasScenes())
                || (type == FOCUS_DEVICE_POWER && hasGreen())
                || (type == FOCUS_DEVICE_SENSOR && hasSensors())
                || (type == FOCUS_DEVICE_AC && hasAc());
    }
    /**
     * Guard used by the lights getters, which return false or 0 when it fails.
     */
    public boolean checkLights(String action) {
        if(!hasLights()) {
            if(action != null) {
                String message = "Error:" + action + ": not found lights";
            }
            return false;
        }
        return true;
    }
    public String getName() {
        return name;
    }
    /**
     * Used by merges to refresh display fields without replacing the room object.
     */
    public void updateIconAndName(int newIcon, String newName) {
        icon = newIcon;
        name = newName;
    }
    public long getFavoriteTime() {
        return favoriteTime;
    }
    public int getId() {
        return id;
    }
    public int getIcon() {
        return icon;
    }
    /**
     * Expanding one room first collapses every room in the list, keeping at most one expanded;
     * collapsing changes only this room. The change is saved at once, but the list is not
     * re-sorted.
     */
    public void setExpand(boolean expand) {
        if(expand) {
            for(HomeRoomBean _room : list) {
                _room.expand = false;
            }
        }
        this.expand = expand;
        saveToPrefs();
    }
    /**
     * Favoriting stamps the current time, so the room sorts after earlier favorites; unfavoriting
     * sets the time to 0. The list is re-sorted before saving so that the stored order matches.
     */
    public void setFavorite(boolean favorite) {
        if (favorite) {
            favoriteTime = System.currentTimeMillis();
        } else {
            favoriteTime = 0L;
        }
        sortAll();
        saveToPrefs();
	}
    /**
     * Returns the stored focus when the room has that section. Otherwise it returns the first
     * present type in the order light, curtain, switch, music, scene, power, sensor, AC, or 0 when
     * none exists. Example: focusDevice 4 on a room with only switches and scenes returns 3.
     */
    public int getFocusDeviceType() {
        if(hasDeviceType(this.focusDevice)) {
            return this.focusDevice;
        }
        int[] orderedTypes = new int[] { FOCUS_DEVICE_LIGHT, FOCUS_DEVICE_CURTAIN, FOCUS_DEVICE_SWITCH,
                FOCUS_DEVICE_MUSIC, FOCUS_DEVICE_SCENE, FOCUS_DEVICE_POWER, FOCUS_DEVICE_SENSOR, FOCUS_DEVICE_AC };
        for(int i = 0; i < orderedTypes.length; i++) {
			if(hasDeviceType(orderedTypes[i])) {
				return orderedTypes[i];
			}
		}
        return 0;
    }
    public void setFocusDevice(int type) {
        this.focusDevice = type;
        saveToPrefs();
    }
    /**
     * Reports the count stored from the JSON, which may differ from getSwitchList().size().
     */
    public int getSwitchCount() {
        if(hasSwitches()) {
            return this.switches.getCount();
        }
        return 0;
    }
    /**
     * Returns the section's live list, or null when the room has no switches, so callers must
     * check for null.
     */
    public final List<Switch> getSwitchList() {
        if(hasSwitches()) {
            return this.switches.getDevices();
        }
        return null;
    }
    public final Switches getSwitches() {
        return switches;
    }
    public void setSwitches(Switches value) {
        this.switches = value;
    }
    public int getSensorCount() {
        if(hasSensors()) {
            return this.sensors.getCount();
        }
        return 0;
    }
    public final List<Sensor> getSensorList() {
        if(hasSensors()) {
            return this.sensors.getDevices();
        }
        return null;
    }
    public final Sensors getSensors() {
        return sensors;
    }
    public void setSensors(Sensors value) {
        this.sensors = value;
    }
    /**
     * Returns 0 when there is no Green section, so a missing section and a zero reading look the
     * same.
     */
    public double getGreenPower() {
        if(hasGreen()) {
            return this.green.getLightsPower();
        }
        return 0;
    }
    public double getGreenPowerSavings() {
        if(hasGreen()) {
            return this.green.getLightsPowerSavings();
        }
        return 0;
    }
    public void setGreen(Green value) {
        this.green = value;
    }
    public Green getGreen() {
        return this.green;
    }
    public int getSceneCount() {
        if(hasScenes()) {
            return this.scenes.getCount();
        }
        return 0;
    }
    public final List<Scene> getSceneList() {
        if(hasScenes()) {
            return this.scenes.getList();
        }
        return null;
    }
    public void setScenes(Scenes value) {
        this.scenes = value;
    }
    public final List<Music> getMusicList() {
        if(hasMusics()) {
            return this.musics.getDevices();
        }
        return null;
    }
    /**
     * Gives the first player in the room's music list, in merge order, or null when there are
     * none.
     */
    public Music getFirstMusic() {
        List<Music> list = getMusicList();
        if (list != null && list.size() > 0) {
            return  list.get(0);
        }
        return null;
    }
    public void setMusics(Musics value) {
        this.musics = value;
    }
    public void setCurtains(Curtains curtains) {
        this.curtains = curtains;
    }
    public final Curtains getCurtains() {
        return curtains;
    }
    /**
     * Returns 0 when there is no curtains section.
     */
    public double getCurtainsTravel() {
        if(!isCurtainsReady(true)) {
            return 0;
        }
        return this.curtains.getTravel();
    }
    /**
     * Returns null when the room has no curtains. buildRoomSummaries calls it only for a curtain
     * focus, which guarantees the section exists.
     */
    public final List<CurtainsSubgroup> getCurtainsSubgroups() {
        if(hasCurtains()) {
            return this.curtains.getSubgroups();
        }
        return null;
    }
    /**
     * The lights getters return false or 0 through checkLights when the room has no lights.
     * Otherwise they read the section-level values from the last merge, which may be -1 when the
     * JSON left them out.
     */
    public boolean isLightsOn() {
        if(!checkLights("isLightsOn")) {
            return false;
        }
        return this.lights.isOn();
    }
    public int getLightsKelvin() {
        if(!checkLights("getLightsKelvin")) {
            return 0;
        }
        return this.lights.getKelvin();
    }
    public double getLightsLevel() {
        if(!checkLights("getLightsLevel")) {
            return 0;
        }
        return this.lights.getLevel();
    }
    public int getLightsRgb() {
        if(!checkLights("getLightsRgb")) {
            return 0;
        }
        return this.lights.getRgb();
    }
    /**
     * Returns the live list, or null without lights. The sweep in mergeFromJson removes subgroups
     * through this same reference.
     */
    public List<LightsSubgroup> getLightsSubgroups() {
        if(hasLights()) {
            return this.lights.getSubgroups();
        }
        return null;
    }
    public final void setLights(Lights lights) {
        this.lights = lights;
    }
    public void setAc(AC ac) {
        this.ac = ac;
    }

    public final List<ACDevice> getAcDevices() {
        if(hasAc()) {
            return this.ac.getDevices();
        }
        return null;
    }
    public final AC getAc() {
        return ac;
    }
    public final Musics getMusics() {
        return musics;
    }
    public Scenes getScenes() {
        return scenes;
    }
    public final Lights getLights() {
        return lights;
    }
    /**
     * One light inside a lights subgroup, rebuilt on each merge that brings devices. subgroup is
     * set by LightsSubgroup.addDevice, so a light can reach its group.
     */
    public static class Light {
        public String sn;
        public String name;
        public String model;
        public int state;
        public LightsSubgroup subgroup;
        public int on;
        public double level;
        public int kelvin;
        public int rgb;
        public Light(String _sn, String _name, String _model, int _state,
                     int _on, double _level, int _kelvin, int _rgb) {
            sn = _sn;
            name = _name;
            model = _model;
            state = _state;

            on = _on;
            level = _level;
            kelvin = _kelvin;
            rgb = _rgb;
        }
        /**
         * Writes every field, -1 placeholders included, under the key names mergeFromJson reads,
         * so a saved light reloads with the same values.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("sn", sn);
                json.put("name", name);
                json.put("model", model);
                json.put("state", state);
                json.put("on", on);
                json.put("level", level);
                json.put("kelvin", kelvin);
                json.put("rgb", rgb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public String getSn() {
            return sn;
        }
        public String getName() {
            return name;
        }
        /**
         * State codes are compared as plain numbers; 1 and 2 are the only values with accessors.
         */
        public boolean isStateOne() {
            return state == 1;
        }
        public boolean isStateTwo() {
            return state == 2;
        }
        /**
         * Only on == 1 counts as on; 0 and the -1 default both read as off.
         */
        public boolean isOn() {
            return on == 1;
        }
        public LightsSubgroup getSubgroup() {
            return subgroup;
        }
        public double getLevel() {
            return level;
        }
        public int getKelvin() {
            return kelvin;
        }
        public int getRgb() {
            return rgb;
        }

        public void setSubgroup(LightsSubgroup subgroup) {
            this.subgroup = subgroup;
        }
    }
    /**
     * Room-level lights section holding the summary on, level, kelvin and rgb plus the subgroups.
     * deleted is the merge mark, cleared when the JSON repeats the section.
     */
    public static class Lights {
        public boolean deleted;
        public int on;
        public double level;
        public int kelvin;
        public int rgb;
        public List<LightsSubgroup> subgroups;
        public Lights(int _on, double _level, int _kelvin, int _rgb) {
            on = _on;
            level = _level;
            kelvin = _kelvin;
            rgb = _rgb;
            subgroups = new ArrayList<>();
        }
        /**
         * Always writes a subgroups array, even an empty one; merging that back takes the branch
         * for a missing or empty list.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("on", on);
                json.put("level", level);
                json.put("kelvin", kelvin);
                json.put("rgb", rgb);
                JSONArray array = new JSONArray();
                for(LightsSubgroup g : subgroups) {
                    array.put(g.toJson());
                }
                json.put("subgroups", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public void updateFields(int _on, double _level, int _kelvin, int _rgb) {
            on = _on;
            level = _level;
            kelvin = _kelvin;
            rgb = _rgb;
        }
        public boolean isOn() {
            return this.on == 1;
        }
        public int getKelvin() {
            return kelvin;
        }
        public double getLevel() {
            return level;
        }
        public int getRgb() {
            return rgb;
        }
        /**
         * Returns the first subgroup with the given id, or null; ids are taken as unique within a
         * section.
         */
        public LightsSubgroup findSubgroupById(int subgroupId) {
            for (LightsSubgroup g : subgroups) {
                if (g.matchesId(subgroupId)) {
                    return g;
                }
            }
            return null;
        }
        /**
         * Returns the live list; the sweep in mergeFromJson removes entries from it directly.
         */
        public List<LightsSubgroup> getSubgroups() {
            return subgroups;
        }
        public void addSubgroup(LightsSubgroup _subgroup) {
            subgroups.add(_subgroup);
        }
        public void clearSubgroups() {subgroups.clear();}
    }
    /**
     * A named group of lights with online, offline and powerdown counts, its own summary values,
     * an expand flag and its list of lights.
     */
    public static class LightsSubgroup {
        public boolean deleted;
        public List<LightsSubgroup> subgroups;
        public int id;
        public String name;
        public int icon;
        public int online;
        public int offline;
        public int powerdown;
        public boolean expand;
        public int on;
        public double level;
        public int kelvin;
        public int rgb;
        public List<Light> devices;
    
        public LightsSubgroup(int _id, String _name, int _icon, int _online, int _offline, int _powerdown,
                              int _on, double _level, int _kelvin, int _rgb) {
            id = _id;
            name = _name;
            icon = _icon;
            online = _online;
            offline = _offline;
            powerdown = _powerdown;

            on = _on;
            level = _level;
            kelvin = _kelvin;
            rgb = _rgb;
            devices = new ArrayList<>();
        }
        /**
         * Includes expand, which mergeFromJson reads for light subgroups, so a reload from storage
         * restores which subgroup was open.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("name", name);
                json.put("icon", icon);
                json.put("online", online);
                json.put("offline", offline);
                json.put("powerdown", powerdown);

                json.put("on", on);
                json.put("level", level);
                json.put("kelvin", kelvin);
                json.put("rgb", rgb);

                json.put("expand", expand);
                JSONArray array = new JSONArray();
                for(Light light : devices) {
                    array.put(light.toJson());
                }
                json.put("devices", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public boolean isExpand() {
            return this.expand;
        }
        /**
         * Pass the sibling list. Expanding clears every sibling's flag first so that only this
         * subgroup is open, which buildRoomSummaries relies on when it picks the first expanded
         * one. Collapsing leaves the siblings alone.
         */
        public void setExpand(boolean expand, List<LightsSubgroup> subgroups) {
            if(expand) {
                for(LightsSubgroup g : subgroups) {
                    g.expand = false;
                }
            }
            this.expand = expand;
        }
        public List<Light> getDevices() {
            return devices;
        }
        public double getLevel() {
            return level;
        }
        public int getKelvin() {
            return kelvin;
        }

        public void addDevice(Light light) {
            light.setSubgroup(this);
            devices.add(light);
        }
        public void clearDevices() {devices.clear();}
        public void updateFields(String _name, int _icon, int _online, int _offline, int _powerdown,
                                 int _on, double _level, int _kelvin, int _rgb) {
            name = _name;
            icon = _icon;
            online = _online;
            offline = _offline;
            powerdown = _powerdown;

            on = _on;
            level = _level;
            kelvin = _kelvin;
            rgb = _rgb;
        }

        public int getRgb() {
            return rgb;
        }

        public boolean isOn() {
            return on == 1;
        }
        /**
         * Matches by sn using equals on the stored value, so every stored light must have a
         * non-null sn.
         */
        public Light findDeviceBySn(String sn) {
            for (Light light : devices) {
                if (light.getSn().equals(sn)) {
                    return light;
                }
            }
            return null;
        }
        public String getName() {
            return name;
        }
        public int getIcon() {return icon;}

        public int getId() {
            return id;
        }

        public boolean matchesId(int id) {
            return this.id == id;
        }

        /**
         * Example: 3 online, 1 offline and 2 powered down give 6.
         */
        public int getTotalCount() {
            return offline + online + powerdown;
        }
        public int getOnline() {
            return online;
        }
        public int getOffline() {
            return offline;
        }
    }
    /**
     * Curtains section holding the overall travel and the curtain subgroups, with the same deleted
     * mark used by the merge.
     */
    public static class Curtains {
        public boolean deleted;
        public double travel;
        public List<CurtainsSubgroup> subgroups;
        public Curtains(double _travel) {
            travel = _travel;
            subgroups = new ArrayList<>();
        }
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("travel", travel);
                JSONArray array = new JSONArray();
                for(CurtainsSubgroup g : subgroups) {
                    JSONObject obj = g.toJson();
                    array.put(obj);
                }
                json.put("subgroups", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public void setTravel(double travel) {
            this.travel = travel;
        }
        public double getTravel() {
            return this.travel;
        }
        public final CurtainsSubgroup findSubgroupById(int subgroupId) {
            for (CurtainsSubgroup g : subgroups) {
                if (g.getId() == subgroupId) {
                    return g;
                }
            }
            return null;
        }
        public final List<CurtainsSubgroup> getSubgroups() {
            return subgroups;
        }
        public void addSubgroup(CurtainsSubgroup _subgroup) {
            subgroups.add(_subgroup);
        }

        public void clearSubgroups() {subgroups.clear();}
    }
    /**
     * Curtain group with online and offline counts, travel and its curtains; unlike the lights
     * group it has no powerdown count.
     */
    public static class CurtainsSubgroup {
        public boolean deleted;
        public int id;
        public String name;
        public int icon;
        public int online;
        public int offline;
        public boolean expand;
        public double travel;
        public List<Curtain> devices;
    
        public CurtainsSubgroup(int _id, String _name, int _icon, int _online, int _offline, double _travel) {
            id = _id;
            name = _name;
            icon = _icon;
            online = _online;
            offline = _offline;
            travel = _travel;
            devices = new ArrayList<>();
        }
        /**
         * Uses the key names mergeFromJson reads for curtain subgroups, with the curtains nested
         * under "devices".
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("name", name);
                json.put("icon", icon);
                json.put("online", online);
                json.put("offline", offline);
                json.put("travel", travel);

                json.put("expand", expand);
                JSONArray array = new JSONArray();
                for(Curtain curtain : devices) {
                    array.put(curtain.toJson());
                }
                json.put("devices", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public double getTravel() {
            return travel;
        }
        public boolean isExpand() {
            return this.expand;
        }
        /**
         * Expanding first clears the flag on each sibling in the given list, so at most one
         * curtain subgroup is open.
         */
        public void setExpand(boolean expand, List<CurtainsSubgroup> subgroups) {
            if(expand) {
                for(CurtainsSubgroup g : subgroups) {
                    g.expand = false;
                }
            }
            this.expand = expand;
        }
        public final List<Curtain> getDevices() {
            return devices;
        }
        public void addDevice(Curtain curtain) {
            curtain.setSubgroup(this);
            this.devices.add(curtain);
        }
        public void clearDevices() {
            this.devices.clear();
        }
        public void updateFields(String _name, int _icon, int _online, int _offline, double _travel) {
            name = _name;
            icon = _icon;
            online = _online;
            offline = _offline;
            travel = _travel;
        }
        public String getName() {
            return name;
        }
        public int getIcon() {return icon;}

        public int getId() {
            return id;
        }

        /**
         * Example: 4 online and 1 offline give 5.
         */
        public int getTotalCount() {
            return online + offline;
        }
        public int getOffline() {
            return offline;
        }
    }
    /**
     * A single curtain with its own travel, linked back to its group by
     * CurtainsSubgroup.addDevice.
     */
    public static class Curtain {
        public String sn;
        public String name;
        public String model;
        public int state;
        public CurtainsSubgroup subgroup;
        public double travel;
        public Curtain(String _sn, String _name, String _model, int _state, double _travel) {
            sn = _sn;
            name = _name;
            model = _model;
            state = _state;
            travel = _travel;
        }
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("sn", sn);
                json.put("name", name);
                json.put("model", model);
                json.put("state", state);
                json.put("travel", travel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public String getSn() {
            return sn;
        }
        public String getName() {
            return name;
        }
        public boolean isStateOne() {
            return this.state == 1;
        }
        public boolean isStateTwo() {
            return this.state == 2;
        }
        public final CurtainsSubgroup getSubgroup() {
            return subgroup;
        }

        public void setSubgroup(CurtainsSubgroup subgroup) {
            this.subgroup = subgroup;
        }
        public double getTravel() {
            return this.travel;
        }
    }
    /**
     * Wall switch with per-button records and parallel relay lists. The constructor makes every
     * list non-null, though the setters may replace them with whatever Gson returns.
     */
    public static class Switch {
        public String sn;
        public String name;
        public String model;
        public int state;
        public List<SwitchButton> buttons;
        public List<Integer> relays;
        public List<String> relaysNames;
        public Switch(String _sn, String _name, String _model, int _state) {
            sn = _sn;
            name = _name;
            model = _model;
            state = _state;
            buttons = new ArrayList<>();
            relays = new ArrayList<>();
            relaysNames = new ArrayList<>();
        }
        /**
         * Buttons are written as four parallel arrays under "buttons", the layout mergeFromJson
         * parses, so array position k is the button index. A null room is written as an empty
         * string through getRoom.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("sn", sn);
                json.put("name", name);
                json.put("model", model);
                json.put("state", state);
                JSONObject switchesObj = new JSONObject();
                JSONArray roomsArray = new JSONArray();
                JSONArray namesArray = new JSONArray();
                JSONArray typesArray = new JSONArray();
                JSONArray statesArray = new JSONArray();
                for(SwitchButton button : buttons) {
                    roomsArray.put(button.getRoom());
                    namesArray.put(button.getName());
                    typesArray.put(button.getType());
                    statesArray.put(button.getState());
                }
                switchesObj.put("rooms", roomsArray);
                switchesObj.put("names", namesArray);
                switchesObj.put("types", typesArray);
                switchesObj.put("states", statesArray);
                json.put("buttons", switchesObj);
                JSONArray relaysJsonArray = new JSONArray(relays);
                json.put("relays", relaysJsonArray);
                JSONArray relayNamesJsonArray = new JSONArray(relaysNames);
                json.put("relaysNames", relayNamesJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public boolean isOn() {
            return this.state == 1;
        }
        public boolean isStateTwo() {
            return this.state == 2;
        }
        /**
         * Bounds-checked access: any index outside 0..size-1 returns null instead of throwing, so
         * with two buttons only 0 and 1 succeed.
         */
        public SwitchButton getButton(int index) {
            List<SwitchButton> buttons = this.buttons;
            if(index >= 0 && index <= buttons.size() - 1) {
                return buttons.get(index);
            }
            String message = "getButton: Invalid index:" + index;
            return null;
        }
        public String getModel() {
            return model;
        }
        public String getName() {
            return name;
        }
        public List<Integer> getRelays() {
            return relays;
        }
        public List<String> getRelaysNames() {
            return relaysNames;
        }
        public String getSn() {
            return sn;
        }
        /**
         * Calls equals on this switch's sn, so the stored sn must be non-null; a null argument
         * simply does not match.
         */
        public boolean matchesSn(String sn) {
            return this.sn.equals(sn);
        }
        public List<SwitchButton> getButtons() {
            return buttons;
        }
        public void setButtons(List<SwitchButton> buttons) {
            this.buttons = buttons;
        }
        public void setRelays(List<Integer> relays) {
            this.relays = relays;
        }
        public void setRelaysNames(List<String> relaysNames) {
            this.relaysNames = relaysNames;
        }
    }
    /**
     * Switch section holding the count from the JSON and the rebuilt device list.
     */
    public static class Switches {
        public boolean deleted;
        public int count;
        public List<Switch> devices;

        public Switches(int _count) {
            count = _count;
            devices = new ArrayList<>();
        }
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("count", count);
                JSONArray array = new JSONArray();
                for(Switch sw : devices) {
                    array.put(sw.toJson());
                }
                json.put("devices", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public int getCount() {
            return count;
        }
        public List<Switch> getDevices() {
            return devices;
        }
        public void addDevice(Switch roomSwitch) {devices.add(roomSwitch);}
        public void clearDevices() {
            devices.clear();
	}

        public void setCount(int _count) {
            this.count = _count;
        }
    }
    /**
     * One button of a switch. index is its position in the parallel arrays, and room is the
     * optional per-button room label.
     */
    public static class SwitchButton {
        public int index;
        public String name;
        public String room;
        public int type;
        public int state;  //button state(0: off, 1: on)
        public SwitchButton(int _index, String _room, String _name, int _type, int _state) {
            index = _index;
            room = _room;
            name = _name;
            type = _type;
            state = _state;
        }
        public int getIndex() {
            return index;
        }
        public String getName() {
            return name;
        }
        public String getRoom() {
            return room != null ? room : "";
        }
        public int getState() {
            return state;
        }
        public int getType() {
            return type;
        }
        public boolean isTypeOne() {
            return this.type == 1;
        }
        public boolean isStateOn() {
            return this.state == 1;
        }
        /**
         * Writes 1 or 0, the two values isStateOn tells apart.
         */
        public void setOn(boolean on) {
            this.state = on ? 1 : 0;
        }
    }
    /**
     * Music section. Unlike the other device sections, its players are matched by sn during
     * merges, so Music objects survive across updates.
     */
    public static class Musics {
        public boolean deleted;
        public int count;
        public List<Music> devices;

        public Musics(int _count) {
            count = _count;
            devices = new ArrayList<>();
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("count", count);
                JSONArray array = new JSONArray();
                for(Music music : devices) {
                    array.put(music.toJson());
                }
                json.put("devices", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        /**
         * Returns the first player with that sn, or null; mergeFromJson uses it to update players
         * in place.
         */
        public Music findBySn(String sn) {
            for(Music device : devices) {
                if(device.matchesSn(sn)) {
                    return device;
                }
            }
            return null;
        }
        public List<Music> getDevices() {
            return devices;
        }
        public void addDevice(Music music) {
            devices.add(music);
        }
        public void clearDevices() {
            this.devices.clear();
        }

        public void setCount(int _count) {
            this.count = _count;
        }
    }
    /**
     * One player: playback position, mode and volume, plus a list of track names with two
     * checksums. avAllNamesCrc follows each merge, while avAllNamesCrc2 changes only when
     * updateAvNames replaces the names.
     */
    public static class Music {
        public boolean deleted;
        public static final int PLAY_MODE_0 = 0;
        public static final int PLAY_MODE_1 = 1;
        public static final int PLAY_MODE_2 = 2;
        public static final int PLAY_MODE_3 = 3;
        public static final int ACTION_LAST = 21;
        public static final int ACTION_PLAY = 5;
        public static final int ACTION_PAUSE = 7;
        public static final int ACTION_VOLUME = 33;
        public static final int ACTION_VOLUME_MUTE = 35;
        public static final int ACTION_PLAY_MODE = 37;
        public static final int ACTION_NEXT = 23;
        public static final int ACTION_PLAY_PROGRESS = 31;
        public static final int ACTION_PLAY_SPEC = 29;
        public String sn;
        public String name;
        public String model;
        public int playState;
        public int playMode;
        public int state;
        public int playingId;
        public int playingTime;
        public int playingWholeTime;
        public int avNum;
        public int avAllNamesCrc;
        public int avAllNamesCrc2 = -1;
        public double volume;
        public List<String> avNames;
        /**
         * Shares the field assignments with updateFields, then sets the fields that method leaves
         * alone. A null name list becomes an empty list, so later calls can iterate over it and
         * clear it.
         */
        public Music(String _sn, String _name, String _model, int _state, double _volume,
                     int _playState, int _playMode, int _playingId, int _playingTime,
                     int _playingWholeTime, int _avNum, int _avAllNamesCrc,
                     int _avAllNamesCrc2, List<String> _avNames) {
            updateFields(_sn, _name, _model,_state, _volume, _playState, _playMode, _playingId,
                    _playingTime, _playingWholeTime, _avNum, _avAllNamesCrc);
            avAllNamesCrc2 = _avAllNamesCrc2;
            if(_avNames == null) {
                avNames = new ArrayList<>();
            } else {
                avNames = _avNames;
            }
        }

        /**
         * Because playState is written as 0, a player loaded from storage reports isPlaying false
         * until new data or togglePlayState sets it.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("sn", sn);
                json.put("name", name);
                json.put("model", model);
                json.put("state", state);

                json.put("volume", volume);
                json.put("playState", 0);//播放状态总是保存为0
                json.put("playMode", playMode);
                json.put("playingId", playingId);
                json.put("playingTime", playingTime);
                json.put("playingWholeTime", playingWholeTime);

                json.put("avNum", avNum);
                json.put("avAllNamesCrc", avAllNamesCrc);
                json.put("avAllNamesCrc2", avAllNamesCrc2);
                JSONArray array = new JSONArray();
                for(String name : avNames) {
                    array.put(name);
                }
                json.put("avNames", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Leaves avAllNamesCrc2 and avNames untouched, which is what lets hasNamesChanged detect a
         * new checksum coming from a merge.
         */
        public void updateFields(String _sn, String _name, String _model, int _state,
                                 double _volume, int _playState, int _playMode, int _playingId,
                                 int _playingTime, int _playingWholeTime, int _avNum, int _avAllNamesCrc) {
            sn = _sn;
            name = _name;
            model = _model;

            state = _state;
            volume = _volume;
            playState = _playState;
            playMode = _playMode;
            playingId = _playingId;

            playingTime = _playingTime;
            playingWholeTime = _playingWholeTime;
            avNum = _avNum;
            avAllNamesCrc = _avAllNamesCrc;
        }
        public boolean isActive() {
            return this.state == 1;
        }
        public String getSn() {
            return sn;
        }
        public boolean matchesSn(String sn) {
            return this.sn.equals(sn);
        }
        public double getVolume() {
            return volume;
        }
        public int getPlayingId() {
            return playingId;
        }
        public int getPlayMode() {
            return playMode;
        }
        public List<String> getAvNames() {
            return this.avNames;
        }
        public int getPlayingTime() {
            return playingTime;
        }
        public int getPlayingWholeTime() {
            return playingWholeTime;
        }
        /**
         * Looks up the name at playingId; an index at or past the end of the list gives an empty
         * string. Example: two names and playingId 2 give "".
         */
        public String getPlayingName() {
            if(playingId < avNames.size()) {
                return avNames.get(playingId);
            }
            return "";
        }
        public boolean isPlaying() {
            return playState == 1;
        }
        /**
         * True when the latest checksum differs from the one recorded at the last updateAvNames,
         * including the -1 start value compared against any other checksum.
         */
        public boolean hasNamesChanged() {
            return avAllNamesCrc != avAllNamesCrc2;
        }
        /**
         * Records the checksum as both current and applied, so hasNamesChanged turns false. It
         * replaces the names in the existing list and then saves the whole room list.
         */
        public void updateAvNames(int _avNum, int _avAllNamesCrc, List<String> newNames) {
            avNum = _avNum;
            avAllNamesCrc = _avAllNamesCrc;
            avAllNamesCrc2 = avAllNamesCrc;
            avNames.clear();
            if(newNames != null) {
                avNames.addAll(newNames);
            }
            saveToPrefs();
        }
        /**
         * Changing track resets the position to 0. The player is marked as playing only when its
         * state is 1; an inactive player keeps its play state.
         */
        public void setPlayingId(int playingId) {
            this.playingId = playingId;
            this.playingTime = 0;
            if(this.isActive()) {
                this.playState = 1;
            }
        }
        /**
         * Wraps around the track count: with avNum 3, playingId 2 becomes 0. With no tracks it
         * goes to 0.
         */
        public void playNext() {
            if (avNum > 0) {
                setPlayingId((playingId + 1) % avNum);
            } else {
                setPlayingId(0);//播放第一首
            }
        }
        /**
         * Steps back without wrapping: playingId 0 stays 0, and with avNum 3 playingId 2 becomes
         * 1. The modulo matters only when playingId is at or beyond avNum; with avNum 3, playingId
         * 5 becomes 4 and then 1.
         */
        public void playPrevious() {
            playingId -= 1;
            if (playingId < 0) playingId = 0;
            if (avNum > 0) {
                setPlayingId(playingId % avNum);
            } else {
                setPlayingId(playingId);
            }
        }
        public void setPlayingTime(int playingTime) {
            this.playingTime = playingTime;
        }
        /**
         * Advances to the next of the four modes in a cycle, so mode 3 goes back to 0. A playMode
         * outside the list matches nothing and becomes PLAY_MODE_0.
         */
        public int cyclePlayMode() {
           int[] playModeList = new int[] {PLAY_MODE_0, PLAY_MODE_1, PLAY_MODE_2, PLAY_MODE_3};
           int nextPlayMode = playModeList[0];
           for(int i = 0; i < playModeList.length; i++) {
                if(playModeList[i] == playMode) {
                    nextPlayMode = playModeList[(i + 1) % playModeList.length];
                }
           }
           playMode = nextPlayMode;
           return nextPlayMode;
        }
        /**
         * Flips between playing and paused locally and returns the matching action constant:
         * ACTION_PAUSE when the state was 1, and ACTION_PLAY for any other state.
         */
        public int togglePlayState() {
            int action;
            if(this.playState == 1) {
                this.playState = 0;
                action = ACTION_PAUSE;
            } else {
                this.playState = 1;
                action = ACTION_PLAY;
            }
            return action;
        }
    }
    /**
     * Sensor section holding the count and the device list, which is rebuilt on each merge that
     * sends devices.
     */
    public static class Sensors {
        public boolean deleted;
        public int count;
        public List<Sensor> devices;

        public Sensors(int _count) {
            count = _count;
            devices = new ArrayList<>();
        }
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("count", count);
                JSONArray array = new JSONArray();
                for(Sensor sensor : devices) {
                    array.put(sensor.toJson());
                }
                json.put("devices", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public int getCount() {
            return count;
        }
        public List<Sensor> getDevices() {return devices;}

        public void addDevice(Sensor inst) {
            devices.add(inst);
        }

        public void clearDevices() {
            this.devices.clear();
        }
        public void setCount(int _count) {
            this.count = _count;
        }
    }
    /**
     * occupy starts at -1, meaning no reading. toJson writes it only when set, so a reload keeps
     * the -1 start.
     */
    public static class Sensor {
        public String sn;
        public String name;
        public String model;
        public int state;
        public int occupy = -1;
        public Sensor(String _sn, String _name, String _model, int _state) {
            sn = _sn;
            name = _name;
            model = _model;
            state = _state;
        }
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("sn", sn);
                json.put("name", name);
                json.put("model", model);
                json.put("state", state);
                if(hasOccupy()) {
                    json.put("occupy", occupy);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public String getName() {
            return name;
        }
        public boolean hasOccupy() {
            return occupy != -1;
        }
        public boolean isOccupied() {
            return occupy == 1;
        }
        public void setOccupy(int type) {
            occupy = type;
        }
    }
    /**
     * Power figures for the room's lights; only lightsPower and lightsPowerSavings are serialized
     * and merged.
     */
    public static class Green {
        public boolean deleted;
        public int lightsWorkingTime;
        public double lightsPower;
        public double lightsPowerSavings;
        public Green(double power, double pwSavings) {
            lightsPower = power;
             lightsPowerSavings = pwSavings;
        }
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("lightsPower", lightsPower);
                json.put("lightsPowerSavings", lightsPowerSavings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public double getLightsPower() {
            return lightsPower;
        }
        public double getLightsPowerSavings() {
            return lightsPowerSavings;
        }

        public void setPowerValues(double power, double lightsPowerSavings) {
            this.lightsPower = power;
             this.lightsPowerSavings = lightsPowerSavings;
        }
    }

    /**
     * AC section holding the count and the device list, which is rebuilt on each merge that sends
     * devices.
     */
    public static class AC {
        public boolean deleted;
        public int count;
        public List<ACDevice> devices;
        public AC(int _count) {
            count = _count;
            devices = new ArrayList<>();
        }
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("count", count);
                JSONArray array = new JSONArray();
                for(ACDevice device : devices) {
                    array.put(device.toJson());
                }
                json.put("devices", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public List<ACDevice> getDevices() {return devices;}

        public void addDevice(ACDevice inst) {
            devices.add(inst);
        }

        public void clearDevices() {
            this.devices.clear();
        }
        public void setCount(int _count) {
            this.count = _count;
        }
    }
    /**
     * Device whose values sit in fields named after their JSON keys. The accessors read them: a19
     * through getReading, a64 through getPower and isPowerOn, a65 through getTemperature, a66
     * through getFanSpeed and a67 through getWindMode.
     */
    public static class ACDevice {
        public String sn;
        public String name;
        public String model;
        public int state;
        public float a19;
        public int a64;
        public float a65;
        public int a66;
        public int a67;
        public ACDevice(String _sn, String _name, String _model, int _state) {
            sn = _sn;
            name = _name;
            model = _model;
            state = _state;
        }
        /**
         * Writes the raw fields, not the bounded getter values, under the same keys mergeFromJson
         * reads.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("sn", sn);
                json.put("name", name);
                json.put("model", model);
                json.put("state", state);

                json.put("a19", a19);
                json.put("a64", a64);
                json.put("a65", a65);
                json.put("a66", a66);
                json.put("a67", a67);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public boolean matchesSn(String sn) {
            return this.sn.equals(sn);
        }
        public float getReading() {
            return a19;
        }
        public int getPower() {
            return a64;
        }
        // 温度限制在16..30
        public final void clampTemperature() {
            // Example: 31.5 becomes 30 and 15 becomes 16; values inside the range, fractions
            // included, are kept.
            if(a65 < 16) a65 = 16;
            if(a65 > 30) a65 = 30;
        }
        /**
         * Clamps in place before returning, so reading the temperature can change the stored
         * value.
         */
        public float getTemperature() {
            clampTemperature();
            return a65;
        }
        /**
         * Out-of-range speeds read as 0 without changing the field: a stored 5 or -1 returns 0,
         * while 0 through 4 pass through. isFanMid is therefore true only for a stored 2.
         */
        public int getFanSpeed() {
            if(a66 < 0 || a66 > 4) {
                return 0;
            }
            return a66;
        }
        /**
         * Same pattern as getFanSpeed, with 0 through 5 allowed.
         */
        public int getWindMode() {
            if(a67 < 0 || a67 > 5) {
                return 0;
            }
            return a67;
        }
        public String getName() {
            return name;
        }
        public String getSn() {
            return sn;
        }
        /**
         * Steps up by one degree and clamps, so a value of 30 stays 30; decreaseTemperature does
         * the same at 16.
         */
        public void increaseTemperature() {
            a65 += 1;
            clampTemperature();
        }
        public boolean isFanMid() {
            return getFanSpeed() == 2;
        }
        public boolean isPowerOn() {
            return a64 == 1;
        }
        public void decreaseTemperature() {
            a65 -= 1;
            clampTemperature();
        }
        public void setReading(float reading) {
            this.a19 = reading;
        }
        public void setPower(int power) {
            this.a64 = power;
        }
        public void setTemperature(float temperature) {
            this.a65 = temperature;
            clampTemperature();
        }
        /**
         * Stored without a check; getFanSpeed bounds the value when it is read.
         */
        public void setFanSpeed(int fanSpeed) {
            this.a66 = fanSpeed;
        }
        public void setWindMode(int windMode) {
            this.a67 = windMode;
        }
        public void setPowerOn(boolean powerOn) {
            this.a64 = powerOn ? 1 : 0;
        }
    }
    /**
     * Scene section holding the count from the JSON and the scene list. Merges replace the list
     * wholesale, and sortAll sorts it by name for the expanded room.
     */
    public static class Scenes {
        public boolean deleted;
        public int count;
        public List<Scene> list;
        public Scenes(int _count) {
            count = _count;
            list = new ArrayList<>();
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("count", count);
                JSONArray array = new JSONArray();
                for(Scene scene : list) {
                    array.put(scene.toJson());
                }
                json.put("list", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public int getCount() {
            return count;
        }
        public List<Scene> getList() {
            return list;
        }

        public void setCount(int _count) {
            this.count = _count;
        }
        public void addScene(Scene scene) {
            list.add(scene);
        }
        public void clearScenes() {
            this.list.clear();
        }
    }
    /**
     * A named scene with an id and an icon; the icon is 0 when the JSON leaves it out.
     */
    public static class Scene {
        public int id;
        public String name;
        public int icon;
        public Scene(int _id, String _name, int _icon) {
            id = _id;
            name = _name;
            icon = _icon;
        }
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("name", name);
                json.put("icon", icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public int getId() {
            return id;
        }
        public String getName() {
            return name;
        }
    }
}
