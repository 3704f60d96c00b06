/*
 * Models a scene as plain public fields that Gson fills from gateway JSON, and turns it back into
 * org.json objects for sending. A scene holds triggers, executers and, depending on codeFormat, a
 * Snapshot or a Template. Each Executer holds an ordered list of Instruct steps, and some
 * Instructs carry a Parameter. Serialization flows downward: SceneBean.toJson calls the Trigger,
 * Executer, Snapshot and Template toJson methods, and Executer.toJson calls Instruct.toJson, which
 * picks its fields by op. After a Gson read, normalize fills null lists and the current format's
 * snapshot or template before other methods walk them.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import cn.soltera.app.android.marshmallow_home.util.KelvinUtils;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.IconCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.google.gson.reflect.TypeToken;

public class SceneBean {
    /**
     * Values for codeFormat. Only SNAPSHOT (1) and LIGHT_TEMPLATE (2) change what the two-argument
     * constructor builds and what toJson writes; CUSTOM and QUICK leave both snapshot and template
     * null.
     */
    public static final int CODE_FORMAT_CUSTOM = 0;
    public static final int CODE_FORMAT_SNAPSHOT = 1;
    public static final int CODE_FORMAT_LIGHT_TEMPLATE = 2;
    public static final int CODE_FORMAT_QUICK = 3;

    public static boolean isPositive(int value) {
        return value > 0;
    }

    public boolean matchesId(int sceneId) {
        return this.id == sceneId;
    }

    /**
     * Sorts the list in place using compareScenes, so the order is room, then name, then id.
     */
    public static void sortScenes(List<SceneBean> scenes) {
        Collections.sort(scenes, (a, b) -> compareScenes(a, b));
    }

    /**
     * Serializes each scene through toJson into one JSON array text; a null list gives "[]".
     */
    public static String toJsonArray(List<SceneBean> scenes) {
        JSONArray arr = new JSONArray();
        if (scenes != null) {
            for (SceneBean scene : scenes) {
                arr.put(scene.toJson());
            }
        }
        return arr.toString();
    }

    /**
     * Orders by room ascending, then by name in String.compareTo order, then by id. Example: room
     * 1 named "B" sorts before room 2 named "A", and two room-1 scenes both named "A" fall back to
     * id, so id 3 sorts before id 5. Names must be non-null when the rooms are equal.
     */
    public static int compareScenes(SceneBean left, SceneBean right) {
        if (left.getRoom() != right.getRoom()) {
            return left.getRoom() - right.getRoom();
        }
        if (!left.getName().equals(right.getName())) {
            return left.getName().compareTo(right.getName());
        }
        return left.getId() - right.getId();
    }

    /**
     * Falls back to the id itself as text when no scene matches, so id 7 looked up in an empty or
     * null list yields "7".
     */
    public static String getNameById(List<SceneBean> sceneList, int sceneId) {
        SceneBean scene = findById(sceneList, sceneId);
        if (scene == null) {
            return sceneId + "";
        }
        return scene.getName();
    }

    /**
     * Returns null for malformed JSON instead of throwing. The result has not been through
     * normalize, so any list given as JSON null stays null.
     */
    public static SceneBean parse(String sceneJson) {
        try {
            return new Gson().fromJson(sceneJson, SceneBean.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Unlike parse, lets JsonSyntaxException escape, and the elements are not normalized.
     */
    public static List<SceneBean> parseList(String scenesJson) {
        return new Gson().fromJson(scenesJson, new TypeToken<List<SceneBean>>() {
        }.getType());
    }

    /**
     * Returns the first scene whose id equals sceneId, or null when the list is null or nothing
     * matches; any later scene with the same id is never reached.
     */
    public static SceneBean findById(List<SceneBean> sceneList, int sceneId) {
        SceneBean selected = null;
        if (sceneList == null) return null;
        for (SceneBean scene : sceneList) {
            if (scene.matchesId(sceneId)) {
                selected = scene;
                break;
            }
        }
        return selected;
    }

    public int id;
    public String name;
    public int icon;
    public int execMode;
    /**
     * Holds 1 for enabled, which is what isEnabled tests; setEnable writes only 0 or 1.
     */
    public int enable;
    public int custom;
    public int room;
    /**
     * One of the CODE_FORMAT_ values; it decides which of snapshot and template toJson writes and
     * which one normalize creates.
     */
    public int codeFormat;
    public Snapshot snapshot;
    public Template template;
    public List<Trigger> triggers = new ArrayList<Trigger>();
    /**
     * Kept non-null by normalize but never written by toJson.
     */
    public List<Filter> filters = new ArrayList<Filter>();
    public List<Executer> executers = new ArrayList<Executer>();
    public int nameId;
    /**
     * Only its size is read here, through getUnsyncedCount and hasUnsynced; toJson leaves it out.
     */
    public List<String> unsynced = new ArrayList<String>();
    /**
     * 提交(q24)时置 1，随场景 JSON 发给网关
     */
    public int submit;

    /**
     * Gson also uses this constructor, so field initializers give fresh empty lists unless the
     * JSON explicitly sets a list to null.
     */
    public SceneBean() {
        super();
        this.room = 0;
    }

    /**
     * snapshotTime becomes Snapshot's tTime for format 1 and the Template id for format 2; any
     * other format ignores it. Example: SceneBean(2, 5) holds a Template with id 5 and no
     * snapshot.
     */
    public SceneBean(int codeFormat, int snapshotTime) {
        this();
        this.codeFormat = codeFormat;
        if (this.codeFormat == CODE_FORMAT_SNAPSHOT) {
            this.snapshot = new Snapshot(snapshotTime);
        } else if (this.codeFormat == CODE_FORMAT_LIGHT_TEMPLATE) {
            this.template = new Template(snapshotTime);
        }
    }


    public int getCodeFormat() {
        return codeFormat;
    }

    public int getEnable() {
        return enable;
    }

    public int getExecMode() {
        return execMode;
    }

    public List<Executer> getExecuters() {
        return executers;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRoom() {
        return room;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public int getSnapshotTime() {
        // 0 when there is no snapshot, as in every non-snapshot format that has not been given
        // one.
        if (snapshot == null) return 0;
        return snapshot.getTime();
    }

    public Template getTemplate() {
        return template;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public List<String> getUnsynced() {
        return unsynced;
    }

    public int getUnsyncedCount() {
        // A null list counts as 0, so hasUnsynced is then false.
        return unsynced != null ? unsynced.size() : 0;
    }

    public boolean isEnabled() {
        return enable == 1;
    }

    public boolean hasUnsynced() {
        return getUnsyncedCount() > 0;
    }

    public boolean hasValidId() {
        return id > 0;
    }

    public void setEnable(boolean b) {
        // Stores 1 or 0, the form toJson sends and isEnabled tests.
        this.enable = (b) ? 1 : 0;
    }
    public void setSubmit(boolean b) {
        // The flag is written to JSON as "submit" only while it is 1.
        this.submit = (b) ? 1 : 0;
    }

    public void setIcon(int v) {
        this.icon = v;
    }

    public void setId(int v) {
        this.id = v;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoom(int v) {
        this.room = v;
    }

    public String toString() {
        // Room number and name joined by a colon, e.g. room 2 and name "Evening" give "2:Evening".
        return room + ":" + name;
    }

    /**
     * Always writes the base fields. It adds submit only when nonzero, snapshot only for
     * codeFormat 1 with a snapshot present, and template only for codeFormat 2 with a template
     * present; filters, nameId and unsynced are never written. The trigger and executer loops need
     * both lists non-null, which the field initializers and normalize provide. On a JSONException
     * the trace is printed and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", this.getId());
            obj.put("room", this.getRoom());
            obj.put("icon", this.getIcon());
            obj.put("name", this.getName());
            obj.put("enable", this.getEnable());
            obj.put("execMode", this.getExecMode());
            obj.put("codeFormat", this.getCodeFormat());
            if (this.submit != 0) {
                obj.put("submit", this.submit);
            }
            if (this.getCodeFormat() == 1 && this.getSnapshot() != null) {
                obj.put("snapshot", this.getSnapshot().toJson());
            }
            if (this.getCodeFormat() == 2 && this.getTemplate() != null) {
                obj.put("template", this.getTemplate().toJson());
            }
            JSONArray triggers = new JSONArray();
            for (Trigger t : this.getTriggers()) {
                triggers.put(t.toJson());
            }

            JSONArray executers = new JSONArray();
            for (Executer e : this.getExecuters()) {
                executers.put(e.toJson());
            }

            obj.put("triggers", triggers);
            obj.put("executers", executers);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Empties each executer's instruct list in place but keeps the executers themselves; executers
     * with a null list are passed over.
     */
    public void clearExecuterInstructs() {
        if (this.executers == null) {
            return;
        }
        for (SceneBean.Executer executer : this.executers) {
            if (executer.getInstructs() != null) {
                executer.getInstructs().clear();
            }
        }
    }


    /**
     * 从网关读入(Gson)后补齐缺省的列表和当前格式的快照/模板
     */
    public void normalize() {
        // Gson leaves a list null when the JSON holds null for it, replacing the initializer's
        // empty list.
        if (triggers == null) {
            triggers = new ArrayList<Trigger>();
        }
        if (filters == null) {
            filters = new ArrayList<Filter>();
        }
        if (executers == null) {
            executers = new ArrayList<Executer>();
        }
        if (unsynced == null) {
            unsynced = new ArrayList<String>();
        }
        // Executer has no no-argument constructor, so Gson may build one without running the
        // constructor that creates instructs; this loop fills that gap.
        for (Executer executer : executers) {
            if (executer.instructs == null) {
                executer.instructs = new ArrayList<Instruct>();
            }
        }
        // A default Snapshot(0) or Template(0) is added only for the current format and only when
        // one is absent, so an existing one is kept; formats 0 and 3 get neither.
        if (codeFormat == CODE_FORMAT_SNAPSHOT && snapshot == null) {
            snapshot = new Snapshot(0);
        } else if (codeFormat == CODE_FORMAT_LIGHT_TEMPLATE && template == null) {
            template = new Template(0);
        }
    }

    /**
     * Compares serialized text, so it is true only when both sides produce the same keys in the
     * same order with the same values. A json carrying keys that toJson leaves out, such as
     * filters, never matches, and a null json gives false.
     */
    public boolean isSameAsJson(JSONObject json) {
        if (json == null) return false;
        return (json.toString()).equals(this.toJson().toString());
    }

    public static class Filter {
        public List<String> time;
    }

    /**
     * Targets one device (op 1, identified by sn) or one group (op 2, identified by devType and
     * subgroup, with room also sent). Op 0 is a third kind that serializes only op, devType and
     * instructs.
     */
    public static class Executer {
        public int op;  // 1设备,2群组
        public int devType;  // op设备所属类型
        public String sn;   // op设备sn
        public int subgroup; // op设备所属群组，仅群组有效
        public int room; // op设备所属房间，仅群组有效
        public static final int EXECUTER_OP_DEV = 1;
        public static final int EXECUTER_OP_GROUP = 2;
        public static final int EXECUTER_OP_EXECUTOR = 0;
        /**
         * Ordered steps sent under "instructs". The constructors always create this list, and
         * normalize refills it after a Gson read.
         */
        public List<Instruct> instructs;

        /**
         * Shortcut for an executer with no device or group data: devType, subgroup and room are 0
         * and sn is null.
         */
        public Executer(int op) {
            this(op, 0, null, 0, 0);
        }

        public Executer(int op, int devType, String sn, int subgroup, int room) {
            super();
            this.op = op;
            this.devType = devType;
            this.sn = sn;
            this.subgroup = subgroup;
            this.room = room;
            instructs = new ArrayList<SceneBean.Instruct>();
        }

        /**
         * Device executers match by sn and group executers by devType and subgroup, ignoring room;
         * a differing op, or any op other than 1 or 2, gives false. Example: two op-2 executers
         * with devType 3 and subgroup 1 match even if one is in room 1 and the other in room 2. A
         * device executer needs a non-null sn here.
         */
        public boolean matchesExecuter(Executer other) {
            if (other == null) return false;
            if (other.getOp() != getOp()) return false;
            if (this.getOp() == EXECUTER_OP_DEV) {
                return this.getSn().equals(other.getSn());
            } else if (this.getOp() == EXECUTER_OP_GROUP) {
                return this.getDevType() == other.getDevType()
                        && this.getSubgroup() == other.getSubgroup();
            }
            return false;
        }


        public int getDevType() {
            return devType;
        }

        public List<SceneBean.Instruct> getInstructs() {
            return instructs;
        }

        public int getOp() {
            return op;
        }

        public int getRoom() {
            return room;
        }

        public String getSn() {
            return sn;
        }

        public int getSubgroup() {
            return subgroup;
        }

        public void setDevType(int v) {
            this.devType = v;
        }

        public void setOp(int v) {
            this.op = v;
        }

        public void setRoom(int v) {
            this.room = v;
        }

        public void setSn(String v) {
            this.sn = v;
        }

        public void setSubgroup(int v) {
            this.subgroup = v;
        }

        public JSONObject toJson() {
            // op and devType are always written; sn only for devices, and room and subgroup only
            // for groups. A null instructs list is written as an empty array.
            JSONObject obj = new JSONObject();
            try {
                obj.put("op", this.getOp());
                obj.put("devType", this.getDevType());
                if (this.getOp() == EXECUTER_OP_DEV) {
                    obj.put("sn", this.getSn());
                } else if (this.getOp() == EXECUTER_OP_GROUP) {
                    obj.put("room", this.getRoom());
                    obj.put("subgroup", this.getSubgroup());
                }
                JSONArray arr = new JSONArray();
                List<Instruct> instructs = this.getInstructs();
                if (instructs != null) {
                    for (Instruct i : instructs) {
                        arr.put(i.toJson());
                    }
                }
                obj.put("instructs", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Fields are filled by Gson; name is read from JSON but toJson leaves it out.
     */
    public static class Trigger {
        public int op; // 1按钮, 2传感器
        public String sn;
        public int button; // op按钮，触发按钮值
        public int occupied;
        public String name;


        public JSONObject toJson() {
            // sn and op are always written, then button for op 1 or occupied for op 2, and neither
            // for any other op. A JSONException is dropped silently, which leaves a partial
            // object.
            JSONObject obj = new JSONObject();
            try {
                obj.put("sn", this.sn);
                obj.put("op", this.op);

                if (op == 1) {
                    obj.put("button", this.button);
                } else if (op == 2) {
                    obj.put("occupied", this.occupied);
                }

            } catch (JSONException e) {
            }
            return obj;
        }
    }

    public static class Snapshot {
        /**
         * Written under "tTime"; it comes from the scene constructor's snapshotTime, or is 0 when
         * normalize creates the snapshot.
         */
        public int tTime;

        public Snapshot(int t) {
            super();
            tTime = t;
        }

        public int getTime() {
            return tTime;
        }

        public void setTime(int v) {
            tTime = v;
        }


        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("tTime", this.tTime);
            } catch (JSONException e) {
            }
            return obj;
        }

    }

    /**
     * The id comes from the scene constructor's snapshotTime, or is 0 when normalize creates the
     * template; speed and the loop values stay 0 until set.
     */
    public static class Template {
        public int id;
        public int speed;
        public int loopTimes;
        public int loopInterval;

        public Template(int i) {
            super();
            this.id = i;
        }

        public int getId() {return id;}
        public int getLoopInterval() {return loopInterval;}
        public int getLoopTimes() {return loopTimes;}
        public int getSpeed() {return speed;}

        public void setLoopInterval(int i) {loopInterval = i;}
        public void setLoopTimes(int i) {loopTimes = i;}
        public void setSpeed(int s) {speed = s;}


        public JSONObject toJson() {
            // All four fields are always written, including zeros.
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", this.getId());
                obj.put("speed", this.getSpeed());
                obj.put("loopTimes", this.getLoopTimes());
                obj.put("loopInterval", this.getLoopInterval());
            } catch (JSONException e) {
            }
            return obj;
        }

    }


    /**
     * One step of an executer. op selects which of the many fields toJson sends. v holds an
     * untyped value whose type depends on the setter used or on Gson, and p holds the Parameter
     * fields for the ops that need them.
     */
    public static class Instruct {
        public int op;
        public int delay;
        public int on;
        public int level;
        public int kelvin;
        public int rgb;
        public int button;
        public int state;
        public int scene;
        public int power;
        public int shiftTime;
        public int tTime; // on,level,kelvin,rgb
        public int openedPercent;
        public double volume;
        public int loop;
        public int times;
        /**
         * -1 keeps the name out of JSON; see getPlayName and toJson case 12.
         */
        public int play = -1;
        public String name;
        /**
         * May hold a String, Integer, Float or a number read from JSON, so the numeric getters
         * convert it through toString and parsing.
         */
        public Object v;
        public Parameter p;


        /**
         * Maps the caller's kind to the op value that is sent. 1 and 17 become 4. 2 and 16 become
         * 3 with button 0. 3 becomes 8 with openedPercent 100. 5 becomes 12 with play -1 and an
         * empty name. 6 becomes 16 with v set to an empty string. 11 and 9 become 17 with v 0. 7
         * becomes 38 and 20 becomes 39, both with v 0. 0 becomes 2. Kinds 9, 7 and 20 also get a
         * fresh Parameter. Any other input leaves op 0, which toJson writes with no extra fields.
         */
        public Instruct(int op) {
            super();
            if (op == 1) {
                this.op = 4;
            } else if (op == 2) {
                this.op = 3;
                this.button = 0; // 按钮默认值
            } else if (op == 16) {
                this.op = 3;
                this.button = 0; // 按钮默认值
            } else if (op == 3) {
                this.op = 8;
                this.openedPercent = 100; // 窗帘默认值
            } else if (op == 5) {
                this.op = 12;
                this.play = -1;
                this.name = "";
            } else if (op == 6) {
                this.op = 16;
                this.v = "";
            } else if (op == 11) {
                this.op = 17;
                this.v = 0;
            } else if (op == 17) {
                this.op = 4;
            } else if (op == 9) {
                this.op = 17;
                this.v = 0;
                this.p = new Parameter();
            } else if (op == 7) {
                this.op = 38;
                this.v = 0;
                this.p = new Parameter();
            } else if (op == 20) {
                this.op = 39;
                this.v = 0;
                this.p = new Parameter();
            } else if (op == 0) {
                this.op = 2;
            }
        }

        public double getVolume() {return volume;}
        /**
         * Parses v's text as a float, and a null v gives 0; a non-numeric String makes
         * Float.parseFloat throw NumberFormatException.
         */
        public float getFloatValue() {return (v != null) ? Float.parseFloat(v.toString()) : 0;}
        /**
         * Reads a114 (0 without p) through DeviceBean.clampFhTemperature.
         */
        public float getTemperatureSetpoint() {return DeviceBean.clampFhTemperature((this.p != null) ? this.p.a114 : 0);}
        public int getShiftTime() {return shiftTime;}
        public int getTransitionTime() {return tTime;}
        public int getTimes() {return times;}
        public int getOpenedPercent() {return openedPercent;}
        public int getState() {return state;}
        public int getDelay() {return delay;}
        /**
         * Parsing through Double accepts v as "2.0" or as a Double, and the cast truncates toward
         * zero, so 2.7 gives 2 and -1.5 gives -1; a null v gives 0.
         */
        public int getIntValueOr0() {return (v != null) ? (int) Double.parseDouble(v.toString()) : 0;}
        /**
         * Same parsing as getIntValueOr0, but a null v gives 1; getIntValueOrOne and
         * getIntValueOr1Checked compute exactly the same result.
         */
        public int getValueIntOr1() {return (v != null) ? (int) Double.parseDouble(v.toString()) : 1;}
        public int getIntValueOrOne() {return (v != null) ? (int) Double.parseDouble(v.toString()) : 1;}
        public int getBrightnessLevel() {return (this.p != null) ? this.p.a121 : 0;}
        public int getReversed() {return (this.p != null) ? this.p.a113 : 0;}
        /**
         * Looks v (0 when null) up in IconCatalog.getAcModeList through findItemOrFirst and
         * returns that item's value.
         */
        public int getAcModeCode() {return IconCatalog.findItemOrFirst(IconCatalog.getAcModeList(), (v != null) ? (int) Double.parseDouble(v.toString()) : 0).getValue();} // 19
        public int getPowerOn() {return (this.p != null) ? this.p.a115 : 0;}
        /**
         * Falls back to 1 without p, the same value Parameter gives a117 by default.
         */
        public int getHeatingMode() {return (this.p != null) ? this.p.a117 : 1;}
        /**
         * Looks a116 (0 without p) up in the same AC speed list that getAcSpeedCode uses for v.
         */
        public int getCoolingMode() {return IconCatalog.findItemOrFirst(IconCatalog.getAcSpeedList(), (this.p != null) ? this.p.a116 : 0).getValue();}
        public int getAcSpeedCode() {return IconCatalog.findItemOrFirst(IconCatalog.getAcSpeedList(), (v != null) ? (int) Double.parseDouble(v.toString()) : 0).getValue();} // 20
        public int getModeCode() {return (this.p != null) ? this.p.a41 : 0;}
        /**
         * Kelvin and level are passed through KelvinUtils.clampKelvin and
         * LightLevelUtils.clampLevel when read, while their setters store raw values.
         */
        public int getKelvin() {return KelvinUtils.clampKelvin(kelvin);}
        public int getLevel() {return LightLevelUtils.clampLevel(level);}
        public int getLoop() {return loop;}
        public int getOn() {return on;}
        public int getOp() {return op;}
        public int getPower() {return power;}
        public int getRgb() {return rgb;}
        public int getScene() {return scene;}
        public int getButton() {return button;}
        /**
         * Parses v as a float (0 when null) and passes it through DeviceBean.clampAcTemperature;
         * toJson sends this value for op 18.
         */
        public float getAcTemperatureValue() {return DeviceBean.clampAcTemperature((v != null) ? Float.parseFloat(v.toString()) : 0);}
        public int getIntValueOr1Checked() {return (v != null) ? (int) Double.parseDouble(v.toString()) : 1;}
        /**
         * A null v gives an empty string; otherwise v is cast to String, so a numeric v throws
         * ClassCastException.
         */
        public String getStringValue() {return (v == null) ? "" : (String) v;}
        public int getPlay() {return play;}
        /**
         * Empty while play is -1, otherwise name.
         */
        public String getPlayName() {return (play == -1) ? "" : name;}

        public boolean isStateOn() {return state == 1;}
        public boolean isValueOneInt() {return getIntValueOrOne() == 1;}
        public boolean isIntValueOneFlag() {return getIntValueOrOne() == 1;}
        public boolean isIntValueOneMode() {return getIntValueOrOne() == 1;}
        /**
         * Unlike isIntValueOneFlag and its twins, a null v gives false here rather than counting
         * as 1.
         */
        public boolean isIntValueOne() {return (v != null) ? (int) Double.parseDouble(v.toString()) == 1 : false;}
        public boolean isBrightnessLevelOne() {return getBrightnessLevel() == 1;}
        public boolean isPower() {return power == 1;}
        public boolean isReversed() {return getReversed() == 1;}
        public boolean isModeCodeOne() {return getModeCode() == 1;}
        public boolean isPowerOnParam() {return getPowerOn() == 1;}
        public boolean isOn() {return on == 1;}

        public void setTimes(int times) {this.times = times;}
        public void setTransitionTime(int transitionTime) {this.tTime = transitionTime;}
        /**
         * Clamps to the range 0..1, and anything above 0.999 rounds up to 1: 1.5 and 0.9995 become
         * 1, -0.2 becomes 0, and 0.5 stays 0.5.
         */
        public void setVolume(double v) {
            if (v < 0) {
                v = 0;
            } else if (v > 0.999f) {
                v = 1;
            }
            this.volume = v;
        }


        public void setState(int state) {this.state = state;}
        public void setDelay(int delay) {this.delay = delay;}
        public void setStringValue(String v) {this.v = v;}
        public void setTemperatureValue(float t) {this.v = (float) t;}
        public void setLevelValue(int v) {this.v = v;}
        public void setPowerValue(int v) {this.v = v;}
        public void setSceneValue(int s) {this.v = s;}
        public void setBrightnessValue(int v) {this.v = v;}
        public void setEnumValue(int v) {this.v = v;}
        public void setShiftValue(int v) {this.v = v;}

        public void setButton(int button) {this.button = button;}
        /**
         * Clamps to 0..65535, the range of two bytes: 70000 stores 65535 and -5 stores 0.
         */
        public void setShiftTime(int t) {
            if (t > 65535) {
                t = 65535; // 2 bytes
            } else if (t < 0) {
                t = 0;
            }
            this.shiftTime = t;
        }

        public void setFloatValue(float f) {this.v = f;}

        /**
         * Each of these Parameter setters installs a new Parameter, so p then holds only the field
         * just set, with every other field at its default; setting two of them in a row keeps only
         * the second.
         */
        public void setTemperatureSetpoint(float temperatureSetpoint) {(this.p = new Parameter()).a114 = temperatureSetpoint;}
        public void setReversed(int v) {(this.p = new Parameter()).a113 = v;}
        public void setModeCode(int v) {(this.p = new Parameter()).a41 = v;}
        public void setPowerOn(int v) {(this.p = new Parameter()).a115 = v;}
        public void setHeatingMode(int v) {(this.p = new Parameter()).a117 = v;}
        public void setCoolingMode(int v) {(this.p = new Parameter()).a116 = v;}
        public void setBrightnessLevel(int v) {(this.p = new Parameter()).a121 = v;}

        public void setKelvin(int kelvin) {this.kelvin = kelvin;}
        public void setLevel(int level) {this.level = level;}
        public void setLoop(int loop) {this.loop = loop;}
        public void setOn(int on) {this.on = on;}
        public void setOp(int op) {this.op = op;}
        /**
         * Clamps to 0..100: 120 stores 100 and -3 stores 0.
         */
        public void setOpenedPercent(int openedPercent) {
            if (openedPercent < 0) {
                openedPercent = 0;
            } else if (openedPercent > 100) {
                openedPercent = 100;
            }
            this.openedPercent = openedPercent;
        }

        public void setPlay(int i) {this.play = i;}
        public void setName(String name) {this.name = name;}
        public void setPower(int power) {this.power = power;}
        public void setRgb(int rgb) {this.rgb = rgb;}
        public void setScene(int scene) {this.scene = scene;}

        /**
         * Copies every field. Afterwards p refers to the same Parameter object as in other, not a
         * copy, and other must be non-null.
         */
        public void copyFrom(Instruct other) {
            this.op = other.op;
            this.delay = other.delay;

            this.level = other.level;
            this.tTime = other.tTime;
            this.kelvin = other.kelvin;
            this.rgb = other.rgb;
            this.button = other.button;

            this.state = other.state;
            this.on = other.on;
            this.scene = other.scene;
            this.power = other.power;

            this.loop = other.loop;
            this.times = other.times;
            this.openedPercent = other.openedPercent;
            this.play = other.play;
            this.name = other.name;

            this.shiftTime = other.shiftTime;
            this.volume = other.volume;
            this.v = other.v;
            this.p = other.p;
        }

        /**
         * op is always written and delay only when positive; the switch then adds the fields for
         * that op. Ops 4 to 7 add tTime only when it is positive, ops that use a Parameter add p
         * only when p is set, and ops not listed send nothing more. On a JSONException the trace
         * is printed and the partial object is returned.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("op", this.getOp());

                if (this.getDelay() > 0) {
                    obj.put("delay", this.getDelay());
                }

                switch (this.getOp()) {
                    case 3:
                        obj.put("button", this.getButton());
                        obj.put("state", this.getState());
                        break;
                    case 4:
                        obj.put("on", this.getOn());
                        if (getTransitionTime() > 0) {
                            obj.put("tTime", this.getTransitionTime());
                        }
                        break;
                    case 5:
                        obj.put("level", this.getLevel());
                        if (getTransitionTime() > 0) {
                            obj.put("tTime", this.getTransitionTime());
                        }
                        break;
                    case 6:
                        obj.put("kelvin", this.getKelvin());
                        if (getTransitionTime() > 0) {
                            obj.put("tTime", this.getTransitionTime());
                        }
                        break;
                    case 7:
                        obj.put("rgb", this.getRgb());
                        if (getTransitionTime() > 0) {
                            obj.put("tTime", this.getTransitionTime());
                        }
                        break;
                    case 15:
                        // Ops 15, 17, 22 and 23 all send v as an int; 17 treats a missing v as 0,
                        // and the others treat it as 1.
                        obj.put("v", this.getIntValueOrOne());
                        break;
                    case 17:
                        obj.put("v", this.getIntValueOr0());
                        break;
                    case 22:
                        obj.put("v", this.getValueIntOr1());
                        break;
                    case 23:
                        obj.put("v", this.getIntValueOr1Checked());
                        break;
                    case 16:
                        obj.put("v", this.getStringValue());
                        break;
                    case 13:
                        obj.put("shiftTime", this.getShiftTime());
                        break;
                    case 8:
                        obj.put("openedPercent", this.getOpenedPercent());
                        break;
                    case 14:
                        obj.put("volume", this.getVolume());
                        break;
                    case 24:
                        obj.put("v", this.getFloatValue());
                        break;
                    case 2:
                        obj.put("scene", this.getScene());
                        break;
                    case 12:
                        obj.put("play", this.getPlay());
                        // 播放新声音时需要提供名称参数
                        if (this.getPlay() != -1) {
                            obj.put("name", this.getPlayName());
                        }
                        break;
                    case 9:
                        obj.put("power", this.getPower());
                        break;

                    case 1:
                        obj.put("loop", this.getLoop());
                        // loop is always sent, but times is left out when it is 0 or below.
                        if (this.getTimes() > 0) {
                            obj.put("times", this.getTimes());
                        }
                        break;

                    case 33:
                        if (this.p != null)
                            obj.put("p", this.p.toJsonReversed());
                        break;

                    case 18:
                        obj.put("v", this.getAcTemperatureValue());
                        break;
                    case 34:
                        if (this.p != null)
                            obj.put("p", this.p.toJsonTemperatureSetpoint());
                        break;
                    case 39:
                        if (this.p != null)
                            obj.put("p", this.p.toJsonModeCode());
                        break;
                    case 35:
                        if (this.p != null)
                            obj.put("p", this.p.toJsonPowerOn());
                        break;
                    case 36:
                        if (this.p != null)
                            obj.put("p", this.p.toJsonCoolingMode());
                        break;
                    case 37:
                        if (this.p != null)
                            obj.put("p", this.p.toJsonHeatingMode());
                        break;

                    // For AC speed and mode, the value sent is the catalog item's value looked up
                    // from v, not v itself.
                    case 20:
                        obj.put("v", this.getAcSpeedCode());
                        break;
                    case 19:
                        obj.put("v", this.getAcModeCode());
                        break;

                    case 38:
                        if (this.p != null)
                            obj.put("p", this.p.toJsonBrightnessLevel());
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    // 子指令参数容器组件
    public static class Parameter {
        public int a113 = 0;
        public float a114 = DeviceBean.clampAcTemperature(0.0F);
        public int a41 = 0;
        public int a115 = 0;
        /**
         * Starts at 1, the same value getHeatingMode returns when there is no Parameter.
         */
        public int a117 = 1;
        public int a116 = IconCatalog.findItemOrFirst(IconCatalog.getAcSpeedList(), -1).getValue();
        public int a121 = 0;

        /**
         * Wraps one key and its value in an object of its own, so each toJson method below yields
         * a one-key object such as {"a113":0}. A JSONException is swallowed and leaves an empty
         * object.
         */
        public static <T> JSONObject toJsonField(String field, T value) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(field, value);
            } catch (JSONException e) {
            }
            return obj;
        }

        public JSONObject toJsonReversed() {
            return toJsonField("a113", a113);
        }
        public JSONObject toJsonTemperatureSetpoint() {
            return toJsonField("a114", a114);
        }
        public JSONObject toJsonModeCode() {
            return toJsonField("a41", a41);
        }
        public JSONObject toJsonPowerOn() {
            return toJsonField("a115", a115);
        }
        public JSONObject toJsonHeatingMode() {
            return toJsonField("a117", a117);
        }
        public JSONObject toJsonCoolingMode() {
            return toJsonField("a116", a116);
        }
        public JSONObject toJsonBrightnessLevel() {
            return toJsonField("a121", a121);
        }
    }
}
