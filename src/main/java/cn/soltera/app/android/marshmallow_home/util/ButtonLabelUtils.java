/*
 * Turns a switch device's per-key configuration into display text and supplies the key-function
 * catalogue behind it. initKeyTypes fills the shared static keyTypes list once, with a localized
 * label for each type code. findKeyType, getKeyFunction, buildKeyDisplay and isKeyConfigValid all
 * look types up in that list, so initKeyTypes must run first. buildKeyDisplay gets a key's
 * function from getKeyFunction, which trusts the configured code when it is registered and
 * otherwise picks a default from the model and key position. It then builds the label from room,
 * scene, light and curtain names.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import java.util.ArrayList;
import java.util.List;

public class ButtonLabelUtils {

    // 按键功能类型代码
    private static final int TYPE_NONE = -1;
    private static final int TYPE_RELAY_ONLY = 1;
    private static final int TYPE_LEVEL = 2;
    private static final int TYPE_KELVIN = 3;
    private static final int TYPE_SCENE = 4;
    private static final int TYPE_LIGHT = 5;
    private static final int TYPE_CURTAIN = 6;
    private static final int TYPE_LIGHT_NORMAL = 7;

    /**
     * Null until initKeyTypes runs. Every lookup walks it in insertion order and returns the first
     * entry whose code matches.
     */
    public static List<KeyFunction> keyTypes;



    /**
     * Pairs a numeric type code with the localized label shown for it; the entries in keyTypes are
     * built in initKeyTypes and shared by every caller.
     */
    public static class KeyFunction {



        public int typeCode;



        public String label;



        public KeyFunction(int typeCode, String label) {



            this.typeCode = typeCode;



            this.label = label;



        }



        /**



         * 判断此按键功能是否匹配给定类型



         * @param type 要比较的类型



         * @return 如果匹配则返回true



         */



        public boolean matchesType(int type) {



            return this.typeCode == type;



        }



        /**



         * 获取此按键的显示标签



         * @return 按键功能的文本描述



         */



        public String getLabel() {



            return this.label;



        }



        /**



         * 获取此按键的类型代码



         * @return 类型代码



         */



        public int getTypeCode() {



            return typeCode;



        }



        /**



         * 检查此按键是否为扩展功能类型（灯光或窗帘）



         * @return 如果是扩展功能则返回true



         */



        public boolean isExtendedType() {



            // Works by exclusion, so besides light and curtain it is also true for the
            // normal-light code and for any code outside the five excluded ones. isKeyConfigValid
            // uses it to demand a positive target id.
            return typeCode != TYPE_NONE &&



                    typeCode != TYPE_RELAY_ONLY &&



                    typeCode != TYPE_LEVEL &&



                    typeCode != TYPE_KELVIN &&



                    typeCode != TYPE_SCENE;



        }



        /**



         * 检查此按键功能是否可以控制设备（非无功能、非场景类型）



         * @return 如果是可控制功能则返回true



         */



        public boolean isControllable() {



            // Relay-only, level, kelvin, light, normal-light and curtain keys count as
            // controllable; isKeyConfigValid then requires a non-negative first parameter for
            // them.
            return typeCode != TYPE_NONE && typeCode != TYPE_SCENE;



        }



    }



    /**
     * 根据不同设备型号和按键配置，返回按键的显示文本
     *
     * @param keyIndex     按键在设备按键数组中的索引（从 0 开始）
     * @param device       设备配置对象
     * @param scenes       场景列表
     * @param mSettingsBean 房间/场景/灯光组名称数据
     * @return 长度为 2 的字符串数组：{主标题，副标题（如房间名，无则留空）}
     */

    public static String[] buildKeyDisplay(int keyIndex, DeviceBean device, List<SceneBean> scenes, PlaceSettingsBean mSettingsBean) {

        // Stays empty for no-function, relay-only, kelvin and level keys and for unknown scenes,
        // which gives an empty subtitle.
        String roomName = "";

        // Example: keyIndex 2 gives "3". This number survives for level, kelvin and curtain keys
        // whose action code has no named action.
        String functionLabel = String.valueOf(keyIndex + 1);   // 默认显示按键序号（如"1"）

        // 获取按键的配置

        DeviceBean.SwitchButtons keyData = device.getButtons();

        // 根据配置的类型（配置项 1）或型号推断的类型获取 KeyFunction 对象

        KeyFunction keyFunc = getKeyFunction(device.getModel(), keyIndex, keyData.getValue(1, keyIndex));

        int roomIndex = keyData.getValue(3, keyIndex);    // 房间编号

        int targetId = keyData.getValue(4, keyIndex);     // 目标编号（场景/灯光/窗帘）

        int action = keyData.getValue(2, keyIndex);       // 动作



        // 根据不同功能类型，设置显示文本

        if (!keyFunc.matchesType(TYPE_NONE) && !keyFunc.matchesType(TYPE_RELAY_ONLY)) {

            if (keyFunc.matchesType(TYPE_CURTAIN)) {

                // 窗帘控制按键

                roomName = mSettingsBean.getRoomName(roomIndex);

                if (CurtainActions.findAction(action) != null){

                    functionLabel = CurtainActions.findAction(action).getName();
                }

                // The subgroup name is appended with no separator. It follows the action name
                // directly, or follows the key number when the action is unknown.
                functionLabel += mSettingsBean.getCurtainsSubgroupName(targetId);

            } else if (keyFunc.matchesType(TYPE_SCENE)) {

                // 场景调用按键

                SceneBean scene = SceneBean.findById(scenes, targetId);

                // A target id with no matching scene leaves roomName empty. The result is the
                // unknown-scene resource text, formatted with targetId, and no subtitle.
                if (scene != null) {

                    roomName = mSettingsBean.getRoomName(roomIndex);
                    functionLabel = scene.getName();

                } else {

                    // 场景不存在时显示提示

                    functionLabel = MyApplication.getInstance().getBaseContext().getString(R.string.IK3_unknown_scene, targetId);

                }

            } else if (keyFunc.matchesType(TYPE_LIGHT) || keyFunc.matchesType(TYPE_LIGHT_NORMAL)) {

                // 灯光按键：显示所属房间名与灯光名称

                roomName = mSettingsBean.getRoomName(roomIndex);

                // Light and normal-light keys share this branch and so render the same way; the
                // action code plays no part here.
                functionLabel = mSettingsBean.getLightsSubgroupName(targetId);

            } else if (keyFunc.matchesType(TYPE_KELVIN)) {

                // 色温调节按键

                if (KelvinUtils.findAction(action) != null) {

                    // Kelvin and level keys never get a room subtitle, and an action code the
                    // helper does not know keeps the key-number label.
                    functionLabel = KelvinUtils.findAction(action).getName();

                }

            } else if (keyFunc.matchesType(TYPE_LEVEL)) {

                // 明暗调光按键

                if (LightLevelUtils.findAction(action) != null){

                    functionLabel = LightLevelUtils.findAction(action).getName();
                }

            }

        } else {

            // 无功能或仅继电器，显示功能类型名称

            functionLabel = keyFunc.getLabel();

        }

        // 返回结果：[按键功能描述, 所属房间名或空]

        return new String[]{functionLabel, roomName};

    }



    /**
     * Returns the key count for the model strings it knows and 4 for any other; model must be
     * non-null because equals is called on it.
     */
    public static int keyCountForModel(String model) {

        int max = 4;

        if (model.equals("IK3-4B4R") || model.equals("IK3-8B4R"))

            max = 4;

        else if (model.equals("IK3-3B3R"))

            max = 3;

        else if (model.equals("IK3-2B2R"))

            max = 2;

        else if (model.equals("IK3-1B1R"))

            max = 1;

        return max;

    }



    /**
     * Returns the first entry with the code, or null when the code is not registered. keyTypes
     * must already be built, since the loop cannot iterate a null list.
     */
    public static KeyFunction findKeyType(int ButtonType) {



        for (KeyFunction type : keyTypes) {



            if (type.matchesType(ButtonType)) {



                return type;



            }



        }



        return null;



    }



    /**
     * A configured code that is registered wins whatever the model. Only an unregistered code
     * falls back to defaults based on the model name and the zero-based key position k.
     */
    public static KeyFunction getKeyFunction(String model, int k, int type) {



        // 首先尝试直接匹配配置的类型



        KeyFunction direct = findKeyType(type);



        if (direct != null) return direct;



        // 直接匹配失败时，按型号和按键位置给出默认类型



        String deviceType = DeviceCatalog.getModelName(model);



        // In this group keys 0-3 default to normal light, 4 and 6 to level, and 5 and 7 to kelvin.
        // For example, an unregistered type on key 6 yields the level entry, and positions outside
        // these sets reach the no-function entry.
        if (deviceType.equals("IK3-4") || deviceType.equals("IK3-8B4R")) {



            if (k == 0 || k == 1 || k == 2 || k == 3) {



                return findKeyType(TYPE_LIGHT_NORMAL);



            } else if (k == 4 || k == 6) {



                return findKeyType(TYPE_LEVEL);



            } else if (k == 5|| k == 7) {



                return findKeyType(TYPE_KELVIN);



            }



        } else if (deviceType.equals("IK3-6B4R")) {



            // Only keys 4 and 5 get level here, with no kelvin default; key 6 and above fall
            // through to no-function.
            if (k == 0 || k == 1|| k == 2 || k == 3) {



                return findKeyType(TYPE_LIGHT_NORMAL);



            } else if (k == 4 || k == 5) {



                return findKeyType(TYPE_LEVEL);



            }



        } else if (deviceType.equals("IK3-4B4R")) {



            // This model and the three smaller ones after it give normal light to their first
            // four, three, two and one positions respectively.
            if (k == 0 || k == 1|| k == 2 || k == 3) {



                return findKeyType(TYPE_LIGHT_NORMAL);



            }



        } else if (deviceType.equals("IK3-3B3R")) {



            if (k == 0 || k == 1|| k == 2) {



                return findKeyType(TYPE_LIGHT_NORMAL);



            }



        } else if (deviceType.equals("IK3-2B2R")) {



            if (k == 0 || k == 1) {



                return findKeyType(TYPE_LIGHT_NORMAL);



            }



        } else if (deviceType.equals("IK3-1B1R")) {



            if (k == 0) {



                return findKeyType(TYPE_LIGHT_NORMAL);



            }



        }



        // 其他按键使用无功能类型



        return findKeyType(TYPE_NONE);



    }



    /**



     * 获取所有按键功能类型的列表



     * @return 所有可用的按键功能类型



     */



    public static List<KeyFunction> getKeyTypes() {



        // Returns the shared list itself, not a copy, so a caller's changes affect every later
        // lookup; it is null before initKeyTypes.
        return keyTypes;



    }



    public static void initKeyTypes(Context context) {



        // Builds the list only once. Later calls, even with a different Context, keep the labels
        // resolved the first time.
        if (keyTypes == null) {



            // 初始化所有按键功能类型



            keyTypes = new ArrayList<>();



            keyTypes.add(new KeyFunction(TYPE_NONE, context.getString(R.string.key_type_none)));



            keyTypes.add(new KeyFunction(TYPE_RELAY_ONLY, context.getString(R.string.key_type_relay_only)));



            keyTypes.add(new KeyFunction(TYPE_LIGHT_NORMAL, context.getString(R.string.key_type_light_normal)));



            keyTypes.add(new KeyFunction(TYPE_LIGHT, context.getString(R.string.key_type_light)));



            keyTypes.add(new KeyFunction(TYPE_LEVEL, context.getString(R.string.key_type_level)));



            keyTypes.add(new KeyFunction(TYPE_KELVIN, context.getString(R.string.key_type_kelvin)));



            keyTypes.add(new KeyFunction(TYPE_SCENE, context.getString(R.string.key_type_scene)));



            keyTypes.add(new KeyFunction(TYPE_CURTAIN, context.getString(R.string.key_type_curtain)));



        }



    }



    /**
     * 验证按键配置是否合法
     *
     * @param type   按键功能类型
     * @param action 按键动作（未参与校验）
     * @param arg1   第一参数
     * @param sceneId 第二参数（扩展功能类型需大于 0）
     * @return true=配置有效，false=配置无效或未完成
     */

    public static boolean isKeyConfigValid(int type, int action, int arg1, int sceneId) {



        // 获取按键类型



        KeyFunction keyType = findKeyType(type);



        // An unregistered code is invalid whatever the other arguments. Worked cases: light with
        // sceneId 0 fails, and relay-only with arg1 -1 fails. Scene with arg1 -1 passes, because
        // scene is neither extended nor controllable, and no-function passes with any values.
        if (keyType == null) return false;



        // 扩展功能类型要求 sceneId > 0

        if (keyType.isExtendedType() && sceneId <= 0) {



            return false;



        }



        // 可控制类型要求 arg1 >= 0

        if (keyType.isControllable() && arg1 < 0) {



            return false;



        }



        return true;



    }

}
