/*
 * Defines curtain command, opening-way and name codes and builds localized lists of DeviceAction
 * choices for selection screens. init must run with a Context before any getter, and it fills each
 * list only once, caching it statically. Getters return the cached lists; getNames can instead
 * return a filtered copy, and the lookups search the cached lists by value.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.util.ArrayList;
import java.util.List;

public class CurtainUtils {
    /**
     * 停止
     */
    public static final int ACTION_STOP = 0;

    /**
     * 打开
     */
    public static final int ACTION_OPEN = 1;

    /**
     * 关闭
     */
    public static final int ACTION_CLOSE = 2;

    /**
     * 设置开合百分比
     */
    public static final int ACTION_SET_TRAVEL_PERCENT = 3;

    /**
     * 读取开合百分比
     */
    public static final int ACTION_GET_TRAVEL_PERCENT = 4;

    /**
     * 设置反转
     */
    public static final int ACTION_SET_INVERT_DIRECTION = 5;

    /**
     * 左开
     */
    public static final int OPEN_WAY_LEFT = 0;

    /**
     * 右开
     */
    public static final int OPEN_WAY_RIGHT = 1;

    /**
     * 中分
     */
    public static final int OPEN_WAY_FOLIO = 2;

    /**
     * 天窗
     */
    public static final int OPEN_WAY_ROLL = 3;

    /**
     * 全部
     */
    public static final int NAME_ALL = 3;

    /**
     * 主帘
     */
    public static final int NAME_DOOR = 0x10;

    /**
     * 纱帘
     */
    public static final int NAME_SHEER = 0x11;

    /**
     * 过滤一路
     */
    public static final int NAME_FILTER_VALID = 1;

    /**
     * 过滤两路
     */
    public static final int NAME_FILTER_ALL = 2;

    /**
     * These stay null until init runs: before then, getActions and getOpenWays return null, and
     * the lookups and filtered getNames throw when they iterate.
     */
    private static List<DeviceAction> actions;
    private static List<DeviceAction> openWays;
    private static List<DeviceAction> names;

    public static void init(Context context) {
        if (actions == null) {
            actions = new ArrayList<>();
            // The last arguments 1, 2 and 0 equal ACTION_OPEN, ACTION_CLOSE and ACTION_STOP.
            actions.add(new DeviceAction(3, context.getString(R.string.curtain_open), 1));
            actions.add(new DeviceAction(3, context.getString(R.string.curtain_close), 2));
            actions.add(new DeviceAction(3, context.getString(R.string.curtain_stop), 0));
        }

        if (openWays == null) {
            openWays = new ArrayList<>();
            // The values equal OPEN_WAY_LEFT, RIGHT and FOLIO; OPEN_WAY_ROLL has no entry.
            openWays.add(new DeviceAction(3, context.getString(R.string.curtain_open_left), 0));
            openWays.add(new DeviceAction(3, context.getString(R.string.curtain_open_right), 1));
            openWays.add(new DeviceAction(3, context.getString(R.string.curtain_open_folio), 2));
        }

        if (names == null) {
            names = new ArrayList<>();
            // The literal 3 equals NAME_ALL.
            names.add(new DeviceAction(3, context.getString(R.string.curtain_name_all), 3));
            names.add(new DeviceAction(3, context.getString(R.string.curtain_name_door), NAME_DOOR));
            names.add(new DeviceAction(3, context.getString(R.string.curtain_name_sheer), NAME_SHEER));
        }

    }

    public static List<DeviceAction> getActions() {
        return actions;
    }

    public static List<DeviceAction> getNames(int filterLink) {
        // Returns the shared list itself, so caller changes affect later calls; the other filters
        // build a new list.
        if (filterLink == NAME_FILTER_ALL)
            return names;

        List<DeviceAction> list = new ArrayList<>();
        for (DeviceAction action : names) {
            // NAME_FILTER_VALID drops the "all" entry, leaving the door and sheer entries; any
            // other filter value copies all three.
            if (filterLink == NAME_FILTER_VALID && action.getValue() == NAME_ALL)
                continue;
            list.add(action);
        }
        return list;
    }

    /**
     * Searches the cached names in order and returns null when nothing matches, so callers must
     * handle null.
     */
    public static DeviceAction getName(int value) {
        for (DeviceAction item : names)
            if (item.equals(value))
                return item;
        return null;
    }

    public static List<DeviceAction> getOpenWays() {
        return openWays;
    }

    /**
     * Same search over the opening ways, with the same null result when nothing matches.
     */
    public static DeviceAction getOpenWay(int value) {
        for (DeviceAction item : openWays)
            if (item.equals(value))
                return item;
        return null;
    }
}
