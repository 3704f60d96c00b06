/*
 * Reports this device and app to the device-info endpoint as one JSON POST and ignores the reply.
 * onAppStart just calls sendDeviceInfo.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceReporter {
    /**
     * Every callback does nothing and returns false, so the report is fire-and-forget.
     */
    public static HttpRequest.HttpCallback emptyCallback = new HttpRequest.HttpCallback() {
        @Override
        public boolean onHttpFailure(HttpRequest.HttpTask task, Exception e) {
            return false;
        }

        @Override
        public boolean onHttpPrepare(HttpRequest.HttpTask task) {
            return false;
        }

        @Override
        public boolean onHttpResponse(HttpRequest.HttpTask task, byte[] data, long bytesRead, long totalBytes, boolean completed) {
            return false;
        }

        @Override
        public boolean onHttpSuccess(HttpRequest.HttpTask task, Object result) {
            return false;
        }
    };

    /**
     * 发送设备信息到服务器
     */
    public static void sendDeviceInfo() {
        // 检查序列号是否有效
        String sn = DeviceUtils.getUniqueDeviceId();
        // No request is sent when no unique device ID is available.
        if (TextUtils.isEmpty(sn)) {
            // 序列号无效，不发送
            return;
        }
        
        // 截取序列号，确保不超过32个字符
        if (sn.length() > 32) {
            // Both sn and type are cut to their first 32 characters, so a 40-character ID keeps
            // characters 0 to 31.
            sn = sn.substring(0, 32);
        }
        
        // 截取类型，确保不超过32个字符
        String type = AppUtils.getAppPackageName();
        if (type.length() > 32) {
            type = type.substring(0, 32);
        }
        
        // 创建JSON对象
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("logo", "Acme".toLowerCase());
            jsonObject.put("category", "app");
            jsonObject.put("model", DeviceUtils.getModel());
            jsonObject.put("type", type);
            jsonObject.put("sn", sn);
            jsonObject.put("mac", "00:00:00:00:00:00");
            jsonObject.put("sw_ver", AppUtils.getAppVersionName());
            // Seconds since boot, counting deep sleep, truncated to int.
            jsonObject.put("uptime", (int)(SystemClock.elapsedRealtime() / 1000));
            jsonObject.put("panic", "");
        } catch (JSONException e) {
            // A JSONException is only logged here, and the object filled so far is still sent.
            e.printStackTrace();
        }
        
        // 发送请求
        new HttpRequest(emptyCallback).post(ServerUrls.getApinfoUrl(), jsonObject.toString(), 0);
    }

    /**
     * 发送设备信息
     */
    public static void onAppStart(Context context) {
        sendDeviceInfo();
    }
}
