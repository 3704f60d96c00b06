/*
 * Holds a process-wide list of device actions that initDeviceActions creates once, empty, so later
 * calls leave it unchanged.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.util.ArrayList;
import java.util.List;

public class DeviceActionHolder {

    public static List<DeviceAction> deviceActions;

    public static void initDeviceActions(Context context) {
        if (deviceActions != null) {
            return;
        }

        deviceActions = new ArrayList<>();
    }
}
