/*
 * Models one smart-home device, or a device group that has no sn, as a flat set of fields. Gson
 * fills these fields by name from JSON, and toJson writes them back. Constants give the command
 * codes and value ranges for curtains, air conditioning, floor heating, fresh air, music, lights
 * and sensors. Nested types hold the serial-port, Wi-Fi, Ethernet, button and slot settings.
 * Instance methods read and change state, clamping temperatures and volume, toggling relays and
 * stepping through playback. Static helpers filter, sort, find and remove beans in lists, matching
 * by sn or, when sn is empty, by devType, room and subgroup.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.ButtonLabelUtils;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

/**
 * Identity has two forms. A bean with a non-empty sn is a single device. A bean with an empty sn
 * is a group keyed by devType, room and subgroup. Every list helper and equals below branches on
 * that difference.
 */
public class DeviceBean {

    /**
     * 设备的在线状态，在线
     */
    public static final int STATE_ONLINE = 1;
    /**
     * 设备的在线状态，离线
     */
    public static final int STATE_OFFLINE = 0;
    /**
     * 设备的在线状态，断电
     */
    public static final int STATE_POWER_DOWN = 2;
    /**
     * 设备的开启状态，开启
     */
    public static final int ON = 1;
    /**
     * 设备的开启状态，关闭
     */
    public static final int OFF = 0;
    /**
     * 设备的禁用状态，启用
     */
    public static final int ENABLED = 1;
    /**
     * 设备的禁用状态，禁用
     */
    public static final int DISABLED = 0;

    //窗帘操作
    /**
     * 窗帘打开命令
     */
    public static final int CMD_CURTAIN_OPEN = 1;
    /**
     * 窗帘关闭命令
     */
    public static final int CMD_CURTAIN_CLOSE = 2;

    /**
     * 窗帘停止命令
     */
    public static final int CMD_CURTAIN_STOP = 0;

    /**
     * 窗帘校准行程命令
     */
    public static final int CMD_CURTAIN_TRAVEL_CALIBRATION = 6;
    /**
     * 窗帘校准角度命令
     */
    public static final int CMD_CURTAIN_ANGLE_CALIBRATION = 7;
    /**
     * 窗帘反向
     */
    public static final int CMD_CURTAIN_INVERT = 5;
    /**
     * 窗帘当前状态
     */
    public static final int CMD_CURTAIN_GET = 4;
    /**
     * 行程
     */
    public static final int CMD_CURTAIN_TRAVEL = 3;
    /**
     * 角度向左
     */
    public static final int CMD_CURTAIN_ANGLE_LEFT = 8;
    /**
     * 角度向右
     */
    public static final int CMD_CURTAIN_ANGLE_RIGHT = 9;
    /**
     * 窗帘角度停止
     */
    public static final int CMD_CURTAIN_ANGLE_STOP = 10;
    /**
     * 窗帘角度
     */
    public static final int CMD_CURTAIN_ANGLE = 11;
    /**
     * 开始校准行程
     */
    public static final int CMD_CURTAIN_TRAVEL_START = 13;
    /**
     * 结束校准行程
     */
    public static final int CMD_CURTAIN_TRAVEL_END = 14;
    /**
     * 重置行程
     */
    public static final int CMD_CURTAIN_TRAVEL_RESET = 15;

    //空调控制
    public static final int CMD_AC_ON_OFF = 19;
    /**
     * Command code for the air-conditioning target temperature. The value it carries is bounded by
     * AC_TEMPERATURE_MIN and AC_TEMPERATURE_MAX, which both clampTargetTemperature and
     * clampAcTemperature apply.
     */
    public static final int CMD_AC_TEMPERATURE = 20;
    public static final float AC_TEMPERATURE_MIN = 16F;
    public static final float AC_TEMPERATURE_MAX = 30F;
    public static final int CMD_AC_MODE = 21;
    public static final int CMD_AC_SPEED = 22;

    /**
     * Fan speed values are not consecutive (0, 1, 3, 5), so send them as they stand rather than
     * stepping by one.
     */
    public static final int AC_SPEED_AUTO = 0;
    public static final int AC_SPEED_LOW = 1;
    public static final int AC_SPEED_MID = 3;
    public static final int AC_SPEED_HIGH = 5;


    /**
     * 地暖，地暖温度下限
     */
    public static final float FH_TEMPERATURE_MIN = 18F;
    /**
     * 地暖，地暖温度上限
     */
    public static final float FH_TEMPERATURE_MAX = 32F;

    /**
     * 模式
     */
    public static final int CMD_TC_MODE = 32;
    /**
     * 地暖的启停
     */
    public static final int CMD_TC_FH_ON = 33;
    /**
     * 地暖温度
     */
    public static final int CMD_TC_FH_TEMPERATURE = 34;
    /**
     * 新风的启停
     */
    public static final int CMD_TC_FA_ON = 35;
    /**
     * 新风速度调节
     */
    public static final int CMD_TC_FA_SPEED = 36;
    /**
     * 新风模式调节
     */
    public static final int CMD_TC_FA_MODE = 37;

    public static final int FA_MODE_IN = 1;
    public static final int FA_MODE_OUT = 2;
    /**
     * getControlValue, setTcControlState and getTcSpecValue compare getControlType (field a109)
     * with the TC_MODE_* values. That comparison decides which field serves as the on/off state.
     */
    public static final int TC_MODE_AC = 1;
    public static final int TC_MODE_FH = 2;
    public static final int TC_MODE_FA = 3;
    public static final int TC_AC_VRV = 1;
    public static final int TC_AC_WATER = 2;


    //音乐(公播)
    public static final int CMD_MUSIC_PLAY = 5;

    public static final int CMD_MUSIC_PAUSE = 7;

    public static final int CMD_MUSIC_LAST = 21;

    public static final int CMD_MUSIC_NEXT = 23;

    public static final int CMD_MUSIC_PLAY_SPEC = 29;

    public static final int CMD_MUSIC_PLAY_PROGRESS = 31;

    /**
     * Command codes overlap across device kinds: 33 is also CMD_TC_FH_ON, 37 is also
     * CMD_TC_FA_MODE, and 5 is also CMD_CURTAIN_INVERT. The meaning of a code therefore depends on
     * the device it is sent to.
     */
    public static final int CMD_MUSIC_VOLUME = 33;

    public static final int CMD_MUSIC_VOLUME_MUTE = 35;

    private static final String TAG = "DeviceBean";

    /**
     * 音量最小值
     */
    public static final double MUSIC_VOLUME_MIN = 0;
    /**
     * 音量最大值
     */
    public static final double MUSIC_VOLUME_MAX = 1.0;
    /**
     * 播放模式 0
     */
    public static final int MUSIC_PLAY_MODE_0 = 0;
    /**
     * 播放模式 1
     */
    public static final int MUSIC_PLAY_MODE_1 = 1;
    /**
     * 播放模式 2
     */
    public static final int MUSIC_PLAY_MODE_2 = 2;
    /**
     * 播放模式 3
     */
    public static final int MUSIC_PLAY_MODE_3 = 3;

    /**
     * Sent together with one of the MUSIC_PLAY_MODE_* values. cyclePlayMode picks the next value
     * in the order 0, 1, 2, 3.
     */
    public static final int CMD_MUSIC_PLAY_MODE = 37;


    /**
     * 窗帘开启方式，从左侧（面对窗帘）
     */
    public static final int OPEN_WAY_LEFT = 0;
    /**
     * 窗帘开启方式，从右侧（面对窗帘）
     */
    public static final int OPEN_WAY_RIGHT = 1;
    /**
     * 窗帘开启方式，左右
     */
    public static final int OPEN_WAY_BOTH = 2;
    /**
     * 窗帘开启方式，顶部
     */
    public static final int OPEN_WAY_TOP = 3;
    /**
     * 窗帘开启方式，顶部翻转
     */
    public static final int OPEN_WAY_TOP_ANGLE = 4;
    /**
     * 窗帘开启方式，左翻转
     */
    public static final int OPEN_WAY_LEFT_ANGLE = 5;
    /**
     * 窗帘开启方式，右翻转
     */
    public static final int OPEN_WAY_RIGHT_ANGLE = 6;
    /**
     * 窗帘开启方式，左右翻转
     */
    public static final int OPEN_WAY_BOTH_ANGLE = 7;

    /**
     * 窗帘RS485定义，0
     */
    public static final int CURTAINS_RS485_0 = 0;
    /**
     * 窗帘RS485定义，1
     */
    public static final int CURTAINS_RS485_1 = 1;

    /**
     * 窗帘RS485定义，2
     */
    public static final int CURTAINS_RS485_2 = 2;
    /**
     * 窗帘RS485定义，3
     */
    public static final int CURTAINS_RS485_3 = 3;
    /**
     * 窗帘RS485定义，4
     */
    public static final int CURTAINS_RS485_4 = 4;
    /**
     * 窗帘RS485定义，5
     */
    public static final int CURTAINS_RS485_5 = 5;
    /**
     * 窗帘RS485定义，6
     */
    public static final int CURTAINS_RS485_6 = 6;


    /**
     * 色温下限
     */
    public static final int KELVIN_MIN = 2700;
    /**
     * 色温上限
     */
    public static final int KELVIN_MAX = 6500;


    /**
     * 传感器存在模式
     */
    public static final int SENSOR_MODE_EXISTS = 0;
    /**
     * 传感器移动模式
     */
    public static final int SENSOR_MODE_MOVE = 1;

    /**
     * Lists the two sensor modes. getModeStringRes turns each one into display text.
     */
    public static final int SENSOR_MODES[] = new int[]{
            SENSOR_MODE_EXISTS,//存在
            SENSOR_MODE_MOVE,//移动
    };

    /**
     * Returns 0 for any mode other than the two listed. Android never issues 0 as a resource id,
     * so callers must check the result before loading text with it.
     */
    public static int getModeStringRes(int mode) {
        switch (mode) {
            case SENSOR_MODE_EXISTS:
                return R.string.ISensor_settings_mode_exists;
            case SENSOR_MODE_MOVE:
                return R.string.ISensor_settings_mode_move;
            default:
                return 0;
        }
    }


    /**
     * Ordered so that each plain opening way is followed by its flip variant, not by numeric
     * value. A position in this array is therefore not the openWay value itself.
     */
    public static final int OPEN_WAYS[] = new int[]{
            OPEN_WAY_LEFT,//左侧开启对应数字0
            OPEN_WAY_LEFT_ANGLE,//左侧翻转对应数字5
            OPEN_WAY_RIGHT, //右侧开启对应数字1
            OPEN_WAY_RIGHT_ANGLE,//右侧翻转对应数字6
            OPEN_WAY_BOTH,//左右开启对应数字2
            OPEN_WAY_BOTH_ANGLE,//左右翻转对应数字7
            OPEN_WAY_TOP,//顶部开启对应数字3
            OPEN_WAY_TOP_ANGLE//顶部翻转对应数字4
    };

    /**
     * The seven RS485 settings in numeric order, so here index equals value.
     * getCurtainRs485StringRes gives the text for each.
     */
    public static final int CURTAINS_RS485[] = new int[]{
            CURTAINS_RS485_0,
            CURTAINS_RS485_1,
            CURTAINS_RS485_2,
            CURTAINS_RS485_3,
            CURTAINS_RS485_4,
            CURTAINS_RS485_5,
            CURTAINS_RS485_6,
    };


    /**
     * getIpAddress and getNetworkState read eth only when network equals NETWORK_ETH (4). Every
     * other value, including AUTO, STA and AP, falls through to wifi.
     */
    public static final int NETWORK_AUTO = 0;

    public static final int NETWORK_STA = 1;

    public static final int NETWORK_AP = 2;

    public static final int NETWORK_ETH = 4;

    // 字段名与 JSON 键一致，由 Gson 按名称读写
    private String sn;
    /**
     * getName, getModel, getSn and getGw return "" instead of null for the string fields, so
     * comparisons and concatenations need no null checks.
     */
    private String name;
    private String series;
    private String model;
    private String iModel;
    private String version;
    private String gw;
    private String roomName;
    private int devType;
    private int room;
    private int subgroup;
    private int state;
    private int on;
    private int occupy;
    private int nobodyDelay;
    private int opened;
    private int openWay;
    private double travel;
    private double a108;
    private int temperature;
    private int humidity;
    private int heat;
    private int cool;
    private double battery1;
    private double battery2;
    private double power;
    private double powerSavings;
    private int workingTime;
    private int lux;
    /**
     * 色温，-1 不存在
     */
    private int kelvin;
    /**
     * hasLevel treats -1 as not present. The constructors leave level at 0, so hasLevel is true
     * until JSON or setLevel writes -1.
     */
    private double level;
    /**
     * RGB，-1 不存在
     */
    private int rgb = -1;
    private int consumption;
    private int currentPhyMax;
    private int currentMax;
    private int lightModel;
    /**
     * One entry per relay, where 1 means on. While relays is null, getRelayCount returns -1, so
     * every relay loop and index check below does nothing.
     */
    private int[] relays;
    private int[] relaysButtons;
    private int[] pwmChannels;
    private String[] relaysNames;
    private int pwmFreqPhyMin;
    private int pwmFreqPhyMax;
    private int pwmFreqMin;
    private int pwmFreqMax;
    private int pwrUpMode;
    private double pwrUpLevel;
    private int pwrUpKelvin;
    private int pwrUpRgb;
    private int pwrUpScene;
    private int onTransTime;
    private int offTransTime;
    private double levelMin;
    private double levelMax;
    private int kelvinMin;
    private int kelvinMax;
    private int placeManager;
    /**
     * Selects which of wifi or eth supplies the IP address and link state.
     */
    private int network;
    private Wifi wifi;
    private Eth eth;
    private int forward;

    private Serial serial;
    /**
     * The field name must stay in capitals because Gson and toJson both use it as the JSON key
     * "VAC".
     */
    private List<Vac> VAC;
    private SwitchButtons buttons;
    private int autosleep;
    private int pwrUpRelaysMode;
    //音量
    private double volume;
    /**
     * Holds one of MUSIC_PLAY_MODE_0..3. cyclePlayMode and getPlayModeIcon treat any other value
     * as mode 0.
     */
    private int playMode;
    /**
     * 播放状态，1 正在播放
     */
    private int playState;
    private int playingId;
    private int playingTime;
    private int playingWholeTime;
    private int avNum;
    /**
     * isPlayListStale compares this checksum with the one on the stored play list to decide
     * whether the list must be fetched again.
     */
    private long avAllNamesCrc;
    //音乐end

    private int a10;
    /**
     * The numbered fields are read by Gson and written by toJson under these exact names. The
     * accessors below give many of them other names, so renaming a field changes its JSON key.
     */
    private int a13;
    private int a14;
    private float a19;
    private float a20;
    private int a41;
    private List<A63> a63;
    private int a64;
    private float a65;
    private int a66;
    private int a67;
    private int a75;
    private float a76;
    private double a77;
    private int a79;
    private int a80;
    private A81[] a81;
    private int a87;
    private int a89;
    private int a90;
    private String a91;
    private String a92;
    private A99 a99;
    private int a109;
    private int a110;
    private int a111;
    private int a112;
    private int a113;
    private float a114;
    private int a115;
    private int a116;
    private int a117;
    private int a118;
    private int a121;
    private float a129;
    private int a131;
    private int a132;
    private float a153;
    private float a154;
    private float a155;
    private float a156;
    private float a157;
    private float a158;
    private float a159;
    private float a160;
    private float a161;
    private float a162;
    private float a163;
    private float a164;
    private float a173;
    private float a174;
    private float a175;
    private float a176;
    private int a185;
    private int a186;
    private float a187;
    private float a188;
    private int a190;
    private int a191;
    private float a192;
    private float a193;
    private float a194;
    private int a196;
    private int a197;
    private int a198;
    private float a199;
    private float a200;
    private float a201;
    private float a202;
    private float a203;
    private float a204;
    private int a205;
    private int a206;
    private float a208;
    private float a209;
    private float a210;
    private int a212;
    private int a213;
    private int i276;
    private int i277;

    /**
     * Gson builds beans through this no-argument constructor, so kelvin starts at -1 (not present)
     * unless the JSON supplies it. The other constructors leave kelvin at 0, which
     * hasColorTemperature counts as present.
     */
    public DeviceBean() {
        kelvin = -1;
    }

    public void setSetting(int setting) {
        this.a10 = setting;
    }

    public void setOffset(int offset) {
        this.a13 = offset;
    }

    public void setFlags(int flags) {
        this.a132 = flags;
    }

    /**
     * Makes a single-device bean. Every other field keeps its Java default, so rgb is -1 and
     * kelvin is 0.
     */
    public DeviceBean(String sn) {
        this.sn = sn;
    }

    /**
     * Makes a group bean with no sn. isSameDevice, removeByKey and removeDevice identify it by
     * these three values.
     */
    public DeviceBean(int devType, int room, int subgroup) {
        this.devType = devType;
        this.room = room;
        this.subgroup = subgroup;
    }

    /**
     * 群组（无 sn），带所属系列，如 "ILight"
     */
    public DeviceBean(String series, int devType, int room, int subgroup) {
        // Delegates the key fields to the three-argument constructor, then records the series
        // string.
        this(devType, room, subgroup);
        this.series = series;
    }

    /**
     * Changes one existing slot only. It returns false and never grows the array when no names are
     * loaded or the index is outside 0..length-1.
     */
    public boolean setRelayName(int index, String name) {
        if (relaysNames == null || index < 0 || index >= relaysNames.length) {
            return false;
        }
        relaysNames[index] = name;
        return true;
    }

    public String[] getRelaysNames() {
        return relaysNames;
    }

    public void setRelaysNames(String[] relaysNames) {
        this.relaysNames = relaysNames;
    }

    public int[] getRelaysButtons() {
        return relaysButtons;
    }

    public void setRelaysButtons(int[] relaysButtons) {
        this.relaysButtons = relaysButtons;
    }

    /**
     * Returns 0 when the index is none of CURTAINS_RS485_0..6, so check the result before using it
     * as a resource.
     */
    public static int getCurtainRs485StringRes(int index) {
        int res = 0;
        switch (index) {
            case CURTAINS_RS485_0:
                res = R.string.curtain_rs485_0;
                break;
            case CURTAINS_RS485_1:
                res = R.string.curtain_rs485_1;
                break;
            case CURTAINS_RS485_2:
                res = R.string.curtain_rs485_2;
                break;
            case CURTAINS_RS485_3:
                res = R.string.curtain_rs485_3;
                break;
            case CURTAINS_RS485_4:
                res = R.string.curtain_rs485_4;
                break;
            case CURTAINS_RS485_5:
                res = R.string.curtain_rs485_5;
                break;
            case CURTAINS_RS485_6:
                res = R.string.curtain_rs485_6;
                break;
        }
        return res;
    }


    /**
     * Covers all eight OPEN_WAY_* values. Any other value leaves res at 0.
     */
    public static int getOpenWayStringRes(int openWay) {

        int res = 0;
        switch (openWay) {
            case OPEN_WAY_LEFT:
                res = R.string.curtain_open_left;
                break;
            case OPEN_WAY_RIGHT:
                res = R.string.curtain_open_right;
                break;
            case OPEN_WAY_BOTH:
                res = R.string.curtain_open_both;
                break;
            case OPEN_WAY_TOP:
                res = R.string.curtain_open_top;
                break;
            case OPEN_WAY_TOP_ANGLE:
                res = R.string.curtain_open_top_angle;
                break;
            case OPEN_WAY_LEFT_ANGLE:
                res = R.string.curtain_open_left_angle;
                break;
            case OPEN_WAY_RIGHT_ANGLE:
                res = R.string.curtain_open_right_angle;
                break;
            case OPEN_WAY_BOTH_ANGLE:
                res = R.string.curtain_open_both_angle;
                break;
        }
        return res;
    }

    /**
     * The flip variants are the values 4 to 7. isCurtainOpenAngle applies this test to the bean's
     * own openWay.
     */
    public static boolean isAngleOpenWay(int openWay) {

        return openWay == DeviceBean.OPEN_WAY_TOP_ANGLE
                || openWay == DeviceBean.OPEN_WAY_LEFT_ANGLE
                || openWay == DeviceBean.OPEN_WAY_RIGHT_ANGLE
                || openWay == DeviceBean.OPEN_WAY_BOTH_ANGLE;
    }

    /**
     * Each pair of model strings, one for each series variant with the same pole count, shares one
     * drawable. A null or unknown model returns 0 because the literal's equals is false for null.
     */
    public static int getDeviceImage(String model) {
        if ("AICB2SP-1P".equals(model) || "AICB2SLP-1P".equals(model)) {
            return R.drawable.aicb2sp_1p_state;
        } else if ("AICB2SP-2P".equals(model) || "AICB2SLP-2P".equals(model)) {
            return R.drawable.aicb2sp_2p_state;
        } else if ("AICB2SP-3P".equals(model) || "AICB2SLP-3P".equals(model)) {
            return R.drawable.aicb2sp_3p_state;
        } else if ("AICB2SP-4P".equals(model) || "AICB2SLP-4P".equals(model)) {
            return R.drawable.aicb2sp_4p_state;
        } else {
            return 0;
        }
    }

    /**
     * Compares each listed model string with getModel, which never returns null, so a bean without
     * a model yields false.
     */
    public boolean isAicb2SlpModel() {
        String[] tables = new String[]{"AICB2SLP-1P", "AICB2SLP-2P", "AICB2SLP-3P", "AICB2SLP-4P"};
        for (String table : tables) {
            if (table.equals(getModel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the three- and four-pole model strings of both series variants.
     */
    public boolean isAicb2Model3Or4() {
        String[] tables = new String[]{"AICB2SLP-3P", "AICB2SLP-4P", "AICB2SP-3P", "AICB2SP-4P"};
        for (String table : tables) {
            if (table.equals(getModel())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZeroValue(int value) {
        if (value == 0) {
            return true;
        }
        return false;
    }

    public static boolean isTypeThreeOrFour(int value) {
        return value == 4 || value == 3;
    }

    /**
     * Pins a value into 18..32. For example, 35 becomes 32, 10 becomes 18 and 25 stays 25.
     */
    public static float clampFhTemperature(float temperature) {
        if (temperature < FH_TEMPERATURE_MIN) {
            temperature = FH_TEMPERATURE_MIN;
        } else if (temperature > FH_TEMPERATURE_MAX) {
            temperature = FH_TEMPERATURE_MAX;
        }
        return temperature;
    }

    /**
     * -1 rather than 0 marks relays as absent. Since every loop runs while i < getRelayCount(), a
     * count of -1 gives no iterations.
     */
    public int getRelayCount() {
        if (relays == null) {
            return -1;
        } else {
            return relays.length;
        }
    }

    /**
     * Also returns -1 when buttons is null. Otherwise the count comes from the length of the types
     * array.
     */
    public int getButtonCount() {
        if (buttons == null) {
            return -1;
        } else {
            return buttons.getCount();
        }
    }

    /**
     * Mirrors setRelayName for relaysButtons. It returns false when the array is missing or the
     * index is out of range.
     */
    public boolean setRelayButton(int index, int value) {
        if (relaysButtons == null || index < 0 || index >= relaysButtons.length) {
            return false;
        }
        relaysButtons[index] = value;
        return true;
    }

    /**
     * Returns null both when the slot is empty and when the index is invalid.
     */
    public String getRelayName(int index) {
        if (relaysNames == null || index < 0 || index >= relaysNames.length) {
            return null;
        }
        return relaysNames[index];
    }

    /**
     * The bounds check through getRelayCount also covers a null relays array. Any invalid index
     * reads as 0 (off).
     */
    public int getRelayState(int index) {
        if (index >= 0 && index < getRelayCount()) {
            return relays[index];
        }
        return 0;
    }

    public boolean hasLevel() {
        return level != -1;
    }

    /**
     * True when lightModel is 3, 4 or 5, or when an rgb value has been set (not -1).
     */
    public boolean hasRgbLight() {
        return lightModel == 3 || lightModel == 4
                || lightModel == 5 || rgb != -1;
    }

    /**
     * True when lightModel is 2 or 4, or when kelvin is not -1. Model 4 therefore counts as having
     * both colour and colour temperature.
     */
    public boolean hasColorTemperature() {
        return lightModel == 2 || lightModel == 4
                || kelvin != -1;
    }

    /**
     * Adds key to a base chosen by a80. Values 1, 5 and 6 give 257; 3 and 4 give 1; anything else
     * gives 65793. For example, a80 = 5 and key = 3 return 260, while a80 = 0 and key = 0 return
     * 65793.
     */
    public int getColorCode(int key) {
        int mask = 65793;
        switch (a80) {
            case 1:
            case 5:
            case 6:
                mask = 257;
                break;
            case 3:
            case 4:
                mask = 1;
                break;
            default:
                break;
        }
        return mask + key;
    }

    /**
     * Stops at the first relay whose value is 1. It returns false when relays is null.
     */
    public boolean isAnyRelayOn() {
        for (int i = 0; i < getRelayCount(); i++) {
            if (isRelayOn(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches one exact model string. isFixedSensor below applies the same test.
     */
    public boolean is6DofSensor() {
        return getModel().equals("ISensor-5");
    }

    public boolean is6DofOrTwoWindows() {
        return getModel().equals("ISensor-5") || getModel().equals("ISensor-6");
    }

    public boolean isFixedSensor() {
        return getModel().equals("ISensor-5");
    }

    /**
     * True for every model except the one string, including an empty model.
     */
    public boolean isMovableSensor() {
        return !getModel().equals("ISensor-6");
    }

    /**
     * Only the value 1 counts as on. Any other number, or an index out of range, is off.
     */
    public boolean isRelayOn(int index) {
        return index >= 0 && index < getRelayCount() && relays[index] == 1;
    }

    /**
     * Silently ignores indexes outside 0..count-1, including every index when relays is null.
     */
    public void setRelayOn(int index, boolean on) {
        if (index < 0 || index >= getRelayCount()) {
            return;
        }
        relays[index] = on ? 1 : 0;
    }

    /**
     * Flips through isRelayOn, so any stored value other than 1 becomes 1 and a 1 becomes 0.
     */
    public void toggleRelay(int index) {
        if (index < 0 || index >= getRelayCount()) {
            return;
        }
        if (isRelayOn(index)) {
            relays[index] = 0;
        } else {
            relays[index] = 1;
        }
    }

    /**
     * Overwrites every slot with 1 or 0. It has no effect when relays is null.
     */
    public void setAllRelays(boolean on) {
        for (int i = 0; i < getRelayCount(); i++) {
            relays[i] = on ? 1 : 0;
        }
    }

    /**
     * Creates a99 on first use. After any call, hasExtendedInfo returns true and toJson writes an
     * "a99" object.
     */
    public A99 getExtendedInfo() {
        if (a99 == null) {
            a99 = new A99();
        }
        return a99;
    }

    public boolean hasExtendedInfo() {
        return a99 != null;
    }

    /**
     * Falls back to the sn when the name is empty. Because getName turns null into "", a missing
     * name also takes this path.
     */
    public static String getShownName(DeviceBean device) {
        if (TextUtils.isEmpty(device.getName())) {
            return device.getSn();
        }
        return device.getName();
    }

    /**
     * The value -1 means the on/off state is unknown. isOn is false in that case, so toggleOn
     * switches the device on.
     */
    public boolean isOnKnown() {
        return on != -1;
    }

    public boolean isOnline() {
        return state == STATE_ONLINE;
    }

    public boolean isOffline() {
        return state == STATE_OFFLINE;
    }

    public boolean isMusic() {
        return devType == 4;
    }

    public boolean isCurtainOpenAngle() {
        return isAngleOpenWay(openWay);
    }

    /**
     * Takes the on/off value from a different field for each control type. AC reads a64, floor
     * heating reads a113 and fresh air reads a115; other types give 0. For example, a109 = 2 with
     * a113 = 1 returns 1, so isControlOn is true.
     */
    public int getControlValue() {
        if (getControlType() == TC_MODE_AC) {
            return getSwitchState();
        } else if (getControlType() == TC_MODE_FH) {
            return getReversed();
        } else if (getControlType() == TC_MODE_FA) {
            return getPowerOnValue();
        } else {
            return 0;
        }
    }

    /**
     * Writes the same field that getControlValue reads for each control type. Any other type
     * changes nothing.
     */
    public void setTcControlState(boolean on) {
        if (getControlType() == TC_MODE_AC) {
            setSwitchOn(on);
        } else if (getControlType() == TC_MODE_FH) {
            setReversed(on);
        } else if (getControlType() == TC_MODE_FA) {
            setPowerOn(on);
        }
    }

    /**
     * Starting a new track resets the position to 0. It marks the device as playing only when
     * online, so an offline device keeps its old playState.
     */
    public void setPlayingId(int playingId) {
        this.playingId = playingId;
        setPlayingTime(0);
        if (isOnline()) {
            setPlayState(true);
        }
    }

    public void setPlayingTime(int playingTime) {
        this.playingTime = playingTime;
    }

    public void setPlayState(boolean playState) {
        this.playState = playState ? 1 : 0;
    }

    public boolean isPlaying() {
        return playState == 1;
    }

    /**
     * Steps back without wrapping past the start. For example, with avNum 5, id 3 becomes 2, and
     * id 0 becomes -1, which is clamped to 0. The modulo only matters when the id is beyond avNum.
     */
    public void playPrevious() {
        int playingId = getPlayingId() - 1;
        if (playingId < 0) {
            playingId = 0;
        }
        setPlayingId(avNum > 0 ? playingId % avNum : playingId);
    }

    /**
     * Wraps to the first track. For example, with avNum 5, id 4 becomes 0. When avNum is 0 it
     * always goes to 0.
     */
    public void playNext() {
        setPlayingId(avNum > 0 ? (playingId + 1) % avNum : 0);
    }

    /**
     * AC returns a67 and fresh air returns a116. Floor heating and any other type return -1.
     */
    public int getTcSpecValue() {
        if (getControlType() == TC_MODE_AC) {
            return getPollCount();
        } else if (getControlType() == TC_MODE_FA) {
            return getCoolingMode();
        } else {
            return -1;
        }
    }

    public boolean isControlOn() {
        return getControlValue() == 1;
    }

    /**
     * 切换播放状态
     */
    public int togglePlay() {
        // Flips the state first and then reports the new one. A device that was playing becomes
        // paused and returns CMD_MUSIC_PAUSE (7).
        setPlayState(!isPlaying());
        if (isPlaying()) {
            return CMD_MUSIC_PLAY;
        } else {
            return CMD_MUSIC_PAUSE;
        }
    }

    public int getControlType() {
        return a109;
    }

    public void setControlType(int controlType) {
        this.a109 = controlType;
    }

    /**
     * Any non-zero a110 counts. getLocked and setLocked read and write the same field.
     */
    public boolean isLinked() {
        return a110 != 0;
    }

    public int getLocked() {
        return a110;
    }

    public void setLocked(int locked) {
        this.a110 = locked;
    }

    /**
     * Only the value 1 counts as hidden. getHiddenFlag returns the raw number.
     */
    public boolean isHidden() {
        return a111 == 1;
    }

    public int getHiddenFlag() {
        return a111;
    }

    public void setHidden(int hidden) {
        this.a111 = hidden;
    }

    public boolean isSelected() {
        return a112 == 1;
    }

    public int getSelectedFlag() {
        return a112;
    }

    public void setSelected(int selected) {
        this.a112 = selected;
    }

    /**
     * a113 also serves as the floor-heating on/off value in getControlValue and setTcControlState.
     */
    public int getReversed() {
        return a113;
    }

    /**
     * Any positive travel becomes 0, and zero or a negative value becomes 1. The stored travel is
     * therefore reduced to 0 or 1.
     */
    public void toggleTravel() {
        setTravelFlag(!isTravelPositive());
    }

    public void setReversed(boolean reversed) {
        this.a113 = reversed ? 1 : 0;
    }

    /**
     * Clamping on read writes back to a114. An unset value of 0 is returned, and then stored, as
     * 18.
     */
    public float getTemperatureSetpoint() {
        clampFhSetpoint();
        return a114;
    }

    /**
     * Stores the value and then clamps it, so the field never holds a value outside the
     * floor-heating range after a set.
     */
    public void setTemperatureSetpoint(float temperatureSetpoint) {
        this.a114 = temperatureSetpoint;
        clampFhSetpoint();
    }

    /**
     * Uses the same bounds as clampFhTemperature but changes the field in place instead of
     * returning a value.
     */
    public final void clampFhSetpoint() {
        if (a114 < FH_TEMPERATURE_MIN) {
            a114 = FH_TEMPERATURE_MIN;
        } else if (a114 > FH_TEMPERATURE_MAX) {
            a114 = FH_TEMPERATURE_MAX;
        }
    }

    /**
     * a115 is the fresh-air on/off value used by getControlValue. Only 1 counts as on.
     */
    public boolean isPowerOn() {
        return a115 == 1;
    }

    public int getPowerOnValue() {
        return a115;
    }

    public void setPowerOn(boolean powerOn) {
        this.a115 = powerOn ? 1 : 0;
    }

    public int getCoolingMode() {
        return a116;
    }

    public void setCoolingMode(int coolingMode) {
        this.a116 = coolingMode;
    }

    public int getHeatingValue() {
        return a117;
    }

    public void setHeatingMode(int heatingMode) {
        this.a117 = heatingMode;
    }

    public int getSceneId() {
        return a118;
    }

    public void setSceneId(int sceneId) {
        this.a118 = sceneId;
    }

    public float getMetric129() {
        return a129;
    }

    public void setMetric129(float metric129) {
        this.a129 = metric129;
    }

    public int getDelayCount() {
        return a131;
    }

    public void setDelayCount(int delayCount) {
        this.a131 = delayCount;
    }

    public float getMetric154() {
        return a154;
    }

    public float getMetric155() {
        return a155;
    }

    public float getMetric156() {
        return a156;
    }

    public float getMetric157() {
        return a157;
    }

    public float getMetric158() {
        return a158;
    }

    public float getMetric159() {
        return a159;
    }

    public float getMetric160() {
        return a160;
    }

    public float getMetric161() {
        return a161;
    }

    public float getMetric162() {
        return a162;
    }

    public float getMetric163() {
        return a163;
    }

    public float getMetric164() {
        return a164;
    }

    public float getMetric173() {
        return a173;
    }

    public float getMetric174() {
        return a174;
    }

    public float getMetric175() {
        return a175;
    }

    public float getMetric176() {
        return a176;
    }

    public int getValue185() {
        return a185;
    }

    public int getValue186() {
        return a186;
    }

    public float getMetric187() {
        return a187;
    }

    public float getMetric188() {
        return a188;
    }

    public int getValue190() {
        return a190;
    }

    public int getValue191() {
        return a191;
    }

    public float getMetric192() {
        return a192;
    }

    public float getMetric193() {
        return a193;
    }

    public float getMetric194() {
        return a194;
    }

    public void setMetric194(float metric194) {
        this.a194 = metric194;
    }

    public int getValue196() {
        return a196;
    }

    public int getValue197() {
        return a197;
    }

    public int getValue198() {
        return a198;
    }

    public float getMetric199() {
        return a199;
    }

    public void setMetric199(float metric199) {
        this.a199 = metric199;
    }

    public float getMetric200() {
        return a200;
    }

    public float getMetric201() {
        return a201;
    }

    public float getMetric202() {
        return a202;
    }

    public float getMetric203() {
        return a203;
    }

    public void setMetric203(float metric203) {
        this.a203 = metric203;
    }

    public float getMetric204() {
        return a204;
    }

    public int getValue205() {
        return a205;
    }

    public int getValue206() {
        return a206;
    }

    public void setValue206(int value206) {
        this.a206 = value206;
    }

    public float getMetric208() {
        return a208;
    }

    public float getMetric209() {
        return a209;
    }

    public float getMetric210() {
        return a210;
    }

    public void setMetric204(float metric204) {
        this.a204 = metric204;
    }

    public int getValue212() {
        return a212;
    }

    public int getValue213() {
        return a213;
    }

    /**
     * Gson fills this object from the "eth" JSON key using the field names ip and state. It has no
     * setters, so it changes only when a new object is parsed.
     */
    public static class Eth {
        private String ip;
        private int state;

        public String getIp() {
            return ip;
        }

        public int getState() {
            return state;
        }
    }

    public String getVersion() {
        return version;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getExtraName() {
        return a91;
    }

    public void setExtraName(String extraName) {
        this.a91 = extraName;
    }

    public String getExtraValue() {
        return a92;
    }

    public void setExtraValue(String extraValue) {
        this.a92 = extraValue;
    }

    /**
     * Returns "" for a missing gateway. toJson still omits the key when the field is null or
     * empty.
     */
    public String getGw() {
        return gw == null ? "" : gw;
    }

    public String getIpAddress() {
        if (network == NETWORK_ETH) {
            if (eth != null) {
                return eth.getIp();
            }
        } else if (wifi != null) {
            return wifi.getIp();
        }
        return "0.0.0.0";
    }

    /**
     * Chooses eth or wifi exactly as getIpAddress does. -1 means the chosen object is absent.
     */
    public int getNetworkState() {
        if (network == NETWORK_ETH) {
            if (eth != null) {
                return eth.getState();
            }
        } else if (wifi != null) {
            return wifi.getState();
        }
        return -1;
    }

    /**
     * Both Wi-Fi getters return "" when no Wi-Fi object is loaded.
     */
    public String getWifiSsid() {
        if (wifi != null) {
            return wifi.getSsid();
        }
        return "";
    }

    public String getWifiPassword() {
        if (wifi != null) {
            return wifi.getPassword();
        }
        return "";
    }

    public void setWifiSsid(String ssid) {
        if (wifi == null) {
            wifi = new Wifi(0);
        }
        wifi.ssid = ssid;
    }

    /**
     * Writes the private pwd field directly; this is allowed because Wifi is nested in this class.
     */
    public void setWifiPassword(String password) {
        if (wifi == null) {
            wifi = new Wifi(0);
        }
        wifi.pwd = password;
    }

    public String getSeries() {
        return series;
    }

    public int getLux() {
        return lux;
    }

    /**
     * 室温 a19 是否已上报
     */
    public boolean hasRoomTemperature() {
        // A reading of exactly 0 is treated as not reported, the same as a missing value.
        return a19 != 0;
    }

    /**
     * 曲目时长已知时才能拖动进度
     */
    public boolean isSeekable() {
        // A zero or negative total length makes the track not seekable.
        return playingWholeTime > 0;
    }

    public boolean isPlayListStale() {
        // A missing stored list counts as stale, as does a list whose checksum differs from
        // avAllNamesCrc.
        PlayList playList = AppStorage.getPlayList(sn);
        if (playList == null) {
            return true;
        }
        return playList.getAvAllNamesCrc() != getAvAllNamesCrc();
    }

    /**
     * Returns the caller's default both when no list is stored for this sn and, through
     * getNameOrDefault, when the list has no name for the playing id.
     */
    public String getPlayingName(String defaultName) {
        PlayList playList = AppStorage.getPlayList(sn);
        if (playList != null) {
            return playList.getNameOrDefault(playingId, defaultName);
        }
        return defaultName;
    }

    /**
     * Steps through 0 → 1 → 2 → 3 → 0. For example, playMode 3 matches at index 3, and (3 + 1) % 4
     * selects mode 0. An unknown value matches nothing and resets to mode 0. The new mode is
     * stored before it is returned.
     */
    public int cyclePlayMode() {
        int[] modes = new int[]{
                MUSIC_PLAY_MODE_0,
                MUSIC_PLAY_MODE_1,
                MUSIC_PLAY_MODE_2,
                MUSIC_PLAY_MODE_3,
        };
        int mode = modes[0];
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == playMode) {
                mode = modes[(i + 1) % modes.length];
            }
        }
        setPlayMode(mode);
        return mode;
    }

    /**
     * Returns two elements, the drawable first and the string second. Any value other than modes 1
     * to 3 shows mode 0.
     */
    public int[] getPlayModeIcon() {
        int imgRes;
        int strRes;
        if (playMode == MUSIC_PLAY_MODE_1) {
            imgRes = R.drawable.ic_play_mode_1;
            strRes = R.string.music_play_mode_1;
        } else if (playMode == MUSIC_PLAY_MODE_2) {
            imgRes = R.drawable.ic_play_mode_2;
            strRes = R.string.music_play_mode_2;
        } else if (playMode == MUSIC_PLAY_MODE_3) {
            imgRes = R.drawable.ic_play_mode_3;
            strRes = R.string.music_play_mode_3;
        } else {
            imgRes = R.drawable.ic_play_mode_0;
            strRes = R.string.music_play_mode_0;
        }
        return new int[]{imgRes, strRes};
    }

    /**
     * An unknown state (-1) is not on, so toggling stores ON.
     */
    public void toggleOn() {
        setOnFlag(!isOn());
    }

    public boolean isOccupied() {
        return occupy == 1;
    }

    public int getNobodyDelay() {
        return nobodyDelay;
    }

    public void setNobodyDelay(int nobodyDelay) {
        this.nobodyDelay = nobodyDelay;
    }

    public int getOpenWay() {
        return openWay;
    }

    public void setOpenWay(int openWay) {
        this.openWay = openWay;
    }

    /**
     * travel is a double. Only values above 0 count, so fractional positive values are true.
     */
    public boolean isTravelPositive() {
        return travel > 0;
    }

    public double getTravel() {
        return travel;
    }

    public double getRatio() {
        return a108;
    }

    public void setRatio(double ratio) {
        this.a108 = ratio;
    }

    /**
     * a64 is also the AC on/off value that getControlValue returns.
     */
    public boolean isSwitchOn() {
        return a64 == 1;
    }

    public void setSwitchOn(boolean switchOn) {
        this.a64 = switchOn ? 1 : 0;
    }

    public double getPower() {
        return power;
    }

    public double getPowerSavings() {
        return powerSavings;
    }

    public int getWorkingTime() {
        return workingTime;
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

    public int getCurrentPhyMax() {
        return currentPhyMax;
    }

    public int getCurrentMax() {
        return currentMax;
    }

    public int getLightModel() {
        return lightModel;
    }

    public int[] getPwmChannels() {
        return pwmChannels;
    }

    public int getPwmFreqMin() {
        return pwmFreqMin;
    }

    public int getPwmFreqMax() {
        return pwmFreqMax;
    }

    public int getPwrUpMode() {
        return pwrUpMode;
    }

    public double getPwrUpLevel() {
        return pwrUpLevel;
    }

    public int getPwrUpKelvin() {
        return pwrUpKelvin;
    }

    public int getPwrUpRgb() {
        return pwrUpRgb;
    }

    public int getPwrUpScene() {
        return pwrUpScene;
    }

    public int getOnTransTime() {
        return onTransTime;
    }

    public int getOffTransTime() {
        return offTransTime;
    }

    public double getLevelMin() {
        return levelMin;
    }

    public double getLevelMax() {
        return levelMax;
    }

    public int getKelvinMin() {
        return kelvinMin;
    }

    public int getKelvinMax() {
        return kelvinMax;
    }

    public int getNetwork() {
        return network;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public Wifi getWifi() {
        return wifi;
    }

    public int getForward() {
        return forward;
    }

    public Serial getSerial() {
        return serial;
    }

    public void setSerial(Serial serial) {
        this.serial = serial;
    }

    public List<Vac> getVacuums() {
        return VAC;
    }

    public void setVacuums(List<Vac> vacuums) {
        // A null argument leaves an empty list, not null, so toJson then writes "VAC":[]. When a
        // list already exists it is cleared and refilled, so other holders of that list see the
        // new contents. On the first call the caller's own list is kept.
        if (vacuums == null) {
            this.VAC = new ArrayList<>();
        } else if (this.VAC == null) {
            this.VAC = vacuums;
        } else {
            this.VAC.clear();
            this.VAC.addAll(vacuums);
        }
    }

    public SwitchButtons getButtons() {
        return buttons;
    }

    public void setButtons(SwitchButtons buttons) {
        this.buttons = buttons;
    }

    public int getAutosleep() {
        return autosleep;
    }

    public int getPwrUpRelaysMode() {
        return pwrUpRelaysMode;
    }

    /**
     * Pins volume into 0..1 and stores the result. For example, 1.4 becomes 1.0 and -0.2 becomes
     * 0.
     */
    public double clampVolume() {
        if (volume < MUSIC_VOLUME_MIN) {
            volume = MUSIC_VOLUME_MIN;
        }
        if (volume > MUSIC_VOLUME_MAX) {
            volume = MUSIC_VOLUME_MAX;
        }
        return volume;
    }

    /**
     * Reading clamps and writes back, so the field is within range after the first read.
     */
    public double getVolume() {
        return clampVolume();
    }

    public int getPlayMode() {
        return playMode;
    }

    public int getOn() {
        return on;
    }

    public int getPlayingId() {
        return playingId;
    }

    public int getPlayingTime() {
        return playingTime;
    }

    public int getPlayingWholeTime() {
        return playingWholeTime;
    }

    public long getAvAllNamesCrc() {
        return avAllNamesCrc;
    }

    public int getPriority() {
        return a14;
    }

    public float getOffset19() {
        return a19;
    }

    public float getOffset20() {
        return a20;
    }

    /**
     * Creates an empty list on first use. After that call toJson writes "a63" even when the list
     * has no entries.
     */
    public List<A63> getSessions() {
        if (a63 == null) {
            a63 = new ArrayList<>();
        }
        return a63;
    }

    public int getSwitchState() {
        return a64;
    }

    /**
     * Adds the delta, clamps it into 16..30 and returns the result. For example, 29 + 2 gives 31,
     * which is stored and returned as 30.
     */
    public float addTargetTemperature(float delta) {
        a65 += delta;
        clampTargetTemperature();
        return getTargetTemperature();
    }

    public void setTargetTemperature(float targetTemperature) {
        this.a65 = targetTemperature;
        clampTargetTemperature();
    }

    /**
     * Clamps before returning, so an unset 0 reads as 16 and is stored as 16.
     */
    public float getTargetTemperature() {
        clampTargetTemperature();
        return a65;
    }

    /**
     * The same bounds are applied by setTargetTemperature, addTargetTemperature and
     * getTargetTemperature, so the field never leaves 16..30 after any of them.
     */
    public final void clampTargetTemperature() {
        if (a65 < AC_TEMPERATURE_MIN) {
            a65 = AC_TEMPERATURE_MIN;
        } else if (a65 > AC_TEMPERATURE_MAX) {
            a65 = AC_TEMPERATURE_MAX;
        }
    }

    public int getStepCount() {
        return a66;
    }

    public void setStepCount(int stepCount) {
        this.a66 = stepCount;
    }

    public int getPollCount() {
        return a67;
    }

    public void setPollCount(int pollCount) {
        this.a67 = pollCount;
    }

    public int getStartIndex() {
        return a75;
    }

    public void setStartIndex(int startIndex) {
        this.a75 = startIndex;
    }

    public float getLevelValue() {
        return a76;
    }

    public void setLevelValue(float levelValue) {
        this.a76 = levelValue;
    }

    public double getTravelRatio() {
        return a77;
    }

    public void setTravelRatio(double travelRatio) {
        this.a77 = travelRatio;
    }

    public int getFanSpeed() {
        return a79;
    }

    public void setFanSpeed(int fanSpeed) {
        this.a79 = fanSpeed;
    }

    public int getProfileType() {
        return a80;
    }

    public void setProfileType(int profileType) {
        this.a80 = profileType;
    }

    public A81[] getItems() {
        return a81;
    }

    public void setItems(A81[] items) {
        this.a81 = items;
    }

    public int getSortKey() {
        return a87;
    }

    public int getEventCount() {
        return a89;
    }

    public int getStateCode() {
        return a90;
    }

    public void setStateCode(int stateCode) {
        this.a90 = stateCode;
    }

    public boolean isAlternate41() {
        return a41 == 1;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model == null ? "" : model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Unlike getModel, this returns null when the field is unset.
     */
    public String getIModel() {
        return iModel;
    }

    public String getModelOrDefault() {
        // Prefers iModel when it is non-empty and otherwise falls back to getModel, which is ""
        // rather than null.
        return TextUtils.isEmpty(iModel) ? getModel() : iModel;
    }

    /**
     * Returns "" for a group. isSnEmpty tests the raw field instead.
     */
    public String getSn() {
        return sn == null ? "" : sn;
    }

    public int getDevType() {
        return devType;
    }

    public int getRoom() {
        return room;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public int getSubgroup() {
        return subgroup;
    }

    public void setSubgroup(int subgroup) {
        this.subgroup = subgroup;
    }

    public int getState() {
        return state;
    }

    /**
     * Only 1 is on, so both the unknown value -1 and OFF give false.
     */
    public boolean isOn() {
        return on == ON;
    }

    public void setTravelFlag(boolean travelFlag) {
        // Stores 1 or 0 as the travel value, which isTravelPositive then reads back as true or
        // false.
        this.setTravel(travelFlag ? 1 : 0);
    }

    public void setTravel(double travel) {
        this.travel = travel;
    }

    public void setOnFlag(boolean on) {
        this.on = on ? ON : OFF;
    }

    public void setOn(int on) {
        this.on = on;
    }

    /**
     * findManager returns the first bean in a list for which this is true.
     */
    public boolean isPlacementManager() {
        return placeManager == 1;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public void setPowerSavings(double powerSavings) {
        this.powerSavings = powerSavings;
    }

    public void setKelvin(int kelvin) {
        this.kelvin = kelvin;
    }

    public void setLevel(double level) {
        this.level = level;
    }

    public void setRgb(int rgb) {
        this.rgb = rgb;
    }

    public void setCurrentMax(int currentMax) {
        this.currentMax = currentMax;
    }

    public void setLightModel(int lightModel) {
        this.lightModel = lightModel;
    }

    public void setPwmChannels(int[] pwmChannels) {
        this.pwmChannels = pwmChannels;
    }

    public void setPwmFreqMax(int pwmFreqMax) {
        this.pwmFreqMax = pwmFreqMax;
    }

    public void setPwmFreqMin(int pwmFreqMin) {
        this.pwmFreqMin = pwmFreqMin;
    }

    public void setPwrUpKelvin(int pwrUpKelvin) {
        this.pwrUpKelvin = pwrUpKelvin;
    }

    public void setPwrUpLevel(double pwrUpLevel) {
        this.pwrUpLevel = pwrUpLevel;
    }

    public void setPwrUpMode(int pwrUpMode) {
        this.pwrUpMode = pwrUpMode;
    }

    public void setPwrUpRelaysMode(int pwrUpRelaysMode) {
        this.pwrUpRelaysMode = pwrUpRelaysMode;
    }

    public void setPwrUpRgb(int pwrUpRgb) {
        this.pwrUpRgb = pwrUpRgb;
    }

    public void setPwrUpScene(int pwrUpScene) {
        this.pwrUpScene = pwrUpScene;
    }

    public void setOnTransTime(int onTransTime) {
        this.onTransTime = onTransTime;
    }

    public void setOffTransTime(int offTransTime) {
        this.offTransTime = offTransTime;
    }

    public void setLevelMin(double levelMin) {
        this.levelMin = levelMin;
    }

    public void setLevelMax(double levelMax) {
        this.levelMax = levelMax;
    }

    public void setKelvinMin(int kelvinMin) {
        this.kelvinMin = kelvinMin;
    }

    public void setKelvinMax(int kelvinMax) {
        this.kelvinMax = kelvinMax;
    }

    public void setWorkingTime(int workingTime) {
        this.workingTime = workingTime;
    }

    public void setForward(int forward) {
        this.forward = forward;
    }

    public void setAutosleep(int autosleep) {
        this.autosleep = autosleep;
    }

    public void setValue185(int value185) {
        this.a185 = value185;
    }

    public void setValue186(int value186) {
        this.a186 = value186;
    }

    public void setMetric187(float metric187) {
        this.a187 = metric187;
    }

    public void setMetric188(float metric188) {
        this.a188 = metric188;
    }

    public void setValue190(int value190) {
        this.a190 = value190;
    }

    public void setValue191(int value191) {
        this.a191 = value191;
    }

    public void setMetric192(float metric192) {
        this.a192 = metric192;
    }

    public void setMetric193(float metric193) {
        this.a193 = metric193;
    }

    public void setValue196(int value196) {
        this.a196 = value196;
    }

    public void setValue197(int value197) {
        this.a197 = value197;
    }

    public void setValue198(int value198) {
        this.a198 = value198;
    }

    public void setMetric200(float metric200) {
        this.a200 = metric200;
    }

    public void setMetric201(float metric201) {
        this.a201 = metric201;
    }

    public void setMetric202(float metric202) {
        this.a202 = metric202;
    }

    public void setValue205(int value205) {
        this.a205 = value205;
    }

    public void setMetric208(float metric208) {
        this.a208 = metric208;
    }

    public void setMetric209(float metric209) {
        this.a209 = metric209;
    }

    public void setMetric210(float metric210) {
        this.a210 = metric210;
    }

    public void setValue212(int value212) {
        this.a212 = value212;
    }

    public void setValue213(int value213) {
        this.a213 = value213;
    }

    public int getStatusCode() {
        return i276;
    }

    public void setStatusCode(int statusCode) {
        this.i276 = statusCode;
    }

    public int getStatusFlags() {
        return i277;
    }

    public void setStatusFlags(int statusFlags) {
        this.i277 = statusFlags;
    }

    /**
     * Holds an int and a string that getId and getName return. Gson writes it under the field
     * names a79 and a1 when the list is serialised in toJson.
     */
    public static class A63 {
        public int a79;
        public String a1;

        public A63(int a79, String a1) {
            this.a79 = a79;
            this.a1 = a1;
        }

        public String getName() {
            return a1;
        }

        public int getId() {
            return a79;
        }
    }


    /**
     * Gson serialises all six public fields of each item when toJson writes "a81". The item's own
     * toJson instead writes only the keys its a value calls for.
     */
    public static class A81 {
        public int a;
        public int g;
        public int id;
        public String n;
        public int r;
        public String sn;

        /**
         * Copies every field of the other item into this one.
         */
        public void copyFrom(A81 item) {
            a = item.a;
            id = item.id;
            r = item.r;
            g = item.g;
            n = item.n;
            sn = item.sn;
        }

        /**
         * The rules apply in order. a == 0 is valid; a == 400 is invalid only when id is 0; each a
         * value in the long list needs a non-empty sn; any other value is valid. For example, a =
         * 501 with sn "" is invalid.
         */
        public boolean isValid() {
            if (a == 0) {
                return true;
            } else if (a == 400 && id == 0) {
                return false;
            } else if (a == 501 || a == 511 || a == 521 || a == 601 ||
                    a == 530 || a == 531 || a == 532 || a == 535 || a == 536 ||
                    a == 537 || a == 538 || a == 630 || a == 631 || a == 632) {
                return !TextUtils.isEmpty(sn);
            } else {
                return true;
            }
        }

        /**
         * Always writes "a", and writes "n" only when it is non-empty. For 400 it adds "id". The
         * first list of codes adds "sn", the same list that isValid checks, and the second list
         * adds "r" and "g". Other codes get no more keys. An org.json error stops the filling and
         * returns the keys written so far.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("a", a);
                if (!TextUtils.isEmpty(n)) {
                    object.put("n", n);
                }
                if (a == 400) {
                    object.put("id", id);
                } else if (a == 501 || a == 511 || a == 521 || a == 601 ||
                        a == 530 || a == 531 || a == 532 || a == 535 || a == 536 ||
                        a == 537 || a == 538 || a == 630 || a == 631 || a == 632) {
                    object.put("sn", sn);
                } else if (a == 503 || a == 513 || a == 523 || a == 603 ||
                        a == 560 || a == 561 || a == 562 || a == 565 || a == 566 ||
                        a == 567 || a == 568 || a == 660 || a == 661 || a == 662) {
                    object.put("r", r);
                    object.put("g", g);
                }
            } catch (JSONException e) {
            }
            return object;
        }
    }

    /**
     * Gson writes every public field, skipping null ones, when DeviceBean.toJson stores "a99".
     * This class's own toJson writes only the vd slots.
     */
    public static class A99 {
        public int prs;
        public int pss;

        public VD vd1;
        public VD vd2;
        public VD vd3;
        public VD vd4;
        public VD vd5;
        public VD vd6;
        public VD vd7;
        public VD vd8;
        /**
         * Eight is the default for dt when the object is built in code. The four ie slots start as
         * null entries.
         */
        public int dt = 80;
        public IE[] ie = new IE[4];

        public static class IE {
            public int a;
            public int e;
            public int s;

            public void copyFrom(IE entry) {
                a = entry.a;
                e = entry.e;
                s = entry.s;
            }

            public int getCode() {
                return a;
            }

            public int getMode() {
                return e;
            }

            public int getValue() {
                return s;
            }

            public void setCode(int code) {
                this.a = code;
            }

            public void setMode(int mode) {
                this.e = mode;
            }

            public void setValue(int value) {
                this.s = value;
            }

            /**
             * When a == 1, e must be 0, 1 or 2. When a == 400, e must also be 0..2 and s must be
             * above 0. Any other a is valid. For example, a = 400, e = 1 and s = 0 fail.
             */
            public boolean isValid() {
                if (a == 1 && e != 0 && e != 1 && e != 2) {
                    return false;
                } else if (a == 400) {
                    if (e != 0 && e != 1 && e != 2) {
                        return false;
                    } else if (s <= 0) {
                        return false;
                    }
                }
                return true;
            }
        }

        public int getDt() {
            return dt;
        }

        public void setDt(int dt) {
            this.dt = dt;
        }

        public IE[] getIe() {
            return ie;
        }

        public int getPss() {
            return pss;
        }

        public void setPss(int pss) {
            this.pss = pss;
        }

        public int getPrs() {
            return prs;
        }

        public void setPrs(int prs) {
            this.prs = prs;
        }

        /**
         * Maps type 0..7 to vd1..vd8 and replaces that slot with a new empty VD. Any other type
         * returns null and changes no slot.
         */
        public VD createVd(int type) {
            VD valueDescriptor = null;
            switch (type) {
                case 0:
                    vd1 = valueDescriptor = new VD();
                    break;
                case 1:
                    vd2 = valueDescriptor = new VD();
                    break;
                case 2:
                    vd3 = valueDescriptor = new VD();
                    break;
                case 3:
                    vd4 = valueDescriptor = new VD();
                    break;
                case 4:
                    vd5 = valueDescriptor = new VD();
                    break;
                case 5:
                    vd6 = valueDescriptor = new VD();
                    break;
                case 6:
                    vd7 = valueDescriptor = new VD();
                    break;
                case 7:
                    vd8 = valueDescriptor = new VD();
                    break;
            }
            return valueDescriptor;
        }

        /**
         * Calls createVd, so an earlier descriptor in the same slot is discarded. Types outside
         * 0..7 are ignored.
         */
        public void setVd(int type, String sn, int value) {
            VD valueDescriptor = createVd(type);
            if (valueDescriptor == null) {
                return;
            }
            valueDescriptor.setValue(value);
            valueDescriptor.setSn(sn);
        }

        /**
         * Empties the caller's list and adds vd1 to vd4 only, including null for unset slots, so
         * it holds four entries afterwards. The same list is returned.
         */
        public List<VD> fillVds(List<VD> list) {
            list.clear();
            list.add(vd1);
            list.add(vd2);
            list.add(vd3);
            list.add(vd4);
            return list;
        }

        /**
         * Uses the same type-to-slot mapping as createVd. Any other type clears nothing.
         */
        public void clearVd(int type) {
            switch (type) {
                case 0:
                    vd1 = null;
                    break;
                case 1:
                    vd2 = null;
                    break;
                case 2:
                    vd3 = null;
                    break;
                case 3:
                    vd4 = null;
                    break;
                case 4:
                    vd5 = null;
                    break;
                case 5:
                    vd6 = null;
                    break;
                case 6:
                    vd7 = null;
                    break;
                case 7:
                    vd8 = null;
                    break;
            }
        }

        /**
         * Writes only the non-null slots, under keys vd1..vd8. prs, pss, dt and ie are left out. A
         * JSON error returns the keys added so far.
         */
        public JSONObject toJson() {
            JSONObject root = new JSONObject();
            try {
                if (vd1 != null) {
                    root.put("vd1", vd1.toJson());
                }
                if (vd2 != null) {
                    root.put("vd2", vd2.toJson());
                }
                if (vd3 != null) {
                    root.put("vd3", vd3.toJson());
                }
                if (vd4 != null) {
                    root.put("vd4", vd4.toJson());
                }
                if (vd5 != null) {
                    root.put("vd5", vd5.toJson());
                }
                if (vd6 != null) {
                    root.put("vd6", vd6.toJson());
                }
                if (vd7 != null) {
                    root.put("vd7", vd7.toJson());
                }
                if (vd8 != null) {
                    root.put("vd8", vd8.toJson());
                }
            } catch (JSONException e) {
            }
            return root;
        }
    }

    /**
     * Gson reads and writes the single-letter private fields, so the JSON keys are B, D, P, S, F
     * and DA. The constructor takes them in the order baud rate, data bits, parity, stop bits,
     * flow control and timeout.
     */
    public static class Serial {
        public static final int PARITY_NONE = 0;
        public static final int PARITY_EVEN = 1;
        public static final int PARITY_ODD = 2;
        public static final int PARITY_MARK = 3;
        public static final int PARITY_SPACE = 4;

        public static final int FLOW_CONTROL_NONE = 0;
        public static final int FLOW_CONTROL_SOFT = 1;
        public static final int FLOW_CONTROL_HARD = 2;

        private int B;
        private int D;
        private int P;
        private int S;
        private int F;
        private int DA;

        public Serial(int baudRate, int dataBits, int parity, int stopBits, int flowControl, int timeout) {
            this.B = baudRate;
            this.D = dataBits;
            this.P = parity;
            this.S = stopBits;
            this.F = flowControl;
            this.DA = timeout;
        }

        public int getBaudRate() {
            return B;
        }

        public void setBaudRate(int baudRate) {
            this.B = baudRate;
        }

        public int getDataBits() {
            return D;
        }

        public void setDataBits(int dataBits) {
            this.D = dataBits;
        }

        public int getParity() {
            return P;
        }

        public void setParity(int parity) {
            this.P = parity;
        }

        public int getStopBits() {
            return S;
        }

        public void setStopBits(int stopBits) {
            this.S = stopBits;
        }

        public int getFlowControl() {
            return F;
        }

        public void setFlowControl(int flowControl) {
            this.F = flowControl;
        }

        public int getTimeout() {
            return DA;
        }

        public void setTimeout(int timeout) {
            this.DA = timeout;
        }
    }

    /**
     * Filled by Gson from the "VAC" array. getKind returns a70 and getLevel returns a71.
     */
    public static class Vac {
        public int a70;
        public int a71;
        public String sn;

        public int getKind() {
            return a70;
        }

        public int getLevel() {
            return a71;
        }

        public String getSn() {
            return sn;
        }
    }

    /**
     * Five parallel arrays in which index i across all five describes one button. The FILED_*
     * numbers select an array through getField, so getValue and setValue can address any column.
     */
    public static class SwitchButtons {
        public static final int FILED_TYPES = 1;
        public static final int FILED_SUBTYPES = 2;
        public static final int FILED_ROOMS = 3;
        public static final int FILED_SPECS = 4;
        public static final int FILED_STATES = 5;

        public int[] types;
        public int[] subtypes;
        public int[] rooms;
        public int[] specs;
        public int[] states;

        /**
         * Every array gets the same size. Types start at -1 to mark unset buttons, while the other
         * arrays start at 0. A negative size makes Java throw.
         */
        public SwitchButtons(int size) {
            types = new int[size];
            subtypes = new int[size];
            rooms = new int[size];
            specs = new int[size];
            states = new int[size];
            for (int i = 0; i < size; i++) {
                types[i] = -1;
            }
        }

        /**
         * The length of types stands for the button count. isValid assumes the other arrays are at
         * least as long.
         */
        public int getCount() {
            return types == null ? 0 : types.length;
        }

        /**
         * Returns -1 for an unknown field number or an index at or beyond the array length.
         */
        public int getValue(int type, int index) {
            int[] field = getField(type);
            if (field == null || field.length <= index) {
                return -1;
            }
            return field[index];
        }

        /**
         * Silently ignores an unknown field number or an index at or beyond the length.
         */
        public void setValue(int type, int index, int value) {
            int[] field = getField(type);
            if (field == null || field.length <= index) {
                return;
            }
            field[index] = value;
        }

        public int[] getTypes() {
            return types;
        }

        public int[] getSubtypes() {
            return subtypes;
        }

        public int[] getRooms() {
            return rooms;
        }

        public int[] getSpecs() {
            return specs;
        }

        public final int[] getField(int type) {
            switch (type) {
                case FILED_TYPES:
                    return types;
                case FILED_SUBTYPES:
                    return subtypes;
                case FILED_ROOMS:
                    return rooms;
                case FILED_SPECS:
                    return specs;
                case FILED_STATES:
                    return states;
                default:
                    return null;
            }
        }

        /**
         * 类型为 1、5、7 的按键不保持开关状态
         */
        public boolean isSwitchType(int index) {
            // An unset type (-1) is not in the list, so it counts as a switch type.
            int type = getValue(FILED_TYPES, index);
            if (type == 1 || type == 5 || type == 7) {
                return false;
            }
            return true;
        }

        public void updateState(int index, boolean on) {
            // When on is true, switch types are set to 1 and the other types flip, so a stored 1
            // becomes 0 and anything else becomes 1. When on is false, switch types are set to 0
            // and the other types keep their state. For example, a type 5 button with state 1
            // becomes 0 on a press.
            int state = getValue(FILED_STATES, index);
            if (on) {
                if (isSwitchType(index)) {
                    state = 1;
                } else if (state == 1) {
                    state = 0;
                } else {
                    state = 1;
                }
            } else if (isSwitchType(index)) {
                state = 0;
            }
            setValue(FILED_STATES, index, state);
        }

        public boolean isValid() {
            // Checks each button through ButtonLabelUtils.isKeyConfigValid, passing type, subtype,
            // spec and room in that order. It stops at the first failure.
            int len = getCount();
            for (int j = 0; j < len; j++) {
                if (!ButtonLabelUtils.isKeyConfigValid(types[j], subtypes[j], specs[j], rooms[j])) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Gson uses the field names state, ssid, pwd and ip as JSON keys. toJson therefore writes the
     * password under "pwd".
     */
    public static class Wifi {
        private int state;
        private String ssid;
        private String pwd;
        private String ip;

        /**
         * Used when setWifiSsid or setWifiPassword finds no Wi-Fi object. The defaults fill the
         * fields those setters do not touch.
         */
        public Wifi(int state) {
            this.state = state;
            this.ssid = "";
            this.pwd = "********";
            this.ip = "0.0.0.0";
        }

        public int getState() {
            return state;
        }

        public String getSsid() {
            return ssid;
        }

        public String getPassword() {
            return pwd;
        }

        public String getIp() {
            return ip;
        }
    }

    /**
     * A slot descriptor that holds an sn and an int value a.
     */
    public static class VD {
        public int a;
        public String sn;

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getSn() {
            return sn;
        }

        public int getValue() {
            return a;
        }

        public void setValue(int value) {
            this.a = value;
        }

        /**
         * The keys are "sn" and "a". In org.json, putting a null value removes the key, so a null
         * sn leaves only "a".
         */
        public JSONObject toJson() {
            JSONObject vd = new JSONObject();
            try {
                vd.put("sn", sn);
                vd.put("a", a);
            } catch (JSONException e) {
            }
            return vd;
        }
    }

    public static boolean isValidAcTemperature(float temperature) {
        // The range test, including how the bounds are treated, is delegated to
        // TimeFormatter.isInRangeFloat.
        return TimeFormatter.isInRangeFloat(temperature, AC_TEMPERATURE_MIN, AC_TEMPERATURE_MAX);
    }

    public static float clampAcTemperature(float temperature) {
        // Only values the range check rejects are changed. Anything above 30 becomes 30, and every
        // other rejected value becomes 16. For example, 35 becomes 30 and 12 becomes 16.
        if (!isValidAcTemperature(temperature)) {
            if (temperature > AC_TEMPERATURE_MAX) {
                temperature = AC_TEMPERATURE_MAX;
            } else {
                temperature = AC_TEMPERATURE_MIN;
            }

        }
        return temperature;
    }

    public static String getFullNameInPlace(PlaceSettingsBean settings, DeviceBean device) {
        // A null settings object, or a room that findRoom does not return, leaves roomBean null.
        // The label then becomes the room number.
        RoomBean roomBean = settings != null ? settings.findRoom(device.getRoom()) : null;
        return getFullName(roomBean, device);
    }

    /**
     * 房间名 | 设备名
     */
    public static String getFullName(RoomBean roomBean, DeviceBean device) {
        // The label is the room name, the room number as text, or "null" for a null device. For
        // example, room 3 with no RoomBean and name "Lamp" gives "3 | Lamp". A room whose name is
        // empty yields just the device name.
        String roomLabel = getRoomLabel(roomBean, device);
        String deviceName;
        if (device != null) {
            deviceName = device.getName();
        } else {
            deviceName = "null";
        }
        if (TextUtils.isEmpty(roomLabel)) {
            return deviceName;
        }
        return joinNames(roomLabel, deviceName);
    }

    public static String joinNames(String first, String second) {
        // Joins with " | ", which every full-name builder here shares.
        return first + " | " + second;
    }

    /**
     * 房间名 | 设备名，房间名为空时只有设备名
     */
    public static String buildDisplayName(String roomName, DeviceBean device) {
        // Uses getShownName, so a device without a name shows its sn. The device must be non-null.
        if (TextUtils.isEmpty(roomName)) {
            return getShownName(device);
        }
        return joinNames(roomName, getShownName(device));
    }

    public static String getRoomLabel(RoomBean roomBean, DeviceBean device) {
        // A non-null roomBean wins even when its name is empty.
        if (roomBean != null) {
            return roomBean.getName();
        }
        if (device == null) {
            return "null";
        }
        return "" + device.getRoom();
    }

    public static List<DeviceBean> filterByDevType(List<DeviceBean> list, int devType) {
        // Returns a new list in the original order and leaves the input unchanged. The other
        // filters below work the same way.
        List<DeviceBean> nlist = new ArrayList<DeviceBean>();
        for (DeviceBean t : list) {
            if (t.getDevType() == devType) {
                nlist.add(t);
            }
        }
        return nlist;
    }

    public static List<DeviceBean> filterByRoom(List<DeviceBean> list, int room) {
        List<DeviceBean> nlist = new ArrayList<DeviceBean>();
        for (DeviceBean t : list) {
            if (t.getRoom() == room) {
                nlist.add(t);
            }
        }
        return nlist;
    }

    public static List<DeviceBean> filterByKey(List<DeviceBean> list, int devType, int room, int subgroup) {
        List<DeviceBean> nlist = new ArrayList<DeviceBean>();
        for (DeviceBean t : list) {
            // Groups are skipped here. Only beans with an sn and a matching devType, room and
            // subgroup are returned.
            if (!t.isSnEmpty() //sn存在，且符合分组条件
                    && t.getDevType() == devType
                    && t.getRoom() == room
                    && t.getSubgroup() == subgroup) {
                nlist.add(t);
            }
        }
        return nlist;
    }

    public static List<DeviceBean> excludeByDevType(List<DeviceBean> list, int devType) {
        List<DeviceBean> nlist = new ArrayList<DeviceBean>();
        for (DeviceBean t : list) {
            if (t.getDevType() != devType) {
                nlist.add(t);
            }
        }
        return nlist;
    }

    public static List<String> toSnList(List<DeviceBean> list) {
        // Beans without an sn contribute "" because getSn never returns null.
        List<String> nlist = new ArrayList<String>();
        for (DeviceBean t : list) {
            nlist.add(t.getSn());
        }
        return nlist;
    }

    /**
     * 排序函数
     */
    public static int compare(DeviceBean d1, DeviceBean d2) {
        // Orders by room, then devType, subgroup, model and name, and finally sn. For example, two
        // lamps in room 2 with equal type and subgroup sort by model string, then name.
        if (d1.getRoom() != d2.getRoom()) {
            return d1.getRoom() - d2.getRoom();
        } else if (d1.getDevType() != d2.getDevType()) {
            return d1.getDevType() - d2.getDevType();
        } else if (d1.getSubgroup() != d2.getSubgroup()) {
            return d1.getSubgroup() - d2.getSubgroup();
        } else if (!d1.getModel().equals(d2.getModel())) {
            return d1.getModel().compareTo(d2.getModel());
        } else if (!d1.getName().equals(d2.getName())) {
            return d1.getName().compareTo(d2.getName());
        }
        return d1.getSn().compareTo(d2.getSn());
    }

    public static int compareForSort(DeviceBean d1, DeviceBean d2) {
        // Delegates to compare, so changing the order there changes sort too.
        return compare(d1, d2);
    }

    /**
     * 排序
     */
    public static void sort(List<DeviceBean> list) {
        // Collections.sort is stable, so beans that compare equal keep their original order.
        Collections.sort(list, (d1, d2) -> compareForSort(d1, d2));
    }

    /**
     * 根据devType room subgroup移除sn为empty的对象
     */
    public static void removeByKey(List<DeviceBean> list, int devType, int room, int subgroup) {
        // Walks backwards so that a removal does not shift the entries still to be checked. Every
        // matching group is removed, and beans with an sn are never touched.
        for (int i = list.size() - 1; i >= 0; i--) {
            DeviceBean p = list.get(i);
            if (p.isSnEmpty() && p.getDevType() == devType
                    && p.getRoom() == room
                    && p.getSubgroup() == subgroup) {
                list.remove(i);
            }
        }
    }

    /**
     * 判断设备是否相同
     */
    public boolean isSameDevice(DeviceBean device) {
        // Two groups match when devType, room and subgroup are equal. Two devices match when their
        // sn values are equal. A group and a device never match.
        if (device == null) {
            return false;
        }
        if (device.isSnEmpty() && isSnEmpty()) {
            return matchesKey(device.getDevType(), device.getRoom(), device.getSubgroup());
        } else if (!device.isSnEmpty() && !isSnEmpty()) {
            return matchesSn(device.getSn());
        }
        return false;
    }

    /**
     * Delegates to isSameDevice, so list methods that use equals, such as contains and indexOf,
     * follow the same sn-or-key rule.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DeviceBean) {
            return isSameDevice((DeviceBean) o);
        }
        return false;
    }

    /**
     * Equal beans share a hash. Two devices with the same sn hash alike, and every group hashes as
     * "", the empty sn.
     */
    @Override
    public int hashCode() {
        return getSn().hashCode();
    }

    /**
     * 从列表中移出对象们
     */
    public static void removeAll(List<DeviceBean> list, List<DeviceBean> todos) {
        if (todos == null) {
            return;
        }
        for (DeviceBean p : todos) {
            removeDevice(list, p);
        }
    }

    /**
     * 从列表中移出对象
     */
    public static void removeDevice(List<DeviceBean> list, DeviceBean dbean) {
        // A group removes every matching group through removeByKey. A device removes one sn match
        // through removeBySn.
        if (dbean.isSnEmpty()) {
            removeByKey(list, dbean.getDevType(), dbean.getRoom(), dbean.getSubgroup());
        } else {
            removeBySn(list, dbean.getSn());
        }
    }

    public static DeviceBean findBySn(List<DeviceBean> list, String sn) {
        // Returns the first match in list order. A null sn never matches, so the result is then
        // null.
        for (DeviceBean t : list) {
            if (t.matchesSn(sn)) {
                return t;
            }
        }
        return null;
    }

    public static String findShownName(List<DeviceBean> list, String sn) {
        // Returns the sn itself when no bean in the list has it.
        DeviceBean t = findBySn(list, sn);
        if (t == null) {
            return sn;
        } else {
            return getShownName(t);
        }
    }

    public static DeviceBean findManager(List<DeviceBean> list) {
        // Returns the first bean whose placeManager is 1, or null when none is.
        for (DeviceBean db : list) {
            if (db.isPlacementManager()) {
                return db;
            }
        }
        return null;
    }

    /**
     * 从列表中移出sn匹配的第一个对象
     */
    public static void removeBySn(List<DeviceBean> list, String sn) {
        // Scans from the end, removes the first match it meets and stops. Beans without an sn are
        // skipped.
        for (int i = list.size() - 1; i >= 0; i--) {
            DeviceBean p = list.get(i);
            if (!p.isSnEmpty() && p.matchesSn(sn)) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * 构造json串
     */
    public JSONObject toJson() {
        // Writes numbers only when they are non-zero, strings only when they are non-empty, and
        // objects and arrays only when they are non-null. A stored value of 0 is therefore left
        // out, and reading the JSON back gives the default again. Nested objects go through Gson
        // and are reparsed into org.json. Any JSONException stops at that point and returns the
        // keys written so far.
        JSONObject root = new JSONObject();
        try {
            if (!TextUtils.isEmpty(sn)) root.put("sn", sn);
            if (!TextUtils.isEmpty(name)) root.put("name", name);
            if (!TextUtils.isEmpty(series)) root.put("series", series);
            if (!TextUtils.isEmpty(model)) root.put("model", model);
            if (!TextUtils.isEmpty(iModel)) root.put("iModel", iModel);
            if (!TextUtils.isEmpty(version)) root.put("version", version);
            if (!TextUtils.isEmpty(gw)) root.put("gw", gw);
            if (devType != 0) root.put("devType", devType);
            if (room != 0) root.put("room", room);
            if (!TextUtils.isEmpty(roomName)) root.put("roomName", roomName);
            if (subgroup != 0) root.put("subgroup", subgroup);
            if (state != 0) root.put("state", state);
            if (on != 0) root.put("on", on);
            if (occupy != 0) root.put("occupy", occupy);
            if (nobodyDelay != 0) root.put("nobodyDelay", nobodyDelay);
            if (opened != 0) root.put("opened", opened);
            if (openWay != 0) root.put("openWay", openWay);
            if (travel != 0) root.put("travel", travel);
            if (a108 != 0) root.put("a108", a108);
            if (temperature != 0) root.put("temperature", temperature);
            if (humidity != 0) root.put("humidity", humidity);
            if (heat != 0) root.put("heat", heat);
            if (cool != 0) root.put("cool", cool);
            if (battery1 != 0.0) root.put("battery1", battery1);
            if (battery2 != 0.0) root.put("battery2", battery2);
            if (power != 0.0) root.put("power", power);
            if (powerSavings != 0.0) root.put("powerSavings", powerSavings);
            if (workingTime != 0) root.put("workingTime", workingTime);
            if (lux != 0) root.put("lux", lux);
            // The "no kelvin" value -1 is non-zero, so it is written. fromJson then restores -1
            // instead of the constructor default.
            if (kelvin != 0) root.put("kelvin", kelvin);
            if (level != 0) root.put("level", level);
            if (rgb != 0) root.put("rgb", rgb);
            if (consumption != 0) root.put("consumption", consumption);
            if (currentPhyMax != 0) root.put("currentPhyMax", currentPhyMax);
            if (currentMax != 0) root.put("currentMax", currentMax);
            if (lightModel != 0) root.put("lightModel", lightModel);
            if (pwmChannels != null) root.put("pwmChannels", new JSONArray(pwmChannels));
            if (pwmFreqPhyMin != 0) root.put("pwmFreqPhyMin", pwmFreqPhyMin);
            if (pwmFreqPhyMax != 0) root.put("pwmFreqPhyMax", pwmFreqPhyMax);
            if (pwmFreqMin != 0) root.put("pwmFreqMin", pwmFreqMin);
            if (pwmFreqMax != 0) root.put("pwmFreqMax", pwmFreqMax);
            if (pwrUpMode != 0) root.put("pwrUpMode", pwrUpMode);
            if (pwrUpLevel != 0) root.put("pwrUpLevel", pwrUpLevel);
            if (pwrUpKelvin != 0) root.put("pwrUpKelvin", pwrUpKelvin);
            if (pwrUpRgb != 0) root.put("pwrUpRgb", pwrUpRgb);
            if (pwrUpScene != 0) root.put("pwrUpScene", pwrUpScene);
            if (onTransTime != 0) root.put("onTransTime", onTransTime);
            if (offTransTime != 0) root.put("offTransTime", offTransTime);
            if (levelMin != 0) root.put("levelMin", levelMin);
            if (levelMax != 0) root.put("levelMax", levelMax);
            if (kelvinMin != 0) root.put("kelvinMin", kelvinMin);
            if (kelvinMax != 0) root.put("kelvinMax", kelvinMax);
            if (placeManager != 0) root.put("placeManager", placeManager);
            if (network != 0) root.put("network", network);
            // Gson writes Wifi's private fields, so this includes the ssid and the pwd string.
            if (wifi != null) root.put("wifi", new JSONObject(new Gson().toJson(wifi)));
            if (eth != null) root.put("eth", new JSONObject(new Gson().toJson(eth)));
            if (forward != 0) root.put("forward", forward);
            if (serial != null) root.put("serial", new JSONObject(new Gson().toJson(serial)));
            if (VAC != null) root.put("VAC", new JSONArray(new Gson().toJson(VAC)));
            if (buttons != null) root.put("buttons", new JSONObject(new Gson().toJson(buttons)));
            if (relaysButtons != null)
                root.put("relaysButtons", new JSONArray(new Gson().toJson(relaysButtons)));
            if (relays != null) root.put("relays", new JSONArray(new Gson().toJson(relays)));
            if (relaysNames != null)
                root.put("relaysNames", new JSONArray(new Gson().toJson(relaysNames)));
            if (autosleep != 0) root.put("autosleep", autosleep);
            if (pwrUpRelaysMode != 0) root.put("pwrUpRelaysMode", pwrUpRelaysMode);
            if (volume != 0) root.put("volume", volume);
            if (playMode != 0) root.put("playMode", playMode);
            if (playingId != 0) root.put("playingId", playingId);
            if (playingTime != 0) root.put("playingTime", playingTime);
            if (playingWholeTime != 0) root.put("playingWholeTime", playingWholeTime);
            if (avNum != 0) root.put("avNum", avNum);
            if (avAllNamesCrc != 0) root.put("avAllNamesCrc", avAllNamesCrc);
            if (a14 != 0) root.put("a14", a14);
            if (a19 != 0) root.put("a19", a19);
            if (a20 != 0) root.put("a20", a20);
            if (a41 != 0) root.put("a41", a41);
            if (a63 != null) root.put("a63", new JSONArray(new Gson().toJson(a63)));
            if (a64 != 0) root.put("a64", a64);
            if (a65 != 0) root.put("a65", a65);
            if (a66 != 0) root.put("a66", a66);
            if (a67 != 0) root.put("a67", a67);
            if (a75 != 0) root.put("a75", a75);
            if (a76 != 0) root.put("a76", a76);
            if (a77 != 0) root.put("a77", a77);
            if (a79 != 0) root.put("a79", a79);
            if (a80 != 0) root.put("a80", a80);
            if (a81 != null) root.put("a81", new JSONArray(new Gson().toJson(a81)));
            if (a87 != 0) root.put("a87", a87);
            if (a89 != 0) root.put("a89", a89);
            if (a90 != 0) root.put("a90", a90);
            // a91 and a92 are written whenever they are non-null, even when they are empty
            // strings, unlike the other string fields.
            if (a91 != null) root.put("a91", a91);
            if (a92 != null) root.put("a92", a92);
            // Gson includes dt, prs, pss, the non-null vd slots and the ie array. This differs
            // from A99.toJson, which writes only the vd slots.
            if (a99 != null)
                root.put("a99", new JSONObject(new Gson().toJson(a99)));

            if (a109 != 0) root.put("a109", a109);
            if (a110 != 0) root.put("a110", a110);
            if (a111 != 0) root.put("a111", a111);
            if (a112 != 0) root.put("a112", a112);
            if (a113 != 0) root.put("a113", a113);
            if (a114 != 0) root.put("a114", a114);
            if (a115 != 0) root.put("a115", a115);
            if (a116 != 0) root.put("a116", a116);
            if (a117 != 0) root.put("a117", a117);

            if (a118 != 0) root.put("a118", a118);
            if (a121 != 0) root.put("a121", a121);
            if (a129 != 0) root.put("a129", a129);
            if (a131 != 0) root.put("a131", a131);

            if (a153 != 0) root.put("a153", a153);
            if (a154 != 0) root.put("a154", a154);
            if (a155 != 0) root.put("a155", a155);
            if (a156 != 0) root.put("a156", a156);
            if (a157 != 0) root.put("a157", a157);
            if (a158 != 0) root.put("a158", a158);
            if (a159 != 0) root.put("a159", a159);
            if (a160 != 0) root.put("a160", a160);
            if (a161 != 0) root.put("a161", a161);
            if (a162 != 0) root.put("a162", a162);
            if (a163 != 0) root.put("a163", a163);
            if (a164 != 0) root.put("a164", a164);
            if (a173 != 0) root.put("a173", a173);
            if (a174 != 0) root.put("a174", a174);
            if (a175 != 0) root.put("a175", a175);
            if (a176 != 0) root.put("a176", a176);
            if (a185 != 0) root.put("a185", a185);
            if (a186 != 0) root.put("a186", a186);
            if (a187 != 0) root.put("a187", a187);
            if (a188 != 0) root.put("a188", a188);
            if (a190 != 0) root.put("a190", a190);
            if (a191 != 0) root.put("a191", a191);
            if (a192 != 0) root.put("a192", a192);
            if (a193 != 0) root.put("a193", a193);
            if (a194 != 0) root.put("a194", a194);
            if (a196 != 0) root.put("a196", a196);
            if (a197 != 0) root.put("a197", a197);
            if (a198 != 0) root.put("a198", a198);
            if (a199 != 0) root.put("a199", a199);
            if (a200 != 0) root.put("a200", a200);
            if (a201 != 0) root.put("a201", a201);
            if (a202 != 0) root.put("a202", a202);
            if (a203 != 0) root.put("a203", a203);
            if (a204 != 0) root.put("a204", a204);
            if (a205 != 0) root.put("a205", a205);
            if (a206 != 0) root.put("a206", a206);
            if (a208 != 0) root.put("a208", a208);
            if (a209 != 0) root.put("a209", a209);
            if (a210 != 0) root.put("a210", a210);
            if (a212 != 0) root.put("a212", a212);
            if (a213 != 0) root.put("a213", a213);

            if (i276 != 0) root.put("i276", i276);
            if (i277 != 0) root.put("i277", i277);

        } catch (JSONException e) {
        }
        return root;
    }

    public static String toJsonArray(List<DeviceBean> list) {
        // A null list gives "[]". Each bean is written through its own toJson, so the same
        // key-skipping rules apply.
        JSONArray root = new JSONArray();
        if (list != null) {
            for (DeviceBean bean : list) {
                root.put(bean.toJson());
            }
        }
        return root.toString();
    }

    public static DeviceBean fromJson(String json) {
        // Gson builds the bean through the no-argument constructor and sets fields by name. Keys
        // missing from the JSON keep their defaults, so kelvin and rgb stay at -1.
        return new Gson().fromJson(json, DeviceBean.class);
    }

    public static List<DeviceBean> listFromJson(String json) {
        // The anonymous TypeToken subclass keeps the element type, so Gson builds DeviceBean
        // objects rather than maps.
        return new Gson().fromJson(json,
                new TypeToken<List<DeviceBean>>() {
                }.getType());
    }

    public boolean isSnEmpty() {
        // Tests the raw field. Both null and "" make the bean a group.
        return TextUtils.isEmpty(sn);
    }

    public boolean matchesSn(String sn) {
        // A null argument never matches. Otherwise the bean's own sn is compared by string
        // equality.
        if (sn == null) {
            return false;
        }
        return this.sn.equals(sn);
    }

    public boolean matchesKey(int devType, int room, int subgroup) {
        // All three of devType, room and subgroup must be equal. isSameDevice uses this only for
        // group beans.
        return this.devType == devType && this.room == room && this.subgroup == subgroup;
    }
}
