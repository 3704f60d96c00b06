/*
 * Builds a shared list of two DeviceActions once from string resources, and clamps Kelvin values
 * to the 2700–6500 range.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.util.ArrayList;
import java.util.List;

public class KelvinUtils {

    public static List<DeviceAction> actions = null;

    public static List<DeviceAction> getActions() {
        return actions;
    }

    /**
     * initActions must run first, because actions starts as null; returns null when no action's
     * equals accepts the type.
     */
    public static DeviceAction findAction(int type) {
        for (DeviceAction action : actions) {
            if (action.equals(type)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Only the first call builds the list, so later contexts do not refresh the strings.
     */
    public static void initActions(Context context) {
        if (actions == null) {
            actions = new ArrayList<>();
            actions.add(new DeviceAction(2,
                    context.getString(R.string.kelvin_up), 0));
            actions.add(new DeviceAction(2,
                    context.getString(R.string.kelvin_down), 1));
        }
    }

    /**
     * For example, 7000 becomes 6500, 2000 becomes 2700 and 4000 is kept.
     */
    public static int clampKelvin(int kelvin) {
        if (kelvin > 6500) {
            kelvin = 6500;
        } else if (kelvin < 2700) {
            kelvin = 2700;
        }
        return kelvin;
    }

}
