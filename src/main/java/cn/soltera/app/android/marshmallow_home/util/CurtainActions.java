/*
 * Holds the fixed list of curtain actions (open, close and stop), built once from string
 * resources. initActions must run before findAction or getActions, since actions stays null until
 * then.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.util.ArrayList;
import java.util.List;

public class CurtainActions {
    public static List<DeviceAction> actions;

    public static DeviceAction findAction(int motion) {
        for (DeviceAction action : actions) {
            if (action.equals(motion)) {
                return action;
            }
        }
        return null;
    }

    public static List<DeviceAction> getActions() {
        return actions;
    }

    /**
     * Builds the list only on the first call, so later calls keep the labels in the language of
     * the first context.
     */
    public static void initActions(Context context) {
        if (actions == null) {
            actions = new ArrayList<>();
            actions.add(new DeviceAction(3, context.getString(R.string.curtain_open), 1));
            actions.add(new DeviceAction(3, context.getString(R.string.curtain_close), 2));
            actions.add(new DeviceAction(3, context.getString(R.string.curtain_stop), 0));
        }
    }
}
