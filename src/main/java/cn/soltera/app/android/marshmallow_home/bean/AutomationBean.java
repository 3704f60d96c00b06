/*
 * Models an automation rule and builds the JSON sent for it: id, name, status, a join expression
 * ("&" or "|"), and two lists of Trigger objects, one for triggers and one for conditions. A
 * Trigger is one of three kinds. A timer holds one or two CronTime values. A single device is
 * picked by serial number. A device group is picked by the d, r and g ids. Both device kinds carry
 * an attribute code, an operator code and a value. Trigger also maps attribute and operator codes
 * to display strings, and works out from a device list which attributes and operators a trigger
 * may use.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutomationBean {

    /**
     * Value of e for every new rule; EXPRESSION_OR is the other choice.
     */
    public static final String EXPRESSION_AND = "&";
    public static final String EXPRESSION_OR = "|";
    /**
     * An id of zero marks a rule that has not been saved yet, which is what isPersisted checks.
     */
    private static final int ID_NONE = 0;
    public String name;
    public int id;
    public int s; // 状态
    public String e; // 条件表达式
    /**
     * Stores a time as separate minute, hour, day and n fields; toJson writes exactly those four
     * under the keys n, d, h and m.
     */
    public static class CronTime {
        public static final int CRON_TIME_PER_MONTH = -1;
        public static final int CRON_TIME_PER_WEEK = -2;
        public static final int CRON_TIME_PER_DAY = -1;

        public int m; // 分
        public int h; // 时
        public int d; // 日
        /**
         * A fresh CronTime has n set to CRON_TIME_PER_WEEK and zero in the other fields.
         */
        public int n = CRON_TIME_PER_WEEK;


        /**
         * Copies the values into this instance instead of replacing references, so anything
         * already holding this object sees the new time.
         */
        public void copyFrom(CronTime trigger) {
            this.m = trigger.m;
            this.h = trigger.h;
            this.d = trigger.d;
            this.n = trigger.n;
        }

        public int getDay() {
            return d;
        }

        public int getHour() {
            return h;
        }

        public int getMinute() {
            return m;
        }

        public int getCronType() {
            return n;
        }

        public void setDay(int day) {
            this.d = day;
        }

        public void setHour(int hour) {
            this.h = hour;
        }

        public void setMinute(int minute) {
            this.m = minute;
        }

        public void setCronType(int cronType) {
            this.n = cronType;
        }

        /**
         * A JSONException is printed, not thrown, so callers always get an object back.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("n", getCronType());
                object.put("d", getDay());
                object.put("h", getHour());
                object.put("m", getMinute());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }
    /**
     * Serves for both the triggers and the conditions of a rule; t decides which of the other
     * fields toJson writes.
     */
    public static class Trigger {
        public static final int TYPE_TIMER = 1;
        public static final int TYPE_TIMER2 = 2;
        public static final int TYPE_DEV = 3;
        public static final int TYPE_DEV_GROUP = 4;

        public static final int DEV_ATTR_ON = 10; // 开关
        public static final int DEV_ATTR_LEVEL = 11; // 亮度
        public static final int DEV_ATTR_LUX = 14; // 照度
        public static final int DEV_ATTR_OCCUPY = 15; // 人体阵列
        public static final int DEV_ATTR_A100 = 100;
        public static final int DEV_ATTR_A101 = 101;
        public static final int DEV_ATTR_A102 = 102;
        public static final int DEV_ATTR_A103 = 103;
        public static final int DEV_ATTR_A104 = 104;
        public static final int DEV_ATTR_A105 = 105;
        public static final int DEV_ATTR_A106 = 106;
        public static final int DEV_ATTR_A107 = 107;

        public static final int DEV_OP_LT = 1; // 小于
        public static final int DEV_OP_LE = 2; // 小于等于
        public static final int DEV_OP_EQ = 3; // 等于
        public static final int DEV_OP_GE = 4; // 大于等于
        public static final int DEV_OP_GT = 5; // 大于
        public static final int DEV_OP_NE = 6; // 不等于
        /**
         * The full operator set, returned for attributes that are not on/off style; see
         * getOperators.
         */
        public static final int[] DEV_OP_ALL = new int[]{DEV_OP_LT, DEV_OP_LE, DEV_OP_EQ, DEV_OP_GE, DEV_OP_GT, DEV_OP_NE};

        public int t; // 类型
        public int r;
        public int d;
        public int g;
        public String sn; // 序列号
        /**
         * The constructor allocates both times, but the setters and copyFrom can replace them or
         * leave them null.
         */
        public CronTime s; // 开始时间
        public CronTime e; // 结束时间

        // 设备属性触发器
        public int a; // 属性
        public int o; // 运算符
        public double v; // 值

        /**
         * Both CronTimes exist from the start, so a timer trigger can be serialized before any
         * time is set; it then writes all-zero times with n at CRON_TIME_PER_WEEK.
         */
        public Trigger(int type) {
            s = new CronTime();
            e = new CronTime();
            this.t = type;
        }

        /**
         * Unknown codes fall back to the number as text; for example, 12 gives "12".
         */
        public static String attributeName(Context context, int attribute) {
            switch (attribute) {
                case DEV_ATTR_ON: {
                    return context.getString(R.string.attr_on);
                }
                case DEV_ATTR_LEVEL: {
                    return context.getString(R.string.attr_level);
                }
                case DEV_ATTR_LUX: {
                    return context.getString(R.string.attr_lux);
                }
                case DEV_ATTR_OCCUPY: {
                    return context.getString(R.string.attr_occupy);
                }
                case DEV_ATTR_A100:
                    return context.getString(R.string.attr_a100);
                case DEV_ATTR_A101:
                    return context.getString(R.string.attr_a101);
                case DEV_ATTR_A102:
                    return context.getString(R.string.attr_a102);
                case DEV_ATTR_A103:
                    return context.getString(R.string.attr_a103);
                case DEV_ATTR_A104:
                    return context.getString(R.string.attr_a104);
                case DEV_ATTR_A105:
                    return context.getString(R.string.attr_a105);
                case DEV_ATTR_A106:
                    return context.getString(R.string.attr_a106);
                case DEV_ATTR_A107:
                    return context.getString(R.string.attr_a107);
                default:
                    return "" + attribute;
            }
        }

        public static String operatorName(Context context, int op) {
            // resId stays 0 for codes outside 1 to 6, so the code comes back as text instead of a
            // string lookup; for example, 9 gives "9".
            int resId = 0;
            switch (op) {
                case DEV_OP_LT:
                    resId = R.string.automation_add_op_1;
                    break;
                case DEV_OP_LE:
                    resId = R.string.automation_add_op_2;
                    break;
                case DEV_OP_EQ:
                    resId = R.string.automation_add_op_3;
                    break;
                case DEV_OP_GE:
                    resId = R.string.automation_add_op_4;
                    break;
                case DEV_OP_GT:
                    resId = R.string.automation_add_op_5;
                    break;
                case DEV_OP_NE:
                    resId = R.string.automation_add_op_6;
                    break;
            }
            return resId != 0 ? context.getString(resId) : op + "";
        }

        public void setSerialNumber(String serialNumber) {
            this.sn = serialNumber;
        }

        public void setStartTime(CronTime time) {
            this.s = time;
        }

        public void setValue(double value) {
            this.v = value;
        }

        public void setType(int type) {
            this.t = type;
        }

        /**
         * Writes only the keys its type uses. Timers get s, and TYPE_TIMER2 also gets e. A single
         * device gets sn, and a group gets d, r and g. Both device kinds add a, o and v.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("t", getType());
                if (getType() == TYPE_TIMER ||
                        getType() == TYPE_TIMER2) {
                    object.put("s", s.toJson());
                }
                if (getType() == TYPE_TIMER2) {
                    object.put("e", this.e.toJson());
                }
                if (getType() == TYPE_DEV) {
                    object.put("sn", getSerialNumber());
                }
                if (getType() == TYPE_DEV_GROUP) {
                    object.put("d", getDeviceId());
                    object.put("r", getRangeId());
                    object.put("g", getRoomId());
                }
                if (getType() == TYPE_DEV || getType() == TYPE_DEV_GROUP) {
                    object.put("a", getAttribute());
                    object.put("o", getOperator());

                    double value = getValue();
                    // On/off style attributes are sent as 1 or 0: a stored 0.6 becomes 1, and 0 or
                    // any negative value becomes 0.
                    if (isDeviceAttribute()) {
                        value = isTrue(value) ? 1 : 0;
                    }
                    object.put("v", value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        /**
         * Where both sides hold a CronTime, the values are copied into the existing one; otherwise
         * this trigger takes the source's reference, which may be null or an object now shared
         * with the source.
         */
        public void copyFrom(Trigger trigger) {
            this.t = trigger.t;
            if (this.s != null && trigger.s != null) {
                this.s.copyFrom(trigger.s);
            }
            else { this.s = trigger.s; }
            if (this.e != null && trigger.e != null) {
                this.e.copyFrom(trigger.e);
            }
            else { this.e = trigger.e; }

            this.sn = trigger.sn;
            this.d = trigger.d;
            this.r = trigger.r;
            this.g = trigger.g;

            // 设备属性触发器
            this.a = trigger.a;
            this.o = trigger.o;
            this.v = trigger.v;
        }

        public int getAttribute() {
            return a;
        }

        /**
         * Returns the attribute codes a trigger may test. For a group, d is used as the device
         * type. For a single device, the type comes from the entry in devices whose serial matches
         * sn; with no match, an empty array is returned.
         */
        public int[] getAvailableAttributes(List<DeviceBean> devices) {
            // 判断设备类型
            int devType = -1;
            // Zone count used for type 16 when there is no device bean, as with a group.
            int basicModel = 4;
            DeviceBean bean = null;
            if (getType() == TYPE_DEV_GROUP) {
                // 组/场景
                devType = getDeviceId();
            } else if (getType() == TYPE_DEV) {
                // 单设备
                bean = DeviceBean.findBySn(devices, getSerialNumber());
                if (bean != null) {
                    devType = bean.getDevType();
                    bean.getModel();
                }
            }

            // Type 1 offers level and on/off, types 7 and 2 offer occupancy only, type 16 offers
            // zone switches, and any other type offers nothing.
            if (devType == 1) {
                return new int[]{DEV_ATTR_LEVEL, DEV_ATTR_ON};
            } else if (devType == 7) {
                return new int[]{DEV_ATTR_OCCUPY};
            } else if (devType == 2) {
                return new int[]{DEV_ATTR_OCCUPY};
            } else if (devType == 16) {
                if (bean != null) {
                    // For a single device, its relay count sets how many zone attributes are
                    // listed.
                    basicModel = bean.getRelayCount();
                }
                int n = basicModel; // 区域数量

                // 区域开关
                int[] attributes = new int[]{
                        DEV_ATTR_A100,
                        DEV_ATTR_A101,
                        DEV_ATTR_A102,
                        DEV_ATTR_A103,
                        DEV_ATTR_A104,
                        DEV_ATTR_A105,
                        DEV_ATTR_A106,
                        DEV_ATTR_A107,
                };

                // Takes the first n zone codes in order: a relay count of 3 yields A100, A101 and
                // A102, while a group gets four.
                int[] out = new int[n];
                for (int i = 0; i < n && i < attributes.length; i++) { out[i] = attributes[i]; }
                return out;
            }
            return new int[0];
        }

        public int getDeviceId() {
            return d;
        }

        public CronTime getEndTime() {
            return e;
        }

        public int getRoomId() {
            return g;
        }

        public int getOperator() {
            return o;
        }

        /**
         * On/off style attributes allow only equality; every other attribute gets the shared
         * DEV_OP_ALL array itself.
         */
        public int[] getOperators() {
            if (isDeviceAttribute()) {
                return new int[]{DEV_OP_EQ};
            }
            return DEV_OP_ALL;
        }

        public int getRangeId() {
            return r;
        }

        public String getSerialNumber() {
            return sn;
        }

        public CronTime getStartTime() {
            return s;
        }

        public double getValue() {
            return v;
        }

        /**
         * Builds display text for v from the attribute. On/off and occupancy map to their own true
         * and false strings, and level goes through LightLevelUtils.formatPercent. All zone codes
         * share the A100 true and false strings, and any other attribute, such as lux, gives an
         * empty string.
         */
        public String describeValue(Context context) {
            if (getAttribute() == Trigger.DEV_ATTR_ON) {
                if (Trigger.isTrue(getValue())) {
                    return context.getString(R.string.attr_on_true);
                } else {
                    return context.getString(R.string.attr_on_false);
                }
            } else if (getAttribute() == Trigger.DEV_ATTR_LEVEL) {
                return LightLevelUtils.formatPercent(getValue());
            } else if (getAttribute() == Trigger.DEV_ATTR_OCCUPY) {
                if (Trigger.isTrue(getValue())) {
                    return context.getString(R.string.attr_occupy_true);
                } else {
                    return context.getString(R.string.attr_occupy_false);
                }
            }

            if (getAttribute() == Trigger.DEV_ATTR_A100
                    || getAttribute() == Trigger.DEV_ATTR_A101
                    || getAttribute() == Trigger.DEV_ATTR_A102
                    || getAttribute() == Trigger.DEV_ATTR_A103
                    || getAttribute() == Trigger.DEV_ATTR_A104
                    || getAttribute() == Trigger.DEV_ATTR_A105
                    || getAttribute() == Trigger.DEV_ATTR_A106
                    || getAttribute() == Trigger.DEV_ATTR_A107) {
                if (Trigger.isTrue(getValue())) {
                    return context.getString(R.string.attr_a100_true);
                } else {
                    return context.getString(R.string.attr_a100_false);
                }
            }
            return "";
        }

        public int getType() {
            return t;
        }

        /**
         * The attributes whose value is treated as a boolean. Level and lux are not among them, so
         * they keep their numeric value in toJson and are offered every operator.
         */
        public boolean isDeviceAttribute() {
            return getAttribute() == Trigger.DEV_ATTR_ON
                    || getAttribute() == Trigger.DEV_ATTR_OCCUPY
                    || getAttribute() == Trigger.DEV_ATTR_A100
                    || getAttribute() == Trigger.DEV_ATTR_A101
                    || getAttribute() == Trigger.DEV_ATTR_A102
                    || getAttribute() == Trigger.DEV_ATTR_A103
                    || getAttribute() == Trigger.DEV_ATTR_A104
                    || getAttribute() == Trigger.DEV_ATTR_A105
                    || getAttribute() == Trigger.DEV_ATTR_A106
                    || getAttribute() == Trigger.DEV_ATTR_A107;
        }

        /**
         * True only when a appears in the list from getAvailableAttributes, so a single-device
         * trigger whose serial matches no device never matches.
         */
        public boolean matchesAttribute(List<DeviceBean> devices) {
            int[] attributes = getAvailableAttributes(devices);
            for (int value : attributes) {
                if (value == a) {
                    return true;
                }
            }
            return false;
        }

        /**
         * devices is not read; the result depends only on a and o through getOperators.
         */
        public boolean matchesOperator(List<DeviceBean> devices) {
            int[] operators = getOperators();
            for (int op : operators) {
                if (op == o) {
                    return true;
                }
            }
            return false;
        }

        public void setAttribute(int attribute) {
            this.a = attribute;
        }

        public void setDeviceId(int deviceId) {
            this.d = deviceId;
        }

        public void replaceStartTime(CronTime time) {
            this.s = time;
        }

        public void setEndTime(CronTime time) {
            this.e = time;
        }

        public void setRoomId(int roomId) {
            this.g = roomId;
        }

        public void setOperator(int operator) {
            this.o = operator;
        }

        public void setRangeId(int rangeId) {
            this.r = rangeId;
        }

        /**
         * Any value above zero counts as true, so 0.5 is true while 0 and -1 are false.
         */
        public static boolean isTrue(double d) {
            return d > 0D;
        }
    }
    /**
     * Both lists start empty from the constructor; toJson iterates them directly.
     */
    public List<Trigger> t; // 触发器
    public List<Trigger> c; // 条件

    /**
     * Creates a rule that has not been saved yet, with id ID_NONE.
     */
    public AutomationBean() {
        this(ID_NONE);
    }

    public AutomationBean(int id) {
        this.t = new ArrayList<>();
        this.c = new ArrayList<>();

        this.id = id;
        this.name = "";
        // A new rule has an empty name, status 0 and joins with EXPRESSION_AND.
        this.e = EXPRESSION_AND;
    }

    /**
     * Compares serialized text, so key order and number formatting must match as well as the
     * values.
     */
    @SuppressWarnings("unused")
    public boolean matchesJson(JSONObject jsonObject) {
        if (jsonObject == null) { return false; }
        // 按照目前的转换代码，可以用 toJson 的结果来判断相等性
        return jsonObject.toString()
                .equals(this.toJson().toString());
    }

    public List<Trigger> getConditions() {
        return c;
    }

    @SuppressWarnings("unused")
    public int getConditionCount() {
        return c == null ? 0 : c.size();
    }

    public String getExpression() {
        return e;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return s;
    }

    public List<Trigger> getTriggers() {
        return t;
    }

    public int getTriggerCount() {
        return t == null ? 0 : t.size();
    }

    public boolean isPersisted() {
        return id != ID_NONE;
    }

    public void setExpression(String expression) {
        this.e = expression;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.s = status;
    }

    /**
     * Writes id, name, e, t, c and s in that order, and each trigger and condition adds its own
     * Trigger.toJson. getTriggers and getConditions are iterated without a null check, so both
     * lists must be set.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", getId());
            object.put("name", getName());
            object.put("e", getExpression());

            JSONArray arrT = new JSONArray();
            for (Trigger trigger : getTriggers()) {
                arrT.put(trigger.toJson());
            }
            object.put("t", arrT);

            JSONArray arrC = new JSONArray();
            for (Trigger condition : getConditions()) {
                arrC.put(condition.toJson());
            }
            object.put("c", arrC);
            object.put("s", getStatus());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


}
