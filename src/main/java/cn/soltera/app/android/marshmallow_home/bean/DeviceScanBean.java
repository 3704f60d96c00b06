/*
 * Represents a device found while scanning, with its type, serial and model. Lists are parsed in
 * one step from a JSON array with Gson. Helpers test a list for a serial and check that an entry
 * has a serial and a device type that DeviceCatalog knows.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;

public class DeviceScanBean {
    public int devType;
    public String sn;
    public String model;

    /**
     * Returns false for a null list or null sn; otherwise compares sn with equals against each
     * entry's serial.
     */
    public static boolean containsSn(List<DeviceScanBean> list, String sn) {
        if(list == null || sn == null) {
            return false;
        }
        for (DeviceScanBean item : list) {
            if(item.getSn().equals(sn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gson fills fields by name from the array's JSON text; a null array gives null rather than an
     * empty list.
     */
    public static List<DeviceScanBean> parseList(JSONArray array) {
        if(array == null) {
            return null;
        }
        Type type = new TypeToken<List<DeviceScanBean>>(){}.getType();
        Gson gson = new Gson();
        List<DeviceScanBean> list = gson.fromJson(array.toString(), type);
        return list;
    }

    public int getDevType() {
        return devType;
    }

    public String getSn() {
        return sn;
    }

    /**
     * Valid only with a non-empty sn and a devType for which DeviceCatalog.findAppType returns
     * non-null.
     */
    public boolean isValid() {
        if(TextUtils.isEmpty(sn)) {
            return false;
        }
        Object type = DeviceCatalog.findAppType(devType);
        if(type == null) {
            return false;
        } else {
            return true;
        }
    }
}
