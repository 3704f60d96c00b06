/*
 * Picks the user-facing text for a result: the given message when both the network and the MQTT
 * service are up, otherwise the matching connectivity error.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

import com.blankj.utilcode.util.NetworkUtils;

public class StringResUtil {

    public static String getMessage(Context context, int resId) {
        return checkConnectivity(context, context.getResources().getString(resId));
    }

    // Returns a connectivity error message instead of msg when offline or MQTT is down.
    public static String checkConnectivity(Context context, String msg) {
        // The network is checked first, so when both are down the network error wins.
        if (!NetworkUtils.isConnected()) {
            return context.getString(R.string.err_network);
        }
        if (!MyMqttService.isConnected()) {
            return context.getString(R.string.err_mqtt);
        }
        return msg;
    }
}
